/*
 * Holds the nest's saved state: up to MAX_TARGETS remembered target bases, raid counters and
 * scheduling days, optional anchor positions, a bounded raid log, a free-form extra compound and a
 * lesson book. The static load builds a fresh instance from a compound and save writes one back.
 * Each nested type has its own load/save pair, which the outer pair calls once per list element.
 * Both this class and TargetMemory copy every key they don't read into a private compound on load,
 * and save starts from a copy of it, so those keys survive a load and save round trip.
 */
package com.zenrovel.nest;

import com.zenrovel.nest.hq.BaseMap;
import com.zenrovel.nest.learn.LessonBook;
import com.zenrovel.nest.raid.RaidEnd;
import com.zenrovel.nest.raid.RaidOutcome;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;

/**
 * Everything the nest remembers, saved to and loaded from NBT.
 *
 * <p>Tags that may be missing are read with a {@code contains} check against a default, because the
 * plain getters return the type's zero value. Keys this class does not read are kept as they are.</p>
 */
public final class NestMemory {
    /**
     * Load keeps only the first 16 stored targets and skips the rest, but nothing here stops code
     * from adding more to the public targets list later.
     */
    public static final int MAX_TARGETS = 16;
    /**
     * Enforced by log: once the list grows past this, entries are removed from the front, so the
     * oldest go first.
     */
    public static final int MAX_LOG = 8;

    /** NBT keys this class reads; any other key is kept verbatim. */
    private static final Set<String> KEYS = Set.of("Targets", "LastRaidDay", "RaidsWon", "RaidsLost",
        "Extra", "Decided", "NextRaidDay", "NextVillageDay", "VillageDecided", "NextRaidId", "Anchors",
        "RaidLog", "Learned");

    /** What we remember about one target base. Days are game days; no owner means the owner is unknown. */
    public static final class TargetMemory {
        /** Most owners kept per target when loading. */
        public static final int MAX_OWNERS = 4;
        public static final String CENSUS = "census";
        public static final String THEFT = "theft";
        public static final String SURVIVOR = "survivor";
        public static final String COMMAND = "command";
        public static final String CROW = "crow";

        /**
         * Must name every key that load reads and save writes. A key missing here would also be
         * copied into unknown, and save's own put would then overwrite that copy.
         */
        private static final Set<String> KEYS = Set.of("Pos", "Owner", "Owners", "OwnersDay", "Wealth",
            "Danger", "DangerDay", "Seen", "AvoidUntil", "ProtectedUntil", "Score", "Extent", "Lessons",
            "Raids", "Won", "Streak", "LastRaid", "Src", "Scouted", "LavaProbe", "Map", "Mercs", "MercX",
            "WallFails");

        /**
         * Stored packed into a single long under "Pos".
         */
        public BlockPos pos;

        /** Known owners; the first one is {@link #owner()}. Capped at MAX_OWNERS on load. */
        public final List<UUID> owners = new ArrayList<>(2);

        /** Day the owners were last recorded, -1 if never. */
        public long ownersDay = -1;

        public int wealth;

        /** Last measured defense; see {@link #dangerEff(long)}. */
        public int danger;
        /**
         * Day danger was measured, and dangerEff counts decay from it. It starts equal to seenDay
         * and is replaced on load only when the tag has DangerDay.
         */
        public long dangerDay;
        public long seenDay;

        public long avoidUntil;

        public long protectedUntil;
        public int score;

        public int extent;

        public int lessons;

        public int raids;
        public int won;

        public int streak;

        /** Day of the latest raid against this base, -1 if none. */
        public long lastRaid = -1;

        public String src = "";

        /**
         * Defaults to true. Save writes the key only when it is false, and load reads a missing
         * key as true, so the two agree.
         */
        public boolean scouted = true;

        /** -1 if never probed. */
        public long lavaProbeDay = -1;
        /**
         * Saved under "Map" only when present; load rebuilds it only when "Map" is a compound tag
         * (type 10).
         */
        public @Nullable BaseMap map;

        /**
         * This field, mercX and wallFails are clamped to zero or more on load and written only
         * when positive, so a missing key and zero mean the same thing.
         */
        public int mercs;

        public int mercX;

        public int wallFails;

        /** Keys this base carried that we don't read, kept so saving doesn't drop them. */
        private CompoundTag unknown = new CompoundTag();

