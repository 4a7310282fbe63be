// Stand-in for the game's camera, the object the game renderer holds (Do a Barrel Roll reads its roll from it).
package net.minecraft.client;

import net.fabricmc.loader.api.FabricLoader;
import nl.enjarai.doabarrelroll.CameraRoll;

public class Camera {
    /** Stands in for the member Do a Barrel Roll adds to the camera: its roll, while that mod is loaded. */
    public float doABarrelRoll$getRoll() {
        if (!FabricLoader.getInstance().isModLoaded("do_a_barrel_roll")) {
            throw new UnsupportedOperationException("Do a Barrel Roll is not loaded");
        }
        return CameraRoll.get();
    }
}
