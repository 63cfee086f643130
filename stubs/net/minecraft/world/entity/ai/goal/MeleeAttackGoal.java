// Stand-in for Minecraft's MeleeAttackGoal: chase the target by path and hit it when in reach, with a cooldown.
package net.minecraft.world.entity.ai.goal;
import java.util.EnumSet;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySelector;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.pathfinder.Path;
public class MeleeAttackGoal extends Goal {
    protected final PathfinderMob f_25540_;
    private final double f_25541_;
    private final boolean f_25542_;
    private Path f_25543_;
    private double px, py, pz;
    private int f_25547_, f_25548_;
    private long f_25550_;
    public MeleeAttackGoal(PathfinderMob mob, double speed, boolean followUnseen) { f_25540_ = mob; f_25541_ = speed; f_25542_ = followUnseen; m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK)); }
    @Override public boolean m_8036_() {
        long t = f_25540_.m_9236_().m_46467_();
        if (t - f_25550_ < 20L) return false;
        f_25550_ = t;
        LivingEntity target = f_25540_.m_5448_();
        if (target == null || !target.m_6084_()) return false;
        f_25543_ = f_25540_.m_21573_().m_6570_(target, 0);
        return f_25543_ != null || m_6639_(target) >= f_25540_.m_20275_(target.m_20185_(), target.m_20186_(), target.m_20189_());
    }
    @Override public boolean m_8045_() {
        LivingEntity target = f_25540_.m_5448_();
        if (target == null || !target.m_6084_()) return false;
        if (!f_25542_) return !f_25540_.m_21573_().m_26571_();
        if (!f_25540_.m_21444_(target.m_20183_())) return false;
        return EntitySelector.f_20406_.test(target);
    }
    @Override public void m_8056_() { f_25540_.m_21573_().m_26536_(f_25543_, f_25541_); f_25540_.m_21561_(true); f_25547_ = 0; f_25548_ = 0; }
    @Override public void m_8041_() {
        LivingEntity target = f_25540_.m_5448_();
        if (!EntitySelector.f_20406_.test(target)) f_25540_.m_6710_(null);
        f_25540_.m_21561_(false);
        f_25540_.m_21573_().m_26573_();
    }
    @Override public boolean m_183429_() { return true; }
    @Override public void m_8037_() {
        LivingEntity target = f_25540_.m_5448_();
        if (target == null) return;
        f_25540_.m_21563_().m_24960_(target, 30.0F, 30.0F);
        double d = f_25540_.m_20275_(target.m_20185_(), target.m_20186_(), target.m_20189_());
        f_25547_ = Math.max(f_25547_ - 1, 0);
        if ((f_25542_ || f_25540_.m_21574_().m_148306_(target)) && f_25547_ <= 0
                && (px == 0.0 && py == 0.0 && pz == 0.0 || target.m_20275_(px, py, pz) >= 1.0 || f_25540_.m_217043_().m_188501_() < 0.05F)) {
            px = target.m_20185_(); py = target.m_20186_(); pz = target.m_20189_();
            f_25547_ = 4 + f_25540_.m_217043_().m_188503_(7);
            if (d > 1024.0) f_25547_ += 10; else if (d > 256.0) f_25547_ += 5;
            if (!f_25540_.m_21573_().m_5624_(target, f_25541_)) f_25547_ += 15;
            f_25547_ = m_186073_(f_25547_);
        }
        f_25548_ = Math.max(f_25548_ - 1, 0);
        m_6739_(target, d);
    }
    protected void m_6739_(LivingEntity target, double distSqr) {
        if (distSqr <= m_6639_(target) && f_25548_ <= 0) { m_25563_(); f_25540_.m_6674_(InteractionHand.MAIN_HAND); f_25540_.m_7327_(target); }
    }
    protected void m_25563_() { f_25548_ = m_186073_(20); }
    protected boolean m_25564_() { return f_25548_ <= 0; }
    protected int m_25565_() { return f_25548_; }
    protected int m_25566_() { return m_186073_(20); }
    protected double m_6639_(LivingEntity target) { float w = f_25540_.m_20205_(); return w * 2.0F * w * 2.0F + target.m_20205_(); }
}
