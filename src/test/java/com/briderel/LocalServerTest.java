/*
 * Runs a small JDK HttpServer on a free loopback port for each test and routes each request by
 * method and path: a POST records its body size, ".apk.version" answers 99, "/slow.bin" streams
 * 100000 bytes in paced chunks from a Range start, "/chunked.bin" sends a body with no length,
 * ".apk.md5" hashes the temp APK, "/book.bin" and ".apk" send 5000 zero bytes, and anything else
 * gets 404. Subclasses build URLs from base, read uploaded for the last upload, and the server is
 * stopped after each test.
 */
package com.briderel;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

/** A server on 127.0.0.1 that each test starts and stops: the network jobs and the download screen run against it. */
public abstract class LocalServerTest {
    /**
     * Created anew in startServer before every test.
     */
    HttpServer server;
    /**
     * Scheme, loopback host and the bound port with no trailing slash; tests append paths that
     * begin with "/".
     */
    String base;
    /**
     * Byte count of the latest POST body; atomic because the handler writes it on a server pool
     * thread while the test thread reads it.
     */
    final AtomicInteger uploaded = new AtomicInteger();
    /**
     * Holds 5000 zero bytes, the same content the ".apk" route serves, so the hash from the
     * ".apk.md5" route matches a downloaded package.
     */
    File apkOnServer;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; a backlog of 0 takes the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            if (exchange.getRequestMethod().equals("POST")) {
                // Each POST overwrites the count, so only the last upload is kept.
                uploaded.set(exchange.getRequestBody().readAllBytes().length);
                // A length of -1 tells HttpServer there is no response body.
                exchange.sendResponseHeaders(200, -1);
            } else if (exchange.getRequestURI().getPath().endsWith(".apk.version")) {
                exchange.sendResponseHeaders(200, 2);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write("99".getBytes());
                }
            } else if (exchange.getRequestURI().getPath().equals("/slow.bin")) {
                // 100000 bytes, 2000 every 50 ms, from where the Range header asks
                int from = Integer.parseInt(exchange.getRequestHeaders().getFirst("Range").replaceAll("bytes=(\\d+)-.*", "$1"));
                if (from > 0) exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-99999/100000");
                exchange.sendResponseHeaders(from > 0 ? 206 : 200, 100000 - from);
                try (OutputStream out = exchange.getResponseBody()) {
                    // Math.min keeps the last chunk inside the 100000 bytes; if the client
                    // disconnects mid-stream the write throws and the loop ends.
                    for (int sent = from; sent < 100000; sent += 2000) {
                        out.write(new byte[Math.min(2000, 100000 - sent)]);
                        out.flush();
                        Thread.sleep(50);
                    }
                } catch (Exception stopped) {
                    // the client went away
                }
            } else if (exchange.getRequestURI().getPath().equals("/chunked.bin")) {
                // 3000 bytes with no length given
                exchange.sendResponseHeaders(200, 0);
                // The length of 0 passed above makes HttpServer use chunked transfer encoding, so
                // the client gets no Content-Length.
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(new byte[3000]);
                }
            } else if (exchange.getRequestURI().getPath().endsWith(".apk.md5")) {
                // Computed on each request from apkOnServer, which startServer writes before the
                // server starts.
                byte[] md5 = new com.evrivex.util.FileMD5().MD5(apkOnServer.getPath()).getBytes();
                exchange.sendResponseHeaders(200, md5.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(md5);
                }
            } else if (exchange.getRequestURI().getPath().equals("/book.bin") || exchange.getRequestURI().getPath().endsWith(".apk")) {
                exchange.sendResponseHeaders(200, 5000);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(new byte[5000]);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            // Reached in every branch, including a slow stream ended by the client.
            exchange.close();
        });
        apkOnServer = File.createTempFile("server", ".apk");
        try (OutputStream out = new java.io.FileOutputStream(apkOnServer)) {
            out.write(new byte[5000]);
        }
        // A cached pool lets a paced /slow.bin response run while other requests are served.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Storage is granted here for every subclass test, before the test body builds any app
        // object.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void stopServer() {
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }
}