        /**
         * A non-null owner becomes the only entry of owners. dangerDay starts at seenDay, so the
         * given danger counts as measured on the day the base was seen.
         */
        public TargetMemory(BlockPos pos, @Nullable UUID owner, int wealth, int danger, long seenDay, long avoidUntil) {
            this.pos = pos;
            if (owner != null) {
                owners.add(owner);
            }
            this.wealth = wealth;
            this.danger = danger;
            dangerDay = seenDay;
            this.seenDay = seenDay;
            this.avoidUntil = avoidUntil;
        }

        public BlockPos pos() {
            return pos;
        }

        public @Nullable UUID owner() {
            return owners.isEmpty() ? null : owners.get(0);
        }

        public int wealth() {
            return wealth;
        }

        public int danger() {
            return danger;
        }

        public long seenDay() {
            return seenDay;
        }

        public long avoidUntil() {
            return avoidUntil;
        }

        /** Danger minus one per three days since dangerDay, never below zero. */
        public int dangerEff(long day) {
            // Elapsed days are clamped at zero first, so a day before dangerDay gives the full
            // danger. Example: danger 5, dangerDay 10, day 17 gives 7 days, and 7/3 is 2 by
            // integer division, so the result is 3; at day 40 it would be 5 - 10, clamped to 0.
            return (int) Math.max(0, danger - Math.max(0, day - dangerDay) / 3);
        }

        static TargetMemory load(CompoundTag tag) {
            // Seeds the constructor from the single "Owner" UUID and the plain getters, so a
            // missing Wealth, Danger, Seen or AvoidUntil reads as 0.
            TargetMemory t = new TargetMemory(BlockPos.m_122022_(tag.m_128454_("Pos")),
                tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null,
                tag.m_128451_("Wealth"), tag.m_128451_("Danger"), tag.m_128454_("Seen"), tag.m_128454_("AvoidUntil"));
            // A list tag (type 9) under "Owners" replaces the single owner. Its entries are read
            // as int-array tags (type 11), duplicates are skipped, and only the first MAX_OWNERS
            // distinct ids are kept: six distinct ids keep the first four. An empty list therefore
            // leaves no owner, even when "Owner" is set.
            if (tag.m_128425_("Owners", 9)) {
                t.owners.clear();
                for (Tag o : tag.m_128437_("Owners", 11)) {
                    UUID id = NbtUtils.m_129233_(o);
                    if (t.owners.size() < MAX_OWNERS && !t.owners.contains(id)) {
                        t.owners.add(id);
                    }
                }
            }
            // The contains check keeps a missing key from reading as day 0; -1 means never.
            // LastRaid and LavaProbe below follow the same rule.
            t.ownersDay = tag.m_128441_("OwnersDay") ? tag.m_128454_("OwnersDay") : -1;
            // Without DangerDay, the value from the constructor (the Seen day) stays.
            if (tag.m_128441_("DangerDay")) t.dangerDay = tag.m_128454_("DangerDay");
            t.protectedUntil = tag.m_128454_("ProtectedUntil");
            t.score = tag.m_128451_("Score");
            t.extent = tag.m_128451_("Extent");
            t.lessons = tag.m_128451_("Lessons");
            t.raids = tag.m_128451_("Raids");
            t.won = tag.m_128451_("Won");
            t.streak = tag.m_128451_("Streak");
            t.lastRaid = tag.m_128441_("LastRaid") ? tag.m_128454_("LastRaid") : -1;
            t.src = tag.m_128461_("Src");
            // A missing key means true, which matches save writing the key only for false.
            t.scouted = !tag.m_128441_("Scouted") || tag.m_128471_("Scouted");
            t.lavaProbeDay = tag.m_128441_("LavaProbe") ? tag.m_128454_("LavaProbe") : -1;
            t.map = tag.m_128425_("Map", 10) ? BaseMap.load(tag.m_128469_("Map")) : null;
            t.mercs = Math.max(0, tag.m_128451_("Mercs"));
            t.mercX = Math.max(0, tag.m_128451_("MercX"));
            t.wallFails = Math.max(0, tag.m_128451_("WallFails"));
            // Collects every key outside KEYS so that save can write it back unchanged.
            t.unknown = NestNbt.unknown(tag, KEYS);
            return t;
        }

