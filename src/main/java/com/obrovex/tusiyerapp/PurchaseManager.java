/*
 * Sells in-app products through the Play Billing library and reports each step to Dart on one
 * event channel. The constructor connects the billing client; on an OK setup it loads details for
 * four fixed product ids and re-verifies purchases already owned. launchPurchase finds the chosen
 * SKU in productDetails, querying once if it is absent, and opens the billing flow, whose outcome
 * arrives in onPurchasesUpdated. Each purchase is POSTed with a bearer token to verifyUrl, and
 * only a "success" status leads to consuming it. The sink sends 0 when a new purchase arrives, 1
 * when consumption succeeds and 2 on a cancel or failure.
 */
package com.obrovex.tusiyerapp;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseManager implements PurchasesUpdatedListener {

    /**
     * Set while Dart listens on the payment stream, null otherwise.
     */
    EventChannel.EventSink odemeSink;
    private String odemeChannel = "com.obrovex.obrovex/odemestream";
    private Activity activity;

    /**
     * SKUs sent in the details query; filled by queryProducts.
     */
    List<String> productIds = new ArrayList<>();
    /**
     * Replaced as a whole by each successful query, and searched by launchPurchase.
     */
    List<SkuDetails> productDetails = new ArrayList<SkuDetails>();
    /**
     * Order ids already handled by this instance, so a purchase delivered again is not re-reported
     * or re-verified; held in memory only.
     */
    List<String> orderIds = new ArrayList<>();
    SharedPreferences prefs;

    private BillingClient billingClient;
    /**
     * Loaded from the "yetkilendirmetokeni" preference, empty if none is saved, and sent as the
     * bearer token when verifying.
     */
    String authToken;
    String verifyUrl = "https://payments.example/api/odeme/dogrula/";

    PurchaseManager(Activity hostActivity, FlutterEngine flutterEngine) {
        activity = hostActivity;
        setupOdemeStream(flutterEngine);
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        authToken = prefs.getString("yetkilendirmetokeni", "");

        BillingClient.Builder billingClientBuilder  = BillingClient.newBuilder(activity);
        // The Billing library requires pending purchases to be enabled before build.
        billingClientBuilder.enablePendingPurchases();
        // Purchase results from the billing flow come back to onPurchasesUpdated on this object.
        billingClientBuilder.setListener(this);
        billingClient = billingClientBuilder.build();

        Log.e("hhhhhhhh2222222", "hhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhh");
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.e("hhhhhhhh5555", "RECODE: " +  billingResult.getDebugMessage() + "  ---  " + billingResult.getResponseCode());
                // Products are queried and old purchases restored only when the connection is OK.
                // Otherwise productDetails stays empty until launchPurchase triggers its own
                // query.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.e("hhhhhhhh3333333", "hhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhh");
                    // With null arguments this only refreshes productDetails and launches nothing.
                    queryProducts(null, null);
                    restorePurchases();
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                Log.e("hhhhhhh4444444", "hhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhh");

            }
        });
    }

    private void setupOdemeStream(FlutterEngine flutterEngine) {
        EventChannel odemeStream = new EventChannel(flutterEngine.getDartExecutor(), odemeChannel);

        odemeStream.setStreamHandler(new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object arguments, EventChannel.EventSink events) {
                io.flutter.Log.d("ODEME STREEEEM", "");
                odemeSink = events;
            }

            @Override
            public void onCancel(Object arguments) {
                io.flutter.Log.d("event on cancel geldi", "");
                odemeSink = null;
            }
        });
    }

    void restorePurchases(){
        // Reads the client's current list of owned one-time products, so items verified but never
        // consumed are sent again here on each OK setup.
        for (Purchase p : billingClient.queryPurchases("inapp").getPurchasesList()) {
            // Only purchased entries are sent for verification.
            if(p.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                Log.e("onceden alinmis:", "" + p.getSku());
                verifyPurchase(p);
            }
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        Log.e("A","uptadateeeeeeeeeeeeeeeeeee");
        // Only an OK result with a non-null list is processed; any other code sends 2.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for(Purchase p : purchases) {
                if(!orderIds.contains(p.getOrderId())) {
                    orderIds.add(p.getOrderId());
                    // 0 is sent before verification; 1 or 2 follows later from consumePurchase if
                    // the server approves.
                    odemeSink.success(0);
                    Log.e("aaaaa","PURCHASE GELDDİİ");
                    verifyPurchase(p);
                }
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            // Cancellation and every other failure both send 2; only the log line differs.
            odemeSink.success(2);
            Log.e("aaaaa","PURCHASE İPtallll");
        } else {
            odemeSink.success(2);
            Log.e("aaaaa","PURCHASE ELSE "+ billingResult.getResponseCode() + " -- " + billingResult.getDebugMessage() );
        }
    }

    /**
     * Consuming a one-time product lets the same SKU be bought again.
     */
    void consumePurchase(Purchase purchase){
        ConsumeParams.Builder consumeParams = ConsumeParams.newBuilder();
        // Consuming uses the purchase token, the same value sent to the server as "token".
        consumeParams.setPurchaseToken(purchase.getPurchaseToken());

        billingClient.consumeAsync(consumeParams.build(), new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String outToken) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // Handle the success of the consume operation.
                    Log.e("consumee","Elhamdüllilah");
                    odemeSink.success(1);
                }else{
                    odemeSink.success(2);
                    Log.e("consumee","hataa "+ billingResult.getDebugMessage() + " -- " + billingResult.getResponseCode());
                }
            } });
    }

    void queryProducts(String planSKU, MethodChannel.Result result){
        SkuDetailsParams.Builder params =
        SkuDetailsParams.newBuilder();

        productIds.add("obrovex_premium_01_ay");
        productIds.add("obrovex_premium_03_ay");
        productIds.add("obrovex_premium_06_ay");
        productIds.add("obrovex_premium_12_ay");

        // "inapp" restricts the query to one-time products, matching queryPurchases and the
        // billing flow.
        params.setSkusList(productIds);
        params.setType("inapp");

        billingClient.querySkuDetailsAsync(params.build(),
                (billingResult, skuDetailsList) -> {
                    // Process the result.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                        productDetails = skuDetailsList;
                        if(planSKU != null)
                            launchPurchase(planSKU, authToken, result, false);
                    }
                });
    }

    void launchPurchase(String planSKU, String token, MethodChannel.Result result, boolean first){
        // The token is saved before the lookup, so restorePurchases after a restart can still send
        // it.
        authToken = token;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("yetkilendirmetokeni", authToken);
        editor.apply();

        SkuDetails plan = null;

        // There is no break, so the last entry whose SKU matches planSKU wins.
        for (SkuDetails prod: productDetails) {
            if(prod.getSku().equals(planSKU))
                plan = prod;
        }

        if(plan == null){
            Log.e("SKUUUU", "SKU Nulunamadı: " + planSKU);
            // Product list not loaded yet: query it once and retry
            if(first) {
                queryProducts(planSKU, result);
            }
            return;
        }

        BillingFlowParams.Builder params =
                BillingFlowParams.newBuilder();

        params.setSkuDetails(plan);

        // The result of the flow is not returned here; it arrives in onPurchasesUpdated.
        billingClient.launchBillingFlow(activity, params.build());
    }

    void verifyPurchase(Purchase p) {
        try{
            // A new Volley queue is created for each verification.
            RequestQueue queue = Volley.newRequestQueue(activity);

            // The request body carries the purchase's SKU as "productId" and its purchase token
            // as "token".
            String body = new JSONObject().put("productId", p.getSku()).put("token", p.getPurchaseToken()).toString();

            JsonObjectRequest postRequest = new JsonObjectRequest(
                    Request.Method.POST,
                        verifyUrl,
                    new JSONObject(body),
                    response -> {
                        Log.e("Sonuccc: ", response.toString());
                        try {
                            // Any other status leaves the purchase unconsumed, and a missing
                            // "status" field throws JSONException, which is caught below.
                            if(response.getString("status").equals("success")){
                                consumePurchase(p);
                            }
                        } catch (JSONException err) {
                            err.printStackTrace();
                        }
                    },
                error -> Log.e("hattttttttt", error.toString())
            ) {
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("Content-Type", "application/json; charset=UTF-8");
                    params.put("Authorization", "Bearer " + authToken);

                    return params;
                }

                @Override
                public RetryPolicy getRetryPolicy() {
                    return new RetryPolicy() {
                        @Override
                        public int getCurrentTimeout() {
                            // Volley timeouts are in milliseconds, so 350000 allows 350 seconds
                            // per attempt.
                            return 350000;
                        }

                        @Override
                        public int getCurrentRetryCount() {
                            return 2;
                        }

                        @Override
                        public void retry(VolleyError error) {
                        }
                    };
                }
            };


            queue.add(postRequest);

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("hatatata", e.toString());
        }
    }
}
