/*
 * Each frame this draws the current lyric line into the level, along with a dot countdown during
 * long instrumental breaks and any floating party motes. render reads the track and lyrics and
 * picks a line or a break. It then either places and moves a free world anchor (placeAnchor, the
 * follow steps, glide, keepInView) or pins the text to an opponent (findTarget, anchorToTarget,
 * ringAround). drawPieces then submits glow, outline, see-through shadow, letters and sparkles
 * relative to that anchor, through the two sink interfaces. All placement state lives in static
 * fields that carry over between frames, and placement and use swap that state so the fading
 * previous line can be drawn at its own saved spot. Glow held back while a shader pack is active
 * collects in HELD and is submitted by renderTranslucent; render empties HELD at its start.
 */
package com.daltador.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.daltador.DaltaDorMod;
import com.daltador.config.LyricsConfig;
import com.daltador.gui.Cost;
import com.daltador.ingame.BarrelRoll;
import com.daltador.ingame.FlashbackLyrics;
import com.daltador.lyrics.LyricLine;
import com.daltador.lyrics.Lyrics;
import com.daltador.lyrics.LyricsService;
import com.daltador.media.MediaManager;
import com.daltador.media.TrackInfo;
import com.daltador.render.effects.Frame;
import com.daltador.render.effects.GlowLetters;
import com.daltador.render.effects.LineText;
import com.daltador.render.effects.LyricEffects;
import com.daltador.render.effects.Piece;
import com.daltador.render.effects.Ring;
import com.daltador.render.effects.Sparkles;
import com.daltador.util.Clock;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Random;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Draws the current lyric line in the world.
 *
 * <p>The line floats at a configured distance in front of the viewer. It can follow the player,
 * hang on a ring in the sky, be kept on screen, show through walls, or be anchored to an
 * opponent.</p>
 */
public final class Lyrics3DRenderer {

    /** Full brightness, so the line is not dimmed where the player stands. */
    private static final int FULL_BRIGHT = 0xF000F0;
    /**
     * Bounds in GUI pixels for the wrap width: passed to LineText.wrapWidth, and used to clamp the
     * configured wrap width in maxOnScreenAngle.
     */
    private static final int MIN_ROW_WIDTH = 40;
    private static final int MAX_ROW_WIDTH = 400;
    /** World units per GUI pixel, before the size slider. */
    private static final float GLYPH_SCALE = 0.025F;
    /** Overall size of the text, on top of the per-pixel scale and the size slider. */
    private static final float BASE_3D_SCALE = 2.5F;

    /** A line at least this long gets a countdown after its sung part. */
    static final long INSTRUMENTAL_MIN_MS = 14_000L;

    /** Shortest run of blank lines that counts as a marked break. */
    private static final long MARKED_BREAK_MIN_MS = 6_000L;

    /** Glow meshes held back while a shader pack is in use, submitted in the translucent pass. */
    private static final List<HeldLight> HELD = new ArrayList<>();
    private static final boolean HOLD_GLOW_FOR_CLOUDS = false;
    /**
     * A long line is sung for min(window × 0.5, 8000 ms) and counts down for the rest. For
     * example, a 20 s line is sung for 8 s and counts down for 12 s, while a 14 s line is sung for
     * 7 s and counts down for 7 s.
     */
    static final double INSTRUMENTAL_HOLD_SHARE = 0.5;
    static final long INSTRUMENTAL_HOLD_MAX_MS = 8_000L;
    /**
     * The countdown fades in over its first 400 ms and out over its last 400 ms.
     */
    static final long COUNTDOWN_FADE_MS = 400L;
    /**
     * Each dot is followed by a space, so lighting n dots lights the first 2n characters of
     * COUNTDOWN_TEXT.
     */
    private static final int COUNTDOWN_DOTS = 5;
    static final String COUNTDOWN_TEXT = "\u2022 \u2022 \u2022 \u2022 \u2022";
    /**
     * Colour factor passed to LyricEffects.dim for the dots not yet reached and for next-line
     * preview rows. The preview alpha is further multiplied by the current frame's alpha.
     */
    private static final float DIM_FACTOR = 0.45F;
    private static final float PREVIEW_ALPHA = 0.45F;
    /** How far glow and outline sit behind the letters, in blocks. */
    private static final double BEHIND_LETTERS_BLOCKS = 0.03;
    /**
     * The BarrelRoll roll is negated before the text is turned about its Z axis, so the text
     * counters the camera's roll.
     */
    private static final float ROLL_SIGN = -1.0F;
    /** How far see-through copies are pushed behind the letters, in blocks. */
    private static final double SEE_THROUGH_BEHIND_BLOCKS = 3.0;
    /**
     * Queue orders for under-letter layers: glow at -2 sits below outlines at -1, and both sit
     * below letters submitted in the default order.
     */
    private static final int UNDER_TEXT_ORDER = -2;
    private static final int OUTLINE_ORDER = -1;
    private static final float MAX_PIECE_SCALE = 2.0F;
    /** How far sparkles are pulled towards the viewer, in pixels. */
    private static final float PULL_FORWARD_PIXELS = 4.0F;
    /**
     * The see-through shadow copy is drawn one GUI pixel right and one down from the letters.
     */
    private static final float SHADOW_OFFSET = 1.0F;
    /**
     * Party motes: the glyph scale is relative to a lyric glyph, the glow blob radius is in
     * pixels, and the strength multiplies the mote's alpha for its glow.
     */
    private static final float PARTY_GLYPH_SCALE = 0.8F;
    private static final float PARTY_GLOW_RADIUS = 7.0F;
    private static final float PARTY_GLOW_STRENGTH = 0.45F;
    /** Motes closer than this (squared distance) are always drawn. */
    private static final double PARTY_ALWAYS_DRAWN_SQ = 2.25;
    /**
     * The diagonal half-angle of the view is widened by 15% before PARTY_CONE_MARGIN_DEGREES is
     * added.
     */
    private static final double PARTY_FOV_SLACK = 1.15;
    /** Extra margin on the view cone, so a mote does not wink out exactly on the rim. */
    private static final double PARTY_CONE_MARGIN_DEGREES = 10.0;
    /** Share of the horizontal field of view the text may use. */
    private static final double SCREEN_SAFETY = 0.9;
    /**
     * The look ray reaches 48 blocks, and a locked opponent is kept only within that range.
     * Without either, the nearest player within 24 blocks is chosen.
     */
    private static final double TARGET_PICK_RANGE = 48.0;
    private static final double TARGET_FALLBACK_RANGE = 24.0;
    /** How much an entity's box is grown when checking whether it is looked at. */
    private static final double TARGET_PICK_SLACK = 0.5;
    /** Text size next to an opponent. */
    private static final float TARGET_TEXT_SCALE = 0.45F;
    /** Text size of a SCATTER ring around an opponent. */
    private static final float TARGET_SCATTER_SCALE = 0.8F;
    /** How far behind the opponent the ring starts. */
    private static final double SCATTER_BEHIND_GAP = 2.5;
    /** Nearest and farthest a ring ever stands from the viewer, in blocks. */
    private static final double SCATTER_RING_MIN_RADIUS = 4.0;
    /**
     * Used together with SCATTER_RING_MIN_RADIUS as a clamp on reach plus SCATTER_BEHIND_GAP.
     */
    private static final double SCATTER_RING_MAX_RADIUS = 24.0;
    /** Extra room around the opponent's box, so the drawn model stays clear. */
    private static final double SCATTER_HOLE_MARGIN = 0.3;
    /**
     * A scatter ring's lowest row sits 0.1 blocks above the opponent's feet. The hole height is
     * reduced by the same amount.
     */
    private static final double SCATTER_GROUND_LIFT = 0.1;

    /**
     * True only when a target was found this frame and scatter PvP is on. It enables per-word
     * rings and turns off see-through copies.
     */
    private static boolean aroundPlayer;
    /**
     * The ring the current line is laid along, or null outside SCATTER layout. EFFECTS receives it
     * before composing.
     */
    private static Ring ring;

    /** Centre of the ring's arc. */
    private static double ringAnchorX;
    private static double ringAnchorZ;
    /** Unit vector from the viewer towards the opponent. */
    private static double ringDirX;
    /**
     * The ring's radius in blocks, the opponent's feet height, the viewer's eye height, and the
     * hole's half-width and height in blocks. All are captured in ringAround on a fresh line and
     * reused on later frames.
     */
    private static double ringDirZ;
    private static double ringRadius;
    private static double ringFeetY;
    private static double ringEyeY;
    private static double ringHoleHalfWidth;
    private static double ringHoleHeight;
    /** Each word's ring, keyed by the word's index in the line. */
    private static Map<Integer, Ring> wordRings = new HashMap<>();

    /** Gap above the eyes at the moment the anchor was placed. */
    private static double anchorAboveEye;
    /**
     * Set once the anchor leaves the vertical dead zone. Cleared in followHeight when the anchor
     * is within 0.05 blocks of its height and the player is moving vertically slower than 4 blocks
     * a second.
     */
    private static boolean catchingHeight;

    /** Distance from the opponent's body to where the text sits, per side. */
    private static final double TARGET_ABOVE_GAP = 0.4;
    /**
     * Horizontal gaps in blocks between the opponent's feet point and the text: 1.2 in front, 1.5
     * behind, and 0.6 beyond the text's half-width at the sides.
     */
    private static final double TARGET_FRONT_GAP = 1.2;
    private static final double TARGET_BEHIND_GAP = 1.5;
    private static final double TARGET_SIDE_GAP = 0.6;
    /** Fraction of the opponent's height the front, behind and side spots sit at. */
    private static final double TARGET_BODY_SHARE = 0.75;

    /** Cycle order for {@code AROUND}. */
    private static final String[] AROUND_CYCLE = {"ABOVE", "RIGHT", "BEHIND", "LEFT"};
    /**
     * The side angle is the configured spread times a random factor in [0.65, 1). With a 30°
     * spread it lands between 19.5° and 30°.
     */
    private static final double SIDE_ANGLE_JITTER = 0.65;
    /** Random wobble of the placement height, in blocks. */
    private static final double HEIGHT_JITTER = 0.6;
    /**
     * Converts per-tick movement (current position minus previous tick position) into blocks per
     * second.
     */
    private static final double TICKS_PER_SECOND = 20.0;
    /**
     * Follow strength rises linearly from 0 at 7 blocks/s to 1 at 20 blocks/s. For example, 13.5
     * blocks/s gives (13.5 - 7) / 13 = 0.5.
     */
    private static final double FOLLOW_START_SPEED = 7.0;
    private static final double FOLLOW_FULL_SPEED = 20.0;
    /**
     * Cap, in blocks, on the extra distance added by speedLead.
     */
    private static final double MAX_SPEED_LEAD = 40.0;
    /** Faster than this is treated as a teleport rather than movement. */
    private static final double MAX_TRACKED_SPEED = 200.0;
    /**
     * The catch-up decay rate per second, the vertical speed below which catching may end, the
     * slower settle rate on the ground, and how far off, in blocks, settling starts.
     */
    private static final double VERTICAL_CATCH_RATE = 9.0;
    private static final double VERTICAL_STILL_SPEED = 4.0;
    private static final double VERTICAL_SETTLE_RATE = 2.5;
    private static final double VERTICAL_SETTLE_FROM = 1.5;
    /**
     * A jump counts as a teleport when it is at least 2.5 blocks and more than three times the
     * distance moved in the last tick.
     */
    private static final double TELEPORT_MIN_BLOCKS = 2.5;
    private static final double TELEPORT_TICK_SHARE = 3.0;
    /** Longer jumps than this snap instead of gliding. */
    private static final double TELEPORT_GLIDE_MAX = 48.0;
    /**
     * Time constant of the teleport glide, in seconds. In a 1/60 s frame, 1 - e^(-0.333) ≈ 28% of
     * the remaining displacement is covered.
     */
    private static final double GLIDE_TIME_CONSTANT = 0.05;
    /**
     * keepInView holds the distance between 0.5× and 1.6× the placed distance. It holds the height
     * within 0.45× the flat distance above or below eye height plus the height setting.
     */
    private static final double NEAREST_SHARE = 0.5;
    private static final double FARTHEST_SHARE = 1.6;
    private static final double VERTICAL_VIEW_SHARE = 0.45;
    /** Half the text's height in blocks, from its last frame. */
    private static double blockHalfHeight;
    /**
     * While elytra gliding, the camera's vertical change per frame is carried into the anchor only
     * when it is under 12 blocks.
     */
    private static final double MAX_GLIDE_STEP = 12.0;
    private static final Random RANDOM = new Random();
    /**
     * Two instances compose lines: one for the current line and one for the previous line. The
     * ring and word-ring settings given to one never overwrite those given to the other within a
     * frame.
     */
    private static final LyricEffects EFFECTS = new LyricEffects();
    private static final LyricEffects PREVIOUS_EFFECTS = new LyricEffects();

    /**
     * The previous line is drawn at 35% of its alpha, times its fade. It fades over 1.5 s after a
     * 4 s hold.
     */
    private static final float PREVIOUS_LINE_ALPHA = 0.35F;
    /** How long the previous line stays before it starts fading. */
    private static final long PREVIOUS_LINE_HOLD_MS = 4_000L;
    private static final long PREVIOUS_LINE_FADE_MS = 1_500L;

