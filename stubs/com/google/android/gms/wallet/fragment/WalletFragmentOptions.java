// Stand-in for Play services' com.google.android.gms.wallet.fragment.WalletFragmentOptions: how the
// wallet fragment looks. Only the button style is used; environment, theme and mode concern the
// Android Pay service, which is not rebuilt here.
package com.google.android.gms.wallet.fragment;

public final class WalletFragmentOptions {
    final WalletFragmentStyle style;

    private WalletFragmentOptions(WalletFragmentStyle style) {
        this.style = style;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private WalletFragmentStyle style = new WalletFragmentStyle();

        public Builder setEnvironment(int environment) {
            return this;
        }

        public Builder setFragmentStyle(WalletFragmentStyle style) {
            this.style = style;
            return this;
        }

        public Builder setTheme(int theme) {
            return this;
        }

        public Builder setMode(int mode) {
            return this;
        }

        public WalletFragmentOptions build() {
            return new WalletFragmentOptions(style);
        }
    }
}
