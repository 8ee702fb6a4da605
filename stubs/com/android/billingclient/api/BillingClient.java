// Stand-in for Play Billing's BillingClient (the store is a service that is not rebuilt), with the
// members that PurchaseManager calls. It connects, gives details for the products asked
// for and answers unpaid: a billing flow ends cancelled unless a test's own call to
// setNextFlowPaid has set the next flow paid. Callbacks come on the main thread, as the real ones do.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BillingClient {

    private static boolean nextFlowPaid = false;
    private static int orders = 0;
    /** Purchases that are owned: bought and not consumed yet, by token. */
    private static final Map<String, Purchase> owned = new LinkedHashMap<>();
    /** Every token issued, with the product it was issued for. */
    private static final Map<String, String> issued = new HashMap<>();

    private final PurchasesUpdatedListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** For tests only: the next billing flow is paid. */
    public static synchronized void setNextFlowPaid(boolean paid) {
        nextFlowPaid = paid;
    }

    /** The product a purchase token was issued for, or null for a token never issued. */
    public static synchronized String issuedProduct(String token) {
        return issued.get(token);
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener stateListener) {
        mainHandler.post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, "")));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> details = new ArrayList<>();
        // Details are made for any id asked, known or not; the library's client leaves out
        // products the store does not have.
        for (String sku : params.skus) {
            details.add(new SkuDetails(sku));
        }
        mainHandler.post(() -> responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), details));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        Purchase purchase = null;
        synchronized (BillingClient.class) {
            if (nextFlowPaid) {
                nextFlowPaid = false;
                String token = UUID.randomUUID().toString();
                purchase = new Purchase("GPA.0000-" + (++orders), Purchase.PurchaseState.PURCHASED, token, params.skuDetails.getSku());
                owned.put(token, purchase);
                issued.put(token, purchase.getSku());
            }
        }
        if (purchase == null) {
            mainHandler.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "User canceled"), null));
        } else {
            List<Purchase> purchases = Collections.singletonList(purchase);
            mainHandler.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""), purchases));
        }
        return new BillingResult(BillingResponseCode.OK, "");
    }

    /** The owned purchases of a product type. */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        synchronized (BillingClient.class) {
            return new Purchase.PurchasesResult(new ArrayList<>(owned.values()));
        }
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        boolean consumed;
        synchronized (BillingClient.class) {
            consumed = owned.remove(params.token) != null;
        }
        BillingResult result = consumed ? new BillingResult(BillingResponseCode.OK, "") : new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned");
        mainHandler.post(() -> responseListener.onConsumeResponse(result, params.token));
    }

    /** The response codes of a BillingResult. */
    public @interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_NOT_OWNED = 8;
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        /** Enables pending purchases; this stand-in has none. */
        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Builds with no checks; the library's build throws IllegalArgumentException when
         * enablePendingPurchases was not called or no listener was set.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
