package com.daltador.lyrics;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.daltador.config.LyricsConfig;
import com.daltador.util.Http;
import com.daltador.util.InstallId;
import com.daltador.util.Text;

import java.io.IOException;
import java.text.Normalizer;
import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;

/**
 * Synced-lyrics lookup, two sources:
 * <ol>
 *   <li>our own server, asked first; a full match from it is taken without asking further.</li>
 *   <li>{@code lrclib.net}, the open database, asked next.</li>
 * </ol>
 * <p>
 * <b>Lookup order</b> on each source, stopping at the first that answers with synced lyrics:
 * </p>
 * <ol>
 *   <li><b>get</b> — cleaned artist and track, album, duration.</li>
 *   <li><b>search</b> — track and artist as fields, then the track alone, then an
 *       alternative "artist - title" reading, then a reading by channel, and last a
 *       free-text search.</li>
 * </ol>
 * <p>
 * Search results are judged here rather than taken in the order the service returns them.
 * </p>
 * <p>
 * Only synced lyrics count.
 * </p>
 */
public final class LrclibClient {

    /** One lyrics server. */
    static final class Source {
        final boolean ours;
        volatile String base;
        /** Wall-clock time in ms before which this source isn't asked. */
        volatile long quietUntil;

        Source(String base, boolean ours)
        {
            this.base = base;
            this.ours = ours;
        }

        String exactUrl()
        {
            return base + "/api/get";
        }

        String searchUrl()
        {
            return base + "/api/search";
        }
    }

    /** Our own server, asked first. */
    private static final Source OURS = new Source(System.getProperty("daltador.ourServer", "https://server.example"), true);
    private static final Source LRCLIB = new Source(System.getProperty("daltador.lrclib", "https://lrclib.net"), false);

    private static final int TIMEOUT_MS = 8000;
    /** Shorter timeout for our server, since LRCLIB is still asked after it. */
    private static final int OURS_TIMEOUT_MS = 4000;
    /** How long our server is left alone after it fails. */
    private static final long OURS_REST_MS = 5 * 60_000L;
    /** The longest Retry-After that is waited out inline before retrying. */
    private static final long MAX_INLINE_WAIT_MS = 3_000L;
    /** Largest random share added to a Retry-After wait, so retries spread out. */
    private static final double RETRY_JITTER_SHARE = 0.3;
    /** How far apart the durations can be for a match the title alone couldn't prove. */
    private static final long OTHER_SCRIPT_MAX_GAP_MS = 2_000L;
    /** Stands in for "no usable duration", without overflowing when compared. */
    private static final long UNKNOWN_GAP = Long.MAX_VALUE >> 1;
    /** How many lines with text an entry needs to count as lyrics. */
    private static final int MIN_LYRIC_LINES = 3;
    /** Shortest compacted artist name that may be matched as a substring of another. */
    private static final int MIN_SQUEEZED_NAME = 5;