    /** The line on screen, or {@code null} between lines. */
    private static ShownLine shown;

    /** The line before it, while it is fading out. */
    private static PreviousLine previous;

    /** Where the text floats, in world coordinates. */
    private static Vec3 worldAnchor = null;

    /** Displacement left to walk after a teleport. */
    private static Vec3 glideLeft = Vec3.ZERO;
    /** Player position last frame, to detect a teleport. */
    private static Vec3 lastPlayerPos = null;
    /** Time of the previous frame. */
    private static long lastFrameNanos = 0L;

    /** The track key the anchor was placed for (a change re-places it). */
    private static String anchorTrackKey = "";
    /** The configured distance the anchor was placed for (a change re-places it). */
    private static double anchorConfiguredDistance = -1.0;
    /** The distance the anchor was actually placed at, including the speed lead. */
    private static double anchorPlacedDistance = -1.0;
    /** The height setting the anchor was placed for (a change re-places it). */
    private static double anchorHeightSetting = Double.NaN;
    /** Start time of the line being tracked; a change means a new line. */
    private static long lastSeenLineTimestamp = Long.MIN_VALUE;
    /** Which side the anchor last went, so it keeps alternating sides. */
    private static boolean lastSideRight = false;
    /** Random spread of the sky placement, in degrees. */
    private static final double SKY_ANGLE_JITTER = 8.0;
    /** Camera position last frame, what the anchor follows. */
    private static Vec3 lastCameraPos = null;
    /** Last frame's delta, kept for the frame log. */
    private static double lastFrameSecondsForLog;
    /** Yaw the anchor faces, captured when it is placed. */
    private static float anchorFacingYaw = 0.0F;
    /** Horizontal direction from the viewer to the anchor, as a unit vector. */
    private static double anchorFacingX = 0.0;
    /**
     * With X at 0, the initial facing points along -Z.
     */
    private static double anchorFacingZ = -1.0;
    /** Pitch the anchor faces. Zero unless the anchor is on the sky. */
    private static float anchorFacingPitch = 0.0F;

    /** Whether the anchor was placed on the sky rather than in front of the player. */
    private static boolean anchorOnSky;
    /** Height of the sky anchor above the eyes, in blocks. */
    private static double anchorSkyRise;
    /** Horizontal distance from the player to the sky anchor, in blocks. */
    private static double anchorSkyRun;
    /** How many sky lines have been placed, so each lands at a different angle. */
    private static int skyStep;

    /** Placement settings the anchor was placed for (a change re-places it). */
    private static String anchorPlacementKey = "";

    /** Extra scale applied to the text. */
    private static float anchorScale = 1.0F;
    /** The opponent the text is anchored to. */
    private static WeakReference<LivingEntity> lockedTarget = new WeakReference<>(null);

    /** When {@link #lockedTarget} was last looked at. */
    private static long lockedLookedAt;
    /** How long an opponent stays locked after being looked at. */
    private static final long TARGET_HOLD_MS = 10_000L;
    /**
     * Set while the text is pinned to an opponent. When no target is found, render drops the
     * anchor so a free one is placed again.
     */
    private static boolean anchoredToTarget = false;
    /**
     * Starts at the last index, so the first fresh line advances to index 0, ABOVE.
     */
    private static int aroundIndex = AROUND_CYCLE.length - 1;

    /**
     * Only static members, so there are no instances.
     */
    private Lyrics3DRenderer() {}

    /**
     * Start and end, in track milliseconds, of a blank stretch long enough for a countdown.
     */
    record Gap(long startMs, long endMs) {}

    /** The blank stretch around {@code positionMs}, if it is long enough to count as a break. */
    static Gap markedBreak(Lyrics lyrics, long positionMs) {
        // indexAt can be -1 before the first line. In that case the backward walk does not run,
        // and the break counts from 0.
        List<LyricLine> lines = lyrics.lines();
        int index = lyrics.indexAt(positionMs);
        // A line with text at the position means this is not a break.
        if (index >= 0 && lines.get(index).hasText()) {
            return null;
        }
        int first;
        // Walks back over blank lines so the break starts at the first of the run, not at the
        // blank line under the position.
        for (first = index; first > 0 && !lines.get(first - 1).hasText(); first--) {}
        int next;
        // Walks forward to the next line with text. With none, the trailing silence gets no
        // countdown.
        for (next = index + 1; next < lines.size() && !lines.get(next).hasText(); next++) {}
        if (next >= lines.size()) {
            return null;
        }
        long start = first < 0 ? 0L : lines.get(first).startMs();
        long end = lines.get(next).startMs();
        // Example: blanks starting at 30000 ms and the next text at 38000 ms give 8000 ≥ 6000, so
        // the result is Gap(30000, 38000). A 5000 ms stretch returns null.
        return end - start >= MARKED_BREAK_MIN_MS ? new Gap(start, end) : null;
    }

    /** A glow mesh held back while a shader pack is in use. */
    private record HeldLight(Matrix4f pose, GlowMesh mesh, boolean throughWalls) {}

    /** What was drawn, kept so the previous line can be redrawn. */
    private record ShownLine(String trackKey, String text, long seed, long window, int wrapWidth, int accent) {}

    /** The previous line keeps its own spot, so it is not dragged to where the current one is. */
    private record PreviousLine(Placement place, ShownLine text, long since) {}

    /**
     * The position and orientation that the text is placed and faced for.
     */
    private record CameraView(Vec3 pos, Quaternionf orientation) {}

    /**
     * Receives text submissions. underLetters sends the run into the outline order, so it lies
     * beneath the letters.
     */
    @FunctionalInterface
    private interface TextSink {
        void text(PoseStack matrices, float x, float y, FormattedCharSequence text, boolean shadow,
                Font.DisplayMode mode, int color, int background, boolean underLetters);
    }

    /**
     * Receives glow meshes. underText puts them in the lowest order, and throughWalls selects the
     * render type.
     */
    @FunctionalInterface
    private interface GlowSink {
        void glow(PoseStack matrices, GlowMesh mesh, boolean underText, boolean throughWalls);
    }

    /**
     * The real camera of the current frame. Pose offsets are taken from it even when the placement
     * viewer is the recorded player.
     */
    private static CameraView renderCamera = new CameraView(Vec3.ZERO, new Quaternionf());
    /**
     * When set, render proceeds even if the context has no submit collector.
     */
    private static boolean late;

    /**
     * The view the text is placed for. With Flashback set to face the recorder, that is the
     * recorded player's eyes rather than the camera.
     */
    private static CameraView viewer(CameraView real) {
        // Side effects: every call records the real camera and resets subject to the local player.
        // subject is switched to the recorder only when Flashback facing is on and a recorded
        // player exists.
        renderCamera = real;
        subject = Minecraft.getInstance().player;
        if (FlashbackLyrics.installed() && LyricsConfig.getInstance().flashbackFaceRecorder) {
            Entity recorder = FlashbackLyrics.recordedPlayer(Minecraft.getInstance());
            if (recorder == null) {
                return real;
            }
            subject = recorder;
            // When the camera already rides the recorder, the real camera is that player's view.
            if (Minecraft.getInstance().getCameraEntity() == recorder) {
                return real;
            }
            float partial = partialTick();
            float yaw = (float) Math.toRadians(recorder.getViewYRot(partial));
            float pitch = (float) Math.toRadians(recorder.getViewXRot(partial));
            // Builds the recorder's view from its interpolated eye position, yaw and pitch, using
            // the partial tick so it moves smoothly between ticks.
            return new CameraView(recorder.getEyePosition(partial),
                    new Quaternionf().rotationY((float) Math.PI - yaw).rotateX(-pitch));
        }
        return real;
    }

    private static final Runnable NO_FLUSH = () -> {};
    /**
     * Run after under-letter layers and before the letters. render resets it to a no-op at the
     * start of each drawing frame.
     */
    private static Runnable underFlush = NO_FLUSH;

