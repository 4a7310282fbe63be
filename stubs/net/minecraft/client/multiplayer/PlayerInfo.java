// Stand-in for the game's player list entry.
package net.minecraft.client.multiplayer;

public record PlayerInfo(String name) {
}
