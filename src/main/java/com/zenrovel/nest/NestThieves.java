package com.zenrovel.nest;

import com.zenrovel.SZConfig;
import com.zenrovel.ai.ZombieMind;
import com.zenrovel.entity.GrieferZombie;
import com.zenrovel.entity.MarauderZombie;
import com.zenrovel.entity.SpecialZombie;
import com.zenrovel.nest.build.Anchors;
import com.zenrovel.nest.build.NestLayout;
import com.zenrovel.nest.forge.NestForge;
import com.zenrovel.nest.plan.RoomType;
import com.zenrovel.nest.raid.RaidRules;
import com.zenrovel.nest.raid.RaidScouting;

import javax.annotation.Nullable;

import net.minecraft.core.Vec3i;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Zombies that carry loot (griefers with an item in hand, marauders with a carried block) and
 * bring it home to a nest at night: choosing the nest, estimating the trip and delivering the loot
 * either in person or out of sight.
 */
public final class NestThieves {

    /** Time of day from which thieves head home. */
    public static final long FROM = 12_600L;
    /** Assumed walking pace in blocks per second for the trip estimates. */
    public static final double PACE = 1.6;
    /** Factor on the straight-line distance for the actual path. */
    public static final double DETOUR = 1.3;
    /** Fixed extra ticks per trip. */
    public static final int MARGIN = 200;

    private NestThieves() {}

    /**
     * The nest the thief should bring its loot to, or {@code null}.
     */
    @Nullable
    public static Nest homeFor(Mob thief) {
        if (!(thief instanceof SpecialZombie sp) || !sp.carriesLoot()
                || !SZConfig.NEST_THIEVES_GO_HOME.get() || RaidRules.raider(thief)
                || !SZConfig.NEST_ENABLED.get()) {
            return null;
        }
        if (!(thief.m_9236_() instanceof ServerLevel sl) || sl.m_46472_() != Level.f_46428_
                || thief.m_20159_()) {
            return null;
        }
        long tod = NestClock.tod(sl);
        // Day time runs 0..23999, so the night window is FROM up to the 23000 dawn cutoff; a value
        // past 23000 counts as too late rather than early.
        if (tod < FROM || tod >= NestClock.DAWN) {
            return null;  // only at night
        }
        // The configured range is in blocks; squaring it lets it compare directly with the squared
        // distances below.
        double rangeSq = SZConfig.NEST_THIEF_RANGE.get();
        rangeSq *= rangeSq;
        // A zombie with a home nest only ever goes there; otherwise the nearest qualifying nest.
        ZombieMind mind = ZombieMind.get(thief);
        Nest best = null;
        // A thief with a home never falls back to another nest: if its own nest fails a check or
        // is out of range, the result is null.
        if (mind != null && mind.home != null) {
            Nest own = NestManager.byId(sl, mind.home.nestId);
            if (own != null && qualifies(own) && own.gate().m_123331_(thief.m_20183_()) <= rangeSq) {
                best = own;
            }
        } else {
            // Starting bestD at the squared range makes the range the first bound; on equal
            // distances the later nest in the list wins because of <=.
            double bestD = rangeSq;
            for (Nest n : NestManager.nests(sl)) {
                double d = n.gate().m_123331_(thief.m_20183_());
                if (qualifies(n) && d <= bestD) {
                    bestD = d;
                    best = n;
                }
            }
        }
        if (best == null) {
            return null;
        }
        // A full inbox turns thieves away unless the nest is hot.
        if (best.temp != NestTemp.HOT && NestManager.bank(sl, best).inbox.size() >= NestBank.MAX_INBOX) {
            return null;
        }
        // Only go if the trip can be made before dawn.
        double dist = Math.sqrt(best.gate().m_123331_(thief.m_20183_()));
        // The trip check uses the thief's own pace, so an anvil carrier may be refused where a
        // plain thief is accepted.
        return inTime(dist, tod, pace(thief)) ? best : null;
    }

