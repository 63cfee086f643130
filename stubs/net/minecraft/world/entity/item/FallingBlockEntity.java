// Stand-in for Minecraft's FallingBlockEntity: a block that falls and is set where it lands (or dropped as an item if it cannot be).
package net.minecraft.world.entity.item;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
/**
 * No entity damage, block entity data or landing callback here, unlike Minecraft.
 */
public class FallingBlockEntity extends Entity {
    private BlockState f_31946_ = Blocks.f_49992_.m_49966_();
    public int f_31942_;
    public boolean f_31943_ = true;
    public FallingBlockEntity(EntityType<? extends FallingBlockEntity> type, Level level) { super(type, level); }
    private FallingBlockEntity(Level level, double x, double y, double z, BlockState s) { this(EntityType.f_20450_, level); f_31946_ = s; m_6034_(x, y, z); f_19854_ = x; f_19855_ = y; f_19856_ = z; }
    /**
     * Minecraft clears the waterlogged property before the block falls; the state is kept as given
     * here.
     */
    public static FallingBlockEntity m_201971_(Level level, BlockPos pos, BlockState s) {
        FallingBlockEntity e = new FallingBlockEntity(level, pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, s);
        level.m_7731_(pos, s.m_60819_().m_76188_(), 3);
        level.m_7967_(e);
        return e;
    }
    @Override protected void m_8097_() {}
    @Override public void m_8119_() {
        if (f_31946_.m_60795_()) { m_146870_(); return; }
        ++f_31942_;
        if (!m_20068_()) m_20256_(m_20184_().m_82520_(0.0, -0.04, 0.0));
        m_6478_(MoverType.SELF, m_20184_());
        if (m_9236_().f_46443_) return;
        BlockPos p = m_20183_();
        if (m_20096_()) {
            m_146870_();
            // Minecraft also requires the block to survive at the landing spot, and drops the item
            // only when the entity-drops game rule allows.
            if (m_9236_().m_8055_(p).m_247087_()) m_9236_().m_7731_(p, f_31946_, 3);
            else if (f_31943_) m_19998_(f_31946_.m_60734_());
        } else if (f_31942_ > 600 || p.m_123342_() < m_9236_().m_141937_()) { if (f_31943_) m_19998_(f_31946_.m_60734_()); m_146870_(); }
        else m_20256_(m_20184_().m_82490_(0.98));
    }
    @Override protected void m_7380_(CompoundTag t) { t.m_128365_("BlockState", NbtUtils.m_129202_(f_31946_)); t.m_128405_("Time", f_31942_); t.m_128379_("DropItem", f_31943_); }
    @Override protected void m_7378_(CompoundTag t) { f_31946_ = NbtUtils.m_247651_(net.minecraft.core.registries.BuiltInRegistries.f_256975_.m_255303_(), t.m_128469_("BlockState")); f_31942_ = t.m_128451_("Time"); if (t.m_128441_("DropItem")) f_31943_ = t.m_128471_("DropItem"); }
}
