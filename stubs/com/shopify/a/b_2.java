// Stand-in for the Buy SDK 3 GraphCall (obfuscated as b_2; not served) and its Callback (a_2).
package com.shopify.a;

public interface b_2<T> {

    interface a_2<T> {

        /** onResponse. */
        void a(k<T> response);

        /** onFailure. */
        void a(g error);
    }
}
