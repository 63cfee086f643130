package com.zenrovel.nest.farm;

import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestAccess;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.OpSafety;
import com.zenrovel.nest.build.NestLayout;
import com.zenrovel.nest.build.kits.ExtraKit;
import com.zenrovel.nest.build.kits.GateKit;
import com.zenrovel.nest.crow.CrowTree;
import com.zenrovel.nest.secret.Extra;
import com.zenrovel.nest.secret.NestExtras;
import com.zenrovel.nest.secret.StudySurveyor;
import com.zenrovel.registry.ModTags;

import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * A lumber yard wherever the nest stands: a freestanding shed beside the apron when no rock
 * takes one, or (with rooms on) a yard off the gate hall; and its grove, saplings planted at
 * night on the nest's open land.
 */
public final class LumberAlways {

    /** Why the last {@link #free}, {@link #plantFits} or {@link #plant} came back false or null. */
    public static String lastMisfit = "";

    /** Open air a sapling needs above its spot. */
    private static final int ROOM = 5;
    /** How far around a spot a player's block, another tree or a grove sapling refuses it. */
    private static final int AROUND = 3;
    /** How far a spot keeps off the nest's own cells. */
    private static final int KEEP = 2;

    private LumberAlways() {}

    // ---- the shed ---------------------------------------------------------------------------

    /** The yard off a hall: the garden room's cells with the woodpile, the saw and the lantern. */
    public static Extra hallRecord(StudySurveyor.Candidate c) {
        return StableAlways.record(Extra.LUMBER, c, ExtraKit.gardenCells(), ExtraKit.hallLumberFill(),
                ExtraKit.HALL_LUMBER_SPOTS);
    }

    public static List<StudySurveyor.Candidate> hallCandidates(NestLayout layout) {
        return StableAlways.gateHall(layout);
    }

    public static List<StudySurveyor.Candidate> freeCandidates(Nest n, NestLayout layout) {
        return StableAlways.apron(layout, 4);
    }

    /** The freestanding shed at {@code c}, on the ground there, or null with the reason in {@link #lastMisfit}. */
    @Nullable
    public static Extra free(ServerLevel level, Nest n, NestLayout layout, StudySurveyor.Candidate c) {
        // This one-slot array carries freeRecord's reason back out.
        String[] why = new String[1];
        Extra e = StableAlways.freeRecord(level, n, layout, c, Extra.LUMBER, ExtraKit.freeShedCells(),
                ExtraKit.freeShedFill(), ExtraKit.LUMBER_SPOTS, why);
        // lastMisfit is set only on failure, so a success leaves the old reason in place.
        if (e == null) lastMisfit = why[0];
        return e;
    }

    // ---- the grove --------------------------------------------------------------------------

    /** Whether the column lies in the nest's claim. */
    public static boolean nestLand(Nest n, BlockPos pos) {
        BoundingBox c = n.claim();
        // Only x and z are checked, inclusive on both ends. Height does not matter.
        return pos.m_123341_() >= c.m_162395_() && pos.m_123341_() <= c.m_162399_()
                && pos.m_123343_() >= c.m_162398_() && pos.m_123343_() <= c.m_162401_();
    }

    /**
     * Whether a sapling may go on {@code pos}: the nest's land, off its keep, on dirt or grass, open
     * air above, no player's block, tree or grove sapling near, no home near and no claim on it.
     */
    public static boolean plantFits(ServerLevel level, Nest n, NestLayout layout, Extra e, BlockPos pos) {
        BlockState at = NestAccess.state(level, pos);
        // A spot that is not loaded is refused rather than guessed at.
        if (at == null) return no("unloaded");
        if (!nestLand(n, pos)) return no("land");
        if (keep(n, layout, pos)) return no("keep");
        BlockState below = NestAccess.state(level, pos.m_7495_());
        if (below == null || !below.m_204336_(BlockTags.f_144274_)) return no("ground");
        // The spot itself and the four blocks above it must be air-like.
        for (int y = 0; y < ROOM; y++) {
            BlockState st = NestAccess.state(level, pos.m_6630_(y));
            if (st == null || !OpSafety.airLike(st)) return no("room");
        }
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // The box is 7 by 4 by 7, from one below to two above. Unloaded blocks in it are skipped,
        // not refused.
        for (int x = -AROUND; x <= AROUND; x++)
            for (int y = -1; y <= 2; y++)
                for (int z = -AROUND; z <= AROUND; z++) {
                    BlockState st = NestAccess.state(level, p.m_122154_(pos, x, y, z));
                    if (st == null) continue;
                    if (st.m_204336_(ModTags.WILD_LOGS) || st.m_204336_(BlockTags.f_13104_)) return no("tree");
                    if (!WildTrees.wild(level, p, st)) return no("player block " + st.m_60734_().m_7705_());
                }
        // Grove saplings are compared by column only, so a sapling at any height within three
        // blocks refuses the spot.
        for (long g : LumberYard.grove(e)) {
            if (Math.abs(BlockPos.m_121983_(g) - pos.m_123341_()) <= AROUND
                    && Math.abs(BlockPos.m_122015_(g) - pos.m_123343_()) <= AROUND) return no("tree");
        }
        if (CrowTree.houseReaches(level, new BoundingBox(pos))) return no("house");
        // The claim is asked here as the nest's phantom, and plant asks again as the planting mob.
        if (!WildTrees.mayDestroy(level, NestManager.phantom(level), pos, at)) return no("claimed");
        return true;
    }

    /** Inside or near the nest's own cells, the gate or the crows' tree. */
    private static boolean keep(Nest n, NestLayout layout, BlockPos pos) {
        // The gate footprint grown by KEEP counts as keep.
        if (layout.frame.toWorld(GateKit.FOOTPRINT).m_191961_(KEEP).m_71051_(pos)) return true;
        var tree = n.crows.tree;
        if (tree.pos != null && CrowTree.box(tree.pos, tree.turn).m_191961_(KEEP).m_71051_(pos)) return true;
        LongSet extras = NestExtras.cells(n, layout);
        // Every cell of a 5 by 4 by 5 box is tested against the extras, the carved cells and the
        // layout.
        for (int x = -KEEP; x <= KEEP; x++)
            for (int y = -1; y <= 2; y++)
                for (int z = -KEEP; z <= KEEP; z++) {
                    long k = BlockPos.m_121882_(pos.m_123341_() + x, pos.m_123342_() + y, pos.m_123343_() + z);
                    if (extras.contains(k) || layout.carveCells().contains(k) || layout.touches(k)) return true;
                }
        return false;
    }

    /** Plants the yard's sapling on {@code base} as {@code mob}; it joins the grove. */
    public static boolean plant(ServerLevel level, Nest n, Mob mob, BlockPos base) {
        Extra e = LumberYard.room(n);
        if (e == null) return no("yard");
        // plantFits has already set lastMisfit, so no reason is added here.
        if (!plantFits(level, n, NestManager.layout(n), e, base)) return false;
        BlockState sapling = LumberYard.sapling(LumberYard.wood(e));
        // The sapling's own placement rule is checked on top of the ground tag.
        if (!sapling.m_60710_(level, base)) return no("ground");
        if (!WildTrees.mayDestroy(level, mob, base, level.m_8055_(base))
                || !OpSafety.placeWithEvent(level, base, sapling, mob)) return no("claimed");
        // The sapling joins the grove only after placing it succeeded.
        LumberYard.planted(level, e, base);
        return true;
    }

    private static boolean no(String why) {
        // One field is shared by every caller, so it must be read right after the failing call,
        // before another call overwrites it.
        lastMisfit = why;
        return false;
    }
}
