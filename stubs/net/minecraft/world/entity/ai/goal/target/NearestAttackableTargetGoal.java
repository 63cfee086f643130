// Stand-in for Minecraft's NearestAttackableTargetGoal: now and then pick the nearest attackable entity of a type.
package net.minecraft.world.entity.ai.goal.target;
import java.util.EnumSet;
import java.util.List;
import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
public class NearestAttackableTargetGoal<T extends LivingEntity> extends TargetGoal {
    protected final Class<T> f_26048_;
    protected final int f_26049_;
    @Nullable protected LivingEntity f_26050_;
    protected TargetingConditions f_26051_;
    public NearestAttackableTargetGoal(Mob mob, Class<T> type, boolean mustSee) { this(mob, type, 10, mustSee, false, null); }
    public NearestAttackableTargetGoal(Mob mob, Class<T> type, boolean mustSee, Predicate<LivingEntity> p) { this(mob, type, 10, mustSee, false, p); }
    public NearestAttackableTargetGoal(Mob mob, Class<T> type, boolean mustSee, boolean mustReach) { this(mob, type, 10, mustSee, mustReach, null); }
    public NearestAttackableTargetGoal(Mob mob, Class<T> type, int interval, boolean mustSee, boolean mustReach, @Nullable Predicate<LivingEntity> p) {
        super(mob, mustSee, mustReach);
        f_26048_ = type; f_26049_ = m_183277_(interval);
        m_7021_(EnumSet.of(Flag.TARGET));
        f_26051_ = TargetingConditions.m_148352_().m_26883_(m_7623_()).m_26888_(p);
    }
    @Override public boolean m_8036_() {
        if (f_26049_ > 0 && f_26135_.m_217043_().m_188503_(f_26049_) != 0) return false;
        m_26073_();
        return f_26050_ != null;
    }
    protected AABB m_7255_(double d) { return f_26135_.m_20191_().m_82377_(d, 4.0, d); }
    protected void m_26073_() {
        List<? extends LivingEntity> list = Player.class.isAssignableFrom(f_26048_) ? f_26135_.m_9236_().m_6907_() : f_26135_.m_9236_().m_6443_(f_26048_, m_7255_(m_7623_()), e -> true);
        f_26050_ = null; double bd = Double.MAX_VALUE;
        for (LivingEntity e : list) {
            if (!f_26048_.isInstance(e) || !f_26051_.m_26885_(f_26135_, e)) continue;
            double d = e.m_20275_(f_26135_.m_20185_(), f_26135_.m_20188_(), f_26135_.m_20189_());
            if (d < bd) { bd = d; f_26050_ = e; }
        }
    }
    @Override public void m_8056_() { f_26135_.m_6710_(f_26050_); super.m_8056_(); }
}
