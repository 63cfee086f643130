package com.zenrovel.nest.village;

import com.zenrovel.SZConfig;
import com.zenrovel.entity.CowboyZombie;
import com.zenrovel.nest.Job;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestAccess;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestLink;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestPopulation;
import com.zenrovel.nest.ResidentKind;
import com.zenrovel.nest.raid.RaidBodies;
import com.zenrovel.nest.raid.RaidDirector;
import com.zenrovel.nest.raid.RaidRules;
import com.zenrovel.nest.raid.RaidSpots;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;

/**
 * The bodies of an open village raid: which raider comes out of its nest, banked or fresh,
 * where it stands, and how it is banked again.
 *
 * <p>A body only comes out where the surrounding chunks are entity-ticking and outside the
 * village zone.
 */
public final class VillageBodies {
    /** Ticks between bodies coming out for one raid. */
    public static final int OUT_EVERY = 5;
    /**
     * Live raiders banked per step when the raid winds down.
     */
    public static final int IN_PER_STEP = 4;
    /** Stands tried per step. */
    public static final int TRIES = 3;
    /** Each try steps this far further along the line (blocks). */
    public static final double BACK_STEP = 8.0;
    /** Ticks before a refused body or kind is tried again. */
    public static final long REFUSED_RETRY = 600L;
    /** A body on the road steps out only where a player is this close (blocks). */
    public static final double ROAD_WATCH = 48.0;

    /** True while a reserved raider is being spawned out. */
    static boolean making;

    private VillageBodies() {}

    /** Brings at most one body out per due raid, up to the budget. */
    public static int tick(ServerLevel level, long t, int budget) {
        // A zero or negative budget brings nothing out and leaves every raid's timer untouched.
        if (budget <= 0) return 0;
        int made = 0;
        for (VillageRaids.View view : VillageRaids.views()) {
            if (made >= budget) break;
            // A raid not yet due keeps its slot, so it can still come out on a later tick of this
            // pass.
            if (t < view.nextOut) continue;
            if (view.stage != VillageRaid.Stage.RAID && view.stage != VillageRaid.Stage.HOME) continue;
            Nest n = NestManager.byId(level, view.nestId);
            if (n == null || t < n.faultUntil) continue;
            // The timer moves before the attempt, so a raid that fails or throws still waits
            // OUT_EVERY ticks.
            view.nextOut = t + OUT_EVERY;
            try {
                if (view.stage == VillageRaid.Stage.RAID ? comeOut(level, n, view, t)
                        : onRoad(level, n, view, t)) made++;
            } catch (RuntimeException e) {
                // a failing raid faults its nest without stopping the other raids
                NestManager.fault(n, t, e);
            }
        }
        return made;
    }

    /** Brings the next raider out near the raid's edge. */
    private static boolean comeOut(ServerLevel level, Nest n, VillageRaids.View view, long t) {
        // A dead or dissolved nest has no village raid to feed, whatever the view says.
        VillageRaid r = !n.isAlive() || n.dissolved ? null : NestManager.bank(level, n).village;
        // The view may be stale: a raid with another id or stage brings nothing out.
        if (r == null || r.id != view.raidId || r.stage != VillageRaid.Stage.RAID) return false;
        Object next = next(level, n, r, view, t);
        // No body comes out when the nest or the server has no headroom, even with one waiting.
        if (next == null || room(level, n) <= 0) return false;
        Vec3 at = spot(level, r, view);
        return at != null && emerge(level, n, r, view, next, at, t);
    }

