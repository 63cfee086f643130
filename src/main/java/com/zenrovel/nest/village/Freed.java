package com.zenrovel.nest.village;

import com.zenrovel.SZConfig;
import com.zenrovel.nest.HomeRegistry;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestBank;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.behavior.BlockPosTracker;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.WalkTarget;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.WanderingTrader;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

/**
 * Freed captives: villagers walk to their village bell (or to a settling target), saved ones
 * are queued for a homecoming at the bell, and pens or a zoo broken open let their captives go.
 */
public final class Freed {
    /** Despawn delay set on a freed wandering trader. */
    public static final int TRADER_DESPAWN = 24000;
    public static final int CHECK_EVERY = 40;
    /** Radius for telling players of an escape, distance that counts as home, and how near a
     *  player keeps a walker walking instead of going to paper. */
    public static final double TELL = 16.0, HOME_NEAR = 8.0, WATCH = 64.0;
    /** Length of one walk leg toward the bell. */
    public static final double LEG = 16.0;
    /** Walking speed of a freed villager. */
    public static final float SPEED = 0.6f;
    /** Ticks between legs, and walkers looked at per step. */
    public static final int LEG_EVERY = 30, PER_TICK = 8;
    public static final long GIVE_UP = 24000;
    /** Estimated walking time in ticks per block, for queued homecomings. */
    public static final int TICKS_A_BLOCK = 8;
    /** How many saved villagers one village may have queued to come home at once. */
    public static final int MAX_RETURNING = 16;
    /** Ticks between arrival checks, extra radius beyond the watch radius that must be free of
     *  players, and arrivals placed per check. */
    public static final int ARRIVE_EVERY = 100, ARRIVE_NEAR = 4, ARRIVE_PER_LOOK = 4;
    /** A walking freed villager: its destination, when the walk gives up, when its next leg is
     *  due, and for settlers the target kind and who freed it (null if nobody). */
    private static final class Way {
        /**
         * home is a packed block position, where 0 means none; until and next are game ticks.
         */
        final long home, until;
        long next;
        final Settlers.Kind kind;
        final boolean settler;
        @javax.annotation.Nullable final UUID by;

        Way(long home, long until, long next) {
            this(home, until, next, Settlers.Kind.VILLAGE, false, null);
        }

        Way(long home, long until, long next, Settlers.Kind kind, boolean settler,
                @javax.annotation.Nullable UUID by) {
            this.home = home;
            this.until = until;
            this.next = next;
            this.kind = kind;
            this.settler = settler;
            this.by = by;
        }
    }

    /**
     * Insertion order matters: step() scans walkers oldest first, so the PER_TICK cap cannot
     * starve the walkers added first. The map is static and shared, but only the overworld ever
     * adds to it or steps it.
     */
    private static final Map<UUID, Way> WAYS = new LinkedHashMap<>();
    /** Test counters: walkers converted to paper, and paper villagers placed at their bell. */
    public static int testPapered, testArrived;

    private Freed() {}

    /**
     * Let go of a live captive: unmarked, unleashed and graced; traders are set to despawn,
     * villagers walk home.
     */
    public static void free(Mob mob) {
        free(mob, null);
    }

    public static void free(Mob mob, @javax.annotation.Nullable ServerPlayer by) {
        Captives.Mark m = Captives.mark(mob);
        long home = m != null ? m.home() : 0;
        Captives.unmark(mob);
        if (mob.m_21523_()) {
            mob.m_21455_(true, false);
        }
        // Only a villager freed without a home gets the stranger grace.
        Grace.give(mob, home == 0 && mob instanceof Villager);
        com.zenrovel.reward.ModAdvancements.grant(by, "captives_freed");
        com.zenrovel.reward.Hero.freed(mob, home, by);
        if (mob instanceof WanderingTrader trader) {
            trader.m_35891_(TRADER_DESPAWN);
        } else if (mob.m_9236_() instanceof ServerLevel level) {
            way(level, mob, home, freer(by));
        }
    }

    /**
     * Put a freed villager on the road: strangers toward a settling target, others toward
     * their own or the nearest village bell. Overworld only.
     */
    static void way(ServerLevel level, Mob mob, long home) {
        way(level, mob, home, null);
    }

