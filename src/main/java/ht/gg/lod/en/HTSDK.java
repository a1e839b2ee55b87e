/*
 * Implements the game-facing IRodSDK calls, and Initialize must run first. Initialize keeps the
 * activity used for every reply, sets up Facebook and AppsFlyer, and stores the passport app id
 * that LoginUtils puts in each request. It also registers login, share and invite listeners that
 * turn results into JSON messages for the game. Login opens the first or the returning login
 * screen. AsyncRecharge stores an order and opens TestPayActivity, and CallApusPay later buys the
 * stored product. Facebook dialogs report through the shared CallbackManager, so the activity's
 * onActivityResult must be forwarded here.
 */
package ht.gg.lod.en;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.anjlab.android.iab.v3.GooglePay;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.share.Sharer;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareFeedContent;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;
import com.ht.htloginsdk.activity.AgainLoginActivity;
import com.ht.htloginsdk.bean.LoginBean;
import com.ht.htloginsdk.utils.HeTuCallback;
import com.ht.htloginsdk.utils.HtFacebookInviteCallback;
import com.ht.htloginsdk.utils.HtFacebookShareCallback;
import com.ht.htloginsdk.utils.HtLoginManager;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login, payment, Facebook and attribution for the game. Results go to the game through
 * MainActivity.UnitySendMessage.
 */
public class HTSDK implements IRodSDK {
	public static final String PlayStoreDownloadAddress = "https://play.google.com/store/apps/details?id=ht.gg.lod.en";
	/**
	 * Initialize writes this to the "login" preferences as appId, and LoginUtils.passportUrl reads
	 * it back.
	 */
	static final String PassportAppId = "100006";
	static final String AppsFlyerDevKey = "AppsFlyerDevKey";
	private static final String ShareResult = "OnShareResult";
	private static final String InviteResult = "OnInviteResult";

	/**
	 * Null until Initialize runs; SendToGame drops messages while it is null.
	 */
	private static MainActivity mActivity = null;
	private static boolean bLogined = false;
	/**
	 * The latest order from AsyncRecharge; a second order before CallApusPay overwrites the first.
	 */
	private static String orderProductId = "";
	private static String orderPrice = "";
	private CallbackManager callbackManager;

	public static void LogError(String cError) {
		MainActivity.LogError(cError);
	}

	public static boolean isLogined() {
		return bLogined;
	}

	private static void SendToGame(String method, String message) {
		if (mActivity != null) {
			mActivity.UnitySendMessage(method, message);
		}
	}

	/**
	 * Arguments come in key, value pairs, e.g. Json("result", "1") gives {"result":"1"}. A null
	 * value leaves its key out, as JSONObject.put removes a key put with null.
	 */
	private static String Json(String... keyValues) {
		JSONObject obj = new JSONObject();
		try {
			for (int i = 0; i < keyValues.length; i += 2) {
				obj.put(keyValues[i], keyValues[i + 1]);
			}
		} catch (JSONException e) {
			LogError("Json:" + e.getMessage());
		}
		return obj.toString();
	}

	/**
	 * Buys the product of the latest order and tells the game whether it was paid.
	 */
	public static void CallApusPay(Activity activity) {
		// Uses the product and price stored by the last AsyncRecharge; both are "" if none has
		// run.
		boolean paid = GooglePay.buyPurchase(activity, orderProductId, orderPrice);
		LogError("CallApusPay " + orderProductId + " paid=" + paid);
		// The game gets "paid" as the string "1" or "0", not as a boolean.
		SendToGame("OnPayResult", Json("productId", orderProductId, "paid", paid ? "1" : "0"));
		TestPayActivity.Finish();
	}

	@Override
	public void Initialize(Application application, Activity activity, Context context, Bundle savedInstanceState) {
		// The cast requires the host activity to be this package's MainActivity.
		mActivity = (MainActivity) activity;
		FacebookSdk.sdkInitialize(context);
		callbackManager = CallbackManager.Factory.create();
		appsFlyerSDK.Initialize(application, AppsFlyerDevKey, context);
		// Must be stored before any login screen builds a passport url.
		context.getSharedPreferences("login", Context.MODE_PRIVATE).edit().putString("appId", PassportAppId).apply();

		HtLoginManager.getInstance().registerCallback(new HeTuCallback<LoginBean>() {
			@Override
			public void onSuccess(LoginBean result) {
				// Set only here and cleared by Logout; a failed login leaves it unchanged.
				bLogined = true;
				SendToGame("OnLoginSuccess", Json("uid", result.getData().getUid(), "token", result.getData().getToken()));
			}

			@Override
			public void onFailure(Throwable error, boolean isOnCallback) {
				// String.valueOf turns a null message into the text "null".
				SendToGame("OnLoginFailed", String.valueOf(error.getMessage()));
			}
		});
		HtLoginManager.getInstance().registerFacebookShareCallback(new HtFacebookShareCallback<Sharer.Result>() {
			@Override
			public void onSuccess(Sharer.Result result) {
				SendToGame(ShareResult, Json("result", "1", "postId", result.getPostId()));
			}

			@Override
			public void onError(FacebookException error) {
				SendToGame(ShareResult, Json("result", "0", "error", error.getMessage()));
			}
		});
		HtLoginManager.getInstance().registerFacebookInviteCallback(new HtFacebookInviteCallback<GameRequestDialog.Result>() {
			@Override
			public void onSuccess(GameRequestDialog.Result result) {
				SendToGame(InviteResult, Json("result", "1", "requestId", result.getRequestId()));
			}

			@Override
			public void onError(FacebookException error) {
				SendToGame(InviteResult, Json("result", "0", "error", error.getMessage()));
			}
		});
	}

