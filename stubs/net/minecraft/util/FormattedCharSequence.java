// Stand-in for the game's formatted text in drawing order: runs of text, each with its style.
package net.minecraft.util;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Style;

public final class FormattedCharSequence {
    public record Run(String text, Style style) {
    }

    private final List<Run> runs;

    private FormattedCharSequence(List<Run> runs) {
        this.runs = List.copyOf(runs);
    }

    public static FormattedCharSequence forward(String text, Style style) {
        return new FormattedCharSequence(List.of(new Run(text, style)));
    }

    public static FormattedCharSequence composite(List<FormattedCharSequence> parts) {
        List<Run> runs = new ArrayList<>();
        for (FormattedCharSequence part : parts) runs.addAll(part.runs);
        return new FormattedCharSequence(runs);
    }

    public List<Run> runs() {
        return runs;
    }

    /** The plain text. */
    @Override
    public String toString() {
        // Plain text only in this stub; the game's type is an interface with no such toString.
        StringBuilder out = new StringBuilder();
        for (Run run : runs) out.append(run.text());
        return out.toString();
    }
}
