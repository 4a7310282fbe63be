package com.daltador.lyrics;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.daltador.Platform;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Manual links from tracks to lrclib.net records, for tracks without a good automatic match.
 * <p>
 * Links are kept in a file of their own, keyed by track key.
 */
public final class LyricsLinks {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** The lrclib track number — the last number in the link, whole (a longer number is none). */
    private static final Pattern ID = Pattern.compile("(?<!\\d)(\\d{1,12})(?!.*\\d)");
    /** A real lrclib.net link. */
    private static final Pattern LRCLIB_LINK =
            Pattern.compile("^(?:https?://)?(?:www\\.)?lrclib\\.net/\\S*$", Pattern.CASE_INSENSITIVE);
    /** A bare track number, optionally prefixed with '#'. */
    private static final Pattern NUMBER = Pattern.compile("^\\s*#?\\d{1,12}\\s*$");

    /**
     * Loaded lazily by all(). It is touched only under the class lock that get, set and remove
     * hold.
     */
    private static Map<String, Long> links;

    private LyricsLinks() {
    }

    /**
     * Reads the track number out of a pasted lrclib.net link or bare number, or -1 if
     * the text is neither.
     */
    public static long parse(String link) {
        if (link == null) {
            return -1L;
        }
        String trimmed = link.trim();
        if (!LRCLIB_LINK.matcher(trimmed).matches() && !NUMBER.matcher(trimmed).matches()) {
            return -1L;
        }
        Matcher last = ID.matcher(trimmed);
        if (!last.find()) {
            return -1L;
        }
        try {
            long id = Long.parseLong(last.group(1));
            // 0 is refused as well, because callers treat any value <= 0 as "no link".
            return id > 0L ? id : -1L;
        } catch (NumberFormatException tooLong) {
            return -1L;
        }
    }

    public static synchronized long get(String trackKey) {
        Long id = all().get(trackKey);
        return id != null ? id : -1L;
    }

    public static synchronized void set(String trackKey, long id) {
        all().put(trackKey, id);
        save();
    }

    public static synchronized void remove(String trackKey) {
        if (all().remove(trackKey) != null) {
            save();
        }
    }

    /**
     * Reads the file once per run. If reading fails partway, the entries read before the failure
     * are kept. The next save then writes only what is in memory.
     */
    private static Map<String, Long> all() {
        if (links == null) {
            links = new LinkedHashMap<>();
            Path file = file();
            try {
                if (file != null && Files.isReadable(file)) {
                    JsonObject json = GSON.fromJson(
                            new String(Files.readAllBytes(file), StandardCharsets.UTF_8),
                            JsonObject.class);
                    // An empty file makes Gson return null here. The catch then leaves the map
                    // empty.
                    for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                        // A value that is not a number throws here, and the catch ends the load.
                        links.put(entry.getKey(), entry.getValue().getAsLong());
                    }
                }
            } catch (Exception broken) {
                // A corrupt links file costs the manual links, nothing else. The next
                // save rewrites it.
            }
        }
        return links;
    }

    /**
     * Writes the whole map each time. The caller holds the class lock, so writes don't interleave.
     */
    private static void save() {
        Path file = file();
        if (file == null) {
            return;
        }
        try {
            Files.createDirectories(file.getParent());
            Files.write(file, GSON.toJson(links).getBytes(StandardCharsets.UTF_8));
        } catch (IOException couldNot) {
            // An unwritable directory only means the links are not kept.
        }
    }

    /**
     * Null when no config directory can be found. Links then live in memory for this run only.
     */
    private static Path file() {
        try {
            return Platform.configDir().resolve("daltador").resolve("lyrics-links.json");
        } catch (Exception noPlace) {
            return null;
        }
    }
}
