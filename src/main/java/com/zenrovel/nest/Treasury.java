package com.zenrovel.nest;

import com.zenrovel.entity.Loot;
import com.zenrovel.event.ModDays;
import com.zenrovel.nest.ai.CarryOreGoal;
import com.zenrovel.nest.build.Anchors;
import com.zenrovel.nest.build.NestLayout;
import com.zenrovel.nest.farm.Slaughterhouse;
import com.zenrovel.nest.forge.NestForge;
import com.zenrovel.nest.forge.NestLarder;
import com.zenrovel.nest.plan.RoomType;
import com.zenrovel.nest.raid.Wagon;
import com.zenrovel.nest.secret.Chronicle;
import com.zenrovel.nest.village.Zoo;
import com.zenrovel.registry.ModTags;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.BellBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BellAttachType;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraftforge.common.Tags;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemHandlerHelper;
import net.minecraftforge.items.wrapper.InvWrapper;

/**
 * Where a nest keeps what it owns: its marked chests (the stash, plus the treasury once
 * that room is built) and the inbox in the nest's bank data. Also places trophies,
 * credits mined ore and hands out short chest locks.
 */
public final class Treasury {
    /** Stacks moved per pass when an abandoned nest is emptied. */
    public static final int FLUSH_STACKS = 8;
    /** Ore credited per in-game day. */
    public static final int ORE_PER_DAY = 16;
    /** The most ore a nest can have outstanding. */
    public static final int ORE_CARRY = 64;
    /** A player must be this close for an abandoned nest's items to be dropped. */
    public static final double DROP_WATCH = 16.0;
    /** Lifetime of a chest lock, ticks. */
    public static final int LOCK_TICKS = 20 * 10;
    /** Summary interval, ticks. */
    public static final int SUMMARY_EVERY = 600;
    /** Failed placements before a trophy is banked as an item instead. */
    public static final int TROPHY_TRIES = 20;

    /** Marks a chest as belonging to a nest, so strangers' chests are never touched. */
    public static final String CHEST_MARK = "zenrovel_nest";

    // chest locks: nest id -> (holder, until)
    private record Lease(UUID holder, long until) {}
    private static final Map<Integer, Lease> LOCKS = new HashMap<>();
    // failed placements per trophy, by identity
    private static final Map<NestBank.Trophy, Integer> TROPHY_FAILS = new IdentityHashMap<>();

    public static void markChest(@Nullable BlockEntity be, int nestId) {
        if (be != null) {
            be.getPersistentData().m_128405_(CHEST_MARK, nestId);
            be.m_6596_();
        }
    }

    public static boolean isNestChest(@Nullable BlockEntity be, int nestId) {
        return be != null && be.getPersistentData().m_128451_(CHEST_MARK) == nestId;
    }

    private Treasury() {}

    /** Whether the treasury room has been built. */
    public static boolean treasuryBuilt(Nest nest, NestLayout layout) {
        int u = layout.roomUnit(RoomType.TREASURY);
        return u >= 0 && u < nest.unitState.length && nest.unitState[u] == 2;
    }

    /** Where loot goes now: the treasury's chests plus the stash once it's built, the stash until then. */
    public static List<BlockPos> depositChests(Nest nest, NestLayout layout) {
        Anchors a = layout.anchors();
        // Returns the anchors' own list, not a copy, so callers must not modify the result.
        if (a.treasuryChests.isEmpty() || !treasuryBuilt(nest, layout)) return a.stashChests;
        List<BlockPos> all = new ArrayList<>(a.treasuryChests);
        all.addAll(a.stashChests);
        return all;
    }

    /** Every chest that holds this nest's stuff - for counts and lookups. */
    public static List<BlockPos> allChests(Nest nest, NestLayout layout) {
        return depositChests(nest, layout);
    }

    // ---- containers -------------------------------------------------------------

    /**
     * The nest chest there, or null. Only loaded, marked chests count, so every chest call
     * goes through here and a stranger's chest is never touched.
     */
    @Nullable
    private static Container chest(ServerLevel level, Nest nest, BlockPos pos) {
        if (!NestAccess.loadedAround(level, pos)) return null;
        BlockState st = NestAccess.state(level, pos);
        BlockEntity be = NestAccess.blockEntity(level, pos);
        if (!(st != null && st.m_60734_() instanceof ChestBlock)
                || !(be instanceof Container c) || !isNestChest(be, nest.id)) return null;
        return c;
    }

