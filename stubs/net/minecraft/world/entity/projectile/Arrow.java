// Stand-in for Minecraft's Arrow: an arrow that may carry potion effects to what it hits.
package net.minecraft.world.entity.projectile;
import java.util.HashSet;
import java.util.Set;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionUtils;
import net.minecraft.world.level.Level;
public class Arrow extends AbstractArrow {
    private final Set<MobEffectInstance> f_36855_ = new HashSet<>();
    public Arrow(EntityType<? extends Arrow> type, Level level) { super(type, level); }
    public Arrow(Level level, double x, double y, double z) { super(EntityType.f_20548_, x, y, z, level); }
    public Arrow(Level level, LivingEntity shooter) { super(EntityType.f_20548_, shooter, level); }
    public void m_36878_(ItemStack s) { f_36855_.clear(); if (s.m_150930_(Items.f_42738_)) f_36855_.addAll(PotionUtils.m_43547_(s)); }
    public void m_36870_(MobEffectInstance e) { f_36855_.add(e); }
    /**
     * Applies every effect at full duration, while Minecraft cuts the tipping potion's own effects
     * to an eighth.
     */
    @Override protected void m_7761_(LivingEntity l) { for (MobEffectInstance e : f_36855_) l.m_147207_(new MobEffectInstance(e), m_19749_()); }
    @Override protected ItemStack m_7941_() { return new ItemStack(f_36855_.isEmpty() ? Items.f_42412_ : Items.f_42738_); }
}
