// Stand-in for Minecraft's WalkNodeEvaluator: walking neighbours (step up one, fall to the floor, diagonals) from block path types.
package net.minecraft.world.level.pathfinder;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import java.util.EnumSet;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.PathNavigationRegion;
import net.minecraft.world.level.block.*;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.VoxelShape;
public class WalkNodeEvaluator extends NodeEvaluator {
    private static final Direction[] DIRS = {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST};
    private final Long2ObjectMap<BlockPathTypes> cache = new Long2ObjectOpenHashMap<>();
    @Override public void m_6028_(PathNavigationRegion level, Mob mob) { super.m_6028_(level, mob); cache.clear(); }
    /**
     * Unlike vanilla, the mob's water malus is not saved in m_6028_ and restored here.
     */
    @Override public void m_6802_() { cache.clear(); super.m_6802_(); }
    /**
     * Unlike vanilla, a floating mob in water is not lifted to the surface, and no bounding-box
     * corners are tried when the start cell is unusable.
     */
    @Override public Node m_7171_() {
        BlockPos at = f_77313_.m_20183_();
        int x = at.m_123341_(), y = at.m_123342_(), z = at.m_123343_();
        if (!(canFloat && f_77313_.m_20069_()))
            while (y > f_77312_.m_141937_() && m_77567_(f_77313_, x, y, z) == BlockPathTypes.OPEN && m_77567_(f_77313_, x, y - 1, z) != BlockPathTypes.BLOCKED) y--;
        Node n = m_5676_(x, y, z);
        n.f_77282_ = m_77567_(f_77313_, x, y, z);
        n.f_77281_ = f_77313_.m_21439_(n.f_77282_);
        return n;
    }
    @Override public Target m_7568_(double x, double y, double z) { return m_230615_(x, y, z); }
    @Override public int m_6065_(Node[] out, Node node) {
        int n = 0, step = 0;
        BlockPathTypes above = m_77567_(f_77313_, node.f_77271_, node.f_77272_ + 1, node.f_77273_);
        BlockPathTypes here = m_77567_(f_77313_, node.f_77271_, node.f_77272_, node.f_77273_);
        if (f_77313_.m_21439_(above) >= 0 && here != BlockPathTypes.STICKY_HONEY) step = Mth.m_14143_(Math.max(1.0F, f_77313_.m_274421_()));
        double floor = m_142213_(new BlockPos(node.f_77271_, node.f_77272_, node.f_77273_));
        Node[] side = new Node[4];
        for (int i = 0; i < 4; i++) {
            Direction d = DIRS[i];
            Node nb = m_164725_(node.f_77271_ + d.m_122429_(), node.f_77272_, node.f_77273_ + d.m_122431_(), step, floor, d, here);
            side[i] = nb;
            if (m_77626_(nb, node)) out[n++] = nb;
        }
        for (int i = 0; i < 4; i++) {
            Direction a = DIRS[i], b = DIRS[(i + 1) % 4];
            Node diag = m_164725_(node.f_77271_ + a.m_122429_() + b.m_122429_(), node.f_77272_, node.f_77273_ + a.m_122431_() + b.m_122431_(), step, floor, a, here);
            if (m_77629_(node, side[i], side[(i + 1) % 4], diag)) out[n++] = diag;
        }
        return n;
    }
    protected boolean m_77626_(@Nullable Node n, Node from) { return n != null && !n.closed && (n.f_77281_ >= 0.0F || from.f_77281_ < 0.0F); }
    protected boolean m_77629_(Node from, @Nullable Node a, @Nullable Node b, @Nullable Node diag) {
        if (diag == null || a == null || b == null || diag.closed || a.f_77272_ > from.f_77272_ || b.f_77272_ > from.f_77272_) return false;
        if (a.f_77282_ == BlockPathTypes.WALKABLE_DOOR || b.f_77282_ == BlockPathTypes.WALKABLE_DOOR || diag.f_77282_ == BlockPathTypes.WALKABLE_DOOR) return false;
        boolean fence = a.f_77282_ == BlockPathTypes.FENCE && b.f_77282_ == BlockPathTypes.FENCE && f_77313_.m_20205_() < 0.5F;
        return diag.f_77281_ >= 0.0F && (a.f_77272_ < from.f_77272_ || a.f_77281_ >= 0.0F || fence) && (b.f_77272_ < from.f_77272_ || b.f_77281_ >= 0.0F || fence);
    }
    @Nullable
    protected Node m_164725_(int x, int y, int z, int step, double floorLevel, Direction dir, BlockPathTypes original) {
        Node node = null;
        if (m_142213_(new BlockPos(x, y, z)) - floorLevel > Math.max(1.125, f_77313_.m_274421_())) return null;
        BlockPathTypes type = m_77567_(f_77313_, x, y, z);
        float malus = f_77313_.m_21439_(type);
        if (malus >= 0.0F) node = costed(x, y, z, type, malus);
        if (type == BlockPathTypes.WALKABLE) return node;
        if ((node == null || node.f_77281_ < 0.0F) && step > 0 && (type != BlockPathTypes.FENCE || canWalkOverFences) && type != BlockPathTypes.UNPASSABLE_RAIL && type != BlockPathTypes.TRAPDOOR && type != BlockPathTypes.POWDER_SNOW) {
            node = m_164725_(x, y + 1, z, step - 1, floorLevel, dir, original);
        } else if (type == BlockPathTypes.OPEN) {
            int fall = 0, y0 = y;
            while (type == BlockPathTypes.OPEN) {
                if (--y < f_77312_.m_141937_()) return blocked(x, y0, z);
                if (fall++ >= f_77313_.m_6056_()) return blocked(x, y, z);
                type = m_77567_(f_77313_, x, y, z);
                malus = f_77313_.m_21439_(type);
                if (type != BlockPathTypes.OPEN && malus >= 0.0F) { node = costed(x, y, z, type, malus); break; }
                if (malus < 0.0F) return blocked(x, y, z);
            }
        }
        if (type == BlockPathTypes.FENCE && !canWalkOverFences) { node = m_5676_(x, y, z); node.closed = true; node.f_77282_ = type; node.f_77281_ = type.m_77124_(); }
        return node;
    }
    private Node costed(int x, int y, int z, BlockPathTypes type, float malus) { Node n = m_5676_(x, y, z); n.f_77282_ = type; n.f_77281_ = Math.max(n.f_77281_, malus); return n; }
    private Node blocked(int x, int y, int z) { Node n = m_5676_(x, y, z); n.f_77282_ = BlockPathTypes.BLOCKED; n.f_77281_ = -1.0F; return n; }
    protected double m_142213_(BlockPos pos) {
        return canFloat && f_77312_.m_6425_(pos).m_205070_(FluidTags.f_13131_) ? pos.m_123342_() + 0.5 : m_77611_(f_77312_, pos);
    }
    public static double m_77611_(BlockGetter level, BlockPos pos) {
        BlockPos below = pos.m_7495_();
        VoxelShape shape = level.m_8055_(below).m_60812_(level, below);
        return below.m_123342_() + (shape.m_83281_() ? 0.0 : shape.m_83297_(Direction.Axis.Y));
    }
    protected BlockPathTypes m_77567_(Mob mob, int x, int y, int z) {
        return cache.computeIfAbsent(BlockPos.m_121882_(x, y, z), k -> m_7209_(f_77312_, x, y, z, mob));
    }
    /**
     * Unlike vanilla, rails are never turned into UNPASSABLE_RAIL when the mob is neither on nor
     * above a rail, and UNPASSABLE_RAIL gets no priority after FENCE.
     */
    @Override public BlockPathTypes m_7209_(BlockGetter level, int x, int y, int z, Mob mob) {
        EnumSet<BlockPathTypes> types = EnumSet.noneOf(BlockPathTypes.class);
        BlockPathTypes start = BlockPathTypes.BLOCKED;
        for (int i = 0; i < f_77315_; i++) for (int j = 0; j < f_77316_; j++) for (int k = 0; k < f_77317_; k++) {
            BlockPathTypes t = m_8086_(level, x + i, y + j, z + k);
            if (t == BlockPathTypes.DOOR_WOOD_CLOSED && canOpenDoors && canPassDoors) t = BlockPathTypes.WALKABLE_DOOR;
            if (t == BlockPathTypes.DOOR_OPEN && !canPassDoors) t = BlockPathTypes.BLOCKED;
            if (i == 0 && j == 0 && k == 0) start = t;
            types.add(t);
        }
        if (types.contains(BlockPathTypes.FENCE)) return BlockPathTypes.FENCE;
        BlockPathTypes best = BlockPathTypes.BLOCKED;
        for (BlockPathTypes t : types) {
            if (mob.m_21439_(t) < 0.0F) return t;
            if (mob.m_21439_(t) >= mob.m_21439_(best)) best = t;
        }
        return start == BlockPathTypes.OPEN && mob.m_21439_(best) == 0.0F && f_77315_ <= 1 ? BlockPathTypes.OPEN : best;
    }
    @Override public BlockPathTypes m_8086_(BlockGetter level, int x, int y, int z) { return m_77604_(level, new BlockPos.MutableBlockPos(x, y, z)); }
    public static BlockPathTypes m_77604_(BlockGetter level, BlockPos.MutableBlockPos pos) {
        int x = pos.m_123341_(), y = pos.m_123342_(), z = pos.m_123343_();
        BlockPathTypes t = m_77643_(level, pos);
        if (t == BlockPathTypes.OPEN && y >= level.m_141937_() + 1) {
            BlockPathTypes below = m_77643_(level, pos.m_122178_(x, y - 1, z));
            t = below != BlockPathTypes.WALKABLE && below != BlockPathTypes.OPEN && below != BlockPathTypes.WATER && below != BlockPathTypes.LAVA ? BlockPathTypes.WALKABLE : BlockPathTypes.OPEN;
            if (below == BlockPathTypes.DAMAGE_FIRE) t = BlockPathTypes.DAMAGE_FIRE;
            if (below == BlockPathTypes.DAMAGE_OTHER) t = BlockPathTypes.DAMAGE_OTHER;
            if (below == BlockPathTypes.STICKY_HONEY) t = BlockPathTypes.STICKY_HONEY;
            if (below == BlockPathTypes.POWDER_SNOW) t = BlockPathTypes.DANGER_POWDER_SNOW;
            if (below == BlockPathTypes.DAMAGE_CAUTIOUS) t = BlockPathTypes.DAMAGE_CAUTIOUS;
        }
        if (t == BlockPathTypes.WALKABLE) t = m_77607_(level, pos.m_122178_(x, y, z), t);
        pos.m_122178_(x, y, z);
        return t;
    }
    /**
     * Unlike Forge, no per-block adjacent path type hook is consulted before the fixed neighbour
     * checks.
     */
    public static BlockPathTypes m_77607_(BlockGetter level, BlockPos.MutableBlockPos pos, BlockPathTypes t) {
        int x = pos.m_123341_(), y = pos.m_123342_(), z = pos.m_123343_();
        for (int i = -1; i <= 1; i++) for (int j = -1; j <= 1; j++) for (int k = -1; k <= 1; k++) {
            if (i == 0 && k == 0) continue;
            BlockState s = level.m_8055_(pos.m_122178_(x + i, y + j, z + k));
            if (s.m_60713_(Blocks.f_50128_) || s.m_60713_(Blocks.f_50685_)) return BlockPathTypes.DANGER_OTHER;
            if (m_77622_(s)) return BlockPathTypes.DANGER_FIRE;
            if (level.m_6425_(pos).m_205070_(FluidTags.f_13131_)) return BlockPathTypes.WATER_BORDER;
        }
        return t;
    }
    /**
     * Unlike vanilla, no block is classed as POWDER_SNOW, STICKY_HONEY, COCOA or DAMAGE_CAUTIOUS
     * here except through its own path type hook. Only trapdoor blocks count as TRAPDOOR.
     */
    protected static BlockPathTypes m_77643_(BlockGetter level, BlockPos pos) {
        BlockState s = level.m_8055_(pos);
        Block b = s.m_60734_();
        BlockPathTypes forced = b.getBlockPathType(s, level, pos, null);
        if (forced != null) return forced;
        if (s.m_60795_()) return BlockPathTypes.OPEN;
        if (b instanceof TrapDoorBlock) return BlockPathTypes.TRAPDOOR;
        if (s.m_60713_(Blocks.f_50128_) || s.m_60713_(Blocks.f_50685_)) return BlockPathTypes.DAMAGE_OTHER;
        FluidState fluid = level.m_6425_(pos);
        if (fluid.m_205070_(FluidTags.f_13132_)) return BlockPathTypes.LAVA;
        if (m_77622_(s)) return BlockPathTypes.DAMAGE_FIRE;
        if (b instanceof DoorBlock) return s.m_61143_(DoorBlock.f_52727_) ? BlockPathTypes.DOOR_OPEN : s.m_60713_(Blocks.f_50166_) ? BlockPathTypes.DOOR_IRON_CLOSED : BlockPathTypes.DOOR_WOOD_CLOSED;
        if (b instanceof BaseRailBlock) return BlockPathTypes.RAIL;
        if (b instanceof LeavesBlock) return BlockPathTypes.LEAVES;
        if (s.m_204336_(BlockTags.f_13039_) || s.m_204336_(BlockTags.f_13032_) || b instanceof FenceGateBlock && !s.m_61143_(FenceGateBlock.f_53341_)) return BlockPathTypes.FENCE;
        if (!b.m_7357_(s, level, pos, PathComputationType.LAND)) return BlockPathTypes.BLOCKED;
        return fluid.m_205070_(FluidTags.f_13131_) ? BlockPathTypes.WATER : BlockPathTypes.OPEN;
    }
    public static boolean m_77622_(BlockState s) {
        return s.m_204336_(BlockTags.f_13076_) || s.m_60713_(Blocks.f_49991_) || s.m_60713_(Blocks.f_50450_) || s.m_204336_(BlockTags.f_13087_) && s.m_61143_(CampfireBlock.f_51227_);
    }
}
