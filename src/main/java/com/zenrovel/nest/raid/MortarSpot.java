package com.zenrovel.nest.raid;

import com.zenrovel.SZConfig;
import com.zenrovel.entity.ZombieMortar;
import com.zenrovel.nest.NestAccess;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestPopulation;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.ForgeEventFactory;

/**
 * Finds a standing spot for a raid's mortar. Candidate columns lie on a ring around the target (the stand
 * distance range), fanned out toward the camp, and are tried nearest-first to a given position. At most
 * {@link #MAX_LOOKS} columns are checked per call.
 */
public final class MortarSpot {
    /**
     * Half-width of the fan in degrees either side of the camp direction; with STEP 10 that gives
     * 9 angles per ring distance (-40 to 40).
     */
    public static final int SIDE = 40;
    public static final int STEP = 10;
    /**
     * Extra blocks beyond a house's extent within which a spot is refused.
     */
    public static final double HOUSE_MARGIN = 16.0;
    public static final int MAX_LOOKS = 64;

    // Test counters.
    public static int testSearches;
    public static int testLooks;
    public static int testFound;

    private MortarSpot() {
    }

    public static void clear() {
        testFound = testLooks = testSearches = 0;
    }

    /** The stand distance range {min, max}, overridable for tests. */
    public static int[] ring() {
        // A test override, when set, replaces the configured range entirely.
        int[] t = ZombieMortar.testStand;
        return t != null ? t : new int[]{SZConfig.zombieMortarStandMin(), SZConfig.zombieMortarStandMax()};
    }

    /**
     * A standing spot for the mortar, or null. Candidates are sorted by distance to {@code near}; spots
     * inside the zone circle, near hazards or near other players' houses are skipped, and mob griefing
     * must be allowed at the spot.
     */
    @Nullable
    public static BlockPos find(ServerLevel level, Raid r, @Nullable RaidPlanner.Zone zone, Vec3 near) {
        testSearches++;
        int[] ring = ring();
        // Direction from target to camp on the horizontal plane; the fan is centred on it.
        double bx = r.camp.m_123341_() - r.target.m_123341_(), bz = r.camp.m_123343_() - r.target.m_123343_();
        // When the camp sits within one block of the target the direction is undefined, so the
        // raid's starting point is used instead.
        if (bx * bx + bz * bz < 1.0) { bx = r.from.m_123341_() - r.target.m_123341_(); bz = r.from.m_123343_() - r.target.m_123343_(); }
        double baseAngle = Math.atan2(bz, bx);
        // Wide ranges (8 or more) are sampled every second block to keep the candidate count down;
        // e.g. range 10..20 gives 6 distances times 9 angles = 54 candidates.
        int radStep = ring[1] - ring[0] >= 8 ? 2 : 1;
        List<BlockPos> touchdowns = new ArrayList<>();
        for (int dist = ring[0]; dist <= ring[1]; dist += radStep) {
            for (int a = -SIDE; a <= SIDE; a += STEP) {
                double ang = baseAngle + Math.toRadians(a);
                // All candidates take the camp's height; check() finds the real floor per column.
                touchdowns.add(BlockPos.m_274561_(
                        r.target.m_123341_() + 0.5 + Math.cos(ang) * dist, r.camp.m_123342_(),
                        r.target.m_123343_() + 0.5 + Math.sin(ang) * dist));
            }
        }
        // Nearest-first to near, so the MAX_LOOKS cap drops the farthest columns when there are
        // many candidates.
        touchdowns.sort(Comparator.comparingDouble(p ->
                sq(p.m_123341_() + 0.5 - near.f_82479_, p.m_123343_() + 0.5 - near.f_82481_)));
        int looks = 0;
        for (BlockPos tdAt : touchdowns) {
            // The cap counts columns checked, found or not, bounding chunk and block reads per
            // call.
            if (looks++ >= MAX_LOOKS) break;
            testLooks++;
            BlockPos spot = check(level, r, zone, tdAt);
            if (spot != null) {
                testFound++;
                return spot;
            }
        }
        return null;
    }

    @Nullable
    static BlockPos check(ServerLevel level, Raid r, @Nullable RaidPlanner.Zone zone, BlockPos pos) {
        // Only entity-ticking chunks are read, so columns in unloaded or idle chunks are skipped
        // rather than loaded.
        LevelChunk lc = NestAccess.entityTicking(level, pos) ? NestAccess.chunk(level, pos) : null;
        if (lc == null) return null;
        int floor = lc.m_5885_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, pos.m_123341_(), pos.m_123343_()) + 1;
        // The surface is used when within 8 blocks of the camp's height; otherwise a spot near
        // camp height is sought underground.
        BlockPos stand = Math.abs(floor - r.camp.m_123342_()) <= 8
                ? new BlockPos(pos.m_123341_(), floor, pos.m_123343_())
                : RaidSpots.caveSpot(level, pos.m_123341_(), r.camp.m_123342_(), pos.m_123343_());
        if (stand == null) return null;
        Vec3 feet = NestPopulation.standSpot(level, stand);
        if (feet == null || !RaidMortar.fits(level, feet)) return null;
        if (hotNear(level, stand)) return null;
        if (zone != null && zone.inCircle(stand.m_123341_() + 0.5, stand.m_123343_() + 0.5)) return null;
        List<RaidPlanner.House> houses = new ArrayList<>();
        NestManager.data(level).homes.housesNear(stand, 80.0, houses);
        for (RaidPlanner.House h : houses) {
            // Houses of the raid's own owners don't block a spot.
            if (r.owners.contains(h.owner())) continue;
            if (sq(h.pos().m_123341_() - stand.m_123341_(), h.pos().m_123343_() - stand.m_123343_())
                    <= (h.extent() + HOUSE_MARGIN) * (h.extent() + HOUSE_MARGIN)) return null;
        }
        // Mob griefing must be allowed where the mortar would stand.
        Zombie firer = NestManager.phantom(level);
        firer.m_6027_(stand.m_123341_() + 0.5, stand.m_123342_(), stand.m_123343_() + 0.5);
        return ForgeEventFactory.getMobGriefingEvent(level, firer) ? stand : null;
    }

    /** True if any block around the spot is unreadable, holds lava, or is one of the hazard blocks. */
    private static boolean hotNear(ServerLevel level, BlockPos stand) {
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // Scans a 5x5 area, one block below to one above the stand height.
        for (int dx = -2; dx <= 2; dx++)
            for (int dz = -2; dz <= 2; dz++)
                for (int dy = -1; dy <= 1; dy++) {
                    m.m_122178_(stand.m_123341_() + dx, stand.m_123342_() + dy, stand.m_123343_() + dz);
                    BlockState s = NestAccess.state(level, m);
                    // An unreadable block counts as a hazard, so spots at the edge of readable
                    // terrain are refused.
                    if (s == null) return true;
                    if (s.m_60819_().m_205070_(FluidTags.f_13132_)
                            || s.m_204336_(BlockTags.f_13076_)
                            || s.m_60713_(Blocks.f_50450_)) return true;
                }
        return false;
    }

    private static double sq(double dx, double dz) {
        return dx * dx + dz * dz;
    }
}
