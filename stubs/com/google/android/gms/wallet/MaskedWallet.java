// Stand-in for Play services' com.google.android.gms.wallet.MaskedWallet: the wallet's answer to
// the Android Pay button, delivered as a Parcelable result extra. Android Pay is a billing service
// that is not rebuilt here; the app passes the wallet on without reading it.
package com.google.android.gms.wallet;

import android.os.Parcel;
import android.os.Parcelable;

public final class MaskedWallet implements Parcelable {

    public static final Creator<MaskedWallet> CREATOR = new Creator<MaskedWallet>() {
        @Override
        public MaskedWallet createFromParcel(Parcel source) {
            return new MaskedWallet();
        }

        @Override
        public MaskedWallet[] newArray(int size) {
            return new MaskedWallet[size];
        }
    };

    private MaskedWallet() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes nothing; the Play services class parcels the wallet's fields.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
