// Stand-in for the Facebook share SDK under its obfuscated name: com.facebook.share.b.u stands for
// com.facebook.share.model.SharePhotoContent; its nested a_2 is SharePhotoContent.Builder
// (a(SharePhoto) = addPhoto, a(ShareHashtag) = setShareHashtag, a() = build) and builds the real-named model.
package com.facebook.share.b;

import com.facebook.share.model.ShareHashtag;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;

public final class u {
    private u() {
    }

    public static class a_2 extends SharePhotoContent.Builder {
        public a_2 a(SharePhoto photo) {
            addPhoto(photo);
            return this;
        }

        public a_2 a(ShareHashtag hashtag) {
            setShareHashtag(hashtag);
            return this;
        }

        public SharePhotoContent a() {
            return build();
        }
    }
}
