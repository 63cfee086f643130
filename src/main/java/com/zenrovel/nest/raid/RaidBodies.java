package com.zenrovel.nest.raid;

import com.zenrovel.SZConfig;
import com.zenrovel.ZenroVel;
import com.zenrovel.ai.PortalGuard;
import com.zenrovel.entity.CartDriver;
import com.zenrovel.entity.CartGeometry;
import com.zenrovel.entity.CartHorse;
import com.zenrovel.entity.CollectorZombie;
import com.zenrovel.entity.Loot;
import com.zenrovel.entity.RaidCart;
import com.zenrovel.nest.Job;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestAccess;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestLink;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestPopulation;
import com.zenrovel.nest.NestThieves;
import com.zenrovel.nest.ResidentKind;
import com.zenrovel.nest.farm.Stable;
import com.zenrovel.nest.forge.NestLarder;
import com.zenrovel.registry.ModEntities;
import com.zenrovel.reward.ModAdvancements;
import com.zenrovel.warrior.Warband;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Brings raid bodies and wagons out of the books into the world, and back.
 */
@Mod.EventBusSubscriber(modid = "zenrovel")
public final class RaidBodies {
    /** Ticks between two tries of the same raid in {@link #tick}. */
    public static final int OUT_EVERY = 5;
    /** Once capped, reinforcements come out at most this many at a time... */
    public static final int REINFORCE_GROUP = 4;
    /** ...and the next group waits at least this many ticks. */
    public static final int REINFORCE_EVERY = 200;
    public static final int IN_PER_STEP = 4;
    /** A raider the world cannot carry waits this long before asking again. */
    public static final long REFUSED_RETRY = 600;
    /** A wagon without a spot waits this long before the next try. */
    public static final long TRAIN_RETRY = 100;

    /** True while the nest itself creates a raider. */
    static boolean making;

    /** The role order in which raiders come out. */
    private static final RaidRole[] ORDER = {RaidRole.SCOUT, RaidRole.MORTAR,
            RaidRole.BREAKER, RaidRole.CAPTAIN, RaidRole.QUENCHER, RaidRole.GUARD,
            RaidRole.THIEF, RaidRole.COLLECTOR, RaidRole.SCRIBE, RaidRole.FIGHTER};

    /** Root uuids of stale trains waiting to be discarded. */
    private static final List<UUID> STALE_TRAINS = new ArrayList<>();
    private static boolean discardFaulted;

    private RaidBodies() { }

    /**
     * Brings out at most {@code budget} raid bodies across all active raids;
     * returns how many came out.
     */
    public static int tick(ServerLevel level, long t, int budget) {
        if (budget <= 0 || RaidDirector.views().isEmpty()) return 0;
        int made = 0;
        // The live total across nests, counted lazily once per tick.
        int[] total = {-1};
        int maxAlive = -1;
        // The loop works on a copy because comeOut may change the director's views.
        for (RaidView view : new ArrayList<>(RaidDirector.views().values())) {
            if (made >= budget) break;
            // nextOut is pushed back only for raids that get past the stage and nest checks, so a
            // raid that is not ready is tried again on the next tick.
            if (t < view.nextOut) continue;
            if (!(view.stage == RaidStage.CAMP && view.campSet
                    || view.stage == RaidStage.ASSAULT)) continue;
            Nest n = NestManager.byId(level, view.nestId);
            if (n == null || t < n.faultUntil) continue;
            // One faulty nest does not stop the rest.
            view.nextOut = t + OUT_EVERY;
            if (maxAlive < 0) {
                // Read once per tick.
                maxAlive = RaidSettings.current().maxAlive();
            }
            try {
                if (comeOut(level, n, view, t, total, maxAlive)) {
                    made++;
                    // The total is only kept current once room has counted it. Before that, the
                    // count is left to room.
                    if (total[0] >= 0) total[0]++;
                }
            } catch (RuntimeException e) {
                NestManager.fault(n, t, e);
            }
        }
        return made;
    }

