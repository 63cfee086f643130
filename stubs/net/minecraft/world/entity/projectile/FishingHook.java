// Stand-in for Minecraft's FishingHook: a bobber cast from a player that falls and floats; no fishing loot in the stand-in.
package net.minecraft.world.entity.projectile;
import javax.annotation.Nullable;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
public class FishingHook extends Projectile {
    public FishingHook(EntityType<? extends FishingHook> type, Level level) { super(type, level); }
    public FishingHook(Player p, Level level, int luck, int lure) {
        this(EntityType.f_20533_, level);
        m_5602_(p);
        float yr = p.m_146908_(), xr = p.m_146909_(), r = (float) (Math.PI / 180.0);
        m_7678_(p.m_20185_() - Math.sin(yr * r) * 0.3, p.m_20188_(), p.m_20189_() + Math.cos(yr * r) * 0.3, yr, xr);
        m_20256_(new Vec3(-Math.sin(yr * r) * Math.cos(xr * r), -Math.sin(xr * r), Math.cos(yr * r) * Math.cos(xr * r)).m_82490_(0.6));
    }
    @Nullable public Player m_37168_() { return m_19749_() instanceof Player p ? p : null; }
    @Override protected void m_8097_() {}
    @Override public void m_8119_() {
        super.m_8119_();
        // Only a missing owner removes the hook here; Minecraft also removes it when the player
        // stops holding a rod or moves over 32 blocks away.
        if (m_37168_() == null && !m_9236_().f_46443_) { m_146870_(); return; }
        Vec3 v = m_20184_();
        if (m_20069_()) m_20256_(new Vec3(v.f_82479_ * 0.9, 0.01, v.f_82481_ * 0.9));
        else if (!m_20096_()) m_20256_(v.m_82520_(0.0, -0.03, 0.0).m_82490_(0.92));
        else m_20256_(Vec3.f_82478_);
        m_6478_(net.minecraft.world.entity.MoverType.SELF, m_20184_());
    }
}
