// Stand-in for the Buy SDK 3 QueryGraphCall (not served): one query, sent off the main
// thread; its callback runs on the Handler given with it.
package com.shopify.buy3;

import android.os.Handler;

public final class QueryGraphCall implements GraphCall<Storefront.ci> {

    private final GraphClient client;
    private final String query;

    QueryGraphCall(GraphClient client, String query) {
        this.client = client;
        this.query = query;
    }

    /** enqueue(callback, handler). */
    public QueryGraphCall a(GraphCall.a_2<Storefront.ci> callback, Handler handler) {
        Thread thread = new Thread(() -> {
            try {
                GraphResponse<Storefront.ci> response = client.execute(query);
                handler.post(() -> callback.a(response));
            } catch (GraphError error) {
                handler.post(() -> callback.a(error));
            }
        }, "GraphClient");
        thread.setDaemon(true);
        thread.start();
        return this;
    }
}
