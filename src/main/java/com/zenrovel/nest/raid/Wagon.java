package com.zenrovel.nest.raid;

import com.zenrovel.entity.Loot;
import com.zenrovel.nest.NestNbt;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

/**
 * The wagon: its saved state, its load of items, the raids it was stranded on and the
 * pending show.
 */
public final class Wagon {
    /**
     * Meaning of the constant is not shown here.
     */
    public static final int FULL = 64;
    public static final int JUNK_FULL = 32;

    /** Most stranded raids kept; the oldest is dropped first. */
    public static final int MAX_STRANDED = 8;

    /**
     * Keys read by load(). Every other key is carried over through unknown.
     */
    private static final Set<String> KEYS = Set.of("Has", "Nbt", "LostDay", "Load",
            "Stranded", "Show", "ShowGen");

    /** One item stack, and when it came aboard. */
    public static final class Entry {
        public final ItemStack stack;
        public long at;
        public Entry(ItemStack s, long at) { this.stack = s; this.at = at; }
    }

    public boolean has;
    @Nullable public CompoundTag nbt;
    /** When it was lost; Long.MIN_VALUE if never. */
    public long lostDay = Long.MIN_VALUE;

    /** What is in the back, and when each stack went on. */
    public final List<Entry> load = new ArrayList<>();

    /** Raids the wagon was stranded on, as {raidId, raidGen}. */
    public final List<long[]> stranded = new ArrayList<>();

    @Nullable public Show show;
    public int showGen;

    /** Saved keys this class does not know, kept so they survive a save. */
    private CompoundTag unknown = new CompoundTag();

    public record Show(int gen, UUID horse) {}

    public boolean everLost() { return lostDay != Long.MIN_VALUE; }

    /** Aboard. Fills partial stacks of the same item first. */
    public void add(ItemStack in, long now) {
        // The loop works on a copy, so the caller's stack is not changed.
        ItemStack rest = in.m_41777_();
        for (Entry e : load) {
            if (rest.m_41619_()) return;
            // Only stacks that are the same item and below max size take more.
            if (ItemStack.m_150942_(e.stack, rest) && e.stack.m_41613_() < e.stack.m_41741_()) {
                int push = Math.min(rest.m_41613_(), e.stack.m_41741_() - e.stack.m_41613_());
                e.stack.m_41769_(push);
                rest.m_41774_(push);
                // e.at only moves forward, so merging never makes a stack look older.
                e.at = Math.max(e.at, now);   // the stack went as far as its newest part
            }
        }
        while (!rest.m_41619_()) load.add(new Entry(rest.m_41620_(rest.m_41741_()), now));
    }

    public void strand(int raid, long gen) {
        // The oldest entry is dropped first, keeping the list to MAX_STRANDED.
        if (stranded.size() >= MAX_STRANDED) stranded.remove(0);
        stranded.add(new long[]{raid, gen});
    }

    /** Removes a {raid, gen} entry; true if one was there. */
    public boolean takeStranded(int raid, long gen) {
        // Every matching duplicate is removed, not just the first.
        return stranded.removeIf(s -> s[0] == raid && s[1] == gen);
    }

    public int valuableStacks() {
        int n = 0;
        for (Entry e : load) if (Loot.value(e.stack) > 0) n++;
        return n;
    }

    /**
     * Any stack whose Loot.value is not positive counts as junk.
     */
    public int junkStacks() { return load.size() - valuableStacks(); }

    public static Wagon load(CompoundTag tag) {
        Wagon w = new Wagon();
        w.has = tag.m_128471_("Has");
        // The tag is copied on load and again on save, so this Wagon and the saved tag never share
        // one CompoundTag.
        w.nbt = tag.m_128425_("Nbt", Tag.TAG_COMPOUND) ? tag.m_128469_("Nbt").m_6426_() : null;
        w.lostDay = tag.m_128425_("LostDay", Tag.TAG_LONG) ? tag.m_128454_("LostDay") : Long.MIN_VALUE;
        for (Tag t : tag.m_128437_("Load", Tag.TAG_COMPOUND)) {
            CompoundTag c = (CompoundTag) t;
            ItemStack s = ItemStack.m_41712_(c.m_128469_("Item"));
            // Empty or unreadable stacks are dropped while loading.
            if (!s.m_41619_()) w.load.add(new Entry(s, c.m_128454_("At")));
        }
        for (Tag t : tag.m_128437_("Stranded", Tag.TAG_COMPOUND)) {
            CompoundTag c = (CompoundTag) t;
            // Entries past MAX_STRANDED in saved data are ignored, keeping the oldest ones as
            // listed.
            if (w.stranded.size() < MAX_STRANDED)
                w.stranded.add(new long[]{c.m_128451_("Raid"), c.m_128454_("Gen")});
        }
        // A show is only restored when it has a Horse UUID.
        if (tag.m_128425_("Show", Tag.TAG_COMPOUND) && tag.m_128469_("Show").m_128403_("Horse")) {
            CompoundTag s = tag.m_128469_("Show");
            w.show = new Show(s.m_128451_("Gen"), s.m_128342_("Horse"));
        }
        w.showGen = tag.m_128451_("ShowGen");
        w.unknown = NestNbt.unknown(tag, KEYS);
        return w;
    }

    public CompoundTag save() {
        // Unknown keys are written first. Any key this class writes then replaces a copy with the
        // same name.
        CompoundTag tag = NestNbt.withUnknown(unknown);
        tag.m_128379_("Has", has);
        if (nbt != null) tag.m_128365_("Nbt", nbt.m_6426_());
        // A wagon that was never lost writes no LostDay, and load then reads it back as
        // Long.MIN_VALUE.
        if (everLost()) tag.m_128356_("LostDay", lostDay);
        ListTag items = new ListTag();
        for (Entry e : load) {
            CompoundTag c = new CompoundTag();
            c.m_128365_("Item", e.stack.m_41739_(new CompoundTag()));
            c.m_128356_("At", e.at);
            items.add(c);
        }
        tag.m_128365_("Load", items);
        if (!stranded.isEmpty()) {
            ListTag st = new ListTag();
            for (long[] s : stranded) {
                CompoundTag c = new CompoundTag();
                // Raid ids go in as ints because strand() takes an int raid id.
                c.m_128405_("Raid", (int) s[0]);
                c.m_128356_("Gen", s[1]);
                st.add(c);
            }
            tag.m_128365_("Stranded", st);
        }
        if (show != null) {
            CompoundTag s = new CompoundTag();
            s.m_128405_("Gen", show.gen());
            s.m_128362_("Horse", show.horse());
            tag.m_128365_("Show", s);
        }
        if (showGen != 0) tag.m_128405_("ShowGen", showGen);
        return tag;
    }
}
