// Stand-in for Minecraft's SimpleSoundInstance: a one-shot (or looping) sound with fixed settings.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public class SimpleSoundInstance extends AbstractSoundInstance {
    public SimpleSoundInstance(SoundEvent sound, SoundSource source, float volume, float pitch, RandomSource random, double x, double y, double z) {
        this(sound.m_11660_(), source, volume, pitch, random, false, 0, Attenuation.LINEAR, x, y, z, false);
    }
    public SimpleSoundInstance(ResourceLocation location, SoundSource source, float volume, float pitch, RandomSource random, boolean looping, int delay,
                               Attenuation attenuation, double x, double y, double z, boolean relative) {
        super(location, source, random);
        f_119573_ = volume; f_119574_ = pitch; f_119578_ = looping; f_119579_ = delay; f_119580_ = attenuation;
        f_119575_ = x; f_119576_ = y; f_119577_ = z; f_119582_ = relative;
    }
    public static SimpleSoundInstance m_119752_(SoundEvent sound, float pitch) {
        return new SimpleSoundInstance(sound.m_11660_(), SoundSource.MASTER, 0.25F, pitch, SoundInstance.m_235150_(), false, 0, Attenuation.NONE, 0D, 0D, 0D, true);
    }
}
