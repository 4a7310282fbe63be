// Stand-in for Fabric Loader's FabricLoader: the host tells it the game directory and the other
// mods that count as loaded; this mod's own metadata comes from fabric.mod.json on the classpath.
package net.fabricmc.loader.api;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private Path gameDir = Path.of("run");
    private final Map<String, ModContainer> mods = new LinkedHashMap<>();
    private boolean scanned;

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    /** Host side: where the game runs. */
    public void setGameDir(Path dir) {
        gameDir = dir;
    }

    /** Host side: another mod that counts as loaded. */
    public synchronized void addMod(String id, String version) {
        mods.put(id, new ModContainer(id, version, null));
    }

    public Path getConfigDir() {
        return gameDir.resolve("config");
    }

    public boolean isModLoaded(String id) {
        return getModContainer(id).isPresent();
    }

    public synchronized Optional<ModContainer> getModContainer(String id) {
        scan();
        return Optional.ofNullable(mods.get(id));
    }

    /** Every fabric.mod.json on the classpath names a loaded mod. */
    public synchronized Iterable<ModContainer> getAllMods() {
        scan();
        return mods.values();
    }

    private void scan() {
        if (scanned) return;
        scanned = true;
        try {
            Enumeration<URL> found = FabricLoader.class.getClassLoader().getResources("fabric.mod.json");
            while (found.hasMoreElements()) {
                try (InputStream in = found.nextElement().openStream()) {
                    JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                    String id = json.get("id").getAsString();
                    String version = json.has("version") ? json.get("version").getAsString() : "0";
                    mods.putIfAbsent(id, new ModContainer(id, version, json));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
