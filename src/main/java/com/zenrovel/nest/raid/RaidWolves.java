package com.zenrovel.nest.raid;

import com.zenrovel.SZConfig;
import com.zenrovel.entity.RotWolf;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestAccess;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.farm.Kennel;
import com.zenrovel.registry.ModEntities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Raid wolves: real wolf entities taken out of the nest's kennel for a raid.
 *
 * Wolves leave the kennel when the raid forms, and are released as entities around a live,
 * visible raid member during the camp and assault stages. Wolves nobody is watching are
 * put away again. When the raid ends, watched wolves stay behind as strays and the rest
 * go back to the kennel.
 */
@Mod.EventBusSubscriber(modid = "zenrovel")
public final class RaidWolves {
    /**
     * Raid wolves released as entities, keyed by key(nest id, raid id). This map is never saved,
     * so after a reload it starts empty and onJoin fills it back in as marked wolves load.
     */
    private static final Map<Long, List<UUID>> OUT = new HashMap<>();

    private RaidWolves() {}

    public static void clear() {
        OUT.clear();
        testStrays = 0;
        testHome = 0;
        testIn = 0;
        testOut = 0;
        testTaken = 0;
    }
    public static int testTaken, testOut, testIn, testHome, testStrays;

    /**
     * Nest id in the high 32 bits, raid id in the low 32. The mask keeps a negative raid id from
     * sign-extending over the nest half, e.g. nest 1, raid -1 gives 0x00000001FFFFFFFF.
     */
    private static long key(int nest, int raid) { return ((long) nest << 32) | (raid & 0xFFFFFFFFL); }

    /** Takes wolves out of the kennel for one raid and returns how many were taken. */
    public static int joinRaid(ServerLevel level, Nest n, Raid r, RandomSource random) {
        // Probe raids and nests below the configured stage never take wolves. Neither does a nest
        // with no kennel room.
        if (!SZConfig.wolvesCome() || r.probe || n.stage < SZConfig.wolvesRaidStage()
                || Kennel.room(n) == null) return 0;                // no room, no release
        // Pack size drawn between the configured minimum and maximum.
        int spread = Math.max(0, SZConfig.wolvesRaidMax() - SZConfig.wolvesRaidMin());
        // The bound is spread + 1 so the maximum itself can be drawn. With min 2 and max 5 this
        // gives 2 to 5. If max is below min, the spread is 0 and the pack is exactly min.
        int which = SZConfig.wolvesRaidMin() + (spread > 0 ? random.m_188503_(spread + 1) : 0);
        // A raid cannot take more wolves than the kennel holds. It takes nothing from an empty
        // kennel.
        int take = Math.min(which, n.kennel.wolves);
        if (take <= 0) return 0;
        // From here r.wolves is the raid's full count, whether loaded or not. raidHome returns
        // whatever is left of it to the kennel.
        Kennel.take(level, n, take);                                // out of the kennel for this raid only
        r.wolves = take;
        testTaken += take;
        return take;
    }

    /** Our wolf entities loaded into this raid right now, pruned as they are gone. */
    public static List<RotWolf> live(ServerLevel level, Nest n, Raid r) {
        List<UUID> ids = OUT.get(key(n.id, r.id));
        List<RotWolf> list = new ArrayList<>();
        if (ids == null) return list;
        // Entries whose entity is unloaded, dead or no longer a RotWolf are dropped for good. A
        // returning wolf is added back by onJoin.
        ids.removeIf(id -> {
            Entity e = level.m_8791_(id);
            return !(e instanceof RotWolf w) || !w.m_6084_();
        });
        for (UUID id : ids) if (level.m_8791_(id) instanceof RotWolf w) list.add(w);
        return list;
    }

    /** Per step: top the raid up among living bodies, or put back wolves nobody is looking at. */
    public static void raidStep(ServerLevel level, Nest n, Raid r) {
        // Once the raid has no wolves left, nothing is put back or released.
        if (r.wolves <= 0) return;
        int loaded = 0;
        for (RotWolf w : live(level, n, r)) {
            // Culling happens in every stage, but releasing only in CAMP and ASSAULT. A wolf that
            // leaves view is discarded and may be released again later, so r.wolves stays the
            // same.
            if (NestAccess.entityTicking(level, w.m_20183_()) && RaidBodies.watched(level, w.m_20182_()))
                loaded++;
            else { w.m_146870_(); testIn++; }   // not ticking or not watched: put it back
        }
        if (r.stage != RaidStage.CAMP && r.stage != RaidStage.ASSAULT) return;
        // Only the shortfall is released, e.g. 5 wolves with 3 loaded releases 2.
        if (loaded >= r.wolves) return;
        // Wolves only come out beside a live, visible leader, and not where they would pop in
        // in front of a player.
        Mob live = leader(level, r);
        if (live == null || !RaidBodies.visible(level, live.m_20183_(), null)
                || RaidBodies.popIn(level, live.m_20183_())) return;
        release(level, n, r, live, r.wolves - loaded);
    }

    /** The member wolves are released around: the captain, else the first scout, else any member. */
    @Nullable
    public static Mob leader(ServerLevel level, Raid r) {
        List<Mob> live = RaidBodies.live(level, r);
        Mob scout = null;
        for (Mob m : live) {
            RaidRole role = RaidBodies.roleOf(r, m.m_20148_());
            // A captain wins at once. Otherwise the first scout in list order is kept.
            if (role == RaidRole.CAPTAIN) return m;
            if (role == RaidRole.SCOUT && scout == null) scout = m;
        }
        return scout != null ? scout : (live.isEmpty() ? null : live.get(0));
    }

