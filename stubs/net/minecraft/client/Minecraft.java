// Stand-in for the game client: holds the parts of the running game that the mod reads.
package net.minecraft.client;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.world.entity.Entity;

public class Minecraft {
    private static Minecraft instance;

    public Options options = new Options();

    public final net.minecraft.client.gui.Font font = new net.minecraft.client.gui.Font();
    private final net.minecraft.client.renderer.texture.TextureManager textureManager =
            new net.minecraft.client.renderer.texture.TextureManager();
    private final net.minecraft.client.sounds.SoundManager soundManager = new net.minecraft.client.sounds.SoundManager();
    private final TextInputManager textInputManager = new TextInputManager();

    public net.minecraft.client.renderer.texture.TextureManager getTextureManager() {
        return textureManager;
    }

    public net.minecraft.client.sounds.SoundManager getSoundManager() {
        return soundManager;
    }

    public TextInputManager textInputManager() {
        return textInputManager;
    }

    /** The camera and the main render target (the frame Screenshot.grab saves). */
    public final net.minecraft.client.renderer.GameRenderer gameRenderer =
            new net.minecraft.client.renderer.GameRenderer();

    private final User user = new User("Player", java.util.UUID.nameUUIDFromBytes("OfflinePlayer:Player".getBytes()), "0");

    private final net.minecraft.server.Services services =
            new net.minecraft.server.Services(new com.mojang.authlib.minecraft.MinecraftSessionService());

    /** The screen shown, or null while playing. */
    public Screen screen;
    public LocalPlayer player;
    public ClientLevel level;
    /** Where the game runs: config, screenshots. The host sets it. */
    public File gameDirectory = new File("run");
    public final KeyboardHandler keyboardHandler = new KeyboardHandler(this);
    public final MouseHandler mouseHandler = new MouseHandler(this);
    public final Gui gui = new Gui();
    private Window window = new Window(0, 854, 480, 1);
    private final DeltaTracker deltaTracker = new DeltaTracker();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private IntegratedServer singleplayerServer;
    private ClientPacketListener connection;
    private Entity cameraEntity;
    private volatile boolean running = true;
    private int fps;

    /** Shows a screen (null: back to the game): the old one is told it is removed, the new one is set up at the GUI size. */
    public void setScreen(Screen screen) {
        if (this.screen != null) this.screen.removed();
        if (screen == null && level == null) screen = new TitleScreen();
        this.screen = screen;
        if (screen != null) screen.init(window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    public Window getWindow() {
        return window;
    }

    /** Host side: the window the game draws in. */
    public void setWindow(Window window) {
        this.window = window;
    }

    public DeltaTracker getDeltaTracker() {
        return deltaTracker;
    }

    public IntegratedServer getSingleplayerServer() {
        return singleplayerServer;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    /** Host side: joins a singleplayer world through its server and connection. */
    public void joinWorld(IntegratedServer server, ClientPacketListener connection, ClientLevel level, LocalPlayer player) {
        this.singleplayerServer = server;
        this.connection = connection;
        this.level = level;
        this.player = player;
        this.cameraEntity = player;
    }

    public Entity getCameraEntity() {
        return cameraEntity;
    }

    public void setCameraEntity(Entity entity) {
        cameraEntity = entity;
    }

    public int getFps() {
        return fps;
    }

    /** Host side: frames drawn in the last second. */
    public void setFps(int fps) {
        this.fps = fps;
    }

    /** Runs a task on the client thread (at the next tick). */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Host side: runs the tasks queued for the client thread. */
    public void runTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
    }

    /** Asks the game to quit. */
    public void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    public Minecraft() {
        instance = this;
    }

    /** The signed-in user. */
    public User getUser() {
        return user;
    }

    public net.minecraft.server.Services services() {
        return services;
    }

    /** The running client, or null before the host created one. */
    public static Minecraft getInstance() {
        return instance;
    }
}
