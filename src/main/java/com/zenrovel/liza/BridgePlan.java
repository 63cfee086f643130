package com.zenrovel.liza;

import com.zenrovel.nest.NestAccess;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A bridge across a river crossing, planned as a list of cells. Every cell is checked against {@link LizaRules} before the plan is made; the cells
 * are then placed one at a time.
 */
public final class BridgePlan {
    public static final int CLEAR = 2;

    private final long[] cells;
    private final byte[] kinds; // parallel to cells: the Kind ordinal of each cell
    private final BridgeStyle style;
    private final long mid; // packed BlockPos, the middle of the deck
    private final long stand; // packed BlockPos, where she stands to start building
    private final int w;
    int next;
    int wait;
    int stuck;
    boolean said;

    /** What goes in a cell. */
    public enum Kind {
        DECK, SIDE, RAIL, POST, STEP, LANTERN;

        // The kinds a plan cannot do without; the others are left out where they do not fit.
        public boolean required() {
            return this == DECK || this == SIDE || this == RAIL;
        }

        static Kind of(int ordinal) {
            return ordinal >= 0 && ordinal < Kind.values().length ? Kind.values()[ordinal] : LANTERN;
        }
    }

    private BridgePlan(long[] cells, byte[] kinds, BridgeStyle style, long mid, long stand, int w) {
        this.cells = cells;
        this.kinds = kinds;
        this.style = style;
        this.mid = mid;
        this.stand = stand;
        this.w = w;
    }

    /** Squared distance from the middle of the deck within which another bridge forbids this one. */
    private static final double NO_BUILD_R2 = LizaBridges.APART * LizaBridges.APART;

    /**
     * Plans a bridge from the bank nearer to her to the other, or returns null and records the reason in {@link Rivers#lastReason}.
     * {@code built} holds the packed positions of bridges that already exist.
     */
    @Nullable
    public static BridgePlan make(ServerLevel level, Liza liza, Rivers.Crossing crossing, BridgeStyle style, long[] built) {
        int a = crossing.a();
        int b = crossing.b();
        int lane = crossing.lane();
        int w = crossing.w();
        // The deck sits one block above the water surface at height w, so dy is w + 1.
        int dy = w + 1;
        int mid = crossing.mid();

        // She builds from the bank nearer to her.
        double her = crossing.axis() == Direction.Axis.X ? liza.m_20185_() : liza.m_20189_();
        // Compares her distance to the water's edge on each side: just before a on the low side,
        // just past b on the high side. A tie builds from the low bank.
        boolean fromLo = Math.abs(her - (a - 0.5)) <= Math.abs(her - (b + 1.5));
        int step = fromLo ? 1 : -1;
        int from = fromLo ? a : b;
        int to = fromLo ? b : a;
        // dry0 and dry1 lie one block outside the water on each side, so the loops below reach
        // both banks whatever the build direction.
        int dry0 = from - step; // the near bank
        int dry1 = to + step; // the far bank

        // A bank whose top is at water level gets steps.
        boolean steps0 = (fromLo ? crossing.topA() : crossing.topB()) == w;
        boolean steps1 = (fromLo ? crossing.topB() : crossing.topA()) == w;

        // No other bridge within reach of the middle of this one.
        BlockPos midC = crossing.pos(mid, dy, lane);
        // Only horizontal distance counts; a bridge at any height within 24 blocks of the middle
        // refuses this one.
        for (long at : built) {
            BlockPos o = BlockPos.m_122022_(at);
            double dx = o.m_123341_() - midC.m_123341_();
            double dz = o.m_123343_() - midC.m_123343_();
            if (dx * dx + dz * dz < NO_BUILD_R2) return refuse("built");
        }

        // Two blocks of headroom above the deck, over the whole span and both banks.
        for (int u = a - 1; u <= b + 1; u++) {
            for (int h = 1; h <= CLEAR; h++) {
                BlockPos c = crossing.pos(u, dy + h, lane);
                BlockState s = NestAccess.state(level, c);
                if (s == null) return refuse("unloaded");
                if (!s.m_60812_(level, c).m_83281_()) return refuse("blocked");
            }
        }

        var cells = new ArrayList<Long>();
        var kinds = new ArrayList<Kind>();
        var add = new Cells(level, cells, kinds);

        // Step cells are optional, so a bank that cannot take all three still gets a plan.
        if (steps0)
            for (int k : new int[]{0, -1, 1}) add.optional(crossing.pos(dry0, dy, lane + k), Kind.STEP);

        // The loop runs from the near bank to the far one, so cells are listed in the order she
        // places them and the deck grows out ahead of her.
        for (int u = from; u != to + step; u += step) {
            // Deck and both sides must all fit in every column, or the whole plan is refused with
            // the reason the failing cell recorded.
            if (!add.required(crossing.pos(u, dy, lane), Kind.DECK)
                || !add.required(crossing.pos(u, dy, lane - 1), Kind.SIDE)
                || !add.required(crossing.pos(u, dy, lane + 1), Kind.SIDE)) return refuse(add.why);

            // Posts go every fourth column counting from a (a + 1, a + 5, ...) and at water
            // height, under the side cells. The middle column is skipped because it carries the
            // lanterns.
            if ((u - a) % 4 == 1 && u != mid) {
                add.optional(crossing.pos(u, w, lane - 1), Kind.POST);
                add.optional(crossing.pos(u, w, lane + 1), Kind.POST);
            }
            // Rails sit one above the sides. They are added after the posts so that, going up the
            // list, each column builds from the bottom.
            if (!add.required(crossing.pos(u, dy + 1, lane - 1), Kind.RAIL)) return refuse(add.why);
            if (!add.required(crossing.pos(u, dy + 1, lane + 1), Kind.RAIL)) return refuse(add.why);
            if (u == mid) {
                add.optional(crossing.pos(u, dy + 2, lane - 1), Kind.LANTERN);
                add.optional(crossing.pos(u, dy + 2, lane + 1), Kind.LANTERN);
            }
        }

        if (steps1)
            for (int k : new int[]{0, -1, 1}) add.optional(crossing.pos(dry1, dy, lane + k), Kind.STEP);

        // Every cell must pass LizaRules; only the first check asks about griefing.
        boolean griefing = true;
        for (long p : cells) {
            String why = LizaRules.whyNot(level, liza, BlockPos.m_122022_(p), griefing);
            griefing = false;
            if (why != null) return refuse(why);
        }

        // Nothing built may stand in or near the span.
        BlockPos lo = crossing.pos(Math.min(dry0, dry1), w, lane - 1);
        BlockPos hi = crossing.pos(Math.max(dry0, dry1), dy + 2, lane + 1);
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int x = Math.min(lo.m_123341_(), hi.m_123341_()) - 2; x <= Math.max(lo.m_123341_(), hi.m_123341_()) + 2; x++)
            for (int z = Math.min(lo.m_123343_(), hi.m_123343_()) - 2; z <= Math.max(lo.m_123343_(), hi.m_123343_()) + 2; z++)
                for (int y = w - 2; y <= dy + 2 + 2; y++) {
                    BlockState s = NestAccess.state(level, m.m_122178_(x, y, z));
                    if (s == null) return refuse("unloaded");
                    if (built(s)) return refuse("built");
                }

