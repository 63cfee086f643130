package com.zenrovel.nest.hq;

import com.zenrovel.SZConfig;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestAccess;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.OpSafety;
import com.zenrovel.nest.build.LocalFrame;
import com.zenrovel.nest.build.kits.ExtraKit;
import com.zenrovel.nest.farm.RoomDoors;
import com.zenrovel.nest.secret.Extra;
import com.zenrovel.nest.secret.NestExtras;
import com.zenrovel.warrior.NestBanner;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.DyeItem;
import net.minecraft.world.item.DyeableLeatherItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;

/**
 * Decorates a finished HQ room: lays the decor blocks in a few steps per pass,
 * then sets up the armor stand and sword frame displays.
 *
 * <p>Each pass re-reads the world before placing, and each display checks for
 * an existing marked one before spawning, so repeated calls do no extra work.</p>
 */
public final class HqDecor {
    /** Decor palette version. */
    public static final int VERSION = 1;
    /** Most plan steps one pass may take. */
    public static final int PER_PASS = 24;
    /** Done flag in {@link Extra#room}. */
    static final String DECOR = "Decor";
    /** Index of the next plan step, so a later pass resumes where this one stopped. */
    static final String AT = "DecorAt";
    /** Door flag: 1 also clears the room's door cell. */
    static final String DOOR = "DecorDoor";
    /** Spot markers for the armor stands and the sword frames. */
    public static final int MARK_STAND = 24;
    public static final int MARK_SWORD = 26;

    /** Counters for tests. */
    public static int testPlaced;
    public static int testRemoved;

    /** Disables taking, swapping and placing on every armor stand slot. */
    private static final int LOCKED = 4144959;

    /**
     * One planned change. {@code state} null removes a carpet at {@code pos},
     * otherwise {@code state} is placed there.
     */
    public record Step(BlockPos pos, @Nullable BlockState state) {}

    private HqDecor() {}

    public static boolean on() {
        return SZConfig.hqDecor();
    }

    public static boolean done(Extra e) {
        // Any value of 1 or more counts as done.
        return e.room.m_128445_(DECOR) >= 1;
    }

    /** The index laid up to, never negative. */
    public static int at(Extra e) {
        return Math.max(0, e.room.m_128451_(AT));
    }

    /**
     * The permanent HQ fill from {@link ExtraKit#hqFill}, as world positions and states.
     */
    public static List<Extra.Fill> fixedFill(Extra e) {
        LocalFrame f = Hq.frame(e);
        List<Extra.Fill> fill = new ArrayList<>(34);
        for (ExtraKit.Piece p : ExtraKit.hqFill(Hq.shift(e))) {
            fill.add(new Extra.Fill(f.toWorld(p.cell()).m_121878_(), f.toWorld(p.state())));
        }
        return fill;
    }

