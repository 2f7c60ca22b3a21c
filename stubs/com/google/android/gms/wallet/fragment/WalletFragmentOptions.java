// Stand-in for Play services' com.google.android.gms.wallet.fragment.WalletFragmentOptions
// (members obfuscated): how the wallet fragment looks. Only the button style is used; environment,
// theme and mode concern the Android Pay service, which is not rebuilt here.
package com.google.android.gms.wallet.fragment;

public final class WalletFragmentOptions {
    final WalletFragmentStyle style;

    private WalletFragmentOptions(WalletFragmentStyle style) {
        this.style = style;
    }

    /** newBuilder() */
    public static Builder a() {
        return new Builder();
    }

    public static final class Builder {
        private WalletFragmentStyle style = new WalletFragmentStyle();

        /** setEnvironment(int) */
        public Builder a(int environment) {
            return this;
        }

        /** setFragmentStyle(WalletFragmentStyle) */
        public Builder a(WalletFragmentStyle style) {
            this.style = style;
            return this;
        }

        /** setTheme(int) */
        public Builder b(int theme) {
            return this;
        }

        /** setMode(int) */
        public Builder c(int mode) {
            return this;
        }

        /** build() */
        public WalletFragmentOptions a() {
            return new WalletFragmentOptions(style);
        }
    }
}
