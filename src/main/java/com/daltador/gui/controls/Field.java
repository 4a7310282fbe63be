package com.daltador.gui.controls;

import com.daltador.config.LyricsConfig;

import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Function;

/**
 * A control's binding to one {@link LyricsConfig} field: read the
 * live value, write it, and compare against a defaults instance.
 */
public record Field<T>(Function<LyricsConfig, T> getter,
        BiConsumer<LyricsConfig, T> setter) {

    public static <T> Field<T> of(Function<LyricsConfig, T> getter,
            BiConsumer<LyricsConfig, T> setter) {
        return new Field<>(getter, setter);
    }

    public T get() {
        // Reads and writes always go to the live LyricsConfig instance.
        return getter.apply(LyricsConfig.getInstance());
    }

    public void set(T value) {
        setter.accept(LyricsConfig.getInstance(), value);
    }

    /** Restore this field's value from {@code defaults}. */
    public void reset(LyricsConfig defaults) {
        set(getter.apply(defaults));
    }

    /** {@code true} when the live value equals {@code defaults}'. */
    public boolean isDefault(LyricsConfig defaults) {
        final T value = get();
        final T base = getter.apply(defaults);
        if (value instanceof Number number && base instanceof Number baseNumber) {
            // Numbers count as equal within 1e-4, so float rounding such as 0.1f against 0.1d
            // doesn't show as changed.
            return Math.abs(number.doubleValue() - baseNumber.doubleValue()) < 1.0e-4d;
        }
        if (value instanceof String text && base instanceof String baseText) {
            // Strings compare case-insensitively, matching CycleRow's lookup.
            return text.equalsIgnoreCase(baseText);
        }
        // Everything else uses Objects.equals, so arrays compare by identity.
        return Objects.equals(value, base);
    }
}
