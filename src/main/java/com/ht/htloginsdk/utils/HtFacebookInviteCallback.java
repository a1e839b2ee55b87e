/*
 * Callback receiving either a Facebook game request result or a Facebook error.
 */
package com.ht.htloginsdk.utils;

import com.facebook.FacebookException;
import com.facebook.share.widget.GameRequestDialog;

public interface HtFacebookInviteCallback<T> {
	void onSuccess(GameRequestDialog.Result result);
	void onError( FacebookException error);
}