    /**
     * The chest as an inventory, halves merged - but only when they are BOTH ours.
     *
     * <p>A double chest whose other half is a stranger's degrades to its own half, so the
     * horde never reads or fills the stranger's slots.</p>
     */
    @Nullable
    private static IItemHandler inventory(ServerLevel level, Nest nest, BlockPos pos) {
        Container c = chest(level, nest, pos);
        if (c == null) return null;
        BlockState st = NestAccess.state(level, pos);
        if (st == null || st.m_61143_(ChestBlock.f_51479_) == ChestType.SINGLE) {
            return Loot.inventory(NestAccess.blockEntity(level, pos));
        }
        BlockPos other = pos.m_121945_(ChestBlock.m_51584_(st));
        // The other half is not ours, so only this half's own container is wrapped and the
        // stranger's slots stay out of reach.
        if (!isNestChest(NestAccess.blockEntity(level, other), nest.id)) {
            return new InvWrapper(c);
        }
        return Loot.inventory(NestAccess.blockEntity(level, pos));
    }

    /** Any nest chest loaded? */
    public static boolean anyChestLoaded(ServerLevel level, Nest nest, NestLayout layout) {
        for (BlockPos p : depositChests(nest, layout)) if (chest(level, nest, p) != null) return true;
        return false;
    }

    /** The first loaded nest chest, or null. */
    @Nullable
    public static BlockPos firstChest(ServerLevel level, Nest nest, NestLayout layout) {
        for (BlockPos p : depositChests(nest, layout)) if (chest(level, nest, p) != null) return p;
        return null;
    }

    /** The square in front of a chest, or the chest itself when it has no facing. */
    public static BlockPos front(ServerLevel level, BlockPos chest) {
        BlockState st = NestAccess.state(level, chest);
        if (st != null && st.m_61138_(ChestBlock.f_51478_)) {
            return chest.m_121945_(st.m_61143_(ChestBlock.f_51478_));
        }
        return chest;
    }

    // ---- loot sink --------------------------------------------------------------

    /** Where a looted stack lands: the forge, then the larder, then the chests or the inbox. */
    public static ItemStack deposit(ServerLevel level, Nest nest, ItemStack stack, long availableAt) {
        return deposit(level, nest, stack, availableAt, NestManager.layoutIfReady(nest));
    }

    /** {@link #deposit} using the cached layout. */
    public static ItemStack depositCached(ServerLevel level, Nest nest, ItemStack stack, long availableAt) {
        return deposit(level, nest, stack, availableAt, NestManager.layoutCached(nest));
    }

    /**
     * The deposit funnel. The forge and then the larder take their share first; the rest
     * goes into the chests when it is already available and the layout is ready, and
     * whatever is left into the inbox.
     */
    private static ItemStack deposit(ServerLevel level, Nest nest, ItemStack stack, long availableAt,
                                     @Nullable NestLayout layout) {
        if (stack.m_41619_()) return ItemStack.f_41583_;
        // The copy means the caller's stack is never changed; every later step works on this copy
        // and returns the remainder.
        stack = NestForge.intake(nest, NestManager.bank(level, nest), stack.m_41777_());
        stack = NestLarder.intake(nest, NestManager.bank(level, nest), stack);
        if (stack.m_41619_()) return ItemStack.f_41583_;
        // A future availability time skips the chests entirely; the stack waits in the inbox with
        // its time and is moved later by flushInbox once the game time passes it.
        if (availableAt <= level.m_46467_() && layout != null) {
            stack = intoChests(level, nest, layout, stack);
        }
        return stack.m_41619_() ? ItemStack.f_41583_ : intoInbox(level, nest, stack, availableAt);
    }

    /** Merge into the deposit chests. Returns the remainder. */
    private static ItemStack intoChests(ServerLevel level, Nest nest, NestLayout layout, ItemStack stack) {
        ItemStack rem = stack;
        for (BlockPos p : depositChests(nest, layout)) {
            IItemHandler h = inventory(level, nest, p);
            if (h == null) continue;
            rem = ItemHandlerHelper.insertItemStacked(h, rem, false);
            if (rem.m_41619_()) break;
        }
        return rem;
    }