    /**
     * The road back: a banked rider of the column comes out along the paper trail, where a
     * player is near enough to see it.
     */
    private static boolean onRoad(ServerLevel level, Nest n, VillageRaids.View view, long t) {
        VillageRaid r = !n.isAlive() || n.dissolved ? null : NestManager.bank(level, n).village;
        if (r == null || r.id != view.raidId || r.stage != VillageRaid.Stage.HOME || r.column.isEmpty()) return false;
        NestBank.Sleeper cowboy = null;
        for (VillageRaid.Held h : r.column) {
            for (NestBank.Sleeper s : NestManager.bank(level, n).sleepers)
                if (s.uuid.equals(h.rider()) && s.raid == r.id && !refused(view, s.uuid, t)) {
                    cowboy = s;
                    break;
                }
            if (cowboy != null) break;
        }
        if (cowboy == null || room(level, n) <= 0) return false;
        BlockPos paper = VillageRaids.paperPos(r, t);
        // Direction of the road back from the raid's origin toward where the column was stowed.
        double ux = r.backFrom.m_123341_() - r.from.m_123341_();
        double uz = r.backFrom.m_123343_() - r.from.m_123343_();
        double full = Math.sqrt(ux * ux + uz * uz);
        for (int i = 0; i < TRIES; i++) {
            // Origin and stow point closer than a block give no direction, so every try stands on
            // the paper spot itself.
            double back = full < 1 ? 0 : i * BACK_STEP;
            BlockPos want = BlockPos.m_274561_(
                    paper.m_123341_() + 0.5 + (full < 1 ? 0 : ux / full * back),
                    paper.m_123342_(),
                    paper.m_123343_() + 0.5 + (full < 1 ? 0 : uz / full * back));
            if (!ticksAround(level, want)) continue;                // surrounding chunks not ticking
            // The road only shows a body to a nearby player, unlike the raid edge, which checks
            // "watched" itself.
            if (!VillageRaids.playerNear(level, Vec3.m_82512_(want), ROAD_WATCH)) continue;
            if (VillageRules.inCircle(view.zone, want, 1)) continue;
            RaidSpots.Check chk = RaidSpots.check(level, want,
                    new RaidSpots.Ref(want.m_123342_(), RaidSpots.underground(level, want), null),
                    false, false);
            Vec3 at = chk.ok() ? NestPopulation.standSpot(level, chk.spot()) : null;
            if (at == null) continue;
            return emerge(level, n, r, view, cowboy, at, t);
        }
        return false;
    }

    /** Put the picked body on its feet, and count it into the raid and the nest. */
    private static boolean emerge(ServerLevel level, Nest n, VillageRaid r, VillageRaids.View view,
                                  Object next, Vec3 at, long t) {
        Mob body; VillageRaid.Role role;
        if (next instanceof NestBank.Sleeper s) {
            role = r.roleOf(s.uuid);
            body = NestPopulation.bringOut(level, n, s, at);
            // A body the bank still holds is refused for a while; one no longer banked is dropped
            // from the roster so it is not sought again.
            if (body == null) {       // still banked: try again later; gone from the bank: drop the member
                if (!NestManager.bank(level, n).sleepers.contains(s)) r.members.removeIf(m -> m.uuid().equals(s.uuid));
                else view.refused.put(s.uuid, t + REFUSED_RETRY);
                return false;
            }
        } else {
            VillageRaid.Reserved res = (VillageRaid.Reserved) next;
            role = res.role();
            // Set by spawnOut: true means the kind is closed for now rather than failed for good.
            boolean[] closed = {false};
            // The flag marks this spawn as a reserved raider while it runs; finally clears it even
            // when spawnOut throws.
            making = true;
            try {
                body = NestPopulation.spawnOut(level, n, ResidentKind.parse(res.kind()), at, Job.RAIDER, r.id, closed);
            } finally { making = false; }
            if (body == null) {
                // A closed kind waits REFUSED_RETRY ticks; any other failure drops the reservation
                // so it is not retried.
                if (closed[0]) view.refused.put(res.kind(), t + REFUSED_RETRY);
                else r.reserve.remove(res);
                return false;
            }
            r.reserve.remove(res);
        }
        // Any old entry for this uuid is removed first so the roster never holds it twice.
        r.members.removeIf(m -> m.uuid().equals(body.m_20148_()));
        r.members.add(new VillageRaid.Member(body.m_20148_(), role != null ? role : VillageRaid.Role.GUARD));
        // Only the first body out sets firstOut; -1 or below means none has come out yet.
        if (r.firstOut < 0) r.firstOut = t;
        NestLink nl = NestPopulation.linkOf(body, n.id);
        if (nl != null) VillageRaids.enlist(nl);
        if (body instanceof CowboyZombie cb) { Cowboys.mount(level, n, cb); Column.out(level, r, cb); }
        // Both saved data sets are marked dirty so the new live count and bank change are written.
        n.liveLoaded++; NestManager.bank(level, n).m_77762_(); NestManager.data(level).m_77762_();
        return true;
    }

