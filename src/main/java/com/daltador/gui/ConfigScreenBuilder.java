/*
 * Assembles the mod's settings screen with YetAnotherConfigLib. create fetches the one
 * LyricsConfig instance, builds a Widget category and a Lyrics category from it, registers
 * LyricsConfig::save as the save action, and then generates the screen over the given parent.
 * Every option is wired with Binding.generic, so its getter and setter lambdas read and write
 * public fields of that captured config object directly, and its first argument is the default
 * YACL resets to. Choices stored as strings are offered as cycling lists over the static name
 * arrays, with labels produced by prettify. accentLabel also colours the labels of the accent
 * list. Sliders limit input with range and step, and each formats its shown value its own way.
 */
package com.daltador.gui;

import com.daltador.config.LyricsConfig;
import com.daltador.render.AccentColor;
import com.daltador.render.Lyrics3DRenderer;

import dev.isxander.yacl3.api.Binding;
import dev.isxander.yacl3.api.ConfigCategory;
import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.api.OptionDescription;
import dev.isxander.yacl3.api.OptionGroup;
import dev.isxander.yacl3.api.YetAnotherConfigLib;
import dev.isxander.yacl3.api.controller.BooleanControllerBuilder;
import dev.isxander.yacl3.api.controller.ColorControllerBuilder;
import dev.isxander.yacl3.api.controller.CyclingListControllerBuilder;
import dev.isxander.yacl3.api.controller.DoubleSliderControllerBuilder;
import dev.isxander.yacl3.api.controller.FloatSliderControllerBuilder;
import dev.isxander.yacl3.api.controller.IntegerSliderControllerBuilder;
import dev.isxander.yacl3.api.controller.LongSliderControllerBuilder;

import net.minecraft.class_2561;
import net.minecraft.class_437;
import net.minecraft.class_5250;

/**
 * Builds the YACL settings screen.
 */
public final class ConfigScreenBuilder {

    /**
     * Private and empty so the class cannot be instantiated; everything is reached through the
     * static create method.
     */
    private ConfigScreenBuilder() {
    }

    /**
     * Builds a fresh screen on every call, so all option objects, bindings and formatters are
     * recreated each time and nothing is cached between calls. parent goes straight to
     * generateScreen as the screen YACL returns to.
     */
    public static class_437 create(class_437 parent) {
        // Fetched once and captured by every getter, setter and formatter lambda below, so every
        // option edits this same object. Persisting is left to LyricsConfig::save, which is
        // registered with the builder rather than called here.
        LyricsConfig config = LyricsConfig.getInstance();

        // Categories appear in the order they are added, Widget first and then Lyrics. The save
        // hook must be set before build, and build must come before generateScreen, because the
        // screen is generated from the built config.
        return YetAnotherConfigLib.createBuilder()
                .title(class_2561.method_43470("Show the lyrics"))
                .category(widgetCategory(config))
                .category(lyricsCategory(config))
                .save(LyricsConfig::save)
                .build()
                .generateScreen(parent);
    }

    // ---------------------------------------------------------------------------------------------
    // Player widget
    // ---------------------------------------------------------------------------------------------

