package com.daltador.render;

import com.daltador.DaltaDorMod;
import com.daltador.config.LyricsConfig;
import com.daltador.gui.LyricsMenuScreen;
import com.daltador.gui.Screens;
import com.daltador.media.MediaManager;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.world.entity.Entity;

/**
 * Automated visual harness that captures the lyrics panes for a set of fonts.
 *
 * <p>It only runs when a flag file exists at
 * {@code config/daltador-selftest.txt} (deleted once it is read). The
 * first line is the sample text, the second a comma-separated list of fonts,
 * the third either a comma-separated list of outline thicknesses or, when it
 * contains {@code =}, a comma-separated list of variants whose
 * {@code name=value} pairs are separated by {@code ;}. Every following line is
 * a setting: {@code @key} tokens steer the run (see {@link #debug}), anything
 * else is applied as a field on {@link LyricsConfig}. After the cases, the menu
 * tabs listed by {@code @menu=} are opened and captured one by one. The run then
 * clears the test blocks and entities, puts the configuration back and quits
 * the game.
 */
public final class SelfTest {

    private static final String FLAG = "daltador-selftest.txt";
    private static final String DEFAULT_LINE =
        "Wow, my mom swims in warm water - şarkı ığüşöç";
    private static final String[] FONTS = {
        "DEFAULT", "UNIFORM", "MONTSERRAT", "POPPINS", "BEBAS", "RIGHTEOUS",
        "PLAYFAIR", "LOBSTER", "PACIFICO", "PRESS_START", "COMIC_RELIEF", "EAGLE_LAKE"
    };
    /**
     * A whole run lasts WARM_UP_TICKS + cases × TICKS_PER_CASE + tabs × (MENU_TICKS + 5) +
     * FINISH_TICKS. For 24 cases and 2 tabs that is 100 + 600 + 610 + 60 = 1370 ticks.
     */
    private static final int WARM_UP_TICKS = 100;
    private static final int TICKS_PER_CASE = 25;
    private static final int FINISH_TICKS = 60;
    private static final int MENU_TICKS = 300;

    /// Menu tabs to screenshot - filled from the flag's {@code @menu=} token.
    private static List<String> menuTabs = List.of();

    /// Default view pitch.
    private static final float PITCH = -12.0f;
    /// Default distance of the {@code @target} armour stand.
    private static final double TARGET_DISTANCE = 6.0;

    private static final class TestTrack implements com.daltador.media.MediaProvider {
        final String artist, title;
        final long startedAt = System.currentTimeMillis();

        /**
         * It is volatile so that the write in flashback("open") is seen by poll() on any thread.
         */
        volatile boolean off;

        TestTrack(String artist, String title) {
            this.artist = artist;
            this.title = title;
        }

        @Override public void start() {}

        @Override public com.daltador.media.TrackInfo poll() {
            long now = System.currentTimeMillis();

            // Position follows the wall clock; nothing is reported once switched off.
            return off ? null
                : new com.daltador.media.TrackInfo(title, artist, "", 213_000L, now - startedAt, true, null, null, now);
        }

        @Override public void stop() {}
    }

    private static boolean checked;
    /**
     * One capture: the preset font, its cut and pane thickness, or — when
     * {@link #variant} is set — a {@code ;}-separated set of settings from the
     * flag's third line.
     */
    private record Case(
        String font,
        boolean bold,
        float thickness,
        String variant,
        int variantIndex
    ) {
        /** File name for slot {@code index} of the run. */
        String fileName(int index) {
            // Example: slot 0, font POPPINS and thickness 1.5 give
            // "selftest-01-poppins-regular-150.png". A case with variantIndex 2 gets the tag "v3"
            // instead.
            String tag = variant != null
                ? "v" + (variantIndex + 1)
                : String.valueOf(Math.round(thickness * 100));
            return String.format(Locale.ROOT, "selftest-%02d-%s-%s-%s.png",
                index + 1, font.toLowerCase(Locale.ROOT), bold ? "bold" : "regular", tag);
        }
    }

    private static List<Case> cases;
    private static List<String> settings = List.of();
    private static Map<Field, Object> saved;

    private static boolean savedHideGui;
    private static float yaw;
    /** Degrees added to the yaw every tick ({@code @spin=}). */
    private static float spin;