    /** The next body to bring out, by role order: a banked member first, then a reserved kind, skipping refused ones. */
    @Nullable
    private static Object next(ServerLevel level, Nest n, VillageRaid r, VillageRaids.View view, long now) {
        NestBank b = NestManager.bank(level, n);
        // Roles are scanned in declaration order, so an earlier role always goes before a later
        // one.
        for (VillageRaid.Role role : VillageRaid.Role.values()) {
            for (VillageRaid.Member m : r.members) {
                if (m.role() != role || refused(view, m.uuid(), now)) continue;
                // A member comes from the bank only while its sleeper is still tagged with this
                // raid.
                for (NestBank.Sleeper s : b.sleepers) if (s.uuid.equals(m.uuid()) && s.raid == r.id) return s;
            }
            for (VillageRaid.Reserved res : r.reserve)
                if (res.role() == role && !refused(view, res.kind(), now)) return res;
        }
        return null;
    }

    /**
     * True while the key, a uuid or a kind, is inside its retry window; it is free again once now
     * reaches the stored tick.
     */
    private static boolean refused(VillageRaids.View view, Object key, long now) {
        Long until = view.refused.get(key);
        return until != null && now < until;
    }

    /** Headroom left for this nest: under the server cap and under its own live limit. */
    private static int room(ServerLevel level, Nest n) {
        int total = 0;
        // Only live, undissolved nests count toward the server-wide loaded total.
        for (Nest o : NestManager.nests(level)) total += o.isAlive() && !o.dissolved ? o.liveLoaded : 0;
        // The smaller headroom wins; either may be zero or negative, which callers treat as no
        // room.
        return Math.min(NestPopulation.maxLiveTotal() - total, Nest.MAX_LIVE - n.live.size());
    }

    /**
     * A stand at the raid's edge, stepping toward where the raid came from. Null when no
     * try is ticking, watched, outside the zone and clear.
     */
    @Nullable
    static Vec3 spot(ServerLevel level, VillageRaid r, VillageRaids.View view) {
        double ux = r.from.m_123341_() - r.edge.m_123341_();
        double uz = r.from.m_123343_() - r.edge.m_123343_();
        double full = Math.sqrt(ux * ux + uz * uz);
        RaidSpots.Ref ref = new RaidSpots.Ref(r.edge.m_123342_(),
                RaidSpots.underground(level, r.bellPos()), null);
        for (int i = 0; i < TRIES; i++) {
            // Each try steps BACK_STEP further toward the origin, never past it: 0, 8, 16 blocks
            // when the origin is 20 away.
            double back = full < 1 ? 0 : Math.min(full, i * BACK_STEP);
            BlockPos want = full < 1 ? r.edge : BlockPos.m_274561_(
                    r.edge.m_123341_() + 0.5 + ux / full * back,
                    r.edge.m_123342_(),
                    r.edge.m_123343_() + 0.5 + uz / full * back);
            if (!ticksAround(level, want)) continue;            // surrounding chunks not ticking
            if (!RaidBodies.watched(level, Vec3.m_82539_(want))) continue;
            if (VillageRules.inCircle(view.zone, want, 1)) continue;
            RaidSpots.Check chk = RaidSpots.check(level, want, ref, false, false);
            if (!chk.ok()) continue;
            Vec3 at = NestPopulation.standSpot(level, chk.spot());
            if (at != null) return at;
        }
        return null;
    }

