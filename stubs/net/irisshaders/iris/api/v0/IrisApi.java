// Stand-in for the Iris shaders mod's public API: answers only while the host names "iris" as loaded.
package net.irisshaders.iris.api.v0;

import net.fabricmc.loader.api.FabricLoader;
import net.irisshaders.iris.Iris;

public final class IrisApi {
    private static final IrisApi INSTANCE = new IrisApi();

    private IrisApi() {}

    /** The API; without the mod loaded there is none, as when Iris is not installed. */
    public static IrisApi getInstance() {
        if (!FabricLoader.getInstance().isModLoaded("iris")) {
            throw new IllegalStateException("Iris is not loaded");
        }
        return INSTANCE;
    }

    /** True while a shader pack is applied. */
    public boolean isShaderPackInUse() {
        return Iris.getCurrentPackName() != null;
    }
}
