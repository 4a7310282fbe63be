/*
 * Runs a JDK HttpServer on the loopback address for each test. /echo answers with a JSON object
 * holding the request's method, raw query, Accept, X-Token and Content-Type headers, and its body.
 * /busy answers 429 with a JSON body and Retry-After: 3. The tests check that Http.send builds the
 * request as expected and that error statuses come back as a Response rather than an exception.
 */
package com.daltador.util;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertEquals;

class HttpTest {

    HttpServer server;
    String base;

    @BeforeEach
    void start() throws IOException {
        // Port 0 lets the system pick a free port; the real port is read back after start() to
        // build base.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/echo", x -> {
            JsonObject o = new JsonObject();
            o.addProperty("method", x.getRequestMethod());
            // getRawQuery keeps the percent-encoding, so the test sees exactly what Http.encode
            // produced.
            o.addProperty("query", x.getRequestURI().getRawQuery());
            o.addProperty("accept", x.getRequestHeaders().getFirst("Accept"));
            o.addProperty("token", x.getRequestHeaders().getFirst("X-Token"));
            o.addProperty("type", x.getRequestHeaders().getFirst("Content-Type"));
            o.addProperty("body", new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] out = o.toString().getBytes(StandardCharsets.UTF_8);
            // The exact body length is sent as the content length before the body is written.
            x.sendResponseHeaders(200, out.length);
            x.getResponseBody().write(out);
            x.close();
        });
        server.createContext("/busy", x -> {
            byte[] out = "{\"name\":\"Slow\"}".getBytes(StandardCharsets.UTF_8);
            x.getResponseHeaders().add("Retry-After", "3");
            x.sendResponseHeaders(429, out.length);
            x.getResponseBody().write(out);
            x.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterEach
    void stop() {
        // Stops at once with no delay; each test gets its own server from start().
        server.stop(0);
    }

    @Test
    void sendsJsonBodyHeadersAndEncodedQuery() throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("id", 5);
        // The two strings after the body end up as the Accept header and, with "; charset=utf-8",
        // as Content-Type. The trailing pairs become extra headers, here X-Token: abc.
        Http.Response r = Http.send("POST", base + "/echo?q=" + Http.encode("a b&c"), body,
                "application/json", 2000, "X-Token", "abc");

        assertEquals(200, r.status);
        JsonObject got = r.json().getAsJsonObject();
        assertEquals("POST", got.get("method").getAsString());
        // encode must write a space as %20 rather than +, and & as %26, so the value stays one
        // query parameter.
        assertEquals("q=a%20b%26c", got.get("query").getAsString());
        assertEquals("application/json", got.get("accept").getAsString());
        assertEquals("abc", got.get("token").getAsString());
        assertEquals("application/json; charset=utf-8", got.get("type").getAsString());
        assertEquals("{\"id\":5}", got.get("body").getAsString());
        // Without a Retry-After header, retryAfterMs is 0.
        assertEquals(0L, r.retryAfterMs);
    }

    @Test
    void errorStatusIsReturnedWithRetryAfterAndBody() throws IOException {
        // The cast passes a null header array; the call at /nothing passes no headers (an empty
        // array). Both forms must be accepted.
        Http.Response busy = Http.get(base + "/busy", null, 2000, (String[]) null);
        assertEquals(429, busy.status);
        // Retry-After "3" is read as seconds and given in milliseconds: 3 × 1000 = 3000.
        assertEquals(3000L, busy.retryAfterMs);
        // The body of an error response is still readable as JSON.
        assertEquals("Slow", busy.json().getAsJsonObject().get("name").getAsString());

        Http.Response missing = Http.get(base + "/nothing", null, 2000);
        // A 404 is returned as a status, not thrown.
        assertEquals(404, missing.status);
    }
}
