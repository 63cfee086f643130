// Stand-in for Minecraft's ThrownExperienceBottle: a bottle o' enchanting (the stand-in drops no experience) that breaks on impact.
package net.minecraft.world.entity.projectile;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
/**
 * Keeps gravity 0.03; the real bottle uses 0.07.
 */
public class ThrownExperienceBottle extends ThrowableItemProjectile {
    public ThrownExperienceBottle(EntityType<? extends ThrownExperienceBottle> type, Level level) { super(type, level); }
    public ThrownExperienceBottle(Level level, LivingEntity shooter) { super(EntityType.f_20485_, shooter, level); }
    @Override protected Item m_7881_() { return Items.f_42612_; }
    @Override protected void m_6532_(HitResult r) { super.m_6532_(r); if (!m_9236_().f_46443_) m_146870_(); }
}
