package ht.update.phoneupdate;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportHardware
{
	/**
	 * Total RAM of the device in MB.
	 */
	public static long getRamMemory(Context context)
	{
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(mi);
		return mi.totalMem / (1024 * 1024);
	}

	/**
	 * Posts the device model, SDK level, RAM, GL information and the APK version and CRC to
	 * GlobalUtils.ReportURL on a worker thread.
	 */
	public static void ReportHardwareInfo(final Context context)
	{
		final JSONObject _obj = new JSONObject();
		try {
			_obj.put("deviceModel", Build.MODEL);
			_obj.put("sdkLevel", Build.VERSION.SDK_INT);
			_obj.put("ram", getRamMemory(context));
			_obj.put("glVersion", glInfos.glVersions);
			_obj.put("glVendor", glInfos.glVendor);
			_obj.put("glRenderer", glInfos.glRender);
			_obj.put("apkVer", PhoneUpdate.ClientApkVerName);
			_obj.put("apkCRC", PhoneUpdate.ClientApkCRC);
		} catch (JSONException je) {
			GlobalUtils.LogError("Can't build the hardware report");
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				CrashHandler.postUncaughtExceptionHandler(GlobalUtils.ReportURL, _obj.toString(), context);
			}
		}).start();
	}
}
