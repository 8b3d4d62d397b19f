package com.briderel;

import static org.junit.Assert.assertEquals;

import com.elrador.jarlibrary.ApiPaths;
import com.elrador.jarlibrary.PackageListCallback;
import com.elrador.jarlibrary.PepPackage;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;

/** The jarlibrary client (PepPackage, CheckRightTask, BookZipTask) against a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class JarLibraryTest {
    /**
     * Set by the client's callbacks and reset to null before each request, so that waitFor sees
     * the new answer.
     */
    String list, right;

    @Test
    public void loginThenBookInfoAndRightsAsTheServerAnswers() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes());
            // Answers only the expected requests: login with token good, the list with session s1,
            // and the right for book b1. Everything else gets 403 with no body, sent as length -1.
            String answer = path.endsWith("/LoginMyPepToken") && body.contains("\"token\":\"good\"") ? "{\"d\":{\"result\":[{\"session\":\"s1\"}]}}"
                    : path.endsWith("/getebookpackagelist") && body.contains("\"session\":\"s1\"") ? "{\"zip\":\"b1.zip\"}"
                    : path.endsWith("/checkebookright") && body.contains("\"bookid\":\"b1\"") ? "{\"right\":1}" : null;
            exchange.sendResponseHeaders(answer == null ? 403 : 200, answer == null ? -1 : answer.getBytes().length);
            if (answer != null) try (OutputStream out = exchange.getResponseBody()) { out.write(answer.getBytes()); }
            exchange.close();
        });
        server.start();
        try {
            String host = "http://127.0.0.1:" + server.getAddress().getPort();
            PepPackage pep = new PepPackage(new PackageListCallback() {
                public void getPackageList(String retJson) { list = retJson; }
                public void checkeBookRight(String retJosn) { right = retJosn; }
            }, host);

            pep.getBookZip("bad", "app", "b1");
            AppRun.waitFor(() -> list != null);
            assertEquals("用户验证失败", list);

            list = null;
            pep.getBookZip("good", "app", "b1");
            AppRun.waitFor(() -> list != null);
            assertEquals("{\"zip\":\"b1.zip\"}", list);
            // The session from the login answer is kept in the static ApiPaths.session.
            assertEquals("s1", ApiPaths.session);

            pep.getCheckBookRight("good", "app", "b1");
            AppRun.waitFor(() -> right != null);
            assertEquals("{\"right\":1}", right);
            right = null;
            pep.getCheckBookRight("good", "app", "b2");
            AppRun.waitFor(() -> right != null);
            // For book b2 the server answers 403, and the callback receives an empty string.
            assertEquals("", right);
        } finally {
            server.stop(0);
        }
    }
}
