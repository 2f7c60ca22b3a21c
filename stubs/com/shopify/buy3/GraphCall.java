// Stand-in for the Buy SDK 3 GraphCall (not served) and its Callback (a_2).
package com.shopify.buy3;

public interface GraphCall<T> {

    interface a_2<T> {

        /** onResponse. */
        void a(GraphResponse<T> response);

        /** onFailure. */
        void a(GraphError error);
    }
}
