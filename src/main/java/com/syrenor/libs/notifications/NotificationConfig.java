package com.syrenor.libs.notifications;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's notification settings: the GCM project number and app name used for registration,
 * whether remote pushes are shown, and the small icon they are shown with.
 */
public class NotificationConfig
{
	private String gcmProjectNumber;
	private String gcmAppName;
	private boolean showRemoteNotifications;
	private int defaultIcon;

	public NotificationConfig withGcmProjectNumber(String gcmProjectNumber)
	{
		this.gcmProjectNumber = gcmProjectNumber;
		return this;
	}

	public NotificationConfig withGcmAppName(String gcmAppName)
	{
		this.gcmAppName = gcmAppName;
		return this;
	}

	public NotificationConfig withShowRemoteNotifications(boolean showRemoteNotifications)
	{
		this.showRemoteNotifications = showRemoteNotifications;
		return this;
	}

	public NotificationConfig withDefaultIcon(int defaultIcon)
	{
		this.defaultIcon = defaultIcon;
		return this;
	}

	public String getGcmProjectNumber() { return gcmProjectNumber; }

	public String getGcmAppName() { return gcmAppName; }

	public boolean shouldShowRemoteNotifications() { return showRemoteNotifications; }

	public int getDefaultIcon() { return defaultIcon; }

	JSONObject toJson() throws JSONException
	{
		return new JSONObject()
			.put("project", gcmProjectNumber)
			.put("app", gcmAppName)
			.put("remote", showRemoteNotifications)
			.put("icon", defaultIcon);
	}

	/**
	 * A null json (nothing saved yet) gives an empty config.
	 */
	static NotificationConfig fromJson(JSONObject json)
	{
		NotificationConfig config = new NotificationConfig();
		if (json != null)
		{
			config.gcmProjectNumber = json.optString("project", null);
			config.gcmAppName = json.optString("app", null);
			config.showRemoteNotifications = json.optBoolean("remote");
			config.defaultIcon = json.optInt("icon");
		}
		return config;
	}
}
