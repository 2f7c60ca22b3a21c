// Stand-in for the Shopify Buy SDK v2 com.shopify.buy.utils.AndroidPayHelper, with its
// AndroidPayReadyCallback a_3. Android Pay is a billing service: the readiness comes from the Play
// services stand-in, which answers not ready unless a test made it ready.
package com.shopify.buy.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wallet.Cart;
import com.google.android.gms.wallet.FullWallet;
import com.google.android.gms.wallet.Wallet;
import com.shopify.buy.model.Checkout;
import com.shopify.buy.model.PaymentToken;

public final class AndroidPayHelper {

    /** AndroidPayReadyCallback: onResult(boolean). */
    public interface a_3 {
        void a(boolean available);
    }

    private AndroidPayHelper() {
    }

    /** androidPayIsAvailable(Context, GoogleApiClient, AndroidPayReadyCallback): answers on the main thread. */
    public static void a(Context context, final GoogleApiClient apiClient, final a_3 callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.a(Wallet.Payments.isReadyToPay(apiClient)));
    }

    /** createWalletCart(Checkout) */
    public static Cart a(Checkout checkout) {
        return new Cart();
    }

    /** createAndroidPayPaymentToken(FullWallet, String publicKey) */
    public static PaymentToken a(FullWallet fullWallet, String androidPayPublicKey) {
        return new PaymentToken("android_pay", fullWallet.getPaymentMethodToken());
    }
}