    /// Set with {@code @framelog=}; any value other than {@code 0} turns it on.
    public static volatile boolean frameLog;
    /** View pitch in degrees, held every tick ({@code @pitch=}). */
    private static float pitch = PITCH;
    /** Roll in degrees held every tick through Do A Barrel Roll ({@code @roll=}); NaN when off. */
    private static float roll = Float.NaN;
    /** Box filled around the {@code @wall=<m>} point, as a {@code /fill} range. */
    private static String wall;
    /** Block of that box ({@code @wallblock=<id>}) - a water block makes a glass shell filled with water. */
    private static String wallBlock = "minecraft:white_wool";
    /**
     * This is set only together with wall, and read only when the wall block is water.
     */
    private static String wallInside;
    private static int ticks;
    private static boolean finished;
    private static TestTrack testTrack;

    private SelfTest() {
    }

    public static void tick(Minecraft client) {
        joinIfAsked(client);

        // The tick counter does not move on these early returns.
        if (finished || client.player == null || client.level == null) {
            return;
        }

        if (cases == null) {
            // The flag is looked for only once, on the first tick in a world.
            if (!checked) {
                // This is set before start(), so a missing or unreadable flag is not looked for
                // again until the game restarts.
                checked = true;
                start(client);
            }
            return;
        }

        yaw += spin;
        face(client);
        holdRoll(client);

        // The counter advances only on ticks that get past the early returns, so the schedule
        // pauses while no world is loaded. The first case begins after WARM_UP_TICKS. At tick 100,
        // at is 0: case 0's settings are applied, and its screenshot follows at at 24.
        int at = ticks++ - WARM_UP_TICKS;

        if (at < 0) {
            return;
        }

        int index = at / TICKS_PER_CASE;

        if (index < cases.size()) {
            Case current = cases.get(index);

            // Each case resets only font, bold and thickness. A field set by one variant keeps its
            // value for the following cases unless a later variant sets it again.
            if (at % TICKS_PER_CASE == 0) {
                LyricsConfig config = LyricsConfig.getInstance();
                config.lyricsFont = current.font();
                config.boldActiveLyric = current.bold();
                config.outlineThickness = current.thickness();

                if (current.variant() != null) {
                    for (String pair : current.variant().split(";")) {
                        if (!debug(client, pair)) {
                            apply(config, pair);
                        }
                    }
                }
            } else if (at % TICKS_PER_CASE == TICKS_PER_CASE - 1) {
                shoot(client, current.fileName(index));
            }

            return;
        }

        // After the cases, each menu tab gets its own window: opened, captured
        // after MENU_TICKS and closed again.
        int menuAt = at - cases.size() * TICKS_PER_CASE;
        // Each tab window is opened at offset 0, captured at 300 and closed at 304. The next tab
        // opens at 305.
        int perTab = MENU_TICKS + 5;

        if (menuAt < menuTabs.size() * perTab) {
            String tab = menuTabs.get(menuAt / perTab);
            int within = menuAt % perTab;

            if (within == 0) {
                // @moving releases the fixed preview line for the menu windows.
                if (settings.contains("@moving")) {
                    PreviewState.fixLine(null);
                }

                LyricsMenuScreen.openOn(tab);
                Screens.open(client, new LyricsMenuScreen(null));
            } else if (within == MENU_TICKS) {
                shoot(client, "selftest-menu-" + tab + ".png");
            } else if (within == perTab - 1) {
                Screens.open(client, null);
            }

            return;
        }

        // Clear the test entities and blocks, then end the run FINISH_TICKS later.
        if (menuAt == menuTabs.size() * perTab) {
            clearWorld(client);
        }

        if (menuAt >= menuTabs.size() * perTab + FINISH_TICKS) {
            finish(client);
        }
    }

