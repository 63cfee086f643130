// Stand-in for Minecraft's SmallFireball: burns the entity it hits, or lights the block face it hits.
package net.minecraft.world.entity.projectile;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
public class SmallFireball extends Fireball {
    public SmallFireball(EntityType<? extends SmallFireball> type, Level level) { super(type, level); }
    public SmallFireball(Level level, LivingEntity shooter, double dx, double dy, double dz) { super(EntityType.f_20527_, shooter, dx, dy, dz, level); }
    public SmallFireball(Level level, double x, double y, double z, double dx, double dy, double dz) { super(EntityType.f_20527_, x, y, z, dx, dy, dz, level); }
    @Override protected void m_5790_(EntityHitResult r) {
        super.m_5790_(r);
        if (m_9236_().f_46443_) return;
        Entity e = r.m_82443_();
        int fire = e.m_20094_();
        e.m_20254_(5);
        if (!e.m_6469_(m_269291_().m_269453_(this, m_19749_()), 5.0F)) e.m_7311_(fire);
    }
    @Override protected void m_8060_(BlockHitResult r) {
        super.m_8060_(r);
        if (m_9236_().f_46443_) return;
        // Lights fire even when a mob fired the projectile, while Minecraft first checks the mob
        // griefing rule.
        BlockPos p = r.m_82425_().m_121945_(r.m_82434_());
        if (m_9236_().m_46859_(p)) m_9236_().m_46597_(p, BaseFireBlock.m_49245_(m_9236_(), p));
    }
    @Override protected void m_6532_(HitResult r) { super.m_6532_(r); if (!m_9236_().f_46443_) m_146870_(); }
}
