package com.zenrovel.nest.village;

import com.zenrovel.ai.ZombieMind;
import com.zenrovel.entity.ButcherZombie;
import com.zenrovel.nest.Job;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestAccess;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestClock;
import com.zenrovel.nest.NestLink;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.build.NestLayout;
import com.zenrovel.nest.build.kits.ExtraKit;
import com.zenrovel.nest.farm.Garden;
import com.zenrovel.nest.farm.Infirmary;
import com.zenrovel.nest.farm.MushroomFarm;
import com.zenrovel.nest.farm.Slaughterhouse;
import com.zenrovel.nest.forge.NestForge;
import com.zenrovel.nest.forge.NestFurniture;
import com.zenrovel.nest.hq.Hq;
import com.zenrovel.nest.secret.Extra;
import com.zenrovel.nest.secret.NestExtras;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.LongPredicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * Where the hands of a nest work at their trades: their posts, the cells they
 * stand on around a post, and the small jobs they do there.
 */
public final class HandWork {
    /**
     * Holds only static state and helpers; never instantiated.
     */
    private HandWork() {}

    /** Health a cleric gives back per heal. */
    public static final float HEAL = 2f;
    /** How far from the cleric a lying mob may be to get healed. */
    public static final double HEAL_RANGE = 6;
    public static final int AROUND = 2;
    /** Ticks since the smith's last work during which he still counts as working. */
    public static final long WORKING = 200;

    /** A hand's place at work: its post, the cell it stands on, and whether it is at the HQ. */
    public record Place(Trade trade, BlockPos anchor, BlockPos stand, boolean hq) {}

    /** The block a trade works at, or null when the nest has none for it. */
    @Nullable
    public static BlockPos post(Nest n, NestLayout layout, Trade t, boolean night) {
        // The night flag matters only for the farmer's garden fallback; the other trades ignore
        // it.
        switch (t) {
            case SMITH:
                if (!NestForge.ready(n, layout)) {
                    return null;
                }
                // Prefer furniture piece 2, then piece 0, whichever is built.
                for (int piece : new int[]{2, 0}) {
                    BlockPos cell = (n.forge.furniture & 1 << piece) != 0 ? NestFurniture.forgeCell(layout, piece)
                            : null;
                    if (cell != null) {
                        return cell;
                    }
                }
                return null;
            case FARMER: {
                Extra farm = MushroomFarm.room(n);
                List<BlockPos> beds = farm != null ? MushroomFarm.beds(farm) : List.of();
                if (!beds.isEmpty()) {
                    return beds.get(0);
                }
                // The garden is a post only at night and only while gardens are on. place() then
                // rejects it, so a farmer on the garden gets no stand here.
                return night && Garden.on() && n.garden.pos != null ? n.garden.pos : null;
            }
            case CLERIC: {
                Extra e = Infirmary.room(n);
                return e != null ? ExtraKit.frame(BlockPos.m_122022_(e.cells[0]), e.face).toWorld(0, 0, 4) : null;
            }
            case SCRIBE: {
                BlockPos hq = Hq.scribeSeat(n);
                // The HQ seat wins only while the HQ is due. Otherwise a finished study (state 2)
                // with a seat is used. Failing that, the HQ seat is still returned even when not
                // due.
                if (hq != null && Hq.due(n)) {
                    return hq;
                }
                Extra study = NestExtras.of(n, "study");
                return study != null && study.state == 2 && study.seatPos() != null ? study.seatPos() : hq;
            }
            case BUTCHER: {
                Extra e = Slaughterhouse.larderRoom(n);
                return e != null ? e.spot(ExtraKit.SPOT_BLOCK) : null;
            }
            default:
                return null;
        }
    }

    /**
     * True when the hand has a trade and that trade has a post at this moment of the day/night
     * cycle.
     */
    public static boolean placed(ServerLevel level, Nest n, NestLayout layout, NestLink link) {
        return link.trade != null
                && post(n, layout, link.trade, NestClock.phase(level) == NestClock.Phase.NIGHT) != null;
    }

    /** Where this hand should stand to work right now, or null when it should not. */
    @Nullable
    public static Place place(ServerLevel level, Mob mob, @Nullable NestLink link) {
        // A hand that is not in the TRADE phase, has no trade, has a target, or for which m_20159_
        // holds gets no place.
        if (link == null || link.phase != NestLink.Phase.TRADE || link.trade == null || mob.m_5448_() != null
                || mob.m_20159_()) {
            return null;
        }
        Nest n = NestManager.byId(level, link.nestId);
        NestLayout layout = n != null ? NestManager.layoutIfReady(n) : null;
        if (layout == null) {
            return null;
        }
        Trade t = link.trade;
        BlockPos anchor = post(n, layout, t, NestClock.phase(level) == NestClock.Phase.NIGHT);
        // && binds tighter than ||, so only a farmer whose post is the garden is turned away.
        if (anchor == null || t == Trade.FARMER && anchor.equals(n.garden.pos)) {
            return null;
        }
        // The scribe uses the HQ door only when its post is the HQ seat itself.
        boolean hq = t == Trade.SCRIBE && anchor.equals(Hq.scribeSeat(n));
        int i = index(n, mob.m_20148_(), t);
        BlockPos stand = hq ? hqDoor(level, n, i) : stand(level, anchor, i, reserved(n, layout, t));
        // The hq flag needs both the seat and a due HQ. A seat reached through the study fallback
        // stands at the door but reports false.
        return stand != null ? new Place(t, anchor, stand, hq && Hq.due(n)) : null;
    }