    private static void start(Minecraft client) {
        File flag = new File(new File(client.gameDirectory, "config"), FLAG);

        if (!flag.isFile()) {
            return;
        }

        String line = DEFAULT_LINE;
        String[] fonts = FONTS;
        float[] thicknesses = null;
        String[] variants = null;

        try {
            List<String> lines = Files.readAllLines(flag.toPath(), StandardCharsets.UTF_8);

            if (!lines.isEmpty() && !lines.get(0).isBlank()) {
                line = lines.get(0).strip();
            }

            if (lines.size() > 1 && !lines.get(1).isBlank()) {
                fonts = lines.get(1).strip().toUpperCase(Locale.ROOT).split("\\s*,\\s*");
            }

            if (lines.size() > 2 && !lines.get(2).isBlank()) {
                String[] values = lines.get(2).strip().split("\\s*,\\s*");

                // The raw line is tested, so a single '=' anywhere switches the whole line to
                // variant mode.
                if (lines.get(2).contains("=")) {
                    variants = values;
                } else {
                    thicknesses = new float[values.length];

                    for (int i = 0; i < values.length; i++) {
                        thicknesses[i] = Float.parseFloat(values[i]);
                    }
                }
            }

            // Each remaining line is one token, matched as written. Leading spaces stop it from
            // being recognised.
            settings = lines.size() > 3 ? new ArrayList<>(lines.subList(3, lines.size())) : List.of();

            for (String token : settings) {
                if (token.startsWith("@menu=")) {
                    // If @menu= appears more than once, the last one wins.
                    menuTabs = List.of(token.substring("@menu=".length()).strip().split("\\s*,\\s*"));
                }
            }

            // The flag is deleted only after every line has parsed. A bad thickness or a read
            // error leaves the file in place, and no run starts in this session.
            Files.delete(flag.toPath());
        } catch (IOException | NumberFormatException e) {
            return;
        }

        cases = new ArrayList<>();

        // Variant mode gives fonts × variants cases. With no third line, each font gets a regular
        // and a bold case. A thickness list gives fonts × thicknesses cases, all regular. The 12
        // default fonts alone give 24 cases.
        for (String font : fonts) {
            if (variants != null) {
                for (int i = 0; i < variants.length; i++) {
                    cases.add(new Case(font, false, 1.0f, variants[i], i));
                }
            } else if (thicknesses == null) {
                cases.add(new Case(font, false, 1.0f, null, 0));
                cases.add(new Case(font, true, 1.0f, null, 0));
            } else {
                for (float thickness : thicknesses) {
                    cases.add(new Case(font, false, thickness, null, 0));
                }
            }
        }

        // A fixed baseline style, so the cases differ only in what they test;
        // the previous configuration is saved and put back at the end.
        LyricsConfig config = LyricsConfig.getInstance();
        // The snapshot is taken before any baseline or token overrides, so finish() restores the
        // values the player had, not the test baseline.
        saved = snapshot(config);
        // This is reset before the tokens run, so an @pitch= setting takes effect.
        pitch = PITCH;
        config.showLyrics = true;
        config.seeThroughWalls3D = true;
        config.layoutMode = "LINES";
        config.appearAnimation = "NONE";
        config.disappearAnimation = "NONE";
        config.idleAnimation = "NONE";
        config.colorMode = "SOLID";
        config.accentColor = "CUSTOM";
        config.lyricsColorHex = 0xF090A8;
        config.lyricsGlowEffect = true;
        config.lyricsOutlineColorHex = 0x000000;
        config.glowMode = "OFF";
        config.textSparkle = false;
        config.partyMode = false;
        config.showInstrumentalCountdown = false;
        config.showNextLinePreview = false;
        config.showPlayerWidget = false;
        // The case text is typed with its casing on purpose (see DEFAULT_LINE).
        config.lyricsUppercase = false;
        config.lyricsFontScale = 2.0f;
        config.textDistance3D = 8.0;
        config.speedLead3D = 0.0;

        // Tokens run after the baseline, so they override it. @ tokens such as @track= or
        // @flashback= are executed once, here; @targetstep= waits for the stand, below.
        for (String token : settings) {
            if (!token.startsWith("@targetstep=") && !debug(client, token)) {
                apply(config, token);
            }
        }

        savedHideGui = guiHidden(client);
        // The HUD stays hidden unless @hud or @hint is given. @hint also forces the widget hint
        // on.
        hideGui(client, !settings.contains("@hud") && !settings.contains("@hint"));
        PlayerWidgetRenderer.forceHint = settings.contains("@hint");

        yaw = client.player.getYRot();
        ticks = 0;
        PreviewState.fixLine(line);

        // An armour stand in front of the player when any @target token is
        // given; @target= (metres) overrides its distance.
        if (client.getSingleplayerServer() != null) {
            double distance = TARGET_DISTANCE;

            for (String token : settings) {
                if (token.startsWith("@target=")) {
                    // If @target= appears more than once, the last one that parses wins.
                    try {
                        distance = Double.parseDouble(token.substring("@target=".length()).strip());
                    } catch (NumberFormatException unreadable) {
                    }
                }
            }

            // The stand sits along the line of sight at the fixed PITCH, not at an @pitch= value.
            // With yaw 0 and distance 6: lift ≈ 0.208 and flat ≈ 0.978, so tx = x, tz ≈ z + 5.87 and ty
            // ≈ eyeY + 1.25 - 1.0.
            double yawRadian = Math.toRadians(yaw);
            double lift = Math.sin(Math.toRadians(-PITCH));
            double flat = Math.cos(Math.toRadians(-PITCH));
            double tx = client.player.getX() - Math.sin(yawRadian) * flat * distance;
            double ty = client.player.getEyeY() + lift * distance - 1.0;
            double tz = client.player.getZ() + Math.cos(yawRadian) * flat * distance;
            // Any token starting with "@target" summons the stand, including @targetstep=.
            boolean target = settings.stream().anyMatch(token -> token.startsWith("@target"));

            // @wall=<m> fills a block box that far in front of the player.
            wall = null;
            wallBlock = "minecraft:white_wool";

            for (String token : settings) {
                if (token.startsWith("@wallblock=")) {
                    wallBlock = token.substring("@wallblock=".length()).strip();
                }

                if (token.startsWith("@wall=")) {
                    double at;
                    try {
                        at = Double.parseDouble(token.substring("@wall=".length()).strip());
                    } catch (NumberFormatException unreadable) {
                        continue;
                    }
                    int x = (int) Math.floor(client.player.getX() - Math.sin(yawRadian) * at);
                    int z = (int) Math.floor(client.player.getZ() + Math.cos(yawRadian) * at);
                    int y = (int) Math.floor(client.player.getY());

                    // Five wide, five deep, eight tall.
                    wall = String.format(Locale.ROOT, "%d %d %d %d %d %d",
                        x - 2, y, z - 2, x + 2, y + 7, z + 2);

                    // Interior of that box, filled with water for a water wall.
                    wallInside = String.format(Locale.ROOT, "%d %d %d %d %d %d",
                        x - 1, y + 1, z - 1, x + 1, y + 6, z + 1);
                }
            }

            // These values are read now, so later changes to the statics do not affect the queued
            // server task.
            final String curtain = wall;
            final String curtainBlock = wallBlock;
            client.getSingleplayerServer().execute(() -> {
                command(client, "time set 6000");
                command(client, "weather clear 600");

                if (target) {
                    // Earlier stands carrying the tag are removed first, so only one target
                    // exists.
                    command(client, "kill @e[tag=stltest]");
                    command(client, String.format(Locale.ROOT,
                        "summon minecraft:armor_stand %.2f %.2f %.2f {NoGravity:1b,ShowArms:1b,Tags:[\"stltest\"]}",
                        tx, ty, tz));
                }

                if (curtain != null) {
                    boolean water = curtainBlock.endsWith("water");
                    // Only air is replaced, so existing blocks stay. For water, the glass goes in
                    // first so that its interior can be turned into water by the next fill.
                    command(client, "fill " + curtain + " " + (water ? "minecraft:glass" : curtainBlock) + " replace minecraft:air");

                    if (water) {
                        command(client, "fill " + wallInside + " minecraft:water replace minecraft:glass");
                    }
                }
            });

            // Queued after the summon, so the step moves the stand, along the yaw read above.
            for (String token : settings) {
                if (token.startsWith("@targetstep=")) {
                    debug(client, token);
                }
            }
        }
    }

