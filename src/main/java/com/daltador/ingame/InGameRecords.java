package com.daltador.ingame;

import com.daltador.Platform;
import com.daltador.DaltaDorMod;
import com.daltador.config.LyricsConfig;
import com.daltador.media.MediaManager;
import com.daltador.media.MediaProvider;
import com.daltador.media.TrackInfo;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;

/**
 * Reads what an in-game Etched record is playing from Minecraft rather than
 * from the operating system.
 *
 * <p>The song's artist and title are read from the "now playing" overlay
 * message and, by reflection, from the fields of Etched's playing sounds. The
 * nearest titled sound within hearing range is followed.</p>
 *
 * <p>The position counts time since the song began and there is no
 * duration.</p>
 */
public final class InGameRecords implements MediaProvider {

    public static final InGameRecords INSTANCE = new InGameRecords();

    /** Translation key of the overlay message that wraps the song's title. */
    private static final String NOW_PLAYING = "record.nowPlaying";
    /** Translation key whose arguments are the artist and the title. */
    private static final String ETCHED_TITLE = "sound_source.etched.info";
    private static final String ETCHED_PACKAGE = "gg.moonflower.etched.";

    /** A record is only present while it is this close to the player. */
    private static final double HEARING_BLOCKS = 24.0;

    /** How old an overlay message may be and still confirm a newly found sound. */
    private static final long MESSAGE_EARLY_MS = 3_000L;

    /** How many levels of Etched objects are searched for the title. */
    private static final int SEARCH_DEPTH = 3;

    /** Cached reflective lookups. */
    private List<Field> guiComponents;
    private Field soundEngineField;
    private List<Field> engineMaps;

    private Object lastMessage;

    /** The song a fresh overlay names, and when it arrived. */
    private String messageTitle;
    private long messageAt;

    /**
     * This is written on the tick and read through poll(). It is volatile so a reader on another
     * thread sees the latest value.
     */
    private volatile TrackInfo current;

    private SoundInstance sound;
    private String title;
    private String artist;
    private long startedAt;
    private boolean confirmed;

    private boolean registered;
    private boolean broken;

    private InGameRecords() {
    }

    private static Boolean etched;

    public static boolean etchedInstalled() {
        if (etched == null) {
            etched = Platform.hasMod("etched");
        }
        return etched;
    }

    public static void watch(Minecraft mc) {
        if (etchedInstalled()) {
            INSTANCE.tick(mc);
        }
    }

    private void tick(Minecraft mc) {
        if (!registered) {
            registered = true;
            // Registration happens once, before the config and state checks, so the provider stays
            // registered while the feature is off.
            MediaManager.getInstance().addFirst(this);
        }
        if (broken || mc.level == null || mc.player == null
                || !LyricsConfig.getInstance().inGameRecords) {
            clear();
            return;
        }
        try {
            readMessage(mc);
            follow(mc);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            // A failure here is permanent: the flag is never reset, so in-game records stay off
            // for the rest of the session. LinkageError is caught too, so a missing class or field
            // from a mismatched Etched also lands here.
            broken = true;
            clear();
            DaltaDorMod.LOGGER.warn("[DaltaDor] in-game records turned off: {}", e.toString());
        }
    }

    private void readMessage(Minecraft mc) throws IllegalAccessException {
        if (guiComponents == null) {
            guiComponents = fieldsOfType(mc.gui.getClass(), Component.class);
        }
        for (Field f : guiComponents) {
            Object value = f.get(mc.gui);
            // The check is by identity, so a message that is still shown is not read again.
            // Rereading it would keep pushing messageAt forward.
            if (value == null || value == lastMessage) {
                continue;
            }
            Object[] args = translation((Component) value, NOW_PLAYING);
            String[] titled = args != null && args.length > 0 && args[0] instanceof Component
                    ? etchedTitle((Component) args[0])
                    : null;
            if (titled != null) {
                lastMessage = value;
                messageTitle = titled[1];
                messageAt = System.currentTimeMillis();
                // A message for the song already followed marks when it started.
                if (sound != null && titled[1].equals(title) && !confirmed) {
                    startedAt = messageAt;
                    confirmed = true;
                    DaltaDorMod.LOGGER.info("[DaltaDor] in-game record started: {} - {}",
                            artist, title);
                }
                return;
            }
        }
    }

    private void follow(Minecraft mc) throws IllegalAccessException {
        List<SoundInstance> sounds = etchedSounds(mc);

        // A sound that has left the engine is dropped, and the next call to pick looks for
        // another.
        if (sound != null && !sounds.contains(sound)) {
            // The followed sound is no longer in the engine.
            clear();
        }
        if (sound == null) {
            pick(mc, sounds);
        }
        if (sound == null) {
            current = null;
            return;
        }

        long now = System.currentTimeMillis();
        // An out-of-range sound is still followed but not reported. If the player comes back, its
        // position keeps counting from startedAt.
        boolean inRange = distance(mc, sound) <= HEARING_BLOCKS;
        current = inRange
                ? new TrackInfo(title, artist, "", 0L,
                now - startedAt, true, null, null, now)
                : null;
    }

