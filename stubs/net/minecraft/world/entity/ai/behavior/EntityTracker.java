// Stand-in for Minecraft's EntityTracker: follows an entity's position (or its eyes).
package net.minecraft.world.entity.ai.behavior;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
public class EntityTracker implements PositionTracker {
    private final Entity f_22846_;
    private final boolean f_22847_;
    public EntityTracker(Entity e, boolean eyes) { f_22846_ = e; f_22847_ = eyes; }
    @Override public Vec3 m_7024_() { return f_22847_ ? f_22846_.m_20182_().m_82520_(0.0, f_22846_.m_20192_(), 0.0) : f_22846_.m_20182_(); }
    @Override public BlockPos m_6675_() { return f_22846_.m_20183_(); }
    /**
     * This ignores e; Minecraft also needs a living target in e's visible-entities memory.
     */
    @Override public boolean m_6826_(LivingEntity e) { return f_22846_.m_6084_(); }
}