    /**
     * Merge into the inbox (at most 64 entries), keeping each entry's availability time.
     * Returns what didn't fit.
     */
    public static ItemStack intoInbox(ServerLevel level, Nest nest, ItemStack stack, long availableAt) {
        NestBank b = NestManager.bank(level, nest);
        ItemStack rem = stack.m_41777_();
        for (int i = 0; i < b.inbox.size() && !rem.m_41619_(); i++) {
            NestBank.InboxEntry e = b.inbox.get(i);
            ItemStack s = e.item();
            if (ItemStack.m_150942_(s, rem) && s.m_41613_() < s.m_41741_()) {
                int mv = Math.min(rem.m_41613_(), s.m_41741_() - s.m_41613_());
                // A merged entry takes the later of the two availability times, so items never
                // become available earlier than the newest part was promised.
                b.inbox.set(i, new NestBank.InboxEntry(s.m_255036_(s.m_41613_() + mv),
                    Math.max(e.availableAt(), availableAt)));
                rem.m_41774_(mv);
            }
        }
        // New entries are capped at the item's max stack size each, and the inbox at 64 entries;
        // what's left over is returned to the caller.
        while (!rem.m_41619_() && b.inbox.size() < NestBank.MAX_INBOX) {
            int mv = Math.min(rem.m_41613_(), rem.m_41741_());
            b.inbox.add(new NestBank.InboxEntry(rem.m_255036_(mv), availableAt));
            rem.m_41774_(mv);
        }
        b.m_77762_();
        return rem;
    }

    /** Does this whole stack fit in the inbox right now - in the 64 slots, or in the room left on same-item stacks? */
    public static boolean inboxFits(NestBank b, ItemStack stack) {
        // Free entries are counted as full stacks of this item, e.g. 60 entries used and a max of
        // 16 gives 4 * 16 = 64 items of room before partial stacks add theirs.
        int space = (NestBank.MAX_INBOX - b.inbox.size()) * stack.m_41741_();
        for (NestBank.InboxEntry e : b.inbox) {
            if (ItemStack.m_150942_(e.item(), stack)) {
                space += Math.max(0, e.item().m_41741_() - e.item().m_41613_());
            }
        }
        return space >= stack.m_41613_();
    }

    /** Takes one of the most valuable acceptable items from the chests. */
    public static ItemStack take(ServerLevel level, Nest nest, Predicate<ItemStack> acceptable) {
        NestLayout layout = NestManager.layoutIfReady(nest);
        if (layout == null) return ItemStack.f_41583_;
        Container best = null;
        int bestSlot = -1, bestValue = -1;
        for (BlockPos p : allChests(nest, layout)) {
            Container c = chest(level, nest, p);
            if (c == null) continue;
            for (int i = 0; i < c.m_6643_(); i++) {
                ItemStack s = c.m_8020_(i);
                if (s.m_41619_() || !acceptable.test(s)) continue;
                int v = Loot.value(s);
                if (v > bestValue) {
                    bestValue = v; best = c; bestSlot = i;
                }
            }
        }
        if (best == null) return ItemStack.f_41583_;
        ItemStack taken = best.m_7407_(bestSlot, 1);
        best.m_6596_();
        return taken;
    }

    /** Pull up to {@code max} items matching {@code acceptable}. Returns the count pulled. */
    public static int takeUpTo(ServerLevel level, Nest nest, NestLayout layout,
                               Predicate<ItemStack> acceptable, int max) {
        int got = 0;
        for (BlockPos p : allChests(nest, layout)) {
            if (got >= max) break;
            Container c = chest(level, nest, p);
            if (c == null) continue;
            for (int i = 0; i < c.m_6643_() && got < max; i++) {
                ItemStack s = c.m_8020_(i);
                if (s.m_41619_() || !acceptable.test(s)) continue;
                int mv = Math.min(max - got, s.m_41613_());
                c.m_7407_(i, mv);
                got += mv;
                c.m_6596_();
            }
        }
        return got;
    }

    /** Total count matching {@code acceptable} across the chests. */
    public static int count(ServerLevel level, Nest nest, NestLayout layout, Predicate<ItemStack> acceptable) {
        int n = 0;
        for (BlockPos p : allChests(nest, layout)) {
            Container c = chest(level, nest, p);
            if (c == null) continue;
            for (int i = 0; i < c.m_6643_(); i++) {
                ItemStack s = c.m_8020_(i);
                if (!s.m_41619_() && acceptable.test(s)) n += s.m_41613_();
            }
        }
        return n;
    }