    /**
     * The ordered steps: carpets in the current fill that are no longer wanted
     * are removed first, then every wanted block that isn't already recorded is
     * placed, and finally the door cell is cleared if the door flag is set.
     */
    public static List<Step> plan(Extra e) {
        LocalFrame f = Hq.frame(e);
        int dx = Hq.shift(e);
        LongOpenHashSet keep = new LongOpenHashSet(e.spots);
        // The cell above each of spots 13 and 14 is kept free of decor pieces.
        for (int i = 0; i < ExtraKit.HQ_DOOR_BANNERS; i++) {
            BlockPos banner = e.spot(ExtraKit.SPOT_BANNER_DOOR + i);
            if (banner != null) keep.add(banner.m_7494_().m_121878_());
        }
        /* Want: the permanent fill plus the decor pieces, as world states. */
        List<Extra.Fill> want = fixedFill(e);
        for (ExtraKit.Piece p : ExtraKit.hqDecor(dx)) {
            long pos = f.toWorld(p.cell()).m_121878_();
            if (!keep.contains(pos)) want.add(new Extra.Fill(pos, f.toWorld(p.state())));
        }
        LongOpenHashSet carpets = new LongOpenHashSet();
        // Any carpet position in the wanted set must not be removed as stale.
        for (Extra.Fill w : want) if (w.state().m_60713_(Blocks.f_50350_)) carpets.add(w.pos());
        /* The state recorded for each position in the current fill. */
        Long2ObjectOpenHashMap<BlockState> had = new Long2ObjectOpenHashMap<>();
        List<Step> steps = new ArrayList<>(want.size() + 4);
        for (Extra.Fill old : e.fill) {
            had.put(old.pos(), old.state());
            // Only carpets are removed. Other recorded blocks that are no longer wanted stay in
            // the world.
            if (old.state().m_60713_(Blocks.f_50350_) && !carpets.contains(old.pos())) {
                steps.add(new Step(BlockPos.m_122022_(old.pos()), null));
            }
        }
        for (Extra.Fill w : want) {
            BlockState was = had.get(w.pos());
            /* Already recorded as the same block: nothing to place. */
            if (was != null && was.m_60713_(w.state().m_60734_())) continue;
            steps.add(new Step(BlockPos.m_122022_(w.pos()), w.state()));
        }
        /* Clear the room's door cell once, unless a step already covers it. */
        if (e.room.m_128445_(DOOR) == 1) {
            // The door check compares the whole position, so a step of any kind at that cell
            // counts and stops a second door step.
            BlockPos door = BlockPos.m_122022_(RoomDoors.cell(e));
            if (steps.stream().noneMatch(s -> s.pos().equals(door))) {
                steps.add(new Step(door, null));
            }
        }
        return steps;
    }

    public static int pass(ServerLevel level, Nest n, Extra e) {
        if (!on() || done(e) || RoomDoors.pending(e)) return 0;
        /* Progress saved without a door flag: start over and also clear the door. */
        boolean again = e.room.m_128441_(AT) && !e.room.m_128441_(DOOR);
        if (again) {
            e.room.m_128405_(AT, 0);
            e.room.m_128344_(DOOR, (byte) 1);
        }
        List<Step> steps = plan(e);
        int at = at(e);
        int did = 0;
        Mob phantom = null;
        // The step index is saved only when the pass stops, so a pass that breaks early resumes at
        // the first unfinished step. The plan is rebuilt on every pass, so it must come out in the
        // same order each time for the saved index to still point at the same step.
        while (at < steps.size() && did < PER_PASS) {
            Step s = steps.get(at);
            BlockPos p = s.pos();
            BlockState cur = Hq.settable(level, p) ? NestAccess.state(level, p) : null;
            // An unsettable or unreadable cell stops the pass without moving the index, so that
            // step is tried again on a later pass.
            if (cur == null) break; // unloaded column under the plan: resume later
            if (s.state() == null) {
                if (cur.m_60713_(Blocks.f_50350_)) {
                    if (NestAccess.setBlock(level, p, Blocks.f_50016_.m_49966_(), 3)) {
                        testRemoved++;
                    }
                }
            } else {
                /* Only place into empty air with no fluid or block entity. */
                if (cur.m_60795_() && cur.m_60819_().m_76178_()
                    && NestAccess.blockEntity(level, p) == null
                    && s.state().m_60710_(level, p)) {
                    // A placement blocked by an entity also stops the pass, so the block is not
                    // skipped while something stands in the cell.
                    if (!level.m_45752_(s.state(), p, CollisionContext.m_82749_())) break;
                    // One phantom mob is fetched at most once per pass and moved to each cell
                    // before it places there.
                    phantom = phantom != null ? phantom : NestManager.phantom(level);
                    phantom.m_6027_(p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5);
                    if (OpSafety.placeWithEvent(level, p, s.state(), phantom)) testPlaced++;
                }
            }
            at++;
            did++;
        }
        // Once all steps are done, the done flag is set and the index and door flag are removed,
        // so later passes return at the start.
        if (at >= steps.size()) {
            /* All steps done: the recorded fill becomes the permanent fill. */
            List<Extra.Fill> fixed = fixedFill(e);
            e.fill.clear();
            e.fill.addAll(fixed);
            e.room.m_128344_(DECOR, (byte) 1);
            e.room.m_128473_(AT);
            e.room.m_128473_(DOOR);
            NestExtras.changed(n);
            // Finishing counts as one unit of work, so the caller sees a non-zero result and the
            // data is marked dirty.
            did++; // finishing counts as work
        } else if (did > 0) {
            e.room.m_128405_(AT, at); // commit progress only
            // Records the door flag as 0 when it is absent, so the restart rule at the top does
            // not fire on the next pass.
            if (!e.room.m_128441_(DOOR)) e.room.m_128344_(DOOR, (byte) 0);
        }
        if (did > 0 || again) NestManager.data(level).m_77762_();
        return did;
    }