    static void way(ServerLevel level, Mob mob, long home, @javax.annotation.Nullable UUID by) {
        if (!(mob instanceof Villager) || level.m_46472_() != Level.f_46428_) {
            return;
        }
        long now = level.m_46467_();
        if (home == 0L && SZConfig.villagesStrangersSettle()) {
            Settlers.Target to = Settlers.target(level, by, mob.m_20183_());
            if (to != null) {
                // The walk gives up TRADER_DESPAWN (24000) ticks from now, and the first leg falls
                // due LEG_EVERY (30) ticks later.
                WAYS.put(mob.m_20148_(), new Way(to.pos(), now + TRADER_DESPAWN, now + LEG_EVERY,
                        to.kind(), true, by));
            }
            // A stranger never falls back to a village bell here, even when a village is near.
            return; // no settling target: no walk
        }
        long bell = home != 0 ? home : VillageRegistry.of(level).nearest(mob.m_20183_());
        if (bell == 0L) {
            return; // no village to walk to
        }
        WAYS.put(mob.m_20148_(), new Way(bell, now + TRADER_DESPAWN, now + LEG_EVERY));
    }

    /** Walk a villager toward a settling target already chosen. */
    static void settleWay(ServerLevel level, Villager v, Settlers.Target to,
            @javax.annotation.Nullable UUID by) {
        long now = level.m_46467_();
        WAYS.put(v.m_20148_(), new Way(to.pos(), now + TRADER_DESPAWN, now + LEG_EVERY,
                to.kind(), true, by));
    }

    /** The freeing player's id if it is a real player, else null. */
    @javax.annotation.Nullable
    public static UUID freer(@javax.annotation.Nullable ServerPlayer by) {
        return by != null && com.zenrovel.nest.NestManager.isRealPlayer(by) ? by.m_20148_() : null;
    }

    /** The nearest real player within 16 blocks of a spot, or null. */
    @javax.annotation.Nullable
    public static ServerPlayer freer(ServerLevel level, net.minecraft.world.phys.Vec3 at) {
        ServerPlayer best = null;
        // This starts at 16*16 = 256, so only players within 16 blocks qualify. Because the test
        // is <=, an equally near player later in the list wins the tie.
        double bestSq = 16.0 * 16.0;
        for (ServerPlayer player : level.m_6907_()) {
            double d = player.m_20182_().m_82557_(at);
            if (com.zenrovel.nest.NestManager.isRealPlayer(player) && d <= bestSq) {
                best = player;
                bestSq = d;
            }
        }
        return best;
    }

    /** Is this freed villager on its way home. */
    public static boolean walking(UUID uuid) {
        return WAYS.containsKey(uuid);
    }

    /** The bell this walker is headed for (0 if it is not walking). */
    public static long homeOf(UUID uuid) {
        Way w = WAYS.get(uuid);
        return w != null ? w.home : 0L;
    }

    /** This walker's target kind (null if it is not walking). */
    @javax.annotation.Nullable
    public static Settlers.Kind kindOf(UUID uuid) {
        Way w = WAYS.get(uuid);
        return w != null ? w.kind : null;
    }

    /** Is this walker on its way to settle. */
    public static boolean settling(UUID uuid) {
        Way w = WAYS.get(uuid);
        return w != null && w.settler;
    }

    // ---- the escape: pens and zoo broken open ----------------------------------------

