/*
 * Carries out notification button presses on the PlayFragment of the running MainActivity.
 * onHandleIntent maps the intent action to a local code and posts the matching fragment call to
 * the main looper, since IntentService runs it on a worker thread. With no MainActivity, it sends
 * a PendingIntent that opens NotificationPlayerActivity, and the press itself is dropped.
 */
package com.telvenia.radioxdevel;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.telvenia.radioxdevel.fragments.PlayFragment;
import com.telvenia.radioxdevel.fragments.PodcastDetailsFragment;

public class NotificationIntentService extends IntentService {

    public NotificationIntentService() {
        super("notificationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        MainActivity m = MainActivity.getInstance();
        if (null == m) {
            Intent i = new Intent(getApplicationContext(), NotificationPlayerActivity.class);
            // FLAG_UPDATE_CURRENT with request code 0 means repeated presses reuse one
            // PendingIntent for the player activity.
            PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
            try {
                pi.send();
            } catch (PendingIntent.CanceledException ex) {
                Log.e(MainActivity.TAG, ex.toString());
            }
            return;
        }

        final PlayFragment p = (PlayFragment) m.getFragment(MainActivity.playTabIndex);
        // A missing play tab leaves the press unhandled.
        if (p != null) {
            // These codes are local to this method. The first switch turns the action string into
            // one, and an unknown action keeps -1, which matches no case. A null action makes the
            // String switch throw, so every intent must carry one.
            final int ACTION_FAV = 0;
            final int ACTION_PLAY = 1;
            final int ACTION_VOLUME = 2;
            final int ACTION_PREV = 3;
            final int ACTION_NEXT = 4;

            String action = intent.getAction();
            int i = -1;
            switch (action) {
                case "com.telvenia.radiobahia.favorite":
                    i = ACTION_FAV;
                    break;
                case "com.telvenia.radiobahia.play":
                    i = ACTION_PLAY;
                    break;
                case "com.telvenia.radiobahia.volume":
                    i = ACTION_VOLUME;
                    break;
                case "com.telvenia.radiobahia.prev":
                    i = ACTION_PREV;
                    break;
                case "com.telvenia.radiobahia.next":
                    i = ACTION_NEXT;
                    break;
            }
            switch (i) {
                // Each fragment call is posted to the main looper because onHandleIntent runs off
                // the main thread.
                case ACTION_FAV:
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            p.updateFavoriteIcon(false);
                        }
                    });
                    break;
                case ACTION_PLAY:
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            p.togglePlayback(true);
                        }
                    });
                    break;
                case ACTION_VOLUME:
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            p.onMuteClick();
                        }
                    });
                    break;
                // Podcast mode is decided here by whether PodcastDetailsFragment has a selected
                // podcast, not by PlayFragment.isPodcast as in the car service. With a podcast,
                // next skips a track unless one is opening; without one, it switches channel
                // unless a switch is pending; otherwise the press is ignored.
                case ACTION_NEXT:
                    if ((PodcastDetailsFragment.selectedPodcast != null) && (!p.openingPodcast)) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                p.skipTrack(1);
                            }
                        });
                    }
                    else if ((PodcastDetailsFragment.selectedPodcast == null) && !p.switchPending) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                p.switchAudioDelayed(1);
                            }
                        });
                    }
                    break;
                // Uses the same guards as next, but a podcast rewinds or restarts and a channel
                // switch goes back by one.
                case ACTION_PREV:
                    if ((PodcastDetailsFragment.selectedPodcast != null) && (!p.openingPodcast)) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                p.rewindOrRestart();
                            }
                        });
                    }
                    else if ((PodcastDetailsFragment.selectedPodcast == null) && !p.switchPending) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                p.switchAudioDelayed(-1);
                            }
                        });
                    }
                    break;
            }
        }
    }
}