    /**
     * The live armor stand at {@code cell} carrying this nest's mark for {@code spot}, if any.
     */
    @Nullable
    public static ArmorStand standAt(ServerLevel level, Nest n, BlockPos cell, int spot) {
        // Returns the first live stand in the cell's box whose mark matches this nest and spot.
        for (ArmorStand s : level.m_6443_(ArmorStand.class, new AABB(cell),
                x -> x.m_6084_() && Hq.marked(x.getPersistentData(), n.id, spot))) {
            return s;
        }
        return null;
    }

    /**
     * Sets up the missing displays: the armor stands dressed in the banner's
     * colours and the sword frames.
     * @return how many displays were set up.
     */
    static int displays(ServerLevel level, Nest n, Extra e, CompoundTag design) {
        if (!on() || !done(e)) return 0;
        LocalFrame f = Hq.frame(e);
        int set = 0;
        // Each stand gets its own marker, MARK_STAND plus its index, so stands at different spots
        // are told apart.
        for (int i = 0; i < ExtraKit.HQ_STANDS.size(); i++) {
            set += stand(level, n, Hq.cell(e, ExtraKit.HQ_STANDS.get(i)), MARK_STAND + i,
                f.toWorld(Direction.EAST), design, i) ? 1 : 0;
        }
        List<BlockPos> swords = ExtraKit.hqSwordFrames(Hq.shift(e));
        for (int i = 0; i < swords.size(); i++) {
            set += Hq.frame(level, n, Hq.cell(e, swords.get(i)), MARK_SWORD + i,
                f.toWorld(Direction.SOUTH), new ItemStack(Items.f_42425_)) ? 1 : 0;
        }
        return set;
    }

    /**
     * Display check: {shown, expected}.
     */
    static int[] standing(ServerLevel level, Nest n, Extra e) {
        if (!on() || !done(e)) return new int[] {0, 0};
        int shown = 0;
        for (int i = 0; i < ExtraKit.HQ_STANDS.size(); i++) {
            shown += standAt(level, n, Hq.cell(e, ExtraKit.HQ_STANDS.get(i)), MARK_STAND + i)
                != null ? 1 : 0;
        }
        List<BlockPos> swords = ExtraKit.hqSwordFrames(Hq.shift(e));
        for (int i = 0; i < swords.size(); i++) {
            shown += Hq.frameAt(level, n, Hq.cell(e, swords.get(i)), MARK_SWORD + i) != null ? 1 : 0;
        }
        return new int[] {shown, ExtraKit.HQ_STANDS.size() + swords.size()};
    }

