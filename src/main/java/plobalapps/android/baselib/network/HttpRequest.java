/*
 * Wraps a shared OkHttp client to send one request, with an optional Basic Authorization header,
 * and report the result to a ResponseHandler. The request is built on the caller's thread and runs
 * on OkHttp's threads. Each result is posted to the main looper. Headers are copied into Apache
 * Header objects and the body is read fully into bytes before the response closes, so the handler
 * receives the whole answer in one call.
 */
package plobalapps.android.baselib.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends one GET or POST on OkHttp's background threads and hands the answer to its
 * {@link ResponseHandler} on the main thread.
 */
public class HttpRequest {
    /**
     * Static, so all instances share one client with its connection pool and threads.
     */
    private static final OkHttpClient client = new OkHttpClient();
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private final ResponseHandler handler;
    private final Handler mainThread = new Handler(Looper.getMainLooper());
    /**
     * Holds the finished header value, not the user and password; null means no Authorization
     * header is sent.
     */
    private String authorization;

    public HttpRequest(ResponseHandler handler) {
        this.handler = handler;
    }

    /** Basic authentication for the requests sent after this call. */
    public void setCredentials(String user, String password) {
        authorization = Credentials.basic(user, password);
    }

    public void get(String url) {
        send(url, null);
    }

    public void post(Context context, String url, String jsonBody) {
        // send treats a null body as a GET, so post always passes a built body.
        send(url, RequestBody.create(JSON, jsonBody));
    }

    private void send(String url, RequestBody body) {
        Request request;
        try {
            Request.Builder builder = new Request.Builder().url(url);
            if (authorization != null)
                builder.header("Authorization", authorization);
            // With no body the builder keeps its default GET; post(body) switches it to POST.
            request = (body == null ? builder : builder.post(body)).build();
        } catch (RuntimeException e) {
            // Request.Builder.url throws for a malformed url or one that is not http or https;
            // routing that through fail makes the handler hear of it on the main thread instead of
            // the caller getting the exception.
            fail(e);
            return;
        }
        // enqueue returns at once; later, one of the two callbacks runs on an OkHttp thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Reached when no HTTP answer arrives, such as a network error or a timeout.
                fail(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final int status = response.code();
                // Copies each name and value pair by index, keeping repeated names as separate
                // entries, so the array outlives the closed response.
                final Header[] headers = new Header[response.headers().size()];
                for (int i = 0; i < headers.length; i++)
                    headers[i] = new BasicHeader(response.headers().name(i), response.headers().value(i));
                final byte[] bytes;
                try {
                    bytes = response.body().bytes();
                } catch (IOException e) {
                    fail(e);
                    return;
                } finally {
                    // The finally runs on both paths, including the return after a failed read, so
                    // the response is closed either way.
                    response.close();
                }
                // True only for codes 200 to 299; a 404 still brings its headers and body to
                // onFailure, with an IOException reading "HTTP 404".
                final boolean ok = response.isSuccessful();
                // Status, headers, bytes and ok were captured in finals, so the Runnable can use
                // them after the response has closed.
                mainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        if (ok)
                            handler.onSuccess(status, headers, bytes);
                        else
                            handler.onFailure(status, headers, bytes, new IOException("HTTP " + status));
                    }
                });
            }
        });
    }

    /**
     * Build errors, network errors and body read errors all end here; the handler can tell them
     * apart only by the Throwable.
     */
    private void fail(final Throwable error) {
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                handler.onFailure(0, null, null, error);
            }
        });
    }
}