    private static ConfigCategory widgetCategory(LyricsConfig config) {
        // Two groups: visibility and position, then size, opacity and the pause behaviour.
        // Position cycles through WidgetPosition.values() in enum declaration order and labels
        // each constant through prettify, so TOP_LEFT reads Top Left. Scale is limited to 0.6 to
        // 1.6 in steps of 0.1 and printed with one decimal, so the 1.0f default reads 1.0x.
        // Opacity runs from 0.2 to 1.0 in 0.05 steps and is shown as a rounded percentage: 0.95f
        // times 100 lands just under 95 in float arithmetic, and Math.round brings it back to 95%.
        return ConfigCategory.createBuilder()
                .name(class_2561.method_43470("Widget"))

                .group(OptionGroup.createBuilder()
                        .name(class_2561.method_43470("Widget"))

                        .option(Option.<Boolean>createBuilder()
                                .name(class_2561.method_43470("Show Player Widget"))
                                .description(OptionDescription.of(class_2561.method_43470(
                                        "The track card with cover art, title, artist and progress bar.")))
                                .binding(Binding.generic(false,
                                        () -> config.showPlayerWidget,
                                        value -> config.showPlayerWidget = value))
                                .controller(option -> BooleanControllerBuilder.create(option).coloured(true).onOffFormatter())
                                .build())

                        .option(Option.<LyricsConfig.WidgetPosition>createBuilder()
                                .name(class_2561.method_43470("Position"))
                                .description(OptionDescription.of(class_2561.method_43470(
                                        "Which corner of the screen the widget sits in.")))
                                .binding(Binding.generic(LyricsConfig.WidgetPosition.TOP_LEFT,
                                        () -> config.playerWidgetPosition,
                                        value -> config.playerWidgetPosition = value))
                                .controller(option -> CyclingListControllerBuilder.create(option)
                                        .values(LyricsConfig.WidgetPosition.values())
                                        .valueFormatter(value -> class_2561.method_43470(prettify(value.name()))))
                                .build())
                        .build())

                .group(OptionGroup.createBuilder()
                        .name(class_2561.method_43470("Size & Opacity"))

                        .option(Option.<Float>createBuilder()
                                .name(class_2561.method_43470("Widget Scale"))
                                .binding(Binding.generic(1.0f,
                                        () -> config.playerWidgetScale,
                                        value -> config.playerWidgetScale = value))
                                .controller(option -> FloatSliderControllerBuilder.create(option)
                                        .range(0.6f, 1.6f).step(0.1f)
                                        .valueFormatter(value -> class_2561.method_43470(String.format("%.1fx", value))))
                                .build())

                        .option(Option.<Float>createBuilder()
                                .name(class_2561.method_43470("Widget Opacity"))
                                .binding(Binding.generic(0.95f,
                                        () -> config.playerWidgetAlpha,
                                        value -> config.playerWidgetAlpha = value))
                                .controller(option -> FloatSliderControllerBuilder.create(option)
                                        .range(0.2f, 1.0f).step(0.05f)
                                        .valueFormatter(value -> class_2561.method_43470(Math.round(value * 100) + "%")))
                                .build())

                        .option(Option.<Boolean>createBuilder()
                                .name(class_2561.method_43470("Hide While Paused"))
                                .description(OptionDescription.of(class_2561.method_43470(
                                        "Hides the widget and the lyrics whenever playback is paused. " +
                                        "If things keep vanishing on you, this is usually why.")))
                                .binding(Binding.generic(false,
                                        () -> config.autoHide,
                                        value -> config.autoHide = value))
                                .controller(option -> BooleanControllerBuilder.create(option).coloured(true).onOffFormatter())
                                .build())
                        .build())

                .build();
    }

    // ---------------------------------------------------------------------------------------------
    // Lyrics
    // ---------------------------------------------------------------------------------------------

    private static final String[] ACCENT_COLORS = buildAccentList();

    /** ALBUM first, then the palette, then RAINBOW, with CUSTOM last. */
    private static String[] buildAccentList() {
        // Runs once, during class initialisation, to fill the static ACCENT_COLORS field. A
        // growable list is used because the final length depends on the length of
        // AccentColor.PALETTE.
        java.util.List<String> names = new java.util.ArrayList<>();
        // ALBUM goes first, so it is the first entry the cycling list offers. It is not a palette
        // name: accentLabel draws it in fixed white instead of looking it up with paletteColor.
        names.add("ALBUM");
        // Palette names are copied in PALETTE order, so the cycling order between ALBUM and
        // RAINBOW follows that array. A name added to the palette shows up here with no change to
        // this class, and the default branch of accentLabel colours it.
        names.addAll(java.util.Arrays.asList(AccentColor.PALETTE));
        // RAINBOW and CUSTOM are matched by their literal names in accentLabel, so these strings
        // must stay identical to the checks there, or those labels fall through to the palette
        // lookup.
        names.add("RAINBOW");
        // CUSTOM goes last. Its label colour is read from lyricsColorHex, the same field the
        // Custom Colour option edits.
        names.add("CUSTOM");
        // Passing a zero-length array lets toArray allocate one of the exact size. The result
        // holds PALETTE.length plus three entries; a five-name palette, for example, gives eight
        // names.
        return names.toArray(new String[0]);
    }
    /**
     * Stored as plain strings in config.lyricsFont, and this order is the order the Font option
     * cycles through. PACK is the one name the formatter does not prettify; it is shown as
     * Resource Pack instead of Pack.
     */
    private static final String[] FONTS = {"DEFAULT", "UNIFORM", "ALT", "ILLAGER", "PACK"};
    /**
     * Cycling order for the Animation option. The chosen string itself is written to
     * config.lyricsAnimation, and prettify only changes how it is shown, for example TYPEWRITER as
     * Typewriter.
     */
    private static final String[] ANIMATIONS = {"TYPEWRITER", "DROP", "RISE", "WORDS"};
    /**
     * Choices for Opponent Mode, written unchanged into config.opponentAnchor3D. OFF is the
     * binding default, and IN_FRONT is displayed as In Front through prettify.
     */
    private static final String[] OPPONENT_SPOTS = {"OFF", "ABOVE", "IN_FRONT", "BEHIND", "AROUND"};

