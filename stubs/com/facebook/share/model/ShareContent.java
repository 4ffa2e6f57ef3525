// Stand-in for the Facebook share SDK (com.facebook.share.model.ShareContent): the base of shared
// content, holding the hashtag that ShareDialog hands to the Facebook app.
package com.facebook.share.model;

public abstract class ShareContent {
    private final ShareHashtag shareHashtag;

    protected ShareContent(ShareHashtag shareHashtag) {
        this.shareHashtag = shareHashtag;
    }

    public ShareHashtag getShareHashtag() {
        return shareHashtag;
    }
}
