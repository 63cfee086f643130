// Stand-in for Minecraft's WaterAvoidingRandomStrollGoal: random strolls that prefer dry land.
package net.minecraft.world.entity.ai.goal;
import javax.annotation.Nullable;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.util.LandRandomPos;
import net.minecraft.world.phys.Vec3;
public class WaterAvoidingRandomStrollGoal extends RandomStrollGoal {
    protected final float f_25985_;
    public WaterAvoidingRandomStrollGoal(PathfinderMob mob, double speed) { this(mob, speed, 0.001F); }
    public WaterAvoidingRandomStrollGoal(PathfinderMob mob, double speed, float chance) { super(mob, speed); f_25985_ = chance; }
    @Nullable @Override protected Vec3 m_7037_() {
        // Minecraft also counts a bubble column here.
        if (f_25725_.m_20069_()) { Vec3 v = LandRandomPos.m_148488_(f_25725_, 15, 7); return v == null ? super.m_7037_() : v; }
        return f_25725_.m_217043_().m_188501_() >= f_25985_ ? LandRandomPos.m_148488_(f_25725_, 10, 7) : super.m_7037_();
    }
}
