package com.syrenor.libs.monitoring;

import android.content.Context;

/**
 * The start of the monitoring switch: init makes the remote config, which reads the last kept
 * decision, and downloads a new one off the main thread.
 */
public class MonitoringManager
{
	private static volatile MonitoringRemoteConfig config;

	public static void init(Context context, boolean debug)
	{
		final MonitoringRemoteConfig remoteConfig = new MonitoringRemoteConfig(context, debug);
		config = remoteConfig;
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				remoteConfig.downloadConfig();
			}
		}).start();
	}

	/**
	 * False until init has been called.
	 */
	public static boolean isMonitoringEnabled()
	{
		return config != null && config.isMonitoringEnable();
	}
}
