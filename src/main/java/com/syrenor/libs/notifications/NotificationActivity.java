package com.syrenor.libs.notifications;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.syrenor.libs.core.Logger;

/**
 * Opened by a tap on a notification that targets the app's main screen: starts the app's launch
 * activity with the notification's info, then finishes.
 */
public class NotificationActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
		if (launch != null)
		{
			launch.putExtra(NotificationInfo.EXTRA, getIntent().getStringExtra(NotificationInfo.EXTRA));
			startActivity(launch);
		}
		else
		{
			Logger.warn(this, "No launch activity");
		}
		finish();
	}
}
