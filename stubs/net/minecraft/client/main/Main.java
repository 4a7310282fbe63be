// Stand-in for the game's launcher: the host example. It starts the mod from fabric.mod.json,
// runs the client loop at 20 ticks a second and plays the user's part from commands on stdin.
package net.minecraft.client.main;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;
import com.moulberry.flashback.Flashback;
import com.terraformersmc.modmenu.api.ModMenuApi;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.client.KeyboardHandler;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;

import org.joml.Quaternionf;
import org.lwjgl.sdl.SDLError;
import org.lwjgl.sdl.SDLHints;
import org.lwjgl.sdl.SDLInit;
import org.lwjgl.sdl.SDLVideo;

public final class Main {
    private static final int WIDTH = 854, HEIGHT = 480, GUI_SCALE = 1;
    private static final long TICK_MS = 50;
    /** SDL scancodes of the named keys; letters and digits are worked out. */
    private static final String[] KEY_NAMES = {"enter", "escape", "backspace", "tab", "space"};

    private final Minecraft mc = new Minecraft();
    private final List<ModMenuApi> modMenu = new ArrayList<>();
    private SubmitNodeCollector lastSubmits;
    private int waitTicks;
    private String shownScreen = "none";

    private Main() {
    }

    public Minecraft client() {
        return mc;
    }

    /** What the 3D lyrics submitted in the last frame (the {@code world} listing), or null before one. */
    public List<String> world() {
        return lastSubmits == null ? null : lastSubmits.records();
    }

