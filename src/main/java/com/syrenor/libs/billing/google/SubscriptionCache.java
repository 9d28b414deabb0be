/*
 * Process-wide singleton that keeps per-SKU subscription data as JSON objects in a private
 * SharedPreferences file: expiration times, last-verification times, and a hash of the last custom
 * payload. Init must run before getInstance; it creates the instance once, and later calls return
 * that instance and ignore their arguments. resetSubscriptionCacheIfNecessary clears the
 * verification times whenever the payload changes, so every subscription looks never verified.
 * destroy drops the instance so the next Init builds a new one.
 */
package com.syrenor.libs.billing.google;

import android.content.Context;
import android.content.SharedPreferences;

import com.syrenor.libs.billing.PayloadBuilder;
import com.syrenor.libs.core.Logger;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionCache
{
    private static final String SHARED_PREFS_KEY_SUBS_EXPIRATION_TIMES = "gbset";
    private static final String SHARED_PREFS_KEY_SUBS_LAST_VERIFICATION_TIMESTAMP = "gbslvt";
    private static final String SHARED_PREFS_KEY_SUBS_PAYLOAD = "gbsp";

    /* Init Variables */
    private static final String BILLING_SUBS_CACHE_PREFS = "com.syrenor.billing.subscache";

    public static SubscriptionCache instance;


    private SharedPreferences sharedPreferences;

    private final boolean debug;

    private SubscriptionCache(SharedPreferences sharedPreferences, boolean debug) {

        this.sharedPreferences = sharedPreferences;
        this.debug = debug;
    }

    public static SubscriptionCache Init(Context context, boolean debug) {
        // A second Init returns the first instance even when it passes a different context or
        // debug flag.
        if(instance != null) return instance;

        instance = new SubscriptionCache(context.getSharedPreferences(BILLING_SUBS_CACHE_PREFS, Context.MODE_PRIVATE), debug);
        return instance;
    }

    public static SubscriptionCache getInstance() {
        // Calling getInstance before Init throws IllegalArgumentException.
        if(instance == null) throw new IllegalArgumentException("Must call init first!");
        return instance;
    }


    /* Internal use only */
    protected void cacheSubscriptionExpirationTime(String sku, long timestamp)
	{
		// Zero or negative times are ignored and leave any earlier value in place. commit() writes
		// to disk before returning.
		if(timestamp > 0)
		{
			try
			{
				String json = sharedPreferences.getString(SHARED_PREFS_KEY_SUBS_EXPIRATION_TIMES, "{}");
				JSONObject obj = new JSONObject(json);
				obj.put(sku, timestamp);
				sharedPreferences.edit().putString(SHARED_PREFS_KEY_SUBS_EXPIRATION_TIMES, obj.toString()).commit();
			}
			catch(Exception e)
			{
				if(debug)
					throw new RuntimeException(e);
				else
					Logger.warn(this, e);
			}
		}
	}

    /**
     * Returns 0 when the SKU has no entry or the stored JSON cannot be parsed.
     */
    protected long getCachedSubscriptionExpirationTime(String sku)
    {
        try
        {
            String json = sharedPreferences.getString(SHARED_PREFS_KEY_SUBS_EXPIRATION_TIMES, "{}");
            JSONObject obj = new JSONObject(json);
            return obj.optLong(sku, 0);
        }
        catch(Exception e)
        {
            Logger.warn(this, e);
        }

        return 0;
    }

    /**
     * Reads the whole object, stores the current time in milliseconds under the SKU, and writes
     * the object back. Errors are only logged.
     */
    protected void updateLastSubscriptionVerificationTimestamp(String sku)
	{
		try
		{
			JSONObject cache = getSubscriptionCache();
			cache.put(sku, System.currentTimeMillis());
			sharedPreferences.edit().putString(SHARED_PREFS_KEY_SUBS_LAST_VERIFICATION_TIMESTAMP, cache.toString()).apply();
		}
		catch(Exception e)
		{
			Logger.warn(this, e);
		}
	}

    /**
     * Throws JSONException when the stored text is not a valid JSON object; it returns an empty
     * object when nothing is stored.
     */
    protected JSONObject getSubscriptionCache() throws JSONException
	{
		String json = sharedPreferences.getString(SHARED_PREFS_KEY_SUBS_LAST_VERIFICATION_TIMESTAMP, "{}");
		return new JSONObject(json);
	}

    /**
     * Returns true only when it reset the cache. The first call with a non-null payload always
     * resets, because no hash is stored yet. A null builder or null payload leaves everything
     * untouched. The hash covers the map's toString() text, e.g. {a=1} versus {a=2} give different
     * text.
     */
    protected boolean resetSubscriptionCacheIfNecessary(PayloadBuilder payloadBuilder)
	{
		if(payloadBuilder != null)
		{
			Map<String,String> payload = payloadBuilder.onPayloadRequested();

			if(payload != null)
			{
				int hashcode = payload.toString().hashCode();

				if(sharedPreferences.contains(SHARED_PREFS_KEY_SUBS_PAYLOAD) == false || sharedPreferences.getInt(SHARED_PREFS_KEY_SUBS_PAYLOAD, 0) != hashcode)
				{
					// Make ALL subscription look like they have never been verified before
					// This will cause all of them to be checked again.
					sharedPreferences.edit().putString(SHARED_PREFS_KEY_SUBS_LAST_VERIFICATION_TIMESTAMP, "{}").apply();
					// Stored so the same payload on the next call matches and does not reset the
					// cache again.
					sharedPreferences.edit().putInt(SHARED_PREFS_KEY_SUBS_PAYLOAD, hashcode).apply();

					return true;
				}
			}
		}

		return false;
	}


	protected void resetSubscriptionExpirations()
	{
		// Clears every SKU's expiration time; commit() writes synchronously.
		sharedPreferences.edit().putString(SHARED_PREFS_KEY_SUBS_EXPIRATION_TIMES, "{}").commit();
	}

    /**
     * Only the static reference is cleared; the stored preferences remain and are seen again by
     * the next instance.
     */
    protected static void destroy()
    {
        instance = null;
    }

}