    /** An active, not dissolved nest with a heart. */
    static boolean qualifies(Nest n) {
        return n.state == NestState.ACTIVE && !n.dissolved && n.marks.heartOp() >= 0;
    }

    /** Whether a trip of {@code dist} blocks at the default pace ends before dawn. */
    public static boolean inTime(double dist, long tod) {
        return inTime(dist, tod, PACE);
    }

    public static boolean inTime(double dist, long tod, double pace) {
        // Ticks needed = blocks * DETOUR / pace * 20 ticks per second + MARGIN. Example: 100
        // blocks at 1.6 gives 100*1.3/1.6*20 = 1625, plus 200 = 1825, which fits only while tod <=
        // 21175.
        return dist * DETOUR / pace * 20.0 + MARGIN <= NestClock.DAWN - tod;
    }

    /**
     * The thief's walking pace; a marauder carrying an anvil is slower.
     */
    public static double pace(Mob thief) {
        // With slowdown s the pace is PACE*(1-s); a slowdown of 1 or more would give zero or a
        // negative pace, and the divisions in inTime and eta depend on it.
        return MarauderZombie.isAnvil(carriedBlock(thief))
                ? PACE * (1.0 - SZConfig.marauderAnvilSlowdown())
                : PACE;
    }

    /** What the zombie is carrying — nothing, for a non special thief. */
    public static ItemStack loot(Mob thief) {
        if (thief instanceof GrieferZombie griefer) {
            return griefer.m_21205_();
        }
        if (thief instanceof MarauderZombie marauder) {
            return marauder.carried();
        }
        return ItemStack.f_41583_;
    }

    /** What the marauder is carrying, or {@code null} (a griefer never does). */
    @Nullable
    public static BlockState carriedBlock(Mob thief) {
        return thief instanceof MarauderZombie marauder && marauder.hasLoot() ? marauder.getCarriedBlock() : null;
    }

    /**
     * Leaves the thief with what remains of its loot; a marauder only hands its block over once
     * nothing remains.
     */
    public static void keep(Mob thief, ItemStack rest) {
        if (thief instanceof GrieferZombie griefer) {
            griefer.m_8061_(EquipmentSlot.MAINHAND, rest);
            // An empty hand also clears lootFrom, so the griefer no longer counts as carrying
            // anything it took.
            if (rest.m_41619_()) {
                griefer.lootFrom = null;
            }
        } else if (thief instanceof MarauderZombie marauder && rest.m_41619_()) {
            marauder.handOver();
        }
    }

    /**
     * Estimated game time at which the thief reaches the nest's first deposit chest (or its gate),
     * capped at one day.
     */
    public static long eta(ServerLevel sl, Nest n, Mob thief) {
        // The estimate is straight-line distance to the gate plus gate-to-first-chest, without the
        // DETOUR factor.
        double blocks = Math.sqrt(thief.m_20238_(Vec3.m_82539_(n.gate())));
        NestLayout layout = NestManager.layoutIfReady(n);
        if (layout != null && !Treasury.depositChests(n, layout).isEmpty()) {
            blocks += Math.sqrt(n.gate().m_123331_((Vec3i) Treasury.depositChests(n, layout).get(0)));
        }
        // 16 ticks per block at PACE, scaled by PACE/pace for slower thieves. Example: 50 blocks
        // at full pace gives 800 ticks; the cap keeps arrival within one day.
        return sl.m_46467_() + Math.min(24000L, (long) (blocks * 16.0 * PACE / pace(thief)));
    }

