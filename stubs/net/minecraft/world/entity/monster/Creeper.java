// Stand-in for Minecraft's Creeper: walks up to its target, swells for 30 ticks and explodes.
package net.minecraft.world.entity.monster;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.*;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
public class Creeper extends Monster {
    private int f_32270_, swell, dir = -1;
    private final int f_32272_ = 30;
    private final int f_32273_ = 3;
    public Creeper(EntityType<? extends Creeper> type, Level level) { super(type, level); }
    @Override protected void m_8099_() {
        f_21345_.m_25352_(1, new FloatGoal(this));
        f_21345_.m_25352_(4, new MeleeAttackGoal(this, 1.0, false));
        f_21345_.m_25352_(5, new WaterAvoidingRandomStrollGoal(this, 0.8));
        f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 8.0F));
        f_21345_.m_25352_(6, new RandomLookAroundGoal(this));
        f_21346_.m_25352_(1, new NearestAttackableTargetGoal<>(this, Player.class, true));
        f_21346_.m_25352_(2, new HurtByTargetGoal(this));
    }
    @Override public boolean m_7327_(net.minecraft.world.entity.Entity e) { return true; }
    @Override public void m_8119_() {
        if (m_6084_() && !m_9236_().f_46443_) {
            LivingEntity t = m_5448_();
            // Unlike Minecraft's swell goal, which stops swelling only past 7 blocks or without
            // line of sight, swelling here reverses once the target is 3 blocks or more away.
            dir = t != null && m_20280_(t) < 9.0 ? 1 : -1;
            swell = Math.max(0, swell + dir);
            // Minecraft doubles this radius for a charged creeper; this stub has no charged state.
            if (swell >= f_32272_) { swell = f_32272_; m_9236_().m_254849_(this, m_20185_(), m_20186_(), m_20189_(), f_32273_, Level.ExplosionInteraction.MOB); m_146870_(); return; }
        }
        super.m_8119_();
    }
    public int m_32310_() { return dir; }
    public static AttributeSupplier.Builder m_32318_() { return Monster.m_33035_().m_22268_(Attributes.f_22279_, 0.25); }
}
