/*
 * Shows one planning entry's details and lets the user book a reminder for it. newInstance packs a
 * Planning and a day key into the arguments, and onCreate unpacks them and registers the
 * notification channel. onCreateView inflates a layout chosen by the channel theme, fills the
 * views, and starts two Picasso loads: the image into the view and the thumbnail into coverBitmap.
 * Tapping the note card opens a confirm dialog. Its OK button builds a notification from the
 * planning and coverBitmap and hands it to AlarmManager for the next occurrence of that weekday
 * and start hour. onResume and onPause show and hide the host activity's back button.
 */
package com.telvenia.radioxdevel.fragments;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.telvenia.radiobahia.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.NotificationPlayerActivity;
import com.telvenia.radioxdevel.PlanningNotificationPublisher;
import com.telvenia.radioxdevel.PlaybackControls;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.model.Planning;
import com.telvenia.radioxdevel.utils.AppUtils;

import java.util.Calendar;

public class PlanningDetailsFragment extends Fragment {
    public static final String TAG = "q";
    private static final String ARG_PLANNING = "param1";
    private static final String ARG_DAY_KEY = "param2";

    /**
     * Thumbnail used as the notification's large icon. It is written by the Picasso target when
     * the thumbnail loads or by the fallback in onCreateView, and stays null until one of those
     * happens.
     */
    Bitmap coverBitmap;
    /**
     * Set in onCreate from the arguments and dereferenced by onCreateView and the dialog, so the
     * fragment must be created through newInstance.
     */
    private Planning planning;
    /**
     * Day key from "mon" to "sun". It drives both the date range label and the weekday of the
     * scheduled alarm.
     */
    private String dayKey;
    private PlaybackControls listener;
    private View rootView;
    private AppCompatImageView coverImageView;
    private AppCompatTextView titleTextView;
    private AppCompatTextView dateRangeTextView;
    private AppCompatTextView descriptionTextView;
    private CardView noteCardView;
    private AppCompatTextView noteTextView;
    /**
     * Read from the channel theme in onCreateView; the value 2 selects the alternate layout.
     */
    Integer layoutVariant;

    public PlanningDetailsFragment() {
    }

    /**
     * Builds the notification but does not post it; it travels inside the alarm broadcast. Tapping
     * it opens NotificationPlayerActivity. Request code 0 with FLAG_UPDATE_CURRENT makes every
     * notification built here share one PendingIntent.
     */
    private Notification buildNotification(String title, String description, Bitmap bitmap) {
        Intent intent = new Intent(getContext(), NotificationPlayerActivity.class);
        android.app.PendingIntent pendingIntent = android.app.PendingIntent.getActivity(getContext(), 0, intent, android.app.PendingIntent.FLAG_UPDATE_CURRENT);

                // The channel ID must equal the one registered in createNotificationChannel, or
                // on API 26+ the notification is not shown. For a title Morning News, the text is
                // "\"Morning News\" " followed by the planning_content_title string.
                return new NotificationCompat.Builder(getContext(), "planning_notification_449")
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setColor(MainActivity.primaryColor)
                .setContentIntent(pendingIntent)
                .setContentTitle("\"" + title + "\" " + getString(R.string.planning_content_title))
                .setContentText(description)
                .setSmallIcon(R.drawable.ic_notifications_black_24dp)
                .setLargeIcon(bitmap)
                .build();
    }

