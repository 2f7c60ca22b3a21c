// Stand-in for Play services' com.google.android.gms.wallet.FullWallet: the wallet's final answer
// for an Android Pay order, delivered as a Parcelable result extra, with the payment method token
// that the shop charges. Android Pay is a billing service that is not rebuilt here, so only a test
// can make one (from a Parcel holding the token).
package com.google.android.gms.wallet;

import android.os.Parcel;
import android.os.Parcelable;

public final class FullWallet implements Parcelable {

    public static final Creator<FullWallet> CREATOR = new Creator<FullWallet>() {
        @Override
        public FullWallet createFromParcel(Parcel source) {
            return new FullWallet(source.readString());
        }

        @Override
        public FullWallet[] newArray(int size) {
            return new FullWallet[size];
        }
    };

    private final String paymentMethodToken;

    private FullWallet(String paymentMethodToken) {
        this.paymentMethodToken = paymentMethodToken;
    }

    /** getPaymentMethodToken().getToken() */
    public String getPaymentMethodToken() {
        return paymentMethodToken;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(paymentMethodToken);
    }
}
