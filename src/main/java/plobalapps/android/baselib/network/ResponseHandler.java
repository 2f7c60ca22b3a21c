package plobalapps.android.baselib.network;

import org.apache.http.Header;

/**
 * Receives the result of an {@link HttpRequest} on the main thread. Both callbacks do nothing
 * unless a subclass overrides them.
 */
public class ResponseHandler {
    /**
     * A non-2xx answer reaches onFailure with its status, headers and body, and an IOException
     * reading "HTTP " plus the status.
     */
    public ResponseHandler() {
    }

    /** A 2xx answer. */
    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
    }

    /**
     * Any other answer, or no answer: then statusCode is 0 and headers and responseBody are null.
     */
    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
    }
}