    private static final Pattern BRACKETED = Pattern.compile("[(\\[{]([^)\\]}]*)[)\\]}]");
    /** A bracket that holds part of what the track is, rather than decoration. */
    private static final Pattern KEEP_BRACKET =
            Pattern.compile("\\s*(?:part|pt|vol|volume|chapter|ch)(?:\\.\\s*|\\s+)[0-9ivxlc]+\\s*", Pattern.CASE_INSENSITIVE);
    private static final Pattern FEATURING =
            Pattern.compile("\\s+(?:feat\\.?|ft\\.?|featuring)\\s+.*$", Pattern.CASE_INSENSITIVE);
    private static final Pattern NOISE_WORDS = Pattern.compile(
            "\\b(?:official|lyrics?|lyric video|music video|audio|visualizer|hd|4k|remastered|explicit|mv)\\b",
            Pattern.CASE_INSENSITIVE);
    /** " - Topic" and " - VEVO" channel suffixes. */
    private static final Pattern CHANNEL_SUFFIX =
            Pattern.compile("\\s*-\\s*(?:topic|vevo)\\s*$", Pattern.CASE_INSENSITIVE);
    /** A trailing " - ... remastered / radio edit / from ..." edition note. */
    private static final Pattern EDITION_SUFFIX = Pattern.compile(
            "\\s+-\\s+[^-]*\\b(?:remaster(?:ed)?|radio edit|single version|album version|mono|stereo|from)\\b[^-]*$",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern WHITESPACE = Pattern.compile("\\s{2,}");
    private static final Pattern TITLE_SEPARATOR = Pattern.compile("\\s+[-\u2013\u2014]\\s+");
    /** A channel-name tail such as "VEVO" or "Official". */
    private static final Pattern CHANNEL_TAIL = Pattern.compile("\\s*(?:VEVO|[Oo]fficial)$");
    /** Boundary between a lowercase and an uppercase letter, to split glued channel handles. */
    private static final Pattern CAMEL_HUMP = Pattern.compile("(?<=\\p{Ll})(?=\\p{Lu})");
    /** Separators between several credited artists in one name. */
    private static final Pattern ARTIST_SEPARATOR =
            Pattern.compile("\\s*(?:,|;|&|\\s(?:feat|ft)\\.?\\s)\\s*", Pattern.CASE_INSENSITIVE);
    /** Wider set of separators between credits, for matching one credit among several. */
    private static final Pattern ARTIST_PARTS =
            Pattern.compile("\\s*(?:,|;|&|\\+|/|\\s(?:feat|ft)\\.?\\s|\\sfeaturing\\s|\\s(?:x|and|with|vs\\.?)\\s)\\s*",
                    Pattern.CASE_INSENSITIVE);
    private static final Pattern LATIN_LETTER = Pattern.compile("[a-z]");
    private static final Pattern OTHER_LETTER = Pattern.compile("[^a-z0-9]");
    /** "pt." and "vol." before a number, expanded to "part" and "volume". */
    private static final Pattern PART_WORD = Pattern.compile("\\bpt(?:\\.\\s*|\\s+)(?=[0-9ivxlc]+\\b)");
    private static final Pattern VOLUME_WORD = Pattern.compile("\\bvol(?:\\.\\s*|\\s+)(?=[0-9ivxlc]+\\b)");
    private static final Pattern PART_MARK = Pattern.compile("\\b(part|volume|chapter)\\s+([0-9ivxlc]+)\\b");
    private static final Pattern MARKS = Pattern.compile("\\p{M}+");
    private static final Pattern QUOTES = Pattern.compile(
            "^['\"\u2018\u2019\u201c\u201d\u300c\u300e]+|['\"\u2018\u2019\u201c\u201d\u300d\u300f]+$");
    private static final Pattern NOT_LETTER_OR_DIGIT = Pattern.compile("[^\\p{L}\\p{N}]+");

    private LrclibClient()
    {
    }

    /** A lyrics source couldn't be reached, or asked to be left alone for a while. */
    public static final class UnavailableException extends Exception {

        private final long retryAfterMs;

        public UnavailableException(String reason)
        {
            this(reason, 0L);
        }

        public UnavailableException(String reason, long retryAfterMs)
        {
            super(reason, null, false, false);
            this.retryAfterMs = retryAfterMs;
        }

        /** How long the host asked us to keep away for, or 0 if it didn't say. */
        public long retryAfterMs()
        {
            return retryAfterMs;
        }
    }

    /** A synced-lyrics candidate and how well it matched. */
    static final class Match {
        final String lrc;
        /** Higher is better. See {@link LrclibClient#matchTier}. */
        final int tier;
        /** How far off the wanted duration the candidate was; {@link LrclibClient#UNKNOWN_GAP} without one. */
        final long gap;

        Match(String lrc, int tier, long gap)
        {
            this.lrc = lrc;
            this.tier = tier;
            this.gap = gap;
        }

        /**
         * The better of two matches: the higher tier wins, and between equal tiers the
         * smaller duration gap. A null match loses to any other.
         */
        static Match better(Match first, Match second)
        {
            if (first == null) return second;
            if (second == null) return first;
            if (first.tier != second.tier) return first.tier > second.tier ? first : second;
            return first.gap < second.gap ? first : second;
        }
    }

    /** One artist/title pair to try the services with. */
    static final class Reading {
        final String artist;
        final String title;

        Reading(String artist, String title)
        {
            this.artist = artist;
            this.title = title;
        }

        @Override
        public String toString()
        {
            return artist + " | " + title;
        }
    }

    /** Strips the decoration players and uploaders add: "(feat. ...)", "[Official Video]", … */
    public static String cleanTitle(String raw)
    {
        if (Text.isBlank(raw)) return "";
        String s = CHANNEL_SUFFIX.matcher(raw).replaceAll("");
        s = dropBrackets(s);
        s = FEATURING.matcher(s).replaceAll("");
        s = EDITION_SUFFIX.matcher(s).replaceAll("");
        s = NOISE_WORDS.matcher(s).replaceAll(" ");
        // underscores stand in for spaces
        s = s.replace('_', ' ');
        s = WHITESPACE.matcher(s).replaceAll(" ").trim();
        // if cleaning emptied it, the original is at least searchable
        return s.isEmpty() ? raw.trim() : s;
    }

    /** Removes every group in round, square or curly brackets that isn't a part marker. */
    static String dropBrackets(String s)
    {
        Matcher m = BRACKETED.matcher(s);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            boolean keep = KEEP_BRACKET.matcher(m.group(1)).matches();
            m.appendReplacement(out, Matcher.quoteReplacement(keep ? " " + m.group() + " " : " "));
        }
        m.appendTail(out);
        return out.toString();
    }