    /**
     * Builds the Lyrics category as six groups in on-screen order: Display, 3D World, PvP, Text
     * Style, Extras and Timing. The string options (accent, animation, opponent spot and font)
     * take their choices only from the static arrays above, so a new choice has to be added to its
     * array before it can be picked. Sync Offset is a long in milliseconds, running from -1000 to
     * 1000 in steps of 50 with a default of 120, and is shown as, for example, 120 ms.
     */
    private static ConfigCategory lyricsCategory(LyricsConfig config) {
        // The two colour options keep ints in the config but expose java.awt.Color. Each getter
        // masks the stored int to its low 24 bits before wrapping it. Each setter masks getRGB,
        // which carries an alpha byte, so an opaque 0xCDFFFA comes back as 0xFFCDFFFA and is
        // stored as 0xCDFFFA; allowAlpha(false) keeps alpha out of the picker. Some sliders print
        // a word at zero instead of a number: Speed Lead 0 shows Off and 0.5 shows 0.5 s ahead,
        // Follow You 0 shows Fixed in world and 0.3 shows 30%, and Background at or below 0.01
        // shows Off. Text Size labels the value returned by Lyrics3DRenderer.effectiveScale, not
        // the raw slider value.
        return ConfigCategory.createBuilder()
                .name(class_2561.method_43470("Lyrics"))

                .group(OptionGroup.createBuilder()
                        .name(class_2561.method_43470("Display"))

                        .option(Option.<Boolean>createBuilder()
                                .name(class_2561.method_43470("Show Lyrics"))
                                .description(OptionDescription.of(class_2561.method_43470(
                                        "Master switch. Turning this off hides the lyrics in both flat and 3D mode.")))
                                .binding(Binding.generic(true,
                                        () -> config.showLyrics,
                                        value -> config.showLyrics = value))
                                .controller(option -> BooleanControllerBuilder.create(option).coloured(true).onOffFormatter())
                                .build())

                        .option(Option.<String>createBuilder()
                                .name(class_2561.method_43470("Accent Colour"))
                                .description(OptionDescription.of(class_2561.method_43470(
                                        "ALBUM picks the strongest colour out of the current cover art. " +
                                        "Pick CUSTOM to use the colour below.")))
                                .binding(Binding.generic("ICE",
                                        () -> config.accentColor,
                                        value -> config.accentColor = value))
                                .controller(option -> CyclingListControllerBuilder.create(option)
                                        .values(ACCENT_COLORS)
                                        // Each name is drawn in its own colour; RAINBOW gets one
                                        // palette colour per letter.
                                        .valueFormatter(value -> accentLabel(config, value)))
                                .build())

                        .option(Option.<java.awt.Color>createBuilder()
                                .name(class_2561.method_43470("Custom Colour"))
                                .description(OptionDescription.of(class_2561.method_43470(
                                        "Used only while Accent Colour is set to CUSTOM.")))
                                .binding(Binding.generic(new java.awt.Color(0xCDFFFA),
                                        () -> new java.awt.Color(config.lyricsColorHex & 0xFFFFFF),
                                        value -> config.lyricsColorHex = value.getRGB() & 0xFFFFFF))
                                .controller(option -> ColorControllerBuilder.create(option).allowAlpha(false))
                                .build())
                        .build())

                .group(OptionGroup.createBuilder()
                        .name(class_2561.method_43470("3D World"))

                        .option(Option.<String>createBuilder()
                                .name(class_2561.method_43470("Animation"))
                                .description(OptionDescription.of(class_2561.method_43470(
                                        "How a bar enters and leaves. TYPEWRITER types it in and backspaces " +
                                        "it away. DROP falls in from above and keeps falling on the way out. " +
                                        "RISE does the reverse. WORDS reveals a word at a time with a small pop.")))
                                .binding(Binding.generic("TYPEWRITER",
                                        () -> config.lyricsAnimation,
                                        value -> config.lyricsAnimation = value))
                                .controller(option -> CyclingListControllerBuilder.create(option)
                                        .values(ANIMATIONS)
                                        .valueFormatter(value -> class_2561.method_43470(prettify(value))))
                                .build())

                        .option(Option.<Float>createBuilder()
                                .name(class_2561.method_43470("Typewriter Speed"))
                                .description(OptionDescription.of(class_2561.method_43470(
                                        "How fast TYPEWRITER types and backspaces. However slow you set it, " +
                                        "a line always finishes typing well before the next one starts. " +
                                        "Ignored while Sync Typing to Song is on.")))
                                .binding(Binding.generic(1.0f,
                                        () -> config.typewriterSpeed,
                                        value -> config.typewriterSpeed = value))
                                .controller(option -> FloatSliderControllerBuilder.create(option)
                                        .range(0.25f, 3.0f).step(0.25f)
                                        .valueFormatter(value -> class_2561.method_43470(String.format("%.2fx", value))))
                                .build())

                        .option(Option.<Boolean>createBuilder()
                                .name(class_2561.method_43470("Sync Typing to Song"))
                                .description(OptionDescription.of(class_2561.method_43470(
                                        "Types each line out over the time it takes to be sung instead of at " +
                                        "a fixed speed, then backspaces it just before the next line. Lyrics " +
                                        "sites only time whole lines, not single words, so this follows the " +
                                        "singing line by line rather than word by word.")))
                                .binding(Binding.generic(false,
                                        () -> config.typewriterSync,
                                        value -> config.typewriterSync = value))
                                .controller(option -> BooleanControllerBuilder.create(option).coloured(true).onOffFormatter())
                                .build())

                        .option(Option.<Double>createBuilder()
                                .name(class_2561.method_43470("Distance"))
                                .description(OptionDescription.of(class_2561.method_43470(
                                        "How far ahead the text is placed. Closer also means bigger on screen.")))
                                .binding(Binding.generic(15.0,
                                        () -> config.textDistance3D,
                                        value -> config.textDistance3D = value))
                                .controller(option -> DoubleSliderControllerBuilder.create(option)
                                        .range(3.0, 24.0).step(1.0)
                                        .valueFormatter(value -> class_2561.method_43470(String.format("%.0f blocks", value))))
                                .build())

                        .option(Option.<Double>createBuilder()
                                .name(class_2561.method_43470("Speed Lead"))
                                .description(OptionDescription.of(class_2561.method_43470(
                                        "Places the text further ahead the faster you are moving, so it is " +
                                        "still in front of you while sprinting or gliding instead of falling " +
                                        "behind. The value is how many seconds of travel to lead by.\n\n" +
                                        "Text size is corrected for the extra distance, so this does not make " +
                                        "it smaller. Set to 0 to turn it off.")))
                                .binding(Binding.generic(0.5,
                                        () -> config.speedLead3D,
                                        value -> config.speedLead3D = value))
                                .controller(option -> DoubleSliderControllerBuilder.create(option)
                                        .range(0.0, 2.0).step(0.1)
                                        .valueFormatter(value -> class_2561.method_43470(
                                                value <= 0.0 ? "Off" : String.format("%.1f s ahead", value))))
                                .build())

                        .option(Option.<Double>createBuilder()
                                .name(class_2561.method_43470("Follow You"))
                                .description(OptionDescription.of(class_2561.method_43470(
                                        "How much a bar travels with you while you are moving fast. It does " +
                                        "nothing on foot - walk or sprint and the text stays exactly where " +
                                        "it spawned - and reaches full strength around gliding speed, which " +
                                        "is the only thing that keeps up with an elytra. Set to 0 to pin " +
                                        "it always.")))
                                .binding(Binding.generic(1.0,
                                        () -> config.anchorFollow3D,
                                        value -> config.anchorFollow3D = value))
                                .controller(option -> DoubleSliderControllerBuilder.create(option)
                                        .range(0.0, 1.0).step(0.1)
                                        .valueFormatter(value -> class_2561.method_43470(
                                                value <= 0.0 ? "Fixed in world" : Math.round(value * 100) + "%")))
                                .build())

                        .option(Option.<Double>createBuilder()
                                .name(class_2561.method_43470("Side Spread"))
                                .description(OptionDescription.of(class_2561.method_43470(
                                        "How far left or right of where you were looking a bar appears. " +
                                        "Sides alternate, and the angle varies a little each time.\n\n" +
                                        "Keep On Screen below stops a wide spread from pushing a bar past " +
                                        "the edge of the view.")))
                                .binding(Binding.generic(50.0,
                                        () -> config.sideSpread3D,
                                        value -> config.sideSpread3D = value))
                                .controller(option -> DoubleSliderControllerBuilder.create(option)
                                        .range(10.0, 80.0).step(5.0)
                                        .valueFormatter(value -> class_2561.method_43470(String.format("%.0f\u00B0", value))))
                                .build())

                        .option(Option.<Boolean>createBuilder()
                                .name(class_2561.method_43470("Keep On Screen"))
                                .description(OptionDescription.of(class_2561.method_43470(
                                        "Limits how far to the side a bar can be placed so the whole block " +
                                        "of text stays inside your view. Works out the limit from your " +
                                        "actual FOV, aspect ratio, distance and line width. Turn it off if " +
                                        "you want bars to sit half off the edge on purpose.")))
                                .binding(Binding.generic(false,
                                        () -> config.keepOnScreen3D,
                                        value -> config.keepOnScreen3D = value))
                                .controller(option -> BooleanControllerBuilder.create(option).coloured(true).onOffFormatter())
                                .build())

                        .option(Option.<Boolean>createBuilder()
                                .name(class_2561.method_43470("Face the Player"))
                                .description(OptionDescription.of(class_2561.method_43470(
                                        "On, each bar turns to face you like a name tag. Off, it stays " +
                                        "exactly as it spawned - facing the spot you were standing on - " +
                                        "so you can walk around it. Seen from behind it flips round rather " +
                                        "than reading backwards.")))
                                .binding(Binding.generic(true,
                                        () -> config.facePlayer3D,
                                        value -> config.facePlayer3D = value))
                                .controller(option -> BooleanControllerBuilder.create(option).coloured(true).onOffFormatter())
                                .build())

                        .option(Option.<Boolean>createBuilder()
                                .name(class_2561.method_43470("See Through Walls"))
                                .description(OptionDescription.of(class_2561.method_43470(
                                        "On, the lyrics show through blocks and players. Off, they sit in " +
                                        "the world like a real object: whatever stands in front of a line " +
                                        "hides the part of it that it covers. Works with shader packs either way.")))
                                .binding(Binding.generic(true,
                                        () -> config.seeThroughWalls3D,
                                        value -> config.seeThroughWalls3D = value))
                                .controller(option -> BooleanControllerBuilder.create(option).coloured(true).onOffFormatter())
                                .build())

                        .option(Option.<Double>createBuilder()
                                .name(class_2561.method_43470("Height"))
                                .description(OptionDescription.of(class_2561.method_43470(
                                        "Vertical offset from eye level.")))
                                .binding(Binding.generic(2.5,
                                        () -> config.textHeightOffset3D,
                                        value -> config.textHeightOffset3D = value))
                                .controller(option -> DoubleSliderControllerBuilder.create(option)
                                        .range(-2.0, 5.0).step(0.5)
                                        .valueFormatter(value -> class_2561.method_43470(String.format("%.1f", value))))
                                .build())

                        .option(Option.<Float>createBuilder()
                                .name(class_2561.method_43470("Text Size"))
                                .description(OptionDescription.of(class_2561.method_43470(
                                        "Multiplier on top of the base 3D text size.")))
                                .binding(Binding.generic(1.25f,
                                        () -> config.lyricsFontScale,
                                        value -> config.lyricsFontScale = value))
                                .controller(option -> FloatSliderControllerBuilder.create(option)
                                        .range(0.5f, 2.0f).step(0.25f)
                                        .valueFormatter(value -> class_2561.method_43470(
                                                String.format("%.2fx", Lyrics3DRenderer.effectiveScale(value)))))
                                .build())
                        .build())

                .group(OptionGroup.createBuilder()
                        .name(class_2561.method_43470("PvP"))

                        .option(Option.<String>createBuilder()
                                .name(class_2561.method_43470("Opponent Mode"))
                                .description(OptionDescription.of(class_2561.method_43470(
                                        "Puts the lyrics on whoever you are fighting instead of out in " +
                                        "front of you, and keeps them there as they move - made for PvP " +
                                        "clips and edits. The target is whoever you look at (up to 48 " +
                                        "blocks), then whoever you last looked at, then the nearest player " +
                                        "within 24 blocks; with nobody around the lyrics go back to normal.\n\n" +
                                        "IN FRONT sits between you and them, BEHIND on their far side, and " +
                                        "AROUND moves each new line to the next spot: above, right, behind, " +
                                        "left. Turn See Through Walls off to let them block the text behind them.")))
                                .binding(Binding.generic("OFF",
                                        () -> config.opponentAnchor3D,
                                        value -> config.opponentAnchor3D = value))
                                .controller(option -> CyclingListControllerBuilder.create(option)
                                        .values(OPPONENT_SPOTS)
                                        .valueFormatter(value -> class_2561.method_43470(prettify(value))))
                                .build())
                        .build())

                .group(OptionGroup.createBuilder()
                        .name(class_2561.method_43470("Text Style"))

                        .option(Option.<Integer>createBuilder()
                                .name(class_2561.method_43470("Line Width"))
                                .description(OptionDescription.of(class_2561.method_43470(
                                        "How wide a row may get before the text wraps. Wider fits more " +
                                        "words per row, so a long bar stacks into fewer rows and grows " +
                                        "downward less.")))
                                .binding(Binding.generic(110,
                                        () -> config.lyricsWrapWidth,
                                        value -> config.lyricsWrapWidth = value))
                                .controller(option -> IntegerSliderControllerBuilder.create(option)
                                        .range(60, 280).step(10)
                                        .valueFormatter(value -> class_2561.method_43470(value + " px")))
                                .build())

                        .option(Option.<String>createBuilder()
                                .name(class_2561.method_43470("Font"))
                                .description(OptionDescription.of(class_2561.method_43470(
                                        "Minecraft's built-in fonts. UNIFORM is flatter and more " +
                                        "consistent with Turkish and other accented characters. ALT and " +
                                        "ILLAGER are decorative alphabets and are not meant to be readable. " +
                                        "DEFAULT follows any resource pack that changes Minecraft's font. " +
                                        "RESOURCE PACK reads assets/daltador/font/lyrics.json, so a " +
                                        "pack can change the lyrics alone; without one it looks just like DEFAULT.")))
                                .binding(Binding.generic("DEFAULT",
                                        () -> config.lyricsFont,
                                        value -> config.lyricsFont = value))
                                .controller(option -> CyclingListControllerBuilder.create(option)
                                        .values(FONTS)
                                        .valueFormatter(value -> class_2561.method_43470(
                                                "PACK".equals(value) ? "Resource Pack" : prettify(value))))
                                .build())

                        .option(Option.<Boolean>createBuilder()
                                .name(class_2561.method_43470("Bold"))
                                .binding(Binding.generic(false,
                                        () -> config.boldActiveLyric,
                                        value -> config.boldActiveLyric = value))
                                .controller(option -> BooleanControllerBuilder.create(option).coloured(true).onOffFormatter())
                                .build())

                        .option(Option.<Boolean>createBuilder()
                                .name(class_2561.method_43470("Uppercase"))
                                .binding(Binding.generic(false,
                                        () -> config.lyricsUppercase,
                                        value -> config.lyricsUppercase = value))
                                .controller(option -> BooleanControllerBuilder.create(option).coloured(true).onOffFormatter())
                                .build())

                        .option(Option.<Boolean>createBuilder()
                                .name(class_2561.method_43470("Outline"))
                                .description(OptionDescription.of(class_2561.method_43470(
                                        "Draws a hard edge around every glyph. Minecraft renders outlined " +
                                        "text on a separate path, so switching this on disables the drop " +
                                        "shadow, the background box, and seeing the lyrics through walls. " +
                                        "It is one or the other, not both.")))
                                .binding(Binding.generic(false,
                                        () -> config.lyricsGlowEffect,
                                        value -> config.lyricsGlowEffect = value))
                                .controller(option -> BooleanControllerBuilder.create(option).coloured(true).onOffFormatter())
                                .build())

                        .option(Option.<java.awt.Color>createBuilder()
                                .name(class_2561.method_43470("Outline Colour"))
                                .binding(Binding.generic(new java.awt.Color(0xFFFFFF),
                                        () -> new java.awt.Color(config.lyricsOutlineColorHex & 0xFFFFFF),
                                        value -> config.lyricsOutlineColorHex = value.getRGB() & 0xFFFFFF))
                                .controller(option -> ColorControllerBuilder.create(option).allowAlpha(false))
                                .build())

                        .option(Option.<Boolean>createBuilder()
                                .name(class_2561.method_43470("Drop Shadow"))
                                .description(OptionDescription.of(class_2561.method_43470(
                                        "Ignored while Outline is on.")))
                                .binding(Binding.generic(true,
                                        () -> config.lyricsDropShadow,
                                        value -> config.lyricsDropShadow = value))
                                .controller(option -> BooleanControllerBuilder.create(option).coloured(true).onOffFormatter())
                                .build())

                        .option(Option.<Float>createBuilder()
                                .name(class_2561.method_43470("Background"))
                                .description(OptionDescription.of(class_2561.method_43470(
                                        "Panel behind the text. Ignored while Outline is on.")))
                                .binding(Binding.generic(0.0f,
                                        () -> config.lyricsBgAlpha,
                                        value -> config.lyricsBgAlpha = value))
                                .controller(option -> FloatSliderControllerBuilder.create(option)
                                        .range(0f, 1f).step(0.05f)
                                        .valueFormatter(value -> class_2561.method_43470(
                                                value <= 0.01f ? "Off" : Math.round(value * 100f) + "%")))
                                .build())

                        .option(Option.<Boolean>createBuilder()
                                .name(class_2561.method_43470("3D Letters"))
                                .description(OptionDescription.of(class_2561.method_43470(
                                        "Gives the letters some depth by stacking darker copies behind " +
                                        "them. Shows best on lines off to the side, or with Face the " +
                                        "Player off as you walk round a line.")))
                                .binding(Binding.generic(false,
                                        () -> config.extrude3D,
                                        value -> config.extrude3D = value))
                                .controller(option -> BooleanControllerBuilder.create(option).coloured(true).onOffFormatter())
                                .build())
                        .build())

                .group(OptionGroup.createBuilder()
                        .name(class_2561.method_43470("Extras"))

                        .option(Option.<Boolean>createBuilder()
                                .name(class_2561.method_43470("Karaoke Highlight"))
                                .description(OptionDescription.of(class_2561.method_43470(
                                        "Fills the line in as it is sung, leaving the rest dimmed. The " +
                                        "source only timestamps whole lines, so the fill is spread evenly " +
                                        "across the line - it follows the singing roughly, not word for " +
                                        "word. Works with every animation, including Typewriter.")))
                                .binding(Binding.generic(false,
                                        () -> config.activeLineHighlight,
                                        value -> config.activeLineHighlight = value))
                                .controller(option -> BooleanControllerBuilder.create(option).coloured(true).onOffFormatter())
                                .build())

                        .option(Option.<Boolean>createBuilder()
                                .name(class_2561.method_43470("Instrumental Countdown"))
                                .description(OptionDescription.of(class_2561.method_43470(
                                        "When there is a long gap before the next line, the last bar " +
                                        "leaves as usual and a row of dots fills up until the singing " +
                                        "returns. Off means the last bar simply hangs there for the " +
                                        "whole break.")))
                                .binding(Binding.generic(false,
                                        () -> config.showInstrumentalCountdown,
                                        value -> config.showInstrumentalCountdown = value))
                                .controller(option -> BooleanControllerBuilder.create(option).coloured(true).onOffFormatter())
                                .build())

                        .option(Option.<Boolean>createBuilder()
                                .name(class_2561.method_43470("Next Line Preview"))
                                .description(OptionDescription.of(class_2561.method_43470(
                                        "Shows the upcoming line underneath, dimmed. One extra line only, " +
                                        "not the old stack of everything at once.")))
                                .binding(Binding.generic(false,
                                        () -> config.showNextLinePreview,
                                        value -> config.showNextLinePreview = value))
                                .controller(option -> BooleanControllerBuilder.create(option).coloured(true).onOffFormatter())
                                .build())
                        .build())

                .group(OptionGroup.createBuilder()
                        .name(class_2561.method_43470("Timing"))

                        .option(Option.<Long>createBuilder()
                                .name(class_2561.method_43470("Sync Offset"))
                                .description(OptionDescription.of(class_2561.method_43470(
                                        "Nudge the lyrics earlier or later. Raise it if the words land " +
                                        "after you hear them.")))
                                .binding(Binding.generic(120L,
                                        () -> config.timeOffsetMs,
                                        value -> config.timeOffsetMs = value))
                                .controller(option -> LongSliderControllerBuilder.create(option)
                                        .range(-1000L, 1000L).step(50L)
                                        .valueFormatter(value -> class_2561.method_43470(value + " ms")))
                                .build())
                        .build())

                .build();
    }

