// Stand-in for the Buy SDK 3 QueryGraphCall (obfuscated as q; not served): one query, sent off the main
// thread; its callback runs on the Handler given with it.
package com.shopify.a;

import android.os.Handler;

public final class q implements b_2<aa.ci> {

    private final d client;
    private final String query;

    q(d client, String query) {
        this.client = client;
        this.query = query;
    }

    /** enqueue(callback, handler). */
    public q a(b_2.a_2<aa.ci> callback, Handler handler) {
        Thread thread = new Thread(() -> {
            try {
                k<aa.ci> response = client.execute(query);
                handler.post(() -> callback.a(response));
            } catch (g error) {
                handler.post(() -> callback.a(error));
            }
        }, "GraphClient");
        thread.setDaemon(true);
        thread.start();
        return this;
    }
}