    /** {@link #cleanTitle} for artist names, also dropping a channel tail like "VEVO" or "Official". */
    static String cleanArtist(String raw)
    {
        String s = cleanTitle(raw);
        // A single-word handle left before the tail is split at its camel humps.
        Matcher tail = CHANNEL_TAIL.matcher(s);
        if (tail.find() && tail.start() > 0) {
            String head = s.substring(0, tail.start()).trim();
            if (head.indexOf(' ') < 0) {
                head = CAMEL_HUMP.matcher(head).replaceAll(" ");
            }
            s = head;
        }
        return s;
    }

    /** The first of several credited artists, or the whole name when there's only one. */
    static String primaryArtist(String artist)
    {
        for (String part : ARTIST_SEPARATOR.split(artist)) {
            if (!part.trim().isEmpty()) return part.trim();
        }
        return artist;
    }

    /**
     * An alternative reading of the track: "artist - title" split out of the title, or
     * else the title with only the primary artist. Null when neither gives anything new.
     */
    static Reading secondReading(String artist, String title)
    {
        String[] parts = TITLE_SEPARATOR.split(title, 2);
        if (parts.length == 2) {
            String left = cleanArtist(parts[0]);
            String right = cleanTitle(parts[1]);
            if (!left.isEmpty() && !right.isEmpty()) return new Reading(left, right);
        }
        String primary = primaryArtist(artist);
        return primary.equals(artist) ? null : new Reading(primary, title);
    }

    /**
     * The reported artist with the part after the title's dash as the title, when the
     * part before the dash isn't the artist. Null otherwise.
     */
    static Reading channelReading(Reading reported)
    {
        if (reported.artist.isEmpty()) return null;
        String[] parts = TITLE_SEPARATOR.split(reported.title, 2);
        if (parts.length != 2) return null;
        String right = stripQuotes(cleanTitle(parts[1]));
        if (right.isEmpty() || compact(parts[0]).equals(compact(reported.artist))) return null;
        return new Reading(reported.artist, right);
    }

    private static String stripQuotes(String s)
    {
        return QUOTES.matcher(s).replaceAll("").trim();
    }

    /**
     * Find synced lyrics, or null if nothing useful exists.
     *
     * @param artist reported artist
     * @param title  reported track title
     * @param album  reported album, may be blank
     * @param durationMs track length in ms, used to disambiguate (0 if unknown)
     */
    public static String fetchSynced(String artist, String title, String album, long durationMs)
            throws UnavailableException
    {
        Reading reported = new Reading(cleanArtist(artist), cleanTitle(title));
        if (reported.title.isEmpty()) return null;

        Match ours = null;
        try {
            ours = lookup(OURS, reported, album, durationMs);
            // A full title-and-artist match from our server is taken as is.
            if (ours != null && ours.tier >= 3) return ours.lrc;
        } catch (UnavailableException down) {
            // Our server failing doesn't stop the LRCLIB lookup.
        }

        Match theirs;
        try {
            theirs = lookup(LRCLIB, reported, album, durationMs);
        } catch (UnavailableException unavailable) {
            // LRCLIB is unavailable: fall back to what our server had, if anything.
            if (ours != null) return ours.lrc;
            throw unavailable;
        }

        Match best = Match.better(ours, theirs);
        return best == null ? null : best.lrc;
    }

