// Stand-in for the Buy SDK v2's BuildConfig (the SDK is not served): the log level
// that SDKUtility gives the HTTP logging interceptor of the GraphQL client.
package com.shopify.buy;

import okhttp3.logging.HttpLoggingInterceptor;

public final class BuildConfig {

    /** Request and response bodies are not logged. */
    public static final HttpLoggingInterceptor.Level OKHTTP_LOG_LEVEL = HttpLoggingInterceptor.Level.NONE;

    private BuildConfig() {
    }
}
