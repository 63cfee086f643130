package com.zenrovel.nest.site;

import com.zenrovel.SZConfig;
import com.zenrovel.event.ModDays;
import com.zenrovel.nest.HomeRegistry;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestAccess;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestWorldData;
import com.zenrovel.nest.Ruin;
import com.zenrovel.nest.SiteKind;
import com.zenrovel.nest.build.LocalFrame;
import com.zenrovel.nest.plan.MiniPlan;
import com.zenrovel.nest.plan.RockGrid;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraftforge.event.ForgeEventFactory;

/**
 * The rules a nest site must meet. Each check returns the names of the rules it broke.
 */
public final class SiteRules {

    /** A real player standing this close to the gate holds a site back. */
    public static final int PLAYER_KEEP_OUT = 48;
    /** Distance the claim must keep from the world border. */
    public static final int BORDER_MARGIN = 16;

    private SiteRules() {
    }

    /** Minimum distance from world spawn — the test override wins when it is not negative. */
    public static int spawnDistance() {
        // A negative test value means the override is unset, so the configured distance applies.
        return SZConfig.testNestSpawnDistance >= 0 ? SZConfig.testNestSpawnDistance
                : SZConfig.NEST_MIN_DISTANCE_FROM_SPAWN.get();
    }

    /** The build's bounds for the default SUNKEN site kind. */
    public static BoundingBox envelope(BlockPos gate, Direction facing) {
        return envelope(gate, facing, SiteKind.SUNKEN);
    }

    /**
     * The build's bounds in world space: the mini plan's claim, or the full-size box whose near
     * edge depends on the site kind.
     */
    public static BoundingBox envelope(BlockPos gate, Direction facing, SiteKind kind) {
        LocalFrame frame = LocalFrame.of(gate, facing);
        // The full-size box spans x -40..40 and y -32..24 around the gate, and reaches z 90 in
        // front of it. Only its near z edge changes with the site kind.
        BoundingBox local = mini()
                ? MiniPlan.CLAIM
                : new BoundingBox(-40, -32, RockGrid.minZ(kind), 40, 24, 90);
        // The box is built in the gate's local frame, so the world box turns with the facing.
        return frame.toWorld(local);
    }

    public static boolean mini() {
        return "MINI".equals(SZConfig.testNestLayout);
    }

