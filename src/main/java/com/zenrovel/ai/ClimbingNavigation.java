package com.zenrovel.ai;

import com.zenrovel.ai.path.CachingWalkNodeEvaluator;
import com.zenrovel.ai.path.SmartNavigation;

import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.PathNavigationRegion;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Navigation that lets mobs path up and down climbable blocks such as ladders, and steers them
 * along the climbing parts of a path.
 */
public class ClimbingNavigation extends SmartNavigation {

    /**
     * Added to the pathfinding malus of every climb node, so a ladder step costs at least half a
     * block more than it would on its own.
     */
    static final float CLIMB_COST = 0.5F;
    /** Largest drop allowed when stepping down off a climbable. */
    static final int SAFE_DROP = 2;
    /** How far down a climbable column is followed when judging whether it leads anywhere. */
    static final int LONG_WAY_DOWN = 32;

    public ClimbingNavigation(Mob mob, Level level) {
        super(mob, level);
    }

    @Override
    protected CachingWalkNodeEvaluator createEvaluator() {
        return new Evaluator();
    }

    /** Climbing changes which cells count as walkable: climbers and plain walkers must not share a memo slot. */
    @Override
    protected int memoVariant() {
        return Climbing.enabled() ? 1 : 0;
    }

    @Override
    @Nullable
    protected Path m_148222_(Set<BlockPos> targets, int regionOffset, boolean offsetUpward, int accuracy, float followRange) {
        Path path = super.m_148222_(targets, regionOffset, offsetUpward, accuracy, followRange);
        // Skips the path already being followed and paths that reached their target; only an
        // unfinished path ending mid-climb is trimmed.
        if (path != null && path != this.f_26496_ && !path.m_77403_() && Climbing.enabled()) {
            Node end = path.m_77395_();
            if (end != null && end.f_77282_ != BlockPathTypes.WALKABLE && climbable(end)
                    && Climbing.hatchAbove(this.f_26495_, end.f_77271_ + 0.5, end.f_77272_, end.f_77273_ + 0.5, this.f_26494_.m_20206_()) == null) {
                // The path ends partway up a climb with no opening above it: drop the trailing
                // climbable nodes, keeping at least the first node.
                int cut = path.m_77398_();
                // Walks back over the trailing climbable nodes; stopping at 1 keeps the first
                // node, so the path never becomes empty.
                while (cut > 1 && climbable(path.m_77375_(cut - 1))) {
                    cut--;
                }
                path.m_77388_(cut);
            }
        }
        return path;
    }

    private boolean climbable(Node n) {
        BlockPos p = n.m_77288_();
        return Climbing.isClimbable(this.f_26495_, p, this.f_26495_.m_8055_(p));
    }

    @Override
    protected boolean m_7632_() {
        return super.m_7632_()
                || Climbing.enabled() && !this.f_26494_.m_20159_() && (this.f_26494_.m_6147_() || overTopRung());
    }

    /** In the air directly above a climbable block. */
    private boolean overTopRung() {
        if (this.f_26494_.m_20096_()) return false;
        BlockPos below = this.f_26494_.m_20183_().m_7495_();
        return Climbing.isClimbable(this.f_26495_, below, this.f_26495_.m_8055_(below));
    }

    @Override
    protected void m_7636_() {
        // While climbing in the column of the next node, advance along the path by height
        // instead of by horizontal distance.
        if (Climbing.enabled() && this.f_26496_ != null) {
            Node next = this.f_26496_.m_77401_();
            boolean ownColumn = next.f_77271_ == this.f_26494_.m_146903_() && next.f_77273_ == this.f_26494_.m_146907_();
            // Height-based arrival applies only when the mob is in the node's column, is climbing,
            // and is either airborne or still at a different block height than the node.
            if (ownColumn && (!this.f_26494_.m_20096_() || next.f_77272_ != this.f_26494_.m_146904_()) && this.f_26494_.m_6147_()) {
                int nextIdx = this.f_26496_.m_77399_();
                Node cur = nextIdx > 0 ? this.f_26496_.m_77375_(nextIdx - 1) : null;
                double dy = this.f_26494_.m_20186_() - next.f_77272_;
                // Climbing up counts as arrived a little below the node; climbing down once the
                // feet are at (or, when standing, just above) the node's level.
                boolean arrived = cur == null || cur.f_77272_ == next.f_77272_
                        ? Math.abs(dy) < 1.0
                        : cur.f_77272_ < next.f_77272_
                                ? dy > -0.5
                                : dy < 0.1 || this.f_26494_.m_20096_() && dy < 0.6;
                if (arrived) {
                    this.f_26496_.m_77374_();
                }
                // Stuck detection still runs, because the early return skips the normal following
                // logic.
                this.m_6481_(this.m_7475_());
                return;
            }
        }
        super.m_7636_();
    }

