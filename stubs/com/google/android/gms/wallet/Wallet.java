// Stand-in for Play services' com.google.android.gms.wallet.Wallet: Wallet.API with its
// WalletOptions, and Wallet.Payments. Android Pay is a billing service, so it is not ready to pay;
// only a test's own call to setReadyToPayForTests makes it ready.
package com.google.android.gms.wallet;

import android.content.Intent;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public final class Wallet {

    public static final Api<WalletOptions> API = new Api<>();

    private static boolean readyToPay;

    private Wallet() {
    }

    /** Only tests call this: it makes Android Pay answer ready (true) or not ready (false). */
    public static void setReadyToPayForTests(boolean ready) {
        readyToPay = ready;
    }

    public static final class Payments {

        private Payments() {
        }

        /** Answered at once. */
        public static boolean isReadyToPay(GoogleApiClient client) {
            return readyToPay;
        }

        /**
         * loadFullWallet(GoogleApiClient, FullWalletRequest, int): asks the wallet for the full
         * wallet with an activity result request; the wallet is not on this machine, so only a test
         * answers it (with EXTRA_FULL_WALLET).
         */
        public static void loadFullWallet(GoogleApiClient client, int requestCode) {
            client.activity.startActivityForResult(new Intent("com.google.android.gms.wallet.ACTION_LOAD_FULL_WALLET"), requestCode);
        }
    }

    public static final class WalletOptions {

        private WalletOptions() {
        }

        public static final class Builder {

            public WalletOptions build() {
                return new WalletOptions();
            }
        }
    }
}
