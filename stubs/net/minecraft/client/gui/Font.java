// Stand-in for the game's font: a Java2D font whose reported widths are the whole-pixel advances it draws with.
// Space advances come from the font definitions under assets/.
package net.minecraft.client.gui;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    /** Glyph size and where the baseline sits below the top of a line, in GUI pixels. */
    private static final float SIZE = 8.0F;
    private static final float BASELINE = 7.0F;

    public final int lineHeight = 9;

    private final java.awt.Font plain =
            new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, 1).deriveFont(SIZE);
    private final java.awt.Font bold = plain.deriveFont(java.awt.Font.BOLD);
    /** Antialiased, fractional metrics: advances scale with the pose as drawn. */
    private final FontRenderContext context = new FontRenderContext(null, true, true);
    private final Map<FontDescription, Map<Integer, Float>> spaces = new ConcurrentHashMap<>();

    public enum DisplayMode { NORMAL, SEE_THROUGH }

    public int width(String text) {
        return width(FormattedCharSequence.forward(text, Style.EMPTY));
    }

    public int width(Component text) {
        return width(text.getVisualOrderText());
    }

    public int width(FormattedCharSequence text) {
        return (int) Math.ceil(walk(text, null, 0, 0));
    }

    /** Draws the text with the top of its line at y, in the graphics' colour unless a run has one. */
    void draw(Graphics2D g, FormattedCharSequence text, float x, float y, int argb) {
        g.setColor(new Color(argb, true));
        walk(text, g, x, y);
    }

    /** Measures the text, drawing it as well when g is given; returns the advance. */
    private float walk(FormattedCharSequence text, Graphics2D g, float x, float y) {
        Color base = g != null ? g.getColor() : null;
        float pen = x;
        for (FormattedCharSequence.Run run : text.runs()) {
            Style style = run.style();
            java.awt.Font face = style.isBold() ? bold : plain;
            Map<Integer, Float> space = spaces(style.font());
            if (g != null) {
                g.setColor(style.color() == null ? base
                        : new Color(base.getAlpha() << 24 | style.color(), true));
            }
            String s = run.text();
            int start = 0;
            for (int i = 0; i < s.length(); ) {
                int codePoint = s.codePointAt(i);
                int next = i + Character.charCount(codePoint);
                Float advance = space.get(codePoint);
                if (advance != null) {
                    // A space glyph only moves the pen.
                    pen = segment(g, face, s.substring(start, i), pen, y) + advance;
                    start = next;
                }
                i = next;
            }
            pen = segment(g, face, s.substring(start), pen, y);
        }
        return pen - x;
    }

    /** Each glyph advances a whole number of pixels, as in the game's font: a word is as wide as its letters. */
    private float segment(Graphics2D g, java.awt.Font face, String s, float pen, float y) {
        for (int i = 0; i < s.length(); ) {
            int next = s.offsetByCodePoints(i, 1);
            String glyph = s.substring(i, next);
            if (g != null) {
                g.setFont(face);
                g.drawString(glyph, pen, y + BASELINE);
            }
            pen += Math.round(face.getStringBounds(glyph, context).getWidth());
            i = next;
        }
        return pen;
    }

    private Map<Integer, Float> spaces(FontDescription font) {
        if (!(font instanceof FontDescription.Resource resource)) return Map.of();
        return spaces.computeIfAbsent(font, f -> readSpaces(resource.id(), new HashMap<>(), 0));
    }

    /** The space advances a font definition gives, following its references; other glyphs are Java2D's. */
    private static Map<Integer, Float> readSpaces(Identifier id, Map<Integer, Float> out, int depth) {
        String path = "/assets/" + id.getNamespace() + "/font/" + id.getPath() + ".json";
        try (InputStream in = Font.class.getResourceAsStream(path)) {
            if (in == null || depth > 8) return out;
            JsonObject definition = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject();
            for (JsonElement element : definition.getAsJsonArray("providers")) {
                JsonObject provider = element.getAsJsonObject();
                String type = provider.get("type").getAsString();
                if ("space".equals(type)) {
                    for (Map.Entry<String, JsonElement> a : provider.getAsJsonObject("advances").entrySet()) {
                        out.putIfAbsent(a.getKey().codePointAt(0), a.getValue().getAsFloat());
                    }
                } else if ("reference".equals(type)) {
                    String[] ref = provider.get("id").getAsString().split(":", 2);
                    readSpaces(ref.length == 2 ? Identifier.fromNamespaceAndPath(ref[0], ref[1])
                            : Identifier.fromNamespaceAndPath("minecraft", ref[0]), out, depth + 1);
                }
            }
        } catch (Exception unreadable) {
            // An unreadable definition leaves the default font.
        }
        return out;
    }
}