    /**
     * Steers the mob while it is on a climbable part of the path.
     *
     * @return whether climbing handled this tick's movement.
     */
    boolean steer(boolean otherWish) {
        // Gives up control while riding, with no path left to follow, or while hurt, so knockback
        // and other goals are not overridden.
        if (!Climbing.enabled() || this.f_26494_.m_20159_() || m_26574_() || this.f_26494_.f_20916_ > 0) return false;
        boolean ground = this.f_26494_.m_20096_();
        Node next = m_26571_() ? null : this.f_26496_.m_77401_();
        // On the ground, climbing steers only when the next node is higher; off a climbable it
        // never steers.
        if (ground && (next == null || next.f_77272_ <= this.f_26494_.m_146904_()) || !this.f_26494_.m_6147_()) {
            return false;
        }
        if (next == null) {
            // No path left: hold on to the climbable instead of sliding down.
            if (!otherWish && holdsOn()) {
                Vec3 v = this.f_26494_.m_20184_();
                // Clamps vertical speed at zero so the mob hangs on the rung; horizontal motion is
                // left as is.
                this.f_26494_.m_20334_(v.f_82479_, Math.max(v.f_82480_, 0.0), v.f_82481_);
                this.f_26494_.m_21564_(0.0F);
                this.f_26494_.m_21570_(0.0F);
                return true;
            }
            return false;
        }
        double tx = next.f_77271_ + 0.5;
        double tz = next.f_77273_ + 0.5;
        double dy = next.f_77272_ - this.f_26494_.m_20186_();
        if (next.f_77271_ == this.f_26494_.m_146903_() && next.f_77273_ == this.f_26494_.m_146907_()) {
            // Same column as the next node: centre on it and climb.
            Vec3 v = this.f_26494_.m_20184_();
            // Moves a fifth of the remaining offset to the column centre each tick, e.g. 0.4 off
            // centre gives 0.08.
            this.f_26494_.m_20334_((tx - this.f_26494_.m_20185_()) * 0.2, v.f_82480_, (tz - this.f_26494_.m_20189_()) * 0.2);
            this.f_26494_.m_21564_(0.0F);
            this.f_26494_.m_21570_(0.0F);
            if (dy > 0.0) {
                this.f_26494_.m_21569_().m_24901_();
            }
            return true;
        }
        // Converts radians to degrees and subtracts 90 so that yaw 0 faces +Z, as entity yaw
        // expects; the turn is limited to 90 degrees per tick.
        float yaw = (float) (Mth.m_14136_(tz - this.f_26494_.m_20189_(), tx - this.f_26494_.m_20185_()) * 57.2957763671875) - 90.0F;
        this.f_26494_.m_146922_(Mth.m_14148_(this.f_26494_.m_146908_(), yaw, 90.0F));
        this.f_26494_.m_7910_((float) (this.f_26497_ * this.f_26494_.m_21133_(Attributes.f_22279_)));
        if (dy > 0.0) {
            this.f_26494_.m_21569_().m_24901_();
        }
        return true;
    }

    /** Whether to hang on: the finished path ends right here, or there is an opening above. */
    private boolean holdsOn() {
        if (this.f_26496_ != null && this.f_26496_.m_77403_()) {
            Node end = this.f_26496_.m_77395_();
            // Hanging on counts only when the finished path ends in the mob's own column within
            // one block of its height.
            if (end != null && end.f_77271_ == this.f_26494_.m_146903_() && end.f_77273_ == this.f_26494_.m_146907_()
                    && Math.abs(end.f_77272_ - this.f_26494_.m_146904_()) <= 1) {
                return true;
            }
        }
        return Climbing.hatchAbove(this.f_26495_, this.f_26494_.m_20185_(), this.f_26494_.m_20186_(), this.f_26494_.m_20189_(), this.f_26494_.m_20206_()) != null;
    }

    /**
     * Walk node evaluator that also offers moves up and down climbable blocks.
     */
    public static class Evaluator extends CachingWalkNodeEvaluator {

