package com.zenrovel.nest.crow;

import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestNbt;
import com.zenrovel.nest.NestState;
import com.zenrovel.nest.hq.BaseMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

/**
 * A nest's crow flock: the crows at home, the outings in the air, the tree and the
 * flock's records.
 *
 * Unknown keys are kept verbatim by every compound, so keys this class doesn't read
 * survive a load/save round trip.
 */
public final class CrowFlock {
    /** The root keys this class reads itself; anything else goes to {@link #unknown}. */
    private static final Set<String> KEYS = Set.of(
            "Home", "Outs", "NextOut", "Tree", "Scattered", "GrewDay", "ScoutDay",
            "RestUntil", "Reports", "Gleaned", "Stats", "Scouted", "HollowHold");

    public static final long NEVER = -1L;

    public static final int MAX_HOME = 24;
    public static final int MAX_OUTS = 8;
    public static final int DAY_OUTS = 5;
    public static final int MAX_REPORTS = 4;
    public static final int MAX_GLEANED = 16;
    public static final int MAX_SCOUTED = 16;
    /** Stacks the hollow hold keeps at most. */
    public static final int MAX_HOLD = 27;

    public static final long SALT = 289682716531L;

    /** Crows at home in the tree. Never negative. */
    public int home;

    /** Outings in the air. At most {@link #MAX_OUTS}. */
    public final List<CrowOuting> outs = new ArrayList<>(2);

    /** Id for the next outing; wraps back to 1. */
    public int nextOut = 1;

    public final Tree tree = new Tree();

    /** The game day the flock was last scattered, or {@link #NEVER}. */
    public long scattered = NEVER;
    /** Last day the flock grew, or {@link #NEVER}. */
    public long grewDay = NEVER;
    /** Last day a scout went up, or {@link #NEVER}. */
    public long scoutDay = NEVER;
    public long restUntil;

    /** Reports waiting at home. At most {@link #MAX_REPORTS} are loaded. */
    public final List<Report> reports = new ArrayList<>(1);

    /** Containers already gleaned, with the day. */
    public final List<Gleaned> gleaned = new ArrayList<>(1);

    /** Containers already scouted, with the day each was seen. */
    public final List<Gleaned> scouted = new ArrayList<>(1);

    public final Stats stats = new Stats();

    /** Loot held for the hollow barrel while its cell isn't loaded; at most {@link #MAX_HOLD} stacks. */
    public final List<ItemStack> hollowHold = new ArrayList<>(0);

    /** Root keys this class doesn't read, kept for saving. */
    private CompoundTag unknown = new CompoundTag();

    /** The flock a nest may grow to at {@code stage}. */
    public static int cap(int stage, CrowSettings s) {
        // maxFlock is clamped to 0..MAX_HOME so a bad setting can't push the cap past what load
        // keeps.
        int m = Math.max(0, Math.min(MAX_HOME, s.maxFlock()));
        // Stage is clamped to 1..4; with maxFlock 20, stage 2 gives round(8.0) = 8 and stage 3
        // gives round(14.0) = 14.
        return switch (Math.max(1, Math.min(4, stage))) {
            // A stage 1 nest may hold no crows at all.
            case 1 -> 0;
            case 2 -> (int) Math.round(0.4 * m);
            case 3 -> (int) Math.round(0.7 * m);
            default -> m;
        };
    }

    /** Everyone that counts against {@link #MAX_HOME}. */
    public int total() {
        int total = home;
        // Crows out count too, both those not spawned yet (n) and those in the world (live), so
        // sending crows out never makes room to grow.
        for (CrowOuting o : outs) total += o.n + o.live;
        return total;
    }

    /** Whether the flock is still scattered on {@code day}. */
    public boolean scattered(long day, CrowSettings s) {
        // With scatterDays 3 and scattered on day 10, days 10 to 12 are scattered and day 13 is
        // not.
        return scattered != NEVER && day - scattered < s.scatterDays();
    }

    /** Items carried by all outings. */
    public int carrying() {
        int items = 0;
        for (CrowOuting o : outs) items += o.carrying();
        return items;
    }