	@Override
	public void Login(Activity activity, Context context) {
		String username = context.getSharedPreferences("login", Context.MODE_PRIVATE).getString("username", "");
		// LoginUtils.requestLogin writes this username after a successful login. Without a saved
		// username, the first login screen opens.
		Class<?> screen = username.equals("") ? com.ht.htloginsdk.activity.MainActivity.class : AgainLoginActivity.class;
		activity.startActivity(new Intent(activity, screen));
	}

	@Override
	public void Logout(Context context) {
		bLogined = false;
		// Logs out of Facebook too. The saved username stays, so the next Login still opens
		// AgainLoginActivity.
		LoginManager.getInstance().logOut();
		SendToGame("OnLogout", "");
	}

	/**
	 * params is the game's order as JSON with productId and price; an order that does not parse
	 * opens nothing and returns 0.
	 */
	@Override
	public int AsyncRecharge(String params) {
		// optString gives "" for a missing key, so only JSON that does not parse returns 0.
		try {
			JSONObject order = new JSONObject(params);
			orderProductId = order.optString("productId");
			orderPrice = order.optString("price");
		} catch (JSONException e) {
			LogError("AsyncRecharge params:" + params);
			return 0;
		}
		// Uses the activity stored by Initialize, not one from the caller.
		mActivity.startActivity(new Intent(mActivity, TestPayActivity.class));
		return 1;
	}

	@Override
	public void consumePurchase(String productId) {
		GooglePay.consumePurchase(productId);
	}

	@Override
	public void ShareToFacebook(String sLink, String sName, String sCaption, String sPicurl, String sDesc) {
		// Each share builds a new dialog registered on the single CallbackManager. A cancel is
		// reported as an error with the message "cancelled".
		ShareDialog shareDialog = new ShareDialog(mActivity);
		shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
			@Override
			public void onSuccess(Sharer.Result result) {
				HtLoginManager.getInstance().getFacebookShareCallbackListener().onSuccess(result);
			}

			@Override
			public void onCancel() {
				HtLoginManager.getInstance().getFacebookShareCallbackListener().onError(new FacebookException("cancelled"));
			}

			@Override
			public void onError(FacebookException error) {
				HtLoginManager.getInstance().getFacebookShareCallbackListener().onError(error);
			}
		});
		shareDialog.show(new ShareFeedContent.Builder().setLink(sLink).setLinkName(sName).setLinkCaption(sCaption)
				.setPicture(sPicurl).setLinkDescription(sDesc).build());
	}

	@Override
	public void InviteFriendsToFB() {
		GameRequestDialog requestDialog = new GameRequestDialog(mActivity);
		requestDialog.registerCallback(callbackManager, new FacebookCallback<GameRequestDialog.Result>() {
			@Override
			public void onSuccess(GameRequestDialog.Result result) {
				HtLoginManager.getInstance().getFacebookInviteCallbackListener().onSuccess(result);
			}

			@Override
			public void onCancel() {
				HtLoginManager.getInstance().getFacebookInviteCallbackListener().onError(new FacebookException("cancelled"));
			}

			@Override
			public void onError(FacebookException error) {
				HtLoginManager.getInstance().getFacebookInviteCallbackListener().onError(error);
			}
		});
		// Results follow the same path as sharing; the game gets InviteResult with result "0" on
		// cancel.
		requestDialog.show(new GameRequestContent.Builder().setMessage("Come and play with me!").build());
	}

	@Override
	public void bindStatistics(String type, String version, String coo_server, String coo_uid) {
		HashMap<String, Object> values = new HashMap<String, Object>();
		values.put("version", version);
		values.put("coo_server", coo_server);
		values.put("coo_uid", coo_uid);
		// Sent to AppsFlyer as an event named by type, carrying these three values.
		appsFlyerSDK.sendTrackingWithEvent(type, values);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Without this forwarding, the Facebook share and invite callbacks never run.
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
	}

	@Override
	public void onRestart() {
	}

	@Override
	public void onStart() {
	}

	@Override
	public void onResume() {
		// AppsFlyer session tracking follows the host activity's resume and pause.
		appsFlyerSDK.onResume(mActivity);
	}

	@Override
	public void onPause() {
		appsFlyerSDK.onPause(mActivity);
	}

	@Override
	public void onStop() {
	}

	@Override
	public void onDestroy() {
	}
}