    /**
     * Frees the captives whose pen cell or zoo fence has been broken open, tells nearby
     * players and logs it. Returns whether any captive went free.
     */
    public static boolean check(ServerLevel level, Nest n, NestBank bank, @javax.annotation.Nullable Pens pens) {
        if (bank.captives.isEmpty() || n.temp == com.zenrovel.nest.NestTemp.COLD) {
            return false;
        }
        // Pens that are not done count as zero cells, so only the zoo can open.
        int cells = pens != null && pens.done(n) ? pens.cells() : 0;
        boolean[] open = new boolean[cells];
        boolean any = false;
        long day = com.zenrovel.event.ModDays.day(level);
        for (int i = 0; i < cells; i++) {
            open[i] = broken(level, n, pens, i);
            any |= open[i];
            // The save data is marked changed only when markOpen reports a change.
            if (open[i] && Pens.markOpen(n, i, day)) {
                com.zenrovel.nest.NestManager.data(level).m_77762_();
            }
        }
        com.zenrovel.nest.secret.Extra zoo = Zoo.done(n);
        boolean zooOpen = zoo != null && fenceBroken(level, zoo);
        // -1 means the zoo has never broken open, so the day is recorded once.
        if (zooOpen && n.village.zooOpen == -1L) {
            n.village.zooOpen = day; // the day the zoo first broke open
            com.zenrovel.nest.NestManager.data(level).m_77762_();
        }
        if (!any && !zooOpen) {
            return false;
        }
        int freed = 0;
        BlockPos told = null;
        ServerPlayer blamed = null;
        // Iterate over a copy, because letGo removes entries from bank.captives.
        for (Captive c : new ArrayList<>(bank.captives)) {
            BlockPos at;
            ServerPlayer by;
            if (c.where == Captive.Where.ZOO) {
                if (!zooOpen) {
                    continue;
                }
                // All zoo captives leave from spot 0. The freer is sought near the middle of the
                // front fence row, at (0, 0, 2).
                at = Zoo.spot(zoo, 0);
                by = freer(level, net.minecraft.world.phys.Vec3.m_82512_(Zoo.frame(zoo).toWorld(0, 0, 2)));
            } else if (c.cell < 0 || c.cell >= cells || !open[c.cell]
                    || Handover.busy(c.uuid)) {
                continue; // cell closed, unknown, or held by a handover
            } else {
                at = pens.cell(c.cell);
                by = freer(level, net.minecraft.world.phys.Vec3.m_82512_(at));
            }
            if (letGo(level, bank, c, at, by)) {
                freed++;
                // The first captive that goes free decides where players are told and who is
                // blamed.
                told = told != null ? told : at;
                blamed = blamed != null ? blamed : by;
            }
        }
        if (freed == 0) {
            return false;
        }
        bank.m_77762_();
        com.zenrovel.reward.Hero.escaped(level, n, freed, blamed);
        for (ServerPlayer player : level.m_6907_()) {
            if (com.zenrovel.nest.NestManager.isRealPlayer(player)
                    && player.m_20182_().m_82554_(net.minecraft.world.phys.Vec3.m_82512_(told)) <= TELL) {
                player.m_5661_(net.minecraft.network.chat.Component.m_237110_(
                        "zenrovel.pens.freed", freed), false);
            }
        }
        com.zenrovel.ZenroVel.LOGGER.info(
                "Nest {}: its {} broken open at {}, {} captives free",
                n.id, zooOpen && !any ? "zoo" : "pens", VillageRaids.pos(told), freed);
        return true;
    }

    /**
     * Is pen cell i broken open: its gate swung open while no handover holds it, or any block
     * of the fence band in front of the cell that is not fence, not the gate, and not the air
     * above a standing gate. False while any of it is not loaded.
     */
    static boolean broken(ServerLevel level, Nest n, Pens pens, int i) {
        com.zenrovel.nest.build.LocalFrame f = pens.frame();
        net.minecraft.world.level.block.state.BlockState gate =
                com.zenrovel.nest.NestAccess.state(level, pens.gate(i));
        if (gate == null) {
            return false; // not loaded
        }
        // The band checked is 3 wide by 4 high at z 5 of the frame, which is 12 blocks in front of
        // cell i.
        for (int dx = -1; dx <= 1; dx++) {
            for (int y = 0; y <= 3; y++) {
                BlockPos p = f.toWorld(pens.x(i) + dx, y, 5);
                net.minecraft.world.level.block.state.BlockState s = com.zenrovel.nest.NestAccess.state(level, p);
                if (s == null) {
                    return false;
                }
                if (s.m_60713_(Blocks.f_50183_)) {
                    continue; // fence
                }
                if (dx == 0 && y == 0 && Pens.isGate(s)) {
                    if (s.m_61143_(net.minecraft.world.level.block.FenceGateBlock.f_53341_)
                            && !Handover.holds(n, i)) {
                        return true; // a gate swung open without a handover holding it
                    }
                    continue; // closed gate, or one held by a handover
                }
                // the air above a standing gate
                if (dx == 0 && y == 1 && Pens.isGate(gate) && com.zenrovel.nest.OpSafety.airLike(s)) {
                    continue;
                }
                return true; // anything else is a breach
            }
        }
        return false;
    }

