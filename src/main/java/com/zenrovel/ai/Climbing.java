package com.zenrovel.ai;

import com.zenrovel.SZConfig;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;

/**
 * Shared policy for {@link ClimbingNavigation}: which blocks count as climbable, how
 * trapdoors over ladders are handled, and which mobs may climb.
 */
public final class Climbing {

    private Climbing() {}

    /** The config switch for ladder climbing. */
    public static boolean enabled() {
        return SZConfig.climbLadders();
    }

    /** Only mobs narrower than one block fit on a ladder. */
    public static boolean fits(Mob mob) {
        // A width of exactly 1.0 is refused.
        return mob.m_20205_() < 1.0F;
    }

    /** Climbable blocks, plus open trapdoors above a ladder facing the same way. */
    public static boolean isClimbable(BlockGetter level, BlockPos pos, BlockState state) {
        // Waterlogged ladders and vines are never treated as climbable.
        if (!state.m_60819_().m_76178_()) return false;   // fluid-filled blocks are never climbed
        if (state.m_204336_(BlockTags.f_13082_)) return true;
        if (state.m_60734_() instanceof TrapDoorBlock
                && state.<Boolean>m_61143_(TrapDoorBlock.f_57514_)) {
            BlockState below = level.m_8055_(pos.m_7495_());
            return below.m_60734_() instanceof LadderBlock
                    && below.m_61143_(LadderBlock.f_54337_) == state.m_61143_(TrapDoorBlock.f_54117_);
        }
        return false;
    }

    /** Every climbable may be climbed down except the one excluded block. */
    public static boolean canClimbDown(BlockState state) {
        return !state.m_60713_(Blocks.f_50616_);
    }

    /** Climbing is enabled and the mob uses {@link ClimbingNavigation}. */
    public static boolean climbs(Mob mob) {
        return enabled() && mob.m_21573_() instanceof ClimbingNavigation;
    }

    /** A climbing mob off the ground, not riding, and on a climbable. */
    public static boolean hangsOn(Mob mob) {
        return climbs(mob) && !mob.m_20096_() && !mob.m_20159_() && mob.m_6147_();
    }

    /** A closed trapdoor that would be climbable if it were open. */
    public static boolean isHatchOverLadder(BlockGetter level, BlockPos pos, BlockState state) {
        return state.m_60734_() instanceof TrapDoorBlock
                && !state.<Boolean>m_61143_(TrapDoorBlock.f_57514_)
                && isClimbable(level, pos, state.m_61124_(TrapDoorBlock.f_57514_, true));
    }

    /** Scans up to three blocks up from head height through climbables; returns the closed
     *  trapdoor over a ladder where the climbable column ends, or null. */
    @Nullable
    public static BlockPos hatchAbove(BlockGetter level, double x, double feetY, double z, float height) {
        // The scan starts at head height, so the first block checked is the one at the top of the
        // mob.
        BlockPos.MutableBlockPos scan = BlockPos.m_274561_(x, feetY + height, z).m_122032_();
        for (int i = 0; i < 3; i++) {
            BlockState state = level.m_8055_(scan);
            if (!isClimbable(level, scan, state)) {
                // The scan stops at the first non-climbable block; only a closed hatch there is
                // returned.
                return isHatchOverLadder(level, scan, state) ? scan.m_7949_() : null;
            }
            scan.m_122173_(Direction.UP);
        }
        return null;
    }

    /** Forces a trapdoor open with break particles and the door-break sound. */
    public static void burstOpen(ServerLevel level, BlockPos pos, BlockState state, Mob mob) {
        level.m_46796_(2001, pos, Block.m_49956_(state));         // block break particles
        level.m_46796_(1021, pos, 0);                             // zombie breaks door sound
        // Flag 3 updates neighbours and sends the change to clients.
        level.m_7731_(pos, state.m_61124_(TrapDoorBlock.f_57514_, true), 3);
        level.m_142346_(mob, GameEvent.f_157796_, pos);
    }
}
