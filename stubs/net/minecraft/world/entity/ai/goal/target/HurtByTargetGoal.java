// Stand-in for Minecraft's HurtByTargetGoal: turn on whoever last hurt the mob, optionally calling others of its kind.
package net.minecraft.world.entity.ai.goal.target;
import java.util.EnumSet;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.phys.AABB;
public class HurtByTargetGoal extends TargetGoal {
    private static final TargetingConditions HURT_BY = TargetingConditions.m_148352_().m_148355_().m_26893_();
    private boolean alertSame;
    private int timestamp;
    private final Class<?>[] ignoreDamage;
    private Class<?>[] ignoreAlert;
    public HurtByTargetGoal(PathfinderMob mob, Class<?>... ignore) { super(mob, true); ignoreDamage = ignore; m_7021_(EnumSet.of(Flag.TARGET)); }
    @Override public boolean m_8036_() {
        int ts = f_26135_.m_21213_();
        LivingEntity by = f_26135_.m_21188_();
        if (ts == timestamp || by == null) return false;
        // Minecraft also refuses a player attacker while the universalAnger game rule is on; this
        // stub does not.
        for (Class<?> c : ignoreDamage) if (c.isAssignableFrom(by.getClass())) return false;
        return m_26150_(by, HURT_BY);
    }
    public HurtByTargetGoal m_26044_(Class<?>... ignore) { alertSame = true; ignoreAlert = ignore; return this; }
    @Override public void m_8056_() {
        f_26135_.m_6710_(f_26135_.m_21188_());
        f_26137_ = f_26135_.m_5448_();
        timestamp = f_26135_.m_21213_();
        f_26138_ = 300;
        if (alertSame) m_26047_();
        super.m_8056_();
    }
    protected void m_26047_() {
        double d = m_7623_();
        AABB box = new AABB(f_26135_.m_20185_(), f_26135_.m_20186_(), f_26135_.m_20189_(), f_26135_.m_20185_() + 1, f_26135_.m_20186_() + 1, f_26135_.m_20189_() + 1).m_82377_(d, 10.0, d);
        LivingEntity by = f_26135_.m_21188_();
        outer:
        for (Mob other : f_26135_.m_9236_().m_6443_(f_26135_.getClass(), box, e -> !e.m_5833_())) {
            // Minecraft also skips others with a different owner when the hurt mob is tamable;
            // this stub alerts them.
            if (other == f_26135_ || other.m_5448_() != null || by == null || other.m_7307_(by)) continue;
            if (ignoreAlert != null) for (Class<?> c : ignoreAlert) if (other.getClass() == c) continue outer;
            m_5766_(other, by);
        }
    }
    protected void m_5766_(Mob mob, LivingEntity target) { mob.m_6710_(target); }
}
