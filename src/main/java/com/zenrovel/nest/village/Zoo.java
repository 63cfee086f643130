package com.zenrovel.nest.village;

import com.zenrovel.SZConfig;
import com.zenrovel.ZenroVel;
import com.zenrovel.event.ModDays;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestAccess;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestTemp;
import com.zenrovel.nest.OpSafety;
import com.zenrovel.nest.build.Anchors;
import com.zenrovel.nest.build.LocalFrame;
import com.zenrovel.nest.build.kits.ExtraKit;
import com.zenrovel.nest.forge.NestLarder;
import com.zenrovel.nest.secret.Extra;
import com.zenrovel.nest.secret.NestExtras;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.WallSignBlock;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

/**
 * The zoo: a fenced yard of beds where a nest keeps villagers. Born children are claimed, the
 * captives are fed by tossing food over the bars, and two grown villagers plus food breed a child
 * now and then.
 */
public final class Zoo {
    /**
     * Days that must pass since the last birth (or since the zoo was first seen) before a paper
     * birth, and the larder food that birth consumes.
     */
    public static final int BIRTH_DAYS = 3;
    public static final int BIRTH_FOOD = 6;
    public static final long FOOD_EVERY = 2400L;
    public static final int FOOD_MIN = 2, FOOD_MAX = 4;
    /**
     * Age given to a child made by baby(); daily() adds 24000 a day, so -24000 grows up after one
     * day unless the captive is out.
     */
    public static final int BABY_AGE = -24000;
    public static final int NEWBORN = 400;

    public static final String BEDS = "Beds";
    public static final String SINCE = "Since";
    public static final String BIRTHS = "Births";

    public static final double LAND_DEEP = 1.5;
    public static final String FOOD_TAG = "SzZooFood";
    public static final long STRAY_EVERY = 100L;

    public static final Predicate<ItemStack> FOOD = stack -> stack.m_150930_(Items.f_42406_)
        || stack.m_150930_(Items.f_42620_) || stack.m_150930_(Items.f_42619_)
        || stack.m_150930_(Items.f_42732_);

    private Zoo() {
    }

    @Nullable
    public static Extra room(@Nullable Nest n) {
        return n != null && SZConfig.villagesZoo() ? done(n) : null;
    }

    @Nullable
    public static Extra done(Nest n) {
        Extra e = NestExtras.of(n, "zoo");
        return e != null && e.state == 2 && e.spots.length >= ExtraKit.ZOO_SPOTS.size()
            && e.face != null && e.cells.length > 0 ? e : null;
    }

    public static LocalFrame frame(Extra e) {
        return ExtraKit.frame(BlockPos.m_122022_(e.cells[0]), e.face);
    }

    /** The bed count stored on the last tick; two until it has been counted. */
    public static int beds(Extra e) {
        return e.room.m_128441_(BEDS) ? (int) e.room.m_128445_(BEDS) : 2;
    }

    public static int count(NestBank bank) {
        int c = 0;
        for (Captive captive : bank.captives) c += captive.where == Captive.Where.ZOO ? 1 : 0;
        return c;
    }

    public static int free(Nest n, NestBank bank) {
        Extra e = room(n);
        return e == null || n.village.zooOpen != -1 ? 0 : Math.max(0, beds(e) - count(bank));
    }

    /** Whether a position lies inside the yard, behind the bars. */
    public static boolean inYard(Extra e, Vec3 pos) {
        BlockPos l = frame(e).toLocal(BlockPos.m_274446_(pos));
        return l.m_123343_() >= ExtraKit.ZOO_YARD_FROM && l.m_123343_() <= ExtraKit.ZOO_YARD_TO
            && Math.abs(l.m_123341_()) <= 3 && l.m_123342_() >= 0 && l.m_123342_() <= 2;
    }

    public static final double AIM_Z = 5.0;

    /** Yard spot k: two rows of three, at x = -2, 0, 2 and z = 4, 5. */
    public static BlockPos spot(Extra e, int k) {
        int i = Math.floorMod(k, 6);
        return frame(e).toWorld(-2 + i % 3 * 2, 0, 4 + i / 3);
    }

