// Stand-in for the game's playing sound: where it plays from.
package net.minecraft.client.resources.sounds;

public interface SoundInstance {
    double getX();

    double getY();

    double getZ();
}