        // The lists become parallel arrays with matching indexes, and load keeps that match by
        // refusing arrays whose lengths differ.
        long[] cs = new long[cells.size()];
        byte[] ks = new byte[cs.length];
        for (int i = 0; i < cs.length; i++) {
            cs[i] = cells.get(i);
            ks[i] = (byte) kinds.get(i).ordinal();
        }
        // Beyond the steps on a low bank, otherwise on the near bank one block above deck level.
        BlockPos stand = steps0 ? crossing.pos(dry0 - step, dy, lane) : crossing.pos(dry0, dy + 1, lane);
        // A successful plan clears the last refusal reason.
        Rivers.lastReason = null;
        return new BridgePlan(cs, ks, style, midC.m_121878_(), stand.m_121878_(), w);
    }

    private static BridgePlan refuse(String why) {
        Rivers.lastReason = why;
        return null;
    }

    /** Whether a block looks like something already built there. */
    static boolean built(BlockState s) {
        // A block carrying any of these tags, any of these blocks, or any block that has a block
        // entity counts as built.
        return s.m_204336_(BlockTags.f_13090_) || s.m_204336_(BlockTags.f_13039_) || s.m_204336_(BlockTags.f_13032_)
            || s.m_204336_(BlockTags.f_13031_) || s.m_204336_(BlockTags.f_13030_) || s.m_204336_(BlockTags.f_13034_)
            || s.m_60713_(Blocks.f_50081_) || s.m_60713_(Blocks.f_50082_) || s.m_60713_(Blocks.f_50139_)
            || s.m_60713_(Blocks.f_50140_) || s.m_60713_(Blocks.f_50174_) || s.m_60713_(Blocks.f_50123_)
            || s.m_60713_(Blocks.f_50681_) || s.m_60713_(Blocks.f_50682_) || s.m_155947_();
    }

    /**
     * Whether one cell can take this kind. A post additionally needs water on all four horizontal sides.
     */
    public static boolean fits(ServerLevel level, BlockPos pos, Kind kind) {
        BlockState s = NestAccess.state(level, pos);
        if (!free(s, kind)) return false;
        // Besides standing in a source, a post needs water on all four horizontal sides. An
        // unloaded neighbour fails the check.
        if (kind == Kind.POST) {
            for (Direction d : Direction.Plane.HORIZONTAL) {
                BlockState n = NestAccess.state(level, pos.m_121945_(d));
                if (n == null || !n.m_60819_().m_205070_(FluidTags.f_13131_)) return false;
            }
        }
        return true;
    }

    /**
     * Whether a cell is free for this kind. A post goes in a water source; everything else needs air. An unloaded cell is never free.
     */
    public static boolean free(@Nullable BlockState s, Kind kind) {
        if (s == null) return false;
        // A post needs a water source block, not flowing water; every other kind needs air.
        return kind == Kind.POST ? s.m_60713_(Blocks.f_49990_) && s.m_60819_().m_76170_() : s.m_60795_();
    }

    private static final class Cells {
        private final ServerLevel level;
        private final List<Long> cells;
        private final List<Kind> kinds;
        /**
         * Holds the reason from the last failed required call; it starts as "blocked".
         */
        String why = "blocked";

        Cells(ServerLevel level, List<Long> cells, List<Kind> kinds) {
            this.level = level;
            this.cells = cells;
            this.kinds = kinds;
        }

        /** Adds a cell the plan cannot do without; on failure records why and returns false. */
        boolean required(BlockPos pos, Kind kind) {
            BlockState s = NestAccess.state(level, pos);
            if (s == null) {
                why = "unloaded";
                return false;
            }
            if (!free(s, kind)) {
                why = "blocked";
                return false;
            }
            cells.add(pos.m_121878_());
            kinds.add(kind);
            return true;
        }

        /** Adds a cell only where it fits; otherwise the bridge goes without it. */
        void optional(BlockPos pos, Kind kind) {
            if (fits(level, pos, kind)) {
                cells.add(pos.m_121878_());
                kinds.add(kind);
            }
        }
    }

    public boolean done() {
        return next >= cells.length;
    }

    public BlockPos cell() {
        return BlockPos.m_122022_(cells[next]);
    }

    public Kind kind() {
        return Kind.of(kinds[next]);
    }

    public BridgeStyle style() {
        return style;
    }

    public BlockPos mid() {
        return BlockPos.m_122022_(mid);
    }

    public int water() {
        return w;
    }

    /** How many cells have been handled so far. */
    public int next() {
        return next;
    }

    public int size() {
        return cells.length;
    }

    public BlockPos first() {
        return BlockPos.m_122022_(cells[0]);
    }

    /** Every cell of the plan, in order. */
    public List<BlockPos> cells() {
        var out = new ArrayList<BlockPos>(cells.length);
        for (long c : cells) out.add(BlockPos.m_122022_(c));
        return out;
    }

    public Kind kindAt(int i) {
        return Kind.of(kinds[i]);
    }

    /**
     * Where she stands to build: above the last deck cell already handled, or the planned starting point if there is none yet.
     */
    public BlockPos stand() {
        // Searches back from the last handled cell, so she stands on the newest deck and not on a
        // later step or rail. next is capped at the length because a loaded plan may report more
        // cells handled than it has.
        for (int i = Math.min(next, cells.length) - 1; i >= 0; i--) {
            if (kinds[i] == Kind.DECK.ordinal()) return BlockPos.m_122022_(cells[i]).m_7494_();
        }
        return BlockPos.m_122022_(stand);
    }

    /**
     * Moving to a new cell resets both counters, so wait and stuck always refer to the current
     * cell only.
     */
    private void advance() {
        next++;
        wait = 0;
        stuck = 0;
    }

    public void placed() {
        advance();
    }

    /** Skips the current cell. */
    public void leaveOut() {
        advance();
    }

    /** Counts one more wait on the current cell and returns the total. */
    public int waited() {
        return ++wait;
    }

    /** Counts one more failed attempt to reach the current cell and returns the total. */
    public int stuck() {
        return ++stuck;
    }

    /** Whether she has already said she is building here, so she does not repeat herself. */
    public boolean said() {
        return said;
    }

    public void say() {
        said = true;
    }

    /** The block for the current cell at this position, or null if it would be air or could not survive there. */
    @Nullable
    public BlockState stateAt(ServerLevel level, BlockPos pos) {
        // The style block is adjusted to its neighbours first, then checked to see whether it can
        // survive at pos.
        BlockState s = Block.m_49931_(style.state(kind()), level, pos);
        return s.m_60795_() || !s.m_60710_(level, pos) ? null : s;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128388_("Cells", cells);
        tag.m_128382_("Kinds", kinds);
        tag.m_128405_("Next", next);
        tag.m_128344_("Style", (byte) style.ordinal());
        tag.m_128356_("Mid", mid);
        tag.m_128356_("Stand", stand);
        tag.m_128405_("W", w);
        tag.m_128405_("Wait", wait);
        tag.m_128405_("Stuck", stuck);
        tag.m_128379_("Said", said);
        return tag;
    }

    @Nullable
    public static BridgePlan load(CompoundTag tag) {
        long[] cells = tag.m_128467_("Cells");
        byte[] kinds = tag.m_128463_("Kinds");
        // An empty or mismatched plan loads as null. next is only held at zero or above, so a
        // saved value past the end loads as a finished plan.
        if (cells.length == 0 || cells.length != kinds.length) return null;
        // An unknown style ordinal falls back to WOOD.
        var plan = new BridgePlan(cells, kinds, BridgeStyle.of(tag.m_128445_("Style")), tag.m_128454_("Mid"), tag.m_128454_("Stand"), tag.m_128451_("W"));
        plan.next = Math.max(0, tag.m_128451_("Next"));
        plan.wait = tag.m_128451_("Wait");
        plan.stuck = tag.m_128451_("Stuck");
        plan.said = tag.m_128471_("Said");
        return plan;
    }

}
