// Stand-in for the Buy SDK 3 GraphResponse (obfuscated as k; not served): the data of an answered query.
package com.shopify.a;

public final class k<T> {

    private final T data;

    k(T data) {
        this.data = data;
    }

    /** data(). */
    public T a() {
        return data;
    }
}
