// Stand-in for Minecraft's HangingEntity: an entity fixed to a block face.
package net.minecraft.world.entity.decoration;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
/**
 * No tick here, so a hanging entity is not dropped when its support goes, unlike Minecraft.
 */
public abstract class HangingEntity extends net.minecraft.world.entity.Entity {
    protected BlockPos f_31698_ = BlockPos.f_121853_;
    protected Direction f_31699_ = Direction.SOUTH;
    protected HangingEntity(EntityType<? extends HangingEntity> type, Level level) { super(type, level); }
    protected HangingEntity(EntityType<? extends HangingEntity> type, Level level, BlockPos pos) { this(type, level); f_31698_ = pos; }
    protected void m_6022_(Direction d) { f_31699_ = d; m_146922_(d.m_122416_() * 90); m_7087_(); }
    protected void m_7087_() {
        double x = f_31698_.m_123341_() + 0.5 - f_31699_.m_122429_() * 0.46875, y = f_31698_.m_123342_() + 0.5, z = f_31698_.m_123343_() + 0.5 - f_31699_.m_122431_() * 0.46875;
        m_6034_(x, y, z);
    }
    /**
     * Minecraft also rejects overlap with other hanging entities; only the block behind is checked
     * here.
     */
    public boolean m_7088_() { BlockPos b = f_31698_.m_121945_(f_31699_.m_122424_()); return !m_9236_().m_8055_(b).m_60812_(m_9236_(), b).m_83281_(); }
    public BlockPos m_31748_() { return f_31698_; }
    @Override public Direction m_6350_() { return f_31699_; }
    @Override public boolean m_6087_() { return true; }
    @Override protected void m_8097_() {}
    @Override public void m_7380_(CompoundTag t) { t.m_128405_("TileX", f_31698_.m_123341_()); t.m_128405_("TileY", f_31698_.m_123342_()); t.m_128405_("TileZ", f_31698_.m_123343_()); t.m_128344_("Facing", (byte) f_31699_.m_122411_()); }
    @Override public void m_7378_(CompoundTag t) { f_31698_ = new BlockPos(t.m_128451_("TileX"), t.m_128451_("TileY"), t.m_128451_("TileZ")); m_6022_(Direction.m_122376_(t.m_128445_("Facing"))); }
}