    /**
     * Counts outings whose job is a day errand, for checking against DAY_OUTS.
     */
    public int dayOuts() {
        int count = 0;
        for (CrowOuting o : outs) if (o.job.dayErrand()) count++;
        return count;
    }

    @Nullable
    public CrowOuting outing(int id) {
        for (CrowOuting o : outs) if (o.id == id) return o;
        return null;
    }

    /** Sends {@code n} crows out on {@code job}, or returns null when nothing may go. */
    @Nullable
    public CrowOuting start(CrowJob job, int n, long now) {
        // Refuses empty or oversized sends and a full sky; home is left untouched on refusal.
        if (n <= 0 || n > home || outs.size() >= MAX_OUTS) return null;
        CrowOuting out = new CrowOuting(nextOut, job, n, now);
        out.fresh = true;
        // Ids stay positive; after 0x7FFFFFFE the next id is 1, so an id may be reused only after
        // about two billion outings.
        nextOut = nextOut >= 0x7FFFFFFE ? 1 : nextOut + 1;
        home -= n;
        outs.add(out);
        return out;
    }

    /** One day of growth, up to the stage's cap. */
    public static void daily(Nest n, long d, CrowSettings s) {
        CrowFlock f = n.crows;
        // Growth needs an active, undissolved nest at stage 2 or higher with crows enabled.
        if (!s.enabled() || n.state != NestState.ACTIVE || n.dissolved || n.stage < 2) return;
        // At most one growth per day, none while scattered, and none while the tree no longer
        // counts as standing.
        if (f.grewDay == d || f.scattered(d, s) || !f.tree.standing(s.hollow())) return;
        // A flock that never grew is filled at once instead.
        if (first(n, d, s)) return;
        // Growth is limited by both the daily rate and the room left under the stage cap, with
        // crows out counted.
        int add = Math.min(s.growPerDay(), cap(n.stage, s) - f.total());
        if (add <= 0) return;
        // The MAX_HOME bound here guards against a cap that total() does not see.
        f.home = Math.min(MAX_HOME, f.home + add);
        f.grewDay = d;
    }

    /**
     * Fills an empty flock that never grew nor scattered straight to its cap. Stamps
     * {@link #grewDay} with the day and returns whether it did.
     */
    public static boolean first(Nest n, long d, CrowSettings s) {
        CrowFlock f = n.crows;
        // Only a brand-new flock qualifies: never grew, never scattered, no crows at home or out.
        if (!s.fixes() || !s.enabled() || n.state != NestState.ACTIVE || n.dissolved
                || n.stage < 2 || f.grewDay != NEVER || f.scattered != NEVER
                || f.total() > 0 || !f.tree.standing(s.hollow())) return false;
        // A zero cap, as at stage 1 or with maxFlock 0, fills nothing and leaves grewDay at NEVER.
        int add = Math.min(MAX_HOME, cap(n.stage, s));
        if (add <= 0) return false;
        f.home = add;
        f.grewDay = d;
        return true;
    }

    /** Records {@code key} as scouted on {@code day}, dropping entries from earlier days. */
    public void scoutedOn(long key, long day) {
        // Only the current day's entries are kept, so the list resets each new day.
        scouted.removeIf(g -> g.day < day);
        // When full, the oldest entry is dropped to make room.
        if (scouted.size() >= MAX_SCOUTED) scouted.remove(0);
        scouted.add(new Gleaned(key, day));
    }

    /** Moves every recorded day back by {@code days}; {@link #NEVER} stays. */
    public void shift(int days) {
        scattered = shifted(scattered, days);
        grewDay = shifted(grewDay, days);
        scoutDay = shifted(scoutDay, days);
        tree.lostDay = shifted(tree.lostDay, days);
        tree.retryDay = shifted(tree.retryDay, days);
        for (Gleaned g : gleaned) g.day = shifted(g.day, days);
        for (Gleaned g : scouted) g.day = shifted(g.day, days);
    }