    /**
     * Draws each accent name in its own colour. RAINBOW gets one palette colour per letter,
     * ALBUM is shown in white and CUSTOM in the configured custom colour.
     */
    private static class_2561 accentLabel(LyricsConfig config, String value) {
        // Every branch draws the prettified name, so the text matches the other cycling lists and
        // only the colouring depends on the value. RAINBOW becomes Rainbow and CUSTOM becomes
        // Custom.
        String label = prettify(value);

        // RAINBOW is handled before the switch because it needs one colour per character rather
        // than a single rgb for the whole label.
        if ("RAINBOW".equals(value)) {
            // Starts from class_2561.method_43473() and appends one single-character piece per
            // letter, each with its own colour set through the style lambda.
            class_5250 out = class_2561.method_43473();
            // Walks the prettified label, not the raw constant, so Rainbow produces exactly seven
            // pieces.
            for (int i = 0; i < label.length(); i++) {
                // Cycles through PALETTE by taking i modulo its length. With a five-name palette,
                // letters 0 to 4 take names 0 to 4, and letters 5 and 6 wrap round to names 0 and
                // 1. The modulo needs PALETTE to be non-empty. rgb is a new local on each pass,
                // which is what lets the lambda capture it.
                int rgb = AccentColor.paletteColor(AccentColor.PALETTE[i % AccentColor.PALETTE.length]);
                // Each character becomes its own piece through String.valueOf(char), so the rgb
                // handed to method_36139 applies to that letter only.
                out.method_10852(class_2561.method_43470(String.valueOf(label.charAt(i)))
                        .method_27694(style -> style.method_36139(rgb)));
            }
            // Returns early, so the single-colour path below never sees RAINBOW, and paletteColor
            // is only asked about other names.
            return out;
        }

        // A switch expression must yield an int for every string, so default covers all the
        // palette names as well as any other value not matched above.
        int rgb = switch (value) {
            // ALBUM is not looked up in the palette; its label is always drawn in plain 0xFFFFFF
            // white.
            case "ALBUM" -> 0xFFFFFF;
            // Reads lyricsColorHex each time the formatter runs and masks it to 24 bits, just as
            // the Custom Colour getter does. The CUSTOM label therefore shows whatever custom
            // colour the config holds at that moment.
            case "CUSTOM" -> config.lyricsColorHex & 0xFFFFFF;
            // Palette names are resolved through paletteColor, the same lookup the RAINBOW branch
            // makes for each letter.
            default -> AccentColor.paletteColor(value);
        };

        // Draws the whole label as one piece with rgb applied through the style lambda. rgb is
        // assigned exactly once by the switch, which is what allows the lambda to capture it.
        return class_2561.method_43470(label).method_27694(style -> style.method_36139(rgb));
    }

    /** Turns a constant such as "IN_FRONT" into "In Front". */
    private static String prettify(String constant) {
        String[] words = constant.toLowerCase(java.util.Locale.ROOT).split("_");
        // Collects the words with single spaces between them. The separator is written before a
        // word rather than after it, so the result never ends with a space.
        StringBuilder out = new StringBuilder();

        // Each word has its first letter upper-cased and keeps the rest in lower case, so TOP_LEFT
        // yields Top Left and PACK yields Pack.
        for (String word : words) {
            // Leading or doubled underscores make split produce empty pieces. Skipping them keeps
            // charAt(0) from failing and avoids doubled spaces, so A__B gives A B. Trailing
            // underscores never produce pieces, because split drops trailing empty strings.
            if (word.isEmpty()) {
                continue;
            }
            // A space goes in only once something has already been written, so the first kept word
            // has nothing in front of it.
            if (out.length() > 0) {
                out.append(' ');
            }
            // toUpperCase changes only the first char. substring(1) is empty for a one-letter
            // word, so x simply becomes X.
            out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }

        // An empty constant yields an empty string, because split returns a single empty piece and
        // the loop skips it.
        return out.toString();
    }
}
