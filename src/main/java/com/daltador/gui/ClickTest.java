/*
 * Runs a scripted check of the lyrics menu, or a renderer timing run, inside a live client, and
 * starts only when a flag file is present in the config directory. The game calls tick once per
 * client tick. It waits for the world or title screen to settle, reads and deletes the flag, and
 * snapshots the config. It then steps through a schedule keyed on the counter at, sending mouse
 * moves, clicks, key presses and text through the real input handlers. Outcomes are logged with a
 * fixed tag, then the config is restored and saved and the client is stopped. In fps mode the
 * renderer brackets its work with costStart and costEnd, which add to the timers only while a
 * phase is being measured.
 */
package com.daltador.gui;

import com.daltador.Platform;
import com.daltador.DaltaDorMod;
import com.daltador.config.LyricsConfig;
import com.daltador.gui.controls.ActionRow;
import com.daltador.gui.controls.PresetCardRow;
import com.daltador.gui.controls.Row;
import com.daltador.gui.controls.SliderRow;
import com.daltador.gui.controls.ToggleRow;
import com.daltador.media.MediaManager;
import com.daltador.render.PlayerWidgetRenderer;
import com.daltador.render.PreviewState;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonInfo;

import org.lwjgl.sdl.SDLKeyboard;
import org.lwjgl.sdl.SDLKeycode;
import org.lwjgl.sdl.SDLMouse;
import org.lwjgl.sdl.SDLScancode;

/** Drives the real menu (screen, widgets, renderers, font) in a running game and logs the results. */
public final class ClickTest {

	/**
	 * One-shot flag file in the config directory; its first word selects the mode: "widget",
	 * "fps", or anything else for the click script.
	 */
	private static final String FLAG = "daltador-clicktest.txt";
	private static final String TAG = "[STL-CLICKTEST] ";
	/**
	 * Number of ready ticks to wait before starting, so early frames and loading don't disturb
	 * input or timings.
	 */
	private static final int SETTLE_TICKS = 80;
	/**
	 * Once finished is set, every later tick returns at once, whether the run ended or there was
	 * never a flag.
	 */
	private static boolean started, finished;
	private static int waited;
	/**
	 * Tick counter for the schedule: -1 before start and 0 on the start tick. It is raised at the
	 * top of each later tick, so the first scheduled tick is 1.
	 */
	private static int at = -1;
	/**
	 * Modes fixed at start: inWorld records whether a player existed, widgetOnly and fpsRun pick
	 * the script, and widgetMenuClosed closes the menu before the widget is measured.
	 */
	private static boolean inWorld, widgetOnly, widgetMenuClosed, fpsRun;
	/**
	 * Config as it was at start, keyed by field; restore writes it back at the end.
	 */
	private static Map<Field, Object> saved;
	/**
	 * Config values by field name taken at the last press, which changes compares against.
	 */
	private static Map<String, Object> before;
	/**
	 * Outcomes of the click checks, logged together in the wrap-up step.
	 */
	private static final List<String> results = new ArrayList<>();

	private ClickTest() {
	}

