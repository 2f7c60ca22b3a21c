// Stand-in for the Buy SDK 3 GraphError (obfuscated as g; not served): a query that failed on the network,
// over HTTP or with GraphQL errors.
package com.shopify.a;

public class g extends Exception {

    g(String message, Throwable cause) {
        super(message, cause);
    }
}
