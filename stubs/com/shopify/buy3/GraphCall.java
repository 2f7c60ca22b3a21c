// Stand-in for the Buy SDK 3 GraphCall (not served) and its Callback.
package com.shopify.buy3;

/**
 * No cancel or clone here, unlike the SDK.
 */
public interface GraphCall<T> {

    interface Callback<T> {

        void onResponse(GraphResponse<T> response);

        void onFailure(GraphError error);
    }
}
