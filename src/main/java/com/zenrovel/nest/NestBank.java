package com.zenrovel.nest;

import com.zenrovel.ZenroVel;
import com.zenrovel.nest.forge.ForgeStock;
import com.zenrovel.nest.forge.LarderStock;
import com.zenrovel.nest.raid.Raid;
import com.zenrovel.nest.raid.Wagon;
import com.zenrovel.nest.village.Captive;
import com.zenrovel.nest.village.VillageRaid;

import it.unimi.dsi.fastutil.objects.Object2IntLinkedOpenHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Per-nest saved data: the {@link Sleeper sleepers}, the loot {@link #inbox}, the
 * {@link #trophies}, the {@link Raid} and {@link Wagon}, the {@link #village} raid,
 * the kept {@link #horses}, the {@link #captives}, the {@link #forge} and
 * {@link #larder} stocks and the {@link #orePaper} tallies.
 */
public class NestBank extends SavedData {
    /**
     * Written as "DataVersion" on every save; a loaded value above this only logs a warning, and
     * the load goes on.
     */
    public static final int DATA_VERSION = 1;
    /** Most trophies kept when loading. */
    public static final int MAX_TROPHIES = 16;
    /** Most inbox entries kept when loading. */
    public static final int MAX_INBOX = 64;
    /** The tags this version reads — everything else survives a save untouched. */
    private static final Set<String> KEYS = Set.of(
            "DataVersion", "Sleepers", "Inbox", "Trophies", "Orphans", "Raid", "Wagon",
            "Forge", "Larder", "OrePaper", "VRaid", "Horses", "HorseDue", "Captives");

    /**
     * Tallies with a zero or negative count or an empty id are dropped when loading.
     */
    public static final int MAX_ORE_PAPER = 64;

    /** A resident kept as NBT while it sleeps. */
    public static final class Sleeper {
        /** The tags this version reads — unknown ones round-trip in {@link #unknown}. */
        private static final Set<String> KEYS = Set.of("U", "Nbt", "K", "J", "Burrow", "At", "Raid");

        /**
         * Sleepers saved without "U" are skipped on load, so every loaded sleeper has an id.
         */
        public final UUID uuid;
        /** 0 for none; only saved when set. */
        public int raid;
        public final CompoundTag nbt;
        public String kind;
        public Job job;
        /** -1 when the saved data names no burrow. */
        public int burrow;
        public long availableAt;
        /** Tags this version doesn't read — carried along untouched. */
        private CompoundTag unknown = new CompoundTag();

        public Sleeper(UUID uuid, CompoundTag nbt, String kind, Job job, int burrow, long availableAt) {
            this.uuid = uuid;
            this.nbt = nbt;
            this.kind = kind;
            this.job = job;
            this.burrow = burrow;
            this.availableAt = availableAt;
        }

        /**
         * Missing tags fall back to defaults: kind "minecraft:zombie#normal", job FORAGER, burrow
         * -1, and 0 for "At" and "Raid".
         */
        static Sleeper load(CompoundTag tag) {
            var sleeper = new Sleeper(
                    tag.m_128342_("U"),
                    tag.m_128469_("Nbt").m_6426_(),
                    tag.m_128441_("K") ? tag.m_128461_("K") : "minecraft:zombie#normal",
                    NestNbt.getEnum(tag, "J", Job.class, Job.FORAGER),
                    tag.m_128441_("Burrow") ? tag.m_128451_("Burrow") : -1,
                    tag.m_128454_("At"));
            // A missing "Raid" tag reads as 0, which matches save() leaving the tag out when raid
            // is 0.
            sleeper.raid = tag.m_128451_("Raid");
            sleeper.unknown = NestNbt.unknown(tag, KEYS);
            return sleeper;
        }

        CompoundTag save() {
            // Starts from the unknown tags, so the known keys written below replace any stale
            // copies of the same name.
            var tag = NestNbt.withUnknown(this.unknown);
            tag.m_128362_("U", this.uuid);
            // A copy is written, so later changes to this sleeper's nbt can't reach a tag that has
            // already been handed to the save.
            tag.m_128365_("Nbt", this.nbt.m_6426_());
            tag.m_128359_("K", this.kind);
            tag.m_128359_("J", this.job.key());
            tag.m_128405_("Burrow", this.burrow);
            tag.m_128356_("At", this.availableAt);
            if (this.raid != 0) {
                tag.m_128405_("Raid", this.raid);
            }
            return tag;
        }
    }

    /**
     * Unlike the inbox, trophies and horses, no cap is applied to sleepers on load.
     */
    public final List<Sleeper> sleepers = new ArrayList<>();
    /** Loot waiting to be handed out, each with the time it becomes available. */
    public final List<InboxEntry> inbox = new ArrayList<>();
    public final List<Trophy> trophies = new ArrayList<>();
    public boolean orphans;
    /** The raid in progress, if any. */
    @Nullable
    public Raid raid;
    @Nullable
    public Wagon wagon;
    /** The village raid, if any. */
    @Nullable
    public VillageRaid village;
    /** Kept horses as entity NBT; at most five are loaded. */
    public final List<CompoundTag> horses = new ArrayList<>();
    /** Game time a horse is due, -1 for none. */
    public long horseDue = -1;
    public final List<Captive> captives = new ArrayList<>();
    /**
     * Both stocks get this bank's setDirty, so their own changes mark the bank for saving.
     */
    public final ForgeStock forge = new ForgeStock(this::m_77762_);
    public final LarderStock larder = new LarderStock(this::m_77762_);
    /** Ore tallies by id. */
    public final Object2IntLinkedOpenHashMap<String> orePaper = new Object2IntLinkedOpenHashMap<>();
    /** Keys this version doesn't read — round-tripped untouched. */
    private CompoundTag unknown = new CompoundTag();

    public static String fileName(int nestId) {
        return "zenrovel_nest_" + nestId;
    }

    /** Loads the nest's bank from the given level's data storage, creating it if absent. */
    public static NestBank get(ServerLevel overworld, int nestId) {
        // The same file name always maps to the same bank within one level's data storage, so
        // callers share a single instance.
        return overworld.m_8895_().m_164861_(NestBank::load, NestBank::new, fileName(nestId));
    }

    /** Empties the bank, unknown tags included, and marks it dirty. */
    public void clear() {
        this.sleepers.clear();
        this.inbox.clear();
        this.trophies.clear();
        this.orphans = false;
        this.raid = null;
        this.village = null;
        this.horses.clear();
        this.horseDue = -1;
        this.captives.clear();
        this.wagon = null;
        this.forge.clear();
        this.larder.clear();
        this.orePaper.clear();
        // The unknown tags are dropped too, so the next save carries nothing from earlier data.
        this.unknown = new CompoundTag();
        m_77762_();
    }

    /** Size of the active raid's reserve, 0 without a raid. */
    public int raidReserved() {
        return this.raid != null ? this.raid.reserve.size() : 0;
    }

    public static NestBank load(CompoundTag tag) {
        var bank = new NestBank();
        // Data without a "DataVersion" tag is read as version 1.
        int version = tag.m_128441_("DataVersion") ? tag.m_128451_("DataVersion") : 1;
        if (version > DATA_VERSION) {
            ZenroVel.LOGGER.warn("Smart Zombies: a nest bank was saved by a newer version ({}); what this one doesn't know is kept as it is", version);
        }
        // Type 10 is a compound tag; list entries of any other type are not returned, so the casts
        // below hold.
        for (Tag t : tag.m_128437_("Sleepers", 10)) {
            var s = (CompoundTag) t;
            if (s.m_128403_("U")) {
                bank.sleepers.add(Sleeper.load(s));
            }
        }
        for (Tag t : tag.m_128437_("Inbox", 10)) {
            var e = (CompoundTag) t;
            var item = ItemStack.m_41712_(e.m_128469_("Item"));
            // Empty stacks are dropped, and entries past MAX_INBOX are skipped, so the oldest 64
            // are the ones kept.
            if (!item.m_41619_() && bank.inbox.size() < MAX_INBOX) {
                bank.inbox.add(new InboxEntry(item, e.m_128454_("At")));
            }
        }
        for (Tag t : tag.m_128437_("Trophies", 10)) {
            var e = (CompoundTag) t;
            // Entries past MAX_TROPHIES are skipped rather than the oldest being evicted.
            if (bank.trophies.size() < MAX_TROPHIES) {
                bank.trophies.add(new Trophy(
                        NbtUtils.m_247651_(BuiltInRegistries.f_256975_.m_255303_(), e.m_128469_("State")),
                        ItemStack.m_41712_(e.m_128469_("Item")),
                        e.m_128454_("At")));
            }
        }
        bank.orphans = tag.m_128471_("Orphans");
        // Present only when the tag holds a compound; anything else loads as null.
        bank.raid = tag.m_128425_("Raid", 10) ? Raid.load(tag.m_128469_("Raid")) : null;
        bank.wagon = tag.m_128425_("Wagon", 10) ? Wagon.load(tag.m_128469_("Wagon")) : null;
        bank.village = tag.m_128425_("VRaid", 10) ? VillageRaid.load(tag.m_128469_("VRaid")) : null;
        for (Tag t : tag.m_128437_("Horses", 10)) {
            // Only the first five horse entries survive a load; save() writes every entry
            // currently in the list.
            if (bank.horses.size() < 5) bank.horses.add(((CompoundTag) t).m_6426_());
        }
        // "HorseDue" is only saved when it is 0 or more, so a missing tag means -1.
        bank.horseDue = tag.m_128441_("HorseDue") ? tag.m_128454_("HorseDue") : -1;
        for (Tag t : tag.m_128437_("Captives", 10)) {
            var c = Captive.load((CompoundTag) t);
            // Captives whose load returns null are dropped.
            if (c != null) bank.captives.add(c);
        }
        bank.forge.load(tag.m_128469_("Forge"));
        bank.larder.load(tag.m_128469_("Larder"));
        for (Tag t : tag.m_128437_("OrePaper", 10)) {
            var e = (CompoundTag) t;
            int n = e.m_128451_("n");
            if (n > 0 && !e.m_128461_("id").isEmpty()) {
                // Duplicate ids are summed, capped at Integer.MAX_VALUE. For example, MAX_VALUE
                // plus 5 is added as a long and then clamped, so it can't wrap to a negative
                // value.
                bank.orePaper.mergeInt(e.m_128461_("id"), n, (a, b) -> (int) Math.min(Integer.MAX_VALUE, (long) a + b));
            }
        }
        bank.unknown = NestNbt.unknown(tag, KEYS);
        return bank;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // Unknown keys are written first; every known key below overwrites any stale entry of the
        // same name.
        var out = NestNbt.withUnknown(this.unknown);
        out.m_128405_("DataVersion", DATA_VERSION);
        var sleepers = new ListTag();
        for (var s : this.sleepers) {
            sleepers.add(s.save());
        }
        out.m_128365_("Sleepers", sleepers);
        var inbox = new ListTag();
        for (var e : this.inbox) {
            var et = new CompoundTag();
            et.m_128365_("Item", e.item().m_41739_(new CompoundTag()));
            et.m_128356_("At", e.availableAt());
            inbox.add(et);
        }
        out.m_128365_("Inbox", inbox);
        var trophies = new ListTag();
        for (var t : this.trophies) {
            var e = new CompoundTag();
            e.m_128365_("State", NbtUtils.m_129202_(t.state()));
            e.m_128365_("Item", t.item().m_41739_(new CompoundTag()));
            e.m_128356_("At", t.availableAt());
            trophies.add(e);
        }
        out.m_128365_("Trophies", trophies);
        out.m_128379_("Orphans", this.orphans);
        if (this.raid != null) out.m_128365_("Raid", this.raid.save());
        if (this.wagon != null) out.m_128365_("Wagon", this.wagon.save());
        if (this.village != null) out.m_128365_("VRaid", this.village.save());
        if (!this.horses.isEmpty()) {
            var kept = new ListTag();
            this.horses.forEach(h -> kept.add(h.m_6426_()));
            out.m_128365_("Horses", kept);
        }
        // -1 means no horse is due, and a missing tag loads back as -1.
        if (this.horseDue >= 0) out.m_128356_("HorseDue", this.horseDue);
        if (!this.captives.isEmpty()) {
            var kept = new ListTag();
            this.captives.forEach(c -> kept.add(c.save()));
            out.m_128365_("Captives", kept);
        }
        out.m_128365_("Forge", this.forge.save());
        out.m_128365_("Larder", this.larder.save());
        // The linked map keeps insertion order, so tallies are saved in the order they were first
        // added.
        if (!this.orePaper.isEmpty()) {
            var minted = new ListTag();
            for (var e : this.orePaper.object2IntEntrySet()) {
                var et = new CompoundTag();
                et.m_128359_("id", e.getKey());
                et.m_128405_("n", e.getIntValue());
                minted.add(et);
            }
            out.m_128365_("OrePaper", minted);
        }
        // Merges into the tag the caller passed in rather than replacing it.
        tag.m_128391_(out);
        return tag;
    }

    /** A loot stack and the time it becomes available. */
    public record InboxEntry(ItemStack item, long availableAt) {
    }

    /** A stored block state with its item and the time it becomes available. */
    public record Trophy(BlockState state, ItemStack item, long availableAt) {
    }

}
