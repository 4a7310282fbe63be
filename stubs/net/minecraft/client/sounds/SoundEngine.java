// Stand-in for the game's sound engine: no audio, it keeps the sounds played, the oldest dropped past 100.
package net.minecraft.client.sounds;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundEngine {
    /** Each playing sound and when it started; past 100 the oldest goes. */
    private final Map<SoundInstance, Long> instanceToChannel = new LinkedHashMap<>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<SoundInstance, Long> eldest) {
            return size() > 100;
        }
    };

    public synchronized void play(SoundInstance sound) {
        instanceToChannel.put(sound, System.currentTimeMillis());
    }
}
