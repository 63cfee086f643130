// Stand-in for Minecraft's RandomLookAroundGoal: now and then look in a random direction for a while.
package net.minecraft.world.entity.ai.goal;
import java.util.EnumSet;
import net.minecraft.world.entity.Mob;
public class RandomLookAroundGoal extends Goal {
    private final Mob f_25715_;
    private double rx, rz;
    private int time;
    public RandomLookAroundGoal(Mob mob) { f_25715_ = mob; m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK)); }
    @Override public boolean m_8036_() { return f_25715_.m_217043_().m_188501_() < 0.02F; }
    @Override public boolean m_8045_() { return time >= 0; }
    @Override public void m_8056_() { double a = Math.PI * 2 * f_25715_.m_217043_().m_188500_(); rx = Math.cos(a); rz = Math.sin(a); time = 20 + f_25715_.m_217043_().m_188503_(20); }
    @Override public boolean m_183429_() { return true; }
    @Override public void m_8037_() { --time; f_25715_.m_21563_().m_24946_(f_25715_.m_20185_() + rx, f_25715_.m_20188_(), f_25715_.m_20189_() + rz); }
}
