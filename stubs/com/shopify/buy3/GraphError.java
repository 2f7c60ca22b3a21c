// Stand-in for the Buy SDK 3 GraphError (not served): a query that failed on the network,
// over HTTP or with GraphQL errors.
package com.shopify.buy3;

/**
 * One class for every failure here; the SDK has a subclass per kind.
 */
public class GraphError extends Exception {

    GraphError(String message, Throwable cause) {
        super(message, cause);
    }
}
