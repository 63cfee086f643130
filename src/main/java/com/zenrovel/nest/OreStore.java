package com.zenrovel.nest;

import com.zenrovel.SZConfig;
import com.zenrovel.nest.build.Anchors;
import com.zenrovel.nest.build.NestLayout;
import com.zenrovel.nest.forge.ForgePlanner;
import com.zenrovel.nest.forge.ForgeSettings;
import com.zenrovel.nest.forge.ForgeStock;
import com.zenrovel.nest.forge.Forged;
import com.zenrovel.nest.plan.RoomType;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.IntConsumer;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraftforge.common.Tags;
import net.minecraftforge.items.ItemHandlerHelper;
import net.minecraftforge.items.wrapper.InvWrapper;

/**
 * The nest-owned ore store: marked chests in the mine that receive dug ore, with the bank's
 * ore-paper ledger as overflow.
 */
public final class OreStore {
    private OreStore() {}

    public static final String MARK = "zenrovel_ore";
    /** A placed chest must be down to this many free slots before the next one is placed. */
    public static final int FREE_SLOTS = 3;
    /** Stacks moved from the ore-paper ledger into the chests per tick. */
    public static final int FLUSH_STACKS = 8;
    /** Failed placements of one chest before its slot is skipped for good. */
    public static final int REFUSALS = 20;
    /**
     * Consecutive refusals per chest slot, keyed by nest id shifted left 8 bits OR'd with the
     * piece index. This is in memory only, so a restart or clear() resets the counts.
     */
    private static final Long2IntOpenHashMap FAILS = new Long2IntOpenHashMap();
    /** Store-chest openings since the last clear. */
    public static int alarms;

    /** Saved state of the nest's ore store. */
    public static final class State {
        /** One bit per store-chest slot: which store chests stand. */
        public int placed;
        /** Slots the builder gave up on (occupied or refused too often) — never retried. */
        public int skipped;
        /** Lifetime ore taken out of the mine. */
        public long dug;
        /** Day the per-day dig counter belongs to. */
        public long day = -1;
        /**
         * Ore dug on the day held in day. It is reset to 0 when dug() is called with a different
         * day, and saturates at Integer.MAX_VALUE.
         */
        public int dayDug;
        /** Day of the last forge fetch. */
        public long fetchDay = -1;
        private static final Set<String> KEYS = Set.of(
            "Placed", "Skipped", "Dug", "Day", "DayDug", "FetchDay");
        /**
         * Tags under keys this class does not read are kept and written back by save(), so
         * unrecognised data survives a load/save round trip.
         */
        private CompoundTag unknown = new CompoundTag();

        public void load(CompoundTag tag) {
            placed = tag.m_128451_("Placed");
            skipped = tag.m_128451_("Skipped");
            dug = Math.max(0L, tag.m_128454_("Dug"));
            // A missing Day reads as -1 rather than 0, so day 0 stays distinguishable from never
            // counted.
            day = tag.m_128441_("Day") ? tag.m_128454_("Day") : -1;
            dayDug = Math.max(0, tag.m_128451_("DayDug"));
            fetchDay = tag.m_128441_("FetchDay") ? tag.m_128454_("FetchDay") : -1;
            unknown = NestNbt.unknown(tag, KEYS);
        }

        public CompoundTag save() {
            CompoundTag tag = NestNbt.withUnknown(unknown);
            tag.m_128405_("Placed", placed);
            tag.m_128405_("Skipped", skipped);
            tag.m_128356_("Dug", dug);
            tag.m_128356_("Day", day);
            tag.m_128405_("DayDug", dayDug);
            tag.m_128356_("FetchDay", fetchDay);
            return tag;
        }

        /**
         * False only for a fresh state with no unknown tags, which lets the caller omit the tag
         * entirely.
         */
        public boolean saved() {
            return placed != 0 || skipped != 0 || dug > 0 || day >= 0 || fetchDay >= 0
                || !unknown.m_128456_();
        }
    }

    /** Clears the in-memory placement failures and the alarm count. */
    public static void clear() {
        FAILS.clear();
        alarms = 0;
    }

    public static boolean on() {
        return SZConfig.minesOreStore();
    }

    /**
     * The nest id is written into the block entity's persistent data, and the block entity is
     * marked changed so the marker is saved with the chunk.
     */
    public static void mark(@Nullable BlockEntity chest, int nestId) {
        if (chest != null) {
            chest.getPersistentData().m_128405_(MARK, nestId);
            chest.m_6596_();
        }
    }

