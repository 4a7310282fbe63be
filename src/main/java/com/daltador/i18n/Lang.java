package com.daltador.i18n;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.daltador.Platform;
import com.daltador.config.LyricsConfig;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The mod's own UI language, chosen independently from the game's.
 * {@link #AUTO} follows the game.
 *
 * <p>Of the twelve bundled translations, all but {@link #ORIGINAL} are
 * marked as AI-translated. Every key falls back to English, and then to
 * the key itself.
 */
public final class Lang {

    public static final String AUTO = "auto";

    /** Selectable codes; {@link #AUTO} follows the game language. */
    public static final String[] LANGUAGES = {
        AUTO,
        "en_us", "tr_tr", "es_es", "pt_br", "de_de", "fr_fr", "ru_ru",
        "zh_cn", "ja_jp", "ko_kr", "pl_pl", "nl_nl"
    };

    /** Languages shown without the AI mark in {@link #label}; every other
     *  language carries it. */
    private static final Set<String> ORIGINAL = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList("en_us", "tr_tr")));

    private static final Map<String, String> NATIVE_NAMES = nativeNames();

    private static final String FALLBACK = "en_us";

    private Lang() {}

    private static final Gson GSON = new Gson();
    private static final Map<String, Map<String, String>> TABLES = new ConcurrentHashMap<>();

    /** Localized string: the active language's table, then English, then the key. */
    public static String tr(String key, Object... args) {
        // Tables load on first use per code and stay cached for the session. A missing or
        // unreadable resource is cached as empty, so every key falls through to English.
        String fmt = table(activeCode()).get(key);
        if (fmt == null) fmt = table(FALLBACK).getOrDefault(key, key);
        // Without arguments the text is returned unformatted, so a literal % is safe there. With
        // arguments, Locale.ROOT keeps number formatting independent of the user's locale.
        return args.length == 0 ? fmt : String.format(Locale.ROOT, fmt, args);
    }

    /** Display name of a config code; AUTO's own name follows the language. */
    public static String label(String code) {
        if (AUTO.equals(code)) return tr("daltador.language.auto");
        String base = NATIVE_NAMES.getOrDefault(code, code);
        // An unknown code is shown as the code itself, with the AI mark.
        return ORIGINAL.contains(code) ? base : base + " (AI)";
    }

    public static String activeCode() {
        String chosen = LyricsConfig.getInstance().modLanguage;
        // The config is read on every call, so a language change applies to the next tr without a
        // reload. Null and AUTO both follow the game.
        return resolve(chosen != null && !AUTO.equals(chosen) ? chosen : gameLanguage());
    }

    private static String resolve(String code) {
        if (code == null) return FALLBACK;
        String lower = code.toLowerCase(Locale.ROOT);
        if (NATIVE_NAMES.containsKey(lower)) return lower;
        int underscore = lower.indexOf('_');
        // A code without an underscore is matched as a language prefix: "de" becomes "de_" and
        // resolves to de_de. Only "zh" or other unmatched languages reach FALLBACK.
        String prefix = underscore > 0 ? lower.substring(0, underscore + 1) : lower + "_";
        // Simplified and traditional Chinese must never be confused: a Taiwan
        // or Hong Kong game language is therefore not served by zh_cn.
        // Exact lookup and FALLBACK still apply.
        if (!"zh_".equals(prefix)) {
            // First bundled variant of the same language wins, e.g. pt_pt
            // becomes pt_br.
            for (String known : LANGUAGES) {
                if (known.startsWith(prefix)) return known;
            }
        }
        return FALLBACK;
    }

    /** Game language, or the English fallback when it cannot be read yet. */
    private static String gameLanguage() {
        try {
            String code = Platform.gameLanguage();
            return code != null ? code : FALLBACK;
        } catch (RuntimeException notReady) {
            return FALLBACK;
        }
    }

    private static Map<String, String> nativeNames() {
        Map<String, String> names = new HashMap<>();
        names.put("en_us", "English");
        names.put("tr_tr", "T\u00fcrk\u00e7e");
        names.put("es_es", "Espa\u00f1ol");
        names.put("pt_br", "Portugu\u00eas (Brasil)");
        names.put("de_de", "Deutsch");
        names.put("fr_fr", "Fran\u00e7ais");
        names.put("ru_ru", "\u0420\u0443\u0441\u0441\u043a\u0438\u0439");
        names.put("zh_cn", "\u7b80\u4f53\u4e2d\u6587");
        names.put("ja_jp", "\u65e5\u672c\u8a9e");
        names.put("ko_kr", "\ud55c\uad6d\uc5b4");
        names.put("pl_pl", "Polski");
        names.put("nl_nl", "Nederlands");
        return Collections.unmodifiableMap(names);
    }

    private static Map<String, String> table(String code) {
        return TABLES.computeIfAbsent(code, Lang::load);
    }

    private static Map<String, String> load(String code) {
        String path = "/assets/daltador/lang/" + code + ".json";
        try (InputStream in = Lang.class.getResourceAsStream(path)) {
            // A missing resource gives an empty table, not an error.
            if (in == null) return Collections.emptyMap();
            JsonObject json = GSON.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), JsonObject.class);
            Map<String, String> entries = new HashMap<>();
            for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                // A value that is not a JSON primitive throws here, and the whole table is treated
                // as empty.
                entries.put(entry.getKey(), entry.getValue().getAsString());
            }
            return entries;
        } catch (Exception unreadable) {
            // An unreadable table is treated as empty, so lookups fall back
            // to English.
            return Collections.emptyMap();
        }
    }
}