    @Nullable
    static BlockPos hqDoor(ServerLevel level, Nest n, int index) {
        Extra e = Hq.room(n);
        // Index 0 gets depth 1; every other index shares the depth-0 cell, so later scribes stand
        // together.
        BlockPos cell = e != null ? Hq.frame(e).toWorld(0, 0, index > 0 ? 0 : 1) : null;
        return cell != null && fits(level, cell) ? cell : null;
    }

    /** How many hands of the same trade come before this one in the nest's list. */
    static int index(Nest n, UUID uuid, Trade t) {
        int i = 0;
        for (Hands.Entry e : n.village.hands) {
            if (e.uuid().equals(uuid)) {
                return i;
            }
            i += e.trade() == t ? 1 : 0;
        }
        return 0;
    }

    /** Cells around a trade's post that no hand may stand on. */
    static LongPredicate reserved(Nest n, NestLayout layout, Trade t) {
        // Keys are packed long positions. A list with a linear contains is enough for at most
        // eight cells.
        List<Long> cells = new ArrayList<>(8);
        switch (t) {
            case SMITH:
                if (layout.anchors().smithSpot != null) {
                    cells.add(layout.anchors().smithSpot.m_121878_());
                }
                break;
            case FARMER: {
                Extra farm = MushroomFarm.room(n);
                if (farm != null) {
                    for (BlockPos bed : MushroomFarm.beds(farm)) {
                        cells.add(bed.m_7494_().m_121878_());
                    }
                }
                break;
            }
            case CLERIC: {
                Extra e = Infirmary.room(n);
                if (e != null) {
                    // At most four beds are reserved, head and foot each.
                    for (int i = 0; i < Math.min(4, e.spots.length); i++) {
                        cells.add(Infirmary.head(e, i).m_121878_());
                        cells.add(Infirmary.foot(e, i).m_121878_());
                    }
                }
                break;
            }
            case SCRIBE: {
                Extra study = NestExtras.of(n, "study");
                if (study != null && study.seatPos() != null) {
                    cells.add(study.seatPos().m_121878_());
                }
                for (BlockPos p : new BlockPos[]{Hq.scribeSeat(n), Hq.captainSpot(n)}) {
                    if (p != null) {
                        cells.add(p.m_121878_());
                    }
                }
                break;
            }
            case BUTCHER: {
                Extra e = Slaughterhouse.larderRoom(n);
                if (e != null && e.face != null) {
                    // Reserves the cell behind spot 7, opposite the larder's face, and spot 1.
                    cells.add(e.spot(ExtraKit.SPOT_BLOCK).m_121945_(e.face.m_122424_()).m_121878_());
                    cells.add(e.spot(ExtraKit.SPOT_BUTCHER).m_121878_());
                }
                break;
            }
            default:
                break;
        }
        return key -> cells.contains(key);
    }

    /**
     * Scans rings around the post for the index-th free foot cell; falls back to
     * the last one found when there are fewer.
     */
    @Nullable
    static BlockPos stand(ServerLevel level, BlockPos anchor, int index, LongPredicate reserved) {
        BlockPos found = null;
        int seen = 0;
        // The ring is the squared horizontal distance within the 5x5 square. Values 3, 6 and 7
        // never occur, so the rings are 1, 2, 4, 5 and 8. Each ring tries the post's level first,
        // then one up, then one down.
        for (int ring = 1; ring <= 8; ring++) {
            for (int dy : new int[]{0, 1, -1}) {
                for (int dx = -2; dx <= 2; dx++) {
                    for (int dz = -2; dz <= 2; dz++) {
                        if (dx * dx + dz * dz == ring) {
                            BlockPos feet = anchor.m_7918_(dx, dy, dz);
                            if (!reserved.test(feet.m_121878_()) && fits(level, feet)) {
                                found = feet;
                                // Post-increment: index 0 returns the first free cell, index 2 the
                                // third. With fewer free cells than the index, the last one found
                                // is returned and several hands share it.
                                if (seen++ >= index) {
                                    return found;
                                }
                            }
                        }
                    }
                }
            }
        }
        return found;
    }

