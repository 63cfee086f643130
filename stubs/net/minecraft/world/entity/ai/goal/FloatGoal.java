// Stand-in for Minecraft's FloatGoal: jump to stay afloat in water or lava.
package net.minecraft.world.entity.ai.goal;
import java.util.EnumSet;
import net.minecraft.world.entity.Mob;
public class FloatGoal extends Goal {
    private final Mob f_25228_;
    public FloatGoal(Mob mob) { f_25228_ = mob; m_7021_(EnumSet.of(Flag.JUMP)); mob.m_21573_().m_7008_(true); }
    /**
     * Minecraft also checks the water depth.
     */
    @Override public boolean m_8036_() { return f_25228_.m_20069_() || f_25228_.m_20077_(); }
    @Override public boolean m_183429_() { return true; }
    @Override public void m_8037_() { if (f_25228_.m_217043_().m_188501_() < 0.8F) f_25228_.m_21569_().m_24901_(); }
}
