// Stand-in for the Facebook share SDK (com.facebook.share.widget.ShareDialog); only the members the app
// calls. Without the SDK, showing the dialog hands the hashtag text to the Facebook app
// ("com.facebook.katana") as a plain-text ACTION_SEND, in every mode.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.facebook.share.model.ShareContent;

public class ShareDialog {
    private static final String TAG = "ShareDialog";
    private static final String FACEBOOK_PACKAGE = "com.facebook.katana";

    public enum Mode { AUTOMATIC }

    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public static void show(Fragment fragment, ShareContent content) {
        new ShareDialog(fragment.getActivity()).share(content);
    }

    public void show(ShareContent content, Mode mode) {
        share(content);
    }

    private void share(ShareContent content) {
        if (activity == null) {
            Log.e(TAG, "no activity to share from");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").setPackage(FACEBOOK_PACKAGE);
        if (content != null && content.getShareHashtag() != null && content.getShareHashtag().getHashtag() != null) {
            intent.putExtra(Intent.EXTRA_TEXT, content.getShareHashtag().getHashtag());
        }
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, e.toString());
        }
    }
}
