/*
 * Stand-in for the Facebook SDK (sign-in and sharing are not rebuilt here): show keeps what it was asked to share and answers the registered callback with a new post id.
 */
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareFeedContent;

import java.util.ArrayList;
import java.util.List;

public class ShareDialog {
    public static final List<ShareFeedContent> shared = new ArrayList<ShareFeedContent>();
    private FacebookCallback<Sharer.Result> callback;

    public ShareDialog(Activity activity) {
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        this.callback = callback;
    }

    public void show(ShareFeedContent content) {
        shared.add(content);
        if (callback != null) {
            callback.onSuccess(new Sharer.Result("post" + shared.size()));
        }
    }
}
