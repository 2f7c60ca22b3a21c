// Stand-in for the Buy SDK 3 GraphResponse (not served): the data of an answered query.
package com.shopify.buy3;

/**
 * No errors() here, unlike the SDK's response.
 */
public final class GraphResponse<T> {

    private final T data;

    GraphResponse(T data) {
        this.data = data;
    }

    public T data() {
        return data;
    }
}
