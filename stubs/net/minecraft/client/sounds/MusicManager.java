// Stand-in for Minecraft's MusicManager: the stand-in plays no background music of its own, so there is nothing to stop.
package net.minecraft.client.sounds;

public class MusicManager {
    public void m_120186_() {}
}