        private static final int CLIMBABLE = 0b01;
        /**
         * The flag is stored inverted so a cleared bit means the mob can climb down into the
         * block.
         */
        private static final int SCAFFOLDING = 0b10; // set when the block cannot be climbed down through

        private final BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();
        private boolean climbing;

        @Override
        public void m_6028_(PathNavigationRegion level, Mob mob) {
            super.m_6028_(level, mob);
            this.climbing = Climbing.enabled() && Climbing.fits(mob);
        }

        @Override
        protected int judge(BlockGetter level, BlockPos pos, BlockState state) {
            return (Climbing.isClimbable(level, pos, state) ? CLIMBABLE : 0)
                    | (Climbing.canClimbDown(state) ? 0 : SCAFFOLDING);
        }

        private boolean climbable(int x, int y, int z) {
            return (blockKind(x, y, z) & CLIMBABLE) != 0;
        }

        private boolean canClimbDownInto(int x, int y, int z) {
            return (blockKind(x, y, z) & SCAFFOLDING) == 0;
        }

        @Override
        public Node m_7171_() {
            // Grounded mobs, or evaluators with climbing off, start where a walker would.
            if (!this.climbing || this.f_77313_.m_20096_()) {
                return super.m_7171_();
            }
            // Off the ground on a climbable: start the path on the rung instead of below it.
            BlockPos feet = this.f_77313_.m_20183_();
            if (climbable(feet.m_123341_(), feet.m_123342_(), feet.m_123343_())) {
                return this.m_230631_(feet);
            }
            // The feet may already be just above the top rung, so the block below is tried too.
            if (climbable(feet.m_123341_(), feet.m_123342_() - 1, feet.m_123343_())) {
                return this.m_230631_(feet.m_7495_());
            }
            return super.m_7171_();
        }

        @Override
        public int m_6065_(Node[] nodes, Node source) {
            int n = super.m_6065_(nodes, source);
            if (!this.climbing) {
                return n;
            }
            boolean onClimbable = climbable(source.f_77271_, source.f_77272_, source.f_77273_);

            if (onClimbable) {
                // On a climbable, drop neighbours more than two blocks below.
                int kept = 0;
                for (int idx = 0; idx < n; idx++) {
                    // The walk evaluator can offer long falls; from a rung, any neighbour more
                    // than two blocks lower is removed.
                    if (source.f_77272_ - nodes[idx].f_77272_ <= 2) {
                        nodes[kept++] = nodes[idx];
                    }
                }
                n = kept;
            }

            // Climb up from a climbable or a walkable cell when the cell above is climbable.
            if ((onClimbable || source.f_77282_ == BlockPathTypes.WALKABLE)
                    && climbable(source.f_77271_, source.f_77272_ + 1, source.f_77273_)) {
                Node up = climbTo(source.f_77271_, source.f_77272_ + 1, source.f_77273_);
                // The climb node must exist and be unvisited before it is added.
                if (this.m_77626_(up, source)) {
                    nodes[n++] = up;
                }
            }

            // Climb down from a climbable when the cell below can be entered.
            if (onClimbable && canClimbDownInto(source.f_77271_, source.f_77272_ - 1, source.f_77273_)) {
                Node down = this.m_164725_(source.f_77271_, source.f_77272_ - 1, source.f_77273_, 0, source.f_77272_, Direction.DOWN, source.f_77282_);
                // The inherited lookup may return a node that is not below, or one more than
                // SAFE_DROP below, after falling; both are rejected.
                if (this.m_77626_(down, source) && down.f_77272_ < source.f_77272_
                        && source.f_77272_ - down.f_77272_ <= SAFE_DROP) {
                    nodes[n++] = down;
                }
            }
            return n;
        }

        @Override
        @Nullable
        protected Node m_164725_(int x, int y, int z, int i, double height, Direction fromDir, BlockPathTypes original) {
            // A fall that passes a climbable catches on it.
            if (this.climbing) {
                // Climbable cells on the way down are checked before the normal fall search, so a
                // fall stops at the first usable rung.
                Node rung = this.catchOnTheWayDown(x, y, z);
                if (rung != null) return rung;
            }
            return super.m_164725_(x, y, z, i, height, fromDir, original);
        }