    /**
     * Arguments survive recreation of the fragment, unlike constructor parameters, so this factory
     * is how the planning and day key reach onCreate.
     */
    public static PlanningDetailsFragment newInstance(Planning planning, String dayKey) {
        PlanningDetailsFragment fragment = new PlanningDetailsFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_PLANNING, planning);
        args.putString(ARG_DAY_KEY, dayKey);
        fragment.setArguments(args);
        return fragment;
    }



    /**
     * Arms a one-shot RTC_WAKEUP alarm that broadcasts to PlanningNotificationPublisher, with the
     * notification and id 1 as extras. The broadcast PendingIntent also uses request code 0 and
     * FLAG_UPDATE_CURRENT, so a new reminder replaces the pending alarm instead of adding a second
     * one. hourStart must have two numeric parts separated by ":". Otherwise the array index or
     * Integer.valueOf throws.
     */
    private void scheduleNotification(Notification notification, String  hourStart, String selectedDayKey) {
        Intent notificationIntent = new Intent(getContext(), PlanningNotificationPublisher.class);
        notificationIntent.putExtra("notification-id", 1);
        notificationIntent.putExtra("notification", notification);
        final android.app.PendingIntent pendingIntent = android.app.PendingIntent.getBroadcast(getContext(), 0, notificationIntent, android.app.PendingIntent.FLAG_UPDATE_CURRENT);

        // These offsets pair with Calendar's Sunday=1 numbering. An unknown key gets the same
        // value as "mon".
        Integer dayOffset = 0;
        switch (selectedDayKey) {
            case "mon":
                dayOffset = -2;
                break;
            case "tue":
                dayOffset = -3;
                break;
            case "wed":
                dayOffset = -4;
                break;
            case "thu":
                dayOffset = -5;
                break;
            case "fri":
                dayOffset = -6;
                break;
            case "sat":
                dayOffset = -7;
                break;
            case "sun":
                dayOffset = -1;
                break;
            default:
                dayOffset = -2;
                break;
        }

        Log.d(TAG, "scheduleNotification daykey " + selectedDayKey + " dayOffset " + dayOffset);

        String[] separatedHour = hourStart.split(":");
        Log.d(TAG, "scheduleNotification separatedHour " + separatedHour[0] + " " + separatedHour[1]);

        Calendar calendar = Calendar.getInstance();
        // Calendar numbers days Sunday=1 through Saturday=7. Stepping back (today + dayOffset)
        // days lands on the chosen weekday of the current Sunday-started week. Example: on a
        // Thursday (5), "mon" gives 5 + (-2) = 3, and stepping back 3 days reaches Monday (2).
        int today = calendar.get(Calendar.DAY_OF_WEEK);
        int newToday = today + dayOffset;
        // On a Thursday (5) with "fri", newToday is 5 + (-6) = -1, so the calendar moves forward
        // one day to Friday. With "thu", newToday is 0 and the date stays today.
        calendar.add(Calendar.DAY_OF_WEEK, -newToday);
        // Hour and minute come from hourStart. Seconds and milliseconds are zeroed so the alarm
        // targets the exact minute.
        calendar.set(Calendar.HOUR_OF_DAY, Integer.valueOf(separatedHour[0]));
        calendar.set(Calendar.MINUTE, Integer.valueOf(separatedHour[1]));
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        Long futureInMillis = calendar.getTimeInMillis();
        // A target that is already past, such as Monday 08:00 checked on a Thursday, is pushed
        // ahead one week into the coming week.
        if ((futureInMillis - System.currentTimeMillis()) < 0) {
            Log.d(TAG, "scheduleNotification add timer " + futureInMillis);
            futureInMillis = futureInMillis + (7 * 24 * 60 * 60 * 1000L);
        }
        Log.d(TAG, "scheduleNotification " + futureInMillis);
        Log.d(TAG, "scheduleNotification current " + System.currentTimeMillis());
        Log.d(TAG, "scheduleNotification diff " + (futureInMillis - System.currentTimeMillis() ));

        // Since API 19, AlarmManager.set is inexact, so the system may deliver the reminder
        // somewhat later than futureInMillis.
        AlarmManager alarmManager = (AlarmManager)getActivity().getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, futureInMillis, pendingIntent);

        // Confirms the booking in a snackbar anchored to the host activity's menu_wrapper_anchor
        // view, which must exist.
        Snackbar.make(getActivity().findViewById(R.id.menu_wrapper_anchor), R.string.get_notified_snackbar_msg, Snackbar.LENGTH_SHORT)
                .setAction("Action", null).show();
    }

    /**
     * Asks for confirmation before scheduling. planningTitle only fills the message. OK reads the
     * title, description, hour and cover from the fields when it is clicked.
     */
    private void showGetNotifiedDialog(final String planningTitle) {
        new android.support.v7.app.AlertDialog.Builder(getContext())
                .setIcon(R.mipmap.ic_launcher)
                .setTitle(R.string.app_name)
                .setMessage(getString(R.string.get_notified_dialog_msg, planningTitle))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // coverBitmap is read at the moment OK is pressed. If the thumbnail is
                        // still loading, the large icon is whatever the field holds, possibly
                        // null.
                        scheduleNotification(buildNotification(planning.title, planning.shortDescription, coverBitmap), planning.hourStart, dayKey);
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        }).create()
                .show();
    }



    /**
     * Registers the channel whose id buildNotification uses. Calling this on every onCreate is
     * harmless: recreating an existing channel only updates its name and description.
     */
    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.app_name);
            String description = "";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel("planning_notification_449", name, importance);
            channel.setDescription(description);

            // Register the channel with the system
            NotificationManager notificationManager = getActivity().getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The switch unboxes the layout type, so a null value throws NullPointerException. Values
        // other than 2 inflate fragment_planning_details.
        layoutVariant = RadioTelveniaApplication.getRadioResult().getChannelTheme().layoutType;

        Integer layoutResource;
        switch (layoutVariant) {
            case 1:
                layoutResource = R.layout.fragment_planning_details;
                break;
            case 2:
                layoutResource = R.layout.fragment_planning_details_2;
                break;
            default:
                layoutResource = R.layout.fragment_planning_details;
                break;
        }

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        rootView = inflater.inflate(layoutResource, container, false);

        coverImageView = rootView.findViewById(R.id.planning_details_cover_imageview);
        titleTextView = rootView.findViewById(R.id.planning_details_title_textview);
        dateRangeTextView = rootView.findViewById(R.id.planning_details_date_range_textview);
        descriptionTextView = rootView.findViewById(R.id.planning_details_description_textview);
        noteCardView = rootView.findViewById(R.id.planning_details_note_cardview);
        noteTextView = rootView.findViewById(R.id.planning_details_note_textview);


        // Only the loaded bitmap is kept. Failure and preparation are ignored, so after a failed
        // load coverBitmap keeps its previous value.
        final Target mTarget = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                coverBitmap = bitmap;
            }

            @Override
            public void onBitmapFailed(Drawable drawable) {
            }

            @Override
            public void onPrepareLoad(Drawable drawable) {
            }
        };

        // Picasso throws IllegalArgumentException for an empty path. In that case the default
        // audio cover is shown instead.
        try {
            Picasso.with(getContext()).load(planning.image).into(coverImageView);
        }
        catch(IllegalArgumentException e) {
            Log.e(TAG, e.toString());
            coverImageView.setImageBitmap(RadioTelveniaApplication.getRadioResult().getDefaultAudioCoverBitmap());
        }

        try {
            Picasso.with(getContext()).load(planning.thumbnail).into(mTarget);
        }
        catch(IllegalArgumentException e) {
            Log.e(TAG, e.toString());
            // Without a thumbnail, the launcher icon becomes the notification's large icon.
            coverBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        }

        titleTextView.setText(planning.title);
        // The format receives the localized day name from AppUtils plus the start and end hours.
        dateRangeTextView.setText(getString(R.string.planning_details_date_range, AppUtils.getTabNameForDay(getContext(), dayKey), planning.hourStart, planning.hourEnd));
        descriptionTextView.setText(planning.description);

        //Apply colors
        dateRangeTextView.setTextColor(MainActivity.textColor);
        descriptionTextView.setTextColor(MainActivity.textColor);
        noteTextView.setBackgroundColor(MainActivity.primaryColor);
        noteTextView.setTextColor(MainActivity.textColor);

        // The note card is the only entry point to the reminder dialog.
        noteCardView.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showGetNotifiedDialog(planning.title);
            }
        });

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement PlaybackControls; otherwise attaching fails with a
        // RuntimeException.
        if (context instanceof PlaybackControls) {
            listener = (PlaybackControls) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement RadioTelveniaInterface");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, planning stays null and onCreateView throws on planning.image, which
        // the IllegalArgumentException catch does not cover.
        if (getArguments() != null) {
            planning = (Planning) getArguments().getSerializable(ARG_PLANNING);
            dayKey = getArguments().getString(ARG_DAY_KEY);
        }

        // Runs before any notification can be built, because the dialog can only open after
        // onCreateView.
        createNotificationChannel();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host reference taken in onAttach.
        listener = null;
    }

    @Override
    public void onResume() {
        // Makes the shared back button visible and sets the host title while this screen is shown.
        super.onResume();
        ((AppCompatImageButton) getActivity().findViewById(R.id.back_imagebutton)).setVisibility(View.VISIBLE);
        ((AppCompatTextView) getActivity().findViewById(R.id.main_textview_title)).setText(R.string.planning);
    }

    @Override
    public void onPause() {
        // Hides the back button again when leaving; the title set in onResume is not reset here.
        super.onPause();
        ((AppCompatImageButton) getActivity().findViewById(R.id.back_imagebutton)).setVisibility(View.GONE);
    }
}
