/*
 * Turns an incoming GCM message into a display request. It checks the remote-notification flag in
 * the saved config and pulls a title and body from the message. It then wraps them in a
 * NotificationInfo aimed at the main target and sends it as an explicit DISPLAY broadcast to
 * NotificationBroadcastReceiver.
 */
package com.syrenor.libs.notifications;

import android.content.Intent;
import android.os.Bundle;

import com.syrenor.libs.core.Logger;
import com.google.android.gms.gcm.GcmListenerService;

public class GcmMessageListenerService extends GcmListenerService
{
	@Override
	public void onMessageReceived(String from, Bundle data)
	{
		// Any exception below is logged and drops the message without showing anything.
		try
		{
			Logger.log(this, "GCM message received; from=%s, data=%s", from, data);

			// display only if feature is enabled
			NotificationState state = NotificationState.load(this);
			NotificationConfig config = state.getConfig();
			// A missing config does not block display; the icon then falls back to 0.
			if (!(config == null || config.shouldShowRemoteNotifications()))
			{
				Logger.warn(this, "Won't show remote notification: feature disabled");
				return;
			}

			// extract notification information
			String title = null;
			String body = null;

			if (data.containsKey("title"))
			{
				title = data.getString("title");

				// Body priority is subtitle, then body, then the title itself; for data {title:
				// "Sale"} both title and body read "Sale".
				if (data.containsKey("subtitle"))
				{
					body = data.getString("subtitle");
				}
				else if (data.containsKey("body"))
				{
					body = data.getString("body");
				}
				else
				{
					body = title;
				}
			}
			else if (data.containsKey("notification"))
			{
				// If "notification" holds no bundle, getBundle returns null and the resulting
				// exception ends up in the catch.
				title = data.getBundle("notification").getString("title");
				body = data.getBundle("notification").getString("body");
			}

			// trigger display broadcast
			NotificationInfo info = new NotificationInfo()
				.withSmallIcon(config == null ? 0 : config.getDefaultIcon())
				.withTitle(title)
				.withText(body)
				.withRemote(true)
				.withTargetMain(true);
			info.prepareForDisplay(state);

			Intent displayIntent = new Intent(NotificationBroadcastReceiver.DISPLAY_ACTION);
			displayIntent.setClass(this, NotificationBroadcastReceiver.class);
			displayIntent.putExtra(NotificationInfo.EXTRA, info.toJson(this));
			sendBroadcast(displayIntent);
		}
		catch (Exception e)
		{
			Logger.warn(this, e);
		}
	}
}