        /**
         * Looks straight down through open cells, within the mob's fall distance, for a climbable
         * to catch onto.
         */
        @Nullable
        private Node catchOnTheWayDown(int x, int y, int z) {
            if (m_77567_(this.f_77313_, x, y, z) != BlockPathTypes.OPEN) return null;
            // The scan never goes below the world floor or deeper than the mob's maximum fall
            // distance.
            int floor = Math.max(this.f_77312_.m_141937_(), y - this.f_77313_.m_6056_());
            for (int cy = y; cy >= floor; cy--) {
                if (climbable(x, cy, z)) {
                    // A climbable that cannot be climbed down through is only taken at the start cell.
                    if (!canClimbDownInto(x, cy, z)) return cy == y ? climbTo(x, cy, z) : null;
                    return leadsDown(x, cy, z) ? climbTo(x, cy, z) : null;
                }
                // Any non-open cell between the start and a climbable stops the fall before it is
                // reached.
                if (cy < y && m_77567_(this.f_77313_, x, cy, z) != BlockPathTypes.OPEN) return null;
            }
            return null;
        }

        /** Does the climbable column lead down to something the mob may stand on? */
        private boolean leadsDown(int x, int topClimbable, int z) {
            int lowest = Math.max(this.f_77312_.m_141937_(), topClimbable - LONG_WAY_DOWN);
            int bottom = topClimbable;
            // Follows the column downward, at most LONG_WAY_DOWN blocks, as long as each cell can
            // be climbed down into.
            while (bottom > lowest && climbable(x, bottom - 1, z) && canClimbDownInto(x, bottom - 1, z)) {
                bottom--;
            }
            // A column that runs to the search limit is taken as leading somewhere rather than
            // rejected.
            if (bottom == lowest) {
                return true;
            }
            // Look up to two blocks below the column's foot for something to land on.
            for (int cy = bottom; cy >= bottom - 2 && cy >= this.f_77312_.m_141937_(); cy--) {
                BlockPathTypes type = m_77567_(this.f_77313_, x, cy, z);
                if (type != BlockPathTypes.OPEN) {
                    // The first non-open cell decides: the mob may land there only if its malus is
                    // non-negative.
                    return this.f_77313_.m_21439_(type) >= 0.0F;
                }
            }
            return false;
        }

        @Nullable
        private Node climbTo(int x, int y, int z) {
            BlockPathTypes type = m_77567_(this.f_77313_, x, y, z);
            float malus = this.f_77313_.m_21439_(type);
            if (malus < 0 || !bodyFits(x, y, z)) {
                return null;
            }
            Node n = this.m_5676_(x, y, z);
            n.f_77282_ = type;
            // Cost is never lowered: it keeps any higher cost already on the node and otherwise
            // sets malus plus CLIMB_COST, e.g. malus 0 gives 0.5.
            n.f_77281_ = Math.max(n.f_77281_, malus + CLIMB_COST);
            return n;
        }

        /** Whether the mob's body, centred on the cell, collides with nothing in its column. */
        private boolean bodyFits(int x, int y, int z) {
            // Shrinks the box by 0.001 on each side and lifts it 0.001 off the floor so that
            // touching neighbouring blocks does not count as a collision.
            double half = this.f_77313_.m_20205_() / 2.0 - 0.001;
            VoxelShape body = Shapes.m_83064_(new AABB(x + 0.5 - half, y + 0.001, z + 0.5 - half, x + 0.5 + half, y + this.f_77313_.m_20206_(), z + 0.5 + half));
            int top = Mth.m_14167_(y + this.f_77313_.m_20206_());
            for (int dy = y; dy < top; dy++) {
                BlockState state = this.f_77312_.m_8055_(this.probe.m_122178_(x, dy, z));
                // This block type is skipped, so its shape never blocks the body.
                if (state.m_60713_(Blocks.f_50616_)) continue;
                VoxelShape shape = state.m_60812_(this.f_77312_, this.probe);
                if (!shape.m_83281_() && Shapes.m_83157_(shape.m_83216_(x, dy, z), body, BooleanOp.f_82689_)) {
                    return false;
                }
            }
            return true;
        }

        /** A climbable cell counts as floor at its own height. */
        @Override
        protected double m_142213_(BlockPos pos) {
            // Climbable cells report their own Y as floor height, so nodes on a rung are not
            // pushed down to the ground below.
            return this.climbing && climbable(pos.m_123341_(), pos.m_123342_(), pos.m_123343_())
                    ? pos.m_123342_()
                    : super.m_142213_(pos);
        }
    }
}
