// Stand-in for Minecraft's WalkTarget: where a brain-driven mob should walk, how fast and how close is enough.
package net.minecraft.world.entity.ai.memory;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.ai.behavior.BlockPosTracker;
import net.minecraft.world.entity.ai.behavior.PositionTracker;
import net.minecraft.world.phys.Vec3;
public class WalkTarget {
    private final PositionTracker f_26408_;
    private final float f_26409_;
    private final int f_26410_;
    public WalkTarget(BlockPos pos, float speed, int close) { this(new BlockPosTracker(pos), speed, close); }
    public WalkTarget(Vec3 pos, float speed, int close) { this(new BlockPosTracker(BlockPos.m_274446_(pos)), speed, close); }
    public WalkTarget(net.minecraft.world.entity.Entity e, float speed, int close) { this(new net.minecraft.world.entity.ai.behavior.EntityTracker(e, false), speed, close); }
    public WalkTarget(PositionTracker t, float speed, int close) { f_26408_ = t; f_26409_ = speed; f_26410_ = close; }
    public PositionTracker m_26420_() { return f_26408_; }
    public float m_26421_() { return f_26409_; }
    public int m_26422_() { return f_26410_; }
}
