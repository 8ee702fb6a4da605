// Stand-in for Play Billing's ConsumeParams: the purchase token to consume.
package com.android.billingclient.api;

public final class ConsumeParams {
    final String token;

    private ConsumeParams(String token) {
        this.token = token;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private String token;

        public Builder setPurchaseToken(String purchaseToken) {
            this.token = purchaseToken;
            return this;
        }

        /**
         * Builds without a token; the library's builder throws instead.
         */
        public ConsumeParams build() {
            return new ConsumeParams(token);
        }
    }
}
