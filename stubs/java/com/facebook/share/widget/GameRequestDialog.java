/*
 * Stand-in for the Facebook SDK (sign-in and sharing are not rebuilt here): show keeps the request it was asked to send and answers the registered callback with a new request id.
 */
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.model.GameRequestContent;

import java.util.ArrayList;
import java.util.List;

public class GameRequestDialog {
    public static final List<GameRequestContent> requests = new ArrayList<GameRequestContent>();
    private FacebookCallback<Result> callback;

    public GameRequestDialog(Activity activity) {
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback) {
        this.callback = callback;
    }

    public void show(GameRequestContent content) {
        requests.add(content);
        if (callback != null) {
            callback.onSuccess(new Result("request" + requests.size()));
        }
    }

    public static class Result {
        private final String requestId;

        public Result(String requestId) {
            this.requestId = requestId;
        }

        public String getRequestId() {
            return requestId;
        }
    }
}
