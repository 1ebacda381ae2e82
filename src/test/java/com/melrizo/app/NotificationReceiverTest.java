/*
 * Checks that NotificationReceiver, given a push intent carrying a report URL and a query
 * template, sends that query to the URL with the message id filled in, and that it sends nothing
 * when the notification id is missing. A local HTTP server started before each test records every
 * request as one line of method, content type and body. push() needs that server running, because
 * it reads the server's port into the report URL.
 */
package com.melrizo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationReceiverTest {
    private HttpServer reports;
    /**
     * The server's handler thread writes this list while the test thread reads it, so a concurrent
     * list is used.
     */
    private final List<String> posted = new CopyOnWriteArrayList<>();

    @Before
    public void startTheReportServer() throws Exception {
        // Port 0 lets the system pick a free port, which push() reads back through getAddress().
        reports = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        reports.createContext("/report", exchange -> {
            InputStream body = exchange.getRequestBody();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            for (int b; (b = body.read()) != -1; )
                bytes.write(b);
            // Each record has the form "POST application/json {...}", which is the shape the first
            // test compares against.
            posted.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Content-Type") + " " + bytes.toString("UTF-8"));
            // The length 2 matches the two bytes of "ok" written next.
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes());
            exchange.close();
        });
        reports.start();
    }

    @After
    public void stopTheReportServer() {
        reports.stop(0);
    }

    private Intent push(boolean withNotificationId) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        intent.putExtra("google.message_id", "0:1234");
        intent.putExtra("reportUrl", "http://127.0.0.1:" + reports.getAddress().getPort() + "/report");
        // $$messageId appears twice, and the first test expects both copies replaced by "0:1234",
        // so every occurrence must be substituted.
        intent.putExtra("gqlQuery", "{\"query\":\"mutation { received(id: \\\"$$messageId\\\", again: \\\"$$messageId\\\") }\"}");
        if (withNotificationId)
            intent.putExtra("notificationId", "n-1");
        return intent;
    }

    @Test
    public void aPushWithReportDataPostsTheQueryWithItsMessageId() throws Exception {
        new NotificationReceiver().onReceive(RuntimeEnvironment.getApplication(), push(true));

        // The request arrives on the server's thread, so this polls every 10 ms for up to ten
        // seconds before asserting.
        long end = System.currentTimeMillis() + 10000;
        while (posted.isEmpty() && System.currentTimeMillis() < end)
            Thread.sleep(10);
        assertEquals("POST application/json {\"query\":\"mutation { received(id: \\\"0:1234\\\", again: \\\"0:1234\\\") }\"}", posted.get(0));
    }

    @Test
    public void aPushMissingOneOfThemSendsNothing() throws Exception {
        new NotificationReceiver().onReceive(RuntimeEnvironment.getApplication(), push(false));

        // An absence cannot be waited for, so a fixed pause gives any stray request time to land
        // before the list is checked.
        Thread.sleep(300);
        assertTrue(posted.isEmpty());
    }
}