	/**
	 * The first branch handles start-up; later ticks go to the fps run, the widget script or the
	 * click script according to at.
	 */
	public static void tick(Minecraft client) {
		if (finished) return;
		Screen screen = Screens.current(client);
		if (!started) {
			// Wait until the world or the title screen has settled.
			boolean ready = (client.player != null && screen == null)
					|| (client.player == null && screen instanceof TitleScreen);
			// Because of short-circuiting, waited counts only ticks on which the game is ready. It
			// is never reset if readiness drops, so start comes on the 80th ready tick overall.
			if (!ready || ++waited < SETTLE_TICKS) return;
			started = true;

			Path flag = Platform.configDir().resolve(FLAG);
			String mode;
			try {
				// A missing or unreadable flag ends the run for this session. Deleting the flag
				// keeps the next launch from repeating the test.
				if (!Files.isRegularFile(flag)) {
					finished = true;
					return;
				}
				mode = Files.readString(flag).strip();
				Files.delete(flag);
			} catch (Exception e) {
				finished = true;
				return;
			}
			inWorld = client.player != null;
			saved = snapshot();
			Links.dryRun = true;
			// An empty flag splits into the single word "", which falls through to the click
			// script. "widget" only counts in a world; a second word is stored upper-cased as the
			// widget style.
			String[] words = mode.split("\\s+");
			widgetOnly = inWorld && "widget".equals(words[0]);
			if (widgetOnly) {
				LyricsConfig config = LyricsConfig.getInstance();
				config.showPlayerWidget = true;
				config.widgetX = 1.0f; // top right
				config.widgetY = 0.0f;
				if (words.length > 1) config.widgetStyle = words[1].toUpperCase(Locale.ROOT);
				widgetMenuClosed = words.length > 2 && "nomenu".equals(words[2]);
			}

			int[] size = windowSize(client);
			// Fps mode needs a world; it never opens the menu and starts timing after WARM_UP
			// ticks.
			fpsRun = inWorld && "fps".equals(words[0]);
			if (fpsRun) {
				log("start mode=fps window=" + size[0] + "x" + size[1]);
				startFps(client);
				at = 0;
				return;
			}

			log("start inWorld=" + inWorld + " mode=" + (widgetOnly ? "widget" : "clicks")
					+ " window=" + size[0] + "x" + size[1] + " cursor=" + cursorMode(client));
			LyricsMenuScreen.openOn(widgetOnly ? "widget" : "general");
			// In a world the menu opens through a real press of the menu key, released at tick 2.
			// On the title screen it opens directly, with the title screen as parent.
			if (inWorld) key(client, true, true);
			else Screens.open(client, new LyricsMenuScreen(screen));
			at = 0;
			return;
		}

		at++;
		if (fpsRun) {
			fpsTick(client, screen);
			return;
		}
		// The result is null when another screen or no screen is shown; each step then reports no
		// target or a failed check.
		LyricsMenuScreen menu = screen instanceof LyricsMenuScreen m ? m : null;

		// Widget script: the key is released at 2 and the menu is optionally closed at 30. The
		// widget box is logged at 60, then at jumps to WARM_UP so the next tick lands on the
		// shared wrap-up case.
		if (widgetOnly && at < WARM_UP) {
			switch (at) {
				case 2 -> key(client, true, false);
				case 30 -> {
					if (widgetMenuClosed) Screens.open(client, null);
				}
				case 60 -> {
					PlayerWidgetRenderer.Box box = PlayerWidgetRenderer.bounds(LyricsConfig.getInstance());
					log("widget menu open=" + (menu != null) + " box=" + (box == null ? "none"
							: box.x() + "," + box.y() + " " + box.width() + "x" + box.height()));
					screenshot(client, "clicktest-widget.png");
				}
				case 70 -> at = WARM_UP;
				default -> {
				}
			}
			return;
		}

		// Each press is sent on one tick and released two ticks later. Its effect is checked some
		// ticks after that, giving the menu time to act on the input.
		switch (at) {
			case 2 -> {
				if (inWorld) key(client, true, false);
			}
			case 40 -> {
				log("menu open=" + (menu != null) + " screen="
						+ (screen == null ? "none" : screen.getClass().getName())
						+ " gui=" + (screen == null ? "-" : (screen.width + "x" + screen.height))
						+ " cursor=" + cursorMode(client));
				// If the menu never opened, jumping to WARM_UP skips every step. The next tick's
				// at++ reaches WARM_UP + 1, which logs just this failure.
				if (menu == null) {
					results.add("menu: FAIL (did not open)");
					at = WARM_UP;
					return;
				}
				screenshot(client, "clicktest-menu.png");
			}
			case 41 -> press(client, menu, menu == null ? null : menu.testTabPoint("style"), "tab");
			case 43 -> button(client, false);
			case 50 -> {
				results.add("tab: " + (menu != null && "style".equals(menu.testPage()) ? "ok"
						: "FAIL (page " + (menu == null ? "-" : menu.testPage()) + ")"));
				screenshot(client, "clicktest-style.png");
			}
			case 51 -> pressRow(client, menu, ToggleRow.class, 0, "toggle");
			case 53 -> button(client, false);
			case 60 -> {
				results.add("toggle: " + changes());
			}
			case 61 -> pressRow(client, menu, SliderRow.class, 0, "slider");
			case 63 -> button(client, false);
			case 70 -> {
				results.add("slider: " + changes());
			}
			case 71 -> press(client, menu, menu == null ? null : menu.testTabPoint("presets"),
					"presets tab");
			case 73 -> button(client, false);
			// Preset cards are pressed at index 1, the second card, while the other rows use index
			// 0.
			case 80 -> pressRow(client, menu, PresetCardRow.class, 1, "preset");
			case 82 -> button(client, false);
			case 90 -> {
				results.add("preset: " + changes());
			}
			case 91 -> press(client, menu, menu == null ? null : menu.testTabPoint("community"),
					"community tab");
			case 93 -> button(client, false);
			case 100 -> pressRow(client, menu, ActionRow.class, 0, "code box");
			case 102 -> button(client, false);
			case 105 -> {
				log("text input " + textInputState(client) + ", box has cursor="
						+ (menu != null && menu.testTyped() != null));
				// The box should then hold "AB". One Backspace at ticks 108 and 109 should leave
				// "A", which the check at tick 115 expects. If SDL text input is off, nothing is
				// typed and that check fails.
				type(client, "AB");
			}
			case 108 -> key(client, false, true);
			case 109 -> key(client, false, false);
			case 115 -> {
				String typed = menu == null ? null : menu.testTyped();
				results.add("typing: " + ("A".equals(typed) ? "ok"
						: "FAIL (box holds "
								+ (typed == null ? "no cursor" : "\"" + typed + "\"") + ", wanted \"A\")"));
			}
			case 116 -> {
				// Cleared before each link press so the check sees only what this press opened.
				Links.lastOpened = null;
				press(client, menu, menu == null ? null : menu.testDiscordPoint(), "discord");
			}
			case 118 -> button(client, false);
			case 125 -> {
				results.add("discord: " + (Links.DISCORD.equals(Links.lastOpened) ? "ok"
						: "FAIL (opened " + Links.lastOpened + ")"));
				Links.lastOpened = null;
				press(client, menu, menu == null ? null : menu.testSupportPoint(), "support");
			}
			case 127 -> button(client, false);
			case 134 -> {
				results.add("support: " + (Links.SUPPORT.equals(Links.lastOpened) ? "ok"
						: "FAIL (opened " + Links.lastOpened + ")"));
				at = WARM_UP;
			}
			// Reached one tick after any step sets at to WARM_UP. It logs all results, puts the
			// config back, saves it and closes the menu.
			case WARM_UP + 1 -> {
				for (String result : results) log(result);
				restore();
				LyricsConfig.save();
				Screens.open(client, null);
			}
			case WARM_UP + 10 -> {
				log("DONE");
				finished = true;
				client.stop();
			}
			default -> {
			}
		}
	}

