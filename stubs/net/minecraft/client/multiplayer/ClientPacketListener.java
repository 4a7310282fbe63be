// Stand-in for the game's connection: holds the player list.
package net.minecraft.client.multiplayer;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.player.Player;

public class ClientPacketListener {
    private final Map<UUID, PlayerInfo> players = new ConcurrentHashMap<>();

    /** Host side: the player joins the player list. */
    public void addPlayer(Player player) {
        players.put(player.getUUID(), new PlayerInfo(player.getName()));
    }

    public PlayerInfo getPlayerInfo(UUID id) {
        return players.get(id);
    }
}