    /**
     * Spawns one armor stand with arms shown, all slots locked, invulnerable and
     * marked with the nest and spot. {@code facing} is the direction it looks.
     */
    static boolean stand(ServerLevel level, Nest n, BlockPos p, int spot, Direction facing,
                         CompoundTag design, int kind) {
        // Every check runs before anything is spawned, so a refused spot leaves the world
        // unchanged.
        if (!Hq.settable(level, p)) return false;
        if (!NestAccess.entitiesHere(level, p)) return false;
        if (standAt(level, n, p, spot) != null) return false;
        BlockState at = NestAccess.state(level, p);
        BlockState up = NestAccess.state(level, p.m_7494_());
        // The stand needs two air-like cells, its own and the one above.
        if (at == null || up == null || !OpSafety.airLike(at) || !OpSafety.airLike(up)) return false;
        ArmorStand stand = EntityType.f_20529_.m_20615_(level);
        if (stand == null) return false;
        float yaw = facing.m_122435_();
        stand.m_7678_(p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5, yaw, 0.0f);
        stand.m_5618_(yaw);
        stand.m_5616_(yaw);
        // The stand is dropped when its box would collide with something.
        if (!level.m_45756_(stand, stand.m_20191_())) return false;
        gear(stand, design, kind);
        CompoundTag tag = new CompoundTag();
        // The stand is saved, edited and loaded again, because ShowArms and DisabledSlots are set
        // through its saved data.
        stand.m_7380_(tag);
        tag.m_128379_("ShowArms", true);
        tag.m_128405_("DisabledSlots", LOCKED);
        stand.m_7378_(tag);
        stand.m_20331_(true);
        stand.getPersistentData().m_128365_("zenrovel_hq", Hq.markTag(n.id, spot));
        return level.m_7967_(stand);
    }

    /**
     * Kind 0: dyed helmet and chestplate, a sword, and a shield with the banner
     * design in the offhand. Other kinds: dyed chestplate, leggings and boots and
     * an item in hand.
     */
    static void gear(ArmorStand stand, CompoundTag design, int kind) {
        // Only the banner's base colour is used to dye the leather. Patterns go only on the
        // shield.
        DyeColor colour = NestBanner.base(design); // base colour only
        if (kind == 0) {
            stand.m_8061_(EquipmentSlot.HEAD, dyed(Items.f_42407_, colour));
            stand.m_8061_(EquipmentSlot.CHEST, dyed(Items.f_42408_, colour));
            stand.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42425_));
            stand.m_8061_(EquipmentSlot.OFFHAND, NestBanner.onShield(new ItemStack(Items.f_42740_), design));
        } else {
            stand.m_8061_(EquipmentSlot.CHEST, dyed(Items.f_42408_, colour));
            stand.m_8061_(EquipmentSlot.LEGS, dyed(Items.f_42462_, colour));
            stand.m_8061_(EquipmentSlot.FEET, dyed(Items.f_42463_, colour));
            stand.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42428_));
        }
    }

    private static ItemStack dyed(Item item, DyeColor colour) {
        return DyeableLeatherItem.m_41118_(new ItemStack(item), List.of(DyeItem.m_41082_(colour)));
    }

    /** Unlocks the marked stands at the stand cells and removes their markers. */
    static void abandon(ServerLevel level, Nest n, Extra e) {
        for (int i = 0; i < ExtraKit.HQ_STANDS.size(); i++) {
            BlockPos p = Hq.cell(e, ExtraKit.HQ_STANDS.get(i));
            if (!NestAccess.loaded(level, p)) continue;
            // Matches any stand with a compound zenrovel_hq tag, whatever nest or spot it
            // names.
            for (ArmorStand s : level.m_6443_(ArmorStand.class, new AABB(p),
                x -> x.getPersistentData().m_128425_("zenrovel_hq", 10))) {
                CompoundTag tag = new CompoundTag();
                s.m_7380_(tag);
                // Setting DisabledSlots to 0 makes every slot usable again.
                tag.m_128405_("DisabledSlots", 0);
                s.m_7378_(tag);
                s.m_20331_(false);
                s.getPersistentData().m_128473_("zenrovel_hq");
            }
        }
    }

    /** World cells of the sword frames. */
    static List<BlockPos> swordCells(Extra e) {
        List<BlockPos> cells = new ArrayList<>(2);
        for (BlockPos p : ExtraKit.hqSwordFrames(Hq.shift(e))) cells.add(Hq.cell(e, p));
        return cells;
    }
}
