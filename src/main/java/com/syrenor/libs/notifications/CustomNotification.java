/*
 * Holds what a custom-layout notification needs: a package name, a main layout id, an optional big
 * layout id and an ordered list of properties added by chaining addProperty.
 */
package com.syrenor.libs.notifications;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public class CustomNotification
{
	private List<NotificationProperty> properties = new ArrayList<>();
	private String packageName;
	private int remoteViewId;
	private int bigRemoteViewId;

	public CustomNotification(
		String packageName,
		int remoteViewId
	)
	{
		this.packageName = packageName;
		this.remoteViewId = remoteViewId;
	}

	public CustomNotification(
		String packageName,
		int remoteViewId,
		int bigRemoteViewId
	)
	{
		this.packageName = packageName;
		this.remoteViewId = remoteViewId;
		this.bigRemoteViewId = bigRemoteViewId;
	}

	public CustomNotification addProperty(@NonNull NotificationProperty property)
	{
		this.properties.add(property);
		return this;
	}

	public List<NotificationProperty> getProperties() { return properties; }

	public String getPackageName() { return packageName; }

	public int getRemoteViewId() { return remoteViewId; }

	public int getBigRemoteViewId() { return bigRemoteViewId; }

	/**
	 * Only the package name and main layout are required; bigRemoteViewId stays 0 with the
	 * two-argument constructor and is not checked.
	 */
	public boolean hasRequiredElements() { return !TextUtils.isEmpty(packageName) && remoteViewId != 0; }
}
