/*
 * Runs HttpRequest and ErrorReportTask against a JDK HttpServer on a free local port that logs
 * each request as method, URI and body, answers /shop.json with 200 echoing the Authorization
 * header, and answers anything else with 404. The Recorder handler builds an outcome string from
 * each callback and asserts it runs on the main looper, and run() idles that looper until an
 * outcome arrives. AppConfig.settings is cleared after each test so a proxy_url set in one test
 * does not carry into the next.
 */
package plobalapps.android.baselib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.apache.http.Header;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import plobalapps.android.baselib.network.HttpRequest;
import plobalapps.android.baselib.network.ResponseHandler;

/** HttpRequest against a local server: answers reach the handler on the main thread. */
@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {
    private HttpServer server;
    private String base;
    /**
     * The server's handler thread adds while the test thread reads, hence a copy-on-write list.
     */
    private final List<String> received = new CopyOnWriteArrayList<>();

    /**
     * An AssertionError inside a callback is thrown while run() idles the main looper, so it fails
     * the test on the test thread.
     */
    private static class Recorder extends ResponseHandler {
        String outcome;

        @Override
        public void onSuccess(int status, Header[] headers, byte[] body) {
            assertTrue(Looper.myLooper() == Looper.getMainLooper());
            String shop = null;
            // Header names are matched case-insensitively; without X-Shop the outcome shows null.
            for (Header h : headers)
                if (h.getName().equalsIgnoreCase("X-Shop"))
                    shop = h.getValue();
            outcome = "success " + status + " " + shop + " " + new String(body);
        }

        @Override
        public void onFailure(int status, Header[] headers, byte[] body, Throwable error) {
            assertTrue(Looper.myLooper() == Looper.getMainLooper());
            // A missing body prints as null, as in the unreachable case below.
            outcome = "failure " + status + " " + (body == null ? null : new String(body));
        }
    }

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; base reads the actual one after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            received.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + new String(exchange.getRequestBody().readAllBytes()));
            boolean found = exchange.getRequestURI().getPath().equals("/shop.json");
            byte[] body = (found ? "{\"auth\":\"" + auth + "\"}" : "not found").getBytes();
            exchange.getResponseHeaders().add("X-Shop", "test");
            exchange.sendResponseHeaders(found ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
        AppConfig.settings = null;
    }

    private String run(Recorder recorder) throws InterruptedException {
        // Polls up to 500 times 10 ms, about 5 s, idling the main looper each time so posted
        // callbacks run, and returns null if none came.
        for (int i = 0; i < 500 && recorder.outcome == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return recorder.outcome;
    }

    @Test
    public void deliversSuccessAndFailureOnTheMainThread() throws Exception {
        Recorder ok = new Recorder();
        HttpRequest request = new HttpRequest(ok);
        request.setCredentials("key", "token");
        request.get(base + "/shop.json");
        // "a2V5OnRva2Vu" is Base64 for "key:token".
        assertEquals("success 200 test {\"auth\":\"Basic a2V5OnRva2Vu\"}", run(ok));

        Recorder missing = new Recorder();
        new HttpRequest(missing).post(RuntimeEnvironment.getApplication(), base + "/orders.json", "{\"order\":1}");
        assertEquals("failure 404 not found", run(missing));
        // Index 1, because the GET to /shop.json was logged first.
        assertEquals("POST /orders.json {\"order\":1}", received.get(1));

        Recorder unreachable = new Recorder();
        new HttpRequest(unreachable).get(null);
        // A null URL reaches the failure callback with status 0 and no body.
        assertEquals("failure 0 null", run(unreachable));
    }

    @Test
    public void errorReportIsSentOnlyOnExecute() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AppConfig.load(context).values.setProperty("proxy_url", base + "/proxy");
        ErrorReportTask task = new ErrorReportTask(context, new IllegalStateException("boom"), "app-1", "", "Screen");
        // The pause leaves time for any request the constructor might send to reach the server.
        Thread.sleep(100);
        assertTrue(received.isEmpty());

        task.execute();
        // Polls up to about 5 s; no looper idling is needed since only the server's log is
        // checked.
        for (int i = 0; i < 500 && received.isEmpty(); i++)
            Thread.sleep(10);
        String report = received.get(0);
        // The report goes to the configured proxy_url with func=reportError and a JSON body
        // starting with the app id and carrying the exception's class and message.
        assertTrue(report, report.startsWith("POST /proxy?func=reportError {\"app_id\":\"app-1\""));
        assertTrue(report, report.contains("IllegalStateException: boom"));
    }
}
