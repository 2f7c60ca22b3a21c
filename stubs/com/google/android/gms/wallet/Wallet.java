// Stand-in for Play services' com.google.android.gms.wallet.Wallet: the field a is Wallet.API,
// a_2 is WalletOptions with its Builder a_3. Android Pay is a billing service, so it is not ready
// to pay; only a test's own call to setReadyToPayForTests makes it ready.
package com.google.android.gms.wallet;

import android.content.Intent;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public final class Wallet {

    /** Wallet.API */
    public static final Api<a_2> a = new Api<>();

    private static boolean readyToPay;

    private Wallet() {
    }

    /** Only tests call this: it makes Android Pay answer ready (true) or not ready (false). */
    public static void setReadyToPayForTests(boolean ready) {
        readyToPay = ready;
    }

    /** Wallet.Payments.isReadyToPay(GoogleApiClient), answered at once. */
    public static boolean isReadyToPay(GoogleApiClient client) {
        return readyToPay;
    }

    /**
     * Wallet.Payments.loadFullWallet(GoogleApiClient, FullWalletRequest, int): asks the wallet for
     * the full wallet with an activity result request; the wallet is not on this machine, so only a
     * test answers it (with EXTRA_FULL_WALLET).
     */
    public static void loadFullWallet(GoogleApiClient client, int requestCode) {
        client.activity.startActivityForResult(new Intent("com.google.android.gms.wallet.ACTION_LOAD_FULL_WALLET"), requestCode);
    }

    /** WalletOptions */
    public static final class a_2 {

        private a_2() {
        }

        /** WalletOptions.Builder */
        public static final class a_3 {

            /** build() */
            public a_2 a() {
                return new a_2();
            }
        }
    }
}