    /** A cell a mob can stand in: free headroom, solid footing, and entities tick there. */
    static boolean fits(ServerLevel level, BlockPos feet) {
        BlockState at = NestAccess.state(level, feet);
        BlockState head = NestAccess.state(level, feet.m_7494_());
        BlockState below = NestAccess.state(level, feet.m_7495_());
        // Any unloaded state, a blocked head, or a cell where entities do not tick rules the cell
        // out.
        if (at == null || head == null || below == null || !head.m_60795_() || !NestAccess.entityTicking(level, feet)) {
            return false;
        }
        if (at.m_60795_()) {
            // Standing in air needs a block below with collision and no fluid in it.
            return !below.m_60812_(level, feet.m_7495_()).m_83281_() && below.m_60819_().m_76178_();
        }
        // A non-air feet block must have collision no higher than half a block, so the mob stands
        // on top of it.
        return !at.m_60812_(level, feet).m_83281_() && at.m_60812_(level, feet).m_83297_(Direction.Axis.Y) <= 0.5;
    }

    public static boolean smithWorks(Nest n, long now) {
        // Example: smithAt 850 and now 1000 gives 150, which is at most 200, so the smith still
        // counts as working.
        return now - n.smithAt <= WORKING;
    }

    /** Whether a butcher near this block is chopping at it. */
    public static boolean butcherChops(ServerLevel level, BlockPos block) {
        // Searches a box grown by 3 blocks on each side of the block, living butchers only.
        for (ButcherZombie b : level.m_6443_(ButcherZombie.class, new AABB(block).m_82400_(3.0),
                LivingEntity::m_6084_)) {
            ZombieMind mind = ZombieMind.get(b);
            if (mind != null && mind.task == ZombieMind.Activity.BUTCHER_CHOP) {
                return true;
            }
        }
        return false;
    }

    /** Heals the first hurt mob lying in the infirmary within reach of the cleric. */
    public static boolean heal(ServerLevel level, Nest n, Mob cleric) {
        Extra e = Infirmary.room(n);
        if (e == null) {
            return false;
        }
        for (Mob m : Infirmary.lying(e)) {
            // Squared distances are compared: a range of 6 means 36. Only the first match is
            // healed per call.
            if (m.m_6084_() && m.m_21223_() < m.m_21233_() && m.m_20280_(cleric) <= HEAL_RANGE * HEAL_RANGE) {
                m.m_5634_(HEAL);
                level.m_8767_(ParticleTypes.f_123748_, m.m_20185_(), m.m_20186_() + 0.5, m.m_20189_(), 6, 0.4, 0.3, 0.4,
                        0.0);
                testHeals++;
                return true;
            }
        }
        return false;
    }

    /** The first real, non-spectating player within range of the mob, if any. */
    @Nullable
    public static Player wary(ServerLevel level, Mob self, double range) {
        for (ServerPlayer p : level.m_6907_()) {
            // Squared distance compared with range squared.
            if (NestManager.isRealPlayer(p) && !p.m_5833_() && p.m_20280_(self) <= range * range) return p;
        }
        return null;
    }

    /** One line per hand telling its trade and where it is. */
    public static List<Component> whereLines(ServerLevel level, Nest n) {
        List<Component> lines = new ArrayList<>();
        if (!Hands.on()) {
            return lines;
        }
        for (Hands.Entry e : n.village.hands) {
            lines.add(Component.m_237110_("zenrovel.ui.hands.at",
                    Component.m_237115_("zenrovel.trade." + e.trade().key()),
                    Component.m_237115_("zenrovel.ui.hands.where." + where(level, n, e))));
        }
        return lines;
    }

    /** The key of where a hand is right now. */
    static String where(ServerLevel level, Nest n, Hands.Entry e) {
        // An unloaded or dead hand reads as asleep. Gardening is checked before the link phase, so
        // a gardener shows "garden" whatever its phase.
        if (!(level.m_8791_(e.uuid()) instanceof Mob m) || !m.m_6084_()) return "asleep";
        ZombieMind mind = ZombieMind.get(m);
        NestLink h = mind != null ? mind.home : null;
        if (mind != null && mind.task == ZombieMind.Activity.GARDENER) return "garden";
        if (h == null || h.phase != NestLink.Phase.TRADE) return "roam";
        return switch (e.trade()) {
            case SMITH -> "anvil";
            case FARMER -> MushroomFarm.room(n) != null ? "mushrooms" : "garden";
            case CLERIC -> "infirmary";
            case SCRIBE -> Hq.due(n) && Hq.scribeSeat(n) != null ? "hq" : "study";
            case BUTCHER -> "block";
        };
    }

    /** Debug suffix: the hand count and how many sleepers and live mobs have the TRADE job. */
    public static String about(Nest n, NestBank b) {
        return " [hands " + n.village.hands.size() + ", TRADE sleepers "
                + b.sleepers.stream().filter(s -> s.job == Job.TRADE).count()
                + ", TRADE live " + n.live.stream().filter(s -> s.job == Job.TRADE).count() + "]";
    }

    /** Test counter: heals done by clerics. */
    public static int testHeals;
    /** Test counters: swings per trade. */
    public static final int[] testSwings = new int[Trade.values().length];
    /** Test counter: times the scribe wrote. */
    public static int testWrote;

    /**
     * Resets the test counters only.
     */
    public static void clear() {
        Arrays.fill(testSwings, 0);
        testHeals = 0;
        testWrote = 0;
    }
}
