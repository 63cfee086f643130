// Stand-in for Minecraft's SoundManager: plays sound instances through the recording sound engine.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    private final SoundEngine soundEngine = new SoundEngine();
    public SoundEngine engine() { return soundEngine; }
    public void m_120367_(SoundInstance sound) { soundEngine.m_120312_(sound); }
    public void m_120389_(boolean paused) { soundEngine.m_120302_(paused); }
}
