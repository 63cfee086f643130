// Stand-in for Minecraft's SoundEngine: no audio device; a played sound (after Forge's PlaySoundEvent) is recorded by id, and tickable ones are ticked until they stop.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.common.MinecraftForge;

public class SoundEngine {
    public final List<ResourceLocation> played = new ArrayList<>();
    private final List<TickableSoundInstance> playing = new ArrayList<>();
    public void m_120312_(SoundInstance sound) {
        PlaySoundEvent e = new PlaySoundEvent(this, sound);
        MinecraftForge.EVENT_BUS.post(e);
        SoundInstance s = e.getSound();
        if (s == null || s.m_7769_() <= 0F && !(s instanceof TickableSoundInstance)) return;
        played.add(s.m_7904_());
        if (s instanceof TickableSoundInstance t) playing.add(t);
    }
    public void m_120302_(boolean paused) {
        if (paused) return;
        for (TickableSoundInstance t : new ArrayList<>(playing)) {
            if (!t.m_7801_()) t.m_7788_();
            if (t.m_7801_()) playing.remove(t);
        }
    }
}