    /**
     * Is the zoo's front fence row (x -3..3 at z 2 of its frame) broken: any block in it that
     * is not a fence. False while any of it is not loaded.
     */
    static boolean fenceBroken(ServerLevel level, com.zenrovel.nest.secret.Extra zoo) {
        com.zenrovel.nest.build.LocalFrame f = Zoo.frame(zoo);
        for (int x = -3; x <= 3; x++) {
            net.minecraft.world.level.block.state.BlockState s =
                    com.zenrovel.nest.NestAccess.state(level, f.toWorld(x, 0, 2));
            if (s == null) {
                return false; // not loaded
            }
            if (!(s.m_60734_() instanceof net.minecraft.world.level.block.FenceBlock)) {
                return true; // a gap in the fence
            }
        }
        return false;
    }

    /**
     * One captive goes free: a live one in place, a saved one released from the given spot.
     * True on success, with the captive dropped from the bank.
     */
    static boolean letGo(ServerLevel level, NestBank bank, Captive c, BlockPos at,
            @javax.annotation.Nullable ServerPlayer by) {
        Entity e = level.m_8791_(c.uuid);
        if (e instanceof Mob mob && mob.m_6084_()) {
            free(mob, by);
            bank.captives.remove(c);
            return true;
        }
        // not in the world: release its saved self unless it is already out
        if (!c.out && release(level, c.uuid, c.nbt, c.home, at, freer(by))) {
            bank.captives.remove(c);
            return true;
        }
        return false;
    }

    /**
     * Release a saved captive: strangers go to paper at a settling target, villagers are
     * queued home to their own or the nearest village, and otherwise it is spawned at the
     * given spot. Grants the freer's rewards. Returns whether it was released.
     */
    public static boolean release(ServerLevel level, UUID uuid, CompoundTag saved, long home,
            BlockPos from, @javax.annotation.Nullable UUID by) {
        boolean out = releaseQuiet(level, uuid, saved, home, from, by);
        if (out && by != null) {
            ServerPlayer freer = level.m_46003_(by) instanceof ServerPlayer here
                    ? here : level.m_7654_().m_6846_().m_11259_(by);
            com.zenrovel.reward.ModAdvancements.grant(freer, "captives_freed");
            com.zenrovel.reward.Hero.freedOnPaper(level, home,
                    "minecraft:wandering_trader".equals(saved.m_128461_("id")), freer);
        }
        return out;
    }

    private static boolean releaseQuiet(ServerLevel level, UUID uuid, CompoundTag saved,
            long home, BlockPos from, @javax.annotation.Nullable UUID by) {
        boolean trader = "minecraft:wandering_trader".equals(saved.m_128461_("id"));
        // a villager without a home settles: paper at a settling target first
        boolean settler = !trader && home == 0L && SZConfig.villagesStrangersSettle();
        if (settler) {
            // Work on a copy so that the bank's saved tag stays untouched if no target takes it.
            CompoundTag graced = saved.m_6426_();
            Grace.give(graced, level.m_46467_(), true);
            Settlers.Target to = Settlers.target(level, by, from);
            if (to != null && Settlers.toPaper(level, graced, to, from, by)) {
                return true;
            }
            // no target took it: spawned below
        } else if (!trader) {
            // a villager is queued home to its own bell, else to the nearest one
            VillageRegistry r = VillageRegistry.of(level);
            // Try the captive's own bell first. Its distance sets the estimated walking time.
            long bell = home != 0 ? home : r.nearest(from);
            if (bell != 0L && toReturning(level, saved, bell,
                    Math.sqrt(from.m_123331_(BlockPos.m_122022_(bell))), home == 0L)) {
                return true; // queued home: the arrivals tick places it at its bell
            }
            // If the first bell's queue is full or gone, try the nearest bell once. The near !=
            // bell test skips retrying the same one.
            long near = r.nearest(from);
            if (near != 0L && near != bell && toReturning(level, saved, near,
                    Math.sqrt(from.m_123331_(BlockPos.m_122022_(near))), home == 0L)) {
                return true;
            }
            // no village took it: spawned below
        }
        // A mob is spawned only where entities tick. Otherwise this returns false and the captive
        // stays in the bank.
        if (!com.zenrovel.nest.NestAccess.entityTicking(level, from)) {
            return false;
        }
        CompoundTag nbt = saved.m_6426_();
        Captives.unmark(nbt);
        nbt.m_128473_("Leash");
        // Captive and leash tags are dropped so that the spawned mob is neither marked nor tied.
        Entity e = EntityType.m_20642_(nbt, level).orElse(null);
        if (e instanceof Mob mob) {
            mob.m_7678_(from.m_123341_() + 0.5, from.m_123342_(), from.m_123343_() + 0.5,
                    level.f_46441_.m_188501_() * 360, 0);
            if (!level.m_7967_(mob)) {
                return false; // not spawned: the caller keeps the saved self
            }
            Grace.give(mob, !trader && home == 0L);
            if (mob instanceof WanderingTrader t) {
                t.m_35891_(TRADER_DESPAWN);
            } else if (settler) {
                way(level, mob, 0L, by); // walk it to a settling target
            }
            return true;
        }
        return false;
    }