    /** A chest holding something acceptable, preferring the most valuable stack. */
    @Nullable
    public static BlockPos find(ServerLevel level, Nest nest, NestLayout layout, Predicate<ItemStack> acceptable) {
        BlockPos best = null;
        int bestValue = -1;
        for (BlockPos p : allChests(nest, layout)) {
            Container c = chest(level, nest, p);
            if (c == null) continue;
            for (int i = 0; i < c.m_6643_(); i++) {
                ItemStack s = c.m_8020_(i);
                if (!s.m_41619_() && acceptable.test(s) && Loot.value(s) > bestValue) {
                    best = p;
                    bestValue = Loot.value(s);
                }
            }
        }
        return best;
    }

    // ---- flushing ---------------------------------------------------------------

    /** Moves up to {@code max} available inbox entries into the chests. Returns how many moved. */
    static int flushInbox(ServerLevel level, Nest nest, NestLayout layout, int max) {
        NestBank b = NestManager.bank(level, nest);
        if (b.inbox.isEmpty() || !anyChestLoaded(level, nest, layout)) return 0;
        long now = level.m_46467_();
        int done = 0;
        // The index only advances past entries that stay; a removed entry shifts the next one into
        // slot i, so i is left as is.
        for (int i = 0; i < b.inbox.size() && done < max; ) {
            NestBank.InboxEntry e = b.inbox.get(i);
            if (e.availableAt() > now) { i++; continue; }
            ItemStack rem = intoChests(level, nest, layout, e.item().m_41777_());
            // A pass that moved nothing means the chests are full, so the flush stops rather than
            // trying later entries that would fail the same way.
            if (rem.m_41613_() == e.item().m_41613_()) break; // chests full
            done++;
            if (rem.m_41619_()) b.inbox.remove(i);
            else { b.inbox.set(i, new NestBank.InboxEntry(rem, e.availableAt())); i++; }
        }
        if (done > 0) b.m_77762_();
        return done;
    }

    /**
     * Places the first available trophy that has a free, unwatched display slot. Trophies
     * without a slot go to storage as items, unless the workshop is still coming. Returns
     * the block changes made.
     */
    static int flushTrophies(ServerLevel level, Nest nest, NestLayout layout, List<ServerPlayer> watchers, Mob mover) {
        NestBank b = NestManager.bank(level, nest);
        long now = level.m_46467_();
        for (int i = 0; i < b.trophies.size(); i++) {
            NestBank.Trophy t = b.trophies.get(i);
            if (t.availableAt() > now) continue;
            // air states and trophies that failed too often are banked as items
            boolean noSlot = t.state().m_60795_()
                || TROPHY_FAILS.getOrDefault(t, 0) >= TROPHY_TRIES;
            Anchors.TrophySlot slot = noSlot ? null : freeSlot(level, nest, layout, t.state());
            if (slot != null) {
                BoundingBox bb = new BoundingBox(slot.pos());
                // Placement waits while the slot is unloaded or a player can see it; the trophy
                // stays boxed and is tried again next pass.
                if (NestAccess.loadedAround(level, slot.pos()) && !NestMaterializer.watched(watchers, bb)) {
                    long changesBefore = NestAccess.changes;
                    // The mover is teleported to the slot first so the placement event and sounds
                    // come from that spot.
                    mover.m_6027_(slot.pos().m_123341_() + 0.5, slot.pos().m_123342_(), slot.pos().m_123343_() + 0.5);
                    if (placeTrophy(level, slot, t.state(), mover)) {
                        NestForge.stationPlaced(nest, t.state());
                        b.trophies.remove(i);
                        TROPHY_FAILS.remove(t);
                        b.m_77762_();
                        // Returns the block changes counted by NestAccess during the placement, at
                        // most one trophy per call.
                        return (int) (NestAccess.changes - changesBefore);
                    }
                    // Failures are keyed by trophy identity, so a new Trophy record built for a
                    // remainder starts counting from zero.
                    TROPHY_FAILS.merge(t, 1, Integer::sum);
                }
                continue;
            }
            // no free slot: keep it boxed while the workshop is still coming, else store it as an item
            if (!noSlot && workshopComing(nest, layout)) continue;
            ItemStack before = t.item();
            ItemStack rem = deposit(level, nest, before, now);
            // Only a deposit that took at least one item changes the trophy; one that took nothing
            // leaves it and tries the next trophy.
            if (rem.m_41613_() < before.m_41613_()) {
                b.trophies.remove(i);
                TROPHY_FAILS.remove(t); // filed as an item - forget the failures
                // The remainder is put back at the same index so the trophy keeps its place in the
                // queue.
                if (!rem.m_41619_()) b.trophies.add(i, new NestBank.Trophy(t.state(), rem, t.availableAt()));
                b.m_77762_();
                return 0;
            }
        }
        return 0;
    }

