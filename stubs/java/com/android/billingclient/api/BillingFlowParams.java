// Stand-in for the Play Billing Library's BillingFlowParams: the product to buy, its type and the request code the store screen answers under.
package com.android.billingclient.api;

public class BillingFlowParams {
    String sku;
    String type;
    int requestCode;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        public Builder setSku(String sku) {
            params.sku = sku;
            return this;
        }

        public Builder setType(String type) {
            params.type = type;
            return this;
        }

        /**
         * The library's BillingFlowParams has no request code.
         */
        public Builder setRequestCode(int requestCode) {
            params.requestCode = requestCode;
            return this;
        }

        public BillingFlowParams build() {
            return params;
        }
    }
}
