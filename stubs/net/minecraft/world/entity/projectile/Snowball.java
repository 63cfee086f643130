// Stand-in for Minecraft's Snowball: a thrown snowball that knocks (and hurts blazes a little) and breaks on impact.
package net.minecraft.world.entity.projectile;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
public class Snowball extends ThrowableItemProjectile {
    public Snowball(EntityType<? extends Snowball> type, Level level) { super(type, level); }
    public Snowball(Level level, LivingEntity shooter) { super(EntityType.f_20477_, shooter, level); }
    public Snowball(Level level, double x, double y, double z) { super(EntityType.f_20477_, x, y, z, level); }
    @Override protected Item m_7881_() { return Items.f_42452_; }
    /**
     * Every target takes 0 damage in this stub, unlike Minecraft, where a blaze takes 3.
     */
    @Override protected void m_5790_(EntityHitResult r) { super.m_5790_(r); r.m_82443_().m_6469_(m_269291_().m_269390_(this, m_19749_()), 0.0F); }
    @Override protected void m_6532_(HitResult r) { super.m_6532_(r); if (!m_9236_().f_46443_) { m_9236_().m_7605_(this, (byte) 3); m_146870_(); } }
}
