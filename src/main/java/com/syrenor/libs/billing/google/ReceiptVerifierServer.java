/*
 * Contract for the per-server network call made by ReceiptVerifier, and the result whose code
 * decides whether a round ends or retries.
 */
package com.syrenor.libs.billing.google;

import androidx.annotation.WorkerThread;

import org.json.JSONObject;

public interface ReceiptVerifierServer
{
	enum ResultCode
	{
		SUCCESS,
		KEEP_TRYING,
		FAILURE
	}

	@WorkerThread
	Result verify(String serverAddress, JSONObject obj) throws Exception;

	class Result
	{
		public ResultCode code;
		public String signature;
		public String timestamp;
		public long subscriptionExpireTimestampSec;
	}
}