    /**
     * Moves a recorded day back by days, leaving NEVER as it is.
     */
    private static long shifted(long day, int days) {
        return day == NEVER ? NEVER : day - days;
    }

    // ---------------------------------------------------------------- persistence

    public void load(CompoundTag tag) {
        // Home is clamped to 0..MAX_HOME, so a corrupt or hand-edited value can't go negative or
        // past the limit.
        home = Math.max(0, Math.min(MAX_HOME, tag.m_128451_("Home")));
        outs.clear();
        // List type 10 is compound; entries past the cap are dropped, not saved again.
        for (Tag t : tag.m_128437_("Outs", 10)) {
            if (outs.size() < MAX_OUTS) {
                outs.add(CrowOuting.load((CompoundTag) t));
            }
        }
        // A missing or zero NextOut loads as 1, so outing ids are never 0.
        nextOut = Math.max(1, tag.m_128451_("NextOut"));
        tree.load(tag.m_128469_("Tree"));
        // Missing day keys load as NEVER, not as day 0.
        scattered = day(tag, "Scattered");
        grewDay = day(tag, "GrewDay");
        scoutDay = day(tag, "ScoutDay");
        restUntil = tag.m_128454_("RestUntil");
        reports.clear();
        for (Tag t : tag.m_128437_("Reports", 10)) {
            if (reports.size() < MAX_REPORTS) {
                reports.add(Report.load((CompoundTag) t));
            }
        }
        gleaned.clear();
        for (Tag t : tag.m_128437_("Gleaned", 10)) {
            if (gleaned.size() < MAX_GLEANED) {
                gleaned.add(Gleaned.load((CompoundTag) t));
            }
        }
        stats.load(tag.m_128469_("Stats"));
        scouted.clear();
        for (Tag t : tag.m_128437_("Scouted", 10)) {
            if (scouted.size() < MAX_SCOUTED) {
                scouted.add(Gleaned.load((CompoundTag) t));
            }
        }
        hollowHold.clear();
        for (Tag t : tag.m_128437_("HollowHold", 10)) {
            ItemStack stack = ItemStack.m_41712_((CompoundTag) t);
            // Empty stacks are dropped, and so is anything past MAX_HOLD.
            if (!stack.m_41619_() && hollowHold.size() < MAX_HOLD) hollowHold.add(stack);
        }
        // Keeps every root key not in KEYS, so save can write it back unchanged.
        unknown = NestNbt.unknown(tag, KEYS);
    }

    public CompoundTag save() {
        // Unknown keys go in first so that known keys written after them take precedence.
        CompoundTag tag = NestNbt.withUnknown(unknown);
        tag.m_128405_("Home", home);
        ListTag outList = new ListTag();
        for (CrowOuting o : outs) {
            outList.add(o.save());
        }
        tag.m_128365_("Outs", outList);
        tag.m_128405_("NextOut", nextOut);
        tag.m_128365_("Tree", tree.save());
        tag.m_128356_("Scattered", scattered);
        tag.m_128356_("GrewDay", grewDay);
        tag.m_128356_("ScoutDay", scoutDay);
        tag.m_128356_("RestUntil", restUntil);
        ListTag reportList = new ListTag();
        for (Report r : reports) {
            reportList.add(r.save());
        }
        tag.m_128365_("Reports", reportList);
        ListTag gleanedList = new ListTag();
        for (Gleaned g : gleaned) {
            gleanedList.add(g.save());
        }
        tag.m_128365_("Gleaned", gleanedList);
        tag.m_128365_("Stats", stats.save());
        // Scouted and HollowHold are written only when non-empty; load reads a missing list as
        // empty.
        if (!scouted.isEmpty()) {
            ListTag list = new ListTag();
            for (Gleaned g : scouted) list.add(g.save());
            tag.m_128365_("Scouted", list);
        }
        if (!hollowHold.isEmpty()) {
            ListTag hold = new ListTag();
            for (ItemStack stack : hollowHold) hold.add(stack.m_41739_(new CompoundTag()));
            tag.m_128365_("HollowHold", hold);
        }
        return tag;
    }

