// Stand-in for Minecraft's AbstractMinecart: a cart entity that falls and can be ridden; no rail physics in the stand-in.
package net.minecraft.world.entity.vehicle;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Level;
public abstract class AbstractMinecart extends Entity {
    protected AbstractMinecart(EntityType<?> type, Level level) { super(type, level); }
    protected AbstractMinecart(EntityType<?> type, Level level, double x, double y, double z) { this(type, level); m_6034_(x, y, z); f_19854_ = x; f_19855_ = y; f_19856_ = z; }
    @Override protected void m_8097_() {}
    @Override public boolean m_6087_() { return !m_213877_(); }
    @Override public void m_8119_() {
        super.m_8119_();
        if (!m_20068_()) m_20256_(m_20184_().m_82520_(0.0, -0.04, 0.0));
        m_6478_(MoverType.SELF, m_20184_());
        m_20256_(m_20184_().m_82490_(m_20096_() ? 0.5 : 0.98));
    }
    @Override protected void m_7378_(CompoundTag t) {}
    @Override protected void m_7380_(CompoundTag t) {}
}
