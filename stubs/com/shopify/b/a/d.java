// Stand-in for the GraphQL support library's ID (obfuscated as com.shopify.b.a.d): an opaque Storefront id,
// the Base64 of a gid://shopify/Type/number.
package com.shopify.b.a;

import java.io.Serializable;

public final class d implements Serializable {

    private final String id;

    public d(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return id;
    }
}
