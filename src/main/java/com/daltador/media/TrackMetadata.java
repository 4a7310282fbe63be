package com.daltador.media;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.daltador.lyrics.LrclibClient;
import com.daltador.util.Http;
import com.daltador.util.Text;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Album art, album and missing durations for a track the media session reported without them.
 *
 * <p>Lookups run on background threads. Results arrive later, through the concurrent fields
 * every getter already tolerates being empty.</p>
 */
final class TrackMetadata {

    /** Timeout of each HTTP request. */
    private static final int TIMEOUT_MS = 5_000;

    /** Used only until a source reports the real one, and overwritten as soon as it does. */
    private static final long FALLBACK_DURATION_MS = 180_000;

    /** Search results requested from each source. */
    private static final int RESULTS = 10;

    /** Daemon threads, so a hanging lookup never keeps the game from exiting. */
    private static final ExecutorService LOOKUPS = Executors.newCachedThreadPool(task -> {
        final Thread thread = new Thread(task, "DaltaDor-Metadata");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Identifies the current track. Results and downloads compare their own trackKey against it
     * and are dropped once another track has begun.
     */
    private volatile String key = "";
    private volatile long durationMs;
    private volatile String album = "";
    private final AtomicReference<byte[]> artwork = new AtomicReference<>();

    /** The source supplied its own cover; search results must not replace it. */
    private volatile boolean ownArtwork;

    /** Starts the lookup for a track whose source supplied no cover. */
    void beginLookup(final String trackKey, final String title, final String artist,
                     final String album, final long knownDurationMs) {
        beginLookup(trackKey, title, artist, album, knownDurationMs, null);
    }

    /**
     * @param artworkUrl a cover the source already had, downloaded instead of a searched one.
     */
    void beginLookup(final String trackKey, final String title, final String artist,
                     final String album, final long knownDurationMs, final String artworkUrl) {
        key = trackKey;
        // An unknown (0 or negative) duration shows as 180_000 ms until a search result replaces
        // it.
        durationMs = knownDurationMs > 0 ? knownDurationMs : FALLBACK_DURATION_MS;
        this.album = album == null ? "" : album;
        // Cleared so the previous track's cover is never shown for the new one.
        artwork.set(null);
        ownArtwork = !Text.isBlank(artworkUrl);

        if (ownArtwork) {
            // The supplied cover downloads in parallel with any search. ownArtwork then keeps
            // search results from replacing it.
            LOOKUPS.execute(() -> downloadArtwork(trackKey, artworkUrl));

            // With both the cover and the duration known, no search is made.
            if (knownDurationMs > 0) {
                return;
            }
        }

        final String query = buildQuery(title, artist);

        if (Text.isBlank(query)) {
            return;
        }

        final Wanted wanted = new Wanted(title, artist, album);

        LOOKUPS.execute(() -> {
            // Deezer is only asked when iTunes found no match and the track is still current.
            if (!lookupItunes(trackKey, query, wanted) && trackKey.equals(key)) {
                lookupDeezer(trackKey, query, wanted);
            }
        });
    }

    long durationMs(final long reportedMs) {
        if (reportedMs > 0) {
            return reportedMs;
        }

        final long known = durationMs;
        // Zero only before any beginLookup, and then the fallback applies.
        return known > 0 ? known : FALLBACK_DURATION_MS;
    }

    /** The reported album, or the one found by a lookup when none was reported. */
    String album(final String reportedAlbum) {
        return Text.isBlank(reportedAlbum) ? album : reportedAlbum;
    }

    byte[] artwork() {
        return artwork.get();
    }

    private boolean lookupItunes(final String trackKey, final String query, final Wanted wanted) {
        final JsonArray results = results(trackKey,
            System.getProperty("daltador.itunes", "https://itunes.apple.com") + "/search?entity=song&limit=" + RESULTS + "&term=" + Http.encode(query),
            "results");
        JsonObject chosen = null;
        // best starts at 0 and fit returns 0 for a mismatch, so only an entry with matching title
        // and artist can be chosen.
        int best = 0;

        for (int i = 0; results != null && i < results.size(); i++) {
            if (!results.get(i).isJsonObject()) {
                continue;
            }

            final JsonObject entry = results.get(i).getAsJsonObject();
            final int rank = wanted.fit(string(entry, "trackName"), string(entry, "artistName"),
                string(entry, "collectionName"));

            // Strictly greater: the source's own ranking is a tie-breaker, not an opinion to
            // override.
            if (rank > best) {
                chosen = entry;
                best = rank;
            }
        }

        // False tells the caller to try the second source.
        if (chosen == null) {
            return false;
        }

        if (chosen.has("trackTimeMillis") && !chosen.get("trackTimeMillis").isJsonNull()) {
            // Already milliseconds here. The other source reports seconds.
            durationMs = chosen.get("trackTimeMillis").getAsLong();
        }

        if (chosen.has("collectionName") && !chosen.get("collectionName").isJsonNull()) {
            album = chosen.get("collectionName").getAsString();
        }

        if (!ownArtwork && chosen.has("artworkUrl100") && !chosen.get("artworkUrl100").isJsonNull()) {
            // The 100px thumbnail upscales to mush at any card size - ask for the larger one.
            downloadArtwork(trackKey, chosen.get("artworkUrl100").getAsString().replace("100x100bb", "600x600bb"));
        }

        return true;
    }

    private void lookupDeezer(final String trackKey, final String query, final Wanted wanted) {
        final JsonArray results = results(trackKey,
            System.getProperty("daltador.deezer", "https://api.deezer.com") + "/search?limit=" + RESULTS + "&q=" + Http.encode(query), "data");
        JsonObject chosen = null;
        int best = 0;

        for (int i = 0; results != null && i < results.size(); i++) {
            if (!results.get(i).isJsonObject()) {
                continue;
            }

            final JsonObject entry = results.get(i).getAsJsonObject();
            final JsonObject artist = entry.has("artist") && entry.get("artist").isJsonObject()
                ? entry.getAsJsonObject("artist") : new JsonObject();
            final JsonObject album = entry.has("album") && entry.get("album").isJsonObject()
                ? entry.getAsJsonObject("album") : new JsonObject();
            final int rank = wanted.fit(string(entry, "title"), string(artist, "name"),
                string(album, "title"));

            if (rank > best) {
                chosen = entry;
                best = rank;
            }
        }

        if (chosen == null) {
            return;
        }

        if (chosen.has("duration") && !chosen.get("duration").isJsonNull()) {
            // Seconds to milliseconds: 215 becomes 215_000.
            durationMs = chosen.get("duration").getAsLong() * 1000L;
        }

        if (chosen.has("album") && chosen.get("album").isJsonObject()) {
            final JsonObject album = chosen.getAsJsonObject("album");

            if (album.has("title") && !album.get("title").isJsonNull()) {
                this.album = album.get("title").getAsString();
            }

            if (!ownArtwork && album.has("cover_big") && !album.get("cover_big").isJsonNull()) {
                downloadArtwork(trackKey, album.get("cover_big").getAsString());
            }
        }
    }

    private void downloadArtwork(final String trackKey, final String url) {
        try {
            final Http.Response response = Http.get(url, null, TIMEOUT_MS);

            // A cover that arrives after the track changed is discarded.
            if (response.status == 200 && trackKey.equals(key)) {
                artwork.set(response.body);
            }
        } catch (final Exception ignored) {
            // A failed download just leaves the card without art.
        }
    }

    private JsonArray results(final String trackKey, final String url, final String arrayField) {
        try {
            final Http.Response response = Http.get(url, "application/json", TIMEOUT_MS);

            // A reply for a track that is no longer current is treated as no results.
            if (response.status != 200 || !trackKey.equals(key)) {
                return null;
            }

            final JsonElement root = response.json();

            if (root == null || !root.isJsonObject()) {
                return null;
            }

            final JsonObject object = root.getAsJsonObject();

            if (!object.has(arrayField) || !object.get(arrayField).isJsonArray()) {
                return null;
            }

            return object.getAsJsonArray(arrayField);
        } catch (final Exception unusable) {
            return null;
        }
    }

    private static String string(final JsonObject object, final String field) {
        // Only primitives are read, so numbers come back as their text and objects as "".
        return object.has(field) && object.get(field).isJsonPrimitive()
            ? object.get(field).getAsString() : "";
    }

    private static String buildQuery(final String title, final String artist) {
        final String cleanTitle = LrclibClient.cleanTitle(title);
        final String cleanArtist = LrclibClient.cleanTitle(artist);
        // "artist title", or the title alone when the artist is blank. A blank result makes no
        // search.
        return (Text.isBlank(cleanArtist) ? cleanTitle : cleanArtist + " " + cleanTitle).trim();
    }

    /**
     * What was asked for, normalised once, to choose among search results.
     */
    private static final class Wanted {
        private final String title;
        private final String artist;
        private final String album;

        Wanted(final String title, final String artist, final String album) {
            // Title and artist go through cleanTitle like the search query. The album is only
            // normalised.
            this.title = normal(LrclibClient.cleanTitle(title));
            this.artist = normal(LrclibClient.cleanTitle(artist));
            this.album = normal(album);
        }

        /**
         * Only a track that answers to the same title and the same artist can win; a matching
         * album as well ranks it higher.
         */
        int fit(final String title, final String artist, final String album) {
            final String theirs = normal(LrclibClient.cleanTitle(title));

            // Titles must be equal after cleaning. An empty title never matches.
            if (theirs.isEmpty() || !theirs.equals(this.title)) {
                return 0;
            }

            final String by = normal(artist);

            // Artists may contain each other either way: a wanted "artist a" accepts "artist a,
            // artist b". An empty wanted artist accepts any, and an empty result artist is refused
            // when one is wanted.
            if (!this.artist.isEmpty() && !by.contains(this.artist)
                && (by.isEmpty() || !this.artist.contains(by))) {
                return 0;
            }

            return !this.album.isEmpty() && normal(album).equals(this.album) ? 2 : 1;
        }

        /** Bracketed parts are removed first, so their contents do not survive as stray words. */
        private static String normal(final String text) {
            if (text == null) {
                return "";
            }

            String value = text.toLowerCase(Locale.ROOT)
                .replaceAll("[(\\[{][^)\\]}]*[)\\]}]", " ");
            // Runs of anything but letters and digits collapse to one space: "don't stop!" becomes
            // "don t stop".
            value = value.replaceAll("[^\\p{L}\\p{N}]+", " ");
            return value.trim();
        }
    }
}
