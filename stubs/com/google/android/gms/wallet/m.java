// Stand-in for Play services' Wallet under its obfuscated name com.google.android.gms.wallet.m:
// the field a is Wallet.API, a_2 is WalletOptions with its Builder a_3. Android Pay is a billing
// service, so it is not ready to pay; only a test's own call to setReadyToPayForTests makes it
// ready.
package com.google.android.gms.wallet;

import android.content.Intent;

import com.google.android.gms.common.api.g;

public final class m {

    /** Wallet.API */
    public static final com.google.android.gms.common.api.a<a_2> a = new com.google.android.gms.common.api.a<>();

    private static boolean readyToPay;

    private m() {
    }

    /** Only tests call this: it makes Android Pay answer ready (true) or not ready (false). */
    public static void setReadyToPayForTests(boolean ready) {
        readyToPay = ready;
    }

    /** Wallet.Payments.isReadyToPay(GoogleApiClient), answered at once. */
    public static boolean isReadyToPay(g client) {
        return readyToPay;
    }

    /**
     * Wallet.Payments.loadFullWallet(GoogleApiClient, FullWalletRequest, int): asks the wallet for
     * the full wallet with an activity result request; the wallet is not on this machine, so only a
     * test answers it (with EXTRA_FULL_WALLET).
     */
    public static void loadFullWallet(g client, int requestCode) {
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
