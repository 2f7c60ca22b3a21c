// Stand-in for Play services' com.google.android.gms.wallet.fragment.WalletFragmentInitParams
// (members obfuscated): the masked wallet request of the Android Pay button and the request code
// its answer comes back to the activity with.
package com.google.android.gms.wallet.fragment;

import com.google.android.gms.wallet.MaskedWalletRequest;

public final class WalletFragmentInitParams {
    final int maskedWalletRequestCode;

    private WalletFragmentInitParams(int maskedWalletRequestCode) {
        this.maskedWalletRequestCode = maskedWalletRequestCode;
    }

    /** newBuilder() */
    public static Builder a() {
        return new Builder();
    }

    public static final class Builder {
        private int maskedWalletRequestCode = -1;

        /** setMaskedWalletRequest(MaskedWalletRequest): the request goes to the wallet, which is not rebuilt. */
        public Builder a(MaskedWalletRequest request) {
            return this;
        }

        /** setMaskedWalletRequestCode(int) */
        public Builder a(int requestCode) {
            maskedWalletRequestCode = requestCode;
            return this;
        }

        /** build() */
        public WalletFragmentInitParams a() {
            return new WalletFragmentInitParams(maskedWalletRequestCode);
        }
    }
}
