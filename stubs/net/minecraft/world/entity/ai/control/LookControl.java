// Stand-in for Minecraft's LookControl: turns the mob's head toward a wanted point by limited steps.
package net.minecraft.world.entity.ai.control;
import java.util.Optional;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
public class LookControl implements Control {
    protected final Mob f_24937_;
    protected float f_24938_, f_24939_;
    protected int f_186068_;
    protected double f_24941_, f_24942_, f_24943_;
    public LookControl(Mob mob) { f_24937_ = mob; }
    public void m_24964_(Vec3 v) { m_24946_(v.f_82479_, v.f_82480_, v.f_82481_); }
    public void m_148051_(Entity e) { m_24960_(e, 10.0F, 40.0F); }
    public void m_24960_(Entity e, float yMax, float xMax) { m_24950_(e.m_20185_(), e instanceof LivingEntity ? e.m_20188_() : (e.m_20191_().f_82289_ + e.m_20191_().f_82292_) / 2.0, e.m_20189_(), yMax, xMax); }
    /**
     * Fixed speeds 10 and 40 are used here; Minecraft takes them from the mob's head-turn speed
     * and maximum head pitch.
     */
    public void m_24946_(double x, double y, double z) { m_24950_(x, y, z, 10.0F, 40.0F); }
    public void m_24950_(double x, double y, double z, float yMax, float xMax) { f_24941_ = x; f_24942_ = y; f_24943_ = z; f_24938_ = yMax; f_24939_ = xMax; f_186068_ = 2; }
    /**
     * Unlike Minecraft, this never resets the pitch each tick and never clamps the head yaw to the
     * body afterwards.
     */
    public void m_8128_() {
        if (f_186068_ > 0) {
            --f_186068_;
            m_180896_().ifPresent(y -> f_24937_.f_20885_ = m_24956_(f_24937_.f_20885_, y, f_24938_));
            m_180897_().ifPresent(x -> f_24937_.m_146926_(m_24956_(f_24937_.m_146909_(), x, f_24939_)));
        } else f_24937_.f_20885_ = m_24956_(f_24937_.f_20885_, f_24937_.f_20883_, 10.0F);
    }
    protected Optional<Float> m_180897_() {
        double dx = f_24941_ - f_24937_.m_20185_(), dy = f_24942_ - f_24937_.m_20188_(), dz = f_24943_ - f_24937_.m_20189_(), h = Math.sqrt(dx * dx + dz * dz);
        return Math.abs(dy) <= 1e-5 && Math.abs(h) <= 1e-5 ? Optional.empty() : Optional.of((float) (-(Math.atan2(dy, h) * 180.0 / Math.PI)));
    }
    protected Optional<Float> m_180896_() {
        double dx = f_24941_ - f_24937_.m_20185_(), dz = f_24943_ - f_24937_.m_20189_();
        return Math.abs(dz) <= 1e-5 && Math.abs(dx) <= 1e-5 ? Optional.empty() : Optional.of((float) (Math.atan2(dz, dx) * 180.0 / Math.PI) - 90.0F);
    }
    protected float m_24956_(float from, float to, float max) {
        float d = ((to - from) % 360.0F + 540.0F) % 360.0F - 180.0F;
        return from + Math.max(-max, Math.min(max, d));
    }
}