    /**
     * Drives one frame, in a fixed order: choose the line or break, draw party motes, place or
     * move the anchor, draw the fading previous line, then draw the countdown or the current line.
     * Every exit after the font swap passes through the finally block.
     */
    public static void render(LevelRenderContext context) {
        if (SelfTest.frameLog) {
            DaltaDorMod.LOGGER.info(String.format(Locale.ROOT, "[STL-RENDER] t=%d heldBefore=%d",
                    Clock.millis(), HELD.size()));
        }
        // Meshes still held from an earlier frame, whose translucent pass did not submit them, are
        // discarded rather than drawn twice.
        HELD.clear();
        LyricsConfig config = LyricsConfig.getInstance();
        String chosenFont = ShaderFonts.standIn(config);
        try {
            TrackInfo playing = MediaManager.getInstance().getCurrentTrack();
            TrackInfo track = playing;
            Lyrics lyrics = LyricsService.getInstance().lyrics();
            // A preview stands in for the real track and lyrics.
            if (config.showLyrics && PreviewState.standsIn(track, lyrics, config)) {
                track = PreviewState.track();
                lyrics = PreviewState.lyrics();
            }
            // Party motes run only while a valid track is playing. Motes still alive may be drawn
            // even when partying has stopped.
            boolean partying = PartyEffects.on(config) && track != null && track.isValidTrack() && track.isPlaying();
            long positionMs = 0L;
            LyricLine currentLine = null;
            Gap gap = null;
            // A line is looked up only when 3D lyrics are on, the display is not HUD-only, the
            // track is valid, auto-hide allows it and lyrics exist.
            if (config.showLyrics && !"HUD".equals(config.lyricsDisplay) && track != null && track.isValidTrack()
                    && (!config.autoHide || track.isPlaying()) && !lyrics.isEmpty()) {
                positionMs = track.getCurrentEstimatedPositionMs(config.timeOffsetMs);
                currentLine = lyrics.lineAt(positionMs);
                // A countdown break is looked for only when there is no line or the current line
                // is blank.
                if (config.showInstrumentalCountdown && (currentLine == null || !currentLine.hasText())) {
                    gap = markedBreak(lyrics, positionMs);
                }
            }
            boolean showLine = currentLine != null && !currentLine.text().isBlank();
            // Nothing to draw: no line, no break and no motes.
            if (!showLine && gap == null && !partying && !PartyEffects.hasLive()) {
                return;
            }
            Font textRenderer = Minecraft.getInstance().font;
            if (textRenderer == null) {
                return;
            }
            SubmitNodeCollector queue = context.submitNodeCollector();
            PoseStack matrices = context.poseStack();
            CameraRenderState state = context.levelState() != null ? context.levelState().cameraRenderState : null;
            // Needs the pose stack and an initialised camera state with position and orientation.
            // A missing collector is tolerated only when late is set.
            if (queue == null && !late || matrices == null || state == null || !state.initialized || state.pos == null
                    || state.orientation == null) {
                return;
            }
            CameraView camera = viewer(new CameraView(state.pos, state.orientation));
            // All text is submitted at full brightness. Under-letter runs go to the outline order
            // so they sit beneath the letters.
            TextSink sink = (poses, x, y, text, shadow, mode, color, background, underLetters) ->
                    (underLetters ? queue.order(OUTLINE_ORDER) : queue)
                            .submitText(poses, x, y, text, shadow, mode, FULL_BRIGHT, color, background, 0);
            // Without a shader pack, glow is submitted now. With a pack, the pose is copied,
            // because the stack keeps changing, and held for renderTranslucent. When the pack
            // loses soft light, glow is not drawn.
            GlowSink glows = (poses, mesh, underText, throughWalls) -> {
                if (!ShaderCompat.packInUse()) {
                    (underText ? queue.order(UNDER_TEXT_ORDER) : queue)
                            .submitCustomGeometry(poses, glowType(throughWalls),
                            (pose, consumer) -> mesh.write(pose.pose(), consumer));
                } else if (!ShaderCompat.packLosesSoftLight()) {
                    // Held back and submitted in the translucent pass.
                    HELD.add(new HeldLight(new Matrix4f(poses.last().pose()), mesh, false));
                }
            };
            underFlush = NO_FLUSH;
            long now = Clock.millis();
            long partyCost = Cost.start();
            // Motes are drawn before the line check so they still show during pauses between
            // lines. Cost slots 0 to 5 time the party, line compose, glow, outline, letters and
            // sparkles.
            drawParty(sink, glows, matrices, renderCamera, textRenderer,
                    PartyEffects.update(config, partying, camera.pos(), now), now);
            Cost.end(0, partyCost);
            // Only motes were wanted this frame.
            if (!showLine && gap == null) {
                return;
            }
            // The configured distance is at least 1 block. The placement distance adds the speed
            // lead, so fast movement puts the text farther ahead.
            double configuredDistance = Math.max(1.0, config.textDistance3D);
            double distance = configuredDistance + speedLead(config);
            String trackKey = track.getTrackKey();
            // A break is keyed by its start and a line by its start time. Any change in this key
            // counts as a new line, including seeking.
            long lineTimestamp = gap != null ? gap.startMs() : currentLine.startMs();
            boolean lineChanged = lineTimestamp != lastSeenLineTimestamp;
            lastSeenLineTimestamp = lineTimestamp;
            if (lineChanged) {
                // The outgoing line keeps its own spot while it fades.
                previous = config.showPreviousLine && shown != null && worldAnchor != null
                        && shown.trackKey().equals(trackKey) ? new PreviousLine(placement(), shown, lineTimestamp)
                        : null;
            }
            // A target is searched for only in opponent mode or scatter PvP.
            LivingEntity target = !opponentModeOn(config) && !scatterPvp(config) ? null : findTarget(camera);
            aroundPlayer = target != null && scatterPvp(config);
            // Per-word rings only make sense around an opponent, so they are dropped otherwise.
            if (!aroundPlayer && !wordRings.isEmpty()) {
                wordRings = new HashMap<>();
            }
            // Free-anchor path: re-place on a new line or a setting change, otherwise follow the
            // camera.
            if (target == null) {
                // Leaving opponent mode drops the pinned anchor, so a fresh one is placed in front
                // of the viewer.
                if (anchoredToTarget) {
                    worldAnchor = null;
                    anchoredToTarget = false;
                }
                boolean placedThisFrame = needsNewAnchor(config, configuredDistance, trackKey, lineChanged);
                double frameSeconds = frameSeconds();
                // teleport() is called every frame so it keeps tracking the player's last
                // position, even on frames that re-place the anchor.
                Vec3 jumped = teleport();
                // null when re-placing, so the previous line is not shifted by the jump to the new
                // spot.
                Vec3 anchorBefore = placedThisFrame ? null : worldAnchor;
                if (placedThisFrame) {
                    anchorPlacedDistance = placeAnchor(camera, config, distance);
                    anchorTrackKey = trackKey;
                    anchorConfiguredDistance = configuredDistance;
                    anchorHeightSetting = config.textHeightOffset3D;
                    anchorPlacementKey = placementKey(config);
                    glideLeft = Vec3.ZERO;
                    // A fresh anchor starts with no pending glide and no height catch-up.
                    catchingHeight = false;
                } else if (jumped != null) {
                    // A teleport either moves the text along at once or glides it there.
                    if ("JUMP".equals(config.teleportFollow3D)) {
                        worldAnchor = worldAnchor.add(jumped);
                    } else if ("GLIDE".equals(config.teleportFollow3D)) {
                        glideLeft = glideLeft.add(jumped);
                    }
                } else if (lastCameraPos != null && config.anchorFollow3D > 0.0) {
                    // LOCKED follows fully; otherwise following picks up with speed.
                    boolean locked = "LOCKED".equals(config.followMode3D);
                    double follow = Math.min(1.0, config.anchorFollow3D) * (locked ? 1.0 : followStrength());
                    if (follow > 0.0) {
                        Vec3 moved = camera.pos().subtract(lastCameraPos);
                        worldAnchor = worldAnchor.add(moved.x * follow, 0.0, moved.z * follow);
                    }
                }
                // Glide runs every frame, so any leftover teleport displacement keeps shrinking
                // until it is used up.
                worldAnchor = glide(worldAnchor, frameSeconds);
                // Sky anchors keep a fixed height and are not height-followed.
                if (!placedThisFrame && config.anchorFollow3D > 0.0 && !onSky(config)) {
                    followHeight(camera, frameSeconds, "JUMP".equals(config.teleportFollow3D),
                            config.verticalDeadZone3D);
                }
                if (config.keepOnScreen3D && !placedThisFrame && !onSky(config) && !scattered(config)) {
                    keepInView(camera, config, configuredDistance, frameSeconds);
                }
                // The fading previous line moves along with the anchor.
                if (anchorBefore != null && worldAnchor != null && previous != null && config.anchorFollow3D > 0.0) {
                    Vec3 carried = worldAnchor.subtract(anchorBefore);
                    if (carried.lengthSqr() > 0.0) {
                        previous = new PreviousLine(shifted(previous.place(), carried), previous.text(),
                                previous.since());
                    }
                }
                // Scales the text by placed over configured distance, so it keeps the angular size
                // it would have at the configured distance. For example, configured 6 and placed
                // 10 (a 4 block lead) gives 1.667.
                anchorScale = anchorPlacedDistance > 0.0 ? (float) (anchorPlacedDistance / configuredDistance) : 1.0F;
                // SCATTER lines on a free anchor use a ring centred on the viewer.
                ring = scattered(config) ? openRing(config) : null;
            }
            // Stored after all movement, so next frame's follow step uses this frame's camera
            // motion.
            lastCameraPos = camera.pos();
            if (SelfTest.frameLog && worldAnchor != null) {
                Vector3f look = camera.orientation().transform(new Vector3f(0.0F, 0.0F, -1.0F));
                DaltaDorMod.LOGGER.info(String.format(Locale.ROOT,
                        "[STL-FRAME] t=%d dt=%.4f view=%.3f,%.3f,%.3f look=%.4f,%.4f render=%.3f,%.3f,%.3f anchor=%.3f,%.3f,%.3f",
                        Clock.millis(), lastFrameSecondsForLog,
                        camera.pos().x, camera.pos().y, camera.pos().z,
                        look.x(), look.z(), renderCamera.pos().x,
                        renderCamera.pos().y, renderCamera.pos().z,
                        worldAnchor.x, worldAnchor.y, worldAnchor.z));
            }
            // A burst marks each new sung line, a little above the anchor. Countdown breaks get
            // none.
            if (lineChanged && gap == null && PartyEffects.lineBurst(config) && worldAnchor != null) {
                PartyEffects.burst(worldAnchor.add(0.0, 0.3, 0.0), PartyEffects.LINE_BURST);
            }
            // The previous line is drawn before the current one, and it swaps the placement state
            // back before returning.
            if (previous != null) {
                drawPrevious(sink, glows, matrices, camera, config, textRenderer, positionMs);
            }
            Style style = LineText.style(config);
            // Only the RGB part of the accent is kept. Alphas are combined in later.
            int accent = AccentColor.resolve(config, PreviewState.colourSource(playing)) & 0xFF_FF_FF;
            if (gap != null) {
                if (target != null) {
                    anchorToTarget(camera, config, target, textRenderer, style,
                            List.of(COUNTDOWN_TEXT), lineChanged);
                }
                long span = gap.endMs() - gap.startMs();
                long into = positionMs - gap.startMs();
                // Fade ramps in over the break's first 400 ms and out over its last 400 ms. For
                // example, 200 ms in gives 0.5, which easeOut turns into 0.875.
                float fade = Math.min(clamp01(into / (float) COUNTDOWN_FADE_MS),
                        clamp01((span - into) / (float) COUNTDOWN_FADE_MS));
                submitCountdown(sink, glows, matrices, camera, config, textRenderer, style,
                        clamp01((float) into / span), easeOut(fade), accent);
                // Clearing shown means a line after a countdown leaves no previous line.
                shown = null;
                return;
            }
            String lineText = LineText.prepare(config, currentLine.text());
            if (lineText.isBlank()) {
                return;
            }
            int wrapWidth = LineText.wrapWidth(config, MIN_ROW_WIDTH, MAX_ROW_WIDTH);
            if (target != null) {
                List<String> rows = LineText.wrap(textRenderer, style, lineText, wrapWidth,
                        LineText.letterSpacing(config));
                anchorToTarget(camera, config, target, textRenderer, style, rows, lineChanged);
            }
            // Window at least 1 ms, so the division by span cannot be by zero. Elapsed is clamped
            // into [0, window].
            long window = Math.max(1L, currentLine.durationMs());
            long elapsed = Math.max(0L, Math.min(window, positionMs - lineTimestamp));
            LyricLine nextLine = lyrics.lineAfter(positionMs);
            // A long line is sung for part of its time, then counts down to the next.
            boolean instrumental = config.showInstrumentalCountdown && window >= INSTRUMENTAL_MIN_MS;
            long contentMs = instrumental
                    ? Math.min((long) (window * INSTRUMENTAL_HOLD_SHARE), INSTRUMENTAL_HOLD_MAX_MS) : window;
            if (instrumental && elapsed > contentMs) {
                long span = Math.max(1L, window - contentMs);
                long into = elapsed - contentMs;
                float progress = clamp01((float) into / span);
                float fade = Math.min(clamp01(into / (float) COUNTDOWN_FADE_MS),
                        clamp01((span - into) / (float) COUNTDOWN_FADE_MS));
                submitCountdown(sink, glows, matrices, camera, config, textRenderer, style, progress, easeOut(fade),
                        accent);
                return;
            }
            // A seed taken from line start and track, so the line's random effects repeat
            // identically each frame and when it is redrawn as the previous line.
            long seed = lineTimestamp * 31L + trackKey.hashCode();
            EFFECTS.ring(ring);
            // The map is captured in a local, so rings computed lazily during compose go into this
            // frame's map even if wordRings is later swapped. Each word index gets its ring once.
            Map<Integer, Ring> placed = wordRings;
            EFFECTS.wordRings(aroundPlayer
                    ? (word -> placed.computeIfAbsent(word, w -> wordRing(camera, config, target))) : null);
            long lineCost = Cost.start();
            Frame frame = EFFECTS.compose(config, textRenderer, style, lineText, wrapWidth, elapsed, contentMs,
                    Clock.millis(), accent, seed);
            Cost.end(1, lineCost);
            if (frame.isEmpty()) {
                return;
            }
            // Half the text height in blocks. keepInViewAround uses it on the next frame to aim at
            // the text's middle.
            blockHalfHeight = frame.centerY() * GLYPH_SCALE * effectiveScale(config) * anchorScale;
            // The next line is previewed below the one being sung.
            List<Piece> pieces = new ArrayList<>(frame.pieces());
            if (config.showNextLinePreview && nextLine != null && !nextLine.text().isBlank()) {
                addPreviewRows(pieces, config, textRenderer, style, LineText.prepare(config, nextLine.text()),
                        wrapWidth, frame, accent);
            }
            // Recorded as drawn, so it can become the previous line when the line changes.
            shown = new ShownLine(trackKey, lineText, seed, contentMs, wrapWidth, accent);
            drawPieces(sink, glows, matrices, camera, config, style, pieces, frame, config.textSparkle);
        } finally {
            ShaderFonts.restore(config, chosenFont);
        }
    }

    /** Redraws the previous line at its own spot, fading away. */
    private static void drawPrevious(TextSink sink, GlowSink glows, PoseStack matrices, CameraView camera,
            LyricsConfig config, Font font, long positionMs) {
        // Age is measured in track time from the start of the line that replaced it.
        PreviousLine line = previous;
        long age = positionMs - line.since();
        // Full strength for 4 s, then a linear fade over 1.5 s. For example, age 4750 ms gives
        // fade 0.5.
        float fade = 1.0F - clamp01((age - PREVIOUS_LINE_HOLD_MS) / (float) PREVIOUS_LINE_FADE_MS);
        // A negative age means playback went back before the replacement line, so the previous
        // line is dropped.
        if (!config.showPreviousLine || age < 0L || fade <= 0.0F) {
            previous = null;
            return;
        }
        ShownLine text = line.text();
        Style style = LineText.style(config);
        Placement then = line.place();
        PREVIOUS_EFFECTS.ring(then.ring());
        // Words without their own ring fall back to the line's ring.
        PREVIOUS_EFFECTS.wordRings(then.words().isEmpty() ? null
                : word -> then.words().getOrDefault(word, then.ring()));
        // Frozen halfway through its window.
        Frame frame = PREVIOUS_EFFECTS.compose(config, font, style, text.text(), text.wrapWidth(),
                text.window() / 2L, text.window(), Clock.millis(), text.accent(), text.seed());
        List<Piece> pieces = new ArrayList<>();
        for (Piece piece : frame.pieces()) {
            // Pieces whose faded alpha falls below the drawn threshold are left out.
            int color = faded(piece.color(), PREVIOUS_LINE_ALPHA * fade);
            if (color >>> 24 >= LyricEffects.MIN_DRAWN_ALPHA) {
                pieces.add(new Piece(piece.text(), piece.x(), piece.y(), piece.width(), piece.scale(),
                        piece.rotation(), color, faded(piece.outline(), PREVIOUS_LINE_ALPHA * fade), 0,
                        faded(piece.background(), PREVIOUS_LINE_ALPHA * fade), piece.z(), piece.turn()));
            }
        }
        if (pieces.isEmpty()) {
            return;
        }
        // drawPieces reads the static placement fields, so the saved placement is installed for
        // the draw and the current one restored afterwards. Reordering these steps would draw at
        // the wrong spot or leave the current line misplaced.
        Placement current = placement();
        use(line.place());
        drawPieces(sink, glows, matrices, camera, config, style, pieces, frame, false);
        use(current);
    }

    /** Returns {@code argb} with its alpha multiplied by {@code share}. */
    private static int faded(int argb, float share) {
        // 0 stays 0, which outlines and backgrounds use for none. Example: 0x80FFFFFF with share
        // 0.5 gives alpha round(128 × 0.5) = 64, so 0x40FFFFFF.
        return argb == 0 ? 0 : clamp(Math.round((argb >>> 24) * share), 0, 255) << 24 | argb & 0xFF_FF_FF;
    }

