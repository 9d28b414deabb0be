/*
 * Runs the notification library end to end under Robolectric, with the tests doing the host's
 * part. It covers registration, showing remote and scheduled notifications, taps and swipes,
 * sending pushes and opt-outs, and the stored event queue. Services are driven by hand: runTask
 * runs a task service until it stops, push delivers a message to the listener service, and show
 * runs the display service until the notification is posted. Server requests are read from
 * StandInServer.REQUESTS, and outcomes are read from NotificationApi log lines.
 */
package com.syrenor.libs.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrenor.libs.TestSupport;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import standin.StandInServer;

/**
 * The notification jobs as an app joins them, the stand-ins doing the host's part.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsManagerTest
{
	/**
	 * A drawable icon; the mipmap app icon in another test is the case of an icon that is not a
	 * drawable.
	 */
	private static final int ICON = android.R.drawable.ic_dialog_info;
	/**
	 * The method and path that start a recorded device-registration request, followed by a space;
	 * request() strips this prefix and returns the JSON body.
	 */
	private static final String DEVICE = "POST /apps/demo/notifiers/gcm/device ";
	private Application app;

	@Before
	public void setUp() throws Exception
	{
		// a new process: statics outlive Robolectric's application
		NotificationState.instance = null;
		GcmController.instance = null;
		// Serves an empty JSON object, so the requests the tests make reach a server.
		TestSupport.startServer("{}");
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void registersOnGoogleThenOnTheServer() throws Exception
	{
		NotificationsManager.init(app, config(ICON, true), true);
		NotificationsManager.setUserId(app, "u1");
		runTask(); // Google step, which schedules the server step
		// The second task sends the device registration; the state is checked only after that task
		// has stopped.
		runTask();
		NotificationState state = NotificationState.load(app);
		assertTrue(state.isRegistered());
		JSONObject body = new JSONObject(request(DEVICE));
		// The body carries the token the state kept and the user ID that was set before the tasks
		// ran.
		assertEquals(state.getGcmToken(), body.getString("token"));
		assertEquals("u1", body.getString("user_id"));
		// token, user_id, build_n, locale, region, tz, fiu, adid; no opt_out
		assertEquals(8, body.length());
	}

	@Test
	public void registrationNeedsProjectUserAndAppAndRunsOnce() throws Exception
	{
		NotificationsManager.init(app, new NotificationConfig().withGcmProjectNumber("1234"), true);
		// Setting the user ID tries registration again with the first config, which has no app
		// name, and this gives the second warning.
		NotificationsManager.setUserId(app, "u1");
		NotificationsManager.init(app, new NotificationConfig().withGcmAppName("demo"), true);
		NotificationState state = NotificationState.load(app);
		state.setGcmToken("t");
		state.setRegisteredOnApollo(1);
		// This config is complete, but the state already holds a token and a server registration,
		// so registration is not needed.
		NotificationsManager.init(app, config(ICON, true), true);
		// None of the four attempts started a task service.
		assertNull(shadowOf(app).getNextStartedService());
		// Only WARN entries are compared, in the order they were logged, with the shared prefix
		// removed.
		assertEquals(Arrays.asList("no user ID specified", "no app name specified", "no project number specified",
			"No need to register"), ShadowLog.getLogsForTag("GcmController").stream().filter(item -> item.type == Log.WARN)
			.map(item -> item.msg.replace("Cannot activate push messages: ", "")).collect(Collectors.toList()));
	}

	@Test
	public void remotePushIsShownWithTheConfigIcon() throws Exception
	{
		NotificationsManager.init(app, config(ICON, true), true);
		Bundle nested = new Bundle();
		nested.putBundle("notification", hiThere());
		// The same title and body are sent flat in the extras and also nested under
		// "notification"; both forms must give the same notification.
		for (Bundle data : new Bundle[] {hiThere(), nested})
		{
			push(data);
			Notification notification = show();
			assertEquals("Hi", notification.extras.getString(Notification.EXTRA_TITLE));
			assertEquals("There", notification.extras.getString(Notification.EXTRA_TEXT));
			// The small icon comes from the config's default icon, because the message names none.
			assertEquals(ICON, notification.getSmallIcon().getResId());
		}
	}

	@Test
	public void remotePushIsNotShownWhenOffOrIconIsNotDrawableOrInfoUnreadable() throws Exception
	{
		// Three messages that must not be shown: one with remote display off, one with a mipmap
		// icon, and one display broadcast whose info extra is the unparsable text "{".
		NotificationsManager.init(app, config(ICON, false), true);
		push(hiThere());
		NotificationsManager.init(app, config(android.R.mipmap.sym_def_app_icon, true), true);
		push(hiThere());
		app.sendBroadcast(new Intent(NotificationBroadcastReceiver.DISPLAY_ACTION)
			.setClass(app, NotificationBroadcastReceiver.class).putExtra(NotificationInfo.EXTRA, "{"));
		idle();
		// No display service was started for any of the three.
		assertNull(shadowOf(app).getNextStartedService());
		// Even so, exactly one DISPLAY event is left in the queue.
		assertEquals(Arrays.asList(NotificationEvent.Type.DISPLAY), types(NotificationsManager.popPendingEvents(app)));
	}

	@Test
	public void tapOpensTheLaunchActivityAndSwipeIsRecorded() throws Exception
	{
		NotificationsManager.init(app, config(ICON, true), true);
		push(hiThere());
		Notification notification = show();
		ComponentName main = new ComponentName(app, "com.example.Main");
		ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
		// Registers a launcher activity so that the app's launch intent can be resolved.
		packageManager.addActivityIfNotPresent(main);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		packageManager.addIntentFilterForActivity(main, filter);

		notification.contentIntent.send();
		idle();
		// The tap first opens NotificationActivity, which is created from that intent, starts the
		// launcher activity with the notification info, and finishes.
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(NotificationActivity.class.getName(), open.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(NotificationActivity.class, open).create().get();
		Intent launch = shadowOf(activity).getNextStartedActivity();
		assertEquals(main, launch.getComponent());
		assertEquals("Hi", NotificationInfo.fromIntent(launch, app).getTitle());
		assertTrue(activity.isFinishing());

		// The delete intent is what a swipe sends.
		notification.deleteIntent.send();
		idle();
		// The queue records, in order, the display, the tap and the swipe.
		assertEquals(Arrays.asList(NotificationEvent.Type.DISPLAY, NotificationEvent.Type.OPEN,
			NotificationEvent.Type.DISMISS), types(NotificationsManager.popPendingEvents(app)));
	}

	@Test
	public void scheduledCustomNotificationIsShownWhenTheAlarmFires() throws Exception
	{
		CustomNotification custom = new CustomNotification(app.getPackageName(), android.R.layout.activity_list_item)
			.addProperty(NotificationProperty.forText(android.R.id.text1, "Sale"))
			.addProperty(NotificationProperty.forImage(android.R.id.icon, ICON));
		NotificationInfo info = new NotificationInfo().withSmallIcon(ICON).withTitle("Local")
			.withTargetActivity(Activity.class.getName()).withCustomNotification(custom);
		// Scheduled 60000 ms ahead, so the alarm has to fire; until it does, the entry stays in
		// the state's schedules.
		NotificationsManager.schedule(app, info, System.currentTimeMillis() + 60000);
		NotificationState state = NotificationState.load(app);
		assertEquals(1, state.schedules.size());

		// Fires the alarm by sending its PendingIntent directly, without advancing the clock.
		shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation.send();
		idle();
		assertTrue(state.schedules.isEmpty());
		Notification notification = show();
		// Inflates the notification's custom view to check that the text and image properties were
		// applied.
		View view = notification.contentView.apply(app, new FrameLayout(app));
		assertEquals("Sale", ((TextView) view.findViewById(android.R.id.text1)).getText().toString());
		assertNotNull(((ImageView) view.findViewById(android.R.id.icon)).getDrawable());

		// a tap opens the info's target activity
		notification.contentIntent.send();
		idle();
		assertEquals(Activity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void pushReachesARegisteredUserOnly() throws Exception
	{
		NotificationsManager.init(app, config(ICON, true), true);
		// Registers user u1 synchronously, so the server knows that user before the push is sent.
		assertTrue(NotificationApi.registerTokenSync("t", "u1", null, "demo", app, true));
		NotificationsManager.sendPush(app, "u1", "gift", Collections.singletonMap("amount", "5"));
		// The body nests the push name and its params under notification.message.
		assertEquals("{\"notification\":{\"message\":{\"name\":\"gift\",\"params\":{\"amount\":\"5\"}}}}",
			request("POST /apps/demo/users/u1/notifications "));
		awaitLog("Successfully sent push notification");
		// The server has no registration for this user, so it answers 404 and the failure is
		// logged.
		NotificationsManager.sendPush(app, "nobody", "gift", null);
		awaitLog("Couldn't send push notification (response=404)");
	}

	@Test
	public void optOutsAreSentAgainOnlyWhenRegistered() throws Exception
	{
		NotificationsManager.init(app, config(ICON, true), true);
		// not registered: kept for the registration, nothing sent
		NotificationsManager.setOptOuts(app, Arrays.asList("news"));
		// Makes the state look registered, with a user, a token and a server registration, so the
		// next opt-out change is sent at once.
		NotificationState state = NotificationState.load(app).setUserId("u1");
		state.setGcmToken("t");
		state.setRegisteredOnApollo(1);
		NotificationsManager.setOptOuts(app, Arrays.asList("promo"));
		// the first registration request seen is this one
		assertEquals("[\"promo\"]", new JSONObject(request(DEVICE)).getJSONArray("opt_out").toString());
		awaitLog("Successfully registered on Apollo server");
	}

	@Test
	public void pendingEventsSurviveARestartAndAreReadOnce() throws Exception
	{
		NotificationInfo info = new NotificationInfo().withSmallIcon(ICON);
		info.prepareForDisplay(NotificationState.load(app));
		// Sends the display, open and dismiss broadcasts, each carrying the same info as JSON.
		for (String action : new String[] {NotificationBroadcastReceiver.DISPLAY_ACTION,
			NotificationBroadcastReceiver.OPEN_ACTION, NotificationBroadcastReceiver.DISMISS_ACTION})
		{
			app.sendBroadcast(new Intent(action).setClass(app, NotificationBroadcastReceiver.class)
				.putExtra(NotificationInfo.EXTRA, info.toJson(app)));
		}
		idle();
		// Dropping the cached state makes popPendingEvents load it again from storage, as after a
		// restart.
		NotificationState.instance = null;
		List<NotificationEvent> events = NotificationsManager.popPendingEvents(app);
		assertEquals(Arrays.asList(NotificationEvent.Type.DISPLAY, NotificationEvent.Type.OPEN,
			NotificationEvent.Type.DISMISS), types(events));
		for (NotificationEvent event : events)
		{
			// Every event names the same notification, is local, and has a positive time.
			assertEquals(info.getId(), event.getNotificationId());
			assertFalse(event.isRemote());
			assertTrue(event.getTime() > 0);
		}
		// A fresh load finds the queue empty, so popping also removed the events from storage.
		NotificationState.instance = null;
		assertTrue(NotificationsManager.popPendingEvents(app).isEmpty());
	}

	private static NotificationConfig config(int icon, boolean remote)
	{
		// Project number "1234" matches the "from" that push() sends, and app name "demo" matches
		// the request paths.
		return new NotificationConfig().withGcmProjectNumber("1234").withGcmAppName("demo").withDefaultIcon(icon)
			.withShowRemoteNotifications(remote);
	}

	private static Bundle hiThere()
	{
		Bundle data = new Bundle();
		data.putString("title", "Hi");
		data.putString("body", "There");
		return data;
	}

	private static List<NotificationEvent.Type> types(List<NotificationEvent> events)
	{
		return events.stream().map(NotificationEvent::getType).collect(Collectors.toList());
	}

	// runs the next started task service as the host would, and waits until it stops
	private void runTask() throws Exception
	{
		GcmNetworkManagerService service = Robolectric.buildService(GcmNetworkManagerService.class,
			shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
		TestSupport.await(() -> shadowOf(service).isStoppedBySelf());
	}

	private static void idle()
	{
		// Runs what is queued on the main looper, such as broadcast receivers and pending-intent
		// deliveries.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void push(Bundle data)
	{
		// The listener service reads the "from" extra as the sender.
		Intent message = new Intent().putExtras(data).putExtra("from", "1234");
		Robolectric.buildService(GcmMessageListenerService.class, message).create().startCommand(0, 1);
		idle();
	}

	// runs the started display service and gives the notification it posts
	private Notification show() throws Exception
	{
		// Takes the service intent started by the last push or alarm; its info gives the
		// notification ID to wait for.
		Intent intent = shadowOf(app).getNextStartedService();
		Robolectric.buildService(NotificationDisplayService.class, intent).create().startCommand(0, 1);
		NotificationManager manager = app.getSystemService(NotificationManager.class);
		int id = NotificationInfo.fromIntent(intent, app).getId();
		TestSupport.await(() -> shadowOf(manager).getNotification(id) != null);
		return shadowOf(manager).getNotification(id);
	}

	private static String request(String prefix) throws Exception
	{
		String[] found = new String[1];
		// REQUESTS is copied before each scan, so the stream works on a fixed list while requests
		// keep arriving.
		TestSupport.await(() -> (found[0] = new ArrayList<>(StandInServer.REQUESTS).stream()
			.filter(request -> request.startsWith(prefix)).findFirst().orElse(null)) != null);
		// Returns the first matching request with the prefix removed, which leaves the body.
		return found[0].substring(prefix.length());
	}

	private static void awaitLog(String message) throws Exception
	{
		// Waits until a log entry tagged NotificationApi equals the message exactly.
		TestSupport.await(() -> ShadowLog.getLogsForTag("NotificationApi").stream().anyMatch(item -> message.equals(item.msg)));
	}
}
