package com.daltador.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Small blocking HTTP client on {@link HttpURLConnection}. Error statuses come back as a
 * {@link Response}; only transport failures throw (an {@code SSLException} as it is).
 */
public final class Http {
	private static final String USER_AGENT = "daltador (Minecraft mod)";

	private Http() {
	}

	/** A finished exchange. {@code body} is never null; {@code retryAfterMs} is 0 when not given. */
	public static final class Response {
		public final int status;
		public final byte[] body;
		public final long retryAfterMs;

		Response(int status, byte[] body, long retryAfterMs) {
			this.status = status;
			this.body = body;
			this.retryAfterMs = retryAfterMs;
		}

		/** The body read as UTF-8 JSON; throws on text that is not JSON. */
		public JsonElement json() {
			return JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
		}
	}

	/** GET with optional Accept and extra headers (name, value, name, value...; may be null). */
	public static Response get(String url, String accept, int timeoutMs, String... headers) throws IOException {
		return send("GET", url, null, accept, timeoutMs, headers);
	}

	/** Any method; a non-null body is sent as JSON. */
	public static Response send(String method, String url, JsonElement body, String accept, int timeoutMs,
			String... headers) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		try {
			c.setRequestMethod(method);
			c.setConnectTimeout(timeoutMs);
			c.setReadTimeout(timeoutMs);
			c.setRequestProperty("User-Agent", USER_AGENT);
			if (accept != null) {
				c.setRequestProperty("Accept", accept);
			}
			if (headers != null) {
				for (int i = 0; i + 1 < headers.length; i += 2) {
					c.setRequestProperty(headers[i], headers[i + 1]);
				}
			}
			if (body != null) {
				byte[] out = body.toString().getBytes(StandardCharsets.UTF_8);
				// Buffered, not streamed: in streaming mode a 401 reply comes back without its body.
				c.setDoOutput(true);
				c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				try (OutputStream os = c.getOutputStream()) {
					os.write(out);
				}
			}
			int status = c.getResponseCode();
			// 4xx/5xx bodies come from the error stream, which is null when there is none.
			InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
			return new Response(status, in == null ? new byte[0] : readAll(in), retryAfter(c.getHeaderField("Retry-After")));
		} finally {
			c.disconnect();
		}
	}

	/** Percent-encodes a query value or path segment; a space becomes %20, null becomes "". */
	public static String encode(String s) {
		return s == null ? "" : URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
	}

	private static long retryAfter(String value) {
		if (value == null) {
			return 0L;
		}
		try {
			return Math.max(0L, Long.parseLong(value.trim()) * 1000L);
		} catch (NumberFormatException date) {
			// The HTTP-date form is not used by the servers called; it counts as absent.
			return 0L;
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try (InputStream s = in) {
			return s.readAllBytes();
		}
	}
}