    /** A line's anchoring and facing, saved so the previous line can be drawn there. */
    private record Placement(Vec3 anchor, float scale, float facingYaw, float facingPitch, boolean onSky,
            double skyRise, double skyRun, double facingX, double facingZ, Ring ring, Map<Integer, Ring> words) {}

    /**
     * A snapshot of the placement fields. The word-ring map is held by reference, not copied.
     */
    private static Placement placement() {
        return new Placement(worldAnchor, anchorScale, anchorFacingYaw, anchorFacingPitch, anchorOnSky, anchorSkyRise,
                anchorSkyRun, anchorFacingX, anchorFacingZ, ring, wordRings);
    }

    /**
     * Overwrites every placement field from a snapshot, the inverse of placement().
     */
    private static void use(Placement place) {
        worldAnchor = place.anchor();
        anchorScale = place.scale();
        anchorFacingYaw = place.facingYaw();
        anchorFacingPitch = place.facingPitch();
        anchorOnSky = place.onSky();
        anchorSkyRise = place.skyRise();
        anchorSkyRun = place.skyRun();
        anchorFacingX = place.facingX();
        anchorFacingZ = place.facingZ();
        ring = place.ring();
        wordRings = place.words();
    }

    /** Pushes the anchor's position, facing and scale. */
    private static void pushAnchor(PoseStack matrices, CameraView camera, LyricsConfig config, Frame frame) {
        // The offset is taken from the real camera, since the level pose stack is camera-relative,
        // even when the text faces a recorded player.
        Vec3 offset = worldAnchor.subtract(renderCamera.pos());
        float scale = GLYPH_SCALE * effectiveScale(config) * anchorScale;
        matrices.pushPose();
        // The anchor sits half a block below the text's top row.
        matrices.translate(offset.x, offset.y + 0.5, offset.z);
        // The frame's vertical centre in blocks, used for the sky pitch.
        double drop = frame == null ? 0.0 : frame.centerY() * scale;
        rotate(matrices, ring != null ? new Quaternionf().rotationY(anchorFacingYaw) : facing(camera, config, drop));
        // The negative Y scale turns GUI coordinates, where y grows downward, into world up. The
        // pose stays pushed and callers must pop it.
        matrices.scale(scale, -scale, scale);
    }

    /**
     * Applies a rotation to the current pose.
     */
    private static void rotate(PoseStack matrices, Quaternionf rotation) {
        matrices.rotate(rotation);
    }

    /**
     * Sky anchors use skyFacing. With face-player the text copies the camera orientation.
     * Otherwise it keeps the yaw from placement.
     */
    private static Quaternionf facing(CameraView camera, LyricsConfig config, double drop) {
        if (anchorOnSky) {
            return skyFacing(camera, config, drop);
        }
        if (config.facePlayer3D) {
            // Unless the text should roll with the camera, the current barrel roll is turned back
            // out of the copied orientation.
            float roll = config.rollWithCamera ? 0.0F : BarrelRoll.roll();
            return roll == 0.0F ? camera.orientation()
                    : new Quaternionf(camera.orientation()).rotateZ((float) Math.toRadians(ROLL_SIGN * roll));
        }
        // The fixed facing flips by 180° once the viewer has walked past the anchor, so the text
        // is never seen mirrored from behind.
        return new Quaternionf().rotationY(anchorFacingYaw + (behindAnchor(camera) ? (float) Math.PI : 0.0F));
    }

    /** Whether the viewer has walked past the anchor, so the text is turned around. */
    private static boolean behindAnchor(CameraView camera) {
        // Positive dot product of the anchor-to-viewer vector with the placement-time
        // viewer-to-anchor direction means the viewer is now beyond the anchor. Example: facing
        // (0, -1), anchor at z = -5, viewer at z = -7 gives (-2)(-1) = 2 > 0.
        double sideX = camera.pos().x - worldAnchor.x;
        double sideZ = camera.pos().z - worldAnchor.z;
        return sideX * anchorFacingX + sideZ * anchorFacingZ > 0.0;
    }

    /** Sky text leans back towards the viewer by the configured share of its elevation. */
    private static Quaternionf skyFacing(CameraView camera, LyricsConfig config, double drop) {
        // Lean is clamped into [0, 1.5]: 0 keeps the text upright and 1 tilts it by the full
        // elevation angle.
        float lean = Math.max(0.0F, Math.min(1.5F, config.skyLean));
        if (!config.facePlayer3D) {
            // Fixed facing: pitch from the rise and run stored at placement. Example: rise 20, run
            // 20, drop 0 gives atan2(20.5, 20) ≈ 45.7°, times the lean.
            float pitch = (float) Math.atan2(anchorSkyRise + 0.5 - drop, Math.max(0.0001, anchorSkyRun)) * lean;
            return new Quaternionf().rotationY(anchorFacingYaw + (behindAnchor(camera) ? (float) Math.PI : 0.0F))
                    .rotateX(pitch);
        }
        // Face-player: yaw and pitch are recomputed each frame from the viewer to the text's
        // middle.
        double towardX = worldAnchor.x - camera.pos().x;
        double towardZ = worldAnchor.z - camera.pos().z;
        double up = worldAnchor.y + 0.5 - drop - camera.pos().y;
        double flat = Math.sqrt(towardX * towardX + towardZ * towardZ);
        // Directly below the anchor the yaw is undefined, so the camera orientation is used.
        if (flat < 0.0001) {
            return camera.orientation();
        }
        float yaw = (float) Math.atan2(-towardX, -towardZ);
        float pitch = (float) Math.atan2(up, flat) * lean;
        return new Quaternionf().rotationY(yaw).rotateX(pitch);
    }

    /** Applies the frame's scale and rotation around the text's centre. */
    private static void applyFrame(PoseStack matrices, Frame frame) {
        // Returns early when the frame is absent or has no scale, rotation or vertical offset.
        if (frame == null || frame.scale() == 1.0F && frame.rotation() == 0.0F && frame.offsetY() == 0.0F) {
            return;
        }
        // On a ring only the vertical offset applies. Scale and rotation about the line's centre
        // are not used there.
        if (ring != null) {
            matrices.translate(0.0F, frame.offsetY(), 0.0F);
            return;
        }
        // Moves to the text's vertical centre, rotates and scales there, then moves back, so the
        // line turns and grows about its middle instead of its top.
        matrices.translate(0.0F, frame.centerY() + frame.offsetY(), 0.0F);
        if (frame.rotation() != 0.0F) {
            rotate(matrices, new Quaternionf().rotationZ((float) Math.toRadians(frame.rotation())));
        }
        matrices.scale(frame.scale(), frame.scale(), 1.0F);
        matrices.translate(0.0F, -frame.centerY(), 0.0F);
    }

    /** Pushes a moving piece's own transform around its centre; returns whether one was pushed. */
    private static boolean beginPiece(PoseStack matrices, Piece piece) {
        // Plain pieces are drawn at their own x and y with no extra pose.
        if (piece.plain()) {
            return false;
        }
        matrices.pushPose();
        // Pivot at the piece's centre. Callers then draw at (-width/2, -HALF_GLYPH) so the glyphs
        // are centred on the pivot, and must pop when this returns true.
        matrices.translate(piece.x() + piece.width() / 2.0F, piece.y() + LyricEffects.HALF_GLYPH, piece.z());
        if (piece.turn() != 0.0F) {
            rotate(matrices, new Quaternionf().rotationY(piece.turn()));
        }
        if (piece.rotation() != 0.0F) {
            rotate(matrices, new Quaternionf().rotationZ((float) Math.toRadians(piece.rotation())));
        }
        matrices.scale(piece.scale(), piece.scale(), 1.0F);
        return true;
    }

    /** Draws glow, outline, shadow, letters and sparkles, in that order. */
    private static void drawPieces(TextSink sink, GlowSink glows, PoseStack matrices, CameraView camera,
            LyricsConfig config, Style style, List<Piece> pieces, Frame frame, boolean sparkles) {
        // The drop shadow is drawn only when the glow effect is off.
        boolean shadow = config.lyricsDropShadow && !config.lyricsGlowEffect;
        boolean seeThrough = seeThrough(config);
        int glowLevel = GlowLetters.level(config.glowMode);
        Font font = Minecraft.getInstance().font;
        boolean glowing = false;
        boolean outlined = false;
        for (Piece piece : pieces) {
            // A glow layer is needed only when some piece asks for glow and the glow mode's level
            // is above 0. An outline layer is needed when any piece has a non-zero outline colour.
            glowing |= piece.glow() != 0 && glowLevel > 0;
            outlined |= piece.outline() != 0;
        }
        // Distance at least half a block, so the push factors below stay bounded.
        double distance = Math.max(0.5, worldAnchor.subtract(camera.pos()).length());
        // Twice the world size of a GUI pixel at the current scale. Example: font scale 1 and
        // anchor scale 1 give 0.025 × 2.5 × 2 = 0.125 blocks.
        double blocksPerPixel = GLYPH_SCALE * effectiveScale(config) * anchorScale * 2.0F;
        if (glowing) {
            // Scaling about the camera pushes the glow slightly behind the letters.
            float push = (float) (1.0 + BEHIND_LETTERS_BLOCKS / distance);
            matrices.pushPose();
            matrices.scale(push, push, push);
            pushAnchor(matrices, camera, config, frame);
            applyFrame(matrices, frame);
            long glowCost = Cost.start();
            drawGlow(glows, matrices, font, style, pieces, glowLevel, seeThrough);
            Cost.end(2, glowCost);
            matrices.popPose();
            // Two pops: one for pushAnchor and one for the outer push scale.
            matrices.popPose();
        }
        // With a shader pack, no see-through copies of outlines or shadows are drawn.
        boolean copiesThroughWalls = seeThrough && !ShaderCompat.packInUse();
        if (outlined) {
            long outlineCost = Cost.start();
            float push = (float) (1.0 + BEHIND_LETTERS_BLOCKS / distance);
            // The normal outline is always drawn. The see-through copy goes through
            // seeThroughPush.
            drawOutline(sink, matrices, camera, config, style, pieces, frame, push, Font.DisplayMode.NORMAL);
            if (copiesThroughWalls) {
                drawOutline(sink, matrices, camera, config, style, pieces, frame,
                        seeThroughPush(config, push, distance), Font.DisplayMode.SEE_THROUGH);
            }
            Cost.end(3, outlineCost);
        }
        boolean shadowThroughWalls = shadow && copiesThroughWalls && config.shadowThroughWalls;
        if (shadowThroughWalls) {
            float behind = seeThroughPush(config, 1.0F, distance);
            // A push of exactly 1 means no extra depth, so the scale push is skipped.
            if (behind != 1.0F) {
                matrices.pushPose();
                matrices.scale(behind, behind, behind);
                drawShadowThroughWalls(sink, matrices, camera, config, style, pieces, frame);
                matrices.popPose();
            } else {
                drawShadowThroughWalls(sink, matrices, camera, config, style, pieces, frame);
            }
        }
        // Lets a pending flush of the under-letter layers happen before the letters are queued.
        if (glowing || outlined || shadowThroughWalls) {
            underFlush.run();
        }
        long lettersCost = Cost.start();
        pushAnchor(matrices, camera, config, frame);
        applyFrame(matrices, frame);
        for (Piece piece : pieces) {
            boolean moved = beginPiece(matrices, piece);
            float x = moved ? -piece.width() / 2.0F : piece.x();
            float y = moved ? -LyricEffects.HALF_GLYPH : piece.y();
            // submitRun adds a see-through copy when walls should not hide the text.
            submitRun(sink, matrices, config, x, y, LineText.ordered(piece.text(), style), shadow, piece.color(),
                    piece.background());
            if (moved) {
                matrices.popPose();
            }
        }
        matrices.popPose();
        Cost.end(4, lettersCost);
        long sparklesCost = Cost.start();
        if (sparkles) {
            // Flat glints are batched per depth; turned ones get their own transform.
            Map<Float, GlowMesh> meshes = new LinkedHashMap<>();
            List<Sparkles.Glint> turned = new ArrayList<>();
            for (Sparkles.Glint glint : Sparkles.of(pieces, font, style, Clock.millis(), config.sparkleAmount)) {
                if (glint.turn() != 0.0F) {
                    turned.add(glint);
                    continue;
                }
                meshes.computeIfAbsent(glint.z(), z -> new GlowMesh())
                        .star(glint.x(), glint.y(), glint.size(), glint.argb());
            }
            if (!meshes.isEmpty() || !turned.isEmpty()) {
                // Pulls sparkles 4 GUI pixels towards the viewer, but never below half the
                // distance. Example: 0.125 blocks per pixel at d = 10 gives 1 - 0.5/10 = 0.95.
                float pull = (float) Math.max(0.5, 1.0 - PULL_FORWARD_PIXELS * blocksPerPixel / distance);
                matrices.pushPose();
                matrices.scale(pull, pull, pull);
                pushAnchor(matrices, camera, config, frame);
                applyFrame(matrices, frame);
                for (Map.Entry<Float, GlowMesh> depth : meshes.entrySet()) {
                    matrices.pushPose();
                    matrices.translate(0.0F, 0.0F, depth.getKey());
                    glows.glow(matrices, depth.getValue(), false, seeThrough);
                    matrices.popPose();
                }
                for (Sparkles.Glint glint : turned) {
                    matrices.pushPose();
                    // A turned glint is rotated about its own pivot, so it is built relative to
                    // pivotX and moved there.
                    matrices.translate(glint.pivotX(), 0.0F, glint.z());
                    rotate(matrices, new Quaternionf().rotationY(glint.turn()));
                    GlowMesh star = new GlowMesh();
                    star.star(glint.x() - glint.pivotX(), glint.y(), glint.size(), glint.argb());
                    glows.glow(matrices, star, false, seeThrough);
                    matrices.popPose();
                }
                matrices.popPose();
                // Two pops: pushAnchor and the outer pull scale.
                matrices.popPose();
            }
        }
        Cost.end(5, sparklesCost);
    }

