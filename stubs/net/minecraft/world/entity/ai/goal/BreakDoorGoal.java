// Stand-in for Minecraft's BreakDoorGoal: batter a closed wooden door on the path until it breaks (difficulty and mobGriefing permitting).
package net.minecraft.world.entity.ai.goal;
import java.util.function.Predicate;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
public class BreakDoorGoal extends DoorInteractGoal {
    private final Predicate<Difficulty> f_25083_;
    protected int f_25084_;
    protected int f_25085_ = -1;
    protected int f_25086_ = -1;
    public BreakDoorGoal(Mob mob, Predicate<Difficulty> diff) { super(mob); f_25083_ = diff; }
    public BreakDoorGoal(Mob mob, int time, Predicate<Difficulty> diff) { this(mob, diff); f_25086_ = time; }
    protected int m_25108_() { return Math.max(240, f_25086_); }
    @Override public boolean m_8036_() {
        return super.m_8036_() && f_25189_.m_9236_().m_46469_().m_46207_(GameRules.f_46132_) && ok() && !m_25200_();
    }
    private boolean ok() { return f_25083_.test(f_25189_.m_9236_().m_46791_()); }
    @Override public void m_8056_() { super.m_8056_(); f_25084_ = 0; }
    @Override public boolean m_8045_() {
        double dx = f_25190_.m_123341_() + 0.5 - f_25189_.m_20185_(), dy = f_25190_.m_123342_() + 0.5 - f_25189_.m_20186_(), dz = f_25190_.m_123343_() + 0.5 - f_25189_.m_20189_();
        return f_25084_ <= m_25108_() && !m_25200_() && dx * dx + dy * dy + dz * dz < 4.0 && ok();
    }
    @Override public void m_8041_() { super.m_8041_(); f_25189_.m_9236_().m_6801_(f_25189_.m_19879_(), f_25190_, -1); }
    @Override public void m_8037_() {
        super.m_8037_();
        // This always swings the main hand; Minecraft swings the hand the mob is currently using.
        if (f_25189_.m_217043_().m_188503_(20) == 0) { f_25189_.m_9236_().m_46796_(1019, f_25190_, 0); if (!f_25189_.f_20911_) f_25189_.m_6674_(InteractionHand.MAIN_HAND); }
        ++f_25084_;
        int p = (int) (f_25084_ / (float) m_25108_() * 10.0F);
        if (p != f_25085_) { f_25189_.m_9236_().m_6801_(f_25189_.m_19879_(), f_25190_, p); f_25085_ = p; }
        if (f_25084_ == m_25108_() && ok()) {
            BlockState s = f_25189_.m_9236_().m_8055_(f_25190_);
            f_25189_.m_9236_().m_7471_(f_25190_, false);
            f_25189_.m_9236_().m_46796_(1021, f_25190_, 0);
            f_25189_.m_9236_().m_46796_(2001, f_25190_, Block.m_49956_(s));
        }
    }
}
