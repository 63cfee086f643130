// Stand-in for Minecraft's AbstractClientPlayer: a player on the client; its field-of-view modifier goes through Forge's event.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.client.event.ComputeFovModifierEvent;
import net.minecraftforge.common.MinecraftForge;

public abstract class AbstractClientPlayer extends Player {
    public final ClientLevel f_108545_;
    public AbstractClientPlayer(ClientLevel level, GameProfile profile) { super(level, BlockPos.f_121853_, 0F, profile); f_108545_ = level; }
    public float m_108565_() {
        float f = m_150110_().f_35935_ ? 1.1F : 1F;
        float walk = m_150110_().m_35947_();
        f *= ((float) m_21133_(Attributes.f_22279_) / walk + 1F) / 2F;
        if (walk == 0F || Float.isNaN(f) || Float.isInfinite(f)) f = 1F;
        // Bow draw and scoping are skipped; the game narrows the modifier for a drawn bow and
        // gives 0.1 when scoping in first person.
        ComputeFovModifierEvent e = new ComputeFovModifierEvent(this, f);
        MinecraftForge.EVENT_BUS.post(e);
        return Mth.m_14179_(Minecraft.m_91087_().f_91066_.m_231924_().m_231551_().floatValue(), 1F, e.getNewFovModifier());
    }
}
