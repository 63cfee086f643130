// Stand-in for Minecraft's PrimedTnt: lit TNT that falls and explodes when its fuse runs out.
package net.minecraft.world.entity.item;
import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Level;
public class PrimedTnt extends Entity {
    private int fuse = 80;
    @Nullable private LivingEntity f_32072_;
    public PrimedTnt(EntityType<? extends PrimedTnt> type, Level level) { super(type, level); }
    /**
     * Unlike Minecraft, new TNT starts at rest here, with no random sideways push or upward hop.
     */
    public PrimedTnt(Level level, double x, double y, double z, @Nullable LivingEntity owner) { this(EntityType.f_20515_, level); m_6034_(x, y, z); f_32072_ = owner; f_19854_ = x; f_19855_ = y; f_19856_ = z; }
    @Override protected void m_8097_() {}
    @Nullable public LivingEntity m_19749_() { return f_32072_; }
    @Override public void m_8119_() {
        if (!m_20068_()) m_20256_(m_20184_().m_82520_(0.0, -0.04, 0.0));
        m_6478_(MoverType.SELF, m_20184_());
        // No ground friction or bounce follows, unlike Minecraft.
        m_20256_(m_20184_().m_82490_(0.98));
        if (--fuse <= 0) { m_146870_(); if (!m_9236_().f_46443_) m_9236_().m_254849_(this, m_20185_(), m_20227_(0.0625), m_20189_(), 4.0F, Level.ExplosionInteraction.TNT); }
    }
    @Override protected void m_7380_(CompoundTag t) { t.m_128376_("Fuse", (short) fuse); }
    @Override protected void m_7378_(CompoundTag t) { fuse = t.m_128448_("Fuse"); }
}
