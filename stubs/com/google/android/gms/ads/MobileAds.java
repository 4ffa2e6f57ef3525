// Stand-in for Google Mobile Ads (com.google.android.gms.ads.MobileAds); only the member the app calls.
// There is no ad SDK here: initialising just records the app id in the log.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class MobileAds {
    private MobileAds() {
    }

    public static void initialize(Context context, String appId) {
        Log.d("MobileAds", "stand-in initialised, app id " + appId + "; no ads will be served");
    }
}
