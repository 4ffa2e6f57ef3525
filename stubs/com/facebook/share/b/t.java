// Stand-in for the Facebook share SDK under its obfuscated name: com.facebook.share.b.t stands for
// com.facebook.share.model.SharePhoto; its nested a_2 is SharePhoto.Builder (a(Bitmap) = setBitmap,
// c() = build) and builds the real-named model.
package com.facebook.share.b;

import android.graphics.Bitmap;

import com.facebook.share.model.SharePhoto;

public final class t {
    private t() {
    }

    public static class a_2 extends SharePhoto.Builder {
        public a_2 a(Bitmap bitmap) {
            setBitmap(bitmap);
            return this;
        }

        public SharePhoto c() {
            return build();
        }
    }
}