        CompoundTag save() {
            // Starts from a copy of the unknown keys, so the puts below don't alter the stored
            // compound.
            CompoundTag tag = NestNbt.withUnknown(unknown);
            tag.m_128356_("Pos", pos.m_121878_());
            UUID owner = owner();
            if (owner != null) {
                // Owner repeats the first entry of owners next to the full Owners list; load lets
                // the list override it when present.
                tag.m_128362_("Owner", owner);
            }
            ListTag list = new ListTag();
            for (UUID id : owners) {
                list.add(NbtUtils.m_129226_(id));
            }
            tag.m_128365_("Owners", list);
            tag.m_128356_("OwnersDay", ownersDay);
            tag.m_128405_("Wealth", wealth);
            tag.m_128405_("Danger", danger);
            tag.m_128356_("DangerDay", dangerDay);
            tag.m_128356_("Seen", seenDay);
            tag.m_128356_("AvoidUntil", avoidUntil);
            tag.m_128356_("ProtectedUntil", protectedUntil);
            tag.m_128405_("Score", score);
            tag.m_128405_("Extent", extent);
            tag.m_128405_("Lessons", lessons);
            tag.m_128405_("Raids", raids);
            tag.m_128405_("Won", won);
            tag.m_128405_("Streak", streak);
            tag.m_128356_("LastRaid", lastRaid);
            // Src, LavaProbe, Map and the three counters are written only when they differ from
            // what load assumes for a missing key.
            if (!src.isEmpty()) tag.m_128359_("Src", src);
            if (!scouted) {
                tag.m_128379_("Scouted", false);
            }
            if (lavaProbeDay >= 0) tag.m_128356_("LavaProbe", lavaProbeDay);
            if (map != null) tag.m_128365_("Map", map.save());
            if (mercs > 0) tag.m_128405_("Mercs", mercs);
            if (mercX > 0) tag.m_128405_("MercX", mercX);
            if (wallFails > 0) tag.m_128405_("WallFails", wallFails);
            return tag;
        }
    }

