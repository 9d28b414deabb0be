/*
 * Turns the NotificationInfo carried in an intent into a posted system notification. enqueueWork
 * starts the service, and onHandleIntent reads the info back from the extra, makes sure the
 * channel exists, builds the notification with tap and swipe PendingIntents from broadcast, adds
 * the custom layouts when they are usable, and posts it under the info's id, so a later post with
 * the same id replaces it.
 */
package com.syrenor.libs.notifications;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.syrenor.libs.core.Logger;

/**
 * Posts the notification described by the started intent's info. A tap broadcasts OPEN and a swipe
 * broadcasts DISMISS to NotificationBroadcastReceiver.
 */
public class NotificationDisplayService extends IntentService
{
	private static final String CHANNEL_ID = "com.syrenor.libs.notifications";

	public NotificationDisplayService()
	{
		super("NotificationDisplayService");
	}

	static void enqueueWork(Context context, Intent intent)
	{
		context.startService(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		NotificationInfo info = NotificationInfo.fromIntent(intent, this);
		if (info == null)
		{
			Logger.warn(this, "Null Notification info");
			return;
		}

		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// The channel must exist before a notification is posted on it; the first run creates it
		// and later runs find it.
		if (manager.getNotificationChannel(CHANNEL_ID) == null)
		{
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Notifications",
				NotificationManager.IMPORTANCE_DEFAULT));
		}

		Notification.Builder builder = new Notification.Builder(this, CHANNEL_ID)
			.setSmallIcon(info.getSmallIcon())
			.setContentTitle(info.getTitle())
			.setContentText(info.getText())
			.setAutoCancel(true)
			.setContentIntent(broadcast(this, NotificationBroadcastReceiver.OPEN_ACTION, info))
			.setDeleteIntent(broadcast(this, NotificationBroadcastReceiver.DISMISS_ACTION, info));

		CustomNotification custom = info.getCustomNotification();
		if (custom != null && custom.hasRequiredElements())
		{
			builder.setCustomContentView(remoteViews(custom, custom.getRemoteViewId()));
			// A big view id of 0 means there is no expanded layout, so only the collapsed custom
			// view is set.
			if (custom.getBigRemoteViewId() != 0)
			{
				builder.setCustomBigContentView(remoteViews(custom, custom.getBigRemoteViewId()));
			}
		}

		manager.notify(info.getId(), builder.build());
	}

	// the notification's id keeps each notification's intents apart
	static PendingIntent broadcast(Context context, String action, NotificationInfo info)
	{
		Intent intent = new Intent(action)
			.setClass(context, NotificationBroadcastReceiver.class)
			.putExtra(NotificationInfo.EXTRA, info.toJson(context));
		// FLAG_UPDATE_CURRENT swaps in the newest extras when an intent for this id and action
		// already exists; OPEN and DISMISS differ in action, so they stay two separate intents.
		// FLAG_IMMUTABLE stops whoever fires it from filling in the intent.
		return PendingIntent.getBroadcast(context, info.getId(), intent,
			PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	private static RemoteViews remoteViews(CustomNotification custom, int layoutId)
	{
		RemoteViews views = new RemoteViews(custom.getPackageName(), layoutId);
		// Properties are applied in list order, so a later one for the same view overrides an
		// earlier one.
		for (NotificationProperty property : custom.getProperties())
		{
			property.applyTo(views);
		}
		return views;
	}
}
