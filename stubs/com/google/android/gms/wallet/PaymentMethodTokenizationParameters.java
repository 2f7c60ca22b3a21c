// Stand-in for Play services' com.google.android.gms.wallet.PaymentMethodTokenizationParameters:
// how Android Pay is to tokenize the card. Android Pay is a billing service that is not rebuilt
// here, so nothing reads the parameters.
package com.google.android.gms.wallet;

public final class PaymentMethodTokenizationParameters {

    private PaymentMethodTokenizationParameters() {
    }

    /** newBuilder() */
    public static Builder a() {
        return new Builder();
    }

    public static final class Builder {

        /** setPaymentMethodTokenizationType(int) */
        public Builder a(int type) {
            return this;
        }

        /** addParameter(String, String) */
        public Builder a(String name, String value) {
            return this;
        }

        /** build() */
        public PaymentMethodTokenizationParameters a() {
            return new PaymentMethodTokenizationParameters();
        }
    }
}