    /** Store chests left by a DIFFERENT nest must never be ours to fill. */
    public static boolean isStoreChest(@Nullable BlockEntity chest, int nestId) {
        // The key must exist because a missing int key reads as 0, which would otherwise match
        // nest id 0.
        return chest != null && chest.getPersistentData().m_128441_(MARK)
            && chest.getPersistentData().m_128451_(MARK) == nestId;
    }

    /** The owning nest of a loaded, marked store chest, if that nest is still alive. */
    @Nullable
    public static Nest ownerOf(ServerLevel level, BlockPos pos) {
        BlockEntity be = NestAccess.loaded(level, pos)
            ? NestAccess.blockEntity(level, pos) : null;
        if (be == null || !be.getPersistentData().m_128441_(MARK)) return null;
        Nest n = NestManager.byId(level, be.getPersistentData().m_128451_(MARK));
        // A marker whose nest is dead or dissolved counts as unowned.
        return n != null && n.isAlive() && !n.dissolved ? n : null;
    }

    /** A single chest facing the given horizontal direction (north otherwise). */
    public static BlockState chestState(Direction facing) {
        // Vertical directions fall back to NORTH because the chest facing property only takes
        // horizontal values.
        return Blocks.f_50087_.m_49966_()
            .m_61124_(ChestBlock.f_51478_, facing.m_122434_().m_122479_() ? facing : Direction.NORTH)
            .m_61124_(ChestBlock.f_51479_, ChestType.SINGLE);
    }

    @Nullable
    private static Container chest(ServerLevel level, Nest n, Anchors.Furniture f) {
        // A chest counts only if its piece bit is set, its surroundings are loaded, it is still a
        // chest block, and it carries this nest's marker.
        if ((n.oreStore.placed & (1 << f.piece())) == 0) return null;
        if (!NestAccess.loadedAround(level, f.pos())) return null;
        BlockState state = NestAccess.state(level, f.pos());
        BlockEntity be = NestAccess.blockEntity(level, f.pos());
        return state != null && state.m_60734_() instanceof ChestBlock
            && be instanceof Container c && isStoreChest(be, n.id) ? c : null;
    }

    /** The nest's placed, loaded and marked store chests in layout order. */
    private static List<Container> chests(ServerLevel level, Nest n,
                                          @Nullable NestLayout layout) {
        List<Container> list = new ArrayList<>(2);
        if (layout == null || n.oreStore.placed == 0) return list;
        for (Anchors.Furniture f : layout.anchors().oreStore) {
            Container c = chest(level, n, f);
            if (c != null) list.add(c);
        }
        return list;
    }

    /** Whether the cell key is the position of a placed store chest. */
    public static boolean isStoreCell(Nest n, NestLayout layout, long key) {
        if (n.oreStore.placed == 0) return false;
        for (Anchors.Furniture f : layout.anchors().oreStore)
            if ((n.oreStore.placed & (1 << f.piece())) != 0
                && f.pos().m_121878_() == key) return true;
        return false;
    }

    /** The cell in front of the first store chest. */
    @Nullable
    public static BlockPos spot(Nest n) {
        Anchors.Furniture f = first(n);
        return f != null ? f.pos().m_121945_(f.facing()) : null;
    }

    /** The first store-chest anchor, once its cell is built. */
    @Nullable
    public static Anchors.Furniture first(Nest n) {
        if (!on()) return null;
        NestLayout layout = NestManager.layoutIfReady(n);
        if (layout == null || layout.anchors().oreStore.isEmpty()) return null;
        Anchors.Furniture f = layout.anchors().oreStore.get(0);
        return NestPopulation.built(n, layout.anchors(), f.pos()) ? f : null;
    }

    /** The sweep reports its digs: lifetime total and the per-day counter. */
    public static void dug(Nest n, long day, int count) {
        OreStore.State s = n.oreStore;
        if (s.day != day) {
            s.day = day;
            s.dayDug = 0;
        }
        // The sum is taken in long and clamped, so a large count cannot wrap dayDug negative. The
        // lifetime dug total is a long and is not clamped.
        s.dayDug = (int) Math.min(Integer.MAX_VALUE, (long) s.dayDug + count);
        s.dug += count;
    }

