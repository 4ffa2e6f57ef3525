// Stand-in for the Facebook share SDK (com.facebook.share.model.SharePhotoContent with its Builder);
// only the members the app calls.
package com.facebook.share.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the non-null photos added through the Builder plus an optional hashtag; build() copies the
 * builder's photo list.
 */
public final class SharePhotoContent extends ShareContent {
    private final List<SharePhoto> photos;

    private SharePhotoContent(ShareHashtag hashtag, List<SharePhoto> photos) {
        super(hashtag);
        this.photos = new ArrayList<>(photos);
    }

    public static class Builder {
        private final List<SharePhoto> photos = new ArrayList<>();
        private ShareHashtag hashtag;

        public Builder addPhoto(SharePhoto photo) {
            if (photo != null) photos.add(photo);
            return this;
        }

        public Builder setShareHashtag(ShareHashtag hashtag) {
            this.hashtag = hashtag;
            return this;
        }

        public SharePhotoContent build() {
            return new SharePhotoContent(hashtag, photos);
        }
    }
}