    /** Is the workshop planned, with display slots, but not yet built? */
    private static boolean workshopComing(Nest nest, NestLayout layout) {
        int u = layout.roomUnit(RoomType.WORKSHOP);
        return u >= 0 && !layout.anchors().trophySlots.isEmpty()
            && (u >= nest.unitState.length || (nest.unitState[u] != 2 && nest.unitState[u] != 3));
    }

    /** First free display slot this trophy fits: a zoo bed slot, the slaughterhouse niche, or the workshop rack. */
    @Nullable
    public static Anchors.TrophySlot freeSlot(ServerLevel level, Nest nest, NestLayout layout, BlockState st) {
        if (st.m_60734_() instanceof BedBlock) {
            Anchors.TrophySlot z = Zoo.freeBedSlot(level, nest, placedBed(st));
            if (z != null) return z;
        }
        int u = layout.roomUnit(RoomType.WORKSHOP);
        // Rack and niche slots are only offered once the workshop unit is in state 2, the same
        // built state used for the treasury.
        if (u < 0 || u >= nest.unitState.length || nest.unitState[u] != 2) return null;
        // the slaughterhouse niche outranks the rack for this block
        if (st.m_60713_(Blocks.f_50619_)) {
            Anchors.TrophySlot hall = Slaughterhouse.niche(nest);
            if (hall != null && free(level, hall.pos(), placed(hall, st))) return hall;
        }
        boolean bed = st.m_60734_() instanceof BedBlock;
        for (Anchors.TrophySlot s : layout.anchors().trophySlots) {
            // A bed needs a two-cell slot with a second position for its head; single slots are
            // skipped.
            if (bed && (!s.twoCells() || s.second() == null)) continue; // beds want both ends
            BlockState ps = placed(s, st);
            if (free(level, s.pos(), ps) && (!bed || free(level, s.second(), ps.m_61124_(BedBlock.f_49440_, BedPart.HEAD)))) {
                return s;
            }
        }
        return null;
    }

    // the bed as its foot half
    private static BlockState placedBed(BlockState st) {
        return st.m_61124_(BedBlock.f_49440_, BedPart.FOOT);
    }

    private static boolean free(ServerLevel level, BlockPos p, BlockState placedState) {
        BlockState st = NestAccess.state(level, p);
        // an unloaded slot reads as taken
        return st != null && OpSafety.airLike(st)
            && NestAccess.blockEntity(level, p) == null
            && level.m_45752_(placedState, p, CollisionContext.m_82749_());
    }

    // the state that will actually be placed in the slot, oriented
    private static BlockState placed(Anchors.TrophySlot s, BlockState st) {
        if (st.m_60734_() instanceof BedBlock && s.second() != null) {
            // The bed faces from foot toward head; when the offset is not a unit step, it falls
            // back to the slot facing turned clockwise.
            Direction pr = Direction.m_122378_(s.second().m_123341_() - s.pos().m_123341_(), 0, s.second().m_123343_() - s.pos().m_123343_());
            return st.m_61124_(BedBlock.f_54117_, pr != null ? pr : s.facing().m_122427_())
                .m_61124_(BedBlock.f_49440_, BedPart.FOOT);
        }
        if (st.m_60734_() instanceof BellBlock) {
            // trophy bells stand on the floor
            st = st.m_61124_(BellBlock.f_49680_, BellAttachType.FLOOR);
        }
        if (st.m_61138_(BlockStateProperties.f_61374_)) {
            st = st.m_61124_(BlockStateProperties.f_61374_, s.facing());
        }
        return st;
    }

    /**
     * Place one trophy through the placement event. A bed whose head can't be placed has
     * its foot removed again and the trophy stays boxed.
     */
    public static boolean placeTrophy(ServerLevel level, Anchors.TrophySlot slot, BlockState state, Mob actor) {
        BlockState foot = placed(slot, state);
        if (!OpSafety.placeWithEvent(level, slot.pos(), foot, actor)) return false;
        if (foot.m_60734_() instanceof BedBlock) {
            BlockState head = foot.m_61124_(BedBlock.f_49440_, BedPart.HEAD);
            // The foot is removed again when the head fails, so no half bed is left in the world.
            if (!OpSafety.placeWithEvent(level, slot.second(), head, actor)) {
                NestAccess.setBlock(level, slot.pos(), Blocks.f_50016_.m_49966_(), 3);
                return false;
            }
        }
        level.m_5594_(null, slot.pos(), foot.getSoundType(level, slot.pos(), actor).m_56777_(),
            SoundSource.BLOCKS, 1.0F, 0.8F);
        level.m_142346_(actor, GameEvent.f_157797_, slot.pos());
        return true;
    }

