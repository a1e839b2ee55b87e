/*
 * Stand-in for the Facebook SDK (sign-in and sharing are not rebuilt here): a link shared to the feed.
 */
package com.facebook.share.model;

public class ShareFeedContent {
    private String link, linkName, linkCaption, picture, linkDescription;

    public String getLink() {
        return link;
    }

    public String getLinkName() {
        return linkName;
    }

    public String getLinkCaption() {
        return linkCaption;
    }

    public String getPicture() {
        return picture;
    }

    public String getLinkDescription() {
        return linkDescription;
    }

    public static class Builder {
        private final ShareFeedContent content = new ShareFeedContent();

        public Builder setLink(String link) {
            content.link = link;
            return this;
        }

        public Builder setLinkName(String linkName) {
            content.linkName = linkName;
            return this;
        }

        public Builder setLinkCaption(String linkCaption) {
            content.linkCaption = linkCaption;
            return this;
        }

        public Builder setPicture(String picture) {
            content.picture = picture;
            return this;
        }

        public Builder setLinkDescription(String linkDescription) {
            content.linkDescription = linkDescription;
            return this;
        }

        /**
         * Unlike the SDK's builder, which makes a new object per build, this returns the one
         * object the setters keep changing.
         */
        public ShareFeedContent build() {
            return content;
        }
    }
}
