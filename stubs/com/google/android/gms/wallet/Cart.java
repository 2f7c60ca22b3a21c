// Stand-in for Play services' com.google.android.gms.wallet.Cart: the cart that an Android Pay
// request shows. Android Pay is a billing service that is not rebuilt here, so it holds nothing.
package com.google.android.gms.wallet;

public final class Cart {
}