    private static Match lookup(Source source, Reading reported, String album, long durationMs)
            throws UnavailableException
    {
        Match m = null;
        // Without an artist there is no exact lookup to try.
        if (!reported.artist.isEmpty()) {
            m = exactLookup(source, reported, album, durationMs);
        }
        if (m == null) {
            m = searchLookup(source, fieldSearchUrl(source, reported), reported, durationMs);
        }

        // The title alone, then: a wrong artist in the search terms is worse than none.
        if (m == null && !reported.artist.isEmpty()) {
            Reading titleOnly = new Reading("", reported.title);
            m = searchLookup(source, fieldSearchUrl(source, titleOnly), reported, durationMs);
        }

        // An alternative reading of artist and title.
        Reading second = m == null ? secondReading(reported.artist, reported.title) : null;
        if (second != null) {
            m = searchLookup(source, fieldSearchUrl(source, second), second, durationMs);
        }

        // The reported artist with the title's second half.
        Reading viaChannel = m == null && second != null ? channelReading(reported) : null;
        if (viaChannel != null) {
            m = searchLookup(source, fieldSearchUrl(source, viaChannel), viaChannel, durationMs);
        }

        // Last resort: a free-text search, judged against each reading in turn.
        if (m == null) {
            Reading widest = second != null ? second : reported;
            String q = (widest.artist + " " + widest.title).trim();
            JsonElement body = get(source, source.searchUrl() + "?q=" + encode(q));
            if (body != null && body.isJsonArray()) {
                Reading[] order = second != null
                        ? new Reading[]{ second, new Reading(second.title, second.artist), reported }
                        : new Reading[]{ reported };
                for (Reading wanted : order) {
                    m = bestMatch(body.getAsJsonArray(), wanted, durationMs);
                    if (m != null) break;
                }
            }
        }
        return m;
    }

    // -------------------------------------------------------------- internals

    /** Exact lookup by title, artist, and album and duration when known. */
    private static Match exactLookup(Source source, Reading reading, String album, long durationMs)
            throws UnavailableException
    {
        StringBuilder query = new StringBuilder(source.exactUrl())
                .append("?track_name=").append(encode(reading.title))
                .append("&artist_name=").append(encode(reading.artist));
        if (!Text.isBlank(album)) query.append("&album_name=").append(encode(album));
        if (durationMs > 0) query.append("&duration=").append(Math.round(durationMs / 1000.0));

        JsonElement el = get(source, query.toString());
        if (el == null || !el.isJsonObject()) return null;

        JsonObject o = el.getAsJsonObject();
        String lrc = syncedOf(o);
        return lrc == null || isJunk(lrc) ? null : new Match(lrc, 3, durationGap(o, durationMs));
    }

    /** Whether an entry has fewer than {@link #MIN_LYRIC_LINES} lines with text. */
    static boolean isJunk(String lrc)
    {
        int textLines = 0;
        for (LyricLine line : LrcParser.parse("", lrc).lines()) {
            if (!line.hasText()) continue;
            if (++textLines >= MIN_LYRIC_LINES) return false;
        }
        return true;
    }

    private static String fieldSearchUrl(Source source, Reading reading)
    {
        String url = source.searchUrl() + "?track_name=" + encode(reading.title);
        return reading.artist.isEmpty() ? url : url + "&artist_name=" + encode(reading.artist);
    }

    /** One search, judged against what was asked. Null when nothing in it is this track. */
    private static Match searchLookup(Source source, String url, Reading wanted, long durationMs)
            throws UnavailableException
    {
        JsonElement el = get(source, url);
        return el == null || !el.isJsonArray() ? null : bestMatch(el.getAsJsonArray(), wanted, durationMs);
    }