    public static int release(ServerLevel level, Nest n, Raid r, Mob leader, int want) {
        // The list is created on the first release so live() and onJoin can find it.
        List<UUID> ids = OUT.computeIfAbsent(key(n.id, r.id), k -> new ArrayList<>());
        int made = 0;
        for (int i = 0; i < want; i++) {
            // A free spot around the leader, else the leader's own position.
            Vec3 at = RaidSpots.around(level, leader.m_20183_(), false, false);
            // If no free spot is found, the wolf spawns inside the leader.
            if (at == null) at = leader.m_20182_();
            RotWolf w = ModEntities.ROT_WOLF.get().m_20615_(level);
            // One failed creation stops the whole batch. The caller's next step asks again for
            // whatever is still missing.
            if (w == null) break;
            w.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, leader.m_146908_(), 0);
            // Mark and register the wolf before it is added, so onJoin recognises it.
            w.getPersistentData().m_128405_("SzWolfNest", n.id);
            w.getPersistentData().m_128405_("SzWolfRaid", r.id);
            w.m_6518_(level, level.m_6436_(BlockPos.m_274446_(at)),
                    MobSpawnType.EVENT, null, null);
            // The id goes into the list before the wolf is added to the level. That way onJoin,
            // which fires during m_7967_, finds it and does not cancel it as full or unknown.
            ids.add(w.m_20148_());
            // If the level refuses the wolf, its id is taken back out of the list.
            if (!level.m_7967_(w)) { ids.remove(w.m_20148_()); break; }
            made++; testOut++;
        }
        return made;
    }

    /** A loaded wolf fell: the raid counts one wolf fewer and the nest's data is marked dirty. */
    public static void died(RotWolf w) {
        // Only server-side wolves that carry the raid mark count. Strays unmarked by raidHome fall
        // through here.
        if (!(w.m_9236_() instanceof ServerLevel level)) return;
        if (!w.getPersistentData().m_128441_("SzWolfRaid")) return;
        Raid r = raidOf(level, w);
        if (r != null) {
            // The count is clamped at zero so a late death cannot push it negative.
            r.wolves = Math.max(0, r.wolves - 1);
            Nest n = NestManager.byId(level, w.getPersistentData().m_128451_("SzWolfNest"));
            if (n != null) NestManager.bank(level, n).m_77762_();
        }
        List<UUID> ids = OUT.get(key(w.getPersistentData().m_128451_("SzWolfNest"),
                w.getPersistentData().m_128451_("SzWolfRaid")));
        if (ids != null) ids.remove(w.m_20148_());
    }

    /** Our raid, if this wolf still belongs to one that is alive. */
    @Nullable
    public static Raid raidOf(ServerLevel level, RotWolf w) {
        if (!w.getPersistentData().m_128441_("SzWolfRaid")) return null;
        Nest n = NestManager.byId(level, w.getPersistentData().m_128451_("SzWolfNest"));
        if (n == null || !n.isAlive() || n.dissolved) return null;
        Raid r = NestManager.bank(level, n).raid;
        // The wolf must match the raid currently in the bank. A wolf from an earlier raid of the
        // same nest gets null.
        return r != null && r.id == w.getPersistentData().m_128451_("SzWolfRaid") ? r : null;
    }

    /** Raid over: watched wolves stay behind as strays, the rest go back to the kennel. */
    public static void raidHome(ServerLevel level, Nest n, Raid r) {
        int astray = 0;
        for (RotWolf w : live(level, n, r)) {
            // The same two tests as raidStep, in the opposite order. A stray is a wolf that is
            // both watched and ticking.
            if (RaidBodies.watched(level, w.m_20182_()) && NestAccess.entityTicking(level, w.m_20183_())) {
                // Unmark it: it stays in the world, no longer part of the raid.
                w.getPersistentData().m_128473_("SzWolfRaid");
                w.getPersistentData().m_128473_("SzWolfNest");
                astray++;
            } else w.m_146870_();
        }
        // Dropping the list means any wolf of this raid that loads later fails raidOf in onJoin
        // and is cancelled.
        OUT.remove(key(n.id, r.id));
        // Strays never go home. Wolves that are discarded or unloaded are counted home from
        // r.wolves, e.g. 4 wolves with 1 stray sends 3 to the kennel. A wolf that died was already
        // subtracted by died.
        int home = Math.max(0, r.wolves - astray);
        if (home > 0) Kennel.comeHome(n, home);
        testHome += home; testStrays += astray;
        r.wolves = 0;
    }

    // ---- cleanup: a wolf we did not release is a wolf we clear -------------------------------

    /** Joined with no raid record behind it, or while the raid is already full: cancelled. */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent ev) {
        if (ev.getLevel().m_5776_()) return;
        if (!(ev.getEntity() instanceof RotWolf w)) return;
        if (!w.getPersistentData().m_128441_("SzWolfRaid")) return;
        if (!(ev.getLevel() instanceof ServerLevel level)) return;
        Raid r = raidOf(level, w);
        List<UUID> ids = OUT.computeIfAbsent(key(w.getPersistentData().m_128451_("SzWolfNest"),
                w.getPersistentData().m_128451_("SzWolfRaid")), k -> new ArrayList<>());
        // Wolves this class released itself are already listed and pass through.
        if (ids.contains(w.m_20148_())) return;
        Nest n = r != null ? NestManager.byId(level, w.getPersistentData().m_128451_("SzWolfNest")) : null;
        // An unlisted wolf is only adopted if its raid is still live and below its count. A
        // duplicate or out-of-date copy is cancelled rather than added to the level.
        if (r == null || n == null || live(level, n, r).size() >= r.wolves) {
            ev.setCanceled(true);
            return;
        }
        ids.add(w.m_20148_());   // one we released after all (reload, chunk return)
    }
}