    /** One body or the wagon for one raid if conditions allow; reports whether one came out. */
    private static boolean comeOut(ServerLevel level, Nest n, RaidView view, long t,
                                   int[] total, int maxAlive) {
        Raid r = n.isAlive() && !n.dissolved ? NestManager.bank(level, n).raid : null;
        if (r == null || r.id != view.raidId || maxAlive <= 0) return false;
        boolean train = r.cart.state == Raid.CartState.PAPER && t >= view.trainRetry;
        // Once capped, reinforcements come out in groups.
        boolean groups = view.stage == RaidStage.ASSAULT && view.capped;
        Object next = null;
        int free = 0;
        // Outside a capped assault, room is always checked. While capped, it is checked only while
        // a group is under way or once its wait has passed.
        if (!groups || view.groupLeft > 0 || t >= view.nextGroup) {
            free = room(level, n, r, view, total, maxAlive);
            if (free > 0) next = next(level, n, r, view, t);
            else view.groupLeft = 0;
        }
        if (next == null && !train) return false;
        // Only near a player, yet outside the pop-in radius and unseen.
        if (!visible(level, view.camp, null) || popIn(level, view.camp)
                || RaidSpots.seen(level, view.camp)) {
            return false;
        }
        // The wagon comes out before the raiders.
        if (train) {
            RaidSpots.TrainSpot spot = RaidSpots.trainAt(level, view.camp, RaidSpots.facing(r.from, r.target), true);
            if (spot != null && cartOut(level, n, r, spot)) return true;
            // Only a missing spot sets the short retry. A failed cartOut sets its own longer
            // retry.
            if (spot == null) view.trainRetry = t + TRAIN_RETRY;
            // The wagon could not be made; infantry may still come out.
            if (next == null) return false;
        }
        Vec3 at = RaidSpots.around(level, view.camp, true, false);
        if (at == null) return false;
        // A sleeper wakes; a reserve entry is newly made.
        if (next instanceof NestBank.Sleeper s
                ? !out(level, n, r, s, at)
                : !outReserved(level, n, r, (Raid.Reserved) next, at)) return false;
        if (groups) {
            // The first body of a group sets its size, at most REINFORCE_GROUP and no more than
            // the free room. For example, with 3 free the group is 3, and the next group waits
            // REINFORCE_EVERY ticks.
            if (view.groupLeft <= 0) {
                view.groupLeft = Math.min(REINFORCE_GROUP, free);
                view.nextGroup = t + REINFORCE_EVERY;
            }
            view.groupLeft--;
        }
        return true;
    }

    /** How many more raiders the books allow: one sweep (cached by the
     * caller for the whole tick) counts the live zombies across nests. */
    private static int room(ServerLevel level, Nest n, Raid r, RaidView view,
                            int[] total, int maxAlive) {
        int alive = live(level, r).size();
        // A share of -1 or below means no share, so only the setting caps the raid.
        int cap = view.share >= 0 ? Math.min(view.share, maxAlive) : maxAlive;
        if (total[0] < 0) {
            total[0] = 0;
            for (Nest other : NestManager.nests(level)) {
                total[0] += other.isAlive() && !other.dissolved ? other.liveLoaded : 0;
            }
        }
        // Free room is the smallest of three: the raid cap, the total left across nests, and 64
        // less the nest's live count. For example, a cap of 10 with 7 alive, 50 left and 64 - 60 =
        // 4 gives 4.
        int free = Math.min(cap - alive,
                Math.min(NestPopulation.maxLiveTotal() - total[0],
                        Nest.MAX_LIVE - n.live.size()));
        // The raid is marked capped only when it is full and raiders are still waiting on the
        // roster or in reserve.
        if (free <= 0 && r.members.size() + r.reserve.size() > alive) view.capped = true;
        return Math.max(0, free);
    }

    /**
     * The raider to come out next, by role order: a sleeping member of the
     * raid, else a reserve entry.
     */
    @Nullable
    private static Object next(ServerLevel level, Nest n, Raid r, RaidView view, long now) {
        NestBank bank = NestManager.bank(level, n);
        // The breaker prefers heavy bodies, then light ones; other roles take any.
        for (RaidRole role : ORDER) {
            // The breaker makes passes 0 (heavy), 1 (light) and 2 (any); every other role makes
            // pass 2 only.
            for (int pass = role == RaidRole.BREAKER ? 0 : 2; pass < 3; pass++) {
                Boolean heavy = pass == 0 ? Boolean.TRUE : pass == 1 ? Boolean.FALSE : null;
                for (Raid.Member m : r.members) {
                    if (m.role() != role || refused(view, m.uuid(), now)) continue;
                    for (NestBank.Sleeper s : bank.sleepers) {
                        if (s.uuid.equals(m.uuid()) && s.raid == r.id
                                && (heavy == null
                                || RaidPlanner.heavy(s.kind) == heavy)) return s;
                    }
                }
                for (Raid.Reserved key : r.reserve) {
                    // A reserve refusal is keyed by kind, so one refused spawn holds back every
                    // entry of that kind.
                    if (key.role() != role || refused(view, key.kind(), now)) continue;
                    if (heavy == null
                            || RaidPlanner.heavy(key.kind()) == heavy) return key;
                }
            }
        }
        return null;
    }

    /** Whether this member or kind is still waiting out a refusal. */
    private static boolean refused(RaidView view, Object who, long now) {
        Long until = view.refused.get(who);
        return until != null && now < until;
    }

    /**
     * Wakes one sleeping raider at the spot. A refused body waits and tries
     * again later; a body gone from the bank leaves the roll.
     */
    public static boolean out(ServerLevel level, Nest n, Raid r,
                              NestBank.Sleeper s, Vec3 at) {
        RaidRole role = roleOf(r, s.uuid);
        Mob mob = NestPopulation.bringOut(level, n, s, at);
        if (mob == null) {
            if (NestManager.bank(level, n).sleepers.contains(s)) {
                // The body is still in the bank, so the world refused it. It waits REFUSED_RETRY
                // ticks, keyed by uuid.
                RaidDirector.view(n, r).refused.put(s.uuid, level.m_46467_() + REFUSED_RETRY);
            } else {
                // The body is gone for good.
                r.members.removeIf(m -> m.uuid().equals(s.uuid));
            }
            return false;
        }
        // A sleeper with no committed role comes out as a fighter.
        joined(level, n, r, mob, role != null ? role : RaidRole.FIGHTER);
        return true;
    }

