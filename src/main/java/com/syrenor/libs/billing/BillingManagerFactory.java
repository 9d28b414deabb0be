/*
 * Makes the IBilling for the provider chosen in the settings. Only Google has a backend in this
 * code; the other providers give null, which BillingManager is written to handle.
 */
package com.syrenor.libs.billing;

import com.syrenor.libs.billing.google.GoogleBillingV3;
import com.syrenor.libs.core.Logger;

public final class BillingManagerFactory {

    public enum BillingManagerType {
        GOOGLE,
        CAFE_BAZAAR,
        AMAZON,
        XIAOMI
    }

    private BillingManagerFactory() {

    }

    public static IBilling createBillingManager(BillingManagerSettings settings) {
        if (settings.getType() == BillingManagerType.GOOGLE) {
            return new GoogleBillingV3(settings);
        }

        Logger.warn(BillingManagerFactory.class, "Billing provider %s is not available", settings.getType());
        return null;
    }
}
