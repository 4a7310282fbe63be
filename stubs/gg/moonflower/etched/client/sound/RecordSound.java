// Stand-in for the Etched mod's record sound: a record playing at a spot, titled with its artist and song.
package gg.moonflower.etched.client.sound;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.network.chat.Component;

public final class RecordSound implements SoundInstance {
    /** Etched's title line: "sound_source.etched.info" with the artist and the song. */
    private final Component title;
    private final double x;
    private final double y;
    private final double z;

    public RecordSound(String artist, String song, double x, double y, double z) {
        this.title = Component.translatable("sound_source.etched.info", artist, song);
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** Host side: starts the record, as a jukebox does: the sound plays and "Now playing" shows. */
    public void play(Minecraft mc) {
        mc.getSoundManager().play(this);
        mc.gui.setOverlayMessage(Component.translatable("record.nowPlaying", title), true);
    }

    @Override
    public double getX() {
        return x;
    }

    @Override
    public double getY() {
        return y;
    }

    @Override
    public double getZ() {
        return z;
    }
}