    /**
     * Final salvage of an abandoned nest: what the bank still owes goes into the chests,
     * or is dropped at the stash front (or the gate) while a player is near. Whatever
     * can't go anywhere stays owed.
     */
    public static void flushAbandoned(ServerLevel level, Nest nest) {
        NestBank b = NestManager.bank(level, nest);
        // Everything still owed is first moved into the inbox so the loops below only deal with
        // the inbox and trophies.
        paperIntoInbox(level, nest, b);
        if (b.inbox.isEmpty() && b.trophies.isEmpty()) return;
        NestLayout layout = NestManager.layoutIfReady(nest);
        if (layout == null) return;
        // Drops go to the square in front of the first stash chest, or to the gate inside when
        // there is no stash.
        BlockPos gate = layout.anchors().stashChests.isEmpty() ? layout.anchors().gateInside
            : front(level, layout.anchors().stashChests.get(0));
        // only drop into a ticking chunk with a player nearby
        boolean near = NestAccess.entityTicking(level, gate)
            && NestManager.playerWithin(level, Vec3.m_82512_(gate), DROP_WATCH, true);
        // Each call moves at most FLUSH_STACKS trophies and FLUSH_STACKS inbox entries, so a large
        // bank is emptied over several passes.
        for (int i = 0; i < FLUSH_STACKS && !b.trophies.isEmpty(); i++) {
            NestBank.Trophy t = b.trophies.get(0);
            ItemStack drop = intoChests(level, nest, layout, t.item().m_41777_());
            if (drop.m_41619_() || dropAt(level, gate, drop, near)) {
                b.trophies.remove(0);
            } else {
                if (drop.m_41613_() < t.item().m_41613_()) {
                    b.trophies.set(0, new NestBank.Trophy(t.state(), drop, t.availableAt()));
                    b.m_77762_();
                }
                // A stack that neither fits nor can be dropped stops the whole pass, so nothing
                // later overtakes it.
                return;
            }
            b.m_77762_();
        }
        for (int i = 0; i < FLUSH_STACKS && !b.inbox.isEmpty(); i++) {
            NestBank.InboxEntry e = b.inbox.get(0);
            ItemStack rem = intoChests(level, nest, layout, e.item().m_41777_());
            if (rem.m_41619_() || dropAt(level, gate, rem, near)) {
                b.inbox.remove(0);
            } else {
                if (rem.m_41613_() < e.item().m_41613_()) {
                    b.inbox.set(0, new NestBank.InboxEntry(rem, e.availableAt()));
                    b.m_77762_();
                }
                return;
            }
            b.m_77762_();
        }
    }

