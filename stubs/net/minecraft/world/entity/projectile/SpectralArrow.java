// Stand-in for Minecraft's SpectralArrow: an arrow that makes what it hits glow.
package net.minecraft.world.entity.projectile;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
public class SpectralArrow extends AbstractArrow {
    public SpectralArrow(EntityType<? extends SpectralArrow> type, Level level) { super(type, level); }
    public SpectralArrow(Level level, LivingEntity shooter) { super(EntityType.f_20478_, shooter, level); }
    /**
     * Glowing always lasts 200 ticks here; Minecraft takes the length from the arrow's saved
     * Duration field.
     */
    @Override protected void m_7761_(LivingEntity l) { l.m_147207_(new MobEffectInstance(MobEffects.f_19619_, 200, 0), m_19749_()); }
    @Override protected ItemStack m_7941_() { return new ItemStack(Items.f_42737_); }
}