    /** Makes one reserve member, or drops the entry when it cannot be made. */
    public static boolean outReserved(ServerLevel level, Nest n, Raid r,
                                      Raid.Reserved key, Vec3 at) {
        boolean[] refused = new boolean[1];
        // making is set for the spawn and cleared in finally, even if the spawn throws.
        making = true;
        Mob mob;
        try {
            mob = NestPopulation.spawnOut(level, n, ResidentKind.parse(key.kind()),
                    at, Job.RAIDER, r.id, refused);
        } finally {
            making = false;
        }
        // A refused spawn waits and tries again; any other failure drops the entry.
        if (mob == null) {
            if (refused[0]) {
                RaidDirector.view(n, r).refused.put(key.kind(), level.m_46467_() + REFUSED_RETRY);
            } else {
                r.reserve.remove(key);
            }
            return false;
        }
        r.reserve.remove(key);
        joined(level, n, r, mob, key.role());
        return true;
    }

    /** Books a body that has just become part of the raid. */
    private static void joined(ServerLevel level, Nest n, Raid r,
                               Mob mob, RaidRole role) {
        // Any earlier roster entry for the uuid is dropped first, so a member appears once.
        r.members.removeIf(m -> m.uuid().equals(mob.m_20148_()));
        r.members.add(new Raid.Member(mob.m_20148_(), role));
        // A new mortar is announced to the raid's mortars.
        if (role == RaidRole.MORTAR) RaidMortar.joined(r, mob);
        long now = level.m_46467_();
        // firstOut is set only once, by the first body of the raid to come out.
        if (r.firstOut < 0) r.firstOut = now;
        NestLink link = NestPopulation.linkOf(mob, n.id);
        if (link != null) RaidDirector.enlist(link, RaidDirector.view(n, r), role);
        NestLarder.serveStew(level, mob, r);
        n.raidLive++;
        n.liveLoaded++;
        NestManager.bank(level, n).m_77762_();
        NestManager.data(level).m_77762_();
    }

    /** The committed role of a uuid in this raid, if any. */
    @Nullable
    static RaidRole roleOf(Raid r, java.util.UUID uuid) {
        for (Raid.Member m : r.members) {
            if (m.uuid().equals(uuid)) return m.role();
        }
        return null;
    }

    /**
     * Hands over the body's loot and banks it. Returns false when it could
     * not be banked.
     */
    public static boolean in(ServerLevel level, Nest n, Raid r, Mob mob) {
        handOver(r, mob);
        // When banking fails, the loot has already been handed over, but the counters stay as they
        // were.
        if (!NestPopulation.bankRaider(level, n, mob, r.id, r.hold)) return false;
        // The counters are floored at zero, so a double removal cannot drive them negative.
        n.raidLive = Math.max(0, n.raidLive - 1);
        n.liveLoaded = Math.max(0, n.liveLoaded - 1);
        NestManager.bank(level, n).m_77762_();
        return true;
    }

    /** Hands over the loot and drops the member from the raid. */
    static void release(ServerLevel level, Nest n, Raid r, Mob mob) {
        handOver(r, mob);
        r.members.removeIf(m -> m.uuid().equals(mob.m_20148_()));
        NestLink link = NestPopulation.linkOf(mob, n.id);
        if (link != null) RaidDirector.release(level, n, mob, link);
        n.raidLive = Math.max(0, n.raidLive - 1);
    }

    /**
     * Moves a raider's loot into the raid's load. What does not fit stays
     * on the body; only the accepted part counts as taken.
     */
    static void handOver(Raid r, Mob mob) {
        if (mob instanceof CollectorZombie collector) {
            // Only what the load accepts leaves the collector.
            r.taken += collector.emptyInto(r::addLoad);
            return;
        }
        // The stack is copied, so r.addLoad cannot change the thief's stack. Only the rest is
        // written back.
        ItemStack loot = NestThieves.loot(mob).m_41777_();
        if (loot.m_41619_()) return;
        ItemStack rest = r.addLoad(loot);
        if (rest.m_41613_() < loot.m_41613_()) {
            // Only the accepted count is valued. For example, with 10 offered and 3 left over, 7
            // are credited.
            r.taken += Loot.value(loot.m_255036_(loot.m_41613_() - rest.m_41613_()));
            NestThieves.keep(mob, rest);
        }
    }

    /**
     * The living entities currently in the world that are this raid's
     * raiders, matched by uuid and by raid id.
     */
    public static List<Mob> live(ServerLevel level, Raid r) {
        List<Mob> list = new ArrayList<>();
        for (Raid.Member m : r.members) {
            if (level.m_8791_(m.uuid()) instanceof Mob mob && mob.m_6084_()
                    && ofRaid(mob, r)) list.add(mob);
        }
        return list;
    }

    /** Whether the mob's raider link says it belongs to this raid. */
    private static boolean ofRaid(Mob mob, Raid r) {
        NestLink link = RaidRules.raiderLink(mob);
        return link != null && link.raid == r.id;
    }

