/*
 * Hosts the game's Unity player activity and bridges the game to Android and to the bundled SDKs.
 * The game calls its public methods to log in and out, pay, share, track events, read device,
 * network and process details, and request APK checksums. Most of these calls forward to the
 * shared ISDK instance or to PhoneUpdate. onCreate stores the activity in the static mContext,
 * applies overrides from a debug JSON file, logs signing key hashes, and reads device identifiers.
 * It then starts a background lookup of the advertising id, initializes ISDK and calls
 * StartPhoneUpdate, while lifecycle callbacks forward to ISDK after the superclass call.
 */
package ht.gg.lod.en;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import com.anjlab.android.iab.v3.GooglePay;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.ht.htloginsdk.MyApp;
import com.unity3d.player.UnityPlayer;

import ht.update.phoneupdate.PhoneUpdate;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends MyActivity {
	/**
	 * Filled with the package name in onCreate and stays empty until then.
	 */
	static String mpackageName="";
	/**
	 * Set to this activity in onCreate; the methods that test it for null return 0 or an empty
	 * string when it is still null.
	 */
	static Context  mContext = null;
	
	static boolean  AppsFlyerEnableFlag = false;
	
	public static int    	   resultCode = 0;
	public static String      resultDescription = "";
	public static String      serverId = "";
	public static String      serverName = "";
	public static String      roleId = "";
	public static String      roleName = "";
	public static float       currencyAmount = 0.0f;
	public static float       virtualCurrencyAmount = 0.0f;

	public static String Login_roleID = "";
	public static String Login_roleName = "";
	public static String Login_serverID = "";
	public static String Login_level = "";
	
	/**
	 * Static, so every instance of this activity shares one HTSDK; login, payment, sharing,
	 * statistics and lifecycle forwarding all go through it.
	 */
	public static IRodSDK ISDK=new HTSDK();
	
	/**
	 * Set by ShowDragonController, HideDragonController and the ShowDragon key of the debug file.
	 */
	private boolean bShowDragonIcon = true;

	private String XGAccount = null;
	private boolean bAdjustSandbox = false;
	
	/**
	 * Read in onCreate and later combined by getGoogleADIDRunnable into AdvertisingIdInfoText.
	 */
	private String SecureAndroidID = "";
	private String DeviceID = "";
	private String MacAddress ="";
	private String AdvertisingId="";
	/**
	 * Stays null until the background advertising id lookup succeeds, so GetMobileIDInfo returns
	 * an empty string before then or after a failed lookup.
	 */
	private String AdvertisingIdInfoText=null;

	public final static void LogError(String cError )
	{
		Log.e("<Dark>",cError);
	}
	public final static void LogDebug(String cError )
	{
		Log.d("<Dark>", cError);
	}
	public void UnitySendMessage(String method,String message)
	{
		// The target object name is fixed, so method must name a script method on the object
		// "__ManagersNotDestroy__".
		UnityPlayer.UnitySendMessage("__ManagersNotDestroy__", method, message );
	}
	public void OnLogout()
	{
		LogError("OnLogout");
		ISDK.Logout(mContext);
	}
	
	public int OnlaunchLoginActivity()
	{
		LogError("OnlaunchLoginActivity");
		// The login flow runs inside ISDK, so the 1 returned here says only that the request was
		// passed on.
		ISDK.Login(this ,mContext);
		return 1;
	}
	
	public int Recharge(String params)
	{
		GooglePay.buyPurchase(this,"1000","1.00");
		return 1;
	}
	/**
	 * Formats the current moment in the device's default time zone as year-month-day and 24-hour
	 * time.
	 */
	public String getTime(){
		Date date = new Date();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return format.format(date);
	}

	public int AsyncRecharge(String params)
	{
		return ISDK.AsyncRecharge(params);
	}

	/**
	 * Returns 1 and sets the flag only once onCreate has set mContext; otherwise it returns 0 and
	 * leaves the flag unchanged.
	 */
	public int ShowDragonController()
	{
		int iRet = 1;
		if(mContext==null)
		{
			iRet = 0;
		}
		else
		{
			LogError("ShowDragonController");
			bShowDragonIcon = true;
		}
		return iRet;
	}

	/**
	 * Follows the same rule as ShowDragonController: it returns 1 and clears the flag only after
	 * onCreate, and returns 0 before.
	 */
	public int HideDragonController()
	{
		int iRet = 0;
		if(mContext!=null)
		{
			iRet = 1;
			LogError("HideDragonController");
			bShowDragonIcon = false;
		}
		return iRet;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// Forwarded after the superclass call so ISDK receives the results of activities it
		// started itself.
		ISDK.onActivityResult(requestCode, resultCode, data);
	}
	
	public String GetXGToken()
	{
		String strRet="";

		return strRet;
	}
	private void initXG()
	{

	}
	private void initCustomPushNotificationBuilder(final Context context)
	{

	}
	public void ReadDebugFile() {
		try {
			File filesDir = getFilesDir();//private to the app
			// The file lies inside the app's private files directory at
			// <filesDir>/Android/Data/debug.json, so only this app can place it there.
			String mpath = filesDir.toString()+ "/Android/Data/debug.json";
			File mFileName = new File(mpath);
			// The do/while(false) runs the block at most once; without the file nothing changes
			// and the method returns.
			do {
				if (mFileName.exists()) {
					LogError("--------->Read Debug File.");
					InputStream mInputStream = null;
					mInputStream = new FileInputStream(mFileName);
					// The whole file is read in one call, using available() as its size.
					int mLength = mInputStream.available();
					byte[] mBuffer = new byte[mLength];
					mInputStream.read(mBuffer);
					mInputStream.close();
					String mStr = new String(mBuffer);
					// Strip a leading byte order mark
					if (mStr != null && mStr.startsWith("\ufeff")) {
						mStr = mStr.substring(1);
					}
					// Every key is optional, and values are read as strings and then parsed, so
					// both "1" and 1 work. A parse failure jumps to the empty catch, which leaves
					// keys applied before it in effect. For example,
					// {"ShowLog":"1","ShowDragon":"x","XGAccount":"a"} applies SetDebug(1), throws
					// on "x", and never reads XGAccount.
					JSONObject jsonObject = new JSONObject(mStr);
					if(jsonObject.has("ShowLog")){
						int iDebug = Integer.parseInt(jsonObject.getString("ShowLog"));
						PhoneUpdate.SetDebug(iDebug);
					}

					if(jsonObject.has("ShowMta")){
						int iMtaTrack = Integer.parseInt(jsonObject.getString("ShowMta"));
						PhoneUpdate.EnableMTATrack(iMtaTrack);
					}

					if(jsonObject.has("ShowDragon")){
						int iDragon = Integer.parseInt(jsonObject.getString("ShowDragon"));
						// Any value other than 1, such as 0 or 2, hides the icon.
						if(1== iDragon) {
							bShowDragonIcon = true;
						}else{
							bShowDragonIcon = false;
						}
					}
					if (jsonObject.has("XGAccount")) {
						XGAccount = jsonObject.getString("XGAccount");
					}

					if (jsonObject.has("PassportAddress")) {
						// Overrides the passport address held by MyApp; this runs before
						// ISDK.Initialize in onCreate, so the SDK starts with the override.
						MyApp.PassportAddress = jsonObject.getString("PassportAddress");
					}

					if (jsonObject.has("AdjustSandbox")) {
						int iAdjustSandbox = Integer.parseInt(jsonObject.getString("AdjustSandbox"));
						if(1 == iAdjustSandbox) {
							bAdjustSandbox = true;
						}else{
							bAdjustSandbox = false;
						}
					}
					break;
				}
			}while(false);
		}catch (Exception e){
			
		}
	}
	@Override
	protected void onCreate(Bundle paramBundle)
	{
		LogError("gogogogog.....");
		super.onCreate(paramBundle);
		mContext = this;
		PackageInfo info;
		// Runs right after mContext is set, so the debug overrides are in place before identifiers
		// are read and ISDK is initialized.
		ReadDebugFile();

		try {
			mpackageName = mContext.getPackageName();
			LogError("packageName:"+mpackageName);
			
			PackageManager PM = getPackageManager();
			info = PM.getPackageInfo(mpackageName,
			        PackageManager.GET_SIGNATURES);
			// Logs one SHA-1 digest per signing certificate, Base64 encoded; Base64.DEFAULT
			// appends a line break to each hash.
			for (Signature signature : info.signatures) {
			    MessageDigest md;
			    md = MessageDigest.getInstance("SHA");
			    md.update(signature.toByteArray());
			    String KeyHash = Base64.encodeToString(md.digest(), Base64.DEFAULT);
			    LogError("KeyHash:"+KeyHash);
			}
		} catch (PackageManager.NameNotFoundException e) {

		} catch (NoSuchAlgorithmException e) {

		}
		
		SecureAndroidID = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);  
		TelephonyManager mTelephonyMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        DeviceID = mTelephonyMgr.getDeviceId(); 
        
        // Only a NullPointerException is caught, for example when no connection info is returned;
        // MacAddress then keeps its empty value and the logging is skipped.
        try{
        	
        	WifiManager mWifiMgr = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            WifiInfo mWifiInfo = mWifiMgr.getConnectionInfo();
            MacAddress = mWifiInfo.getMacAddress();
            
        	LogError("--->mobileAppTracker secureAndroidId:"+SecureAndroidID);
    		LogError("--->mobileAppTracker deviceId:"+DeviceID);
    		LogError("--->mobileAppTracker strMacAddress:"+MacAddress);
        }catch(NullPointerException e) {
        	
        }
		
		// The Play services lookup blocks and may not run on the main thread. It starts only after
		// the three identifiers above are set because it copies them into its summary.
		new Thread(new getGoogleADIDRunnable()).start();
         
		// Receives the application, this activity, the application context and the saved state, in
		// that order.
		ISDK.Initialize(getApplication(),this, getApplicationContext(), paramBundle);
		initXG();
                
		StartPhoneUpdate();
	}
	public void onRestart() {
		LogError("onRestart");
		super.onRestart();

		ISDK.onRestart();
	}

	@Override
	protected void onPause()
	{  
		LogError("onPause");
		super.onPause();
		
		ISDK.onPause();
	}
	
	@Override
	public void onStop() {
		LogError("onStop");
		super.onStop();
		
		ISDK.onStop();
	}
	
	@Override
	public void onStart() {
		LogError("onStart");
		super.onStart();
		
		ISDK.onStart();
	}
	
	@Override
	protected void onResume()
	{
		LogError("onResume");
		super.onResume();
		
		ISDK.onResume();
	}
        
	@Override
	protected void onDestroy()
	{
		LogError("onDestroy");
		
		// Logs out while mContext is set, before super.onDestroy; ISDK.onDestroy comes only after
		// the superclass has finished.
		if(mContext!=null)
		{
			LogError("onGameQuit");
			ISDK.Logout(this);
		}
		super.onDestroy();
		
		ISDK.onDestroy();
	}
	
	@Override
	public void onConfigurationChanged(Configuration paramConfiguration)
	{
	    super.onConfigurationChanged(paramConfiguration);
	}

	protected void onSaveInstanceState( Bundle paramBundle )
	{
		super.onSaveInstanceState(paramBundle);
		
		// ISDK receives the bundle only when it is not null.
		if(paramBundle!=null)
		{
			ISDK.onSaveInstanceState(paramBundle);
		}
    }

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// Replaces the stored intent so a later getIntent returns the newest one rather than the
		// launch intent.
		setIntent(intent);
	}

	public long JavaGetRamMemory(String name)
	{
		// Delegates to PhoneUpdate, passing this activity.
		return PhoneUpdate.NativeGetRamMemory(this);
	}
	public long JavaGetAPKCRC(String name)
	{
		long crc = 0;
		crc = PhoneUpdate.NativeGetAPKCRC();
		LogError("JavaGetAPKCRC CRC is:"+crc);
		return crc;
	}

	public long JavaGetAPKCRCOffset(String name)
	{
		LogError("JavaGetAPKCRCOffset name is:"+name);
		String tmpList[];
		// Expects "offset,length". For example, "128,4096" gives offset 128 and length 4096, and a
		// limit of 3 keeps a third part intact without reading it. Input with fewer than two parts
		// returns 0, and non-numeric parts throw NumberFormatException to the caller.
		tmpList = name.split(",",3);
		LogError("JavaGetAPKCRCOffset tmpList Length is:"+tmpList.length);
		if(tmpList.length < 2){
			return 0;
		}
		int offset = Integer.parseInt(tmpList[0]);
		int length = Integer.parseInt(tmpList[1]);
		LogError(String.format("JavaGetAPKCRCOffset offset=%d,length=%d",offset,length));
		return PhoneUpdate.NativeGetAPKCRCOffset(offset,length);
	}


	/**
	 * Returns JSON such as {"count":2,"index0":"a","index1":"b"}, or an empty string when the list
	 * is null or building the JSON fails.
	 */
	public String GetRunningAppProcessNames()
	{
		ActivityManager activityManager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> list = activityManager.getRunningAppProcesses();
		if (list != null)
		{

			try
			{
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("count",list.size());
				for (int i = 0; i < list.size(); i++)
				{
					ActivityManager.RunningAppProcessInfo apinfo = list.get(i);
					jsonObject.put(String.format("index%d",i),apinfo.processName);
				}
				return jsonObject.toString();
			}catch (JSONException e){
				String errMessage = e.getMessage();
				if(errMessage != null) {
					LogError("GetRunningAppProcesses JsonException:" + errMessage);
				}else{
					LogError("GetRunningAppProcesses JsonException");
				}
			}
		}
		return "";
	}

	public int JavaIsDangerous(String name)
	{
		LogDebug("CheckHackTools name is:"+name);
		String tmpList[];
		// Takes up to 30 comma-separated names, with the thirtieth holding the rest of the string.
		// Each name is compared exactly against every running process name, and the first match
		// returns 1.
		tmpList = name.split(",",30);
		if(tmpList.length <= 0)
		{
			return 0;
		}
		ActivityManager activityManager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> list = activityManager.getRunningAppProcesses();
		if(list!=null)
		{
			for(int j=0;j<tmpList.length;j++)
			{
				for (int i = 0; i < list.size(); i++)
				{
					ActivityManager.RunningAppProcessInfo apinfo = list.get(i);
					if (apinfo.processName.equals(tmpList[j]))
					{
						LogError("CheckHackTools Find it :" + apinfo.processName);
						return 1;
					}
				}
			}
		}
		return 0;
	}

	public void OpenUrl(String paramString) {
		// Opens the link with a VIEW intent; if no app can handle it, startActivity throws
		// ActivityNotFoundException.
		startActivity(new Intent("android.intent.action.VIEW", Uri.parse(paramString)));
	}

	public String GetMacAddress() {
		WifiManager wm = (WifiManager) getSystemService(WIFI_SERVICE);
		String m_szMac = null;
		// Returns null when the Wi-Fi service is unavailable.
		if (wm == null)
			return m_szMac;

		m_szMac = wm.getConnectionInfo().getMacAddress();
		LogError("MacAddress="+m_szMac);
		return m_szMac;
	}

	public String GetIMEI() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		String m_szDevIMEI = null;
		// Returns null when the telephony service is unavailable.
		if (telephonyManager == null)
			return m_szDevIMEI;

		m_szDevIMEI = telephonyManager.getDeviceId();
		LogError("IMEI="+m_szDevIMEI);
		return m_szDevIMEI;
	}

	public String getRechargeDataUrl() {

		return "";
	}
	public String getHackChannelId() {

		return "";
	}

	/**
	 * Uses the package name as the channel id, or an empty string before onCreate.
	 */
	public String getchannelid() {
		String channelid = "";
		if (mContext != null) {
			channelid = mContext.getPackageName();
			LogError("getchannelid="+channelid);
		}
		return channelid;
	}

	public String GetDeviceModel()
	{
		LogError("GetDeviceModel="+android.os.Build.MODEL);
		return android.os.Build.MODEL;
	}
	public String GetNetworkOperator()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		String m_szOperator = telephonyManager.getNetworkOperator();
		LogError("GetNetworkOperator="+m_szOperator);
		return m_szOperator;
	}
	public String GetNetworkType()
	{
		// Stays "N/A" without an active, available network; otherwise it holds the network type
		// name, such as "WIFI" or "MOBILE".
		String ret= "N/A";
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connMgr.getActiveNetworkInfo();
		if(activeNetInfo != null && activeNetInfo.isAvailable()){
			ret = activeNetInfo.getTypeName();
		}
		LogError("GetNetworkType="+ret);
		return ret;
	}

	public String GetMobileIDInfo()
	{
		String ret= "";
		 if( AdvertisingIdInfoText != null){
			 ret= AdvertisingIdInfoText;
			 LogError("GetMobileIDInfo="+ret);
		 }else{
		 	LogError("GetMobileIDInfo=null");
		 }
		return ret;
	}

	/**
	 * Sets the DebugFlag field and always returns 0.
	 */
	public int SetDebugValue(boolean flag)
	{
		int iRet = 0;
		DebugFlag = flag;
		LogError("Debug="+DebugFlag);
		return iRet;
	}
	
	public void InviteFriendsToFB()
	{
		LogError("InviteFriendsToFB");
		ISDK.InviteFriendsToFB();
	}
	
	public  int ShareToFacebook(String sLink,String sName,String sCaption,String sPicurl,String sDesc)	
	{
		LogError("ShareToFacebook..."+sLink+","+sName+","+sCaption+","+sPicurl+","+sDesc);
		ISDK.ShareToFacebook(sLink,sName,sCaption,sPicurl,sDesc);
		return 1;
	}
	
	public String GetPackageName()
	{
		String packageName = "";
		if (mContext != null) {
			packageName = mContext.getPackageName();
		}
		LogError("GetPackageName ="+packageName);
		return packageName;
	}
	
	public void GetClipContent()
	{
		LogError("GetClipContent......");
		// Runs on the UI thread. Above API level 11 it sends GetClipBackContentCMGE with an empty
		// message; on older devices nothing is sent.
		runOnUiThread(new Runnable() {
			public void run() {
				int SDK_INT = android.os.Build.VERSION.SDK_INT;
				if(SDK_INT > 11) {
					UnitySendMessage("GetClipBackContentCMGE", "");
				}
			}
		});
	}

	public void bindStatistics(String type,String version,String coo_server,String coo_uid)
	{
		LogError("bindStatistics type:"+type+"version"+version+"coo_server"+coo_server+"coo_uid"+coo_uid);
		ISDK.bindStatistics(type,version,coo_server,coo_uid);
	}

	public void consumePurchase(String productId)
	{
		LogError("consumePurchase productId:"+productId);
		ISDK.consumePurchase(productId);
	}

	public void AppsFlyer_sendTrackingWithEvent(String eventName, String eventValue) {
		appsFlyerSDK.sendTrackingWithEvent(eventName,eventValue);
	}

	public void AppsFlyer_Purchase(float Amount) {

		// The amount is sent as its decimal string, so 4.99f becomes "4.99".
		appsFlyerSDK.sendTrackingWithEvent("af_purchase",String.valueOf(Amount));
	}

	// Looks up the advertising id off the UI thread and builds the device id summary
	private class getGoogleADIDRunnable implements Runnable {
		public void run() {
			try{
				// Failures are caught as IOException or the two Play services exceptions and are
				// only logged, leaving AdvertisingIdInfoText null.
				AdvertisingIdClient.Info adInfo =AdvertisingIdClient.getAdvertisingIdInfo(mContext);
				AdvertisingId = adInfo.getId();
				adInfo.isLimitAdTrackingEnabled();

				// Built by string concatenation, so a null identifier appears as the text "null"
				// inside quotes, as in "DeviceID":"null".
				String InfoText = "{\"SecureAndroidID\":\""+SecureAndroidID+"\",\"DeviceID\":\""+DeviceID+"\",\"MacAddress\":\""+MacAddress+"\",\"AdvertisingId\":\""+AdvertisingId+"\"}";
				LogError("--->getAdvertisingIdInfo OK:"+InfoText);
				AdvertisingIdInfoText = InfoText;

				LogError("--->getAdvertisingIdInfo Str is:"+AdvertisingIdInfoText);
			} catch (IOException e) {
				if(e.getMessage()!=null) {
					LogError("--->getAdvertisingIdInfo error:" + e.getMessage());
				}
			} catch (GooglePlayServicesNotAvailableException e) {
				if(e.getMessage()!=null) {
					LogError("--->getAdvertisingIdInfo error:" + e.getMessage());
				}
			} catch (GooglePlayServicesRepairableException e) {
				if(e.getMessage()!=null) {
					LogError("--->getAdvertisingIdInfo error:" + e.getMessage());
				}
			}
		}
	}

}
