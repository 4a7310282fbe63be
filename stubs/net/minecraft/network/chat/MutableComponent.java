// Stand-in for the game's mutable chat component: contents, a style and appended siblings.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.util.FormattedCharSequence;

public class MutableComponent implements Component {
    private final ComponentContents contents;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    public MutableComponent(String text) {
        this(new ComponentContents.Literal(text));
    }

    public MutableComponent(ComponentContents contents) {
        this.contents = contents;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent setStyle(Style style) {
        this.style = style;
        return this;
    }

    public MutableComponent withStyle(ChatFormatting format) {
        style = style.applyFormat(format);
        return this;
    }

    @Override
    public ComponentContents getContents() {
        return contents;
    }

    @Override
    public Style getStyle() {
        return style;
    }

    @Override
    public FormattedCharSequence getVisualOrderText() {
        List<FormattedCharSequence> parts = new ArrayList<>();
        collect(Style.EMPTY, parts);
        return FormattedCharSequence.composite(parts);
    }

    private void collect(Style parent, List<FormattedCharSequence> parts) {
        Style own = style.applyTo(parent);
        String text = contents.text();
        if (!text.isEmpty()) parts.add(FormattedCharSequence.forward(text, own));
        for (Component sibling : siblings) {
            if (sibling instanceof MutableComponent mutable) {
                mutable.collect(own, parts);
            } else {
                parts.add(FormattedCharSequence.forward(sibling.getString(), sibling.getStyle().applyTo(own)));
            }
        }
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder(contents.text());
        for (Component sibling : siblings) out.append(sibling.getString());
        return out.toString();
    }
}
