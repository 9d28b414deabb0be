/*
 * Holds one catalogue entry with every field fixed at construction; GoogleBillingV3 builds it from
 * each sku's details JSON and hands it out through getProductsList and getProduct.
 */
package com.syrenor.libs.billing;

/**
 * One product of the store's catalogue, as the store describes it.
 */
public class ProductInfo {

    private final String sku;
    private final String title;
    private final String description;
    private final String price;
    /**
     * Price in millionths of the currency unit: 4990000 is 4.99 USD; 0 when the store's details
     * leave it out.
     */
    private final long priceAmountMicros;
    private final String currencyCode;

    public ProductInfo(String sku, String title, String description, String price, long priceAmountMicros, String currencyCode) {
        this.sku = sku;
        this.title = title;
        this.description = description;
        this.price = price;
        this.priceAmountMicros = priceAmountMicros;
        this.currencyCode = currencyCode;
    }

    public String getSku() {
        return sku;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getPrice() {
        return price;
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }
}
