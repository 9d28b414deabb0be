/*
 * Loads the notification state from one private SharedPreferences JSON string on the first load
 * and keeps it in memory as a per-process singleton, which callers change through setters and then
 * persist with save. Setters only change memory; nothing reaches storage until save rewrites the
 * whole state with apply, which writes asynchronously. load is synchronized on the class, while
 * save and the id, schedule and event methods are synchronized on the instance.
 */
package com.syrenor.libs.notifications;

import android.content.Context;
import android.content.SharedPreferences;

import com.syrenor.libs.core.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Everything the notifications keep between runs: config, user, registration, scheduled ids,
 * pending events and the last notification id. One instance per process, saved as one JSON string
 * in private shared preferences.
 */
class NotificationState
{
	static NotificationState instance;
	private static final String PREFS_NAME = "com.syrenor.libs.notifications";
	private static final String PREF_STATE = "state";

	private final SharedPreferences prefs;
	private NotificationConfig config;
	private String userId;
	private List<String> optOuts;
	private boolean debug;
	private String gcmToken;
	private long registeredOnApollo;
	private int lastNotificationId;
	// notification id -> time it is due
	final Map<String, Long> schedules = new HashMap<>();
	/**
	 * Kept in the order added; popPendingEvents returns them in that order.
	 */
	private final List<NotificationEvent> pendingEvents = new ArrayList<>();


	private NotificationState(SharedPreferences prefs)
	{
		this.prefs = prefs;
		// Set before parsing so that a parse failure still leaves a non-null config.
		config = new NotificationConfig();
		try
		{
			// An absent entry reads as an empty object, so a first run gets every default below.
			JSONObject json = new JSONObject(prefs.getString(PREF_STATE, "{}"));
			config = NotificationConfig.fromJson(json.optJSONObject("config"));
			userId = json.optString("user_id", null);
			JSONArray outs = json.optJSONArray("opt_outs");
			// optOuts stays null when nothing was saved, and save writes no key for null, so null
			// and an empty list stay distinct across runs.
			if (outs != null)
			{
				optOuts = new ArrayList<>();
				for (int i = 0; i < outs.length(); i++)
				{
					optOuts.add(outs.getString(i));
				}
			}
			debug = json.optBoolean("debug");
			gcmToken = json.optString("gcm_token", null);
			registeredOnApollo = json.optLong("registered_on_apollo");
			lastNotificationId = json.optInt("last_id");
			JSONObject saved = json.optJSONObject("schedules");
			if (saved != null)
			{
				for (Iterator<String> ids = saved.keys(); ids.hasNext(); )
				{
					String id = ids.next();
					// Keys are notification ids as strings, because JSON object keys are strings.
					schedules.put(id, saved.getLong(id));
				}
			}
			JSONArray events = json.optJSONArray("events");
			for (int i = 0; events != null && i < events.length(); i++)
			{
				pendingEvents.add(NotificationEvent.fromJson(events.getJSONObject(i)));
			}
		}
		catch (JSONException e)
		{
			// A failure keeps whatever was read before it; later fields stay at their defaults.
			Logger.warn(this, "Couldn't read the saved state", e);
		}
	}


	static synchronized NotificationState load(Context context)
	{
		if (instance == null)
		{
			instance = new NotificationState(context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE));
		}
		return instance;
	}


	synchronized void save()
	{
		try
		{
			JSONArray events = new JSONArray();
			for (NotificationEvent event : pendingEvents)
			{
				events.put(event.toJson());
			}
			JSONObject json = new JSONObject()
				.put("config", config.toJson())
				.put("user_id", userId)
				.put("opt_outs", optOuts == null ? null : new JSONArray(optOuts))
				.put("debug", debug)
				.put("gcm_token", gcmToken)
				.put("registered_on_apollo", registeredOnApollo)
				.put("last_id", lastNotificationId)
				.put("schedules", new JSONObject(schedules))
				.put("events", events);
			// apply writes asynchronously; the in-memory state is already current.
			prefs.edit().putString(PREF_STATE, json.toString()).apply();
		}
		catch (JSONException e)
		{
			Logger.warn(this, "Couldn't save the state", e);
		}
	}


	NotificationConfig getConfig() { return config; }

	NotificationState setConfig(NotificationConfig config)
	{
		this.config = config;
		return this;
	}

	String getUserId() { return userId; }

	NotificationState setUserId(String userId)
	{
		this.userId = userId;
		return this;
	}

	List<String> getOptOuts() { return optOuts; }

	NotificationState setOptOuts(List<String> optOuts)
	{
		this.optOuts = optOuts;
		return this;
	}

	boolean isDebug() { return debug; }

	NotificationState setDebug(boolean debug)
	{
		this.debug = debug;
		return this;
	}

	String getGcmToken() { return gcmToken; }

	void setGcmToken(String gcmToken) { this.gcmToken = gcmToken; }

	void setRegisteredOnApollo(long time) { registeredOnApollo = time; }

	boolean isRegisteredOnGoogle() { return gcmToken != null; }

	/**
	 * Any positive stored value counts as registered; 0, the default when nothing is saved, counts
	 * as not.
	 */
	boolean isRegisteredOnApollo() { return registeredOnApollo > 0; }

	boolean isRegistered() { return isRegisteredOnGoogle() && isRegisteredOnApollo(); }

	/**
	 * Synchronized so that two callers never receive the same id.
	 */
	synchronized int nextNotificationId() { return ++lastNotificationId; }

	synchronized void addSchedule(NotificationInfo info, long atMillis) { schedules.put(String.valueOf(info.getId()), atMillis); }

	synchronized NotificationState removeSchedule(NotificationInfo info)
	{
		schedules.remove(String.valueOf(info.getId()));
		return this;
	}

	synchronized NotificationState addPendingEvent(NotificationEvent event)
	{
		pendingEvents.add(event);
		return this;
	}

	// the events recorded since the last call; the list is emptied
	synchronized List<NotificationEvent> popPendingEvents()
	{
		// Copied before clearing, so the returned list is not emptied along with the pending list;
		// the clear reaches storage only on the next save.
		List<NotificationEvent> events = new ArrayList<>(pendingEvents);
		pendingEvents.clear();
		return events;
	}
}
