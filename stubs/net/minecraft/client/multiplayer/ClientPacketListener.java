// Stand-in for Minecraft's ClientPacketListener: the client's end of the in-process connection; plays the sounds and shows the titles and boss bars the server sends.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBossEventPacket;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.util.RandomSource;

/**
 * No handler moves its packet onto the client's main thread first, as the game's handlers do, so
 * each runs on the caller's thread.
 */
public class ClientPacketListener implements ClientGamePacketListener {
    private final Minecraft minecraft;
    public ClientPacketListener(Minecraft mc) { minecraft = mc; }
    public void m_5582_(ClientboundSoundPacket p) {
        minecraft.m_91106_().m_120367_(new SimpleSoundInstance(p.m_263229_().m_203334_(), p.m_132136_(), p.m_132140_(), p.m_132141_(), RandomSource.m_216335_(p.seed()), p.m_132137_(), p.m_132138_(), p.m_132139_()));
    }
    public void m_142471_(ClientboundSetTitleTextPacket p) { minecraft.f_91065_.setTitle(p.m_178786_()); }
    public void m_142442_(ClientboundSetSubtitleTextPacket p) { minecraft.f_91065_.setSubtitle(p.m_178805_()); }
    public void m_142185_(ClientboundSetTitlesAnimationPacket p) { minecraft.f_91065_.setTimes(p.m_179415_(), p.m_179416_(), p.m_179417_()); }
    public void handleBossUpdate(ClientboundBossEventPacket p) { minecraft.f_91065_.bossOverlay().update(p); }
}
