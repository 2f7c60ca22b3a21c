// Stand-in for Play services' com.google.android.gms.wallet.fragment.WalletFragmentStyle: the style
// of the Android Pay button.
package com.google.android.gms.wallet.fragment;

public final class WalletFragmentStyle {
    int styleResourceId;

    /** setStyleResourceId(int) */
    public WalletFragmentStyle a(int styleResourceId) {
        this.styleResourceId = styleResourceId;
        return this;
    }

    /** setBuyButtonAppearance(int): the stand-in button has one look. */
    public WalletFragmentStyle b(int appearance) {
        return this;
    }
}