	// Renderer cost: averages the mod's per-frame work in each phase.

	private static final int WARM_UP = 200;
	/**
	 * Each phase lasts 400 ticks; the first PHASE_SKIP ticks are ignored and timing covers ticks
	 * 100 to 399 of the phase.
	 */
	private static final int PHASE_TICKS = 400;
	private static final int PHASE_SKIP = 100; // let the phase's settings fade in
	private static final int ROUNDS = 3; // every phase repeats so drift averages out
	private static final String[] PHASES = {"off", "default", "heavy"};

	/**
	 * Gate for costStart and costEnd, true only inside a phase's timed window.
	 */
	private static boolean measuring;
	private static int savedFrameLimit;
	private static boolean savedVsync;
	private static long worldNs, hudNs;
	/**
	 * Counted only on HUD calls; both the fps figure and the per-frame averages divide by it.
	 */
	private static int frames;
	private static long phaseStartNs;
	private static final List<Integer> fpsSamples = new ArrayList<>();
	/**
	 * For each phase, one {fps, worldMs, hudMs} array per round; insertion order logs the averages
	 * in the order the phases first ran.
	 */
	private static final Map<String, List<double[]>> measured = new LinkedHashMap<>();

	/**
	 * Returns 0 outside a timed window, which tells costEnd to ignore the call.
	 */
	public static long costStart() {
		return measuring ? System.nanoTime() : 0;
	}

