/*
 * Holds the request helper shared with HomeRequestsTest, plus two requests checked against the
 * store server. Request 38 returns the shop's policies with their bodies, and request 4 loads the
 * navigation categories into CategoryCache.
 */
package ecommerce.plobalapps.shopify.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import org.json.JSONArray;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import plobalapps.android.baselib.utils.CategoryCache;
import storeserver.StoreServer;

/** Requests sent to the bound service as a screen sends them, answered by the store server. */
@RunWith(RobolectricTestRunner.class)
public class RequestServiceTest {

    @BeforeClass
    public static void startStore() {
        StoreServer.start();
    }

    /** Sends the request to a newly bound service and returns its first reply. */
    public static Message request(int what, Bundle data) throws Exception {
        // A new service is built for each call, so per-request service state does not carry over.
        // State kept in CategoryCache does carry over.
        Messenger service = new Messenger(Robolectric.buildService(RequestService.class).create().get().onBind(new Intent()));
        final List<Message> replies = new ArrayList<>();
        Message message = Message.obtain(null, what);
        message.setData(data);
        // Replies are copied because the looper recycles each message after handling it.
        message.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message reply) {
                replies.add(Message.obtain(reply));
            }
        });
        service.send(message);
        // Idles the main looper for up to 1000 rounds of 10 ms. If nothing arrived, get(0) throws.
        for (int i = 0; i < 1000 && replies.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return replies.get(0);
    }

    @Test
    public void policiesComeBackWithTheirBodies() throws Exception {
        // The data is null because this request needs no parameters.
        Message reply = request(38, null);
        assertEquals(38, reply.what);
        assertTrue(reply.getData().getBoolean("REQUEST_STATUS"));
        JSONArray policies = new JSONArray(reply.getData().getString("TAG"));
        assertTrue(policies.length() > 0);
        assertTrue(policies.getJSONObject(0).getString("body").length() > 0);
    }

    @Test
    public void navigationCategoriesFillTheCache() throws Exception {
        Message reply = request(4, null);
        assertEquals(4, reply.what);
        assertTrue(reply.getData().getBoolean("REQUEST_STATUS"));
        // The first navigation category keeps its collection's shop path in its tags.
        assertEquals("/collections/men", CategoryCache.getCategoryList().get(0).getTags());
    }
}