    /** Removes the target and the wall before the run ends. */
    private static void clearWorld(Minecraft client) {
        if (client.getSingleplayerServer() != null) {
            final String curtain = wall;
            final String curtainBlock = wallBlock;
            client.getSingleplayerServer().execute(() -> {
                command(client, "kill @e[tag=stltest]");

                if (curtain != null) {
                    boolean water = curtainBlock.endsWith("water");

                    if (water) {
                        // Water is removed before the glass, so no water is left to flow out once
                        // the shell is gone.
                        command(client, "fill " + curtain + " minecraft:air replace minecraft:water");
                    }

                    // This clears every block of that type in the box, including any that were
                    // there before the run.
                    command(client, "fill " + curtain + " minecraft:air replace " + (water ? "minecraft:glass" : curtainBlock));
                }
            });
        }
    }

    private static void face(Minecraft client) {
        client.player.absSnapRotationTo(yaw, pitch);
    }

    private static void joinIfAsked(Minecraft client) {
    }

    /**
     * This must run on the integrated server thread, and every caller checks first that the server
     * exists.
     */
    private static void command(Minecraft client, String line) {
        client.getSingleplayerServer().getCommands()
            .performPrefixedCommand(client.getSingleplayerServer().createCommandSourceStack(), line);
    }

    /** Saves a screenshot of the main render target into the game directory. */
    private static void shoot(Minecraft client, String name) {
        Screenshot.grab(client.gameDirectory, name, mainTarget(client), 1, message -> {
        });
    }

