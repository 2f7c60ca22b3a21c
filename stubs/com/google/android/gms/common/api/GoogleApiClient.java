// Stand-in for Play services' com.google.android.gms.common.api.GoogleApiClient, with its Builder
// a_2 and OnConnectionFailedListener c_2. Play services are not on this machine: the client is a
// plain handle for the APIs that ask it, and the only one here, Android Pay (see
// com.google.android.gms.wallet.Wallet), is a billing service that answers not ready.
package com.google.android.gms.common.api;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {

    /** The activity the client is managed by; wallet results go to it. */
    public FragmentActivity activity;

    /** OnConnectionFailedListener */
    public interface c_2 {
        void a(ConnectionResult result);
    }

    /** Builder */
    public static final class a_2 {

        private final GoogleApiClient client = new GoogleApiClient();

        public a_2(Context context) {
        }

        /** addApi(Api, options) */
        public <O> a_2 a(Api<O> api, O options) {
            return this;
        }

        /** enableAutoManage(FragmentActivity, OnConnectionFailedListener) */
        public a_2 a(FragmentActivity activity, c_2 listener) {
            client.activity = activity;
            return this;
        }

        /** build() */
        public GoogleApiClient b() {
            return client;
        }
    }
}
