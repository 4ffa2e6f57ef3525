// Stand-in for Google Mobile Ads (com.google.android.gms.ads.AdRequest with its Builder);
// only the members the app calls. The app sets no targeting, so a request carries nothing.
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