    /** The yard box: local x -3..3, y 0..2, z 3..8. */
    static AABB yard(Extra e) {
        LocalFrame f = frame(e);
        BlockPos a = f.toWorld(-3, 0, ExtraKit.ZOO_YARD_FROM), b = f.toWorld(3, 2, ExtraKit.ZOO_YARD_TO);
        return new AABB(Math.min(a.m_123341_(), b.m_123341_()), Math.min(a.m_123342_(), b.m_123342_()),
            Math.min(a.m_123343_(), b.m_123343_()),
            Math.max(a.m_123341_(), b.m_123341_()) + 1, Math.max(a.m_123342_(), b.m_123342_()) + 1,
            Math.max(a.m_123343_(), b.m_123343_()) + 1);
    }

    /** How many of the six bed spots hold a bed head. */
    public static int bedsStanding(ServerLevel level, Extra e) {
        int beds = 0;
        for (int i = 0; i < ExtraKit.ZOO_BED_SLOTS; i++) {
            BlockState head = NestAccess.state(level, e.spot(ExtraKit.ZOO_BED + i));
            beds += head != null && head.m_60734_() instanceof BedBlock
                && head.m_61143_(BedBlock.f_49440_) == BedPart.HEAD ? 1 : 0;
        }
        return beds;
    }

    /**
     * A free yard spot for another bed, while fewer than SZConfig.villagesZooBeds beds stand.
     */
    @Nullable
    public static Anchors.TrophySlot freeBedSlot(ServerLevel level, Nest n, BlockState bed) {
        Extra e = room(n);
        if (e == null || bedsStanding(level, e) >= SZConfig.villagesZooBeds()) return null;
        LocalFrame f = frame(e);
        for (int i = 0; i < ExtraKit.ZOO_BED_SLOTS; i++) {
            BlockPos head = e.spot(ExtraKit.ZOO_BED + i);
            BlockPos foot = f.toWorld(f.toLocal(head).m_7918_(0, 0, -1));
            if (free(level, foot, bed) && free(level, head, bed))
                return new Anchors.TrophySlot(foot, f.toWorld(Direction.NORTH), true, head);
        }
        return null;
    }

    private static boolean free(ServerLevel level, BlockPos pos, BlockState state) {
        BlockState at = NestAccess.state(level, pos);
        return at != null && NestAccess.loadedAround(level, pos) && OpSafety.airLike(at)
            && NestAccess.blockEntity(level, pos) == null
            && level.m_45752_(state, pos, CollisionContext.m_82749_());
    }

    public static void tick(ServerLevel level, Nest n, long t) {
        Extra e = room(n);
        if (e == null || !NestAccess.loadedAround(level, e.spot(ExtraKit.ZOO_FENCE))) return;
        NestBank bank = NestManager.bank(level, n);

        // Keep the stored bed count in step with the beds actually standing.
        int beds = bedsStanding(level, e);
        if (beds != beds(e)) {
            e.room.m_128344_(BEDS, (byte) beds);
            NestManager.data(level).m_77762_();
        }
        sign(level, n, e);
        fence(level, n, e);

        if (!NestAccess.entityTicking(level, e.spot(ExtraKit.ZOO_FENCE))) return;
        if (Freed.fenceBroken(level, e)) return;

        // Only live children at least 400 ticks from adult age or younger (age <= -23600), not
        // already held, freed-walking or in grace, are claimed.
        for (Villager v : level.m_6443_(Villager.class, yard(e), v -> v.m_6084_() && v.m_6162_()
            && !Captives.isCaptive(v) && v.m_146764_() <= -23600 && !Freed.walking(v.m_20148_())
            && !Grace.on(v))) {
            // A newborn child in the yard is claimed as a zoo captive.
            Captives.markHeld(v, n.id, t);
            // The claimed child is made persistent, and its full NBT is copied into the captive
            // record.
            v.m_21530_();
            CompoundTag nbt = new CompoundTag();
            v.m_20086_(nbt);
            Captive c = new Captive(v.m_20148_(), nbt, 0L, t);
            c.where = Captive.Where.ZOO;
            c.born = true;
            // Marked out because the child is a live entity in the world, so daily() leaves its
            // age to the game and never moves it to the pen.
            c.out = true;
            // Captive bank is capped at 24; daily() keeps the same cap before adding a child.
            if (bank.captives.size() < Captive.MAX) {
                bank.captives.add(c);
                bank.m_77762_();
                ZenroVel.LOGGER.info("Nest {}: a child was born in its zoo", n.id);
            } else {
                Captives.unmark(v); // the bank is full; leave it an ordinary child
            }
        }
    }