    /**
     * The best candidate a search returned for {@code wanted}: the highest tier, then the
     * smallest duration gap, skipping entries without synced lyrics or with too few lines.
     */
    static Match bestMatch(JsonArray results, Reading wanted, long durationMs)
    {
        String wantTitle = compact(wanted.title);
        String wantWords = words(wanted.title);
        if (wantTitle.isEmpty()) return null;

        Match best = null;
        for (JsonElement el : results) {
            if (!el.isJsonObject()) continue;
            JsonObject o = el.getAsJsonObject();
            String lrc = syncedOf(o);
            if (lrc == null) continue;

            long gap = durationGap(o, durationMs);
            String candidateTitle = stringOf(o, "trackName");
            int tier = matchTier(wantTitle, wantWords, wanted.artist,
                    compact(candidateTitle), words(candidateTitle), stringOf(o, "artistName"), gap);
            if (tier > 0 && (best == null || tier > best.tier || (tier == best.tier && gap < best.gap))
                    && !isJunk(lrc)) {
                best = new Match(lrc, tier, gap);
            }
        }
        return best;
    }

    /**
     * How well a candidate agrees with the track, or 0 when it doesn't.
     *
     * <ul>
     *   <li>3: same title and same artist.</li>
     *   <li>2: one title's words contain the other's, and same artist.</li>
     *   <li>1: same title, artists written in different scripts, and durations within
     *       {@link #OTHER_SCRIPT_MAX_GAP_MS}.</li>
     * </ul>
     * Part, volume or chapter marks must agree in every case.
     */
    static int matchTier(String wantTitle, String wantWords, String wantArtist,
                         String title, String titleWords, String artist, long gap)
    {
        if (!partMark(wantWords).equals(partMark(titleWords))) return 0;
        boolean sameTitle = title.equals(wantTitle);
        // A subset rather than equality, so a title with a suffix after it still answers.
        boolean nearTitle = sameTitle || Math.min(title.length(), wantTitle.length()) >= 3
                && (holdsWords(titleWords, wantWords) || holdsWords(wantWords, titleWords));
        boolean sameArtist = sameArtist(wantArtist, artist);
        if (sameTitle && sameArtist) return 3;
        if (nearTitle && sameArtist) return 2;

        return sameTitle && gap <= OTHER_SCRIPT_MAX_GAP_MS && otherScripts(compact(wantArtist), compact(artist))
                ? 1 : 0;
    }

    /** Whether two artist names, once normalised, name the same artist or share a credit. */
    static boolean sameArtist(String wanted, String candidateArtist)
    {
        String want = compact(wanted);
        if (want.isEmpty()) return true;   // no artist asked for: anything goes
        String artist = compact(candidateArtist);
        if (artist.isEmpty()) return false;
        if (artist.equals(want)) return true;

        String shorter = artist.length() < want.length() ? artist : want;
        String longer = shorter == artist ? want : artist;
        // A substring only counts when the shorter name is long enough; otherwise whole words must match.
        if (shorter.length() >= MIN_SQUEEZED_NAME
                ? longer.contains(shorter)
                : holdsWords(words(shorter == artist ? wanted : candidateArtist), words(shorter == artist ? candidateArtist : wanted))) {
            return true;
        }

        // One credit among several, of at least two characters, matching exactly.
        for (String part : ARTIST_PARTS.split(wanted)) {
            String name = compact(part);
            if (name.length() < 2) continue;
            for (String credit : ARTIST_PARTS.split(candidateArtist)) {
                if (name.equals(compact(credit))) return true;
            }
        }
        return false;
    }

    private static String partMark(String words)
    {
        Matcher m = PART_MARK.matcher(words);
        return m.find() ? m.group(1) + " " + m.group(2) : "";
    }

    /**
     * Whether one name is written in Latin letters only while the other, non-empty, has
     * no Latin letter at all.
     */
    private static boolean otherScripts(String wanted, String candidate)
    {
        return latinOnly(wanted) && !candidate.isEmpty() && !LATIN_LETTER.matcher(candidate).find()
                || latinOnly(candidate) && !wanted.isEmpty() && !LATIN_LETTER.matcher(wanted).find();
    }

