/*
 * Sends requests to the Apollo push server: registering a device token and sending a named push
 * message to a user. Each sync method builds a URL from the debug or release base, builds a JSON
 * body, posts it with basic auth and returns whether the expected status came back. It blocks, so
 * callers run it off the main thread. The async variants queue the same sync call on one shared
 * single-thread executor, so queued calls run one at a time in submission order and their results
 * are discarded.
 */
package com.syrenor.libs.notifications;

import android.content.Context;

import com.syrenor.libs.analytics.AnalyticsInfoRetriever;
import com.syrenor.libs.core.Cipher;
import com.syrenor.libs.core.DeviceInfoRetriever;
import com.syrenor.libs.core.Logger;
import com.syrenor.libs.secnet.client.HttpRequest;
import com.syrenor.libs.secnet.client.HttpResponse;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

class NotificationApi
{
	private static ExecutorService executorService = Executors.newSingleThreadExecutor();


	// registration methods
	// ---------------------------------------------------------------------------------------------

	// registers device on Apollo notification server (synchronous call)
	static boolean registerTokenSync(
		final String gcmToken,
		final String userId,
		final List<String> optOuts,
		String gcmAppName,
		Context context,
		boolean debug)
	{
		// construct URL
		Logger.log(NotificationApi.class, "Registering on Apollo");
		String url = getBaseUrl(debug) + "apps/%s/notifiers/gcm/device";
		// Locale.US keeps formatting independent of the device locale; for gcmAppName "demo" the
		// path appended to the base is "apps/demo/notifiers/gcm/device".
		url = String.format(Locale.US, url, gcmAppName);

		// build body
		JSONObject body = new JSONObject();
		try {
			// With org.json, putting a null value removes the key, so a null token or user ID is
			// simply absent from the body.
			body.put("token", gcmToken);
			body.put("build_n", DeviceInfoRetriever.getAppVersionCode(context));
			body.put("user_id", userId);
			// opt_out is sent only when a list is given; an empty list still sends an empty array.
			if (optOuts != null) {
				body.put("opt_out", new JSONArray(optOuts));
			}
			body.put("locale", DeviceInfoRetriever.getLanguageCode());
			body.put("region", DeviceInfoRetriever.getRegionCode());
			body.put("tz", DeviceInfoRetriever.getRegionTimezone());
			body.put("fiu", AnalyticsInfoRetriever.getFirstInstallId(context));
			body.put("adid", AnalyticsInfoRetriever.getAdvertisingId(context));
		}
		catch (Exception e) {
			// Any failure while gathering device or analytics values aborts before a request is
			// made.
			Logger.warn(NotificationApi.class, "Couldn't create request body", e);
			return false;
		}

		HttpResponse response = HttpRequest.create(context)
			.withUrl(url)
			.withContentType("application/json")
			.withBody(body)
			.withBasicAuth(getAuthUser(debug), getAuthPass(debug))
			.post();

		// Only status 200 counts as registered; any other code, including other 2xx codes, returns
		// false.
		if (response.getStatusCode() == 200)
		{
			Logger.log(NotificationApi.class, "Successfully registered on Apollo server");
			return true;
		}
		else
		{
			Logger.warn(NotificationApi.class, "Couldn't register on Apollo server (response=%d)",
				response.getStatusCode());
			return false;
		}
	}


	// registers device on Apollo notification server (asynchronous call)
	static void registerTokenAsync(
		final String gcmToken,
		final String userId,
		final List<String> optOuts,
		final String gcmAppName,
		final Context context,
		final boolean debug)
	{
		executorService.execute(new Runnable()
		{
			@Override
			public void run()
			{
				registerTokenSync(gcmToken, userId, optOuts, gcmAppName, context, debug);
			}
		});
	}


	// push methods
	// ---------------------------------------------------------------------------------------------

	// sends push notification to Apollo notification server (synchronous call)
	static boolean sendPushSync(
		final String toUserId,
		final String messageName,
		final Map<String, String> messageParams,
		String gcmAppName,
		Context context,
		boolean debug)
	{
		// construct url
		Logger.log(NotificationApi.class, "Registering on Apollo");
		// The path carries both the app name and the target user, for example
		// "apps/demo/users/42/notifications".
		String url = getBaseUrl(debug) + "apps/%s/users/%s/notifications";
		url = String.format(Locale.US, url, gcmAppName, toUserId);

		// build body
		Map<String, String> params;
		// A null params map is sent as an empty object rather than dropped.
		if (messageParams != null) {
			params = messageParams;
		}
		else {
			params = new HashMap<String, String>();
		}

		JSONObject body = new JSONObject();
		try {
			JSONObject message = new JSONObject();
			message.put("name", messageName);
			message.put("params", new JSONObject(params));
			JSONObject notification = new JSONObject();
			notification.put("message", message);
			// The resulting body nests as
			// {"notification":{"message":{"name":...,"params":{...}}}}.
			body.put("notification", notification);
		}
		catch (Exception e) {
			Logger.warn(NotificationApi.class, "Couldn't create request body", e);
			return false;
		}

		HttpResponse response = HttpRequest.create(context)
			.withUrl(url)
			.withContentType("application/json")
			.withBody(body)
			.withBasicAuth(getAuthUser(debug), getAuthPass(debug))
			.post();

		// Sending succeeds only on 202, unlike registration, which expects 200.
		if (response.getStatusCode() == 202)
		{
			Logger.log(NotificationApi.class, "Successfully sent push notification");
			return true;
		}
		else
		{
			Logger.warn(NotificationApi.class, "Couldn't send push notification (response=%d)",
				response.getStatusCode());
			return false;
		}
	}


	// sends push notification to Apollo notification server (asynchronous call)
	static void sendPushAsync(
		final String toUserId,
		final String messageName,
		final Map<String, String> messageParams,
		final String gcmAppName,
		final Context context,
		final boolean debug)
	{
		// Arguments are captured in the runnable and the boolean result is dropped, so callers
		// learn of failures only from the log.
		executorService.execute(new Runnable()
		{
			@Override
			public void run()
			{
				sendPushSync(toUserId, messageName, messageParams, gcmAppName, context, debug);
			}
		});
	}


	// info methods
	// ---------------------------------------------------------------------------------------------

	private static String getAuthUser(boolean debug)
	{
		// Returns the same value whatever debug is, from a constant passed through Cipher.decrypt.
		return Cipher.decrypt("beHkziKiiyjkFUAfpWIlDA==");
	}


	private static String getAuthPass(boolean debug)
	{
		// Picks one of two constants by debug and passes it through Cipher.decrypt.
		if (debug) {
			return Cipher.decrypt("g3wCM+rTUzbyNq4bD0uogFMFkaJ0q5rLM8BzdR6m2UTUY/FUOnqXtwrYJz0Tn0vF");
		}
		else {
			return Cipher.decrypt("zja+Uwo8X7l+bKGVFcE+Sb8OOZ24iiYxrr+RqcqHbTVeY9q3gZhO+ToV/pbaY/Po");
		}
	}


	private static String getBaseUrl(boolean debug)
	{
		if (debug) {
			return "https://push-api.staging.example/";
		}
		else {
			return "https://push-api.example/";
		}
	}
}
