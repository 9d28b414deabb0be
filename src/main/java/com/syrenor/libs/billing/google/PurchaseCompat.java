/*
 * One purchase as the Play Store reports it: its item type ("inapp" or "subs"), the store's
 * purchase JSON and the store's signature of it. Two purchases are the same when their tokens are.
 */
package com.syrenor.libs.billing.google;

import org.json.JSONException;
import org.json.JSONObject;

class PurchaseCompat
{
	final String mItemType;
	final String mOrderId;
	final String mPackageName;
	final String mSku;
	final String mToken;
	final String mOriginalJson;
	final String mSignature;
	final String mDeveloperPayload;
	/**
	 * From the product's details when they are known; sent to the validation server.
	 */
	String currencyCode;
	private long subscriptionExpireTime;

	PurchaseCompat(String itemType, String json, String signature) throws JSONException
	{
		JSONObject purchase = new JSONObject(json);
		mItemType = itemType;
		mOrderId = purchase.optString("orderId");
		mPackageName = purchase.optString("packageName");
		mSku = purchase.getString("productId");
		mToken = purchase.getString("purchaseToken");
		mDeveloperPayload = purchase.optString("developerPayload");
		mOriginalJson = json;
		mSignature = signature;
	}

	/**
	 * Reads back the text of toString.
	 */
	static PurchaseCompat buildFromString(String text) throws JSONException
	{
		JSONObject stored = new JSONObject(text);
		PurchaseCompat purchase = new PurchaseCompat(stored.getString("itemType"), stored.getString("originalJson"), stored.getString("signature"));
		purchase.currencyCode = stored.optString("currencyCode", null);
		return purchase;
	}

	boolean isSubscription()
	{
		return "subs".equals(mItemType);
	}

	String getToken()
	{
		return mToken;
	}

	long getSubscriptionExpireTime()
	{
		return subscriptionExpireTime;
	}

	void setSubscriptionExpireTime(long subscriptionExpireTime)
	{
		this.subscriptionExpireTime = subscriptionExpireTime;
	}

	/**
	 * The stored form: everything but the expiry, so the text stays the same once the expiry is
	 * set (ReceiptVerifier finds stored entries by this text).
	 */
	@Override
	public String toString()
	{
		try
		{
			return new JSONObject().put("itemType", mItemType).put("originalJson", mOriginalJson)
					.put("signature", mSignature).put("currencyCode", currencyCode).toString();
		}
		catch(JSONException e)
		{
			throw new IllegalStateException(e);
		}
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof PurchaseCompat && mToken.equals(((PurchaseCompat) o).mToken);
	}

	@Override
	public int hashCode()
	{
		return mToken.hashCode();
	}
}
