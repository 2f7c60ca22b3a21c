// Stand-in for Play services' com.google.android.gms.wallet.MaskedWalletRequest: what the Android
// Pay button asks the wallet for. Android Pay is a billing service that is not rebuilt here, so
// nothing reads the request.
package com.google.android.gms.wallet;

public final class MaskedWalletRequest {

    private MaskedWalletRequest() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Setters ignore their arguments; the Play services builder stores them in the request.
     */
    public static final class Builder {

        public Builder setPhoneNumberRequired(boolean required) {
            return this;
        }

        public Builder setMerchantName(String merchantName) {
            return this;
        }

        public Builder setShippingAddressRequired(boolean required) {
            return this;
        }

        public Builder setCurrencyCode(String currencyCode) {
            return this;
        }

        public Builder setEstimatedTotalPrice(String estimatedTotalPrice) {
            return this;
        }

        public Builder setPaymentMethodTokenizationParameters(PaymentMethodTokenizationParameters parameters) {
            return this;
        }

        public Builder setCart(Cart cart) {
            return this;
        }

        public MaskedWalletRequest build() {
            return new MaskedWalletRequest();
        }
    }
}
