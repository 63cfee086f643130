// Stand-in for Forge's PlaySoundEvent: lets mods replace or drop a sound about to play.
package net.minecraftforge.client.event.sound;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundEngine;
import net.minecraftforge.eventbus.api.Event;

public class PlaySoundEvent extends Event {
    private final SoundInstance original;
    private SoundInstance sound;
    public PlaySoundEvent(SoundEngine engine, SoundInstance sound) { original = sound; this.sound = sound; }
    public String getName() { return original.m_7904_().m_135815_(); }
    public SoundInstance getSound() { return sound; }
    public void setSound(SoundInstance sound) { this.sound = sound; }
}