    /** Whether the 3x3 chunks around the stand are all entity-ticking. */
    private static boolean ticksAround(ServerLevel level, BlockPos want) {
        // Shifting by 4 gives chunk coordinates, rounding down for negatives too: x = -1 is chunk
        // -1.
        int cx = want.m_123341_() >> 4, cz = want.m_123343_() >> 4;
        long[] around = new long[9];
        int i = 0;
        for (int dx = -1; dx <= 1; dx++)
            for (int dz = -1; dz <= 1; dz++) around[i++] = ChunkPos.m_45589_(cx + dx, cz + dz);
        return NestAccess.allEntityTicking(level, around);
    }

    /** The raid's members that are loaded, alive and still linked to this raid. */
    public static List<Mob> live(ServerLevel level, VillageRaid r) {
        List<Mob> out = new ArrayList<>();
        for (VillageRaid.Member m : r.members)
            if (level.m_8791_(m.uuid()) instanceof Mob mob && mob.m_6084_() && ofRaid(mob, r)) out.add(mob);
        return out;
    }

    private static boolean ofRaid(Mob mob, VillageRaid r) {
        NestLink nl = RaidRules.raiderLink(mob);
        return nl != null && nl.raid == r.id;
    }

    /** Drops members whose loaded, living body no longer belongs to this raid. */
    static boolean prune(ServerLevel level, VillageRaid r) {
        // Unloaded or dead members stay; only a living body that changed raid is dropped.
        return r.members.removeIf(m -> level.m_8791_(m.uuid()) instanceof Mob mob && mob.m_6084_() && !ofRaid(mob, r));
    }

    /**
     * Banks up to {@code max} live raiders as sleepers. A raider in a ticking chunk that a
     * player can see stays out, unless {@code all} is set.
     */
    static int toPaper(ServerLevel level, Nest n, VillageRaid r, int max, @Nullable UUID leaving, boolean all) {
        int done = 0;
        for (Mob mob : live(level, r)) {
            if (done >= max) break;
            // someone can see him standing there: keep him out
            if (!all && NestAccess.entityTicking(level, mob.m_20183_())
                    && watched(level, mob.m_20182_(), leaving)) continue;
            // A failed bank does not count toward max, so the loop goes on to the next raider.
            if (in(level, n, r, mob)) done++;
        }
        return done;
    }

    /** A real player close enough to see this body, other than {@code except}. */
    private static boolean watched(ServerLevel level, Vec3 pos, @Nullable UUID except) {
        double range = SZConfig.nestOutOfSight();
        for (ServerPlayer pl : level.m_6907_()) {
            // The leaving player is ignored, so his own view does not hold raiders out.
            if (!NestManager.isRealPlayer(pl) || pl.m_20148_().equals(except)) continue;
            double dx = pl.m_20185_() - pos.f_82479_, dz = pl.m_20189_() - pos.f_82481_;
            // Horizontal distance only; height does not matter.
            if (dx * dx + dz * dz <= range * range) return true;
        }
        return false;
    }

    /** Bank one raider's body home as a sleeper. */
    static boolean in(ServerLevel level, Nest n, VillageRaid r, Mob mob) {
        // The road back only starts from a cowboy stowed while the raid is heading home.
        if (mob instanceof CowboyZombie cb && Column.stow(level, r, cb) > 0 && r.stage == VillageRaid.Stage.HOME) {
            r.back = level.m_46467_();
            r.backFrom = cb.m_20183_();
        }
        if (!NestPopulation.bankRaider(level, n, mob, r.id, r.hold)) return false;
        // Clamped so a body banked more than once cannot push the live count below zero.
        n.liveLoaded = Math.max(0, n.liveLoaded - 1);
        NestManager.bank(level, n).m_77762_();
        return true;
    }

    /** Take one body off the raid roster and hand it to the raid director. */
    static void release(ServerLevel level, Nest n, VillageRaid r, Mob mob) {
        r.members.removeIf(m -> m.uuid().equals(mob.m_20148_()));
        NestLink nl = NestPopulation.linkOf(mob, n.id);
        // Only a body still in the village phase is turned to returning; other phases are left as
        // they are.
        if (nl != null) { RaidDirector.release(level, n, mob, nl); if (nl.phase == NestLink.Phase.VILLAGE) nl.phase = NestLink.Phase.RETURNING; }
    }

    static void reset() { making = false; }
}