    private static void drawOutline(TextSink sink, PoseStack matrices, CameraView camera, LyricsConfig config,
            Style style, List<Piece> pieces, Frame frame, float push, Font.DisplayMode mode) {
        // One copy of each run is drawn per offset, in the outline colour, beneath the letters.
        float[][] offsets = LineText.outlineOffsets(config.lyricsFont, config.outlineThickness);
        matrices.pushPose();
        matrices.scale(push, push, push);
        pushAnchor(matrices, camera, config, frame);
        applyFrame(matrices, frame);
        // outlineRuns decides which runs get an outline.
        for (Piece piece : LineText.outlineRuns(pieces)) {
            boolean moved = beginPiece(matrices, piece);
            float x = moved ? -piece.width() / 2.0F : piece.x();
            float y = moved ? -LyricEffects.HALF_GLYPH : piece.y();
            FormattedCharSequence text = LineText.ordered(piece.text(), style);
            for (float[] offset : offsets) {
                sink.text(matrices, x + offset[0], y + offset[1], text, false, mode, piece.outline(), 0, true);
            }
            if (moved) {
                matrices.popPose();
            }
        }
        matrices.popPose();
        // Two pops: pushAnchor and the outer push scale.
        matrices.popPose();
    }

    /** Glow for static letters goes into one mesh; each moving piece gets its own. */
    private static void drawGlow(GlowSink glows, PoseStack matrices, Font font, Style style, List<Piece> pieces,
            int level, boolean throughWalls) {
        // Spread, brightness and whitening of the glow all come from the glow level.
        float sigma = GlowLetters.sigma(level);
        float gain = GlowLetters.gain(level);
        float whiten = GlowLetters.whiten(level);
        GlowMesh line = new GlowMesh();
        for (GlowLetters.Group group : GlowLetters.of(pieces, font, style)) {
            // Groups without their own transform add to the shared line mesh. Groups with one get
            // a mesh drawn under that piece's transform.
            GlowMesh mesh = group.local() == null ? line : new GlowMesh();
            for (GlowLetters.Sample sample : group.samples()) {
                mesh.letter(sample, sigma, gain, whiten);
            }
            if (group.local() != null && !mesh.isEmpty() && beginPiece(matrices, group.local())) {
                glows.glow(matrices, mesh, true, throughWalls);
                matrices.popPose();
            }
        }
        // The shared mesh is submitted once, after the moving pieces.
        if (!line.isEmpty()) {
            glows.glow(matrices, line, true, throughWalls);
        }
    }

    /** Party motes: a soft glow behind each, then its glyph facing the camera. */
    private static void drawParty(TextSink sink, GlowSink glows, PoseStack matrices, CameraView camera, Font font,
            List<PartyEffects.Mote> motes, long now) {
        // Draws in two passes: all glows first, then all glyphs, so no glyph is covered by a later
        // mote's glow.
        if (motes.isEmpty()) {
            return;
        }
        Vector3f forward = camera.orientation().transform(new Vector3f(0.0F, 0.0F, -1.0F));
        double coneCos = viewConeCos();
        Vec3 eye = camera.pos();
        int kept = 0;
        // The offset and alpha buffers grow to fit the mote count and are never shrunk.
        if (partyOffsets.length < motes.size() * 3) {
            partyOffsets = new double[motes.size() * 3];
            partyAlphas = new float[motes.size()];
        }
        for (PartyEffects.Mote mote : motes) {
            float alpha = mote.alpha(now);
            // Motes too faint to show are skipped before any geometry is built.
            if (Math.round(alpha * 255.0F) < LyricEffects.MIN_DRAWN_ALPHA) {
                continue;
            }
            Vec3 at = mote.position(now);
            double x = at.x - eye.x;
            double y = at.y - eye.y;
            double z = at.z - eye.z;
            double along = x * forward.x() + y * forward.y() + z * forward.z();
            double lengthSq = x * x + y * y + z * z;
            // Near motes are always drawn; farther ones only inside the view cone.
            if (lengthSq > PARTY_ALWAYS_DRAWN_SQ && (along <= 0.0 || along * along < coneCos * coneCos * lengthSq)) {
                continue;
            }
            // Offsets are kept relative to the eye, so pushMote can translate by them directly.
            PARTY_SHOWN.add(mote);
            partyOffsets[kept * 3] = x;
            partyOffsets[kept * 3 + 1] = y;
            partyOffsets[kept * 3 + 2] = z;
            partyAlphas[kept] = alpha;
            kept++;
        }
        try {
            for (int i = 0; i < kept; i++) {
                PartyEffects.Mote mote = PARTY_SHOWN.get(i);
                pushMote(matrices, camera, mote, i);
                GlowMesh mesh = new GlowMesh();
                mesh.blob(0.0F, 0.0F, PARTY_GLOW_RADIUS, PARTY_GLOW_RADIUS,
                        Math.round(partyAlphas[i] * PARTY_GLOW_STRENGTH * 255.0F) << 24 | mote.rgb());
                glows.glow(matrices, mesh, true, false);
                matrices.popPose();
            }
            for (int i = 0; i < kept; i++) {
                PartyEffects.Mote mote = PARTY_SHOWN.get(i);
                pushMote(matrices, camera, mote, i);
                FormattedCharSequence glyph = LineText.ordered(mote.glyph(), Style.EMPTY);
                int opacity = Math.round(partyAlphas[i] * 255.0F);
                // The glyph is centred horizontally and shifted up 4 pixels, so it sits on the
                // mote's centre.
                sink.text(matrices, -font.width(glyph) / 2.0F, -4.0F, glyph, false, Font.DisplayMode.NORMAL,
                        opacity << 24 | mote.rgb(), 0, false);
                matrices.popPose();
            }
        } finally {
            // The shared list is cleared even if drawing throws, so the next frame starts empty.
            PARTY_SHOWN.clear();
        }
    }

    /** Reused per-frame buffers for {@link #drawParty}. */
    private static final List<PartyEffects.Mote> PARTY_SHOWN = new ArrayList<>();
    /**
     * Three offsets (x, y, z) per kept mote, then its alpha, indexed by kept order.
     */
    private static double[] partyOffsets = new double[0];
    private static float[] partyAlphas = new float[0];
    /** Who the text follows: the player, or the recorded player in Flashback. */
    private static Entity subject;

    /**
     * Faces the mote to the camera and flips Y for GUI glyph coordinates. Example: mote size 1
     * gives a scale of 0.8 × 0.025 = 0.02 blocks per pixel.
     */
    private static void pushMote(PoseStack matrices, CameraView camera, PartyEffects.Mote mote, int i) {
        float scale = PARTY_GLYPH_SCALE * GLYPH_SCALE * mote.size();
        matrices.pushPose();
        matrices.translate(partyOffsets[i * 3], partyOffsets[i * 3 + 1], partyOffsets[i * 3 + 2]);
        rotate(matrices, camera.orientation());
        matrices.scale(scale, -scale, scale);
    }

    /**
     * Prefers the dedicated glow type for the wall setting. When none is available, falls back to
     * the vanilla dragon-rays type.
     */
    private static RenderType glowType(boolean throughWalls) {
        RenderType own = GlowTypes.get(throughWalls);
        return own != null ? own : RenderTypes.dragonRays();
    }

    /** Submits the glow held back during {@link #render}. */
    public static void renderTranslucent(LevelRenderContext context) {
        // Rebuilds each held pose on a fresh stack and submits it in the translucent pass. The
        // list is emptied whether or not a collector was present.
        if (HELD.isEmpty()) {
            return;
        }
        if (context.submitNodeCollector() != null) {
            for (HeldLight light : HELD) {
                PoseStack poses = new PoseStack();
                poses.last().pose().set(light.pose());
                GlowMesh mesh = light.mesh();
                context.submitNodeCollector()
                        .submitCustomGeometry(poses, glowType(false),
                        (pose, consumer) -> mesh.write(pose.pose(), consumer));
            }
        }
        HELD.clear();
    }

    /** Submits a run, plus a see-through copy when text shows through walls. */
    private static void submitRun(TextSink sink, PoseStack matrices, LyricsConfig config, float x, float y,
            FormattedCharSequence text, boolean shadow, int color, int background) {
        // The see-through copy carries no shadow and no background, so only the glyphs show
        // through blocks.
        sink.text(matrices, x, y, text, shadow, Font.DisplayMode.NORMAL, color, background, false);
        if (seeThrough(config)) {
            sink.text(matrices, x, y, text, false, Font.DisplayMode.SEE_THROUGH, color, 0, false);
        }
    }

    /** How far see-through copies are pushed back; farther with Iris or a TrueType font. */
    private static float seeThroughPush(LyricsConfig config, float push, double distance) {
        // With Iris or a TrueType font, see-through copies go 3 blocks behind, e.g. a factor of
        // 1.3 at d = 10. Otherwise the given push is kept.
        boolean sorted = ShaderCompat.irisInstalled();
        sorted |= LineText.trueType(config.lyricsFont);
        return sorted ? (float) (1.0 + SEE_THROUGH_BEHIND_BLOCKS / distance) : push;
    }

    /**
     * One see-through copy of each piece, one pixel down and right, at quarter brightness, beneath
     * the letters. The caller may wrap it in a depth push.
     */
    private static void drawShadowThroughWalls(TextSink sink, PoseStack matrices, CameraView camera,
            LyricsConfig config, Style style, List<Piece> pieces, Frame frame) {
        pushAnchor(matrices, camera, config, frame);
        applyFrame(matrices, frame);
        for (Piece piece : pieces) {
            boolean moved = beginPiece(matrices, piece);
            float x = moved ? -piece.width() / 2.0F : piece.x();
            float y = moved ? -LyricEffects.HALF_GLYPH : piece.y();
            sink.text(matrices, x + SHADOW_OFFSET, y + SHADOW_OFFSET, LineText.ordered(piece.text(), style), false,
                    Font.DisplayMode.SEE_THROUGH, shadowColor(piece.color()), 0, true);
            if (moved) {
                matrices.popPose();
            }
        }
        matrices.popPose();
    }

    /** The colour at a quarter brightness, alpha kept. */
    private static int shadowColor(int argb) {
        // Each channel is divided by 4 and alpha is kept. Example: 0xFF80C040 gives 0xFF203010.
        int red = (argb >> 16 & 0xFF) / 4;
        int green = (argb >> 8 & 0xFF) / 4;
        int blue = (argb & 0xFF) / 4;
        return argb & ~0xFF_FF_FF | red << 16 | green << 8 | blue;
    }

    /** Adds the next line, faint and dimmed, below the current one. */
    private static void addPreviewRows(List<Piece> pieces, LyricsConfig config, Font font, Style style, String text,
            int wrapWidth, Frame frame, int accentRgb) {
        // The preview's alpha follows the current frame's alpha at 45%. It is skipped when that
        // would be too faint to draw.
        int alpha = clamp(Math.round(frame.alpha() * PREVIEW_ALPHA * 255.0F), 0, 255);
        if (alpha < LyricEffects.MIN_DRAWN_ALPHA) {
            return;
        }
        int color = alpha << 24 | LyricEffects.dim(accentRgb, DIM_FACTOR);
        // The preview gets an outline in the configured outline colour only with the glow effect
        // on.
        int outline = config.lyricsGlowEffect ? alpha << 24 | config.lyricsOutlineColorHex & 0xFF_FF_FF : 0;
        // Rows start just below the current line's full height. Each row is centred, and blank
        // rows are skipped but still take their row height.
        float y = frame.height();
        float spacing = LineText.letterSpacing(config);
        for (String row : LineText.wrap(font, style, text, wrapWidth, spacing)) {
            if (!row.isBlank()) {
                float width = LineText.width(font, style, row, spacing);
                pieces.add(new Piece(LineText.spaced(row, spacing), -width / 2.0F, y, width, 1.0F, 0.0F, color, outline,
                        0, 0));
            }
            y += LineText.rowHeight(config);
        }
    }