    /** Positions of the nest's yard, outer gate and hall; any of them may be null. */
    public record Anchors(@Nullable BlockPos yard, @Nullable BlockPos gateOut, @Nullable BlockPos hall) {
        /**
         * Each anchor is optional. getPos gives null for a key that is missing or not a long, and
         * putPos skips null, so a null anchor round-trips as null.
         */
        static Anchors load(CompoundTag tag) {
            return new Anchors(NestNbt.getPos(tag, "Yard"), NestNbt.getPos(tag, "GateOut"),
                NestNbt.getPos(tag, "Hall"));
        }

        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            NestNbt.putPos(tag, "Yard", yard);
            NestNbt.putPos(tag, "GateOut", gateOut);
            NestNbt.putPos(tag, "Hall", hall);
            return tag;
        }
    }

    /** One raid in the log. */
    public record RaidLogEntry(int id, long day, BlockPos target, RaidOutcome outcome, @Nullable RaidEnd end, int size,
                               int lost, int value) {
        /**
         * Outcome falls back to ABORTED when it is missing or names no constant. End stays null
         * only when the key is absent or not a string (type 8); an unrecognized name becomes
         * STALE.
         */
        static RaidLogEntry load(CompoundTag tag) {
            return new RaidLogEntry(tag.m_128451_("Id"), tag.m_128454_("Day"), BlockPos.m_122022_(tag.m_128454_("Target")),
                NestNbt.getEnum(tag, "Outcome", RaidOutcome.class, RaidOutcome.ABORTED),
                tag.m_128425_("End", 8) ? NestNbt.byKey(RaidEnd.class, tag.m_128461_("End"),
                    RaidEnd.STALE) : null,
                tag.m_128451_("Size"), tag.m_128451_("Lost"), tag.m_128451_("Value"));
        }

        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.m_128405_("Id", id);
            tag.m_128356_("Day", day);
            tag.m_128356_("Target", target.m_121878_());
            tag.m_128359_("Outcome", NestNbt.key(outcome));
            // Writing End only when it is non-null lets load tell "no end" apart from an unknown
            // one.
            if (end != null) tag.m_128359_("End", NestNbt.key(end));
            tag.m_128405_("Size", size);
            tag.m_128405_("Lost", lost);
            tag.m_128405_("Value", value);
            return tag;
        }
    }

    public final List<TargetMemory> targets = new ArrayList<>();
    public long lastRaidDay = -1;
    public int raidsWon, raidsLost;

    /** Game day of the latest decision, -1 if none. */
    public long decided = -1;

    /** -1 if unset. */
    public long nextRaidDay = -1;

    /** Number the next raid gets; at least 1. */
    public int nextRaidId = 1;

    /** -1 if unset. */
    public long nextVillageDay = -1;

    /** -1 if unset. */
    public long villageDecided = -1;

    public @Nullable Anchors anchors;

    /** Newest last, capped at MAX_LOG. */
    public final List<RaidLogEntry> raidLog = new ArrayList<>();

    public CompoundTag extra = new CompoundTag();

    public LessonBook lessons = new LessonBook();

    /** Keys we don't read, kept so saving doesn't drop them. */
    private CompoundTag unknown = new CompoundTag();

    /**
     * Appends, then trims from the front, so the newest MAX_LOG entries stay in insertion order:
     * with 8 entries, adding a ninth removes the first.
     */
    public void log(RaidLogEntry entry) {
        raidLog.add(entry);
        while (raidLog.size() > MAX_LOG) {
            raidLog.remove(0);
        }
    }

    public static NestMemory load(CompoundTag tag) {
        NestMemory m = new NestMemory();
        // Type 10 selects the compound entries. Entries past the first MAX_TARGETS are skipped
        // without being parsed.
        for (Tag t : tag.m_128437_("Targets", 10)) {
            if (m.targets.size() < MAX_TARGETS) {
                m.targets.add(TargetMemory.load((CompoundTag) t));
            }
        }
        m.lastRaidDay = tag.m_128441_("LastRaidDay") ? tag.m_128454_("LastRaidDay") : -1;
        m.raidsWon = tag.m_128451_("RaidsWon");
        m.raidsLost = tag.m_128451_("RaidsLost");
        m.decided = tag.m_128441_("Decided") ? tag.m_128454_("Decided") : -1;
        m.nextRaidDay = tag.m_128441_("NextRaidDay") ? tag.m_128454_("NextRaidDay") : -1;
        // Clamped to at least 1, so a stored 0 or a negative id restarts numbering at 1.
        m.nextRaidId = tag.m_128441_("NextRaidId") ? Math.max(1, tag.m_128451_("NextRaidId")) : 1;
        m.nextVillageDay = tag.m_128441_("NextVillageDay") ? tag.m_128454_("NextVillageDay") : -1;
        m.villageDecided = tag.m_128441_("VillageDecided") ? tag.m_128454_("VillageDecided") : -1;
        m.anchors = tag.m_128425_("Anchors", 10) ? Anchors.load(tag.m_128469_("Anchors")) : null;
        // Going through log means a stored log longer than MAX_LOG keeps only its last MAX_LOG
        // entries.
        for (Tag t : tag.m_128437_("RaidLog", 10)) {
            m.log(RaidLogEntry.load((CompoundTag) t));
        }
        // Copied so the loaded memory doesn't share this compound with the source tag; save copies
        // it again for the same reason.
        m.extra = tag.m_128469_("Extra").m_6426_();
        m.lessons = LessonBook.load(tag.m_128469_("Learned"));
        m.unknown = NestNbt.unknown(tag, KEYS);
        return m;
    }

    public CompoundTag save() {
        CompoundTag tag = NestNbt.withUnknown(unknown);
        ListTag list = new ListTag();
        for (TargetMemory t : targets) {
            list.add(t.save());
        }
        tag.m_128365_("Targets", list);
        tag.m_128356_("LastRaidDay", lastRaidDay);
        tag.m_128405_("RaidsWon", raidsWon);
        tag.m_128405_("RaidsLost", raidsLost);
        // Unlike nextVillageDay and villageDecided, these -1 defaults are written out; load maps
        // both a stored -1 and a missing key to -1.
        tag.m_128356_("Decided", decided);
        tag.m_128356_("NextRaidDay", nextRaidDay);
        tag.m_128405_("NextRaidId", nextRaidId);
        if (nextVillageDay >= 0) tag.m_128356_("NextVillageDay", nextVillageDay);
        if (villageDecided >= 0) tag.m_128356_("VillageDecided", villageDecided);
        if (anchors != null) tag.m_128365_("Anchors", anchors.save());
        ListTag log = new ListTag();
        for (RaidLogEntry e : raidLog) {
            log.add(e.save());
        }
        tag.m_128365_("RaidLog", log);
        tag.m_128365_("Extra", extra.m_6426_());
        // An empty lesson book writes no Learned key.
        if (!lessons.isEmpty()) {
            tag.m_128365_("Learned", lessons.save());
        }
        return tag;
    }
}
