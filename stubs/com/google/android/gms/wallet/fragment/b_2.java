// Stand-in for Play services' WalletFragmentStyle under its obfuscated name
// com.google.android.gms.wallet.fragment.b_2: the style of the Android Pay button.
package com.google.android.gms.wallet.fragment;

public final class b_2 {
    int styleResourceId;

    /** setStyleResourceId(int) */
    public b_2 a(int styleResourceId) {
        this.styleResourceId = styleResourceId;
        return this;
    }

    /** setBuyButtonAppearance(int): the stand-in button has one look. */
    public b_2 b(int appearance) {
        return this;
    }
}
