// Stand-in for Minecraft's BreedGoal: an animal in love walks to a partner in love nearby and, after 60 ticks together, they breed.
package net.minecraft.world.entity.ai.goal;
import java.util.EnumSet;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.animal.Animal;
public class BreedGoal extends Goal {
    protected final Animal f_25113_; protected Animal f_25115_; private final Class<? extends Animal> partnerClass; private final double speedModifier; private int loveTime;
    public BreedGoal(Animal a, double speed) { this(a, speed, a.getClass()); }
    public BreedGoal(Animal a, double speed, Class<? extends Animal> partner) { f_25113_ = a; speedModifier = speed; partnerClass = partner; m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK)); }
    @Override public boolean m_8036_() { if (!f_25113_.m_27593_()) return false; f_25115_ = partner(); return f_25115_ != null; }
    @Override public boolean m_8045_() { return f_25115_.m_6084_() && f_25115_.m_27593_() && loveTime < 60; }
    @Override public void m_8041_() { f_25115_ = null; loveTime = 0; }
    @Override public void m_8037_() {
        f_25113_.m_21563_().m_24960_(f_25115_, 10.0F, f_25113_.m_8132_()); f_25113_.m_21573_().m_5624_(f_25115_, speedModifier); ++loveTime;
        if (loveTime >= m_186073_(60) && f_25113_.m_20280_(f_25115_) < 9.0) f_25113_.m_27563_((ServerLevel) f_25113_.m_9236_(), f_25115_);
    }
    private Animal partner() {
        Animal best = null; double bd = Double.MAX_VALUE;
        // Every animal in the box is taken; Minecraft first filters by non-combat targeting
        // conditions limited to 8 blocks.
        for (Animal o : f_25113_.m_9236_().m_6443_(partnerClass, f_25113_.m_20191_().m_82400_(8.0), e -> true))
            if (f_25113_.m_7848_(o) && f_25113_.m_20280_(o) < bd) { best = o; bd = f_25113_.m_20280_(o); }
        return best;
    }
}
