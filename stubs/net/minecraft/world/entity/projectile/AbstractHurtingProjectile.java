// Stand-in for Minecraft's AbstractHurtingProjectile: flies straight with a steady push (fireballs), hitting what lies on its way.
package net.minecraft.world.entity.projectile;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
public abstract class AbstractHurtingProjectile extends Projectile {
    public double f_36813_, f_36814_, f_36815_;
    protected AbstractHurtingProjectile(EntityType<? extends AbstractHurtingProjectile> type, Level level) { super(type, level); }
    public AbstractHurtingProjectile(EntityType<? extends AbstractHurtingProjectile> type, double x, double y, double z, double dx, double dy, double dz, Level level) {
        this(type, level);
        m_7678_(x, y, z, m_146908_(), m_146909_());
        double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (d != 0.0) { f_36813_ = dx / d * 0.1; f_36814_ = dy / d * 0.1; f_36815_ = dz / d * 0.1; }
    }
    public AbstractHurtingProjectile(EntityType<? extends AbstractHurtingProjectile> type, LivingEntity shooter, double dx, double dy, double dz, Level level) {
        this(type, shooter.m_20185_(), shooter.m_20186_(), shooter.m_20189_(), dx, dy, dz, level);
        m_5602_(shooter); m_19915_(shooter.m_146908_(), shooter.m_146909_());
    }
    @Override protected void m_8097_() {}
    /**
     * Unlike Minecraft, the projectile keeps flying after its owner is removed and never sets
     * itself on fire.
     */
    @Override public void m_8119_() {
        super.m_8119_();
        if (m_213877_()) return;
        hit(ProjectileUtil.m_278158_(this, this::m_5603_));
        if (m_213877_()) return;
        Vec3 v = m_20184_();
        m_6034_(m_20185_() + v.f_82479_, m_20186_() + v.f_82480_, m_20189_() + v.f_82481_);
        ProjectileUtil.m_37284_(this, 0.2F);
        m_20256_(v.m_82520_(f_36813_, f_36814_, f_36815_).m_82490_(m_20069_() ? 0.8 : 0.95));
    }
}
