// Stand-in for Minecraft's BlockPosTracker: a fixed block position to walk or look toward.
package net.minecraft.world.entity.ai.behavior;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
public class BlockPosTracker implements PositionTracker {
    private final BlockPos f_22672_;
    private final Vec3 f_22673_;
    public BlockPosTracker(BlockPos p) { f_22672_ = p.m_7949_(); f_22673_ = Vec3.m_82512_(p); }
    public BlockPosTracker(Vec3 v) { f_22672_ = BlockPos.m_274446_(v); f_22673_ = v; }
    @Override public Vec3 m_7024_() { return f_22673_; }
    @Override public BlockPos m_6675_() { return f_22672_; }
    @Override public boolean m_6826_(LivingEntity e) { return true; }
    @Override public String toString() { return "BlockPosTracker{blockPos=" + f_22672_ + "}"; }
}