    /**
     * Delivers the loot in person: a carried block goes onto the given trophy slot if possible,
     * everything else into the nest's deposit. Returns whether everything was delivered.
     */
    public static boolean arrive(ServerLevel sl, Nest n, Mob thief,
            @Nullable Anchors.TrophySlot slot) {
        // The stack is copied so that changes made by deposit or keep do not change what gets
        // reported and counted.
        ItemStack carried = loot(thief).m_41777_();
        if (carried.m_41619_()) {
            return true; // nothing left to deliver
        }
        BlockState block = carriedBlock(thief);
        boolean done;
        if (block != null && slot != null && Treasury.placeTrophy(sl, slot, block, thief)) {
            NestForge.stationPlaced(n, block);
            RaidScouting.reportTheft(sl, n, thief, carried);
            keep(thief, ItemStack.f_41583_);
            done = true;
        } else {
            ItemStack rest = Treasury.deposit(sl, n, carried, sl.m_46467_());
            // Theft is only reported and the hand only updated if at least one item was accepted;
            // a full refusal leaves the thief unchanged.
            if (rest.m_41613_() < carried.m_41613_()) {
                RaidScouting.reportTheft(sl, n, thief, carried);
                keep(thief, rest);
            }
            done = rest.m_41619_();
        }
        if (done) {
            delivered(sl, n, carried);
            // A thief without a link to this nest is adopted if there is room.
            if (NestPopulation.linkOf(thief, n.id) == null && NestRecruiting.room(sl, n)) {
                NestRecruiting.adopt(sl, n, thief, NestRecruiting.Source.THIEF);
            }
        }
        return done;
    }

    /** Bookkeeping shared by every delivery path. */
    private static void delivered(ServerLevel sl, Nest n, ItemStack carried) {
        n.stats.delivered++;
        NestEvents.onDelivered(n, carried);
        NestManager.data(sl).m_77762_();
    }

    /**
     * Delivers the loot without the thief walking there: a carried block becomes a pending trophy,
     * other loot goes to the inbox, both due at the estimated arrival. Returns {@code false} if
     * nothing was carried or the inbox has no room.
     */
    public static boolean deliverOutOfSight(ServerLevel sl, Nest n, Mob thief) {
        ItemStack carried = loot(thief).m_41777_();
        if (carried.m_41619_()) {
            return false;
        }
        NestBank bank = NestManager.bank(sl, n);
        long due = eta(sl, n, thief);
        BlockState block = carriedBlock(thief);
        // Blocks become trophies only if the nest's layout (when known) has room for them.
        NestLayout known = NestManager.layoutIfReady(n);
        // While the layout is not ready the trophy is accepted anyway; the pending list is capped
        // at 16 entries.
        if (block != null && bank.trophies.size() < NestBank.MAX_TROPHIES
                && (known == null || takesTrophies(n, known))) {
            bank.trophies.add(new NestBank.Trophy(block, carried, due));
        } else if (Treasury.inboxFits(bank, carried)) {
            Treasury.intoInbox(sl, n, carried, due);
        } else {
            return false;
        }
        // Marks the bank dirty on both the trophy path and the inbox path before the thief's loot
        // is cleared.
        bank.m_77762_();
        RaidScouting.reportTheft(sl, n, thief, carried);
        keep(thief, ItemStack.f_41583_);
        delivered(sl, n, carried);
        NestLink link = NestPopulation.linkOf(thief, n.id);
        if (link == null && NestRecruiting.room(sl, n)) {
            link = NestRecruiting.adopt(sl, n, thief, NestRecruiting.Source.THIEF);
        }
        // A linked thief is credited for the delivery.
        if (link != null) {
            // Only thieves that are linked, whether before or just now through adoption, are
            // credited; -2 and due are passed as they stand.
            NestPopulation.bank(sl, n, thief, -2, due);
        }
        return true;
    }

    /**
     * Whether the layout has a workshop room with trophy slots whose unit is not in state 3.
     */
    public static boolean takesTrophies(Nest n, NestLayout layout) {
        int unit = layout.roomUnit(RoomType.WORKSHOP);
        // A unit index beyond the known unit states counts as usable.
        return unit >= 0 && !layout.anchors().trophySlots.isEmpty()
                && (unit >= n.unitState.length || n.unitState[unit] != 3);
    }
}
