/*
 * Decides per device whether monitoring is on by downloading a JSON config of percentage rates and
 * drawing a random number against the rate for this app's package name, falling back to the
 * "global" key. The decision lives in mMonitoringEnable. It starts from the value saved in default
 * shared preferences and is written back there after every download attempt, so isMonitoringEnable
 * reflects the last download even across restarts. downloadConfig does blocking network I/O on the
 * calling thread through downloadFile.
 */
package com.syrenor.libs.monitoring;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.syrenor.libs.core.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Random;

import org.json.JSONObject;

public class MonitoringRemoteConfig
{
	private static final String MONITORING_ENABLE_KEY = "jh9h8djkjfgh8_MONITORING_REMOTE_CONFIG_MONITORING_ENABLE";
	private static final String STAG_URL = "https://monitoring-config.example/debug/config";
	private static final String PROD_URL = "https://monitoring-config.example/release/config";

	private final boolean DEBUG;
	private final String bundleId;
	private final SharedPreferences mPreferences;

	private boolean mMonitoringEnable;

	MonitoringRemoteConfig(Context context, boolean debug)
	{
		mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Defaults to false when nothing has been saved yet.
		mMonitoringEnable = readEnableKey();
		DEBUG = debug;
		bundleId = context.getPackageName();
	}


	boolean isMonitoringEnable()
	{
		return mMonitoringEnable;
	}


	private void saveEnableKey()
	{
		mPreferences
			.edit()
			.putBoolean(MONITORING_ENABLE_KEY, mMonitoringEnable)
			.apply();
	}


	private boolean readEnableKey()
	{
		return mPreferences.getBoolean(MONITORING_ENABLE_KEY, false);
	}


	// updates monitoring enable
	void downloadConfig()
	{
		Logger.log(this, "Downloading remote config from server");

		try {
			String url;
			if (DEBUG) {
				url = STAG_URL;
			}
			else {
				url = PROD_URL;
			}

			Logger.log(this, "Using URL: %s", url);

			final URL configUrl = new URL(url);
			URLConnection urlConn = configUrl.openConnection();
			urlConn.setConnectTimeout(10 * 1000);
			urlConn.setReadTimeout(30 * 1000);

			// The cast throws ClassCastException for a non-HTTP connection; like any failure in
			// this block it lands in the catch and disables monitoring.
			final byte[] configFileContent = downloadFile((HttpURLConnection) urlConn);
			final String configFileString = new String(configFileContent);
			final JSONObject jsonConfig = new JSONObject(configFileString);
			double rate;

			String key = "global";
			// An entry for the package name overrides "global"; if the chosen key is absent,
			// getDouble throws and monitoring is disabled.
			if (bundleId != null && jsonConfig.has(bundleId)) {
				key = bundleId;
			}

			rate = jsonConfig.getDouble(key);
			// Clamping to 0..100 means 0 never enables, because the product is never below 0, and
			// 100 always enables, because nextFloat is below 1. With rate 25, a draw of 0.2 gives
			// 20 < 25 and enables; a draw of 0.3 gives 30 and disables.
			rate = Math.min(Math.max(rate, 0), 100);
			mMonitoringEnable = (new Random()).nextFloat() * 100 < rate;

			Logger.log(this, "Monitoring remote config downloaded successfully");
		}
		catch (Exception e) {
			mMonitoringEnable = false;
			Logger.warn(this, "Failed to parse config: %s. Disabling monitoring for safety.",
				e.getMessage() != null ? e.getMessage() : "");
		}
		finally {
			// Runs on success and failure alike, so a failed download also persists false.
			saveEnableKey();
		}
	}


	private byte[] downloadFile(HttpURLConnection urlConn) throws IOException
	{
		final int contentLength = urlConn.getContentLength();
		final ByteArrayOutputStream byteArrayOutputStream =
			new ByteArrayOutputStream(contentLength > 0 ? contentLength : 8192);
		final BufferedOutputStream bos = new BufferedOutputStream(byteArrayOutputStream);

		try
		{
			byte[] data = new byte[1024];
			final BufferedInputStream is = new BufferedInputStream(urlConn.getInputStream());

			for (int count; (count = is.read(data)) >= 0; ) {
				bos.write(data, 0, count);
			}

			// Without this flush, bytes still held in the BufferedOutputStream would be missing
			// from toByteArray.
			bos.flush();
		}
		finally
		{
			urlConn.disconnect();
		}

		return byteArrayOutputStream.toByteArray();
	}
}
