package com.daltador.community;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.authlib.exceptions.AuthenticationException;
import com.daltador.DaltaDorMod;
import com.daltador.config.LyricsConfig;
import com.daltador.gui.SavedLooks;
import com.daltador.util.Http;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;

/**
 * Client for the community preset API.
 *
 * Sign-in works like joining a multiplayer server: the client asks for a challenge, joins
 * the session service with it, and the API verifies that join before handing out a token.
 * The access token itself is never sent to the API.
 *
 * Every public request returns a {@link CompletableFuture}; callers decide which thread
 * they observe it on.
 */
public final class CommunityClient {
    public static final String SITE = System.getProperty("daltador.community", "https://community.example");
    private static final String API = SITE + "/api/community";

    /** Timeout for ordinary requests. */
    private static final int TIMEOUT_MS = 8_000;

    /** Longer timeout for the verify step, which waits on the session server. */
    private static final int VERIFY_TIMEOUT_MS = 25_000;

    /** How many times sign-in is attempted before giving up. */
    private static final int SIGN_IN_TRIES = 2;

    /**
     * Requests run one at a time on WORKER in submission order, and their futures complete on that
     * thread.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> daemon(r, "DaltaDor-community"));
    /** Sign-in has its own thread so a slow handshake does not hold up other requests. */
    private static final ExecutorService SIGN_IN = Executors.newSingleThreadExecutor(r -> daemon(r, "DaltaDor-sign-in"));

    /**
     * FAILED is left only by a new signIn(). A 401 "SignIn" reply moves SIGNED_IN back to
     * SIGNED_OUT.
     */
    public enum State { SIGNED_OUT, SIGNING_IN, SIGNED_IN, FAILED }

    public record Look(String id, String code, String name, String author, String authorId,
                       int likes, boolean liked, JsonObject settings) {}

    public record Page(List<Look> items, int total) {}

    /** The server answered with an error status. */
    public static final class Refused extends Exception {
        public final int status;
        public final String reason;
        Refused(int status, String reason, String message) {
            super(message);
            this.status = status;
            this.reason = reason;
        }
    }

    private interface Job<T> { T run() throws Exception; }

    /* Written from worker threads, read from the client thread. */
    private static volatile State state = State.SIGNED_OUT;
    /**
     * Token and name are both written before state becomes SIGNED_IN, so a reader that checks
     * state first sees them in place.
     */
    private static volatile String token;
    private static volatile String playerName;
    private static volatile String failureKey;

    private CommunityClient() {}

    public static State state() { return state; }

    public static String playerName() { return playerName; }

    /** A translation key, not text. */
    public static String failureKey() { return failureKey; }

    /**
     * Starts signing in; does nothing while already signing in or signed in.
     */
    public static void signIn() {
        // State is set on the calling thread before the job is queued, so another call straight
        // after returns early.
        if (state == State.SIGNING_IN || state == State.SIGNED_IN) return;
        state = State.SIGNING_IN;
        SIGN_IN.execute(() -> {
            for (int attempt = 1; ; attempt++) {
                try {
                    signInOnce();
                    state = State.SIGNED_IN;
                    return;
                } catch (AuthenticationException notOurs) {
                    fail("daltador.community.offline");
                    return;
                } catch (Exception problem) {
                    DaltaDorMod.LOGGER.warn("Community sign-in failed (try {}): {}", attempt, problem.toString());
                    if (attempt >= SIGN_IN_TRIES) {
                        fail("daltador.community.signInFailed");
                        return;
                    }
                }
            }
        });
    }

    /**
     * One sign-in attempt: ask for a challenge, join the session with it, and trade the
     * proof for a token.
     */
    private static void signInOnce() throws Exception {
        var user = Minecraft.getInstance().getUser();
        // The challenge must exist before the join, and verify must follow the join because the
        // API checks it. The token is stored only after verify succeeds.
        String serverId = call("POST", "/auth/challenge", new JsonObject(), TIMEOUT_MS)
            .getAsJsonObject().get("serverId").getAsString();
        join(user, serverId);
        JsonObject proof = new JsonObject();
        proof.addProperty("username", user.getName());
        proof.addProperty("serverId", serverId);
        JsonObject session = call("POST", "/auth/verify", proof, VERIFY_TIMEOUT_MS).getAsJsonObject();
        token = session.get("token").getAsString();
        playerName = session.get("name").getAsString();
    }

    /**
     * Clearing the token means later calls go out without an Authorization header.
     */
    private static void fail(String messageKey) {
        failureKey = messageKey;
        token = null;
        state = State.FAILED;
    }

    /**
     * Joins the session service with the challenge, so the API can verify this player.
     */
    private static void join(User user, String serverId)
        throws AuthenticationException {
        Minecraft.getInstance().services().sessionService()
            .joinServer(user.getProfileId(), user.getAccessToken(), serverId);
    }

    public static CompletableFuture<Page> list(String sort, String query, int offset, int limit) {
        return async(() -> {
            // Sort and query are URL-encoded; offset and limit are ints and go in as they are.
            JsonObject data = call("GET", "/presets?sort=" + Http.encode(sort)
                + "&q=" + Http.encode(query) + "&offset=" + offset + "&limit=" + limit, null).getAsJsonObject();
            List<Look> looks = new ArrayList<>();
            for (var el : data.getAsJsonArray("items")) looks.add(look(el.getAsJsonObject()));
            return new Page(looks, data.get("total").getAsInt());
        });
    }

