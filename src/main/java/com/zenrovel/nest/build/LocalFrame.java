package com.zenrovel.nest.build;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * The transform between a plan's own frame and the world: an origin, and one of the
 * four quarter turns.
 * <p>
 * A plan faces south in its own frame; {@link #of} turns it to the facing it is given.
 */
public final class LocalFrame {

    /**
     * Held as an immutable block position.
     */
    private final BlockPos origin;
    private final Rotation rotation;
    /**
     * The turn that undoes rotation: CLOCKWISE_90 pairs with COUNTERCLOCKWISE_90, and NONE and
     * CLOCKWISE_180 undo themselves.
     */
    private final Rotation inverse;

    public LocalFrame(BlockPos origin, Rotation rotation) {
        this.origin = origin.m_7949_();
        this.rotation = rotation;
        // Relies on Rotation's order NONE, CLOCKWISE_90, CLOCKWISE_180, COUNTERCLOCKWISE_90, so 4
        // minus a turn undoes it.
        this.inverse = quarter(4 - rotation.ordinal());
    }

    /** The frame at {@code origin}, turned so that local south points along {@code facing}. */
    public static LocalFrame of(BlockPos origin, Direction facing) {
        return new LocalFrame(origin, rotationOf(facing));
    }

    /** The quarter turn that takes south to this facing. */
    public static Rotation rotationOf(Direction facing) {
        // Up and down fall to the default and give no turn.
        return switch (facing) {
            case WEST -> Rotation.CLOCKWISE_90;
            case NORTH -> Rotation.CLOCKWISE_180;
            case EAST -> Rotation.COUNTERCLOCKWISE_90;
            default -> Rotation.NONE;
        };
    }

    /** A turn by {@code n} quarters, whatever the caller's maths produced. */
    public static Rotation quarter(int n) {
        // Also handles negative input, e.g. -1 gives 3 and 5 gives 1.
        return Rotation.values()[((n % 4) + 4) % 4];
    }

    /**
     * The frame that puts the local box, turned by {@code rotation}, where the placed box is.
     */
    public static LocalFrame fit(BoundingBox placed, BoundingBox local, Rotation rotation) {
        // A turn can swap which corner is smallest, so both corners are turned and the least is
        // taken per axis.
        BlockPos a = new BlockPos(local.m_162395_(), local.m_162396_(), local.m_162398_()).m_7954_(rotation);
        BlockPos b = new BlockPos(local.m_162399_(), local.m_162400_(), local.m_162401_()).m_7954_(rotation);
        BlockPos min = new BlockPos(Math.min(a.m_123341_(), b.m_123341_()),
                Math.min(a.m_123342_(), b.m_123342_()), Math.min(a.m_123343_(), b.m_123343_()));
        // The origin is moved so the turned local minimum lands on the placed minimum.
        return new LocalFrame(new BlockPos(placed.m_162395_(), placed.m_162396_(), placed.m_162398_())
                .m_121996_(min), rotation);
    }

    public BlockPos origin() {
        return origin;
    }

    public Rotation rotation() {
        return rotation;
    }

    /** The world direction the local +Z ends up pointing. */
    public Direction facing() {
        return rotation.m_55954_(Direction.SOUTH);
    }

    /** Where a plan coordinate sits in the world. */
    public BlockPos toWorld(int x, int y, int z) {
        // Turns about the plan's own (0,0,0) first, then adds the origin.
        return origin.m_121955_(new BlockPos(x, y, z).m_7954_(rotation));
    }

    public BlockPos toWorld(BlockPos local) {
        return origin.m_121955_(local.m_7954_(rotation));
    }

    /** Where a world position sits in the plan's frame. */
    public BlockPos toLocal(BlockPos world) {
        // The reverse of toWorld: subtract the origin first, then undo the turn.
        return world.m_121996_(origin).m_7954_(inverse);
    }

    /** A direction as the world sees it. */
    public Direction toWorld(Direction local) {
        return rotation.m_55954_(local);
    }

    public Direction toLocal(Direction world) {
        return inverse.m_55954_(world);
    }

    /** A block state turned like everything else in the frame. */
    public BlockState toWorld(BlockState state) {
        return state.m_60717_(rotation);
    }

    /** A box as the world sees it. */
    public BoundingBox toWorld(BoundingBox local) {
        // Both corners are mapped and the box is rebuilt from them, since a turn can swap min and
        // max.
        return BoundingBox.m_162375_(
                toWorld(local.m_162395_(), local.m_162396_(), local.m_162398_()),
                toWorld(local.m_162399_(), local.m_162400_(), local.m_162401_()));
    }

    /** A world box in the plan's frame. */
    public BoundingBox toLocal(BoundingBox world) {
        return BoundingBox.m_162375_(
                toLocal(new BlockPos(world.m_162395_(), world.m_162396_(), world.m_162398_())),
                toLocal(new BlockPos(world.m_162399_(), world.m_162400_(), world.m_162401_())));
    }

    /** A frame nested inside this one. Its origin is in THIS frame's coordinates. */
    public LocalFrame child(LocalFrame inner) {
        // The turns add, so the inner frame ends up turned by both.
        return new LocalFrame(toWorld(inner.origin), rotation.m_55952_(inner.rotation));
    }

    @Override
    public String toString() {
        return "LocalFrame[" + origin.m_123344_() + ", " + facing() + "]";
    }
}