    /**
     * Distance rules: bases, world spawn, other nests, ruins, nearby players and the world border.
     * Returns the rules the gate breaks; unless {@code all} is set, it stops at the first one.
     */
    public static List<String> distances(ServerLevel level, BlockPos gate, BoundingBox claim, boolean all) {
        // Every failure goes through add, which returns true when the caller wants only the first
        // rule. Each rule therefore shows up at most once, even when all is set.
        List<String> broken = new ArrayList<>(2);
        NestWorldData data = NestManager.data(level);
        List<BlockPos> bases = data.homes.bases();
        double minBase = SZConfig.NEST_MIN_DISTANCE_FROM_BASE.get();
        double maxBase = SZConfig.NEST_MAX_DISTANCE_FROM_BASE.get();

        for (BlockPos b : bases) {
            // The gate's block centre is measured against each base. Once all is set, one close
            // base is enough, so the loop breaks instead of listing "base_near" again.
            if (HomeRegistry.horizontalSq(gate.m_123341_() + 0.5, gate.m_123343_() + 0.5, b) < minBase * minBase) {
                broken.add("base_near");
                if (!all) {
                    return broken;
                }
                break;
            }
        }
        // Spawn always comes from the overworld, even when the site lies in another dimension.
        ServerLevel overworld = level.m_7654_().m_129783_();
        BlockPos spawn = overworld.m_220360_();
        boolean nearSomething = false;
        // The site has to be within the max distance of at least one base, or of world spawn. When
        // there are no bases, spawn alone decides this.
        for (BlockPos b : bases) {
            nearSomething |= HomeRegistry.horizontalSq(gate.m_123341_() + 0.5, gate.m_123343_() + 0.5, b) <= maxBase * maxBase;
        }
        nearSomething |= HomeRegistry.horizontalSq(gate.m_123341_() + 0.5, gate.m_123343_() + 0.5, spawn) <= maxBase * maxBase;
        if (!nearSomething && add(broken, "base_far", all)) {
            return broken;
        }
        double spawnMin = spawnDistance();
        // Squared distances are compared to avoid a square root. For example, a spawn distance of
        // 500 becomes 250000.
        if (HomeRegistry.horizontalSq(gate.m_123341_() + 0.5, gate.m_123343_() + 0.5, spawn) < spawnMin * spawnMin && add(broken, "spawn", all)) {
            return broken;
        }

        int spacing = SZConfig.NEST_SPACING.get();
        for (Nest n : data.nests) {
            // Dead or dissolved nests no longer hold space.
            if (!n.isAlive() || n.dissolved) {
                continue;
            }
            if (NestManager.chebyshev(gate, n.gate()) < spacing) {
                if (add(broken, "nest", all)) {
                    return broken;
                }
                break;
            }
        }
        long day = ModDays.day(level);
        int cooldown = SZConfig.NEST_REFOUND_COOLDOWN.get();
        int ruinKeepOut = SZConfig.nestRuinKeepOut();
        for (Ruin r : data.ruins) {
            int d = NestManager.chebyshev(gate, r.gate());
            // Inside the keep-out range a ruin always blocks. Between the keep-out and the spacing
            // it blocks only until cooldown days have passed since the ruin's day. For example, a
            // ruin on day 10 with a cooldown of 5 blocks until day 15.
            String rule = d < ruinKeepOut ? "ruin"
                    : d < spacing && day < r.day() + cooldown ? "ruin_recent" : null;
            if (rule != null) {
                if (add(broken, rule, all)) {
                    return broken;
                }
                break;
            }
        }

        for (ServerPlayer p : level.m_6907_()) {
            if (!NestManager.isRealPlayer(p)) {
                continue;
            }
            // The player's exact position is used, not a block centre. The limit is 48² = 2304.
            if (HomeRegistry.horizontalSq(p.m_20185_(), p.m_20189_(), gate) < (double) PLAYER_KEEP_OUT * PLAYER_KEEP_OUT) {
                if (add(broken, "player", all)) {
                    return broken;
                }
                break;
            }
        }

        WorldBorder border = level.m_6857_();
        // Both corners are pushed outward by the margin. The max corner also gets +1 so the far
        // block edge is covered. For example, a claim with max x 100 tests x 117 against the
        // border.
        if (!border.m_156093_(claim.m_162395_() - BORDER_MARGIN, claim.m_162398_() - BORDER_MARGIN)
                || !border.m_156093_(claim.m_162399_() + 1 + BORDER_MARGIN, claim.m_162401_() + 1 + BORDER_MARGIN)) {
            add(broken, "border", all);
        }
        return broken;
    }

    private static boolean add(List<String> broken, String rule, boolean all) {
        broken.add(rule);
        return !all;
    }
    

    /**
     * The most inhabited time a claimed chunk may have, in ticks (config minutes × 1200).
     */
    public static long inhabitedLimit() {
        // The long multiply avoids int overflow. For example, 10 minutes gives 12000 ticks.
        return SZConfig.NEST_MAX_INHABITED_MINUTES.get() * 1200L;
    }
    