    /**
     * Queue a saved villager to come home to a village bell after its estimated walking time,
     * graced and without captive, leash or sleeping tags. False if no village takes it or the
     * village's queue is full.
     */
    static boolean toReturning(ServerLevel level, CompoundTag saved, long bell, double distance,
            boolean stranger) {
        VillageRegistry.Village v = VillageRegistry.of(level).returnTo(bell,
                com.zenrovel.event.ModDays.day(level));
        // At most MAX_RETURNING (16) homecomers may wait per village.
        if (v == null || v.returning.size() >= MAX_RETURNING) {
            return false;
        }
        CompoundTag nbt = saved.m_6426_();
        Grace.give(nbt, level.m_46467_(), stranger);
        Captives.unmark(nbt);
        nbt.m_128473_("Leash");
        nbt.m_128473_("SleepingX");
        nbt.m_128473_("SleepingY");
        nbt.m_128473_("SleepingZ");
        v.returning.add(new VillageRegistry.Returning(nbt,
                level.m_46467_() + (long) Math.ceil(distance) * TICKS_A_BLOCK));
        com.zenrovel.nest.NestManager.data(level).m_77762_();
        return true;
    }

    // ---- the nest is gone: let the captives go ----------------------------------------

    /**
     * A nest is gone: its handovers and conversions are forgotten and every captive is let go
     * from the front of its pens (or its gate). Those that cannot go yet stay in the bank.
     */
    public static void abandon(ServerLevel level, Nest n, @javax.annotation.Nullable ServerPlayer by) {
        NestBank bank = com.zenrovel.nest.NestManager.bank(level, n);
        Handover.forget(n.id);
        Conversion.forget(n.id);
        if (bank.captives.isEmpty()) {
            return;
        }
        Pens pens = Pens.of(n, com.zenrovel.nest.NestManager.layoutCached(n));
        // Captives leave from the pens' front, or from the nest gate when there are no pens.
        BlockPos from = pens != null ? pens.front() : n.gate(); // the pens' front, else the nest's gate
        int freed = 0;
        for (Captive c : new ArrayList<>(bank.captives)) {
            // A captive that could not be let go but is already out is still dropped from the
            // bank. Only those with no self in the world stay.
            if (!letGo(level, bank, c, from, by) && !c.out) {
                continue; // could not go yet: it stays in the bank
            }
            bank.captives.remove(c);
            freed++;
        }
        bank.m_77762_();
        com.zenrovel.ZenroVel.LOGGER.info(
                "Nest {} is gone: {} captives let go, {} wait",
                n.id, freed, bank.captives.size());
    }

    // ---- the walk home ----------------------------------------------------------------

