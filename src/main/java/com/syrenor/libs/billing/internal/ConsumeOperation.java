package com.syrenor.libs.billing.internal;

/**
 * The sku of a product to consume, as IBilling.consumeProduct takes it.
 */
public class ConsumeOperation {

    private final String sku;

    public ConsumeOperation(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
