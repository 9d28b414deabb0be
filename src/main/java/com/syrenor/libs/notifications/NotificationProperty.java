/*
 * Holds a view id with either a text or an image resource, applies it to RemoteViews, and
 * round-trips it through JSON inside NotificationInfo.
 */
package com.syrenor.libs.notifications;

import android.widget.RemoteViews;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One value put on one view of a CustomNotification's layout: a text on a TextView, or an image
 * resource on an ImageView.
 */
public class NotificationProperty
{
	private final int viewId;
	private final String text;
	private final int imageResource;

	private NotificationProperty(int viewId, String text, int imageResource)
	{
		this.viewId = viewId;
		this.text = text;
		this.imageResource = imageResource;
	}

	public static NotificationProperty forText(int viewId, String text)
	{
		return new NotificationProperty(viewId, text, 0);
	}

	public static NotificationProperty forImage(int viewId, int imageResource)
	{
		return new NotificationProperty(viewId, null, imageResource);
	}

	void applyTo(RemoteViews views)
	{
		// Which setter runs depends only on whether text is non-null; image properties carry a
		// null text.
		if (text != null)
		{
			views.setTextViewText(viewId, text);
		}
		else
		{
			views.setImageViewResource(viewId, imageResource);
		}
	}

	JSONObject toJson() throws JSONException
	{
		// A null text leaves no text key, so the optString default in fromJson restores null and
		// the property stays an image; image is 0 for text properties.
		return new JSONObject().put("view", viewId).put("text", text).put("image", imageResource);
	}

	static NotificationProperty fromJson(JSONObject json) throws JSONException
	{
		return new NotificationProperty(json.getInt("view"), json.optString("text", null), json.getInt("image"));
	}
}
