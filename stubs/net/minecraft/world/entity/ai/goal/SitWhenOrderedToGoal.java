// Stand-in for Minecraft's SitWhenOrderedToGoal: a tame animal sits while ordered to.
package net.minecraft.world.entity.ai.goal;
import java.util.EnumSet;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
public class SitWhenOrderedToGoal extends Goal {
    private final TamableAnimal f_25894_;
    public SitWhenOrderedToGoal(TamableAnimal mob) { f_25894_ = mob; m_7021_(EnumSet.of(Flag.JUMP, Flag.MOVE)); }
    @Override public boolean m_8045_() { return f_25894_.m_21827_(); }
    @Override public boolean m_8036_() {
        if (!f_25894_.m_21824_() || f_25894_.m_20072_() || !f_25894_.m_20096_()) return false;
        LivingEntity owner = f_25894_.m_269323_();
        if (owner == null) return true;
        return (f_25894_.m_20280_(owner) >= 144.0 || owner.m_21188_() == null) && f_25894_.m_21827_();
    }
    @Override public void m_8056_() { f_25894_.m_21573_().m_26573_(); f_25894_.m_21837_(true); }
    @Override public void m_8041_() { f_25894_.m_21837_(false); }
}
