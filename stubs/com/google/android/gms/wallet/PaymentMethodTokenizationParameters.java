// Stand-in for Play services' com.google.android.gms.wallet.PaymentMethodTokenizationParameters:
// how Android Pay is to tokenize the card. Android Pay is a billing service that is not rebuilt
// here, so nothing reads the parameters.
package com.google.android.gms.wallet;

public final class PaymentMethodTokenizationParameters {

    private PaymentMethodTokenizationParameters() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Setters ignore their arguments, unlike the Play services builder.
     */
    public static final class Builder {

        public Builder setPaymentMethodTokenizationType(int type) {
            return this;
        }

        public Builder addParameter(String name, String value) {
            return this;
        }

        public PaymentMethodTokenizationParameters build() {
            return new PaymentMethodTokenizationParameters();
        }
    }
}