    /**
     * Moves what the bank still owes (paper ore, forge and larder stock, raid and wagon
     * loads) into the inbox; stops at the first thing that doesn't fit, which stays owed.
     */
    private static void paperIntoInbox(ServerLevel level, Nest nest, NestBank b) {
        if (!b.orePaper.isEmpty()) {
            // Iterates over a copy of the keys because entries are removed from orePaper inside
            // the loop.
            for (String path : new ArrayList<>(b.orePaper.keySet())) {
                ResourceLocation key = ResourceLocation.m_135820_(path);
                Item ore = key != null ? BuiltInRegistries.f_257033_.m_7745_(key) : Items.f_41852_;
                if (ore == Items.f_41852_) continue; // unknown id, leave it owed
                int left = b.orePaper.getInt(path);
                while (left > 0) {
                    ItemStack chunk = new ItemStack(ore, Math.min(left, ore.m_41459_()));
                    int in = chunk.m_41613_() - intoInbox(level, nest, chunk, level.m_46467_()).m_41613_();
                    left -= in;
                    // A partial insert means the inbox is full; the rest stays owed and the whole
                    // method stops so later sources aren't tried.
                    if (in < chunk.m_41613_()) break; // inbox full - keep the rest owed
                }
                if (left > 0) { b.orePaper.put(path, left); b.m_77762_(); return; }
                b.orePaper.removeInt(path); b.m_77762_();
            }
        }
        if (!b.forge.isEmpty()) {
            for (ItemStack s : b.forge.asStacks()) {
                ItemStack rem = intoInbox(level, nest, s, level.m_46467_());
                // Only the part that got into the inbox is taken out of the forge stock.
                b.forge.remove(s, s.m_41613_() - rem.m_41613_());
                if (!rem.m_41619_()) return;
            }
        }
        if (!b.larder.isEmpty()) {
            for (ItemStack s : b.larder.asStacks()) {
                ItemStack rem = intoInbox(level, nest, s, level.m_46467_());
                b.larder.remove(s, s.m_41613_() - rem.m_41613_());
                if (!rem.m_41619_()) return;
            }
        }
        // a running raid's load belongs to the nest too
        if (b.raid != null) {
            // Loaded entries are removed in place, so i only stays at 0; a remainder stops
            // everything with the rest still owed.
            for (int i = 0; i < b.raid.load.size(); ) {
                ItemStack rem = intoInbox(level, nest, b.raid.load.get(i), level.m_46467_());
                if (rem.m_41619_()) b.raid.load.remove(i);
                else { b.raid.load.set(i, rem); return; }
            }
        }
        // wagon entries keep their arrival time
        if (b.wagon != null) {
            for (int i = 0; i < b.wagon.load.size(); ) {
                Wagon.Entry e = b.wagon.load.get(i);
                ItemStack rem = intoInbox(level, nest, e.stack, e.at);
                if (rem.m_41619_()) b.wagon.load.remove(i);
                else { b.wagon.load.set(i, new Wagon.Entry(rem, e.at)); return; }
            }
        }
    }

    /** Spawn a stack at the drop point, only when someone is near. False = keep it owed. */
    private static boolean dropAt(ServerLevel level, BlockPos gate, ItemStack drop, boolean near) {
        if (!near) return false;
        ItemEntity e = new ItemEntity(level, gate.m_123341_() + 0.5, gate.m_123342_() + 0.3, gate.m_123343_() + 0.5, drop);
        // The default pickup delay is set so the dropped stack can be picked up.
        e.m_32060_();
        return level.m_7967_(e);
    }

    // ---- ore accrual ------------------------------------------------------------

    /**
     * Credit mined ore to the nest. With the ore store on, every drop goes there; otherwise
     * the credit is capped at {@link #ORE_PER_DAY} a day and {@link #ORE_CARRY} outstanding.
     */
    public static void creditOre(ServerLevel level, Nest nest, BlockPos pos, BlockState state) {
        creditOre(level, nest, pos, state, null);
    }

    public static void creditOre(ServerLevel level, Nest nest, BlockPos pos, BlockState state,
                                 @Nullable Entity actor) {
        if (!state.m_204336_(Tags.Blocks.ORES)
            && !state.m_204336_(ModTags.COMMON_ORES)) return;
        long now = ModDays.day(level);
        if (OreStore.on()) {
            // Drops are rolled as if mined with a fixed tool stack and no entity or block entity.
            for (ItemStack drop : Block.m_49874_(
                    state, level, pos, null, null, new ItemStack(Items.f_42385_))) {
                if (drop.m_41619_()) continue;
                OreStore.dug(nest, now, drop.m_41613_());
                Chronicle.dug(nest, now, drop);
                ItemStack rest = CarryOreGoal.take(level, nest, actor, drop.m_41777_());
                OreStore.put(level, nest, rest);
            }
            NestManager.data(level).m_77762_();
            return;
        }
        Nest.Ore o = nest.ore;
        // The carry is first refilled for the days since the last credit and capped, then the day
        // is moved to now.
        o.carry = oreLeft(nest, now); // fold in elapsed days
        o.day = now;
        if (o.carry <= 0) return;
        for (ItemStack drop : Block.m_49874_(
                state, level, pos, null, null, new ItemStack(Items.f_42385_))) {
            // Each drop takes only what the daily carry still allows; once carry reaches 0 later
            // drops are dropped from the credit.
            int take = Math.min(drop.m_41613_(), o.carry);
            if (take <= 0) break;
            o.carry -= take;
            // the carrier may take some first; only the rest is deposited
            ItemStack owed = CarryOreGoal.take(level, nest, actor, drop.m_255036_(take));
            if (!owed.m_41619_()) deposit(level, nest, owed, level.m_46467_());
        }
        NestManager.data(level).m_77762_();
    }

