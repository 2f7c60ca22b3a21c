// Stand-in for the Buy SDK v2's build settings (obfuscated as a_2; the SDK is not served): the log level
// that SDKUtility gives the HTTP logging interceptor of the GraphQL client.
package com.shopify.buy;

import okhttp3.logging.HttpLoggingInterceptor;

public final class a_2 {

    /** OKHTTP_LOG_LEVEL: request and response bodies are not logged. */
    public static final HttpLoggingInterceptor.Level a = HttpLoggingInterceptor.Level.NONE;

    private a_2() {
    }
}