    /**
     * Reads a day, with a missing key standing for NEVER.
     */
    static long day(CompoundTag tag, String key) {
        return tag.m_128441_(key) ? tag.m_128454_(key) : NEVER;
    }

    // ---------------------------------------------------------------------- child types

    /** The flock's tree: where it stands and which of its cells are placed. */
    public static final class Tree {
        private static final Set<String> KEYS = Set.of(
                "Pos", "Turn", "Placed", "Skipped", "Complete", "LostDay", "RetryDay", "Hollow");

        /** Cells in the tree frame. */
        public static final int CELLS = 29;
        /** {@link #placed}/{@link #skipped} with every frame cell set. */
        public static final int ALL = (1 << CELLS) - 1;
        /** The hollow cell, one past the frame. */
        public static final int HOLLOW = CELLS;
        public static final int HOLLOW_BIT = 1 << HOLLOW;
        /** {@link #placed}/{@link #skipped} with every frame cell and the hollow cell set. */
        public static final int EVERY = (1 << (CELLS + 1)) - 1;

        /** Null until the tree has a place. */
        @Nullable
        public BlockPos pos;
        /** 0..3. */
        public int turn;
        /** Cell bits placed / skipped. */
        public int placed;
        public int skipped;
        public boolean complete;
        /** The day the tree was lost, and the day to retry, or {@link CrowFlock#NEVER}. */
        public long lostDay = NEVER;
        public long retryDay = NEVER;

        /** Whether the tree has the hollow cell. */
        public boolean hollow;

        private CompoundTag unknown = new CompoundTag();

        /** The cell bits of a tree with or without the hollow cell. */
        public static int all(boolean hollow) {
            return hollow ? EVERY : ALL;
        }

        /**
         * Whether the tree still counts as standing: not yet complete, or at least half of
         * its wanted cells placed.
         */
        public boolean standing(boolean hollow) {
            int all = all(hollow);
            int wanted = Integer.bitCount(all & ~skipped);
            // An unfinished tree always stands. A complete one stands while placed wanted cells
            // are at least half of the wanted cells; with 29 wanted, 15 placed stands and 14 does
            // not.
            return !complete || 2 * Integer.bitCount(placed & ~skipped & all) >= wanted;
        }

        void load(CompoundTag tag) {
            pos = NestNbt.getPos(tag, "Pos");
            // floorMod keeps turn in 0..3 even for a negative value.
            turn = Math.floorMod(tag.m_128451_("Turn"), 4);
            // Bits above the hollow cell are masked off.
            placed = tag.m_128451_("Placed") & EVERY;
            skipped = tag.m_128451_("Skipped") & EVERY;
            complete = tag.m_128471_("Complete");
            lostDay = day(tag, "LostDay");
            retryDay = day(tag, "RetryDay");
            hollow = tag.m_128471_("Hollow");
            unknown = NestNbt.unknown(tag, KEYS);
        }

        CompoundTag save() {
            CompoundTag tag = NestNbt.withUnknown(unknown);
            NestNbt.putPos(tag, "Pos", pos);
            tag.m_128405_("Turn", turn);
            tag.m_128405_("Placed", placed);
            tag.m_128405_("Skipped", skipped);
            tag.m_128379_("Complete", complete);
            tag.m_128356_("LostDay", lostDay);
            tag.m_128356_("RetryDay", retryDay);
            // Hollow is written only when true; when absent it loads as false.
            if (hollow) tag.m_128379_("Hollow", true);
            return tag;
        }
    }

    /** A report waiting at home. */
    public static final class Report {
        private static final Set<String> KEYS =
                Set.of("At", "Pos", "Owners", "Wealth", "Score", "Extent", "Sketch");
        public static final int MAX_OWNERS = 4;

        public long at;
        public BlockPos pos = BlockPos.f_121853_;
        /** At most {@link #MAX_OWNERS} are loaded. */
        public final List<UUID> owners = new ArrayList<>(1);
        public int wealth;
        public int score;
        public int extent;
        @Nullable
        public BaseMap.Sketch sketch;

        private CompoundTag unknown = new CompoundTag();

