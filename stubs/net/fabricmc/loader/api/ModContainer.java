// Stand-in for Fabric Loader's ModContainer: one loaded mod and its metadata.
package net.fabricmc.loader.api;

import com.google.gson.JsonObject;

import net.fabricmc.loader.api.metadata.ModMetadata;

public final class ModContainer {
    private final ModMetadata metadata;
    private final JsonObject json;

    ModContainer(String id, String version, JsonObject json) {
        this.metadata = new ModMetadata(new Version(version));
        this.json = json;
    }

    public ModMetadata getMetadata() {
        return metadata;
    }

    /** The parsed fabric.mod.json, or null for a mod the host only named. */
    public JsonObject json() {
        return json;
    }
}
