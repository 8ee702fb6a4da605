// Stand-in for Play Billing's Purchase: a() the order id, c() the state (1 purchased), d() the
// purchase token, f() the product id.
package com.android.billingclient.api;

import java.util.List;

public final class Purchase {
    private final String orderId;
    private final int state;
    private final String token;
    private final String productId;

    Purchase(String orderId, int state, String token, String productId) {
        this.orderId = orderId;
        this.state = state;
        this.token = token;
        this.productId = productId;
    }

    public String a() {
        return orderId;
    }

    public int c() {
        return state;
    }

    public String d() {
        return token;
    }

    public String f() {
        return productId;
    }

    /** The owned purchases that BillingClient.a(type) gives; a() is the list. */
    public static final class PurchasesResult {
        private final List<Purchase> purchases;

        PurchasesResult(List<Purchase> purchases) {
            this.purchases = purchases;
        }

        public List<Purchase> a() {
            return purchases;
        }
    }
}
