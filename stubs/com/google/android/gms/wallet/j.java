// Stand-in for Play services' PaymentMethodTokenizationParameters under its obfuscated name
// com.google.android.gms.wallet.j: how Android Pay is to tokenize the card. Android Pay is a
// billing service that is not rebuilt here, so nothing reads the parameters.
package com.google.android.gms.wallet;

public final class j {

    private j() {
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
        public j a() {
            return new j();
        }
    }
}
