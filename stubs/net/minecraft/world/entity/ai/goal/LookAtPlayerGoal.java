// Stand-in for Minecraft's LookAtPlayerGoal: now and then look at the nearest entity of a type within range.
package net.minecraft.world.entity.ai.goal;
import java.util.EnumSet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.entity.player.Player;
public class LookAtPlayerGoal extends Goal {
    protected final Mob f_25512_;
    protected Entity f_25513_;
    protected final float f_25514_, f_25516_;
    private int time;
    private final boolean horizontal;
    protected final Class<? extends LivingEntity> f_25517_;
    protected final TargetingConditions f_25518_;
    public LookAtPlayerGoal(Mob mob, Class<? extends LivingEntity> type, float dist) { this(mob, type, dist, 0.02F); }
    public LookAtPlayerGoal(Mob mob, Class<? extends LivingEntity> type, float dist, float chance) { this(mob, type, dist, chance, false); }
    public LookAtPlayerGoal(Mob mob, Class<? extends LivingEntity> type, float dist, float chance, boolean horizontal) {
        f_25512_ = mob; f_25517_ = type; f_25514_ = dist; f_25516_ = chance; this.horizontal = horizontal;
        m_7021_(EnumSet.of(Flag.LOOK));
        // Every looked-at type gets this vehicle filter in this stub; Minecraft adds a riding
        // filter only when the type is Player.
        f_25518_ = TargetingConditions.m_148353_().m_26883_(dist).m_26888_(e -> e.m_20202_() == null || e.m_20202_() != mob.m_20202_());
    }
    @Override public boolean m_8036_() {
        if (f_25512_.m_217043_().m_188501_() >= f_25516_) return false;
        if (f_25512_.m_5448_() != null) f_25513_ = f_25512_.m_5448_();
        LivingEntity best = null; double bd = Double.MAX_VALUE;
        java.util.List<? extends LivingEntity> list = f_25517_ == Player.class ? f_25512_.m_9236_().m_6907_() : f_25512_.m_9236_().m_6443_(f_25517_, f_25512_.m_20191_().m_82377_(f_25514_, 3.0, f_25514_), e -> true);
        for (Object o : list) {
            if (!(o instanceof LivingEntity e) || !f_25517_.isInstance(e) || !f_25518_.m_26885_(f_25512_, e)) continue;
            // Distance is measured from the mob's feet here; Minecraft's nearest-entity search
            // measures from its eye height.
            double d = f_25512_.m_20280_(e);
            if (d < bd) { bd = d; best = e; }
        }
        f_25513_ = best;
        return f_25513_ != null;
    }
    @Override public boolean m_8045_() { return f_25513_.m_6084_() && f_25512_.m_20280_(f_25513_) <= f_25514_ * f_25514_ && time > 0; }
    @Override public void m_8056_() { time = m_186073_(40 + f_25512_.m_217043_().m_188503_(40)); }
    @Override public void m_8041_() { f_25513_ = null; }
    @Override public void m_8037_() {
        if (!f_25513_.m_6084_()) return;
        f_25512_.m_21563_().m_24946_(f_25513_.m_20185_(), horizontal ? f_25512_.m_20188_() : f_25513_.m_20188_(), f_25513_.m_20189_());
        --time;
    }
}
