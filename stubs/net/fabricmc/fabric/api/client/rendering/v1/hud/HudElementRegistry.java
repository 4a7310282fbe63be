// Stand-in for Fabric API's HUD element registry: keeps the elements in drawing order.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public final class HudElementRegistry {
    private static final Map<Identifier, HudElement> ELEMENTS = new LinkedHashMap<>();

    private HudElementRegistry() {}

    public static synchronized void addLast(Identifier id, HudElement element) {
        ELEMENTS.remove(id);
        ELEMENTS.put(id, element);
    }

    /** Host side: the elements in drawing order, first drawn first. */
    public static synchronized Map<Identifier, HudElement> elements() {
        return new LinkedHashMap<>(ELEMENTS);
    }
}