    /** Tracks whether the yard's bars are whole; a griefing nest puts missing posts back unseen after a day. */
    static boolean fence(ServerLevel level, Nest n, Extra e) {
        LocalFrame f = frame(e);
        boolean whole = true;
        for (int x = -3; x <= 3; x++) {
            BlockState s = NestAccess.state(level, f.toWorld(x, 0, 2));
            if (s == null) return false;
            whole &= s.m_60734_() instanceof FenceBlock;
        }
        Cowboys.State v = n.village;
        long day = ModDays.day(level);
        // Open for at least a day, griefing allowed and no player watching: mend the bars.
        if (!whole && v.zooOpen != -1) {
            // Mending waits a full mod day after the break and never happens with griefing off or
            // a player within watch range.
            if (day - v.zooOpen < 1 || !NestManager.griefing(level, n)
                || NestManager.playerWithin(level, Vec3.m_82512_(f.toWorld(0, 0, 2)), NestManager.watchRadius(), true))
                return false;
            Mob phantom = NestManager.phantom(level);
            boolean changed = false;
            for (int x = -3; x <= 3; x++) {
                BlockPos p = f.toWorld(x, 0, 2);
                BlockState s = NestAccess.state(level, p);
                // Only air-like, entity-free positions get a post, so another block put in the gap
                // is never replaced.
                if (s == null || s.m_60734_() instanceof FenceBlock || !OpSafety.airLike(s)
                    || NestAccess.blockEntity(level, p) != null) continue;
                BlockState post = Block.m_49931_(Blocks.f_50132_.m_49966_(), level, p);
                if (level.m_45752_(post, p, CollisionContext.m_82749_())) {
                    // The phantom is moved to the post so the placement event is raised from that
                    // position.
                    phantom.m_6027_(p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5);
                    changed |= OpSafety.placeWithEvent(level, p, post, phantom);
                }
            }
            return changed;
        }
        // Record only changes of state: whole clears zooOpen, a fresh break stamps today; an
        // unchanged state saves nothing.
        if (whole == (v.zooOpen == -1)) return false;
        v.zooOpen = whole ? -1 : day;
        NestManager.data(level).m_77762_();
        return true;
    }

    /**
     * Puts the zoo's wall sign back when it is missing, if griefing is allowed and no player watches.
     */
    static boolean sign(ServerLevel level, Nest n, Extra e) {
        BlockPos p = e.spot(ExtraKit.ZOO_SIGN);
        BlockState at = NestAccess.state(level, p);
        // A sign or any non-air block already there stops the repair, as do griefing off and a
        // watching player.
        if (at == null || at.m_60734_() instanceof WallSignBlock || !OpSafety.airLike(at)
            || !NestManager.griefing(level, n)
            || NestManager.playerWithin(level, Vec3.m_82512_(p), NestManager.watchRadius(), true)) return false;
        BlockState state = Blocks.f_50158_.m_49966_()
            .m_61124_(WallSignBlock.f_58064_, frame(e).toWorld(Direction.WEST));
        // A wall sign needs a solid face behind it; without one the placement is skipped.
        if (!state.m_60710_(level, p)) return false; // nothing to hang on
        Mob phantom = NestManager.phantom(level);
        phantom.m_6027_(p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5);
        if (!OpSafety.placeWithEvent(level, p, state, phantom)) return false;
        if (!(level.m_7702_(p) instanceof SignBlockEntity be)) return false;
        SignText text = new SignText()
            .m_276913_(1, Component.m_237115_("zenrovel.zoo.sign.1"))
            .m_276913_(2, Component.m_237115_("zenrovel.zoo.sign.2"));
        // Text goes on the front side and the sign is waxed so players cannot edit it.
        be.m_276956_(text, true);
        be.m_277031_(true);
        be.m_6596_();
        level.m_7260_(p, state, state, 3);
        return true;
    }

    // ---------------------------------------------------------------- feeding

    public static boolean feedDue(ServerLevel level, Nest n) {
        Extra e = room(n);
        // Feeding is due only for a hot nest with zoo captives, on the first feed (zooFed -1) or
        // once FOOD_EVERY ticks have passed since the last.
        return e != null && n.temp == NestTemp.HOT && count(NestManager.bank(level, n)) > 0
            && (n.village.zooFed == -1 || level.m_46467_() - n.village.zooFed >= FOOD_EVERY);
    }