    /**
     * Steps up to {@link #PER_TICK} walkers whose leg is due: walks them on, hands those no
     * player watches to paper, settles settlers that arrived, and ends walks whose villager
     * is gone or whose time is up.
     */
    public static void step(ServerLevel level, long t) {
        if (WAYS.isEmpty() || level.m_46472_() != Level.f_46428_) {
            return;
        }
        int looked = 0;
        List<UUID> done = new ArrayList<>();
        Iterator<Map.Entry<UUID, Way>> it = WAYS.entrySet().iterator();
        // Only due walkers count toward the limit of 8, and the walkers that are not yet due are
        // passed over.
        while (it.hasNext() && looked < PER_TICK) {
            Map.Entry<UUID, Way> e = it.next();
            Way w = e.getValue();
            if (w.next > t) {
                continue;
            }
            ++looked;
            // The next leg is rescheduled before any checks, so a walker kept on is looked at
            // again in 30 ticks.
            w.next = t + LEG_EVERY;
            Entity entity = level.m_8791_(e.getKey());
            if (!(entity instanceof Villager v) || !v.m_6084_() || Captives.isCaptive(v)) {
                // not loaded: kept until the walk's time is up
                if (entity == null && t < w.until) {
                    continue;
                }
                done.add(e.getKey()); // dead, captive again, or out of time
                continue;
            }
            BlockPos bell = BlockPos.m_122022_(w.home);
            // settlers measure flat distance
            double d = w.settler
                    ? Math.sqrt(HomeRegistry.horizontalSq(v.m_20185_(), v.m_20189_(), bell))
                    : v.m_20182_().m_82554_(net.minecraft.world.phys.Vec3.m_82539_(bell));
            // BASE targets count as reached within 12 blocks; everything else counts within
            // HOME_NEAR (8).
            boolean home = d <= (w.kind == Settlers.Kind.BASE ? Settlers.REACHED : HOME_NEAR);
            if (!home && t < w.until) {
                // in a ticking chunk, a settler on its last stretch or a walker a player can
                // see keeps walking; the rest go to paper, and walk on if that fails
                boolean lastLeg = w.settler && d <= Settlers.LAST_LEG;
                // The grouping is (ticking && (lastLeg || watched)) || !toPaper. Paper is only
                // tried when the walker is neither ticking and watched nor on its last stretch. If
                // paper fails, the walker walks another leg.
                if (com.zenrovel.nest.NestAccess.entityTicking(level, v.m_20183_())
                        && (lastLeg || com.zenrovel.nest.NestManager.playerWithin(
                                level, v.m_20182_(), WATCH, true))
                        || !toPaper(level, v, w, d)) {
                    leg(v, bell, d);
                    continue;
                }
                done.add(e.getKey()); // gone to paper
                continue;
            }
            // A settler settles on arrival, or within 32 flat blocks when its time runs out, with
            // home false.
            if (w.settler && (home || d <= 32.0)) {
                Settlers.settle(level, v, w.kind, w.by, home);
            }
            done.add(e.getKey());
        }
        done.forEach(WAYS::remove);
    }

    /** One leg: straight to the bell when near, else {@link #LEG} blocks toward it. */
    static void leg(Villager v, BlockPos bell, double d) {
        double dx = bell.m_123341_() + 0.5 - v.m_20185_(), dz = bell.m_123343_() + 0.5 - v.m_20189_();
        double flat = Math.sqrt(dx * dx + dz * dz);
        // The flat < 1 test avoids dividing by a near-zero length. At 40 blocks away, the target
        // is 16 blocks along the flat direction, at the villager's own height.
        BlockPos to = d <= LEG || flat < 1.0 ? bell
                : BlockPos.m_274561_(
                        v.m_20185_() + dx / flat * LEG, v.m_20186_(), v.m_20189_() + dz / flat * LEG);
        // 0.6f matches SPEED, and closeness 1 lets the walk end a block short of the target.
        v.m_6274_().m_21879_(MemoryModuleType.f_26370_, new WalkTarget(new BlockPosTracker(to), SPEED, 1));
    }

    /**
     * Turns a walker into paper: wakes and dismounts it, saves it, and hands the save to its
     * settling target or its village's homecoming queue; on success the walker is discarded.
     */
    private static boolean toPaper(ServerLevel level, Villager v, Way w, double distance) {
        // Before saving, the villager is woken and dismounted, so the save does not hold it asleep
        // or riding.
        if (v.m_5803_()) {
            v.m_5796_();
        }
        if (v.m_20159_()) {
            v.m_8127_();
        }
        CompoundTag nbt = new CompoundTag();
        if (v.m_20086_(nbt) && (w.settler
                ? Settlers.toPaper(level, nbt,
                        new Settlers.Target(w.kind, w.home), v.m_20183_(), w.by)
                : toReturning(level, nbt, w.home, distance, false))) {
            // The villager is discarded only after its save has been handed over, so a failed
            // hand-off leaves the live villager walking.
            v.m_146870_();
            ++testPapered;
            return true;
        }
        return false;
    }

