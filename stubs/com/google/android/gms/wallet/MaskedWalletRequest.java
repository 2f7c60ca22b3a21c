// Stand-in for Play services' com.google.android.gms.wallet.MaskedWalletRequest (members
// obfuscated): what the Android Pay button asks the wallet for. Android Pay is a billing service
// that is not rebuilt here, so nothing reads the request.
package com.google.android.gms.wallet;

public final class MaskedWalletRequest {

    private MaskedWalletRequest() {
    }

    /** newBuilder() */
    public static Builder a() {
        return new Builder();
    }

    public static final class Builder {

        /** setPhoneNumberRequired(boolean) */
        public Builder b(boolean required) {
            return this;
        }

        /** setMerchantName(String) */
        public Builder c(String merchantName) {
            return this;
        }

        /** setShippingAddressRequired(boolean) */
        public Builder a(boolean required) {
            return this;
        }

        /** setCurrencyCode(String) */
        public Builder b(String currencyCode) {
            return this;
        }

        /** setEstimatedTotalPrice(String) */
        public Builder a(String estimatedTotalPrice) {
            return this;
        }

        /** setPaymentMethodTokenizationParameters(PaymentMethodTokenizationParameters) */
        public Builder a(PaymentMethodTokenizationParameters parameters) {
            return this;
        }

        /** setCart(Cart) */
        public Builder a(Cart cart) {
            return this;
        }

        /** build() */
        public MaskedWalletRequest a() {
            return new MaskedWalletRequest();
        }
    }
}
