// Stand-in for Minecraft's AbstractSkeleton: a sun-burning undead that fights up close (no bow AI in the stand-in) and can shoot arrows when asked.
package net.minecraft.world.entity.monster;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.*;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
public abstract class AbstractSkeleton extends Monster implements RangedAttackMob {
    protected AbstractSkeleton(EntityType<? extends AbstractSkeleton> type, Level level) { super(type, level); }
    @Override protected void m_8099_() {
        // Always melee here; Minecraft swaps in a bow goal when a bow is held and also adds
        // sun-avoiding and wolf-avoiding goals.
        f_21345_.m_25352_(4, new MeleeAttackGoal(this, 1.2, false));
        f_21345_.m_25352_(5, new WaterAvoidingRandomStrollGoal(this, 1.0));
        f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 8.0F));
        f_21345_.m_25352_(6, new RandomLookAroundGoal(this));
        f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
        f_21346_.m_25352_(3, new NearestAttackableTargetGoal<>(this, IronGolem.class, true));
    }
    public static AttributeSupplier.Builder m_32166_() { return Monster.m_33035_().m_22268_(Attributes.f_22279_, 0.25); }
    @Override public MobType m_6336_() { return MobType.f_21641_; }
    /**
     * Unlike Minecraft, a worn helmet takes no sun damage here.
     */
    @Override public void m_8107_() { if (m_6084_() && m_21527_() && m_6844_(net.minecraft.world.entity.EquipmentSlot.HEAD).m_41619_()) m_20254_(8); super.m_8107_(); }
    @Override public void m_6504_(LivingEntity target, float power) {
        AbstractArrow arrow = ProjectileUtil.m_37300_(this, new ItemStack(Items.f_42412_), power);
        double dx = target.m_20185_() - m_20185_(), dy = target.m_20227_(0.3333) - arrow.m_20186_(), dz = target.m_20189_() - m_20189_();
        arrow.m_6686_(dx, dy + Math.sqrt(dx * dx + dz * dz) * 0.2, dz, 1.6F, 14 - m_9236_().m_46791_().m_19028_() * 4);
        m_9236_().m_7967_(arrow);
    }
}
