// Stand-in for Minecraft's MoveControl: turns the mob toward its wanted position and sets its walking speed (or strafes, or jumps up a step).
package net.minecraft.world.entity.ai.control;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
public class MoveControl implements Control {
    protected final Mob f_24974_;
    protected double f_24975_, f_24976_, f_24977_, f_24978_;
    protected float f_24979_, f_24980_;
    protected Operation f_24981_ = Operation.WAIT;
    public MoveControl(Mob mob) { f_24974_ = mob; }
    public boolean m_24995_() { return f_24981_ == Operation.MOVE_TO; }
    public double m_24999_() { return f_24978_; }
    public void m_6849_(double x, double y, double z, double speed) {
        f_24975_ = x; f_24976_ = y; f_24977_ = z; f_24978_ = speed;
        if (f_24981_ != Operation.JUMPING) f_24981_ = Operation.MOVE_TO;
    }
    public void m_24988_(float forward, float right) { f_24981_ = Operation.STRAFE; f_24979_ = forward; f_24980_ = right; f_24978_ = 0.25; }
    public void m_8126_() {
        float speed = (float) (f_24978_ * f_24974_.m_21133_(Attributes.f_22279_));
        // Unlike Minecraft, this does not check whether the strafe direction is walkable and fall
        // back to straight ahead.
        if (f_24981_ == Operation.STRAFE) {
            float f = f_24979_, r = f_24980_, len = (float) Math.sqrt(f * f + r * r);
            if (len < 1.0F) len = 1.0F;
            f_24974_.m_7910_(speed);
            f_24974_.m_21564_(f * speed / len);
            f_24974_.m_21570_(r * speed / len);
            f_24981_ = Operation.WAIT;
        } else if (f_24981_ == Operation.MOVE_TO) {
            f_24981_ = Operation.WAIT;
            double dx = f_24975_ - f_24974_.m_20185_(), dz = f_24977_ - f_24974_.m_20189_(), dy = f_24976_ - f_24974_.m_20186_();
            if (dx * dx + dy * dy + dz * dz < 2.5E-7) { f_24974_.m_21564_(0.0F); return; }
            float yaw = (float) (Math.atan2(dz, dx) * 180.0 / Math.PI) - 90.0F;
            f_24974_.m_146922_(m_24991_(f_24974_.m_146908_(), yaw, 90.0F));
            f_24974_.m_7910_(speed);
            // Minecraft also jumps when the mob stands below the top of a colliding block that is
            // not a door or fence; this stub does not.
            if (dy > f_24974_.m_274421_() && dx * dx + dz * dz < Math.max(1.0F, f_24974_.m_20205_())) {
                f_24974_.m_21569_().m_24901_();
                f_24981_ = Operation.JUMPING;
            }
        } else if (f_24981_ == Operation.JUMPING) {
            f_24974_.m_7910_(speed);
            if (f_24974_.m_20096_()) f_24981_ = Operation.WAIT;
        } else f_24974_.m_21564_(0.0F);
    }
    protected float m_24991_(float from, float to, float max) {
        float d = to - from;
        d = ((d % 360.0F) + 540.0F) % 360.0F - 180.0F;
        if (d > max) d = max;
        if (d < -max) d = -max;
        float r = from + d;
        if (r < 0.0F) r += 360.0F; else if (r > 360.0F) r -= 360.0F;
        return r;
    }
    public double m_25000_() { return f_24975_; }
    public double m_25001_() { return f_24976_; }
    public double m_25002_() { return f_24977_; }
    public enum Operation { WAIT, MOVE_TO, STRAFE, JUMPING }
}