    /** Draws the countdown dots, the passed ones in the accent colour and the rest dimmed. */
    private static void submitCountdown(TextSink sink, GlowSink glows, PoseStack matrices, CameraView camera,
            LyricsConfig config, Font textRenderer, Style style, float progress, float alpha, int accentRgb) {
        // Dots lit = round(5 × progress). Example: progress 0.5 gives round(2.5) = 3, so the first
        // 6 characters are lit. Progress 1 gives 10, capped at the 9 characters of the text.
        int filled = clamp(Math.round(COUNTDOWN_DOTS * clamp01(progress)), 0, COUNTDOWN_DOTS);
        int litChars = Math.min(COUNTDOWN_TEXT.length(), filled * 2);
        int opacity = clamp(Math.round(alpha * 255.0F), 0, 255);
        if (opacity < LyricEffects.MIN_DRAWN_ALPHA) {
            return;
        }
        // Outline matches the line's setting: the outline colour at the countdown's opacity when
        // the glow effect is on.
        int outline = config.lyricsGlowEffect ? opacity << 24 | config.lyricsOutlineColorHex & 0xFF_FF_FF : 0;
        String text = COUNTDOWN_TEXT;
        // The whole dot row is centred, then split into a lit part and a dimmed part that share
        // one x.
        float x = -LineText.width(textRenderer, style, text) / 2.0F;
        List<Piece> pieces = new ArrayList<>();
        if (litChars > 0) {
            String lit = text.substring(0, litChars);
            float width = LineText.width(textRenderer, style, lit);
            pieces.add(new Piece(lit, x, 0.0F, width, 1.0F, 0.0F, opacity << 24 | accentRgb, outline, 0, 0));
            x += width;
        }
        if (litChars < text.length()) {
            String rest = text.substring(litChars);
            float width = LineText.width(textRenderer, style, rest);
            pieces.add(new Piece(rest, x, 0.0F, width, 1.0F, 0.0F,
                    opacity << 24 | LyricEffects.dim(accentRgb, DIM_FACTOR), outline, 0, 0));
        }
        // No frame is passed, so no frame scale, rotation or offset applies to the countdown.
        drawPieces(sink, glows, matrices, camera, config, style, pieces, null, config.textSparkle);
    }

    /**
     * Cubic ease-out: 0.5 becomes 0.875, so fades move fast at first and settle gently.
     */
    private static float easeOut(float t) {
        float inv = 1.0F - t;
        return 1.0F - inv * inv * inv;
    }

    private static float clamp01(float value) {
        return Math.max(0.0F, Math.min(1.0F, value));
    }

    public static float effectiveScale(LyricsConfig config) {
        return effectiveScale(config.lyricsFontScale);
    }