    /** Where the warden stands to toss: three spots just in front of the bars. */
    public static List<BlockPos> tossSpots(Nest n) {
        Extra e = room(n);
        if (e == null) return List.of();
        LocalFrame f = frame(e);
        return List.of(f.toWorld(0, 0, 1), f.toWorld(-1, 0, 1), f.toWorld(1, 0, 1));
    }

    /**
     * Throws food over the bars one piece at a time, each on its own simulated arc that must land
     * inside the yard. With {@code carried} empty a ration is taken from the larder first.
     *
     * @return false only when no arc into the yard was found (the throw waits).
     */
    public static boolean toss(ServerLevel level, Nest n, Mob warden, List<ItemStack> carried) {
        Extra e = room(n);
        if (e == null) {
            carried.clear();
            return true;
        }
        LocalFrame f = frame(e);
        Vec3 from = new Vec3(warden.m_20185_(), warden.m_20188_() - 0.3, warden.m_20189_());
        // The warden's sideways offset is clamped to the yard's inner columns, so the first aim
        // stays between x -2 and 2.
        double across = Math.max(-2, Math.min(2, across(f, from)));
        Vec3 first = aim(level, e, from, point(f, across, 0, AIM_Z));
        // No arc yet: return false before touching the larder, so nothing is taken and zooFed is
        // not stamped.
        if (first == null) return false;

        List<ItemStack> food;
        if (!carried.isEmpty()) {
            food = new ArrayList<>(carried);
            carried.clear();
        } else {
            // zooFed is stamped only when fresh food is drawn, so re-throwing picked-up strays
            // does not reset the feeding clock.
            n.village.zooFed = level.m_46467_();
            NestManager.data(level).m_77762_();
            int want = FOOD_MIN
                + level.f_46441_.m_188503_(FOOD_MAX - FOOD_MIN + 1);
            food = NestLarder.takeWanted(level, n, NestManager.bank(level, n), want, FOOD);
        }
        int thrown = 0;
        // Stacks are thrown one item at a time, so a stack of 3 makes three separate arcs.
        for (ItemStack stack : food) for (int i = 0; i < stack.m_41613_(); i++) {
            Vec3 v = first;
            if (thrown > 0) {
                // Later pieces re-aim at their own point; the first arc is the fallback.
                Vec3 own = aim(level, e, from, point(f,
                    Math.max(-2.5, Math.min(2.5, across + PIECE_X[thrown % PIECE_X.length])), 0,
                    PIECE_Z[thrown % PIECE_Z.length]));
                v = own != null ? own : first;
            }
            fling(level, n, from, v, stack.m_255036_(1));
            thrown++;
        }
        if (thrown > 0) {
            warden.m_6674_(InteractionHand.OFF_HAND);
            level.m_5594_(null, warden.m_20183_(), SoundEvents.f_12019_, SoundSource.HOSTILE, 0.5f, 0.6f);
        }
        return true;
    }

    /** Ground-feeding: the ration is set on free yard spots, or at the middle spot if none is free. */
    public static boolean place(ServerLevel level, Nest n, List<ItemStack> carried) {
        Extra e = room(n);
        if (e == null) {
            carried.clear();
            return true;
        }
        BlockPos mid = spot(e, 1);
        // Ground-feeding runs only while the yard is ticking and no player watches; otherwise it
        // returns false and carried food stays held.
        if (NestAccess.entityTicking(level, mid)
            && !NestManager.playerWithin(level, Vec3.m_82512_(mid), NestManager.watchRadius(), true)) {
            List<Vec3> free = new ArrayList<>();
            for (int k = 0; k < 6; k++) {
                Vec3 at = Vec3.m_82539_(spot(e, k)).m_82520_(0, 0.05, 0);
                if (level.m_45772_(itemBox(at))) free.add(at);
            }
            List<ItemStack> food;
            if (!carried.isEmpty()) {
                food = new ArrayList<>(carried);
                carried.clear();
            } else {
                n.village.zooFed = level.m_46467_();
                NestManager.data(level).m_77762_();
                // The fresh ration is capped by the free spots; with none free nothing is taken
                // from the larder.
                int want = Math.min(free.size(), FOOD_MIN
                    + level.f_46441_.m_188503_(FOOD_MAX - FOOD_MIN + 1));
                food = want > 0 ? NestLarder.takeWanted(level, n, NestManager.bank(level, n), want, FOOD) : List.of();
            }
            int k = 0;
            for (ItemStack stack : food) for (int i = 0; i < stack.m_41613_(); i++) {
                // Pieces go round-robin over free spots; carried food with no free spot all lands
                // on the middle spot.
                Vec3 at = free.isEmpty() ? Vec3.m_82539_(mid).m_82520_(0, 0.05, 0) : free.get(k++ % free.size());
                // Zero velocity: the item is placed, not thrown.
                fling(level, n, at, Vec3.f_82478_, stack.m_255036_(1));
            }
            return true;
        }
        return false;
    }

