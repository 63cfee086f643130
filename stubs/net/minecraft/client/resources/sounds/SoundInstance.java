// Stand-in for Minecraft's SoundInstance: a sound to play, by id, with its source, volume, pitch and place.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public interface SoundInstance {
    ResourceLocation m_7904_();
    SoundSource m_8070_();
    boolean m_7775_();
    boolean m_7784_();
    int m_7766_();
    float m_7769_();
    float m_7783_();
    double m_7772_();
    double m_7780_();
    double m_7778_();
    Attenuation m_7438_();
    static RandomSource m_235150_() { return RandomSource.m_216327_(); }
    enum Attenuation { NONE, LINEAR }
}
