// Stand-in for the GraphQL support library's ID: an opaque Storefront id,
// the Base64 of a gid://shopify/Type/number.
package com.shopify.graphql.support;

import java.io.Serializable;

public final class ID implements Serializable {

    private final String id;

    public ID(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return id;
    }
}