    /**
     * Stack-merge into the store chests; the remainder goes on the banked ore-paper ledger, or to the
     * treasury when it carries a tag or the ledger has no room for a new id.
     */
    public static void put(ServerLevel level, Nest n, ItemStack stack) {
        if (stack.m_41619_()) return;
        // A copy is inserted so the caller's stack is left unchanged.
        ItemStack rest = intoChests(chests(level, n, NestManager.layoutIfReady(n)), stack.m_41777_());
        if (rest.m_41619_()) return;
        NestBank bank = NestManager.bank(level, n);
        String id = BuiltInRegistries.f_257033_.m_7981_(rest.m_41720_()).toString();
        // Stacks with a tag cannot be recorded on the id-only ledger. The ledger is also capped at
        // 64 distinct ids, though ids already present can still grow.
        if (rest.m_41782_() || (!bank.orePaper.containsKey(id) && bank.orePaper.size() >= NestBank.MAX_ORE_PAPER)) {
            rest = Treasury.deposit(level, n, rest, level.m_46467_());
            // A tagged remainder the treasury would not take is dropped here rather than put on
            // the ledger.
            if (rest.m_41619_() || rest.m_41782_()) return;
        }
        // Counts per id saturate at Integer.MAX_VALUE. For example, MAX-10 plus 64 stays at MAX.
        bank.orePaper.mergeInt(id, rest.m_41613_(),
            (old, add) -> (int) Math.min(Integer.MAX_VALUE, (long) old + add));
        bank.m_77762_();
    }

    /** Merge into the first space in chest order; returns the still-unstored remainder. */
    private static ItemStack intoChests(List<Container> chests, ItemStack stack) {
        for (Container c : chests) {
            stack = ItemHandlerHelper.insertItemStacked(new InvWrapper(c), stack, false);
            if (stack.m_41619_()) return stack;
        }
        return stack;
    }

    @Nullable
    private static Item item(String id) {
        ResourceLocation key = ResourceLocation.m_135820_(id);
        Item item = key != null ? BuiltInRegistries.f_257033_.m_7745_(key) : null;
        // Unknown or unparsable ids resolve to null instead of air, so callers skip them.
        return item != null && item != Items.f_41852_ ? item : null;
    }

    /**
     * The total is summed in long because many ids near Integer.MAX_VALUE would overflow an int.
     */
    public static long onPaper(NestBank bank) {
        long all = 0;
        for (int count : bank.orePaper.values()) all += count;
        return all;
    }

    /** Drops placed bits whose chest is gone, then moves ore-paper into the chests. */
    public static void tick(ServerLevel level, Nest n, NestLayout layout) {
        State s = n.oreStore;
        if (s.placed != 0) {
            for (Anchors.Furniture f : layout.anchors().oreStore) {
                int bit = 1 << f.piece();
                // The bit is only cleared when the area is loaded. An unloaded chest keeps its bit
                // so that merely being unloaded does not count as removal.
                if ((s.placed & bit) != 0 && NestAccess.loadedAround(level, f.pos())
                    && !isStoreChest(NestAccess.blockEntity(level, f.pos()), n.id)) {
                    s.placed &= ~bit;
                    NestManager.data(level).m_77762_();
                }
            }
        }
        NestBank bank = NestManager.bank(level, n);
        if (on() && !bank.orePaper.isEmpty()) flushPaper(chests(level, n, layout), bank, FLUSH_STACKS);
    }

    /** Moves at most max stacks from the ore-paper ledger into the chests; returns the stacks moved. */
    static int flushPaper(List<Container> chests, NestBank bank, int max) {
        if (chests.isEmpty() || bank.orePaper.isEmpty()) return 0;
        int moved = 0;
        // Iteration runs over a copy of the keys because entries are removed or replaced inside
        // the loop.
        for (String id : new ArrayList<>(bank.orePaper.keySet())) {
            Item item = item(id);
            if (item == null) continue;
            int have = bank.orePaper.getInt(id);
            while (have > 0 && moved < max) {
                ItemStack stack = new ItemStack(item, Math.min(have, item.m_41459_()));
                int in = stack.m_41613_() - intoChests(chests, stack.m_41777_()).m_41613_();
                // If the chests took nothing, they are full for this item, so the loop moves on to
                // the next id instead of spinning.
                if (in <= 0) break;
                have -= in;
                moved++;
            }
            if (have > 0) bank.orePaper.put(id, have); else bank.orePaper.removeInt(id);
            if (moved >= max) break;
        }
        if (moved > 0) bank.m_77762_();
        return moved;
    }

