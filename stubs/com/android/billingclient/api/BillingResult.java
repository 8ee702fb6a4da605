// Stand-in for Play Billing's BillingResult: b() is the response code (0 OK, 1 cancelled, 8 not
// owned) and a() the debug message.
package com.android.billingclient.api;

public final class BillingResult {
    private final int responseCode;
    private final String debugMessage;

    BillingResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    public String a() {
        return debugMessage;
    }

    public int b() {
        return responseCode;
    }
}
