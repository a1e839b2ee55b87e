/*
 * Callback receiving either a Facebook share result or a Facebook error.
 */
package com.ht.htloginsdk.utils;

import com.facebook.FacebookException;
import com.facebook.share.Sharer;

public interface HtFacebookShareCallback<T> {
	void onSuccess(Sharer.Result result);
	void onError( FacebookException error);
}
