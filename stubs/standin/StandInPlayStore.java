/*
 * Stand-in for the Play Store's billing service, which can't be had here: a local Binder that the
 * tests or the example bind in the host's place. It holds the product catalogue it is given and
 * the purchases it owns. It answers unpaid: its buy screen only ever comes back cancelled, and a
 * purchase is owned only when the caller's own addPurchase makes one, signed with the caller's
 * key; the store signs nothing.
 */
package standin;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StandInPlayStore extends IInAppBillingService.Stub {

    private static final int OK = 0;
    private static final int USER_CANCELED = 1;
    private static final int BILLING_UNAVAILABLE = 3;
    private static final int ITEM_NOT_OWNED = 8;

    /**
     * When set, isBillingSupported answers "billing unavailable".
     */
    public volatile boolean billingUnavailable;
    private final Context context;
    private final Map<String, JSONObject> products = new LinkedHashMap<>();
    /**
     * Purchase token -> {type, purchase JSON, signature}.
     */
    private final Map<String, String[]> owned = new LinkedHashMap<>();

    public StandInPlayStore(Context context) {
        this.context = context;
    }

    public synchronized void addProduct(String sku, String type, String title, String description, String price, long micros, String currency) throws JSONException {
        products.put(sku, new JSONObject().put("productId", sku).put("type", type).put("title", title)
                .put("description", description).put("price", price).put("price_amount_micros", micros)
                .put("price_currency_code", currency));
    }

    /**
     * A purchase the caller paid and signed itself; gives the result the buy screen would have
     * sent back for it.
     */
    public synchronized Intent addPurchase(String type, String json, String signature) throws JSONException {
        owned.put(new JSONObject(json).getString("purchaseToken"), new String[] {type, json, signature});
        return new Intent().putExtra("RESPONSE_CODE", OK).putExtra("INAPP_PURCHASE_DATA", json)
                .putExtra("INAPP_DATA_SIGNATURE", signature);
    }

    /**
     * The only answer of the buy screen: the user left without paying.
     */
    public static Intent buyAnswer() {
        return new Intent().putExtra("RESPONSE_CODE", USER_CANCELED);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return billingUnavailable ? BILLING_UNAVAILABLE : OK;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skus.getStringArrayList("ITEM_ID_LIST")) {
            JSONObject product = products.get(sku);
            if (product != null && type.equals(product.optString("type"))) {
                details.add(product.toString());
            }
        }
        Bundle answer = ok();
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        return getBuyIntentToReplaceSkus(apiVersion, packageName, null, sku, type, developerPayload);
    }

    /**
     * The buy screen's intent carries what was asked: "sku", "type" and, when replacing, "oldSkus".
     */
    @Override
    public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String sku, String type, String developerPayload) {
        Intent screen = new Intent("standin.BUY").putExtra("sku", sku).putExtra("type", type)
                .putStringArrayListExtra("oldSkus", oldSkus == null ? null : new ArrayList<>(oldSkus));
        Bundle answer = ok();
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return answer;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (String[] purchase : owned.values()) {
            if (purchase[0].equals(type)) {
                data.add(purchase[1]);
                signatures.add(purchase[2]);
            }
        }
        Bundle answer = ok();
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? OK : ITEM_NOT_OWNED;
    }

    private static Bundle ok() {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", OK);
        return answer;
    }
}