    /**
     * One of this nest's tagged food items lying in front of the bars, outside the yard; untagged
     * items are never picked.
     */
    @Nullable
    public static ItemEntity stray(ServerLevel level, Nest n, Set<UUID> skip) {
        Extra e = room(n);
        if (e == null) return null;
        LocalFrame f = frame(e);
        BlockPos a = f.toWorld(-3, 0, -1), b = f.toWorld(3, 2, 2);
        if (!NestAccess.entityTicking(level, a) || !NestAccess.entityTicking(level, b)) return null;
        AABB front = new AABB(Math.min(a.m_123341_(), b.m_123341_()), a.m_123342_(),
            Math.min(a.m_123343_(), b.m_123343_()),
            Math.max(a.m_123341_(), b.m_123341_()) + 1, b.m_123342_() + 1,
            Math.max(a.m_123343_(), b.m_123343_()) + 1);
        return level.m_6443_(ItemEntity.class, front, item -> item.m_6084_()
            && !skip.contains(item.m_20148_())
            && item.getPersistentData().m_128451_(FOOD_TAG) == n.id
            && !inYard(e, item.m_20182_())).stream().findFirst().orElse(null);
    }

    public static void pickUp(Mob warden, ItemEntity item, List<ItemStack> carried) {
        // The stack is copied before the entity is discarded; an empty stack is dropped silently.
        ItemStack stack = item.m_32055_().m_41777_();
        item.m_146870_();
        if (!stack.m_41619_()) {
            carried.add(stack);
            warden.m_6674_(InteractionHand.OFF_HAND);
        }
    }

    // ---------------------------------------------------------------- ballistics

    /** Piece pattern: the first on the exact parabola; the rest re-aimed at sideways points, each integrating through the SAME check. */
    public static final double[] PIECE_X = { 0, -1, 1, 0 };
    public static final double[] PIECE_Z = { 5.0, 4.5, 5.5, 6.0 };
    static final double ITEM = 0.25, GRAVITY = 0.04, DRAG = 0.98;
    static final int FLIGHT = 80;
    static final double[] THROW_UP = { 0.3, 0.24, 0.36 };
    static final double MAX_SPEED = 0.7;

    /**
     * Shoot a point, or say there is no shot. Returns the launch velocity only when the flight
     * checks out against the world; callers redirect or give up on null.
     */
    @Nullable
    public static Vec3 aim(ServerLevel level, Extra e, Vec3 from, Vec3 target) {
        double dx = target.f_82479_ - from.f_82479_, dz = target.f_82481_ - from.f_82481_;
        double dist = Math.sqrt(dx * dx + dz * dz);
        // Targets under one block away, or a launch point already inside a collision, have no
        // shot.
        if (dist < 1 || !level.m_45772_(itemBox(from))) return null;
        for (double up : THROW_UP) {
            double carry = flatCarry(from.f_82480_ - target.f_82480_, up);
            if (carry <= 0) continue;
            // flatCarry gives blocks per unit speed, so e.g. 4 blocks with carry 8 needs speed
            // 0.5.
            double speed = dist / carry;
            // Up to three refinements per rise, abandoned once the needed speed exceeds MAX_SPEED.
            for (int i = 0; i < 3 && speed <= MAX_SPEED; i++) {
                Vec3 v = new Vec3(dx / dist * speed, up, dz / dist * speed);
                Vec3 land = landing(level, from, v);
                if (land == null) break; // the arc is blocked; try the next rise
                if (landsInside(e, land)) return v;
                double went = Math.sqrt((land.f_82479_ - from.f_82479_) * (land.f_82479_ - from.f_82479_)
                    + (land.f_82481_ - from.f_82481_) * (land.f_82481_ - from.f_82481_));
                if (went < 0.1) break;
                // Corrects for the difference between the flat-ground model and the real landing,
                // e.g. went 3 of 4 blocks scales speed by 4/3.
                speed *= dist / went; // rescale by how far it really went
            }
        }
        return null;
    }