    private static com.mojang.blaze3d.pipeline.RenderTarget mainTarget(Minecraft client) {
        return client.gameRenderer.mainRenderTarget();
    }

    /** @return whether the HUD is currently off. */
    private static boolean guiHidden(Minecraft client) {
        return client.gui.hud.isHidden();
    }

    /** Toggles the HUD when its hidden state differs from {@code hidden}. */
    private static void hideGui(Minecraft client, boolean hidden) {
        if (client.gui.hud.isHidden() != hidden) {
            client.gui.hud.toggle();
        }
    }

    private static void finish(Minecraft client) {
        PreviewState.fixLine(null);
        PlayerWidgetRenderer.forceHint = false;
        restore(LyricsConfig.getInstance(), saved);
        // This writes the restored configuration back to disk.
        LyricsConfig.save();
        hideGui(client, savedHideGui);
        // This is set before stopping, so any further tick returns at once.
        finished = true;
        client.stop();
    }

    /** Writes the current roll onto the player - a no-op unless {@code @roll=} was set. */
    private static void holdRoll(Minecraft client) {
        if (Float.isNaN(roll)) {
            return;
        }

        // The method is looked up by name every tick. The first failure sets roll to NaN, so later
        // ticks skip the lookup.
        try {
            client.player.getClass()
                .getMethod("doABarrelRoll$setRoll", float.class)
                .invoke(client.player, roll);
        } catch (ReflectiveOperationException | RuntimeException absent) {
            // Only present under Do A Barrel Roll: without it rolling is switched off.
            roll = Float.NaN;
        }
    }