    /**
     * Every {@link #ARRIVE_EVERY} ticks, places due homecomers around their bell, where the
     * bell's chunk ticks and no player is near. Unplaceable ones stay queued.
     */
    public static void arrivals(ServerLevel level, long t) {
        // This runs only on ticks where t mod 100 is 53.
        if (t % ARRIVE_EVERY != 53 || level.m_46472_() != Level.f_46428_) {
            return;
        }
        boolean changed = false;
        for (VillageRegistry.Village v : VillageRegistry.of(level).villages) {
            if (v.returning.isEmpty()) {
                continue;
            }
            BlockPos bell = v.bellPos();
            // A village is skipped while its bell's chunk does not tick, or while a player is
            // within the watch radius plus 4.
            if (!com.zenrovel.nest.NestAccess.entityTicking(level, bell)
                    || com.zenrovel.nest.NestManager.playerWithin(
                            level, net.minecraft.world.phys.Vec3.m_82512_(bell),
                            com.zenrovel.nest.NestManager.watchRadius() + ARRIVE_NEAR, true)) {
                continue;
            }
            int came = 0;
            Iterator<VillageRegistry.Returning> it = v.returning.iterator();
            while (it.hasNext() && came < ARRIVE_PER_LOOK) {
                VillageRegistry.Returning r = it.next();
                if (r.at() > t) {
                    continue;
                }
                UUID back = r.uuid();
                // If the queued copy's uuid is already in the world, the copy is dropped so the
                // villager is never doubled.
                if (back != null && level.m_8791_(back) != null) {
                    // already in the world: drop its queued copy
                    it.remove();
                    changed = true;
                    continue;
                }
                Entity entity = EntityType.m_20642_(r.nbt(), level).orElse(null);
                if (!(entity instanceof Mob mob)) {
                    continue;
                }
                BlockPos spot = spot(level, bell, mob);
                if (spot == null) {
                    // When the bell has no free spot, the rest of this village's queue waits for a
                    // later look.
                    break; // no free spot: the whole queue waits
                }
                mob.m_7678_(spot.m_123341_() + 0.5, spot.m_123342_(), spot.m_123343_() + 0.5,
                        level.f_46441_.m_188501_() * 360, 0);
                if (!level.m_7967_(mob)) {
                    // A mob that failed to spawn stays queued and is tried again next time.
                    continue; // not spawned: it stays queued
                }
                it.remove();
                ++came;
                ++testArrived;
                changed = true;
            }
            if (came > 0) {
                com.zenrovel.ZenroVel.LOGGER.info(
                        "{} freed villagers came home to the village at {}", came, VillageRaids.pos(bell));
            }
        }
        if (changed) {
            com.zenrovel.nest.NestManager.data(level).m_77762_();
        }
    }

    /** A ticking spot on solid ground with room for the mob, in rings of up to 4 around the bell. */
    @javax.annotation.Nullable
    static BlockPos spot(ServerLevel level, BlockPos bell, Mob mob) {
        for (int r = 1; r <= 4; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    // Only the shell at Chebyshev distance r is tried. For r = 2, that means 16 of
                    // the 25 cells.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) {
                        continue; // the ring's shell only: the inner rings were tried
                    }
                    // The bell's own level is tried first, then one up, then one down.
                    for (int dy : new int[] {0, 1, -1}) {
                        BlockPos p = bell.m_7918_(dx, dy, dz);
                        net.minecraft.world.level.block.state.BlockState below =
                                com.zenrovel.nest.NestAccess.state(level, p.m_7495_());
                        if (below == null || !below.m_60783_(level, p.m_7495_(), net.minecraft.core.Direction.UP)
                                || !com.zenrovel.nest.NestAccess.entityTicking(level, p)) {
                            continue;
                        }
                        net.minecraft.world.phys.Vec3 at =
                                new net.minecraft.world.phys.Vec3(p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5);
                        // The mob's box, moved to the spot, must pass both level checks.
                        if (level.m_45756_(mob, mob.m_6095_().m_20680_().m_20393_(at))
                                && !level.m_46855_(mob.m_6095_().m_20680_().m_20393_(at))) {
                            return p;
                        }
                    }
                }
            }
        }
        return null;
    }

    /** How many freed villagers are headed to a village: walkers plus its queued homecomers. */
    public static int returning(ServerLevel level, VillageRegistry.Village v) {
        int live = 0;
        for (Way w : WAYS.values()) {
            // This counts every walker headed to this bell, settlers included, when their target
            // equals v.bell.
            live += w.home == v.bell ? 1 : 0;
        }
        return live + v.returning.size();
    }

    /** Forgets all walks and resets the test counters. */
    public static void clear() {
        WAYS.clear();
        testPapered = 0;
        testArrived = 0;
    }
}
