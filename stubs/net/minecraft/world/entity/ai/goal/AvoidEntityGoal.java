// Stand-in for Minecraft's AvoidEntityGoal: run away from the nearest entity of a type, faster when it is close.
package net.minecraft.world.entity.ai.goal;
import java.util.EnumSet;
import java.util.function.Predicate;
import net.minecraft.world.entity.EntitySelector;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;
public class AvoidEntityGoal<T extends LivingEntity> extends Goal {
    protected final PathfinderMob f_25015_;
    private final double walk, sprint;
    protected T f_25016_;
    protected final float f_25017_;
    protected Path f_25018_;
    protected final PathNavigation f_25019_;
    protected final Class<T> f_25020_;
    private final TargetingConditions conditions;
    public AvoidEntityGoal(PathfinderMob mob, Class<T> type, float dist, double walk, double sprint) { this(mob, type, e -> true, dist, walk, sprint, EntitySelector.f_20406_::test); }
    public AvoidEntityGoal(PathfinderMob mob, Class<T> type, float dist, double walk, double sprint, Predicate<LivingEntity> onAvoid) { this(mob, type, e -> true, dist, walk, sprint, onAvoid); }
    public AvoidEntityGoal(PathfinderMob mob, Class<T> type, Predicate<LivingEntity> avoid, float dist, double walk, double sprint, Predicate<LivingEntity> onAvoid) {
        f_25015_ = mob; f_25020_ = type; f_25017_ = dist; this.walk = walk; this.sprint = sprint; f_25019_ = mob.m_21573_();
        m_7021_(EnumSet.of(Flag.MOVE));
        conditions = TargetingConditions.m_148352_().m_26883_(dist).m_26888_(onAvoid.and(avoid));
    }
    @Override public boolean m_8036_() {
        f_25016_ = null; double bd = Double.MAX_VALUE;
        for (T e : f_25015_.m_9236_().m_6443_(f_25020_, f_25015_.m_20191_().m_82377_(f_25017_, 3.0, f_25017_), e -> true)) {
            // Distance is measured from the mob's feet here; Minecraft picks the nearest entity by
            // distance from the mob's eye position.
            double d = f_25015_.m_20280_(e);
            if (d < bd && conditions.m_26885_(f_25015_, e)) { bd = d; f_25016_ = e; }
        }
        if (f_25016_ == null) return false;
        Vec3 v = DefaultRandomPos.m_148407_(f_25015_, 16, 7, f_25016_.m_20182_());
        if (v == null || f_25016_.m_20275_(v.f_82479_, v.f_82480_, v.f_82481_) < f_25016_.m_20280_(f_25015_)) return false;
        f_25018_ = f_25019_.m_26524_(v.f_82479_, v.f_82480_, v.f_82481_, 0);
        return f_25018_ != null;
    }
    @Override public boolean m_8045_() { return !f_25019_.m_26571_(); }
    @Override public void m_8056_() { f_25019_.m_26536_(f_25018_, walk); }
    @Override public void m_8041_() { f_25016_ = null; }
    @Override public void m_8037_() { f_25015_.m_21573_().m_26517_(f_25015_.m_20280_(f_25016_) < 49.0 ? sprint : walk); }
}