    /**
     * Places the next store chest once every placed one is nearly full.
     *
     * @return 1 when a chest was placed, else 0.
     */
    public static int flush(ServerLevel level, Nest n, NestLayout layout, List<ServerPlayer> watchers, Mob actor) {
        List<Anchors.Furniture> cells = layout.anchors().oreStore;
        State s = n.oreStore;
        // Nothing is placed without griefing permission, or once the configured number of chests
        // already stands.
        if (!on() || cells.isEmpty() || !NestManager.griefing(level, n)
            || Integer.bitCount(s.placed) >= SZConfig.minesOreStoreChests()) return 0;
        // With nothing dug and an empty ledger, a chest is placed only if rooms are forced and the
        // mine entry is done.
        if (s.dug <= 0 && NestManager.bank(level, n).orePaper.isEmpty()
            && !(SZConfig.roomsAlways() && mineDone(n, layout))) return 0;
        boolean sight = SZConfig.roomsInSight();
        for (Anchors.Furniture f : cells) {
            if ((s.placed & (1 << f.piece())) != 0) {
                Container c = chest(level, n, f);
                // An unloaded or missing placed chest also blocks placement, because chest()
                // returns null for it.
                if (c == null || free(c) > FREE_SLOTS) return 0; // every placed chest must be nearly full first
            }
        }
        for (Anchors.Furniture f : cells) {
            int bit = 1 << f.piece();
            if (((s.placed | s.skipped) & bit) != 0 || !NestPopulation.built(n, layout.anchors(), f.pos())) continue;
            if (!NestAccess.loadedAround(level, f.pos())
                || (!sight && NestMaterializer.watched(watchers, new BoundingBox(f.pos())))) continue;
            BlockState at = NestAccess.state(level, f.pos());
            if (at == null) continue;
            BlockEntity be = NestAccess.blockEntity(level, f.pos());
            if (isStoreChest(be, n.id)) {
                // Already a marked chest: claim it by its marker.
                s.placed |= bit;
                NestManager.data(level).m_77762_();
                // Claiming the chest counts as no placement, and at most one slot is handled per
                // call.
                return 0;
            }
            if (!OpSafety.airLike(at) || be != null) {
                // Occupied or foreign: a decision, made once — never a retried placement.
                s.skipped |= bit;
                NestManager.data(level).m_77762_();
                continue;
            }
            BlockState chest = chestState(f.facing());
            // Placement is skipped if an entity blocks the chest's collision box. This is not a
            // refusal and does not count toward REFUSALS.
            if (!level.m_45752_(chest, f.pos(), CollisionContext.m_82749_()))
                continue;
            // The placer stands on the cell it places.
            actor.m_6027_(f.pos().m_123341_() + 0.5, f.pos().m_123342_(), f.pos().m_123343_() + 0.5);
            long key = ((long) n.id << 8) | f.piece();
            if (!OpSafety.placeWithEvent(level, f.pos(), chest, actor)) {
                // addTo returns the previous count, so +1 gives the new one. The slot is skipped
                // on the 20th refusal.
                if (FAILS.addTo(key, 1) + 1 >= REFUSALS) {
                    // Too many refusals: record the skip so it never retries.
                    FAILS.remove(key);
                    s.skipped |= bit;
                    NestManager.data(level).m_77762_();
                }
                return 0;
            }
            FAILS.remove(key);
            // The marker must be written right after placement, or the next tick() would clear the
            // placed bit.
            mark(NestAccess.blockEntity(level, f.pos()), n.id);
            s.placed |= bit;
            NestManager.data(level).m_77762_();
            level.m_5594_(null, f.pos(),
                chest.getSoundType(level, f.pos(), actor).m_56777_(),
                SoundSource.BLOCKS, 1.0F, 0.8F);
            level.m_142346_(actor, GameEvent.f_157797_, f.pos());
            return 1;
        }
        return 0;
    }

    private static boolean mineDone(Nest n, NestLayout layout) {
        int u = layout.roomUnit(RoomType.MINE_ENTRY);
        // Unit state 2 is what this check takes as the mine entry being finished. A negative or
        // out-of-range unit counts as not done.
        return u >= 0 && u < n.unitState.length && n.unitState[u] == 2;
    }

    private static int free(Container c) {
        int free = 0;
        for (int i = 0; i < c.m_6643_(); i++) if (c.m_8020_(i).m_41619_()) free++;
        return free;
    }

