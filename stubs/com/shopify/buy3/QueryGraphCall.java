// Stand-in for the Buy SDK 3 QueryGraphCall (not served): one query, sent off the main
// thread; its callback runs on the Handler given with it.
package com.shopify.buy3;

import android.os.Handler;

public final class QueryGraphCall implements GraphCall<Storefront.QueryRoot> {

    private final GraphClient client;
    private final String query;

    QueryGraphCall(GraphClient client, String query) {
        this.client = client;
        this.query = query;
    }

    /**
     * Each enqueue sends the query again here; the SDK allows one run per call.
     */
    public QueryGraphCall enqueue(GraphCall.Callback<Storefront.QueryRoot> callback, Handler handler) {
        Thread thread = new Thread(() -> {
            try {
                GraphResponse<Storefront.QueryRoot> response = client.execute(query);
                handler.post(() -> callback.onResponse(response));
            } catch (GraphError error) {
                handler.post(() -> callback.onFailure(error));
            }
        }, "GraphClient");
        thread.setDaemon(true);
        thread.start();
        return this;
    }
}
