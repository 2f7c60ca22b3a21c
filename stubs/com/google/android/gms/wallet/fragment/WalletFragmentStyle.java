// Stand-in for Play services' com.google.android.gms.wallet.fragment.WalletFragmentStyle: the style
// of the Android Pay button.
package com.google.android.gms.wallet.fragment;

public final class WalletFragmentStyle {
    int styleResourceId;

    public WalletFragmentStyle setStyleResourceId(int styleResourceId) {
        this.styleResourceId = styleResourceId;
        return this;
    }

    /** The stand-in button has one look. */
    public WalletFragmentStyle setBuyButtonAppearance(int appearance) {
        return this;
    }
}
