/*
 * Outcome given to onPurchaseFinished; results other than SUCCESS may carry null purchase info.
 */
package com.syrenor.libs.billing;

public enum PurchaseResult {
    SUCCESS,
    CANCELED,
    INVALID,
    ERROR
}