    private void pick(Minecraft mc, List<SoundInstance> sounds) throws IllegalAccessException {
        SoundInstance best = null;
        String[] bestTitled = null;
        // Starting at the hearing range means only sounds within 24 blocks can win. A later
        // candidate at an equal distance replaces an earlier one.
        double bestDistance = HEARING_BLOCKS;

        for (SoundInstance candidate : sounds) {
            double d = distance(mc, candidate);
            // Sounds that are too far away are skipped before the reflective title search.
            if (d > bestDistance) {
                continue;
            }
            String[] titled = findTitle(candidate, SEARCH_DEPTH);
            if (titled != null) {
                best = candidate;
                bestTitled = titled;
                bestDistance = d;
            }
        }
        if (best == null) {
            return;
        }

        long now = System.currentTimeMillis();
        sound = best;
        artist = bestTitled[0];
        title = bestTitled[1];
        // A message only confirms the sound if it names the same title and is at most 3 s old. If
        // the message came at 10_000 ms and the sound is found at 12_500 ms, the start is 10_000.
        // If the sound is found at 13_500 ms, the start is the moment it was found.
        confirmed = bestTitled[1].equals(messageTitle)
                && now - messageAt <= MESSAGE_EARLY_MS;
        startedAt = confirmed ? messageAt : now;
        DaltaDorMod.LOGGER.info("[DaltaDor] in-game record: {} - {}{}",
                artist, title, confirmed ? " (now playing)" : "");
    }

    private void clear() {
        sound = null;
        title = null;
        artist = null;
        confirmed = false;
        current = null;
    }

    /**
     * Searches an object's fields, and those of the Etched objects it holds,
     * for a component in Etched's artist-and-title form.
     */
    private static String[] findTitle(Object root, int depth) throws IllegalAccessException {
        for (Field f : allFields(root.getClass())) {
            // Primitive fields cannot hold a component, and static fields are not part of the
            // sound.
            if (Modifier.isStatic(f.getModifiers()) || f.getType().isPrimitive()) {
                continue;
            }
            f.setAccessible(true);
            Object value = f.get(root);

            if (value instanceof Component) {
                String[] titled = etchedTitle((Component) value);
                if (titled != null) {
                    return titled;
                }
                continue;
            }
            // Only Etched's own objects are searched deeper.
            if (depth > 1 && value != null && value != root
                    && value.getClass().getName().startsWith(ETCHED_PACKAGE)) {
                String[] titled = findTitle(value, depth - 1);
                if (titled != null) {
                    return titled;
                }
            }
        }
        return null;
    }

    /** The artist and title, when a component is Etched's "sound_source.etched.info". */
    static String[] etchedTitle(Component c) {
        Object[] args = translation(c, ETCHED_TITLE);
        if (args == null || args.length < 2) {
            return null;
        }
        String author = text(args[0]);
        String song = text(args[1]);
        // The author may be empty, but a song without a title is not treated as Etched's form.
        return song.isEmpty() ? null : new String[]{author, song};
    }

    private static Object[] translation(Component c, String key) {
        if (c.getContents() instanceof TranslatableContents tc && key.equals(tc.getKey())) {
            return tc.getArgs();
        }
        return null;
    }

    /** A translation argument as plain text. */
    private static String text(Object arg) {
        String s = arg instanceof Component ? ((Component) arg).getString() : String.valueOf(arg);
        // Placeholders that name no song.
        if ("Unknown".equals(s) || "Custom Music".equals(s)) {
            return "";
        }
        return s.trim();
    }

    /** Etched's sounds found as keys in the sound engine's maps. */
    private List<SoundInstance> etchedSounds(Minecraft mc) throws IllegalAccessException {
        SoundManager manager = mc.getSoundManager();
        if (soundEngineField == null) {
            List<Field> engines = fieldsOfType(manager.getClass(), SoundEngine.class);
            if (engines.isEmpty()) {
                throw new IllegalStateException("no sound engine in " + manager.getClass().getSimpleName());
            }
            soundEngineField = engines.get(0);
        }
        List<SoundInstance> result = new ArrayList<>();
        Object engine = soundEngineField.get(manager);
        // A null engine gives an empty list, which makes follow drop the current sound.
        if (engine == null) {
            return result;
        }

        if (engineMaps == null) {
            engineMaps = fieldsOfType(engine.getClass(), Map.class);
        }
        for (Field f : engineMaps) {
            Object value = f.get(engine);
            if (!(value instanceof Map<?, ?> map)) {
                continue;
            }
            // The keys are copied with toArray first. Without the copy, a change to the live key
            // set during the loop could throw, and any RuntimeException turns the feature off for
            // good.
            for (Object key : map.keySet().toArray()) {
                if (key instanceof SoundInstance
                        && key.getClass().getName().startsWith(ETCHED_PACKAGE)
                        && !result.contains(key)) {
                    result.add((SoundInstance) key);
                }
            }
        }
        return result;
    }

    private static double distance(Minecraft mc, SoundInstance sound) {
        double dx = sound.getX() - mc.player.getX();
        double dy = sound.getY() - mc.player.getY();
        double dz = sound.getZ() - mc.player.getZ();
        // This is the straight-line distance in blocks. For example, dx 3, dy 4 and dz 12 give 13.
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    private static List<Field> fieldsOfType(Class<?> root, Class<?> type) {
        List<Field> result = new ArrayList<>();
        for (Field f : allFields(root)) {
            if (!Modifier.isStatic(f.getModifiers()) && type.isAssignableFrom(f.getType())) {
                f.setAccessible(true);
                result.add(f);
            }
        }
        return result;
    }

    private static List<Field> allFields(Class<?> root) {
        List<Field> result = new ArrayList<>();
        for (Class<?> c = root; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                result.add(f);
            }
        }
        return result;
    }

    @Override
    public void start() {
    }

    @Override
    public TrackInfo poll() {
        return current;
    }

    @Override
    public void stop() {
    }
}