    /** Carries at least one Latin letter, and nothing but Latin letters and digits. */
    private static boolean latinOnly(String compacted)
    {
        return LATIN_LETTER.matcher(compacted).find() && !OTHER_LETTER.matcher(compacted).find();
    }

    /** Normalised and stripped of everything but letters and digits: the form titles are compared in. */
    static String compact(String s)
    {
        return NOT_LETTER_OR_DIGIT.matcher(plain(s)).replaceAll("");
    }

    /** {@link #compact}, but with the spaces left in, for matching one name inside another. */
    static String words(String s)
    {
        return NOT_LETTER_OR_DIGIT.matcher(plain(s)).replaceAll(" ").trim();
    }

    /**
     * Everything about a name that isn't the name: accents (decomposed, so the letter
     * survives), case, brackets and featuring credits.
     */
    private static String plain(String s)
    {
        if (s == null) return "";
        s = MARKS.matcher(Normalizer.normalize(s, Normalizer.Form.NFKD)).replaceAll("");
        // Bracketed groups go, except part markers.
        s = dropBrackets(s);
        // So does the crediting tacked on the end.
        s = FEATURING.matcher(s).replaceAll("");
        s = s.toLowerCase(Locale.ROOT);
        // "Part II" and "Pt. II" name the same track, and so do "Volume" and "Vol.".
        s = PART_WORD.matcher(s).replaceAll("part ");
        s = VOLUME_WORD.matcher(s).replaceAll("volume ");
        // Latin letters a decomposition can't split, substituted by hand.
        return s.replace('\u0131', 'i').replace('\u0142', 'l').replace('\u0111', 'd')
                .replace('\u00f8', 'o').replace("\u00e6", "ae").replace("\u0153", "oe")
                .replace("\u00df", "ss");
    }

    /** Whether {@code part} appears in {@code text} as a run of whole words. */
    private static boolean holdsWords(String text, String part)
    {
        return !part.isEmpty() && (" " + text + " ").contains(" " + part + " ");
    }

    /** How far the candidate's length is from the track's, or {@link #UNKNOWN_GAP} with no duration given. */
    private static long durationGap(JsonObject o, long durationMs)
    {
        return durationMs > 0 && o.has("duration") && !o.get("duration").isJsonNull()
                ? Math.abs(Math.round(o.get("duration").getAsDouble() * 1000) - durationMs)
                : UNKNOWN_GAP;
    }

    private static String stringOf(JsonObject o, String member)
    {
        return o.has(member) && !o.get(member).isJsonNull() ? o.get(member).getAsString() : "";
    }

    /** The synced-lyrics member, or null when it's missing, null or blank. */
    private static String syncedOf(JsonObject o)
    {
        if (!o.has("syncedLyrics") || o.get("syncedLyrics").isJsonNull()) return null;
        String s = o.get("syncedLyrics").getAsString();
        return Text.isBlank(s) ? null : s;
    }

    // ------------------------------------------------------------------ http

    /**
     * One request. For LRCLIB, a Retry-After of up to {@link #MAX_INLINE_WAIT_MS} is waited
     * out, stretched by a random share, and the request is tried once more.
     *
     * @throws UnavailableException with the host's {@link UnavailableException#retryAfterMs()}
     */
    static JsonElement get(Source source, String url) throws UnavailableException
    {
        try {
            return getOnce(source, url);
        } catch (UnavailableException unavailable) {
            long wait = unavailable.retryAfterMs();
            if (wait <= 0 || wait > MAX_INLINE_WAIT_MS || source.ours) throw unavailable;
            try {
                Thread.sleep(wait + (long) (wait * RETRY_JITTER_SHARE * ThreadLocalRandom.current().nextDouble()));
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                throw unavailable;
            }
            return getOnce(source, url);
        }
    }