    /**
     * Checks whether a claim area can hold a nest. An empty list means it can.
     * @param all If false, returns at the first broken rule; if true, returns all broken rules.
     */
    public static List<String> claim(ServerLevel level, BoundingBox claim, List<BlockPos> probes, boolean all) {
        List<String> broken = new ArrayList<>(1);
        
        long limit = inhabitedLimit();
        boolean unloaded = false;
        boolean inhabited = false;
        // The shift floors negative coordinates. For example, x -1 falls in chunk -1, so every
        // chunk the claim touches is visited.
        for (int cx = claim.m_162395_() >> 4; cx <= claim.m_162399_() >> 4; cx++) {
            for (int cz = claim.m_162398_() >> 4; cz <= claim.m_162401_() >> 4; cz++) {
                // Only chunks that are already loaded are looked up. An unloaded chunk fails the
                // claim rather than being loaded here.
                LevelChunk chunk = level.m_7726_().m_7131_(cx, cz);
                if (chunk == null) {
                    unloaded = true;
                } else if (chunk.m_6319_() > limit) {
                    inhabited = true;
                }
            }
        }
        if (unloaded && add(broken, "unloaded", all)) {
            return broken;
        }
        if (inhabited && add(broken, "inhabited", all)) {
            return broken;
        }

        // One shared phantom zombie is moved to each probe, so the protection and griefing events
        // see a mob at that spot.
        Zombie phantom = NestManager.phantom(level);
        boolean griefing = false;
        boolean blocked = false;
        for (BlockPos p : probes) {
            phantom.m_6027_(p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5);
            // A false answer from the mobGriefing event means griefing is off there, which breaks
            // the rule.
            griefing = griefing || !ForgeEventFactory.getMobGriefingEvent(level, phantom);
            // The protection check stops after the first blocked probe. Later probes can then only
            // add griefing.
            if (!blocked) {
                // Protection mods guard a block by cancelling this event.
                BlockState st = NestAccess.state(level, p);
                blocked = st != null && !ForgeEventFactory.onEntityDestroyBlock(phantom, p, st);
            }
            // Without all, one finding of either kind is enough to stop.
            if (griefing && blocked || !all && (griefing || blocked)) {
                break; // nothing more to learn from the other probes
            }
        }
        if (griefing && add(broken, "griefing", all)) {
            return broken;
        }
        if (blocked && add(broken, "protected", all)) {
            return broken;
        }
        for (Nest n : NestManager.nests(level)) {
            // Existing claims are grown by 2 blocks, so claims that merely touch still count as an
            // overlap.
            if (n.isAlive() && !n.dissolved && n.claim().m_191961_(2).m_71049_(claim)) {
                if (add(broken, "overlap", all)) {
                    return broken;
                }
                break;
            }
        }
        return broken;
    }

    /** The mobGriefing gate for one block, in isolation. */
    public static boolean griefingAt(ServerLevel level, BlockPos pos) {
        Zombie phantom = NestManager.phantom(level);
        phantom.m_6027_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5);
        // This returns the raw event result: true means griefing is allowed, the opposite sense of
        // the "griefing" rule.
        return ForgeEventFactory.getMobGriefingEvent(level, phantom);
    }

    /** Corners and middle of the claim at the gate's level, the gate, and extra positions, nine at most. */
    public static List<BlockPos> probes(BoundingBox claim, BlockPos gate, List<BlockPos> extra) {
        List<BlockPos> probes = new ArrayList<>(9);
        int y = gate.m_123342_();
        // All probes sit at the gate's height, not at the height of the claim's corners.
        probes.add(new BlockPos(claim.m_162395_(), y, claim.m_162398_()));
        probes.add(new BlockPos(claim.m_162399_(), y, claim.m_162398_()));
        probes.add(new BlockPos(claim.m_162395_(), y, claim.m_162401_()));
        probes.add(new BlockPos(claim.m_162399_(), y, claim.m_162401_()));
        // The middle is found by integer division and rounds toward zero.
        probes.add(new BlockPos((claim.m_162395_() + claim.m_162399_()) / 2, y,
                (claim.m_162398_() + claim.m_162401_()) / 2));
        probes.add(gate);
        for (BlockPos p : extra) {
            // The six fixed probes leave room for at most three extra ones. Null entries are
            // skipped, and extras past the limit are dropped.
            if (p != null && probes.size() < 9) {
                probes.add(p);
            }
        }
        return probes;
    }
}
