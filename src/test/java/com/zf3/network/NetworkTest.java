/*
 * Exercises the network layer against a local HttpServer. AndroidNetworkManager is checked opening
 * links externally or in WebViewActivity. HttpWorker is checked performing requests, reading
 * bodies, iterating headers and cancelling. The handler echoes the method, the X-Test header and
 * the body. Special paths give a redirect, a 404, a two-second delay and a 5000-character body.
 * Body chunks are read back from the recorded onChunk calls and joined.
 */
package com.zf3.network;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zf3.HostTest;
import com.zf3.engine.Engine;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NetworkTest extends HostTest {
    private HttpServer server;
    private ExecutorService threads;
    private String base;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the OS pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::answer);
        // Several handler threads, so a sleeping /slow request does not hold up the others.
        threads = Executors.newFixedThreadPool(4);
        server.setExecutor(threads);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
        // shutdownNow interrupts a handler still sleeping on /slow, and that handler then returns
        // without answering.
        threads.shutdownNow();
    }

    private void answer(HttpExchange exchange) throws java.io.IOException {
        String path = exchange.getRequestURI().getPath();
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1; ) body.write(b);
        // A request without X-Test reads as "null" here, which is why the raw request expects
        // "POST null raw".
        String text = exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Test") + " " + body;
        int code = 200;
        if (path.equals("/moved")) {
            exchange.getResponseHeaders().add("Location", "/echo");
            code = 302;
        } else if (path.equals("/missing")) {
            code = 404;
            text = "no such page";
        } else if (path.equals("/slow")) {
            try { Thread.sleep(2000); } catch (InterruptedException e) { return; }
        } else if (path.equals("/big")) {
            // A body of 5000 'z' characters, used to have data left unread when cancel is called.
            text = new String(new char[5000]).replace('\0', 'z');
        }
        // Two values under one name, so header iteration must yield both Tag=a and Tag=b.
        exchange.getResponseHeaders().add("Tag", "a");
        exchange.getResponseHeaders().add("Tag", "b");
        byte[] bytes = text.getBytes("UTF-8");
        // The length sent is the UTF-8 byte count, which matches the bytes written next.
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static String chunks() {
        StringBuilder text = new StringBuilder();
        // Argument 1 is the chunk text. Argument 0 is checked against the id passed to readBody.
        for (Engine.Call call : Engine.calls("onChunk")) text.append(call.args.get(1));
        return text.toString();
    }

    @Test
    public void linksOpenOutsideOrInTheWebView() {
        AndroidNetworkManager network = new AndroidNetworkManager();
        assertEquals(3, network.networkType());
        String url = "https://example.com/a";
        // With no activity registered for the VIEW intent, openUrl returns false. Once a
        // ResolveInfo is added, it starts the intent and returns true.
        assertFalse(network.openUrl(url));
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), new ResolveInfo());
        assertTrue(network.openUrl(url));
        assertEquals(url, shadowOf(activity).getNextStartedActivity().getDataString());

        assertTrue(network.openInWebView(url));
        Intent started = shadowOf(activity).getNextStartedActivity();
        // Builds WebViewActivity from the intent that openInWebView started, to check the page it
        // loads.
        ActivityController<WebViewActivity> page = Robolectric.buildActivity(WebViewActivity.class, started).setup();
        WebView view = (WebView) ((ViewGroup) page.get().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(url, shadowOf(view).getLastLoadedUrl());
        // Returning true keeps the link inside the same WebView, which then loads it.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "https://example.com/b"));
        assertEquals("https://example.com/b", shadowOf(view).getLastLoadedUrl());
        // Pausing is expected to finish the page activity.
        page.pause();
        assertTrue(page.get().isFinishing());
        page.stop().destroy();
    }

    @Test
    public void requestsReachTheServer() {
        HttpRequest post = new HttpRequest(1, base + "/echo");
        post.addHeader("X-Test", "h");
        // The repeated name and the space are form-encoded as "a=1+2&a=3", and the echo shows
        // request type 1 sent as POST.
        post.addParameter("a", "1 2");
        post.addParameter("a", "3");
        HttpWorker worker = new HttpWorker();
        worker.performRequest(post);
        assertEquals(200, worker.responseCode());
        assertTrue(worker.readBody(5));
        worker.disconnect();
        assertEquals("POST h a=1+2&a=3", chunks());
        // The first chunk carries the id that was given to readBody.
        assertEquals(5L, Engine.calls("onChunk").get(0).args.get(0));

        HttpRequest raw = new HttpRequest(1, base + "/echo");
        raw.setData(new byte[]{'r', 'a', 'w'});
        worker.performRequest(raw);
        worker.readBody(6);
        // setData sends the bytes as the body unchanged, and no X-Test header was added this time.
        assertTrue(chunks().endsWith("POST null raw"));

        // Without following redirects, the 302 itself is reported. After setFollowRedirects(true),
        // the same request ends at /echo with 200.
        HttpRequest moved = new HttpRequest(0, base + "/moved");
        worker.performRequest(moved);
        assertEquals(302, worker.responseCode());
        moved.setFollowRedirects(true);
        worker.performRequest(moved);
        assertEquals(200, worker.responseCode());

        HttpRequest slow = new HttpRequest(0, base + "/slow");
        slow.setTimeout(200);
        // A 200 ms timeout against the two-second delay leaves responseCode at 0.
        worker.performRequest(slow);
        assertEquals(0, worker.responseCode());
        worker.disconnect();
    }

    @Test
    public void errorBodyHeadersAndCancel() {
        HttpWorker worker = new HttpWorker();
        worker.performRequest(new HttpRequest(0, base + "/missing"));
        assertEquals(404, worker.responseCode());
        // readBody returns false for the 404 but still passes on the error body as chunks.
        assertFalse(worker.readBody(5));
        assertEquals("no such page", chunks());

        HttpWorker.HeaderIterator headers = worker.new HeaderIterator();
        List<String> seen = new ArrayList<String>();
        while (headers.next()) seen.add(headers.key() + "=" + headers.value());
        // The status line appears as a header with a null key.
        assertTrue(seen.contains("null=HTTP/1.1 404 Not Found"));
        assertTrue(seen.contains("Tag=a") && seen.contains("Tag=b"));
        worker.disconnect();

        worker.performRequest(new HttpRequest(0, base + "/big"));
        // Cancelled before reading, so readBody(6) returns true yet adds no chunk, and the text
        // stays "no such page".
        worker.cancel();
        assertTrue(worker.readBody(6));
        assertEquals("no such page", chunks());

        HttpWorker malformed = new HttpWorker();
        // A string that is not a URL gives code 0, a false readBody and an empty header iterator.
        malformed.performRequest(new HttpRequest(0, "no address"));
        assertEquals(0, malformed.responseCode());
        assertFalse(malformed.readBody(7));
        assertFalse(malformed.new HeaderIterator().next());
    }
}