    /**
     * Once per day, half of the stored iron ingots, raw iron and coal (and diamonds when due) is
     * taken out of the store into the forge stock, up to the stock's room. Forged items are never taken.
     *
     * @return items moved, or -1 when the store is off, already fetched today, or holds nothing to
     *         check (the day is then not claimed).
     */
    public static int fetch(ServerLevel level, Nest n, @Nullable NestLayout layout, long day,
                            ForgeSettings s) {
        State st = n.oreStore;
        // Returning early keeps fetches to one per day. The day is only claimed once there is
        // something to inspect.
        if (!on() || st.fetchDay == day) return -1;
        NestBank bank = NestManager.bank(level, n);
        List<Container> chests = chests(level, n, layout);
        if (chests.isEmpty() && bank.orePaper.isEmpty()) return -1;
        st.fetchDay = day;
        ForgeStock f = bank.forge;
        boolean metal = ForgePlanner.metal(s);
        int taken = 0;
        // Each stock is topped up toward 64, or 8 for diamonds. When metal is off, its room is 0,
        // so iron is not taken.
        taken += half(bank, chests, x -> x.m_204117_(Tags.Items.INGOTS_IRON), metal ? ForgeStock.IRON_CAP - f.iron : 0,
            added -> f.iron += added);
        taken += half(bank, chests, x -> x.m_204117_(Tags.Items.RAW_MATERIALS_IRON), metal ? ForgeStock.RAW_CAP - f.raw : 0,
            added -> f.raw += added);
        taken += half(bank, chests, x -> x.m_204117_(ItemTags.f_13160_), ForgeStock.COAL_CAP - f.coal,
            added -> f.coal += added);
        // Diamonds only when their interval has passed and the held pieces are below the cap.
        boolean diamondWeek = ForgePlanner.diamonds(s)
            && (n.forge.diamondDay < 0 || day - n.forge.diamondDay >= s.diamondEveryDays())
            && n.forge.diamondsHeld < s.maxDiamondPieces();
        if (diamondWeek) {
            taken += half(bank, chests, x -> x.m_204117_(Tags.Items.GEMS_DIAMOND), ForgeStock.DIAMOND_CAP - f.diamond,
                added -> f.diamond += added);
        }
        if (taken > 0) {
            f.setDirty();
            bank.m_77762_();
        }
        NestManager.data(level).m_77762_();
        return taken;
    }

    /**
     * Takes half of the matching stock — the ore-paper entries plus the chests' unforged items — up to
     * the room, ledger first, and hands the amount taken to add.
     */
    private static int half(NestBank bank, List<Container> chests, Predicate<ItemStack> match,
                            int room, IntConsumer add) {
        if (room <= 0) return 0;
        List<String> ids = new ArrayList<>(2);
        long have = 0;
        for (String key : bank.orePaper.keySet()) {
            Item item = item(key);
            if (item == null || !match.test(new ItemStack(item))) continue;
            ids.add(key);
            have += bank.orePaper.getInt(key);
        }
        for (Container c : chests)
            for (int i = 0; i < c.m_6643_(); i++) {
                ItemStack stack = c.m_8020_(i);
                if (!stack.m_41619_() && match.test(stack) && !Forged.isForged(stack)) have += stack.m_41613_();
            }
        // Half of the combined stock, rounded down, is taken, capped by room. For example, 37 held
        // with room 10 gives k = 10, and 5 held gives k = 2.
        int k = (int) Math.min(room, have / 2);
        int left = k;
        for (String id : ids) { // paper first
            int there = bank.orePaper.getInt(id);
            int m = Math.min(left, there);
            // Ledger entries are drained fully before the chests are touched. An entry taken to
            // zero is removed rather than kept at 0.
            if (m >= there) bank.orePaper.removeInt(id); else bank.orePaper.put(id, there - m);
            left -= m;
            if (left <= 0) break;
        }
        for (Container c : chests) {
            for (int i = 0; i < c.m_6643_() && left > 0; i++) {
                ItemStack stack = c.m_8020_(i);
                if (stack.m_41619_() || !match.test(stack) || Forged.isForged(stack)) continue;
                int m = Math.min(left, stack.m_41613_());
                // Forged stacks are skipped here too, so they count neither toward the half nor
                // toward what is removed.
                c.m_7407_(i, m);
                c.m_6596_();
                left -= m;
            }
        }
        int got = k - left;
        if (got > 0) add.accept(got);
        return got;
    }

    /** An opened store chest raises a call alarm at the chest. */
    public static void opened(ServerLevel level, Nest n, BlockPos pos, @Nullable Player by) {
        alarms++;
        NestPopulation.alarm(level, n, NestPopulation.Alarm.CALL, Vec3.m_82512_(pos), by);
    }

    @Nullable
    public static Component info(ServerLevel level, Nest n) {
        if (!on()) return null;
        NestBank bank = NestManager.bank(level, n);
        return Component.m_237110_("message.zenrovel.nest.info.orestore",
            new Object[]{Integer.bitCount(n.oreStore.placed), SZConfig.minesOreStoreChests(),
            onPaper(bank), n.oreStore.dug});
    }
}
