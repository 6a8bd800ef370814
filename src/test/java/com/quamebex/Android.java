/*
 * Test helpers that stand in for Android's side of the tests under Robolectric. runStarted takes
 * the next service start the code under test recorded and runs that service with the recorded
 * intent. Broadcasts registers a local receiver and keeps every matching intent in arrival order.
 * await idles the main looper in a loop so that broadcasts sent from worker threads get delivered.
 * serve and url set up a small HTTP server on a free local port for download tests.
 */
package com.quamebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Does Android's part in the tests: runs the services the code starts, and collects the local
 * broadcasts, idling the main looper while worker threads finish.
 */
class Android {

    static Application app() { return RuntimeEnvironment.getApplication(); }

    /**
     * Runs the service the code started last with the intent it was started with.
     */
    static <T extends Service> T runStarted(Class<T> cls) {
        // Takes the next recorded start off the shadow application's queue, so each call uses up
        // one start, and a second call for the same start gets the one after it.
        Intent i = shadowOf(app()).getNextStartedService();
        if (i == null) fail("nothing started, expected " + cls.getSimpleName());
        // Fails early when the code started a different service than the one the test is about to
        // run.
        assertEquals(cls.getName(), i.getComponent().getClassName());
        // Builds a fresh instance from the recorded intent, then calls onCreate and onStartCommand
        // with flags 0 and start id 1, and returns that running instance.
        return Robolectric.buildService(cls, i).create().startCommand(0, 1).get();
    }

    /**
     * LocalBroadcastManager delivers on the main looper, so a broadcast sent from another thread
     * reaches onReceive only once this runs the queued work.
     */
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * Records every local broadcast of the given actions.
     */
    static class Broadcasts extends BroadcastReceiver {
        /**
         * Arrival order is kept; tests clear the list between phases so that find and await see
         * only the new broadcasts.
         */
        final List<Intent> received = new ArrayList<>();

        Broadcasts(String... actions) {
            IntentFilter f = new IntentFilter();
            for (String a : actions) f.addAction(a);
            // An intent matches only if the filter holds every category the intent carries, so
            // adding DEFAULT also lets broadcasts that carry that category be recorded.
            f.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(app()).registerReceiver(this, f);
        }

        @Override
        public void onReceive(Context context, Intent intent) { received.add(intent); }

        /**
         * LocalBroadcastManager outlives a test, so its receivers are taken off after each.
         */
        void stop() { LocalBroadcastManager.getInstance(app()).unregisterReceiver(this); }

        /**
         * The first broadcast of the action, waited for up to five seconds.
         */
        Intent await(String action) throws InterruptedException {
            // 500 passes of about 10 ms each give the five seconds. Each pass idles first, so
            // broadcasts queued since the last pass are delivered before the search.
            for (int i = 0; i < 500; i++) {
                idle();
                Intent found = find(action);
                if (found != null) return found;
                Thread.sleep(10);
            }
            // Lists everything received so a failure shows which broadcasts came instead.
            throw new AssertionError("no broadcast " + action + ", got " + received);
        }

        /**
         * Returns the earliest matching intent, or null, without idling or waiting, so it sees
         * only what was already delivered.
         */
        Intent find(String action) {
            for (Intent i : received) if (action.equals(i.getAction())) return i;
            return null;
        }
    }

    /**
     * A web server on 127.0.0.1 that answers each path with the given type and body, and 404
     * elsewhere.
     */
    static HttpServer serve(final String[][] pages) throws IOException {
        // Port 0 lets the system choose a free port, and a backlog of 0 means the default queue
        // length.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One context at the root gets every path. Each entry in pages is {path, content type,
        // body} and is matched by exact path, first match wins.
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                for (String[] page : pages) {
                    if (page[0].equals(exchange.getRequestURI().getPath())) {
                        byte[] body = page[2].getBytes("UTF-8");
                        exchange.getResponseHeaders().add("Content-Type", page[1]);
                        // The length is the UTF-8 byte count, for example 11 for "first track",
                        // which the clients see as the content length.
                        exchange.sendResponseHeaders(200, body.length);
                        OutputStream out = exchange.getResponseBody();
                        out.write(body);
                        out.close();
                        return;
                    }
                }
                // A length of -1 sends no body, so the exchange is just closed.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    /**
     * Uses the port the server actually bound, which is only known after create.
     */
    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
