/*
 * Handles the three notification actions sent to this receiver: DISPLAY, OPEN and DISMISS. Each
 * parses a NotificationInfo from the intent, records the matching event as pending in
 * NotificationState and saves it. Display also removes the notification's schedule and hands the
 * original JSON extra to NotificationDisplayService, and open also starts the target activity. A
 * null info or an unknown action is only logged.
 */
package com.syrenor.libs.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.syrenor.libs.core.Logger;

public class NotificationBroadcastReceiver extends BroadcastReceiver
{
	static final String DISPLAY_ACTION = "com.syrenor.libs.notifications.action.DISPLAY";
	static final String OPEN_ACTION = "com.syrenor.libs.notifications.action.OPEN";
	static final String DISMISS_ACTION = "com.syrenor.libs.notifications.action.DISMISS";
	static final String DRAWABLE_CONSTANT = "drawable";

	@Override
	public void onReceive(Context context, Intent intent)
	{
		NotificationInfo info = NotificationInfo.fromIntent(intent, context);
		if (info != null)
		{
			switch (intent.getAction())
			{
				case DISPLAY_ACTION:
					display(context, info, intent);
					break;
				case OPEN_ACTION:
					open(context, info);
					break;
				case DISMISS_ACTION:
					dismiss(context, info);
					break;
				default:
					Logger.warn(this, "Unknown action: %s", intent.getAction());
					break;
			}
		}
		else
		{
			Logger.warn(this, "Null Notification info");
		}
	}


	private void display(Context context, @NonNull NotificationInfo info, Intent intent)
	{
		Logger.log(this, "Notification displayed: %s", info);

		// check if small icon is valid
		boolean isIconValid =  validateIcon(context, info);

		// cleanup notification and add display event to state
		NotificationState state = NotificationState.load(context);
		// The schedule is removed and the DISPLAY event recorded even when the icon check fails,
		// so an invalid icon yields an event but nothing on screen.
		state
			.removeSchedule(info) // cleanup notification
			.addPendingEvent(NotificationEvent.forDisplayEvent(info)) // add DISPLAY event
			.save(); // save state

		// if small icon is valid invoke notification display service
		if (isIconValid) {
			final Intent serviceIntent = new Intent(context, NotificationDisplayService.class);
			// The untouched JSON string from the incoming intent is forwarded rather than
			// re-serialized from info.
			serviceIntent.putExtra(NotificationInfo.EXTRA,
				intent.getStringExtra(NotificationInfo.EXTRA));
			NotificationDisplayService.enqueueWork(context, serviceIntent);
		}
	}

	private boolean validateIcon(Context context, NotificationInfo info) {
		boolean isRightIcon = true;
		Resources resources = context.getResources();
		try {
			// getResourceName throws for an id with no resource, such as 0, which the catch turns
			// into false; an existing icon of another type, such as a mipmap, fails the drawable
			// check.
			resources.getResourceName(info.getSmallIcon());
			final String source = resources.getResourceTypeName(info.getSmallIcon());
			if (!DRAWABLE_CONSTANT.equals(source)) {
				isRightIcon = false;
			}
		}
		catch (Exception e) {
			Logger.warn(this, e.getMessage());
			isRightIcon = false;
		}

		return isRightIcon;
	}


	private void open(Context context, @NonNull NotificationInfo info)
	{
		Logger.log(this, "Notification opened: %s", info);

		// The OPEN event is saved before the target is resolved, so it is recorded even when no
		// activity starts.
		NotificationState.load(context)
			.addPendingEvent(NotificationEvent.forOpenEvent(info))
			.save();

		// find target activity class
		String targetClassName;
		if (info.isTargetMain()) {
			targetClassName = NotificationActivity.class.getName();
		}
		else {
			targetClassName = info.getTargetActivity();
		}

		if (TextUtils.isEmpty(targetClassName))
		{
			Logger.warn(this, "No target defined");
			return;
		}

		// build intent to target activity
		final Intent openIntent;
		try
		{
			Class targetClass = Class.forName(targetClassName);
			openIntent = new Intent(context, targetClass);
		}
		catch (Exception e)
		{
			Logger.warn(this, "Unable to find target activity: " + targetClassName, e);
			return;
		}

		// NEW_TASK is needed because a receiver's context is not an activity; CLEAR_TOP brings an
		// existing instance of the target forward by clearing activities above it, and setPackage
		// keeps the intent inside this app.
		openIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		openIntent.setPackage(context.getPackageName());
		openIntent.putExtra(NotificationInfo.EXTRA, info.toJson(context));

		// open target activity
		try
		{
			context.startActivity(openIntent);
		}
		catch (Exception e)
		{
			Logger.warn(this, "No suitable activity to open", e);
		}
	}


	private void dismiss(Context context, @NonNull NotificationInfo info)
	{
		Logger.log(this, "Notification dismissed: %s", info);
		NotificationState.load(context)
			.addPendingEvent(NotificationEvent.forDismissEvent(info))
			.save();
	}
}
