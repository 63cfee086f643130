// Stand-in for Minecraft's DoorInteractGoal: notices a wooden door on the mob's path when it bumps into it.
package net.minecraft.world.entity.ai.goal;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.util.GoalUtils;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
public abstract class DoorInteractGoal extends Goal {
    protected Mob f_25189_;
    protected BlockPos f_25190_ = BlockPos.f_121853_;
    protected boolean f_25191_;
    private boolean passed;
    private float dx, dz;
    public DoorInteractGoal(Mob mob) { f_25189_ = mob; }
    protected boolean m_25200_() {
        if (!f_25191_) return false;
        BlockState s = f_25189_.m_9236_().m_8055_(f_25190_);
        // Unlike Minecraft, a block that is no longer a door does not clear f_25191_ here.
        return s.m_60734_() instanceof DoorBlock && s.m_61143_(DoorBlock.f_52727_);
    }
    protected void m_25195_(boolean open) {
        if (!f_25191_) return;
        BlockState s = f_25189_.m_9236_().m_8055_(f_25190_);
        if (s.m_60734_() instanceof DoorBlock door) door.m_153165_(f_25189_, f_25189_.m_9236_(), s, f_25190_, open);
    }
    private boolean wooden(BlockPos p) { BlockState s = f_25189_.m_9236_().m_8055_(p); return s.m_60734_() instanceof DoorBlock && !s.m_60713_(Blocks.f_50166_); }
    @Override public boolean m_8036_() {
        if (!GoalUtils.m_26894_(f_25189_) || !f_25189_.f_19862_) return false;
        Path path = f_25189_.m_21573_().m_26570_();
        // Minecraft also requires the ground navigation to be allowed to open doors; this stub
        // skips that check.
        if (path != null && !path.m_77392_()) {
            for (int i = 0; i < Math.min(path.m_77399_() + 2, path.m_77398_()); i++) {
                Node n = path.m_77375_(i);
                f_25190_ = new BlockPos(n.f_77271_, n.f_77272_ + 1, n.f_77273_);
                if (f_25189_.m_20275_(f_25190_.m_123341_(), f_25189_.m_20186_(), f_25190_.m_123343_()) <= 2.25 && (f_25191_ = wooden(f_25190_))) return true;
            }
            f_25190_ = f_25189_.m_20183_().m_7494_();
            return f_25191_ = wooden(f_25190_);
        }
        return false;
    }
    @Override public boolean m_8045_() { return !passed; }
    @Override public void m_8056_() { passed = false; dx = (float) (f_25190_.m_123341_() + 0.5 - f_25189_.m_20185_()); dz = (float) (f_25190_.m_123343_() + 0.5 - f_25189_.m_20189_()); }
    @Override public boolean m_183429_() { return true; }
    @Override public void m_8037_() {
        float x = (float) (f_25190_.m_123341_() + 0.5 - f_25189_.m_20185_()), z = (float) (f_25190_.m_123343_() + 0.5 - f_25189_.m_20189_());
        if (dx * x + dz * z < 0.0F) passed = true;
    }
}
