// Stand-in for the game's simple sound: an event at a volume and pitch, here at no position.
package net.minecraft.client.resources.sounds;

import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;

/**
 * Unlike the game's class, which extends AbstractSoundInstance and also keeps a position,
 * attenuation and relative flag, this stub keeps only the event, volume and pitch.
 */
public class SimpleSoundInstance implements SoundInstance {
    private final SoundEvent sound;
    private final float volume;
    private final float pitch;

    private SimpleSoundInstance(SoundEvent sound, float volume, float pitch) {
        this.sound = sound;
        this.volume = volume;
        this.pitch = pitch;
    }

    public static SimpleSoundInstance forUI(Holder<SoundEvent> sound, float pitch) {
        return forUI(sound.value(), pitch, 0.25F);
    }

    public static SimpleSoundInstance forUI(SoundEvent sound, float pitch, float volume) {
        return new SimpleSoundInstance(sound, volume, pitch);
    }

    @Override
    public double getX() {
        return 0;
    }

    @Override
    public double getY() {
        return 0;
    }

    @Override
    public double getZ() {
        return 0;
    }
}
