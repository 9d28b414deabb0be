/*
 * The Google Play billing backend. It binds the Play Store's billing service and makes every store
 * call on one background thread. A bought purchase is checked against the app's key, then sent to
 * the validation server through a ReceiptVerifier, which keeps the verified purchases; subscription
 * expiries are kept in the SubscriptionCache.
 */
package com.syrenor.libs.billing.google;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;
import com.syrenor.libs.analytics.AnalyticsInfoRetriever;
import com.syrenor.libs.billing.BillingAnalytics;
import com.syrenor.libs.billing.BillingListener;
import com.syrenor.libs.billing.BillingManagerSettings;
import com.syrenor.libs.billing.ConsumeInfo;
import com.syrenor.libs.billing.CustomPlayerIdProvider;
import com.syrenor.libs.billing.IBilling;
import com.syrenor.libs.billing.PayloadBuilder;
import com.syrenor.libs.billing.ProductInfo;
import com.syrenor.libs.billing.PurchaseInfo;
import com.syrenor.libs.billing.PurchaseResult;
import com.syrenor.libs.billing.internal.ConsumeOperation;
import com.syrenor.libs.core.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Acts as its own ServiceConnection, so the bindService call in the constructor delivers the
 * store's binder to onServiceConnected.
 */
public class GoogleBillingV3 implements IBilling, ServiceConnection
{
	private static final int API_VERSION = 3;
	/**
	 * handleActivityResult acts only on results that carry this code.
	 */
	private static final int REQUEST_CODE = 10001;
	private static final String RESPONSE_CODE = "RESPONSE_CODE";
	private static final int RESPONSE_OK = 0;
	private static final int RESPONSE_USER_CANCELED = 1;
	private static final int RESPONSE_ERROR = 6;
	private static final String INAPP = "inapp";
	private static final String SUBS = "subs";
	/**
	 * Both updateProducts and ownedPurchases query in this order, in-app items first, then
	 * subscriptions.
	 */
	private static final String[] TYPES = { INAPP, SUBS };

	private final Context context;
	private final String publicKey;
	/**
	 * When not null, only purchases of these skus are verified and reported.
	 */
	private final List<String> skuWhiteList;
	private final List<String> productSkus;
	private final BillingListener listener;
	private final BillingAnalytics analytics;
	private final SubscriptionCache subscriptionCache;
	private final ReceiptVerifier verifier;
	/**
	 * One thread, so store calls run one at a time in the order they were queued; a task queued
	 * before the service connects meets a null service and fails inside its own try block.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	/**
	 * Insertion order is kept, so getProductsList lists products as the store returned them,
	 * in-app first.
	 */
	private final Map<String, ProductInfo> products = Collections.synchronizedMap(new LinkedHashMap<String, ProductInfo>());
	/**
	 * The event parameters of each requested sku, for its purchase event once verified.
	 */
	private final Map<String, Map<String, String>> eventParams = Collections.synchronizedMap(new HashMap<String, Map<String, String>>());
	/**
	 * Written by the binding callbacks on the main thread and read on the executor, hence
	 * volatile.
	 */
	private volatile IInAppBillingService service;
	private volatile boolean billingAvailable;
	/**
	 * The item type of the last buy request, given to the purchase its result brings.
	 */
	private String purchaseType = INAPP;

	public GoogleBillingV3(BillingManagerSettings settings)
	{
		// The application context is used for binding, unbinding and preferences alike, so the
		// same object that bound the service also unbinds it.
		context = settings.getContext().getApplicationContext();
		publicKey = settings.getProperty("publicKey");
		skuWhiteList = settings.getProperty("skuWhiteList");
		productSkus = settings.getProperty("productsKey");
		listener = settings.getBillingListener();
		analytics = settings.getBillingAnalytics();
		subscriptionCache = SubscriptionCache.Init(context, settings.isDebug());
		// The advertising id starts as null and is filled in by the first executor task below.
		verifier = new ReceiptVerifier(context, settings.getProperty("receiptVerifier"),
				AnalyticsInfoRetriever.getFirstInstallId(context), null, Build.MODEL,
				settings.getProperty("customPlayerIdProvider"), settings.isDebug());
		// getAdvertisingId must run off the main thread; queued first, it runs before any other
		// store task and leaves null when the id can't be read.
		executor.execute(() -> verifier.setAdId(AnalyticsInfoRetriever.getAdvertisingId(context)));

		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		// When binding is refused, onBillingStarted(false) is the only callback that comes, and it
		// comes on the caller's thread.
		if(!context.bindService(intent, this, Context.BIND_AUTO_CREATE))
			listener.onBillingStarted(false);
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder)
	{
		// Set before the task is queued, so the task already sees the new service.
		service = IInAppBillingService.Stub.asInterface(binder);
		executor.execute(() ->
		{
			boolean available = false;
			try
			{
				// Support is checked for in-app items only; an exception counts as unavailable.
				available = service.isBillingSupported(API_VERSION, context.getPackageName(), INAPP) == RESPONSE_OK;
			}
			catch(Exception e)
			{
				Logger.warn(this, e);
			}
			billingAvailable = available;
			listener.onBillingStarted(available);

			if(available)
			{
				// Products are loaded first, so that purchase() can copy currency codes onto the
				// purchases found by updatePurchases; unverified purchases are then retried as
				// bought ones.
				listener.onProductsUpdateFinished(updateProducts());
				listener.onPurchasesUpdateFinished(updatePurchases());
				verifier.retryUnverifiedPurchases(new Verification(true));
			}
		});
	}

