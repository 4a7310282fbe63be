package com.daltador.community;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.daltador.config.LyricsConfig;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * An `stl1:` look code: the captured look settings as JSON, deflated and encoded with
 * URL-safe Base64 without padding.
 *
 * Decompression stops once the output passes the size limit, since codes come from other
 * players and the clipboard.
 */
public final class LookCode {
    public static final String PREFIX = "stl1:";

    /** Upper bound on the inflated JSON of a code. */
    private static final int MAX_JSON_BYTES = 16 * 1024;

    private LookCode() {}

    public static String of(LyricsConfig config) {
        byte[] payload = CommunityClient.capture(config).toString().getBytes(StandardCharsets.UTF_8);
        // A default Deflater writes the zlib format, which the default Inflater in read() expects.
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        deflater.setInput(payload);
        deflater.finish();
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        while (!deflater.finished()) packed.write(buffer, 0, deflater.deflate(buffer));
        deflater.end();
        // The URL-safe alphabet without padding keeps '+', '/' and '=' out of the code.
        return PREFIX + Base64.getUrlEncoder().withoutPadding().encodeToString(packed.toByteArray());
    }

    /**
     * Whether the text starts with the code prefix (case-insensitive, ignoring surrounding whitespace).
     */
    public static boolean looksLikeOne(String text) {
        // Case-insensitive, so "STL1:" passes. read() then cuts the prefix by length, which works
        // whatever its case.
        return text != null && text.strip().regionMatches(true, 0, PREFIX, 0, PREFIX.length());
    }

    /** Parses JSON text with {@link JsonParser}. */
    static JsonElement parseJson(String json) {
        return JsonParser.parseString(json);
    }

    /** Parsed JSON object of a code; {@code null} when {@link #looksLikeOne} is false or the payload is unreadable. */
    public static JsonObject read(String code) {
        if (!looksLikeOne(code)) return null;
        Inflater inflater = new Inflater();
        try {
            // The URL decoder accepts input without padding, matching of().
            inflater.setInput(Base64.getUrlDecoder().decode(code.strip().substring(PREFIX.length())));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            while (!inflater.finished()) {
                int produced = inflater.inflate(buffer);
                // No output while the inflater wants more input or a preset dictionary means
                // truncated or foreign data.
                if (produced == 0 && (inflater.needsInput() || inflater.needsDictionary())) return null;
                out.write(buffer, 0, produced);
                // Checked after each write of up to 1024 bytes, so at most 17,408 bytes are held
                // before rejecting.
                if (out.size() > MAX_JSON_BYTES) return null;
            }
            JsonElement parsed = parseJson(new String(out.toByteArray(), StandardCharsets.UTF_8));
            // Valid JSON that is not an object, such as an array, is also treated as unreadable.
            return parsed.isJsonObject() ? parsed.getAsJsonObject() : null;
        } catch (DataFormatException | RuntimeException e) {
            // Bad Base64, corrupt deflate data or invalid JSON all mean an unreadable code.
            return null;
        } finally {
            // Frees the inflater's native memory on every path, including the early returns.
            inflater.end();
        }
    }
}
