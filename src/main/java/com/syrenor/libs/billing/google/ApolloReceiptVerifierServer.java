/*
 * Asks the receipt validation server about one purchase: POSTs the request JSON and reads the
 * reply. HTTP 200 with {"status":"valid", "signature", "timestamp", "expires"} is SUCCESS, 200 with
 * {"status":"invalid"} is FAILURE, anything else (other statuses, no connection) is KEEP_TRYING.
 */
package com.syrenor.libs.billing.google;

import com.syrenor.libs.secnet.client.HttpRequest;
import com.syrenor.libs.secnet.client.HttpResponse;

import org.json.JSONObject;

public class ApolloReceiptVerifierServer implements ReceiptVerifierServer
{
	@Override
	public Result verify(String serverAddress, JSONObject obj) throws Exception
	{
		// The client makes no use of a context.
		HttpResponse response = HttpRequest.create(null).withUrl(serverAddress)
				.withContentType("application/json").withBody(obj).post();
		Result result = new Result();
		result.code = ResultCode.KEEP_TRYING;

		if(response.getStatusCode() == 200)
		{
			JSONObject reply = new JSONObject(response.getBody());
			String status = reply.optString("status");

			if("valid".equals(status))
			{
				result.code = ResultCode.SUCCESS;
				result.signature = reply.optString("signature");
				result.timestamp = reply.optString("timestamp");
				result.subscriptionExpireTimestampSec = reply.optLong("expires");
			}
			else if("invalid".equals(status))
			{
				result.code = ResultCode.FAILURE;
			}
		}

		return result;
	}
}
