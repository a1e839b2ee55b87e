/*
 * Keeps one shared instance that holds the login, Facebook invite and Facebook share callbacks so
 * other code can fetch them later. Each register method and its matching setter write the same
 * field. A later call replaces the earlier callback, so only the most recent one of each kind is
 * kept.
 */
package com.ht.htloginsdk.utils;

import com.facebook.share.Sharer;
import com.facebook.share.widget.GameRequestDialog;
import com.ht.htloginsdk.bean.LoginBean;

public class HtLoginManager {
	private HeTuCallback<LoginBean> loginListener;
	private HtFacebookInviteCallback<GameRequestDialog.Result> facebookInviteCallbackListener;
	private HtFacebookShareCallback<Sharer.Result> facebookShareCallbackListener;

	public HeTuCallback<LoginBean> getLoginListener() {
		return loginListener;
	}

	public void setLoginListener(HeTuCallback<LoginBean> loginListener) {
		this.loginListener = loginListener;
	}

	public HtFacebookInviteCallback<GameRequestDialog.Result> getFacebookInviteCallbackListener() {
		return facebookInviteCallbackListener;
	}

	public void setFacebookInviteCallbackListener(HtFacebookInviteCallback<GameRequestDialog.Result> facebookInviteCallbackListener) {
		this.facebookInviteCallbackListener = facebookInviteCallbackListener;
	}

	public HtFacebookShareCallback<Sharer.Result> getFacebookShareCallbackListener() {
		return facebookShareCallbackListener;
	}

	public void setFacebookShareCallbackListener(HtFacebookShareCallback<Sharer.Result> facebookShareCallbackListener) {
		this.facebookShareCallbackListener = facebookShareCallbackListener;
	}

	// 单例
	private volatile static HtLoginManager instance = null;
	/**
	 * Double-checked locking: the first null check skips the lock once the instance exists, and
	 * the second check stops two threads that both saw null from each creating one. Declaring the
	 * field volatile keeps other threads from seeing a half-built instance.
	 */
	public static HtLoginManager getInstance() {
		if (instance == null) {
			synchronized(HtLoginManager.class) {
				if (instance == null) {
					instance = new HtLoginManager();
				}
			}
		}
		return instance;
	}

		public void registerCallback(HeTuCallback<LoginBean> callback) {
			loginListener = callback;
		}
		public void registerFacebookInviteCallback(HtFacebookInviteCallback<GameRequestDialog.Result> callback) {
			facebookInviteCallbackListener = callback;
		}
		public void registerFacebookShareCallback(HtFacebookShareCallback<Sharer.Result> callback) {
			facebookShareCallbackListener = callback;
		}
}
