/*
 * Lists what the host activity calls on the SDK: setup, login and logout, payment and consuming a
 * purchase, Facebook share and invite, statistics, and the lifecycle callbacks it forwards.
 */
package ht.gg.lod.en;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * The SDK calls MainActivity makes for the game.
 */
public interface IRodSDK {
	void Initialize(Application application, Activity activity, Context context, Bundle savedInstanceState);
	void Login(Activity activity, Context context);
	void Logout(Context context);
	/**
	 * In HTSDK, returns 1 when the order is accepted and 0 when it does not parse.
	 */
	int AsyncRecharge(String params);
	void consumePurchase(String productId);
	void ShareToFacebook(String sLink, String sName, String sCaption, String sPicurl, String sDesc);
	void InviteFriendsToFB();
	void bindStatistics(String type, String version, String coo_server, String coo_uid);
	void onActivityResult(int requestCode, int resultCode, Intent data);
	void onSaveInstanceState(Bundle outState);
	void onRestart();
	void onStart();
	void onResume();
	void onPause();
	void onStop();
	void onDestroy();
}
