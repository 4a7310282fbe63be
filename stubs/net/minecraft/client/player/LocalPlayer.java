// Stand-in for the game's client player: its chat lines are printed.
package net.minecraft.client.player;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class LocalPlayer extends Player {
    public LocalPlayer(Level level, String name) {
        super(level, name);
    }

    @Override
    public void sendSystemMessage(Component message) {
        System.out.println("[CHAT] " + message.getString());
    }
}
