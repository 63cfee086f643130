// Stand-in for Minecraft's CrossbowAttackMob: a mob that charges and fires a crossbow.
package net.minecraft.world.entity.monster;
import javax.annotation.Nullable;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
public interface CrossbowAttackMob extends RangedAttackMob {
    void m_6136_(boolean charging);
    void m_5811_(LivingEntity target, ItemStack crossbow, Projectile projectile, float angle);
    void m_5847_();
    @Nullable LivingEntity m_5448_();
    default void m_32336_(LivingEntity shooter, float velocity) {
        InteractionHand hand = shooter.m_21205_().m_41720_() instanceof CrossbowItem ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
        ItemStack s = shooter.m_21120_(hand);
        if (s.m_41720_() instanceof CrossbowItem) CrossbowItem.m_40887_(shooter.m_9236_(), shooter, hand, s, velocity, 14 - shooter.m_9236_().m_46791_().m_19028_() * 4);
        m_5847_();
    }
    default void m_32322_(LivingEntity shooter, LivingEntity target, Projectile p, float angle, float velocity) {
        double dx = target.m_20185_() - shooter.m_20185_(), dz = target.m_20189_() - shooter.m_20189_(), d = Math.sqrt(dx * dx + dz * dz);
        double dy = target.m_20227_(0.3333333333333333) - p.m_20186_() + d * 0.2;
        // This turns the aim only about the vertical axis; Minecraft rotates it by the angle about
        // an axis derived from the aim vector.
        double a = Math.toRadians(angle), rx = dx * Math.cos(a) - dz * Math.sin(a), rz = dx * Math.sin(a) + dz * Math.cos(a);
        p.m_6686_(rx, dy, rz, velocity, 14 - shooter.m_9236_().m_46791_().m_19028_() * 4);
    }
}