    /** Drops roster entries whose living body no longer belongs to this
     * raid. Returns whether anything changed. */
    static boolean prune(ServerLevel level, Raid r) {
        // Only a living body linked to another raid is dropped. An unloaded member keeps its
        // entry.
        return r.members.removeIf(m -> level.m_8791_(m.uuid()) instanceof Mob mob
                && mob.m_6084_() && !ofRaid(mob, r));
    }

    /**
     * Puts up to {@code max} raiders back on paper. Unless {@code all},
     * raiders in a ticking area that are watched or guarding a portal stay.
     */
    static int toPaper(ServerLevel level, Nest n, Raid r, int max,
                       @Nullable java.util.UUID leaving, boolean all) {
        int done = 0;
        long now = level.m_46467_();
        for (Mob mob : live(level, r)) {
            if (done >= max) break;
            // Outside a full sweep, a raider in a ticking area stays if it is watched, respawning
            // players included, or is guarding a portal.
            if (!all && NestAccess.entityTicking(level, mob.m_20183_())
                    && (watched(level, mob.m_20182_(), SZConfig.nestOutOfSight(),
                    leaving, true) || PortalGuard.guarding(mob, now))) {
                continue; // it stays
            }
            if (in(level, n, r, mob)) done++;
        }
        return done;
    }

    /** Whether a real player other than {@code except} stands within
     * {@code range} of the point, measured horizontally. */
    static boolean watched(ServerLevel level, Vec3 pos, double range,
                           @Nullable java.util.UUID except) {
        return watched(level, pos, range, except, false);
    }

    /**
     * As above; with {@code respawning}, players awaiting a respawn count
     * too.
     */
    static boolean watched(ServerLevel level, Vec3 pos, double range,
                           @Nullable java.util.UUID except, boolean respawning) {
        for (ServerPlayer player : level.m_6907_()) {
            // A player counts only if real, or, when respawning is asked for, if dead and waiting
            // to respawn.
            if (!NestManager.isRealPlayer(player)
                    && !(respawning && respawning(player))) continue;
            if (player.m_20148_().equals(except)) continue;
            double dx = player.m_20185_() - pos.f_82479_;
            double dz = player.m_20189_() - pos.f_82481_;
            // Height is ignored: distance is compared squared on x and z only.
            if (dx * dx + dz * dz <= range * range) return true;
        }
        return false;
    }

    /** Whether the player is dead and awaiting a respawn. */
    private static boolean respawning(ServerPlayer player) {
        // A dead player that is removed or a spectator does not count. A fake player counts only
        // in the test setting.
        return !player.m_6084_() && !player.m_213877_()
                && !player.m_5833_() && (!(player instanceof FakePlayer)
                || SZConfig.testNestFakePlayers);
    }

    /**
     * Whether the point is entity-ticking and a real player stands within
     * the out-of-sight range.
     */
    static boolean visible(ServerLevel level, BlockPos at,
                           @Nullable java.util.UUID except) {
        return NestAccess.entityTicking(level, at) && watched(level,
                Vec3.m_82539_(at), SZConfig.nestOutOfSight(), except);
    }

    /** Whether a real player stands within the nest watch radius of the point. */
    static boolean popIn(ServerLevel level, BlockPos at) {
        return NestManager.playerWithin(level, Vec3.m_82539_(at),
                NestManager.watchRadius(), true);
    }

    /** Whether an entity belongs to this active raid. */
    static boolean member(Raid r, Entity entity) {
        return roleOf(r, entity.m_20148_()) != null;
    }

    /** Whether a player, respawning ones included, stands within the
     * out-of-sight range of the point. */
    public static boolean watched(ServerLevel level, Vec3 pos) {
        return watched(level, pos, SZConfig.nestOutOfSight(), null, true);
    }

    /** Whether a player is near any live raider or the raid's wagon. */
    public static boolean playerNear(ServerLevel level, Raid r) {
        for (Mob mob : live(level, r)) {
            if (watched(level, mob.m_20182_())) return true;
        }
        CartHorse horse = train(level, r);
        return horse != null && (watched(level, horse.m_20182_())
                || horse.cart() != null && watched(level, horse.cart().m_20182_()));
    }

