// Stand-in for Minecraft's SnowGolem: throws snowballs at monsters.
package net.minecraft.world.entity.animal;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.*;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Snowball;
import net.minecraft.world.level.Level;
public class SnowGolem extends AbstractGolem implements RangedAttackMob {
    private int cooldown;
    public SnowGolem(EntityType<? extends SnowGolem> type, Level level) { super(type, level); }
    /**
     * Minecraft fires through a ranged-attack goal; none is added here, and shots come from the
     * server AI step below.
     */
    @Override protected void m_8099_() {
        f_21345_.m_25352_(2, new WaterAvoidingRandomStrollGoal(this, 1.0, 1.0E-5F));
        f_21345_.m_25352_(3, new LookAtPlayerGoal(this, Player.class, 6.0F));
        f_21345_.m_25352_(4, new RandomLookAroundGoal(this));
        f_21346_.m_25352_(1, new NearestAttackableTargetGoal<>(this, Mob.class, 10, true, false, e -> e instanceof Enemy));
    }
    public static AttributeSupplier.Builder m_29934_() { return Mob.m_21552_().m_22268_(Attributes.f_22276_, 4.0).m_22268_(Attributes.f_22279_, 0.2); }
    @Override protected void m_8024_() {
        super.m_8024_();
        LivingEntity t = m_5448_();
        // A squared distance under 100 means within 10 blocks; a shot resets the cooldown to 20
        // ticks.
        if (t != null && --cooldown <= 0 && m_20280_(t) < 100.0 && m_21574_().m_148306_(t)) { cooldown = 20; m_6504_(t, 1.0F); }
    }
    /**
     * Unlike Minecraft, no throw sound is played here.
     */
    @Override public void m_6504_(LivingEntity target, float power) {
        Snowball ball = new Snowball(m_9236_(), this);
        double dy = target.m_20188_() - 1.1F, dx = target.m_20185_() - m_20185_(), dz = target.m_20189_() - m_20189_();
        ball.m_6686_(dx, dy - ball.m_20186_() + Math.sqrt(dx * dx + dz * dz) * 0.2, dz, 1.6F, 12.0F);
        m_9236_().m_7967_(ball);
    }
}
