package com.zenrovel.nest.farm;

import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestAccess;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.build.kits.ExtraKit;
import com.zenrovel.nest.secret.Extra;
import com.zenrovel.nest.secret.NestExtras;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Older rooms laid a carpet on the first cell past their passage, which a grown zombie cannot
 * step over into the room. Once no player is near, the carpet is taken out of the room's fill
 * and out of the world.
 */
public final class RoomDoors {
    /** Tests only: door carpets taken out. */
    public static int testRemoved;

    private RoomDoors() {
    }

    /** The first cell past the passage, as a packed position. */
    public static long cell(Extra e) {
        // Callers must make sure there is a cell and a face; pending() checks both.
        return ExtraKit.frame(BlockPos.m_122022_(e.cells[0]), e.face).toWorld(ExtraKit.PAST_DOOR).m_121878_();
    }

    /** Whether the room's fill still lays a carpet on its door cell. */
    public static boolean pending(Extra e) {
        if (e.cells.length == 0 || e.face == null) {
            return false;
        }
        BlockState at = e.fillAt(cell(e));
        // The fill entry is the record of the work left to do.
        return at != null && at.m_60713_(Blocks.f_50350_);
    }

    /** Takes the door carpet out while no player is near; false when there was nothing to do yet. */
    public static boolean fix(ServerLevel level, Nest n, Extra e) {
        if (!pending(e)) {
            return false;
        }
        long key = cell(e);
        BlockPos pos = BlockPos.m_122022_(key);
        BlockState at = NestAccess.state(level, pos);
        // An unloaded cell or a player nearby leaves the carpet for a later tick.
        if (at == null || NestManager.playerWithin(level, Vec3.m_82512_(pos), NestManager.watchRadius(), true)) {
            return false;
        }
        // A carpet a player took already needs only the record fixed.
        if (at.m_60713_(Blocks.f_50350_)) {
            NestAccess.setBlock(level, pos, Blocks.f_50016_.m_49966_(), 3);
        }
        // Removing the fill entry ends pending(), so each room is fixed once.
        e.fill.removeIf(f -> f.pos() == key);
        NestExtras.changed(n);
        NestManager.data(level).m_77762_();
        testRemoved++;
        return true;
    }

    /** Fixes the door of every built room. */
    public static void tick(ServerLevel level, Nest n) {
        for (Extra e : n.extras) {
            // Only built rooms have their doors fixed.
            if (e.state == 2) {
                fix(level, n, e);
            }
        }
    }
}