    /**
     * Brings the raid's wagon out at the spot: loaded from its paper or newly
     * made, filled from the load, and left on the books as out only once its
     * whole train is in the level. A failure puts everything back on paper.
     */
    public static boolean cartOut(ServerLevel level, Nest n, Raid r,
                                  RaidSpots.TrainSpot spot) {
        if (r.cart.state != Raid.CartState.PAPER) return false;
        RaidView view = RaidDirector.view(n, r);
        long now = level.m_46467_();
        CartHorse horse = r.cart.nbt != null ? loadTrain(level, n, r.cart.nbt) : null;
        if (horse == null) {
            horse = mint(level, spot);
            if (horse == null) {
                view.trainRetry = now + TRAIN_RETRY * 6;
                return false;
            }
        }
        RaidCart cart = horse.cart();
        place(horse, spot);
        // The load enters the wagon: only what fits leaves the books.
        Iterator<ItemStack> it = r.load.iterator();
        while (it.hasNext()) {
            int slot = emptySlot(cart);
            if (slot < 0) break;
            cart.m_6836_(slot, it.next());
            it.remove();
        }
        // The old paper is kept for a rollback.
        CompoundTag paper = r.cart.nbt;
        // Every trip out gets a new gen. A wreck or a reloaded copy that carries an older gen no
        // longer matches the books in train, lose, onLeave or onJoin.
        r.cart.gen++;
        cart.gen = r.cart.gen;
        cart.nestId = n.id;
        cart.raidId = r.id;
        cart.setAbandoned(false);
        Warband.dressCart(cart, n);
        // The books say OUT before the add, so an onJoin fired during the add matches this raid
        // and gen instead of queuing the cart as stale.
        r.cart.state = Raid.CartState.OUT;
        r.cart.nbt = null;
        boolean joined;
        try {
            if (!level.m_8860_(horse)) {
                // The uuids may already be taken in this level: retry with fresh ones.
                horse.m_20199_().forEach(e -> e.m_20084_(UUID.randomUUID()));
                level.m_8860_(horse);
            }
            // Success means every entity of the train is the one the level now holds under its
            // uuid. A second add that also failed, or a clash on any passenger, leaves joined
            // false and triggers the rollback.
            joined = horse.m_20199_().allMatch(e -> level.m_8791_(e.m_20148_()) == e);
        } catch (RuntimeException e) {
            notOut(level, r, horse, paper);
            throw e;
        }
        if (!joined) {
            notOut(level, r, horse, paper);
            view.trainRetry = now + TRAIN_RETRY * 6;
            return false;
        }
        r.cart.horse = horse.m_20148_();
        r.cart.pos = horse.m_20183_();
        view.update(r);
        view.cartAt = cart.m_20182_();
        view.cartSlots = cart.used();
        NestManager.bank(level, n).m_77762_();
        NestManager.data(level).m_77762_();
        return true;
    }

    /** The books keep their paper and their load when the wagon stays home. */
    private static void notOut(ServerLevel level, Raid r, CartHorse horse,
                               @Nullable CompoundTag paper) {
        RaidCart cart = horse.cart();
        List<Entity> tree = horse.m_20199_().toList();
        if (cart != null) {
            // The cart is marked as leaving before it is emptied and discarded, so onJoin ignores
            // it. Its 27 slots go back into the load before clearing, so nothing is lost.
            cart.markLeaving();
            for (int i = 0; i < RaidPlanner.CART_SLOTS; i++) {
                if (!cart.m_8020_(i).m_41619_()) r.addLoad(cart.m_8020_(i));
            }
            cart.m_6211_();
        }
        for (Entity e : tree) {
            // Only entities the level actually holds are discarded. A train that never joined is
            // just dropped.
            if (level.m_8791_(e.m_20148_()) == e) e.m_146870_();
        }
        r.cart.state = Raid.CartState.PAPER;
        r.cart.nbt = paper;
        r.cart.gen--;
    }

    /** The saved train, or null (with a warning) when it does not load
     * with its cart and driver. */
    @Nullable
    private static CartHorse loadTrain(ServerLevel level, Nest n,
                                       CompoundTag nbt) {
        // EntityType builds the root together with its saved passengers. Anything other than a
        // horse with both a cart and a driver is refused.
        Entity root = EntityType.m_20645_(nbt.m_6426_(), level, e -> e);
        if (root instanceof CartHorse horse && horse.cart() != null
                && horse.cart().driver() != null) return horse;
        ZenroVel.LOGGER.warn("Nest {}: its wagon's train ({}) does not load"
                + " as one; a new one is made", n.id, nbt.m_128461_("id"));
        return null;
    }

