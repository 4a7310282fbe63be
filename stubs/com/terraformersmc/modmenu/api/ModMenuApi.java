// Stand-in for Mod Menu's entrypoint interface: a mod hands Mod Menu its config screen factory.
package com.terraformersmc.modmenu.api;

public interface ModMenuApi {
    default ConfigScreenFactory<?> getModConfigScreenFactory() {
        return parent -> null;
    }
}