    private static JsonElement getOnce(Source source, String url) throws UnavailableException
    {
        long cooling = source.quietUntil - System.currentTimeMillis();
        if (cooling > 0) throw new UnavailableException("waiting out Retry-After", cooling);

        Http.Response response;
        try {
            response = Http.get(url, "application/json", source.ours ? OURS_TIMEOUT_MS : TIMEOUT_MS,
                    headersFor(source));
        } catch (SSLException oldJava) {
            throw rest(source, new UnavailableException(oldJava.getClass().getSimpleName()));
        } catch (IOException | RuntimeException failed) {
            throw rest(source, new UnavailableException(failed.getClass().getSimpleName()));
        }

        if (response.status == 429 || response.status >= 500) {
            if (response.retryAfterMs > 0) {
                source.quietUntil = System.currentTimeMillis() + response.retryAfterMs;
            }
            throw rest(source, new UnavailableException("HTTP " + response.status, response.retryAfterMs));
        }
        if (response.status != 200) return null;   // 404 et al: no lyrics

        try {
            return response.json();
        } catch (Exception garbled) {
            throw rest(source, new UnavailableException("unreadable reply"));
        }
    }

    /**
     * After a failure, leaves our server alone for {@link #OURS_REST_MS}; LRCLIB isn't
     * benched here.
     */
    private static UnavailableException rest(Source source, UnavailableException failure)
    {
        if (source.ours) {
            source.quietUntil = Math.max(source.quietUntil, System.currentTimeMillis() + OURS_REST_MS);
        }
        return failure;
    }

    // -------------------------------------------------------------- lookups by id
    //
    // These go to LRCLIB and nowhere else.

    /** The synced lyrics of one LRCLIB record, by its id. */
    static String fetchById(long id) throws UnavailableException
    {
        JsonElement el = get(LRCLIB, LRCLIB.base + "/api/get/" + id);
        if (el == null || !el.isJsonObject()) return null;
        return syncedOf(el.getAsJsonObject());
    }

    /**
     * LRCLIB's own names for a record: artist first, title second. Null when there is no
     * such record.
     */
    static String[] describe(long id) throws UnavailableException
    {
        JsonElement el = get(LRCLIB, LRCLIB.base + "/api/get/" + id);
        if (el == null || !el.isJsonObject()) return null;
        JsonObject o = el.getAsJsonObject();
        return new String[]{ stringOf(o, "artistName"), stringOf(o, "trackName") };
    }

    /**
     * Tells our server which LRCLIB record belongs to this track. Only sent when usage
     * sharing is on; best-effort, failures are ignored.
     */
    static void reportLink(String artist, String title, String album, long durationMs, long id)
    {
        String[] headers = headersFor(OURS);
        if (headers == null) return;
        try {
            JsonObject body = new JsonObject();
            body.addProperty("artist", artist);
            body.addProperty("title", title);
            body.addProperty("album", album == null ? "" : album);
            body.addProperty("duration", Math.round(durationMs / 1000.0));
            body.addProperty("id", id);
            Http.send("POST", OURS.base + "/api/link", body, "application/json",
                    OURS_TIMEOUT_MS, headers);
        } catch (Exception ignored) {
        }
    }

    /**
     * Tells our server whether something is playing. Only sent when usage sharing is on
     * and our server isn't being left alone.
     */
    static void ping(boolean playing)
    {
        String[] headers = headersFor(OURS);
        if (headers == null || System.currentTimeMillis() < OURS.quietUntil) return;
        try {
            Http.get(OURS.base + "/api/ping?playing=" + (playing ? 1 : 0),
                    "application/json", OURS_TIMEOUT_MS, headers);
        } catch (Exception ignored) {
            // A ping that didn't arrive doesn't matter.
        }
    }

    /** Headers for our server only, when usage sharing is on; null otherwise. */
    private static String[] headersFor(Source source)
    {
        if (!source.ours || !LyricsConfig.getInstance().shareUsageStats) return null;
        return new String[]{ "X-STL-Install", InstallId.get(), "X-STL-OS", OS };
    }

    /** "windows", "mac", "linux" or "other". */
    private static final String OS = osFamily();

    private static String osFamily()
    {
        String o = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        return o.contains("win") ? "windows" : o.contains("mac") || o.contains("darwin") ? "mac"
                : o.contains("linux") ? "linux" : "other";
    }

    private static String encode(String s)
    {
        return Http.encode(s);
    }
}