    @Nullable
    private static CartHorse mint(ServerLevel level, RaidSpots.TrainSpot spot) {
        CartHorse horse = ModEntities.CART_HORSE.get().m_20615_(level);
        RaidCart cart = ModEntities.RAID_CART.get().m_20615_(level);
        CartDriver driver = ModEntities.CART_DRIVER.get().m_20615_(level);
        // Returns null if any part cannot be made. On a failed mount it also returns null, and the
        // made entities are left unadded.
        if (horse == null || cart == null || driver == null) return null;
        Vec3 at = spot.horse();
        // The driver is placed at the seat offset from the cart for the spot's yaw.
        Vec3 seat = spot.cart().m_82549_(CartGeometry.seatOffset(spot.yaw(), 0));
        horse.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, spot.yaw(), 0);
        cart.m_7678_(spot.cart().f_82479_, spot.cart().f_82480_,
                spot.cart().f_82481_, spot.yaw(), 0);
        driver.m_7678_(seat.f_82479_, seat.f_82480_, seat.f_82481_,
                spot.yaw(), 0);
        DifficultyInstance difficulty = level.m_6436_(BlockPos.m_274446_(at));
        ForgeEventFactory.onFinalizeSpawn(horse, level, difficulty,
                MobSpawnType.EVENT, null, null);
        // Age 0: a grown horse.
        horse.m_146762_(0);
        ForgeEventFactory.onFinalizeSpawn(driver, level,
                level.m_6436_(BlockPos.m_274446_(seat)),
                MobSpawnType.EVENT, null, null);
        // The chain is the horse carrying the cart, which carries the driver. cartOut relies on
        // this shape.
        return cart.m_7998_(horse, true) && driver.m_7998_(cart, true)
                ? horse : null;
    }

    /** Makes an abandoned train at the spot. Null when it does not come
     * into the level. */
    @Nullable
    public static CartHorse abandonedTrain(ServerLevel level,
                                           RaidSpots.TrainSpot spot) {
        CartHorse horse = mint(level, spot);
        RaidCart cart = horse != null ? horse.cart() : null;
        if (cart == null) return null;
        cart.setAbandoned(true);
        place(horse, spot);
        // The train counts only if the level actually holds this horse under its uuid after the
        // add.
        return level.m_8860_(horse) && level.m_8791_(horse.m_20148_()) == horse
                ? horse : null;
    }

    /**
     * Sets the horse and its cart at the spot, facing the spot's yaw, and
     * repositions the cart's riders.
     */
    public static void place(CartHorse horse, RaidSpots.TrainSpot spot) {
        horse.m_7678_(spot.horse().f_82479_, spot.horse().f_82480_,
                spot.horse().f_82481_, spot.yaw(), 0);
        // The body and head yaw are set as well, so the horse faces the spot from its first tick.
        horse.m_5618_(spot.yaw());
        horse.m_5616_(spot.yaw());
        RaidCart cart = horse.cart();
        if (cart != null) {
            cart.m_7678_(spot.cart().f_82479_, spot.cart().f_82480_,
                    spot.cart().f_82481_, spot.yaw(), 0);
            for (Entity rider : cart.m_20197_()) {
                // Riders are moved to their seats and their old position is reset, so they do not
                // drift from where they were.
                cart.m_7332_(rider);
                rider.m_146867_();
            }
        }
    }

    private static int emptySlot(RaidCart cart) {
        for (int i = 0; i < RaidPlanner.CART_SLOTS; i++) {
            if (cart.m_8020_(i).m_41619_()) return i;
        }
        return -1;
    }

    /**
     * Takes a wagon back onto paper: its cargo goes into the load, the train
     * is saved as NBT and removed. False = refused; nothing was touched.
     */
    public static boolean cartIn(ServerLevel level, Nest n, Raid r,
                                 CartHorse horse) {
        RaidCart cart = horse.cart();
        if (cart == null || !cart.isRaids() || !horse.m_6084_()
                || horse.m_213877_() || horse.m_21523_()) return false;
        for (Entity rider : horse.m_146897_()) {
            // No train goes to paper with a player or an unsavable passenger.
            if (rider instanceof Player || !rider.m_6095_().m_20584_()) {
                return false;
            }
        }
        for (int i = 0; i < RaidPlanner.CART_SLOTS; i++) {
            ItemStack s = cart.m_8020_(i);
            // Each slot keeps whatever the load refuses. Only the accepted part leaves the cart
            // before the train is saved.
            if (!s.m_41619_()) cart.m_6836_(i, r.addLoad(s));
        }
        CompoundTag nbt = new CompoundTag();
        // The horse is saved with its passengers, so loadTrain can rebuild cart and driver from
        // this one tag.
        horse.m_20086_(nbt);
        r.cart.nbt = nbt;
        r.cart.state = Raid.CartState.PAPER;
        r.cart.pos = horse.m_20183_();
        r.cart.horse = null;
        cart.markLeaving();
        for (Entity rider : horse.m_146897_()) rider.m_146870_();
        horse.m_146870_();
        // Only a wagon that goes to paper while the raid is returning records when and where it
        // came back.
        if (r.stage == RaidStage.RETURN) {
            r.back = level.m_46467_();
            r.backFrom = r.cart.pos;
        }
        RaidView view = RaidDirector.view(n.id, r.id);
        if (view != null) view.update(r);
        NestManager.bank(level, n).m_77762_();
        return true;
    }

    /** The wagon the books carry, if it is out, alive and of this raid. */
    @Nullable
    public static CartHorse train(ServerLevel level, Raid r) {
        if (r.cart.state != Raid.CartState.OUT || r.cart.horse == null) return null;
        if (!(level.m_8791_(r.cart.horse) instanceof CartHorse horse)
                || !horse.m_6084_() || horse.cart() == null
                || !horse.cart().isRaids()
                || horse.cart().raidId != r.id
                || horse.cart().gen != r.cart.gen) return null;
        return horse;
    }

    /** Takes the raid's wagon back onto paper unless, with {@code all}
     * unset, it stands in a ticking area and is watched. */
    static boolean trainToPaper(ServerLevel level, Nest n, Raid r,
                                @Nullable java.util.UUID leaving, boolean all) {
        CartHorse horse = train(level, r);
        RaidCart cart = horse != null ? horse.cart() : null;
        if (horse == null || cart == null) return false;
        // Both horse and cart must be entity-ticking and watched for the train to stay out.
        if (!all && NestAccess.entityTicking(level, horse.m_20183_())
                && NestAccess.entityTicking(level, cart.m_20183_())
                && watched(level, horse.m_20182_(), SZConfig.nestOutOfSight(), leaving, true)) {
            return false; // it stays
        }
        return cartIn(level, n, r, horse);
    }

    /** Captures a raid wagon: it is abandoned and counted as lost. */
    public static void capture(ServerLevel level, RaidCart cart, String why) {
        capture(level, cart, why, null);
    }

    /** As above, crediting {@code sanction} when there is one. */
    public static void capture(ServerLevel level, RaidCart cart, String why,
                               @Nullable net.minecraft.world.entity.Entity sanction) {
        if (!cart.isRaids()) return;
        cart.setAbandoned(true);
        CartDriver d = cart.driver();
        // A living driver dismounts when the cart is captured.
        if (d != null && d.m_6084_()) d.m_8127_();
        ModAdvancements.cartStopped(
                level, cart.m_20182_(), sanction);
        lose(level, cart, why, sanction);
    }

    /** The wagon counts as lost: a stable's wagon goes to the stable, a
     * raid's wagon leaves the books of its raid. */
    private static void lose(ServerLevel level, RaidCart cart, String why,
                             @Nullable net.minecraft.world.entity.Entity by) {
        // A raid id of -1 marks a stable's wagon, which has no raid.
        if (cart.raidId == -1) {
            Stable.lost(level, cart, why, by);
            return;
        }
        // The books live in the overworld's nest data, whatever level the cart was in.
        ServerLevel overworld = level.m_7654_().m_129783_();
        Nest n = NestManager.byId(overworld, cart.nestId);
        Raid r = n != null && n.isAlive() && !n.dissolved
                ? NestManager.bank(overworld, n).raid : null;
        // The gen keeps an old wreck from counting against a newer wagon.
        if (r == null || r.id != cart.raidId || r.cart.gen != cart.gen
                || (r.cart.state != Raid.CartState.OUT
                && r.cart.state != Raid.CartState.STRANDED)) return;
        r.cart.state = Raid.CartState.LOST;
        r.cart.horse = null;
        r.cart.nbt = null;
        RaidView view = RaidDirector.view(n.id, r.id);
        if (view != null) view.update(r);
        NestManager.bank(overworld, n).m_77762_();
        ZenroVel.LOGGER.info("Nest {} raid {}: its wagon is lost ({}) at {}"
                + " {} {}", n.id, r.id, why, cart.m_146903_(), cart.m_146904_(),
                cart.m_146907_());
    }

    /** Abandons the raid's train and drops its driver off; false when there
     * is none. */
    static boolean abandonTrain(ServerLevel level, Raid r) {
        CartHorse horse = train(level, r);
        RaidCart cart = horse != null ? horse.cart() : null;
        if (cart == null) return false;
        cart.setAbandoned(true);
        CartDriver d = cart.driver();
        if (d != null && d.m_6084_()) d.m_8127_();
        return true;
    }

    /**
     * A raid wagon leaves the level: removed for good it is lost; unloaded
     * with its chunk it is stranded.
     */
    @SubscribeEvent
    public static void onLeave(EntityLeaveLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || !(event.getEntity() instanceof RaidCart cart)
                || !cart.isRaids()) return;
        Entity.RemovalReason why = cart.m_146911_();
        // A null reason or a chunk or player unload only strands the wagon. Any other removal
        // reason means it is gone and counts as lost.
        if (why != null && why != Entity.RemovalReason.UNLOADED_TO_CHUNK
                && why != Entity.RemovalReason.UNLOADED_WITH_PLAYER) {
            lose(level, cart, "removed: " + why, null);
            return;
        }
        ServerLevel overworld = level.m_7654_().m_129783_();
        Nest n = NestManager.byId(overworld, cart.nestId);
        Raid r = n != null && n.isAlive() && !n.dissolved
                ? NestManager.bank(overworld, n).raid : null;
        // Only the wagon of the current raid and gen, still OUT, is stranded. A stale copy leaving
        // changes nothing.
        if (r == null || r.id != cart.raidId || r.cart.gen != cart.gen
                || r.cart.state != Raid.CartState.OUT) return;
        strand(overworld, n, r, cart.m_20183_(), "its chunk unloaded");
    }

    /** Marks the raid's wagon as stranded at the given position. */
    static void strand(ServerLevel overworld, Nest n, Raid r, BlockPos at,
                       String why) {
        r.cart.state = Raid.CartState.STRANDED;
        r.cart.since = overworld.m_46467_();
        r.cart.pos = at;
        RaidView view = RaidDirector.view(n.id, r.id);
        if (view != null) view.update(r);
        NestManager.bank(overworld, n).m_77762_();
        ZenroVel.LOGGER.info("Nest {} raid {}: its wagon is stranded at {}"
                + " {} {} ({})", n.id, r.id, at.m_123341_(), at.m_123342_(),
                at.m_123343_(), why);
    }

    /**
     * The stranded wagon's horse when the whole train is back in the level
     * with a living driver; null otherwise.
     */
    @Nullable
    static CartHorse strandedBack(ServerLevel level, Raid r) {
        if (r.cart.state != Raid.CartState.STRANDED || r.cart.horse == null) return null;
        if (!(level.m_8791_(r.cart.horse) instanceof CartHorse horse)
                || !horse.m_6084_() || horse.m_213877_()
                || horse.cart() == null) return null;
        RaidCart cart = horse.cart();
        CartDriver driver = cart.driver();
        // The cart must itself be the entity the level holds under its uuid. A detached or
        // duplicate copy does not count as the train being back.
        if (level.m_8791_(cart.m_20148_()) != cart || !cart.isRaids()
                || cart.raidId != r.id || cart.gen != r.cart.gen
                || driver == null || !driver.m_6084_()) return null;
        return horse;
    }

    /** The horse the books name, as found in the level; null when it was
     * removed for a reason that does not destroy it. */
    @Nullable
    static Entity horseInWorld(ServerLevel level, Raid r) {
        Entity horse = r.cart.horse != null ? level.m_8791_(r.cart.horse) : null;
        // A removed horse is returned only when its removal reason destroys it. A horse that was
        // only unloaded yields null.
        return horse == null || !horse.m_213877_() || horse.m_146911_() == null
                || horse.m_146911_().m_146965_() ? horse : null;
    }

    /**
     * The counterpart of {@link #onLeave}: a wagon that joins the level is
     * matched against the books and either resumes, is abandoned or is
     * queued as stale.
     */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || !(event.getEntity() instanceof RaidCart cart)
                || cart.isAbandoned() || cart.isLeaving()) return;
        ServerLevel overworld = level.m_7654_().m_129783_();
        // A raid wagon outside the overworld, or one with nest id 0, has no books to answer to. It
        // is abandoned rather than discarded.
        if (cart.nestId == 0 || level != overworld) {
            cart.setAbandoned(true);
            return;
        }
        Nest n = NestManager.byId(overworld, cart.nestId);
        NestBank bank = n != null ? NestManager.bank(overworld, n) : null;
        if (cart.raidId == -1) {
            // A stable's wagon: checked against its bank's wagon record.
            Wagon w = bank != null && n.isAlive() && !n.dissolved
                    ? bank.wagon : null;
            // A stable's wagon keeps rolling only if the bank's record shows this gen.
            if (w != null && w.show != null && w.show.gen() == cart.gen) {
                return; // ours: it rolls again
            }
            cart.makeStale();
            // The train is keyed by its root vehicle, the horse, so discardStale can remove the
            // whole tree. It is queued rather than removed inside the join event.
            STALE_TRAINS.add(cart.m_20201_().m_20148_());
            return;
        }
        Raid r = bank != null && n.isAlive() && !n.dissolved ? bank.raid : null;
        if (r != null && r.id == cart.raidId && r.cart.gen == cart.gen
                && (r.cart.state == Raid.CartState.OUT
                || r.cart.state == Raid.CartState.STRANDED)) {
            // A stranded wagon whose train reloads goes back to OUT, and the books take the horse
            // uuid it came back with.
            if (r.cart.state == Raid.CartState.STRANDED) {
                r.cart.state = Raid.CartState.OUT; // back on the road
                r.cart.horse = cart.m_20201_().m_20148_();
                RaidView view = RaidDirector.view(n.id, r.id);
                if (view != null) view.update(r);
                bank.m_77762_();
            }
            return;
        }
        // A stranded wagon the bank's wagon record still claims is abandoned.
        if (bank != null && bank.wagon != null
                && bank.wagon.takeStranded(cart.raidId, cart.gen)) {
            cart.setAbandoned(true);
            bank.m_77762_();
            return;
        }
        // Not ours: queued to be discarded.
        cart.makeStale();
        STALE_TRAINS.add(cart.m_20201_().m_20148_());
    }

    /**
     * Discards the stale trains queued on join, outside the join event.
     */
    public static void discardStale(ServerLevel level) {
        if (STALE_TRAINS.isEmpty()) return;
        // The queue is copied and cleared first, so trains queued while the copy is being removed
        // wait for the next call.
        List<UUID> stale = new ArrayList<>(STALE_TRAINS);
        STALE_TRAINS.clear();
        for (UUID uuid : stale) {
            Entity root = level.m_8791_(uuid);
            if (root == null) continue;
            for (Entity e : root.m_20199_().toList()) {
                try {
                    if (e instanceof RaidCart c) c.markLeaving();
                    e.m_146870_();
                } catch (RuntimeException ex) {
                    // Only the first failure is logged, so a recurring fault cannot flood the log.
                    // reset() lets it be logged again.
                    if (!discardFaulted) {
                        discardFaulted = true;
                        ZenroVel.LOGGER.error("Smart Zombies: a stale raid"
                                + " train's {} could not be removed", e, ex);
                    }
                }
            }
        }
    }

    /** How many stale trains still wait to be discarded. */
    public static int staleTrains() {
        return STALE_TRAINS.size();
    }

    /** Clears the stale-train queue and the fault flag. */
    static void reset() {
        STALE_TRAINS.clear();
        discardFaulted = false;
    }
}
