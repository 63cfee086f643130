package com.zenrovel.liza;

import com.zenrovel.nest.HomeRegistry;
import com.zenrovel.nest.NestAccess;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestProtection;
import com.zenrovel.nest.raid.RaidPlanner;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.ForgeEventFactory;

/**
 * Where Liza may act: on loaded ground inside the build height and world border, never on a
 * nest or protected ground, and never on somebody else's base.
 */
public final class LizaRules {
    private LizaRules() {}

    /** Whether Liza may place a block at this position, mob griefing included. */
    public static boolean mayPlace(ServerLevel level, Liza liza, BlockPos pos) {
        return whyNot(level, liza, pos, true) == null;
    }

    /**
     * The first reason she may not act at this position, or null if she may.
     *
     * <p>With {@code griefing}, the mob griefing event must also allow her.</p>
     */
    @Nullable
    public static String whyNot(ServerLevel level, Liza liza, BlockPos pos, boolean griefing) {
        if (!NestAccess.loadedAround(level, pos)) return "unloaded";
        // Positions outside the build height or the world border come back as "border".
        if (level.m_151570_(pos) || !level.m_6857_().m_61937_(pos)) return "border";
        if (NestManager.nestAt(level, pos) != null || NestProtection.isProtected(level, pos)) {
            return "nest";
        }
        if (!landFree(level, liza.ownerId(), pos)) return "base";
        // The griefing event fires last, only once every positional check has passed.
        if (griefing && !ForgeEventFactory.getMobGriefingEvent(level, liza)) return "griefing";
        return null;
    }

    /**
     * Whether the position lies outside every nearby house not owned by {@code owner}; always true
     * outside the overworld.
     */
    public static boolean landFree(ServerLevel level, @Nullable UUID owner, BlockPos pos) {
        if (level.m_46472_() != Level.f_46428_) {
            return true;
        }
        List<RaidPlanner.House> houses = new ArrayList<>(2);
        // Only houses within 64 blocks are gathered, which matches the largest radius below.
        NestManager.data(level).homes.housesNear(pos, 64.0, houses);
        for (RaidPlanner.House h : houses) {
            // A house owned by the same UUID never blocks; a null owner is blocked by every house.
            if (owner != null && owner.equals(h.owner())) {
                continue;
            }
            // The guard radius is the house extent plus 8, capped at 64; e.g. extent 10 guards 18
            // blocks.
            double r = Math.min(h.extent() + 8.0, 64.0);
            if (HomeRegistry.horizontalSq(pos.m_123341_() + 0.5, pos.m_123343_() + 0.5, h.pos()) <= r * r) {
                return false;
            }
        }
        return true;
    }

    /**
     * Place as her: set the block, then fire the place event with her as the placer. If the event
     * is cancelled, the snapshot puts the old block back.
     */
    public static boolean place(ServerLevel level, Liza liza, BlockPos pos, BlockState state) {
        BlockSnapshot snapshot = BlockSnapshot.create(level.m_46472_(), level, pos);
        // Flag 3 updates the block and sends it to clients; a set that changes nothing returns
        // false before any event fires.
        if (!level.m_7731_(pos, state, 3)) {
            return false;
        }
        if (ForgeEventFactory.onBlockPlace(liza, snapshot, Direction.UP)) {
            // The snapshot was taken before the set, so restoring it brings the old block back
            // after a cancelled event.
            snapshot.restore(true, false);
            return false;
        }
        return true;
    }
}