    /** Horizontal carry per unit of launch speed for an item falling the given drop with the given rise, with the item's gravity and drag. */
    static double flatCarry(double drop, double up) {
        // Steps the same per-tick order as landing(): gravity first, move, then drag on both axes;
        // f is the drag-reduced horizontal factor.
        double y = drop, vy = up, f = 1, carry = 0;
        for (int t = 0; t < FLIGHT; t++) {
            vy -= GRAVITY;
            // On the tick that would cross the ground, add the fraction of the step taken before
            // reaching it.
            if (y + vy <= 0) return carry + f * (y / -vy);
            y += vy; carry += f; f *= DRAG; vy *= DRAG;
        }
        return -1; // never reaches the ground inside the flight cap: no flat shot exists
    }

    /** Integrate the real flight: the landing Vec3, or null if it hits something on the way. May overshoot (caller checks). */
    @Nullable
    public static Vec3 landing(ServerLevel level, Vec3 from, Vec3 v) {
        AABB box = itemBox(from);
        double vx = v.f_82479_, vy = v.f_82480_, vz = v.f_82481_;
        for (int t = 0; t < FLIGHT; t++) {
            vy -= GRAVITY;
            AABB next = box.m_82386_(vx, vy, vz);
            // On a collision, a downward item whose sideways move is still clear has landed; a
            // rising item or a sideways hit means the arc is blocked.
            if (!level.m_45772_(next)) {
                AABB across = box.m_82386_(vx, 0, vz);
                if (vy >= 0 || !level.m_45772_(across)) return null;
                return new Vec3((across.f_82288_ + across.f_82291_) / 2, across.f_82289_,
                    (across.f_82290_ + across.f_82293_) / 2);
            }
            box = next;
            vx *= DRAG; vy *= DRAG; vz *= DRAG;
        }
        // Still airborne after FLIGHT ticks counts as no landing.
        return null;
    }

    /** Does this landing count as inside the yard: in the yard box, depth 4 to 8.3 and within 3.3 across. */
    public static boolean landsInside(Extra e, Vec3 land) {
        LocalFrame f = frame(e);
        double z = depth(f, land), x = across(f, land);
        // The depth and width bounds are checked on the exact landing point on top of the
        // block-level inYard test.
        return inYard(e, land) && z >= 4 && z <= 8.3 && Math.abs(x) <= 3.3;
    }

    static void fling(ServerLevel level, Nest n, Vec3 from, Vec3 v, ItemStack piece) {
        ItemEntity item = new ItemEntity(level, from.f_82479_, from.f_82480_, from.f_82481_, piece);
        item.m_20256_(v);
        // A short pickup delay before the item can be collected.
        item.m_32010_(10);
        // The nest id tag lets stray() find this nest's own missed food.
        item.getPersistentData().m_128405_(FOOD_TAG, n.id);
        level.m_7967_(item);
    }

    static AABB itemBox(Vec3 at) {
        return new AABB(at.f_82479_ - ITEM / 2, at.f_82480_, at.f_82481_ - ITEM / 2,
            at.f_82479_ + ITEM / 2, at.f_82480_ + ITEM, at.f_82481_ + ITEM / 2);
    }

    // ---------------------------------------------------------------- frame helpers

    public static Vec3 point(LocalFrame f, double x, double y, double z) {
        BlockPos o = f.toWorld(0, 0, 0);
        Direction ex = f.toWorld(Direction.EAST), ez = f.toWorld(Direction.SOUTH);
        // Local x runs along the frame's east and local z along its south, from the centre of the
        // origin block.
        return new Vec3(o.m_123341_() + 0.5 + ex.m_122429_() * x + ez.m_122429_() * z, o.m_123342_() + y,
            o.m_123343_() + 0.5 + ex.m_122431_() * x + ez.m_122431_() * z);
    }

