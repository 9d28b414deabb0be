package com.syrenor.libs.notifications;

import android.app.AlarmManager;
import android.content.Context;
import android.text.TextUtils;

import java.util.List;
import java.util.Map;

/**
 * The start of the notifications: init registers the device for pushes once a user id is set,
 * and the app sends pushes, schedules local notifications and reads what happened to them.
 */
public class NotificationsManager
{
	public static void init(Context context, NotificationConfig config, boolean debug)
	{
		NotificationState.load(context).setConfig(config).setDebug(debug).save();
		GcmController.getInstance(context).requestRegistration();
	}


	// a new user id needs a new registration
	public static void setUserId(Context context, String userId)
	{
		NotificationState state = NotificationState.load(context);
		if (!TextUtils.equals(userId, state.getUserId()))
		{
			state.setUserId(userId).save();
			GcmController.getInstance(context).requestRegistrationRenewal();
		}
	}


	// an unregistered device sends its opt-outs with its registration
	public static void setOptOuts(Context context, List<String> optOuts)
	{
		NotificationState state = NotificationState.load(context).setOptOuts(optOuts);
		state.save();
		if (state.isRegistered())
		{
			NotificationApi.registerTokenAsync(state.getGcmToken(), state.getUserId(), optOuts,
				state.getConfig().getGcmAppName(), context.getApplicationContext(), state.isDebug());
		}
	}


	public static void sendPush(Context context, String toUserId, String messageName, Map<String, String> params)
	{
		NotificationState state = NotificationState.load(context);
		NotificationApi.sendPushAsync(toUserId, messageName, params, state.getConfig().getGcmAppName(),
			context.getApplicationContext(), state.isDebug());
	}


	// shows the notification at atMillis (wall clock time)
	public static void schedule(Context context, NotificationInfo info, long atMillis)
	{
		NotificationState state = NotificationState.load(context);
		info.prepareForDisplay(state);
		state.addSchedule(info, atMillis);
		state.save();

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.set(AlarmManager.RTC_WAKEUP, atMillis,
			NotificationDisplayService.broadcast(context, NotificationBroadcastReceiver.DISPLAY_ACTION, info));
	}


	public static List<NotificationEvent> popPendingEvents(Context context)
	{
		NotificationState state = NotificationState.load(context);
		List<NotificationEvent> events = state.popPendingEvents();
		state.save();
		return events;
	}
}