        static Report load(CompoundTag tag) {
            Report r = new Report();
            r.at = tag.m_128454_("At");
            BlockPos pos = NestNbt.getPos(tag, "Pos");
            // A missing position falls back to the origin, so pos is never null.
            r.pos = pos != null ? pos : BlockPos.f_121853_;
            // Type 11 is int array; only 4-int arrays convert to a UUID, anything else is skipped.
            for (Tag t : tag.m_128437_("Owners", 11)) {
                if (r.owners.size() < MAX_OWNERS && ((IntArrayTag) t).m_128648_().length == 4) {
                    r.owners.add(UUIDUtil.m_235885_(((IntArrayTag) t).m_128648_()));
                }
            }
            r.wealth = tag.m_128451_("Wealth");
            r.score = tag.m_128451_("Score");
            r.extent = tag.m_128451_("Extent");
            // Type 10 is compound; a sketch of any other type loads as null.
            r.sketch = tag.m_128425_("Sketch", 10)
                    ? BaseMap.Sketch.load(tag.m_128469_("Sketch")) : null;
            r.unknown = NestNbt.unknown(tag, KEYS);
            return r;
        }

        CompoundTag save() {
            CompoundTag tag = NestNbt.withUnknown(unknown);
            tag.m_128356_("At", at);
            // The position is saved as a packed long.
            tag.m_128356_("Pos", pos.m_121878_());
            ListTag list = new ListTag();
            for (UUID owner : owners) {
                list.add(NbtUtils.m_129226_(owner));
            }
            tag.m_128365_("Owners", list);
            tag.m_128405_("Wealth", wealth);
            tag.m_128405_("Score", score);
            tag.m_128405_("Extent", extent);
            if (sketch != null) {
                tag.m_128365_("Sketch", sketch.save());
            }
            return tag;
        }
    }

    /** One container already looked at, and when. */
    public static final class Gleaned {
        private static final Set<String> KEYS = Set.of("Key", "Day");

        public long key;
        public long day;

        private CompoundTag unknown = new CompoundTag();

        public Gleaned() {
        }

        public Gleaned(long key, long day) {
            this.key = key;
            this.day = day;
        }

        static Gleaned load(CompoundTag tag) {
            // A missing Day loads as NEVER.
            Gleaned g = new Gleaned(tag.m_128454_("Key"), day(tag, "Day"));
            g.unknown = NestNbt.unknown(tag, KEYS);
            return g;
        }

        CompoundTag save() {
            CompoundTag tag = NestNbt.withUnknown(unknown);
            tag.m_128356_("Key", key);
            tag.m_128356_("Day", day);
            return tag;
        }
    }

    /** Lifetime counts. */
    public static final class Stats {
        private static final Set<String> KEYS = Set.of(
                "Lost", "Scattered", "Dives", "Hits", "Stolen", "Meat", "Pecked", "Scouted");
        public int lost;
        public int scattered;
        public int dives;
        public int hits;
        public int stolen;
        public int meat;
        public int pecked;
        public int scouted;

        private CompoundTag unknown = new CompoundTag();

        void load(CompoundTag tag) {
            lost = tag.m_128451_("Lost");
            scattered = tag.m_128451_("Scattered");
            dives = tag.m_128451_("Dives");
            hits = tag.m_128451_("Hits");
            stolen = tag.m_128451_("Stolen");
            meat = tag.m_128451_("Meat");
            pecked = tag.m_128451_("Pecked");
            scouted = tag.m_128451_("Scouted");
            unknown = NestNbt.unknown(tag, KEYS);
        }

        CompoundTag save() {
            CompoundTag tag = NestNbt.withUnknown(unknown);
            tag.m_128405_("Lost", lost);
            tag.m_128405_("Scattered", scattered);
            tag.m_128405_("Dives", dives);
            tag.m_128405_("Hits", hits);
            tag.m_128405_("Stolen", stolen);
            tag.m_128405_("Meat", meat);
            tag.m_128405_("Pecked", pecked);
            tag.m_128405_("Scouted", scouted);
            return tag;
        }
    }
}
