// Stand-in for the game's client player: its chat lines are printed.
package net.minecraft.client.player;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import nl.enjarai.doabarrelroll.CameraRoll;

public class LocalPlayer extends Player {
    public LocalPlayer(Level level, String name) {
        super(level, name);
    }

    @Override
    public void sendSystemMessage(Component message) {
        System.out.println("[CHAT] " + message.getString());
    }

    /** Stands in for the member Do a Barrel Roll adds to the player: sets its roll, while that mod is loaded. */
    public void doABarrelRoll$setRoll(float degrees) {
        if (!FabricLoader.getInstance().isModLoaded("do_a_barrel_roll")) {
            throw new UnsupportedOperationException("Do a Barrel Roll is not loaded");
        }
        CameraRoll.set(degrees);
    }
}