    /**
     * Runs a {@code @flashback=} step through Flashback by reflection; a failed
     * step is logged and the run goes on.
     */
    private static void flashback(String what) {
        try {
            Class<?> flashback = Class.forName("com.moulberry.flashback.Flashback");

            if ("quicksave".equals(what)) {
                Object config = flashback.getMethod("getConfig").invoke(null);
                Field controlsField = config.getClass().getDeclaredField("recordingControls");
                controlsField.setAccessible(true);
                Object controls = controlsField.get(config);
                Field quicksave = controls.getClass().getDeclaredField("quicksave");
                quicksave.setAccessible(true);
                quicksave.setBoolean(controls, true);
            } else if ("start".equals(what)) {
                flashback.getMethod("startRecordingReplay").invoke(null);
            } else if ("export".equals(what)) {
                // Exports the open replay to an MP4 from the current editor state.
                Object server = flashback.getMethod("getReplayServer").invoke(null);
                Object meta = server.getClass().getMethod("getMetadata").invoke(server);
                Field total = meta.getClass().getDeclaredField("totalTicks");
                total.setAccessible(true);
                // The export covers at least 20 ticks, even for a shorter replay.
                int end = Math.max(20, total.getInt(meta));

                Object state = Class.forName("com.moulberry.flashback.state.EditorStateManager")
                    .getMethod("getCurrent").invoke(null);
                Object copy = state.getClass().getMethod("copy").invoke(state);

                Class<?> containers = Class.forName("com.moulberry.flashback.combo_options.VideoContainer");
                Object mp4 = containers.getField("MP4").get(null);
                // The first supported codec and its first encoder are taken. An empty array
                // throws, and the export is logged as failed.
                Object codec = ((Object[]) containers.getMethod("getSupportedVideoCodecs", boolean.class)
                    .invoke(mp4, false))[0];
                String encoder = ((String[]) codec.getClass().getMethod("getEncoders").invoke(codec))[0];

                Minecraft client = Minecraft.getInstance();
                Path out = client.gameDirectory.toPath().resolve("flashback").resolve("exports")
                    .resolve("stl-selftest.mp4");
                Files.createDirectories(out.getParent());

                // The export settings constructor is found by its argument count.
                Class<?> settings = Class.forName("com.moulberry.flashback.exporting.ExportSettings");
                Object made = null;

                for (Constructor<?> ctor : settings.getConstructors()) {
                    // The arguments are positional and must follow that constructor's order. If
                    // several constructors take 23 parameters, the last one found wins.
                    if (ctor.getParameterCount() == 23) {
                        made = ctor.newInstance("stl-selftest", copy, client.player.position(), yaw, pitch,
                            854, 480, 0, end, 30.0, true, mp4, codec, encoder, 8_000_000, false, false, true, false, false,
                            null, out, null);
                    }
                }

                if (made == null) {
                    throw new IllegalStateException("no ExportSettings constructor of 23 arguments");
                }

                Object job = Class
                    .forName("com.moulberry.flashback.exporting.ExportJob")
                    .getConstructor(settings).newInstance(made);
                flashback.getField("EXPORT_JOB").set(null, job);

                DaltaDorMod.LOGGER.info("[STL-SELFTEST] exporting ticks 0-{} to {}", end, out);
            } else if ("spectate".equals(what)) {
                // Puts the camera on the recording player's entity in the replay.
                Object server = flashback.getMethod("getReplayServer").invoke(null);
                int id = ((Number) server.getClass().getMethod("getLocalPlayerId").invoke(server)).intValue();
                Minecraft client = Minecraft.getInstance();
                Entity recorder = client.level == null ? null : client.level.getEntity(id);

                if (recorder != null) {
                    client.setCameraEntity(recorder);
                }

                DaltaDorMod.LOGGER.info("[STL-SELFTEST] spectating {}", recorder);
            } else if ("play".equals(what)) {
                // Unpauses the replay.
                Object server = flashback.getMethod("getReplayServer").invoke(null);

                if (server != null) {
                    Field paused = server.getClass().getDeclaredField("replayPaused");
                    paused.setAccessible(true);
                    paused.setBoolean(server, false);
                }
            } else if ("finish".equals(what)) {
                flashback.getMethod("finishRecordingReplay").invoke(null);
            } else if ("open".equals(what)) {
                Path folder = (Path) flashback.getMethod("getReplayFolder").invoke(null);
                Path newest = null;

                // Only .zip files count, and the newest by modification time wins. With none,
                // nothing is opened, but the test track is still switched off.
                try (Stream<Path> files = Files.list(folder)) {
                    newest = files
                        .filter(p -> p.toString().endsWith(".zip"))
                        .max(Comparator.comparingLong(p -> p.toFile().lastModified()))
                        .orElse(null);
                }

                // The test song stops reporting once the replay is opened.
                if (testTrack != null) {
                    testTrack.off = true;
                }

                DaltaDorMod.LOGGER.info("[STL-SELFTEST] opening replay {}", newest);

                if (newest != null) {
                    flashback.getMethod("openReplayWorld", Path.class).invoke(null, newest);
                }
            }
        } catch (ReflectiveOperationException | IOException | RuntimeException failed) {
            DaltaDorMod.LOGGER.warn("[STL-SELFTEST] flashback {} failed: {}", what, failed.toString());
        }
    }