    public static void main(String[] args) throws Exception {
        Path gameDir = Path.of("run");
        List<String> mods = new ArrayList<>();
        // Reads only --gameDir and --mods as flag and value pairs and skips every other argument;
        // the game's launcher parses many more options and then runs the game itself rather than a
        // command loop.
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--gameDir")) gameDir = Path.of(args[i + 1]);
            else if (args[i].equals("--mods")) mods.addAll(List.of(args[i + 1].split(",")));
        }
        start(gameDir, mods).run();
    }

    /** Sets up the loader, the client and its world, then starts the mods. */
    public static Main start(Path gameDir, List<String> otherMods) throws ReflectiveOperationException {
        FabricLoader.getInstance().setGameDir(gameDir);
        for (String id : otherMods) {
            if (!id.isBlank()) FabricLoader.getInstance().addMod(id.strip(), "0");
        }
        Main host = new Main();
        host.mc.gameDirectory = gameDir.toFile();
        host.mc.setWindow(new Window(sdlWindow(), WIDTH, HEIGHT, GUI_SCALE));
        host.joinWorld();
        host.startMods();
        return host;
    }

    /** A hidden window from SDL's dummy video driver, as the game's window is an SDL one (0 if SDL can't start). */
    private static long sdlWindow() {
        try {
            SDLHints.SDL_SetHint(SDLHints.SDL_HINT_VIDEO_DRIVER, "dummy");
            if (SDLInit.SDL_Init(SDLInit.SDL_INIT_VIDEO)) return SDLVideo.SDL_CreateWindow("Minecraft", WIDTH, HEIGHT, SDLVideo.SDL_WINDOW_HIDDEN);
            System.out.println("no SDL window: " + SDLError.SDL_GetError());
        } catch (LinkageError e) {
            System.out.println("no SDL window: " + e);
        }
        return 0;
    }

    /** The client loop: a tick and a frame every 50 ms, with the commands read in between. */
    private void run() throws InterruptedException {
        // Unlike the game, which takes no commands, a daemon thread reads stdin so the loop never
        // waits on input, and the end of input queues quit so the loop stops.
        BlockingQueue<String> input = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) input.add(line);
            } catch (Exception ignored) {
            }
            input.add("quit");
        }, "stdin");
        reader.setDaemon(true);
        reader.start();

        // Here a tick and a frame come in pairs every 50 ms; the game ticks 20 times a second but
        // draws frames as fast as its frame limit allows.
        long next = System.currentTimeMillis();
        while (mc.isRunning()) {
            tick();
            render();
            if (waitTicks == 0) showScreen();
            while (waitTicks == 0 && mc.isRunning() && !input.isEmpty()) command(input.poll().strip());
            if (waitTicks > 0) waitTicks--;
            next += TICK_MS;
            Thread.sleep(Math.max(0, next - System.currentTimeMillis()));
        }
        System.out.println("bye");
        System.exit(0);
    }

    /** A singleplayer world: the player and, four blocks in front, one other player. */
    private void joinWorld() {
        ClientLevel level = new ClientLevel();
        ClientPacketListener connection = new ClientPacketListener();
        IntegratedServer server = new IntegratedServer();
        LocalPlayer player = new LocalPlayer(level, mc.getUser().getName());
        player.setPos(0.5, 64, 0.5);
        Player other = new Player(level, "Alex");
        other.setPos(0.5, 64, 4.5);
        other.setYRot(180);
        for (Player p : List.of(player, other)) {
            p.tick();
            level.addEntity(p);
            connection.addPlayer(p);
        }
        server.getPlayerList().getPlayers().add(new ServerPlayer(new Level(false), player.getName()));
        mc.joinWorld(server, connection, level, player);
    }

    /** Creates each mod's entrypoints from its fabric.mod.json and starts the client ones. */
    private void startMods() throws ReflectiveOperationException {
        for (ModContainer mod : FabricLoader.getInstance().getAllMods()) {
            JsonObject json = mod.json();
            if (json == null || !json.has("entrypoints")) continue;
            JsonObject entrypoints = json.getAsJsonObject("entrypoints");
            for (Object entry : entrypoints(entrypoints, "client")) ((ClientModInitializer) entry).onInitializeClient();
            for (Object entry : entrypoints(entrypoints, "modmenu")) modMenu.add((ModMenuApi) entry);
        }
    }

    private static List<Object> entrypoints(JsonObject entrypoints, String kind) throws ReflectiveOperationException {
        List<Object> made = new ArrayList<>();
        if (!entrypoints.has(kind)) return made;
        for (JsonElement name : entrypoints.getAsJsonArray(kind)) {
            made.add(Class.forName(name.getAsString()).getDeclaredConstructor().newInstance());
        }
        return made;
    }

    /** One client tick: queued tasks, the screen, the world (and Flashback when named), then the tick events. */
    public void tick() {
        mc.runTasks();
        // The integrated server is ticked here on the client thread, once per client tick, whereas
        // the game runs it on a server thread of its own.
        mc.getSingleplayerServer().tick();
        if (mc.screen != null) mc.screen.tick();
        if (mc.level != null) mc.level.entities().forEach(Entity::tick);
        if (FabricLoader.getInstance().isModLoaded("flashback")) Flashback.tick();
        // The frame rate is fixed at 20 here, while the game counts the frames it actually drew
        // each second.
        mc.setFps((int) (1000 / TICK_MS));
        for (ClientTickEvents.EndTick listener : ClientTickEvents.END_CLIENT_TICK.listeners()) listener.onEndTick(mc);
    }

    /** One frame: the world hooks, the HUD elements, then the screen, into the frame image. */
    public void render() {
        BufferedImage frame = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_ARGB);
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(frame, GUI_SCALE);
        int width = mc.getWindow().getGuiScaledWidth();
        int height = mc.getWindow().getGuiScaledHeight();
        // The sky and the ground stand in for the world.
        graphics.fillGradient(0, 0, width, height / 2, 0xFF6C9BE8, 0xFFB4CCF0);
        graphics.fillGradient(0, height / 2, width, height, 0xFF5D8C3A, 0xFF3E6A25);

        if (mc.level != null && mc.player != null) {
            SubmitNodeCollector submits = new SubmitNodeCollector();
            LevelRenderState state = new LevelRenderState();
            Player player = mc.player;
            state.cameraRenderState.initialized = true;
            state.cameraRenderState.pos = player.getEyePosition(0);
            state.cameraRenderState.orientation = new Quaternionf()
                    .rotationY((float) Math.toRadians(180 - player.getYRot()))
                    .rotateX((float) Math.toRadians(-player.getXRot()));
            LevelRenderContext context = new LevelRenderContext(submits, new PoseStack(), state);
            LevelRenderEvents.COLLECT_SUBMITS.listeners().forEach(l -> l.collectSubmits(context));
            LevelRenderEvents.BEFORE_TRANSLUCENT_TERRAIN.listeners().forEach(l -> l.beforeTranslucentTerrain(context));
            lastSubmits = submits;
        }
        if (!mc.gui.hud.isHidden() && mc.player != null) {
            for (HudElement element : HudElementRegistry.elements().values()) element.render(graphics, mc.getDeltaTracker());
        }
        if (mc.screen != null) {
            double scale = mc.getWindow().getGuiScale();
            mc.screen.extractRenderStateWithTooltipAndSubtitles(graphics,
                    (int) (mc.mouseHandler.xpos() / scale), (int) (mc.mouseHandler.ypos() / scale), 0);
        }
        mc.gameRenderer.mainRenderTarget().setImage(frame);
    }

    public void command(String line) {
        if (line.isEmpty()) return;
        String[] word = line.split("\\s+");
        String rest = line.indexOf(' ') < 0 ? "" : line.substring(line.indexOf(' ') + 1);
        long window = mc.getWindow().handle();
        double scale = mc.getWindow().getGuiScale();
        try {
            switch (word[0]) {
                case "tick" -> waitTicks = Integer.parseInt(word[1]);
                case "key" -> {
                    KeyEvent key = key(word[1]);
                    mc.keyboardHandler.keyPress(window, KeyboardHandler.PRESS, key);
                    mc.keyboardHandler.keyPress(window, KeyboardHandler.RELEASE, key);
                }
                case "click" -> {
                    MouseButtonInfo button = new MouseButtonInfo(word.length > 3 ? Integer.parseInt(word[3]) : 1, 0);
                    mc.mouseHandler.onMove(window, Double.parseDouble(word[1]) * scale, Double.parseDouble(word[2]) * scale, 0, 0);
                    mc.mouseHandler.onButton(window, button, 1);
                    mc.mouseHandler.onButton(window, button, 0);
                }
                case "drag" -> drag(window, scale, Double.parseDouble(word[1]), Double.parseDouble(word[2]),
                        Double.parseDouble(word[3]), Double.parseDouble(word[4]));
                case "scroll" -> {
                    mc.mouseHandler.onMove(window, Double.parseDouble(word[1]) * scale, Double.parseDouble(word[2]) * scale, 0, 0);
                    mc.mouseHandler.onScroll(window, 0, Double.parseDouble(word[3]));
                }
                case "type" -> mc.keyboardHandler.textInput(window, rest);
                case "paste" -> {
                    mc.keyboardHandler.setClipboard(rest);
                    KeyEvent paste = new KeyEvent(25, 'v', 0x0040);
                    mc.keyboardHandler.keyPress(window, KeyboardHandler.PRESS, paste);
                    mc.keyboardHandler.keyPress(window, KeyboardHandler.RELEASE, paste);
                }
                case "attack" -> attack();
                case "modmenu" -> {
                    for (ModMenuApi api : modMenu) mc.setScreen(api.getModConfigScreenFactory().create(mc.screen));
                }
                case "shot" -> Screenshot.grab(mc.gameDirectory, word[1], mc.gameRenderer.mainRenderTarget(), 1,
                        message -> System.out.println(message.getString()));
                case "world" -> {
                    if (lastSubmits == null) System.out.println("no frame");
                    else lastSubmits.print(System.out);
                }
                case "quit" -> mc.stop();
                default -> System.out.println("unknown command: " + line);
            }
        } catch (RuntimeException e) {
            System.out.println("bad command: " + line + " (" + e + ")");
        }
        showScreen();
    }

    /** Prints the screen shown when it changed since the last command. */
    private void showScreen() {
        String name = mc.screen == null ? "none" : mc.screen.getClass().getSimpleName();
        if (!name.equals(shownScreen)) System.out.println("screen: " + name);
        shownScreen = name;
    }

    /** A key by SDL scancode number, letter, digit or name. */
    private static KeyEvent key(String name) {
        String key = name.toLowerCase(Locale.ROOT);
        if (key.matches("\\d{2,}")) return new KeyEvent(Integer.parseInt(key), 0, 0);
        if (key.matches("[a-z]")) return new KeyEvent(4 + key.charAt(0) - 'a', key.charAt(0), 0);
        if (key.matches("[0-9]")) return new KeyEvent(key.equals("0") ? 39 : 29 + key.charAt(0) - '0', key.charAt(0), 0);
        for (int i = 0; i < KEY_NAMES.length; i++) {
            if (KEY_NAMES[i].equals(key)) return new KeyEvent(40 + i, "\r\u001b\b\t ".charAt(i), 0);
        }
        throw new IllegalArgumentException("unknown key " + name);
    }

    private void drag(long window, double scale, double x1, double y1, double x2, double y2) {
        MouseButtonInfo left = new MouseButtonInfo(1, 0);
        mc.mouseHandler.onMove(window, x1 * scale, y1 * scale, 0, 0);
        mc.mouseHandler.onButton(window, left, 1);
        int steps = 8;
        for (int i = 1; i <= steps; i++) {
            double dx = (x2 - x1) / steps * scale;
            double dy = (y2 - y1) / steps * scale;
            mc.mouseHandler.onMove(window, (x1 + (x2 - x1) * i / steps) * scale, (y1 + (y2 - y1) * i / steps) * scale, dx, dy);
            render(); // a hand's drag spans frames
        }
        mc.mouseHandler.onButton(window, left, 0);
    }

    /** The player hits the nearest other player, as the game's attack does. */
    private void attack() {
        // The target is the nearest other player by distance, not the entity under the crosshair
        // that the game's attack uses.
        Player target = null;
        for (Player p : mc.level.players()) {
            if (p != mc.player && (target == null || p.distanceToSqr(mc.player.position()) < target.distanceToSqr(mc.player.position()))) target = p;
        }
        if (target == null) {
            System.out.println("nobody to attack");
            return;
        }
        AttackEntityCallback.fire(mc.player, mc.level, InteractionHand.MAIN_HAND, target, new EntityHitResult(target));
        mc.player.resetAttackStrengthTicker();
        System.out.println("attacked " + target.getName());
    }
}
