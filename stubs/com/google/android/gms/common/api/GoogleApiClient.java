// Stand-in for Play services' com.google.android.gms.common.api.GoogleApiClient, with its Builder
// and OnConnectionFailedListener. Play services are not on this machine: the client is a plain
// handle for the APIs that ask it, and the only one here, Android Pay (see
// com.google.android.gms.wallet.Wallet), is a billing service that answers not ready.
package com.google.android.gms.common.api;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {

    /** The activity the client is managed by; wallet results go to it. */
    public FragmentActivity activity;

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {

        private final GoogleApiClient client = new GoogleApiClient();

        public Builder(Context context) {
        }

        /**
         * Ignores the API and its options, unlike Play services, which adds the API to the client.
         */
        public <O> Builder addApi(Api<O> api, O options) {
            return this;
        }

        public Builder enableAutoManage(FragmentActivity activity, OnConnectionFailedListener listener) {
            client.activity = activity;
            return this;
        }

        public GoogleApiClient build() {
            return client;
        }
    }
}