    /**
     * Handles the {@code @key} tokens that steer the run itself.
     *
     * @return whether the token was consumed; every {@code @} token is.
     */
    private static boolean debug(Minecraft client, String token) {
        // This is everything after the first '=', stripped. Tokens without '=' get "".
        String value = token.contains("=") ? token.substring(token.indexOf('=') + 1).strip() : "";

        // A number that doesn't parse drops its token, as apply() drops a bad value.
        try {
            // @track=<Artist - Title>: a test song put first in the media providers.
            if (token.startsWith("@track=")) {
                int dash = value.indexOf(" - ");

                // The value is split at the first " - ". "A - B - C" gives artist "A" and title "B -
                // C". Without a dash, the artist is empty and the whole value is the title.
                testTrack = new TestTrack(
                    dash < 0 ? "" : value.substring(0, dash),
                    dash < 0 ? value : value.substring(dash + 3));
                MediaManager.getInstance().addFirst(testTrack);

                return true;
            }

            if (token.startsWith("@flashback=")) {
                flashback(value);

                return true;
            }

            if (token.startsWith("@roll=")) {
                roll = Float.parseFloat(value);

                return true;
            }

            if (token.equals("@glide") && client.getSingleplayerServer() != null) {
                client.getSingleplayerServer().execute(
                    () -> client.getSingleplayerServer().getPlayerList().getPlayers()
                        .forEach(player -> player.startFallFlying()));

                return true;
            }

            if (token.startsWith("@pitch=")) {
                pitch = Float.parseFloat(value);

                return true;
            }

            if (token.startsWith("@spin=")) {
                spin = Float.parseFloat(value);

                return true;
            }

            if (token.startsWith("@framelog=")) {
                frameLog = !"0".equals(value);

                return true;
            }

            // In caret coordinates the first value is left. A positive step therefore moves the player
            // to the right. The target moves by the same vector, worked out from the held yaw rather
            // than the stand's own rotation.
            if (token.startsWith("@step=") || token.startsWith("@targetstep=")) {
                if (client.getSingleplayerServer() != null) {
                    double step = Double.parseDouble(value);
                    double yawRadian = Math.toRadians(yaw);
                    // @step moves the player, @targetstep the tagged target.
                    final String command = token.startsWith("@step=")
                        ? String.format(Locale.ROOT,
                            "execute as @a at @s run tp @s ^%.2f ^ ^", -step)
                        : String.format(Locale.ROOT,
                            "execute as @e[tag=stltest] at @s run tp @s ~%.2f ~ ~%.2f",
                            -Math.cos(yawRadian) * step, -Math.sin(yawRadian) * step);

                    client.getSingleplayerServer().execute(() -> command(client, command));
                }

                return true;
            }

            if (token.startsWith("@tp=") && client.getSingleplayerServer() != null) {
                // @tp=forward:up - both in blocks, relative to the player's view.
                String[] axes = value.split("\\s*:\\s*");
                double dist = Double.parseDouble(axes[0]);
                // Without ":up", the height is 0.
                double height = axes.length > 1 ? Double.parseDouble(axes[1]) : 0.0;
                final String command = String.format(Locale.ROOT,
                    "execute as @a at @s run tp @s ^ ^%.2f ^%.2f", height, dist);

                client.getSingleplayerServer().execute(() -> command(client, command));

                return true;
            }

            if (token.startsWith("@cmd=") && client.getSingleplayerServer() != null) {
                client.getSingleplayerServer().execute(() -> command(client, value));

                return true;
            }

            if (token.startsWith("@time=")) {
                long time = Long.parseLong(value);

                if (client.getSingleplayerServer() != null) {
                    client.getSingleplayerServer().execute(() -> command(client, "time set " + time));
                }

                return true;
            }

            // Any other @token is consumed here and is never offered to apply().
            return token.startsWith("@");
        } catch (NumberFormatException unreadable) {
            return true;
        }
    }

    private static void apply(LyricsConfig config, String token) {
        int equals = token.indexOf('=');

        // A token with no '=' or with an empty name is ignored.
        if (equals <= 0) {
            return;
        }

        try {
            // Only public fields are found. An unknown name, an unparsable value or a field of
            // another type is dropped without notice.
            Field field = LyricsConfig.class.getField(token.substring(0, equals).strip());
            String value = token.substring(equals + 1).strip();
            Class<?> type = field.getType();

            if (type == String.class) {
                field.set(config, value);
            } else if (type == boolean.class) {
                // Any value other than "true", in any case, sets false.
                field.setBoolean(config, Boolean.parseBoolean(value));
            } else if (type == int.class) {
                // decode accepts hex, so "0xF090A8" or "#F090A8" both work.
                field.setInt(config, Integer.decode(value));
            } else if (type == float.class) {
                field.setFloat(config, Float.parseFloat(value));
            } else if (type == double.class) {
                field.setDouble(config, Double.parseDouble(value));
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
    }

    private static Map<Field, Object> snapshot(LyricsConfig config) {
        Map<Field, Object> values = new HashMap<>();

        for (Field field : LyricsConfig.class.getFields()) {
            // Only public instance fields are saved, which matches what apply() can change.
            if (!java.lang.reflect.Modifier.isStatic(field.getModifiers())) {
                try {
                    values.put(field, field.get(config));
                } catch (IllegalAccessException ignored) {
                }
            }
        }

        return values;
    }

    private static void restore(LyricsConfig config, Map<Field, Object> values) {
        for (Map.Entry<Field, Object> entry : values.entrySet()) {
            // Final fields are skipped because Field.set refuses to write them.
            if (java.lang.reflect.Modifier.isFinal(entry.getKey().getModifiers())) {
                continue;
            }

            try {
                entry.getKey().set(config, entry.getValue());
            } catch (IllegalAccessException ignored) {
            }
        }
    }
}
