/*
 * Holds one notification's content and routing, built with the with setters, and turns it into a
 * JSON string for an intent extra and back. No setter sets the id: it is 0 until prepareForDisplay
 * draws the next one from NotificationState, and fromIntent restores it from the JSON. toJson and
 * fromIntent must keep the same keys, because the display service rebuilds the info with
 * fromIntent, while NotificationActivity copies the raw string on to the launch intent.
 */
package com.syrenor.libs.notifications;

import android.content.Context;
import android.content.Intent;

import com.syrenor.libs.core.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One notification to show: its icon, texts, where a tap leads and an optional custom layout. It
 * travels between the receiver, the services and the activity as JSON in the intent extra EXTRA.
 */
public class NotificationInfo
{
	static final String EXTRA = "com.syrenor.libs.notifications.extra.notification_info";

	/**
	 * 0 until prepareForDisplay or fromIntent sets it; it also becomes the posted notification's
	 * id and the request code of its PendingIntents.
	 */
	private int id;
	private int smallIcon;
	private String title;
	private String text;
	private boolean remote;
	private boolean targetMain;
	private String targetActivity;
	private CustomNotification customNotification;

	public NotificationInfo withSmallIcon(int smallIcon)
	{
		this.smallIcon = smallIcon;
		return this;
	}

	public NotificationInfo withTitle(String title)
	{
		this.title = title;
		return this;
	}

	public NotificationInfo withText(String text)
	{
		this.text = text;
		return this;
	}

	public NotificationInfo withRemote(boolean remote)
	{
		this.remote = remote;
		return this;
	}

	/**
	 * A tap opens the app's launch activity.
	 */
	public NotificationInfo withTargetMain(boolean targetMain)
	{
		this.targetMain = targetMain;
		return this;
	}

	/**
	 * A tap opens this activity (a class name) when withTargetMain is not set.
	 */
	public NotificationInfo withTargetActivity(String targetActivity)
	{
		this.targetActivity = targetActivity;
		return this;
	}

	public NotificationInfo withCustomNotification(CustomNotification customNotification)
	{
		this.customNotification = customNotification;
		return this;
	}

	public int getId() { return id; }

	public int getSmallIcon() { return smallIcon; }

	public String getTitle() { return title; }

	public String getText() { return text; }

	public boolean isRemote() { return remote; }

	public boolean isTargetMain() { return targetMain; }

	public String getTargetActivity() { return targetActivity; }

	public CustomNotification getCustomNotification() { return customNotification; }

	// takes the next notification id from the state
	void prepareForDisplay(NotificationState state)
	{
		// Pre-incremented, so ids from a fresh state start at 1; the counter only persists once
		// the state is saved.
		id = state.nextNotificationId();
	}

	String toJson(Context context)
	{
		try
		{
			// org.json drops a key whose value is null, so a null title, text or target leaves no
			// key, and the null default of optString in fromIntent brings the null back.
			JSONObject json = new JSONObject()
				.put("id", id)
				.put("icon", smallIcon)
				.put("title", title)
				.put("text", text)
				.put("remote", remote)
				.put("main", targetMain)
				.put("target", targetActivity);
			// Properties are written in list order, so fromIntent rebuilds them in the same order.
			if (customNotification != null)
			{
				JSONArray properties = new JSONArray();
				for (NotificationProperty property : customNotification.getProperties())
				{
					properties.put(property.toJson());
				}
				json.put("custom", new JSONObject()
					.put("package", customNotification.getPackageName())
					.put("view", customNotification.getRemoteViewId())
					.put("big_view", customNotification.getBigRemoteViewId())
					.put("properties", properties));
			}
			return json.toString();
		}
		catch (JSONException e)
		{
			Logger.warn(this, e);
			// Null here puts a null extra on the intent, and fromIntent then returns null for it.
			return null;
		}
	}

	// null when the intent has no readable info
	static NotificationInfo fromIntent(Intent intent, Context context)
	{
		String extra = intent.getStringExtra(EXTRA);
		if (extra == null)
		{
			return null;
		}
		try
		{
			JSONObject json = new JSONObject(extra);
			NotificationInfo info = new NotificationInfo()
				.withSmallIcon(json.getInt("icon"))
				.withTitle(json.optString("title", null))
				.withText(json.optString("text", null))
				.withRemote(json.getBoolean("remote"))
				.withTargetMain(json.getBoolean("main"))
				.withTargetActivity(json.optString("target", null));
			// Set directly because no setter exists for the id; icon, remote, main and id are
			// required, so a missing one throws and the method returns null.
			info.id = json.getInt("id");
			JSONObject custom = json.optJSONObject("custom");
			if (custom != null)
			{
				// view, big_view and properties are required inside custom; only the package may
				// be missing.
				CustomNotification notification = new CustomNotification(custom.optString("package", null),
					custom.getInt("view"), custom.getInt("big_view"));
				JSONArray properties = custom.getJSONArray("properties");
				for (int i = 0; i < properties.length(); i++)
				{
					notification.addProperty(NotificationProperty.fromJson(properties.getJSONObject(i)));
				}
				info.withCustomNotification(notification);
			}
			return info;
		}
		catch (JSONException e)
		{
			Logger.warn(NotificationInfo.class, e);
			return null;
		}
	}
}
