// Stand-in for the Shopify Buy SDK v2 com.shopify.buy.utils.AndroidPayHelper, with its
// AndroidPayReadyCallback. Android Pay is a billing service: the readiness comes from the Play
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

    public interface AndroidPayReadyCallback {
        void onResult(boolean available);
    }

    private AndroidPayHelper() {
    }

    /** Answers on the main thread. */
    public static void androidPayIsAvailable(Context context, final GoogleApiClient apiClient, final AndroidPayReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onResult(Wallet.Payments.isReadyToPay(apiClient)));
    }

    /**
     * Returns an empty cart and ignores the checkout; the SDK fills it from the checkout.
     */
    public static Cart createWalletCart(Checkout checkout) {
        return new Cart();
    }

    public static PaymentToken createAndroidPayPaymentToken(FullWallet fullWallet, String androidPayPublicKey) {
        return new PaymentToken("android_pay", fullWallet.getPaymentMethodToken());
    }
}