	/**
	 * World calls add only to worldNs. HUD calls add to hudNs and also count one frame.
	 */
	public static void costEnd(boolean world, long start) {
		if (start == 0 || !measuring) return;
		long spent = System.nanoTime() - start;
		if (world) worldNs += spent;
		else {
			hudNs += spent;
			frames++;
		}
	}

	/**
	 * Keeps the player's frame limit and vsync so fpsTick can put them back if the player leaves
	 * the world.
	 */
	private static void startFps(Minecraft client) {
		savedFrameLimit = client.options.framerateLimit().get();
		savedVsync = client.options.enableVsync().get();
		client.options.framerateLimit().set(260);
		client.options.enableVsync().set(false); // vsync would cap the number at the monitor
		log("fps settings: limit=" + client.options.framerateLimit().get() + " vsync="
				+ client.options.enableVsync().get() + " render distance=" + client.options.renderDistance().get());
	}

	/**
	 * Leaving the world aborts the run and restores settings. Otherwise each tick pins the camera,
	 * closes any screen and drives the phase schedule from t = at - WARM_UP.
	 */
	private static void fpsTick(Minecraft client, Screen screen) {
		if (client.player == null) {
			log("left the world, stopping");
			measuring = false;
			PreviewState.setDemo(false);
			restore();
			Links.dryRun = false;
			client.options.framerateLimit().set(savedFrameLimit);
			client.options.enableVsync().set(savedVsync);
			finished = true;
			return;
		}
		// Same view every run.
		client.player.setYRot(0);
		client.player.setXRot(-10);
		// The previous-tick rotations are set too, so frames drawn between ticks interpolate to
		// the same angle.
		client.player.yRotO = 0;
		client.player.xRotO = -10;
		if (screen != null) {
			log("closing " + screen.getClass().getSimpleName() + ", it was in the way");
			Screens.open(client, null);
		}

		int t = at - WARM_UP;
		if (t < 0) return;
		// With 3 phases and 3 rounds, total is 10: indexes 0 to 8 cycle off, default and heavy,
		// and index 9 is off-no-media.
		int total = PHASES.length * ROUNDS + 1; // repeated rounds, then one phase with no track playing
		// Example: at = 1450 gives t = 1250, index 3 and within 50. That is the second round of
		// "off", still in its fade-in.
		int index = t / PHASE_TICKS;
		int within = t % PHASE_TICKS;

		// Once t reaches 4000, all phases are done. At within 0 the averages are logged and the
		// config is restored and saved; at within 10 the client stops.
		if (index >= total) {
			if (within == 0) {
				for (var entry : measured.entrySet()) {
					double fps = 0;
					double world = 0;
					double hud = 0;
					for (double[] round : entry.getValue()) {
						fps += round[0];
						world += round[1];
						hud += round[2];
					}
					// n is the number of rounds a phase recorded: 1 for off-no-media, 3 for the
					// others.
					int n = entry.getValue().size();
					log(String.format(Locale.ROOT,
							"average %-12s %6.1f fps, mod %.3f ms a frame (world %.3f, hud %.3f), %d rounds",
							entry.getKey(), fps / n, (world + hud) / n, world / n, hud / n, n));
				}
				PreviewState.setDemo(false);
				restore();
				LyricsConfig.save();
			} else if (within == 10) {
				log("DONE");
				finished = true;
				client.stop();
			}
			return;
		}

		String phase = index < total - 1 ? PHASES[index % PHASES.length] : "off-no-media";
		if (within == 0) {
			applyPhase(phase);
		} else if (within == PHASE_SKIP) {
			// Start of the timed window: timers, frame count and samples are reset. Cost.take is
			// called once with its result dropped, then Cost collection and the cost gate are
			// switched on.
			worldNs = 0;
			hudNs = 0;
			frames = 0;
			fpsSamples.clear();
			phaseStartNs = System.nanoTime();
			Cost.take();
			Cost.on = true;
			measuring = true;
		} else if (within > PHASE_SKIP && within < PHASE_TICKS - 1 && (within - PHASE_SKIP) % 20 == 0) {
			// Takes getFps every 20 ticks from within 120 to 380, 14 samples per phase; their
			// minimum is logged as the lowest second.
			fpsSamples.add(client.getFps());
		} else if (within == PHASE_TICKS - 1) {
			// The phase's last tick closes the window. fps is frames over wall time, so 9000
			// frames in 15 s gives 600.0. With zero frames the per-frame costs are 0 rather than a
			// division by zero.
			measuring = false;
			double seconds = (System.nanoTime() - phaseStartNs) / 1.0e9;
			double fps = frames / seconds;
			double worldMs = frames == 0 ? 0 : (worldNs / 1.0e6) / frames;
			double hudMs = frames == 0 ? 0 : (hudNs / 1.0e6) / frames;
			int lowest = fpsSamples.stream().mapToInt(Integer::intValue).min().orElse(0);
			measured.computeIfAbsent(phase, key -> new ArrayList<>()).add(new double[] {fps, worldMs, hudMs});
			// The round is index / 3 + 1, so off-no-media at index 9 is logged as round 4.
			log(String.format(Locale.ROOT, "%-12s round %d: %6.1f fps (lowest second %d), "
					+ "mod a frame: world %.3f ms, hud %.3f ms, %d frames",
					phase, index / PHASES.length + 1, fps, lowest, worldMs, hudMs, frames));
			// Where the world time goes, by part.
			Cost.on = false;
			// The array is read in step with Cost.NAMES, and each part's nanoseconds become
			// milliseconds per frame.
			long[] parts = Cost.take();
			StringBuilder split = new StringBuilder("   world by part:");
			for (int part = 0; part < parts.length; part++) {
				split.append(String.format(Locale.ROOT, " %s %.3f", Cost.NAMES[part],
						frames == 0 ? 0 : (parts[part] / 1.0e6) / frames));
			}
			log(split.toString());
		}
	}