    public static CompletableFuture<Look> fetch(String code) {
        // Surrounding whitespace from a pasted code is stripped before encoding.
        return async(() -> look(call("GET", "/presets/" + Http.encode(code.strip()), null).getAsJsonObject()));
    }

    public static CompletableFuture<Integer> like(String id, boolean liked) {
        return async(() -> {
            JsonObject body = new JsonObject();
            body.addProperty("liked", liked);
            JsonObject data = call("POST", "/presets/" + Http.encode(id) + "/like", body).getAsJsonObject();
            return data.get("likes").getAsInt();
        });
    }

    /** Asks the server for a link to the given page of the site. */
    public static CompletableFuture<String> siteLink(String path) {
        return async(() -> {
            JsonObject body = new JsonObject();
            body.addProperty("path", path);
            return call("POST", "/web/link", body).getAsJsonObject().get("url").getAsString();
        });
    }

    /**
     * The current look as JSON settings, with colours reduced to their RGB part and
     * null values left out.
     */
    public static JsonObject capture(LyricsConfig config) {
        JsonObject settings = new JsonObject();
        // Stored values are JSON text, so each is parsed back into a JSON value. The text "null"
        // becomes JsonNull and is skipped below.
        Map<String, String> raw = SavedLooks.capture(config, "").settings;
        for (var entry : raw.entrySet()) {
            JsonElement value = LookCode.parseJson(entry.getValue());
            // Keeps the low 24 bits, e.g. 0xFF112233 (-15654349) becomes 0x112233 (1122867). The
            // value must be numeric here.
            if (COLORS.contains(entry.getKey()) && value.isJsonPrimitive()) {
                value = LookCode.parseJson(String.valueOf(value.getAsInt() & 0xFFFFFF));
            }
            if (!value.isJsonNull()) settings.add(entry.getKey(), value);
        }
        return settings;
    }

    private static final List<String> COLORS = List.of(
        "lyricsColorHex", "secondColorHex", "lyricsOutlineColorHex", "glowColorHex");

    /** Turns community settings into a saved look, keeping only look fields. */
    public static LyricsConfig.SavedLook asSaved(Look look) {
        return asSaved(look.name(), look.settings());
    }

    public static LyricsConfig.SavedLook asSaved(String name, JsonObject settings) {
        LyricsConfig.SavedLook out = new LyricsConfig.SavedLook();
        out.name = name;
        for (var entry : settings.entrySet()) {
            // toString() writes JSON text, so string values keep their quotes, the same form
            // capture() parses back. Keys that are not look fields are dropped.
            if (SavedLooks.isLookField(entry.getKey())) out.settings.put(entry.getKey(), entry.getValue().toString());
        }
        return out;
    }

    private static Thread daemon(Runnable job, String name) {
        Thread thread = new Thread(job, name);
        thread.setDaemon(true);
        return thread;
    }

    private static <T> CompletableFuture<T> async(Job<T> job) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                // Runtime exceptions pass through as they are. Checked ones are wrapped so the
                // future fails with them as cause, which refusal() unwraps.
                return job.run();
            } catch (RuntimeException runtime) {
                throw runtime;
            } catch (Exception checked) {
                throw new CompletionException(checked);
            }
        }, WORKER);
    }

    /**
     * Sends a request to the API with the account's token attached, if any.
     */
    private static JsonElement call(String method, String path, JsonElement json)
        throws IOException, Refused {
        return call(method, path, json, TIMEOUT_MS);
    }

    /**
     * Same, with a caller-chosen timeout. An expired sign-in (401 "SignIn") signs the
     * client out.
     */
    private static JsonElement call(String method, String path, JsonElement json, int timeoutMs)
        throws IOException, Refused {
        // Read once, so the header uses one consistent token even if another thread clears it
        // meanwhile.
        String auth = token;
        String[] headers = auth != null ? new String[] { "Authorization", "Bearer " + auth } : null;
        Http.Response response = Http.send(method, API + path, json, "application/json", timeoutMs, headers);
        // An empty body counts as an empty object, so replies with no content still succeed.
        JsonElement body = response.body.length == 0
            ? new JsonObject() : response.json();
        // Any status of 400 or more fails the request; below that, the body is returned.
        if (response.status >= 400) {
            JsonObject err = body != null && body.isJsonObject() ? body.getAsJsonObject() : new JsonObject();
            String name = err.has("name") ? err.get("name").getAsString() : "";
            String message = err.has("message") ? err.get("message").getAsString() : "HTTP " + response.status;
            // Only this pair signs out. Other 401s and all other errors just fail the request.
            if (response.status == 401 && "SignIn".equals(name)) {
                token = null;
                state = State.SIGNED_OUT;
            }
            throw new Refused(response.status, name, message);
        }
        return body;
    }

    /**
     * authorId and liked are optional. A missing required field throws and fails the surrounding
     * future.
     */
    private static Look look(JsonObject o) {
        return new Look(
            o.get("id").getAsString(),
            o.get("code").getAsString(),
            o.get("name").getAsString(),
            o.get("author").getAsString(),
            o.has("authorId") ? o.get("authorId").getAsString() : "",
            o.get("likes").getAsInt(),
            o.has("liked") && o.get("liked").getAsBoolean(),
            o.getAsJsonObject("settings"));
    }

    /** The server's refusal behind a failed future, or {@code null} if it failed otherwise. */
    public static Refused refusal(Throwable problem) {
        Throwable at = problem;
        // Only one level of CompletionException is unwrapped.
        if (at instanceof CompletionException && at.getCause() != null) at = at.getCause();
        return at instanceof Refused r ? r : null;
    }
}
