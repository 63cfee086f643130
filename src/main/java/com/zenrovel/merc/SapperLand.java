package com.zenrovel.merc;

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
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * Whether a block is one a sapper mercenary may work on.
 */
public final class SapperLand {
    private SapperLand() {
    }

    /**
     * Whether {@code merc} may work at {@code cell}: the mercenary has a base, the area is loaded, the cell is
     * inside the build height and the world border, outside any nest and protected land, within 64 blocks of the
     * base, and not on another owner's land.
     */
    public static boolean ok(ServerLevel level, Mercenary merc, BlockPos cell) {
        BlockPos base = merc.base();
        // Loaded state is checked first, so unloaded cells are never queried further.
        if (base == null || !NestAccess.loadedAround(level, cell) || level.m_151570_(cell)
            || !level.m_6857_().m_61937_(cell)) {
            return false;
        }
        if (NestManager.nestAt(level, cell) != null || NestProtection.isProtected(level, cell)) {
            return false;
        }
        double r = 64.0;
        return HomeRegistry.horizontalSq(cell.m_123341_() + 0.5, cell.m_123343_() + 0.5, base) <= r * r
            && landFree(level, merc.ownerId().orElse(null), cell);
    }

    /**
     * Whether {@code cell} lies outside the land of every house not owned by {@code owner}. Only the overworld
     * has such land.
     */
    public static boolean landFree(ServerLevel level, @Nullable UUID owner, BlockPos cell) {
        if (level.m_46472_() != Level.f_46428_) {
            return true;
        }
        List<RaidPlanner.House> houses = new ArrayList<>(2);
        // Searches 64 blocks, which matches the largest land radius used below, so no house that
        // could cover the cell is missed.
        NestManager.data(level).homes.housesNear(cell, 64.0, houses);
        for (RaidPlanner.House h : houses) {
            // Ownerless mercenaries respect every house, including houses that have no owner.
            if (owner != null && owner.equals(h.owner())) {
                continue;
            }
            // Land reaches 8 blocks past the house extent, capped at 64.
            double r = Math.min(h.extent() + 8.0, 64.0);
            if (HomeRegistry.horizontalSq(cell.m_123341_() + 0.5, cell.m_123343_() + 0.5, h.pos()) <= r * r) {
                return false;
            }
        }
        return true;
    }
}
