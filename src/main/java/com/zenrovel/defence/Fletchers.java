/*
 * Once a day, in the morning window, a not-busy villager of the matched profession is sent on one
 * walking round that tops up ammunition. sweep gathers the stops: ballistas with a rack that takes
 * heavy bolts, and crossbowman mercenaries whose quiver has room. It keeps the nearest MAX_STOPS
 * and starts a Round with the day's bolt and arrow budgets. The Round then fills each stop in
 * turn, splitting what is left evenly over the stops still ahead. The per-base fletchDay stamp and
 * the LOOKED cooldown keep a base from being rounded twice a day or scanned every tick.
 */
package com.zenrovel.defence;

import com.zenrovel.SZConfig;
import com.zenrovel.event.ModDays;
import com.zenrovel.hunter.Ballista;
import com.zenrovel.merc.MercKind;
import com.zenrovel.merc.MercRegistry;
import com.zenrovel.merc.Mercenary;
import com.zenrovel.nest.HomeRegistry;
import com.zenrovel.registry.ModItems;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.phys.AABB;

/** Restocks the base's ammunition once a day.
 *  A fletcher walks a morning round, filling ballista racks with heavy bolts and crossbowmen's quivers with arrows. */
public final class Fletchers {

    /** Day window in which the round may begin; after {@link #TO} it waits until tomorrow. */
    public static final int FROM = 1_000;
    public static final int TO = 5_000;
    /**
     * Only the MAX_STOPS stops nearest the fletcher are kept; the rest wait until the next day's
     * round.
     */
    public static final int MAX_STOPS = 6;
    /** A base with nothing to restock is checked again only after this many ticks. */
    public static final long LOOK_EVERY = 200;
    /**
     * Horizontal radius around the base for both ballistas and crossbowmen; the same value also
     * bounds the mercenary registry query.
     */
    public static final double BALLISTAS_NEAR = 64.0;
    /** Ballistas may stand above the fletcher; it loads them from nearby. */
    public static final double BALLISTA_FLAT = 3.5;
    public static final double BALLISTA_UP = 6.0;
    /**
     * Walking speed handed to Tour for the whole round.
     */
    public static final float SPEED = 0.6F;

    /**
     * Base key to the tick of the last scan that found nothing to restock; cleared in full once it
     * holds more than 64 bases, so other bases may be rescanned early.
     */
    private static final Map<Long, Long> LOOKED = new HashMap<>();

    /**
     * Running totals of started rounds and delivered bolts and arrows; clear() resets them.
     */
    public static int rounds;
    public static int bolts;
    public static int arrows;

    private Fletchers() {}

