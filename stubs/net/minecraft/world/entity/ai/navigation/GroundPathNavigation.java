// Stand-in for Minecraft's GroundPathNavigation: walking paths from a WalkNodeEvaluator, targets snapped to the ground, sun avoidance.
package net.minecraft.world.entity.ai.navigation;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.*;
import net.minecraft.world.phys.Vec3;
public class GroundPathNavigation extends PathNavigation {
    private boolean f_26446_;
    public GroundPathNavigation(Mob mob, Level level) { super(mob, level); }
    @Override protected PathFinder m_5532_(int max) { f_26508_ = new WalkNodeEvaluator(); f_26508_.m_77351_(true); return new PathFinder(f_26508_, max); }
    @Override protected boolean m_7632_() { return f_26494_.m_20096_() || f_26494_.m_20069_() || f_26494_.m_20077_() || f_26494_.m_20159_(); }
    @Override protected Vec3 m_7475_() { return new Vec3(f_26494_.m_20185_(), surfaceY(), f_26494_.m_20189_()); }
    @Nullable @Override public Path m_7864_(BlockPos pos, int acc) {
        // Minecraft returns null here when the target's chunk is not loaded; this stub has no such
        // check.
        if (f_26495_.m_8055_(pos).m_60795_()) {
            BlockPos p = pos.m_7495_();
            while (p.m_123342_() > f_26495_.m_141937_() && f_26495_.m_8055_(p).m_60795_()) p = p.m_7495_();
            if (p.m_123342_() > f_26495_.m_141937_()) return super.m_7864_(p.m_7494_(), acc);
            while (p.m_123342_() < f_26495_.m_151558_() && f_26495_.m_8055_(p).m_60795_()) p = p.m_7494_();
            pos = p;
        }
        if (!solid(pos)) return super.m_7864_(pos, acc);
        BlockPos p = pos.m_7494_();
        while (p.m_123342_() < f_26495_.m_151558_() && solid(p)) p = p.m_7494_();
        return super.m_7864_(p, acc);
    }
    private boolean solid(BlockPos p) { return !f_26495_.m_8055_(p).m_60812_(f_26495_, p).m_83281_(); }
    @Nullable @Override public Path m_6570_(Entity e, int acc) { return m_7864_(e.m_20183_(), acc); }
    private int surfaceY() {
        if (f_26494_.m_20069_() && m_26576_()) {
            int y = f_26494_.m_146904_(), n = 0;
            while (n++ < 16 && !f_26495_.m_6425_(new BlockPos(f_26494_.m_146903_(), y, f_26494_.m_146907_())).m_76178_()) y++;
            return y;
        }
        return (int) Math.floor(f_26494_.m_20186_() + 0.5);
    }
    @Override protected void m_6804_() {
        if (!f_26446_ || f_26496_ == null || f_26495_.m_45527_(BlockPos.m_274561_(f_26494_.m_20185_(), f_26494_.m_20186_() + 0.5, f_26494_.m_20189_()))) return;
        for (int i = 0; i < f_26496_.m_77398_(); i++) {
            Node n = f_26496_.m_77375_(i);
            if (f_26495_.m_45527_(new BlockPos(n.f_77271_, n.f_77272_, n.f_77273_))) { f_26496_.m_77388_(i); return; }
        }
    }
    public void m_26477_(boolean b) { f_26508_.m_77355_(b); }
    public void m_148214_(boolean b) { f_26508_.m_77351_(b); }
    public void m_255224_(boolean b) { f_26508_.setCanWalkOverFences(b); }
    public void m_26490_(boolean b) { f_26446_ = b; }
}
