// Stand-in for Minecraft's AbstractSoundInstance: the plain fields of a sound instance.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public abstract class AbstractSoundInstance implements SoundInstance {
    protected final SoundSource f_119571_;
    protected final ResourceLocation f_119572_;
    protected float f_119573_ = 1F, f_119574_ = 1F;
    protected double f_119575_, f_119576_, f_119577_;
    protected boolean f_119578_, f_119582_;
    protected int f_119579_;
    protected Attenuation f_119580_ = Attenuation.LINEAR;
    protected RandomSource f_235074_;
    protected AbstractSoundInstance(SoundEvent sound, SoundSource source, RandomSource random) { this(sound.m_11660_(), source, random); }
    protected AbstractSoundInstance(ResourceLocation location, SoundSource source, RandomSource random) { f_119572_ = location; f_119571_ = source; f_235074_ = random; }
    public ResourceLocation m_7904_() { return f_119572_; }
    public SoundSource m_8070_() { return f_119571_; }
    public boolean m_7775_() { return f_119578_; }
    public boolean m_7784_() { return f_119582_; }
    public int m_7766_() { return f_119579_; }
    /**
     * Returns the stored value as is; Minecraft's, like its pitch getter below, multiplies it by a
     * value sampled from the resolved sound, which this stub never resolves.
     */
    public float m_7769_() { return f_119573_; }
    public float m_7783_() { return f_119574_; }
    public double m_7772_() { return f_119575_; }
    public double m_7780_() { return f_119576_; }
    public double m_7778_() { return f_119577_; }
    public Attenuation m_7438_() { return f_119580_; }
    public String toString() { return "SoundInstance[" + f_119572_ + "]"; }
}