    /**
     * Runs on each sweep for one base; at most one Round is started per call, and it only counts
     * when Defence.start accepts it.
     */
    static void sweep(ServerLevel level, ServerPlayer player, BlockPos base, List<Villager> villagers,
                      long now) {
        // floorMod keeps the time of day in 0..23999 even when the raw day time is negative.
        long tod = Math.floorMod(level.m_46468_(), 24_000L);
        int boltsN = SZConfig.defenceFletcherBolts();
        int arrowsN = SZConfig.defenceFletcherArrows();
        // Outside FROM..TO, or with both daily budgets at zero, there is nothing to do.
        if (tod < FROM || tod > TO || (boltsN <= 0 && arrowsN <= 0)) return;

        long day = ModDays.day(level);
        DefenceData data = DefenceData.of(level);
        DefenceData.Base entry = data.base(base, day, false);
        // Skips a base already served today, or one whose Round is still under way.
        if (entry != null && entry.fletchDay == day || rounding(base)) return;
        Long looked = LOOKED.get(base.m_121878_());
        // A scan found empty less than LOOK_EVERY ticks ago is not repeated; the now >= looked
        // test ignores a stamp that lies in the future, such as after the clock is set back.
        if (looked != null && now - looked < LOOK_EVERY && now >= looked) return;

        Villager fletcher = null;
        for (Villager v : villagers) {
            // The first matching villager in list order that Defence does not report busy becomes
            // the fletcher.
            if (v.m_7141_().m_35571_() == VillagerProfession.f_35592_ && !Defence.busy(v)) {
                fletcher = v;
                break;
            }
        }
        if (fletcher == null) return;

        List<Entity> stops = new ArrayList<>();
        if (boltsN > 0) {
            // The box is 64 wide and 32 tall around the base; the horizontal distance test then
            // trims it to a circle, and only live ballistas inside the base with a rack that takes
            // bolts are kept.
            stops.addAll(level.m_6443_(Ballista.class,
                new AABB(base).m_82377_(BALLISTAS_NEAR, 32.0, BALLISTAS_NEAR),
                ballista -> ballista.m_6084_()
                    && HomeRegistry.horizontalSq(ballista.m_20185_(), ballista.m_20189_(), base)
                        <= BALLISTAS_NEAR * BALLISTAS_NEAR
                    && racks(ballista) > 0
                    && Defence.inside(level, base, ballista.m_20183_())));
        }
        if (arrowsN > 0) {
            // Only live crossbowmen with quiver room, within the same circle and inside the base,
            // become stops.
            for (MercRegistry.Record r : MercRegistry.of(level).near(base, BALLISTAS_NEAR)) {
                if (r.kind != MercKind.CROSSBOWMAN
                    || !(level.m_8791_(r.id) instanceof Mercenary m)
                    || !m.m_6084_()
                    || quiverRoom(m) <= 0
                    || HomeRegistry.horizontalSq(m.m_20185_(), m.m_20189_(), base)
                        > BALLISTAS_NEAR * BALLISTAS_NEAR
                    || !Defence.inside(level, base, m.m_20183_())) continue;
                stops.add(m);
            }
        }
        if (stops.isEmpty()) {
            // Records the empty scan so the base rests for LOOK_EVERY ticks.
            if (LOOKED.size() > 64) LOOKED.clear();
            LOOKED.put(base.m_121878_(), now);
            return;
        }
        Villager from = fletcher;
        // Stops are ordered by distance from the fletcher's position at the start, which fixes the
        // route.
        stops.sort(Comparator.comparingDouble(s -> s.m_20280_(from)));
        if (stops.size() > MAX_STOPS) stops = new ArrayList<>(stops.subList(0, MAX_STOPS));
        // racks counts ballista sides that take bolts (0, 1 or 2 per ballista) and quivers counts
        // crossbowmen; both set the divisors of the even split in act.
        int racks = 0, quivers = 0;
        List<UUID> ids = new ArrayList<>();
        for (Entity e : stops) {
            ids.add(e.m_20148_());
            if (e instanceof Ballista b) racks += racks(b);
            else quivers++;
        }
        if (Defence.start(new Round(fletcher, ids, base, boltsN, arrowsN, racks, quivers, now))) {
            rounds++;
            // The entry is fetched again with creation allowed, so the day stamp is also written
            // for a base that had no entry before.
            entry = data.base(base, day, true);
            if (entry != null) {
                entry.fletchDay = day;
                data.m_77762_();
            }
        }
    }

    /**
     * True while any running errand is a Round for this same base.
     */
    private static boolean rounding(BlockPos base) {
        for (Defence.Errand e : Defence.ERRANDS.values())
            if (e instanceof Round r && r.base.equals(base)) return true;
        return false;
    }

    /** Free bolt space on a ballista side, only when the rack is empty or holds plain heavy bolts. */
    public static int rackRoom(Ballista b, int side) {
        ItemStack rack = b.rack(side);
        if (!b.accepts(new ItemStack(ModItems.HEAVY_BOLT.get()), side)
            || (!rack.m_41619_()
                && (!rack.m_150930_(ModItems.HEAVY_BOLT.get()) || rack.m_41782_())))
            return 0;
        // For example, if rackSize() were 16 and the rack held 10 bolts, the room would be 6; an
        // empty rack gives the full rackSize().
        return Math.max(0, b.rackSize() - rack.m_41613_());
    }

    static boolean rackTakes(Ballista b, int side) {
        return rackRoom(b, side) > 0;
    }

    /**
     * Counts the sides, not bolts: a ballista whose two sides both take bolts counts as 2.
     */
    static int racks(Ballista b) {
        return (rackTakes(b, 0) ? 1 : 0) + (rackTakes(b, 1) ? 1 : 0);
    }

    /** Arrows the belt quiver can accept. Foreign/data-tagged quivers are not overwritten. */
    static int quiverRoom(Mercenary m) {
        ItemStack q = m.quiver();
        // An empty quiver takes 64; a quiver of 40 untagged arrows takes 24; any other stack takes
        // 0.
        return q.m_41619_() ? 64
            : q.m_150930_(Items.f_42412_) && !q.m_41782_()
                ? Math.max(0, 64 - q.m_41613_()) : 0;
    }

    /** One fletcher's round along a fixed route. */
    static final class Round extends Tour {
        final BlockPos base;
        /**
         * Budgets still to hand out on this round, and the number of racks and quivers the budgets
         * are still divided among.
         */
        int boltsLeft;
        int arrowsLeft;
        int racksLeft;
        int quiversLeft;

