/*
 * Puts one billing provider behind a process-wide singleton. Builder, or the InternalBuilder
 * returned by init, gathers the provider choice, keys, products and options into
 * BillingManagerSettings. build() then wraps the registered listeners in a ListenersWrapper, puts
 * a BroadcastBillingListener into the settings and asks BillingManagerFactory for an IBilling.
 * Finally it constructs the BillingManager, whose constructor stores itself as the instance. Most
 * public methods forward to that IBilling and do nothing, or return an empty list or null, when it
 * is null. A paying-user flag is kept in memory and in private shared preferences, and it is added
 * to every analytics header.
 */
package com.syrenor.libs.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.syrenor.libs.analytics.AnalyticsHeaderModifier;
import com.syrenor.libs.analytics.AnalyticsManager;
import com.syrenor.libs.billing.google.ApolloReceiptVerifierServer;
import com.syrenor.libs.billing.google.GoogleBillingV3;
import com.syrenor.libs.billing.google.ReceiptVerifierServer;
import com.syrenor.libs.billing.internal.ConsumeOperation;
import com.syrenor.libs.billing.utils.BroadcastBillingListener;
import com.syrenor.libs.core.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BillingManager {

    /**
     * Shared preferences file and key under which the paying-user flag persists across launches.
     */
    static final String PREFS_NAME = "bm";
    static final String PREF_PAYING_USER = "pu";
    /**
     * Overwritten by every constructor call, so the last manager built is the one getInstance
     * returns.
     */
    private static BillingManager instance;
    /**
     * May be null; every forwarding method checks it before use.
     */
    private final IBilling billing;
    private final SharedPreferences sharedPrefs;
    /**
     * The same wrapper object that build() also hands to the BroadcastBillingListener, so adding
     * or removing listeners here changes the set that listener was given.
     */
    private ListenersWrapper listenersWrapper;
    private boolean payingUser;

    private BillingManager(Context context, IBilling billingManager, @Nullable Boolean payingUser, @NonNull ListenersWrapper listenersWrapper) {
        billing = billingManager;
        sharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.listenersWrapper = listenersWrapper;
        // Null means the builder never called withPayingUser, so the persisted value is loaded and
        // defaults to false; an explicit value is kept and also written back to preferences.
        if (payingUser == null) {
            this.payingUser = sharedPrefs.getBoolean(PREF_PAYING_USER, false);
        } else {
            setPayingUser(payingUser);
        }

        // Published only after every field is set.
        instance = this;
    }

    /**
     * Adds a BillingListener that will be used for all methods
     *
     * @param listener - the BillingListener to add
     */
    public void addListener(BillingListener listener) {
        // The wrapper logs and ignores null; it holds a set, so adding a listener that is already
        // present has no effect.
        listenersWrapper.add(listener);
    }

    /**
     * Removes the BillingListener from the listeners list
     *
     * @param listener - the BillingListener to remove
     * @return true if the listener was removed
     */
    public boolean removeListener(BillingListener listener) {
        // False for null or for a listener that was never added.
        return listenersWrapper.remove(listener);
    }


    public boolean checkIfBillingIsAvailable() {
        // Also false when no provider object was created.
        return billing != null && billing.checkIfBillingIsAvailable();
    }

    public void requestPurchase(String sku, Activity activity) {
        if (billing != null) {
            billing.requestPurchase(sku, activity);
        }
    }

    public void requestPurchase(String sku, Activity activity, String developerPayload, Map<String, String> eventParams) {
        if (billing != null) {
            billing.requestPurchase(sku, activity, developerPayload, eventParams);
        }
    }

    public void consumeProduct(String sku) {
        if (billing != null) {
            // Wraps the sku in the ConsumeOperation form that IBilling.consumeProduct takes.
            ConsumeOperation consumeOperation = new ConsumeOperation(sku);
            billing.consumeProduct(consumeOperation);
        }
    }

    public void requestSubscription(String sku, Activity activity) {
        if (billing != null) {
            billing.requestSubscription(sku, activity);
        }
    }

    /**
     * oldSkus is passed through unchanged; the four-argument overload below passes null.
     */
    public void requestSubscription(String sku, Activity activity, String developerPayload,
                                    Map<String, String> eventParams, String[] oldSkus) {
        if (billing != null) {
            billing.requestSubscription(sku, activity, developerPayload, eventParams, oldSkus);
        }
    }

    public void requestSubscription(String sku, Activity activity, String developerPayload,
                                    Map<String, String> eventParams) {
        requestSubscription(sku, activity, developerPayload, eventParams, null);
    }

    public void resetSubscriptionExpirations() {
        Logger.log(this, "Checking null");
        if (billing != null) {
            Logger.log(this, "Calling reset subscription NOT NULL");
            billing.resetSubscriptionExpirations();
        }
    }

    public void updateProductsList() {
        if (billing != null) {
            billing.updateProductsList();
        }
    }

    public void updatePurchasesList() {
        if (billing != null) {
            billing.updatePurchasesList();
        }
    }

    /**
     * With no provider, returns a new empty list rather than null, so callers can iterate without
     * a null check; getPurchases does the same.
     */
    public List<ProductInfo> getProductsList() {
        if (billing != null) {
            return billing.getProductsList();
        }
        return new ArrayList<>();
    }

    public List<PurchaseInfo> getPurchases() {
        if (billing != null) {
            return billing.getPurchases();
        }
        return new ArrayList<>();
    }

    /**
     * Unlike the list getters, this returns null when there is no provider, as getPurchase does.
     */
    public ProductInfo getProduct(String sku) {
        if (billing != null) {
            return billing.getProduct(sku);
        }
        return null;
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (billing != null) {
            billing.handleActivityResult(requestCode, resultCode, data);
        }
    }

    public void onDestroy() {
        if (billing != null) {
            // Any exception from the provider's teardown is swallowed, so shutting down never
            // throws to the caller.
            try {
                billing.onDestroy();
            } catch (Exception e) {
                //onDestroy should be safe
            }
        }
    }

    public PurchaseInfo getPurchase(String sku) {
        if (billing != null) {
            return billing.getPurchase(sku);
        }
        return null;
    }

    /**
     * Use this method if you want to provide custom data
     * for Google's billing calls.
     * This method only works with Google.
     */
    public void setPayloadBuilder(PayloadBuilder builder) {
        // For any provider object that is not GoogleBillingV3, including a null one,
        // UnsupportedOperationException is thrown.
        if (billing instanceof GoogleBillingV3) {
            ((GoogleBillingV3) billing).setPayloadBuilder(builder);
        } else {
            throw new UnsupportedOperationException("The custom payload feature only works with " +
                    "Google");
        }
    }

    /**
     * Use this method if you want to provide a custom player id
     * for Google's billing calls.
     * This method only works with Google.
     */
    public void setCustomPlayerIdProvider(CustomPlayerIdProvider provider) {
        if (billing instanceof GoogleBillingV3) {
            ((GoogleBillingV3) billing).setCustomPlayerIdProvider(provider);
        } else {
            throw new UnsupportedOperationException("The custom player id feature only works " +
                    "with Google");
        }
    }

    public boolean isPayingUser() {
        return payingUser;
    }

    public void setPayingUser(boolean payingUser) {
        this.payingUser = payingUser;
        // The in-memory flag changes at once and apply() writes to disk asynchronously, so
        // isPayingUser and the analytics header see the new value immediately.
        sharedPrefs.edit()
                .putBoolean(PREF_PAYING_USER, payingUser)
                .apply();
    }

    public static synchronized Builder init(Context context) {
        // A repeated call is only logged; once built, the new builder's manager replaces the
        // existing instance.
        if (instance != null) {
            Logger.log(null, "BillingManager.init is being called more than once.");
        }

        // An InternalBuilder typed as Builder, so callers must cast it to reach
        // withReceiptVerifierServer.
        return new InternalBuilder(context);
    }

    /**
     * Get the instance of the BillingManager. You must init it first or it will throw an
     * IllegalStateException.
     */
    public static BillingManager getInstance() {
        // Throws until a builder has completed build(), since only the constructor sets instance.
        if (instance != null) {
            return instance;
        } else {
            throw new IllegalStateException("You must init the support manager module before " +
                    "calling this method. Start by calling BillingManager.init(context).");
        }
    }

    /**
     * Calling withReceiptVerifierServer before withGoogle or withCafeBazaar stops those methods
     * from storing ApolloReceiptVerifierServer as the default.
     */
    public static class InternalBuilder extends Builder {

        public InternalBuilder(Context context) {
            super(context);
        }

        public InternalBuilder withReceiptVerifierServer(ReceiptVerifierServer receiptVerifierServer) {
            this.billingManagerSettings.putProperty("receiptVerifier", receiptVerifierServer);
            return this;
        }
    }

    public static class Builder {

        private final Context context;
        /**
         * Package-private so InternalBuilder can add properties; it starts with no provider type
         * selected.
         */
        BillingManagerSettings billingManagerSettings;
        private ListenersWrapper listenersWrapper;
        /**
         * Boxed so that null can mean not set, which makes the constructor read the persisted flag
         * instead.
         */
        private Boolean payingUser;
        private PayloadBuilder payloadBuilder;
        private AnalyticsManager analyticsManager;

        public Builder(Context context) {
            if (context == null) {
                throw new IllegalArgumentException("Context cannot be null");
            }

            this.context = context;
            this.billingManagerSettings = new BillingManagerSettings(null, context);
        }

        /**
         * Required: build() throws without it, because the paying-user header modifier is
         * registered on this manager.
         */
        public Builder withAnalytics(AnalyticsManager analyticsManager) {
            this.analyticsManager = analyticsManager;
            BillingAnalytics analytics = new BillingAnalytics(analyticsManager);
            this.billingManagerSettings.setBillingAnalytics(analytics);
            return this;
        }

        /**
         * Null is ignored and the wrapper is created lazily, so build() throws if no non-null
         * listener was ever given.
         */
        public Builder withListener(BillingListener listener) {
            if (listener != null) {
                if (listenersWrapper == null) {
                    listenersWrapper = new ListenersWrapper();
                }

                listenersWrapper.add(listener);
            }

            return this;
        }

        public Builder withProducts(List<String> skus) {
            billingManagerSettings.putProperty("productsKey", skus);
            return this;
        }

        public Builder withGoogle(String base64EncodedPublicKey, List<String> skuWhiteList) {
            // Only one provider can be chosen per builder; a second provider call throws
            // IllegalStateException.
            checkManagerAlreadySelected();

            this.billingManagerSettings.selectGoogle();
            this.billingManagerSettings.putProperty("publicKey", base64EncodedPublicKey);
            this.billingManagerSettings.putProperty("skuWhiteList", skuWhiteList);

            // A default verifier is stored only when none was stored yet.
            if (billingManagerSettings.getProperty("receiptVerifier") == null) {
                billingManagerSettings.putProperty("receiptVerifier", new ApolloReceiptVerifierServer());
            }

            return this;
        }

        /**
         * Stores the same properties as withGoogle, under the Cafe Bazaar type.
         */
        public Builder withCafeBazaar(String base64EncodedPublicKey, List<String> skuWhiteList) {
            checkManagerAlreadySelected();

            this.billingManagerSettings.selectCafeBazaar();
            this.billingManagerSettings.putProperty("publicKey", base64EncodedPublicKey);
            this.billingManagerSettings.putProperty("skuWhiteList", skuWhiteList);

            if (billingManagerSettings.getProperty("receiptVerifier") == null) {
                billingManagerSettings.putProperty("receiptVerifier", new ApolloReceiptVerifierServer());
            }

            return this;
        }

        /**
         * Records only the provider type, with no key or sku list.
         */
        public Builder withAmazon() {
            checkManagerAlreadySelected();

            this.billingManagerSettings.selectAmazon();
            return this;
        }

        private void checkManagerAlreadySelected() {
            // A non-null type means some provider was already selected.
            if (this.billingManagerSettings.getType() != null) {
                throw new IllegalStateException("Cannot use multiple billing providers");
            }
        }

        public Builder withPayingUser(boolean payingUser) {
            this.payingUser = payingUser;
            return this;
        }

        public Builder withDebug(boolean debug) {
            billingManagerSettings.setDebug(debug);
            return this;
        }

        /**
         * Kept on the builder rather than in the settings; build() applies it only for the Google
         * type.
         */
        public Builder withPayloadBuilder(PayloadBuilder payloadBuilder) {
            this.payloadBuilder = payloadBuilder;
            return this;
        }

        public Builder withCustomPlayerId(CustomPlayerIdProvider customPlayerIdProvider) {
            this.billingManagerSettings.putProperty("customPlayerIdProvider", customPlayerIdProvider);
            return this;
        }

        public BillingManager build() {
            // Listeners and analytics are both mandatory; either one missing throws before any
            // provider object is created.
            if (listenersWrapper == null) {
                throw new IllegalStateException("BillingListener required. Please call " +
                        "withListener().");
            }

            if (analyticsManager == null) {
                throw new IllegalStateException("AnalyticsManager required. Please call " +
                        "withAnalytics().");
            }

            if (billingManagerSettings.getType() == null) {
                throw new IllegalStateException("No billing provider specified. You need to " +
                        "call either" +
                        " withGoogle() or withAmazon().");
            }

            // The broadcast listener is put into the settings before the factory reads them to
            // create the IBilling.
            BroadcastBillingListener broadcastBillingListener = new BroadcastBillingListener(context, listenersWrapper);
            billingManagerSettings.setBillingListener(broadcastBillingListener);
            IBilling billingManager = BillingManagerFactory.createBillingManager(billingManagerSettings);
            // payingUser may still be null here, in which case the constructor loads the persisted
            // value.
            final BillingManager returnBillingManager = new BillingManager(context, billingManager, payingUser, listenersWrapper);
            // For other provider types setPayloadBuilder would throw
            // UnsupportedOperationException, so the payload builder is applied only for Google and
            // otherwise dropped.
            if (payloadBuilder != null && billingManagerSettings.getType().equals(BillingManagerFactory.BillingManagerType.GOOGLE)) {
                returnBillingManager.setPayloadBuilder(payloadBuilder);
            }

            // The flag is read on every header edit, so later setPayingUser calls show up in later
            // headers; e.g. after setPayingUser(true) the header gets is_paying_user = "true".
            analyticsManager.addHeaderModifier(new AnalyticsHeaderModifier() {
                @Override
                public void editHeader(Map<String, String> header) {
                    header.put("is_paying_user", String.valueOf(returnBillingManager.isPayingUser()));
                }
            });

            // Linked only now, because the manager itself is built from an IBilling whose settings
            // already hold this listener.
            broadcastBillingListener.setBillingManager(returnBillingManager);
            return returnBillingManager;
        }

        /**
         * Selects Xiaomi as the billing provider.
         *
         * @param appId          the app id used with Xiaomi billing
         * @param publicKey      the public key used with Xiaomi billing
         * @param consumables    consumable products
         * @param nonConsumables non-consumable products
         */
        public Builder withXiaomi(String appId, String publicKey, List<ProductInfo> consumables, List<ProductInfo> nonConsumables) {
            checkManagerAlreadySelected();

            // Xiaomi stores its own product lists instead of a sku white list and gets no default
            // receipt verifier.
            this.billingManagerSettings.selectXiaomi();
            this.billingManagerSettings.putProperty("appId", appId);
            this.billingManagerSettings.putProperty("publicKey", publicKey);
            this.billingManagerSettings.putProperty("xiaomiConsumables", consumables);
            this.billingManagerSettings.putProperty("xiaomiNonConsumables", nonConsumables);

            return this;
        }
    }

    /**
     * Fans each BillingListener callback out to every registered listener, in HashSet iteration
     * order, which is unspecified.
     */
    private static class ListenersWrapper implements BillingListener {

        private final Set<BillingListener> listeners = new HashSet<>();

        private void add(BillingListener listener) {
            if (listener == null) {
                Logger.log(this, "Tried to add a null listener");
                return;
            }

            listeners.add(listener);
        }

        private boolean remove(BillingListener listener) {
            // The contains check lets the caller learn whether anything was actually removed.
            if (listener != null && listeners.contains(listener)) {
                listeners.remove(listener);
                return true;
            }

            return false;
        }

        @Override
        public void onProductsUpdateFinished(boolean success) {
            // Every callback below uses this same loop; a listener that throws stops delivery to
            // the listeners after it.
            for (BillingListener listener : listeners) {
                listener.onProductsUpdateFinished(success);
            }
        }

        @Override
        public void onPurchasesUpdateFinished(boolean success) {
            for (BillingListener listener : listeners) {
                listener.onPurchasesUpdateFinished(success);
            }
        }

        @Override
        public void onBillingStarted(boolean success) {
            for (BillingListener listener : listeners) {
                listener.onBillingStarted(success);
            }
        }

        @Override
        public void onPurchaseFinished(PurchaseInfo purchaseInfo, PurchaseResult result) {
            for (BillingListener listener : listeners) {
                listener.onPurchaseFinished(purchaseInfo, result);
            }
        }

        @Override
        public void onConsumeFinished(ConsumeInfo consumeInfo, boolean result) {
            for (BillingListener listener : listeners) {
                listener.onConsumeFinished(consumeInfo, result);
            }
        }

        @Override
        public void onCancelProduct(String sku) {
            for (BillingListener listener : listeners) {
                listener.onCancelProduct(sku);
            }
        }

        @Override
        public void onRefundProduct(String sku) {
            for (BillingListener listener : listeners) {
                listener.onRefundProduct(sku);
            }
        }

        @Override
        public void onException(Exception exception) {
            for (BillingListener listener : listeners) {
                listener.onException(exception);
            }
        }

        @Override
        public void onSubscriptionExpirationUpdated(PurchaseInfo purchaseInfo) {
            for (BillingListener listener : listeners) {
                listener.onSubscriptionExpirationUpdated(purchaseInfo);
            }
        }
    }
}
