// Stand-in for the Facebook share SDK under its obfuscated name: com.facebook.share.b.e stands for
// com.facebook.share.model.ShareHashtag; its nested a_2 is ShareHashtag.Builder (a(String) = setHashtag,
// a() = build) and builds the real-named model.
package com.facebook.share.b;

import com.facebook.share.model.ShareHashtag;

public final class e {
    private e() {
    }

    public static class a_2 extends ShareHashtag.Builder {
        public a_2 a(String hashtag) {
            setHashtag(hashtag);
            return this;
        }

        public ShareHashtag a() {
            return build();
        }
    }
}