    public static int oreLeft(Nest nest, long now) {
        Nest.Ore o = nest.ore;
        // A nest never credited, or a clock that went back, gets a fresh full day of ORE_PER_DAY.
        if (o.day < 0 || now < o.day) return ORE_PER_DAY;
        // Example: carry 5, three days later gives 5 + 3 * 16 = 53; five days later gives 85,
        // capped to ORE_CARRY 64.
        return (int) Math.min(ORE_CARRY, Math.max(0, o.carry) + (now - o.day) * (long) ORE_PER_DAY);
    }

    // ---- totals -----------------------------------------------------------------

    /** Counts stacks and value in the chests; no-op with no chest loaded. */
    static void summarize(ServerLevel level, Nest nest) {
        NestLayout layout = NestManager.layoutIfReady(nest);
        if (layout == null) return;
        // With no chest loaded the previous totals are kept instead of being overwritten with
        // zeros.
        if (!anyChestLoaded(level, nest, layout)) return;
        int stacks = 0, value = 0;
        for (BlockPos p : allChests(nest, layout)) {
            Container c = chest(level, nest, p);
            if (c == null) continue;
            for (int i = 0; i < c.m_6643_(); i++) {
                ItemStack s = c.m_8020_(i);
                if (s.m_41619_()) continue;
                stacks++;
                value += Loot.value(s);
            }
        }
        nest.treasure.stacks = stacks;
        nest.treasure.value = value;
    }

    // ---- claim locks ------------------------------------------------------------

    public static boolean lock(Nest nest, UUID by, long now) {
        Lease l = LOCKS.get(nest.id);
        if (l != null && now < l.until() && !l.holder().equals(by)) return false;
        LOCKS.put(nest.id, new Lease(by, now + LOCK_TICKS));
        return true;
    }

    /** Is this nest's lock held by someone other than {@code by} right now? Read-only. */
    public static boolean lockedByOther(Nest nest, UUID by, long now) {
        Lease l = LOCKS.get(nest.id);
        return l != null && now < l.until() && !l.holder().equals(by);
    }

    public static boolean holds(Nest nest, UUID player, long now) {
        Lease l = LOCKS.get(nest.id);
        return l != null && now < l.until() && l.holder().equals(player);
    }

    /**
     * Only the holder can release; an expired lease by someone else is left to expire in place.
     */
    public static void unlock(Nest nest, UUID player) {
        Lease l = LOCKS.get(nest.id);
        if (l != null && l.holder().equals(player)) LOCKS.remove(nest.id);
    }

    // ---- lids ---------------------------------------------------------------------

    /** Open/close a chest, both halves of a pair. */
    public static void lid(ServerLevel level, BlockPos chest, boolean open, Mob by) {
        if (!NestAccess.loadedAround(level, chest)) return;
        // The other half of a double chest is opened too so both lids move together.
        setLid(level, chest, open, by.m_217043_());
        BlockState st = NestAccess.state(level, chest);
        if (st != null && st.m_60734_() instanceof ChestBlock
                && st.m_61143_(ChestBlock.f_51479_) != ChestType.SINGLE) {
            setLid(level, chest.m_121945_(ChestBlock.m_51584_(st)), open, by.m_217043_());
        }
        level.m_142346_(by, open ? GameEvent.f_157803_ : GameEvent.f_157802_, chest);
    }

    public static void setLid(Level level, BlockPos pos, boolean open, RandomSource rand) {
        BlockState st = level.m_8055_(pos);
        SoundEvent snd;
        // Blocks with an open property are set directly; others get a block event with value 1 or
        // 0 to open or close the lid.
        if (st.m_61138_(BlockStateProperties.f_61446_)) {
            level.m_7731_(pos, st.m_61124_(BlockStateProperties.f_61446_, open), 3);
            snd = open ? SoundEvents.f_11725_ : SoundEvents.f_11724_;
        } else {
            level.m_7696_(pos, st.m_60734_(), 1, open ? 1 : 0); // block event drives the lid
            snd = open ? SoundEvents.f_11749_ : SoundEvents.f_11747_;
        }
        level.m_5594_(null, pos, snd, SoundSource.BLOCKS, 0.5F, rand.m_188501_() * 0.1F + 0.9F);
    }

    /**
     * Locks and failure counts live in static maps and are only emptied here.
     */
    public static void clear() {
        LOCKS.clear();
        TROPHY_FAILS.clear();
    }
}