        Round(Villager v, List<UUID> stops, BlockPos base, int bolts, int arrows, int racks,
              int quivers, long now) {
            super(v, stops, now, SPEED);
            this.base = base.m_7949_();
            this.boltsLeft = bolts;
            this.arrowsLeft = arrows;
            this.racksLeft = racks;
            this.quiversLeft = quivers;
        }

        /**
         * Checked again at each stop, so a stop filled by someone else or reached after a budget
         * runs out is passed over.
         */
        @Override boolean wanted(ServerLevel level, Entity e, long now) {
            return e instanceof Ballista b
                ? boltsLeft > 0 && racks(b) > 0
                : e instanceof Mercenary m && arrowsLeft > 0 && quiverRoom(m) > 0;
        }

        @Override boolean reached(Villager v, Entity e) {
            // Mercenaries use Tour's own reach test; only ballistas get the looser box, since they
            // may stand above the fletcher.
            if (!(e instanceof Ballista)) return super.reached(v, e);
            double dx = e.m_20185_() - v.m_20185_(), dz = e.m_20189_() - v.m_20189_();
            double dy = e.m_20186_() - v.m_20186_();
            // Within BALLISTA_FLAT horizontally, compared squared; the fletcher may stand up to 2 above or
            // BALLISTA_UP below the ballista.
            return dx * dx + dz * dz <= BALLISTA_FLAT * BALLISTA_FLAT
                && dy >= -2.0 && dy <= BALLISTA_UP;
        }

        @Override void act(ServerLevel level, Villager v, Entity e, long now) {
            int given = 0;
            if (e instanceof Ballista b) {
                // The bolts left are split evenly over the racks still to be filled.
                for (int side : new int[] { 0, 1 }) {
                    ItemStack rack = b.rack(side);
                    if (!rackTakes(b, side) || boltsLeft <= 0) continue;
                    // Ceiling division: 10 bolts over 3 racks gives 4, then 6 over 2 gives 3, then
                    // 3 over 1 gives 3, using the whole budget; Math.max(1, …) avoids dividing by
                    // zero once racksLeft hits 0.
                    int share = (boltsLeft + Math.max(1, racksLeft) - 1)
                        / Math.max(1, racksLeft);
                    int n = Math.min(share, rackRoom(b, side));
                    // The divisor drops even when nothing fits, so the stops still ahead get a
                    // larger share.
                    racksLeft = Math.max(0, racksLeft - 1);
                    if (n > 0) {
                        // An empty rack gets a fresh stack of n bolts; otherwise the existing
                        // heavy bolt stack is set to its count plus n.
                        b.setRack(side, rack.m_41619_() ? new ItemStack(ModItems.HEAVY_BOLT.get(), n)
                            : rack.m_255036_(rack.m_41613_() + n));
                        boltsLeft -= n;
                        bolts += n;
                        given += n;
                    }
                }
            } else if (e instanceof Mercenary m) {
                // The same ceiling split as for racks: 30 arrows over 4 quivers gives 8 to the
                // first.
                int share = (arrowsLeft + Math.max(1, quiversLeft) - 1)
                    / Math.max(1, quiversLeft);
                int n = Math.min(share, quiverRoom(m));
                quiversLeft = Math.max(0, quiversLeft - 1);
                if (n > 0) {
                    ItemStack q = m.quiver();
                    m.setQuiver(q.m_41619_() ? new ItemStack(Items.f_42412_, n)
                        : q.m_255036_(q.m_41613_() + n));
                    arrowsLeft -= n;
                    arrows += n;
                    given += n;
                }
            }
            // Looking at the stop, the sounds and the particles only happen when something was
            // delivered.
            if (given > 0) {
                v.m_21563_().m_148051_(e);
                level.m_6263_(null, e.m_20185_(), e.m_20186_(), e.m_20189_(),
                    SoundEvents.f_11841_, SoundSource.NEUTRAL, 0.8F, 0.9F);
                level.m_5594_(null, v.m_20183_(), SoundEvents.f_12569_, SoundSource.NEUTRAL,
                    0.8F, 1.0F);
                level.m_8767_(ParticleTypes.f_123748_, e.m_20185_(),
                    e.m_20186_() + e.m_20206_() * 0.6, e.m_20189_(), 5, 0.3, 0.3, 0.3, 0.0);
            }
        }
    }

    /**
     * Drops every scan cooldown and zeroes the totals.
     */
    static void clear() {
        LOOKED.clear();
        rounds = 0;
        bolts = 0;
        arrows = 0;
    }
}
