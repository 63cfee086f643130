// Stand-in for Minecraft's PathNavigation: finds a path with the PathFinder and steers the move control node by node, giving up when stuck.
package net.minecraft.world.entity.ai.navigation;
import com.google.common.collect.ImmutableSet;
import java.util.Set;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.PathNavigationRegion;
import net.minecraft.world.level.pathfinder.*;
import net.minecraft.world.phys.Vec3;
public abstract class PathNavigation {
    protected final Mob f_26494_;
    protected final Level f_26495_;
    @Nullable protected Path f_26496_;
    protected double f_26497_;
    protected int f_26498_;
    protected int f_26499_;
    protected Vec3 f_26500_ = Vec3.f_82478_;
    protected float f_26505_ = 0.5F;
    protected boolean f_26506_;
    protected NodeEvaluator f_26508_;
    @Nullable private BlockPos f_26509_;
    private int f_26510_;
    private float f_26511_ = 1.0F;
    private final PathFinder f_26512_;
    private boolean f_26513_;
    private long lastRecompute;
    public PathNavigation(Mob mob, Level level) {
        f_26494_ = mob; f_26495_ = level;
        f_26512_ = m_5532_((int) Math.floor(mob.m_21133_(Attributes.f_22277_) * 16.0));
    }
    protected abstract PathFinder m_5532_(int maxVisitedNodes);
    protected abstract Vec3 m_7475_();
    protected abstract boolean m_7632_();
    public void m_26529_(float m) { f_26511_ = m; }
    @Nullable public BlockPos m_26567_() { return f_26509_; }
    public void m_26517_(double speed) { f_26497_ = speed; }
    public void m_26569_() {
        if (f_26495_.m_46467_() - lastRecompute > 20L) {
            if (f_26509_ != null) { f_26496_ = null; f_26496_ = m_7864_(f_26509_, f_26510_); lastRecompute = f_26495_.m_46467_(); f_26513_ = false; }
        } else f_26513_ = true;
    }
    @Nullable public final Path m_26524_(double x, double y, double z, int acc) { return m_7864_(BlockPos.m_274561_(x, y, z), acc); }
    @Nullable public Path m_7864_(BlockPos pos, int acc) { return m_148222_(ImmutableSet.of(pos), 8, false, acc); }
    @Nullable public Path m_6570_(Entity e, int acc) { return m_148222_(ImmutableSet.of(e.m_20183_()), 16, true, acc); }
    @Nullable protected Path m_148222_(Set<BlockPos> targets, int regionOffset, boolean offsetUpward, int acc) {
        return m_148222_(targets, regionOffset, offsetUpward, acc, (float) f_26494_.m_21133_(Attributes.f_22277_));
    }
    @Nullable protected Path m_148222_(Set<BlockPos> targets, int regionOffset, boolean offsetUpward, int acc, float range) {
        if (targets.isEmpty() || f_26494_.m_20186_() < f_26495_.m_141937_() || !m_7632_()) return null;
        if (f_26496_ != null && !f_26496_.m_77392_() && targets.contains(f_26509_)) return f_26496_;
        BlockPos from = offsetUpward ? f_26494_.m_20183_().m_7494_() : f_26494_.m_20183_();
        int r = (int) (range + regionOffset);
        PathNavigationRegion region = new PathNavigationRegion(f_26495_, from.m_7918_(-r, -r, -r), from.m_7918_(r, r, r));
        Path p = f_26512_.m_77427_(region, f_26494_, targets, range, acc, f_26511_);
        // Minecraft resets its per-node timeout and stuck flag here, rather than restarting the
        // 100-tick stuck check.
        if (p != null && p.m_77406_() != null) { f_26509_ = p.m_77406_(); f_26510_ = acc; f_26499_ = f_26498_; f_26500_ = m_7475_(); }
        return p;
    }
    public boolean m_26519_(double x, double y, double z, double speed) { return m_26536_(m_26524_(x, y, z, 1), speed); }
    public boolean m_5624_(Entity e, double speed) { Path p = m_6570_(e, 1); return p != null && m_26536_(p, speed); }
    public boolean m_26536_(@Nullable Path p, double speed) {
        if (p == null) { f_26496_ = null; return false; }
        if (!p.m_77385_(f_26496_)) f_26496_ = p;
        if (m_26571_()) return false;
        m_6804_();
        if (f_26496_.m_77398_() <= 0) return false;
        f_26497_ = speed; f_26499_ = f_26498_; f_26500_ = m_7475_();
        return true;
    }
    @Nullable public Path m_26570_() { return f_26496_; }
    public void m_7638_() {
        ++f_26498_;
        if (f_26513_) m_26569_();
        if (m_26571_()) return;
        if (m_7632_()) m_7636_();
        else if (f_26496_ != null && !f_26496_.m_77392_()) {
            Vec3 tmp = m_7475_(), next = f_26496_.m_77380_(f_26494_);
            if (tmp.f_82480_ > next.f_82480_ && !f_26494_.m_20096_() && Math.floor(tmp.f_82479_) == Math.floor(next.f_82479_) && Math.floor(tmp.f_82481_) == Math.floor(next.f_82481_)) f_26496_.m_77374_();
        }
        if (!m_26571_()) { Vec3 v = f_26496_.m_77380_(f_26494_); f_26494_.m_21566_().m_6849_(v.f_82479_, m_183345_(v), v.f_82481_, f_26497_); }
    }
    protected double m_183345_(Vec3 v) {
        BlockPos p = BlockPos.m_274561_(v.f_82479_, v.f_82480_, v.f_82481_);
        return f_26495_.m_8055_(p.m_7495_()).m_60795_() ? v.f_82480_ : WalkNodeEvaluator.m_77611_(f_26495_, p);
    }
    protected void m_7636_() {
        Vec3 pos = m_7475_();
        float w = f_26494_.m_20205_();
        f_26505_ = w > 0.75F ? w / 2.0F : 0.75F - w / 2.0F;
        BlockPos next = f_26496_.m_77400_();
        double dx = Math.abs(f_26494_.m_20185_() - (next.m_123341_() + 0.5)), dy = Math.abs(f_26494_.m_20186_() - next.m_123342_()), dz = Math.abs(f_26494_.m_20189_() - (next.m_123343_() + 0.5));
        boolean close = dx < f_26505_ && dz < f_26505_ && dy < 1.0;
        if (close || m_7367_(f_26496_.m_77401_().f_77282_) && towardNext(pos)) f_26496_.m_77374_();
        m_6481_(pos);
    }
    private boolean towardNext(Vec3 pos) {
        int i = f_26496_.m_77399_();
        if (i + 1 >= f_26496_.m_77398_()) return false;
        BlockPos a = f_26496_.m_77396_(i), b = f_26496_.m_77396_(i + 1);
        double ax = a.m_123341_() + 0.5 - pos.f_82479_, ay = a.m_123342_() - pos.f_82480_, az = a.m_123343_() + 0.5 - pos.f_82481_;
        double bx = b.m_123341_() + 0.5 - pos.f_82479_, by = b.m_123342_() - pos.f_82480_, bz = b.m_123343_() + 0.5 - pos.f_82481_;
        double la = ax * ax + ay * ay + az * az, lb = bx * bx + by * by + bz * bz;
        if (la >= 4.0 || lb >= la && la >= 0.5) return false;
        return (ax * bx + ay * by + az * bz) / Math.sqrt(la * lb + 1e-9) < 0.0;
    }
    protected boolean m_7367_(BlockPathTypes t) { return t != BlockPathTypes.DANGER_FIRE && t != BlockPathTypes.DANGER_OTHER && t != BlockPathTypes.WALKABLE_DOOR; }
    /**
     * Only the 100-tick distance check runs here; Minecraft also times out a path when the mob
     * spends over three times the expected travel time on one node.
     */
    protected void m_6481_(Vec3 pos) {
        if (f_26498_ - f_26499_ > 100) {
            float s = f_26494_.m_6113_() >= 1.0F ? f_26494_.m_6113_() : f_26494_.m_6113_() * f_26494_.m_6113_();
            float min = s * 100.0F * 0.25F;
            f_26506_ = pos.m_82557_(f_26500_) < min * min;
            if (f_26506_) m_26573_();
            f_26499_ = f_26498_; f_26500_ = pos;
        }
    }
    public boolean m_26571_() { return f_26496_ == null || f_26496_.m_77392_(); }
    public boolean m_26572_() { return !m_26571_(); }
    public void m_26573_() { f_26496_ = null; }
    /**
     * Empty in this stub; Minecraft's version lifts path nodes that lie in a cauldron one block
     * up.
     */
    protected void m_6804_() {}
    /**
     * Here any collision shape under pos counts; Minecraft asks whether the block below renders as
     * a full solid block, so glass or slabs can differ.
     */
    public boolean m_6342_(BlockPos pos) { BlockPos b = pos.m_7495_(); return !f_26495_.m_8055_(b).m_60812_(f_26495_, b).m_83281_(); }
    public NodeEvaluator m_26575_() { return f_26508_; }
    public void m_7008_(boolean b) { f_26508_.m_77358_(b); }
    public boolean m_26576_() { return f_26508_.m_77361_(); }
    public boolean m_26574_() { return f_26506_; }
    public boolean m_200903_(BlockPos pos) {
        if (f_26513_ || f_26496_ == null || f_26496_.m_77392_() || f_26496_.m_77398_() == 0) return false;
        Node end = f_26496_.m_77395_();
        double mx = (end.f_77271_ + f_26494_.m_20185_()) / 2.0, my = (end.f_77272_ + f_26494_.m_20186_()) / 2.0, mz = (end.f_77273_ + f_26494_.m_20189_()) / 2.0;
        double r = f_26496_.m_77398_() - f_26496_.m_77399_();
        double dx = pos.m_123341_() + 0.5 - mx, dy = pos.m_123342_() + 0.5 - my, dz = pos.m_123343_() + 0.5 - mz;
        return dx * dx + dy * dy + dz * dz < r * r;
    }
}
