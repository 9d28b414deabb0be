/*
 * The Google billing backend as an app builds it, against the stand-in Play Store bound in the
 * host's place and the validation stand-in, which refuses; then the verifier's rules.
 */
package com.syrenor.libs.billing.google;

import static com.syrenor.libs.TestSupport.await;
import static com.syrenor.libs.TestSupport.startServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;

import com.syrenor.libs.TestSupport;
import com.syrenor.libs.analytics.AnalyticsManager;
import com.syrenor.libs.billing.BillingManager;
import com.syrenor.libs.billing.ProductInfo;
import com.syrenor.libs.billing.RecordingListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity.IntentSenderRequest;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import standin.StandInPlayStore;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class GoogleBillingV3Test
{
	private final Application app = RuntimeEnvironment.getApplication();
	private final RecordingListener listener = new RecordingListener();
	/**
	 * Shares the listener's list; build clears it so each build's callbacks are seen alone.
	 */
	private final List<String> calls = listener.calls;
	/**
	 * A fresh RSA pair per test. The public key goes to withGoogle, and the private key signs
	 * purchases in sign.
	 */
	private KeyPair keys;
	private StandInPlayStore store;
	private Activity activity;
	private BillingManager manager;
	/**
	 * Request code of the last buy screen that buy saw start; results are fed back with it through
	 * handleActivityResult.
	 */
	private int requestCode;


	@Before
	public void setUp() throws Exception
	{
		// startServer also clears the requests StandInServer saw before, so receipts finds only
		// this test's.
		startServer("{}");
		keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		store = TestSupport.bindPlayStore(app);
		// Prices are given in micros as well, so "€1.99" is 1990000 and "€4.99" is 4990000.
		store.addProduct("gems", "inapp", "Gems", "Gem bag", "€1.99", 1990000, "EUR");
		store.addProduct("vip", "subs", "VIP", "Monthly VIP", "€4.99", 4990000, "EUR");
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		manager = build();
	}

	@After
	public void tearDown()
	{
		// Unbinds after each test; tests that rebuild destroy the old manager first.
		manager.onDestroy();
	}

	/**
	 * Clears the recorded calls and builds with the test's public key as Base64 text. It then
	 * waits until start has failed or the purchases update has finished, the last start-up
	 * callback.
	 */
	private BillingManager build() throws Exception
	{
		calls.clear();
		BillingManager built = BillingManager.init(app)
				.withGoogle(Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP), null)
				.withProducts(Arrays.asList("gems", "vip")).withListener(listener).withAnalytics(new AnalyticsManager()).build();
		await(() -> calls.contains("started false") || calls.contains("purchases true"));
		return built;
	}

	@Test
	public void startReportsWhetherTheStoreCanBill() throws Exception
	{
		assertTrue(calls.contains("started true"));
		assertTrue(manager.checkIfBillingIsAvailable());
		manager.onDestroy();
		// Built again with billing switched off, the only callback is "started false"; no products
		// or purchases update follows.
		store.billingUnavailable = true;
		manager = build();
		assertEquals(Arrays.asList("started false"), calls);
		assertFalse(manager.checkIfBillingIsAvailable());
	}

	@Test
	public void productsComeFromTheStoreCatalogue() throws Exception
	{
		calls.clear();
		manager.updateProductsList();
		await(() -> calls.contains("products true"));
		assertEquals(2, manager.getProductsList().size());
		ProductInfo vip = manager.getProduct("vip");
		// The values come from the catalogue entry added in setUp, with micros read back as a
		// long.
		assertEquals(Arrays.asList("VIP", "€4.99", 4990000L, "EUR"), Arrays.asList(vip.getTitle(), vip.getPrice(), vip.getPriceAmountMicros(), vip.getCurrencyCode()));
	}

	@Test
	public void purchaseIsCancelledUnpaidAndRefusedByKeyOrServer() throws Exception
	{
		// buy returns what the buy intent asked for: an in-app purchase with no old skus.
		assertEquals("gems inapp null", buy(() -> manager.requestPurchase("gems", activity, "dev", Collections.singletonMap("screen", "shop"))));

		calls.clear();
		// Three results are fed in order. First comes a cancel. Next is a purchase whose signature
		// was made over other JSON, which is refused without reaching the server. Last is a
		// properly signed one that the server refuses. The first two report a null purchase.
		manager.handleActivityResult(requestCode, Activity.RESULT_CANCELED, StandInPlayStore.buyAnswer());
		manager.handleActivityResult(requestCode, Activity.RESULT_OK, store.addPurchase("inapp", json("gems", "tok-forged"), sign(json("gems", "tok-paid"))));
		manager.handleActivityResult(requestCode, Activity.RESULT_OK, pay("inapp", "gems", "tok-paid"));
		// Only the last result waits on the server, so waiting for it covers the other two.
		await(() -> calls.contains("purchase gems INVALID"));
		assertEquals(Arrays.asList("purchase null CANCELED", "purchase null INVALID", "purchase gems INVALID"), calls);
		assertEquals(0, receipts("tok-forged").size());
		assertTrue(manager.getPurchases().isEmpty());
	}

	@Test
	public void subscriptionAsksForASubsBuyIntentReplacingOldSkus() throws Exception
	{
		assertEquals("vip subs null", buy(() -> manager.requestSubscription("vip", activity)));
		// The five-argument form passes its array on as the oldSkus list of the buy intent.
		assertEquals("vip subs [vip-old]", buy(() -> manager.requestSubscription("vip", activity, null, null, new String[] { "vip-old" })));
	}

	@Test
	public void consumingTakesTheProductFromTheStore() throws Exception
	{
		// pay makes the store own the purchase; the Intent it returns is not needed here.
		pay("inapp", "gems", "tok-gems");
		manager.consumeProduct("gems");
		await(() -> calls.contains("consume gems tok-gems true"));
		// Gone from the store now.
		manager.consumeProduct("gems");
		// The second consume finds no owned purchase, so it reports failure with a null token.
		await(() -> calls.contains("consume gems null false"));
	}

	@Test
	public void purchasesUpdateVerifiesOwnedAndLeftOverOnesAndDropsLost() throws Exception
	{
		// Left unverified when the app stopped: the next start sends it again.
		storeList("pr", "inapp", "gems", "tok-left");
		// Destroying and building again reads the stored unverified list, so the left-over
		// purchase is sent to the server exactly once.
		manager.onDestroy();
		manager = build();
		await(() -> receipts("tok-left").size() == 1);

		// Verified purchases the store no longer owns are dropped.
		pay("subs", "vip", "tok-owned");
		// The store owns tok-owned but the verified list does not hold it, so the update sends it
		// for validation. The two stored entries are not owned, and they come back as a refund for
		// gems and a cancel for vip.
		storeList("vr", "inapp", "gems", "tok-refunded");
		storeList("vr", "subs", "vip", "tok-cancelled");
		calls.clear();
		manager.updatePurchasesList();
		await(() -> calls.contains("purchases true") && receipts("tok-owned").size() == 1);
		assertTrue(calls.containsAll(Arrays.asList("refund gems", "cancel vip")));
		// The server refuses tok-owned and the other two are dropped, so no purchases remain.
		assertTrue(manager.getPurchases().isEmpty());
	}

	@Test
	public void resetDropsSubscriptionsForVerificationAndDestroyUnbinds() throws Exception
	{
		verifiedSubscription("tok-sub");
		SubscriptionCache.getInstance().cacheSubscriptionExpirationTime("vip", 5000);
		// The cached expiry of 5000 shows through the verified purchase.
		assertEquals(5000, manager.getPurchase("vip").getSubscriptionExpireTime());

		// Resetting removes the subscription from the verified purchases and sets its cached
		// expiry back to 0, so the next update sends its receipt again.
		manager.resetSubscriptionExpirations();
		assertNull(manager.getPurchase("vip"));
		assertEquals(0, SubscriptionCache.getInstance().getCachedSubscriptionExpirationTime("vip"));
		manager.updatePurchasesList();
		await(() -> receipts("tok-sub").size() == 1);

		manager.onDestroy();
		// onDestroy unbinds the store connection and drops the SubscriptionCache singleton.
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
		assertNull(SubscriptionCache.instance);
	}

	@Test
	public void payloadAndPlayerIdReachTheValidationServer() throws Exception
	{
		// A verified subscription is checked again once the payload changes.
		verifiedSubscription("tok-renewed");
		manager.setPayloadBuilder(() -> Collections.singletonMap("level", "7"));
		manager.setCustomPlayerIdProvider(() -> "player-1");
		manager.updatePurchasesList();
		await(() -> receipts("tok-renewed").size() == 1);
		// The request body's payload object holds the builder's map, and player_id holds the
		// provider's value.
		JSONObject sent = new JSONObject(receipts("tok-renewed").get(0));
		assertEquals("7 player-1", sent.getJSONObject("payload").getString("level") + " " + sent.getString("player_id"));
	}

	@Test
	public void verificationIsRetriedAfterAServerErrorAndKeptUnverifiedTillAnswered() throws Exception
	{
		AtomicInteger sent = new AtomicInteger();
		// Only the first call goes to another address; later calls go to the one the verifier
		// passes. The failed first send is what makes the verifier try again.
		ReceiptVerifier verifier = new ReceiptVerifier(app, (address, obj) -> new ApolloReceiptVerifierServer()
				.verify(sent.getAndIncrement() == 0 ? "https://down.example" : address, obj), "fiu", null, "model", null, false);
		List<String> answers = new Vector<>();
		verifier.verifyReceipt(new PurchaseCompat("inapp", json("gems", "tok-retry"), "sig"), recorder(answers));
		// After the first send the purchase waits in the unverified list. The retry then reaches
		// the server, which refuses it, so the listener hears the refusal, the unverified list
		// empties and nothing becomes verified.
		await(() -> sent.get() == 1);
		assertEquals("tok-retry", verifier.getUnverifiedPurchases().get(0).mToken);
		await(() -> answers.contains("invalid tok-retry"));
		await(() -> verifier.getUnverifiedPurchases().isEmpty());
		assertTrue(verifier.getVerifiedPurchases().isEmpty());
	}

	@Test
	public void stoppedVerifierDropsTheAnswerInFlightAndKeepsThePurchaseUnverified() throws Exception
	{
		// sent tells the test that the server call has begun. stopped holds that call until
		// stopVerifier has run, so the answer comes back after the stop.
		CountDownLatch sent = new CountDownLatch(1), stopped = new CountDownLatch(1);
		ReceiptVerifierServer.Result refused = new ReceiptVerifierServer.Result();
		refused.code = ReceiptVerifierServer.ResultCode.FAILURE;
		ReceiptVerifier verifier = new ReceiptVerifier(app, (address, obj) -> {
			sent.countDown();
			while(stopped.getCount() > 0)
				Thread.yield();
			return refused;
		}, "fiu", null, "model", null, false);
		List<String> answers = new Vector<>();
		verifier.verifyReceipt(new PurchaseCompat("inapp", json("gems", "tok-stop"), "sig"), recorder(answers));
		sent.await();
		// The refusal returned after the stop is ignored, so no listener call is made and the
		// purchase stays unverified. The one-second sleep gives that answer time to arrive.
		verifier.stopVerifier();
		stopped.countDown();
		Thread.sleep(1000);
		assertTrue(answers.isEmpty());
		assertEquals("tok-stop", verifier.getUnverifiedPurchases().get(0).mToken);
	}

	@Test
	public void purchaseTextReadsBackWithoutTheExpiryAndEqualsByToken() throws Exception
	{
		PurchaseCompat purchase = new PurchaseCompat("subs", json("vip", "tok-a"), "sig");
		purchase.currencyCode = "EUR";
		purchase.setSubscriptionExpireTime(99);
		// toString writes the purchase as text that buildFromString reads back. The expiry of 99
		// is not part of that text, so the copy reads 0.
		PurchaseCompat read = PurchaseCompat.buildFromString(purchase.toString());
		assertEquals(purchase.toString(), read.toString());
		assertEquals("vip true 0", read.mSku + " " + read.isSubscription() + " " + read.getSubscriptionExpireTime());
		PurchaseCompat sameToken = new PurchaseCompat("inapp", json("gems", "tok-a"), "other");
		// Equality and hash code go by the token alone: another type, sku and signature with tok-a
		// are equal, while tok-b is not.
		assertEquals(purchase, sameToken);
		assertEquals(purchase.hashCode(), sameToken.hashCode());
		assertFalse(purchase.equals(new PurchaseCompat("subs", json("vip", "tok-b"), "sig")));
	}

	/**
	 * Records only refusals, as "invalid <token>"; valid receipts and exceptions are ignored.
	 */
	private static ReceiptVerifier.ReceiptValidatorListener recorder(List<String> answers)
	{
		return new ReceiptVerifier.ReceiptValidatorListener()
		{
			public void onValidReceipt(PurchaseCompat item) { }
			public void onInvalidReceipt(PurchaseCompat item) { answers.add("invalid " + item.mToken); }
			public void onException(Exception e) { }
		};
	}

	// Runs a buy request; tells what the buy screen it started was asked: sku, type, old skus.
	private String buy(Runnable request) throws Exception
	{
		// Keeps the previous request, so the wait ends only when a new buy screen starts, not on
		// one left from an earlier buy.
		IntentSenderRequest before = shadowOf(activity).getLastIntentSenderRequest();
		request.run();
		await(() -> shadowOf(activity).getLastIntentSenderRequest() != before);
		IntentSenderRequest started = shadowOf(activity).getLastIntentSenderRequest();
		requestCode = started.requestCode;
		// The sender wraps a PendingIntent whose saved Intent holds the extras the buy request
		// set.
		Intent screen = shadowOf(((RoboIntentSender) started.intentSender).getPendingIntent()).getSavedIntent();
		// A missing extra prints as null, as in "gems inapp null".
		return screen.getStringExtra("sku") + " " + screen.getStringExtra("type") + " " + screen.getStringArrayListExtra("oldSkus");
	}

	private static String json(String sku, String token)
	{
		// Builds minimal purchase JSON with the sku as productId and the token as purchaseToken.
		// Nothing is escaped, so the values must not contain quotes.
		return "{\"productId\":\"" + sku + "\",\"purchaseToken\":\"" + token + "\"}";
	}

	private String sign(String data) throws Exception
	{
		// Signs with SHA1withRSA and the test's private key, then encodes in Base64 without line
		// breaks. The signature matches only the exact text signed.
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(keys.getPrivate());
		signature.update(data.getBytes());
		return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
	}

	// The test's own paid purchase, signed with its key; the store now owns it.
	private Intent pay(String type, String sku, String token) throws Exception
	{
		// Signs the exact JSON it stores, so the purchase passes the key check.
		return store.addPurchase(type, json(sku, token), sign(json(sku, token)));
	}

	// A subscription the store owns, verified before at a noted time.
	private void verifiedSubscription(String token) throws Exception
	{
		pay("subs", "vip", token);
		storeList("vr", "subs", "vip", token);
		// Notes the verification time now, so the subscription counts as checked until the payload
		// changes or a reset.
		SubscriptionCache.getInstance().updateLastSubscriptionVerificationTimestamp("vip");
	}

	// Adds to ReceiptVerifier's stored list ("pr" unverified, "vr" verified) as an earlier run would.
	private void storeList(String key, String type, String sku, String token) throws Exception
	{
		// Reads the list under key, or an empty array if there is none, then appends the
		// purchase's text form. commit writes synchronously so that a build right after sees the
		// entry.
		SharedPreferences prefs = app.getSharedPreferences("gbrvpp", 0);
		JSONArray list = new JSONArray(prefs.getString(key, "[]")).put(new PurchaseCompat(type, json(sku, token), "sig").toString());
		prefs.edit().putString(key, list.toString()).commit();
	}

	// Receipt request bodies the validation stand-in got for this token.
	private static List<String> receipts(String token)
	{
		List<String> bodies = new ArrayList<>();
		// Copies REQUESTS before iterating because the server may add to it meanwhile. Keeps only
		// google_receipt POSTs that name the token, and cuts each one to its body from the first
		// brace.
		for(String request : new ArrayList<>(StandInServer.REQUESTS))
		{
			if(request.startsWith("POST /v4/google_receipt ") && request.contains(token))
				bodies.add(request.substring(request.indexOf('{')));
		}
		return bodies;
	}
}
