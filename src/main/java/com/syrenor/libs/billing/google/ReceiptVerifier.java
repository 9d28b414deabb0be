/*
 * Sends each purchase to the validation servers in background tasks, retries with growing delays,
 * and keeps two lists of PurchaseCompat strings in private SharedPreferences: purchases still
 * pending and purchases confirmed. The public verifyReceipt puts the purchase on the pending list,
 * then builds one ValidateReceiptTask per server, all sharing one SyncData, and registers them in
 * activeTasks. The first task to get SUCCESS or FAILURE finishes the round, cancels the round's
 * tasks and drops the purchase from the pending list. SUCCESS also checks the response signature
 * against the embedded public key before the purchase is stored as verified. A KEEP_TRYING answer
 * or an exception counts as a failure, and when every server of a round has failed a new round is
 * scheduled; retryUnverifiedPurchases sends every pending purchase again.
 */
package com.syrenor.libs.billing.google;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import androidx.annotation.Nullable;

import com.syrenor.libs.billing.CustomPlayerIdProvider;
import com.syrenor.libs.billing.PayloadBuilder;
import com.syrenor.libs.core.Logger;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ReceiptVerifier
{
	/**
	 * Encoded public key that verifySignature turns into a PublicKey to check the signature in a
	 * SUCCESS response.
	 */
	private static final String SECURITY_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAsf4mxHrg1DMQ23toemynCSpNdjqSCyIGGRMtDoQl2tEc9uBRr0YnmPgf9VbJUbUQq2vsu6L9REDhpZPDerH5vwXnA4hIROtoGezx09qYbaDnxTHzZuQLfP/hqNLFAXUAUHpW+wnAJCr/xCYNhzrVhJW+ArF/IwgbHAuzAha6FAw1qm06j1fCCRy2jmEiIfKVA111gk6HqWGBdZitXSOg+i0phJ9XDXuYWNWLCGxKNwhmIhVh26vqDLM2ZMU8pZWxQ3eGB+2+iRhtsXURK1cqjFwKYy6zObO9Hwm7GnRp+Zf24taUMcvxLlco6v7CpYKGaJAs66BFe11yDPnvPwTzRQIDAQAB";
	private static final String SHARED_PREFS_NAME = "gbrvpp";
	/**
	 * Both keys hold a JSON array of strings, each the toString() form of a PurchaseCompat, which
	 * buildFromString reads back.
	 */
	private static final String SHARED_PREFS_UNVERIFIED_KEY = "pr";
	private static final String SHARED_PREFS_VERIFIED_KEY = "vr";

	private PayloadBuilder payloadBuilder;
	private CustomPlayerIdProvider customPlayerIdProvider;

	/**
	 * Holds the tasks of the round now running for each purchase; a present key makes the public
	 * verifyReceipt ignore that purchase. Lookups go through PurchaseCompat's equals and hashCode.
	 */
	private final Map<PurchaseCompat,ValidateReceiptTask[]> activeTasks;
	/**
	 * One task is started per entry, and its length is also the number of failures that triggers a
	 * retry round.
	 */
	private final String serversAddresses[];
	private final ReceiptVerifierServer server;
	private final SharedPreferences sharedPrefs;
	/**
	 * When true, storage and JSON errors are rethrown as RuntimeException instead of logged, and
	 * the sandbox server is used.
	 */
	private final boolean debug;
	private String fiu;
	private String adId;
	private String deviceModel;

	private static final String SERVER_ADDRESS_SUFFIX = "/v4/google_receipt";

	/**
	 * A null player id provider is replaced by CustomPlayerIdProvider.EMPTY through the setter,
	 * and the payload builder starts as EMPTY.
	 */
	ReceiptVerifier(Context context, ReceiptVerifierServer server, String fiu, String adId, String deviceModel, CustomPlayerIdProvider customPlayerId, boolean useSandbox)
	{
		this.activeTasks = new HashMap<>();
		this.server = server;
		this.sharedPrefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		this.payloadBuilder = PayloadBuilder.EMPTY;
		this.debug = useSandbox;
		this.fiu = fiu;
		this.adId = adId;
		this.deviceModel = deviceModel;

		setCustomPlayerIdProvider(customPlayerId);

		if(debug)
			serversAddresses = new String[] { "https://sandbox.validation.example"};
		else
			serversAddresses = new String[] { "https://validation.example" };
	}

    public String getAdId() {
        return this.adId;
    }

    public void setAdId(String s) {
        this.adId = s;
    }

    /**
     * Purchases that already have a running round are skipped by the public verifyReceipt. A parse
     * error stops the loop: purchases read before it are already sent, and the listener gets
     * onException.
     */
    synchronized void retryUnverifiedPurchases(@Nullable ReceiptValidatorListener listener)
	{
		try
		{
			JSONArray unverified = new JSONArray(sharedPrefs.getString(SHARED_PREFS_UNVERIFIED_KEY, "[]"));

			for(int i = 0; i < unverified.length(); ++i)
			{
				PurchaseCompat purchase = PurchaseCompat.buildFromString(unverified.getString(i));

				verifyReceipt(purchase, listener);
			}
		}
		catch (JSONException e)
		{
			if(listener != null)
				listener.onException(e);

			if(debug)
				throw new RuntimeException(e);
			else
				Logger.warn(this, e);
		}
	}

	/**
	 * Returns a new list each call, empty when nothing is stored. Outside debug, a JSON error
	 * returns only the entries read before it.
	 */
	synchronized List<PurchaseCompat> getVerifiedPurchases()
    {
        List<PurchaseCompat> purchases = new ArrayList<>();

        try
        {
            JSONArray verified = new JSONArray(sharedPrefs.getString(SHARED_PREFS_VERIFIED_KEY, "[]"));

            for(int i = 0; i < verified.length(); ++i)
            {
                purchases.add(PurchaseCompat.buildFromString(verified.getString(i)));
            }
        }
        catch (JSONException e)
        {
            if(debug)
                throw new RuntimeException(e);
            else
                Logger.warn(this, e);
        }

        return purchases;
    }

	/**
	 * Catches every Exception, unlike getVerifiedPurchases, so a failure inside buildFromString is
	 * also logged rather than thrown.
	 */
	synchronized List<PurchaseCompat> getUnverifiedPurchases()
    {
        List<PurchaseCompat> purchases = new ArrayList<>();

        try
        {
            JSONArray unverified = new JSONArray(sharedPrefs.getString(SHARED_PREFS_UNVERIFIED_KEY, "[]"));

            for(int i = 0; i < unverified.length(); ++i)
            {
                purchases.add(PurchaseCompat.buildFromString(unverified.getString(i)));
            }
        }
        catch (Exception e)
        {
            if(debug)
                throw new RuntimeException(e);
            else
                Logger.warn(this, e);
        }

        return purchases;
    }

	synchronized void stopVerifier()
	{
	    // The key set is copied because stopTasksForPurchase removes entries from activeTasks
	    // while the loop runs, which would make a live key-set iterator fail.
	    for(PurchaseCompat purchase : new ArrayList<>(activeTasks.keySet()))
        {
            stopTasksForPurchase(purchase);
        }
	}

    void verifyReceipt(PurchaseCompat purchase, ReceiptValidatorListener listener)
    {
        // Just in case we receive the same purchase twice...
        if(activeTasks.containsKey(purchase))
        {
            return;
        }

        // A seed of 1 second makes the first retry wait 2 seconds, since handleError doubles it.
        verifyReceipt(purchase, listener, 1);
    }

	/**
	 * The timeout is the delay that led to this round. handleError doubles it and caps it at 32,
	 * so retries follow 2, 4, 8, 16, 32, 32 seconds.
	 */
	private void verifyReceipt(PurchaseCompat purchase, @Nullable ReceiptValidatorListener listener, int timeout)
	{
		Logger.log(this, "Verifying purchase: %s", purchase);

		// Written before any request goes out, so the purchase stays on the pending list for
		// retryUnverifiedPurchases until a SUCCESS or FAILURE removes it.
		addUnverifiedPurchase(purchase);

		SyncData sync = new SyncData();
		sync.secondsToRetry = timeout;

		ValidateReceiptTask[] tasks = new ValidateReceiptTask[this.serversAddresses.length];

		JSONObject customPayload = null;

		// The payload is built once per round and shared by all of its tasks. A null or empty map
		// sends no "payload" field.
		try
		{
			Map<String, String> payload = payloadBuilder.onPayloadRequested();
			if(payload != null && payload.isEmpty() == false)
			{
				customPayload = new JSONObject(payload);
			}
		}
		catch (Exception e)
		{
			if(debug)
				throw new RuntimeException(e);
			else
				Logger.warn(this, e);
		}

		int i = 0;

		for(String serverAddress : serversAddresses)
		{
			serverAddress = serverAddress + SERVER_ADDRESS_SUFFIX;
			// The provider is asked again for each server task, so the tasks of a round can carry
			// different ids.
			String customPlayerId = customPlayerIdProvider.onCustomPlayerIdRequested();
			tasks[i++] = new ValidateReceiptTask(serverAddress, purchase, sync, fiu, adId, deviceModel, customPlayerId, listener, customPayload);
		}

		startTasksForPurchase(purchase, tasks);
	}

	/**
	 * put replaces any earlier round's tasks for the same purchase, which is how a retry round
	 * takes over the entry that the public verifyReceipt checks.
	 */
	private synchronized void startTasksForPurchase(PurchaseCompat purchase, ValidateReceiptTask[] tasks)
    {
        activeTasks.put(purchase, tasks);

        for(ValidateReceiptTask task : tasks)
        {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private synchronized void stopTasksForPurchase(PurchaseCompat purchase)
    {
        // Removing the entry first lets the purchase be verified again later. cancel(true) makes
        // isCancelled() true, and the checks in doInBackground and handleError then drop any late
        // result.
        ValidateReceiptTask[] tasks = activeTasks.remove(purchase);

        if(tasks != null)
        {
            for(ValidateReceiptTask task : tasks)
            {
                task.cancel(true);
            }
        }
    }

	/**
	 * Duplicates are found by comparing the full toString() text, so two forms of one purchase
	 * that differ in any field are both kept.
	 */
	private synchronized void addUnverifiedPurchase(PurchaseCompat purchase)
    {
        try
        {
            JSONArray unverified = new JSONArray(sharedPrefs.getString(SHARED_PREFS_UNVERIFIED_KEY, "[]"));
            String purchaseJson = purchase.toString();
            boolean doAdd = true;
            for(int i = 0; i < unverified.length(); ++i)
            {
                String json = unverified.getString(i);
                if(json.equals(purchaseJson))
                {
                    doAdd = false;
                    break;
                }
            }

            if(doAdd)
            {
                unverified.put(purchaseJson);
                sharedPrefs.edit().putString(SHARED_PREFS_UNVERIFIED_KEY, unverified.toString()).apply();
            }
        }
        catch (Exception e)
        {
            if(debug)
                throw new RuntimeException(e);
            else
                Logger.warn(this, e);
        }
    }

	/**
	 * Drops every entry whose text equals the purchase's string, and writes the list back even
	 * when nothing matched.
	 */
	private synchronized void removeUnverifiedPurchase(PurchaseCompat purchase)
    {
        try
        {
            JSONArray unverified = new JSONArray(sharedPrefs.getString(SHARED_PREFS_UNVERIFIED_KEY, "[]"));
            JSONArray trimmed = new JSONArray();

            String target = purchase.toString();
            for(int i = 0; i < unverified.length(); ++i)
            {
                String json = unverified.getString(i);
                if(json.equals(target) == false)
                {
                    trimmed.put(json);
                }
            }

            sharedPrefs.edit().putString(SHARED_PREFS_UNVERIFIED_KEY, trimmed.toString()).apply();
        }
        catch (Exception e)
        {
            if(debug)
                throw new RuntimeException(e);
            else
                Logger.warn(this, e);
        }
    }

	/**
	 * Duplicates are judged by token only, unlike the pending list, which compares the whole
	 * string.
	 */
	private synchronized void addVerifiedPurchase(PurchaseCompat purchase)
    {
        List<PurchaseCompat> purchases = getVerifiedPurchases();

        boolean doAdd = true;

        for(PurchaseCompat p : purchases)
        {
            if(p.getToken().equals(purchase.getToken()))
            {
                doAdd = false;
                break;
            }
        }

        if(doAdd)
        {
            purchases.add(purchase);
            saveVerifiedPurchases(purchases);
        }
    }

	/**
	 * Removes every stored entry that shares the purchase's token, and writes only when at least
	 * one was removed.
	 */
	synchronized void removeVerifiedPurchase(PurchaseCompat purchase)
	{
		List<PurchaseCompat> purchases = getVerifiedPurchases();

		boolean save = false;

		Iterator<PurchaseCompat> iterator = purchases.iterator();

		while(iterator.hasNext())
		{
			PurchaseCompat p = iterator.next();

			if(p.getToken().equals(purchase.getToken()))
			{
				save = true;
				iterator.remove();
			}
		}

		if(save)
			saveVerifiedPurchases(purchases);
	}

	/**
	 * Keeps only non-subscription purchases in the verified list.
	 */
	synchronized void removeAllSubscriptions()
	{
		List<PurchaseCompat> purchases = getVerifiedPurchases();

		boolean save = false;
		Iterator<PurchaseCompat> iterator = purchases.iterator();

		while(iterator.hasNext())
		{
			PurchaseCompat p = iterator.next();

			if(p.isSubscription())
			{
				save = true;
				iterator.remove();
			}
		}

		if(save)
			saveVerifiedPurchases(purchases);
	}

	/**
	 * Replaces the stored list wholesale; apply() updates the in-memory preferences at once and
	 * writes to disk in the background.
	 */
	private synchronized void saveVerifiedPurchases(List<PurchaseCompat> purchases)
    {
        try
        {
            JSONArray verified = new JSONArray();

            for(int i = 0; i < purchases.size(); ++i)
            {
                verified.put(purchases.get(i).toString());
            }

            sharedPrefs.edit().putString(SHARED_PREFS_VERIFIED_KEY, verified.toString()).apply();
        }
        catch (Exception e)
        {
            if(debug)
                throw new RuntimeException(e);
            else
                Logger.warn(this, e);
        }
    }

	void setPayloadBuilder(@Nullable PayloadBuilder payloadBuilder)
	{
		// Null falls back to EMPTY so verifyReceipt can call onPayloadRequested without a null
		// check; the builder set here applies to rounds started afterwards.
		this.payloadBuilder = payloadBuilder == null? PayloadBuilder.EMPTY : payloadBuilder;
	}

	void setCustomPlayerIdProvider(@Nullable CustomPlayerIdProvider customPlayerIdProvider)
    {
        this.customPlayerIdProvider = customPlayerIdProvider == null? CustomPlayerIdProvider.EMPTY : customPlayerIdProvider;
    }

	/**
	 * onValidReceipt and onInvalidReceipt are called from a task's background thread while the
	 * round's lock is held. onException is called only by retryUnverifiedPurchases, on its
	 * caller's thread.
	 */
	public interface ReceiptValidatorListener
	{
		void onValidReceipt(PurchaseCompat item);
		void onInvalidReceipt(PurchaseCompat item);
		void onException(Exception e);
	}

	/**
	 * One instance is shared by all tasks of one round, and it serves as their lock.
	 */
	private static class SyncData
	{
		/**
		 * Set by the first SUCCESS or FAILURE; later answers from other servers in the same round
		 * are ignored.
		 */
		boolean finished;
		/**
		 * Counts KEEP_TRYING answers and exceptions in this round; a retry is scheduled when it
		 * reaches the number of servers.
		 */
		int failCount;
		/**
		 * The delay that led to this round; handleError doubles it for the next one.
		 */
		int secondsToRetry;

		SyncData()
		{
			this.finished = false;
			failCount = 0;
			secondsToRetry = 2;
		}
	}

	/**
	 * Sends one purchase to one server and acts on the answer, coordinating with its sibling tasks
	 * through the shared SyncData.
	 */
	private class ValidateReceiptTask extends AsyncTask<Void,Void,Void>
	{
		private final PurchaseCompat purchase;
		private final SyncData sync;
		private final String serverAddress;
		private final String adId;
		private final String deviceModel;
		private final ReceiptValidatorListener listener;
		private final JSONObject customPayload;
		private final String fiu;
		private final String customPlayerId;
		/**
		 * Set by onCancelled; doInBackground checks it together with isCancelled() and
		 * sync.finished.
		 */
		private boolean aborted;

		ValidateReceiptTask(String serverAddress, PurchaseCompat purchase, SyncData sync, String fiu, String adId, @Nullable String deviceModel, @Nullable String customPlayerId, @Nullable ReceiptValidatorListener listener, JSONObject customPayload)
		{
			this.serverAddress = serverAddress;
			this.purchase = purchase;
			this.sync = sync;
			this.listener = listener;
			this.fiu = fiu;
			this.customPlayerId = customPlayerId;
			this.customPayload = customPayload;
			this.adId = adId;
			this.deviceModel = deviceModel;
		}

		@Override
		protected Void doInBackground(Void... nothing)
		{
			try
			{
				JSONObject obj = new JSONObject();

				obj.accumulate("developerPayload", purchase.mDeveloperPayload);
				obj.accumulate("itemType", purchase.mItemType);
				obj.accumulate("orderId", purchase.mOrderId);
				obj.accumulate("originalJson", purchase.mOriginalJson);
				obj.accumulate("packageName", purchase.mPackageName);
				obj.accumulate("signature", purchase.mSignature);
				obj.accumulate("sku", purchase.mSku);
				obj.accumulate("token", purchase.mToken);
				obj.accumulate("currencyCode", purchase.currencyCode);
				obj.accumulate("udid", "");
				obj.accumulate("fiu", fiu);
				obj.accumulate("adId", adId);
				obj.accumulate("deviceModel", deviceModel);


				if (customPayload != null)
					obj.accumulate("payload", customPayload);
				if (customPlayerId != null)
					obj.accumulate("player_id", customPlayerId);

				Logger.log(ReceiptVerifier.class, "Sending validation request: %s", obj);

				// A blocking network call; any exception thrown here goes to the catch below and
				// counts as this server's failure.
				ReceiptVerifierServer.Result response = server.verify(serverAddress, obj);

				// Checks and changes happen under the round's lock, so only the first SUCCESS or
				// FAILURE among the servers is acted on, and nothing once stopVerifier cancelled the
				// task. The verifier's own lock is taken inside this one, so keep that order.
				synchronized (sync)
				{
					if(aborted || isCancelled() || sync.finished)
						return null;

					switch (response.code)
					{
						case SUCCESS:
							// The round finishes before the signature is checked, so a bad
							// signature ends it with onInvalidReceipt and no retry.
							sync.finished = true;

							boolean verifiedSignature = verifySignature(response);

							if(verifiedSignature)
							{
								if(purchase.isSubscription())
								{
									if (response.subscriptionExpireTimestampSec > 0)
										purchase.setSubscriptionExpireTime(response.subscriptionExpireTimestampSec * 1000);
								}

								addVerifiedPurchase(purchase);

								if (listener != null)
									listener.onValidReceipt(purchase);
							}
							else
							{
								if (listener != null)
									listener.onInvalidReceipt(purchase);
							}

							// Cancels the round's tasks, including this one, and clears the
							// activeTasks entry. The verdict has already been recorded by this
							// point.
							stopTasksForPurchase(purchase);
							removeUnverifiedPurchase(purchase);

							break;
						case KEEP_TRYING:
							// The server asks for another attempt, which counts as a failure of
							// this server in the round.
							handleError();
							break;
						case FAILURE:
							// A rejected purchase is not retried; it leaves the pending list and
							// is not stored as verified.
							sync.finished = true;

							if (listener != null)
								listener.onInvalidReceipt(purchase);

							stopTasksForPurchase(purchase);
							removeUnverifiedPurchase(purchase);
							break;
					}
				}

			}
			catch(Exception e)
			{
				Logger.warn(ReceiptVerifier.this, e);

				// Let's make sure we retry it again later
				handleError();
			}

			return null;
		}

		/**
		 * AsyncTask runs this on the main thread after doInBackground has returned, so
		 * doInBackground itself relies on isCancelled().
		 */
		@Override
		protected void onCancelled()
		{
			aborted = true;
		}

		/**
		 * When every server of the round has failed, and the round is neither finished nor
		 * cancelled, a new round is scheduled. It calls the private verifyReceipt, since
		 * activeTasks still holds this round's entry and the public one would ignore it.
		 */
		private void handleError()
		{
			synchronized (sync)
			{
				++sync.failCount;

				if (sync.failCount == serversAddresses.length && !sync.finished && !isCancelled())
				{
					// Example: a round started with 2 seconds schedules the next after min(4, 32)
					// = 4 seconds; one started with 32 stays at 32.
					final int secondsToRetry = Math.min(sync.secondsToRetry * 2, 32);

					// One timer per retry, ended once it has run; a stopVerifier in between
					// cancels this task, and the retry is dropped.
					final Timer timer = new Timer();
					timer.schedule(new TimerTask()
					{
						@Override
						public void run()
						{
							// Cancelling the timer inside its own task ends the timer's thread
							// once this single run is done.
							timer.cancel();
							if (!isCancelled())
								verifyReceipt(purchase, listener, secondsToRetry);
						}
					}, secondsToRetry * 1000);

					Logger.log(ReceiptVerifier.class, "Scheduling validation retry within %d seconds", secondsToRetry);
				}
			}
		}

		/**
		 * The signed text is token + sku + purchase signature + server timestamp, followed by the
		 * expiry seconds only when they are positive; it must match what the server signed. Any
		 * error returns false, so the purchase is reported as invalid.
		 */
		private boolean verifySignature(ReceiptVerifierServer.Result response)
		{
			try
			{
				PublicKey key = Security.generatePublicKey(SECURITY_KEY);
				String data = purchase.mToken + purchase.mSku + purchase.mSignature + response.timestamp;

				if(response.subscriptionExpireTimestampSec > 0)
				{
					data += response.subscriptionExpireTimestampSec;
				}

				return Security.verify(key, data, response.signature);
			}
			catch(Exception e)
			{
				Logger.warn(ReceiptVerifier.this, e);
				// The round has already finished, so handleError schedules no retry here.
				handleError();
			}
			return false;
		}
	}
}