    public static double depth(LocalFrame f, Vec3 p) {
        BlockPos o = f.toWorld(0, 0, 0);
        Direction ez = f.toWorld(Direction.SOUTH);
        return (p.f_82479_ - (o.m_123341_() + 0.5)) * ez.m_122429_() + (p.f_82481_ - (o.m_123343_() + 0.5)) * ez.m_122431_();
    }

    public static double across(LocalFrame f, Vec3 p) {
        BlockPos o = f.toWorld(0, 0, 0);
        Direction ex = f.toWorld(Direction.EAST);
        return (p.f_82479_ - (o.m_123341_() + 0.5)) * ex.m_122429_() + (p.f_82481_ - (o.m_123343_() + 0.5)) * ex.m_122431_();
    }

    // ---------------------------------------------------------------- daily

    /** Age the zoo's captives, breed if owed, and move grown-born captives beyond the beds to the pen. */
    public static void daily(Nest n, NestBank bank, long d) {
        Extra e = room(n);
        if (e == null) return;
        // SINCE is set once, on the first day seen, as the birth clock start before any birth is
        // recorded.
        if (!e.room.m_128441_(SINCE)) e.room.m_128356_(SINCE, d);
        boolean changed = false;
        int grown = 0;
        String type = null;
        for (Captive c : bank.captives) {
            if (c.where != Captive.Where.ZOO) continue;
            int age = c.nbt.m_128451_("Age");
            // Only captives held on paper age here; those out in the world age in-game.
            if (age < 0 && !c.out) {
                // A day adds 24000 ticks, capped at 0 (adult).
                age = Math.min(0, age + 24000);
                c.nbt.m_128405_("Age", age);
                changed = true;
            }
            if (age >= 0 && "minecraft:villager".equals(c.nbt.m_128461_("id"))) {
                grown++;
                // The child takes the type of the first grown villager found.
                if (type == null) type = c.nbt.m_128469_("VillagerData").m_128461_("type");
            }
        }
        long last = e.room.m_128441_(BIRTHS) ? e.room.m_128454_(BIRTHS) : e.room.m_128454_(SINCE);
        // A birth needs the wait, two grown villagers, a free bed, room under the 24 cap and
        // BIRTH_FOOD food in the larder.
        if (d - last >= BIRTH_DAYS && grown >= 2 && count(bank) < beds(e) && bank.captives.size() < Captive.MAX
            && NestLarder.countWanted(null, n, bank, FOOD) >= BIRTH_FOOD) {
            NestLarder.takeWanted(null, n, bank, BIRTH_FOOD, FOOD);
            bank.captives.add(baby(n, type, d));
            e.room.m_128356_(BIRTHS, d);
            changed = true;
            ZenroVel.LOGGER.info("Nest {}: a child was born in its zoo (on paper)", n.id);
        }
        // More zoo captives than beds: grown ones born here move to the pen.
        int over = count(bank) - beds(e);
        for (Captive c : bank.captives) {
            if (over <= 0) break;
            // Only born-here, grown, paper captives move; caught captives stay even when over
            // beds.
            if (c.where == Captive.Where.ZOO && c.born && !c.out && c.nbt.m_128451_("Age") >= 0) {
                c.where = Captive.Where.PEN;
                c.cell = -1;
                Conversion.stamp(c, d, 0);
                over--;
                changed = true;
            }
        }
        if (changed) bank.m_77762_();
    }

    static Captive baby(Nest n, @Nullable String type, long day) {
        CompoundTag nbt = new CompoundTag();
        nbt.m_128359_("id", "minecraft:villager");
        nbt.m_128405_("Age", BABY_AGE);
        // The child takes the type of a grown zoo villager, plains if none is known.
        CompoundTag data = new CompoundTag();
        data.m_128359_("type", type == null || type.isEmpty() ? "minecraft:plains" : type);
        data.m_128359_("profession", "minecraft:none");
        data.m_128405_("level", 1);
        nbt.m_128365_("VillagerData", data);
        UUID uuid = UUID.randomUUID();
        nbt.m_128362_("UUID", uuid);
        nbt.m_128379_("PersistenceRequired", true);
        // The hold time is the birth day in ticks, at 24000 ticks per day.
        long at = day * 24000L;
        Captives.markHeld(nbt, n.id, at);
        Captive c = new Captive(uuid, nbt, 0, at);
        c.where = Captive.Where.ZOO;
        c.born = true;
        return c;
    }
}
