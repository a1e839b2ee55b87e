/*
 * Generic callback receiving either a success result or a failure with a flag.
 */
package com.ht.htloginsdk.utils;

public interface HeTuCallback <T>{
	void onSuccess(T result);
	void onFailure(Throwable error, boolean isOnCallback);
}
