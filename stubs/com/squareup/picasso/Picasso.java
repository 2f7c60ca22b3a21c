// Stand-in for Picasso's com.squareup.picasso.Picasso (2.5.2): one image loader per process that
// fetches and decodes images on background threads and hands them to the main thread.
package com.squareup.picasso;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Picasso {
    private static Picasso singleton;

    final ExecutorService executor = Executors.newFixedThreadPool(3, runnable -> {
        Thread thread = new Thread(runnable, "Picasso-loader");
        thread.setDaemon(true);
        return thread;
    });
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** The latest request of each ImageView: a load that ends after a newer one started is dropped. */
    final Map<ImageView, RequestCreator> targets = new WeakHashMap<>();

    /**
     * Unlike Picasso, this ignores the context and keeps no memory cache.
     */
    public static synchronized Picasso with(Context context) {
        if (singleton == null)
            singleton = new Picasso();
        return singleton;
    }

    public RequestCreator load(String path) {
        return new RequestCreator(this, path);
    }
}
