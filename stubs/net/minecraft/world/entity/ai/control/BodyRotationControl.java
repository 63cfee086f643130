// Stand-in for Minecraft's BodyRotationControl: the body follows the head while standing and the heading while moving.
package net.minecraft.world.entity.ai.control;
import net.minecraft.world.entity.Mob;
public class BodyRotationControl implements Control {
    private final Mob f_24873_;
    public BodyRotationControl(Mob mob) { f_24873_ = mob; }
    public void m_8121_() {
        double dx = f_24873_.m_20185_() - f_24873_.f_19854_, dz = f_24873_.m_20189_() - f_24873_.f_19856_;
        // Minecraft snaps the body to the heading when moving.
        float target = dx * dx + dz * dz > 2.5E-7 ? f_24873_.m_146908_() : f_24873_.f_20885_;
        float d = ((target - f_24873_.f_20883_) % 360.0F + 540.0F) % 360.0F - 180.0F;
        f_24873_.f_20883_ += Math.max(-75.0F, Math.min(75.0F, d));
    }
}
