// Stand-in for Play Billing's Purchase: the order id, the state, the purchase token and the product id.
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

    public String getOrderId() {
        return orderId;
    }

    public int getPurchaseState() {
        return state;
    }

    public String getPurchaseToken() {
        return token;
    }

    public String getSku() {
        return productId;
    }

    /**
     * Only PURCHASED is defined here; the library also defines UNSPECIFIED_STATE as 0 and PENDING
     * as 2.
     */
    public @interface PurchaseState {
        int PURCHASED = 1;
    }

    /** The owned purchases that BillingClient.queryPurchases gives. */
    public static final class PurchasesResult {
        private final List<Purchase> purchases;

        PurchasesResult(List<Purchase> purchases) {
            this.purchases = purchases;
        }

        public List<Purchase> getPurchasesList() {
            return purchases;
        }
    }
}
