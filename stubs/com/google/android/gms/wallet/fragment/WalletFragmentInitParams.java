// Stand-in for Play services' com.google.android.gms.wallet.fragment.WalletFragmentInitParams: the
// masked wallet request of the Android Pay button and the request code its answer comes back to
// the activity with.
package com.google.android.gms.wallet.fragment;

import com.google.android.gms.wallet.MaskedWalletRequest;

public final class WalletFragmentInitParams {
    final int maskedWalletRequestCode;

    private WalletFragmentInitParams(int maskedWalletRequestCode) {
        this.maskedWalletRequestCode = maskedWalletRequestCode;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private int maskedWalletRequestCode = -1;

        /** The request goes to the wallet, which is not rebuilt. */
        public Builder setMaskedWalletRequest(MaskedWalletRequest request) {
            return this;
        }

        public Builder setMaskedWalletRequestCode(int requestCode) {
            maskedWalletRequestCode = requestCode;
            return this;
        }

        public WalletFragmentInitParams build() {
            return new WalletFragmentInitParams(maskedWalletRequestCode);
        }
    }
}