	@Override
	public void onServiceDisconnected(ComponentName name)
	{
		// Later tasks then meet a null service and end in their catch blocks, giving false or
		// ERROR.
		service = null;
		billingAvailable = false;
	}

	@Override
	public boolean checkIfBillingIsAvailable()
	{
		return billingAvailable;
	}

	@Override
	public void requestPurchase(String productId, Activity activity)
	{
		requestPurchase(productId, activity, null, null);
	}

	@Override
	public void requestPurchase(String productId, Activity activity, String customData, Map<String, String> eventParams)
	{
		request(productId, INAPP, activity, customData, eventParams, null);
	}

	@Override
	public void requestSubscription(String productId, Activity activity)
	{
		requestSubscription(productId, activity, null, null, null);
	}

	@Override
	public void requestSubscription(String productId, Activity activity, String customData, Map<String, String> eventParams, String[] oldSkus)
	{
		request(productId, SUBS, activity, customData, eventParams, oldSkus);
	}

	/**
	 * Asks the store for its buy screen and starts it for result; handleActivityResult gets the
	 * answer.
	 */
	private void request(String sku, String type, Activity activity, String payload, Map<String, String> params, String[] oldSkus)
	{
		// Keyed by sku: a second request for the same sku replaces the first one's parameters.
		eventParams.put(sku, params);
		// The last request wins: the next activity result is read as a purchase of this type.
		purchaseType = type;
		executor.execute(() ->
		{
			try
			{
				String packageName = context.getPackageName();
				// Without oldSkus a plain buy intent is asked for, otherwise one that replaces
				// them; checked throws on any response other than 0.
				Bundle answer = checked(oldSkus == null ? service.getBuyIntent(API_VERSION, packageName, sku, type, payload)
						: service.getBuyIntentToReplaceSkus(API_VERSION, packageName, Arrays.asList(oldSkus), sku, type, payload));
				PendingIntent buyIntent = answer.getParcelable("BUY_INTENT");
				// The buy screen is started on the UI thread; a failure there ends as ERROR, like
				// a failure on the executor.
				activity.runOnUiThread(() ->
				{
					try
					{
						activity.startIntentSenderForResult(buyIntent.getIntentSender(), REQUEST_CODE, new Intent(), 0, 0, 0);
					}
					catch(IntentSender.SendIntentException e)
					{
						purchaseFailed(e);
					}
				});
			}
			catch(Exception e)
			{
				purchaseFailed(e);
			}
		});
	}

	@Override
	public void handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Results for the app's own request codes pass through untouched.
		if(requestCode != REQUEST_CODE)
			return;

		// No intent at all counts as error 6, while an intent without RESPONSE_CODE counts as OK;
		// RESULT_CANCELED gives CANCELED before either is checked.
		int response = data == null ? RESPONSE_ERROR : data.getIntExtra(RESPONSE_CODE, RESPONSE_OK);

