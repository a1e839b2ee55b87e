/*
 * Stand-in for the Facebook SDK (sign-in and sharing are not rebuilt here): the result of a share.
 */
package com.facebook.share;

public interface Sharer {
    class Result {
        private final String postId;

        public Result(String postId) {
            this.postId = postId;
        }

        public String getPostId() {
            return postId;
        }
    }
}
