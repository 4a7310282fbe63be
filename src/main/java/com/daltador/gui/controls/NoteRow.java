package com.daltador.gui.controls;

import com.daltador.config.LyricsConfig;
import com.daltador.gui.Canvas;
import com.daltador.gui.TextWrap;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.gui.Font;

/** A read-only row that shows wrapped text: a hint, a note, or a live status line. */
public final class NoteRow extends Row {
    private static final int LINE = 10;
    private static final int PAD = 4;

    /** When set, the note tracks this text every frame and hides itself while it is null. */
    private final Supplier<String> text;

    public NoteRow(String textKey) {
        super(textKey);
        this.text = null;
    }

    public NoteRow(Supplier<String> text) {
        super("");
        this.text = text;
        // A supplied note hides whenever its supplier returns null.
        shownWhen(() -> text.get() != null);
    }

    @Override
    public String label() {
        if (text == null) return super.label();
        String v = text.get();
        // While the supplier returns null, the label is empty, so height and draw still have a
        // string to work with.
        return v != null ? v : "";
    }

    @Override
    public String description() {
        // Supplied text never has a hover hint. A keyed note looks its hint up under "<key>.desc".
        return text == null ? super.description() : null;
    }

    @Override
    public boolean interactive() {
        return false;
    }

    @Override
    public int height(Font font, int width) {
        // The text wraps 6 px narrower than the row. Two lines give 2 * 10 + 4 * 2 = 28 px.
        return TextWrap.wrap(font, label(), width - 6).size() * LINE + PAD * 2;
    }

    @Override
    public void draw(Canvas canvas, int x, int y, int width, int mouseX, int mouseY, Theme t) {
        List<String> lines = TextWrap.wrap(canvas.font(), label(), width - 6);
        for (int i = 0; i < lines.size(); i++) {
            canvas.text(lines.get(i), x + PAD - 1, y + PAD + i * LINE, Theme.MUTED, false);
        }
    }

    @Override
    public void reset(LyricsConfig defaults) {
        // Nothing to reset.
    }
}
