// Stand-in for Minecraft's TargetGoal: keeps a target while it stays attackable, in range and (if required) seen.
package net.minecraft.world.entity.ai.goal.target;
import javax.annotation.Nullable;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
public abstract class TargetGoal extends Goal {
    protected final Mob f_26135_;
    protected final boolean f_26136_;
    private final boolean mustReach;
    private int reachCache, reachCacheTime, unseen;
    @Nullable protected LivingEntity f_26137_;
    protected int f_26138_ = 60;
    public TargetGoal(Mob mob, boolean mustSee) { this(mob, mustSee, false); }
    public TargetGoal(Mob mob, boolean mustSee, boolean mustReach) { f_26135_ = mob; f_26136_ = mustSee; this.mustReach = mustReach; }
    @Override public boolean m_8045_() {
        LivingEntity t = f_26135_.m_5448_();
        if (t == null) t = f_26137_;
        if (t == null || !f_26135_.m_6779_(t) || f_26135_.m_7307_(t)) return false;
        double d = m_7623_();
        if (f_26135_.m_20280_(t) > d * d) return false;
        if (f_26136_) {
            if (f_26135_.m_21574_().m_148306_(t)) unseen = 0;
            else if (++unseen > m_183277_(f_26138_)) return false;
        }
        if (t instanceof Player p && (p.m_150110_().f_35934_ || p.m_5833_())) return false;
        f_26135_.m_6710_(t);
        return true;
    }
    protected double m_7623_() { return f_26135_.m_21133_(Attributes.f_22277_); }
    @Override public void m_8056_() { reachCache = 0; reachCacheTime = 0; unseen = 0; }
    @Override public void m_8041_() { f_26135_.m_6710_(null); f_26137_ = null; }
    protected boolean m_26150_(@Nullable LivingEntity t, TargetingConditions c) {
        if (t == null || !c.m_26885_(f_26135_, t) || !f_26135_.m_21444_(t.m_20183_())) return false;
        if (mustReach) {
            if (--reachCacheTime <= 0) reachCache = 0;
            if (reachCache == 0) reachCache = canReach(t) ? 1 : 2;
            return reachCache != 2;
        }
        return true;
    }
    private boolean canReach(LivingEntity t) {
        reachCacheTime = m_183277_(10 + f_26135_.m_217043_().m_188503_(5));
        Path p = f_26135_.m_21573_().m_6570_(t, 0);
        if (p == null) return false;
        Node n = p.m_77395_();
        if (n == null) return false;
        int dx = n.f_77271_ - t.m_146903_(), dz = n.f_77273_ - t.m_146907_();
        return dx * dx + dz * dz <= 2.25;
    }
}
