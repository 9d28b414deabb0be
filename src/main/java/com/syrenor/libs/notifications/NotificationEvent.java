/*
 * Records one notification event with the info's id, its remote flag and the wall-clock time of
 * creation, and converts it to and from the JSON that NotificationState saves.
 */
package com.syrenor.libs.notifications;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Something that happened to a notification (shown, opened or dismissed), kept in the state until
 * the app reads it with NotificationsManager.popPendingEvents.
 */
public class NotificationEvent
{
	public enum Type { DISPLAY, OPEN, DISMISS }

	private final Type type;
	private final int notificationId;
	private final boolean remote;
	private final long time;

	private NotificationEvent(Type type, int notificationId, boolean remote, long time)
	{
		this.type = type;
		this.notificationId = notificationId;
		this.remote = remote;
		this.time = time;
	}

	static NotificationEvent forDisplayEvent(NotificationInfo info) { return now(Type.DISPLAY, info); }

	static NotificationEvent forOpenEvent(NotificationInfo info) { return now(Type.OPEN, info); }

	static NotificationEvent forDismissEvent(NotificationInfo info) { return now(Type.DISMISS, info); }

	private static NotificationEvent now(Type type, NotificationInfo info)
	{
		// The time is taken when the event object is made, not when the notification was posted or
		// the state saved.
		return new NotificationEvent(type, info.getId(), info.isRemote(), System.currentTimeMillis());
	}

	public Type getType() { return type; }

	public int getNotificationId() { return notificationId; }

	public boolean isRemote() { return remote; }

	public long getTime() { return time; }

	JSONObject toJson() throws JSONException
	{
		return new JSONObject()
			.put("type", type.name())
			.put("id", notificationId)
			.put("remote", remote)
			.put("time", time);
	}

	static NotificationEvent fromJson(JSONObject json) throws JSONException
	{
		// The type is stored by enum name, so renaming a constant makes events saved under the old
		// name fail in valueOf; every other key is required, and a missing one throws
		// JSONException.
		return new NotificationEvent(Type.valueOf(json.getString("type")), json.getInt("id"),
			json.getBoolean("remote"), json.getLong("time"));
	}
}