		if(resultCode == Activity.RESULT_CANCELED || response == RESPONSE_USER_CANCELED)
		{
			listener.onPurchaseFinished(null, PurchaseResult.CANCELED);
		}
		else if(response != RESPONSE_OK)
		{
			listener.onPurchaseFinished(null, PurchaseResult.ERROR);
		}
		else
		{
			try
			{
				String json = data.getStringExtra("INAPP_PURCHASE_DATA");
				String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
				// Purchase data the app's key does not vouch for never reaches the server.
				if(Security.verify(Security.generatePublicKey(publicKey), json, signature))
					verify(purchase(purchaseType, json, signature), true);
				else
					listener.onPurchaseFinished(null, PurchaseResult.INVALID);
			}
			catch(Exception e)
			{
				// A bad key, a bad signature format or bad JSON ends here as ERROR.
				purchaseFailed(e);
			}
		}
	}

	private void purchaseFailed(Exception e)
	{
		Logger.warn(this, e);
		listener.onPurchaseFinished(null, PurchaseResult.ERROR);
	}

	/**
	 * bought: the purchase comes from a buy request (or its answer never came) rather than from
	 * the store's list of owned purchases.
	 */
	private void verify(PurchaseCompat purchase, boolean bought)
	{
		// With no whitelist, every purchase is verified; a purchase outside the whitelist is
		// reported INVALID only when bought, and is otherwise skipped without a word.
		if(skuWhiteList == null || skuWhiteList.contains(purchase.mSku))
			verifier.verifyReceipt(purchase, new Verification(bought));
		else if(bought)
			listener.onPurchaseFinished(info(purchase), PurchaseResult.INVALID);
	}

	@Override
	public void consumeProduct(ConsumeOperation consumeOperation)
	{
		String sku = consumeOperation.getSku();
		executor.execute(() ->
		{
			String token = null;
			boolean consumed = false;
			try
			{
				// Only the first owned non-subscription purchase with this sku is consumed; with
				// none, the token stays null and consumed stays false.
				for(PurchaseCompat purchase : ownedPurchases())
				{
					if(!purchase.isSubscription() && purchase.mSku.equals(sku))
					{
						token = purchase.mToken;
						consumed = service.consumePurchase(API_VERSION, context.getPackageName(), token) == RESPONSE_OK;
						// Consumed, not refunded: updatePurchases must not report it.
						if(consumed)
							verifier.removeVerifiedPurchase(purchase);
						break;
					}
				}
			}
			catch(Exception e)
			{
				Logger.warn(this, e);
			}
			// Reached on success, on failure and when nothing was found, so each consume request
			// gets one answer.
			listener.onConsumeFinished(new ConsumeInfo(sku, token), consumed);
		});
	}

	@Override
	public void resetSubscriptionExpirations()
	{
		// Clears the cached expiries and the verifier's subscriptions together, so that both start
		// empty.
		subscriptionCache.resetSubscriptionExpirations();
		verifier.removeAllSubscriptions();
	}

	@Override
	public void updateProductsList()
	{
		executor.execute(() -> listener.onProductsUpdateFinished(updateProducts()));
	}

	@Override
	public void updatePurchasesList()
	{
		executor.execute(() -> listener.onPurchasesUpdateFinished(updatePurchases()));
	}

	private boolean updateProducts()
	{
		// With no product skus there is nothing to fetch: it reports success and the map stays
		// empty.
		if(productSkus == null)
			return true;

		try
		{
			Bundle skus = new Bundle();
			// The same sku list is sent for both types; each query returns details only for the
			// skus of its type.
			skus.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(productSkus));

			for(String type : TYPES)
			{
				for(String details : checked(service.getSkuDetails(API_VERSION, context.getPackageName(), type, skus)).getStringArrayList("DETAILS_LIST"))
				{
					JSONObject product = new JSONObject(details);
					String sku = product.getString("productId");
					// A sku seen again replaces its entry; missing fields come back as "" from
					// optString and 0 from optLong.
					products.put(sku, new ProductInfo(sku, product.optString("title"), product.optString("description"),
							product.optString("price"), product.optLong("price_amount_micros"), product.optString("price_currency_code")));
				}
			}
			return true;
		}
		catch(Exception e)
		{
			Logger.warn(this, e);
			// Entries added before the failure stay in the map.
			return false;
		}
	}

	/**
	 * Verifies the owned purchases not verified yet, and the owned subscriptions with no
	 * verification time; drops the verified purchases the store no longer owns.
	 */
	private boolean updatePurchases()
	{
		try
		{
			List<PurchaseCompat> owned = ownedPurchases();
			List<PurchaseCompat> verified = verifier.getVerifiedPurchases();
			JSONObject verificationTimes = subscriptionCache.getSubscriptionCache();

			// A verified purchase the store no longer owns is dropped and reported: a subscription
			// as cancelled, anything else as refunded.
			for(PurchaseCompat purchase : verified)
			{
				// contains compares with PurchaseCompat.equals.
				if(!owned.contains(purchase))
				{
					verifier.removeVerifiedPurchase(purchase);
					if(purchase.isSubscription())
						listener.onCancelProduct(purchase.mSku);
					else
						listener.onRefundProduct(purchase.mSku);
				}
			}

			for(PurchaseCompat purchase : owned)
			{
				// && binds first: verify when not yet verified, or when it is a subscription with
				// no verification time; bought=false keeps skipped whitelist misses silent.
				if(!verified.contains(purchase) || purchase.isSubscription() && !verificationTimes.has(purchase.mSku))
					verify(purchase, false);
			}
			return true;
		}
		catch(Exception e)
		{
			Logger.warn(this, e);
			return false;
		}
	}

	private List<PurchaseCompat> ownedPurchases() throws Exception
	{
		List<PurchaseCompat> owned = new ArrayList<>();

		for(String type : TYPES)
		{
			String continuationToken = null;
			// The first page is asked for with a null token, and further pages until the store
			// returns no continuation token.
			do
			{
				Bundle answer = checked(service.getPurchases(API_VERSION, context.getPackageName(), type, continuationToken));
				List<String> data = answer.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				List<String> signatures = answer.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				// The data and signature lists are paired by index.
				for(int i = 0; i < data.size(); ++i)
					owned.add(purchase(type, data.get(i), signatures.get(i)));
				continuationToken = answer.getString("INAPP_CONTINUATION_TOKEN");
			}
			while(continuationToken != null);
		}
		return owned;
	}

	private static Bundle checked(Bundle answer)
	{
		// getInt gives 0 for a missing key, so a bundle without RESPONSE_CODE passes as OK.
		if(answer.getInt(RESPONSE_CODE) != RESPONSE_OK)
			throw new IllegalStateException("The store answered " + answer.getInt(RESPONSE_CODE));
		return answer;
	}

	private PurchaseCompat purchase(String type, String json, String signature) throws JSONException
	{
		PurchaseCompat purchase = new PurchaseCompat(type, json, signature);
		// The currency is known only once products have been loaded; otherwise it is left unset.
		ProductInfo product = products.get(purchase.mSku);
		if(product != null)
			purchase.currencyCode = product.getCurrencyCode();
		return purchase;
	}

	private PurchaseInfo info(PurchaseCompat purchase)
	{
		// Non-subscriptions always get expiry 0.
		long expiry = purchase.isSubscription() ? subscriptionCache.getCachedSubscriptionExpirationTime(purchase.mSku) : 0;
		return new PurchaseInfo(purchase.mSku, purchase.mOrderId, purchase.mToken, purchase.isSubscription(), expiry);
	}

	@Override
	public List<ProductInfo> getProductsList()
	{
		// A copy, so callers can't change the map through it.
		return new ArrayList<>(products.values());
	}

	@Override
	public List<PurchaseInfo> getPurchases()
	{
		// Built afresh from the verifier on each call.
		List<PurchaseInfo> purchases = new ArrayList<>();
		for(PurchaseCompat purchase : verifier.getVerifiedPurchases())
			purchases.add(info(purchase));
		return purchases;
	}

	@Override
	public ProductInfo getProduct(String productId)
	{
		return products.get(productId);
	}

	@Override
	public PurchaseInfo getPurchase(String sku)
	{
		// Returns the first verified purchase with this sku, or null.
		for(PurchaseInfo purchase : getPurchases())
		{
			if(purchase.getSku().equals(sku))
				return purchase;
		}
		return null;
	}

	public void setPayloadBuilder(PayloadBuilder builder)
	{
		verifier.setPayloadBuilder(builder);
		// A new payload makes every subscription due for verification again.
		subscriptionCache.resetSubscriptionCacheIfNecessary(builder);
	}

	public void setCustomPlayerIdProvider(CustomPlayerIdProvider provider)
	{
		verifier.setCustomPlayerIdProvider(provider);
	}

	@Override
	public void onDestroy()
	{
		// After shutdown, tasks already queued still run but new ones are rejected; the cache is
		// destroyed and the store unbound last.
		verifier.stopVerifier();
		executor.shutdown();
		SubscriptionCache.destroy();
		context.unbindService(this);
	}

	/**
	 * Passes the validation server's answer on. A bought purchase finishes with onPurchaseFinished
	 * and its purchase event; a subscription checked again reports its new expiry instead.
	 */
	private class Verification implements ReceiptVerifier.ReceiptValidatorListener
	{
		private final boolean bought;

		Verification(boolean bought)
		{
			this.bought = bought;
		}

		@Override
		public void onValidReceipt(PurchaseCompat item)
		{
			// The expiry is cached before info() is built, so info carries the new expiry.
			if(item.isSubscription())
			{
				subscriptionCache.cacheSubscriptionExpirationTime(item.mSku, item.getSubscriptionExpireTime());
				subscriptionCache.updateLastSubscriptionVerificationTimestamp(item.mSku);
			}

			PurchaseInfo info = info(item);

			// A subscription checked again reports only its new expiry; an owned in-app item found
			// on restore still ends as SUCCESS, but with no purchase event.
			if(!bought && item.isSubscription())
			{
				listener.onSubscriptionExpirationUpdated(info);
			}
			else
			{
				if(bought)
					analytics.logPurchase(info, eventParams.remove(item.mSku));
				listener.onPurchaseFinished(info, PurchaseResult.SUCCESS);
			}
		}

		@Override
		public void onInvalidReceipt(PurchaseCompat item)
		{
			// Sent for bought and restored purchases alike, always with the purchase info.
			listener.onPurchaseFinished(info(item), PurchaseResult.INVALID);
		}

		@Override
		public void onException(Exception e)
		{
			// Verifier errors go straight to the listener, with no purchase result.
			listener.onException(e);
		}
	}
}
