/*
 * Installs itself as the process-wide default uncaught-exception handler and remembers the
 * previous default so it can restore it. When a thread dies, it renders the stack trace. If
 * PhoneUpdate.Context is set, it also gathers the APK check value, the version name and an MD5 of
 * the device ID, then posts them as JSON with the gzip-compressed, Base64-encoded trace on a
 * worker thread that it waits for. Every path then hands the crash to the saved previous handler,
 * so install must run before a crash for any reporting to happen.
 */
package ht.update.phoneupdate;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

class CrashHandler implements
		java.lang.Thread.UncaughtExceptionHandler {

	/**
	 * Volatile so that the thread running uncaughtException sees the value written under the
	 * install lock.
	 */
	private volatile Thread.UncaughtExceptionHandler mSystemDefaultUncaughtExceptionHandler;
	private SimpleDateFormat formatter = new SimpleDateFormat(
			"yyyy-MM-dd-HH-mm-ss");

	/**
	 * Returns false without changing anything when this object is already the default, so repeated
	 * calls never save it as its own fallback, which would make uncaughtException call itself
	 * endlessly.
	 */
	synchronized boolean install() {
		boolean status = false;
		final Thread.UncaughtExceptionHandler exceptionHandler = Thread
				.getDefaultUncaughtExceptionHandler();

		// Check if already installed.
		if (exceptionHandler == this) {
			return status;
		}

		// Save system Thread.UncaughtException handler
		mSystemDefaultUncaughtExceptionHandler = exceptionHandler;

		// Install this Thread.UncaughtExceptionHandler as default.
		Thread.setDefaultUncaughtExceptionHandler(this);

		status = true;

		return status;
	}

	/**
	 * Restores the saved handler only while this object is still the default; if another handler
	 * was installed over it, returns false and leaves that one in place.
	 */
	synchronized boolean uninstall() {
		boolean status = false;
		final Thread.UncaughtExceptionHandler exceptionHandler = Thread
				.getDefaultUncaughtExceptionHandler();

		// Check if already uninstalled.
		if (exceptionHandler != this) {
			return status;
		}

		Thread.setDefaultUncaughtExceptionHandler(mSystemDefaultUncaughtExceptionHandler);

		status = true;

		return status;
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		try {

			Writer info = new StringWriter();
			PrintWriter printWriter = new PrintWriter(info);
			e.printStackTrace(printWriter);

			// Walks the cause chain and prints each cause's trace after the top-level one into the
			// same writer, so result holds all of them in order.
			Throwable cause = e.getCause();

			while (cause != null) {
				cause.printStackTrace(printWriter);
				cause = cause.getCause();
			}

			printWriter.close();

			String result = info.toString();

			GlobalUtils.LogError("+_+_+_+_+_+_+" + result);

			// Without a context nothing is reported, but the crash still reaches the saved handler
			// below.
			if (PhoneUpdate.Context != null) {
				long ApkCRC = VerifyCRC.GetCRC32Check(new File(
						PhoneUpdate.Context.getPackageManager()
								.getApplicationInfo(
										PhoneUpdate.Context.getPackageName(), 0).sourceDir).toString());

				String packageName = PhoneUpdate.Context.getPackageName();
				String ApkVerName = PhoneUpdate.Context.getPackageManager()
						.getPackageInfo(packageName, 0).versionName;
				String deviceUniqueIdentifier = "N/A";

				final TelephonyManager tm = (TelephonyManager) PhoneUpdate.Context
						.getSystemService(Context.TELEPHONY_SERVICE);
				final String tmDevice = tm.getDeviceId();

				// A null device ID, or an MD5 failure that returns null, both leave the identifier
				// as "N/A".
				if (tmDevice != null) {
					deviceUniqueIdentifier = stringToMD5(tmDevice);

					if (deviceUniqueIdentifier == null) {
						deviceUniqueIdentifier = "N/A";
					}
				}

				try {

					// The trace is gzip-compressed, then Base64-encoded with DEFAULT flags, which
					// wrap the output with line breaks, so the binary fits in a JSON string field.
					byte[] b = gziputils.compress(result.getBytes());
					byte[] encode = Base64.encode(b, Base64.DEFAULT);
					String compressStr = new String(encode);

					// 封裝成JSON
					JSONObject _obj = new JSONObject();
					_obj.put("deviceUniqueIdentifier", deviceUniqueIdentifier);
					_obj.put("apkVer", ApkVerName);
					_obj.put("apkCRC", ApkCRC);
					_obj.put("uncaughtException", compressStr);

					// Posted from a worker thread, as the main thread may not use the network; the
					// crash waits for it.
					final String report = _obj.toString();
					Thread post = new Thread(new Runnable() {
						@Override
						public void run() {
							postUncaughtExceptionHandler(	GlobalUtils.ReportuncaughtExceptionURL,
											report,
											PhoneUpdate.Context);
						}
					});
					post.start();
					// The wait is bounded by the 3-second connect and socket timeouts set in
					// postUncaughtExceptionHandler, not by join itself.
					post.join();
				} catch (JSONException je) {
					GlobalUtils.LogError("Can't Save uncaughtException");
				}
			}

			mSystemDefaultUncaughtExceptionHandler.uncaughtException(t, e);

		} catch (final Throwable te) {
			mSystemDefaultUncaughtExceptionHandler.uncaughtException(t, e);
		}

	}

	/**
	 * HttpClient 上傳Json字串
	 */
	static final String postUncaughtExceptionHandler(String httpUrl,
			String httpArg, Context context) {

		GlobalUtils.LogError("post:" + httpUrl);
		String result = "";
		InputStream input = null;
		InputStreamReader isr = null;
		BufferedReader buffer = null;

		try {

			// Sends httpArg as the raw POST body and returns the response text on status 200; any
			// other status or any thrown exception yields null, while an empty 200 reply yields an
			// empty string.
			HttpPost request = new HttpPost(httpUrl);
			StringEntity se = new StringEntity(httpArg);
			request.setEntity(se);

			HttpParams httpParameters = new BasicHttpParams();
			int timeoutConnection = 3000;
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					timeoutConnection);
			int timeoutSocket = 3000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			HttpClientParams.setRedirecting(httpParameters, true);

			HttpClient client = new DefaultHttpClient(httpParameters);

			HttpResponse response = client.execute(request);

			int postCode = response.getStatusLine().getStatusCode();

			GlobalUtils.LogError("postCode= " + postCode);

			if (postCode != HttpStatus.SC_OK) {

				GlobalUtils.LogError("HttpClient post data error" + postCode);
				return null;

			} else {

				input = response.getEntity().getContent();
				isr = new InputStreamReader(input);
				buffer = new BufferedReader(isr, 10 * 1024);

				String line;
				StringBuffer sb = new StringBuffer();

				// readLine drops line terminators, so a reply of "ok" and "done" on two lines
				// comes back as "okdone".
				while ((line = buffer.readLine()) != null) {
					sb.append(line);
				}

				result = sb.toString();

			} // else (statusCode==200)

		} catch (Exception e) {

			String errorStr = e.getMessage();

			if (errorStr == null) {
				errorStr = "Your network is not stable, please try again later";
			}

			GlobalUtils.LogError("HttpClient post data error" + errorStr);

			return null;

		} finally {

			// A failure while closing the readers also makes the method return null, even after a
			// 200 reply.
			try {

				if (buffer != null)
					buffer.close();
				if (isr != null)
					isr.close();
				if (input != null)
					input.close();

			} catch (Exception e) {

				String errorStr = e.getMessage();

				if (errorStr == null) {
					errorStr = "Your network is not stable, please try again later";
				}

				GlobalUtils.LogError("HttpClient post data error" + errorStr);

				return null;
			}

		} // end finally

		if (result == null) {
			GlobalUtils.LogError("HttpClient post data is empty.");
			return null;
		} else {
			GlobalUtils.LogError("HttpClient post data:"+ result);
			return result;
		}

	}

	/**
	 * Returns null for null or empty input and when MD5 or UTF-8 is unavailable; otherwise returns
	 * the 16-byte digest as 32 lowercase hex digits.
	 */
	public static final String stringToMD5(String plainText) {

		if (plainText == null || plainText.isEmpty()) {
			return null;
		}

		try {

			byte[] plainTextbytes;

			plainTextbytes = MessageDigest.getInstance("MD5").digest(
					plainText.getBytes("UTF-8"));

			StringBuilder hexString = new StringBuilder(
					plainTextbytes.length * 2);
			for (byte bit : plainTextbytes) {
				// Integer.toHexString drops leading zeros, so bytes below 0x10 get a "0" pad: byte
				// 0x0A becomes "0a", while byte -1 masks to 255 and becomes "ff".
				if ((bit & 0xff) < 0x10) {
					hexString.append("0");
				}
				hexString.append(Integer.toHexString(bit & 0xFF));
			}
			return hexString.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}

	}

}