	/**
	 * Resets every public field that is neither static nor final to a newly built LyricsConfig's
	 * value, so a phase starts from defaults rather than from the previous phase's settings.
	 */
	private static void applyPhase(String phase) {
		LyricsConfig config = LyricsConfig.getInstance();
		LyricsConfig fresh = new LyricsConfig();
		for (Field field : LyricsConfig.class.getFields()) {
			if (Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers())) continue;
			try {
				field.set(config, field.get(fresh));
			} catch (IllegalAccessException ignored) {
			}
		}
		// "off" and "off-no-media" both hide lyrics and widget and turn the demo off; "default"
		// shows them with default settings.
		boolean shown = !phase.startsWith("off");
		config.showLyrics = shown;
		config.showPlayerWidget = shown;
		PreviewState.setDemo(shown); // both shown phases keep demo lyrics, so only the preferences differ
		if ("heavy".equals(phase)) {
			// Every effect on at once.
			config.glowMode = "STRONG";
			config.textSparkle = true;
			config.partyMode = true;
			config.partyEffects = "BOTH";
			config.partyDensity = 3.0f;
			config.partyLineBurst = true;
			config.colorMode = "RAINBOW_FLOW";
			config.idleAnimation = "WAVE";
			config.activeLineHighlight = true;
			config.showNextLinePreview = true;
			config.lyricsBgAlpha = 0.4f;
			config.widgetTextEffect = "SHINE";
		} else if ("off-no-media".equals(phase)) {
			// Stop playback so no track is playing.
			MediaManager.getInstance().stop();
		}
	}

	private static void pressRow(Minecraft client, LyricsMenuScreen menu, Class<? extends Row> kind,
			int index, String what) {
		press(client, menu, menu == null ? null : menu.testRowPoint(kind, index), what);
	}

	private static void press(Minecraft client, LyricsMenuScreen menu, double[] point, String what) {
		// before is taken even when there is no target, so the later check compares against the
		// state right before this attempt.
		before = values();
		if (menu == null || point == null) {
			log(what + ": no target");
			return;
		}
		int[] size = windowSize(client);
		// Menu points are in GUI units and are scaled to window pixels. With the menu 480 wide in
		// a 1440-pixel window, GUI x 160 becomes 480.
		double x = point[0] * size[0] / menu.width;
		double y = point[1] * size[1] / menu.height;
		log(what + ": click gui=" + Math.round(point[0]) + "," + Math.round(point[1])
				+ " window=" + Math.round(x) + "," + Math.round(y));
		// The cursor is moved first so the press lands at that point. Only the press is sent here;
		// the release is a later scheduled button call.
		move(client, x, y);
		button(client, true);
	}

	private static int[] windowSize(Minecraft client) {
		return new int[] {client.getWindow().getScreenWidth(), client.getWindow().getScreenHeight()};
	}

	private static String cursorMode(Minecraft client) {
		return client.mouseHandler.isMouseGrabbed() ? "grabbed" : "free";
	}

	private static void move(Minecraft client, double x, double y) {
		client.mouseHandler.onMove(client.getWindow().handle(), x, y, 0, 0);
	}

	/**
	 * Sends state 1 for press and 0 for release through the real mouse handler.
	 */
	private static void button(Minecraft client, boolean down) {
		// Left button, pressed or released.
		client.mouseHandler.onButton(client.getWindow().handle(),
				new MouseButtonInfo(SDLMouse.SDL_BUTTON_LEFT, 0),
				down ? 1 : 0);
	}

	private static void key(Minecraft client, boolean menuKey, boolean down) {
		// Through the keyboard handler, as a real press arrives, so it lands in the focused text box too.
		// The menu key, or else Backspace.
		client.keyboardHandler.keyPress(client.getWindow().handle(), down ? 1 : 0,
				new KeyEvent(menuKey ? SDLScancode.SDL_SCANCODE_B : SDLScancode.SDL_SCANCODE_BACKSPACE,
						menuKey ? SDLKeycode.SDLK_B : SDLKeycode.SDLK_BACKSPACE, 0));
	}

	/**
	 * Text goes through only while SDL text input is active, so with no focused box nothing is
	 * typed.
	 */
	private static void type(Minecraft client, String text) {
		if (SDLKeyboard.SDL_TextInputActive(client.getWindow().handle())) {
			client.keyboardHandler.textInput(client.getWindow().handle(), text);
		}
	}

	private static String textInputState(Minecraft client) {
		return SDLKeyboard.SDL_TextInputActive(client.getWindow().handle()) ? "on" : "OFF";
	}

	private static void screenshot(Minecraft client, String name) {
		log("no screenshot on this version");
	}

	private static void log(String text) {
		DaltaDorMod.LOGGER.info(TAG + text);
	}

	/** Names of the settings that changed since the last press. */
	private static String changes() {
		// Reports each setting whose value differs from before by Objects.equals. With no earlier
		// press, before is null and nothing counts as changed.
		Map<String, Object> now = values();
		List<String> changed = new ArrayList<>();
		for (var entry : now.entrySet()) {
			if (before != null && !Objects.equals(entry.getValue(), before.get(entry.getKey()))) {
				changed.add(entry.getKey());
			}
		}
		return changed.isEmpty() ? "FAIL (nothing changed)" : "ok " + changed;
	}

	/**
	 * Same values as snapshot, keyed by field name so change lists read as setting names.
	 */
	private static Map<String, Object> values() {
		Map<String, Object> map = new LinkedHashMap<>();
		for (var entry : snapshot().entrySet()) map.put(entry.getKey().getName(), entry.getValue());
		return map;
	}

	// Copies every public instance field of the config, lists copied so later edits don't leak in.
	private static Map<Field, Object> snapshot() {
		Map<Field, Object> values = new LinkedHashMap<>();
		LyricsConfig config = LyricsConfig.getInstance();
		for (Field field : LyricsConfig.class.getFields()) {
			// Final fields are kept here, unlike in applyPhase; restore is where they are skipped.
			if (Modifier.isStatic(field.getModifiers())) continue;
			try {
				Object value = field.get(config);
				values.put(field, value instanceof List<?> list ? new ArrayList<>(list) : value);
			} catch (IllegalAccessException ignored) {
			}
		}
		return values;
	}

	/**
	 * Writes the start snapshot back into the live config; a field that rejects its value is
	 * skipped silently.
	 */
	private static void restore() {
		LyricsConfig config = LyricsConfig.getInstance();
		for (var entry : saved.entrySet()) {
			if (Modifier.isFinal(entry.getKey().getModifiers())) continue; // final fields can't be set
			try {
				entry.getKey().set(config, entry.getValue());
			} catch (IllegalAccessException | IllegalArgumentException ignored) {
			}
		}
	}
}