    /**
     * Font scales at or below 0.1 count as 1. Example: 1.2 gives 2.5 × 1.2 = 3.0.
     */
    public static float effectiveScale(float fontScale) {
        return BASE_3D_SCALE * (fontScale > 0.1F ? fontScale : 1.0F);
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Every new line gets a new spot. So does a track change, or any change to distance, height or
     * placement settings.
     */
    private static boolean needsNewAnchor(LyricsConfig config, double configuredDistance, String trackKey,
            boolean lineChanged) {
        if (worldAnchor == null) {
            return true;
        }
        if (lineChanged) {
            return true;
        }
        if (!trackKey.equals(anchorTrackKey)) {
            return true;
        }
        // The height setting starts as NaN, which never compares equal. The first placement
        // happens anyway because the anchor starts null.
        return anchorConfiguredDistance != configuredDistance || anchorHeightSetting != config.textHeightOffset3D
                || !anchorPlacementKey.equals(placementKey(config));
    }

    private static String placementKey(LyricsConfig config) {
        // The sky key includes radius, height and spread, so changing any of them re-places the
        // anchor.
        return onSky(config) ? "SKY " + config.skyRadius + " " + config.skyHeight + " " + config.skySpread : "FRONT";
    }

    private static boolean onSky(LyricsConfig config) {
        // SCATTER layout overrides SKY placement.
        return "SKY".equals(config.placement3D) && !"SCATTER".equalsIgnoreCase(config.layoutMode);
    }

    /** Extra distance ahead when moving fast. */
    private static double speedLead(LyricsConfig config) {
        if (config.speedLead3D <= 0.0) {
            return 0.0;
        }
        // Speed times the lead setting, capped at 40 blocks. Example: 10 blocks/s × 0.5 adds 5
        // blocks.
        return Math.min(MAX_SPEED_LEAD, horizontalSpeed() * config.speedLead3D);
    }

    /** How strongly the anchor follows: fully when riding, otherwise rising with speed. */
    private static double followStrength() {
        Minecraft client = Minecraft.getInstance();
        // While riding, the anchor follows fully regardless of speed.
        if (client.player != null && client.player.isPassenger()) {
            return 1.0;
        }
        double speed = horizontalSpeed();
        if (speed <= FOLLOW_START_SPEED) {
            return 0.0;
        }
        return Math.min(1.0, (speed - FOLLOW_START_SPEED) / (FOLLOW_FULL_SPEED - FOLLOW_START_SPEED));
    }

    /**
     * Keeps the anchor's height with the eyes: once outside the dead zone it is chased back in,
     * and while standing it slowly settles.
     */
    private static void followHeight(CameraView camera, double seconds, boolean jumpsAlong, double deadZone) {
        if (worldAnchor == null) {
            return;
        }
        // While elytra gliding, the camera's vertical move is applied straight to the anchor,
        // skipping steps of 12 blocks or more.
        if (gliding() && lastCameraPos != null) {
            double dropped = camera.pos().y - lastCameraPos.y;
            if (Math.abs(dropped) < MAX_GLIDE_STEP) {
                worldAnchor = worldAnchor.add(0.0, dropped, 0.0);
            }
        }
        // The target height is the eyes plus the gap recorded at placement.
        double belongs = camera.pos().y + anchorAboveEye;
        double off = worldAnchor.y - belongs;
        double y = worldAnchor.y;
        if (Math.abs(off) > deadZone) {
            catchingHeight = true;
        }
        if (catchingHeight) {
            // Catch-up either snaps (JUMP) or decays exponentially towards the eyes, and is then
            // clamped inside the dead-zone band. Leaving the zone therefore pulls the anchor
            // straight to the band's edge.
            y = jumpsAlong ? belongs : belongs + off * Math.exp(-VERTICAL_CATCH_RATE * seconds);
            y = Math.max(belongs - deadZone, Math.min(belongs + deadZone, y));
            // Catching ends once within 0.05 blocks while nearly still vertically.
            if (Math.abs(y - belongs) < 0.05 && verticalSpeed() < VERTICAL_STILL_SPEED) {
                y = belongs;
                catchingHeight = false;
            }
        } else {
            Player player = Minecraft.getInstance().player;
            boolean grounded = player != null && player.onGround();
            if (grounded && Math.abs(off) > VERTICAL_SETTLE_FROM) {
                // On the ground, more than 1.5 blocks off settles slowly. Example: 2 blocks off
                // over 1/60 s moves 2 × (1 - e^(-2.5/60)) ≈ 0.08 blocks back.
                y = worldAnchor.y - off * (1.0 - Math.exp(-VERTICAL_SETTLE_RATE * seconds));
            }
        }
        if (y != worldAnchor.y) {
            worldAnchor = new Vec3(worldAnchor.x, y, worldAnchor.z);
        }
    }

    private static double verticalSpeed() {
        Player player = Minecraft.getInstance().player;
        // Vertical blocks per second from the last tick's movement.
        return player == null ? 0.0 : Math.abs(player.getY() - player.yo) * TICKS_PER_SECOND;
    }

    /**
     * The same placement with its anchor moved by a vector.
     */
    private static Placement shifted(Placement place, Vec3 by) {
        return new Placement(place.anchor().add(by), place.scale(), place.facingYaw(), place.facingPitch(),
                place.onSky(), place.skyRise(), place.skyRun(), place.facingX(), place.facingZ(), place.ring(),
                place.words());
    }

    /** Seconds since the previous frame, capped at a quarter second. */
    private static double frameSeconds() {
        // The first call returns 0, since there is no previous time yet.
        long now = Clock.nanos();
        double seconds = lastFrameNanos == 0L ? 0.0 : (now - lastFrameNanos) / 1_000_000_000.0;
        lastFrameNanos = now;
        // Capped at 0.25 s, so after a stall the exponential steps move at most as far as a
        // quarter second allows.
        lastFrameSecondsForLog = Math.max(0.0, Math.min(0.25, seconds));
        return lastFrameSecondsForLog;
    }

    /** The player's jump since last frame if it was a teleport, or {@code null}. */
    private static Vec3 teleport() {
        // Records the player position on every call. With no player, the history is cleared.
        Player player = Minecraft.getInstance().player;
        if (player == null) {
            lastPlayerPos = null;
            return null;
        }
        Vec3 now = player.position();
        Vec3 before = lastPlayerPos;
        lastPlayerPos = now;
        // There is no earlier position on the first frame, so no jump is seen.
        if (before == null) {
            return null;
        }
        Vec3 moved = now.subtract(before);
        double jump = moved.length();
        if (jump < TELEPORT_MIN_BLOCKS) {
            return null;
        }
        // A teleport moves much farther than the last tick's own movement.
        double dx = player.getX() - player.xo;
        double dy = player.getY() - player.yo;
        double dz = player.getZ() - player.zo;
        double tick = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Example: a 10 block move against 0.2 blocks in the last tick gives 0.6 < 10, so it is a
        // teleport. A sprint of 3 blocks with a 1.1 block tick gives 3.3 ≥ 3, so it is not.
        return tick * TELEPORT_TICK_SHARE < jump ? moved : null;
    }

    /** Walks off part of the remaining teleport displacement. */
    private static Vec3 glide(Vec3 anchor, double seconds) {
        // Nothing pending below 0.001 blocks, and the remainder is zeroed.
        if (anchor == null || glideLeft.lengthSqr() < 1e-06) {
            glideLeft = Vec3.ZERO;
            return anchor;
        }
        // Jumps over 48 blocks are applied at once.
        if (glideLeft.length() > TELEPORT_GLIDE_MAX) {
            Vec3 all = glideLeft;
            glideLeft = Vec3.ZERO;
            return anchor.add(all);
        }
        // Covers 1 - e^(-t/0.05) of the remaining displacement this frame. When under 0.01 blocks
        // remains, that remainder is added too, so the glide ends exactly.
        Vec3 step = glideLeft.scale(1.0 - Math.exp(-seconds / GLIDE_TIME_CONSTANT));
        glideLeft = glideLeft.subtract(step);
        if (glideLeft.lengthSqr() < 0.0001) {
            step = step.add(glideLeft);
            glideLeft = Vec3.ZERO;
        }
        return anchor.add(step);
    }

    /** Moves the anchor back towards the view when it drifts off to the side, too near or too far. */
    private static void keepInView(CameraView camera, LyricsConfig config, double configuredDistance, double seconds) {
        // A zero frame time means nothing to move.
        if (worldAnchor == null || seconds <= 0.0) {
            return;
        }
        // While elytra gliding the text is kept in view in every direction.
        if (gliding()) {
            keepInViewAround(camera, config, configuredDistance, seconds);
            return;
        }
        Vector3f forward = camera.orientation().transform(new Vector3f(0.0F, 0.0F, -1.0F));
        double forwardX = forward.x();
        double forwardZ = forward.z();
        double horizontal = Math.sqrt(forwardX * forwardX + forwardZ * forwardZ);
        Vec3 eye = camera.pos();
        double dx = worldAnchor.x - eye.x;
        double dz = worldAnchor.z - eye.z;
        double flat = Math.sqrt(dx * dx + dz * dz);
        // Skipped when looking straight up or down, or when the anchor is within half a block
        // horizontally.
        if (horizontal < 0.0001 || flat < 0.5) {
            return;
        }
        // Yaw convention: the direction (-sin yaw, cos yaw). off is the anchor's angle from the
        // view centre, wrapped into (-π, π] by IEEEremainder.
        double baseYaw = Math.atan2(-forwardX / horizontal, forwardZ / horizontal);
        double off = Math.IEEEremainder(Math.atan2(-dx, dz) - baseYaw, 2.0 * Math.PI);
        double limit = Math.toRadians(maxOnScreenAngle(config, flat));
        // Target angle, distance and height: each is clamped into its allowed range. The move is
        // skipped if all three are already inside.
        double wantOff = Math.max(-limit, Math.min(limit, off));
        double placed = anchorPlacedDistance > 0.0 ? anchorPlacedDistance : configuredDistance;
        double wantFlat = Math.max(placed * NEAREST_SHARE, Math.min(placed * FARTHEST_SHARE, flat));
        double middle = eye.y + config.textHeightOffset3D;
        double reach = flat * VERTICAL_VIEW_SHARE;
        double wantY = Math.max(middle - reach, Math.min(middle + reach, worldAnchor.y));
        if (Math.abs(wantOff - off) < 0.0001 && Math.abs(wantFlat - flat) < 0.001
                && Math.abs(wantY - worldAnchor.y) < 0.001) {
            return;
        }
        // Share of the way moved this frame. Speed 20 or more snaps. Otherwise 1 - e^(-speed × t)
        // with speed at least 0.1. Example: speed 5 at 1/60 s moves about 8%.
        double share = config.keepOnScreenSpeed3D >= 20.0 ? 1.0
                : 1.0 - Math.exp(-Math.max(0.1, config.keepOnScreenSpeed3D) * seconds);
        double yaw = baseYaw + off + (wantOff - off) * share;
        double distance = flat + (wantFlat - flat) * share;
        double y = worldAnchor.y + (wantY - worldAnchor.y) * share;
        // Rebuilds the anchor on the circle around the eye from the eased yaw and distance.
        worldAnchor = new Vec3(eye.x - Math.sin(yaw) * distance, y, eye.z + Math.cos(yaw) * distance);
        if (!config.facePlayer3D) {
            // With fixed facing, the stored facing is updated to the new direction, so the text
            // still faces the viewer.
            rememberFacing(camera);
        }
    }

    /** While gliding, keeps the text inside the view in every direction, not just sideways. */
    private static void keepInViewAround(CameraView camera, LyricsConfig config, double configuredDistance,
            double seconds) {
        Vector3f look = camera.orientation().transform(new Vector3f(0.0F, 0.0F, -1.0F));
        Vec3 forward = new Vec3(look.x(), look.y(), look.z()).normalize();
        Vec3 eye = camera.pos();
        // Aims at the text's middle: the anchor plus 0.5, minus half the text height.
        Vec3 toMiddle = new Vec3(0.0, 0.5 - blockHalfHeight, 0.0);
        Vec3 toward = worldAnchor.add(toMiddle).subtract(eye);
        double distance = toward.length();
        if (distance < 0.5) {
            return;
        }
        Vec3 dir = toward.scale(1.0 / distance);
        double angle = Math.acos(Math.max(-1.0, Math.min(1.0, dir.dot(forward))));
        // The vertical allowance is 90% of the vertical half-FOV, minus the angle the text's
        // half-height takes up at this distance.
        double upDown = verticalHalfAngle() * SCREEN_SAFETY - Math.atan(blockHalfHeight / distance);
        double limit = Math.max(0.0, Math.min(Math.toRadians(maxOnScreenAngle(config, distance)), upDown));
        double placed = anchorPlacedDistance > 0.0 ? anchorPlacedDistance : configuredDistance;
        double wantDistance = Math.max(placed * NEAREST_SHARE, Math.min(placed * FARTHEST_SHARE, distance));
        // Outside the allowed cone, the direction is brought to the cone's edge by turning from
        // forward towards it by limit/angle. With no room at all, it goes straight ahead.
        Vec3 wantDir = angle > limit ? limit <= 0.0 ? forward : slerp(forward, dir, limit / angle) : dir;
        double share = config.keepOnScreenSpeed3D >= 20.0 ? 1.0
                : 1.0 - Math.exp(-Math.max(0.1, config.keepOnScreenSpeed3D) * seconds);
        Vec3 newDir = slerp(dir, wantDir, share);
        double newDistance = distance + (wantDistance - distance) * share;
        worldAnchor = eye.add(newDir.scale(newDistance)).subtract(toMiddle);
        // The new height above the eyes is stored, so followHeight aims at this height afterwards.
        anchorAboveEye = worldAnchor.y - eye.y;
        if (!config.facePlayer3D) {
            rememberFacing(camera);
        }
    }

    /**
     * Spherical interpolation between unit vectors at fraction t, returning a unit vector.
     */
    private static Vec3 slerp(Vec3 from, Vec3 to, double t) {
        double cos = Math.max(-1.0, Math.min(1.0, from.dot(to)));
        double angle = Math.acos(cos);
        // Nearly equal vectors return the target directly.
        if (angle < 0.0001) {
            return to;
        }
        double sin = Math.sin(angle);
        // For nearly opposite vectors the arc is undefined. The midpoint is nudged upward, so it
        // is not the zero vector, before normalising.
        if (sin < 0.0001) {
            return from.add(to).add(0.0, 0.001, 0.0).normalize();
        }
        return from.scale(Math.sin((1.0 - t) * angle) / sin).add(to.scale(Math.sin(t * angle) / sin)).normalize();
    }

    /**
     * Half the vertical field of view. Without options, 35° is assumed.
     */
    private static double verticalHalfAngle() {
        Minecraft client = Minecraft.getInstance();
        if (client.options == null) {
            return Math.toRadians(35.0);
        }
        return Math.toRadians(client.options.fov().get() / 2.0);
    }

    /**
     * Elytra gliding of the followed entity, which falls back to the local player when no subject
     * is set.
     */
    private static boolean gliding() {
        Entity who = subject != null ? subject : Minecraft.getInstance().player;
        return who instanceof LivingEntity living && living.isFallFlying();
    }

    /** Blocks per second on the ground plane; zero for implausible speeds. */
    private static double horizontalSpeed() {
        Minecraft client = Minecraft.getInstance();
        if (client.player == null) {
            return 0.0;
        }
        Player player = client.player;
        double dx = player.getX() - player.xo;
        double dz = player.getZ() - player.zo;
        double speed = Math.sqrt(dx * dx + dz * dz) * TICKS_PER_SECOND;
        // Speeds above 200 blocks/s count as 0, so a teleport tick is not taken as movement.
        return speed > MAX_TRACKED_SPEED ? 0.0 : speed;
    }

    /** Places the anchor for a new line, alternating sides; returns the distance used. */
    private static double placeAnchor(CameraView camera, LyricsConfig config, double distance) {
        Vector3f forward = camera.orientation().transform(new Vector3f(0.0F, 0.0F, -1.0F));
        double forwardX = forward.x();
        double forwardZ = forward.z();
        double horizontal = Math.sqrt(forwardX * forwardX + forwardZ * forwardZ);
        // Looking straight up or down has no horizontal direction, so -Z is used.
        if (horizontal < 0.0001) {
            forwardX = 0.0;
            forwardZ = -1.0;
            horizontal = 1.0;
        }
        forwardX /= horizontal;
        forwardZ /= horizontal;
        double baseYaw = Math.atan2(-forwardX, forwardZ);
        if (onSky(config)) {
            return placeOnSky(camera, config, baseYaw);
        }
        // Front placement has no pitch. The side alternates on every placement.
        anchorFacingPitch = 0.0F;
        lastSideRight = !lastSideRight;
        // SCATTER layout puts the line straight ahead, since its ring spreads the words instead.
        double spread = "SCATTER".equalsIgnoreCase(config.layoutMode) ? 0.0 : Math.max(0.0, config.sideSpread3D);
        double magnitude = spread * (SIDE_ANGLE_JITTER + RANDOM.nextDouble() * (1.0 - SIDE_ANGLE_JITTER));
        // With keep-on-screen, the side angle is capped so the whole text still fits at this
        // distance.
        if (config.keepOnScreen3D) {
            magnitude = Math.min(magnitude, maxOnScreenAngle(config, distance));
        }
        double yaw = baseYaw + Math.toRadians(lastSideRight ? magnitude : -magnitude);
        // The height wobbles ±0.6 blocks around the height setting.
        double jitter = (RANDOM.nextDouble() * 2.0 - 1.0) * HEIGHT_JITTER;
        double up = config.textHeightOffset3D + jitter;
        double flat = distance;
        // While gliding, the distance is split along the look pitch. For example, at 30° down with
        // distance 10, it is 8.66 ahead and 5 lower.
        if (gliding()) {
            // While gliding, the text is placed along the pitch of the view.
            double pitch = Math.asin(Math.max(-1.0, Math.min(1.0, forward.y())));
            flat = distance * Math.cos(pitch);
            up += distance * Math.sin(pitch);
        }
        // Position on the circle in the (-sin yaw, cos yaw) convention, matching baseYaw.
        worldAnchor = camera.pos().add(-Math.sin(yaw) * flat, up, Math.cos(yaw) * flat);
        anchorAboveEye = up;
        rememberFacing(camera);
        return distance;
    }

    /** Places the anchor on the sky ring, stepping centre, right, left. */
    private static double placeOnSky(CameraView camera, LyricsConfig config, double baseYaw) {
        double radius = Math.max(1.0, config.skyRadius);
        double height = Math.max(0.0, config.skyHeight);
        double[] turns = {0.0, 1.0, -1.0};
        // Successive sky lines step through centre, +spread and -spread degrees, each with up to
        // ±8° of random jitter.
        double turn = turns[skyStep++ % turns.length] * Math.max(0.0, config.skySpread);
        double jitter = (RANDOM.nextDouble() * 2.0 - 1.0) * SKY_ANGLE_JITTER;
        double yaw = baseYaw + Math.toRadians(turn + jitter);
        worldAnchor = camera.pos().add(-Math.sin(yaw) * radius, height, Math.cos(yaw) * radius);
        anchorAboveEye = height;
        rememberFacing(camera);
        // Set after rememberFacing, which resets pitch and the sky flag. Swapping the order would
        // lose the sky state.
        anchorFacingPitch = (float) Math.atan2(height, radius);
        anchorOnSky = true;
        anchorSkyRise = height;
        anchorSkyRun = radius;
        // Returns the slant distance, which drives anchorScale. Example: radius 30 and height 40
        // give 50.
        return Math.sqrt(radius * radius + height * height);
    }

    /** Stores the horizontal direction from the viewer to the anchor as the facing. */
    private static void rememberFacing(CameraView camera) {
        // Uses only the horizontal direction. When the anchor is directly above or below the eyes,
        // the old direction is kept.
        double towardX = worldAnchor.x - camera.pos().x;
        double towardZ = worldAnchor.z - camera.pos().z;
        double length = Math.sqrt(towardX * towardX + towardZ * towardZ);
        if (length > 0.0001) {
            anchorFacingX = towardX / length;
            anchorFacingZ = towardZ / length;
        }
        // Turns the text's front back towards the viewer, the opposite of the viewer-to-anchor
        // direction.
        anchorFacingYaw = (float) Math.atan2(-anchorFacingX, -anchorFacingZ);
        anchorFacingPitch = 0.0F;
        anchorOnSky = false;
    }

    private static boolean seeThrough(LyricsConfig config) {
        // Around an opponent, see-through copies are off.
        return config.seeThroughWalls3D && !aroundPlayer;
    }

    private static boolean scatterPvp(LyricsConfig config) {
        return config.scatterPvp && "SCATTER".equalsIgnoreCase(config.layoutMode);
    }

    private static boolean scattered(LyricsConfig config) {
        return "SCATTER".equalsIgnoreCase(config.layoutMode);
    }

    /** A ring with its sizes converted from blocks to pixels. */
    private static Ring ring(LyricsConfig config, double radius, double blocksPerPixel, double holeHalfWidth,
            double holeHeight, double top, double eyeBelow) {
        // Converts block sizes to pixels at the given scale. Example: radius 10 at 0.0625 blocks
        // per pixel is 160 px, and a 90° arc is 160 × 1.571 ≈ 251 px long.
        float pixels = (float) (radius / blocksPerPixel);
        float arc = (float) Math.toRadians(config.scatterArc);
        return new Ring(pixels, pixels * arc, (float) (holeHalfWidth / blocksPerPixel),
                (float) (holeHeight / blocksPerPixel), (float) (top / blocksPerPixel),
                (float) (eyeBelow / blocksPerPixel));
    }

    /** A ring without a hole, centred on the viewer. */
    private static Ring openRing(LyricsConfig config) {
        // Radius is the placed distance, so the ring passes through where the line was placed. It
        // has no hole, and its height is centred on the anchor's height above the eyes.
        double blocksPerPixel = GLYPH_SCALE * effectiveScale(config) * anchorScale;
        double height = LyricEffects.scatterHeight(config, false) * blocksPerPixel;
        return ring(config, anchorPlacedDistance, blocksPerPixel, 0.0, 0.0, height / 2.0 - 0.5,
                anchorAboveEye + height / 2.0);
    }

    /** A ring behind the opponent, with a hole so the opponent stays visible. */
    private static void ringAround(CameraView camera, LyricsConfig config, LivingEntity target, boolean fresh) {
        anchorScale = TARGET_SCATTER_SCALE;
        // A fresh line re-measures the ring. Later frames reuse the stored geometry and only
        // rebuild the ring and the anchor.
        if (fresh) {
            Vec3 feet = target.getPosition(partialTick());
            double awayX = feet.x - camera.pos().x;
            double awayZ = feet.z - camera.pos().z;
            double reach = Math.sqrt(awayX * awayX + awayZ * awayZ);
            if (reach < 0.0001) {
                awayX = 0.0;
                awayZ = 1.0;
            } else {
                awayX /= reach;
                awayZ /= reach;
            }
            // Reach at least 1 block. The radius is reach + 2.5, clamped to [4, 24]. Example:
            // reach 6 gives 8.5.
            reach = Math.max(1.0, reach);
            ringDirX = awayX;
            ringDirZ = awayZ;
            ringRadius = Math.min(SCATTER_RING_MAX_RADIUS, Math.max(SCATTER_RING_MIN_RADIUS,
                    reach + SCATTER_BEHIND_GAP));
            ringAnchorX = camera.pos().x + ringDirX * ringRadius;
            ringAnchorZ = camera.pos().z + ringDirZ * ringRadius;
            ringFeetY = feet.y;
            wordRings = new HashMap<>();
            ringEyeY = camera.pos().y;
            // The hole is widened to the ring's distance, so it covers the opponent as seen.
            double widen = ringRadius / reach;
            double eye = camera.pos().y - feet.y;
            ringHoleHalfWidth = (target.getBbWidth() / 2.0 + SCATTER_HOLE_MARGIN) * widen;
            // The part of the opponent above eye level is projected out to the ring's distance,
            // plus the margin, minus the ground lift.
            ringHoleHeight = Math.max(0.0,
                    eye + (target.getBbHeight() - eye) * widen + SCATTER_HOLE_MARGIN - SCATTER_GROUND_LIFT);
        }
        double blocksPerPixel = GLYPH_SCALE * effectiveScale(config) * anchorScale;
        // The ring's top is the ground lift plus the ring's text height above the opponent's feet.
        // The anchor sits half a block below it, as pushAnchor adds 0.5.
        double top = ringFeetY + SCATTER_GROUND_LIFT + LyricEffects.scatterHeight(config, true) * blocksPerPixel;
        ring = ring(config, ringRadius, blocksPerPixel, ringHoleHalfWidth, ringHoleHeight, 0.0, top - ringEyeY);
        worldAnchor = new Vec3(ringAnchorX, top - 0.5, ringAnchorZ);
        anchorOnSky = false;
        if (fresh) {
            rememberFacing(camera);
        }
    }

    /** A word's own ring behind where the opponent is now, relative to the line's anchor. */
    private static Ring wordRing(CameraView camera, LyricsConfig config, LivingEntity target) {
        // Measured from where the opponent is at the moment the word first needs its ring, then
        // stored per word.
        double blocksPerPixel = GLYPH_SCALE * effectiveScale(config) * anchorScale;
        Vec3 feet = target.getPosition(partialTick());
        double awayX = feet.x - camera.pos().x;
        double awayZ = feet.z - camera.pos().z;
        double reach = Math.sqrt(awayX * awayX + awayZ * awayZ);
        if (reach < 0.0001) {
            // When the opponent is at the viewer's position, the line's ring direction is reused.
            awayX = ringDirX;
            awayZ = ringDirZ;
        } else {
            awayX /= reach;
            awayZ /= reach;
        }
        double radius = Math.min(SCATTER_RING_MAX_RADIUS, Math.max(SCATTER_RING_MIN_RADIUS,
                Math.max(1.0, reach) + SCATTER_BEHIND_GAP));
        double top = feet.y + SCATTER_GROUND_LIFT + LyricEffects.scatterHeight(config, true) * blocksPerPixel;
        // The word ring's offset from the line anchor, rotated into the anchor's facing frame and
        // converted to pixels. Y is negated for GUI coordinates.
        double dx = camera.pos().x + awayX * radius - worldAnchor.x;
        double dy = top - 0.5 - worldAnchor.y;
        double dz = camera.pos().z + awayZ * radius - worldAnchor.z;
        double cos = Math.cos(anchorFacingYaw);
        double sin = Math.sin(anchorFacingYaw);
        // The word's yaw is given relative to the anchor's facing.
        float yaw = (float) Math.atan2(-awayX, -awayZ);
        return new Ring((float) (radius / blocksPerPixel), ring.width(), 0.0F, 0.0F, 0.0F,
                (float) ((top - camera.pos().y) / blocksPerPixel), (float) ((cos * dx - sin * dz) / blocksPerPixel),
                (float) (-dy / blocksPerPixel), (float) ((sin * dx + cos * dz) / blocksPerPixel), yaw - anchorFacingYaw);
    }

    private static boolean opponentModeOn(LyricsConfig config) {
        // Any setting other than OFF, in any case, turns opponent anchoring on.
        return config.opponentAnchor3D != null && !"OFF".equalsIgnoreCase(config.opponentAnchor3D);
    }

    /**
     * The opponent looked at, else the last one looked at while still held and in range, else the
     * nearest other player.
     */
    private static LivingEntity findTarget(CameraView camera) {
        // Without a level or player, the lock is cleared and there is no target.
        Minecraft client = Minecraft.getInstance();
        if (client.level == null || client.player == null) {
            lockedTarget.clear();
            return null;
        }
        Vec3 eye = camera.pos();
        Vector3f look = camera.orientation().transform(new Vector3f(0.0F, 0.0F, -1.0F));
        // Casts a 48 block ray along the view. Candidates come from a box around the ray grown by
        // a block, and each hit is tested against the candidate's box grown by half a block.
        Vec3 end = eye.add(look.x() * TARGET_PICK_RANGE, look.y() * TARGET_PICK_RANGE, look.z() * TARGET_PICK_RANGE);
        LivingEntity looked = null;
        double lookedDistance = Double.MAX_VALUE;
        for (LivingEntity candidate : client.level.getEntitiesOfClass(LivingEntity.class,
                new AABB(eye, end).inflate(1.0), entity -> isOpponent(client, entity))) {
            Optional<Vec3> hit = candidate.getBoundingBox().inflate(TARGET_PICK_SLACK).clip(eye, end);
            // Among several hits, the one nearest the eye wins.
            if (hit.isPresent() && eye.distanceToSqr(hit.get()) < lookedDistance) {
                looked = candidate;
                lookedDistance = eye.distanceToSqr(hit.get());
            }
        }
        // Wall-clock time, used only for the 10 s hold.
        long now = System.currentTimeMillis();
        if (looked != null) {
            lockedTarget = new WeakReference<>(looked);
            lockedLookedAt = now;
            return looked;
        }
        LivingEntity last = lockedTarget.get();
        // A locked opponent is kept only while it still qualifies, is within 48 blocks and was
        // looked at less than 10 s ago.
        if (last != null && isOpponent(client, last)
                && last.distanceToSqr(eye) <= TARGET_PICK_RANGE * TARGET_PICK_RANGE
                && now - lockedLookedAt < TARGET_HOLD_MS) {
            return last;
        }
        Player nearest = null;
        // Fallback: the nearest qualifying player within 24 blocks. lockedLookedAt is not
        // refreshed here, so this choice is held only while the earlier look time is within the
        // hold window.
        double nearestDistance = TARGET_FALLBACK_RANGE * TARGET_FALLBACK_RANGE;
        for (Player other : client.level.players()) {
            if (isOpponent(client, other) && other.distanceToSqr(eye) <= nearestDistance) {
                nearest = other;
                nearestDistance = other.distanceToSqr(eye);
            }
        }
        lockedTarget = new WeakReference<>(nearest);
        return nearest;
    }

    /** A living entity other than the viewer; players only when they are in the player list. */
    private static boolean isOpponent(Minecraft client, Entity entity) {
        // Excludes the local player, the camera entity, entities in another level, dead ones and
        // spectators. Players also need an entry in the connection's player list.
        return entity instanceof LivingEntity living && (living != client.player && living != client.getCameraEntity()
                && living.level() == client.level && living.isAlive() && !living.isSpectator()
                && (!(living instanceof Player)
                || client.getConnection() != null && client.getConnection().getPlayerInfo(living.getUUID()) != null));
    }

    /** Places the text at the configured spot next to the opponent. */
    private static void anchorToTarget(CameraView camera, LyricsConfig config, LivingEntity target, Font textRenderer,
            Style style, List<String> rows, boolean lineChanged) {
        // A new line, or the first frame on an opponent, repositions the text. On other frames
        // only the position follows the opponent, and the facing stays.
        boolean fresh = lineChanged || !anchoredToTarget;
        if (scatterPvp(config)) {
            ringAround(camera, config, target, fresh);
            anchoredToTarget = true;
            return;
        }
        ring = null;
        String spot = config.opponentAnchor3D.toUpperCase(Locale.ROOT);
        // AROUND moves to the next spot in the cycle on each fresh line, starting at ABOVE.
        if ("AROUND".equals(spot)) {
            if (fresh) {
                aroundIndex = (aroundIndex + 1) % AROUND_CYCLE.length;
            }
            spot = AROUND_CYCLE[aroundIndex];
        }
        anchorScale = TARGET_TEXT_SCALE;
        double blocksPerPixel = GLYPH_SCALE * effectiveScale(config) * anchorScale;
        float widest = 0.0F;
        for (String row : rows) {
            widest = Math.max(widest, LineText.width(textRenderer, style, row, LineText.letterSpacing(config)));
        }
        // The text's half-width and height in blocks come from the widest row and the row count at
        // the reduced scale.
        double halfWidth = widest / 2.0 * blocksPerPixel;
        double textHeight = rows.size() * LineText.rowHeight(config) * blocksPerPixel;
        Vec3 feet = target.getPosition(partialTick());
        double height = target.getBbHeight();
        double awayX = feet.x - camera.pos().x;
        double awayZ = feet.z - camera.pos().z;
        double length = Math.sqrt(awayX * awayX + awayZ * awayZ);
        if (length < 0.0001) {
            awayX = 0.0;
            awayZ = 1.0;
        } else {
            awayX /= length;
            awayZ /= length;
        }
        // Right of the viewer-to-opponent direction on the ground plane. The side spots clear the
        // text's half-width by 0.6 blocks.
        double rightX = -awayZ;
        double rightZ = awayX;
        double body = height * TARGET_BODY_SHARE;
        double side = halfWidth + TARGET_SIDE_GAP;
        Vec3 centre;
        switch (spot) {
            case "IN_FRONT":
                centre = feet.add(-awayX * TARGET_FRONT_GAP, body, -awayZ * TARGET_FRONT_GAP);
                break;
            case "BEHIND":
                centre = feet.add(awayX * TARGET_BEHIND_GAP, body, awayZ * TARGET_BEHIND_GAP);
                break;
            case "RIGHT":
                centre = feet.add(rightX * side, body, rightZ * side);
                break;
            case "LEFT":
                centre = feet.add(-rightX * side, body, -rightZ * side);
                break;
            // ABOVE and any unrecognised spot put the text's centre 0.4 blocks plus half its
            // height above the opponent's head.
            default:
                centre = feet.add(0.0, height + TARGET_ABOVE_GAP + textHeight / 2.0, 0.0);
                break;
        }
        // The anchor is the text's top, minus the 0.5 that pushAnchor adds back, so the rows are
        // centred on the chosen spot.
        worldAnchor = centre.add(0.0, textHeight / 2.0 - 0.5, 0.0);
        anchorOnSky = false;
        if (fresh) {
            rememberFacing(camera);
        }
        anchoredToTarget = true;
    }

    private static Quaternionf modernOrientation(Quaternionf rotation) {
        return rotation;
    }

    /**
     * Fraction of the current tick, used to interpolate entity positions between ticks.
     */
    private static float partialTick() {
        return Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
    }

    /** Cosine of the half-angle of the cone that party motes are drawn in. */
    private static double viewConeCos() {
        // Half-angle to the screen's corner. Example: FOV 70 at 16:9 gives atan(0.700 × 2.040) ≈
        // 55.0°, widened to 63.3° plus 10° = 73.3°, cos ≈ 0.29. At 90° or more every mote in front
        // passes.
        Minecraft client = Minecraft.getInstance();
        if (client.getWindow() != null && client.options != null && client.getWindow().getHeight() > 0) {
            double aspect = (double) client.getWindow().getWidth() / client.getWindow().getHeight();
            double tanVertical = Math.tan(Math.toRadians(client.options.fov().get() / 2.0));
            double corner = Math.atan(tanVertical * Math.sqrt(1.0 + aspect * aspect));
            double half = corner * PARTY_FOV_SLACK + Math.toRadians(PARTY_CONE_MARGIN_DEGREES);
            return half >= Math.PI / 2.0 ? 0.0 : Math.cos(half);
        }
        return 0.0;
    }

    /** How far off the view's centre, in degrees, the text's centre may sit and still fit. */
    private static double maxOnScreenAngle(LyricsConfig config, double distance) {
        // Without a window or options, or with a zero height, no limit applies.
        Minecraft client = Minecraft.getInstance();
        if (client.getWindow() == null || client.options == null) {
            return Double.MAX_VALUE;
        }
        double height = client.getWindow().getHeight();
        if (height <= 0.0) {
            return Double.MAX_VALUE;
        }
        double aspect = client.getWindow().getWidth() / height;
        double verticalHalf = Math.toRadians(client.options.fov().get() / 2.0);
        // The horizontal half-FOV is derived from the vertical one and the aspect ratio.
        double horizontalHalf = Math.toDegrees(Math.atan(Math.tan(verticalHalf) * aspect));
        // Sizes the text from the configured wrap width at the base scale. The anchor's extra
        // scale is not included.
        int wrapWidth = clamp(config.lyricsWrapWidth, MIN_ROW_WIDTH, MAX_ROW_WIDTH);
        double halfWidthBlocks = wrapWidth / 2.0 * GLYPH_SCALE * effectiveScale(config);
        double textHalfAngle = Math.toDegrees(Math.atan(halfWidthBlocks / Math.max(1.0, distance)));
        // Example: FOV 70 at 16:9 gives a 51.2° half-width, 46.1° after the 0.9 share. A 200 px
        // wrap is 6.25 blocks each side, or 38.0° at 8 blocks, so the centre may sit 8.1° off. The
        // result is never negative.
        return Math.max(0.0, horizontalHalf * SCREEN_SAFETY - textHalfAngle);
    }
}
