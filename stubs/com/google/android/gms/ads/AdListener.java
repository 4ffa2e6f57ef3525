// Stand-in for Google Mobile Ads (com.google.android.gms.ads.AdListener); only the callbacks the app
// overrides. The obfuscated a() stands for onAdLoaded().
package com.google.android.gms.ads;

public abstract class AdListener {
    /** onAdLoaded(). */
    public void a() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
