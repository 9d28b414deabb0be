package com.syrenor.libs.billing;

/**
 * The sku and purchase token of a consumed product.
 */
public class ConsumeInfo {

    private final String sku;
    private final String token;

    public ConsumeInfo(String sku, String token) {
        this.sku = sku;
        this.token = token;
    }

    public String getSku() {
        return sku;
    }

    public String getToken() {
        return token;
    }
}
