/*
 * Holds one raid's state as public mutable fields, with nested Cart and Mortar records that each
 * carry their own save/load pair. Raid.load builds a fresh Raid from a tag, reading each key with
 * a default when it is absent, and fills the final Deaths and Cart objects in place. Raid.save
 * writes the fields back on top of the tag of keys that load found outside KEYS. Several keys are
 * written only when nonzero or true, and load reads their absence as zero or false, so a round
 * trip keeps the value. merge and addLoad pack carried items into at most MAX_LOAD stacks.
 */
package com.zenrovel.nest.raid;

import com.zenrovel.nest.NestNbt;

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
import net.minecraft.world.item.ItemStack;

/**
 * One raid's state and its NBT form. Keys this build does not know are kept verbatim across load and save.
 */
public final class Raid {
    /** Most item stacks the raid carries. */
    public static final int MAX_LOAD = 128;
    /** Most owners kept per raid. */
    public static final int MAX_OWNERS = 4;
    /**
     * Used only when the Extent key is missing, because load tests for the key first; a saved
     * extent of 0 loads back as 0.
     */
    public static final int DEFAULT_EXTENT = 16;

    /**
     * The default {@link #kind}. The field is a String so that a kind this build does not know survives a
     * load/save untouched.
     */
    public static final String KIND_RAID = "raid";
    /**
     * Every top-level key that load reads must be listed here. A key left out is also copied into
     * unknown, so a key that save writes only sometimes would come back stale: if Quenched were
     * missing here, a tag saved with Quenched 3 and then a raid with quenched 0 would still save
     * Quenched 3.
     */
    private static final Set<String> KEYS = Set.of("Id", "Kind", "Day", "Stage", "Since", "Moon", "Forced",
            "Probe", "Target", "Extent", "Owners", "From", "Camp", "CampSet", "CampAt", "FirstOut", "AssaultAt",
            "Depart", "Back", "BackFrom", "Hold", "Size", "Loot", "Reserve", "Members", "Lost", "Deaths", "Broke",
            "Breach", "Hurt", "Taken", "Delivered", "LastProgress", "Load", "Cart", "AwaySince", "End", "Lessons",
            "Told", "Quenched", "Stew", "Crows", "Tower", "Dives", "BreachAt", "TowerAt", "BreachKind", "Wolves",
            "Mortar");

    public int id;
    /** A String on purpose: a kind this build does not know must survive a load/save untouched. */
    public String kind = KIND_RAID;
    public long day;
    /**
     * Load passes MUSTER as the fallback when the Stage key is missing or not understood.
     */
    public RaidStage stage = RaidStage.MUSTER;
    public long since;
    public boolean moon;
    public boolean forced;
    public boolean probe;
    /**
     * The origin block means unset; load maps a missing Target to the same value through pos.
     */
    public BlockPos target = BlockPos.f_121853_;
    public int extent = DEFAULT_EXTENT;
    /** Capped at {@value #MAX_OWNERS} on load. */
    public final List<UUID> owners = new ArrayList<>();
    public BlockPos from = BlockPos.f_121853_;
    public BlockPos camp = BlockPos.f_121853_;
    public boolean campSet;
    /** -1 when unset or absent. */
    public long campAt = -1L;
    /** -1 when unset or absent. */
    public long firstOut = -1L;
    /** -1 when unset or absent. */
    public long assaultAt = -1L;
    public long depart;
    public long back;
    public BlockPos backFrom = BlockPos.f_121853_;
    public long hold;
    public int size;
    /**
     * Load keeps this true when the Loot key is absent, so only a stored false turns looting off.
     */
    public boolean loot = true;
    /**
     * On load, entries without a string K are dropped, and a missing role R falls back to FIGHTER.
     */
    public final List<Reserved> reserve = new ArrayList<>();
    /**
     * On load, entries without a UUID under U are dropped.
     */
    public final List<Member> members = new ArrayList<>();
    public int lost;
    /**
     * Final; load writes its counters in place instead of replacing the object.
     */
    public final Deaths deaths = new Deaths();
    public int broke;
    public boolean breach;
    public boolean hurt;
    @Nullable
    public BlockPos breachAt;
    /**
     * Empty means no breach kind; save leaves the key out when empty, and a missing string key
     * reads back as the empty string.
     */
    public String breachKind = "";
    @Nullable
    public BlockPos towerAt;
    public int taken;
    public int delivered;
    public long lastProgress;
    /** Items carried, at most {@value #MAX_LOAD} stacks. */
    public final List<ItemStack> load = new ArrayList<>();
    /**
     * Final; Cart.load fills this instance in place.
     */
    public final Cart cart = new Cart();
    /** -1 when unset. */
    public long awaySince = -1L;
    @Nullable
    public RaidEnd end;
    /** A {@link Lesson} bitmask. */
    public int lessons;
    public boolean told;
    public int quenched;
    public boolean stew;
    public int crows;
    public int tower;
    public int dives;
    public int wolves;
    /** Null when the raid has no mortar. */
    @Nullable
    public Mortar mortar;
    /** Keys this build does not know, kept verbatim across load and save. */
    private CompoundTag unknown = new CompoundTag();

    /** Deaths counted by cause. */
    public static final class Deaths {
        public int melee;
        public int ranged;
        public int golem;
        public int other;
        public int lava;

        /**
         * Sums all five cause counters.
         */
        public int total() {
            return melee + ranged + golem + other + lava;
        }
    }

    public enum CartState {
        NONE,
        PAPER,
        OUT,
        STRANDED,
        LOST
    }

    /** The raid's cart and its saved state. */
    public static final class Cart {
        /**
         * Same rule as the raid's KEYS: every key Cart.load reads belongs here, or it is also kept
         * in unknown.
         */
        private static final java.util.Set<String> KEYS = java.util.Set.of(
                "State", "Gen", "Horse", "Nbt", "Pos", "Since");

        public CartState state = CartState.NONE;
        public long gen;
        @Nullable
        public UUID horse;
        @Nullable
        public CompoundTag nbt;
        public BlockPos pos = BlockPos.f_121853_;
        /** Saved only while STRANDED. */
        public long since;
        /** Keys this build does not know, kept verbatim across load and save. */
        private CompoundTag unknown = new CompoundTag();

        /**
         * Pos, State and Gen are always written; Horse and Nbt only when set, and Nbt is written
         * as a copy so later edits to the cart's tag do not reach the saved tag.
         */
        CompoundTag save() {
            CompoundTag t = NestNbt.withUnknown(unknown);
            t.m_128359_("State", NestNbt.key(state));
            t.m_128356_("Gen", gen);
            if (horse != null) {
                t.m_128362_("Horse", horse);
            }
            if (nbt != null) {
                t.m_128365_("Nbt", nbt.m_6426_());
            }
            t.m_128356_("Pos", pos.m_121878_());
            // When the cart is not stranded Since is left out, so after a reload since reads as 0.
            if (state == CartState.STRANDED) {
                t.m_128356_("Since", since);
            }
            return t;
        }

        /**
         * Fills the given cart and returns it. Nbt is kept only if it is a compound (type 10) and
         * Pos only if it is a long (type 4); otherwise they fall back to null and the origin
         * block. State falls back to NONE.
         */
        static Cart load(CompoundTag t, Cart cart) {
            cart.state = NestNbt.getEnum(t, "State", CartState.class, CartState.NONE);
            cart.gen = t.m_128454_("Gen");
            cart.horse = t.m_128403_("Horse") ? t.m_128342_("Horse") : null;
            // Copied so the loaded cart does not share the tag with the caller's NBT tree.
            cart.nbt = t.m_128425_("Nbt", 10) ? t.m_128469_("Nbt").m_6426_() : null;
            cart.pos = t.m_128425_("Pos", 4) ? BlockPos.m_122022_(t.m_128454_("Pos")) : BlockPos.f_121853_;
            cart.since = t.m_128454_("Since");
            cart.unknown = NestNbt.unknown(t, KEYS);
            return cart;
        }
    }

    /** The mortar riding with a raid: shells, health, cart and crew. */
    public static final class Mortar {
        /**
         * Every key Mortar.load reads belongs here, or it is also kept in unknown.
         */
        private static final java.util.Set<String> KEYS = java.util.Set.of(
                "Shells", "Health", "Cart", "Out", "Spot", "Haulers", "Aimer", "Loader", "Told", "Broken");

        public int shells;
        public float health;
        @Nullable
        public UUID cart;
        public boolean out;
        @Nullable
        public BlockPos spot;
        /** At most two haulers. */
        public final List<UUID> haulers = new ArrayList<>(2);
        @Nullable
        public UUID aimer;
        @Nullable
        public UUID loader;
        public boolean told;
        public boolean broken;
        /** Keys this build does not know, kept verbatim across load and save. */
        private CompoundTag unknown = new CompoundTag();

        public Mortar(int shells, float health) {
            this.shells = shells;
            this.health = health;
        }

        /**
         * Flags are written only when true and ids only when set; load reads a missing flag as
         * false and a missing id as null, so leaving them out loses nothing.
         */
        CompoundTag save() {
            CompoundTag t = NestNbt.withUnknown(unknown);
            t.m_128405_("Shells", shells);
            t.m_128350_("Health", health);
            if (cart != null) {
                t.m_128362_("Cart", cart);
            }
            if (out) {
                t.m_128379_("Out", true);
            }
            NestNbt.putPos(t, "Spot", spot);
            if (!haulers.isEmpty()) {
                ListTag l = new ListTag();
                for (UUID u : haulers) {
                    l.add(NbtUtils.m_129226_(u));
                }
                t.m_128365_("Haulers", l);
            }
            if (aimer != null) {
                t.m_128362_("Aimer", aimer);
            }
            if (loader != null) {
                t.m_128362_("Loader", loader);
            }
            if (told) {
                t.m_128379_("Told", true);
            }
            if (broken) {
                t.m_128379_("Broken", true);
            }
            return t;
        }

        static Mortar load(CompoundTag t) {
            // Shells are clamped at zero, so a stored -3 loads as 0; a missing Health reads as
            // 0.0.
            Mortar m = new Mortar(Math.max(0, t.m_128451_("Shells")), t.m_128457_("Health"));
            m.cart = t.m_128403_("Cart") ? t.m_128342_("Cart") : null;
            m.out = t.m_128471_("Out");
            m.spot = NestNbt.getPos(t, "Spot");
            // Only int-array entries are read, so a missing key or a list of another type gives no
            // haulers; entries past the second are ignored.
            for (Tag e : t.m_128437_("Haulers", net.minecraft.nbt.Tag.TAG_INT_ARRAY)) {
                if (m.haulers.size() < 2) {
                    m.haulers.add(net.minecraft.nbt.NbtUtils.m_129233_(e));
                }
            }
            m.aimer = t.m_128403_("Aimer") ? t.m_128342_("Aimer") : null;
            m.loader = t.m_128403_("Loader") ? t.m_128342_("Loader") : null;
            m.told = t.m_128471_("Told");
            m.broken = t.m_128471_("Broken");
            m.unknown = NestNbt.unknown(t, KEYS);
            return m;
        }

        /** True if the id is a hauler, the aimer or the loader. */
        public boolean crew(UUID u) {
            // A null aimer or loader never matches, because equals is called on the non-null
            // argument; u itself must not be null.
            return haulers.contains(u) || u.equals(aimer) || u.equals(loader);
        }
    }

    /** {@code was}, when set, is the home kind to use instead of {@code kind}. */
    public record Reserved(String kind, RaidRole role, @Nullable String was) {
        /**
         * Leaves was null, so homeKind returns kind.
         */
        public Reserved(String kind, RaidRole role) {
            this(kind, role, null);
        }

        /**
         * With kind "x" and was "y" this returns "y"; with was null it returns "x".
         */
        public String homeKind() {
            return was != null ? was : kind;
        }
    }

    public record Member(UUID uuid, RaidRole role) {
    }

    /** Merges the stack into {@link #load}, capped at {@link #MAX_LOAD} stacks. Returns the remainder that
     *  didn't fit. */
    public ItemStack addLoad(ItemStack stack) {
        // The list's stacks are changed in place; the argument is not, because merge works on a
        // copy.
        return merge(this.load, stack, MAX_LOAD);
    }

    /** Tops up matching stacks, then adds new stacks while fewer than {@code cap}. Returns the remainder. */
    public static ItemStack merge(List<ItemStack> into, ItemStack stack, int cap) {
        // A copy, so the caller's stack is never shrunk. Example: into holds one stack of 60 of an
        // item with max size 64, cap 2, and 70 are added. Top-up moves 4 (rest 66), one new stack
        // of 64 is split off (size 2, rest 2), the cap stops the loop, and 2 is returned.
        ItemStack rest = stack.m_41777_();
        for (ItemStack b : into) {
            if (rest.m_41619_()) {
                break;
            }
            // Only stacks of the same item and tags that are not yet full take a share.
            if (ItemStack.m_150942_(b, rest) && b.m_41613_() < b.m_41741_()) {
                int move = Math.min(rest.m_41613_(), b.m_41741_() - b.m_41613_());
                b.m_41769_(move);
                rest.m_41774_(move);
            }
        }
        while (!rest.m_41619_() && into.size() < cap) {
            // Each split takes at most one full stack, so each new entry respects the item's max
            // size.
            into.add(rest.m_41620_(rest.m_41741_()));
        }
        return rest;
    }

    // ---------- NBT ----------

    public static Raid load(CompoundTag t) {
        Raid r = new Raid();
        r.id = t.m_128451_("Id");
        // Kind must be a string tag (type 8); anything else gives KIND_RAID.
        r.kind = t.m_128425_("Kind", 8) ? t.m_128461_("Kind") : KIND_RAID;
        r.day = t.m_128454_("Day");
        r.stage = NestNbt.getEnum(t, "Stage", RaidStage.class, RaidStage.MUSTER);
        r.since = t.m_128454_("Since");
        r.moon = t.m_128471_("Moon");
        r.forced = t.m_128471_("Forced");
        r.probe = t.m_128471_("Probe");
        r.target = pos(t, "Target");
        // Tests for the key so that a stored 0 is kept rather than replaced by the default.
        r.extent = t.m_128441_("Extent") ? t.m_128451_("Extent") : DEFAULT_EXTENT;
        // Only int-array UUID entries are read, and any past MAX_OWNERS are dropped without
        // notice; save writes every owner in the list, so the cap is enforced only here.
        for (Tag e : t.m_128437_("Owners", net.minecraft.nbt.Tag.TAG_INT_ARRAY)) {
            if (r.owners.size() < MAX_OWNERS) {
                r.owners.add(NbtUtils.m_129233_(e));
            }
        }
        r.from = pos(t, "From");
        r.camp = pos(t, "Camp");
        r.campSet = t.m_128471_("CampSet");
        // A missing key gives the -1 sentinel; save always writes these three, so a stored -1
        // loads back as -1.
        r.campAt = t.m_128441_("CampAt") ? t.m_128454_("CampAt") : -1L;
        r.firstOut = t.m_128441_("FirstOut") ? t.m_128454_("FirstOut") : -1L;
        r.assaultAt = t.m_128441_("AssaultAt") ? t.m_128454_("AssaultAt") : -1L;
        r.depart = t.m_128454_("Depart");
        r.back = t.m_128454_("Back");
        r.backFrom = pos(t, "BackFrom");
        r.hold = t.m_128454_("Hold");
        r.size = t.m_128451_("Size");
        r.loot = !t.m_128441_("Loot") || t.m_128471_("Loot");
        for (Tag e : t.m_128437_("Reserve", net.minecraft.nbt.Tag.TAG_COMPOUND)) {
            CompoundTag c = (CompoundTag) e;
            if (c.m_128425_("K", 8)) {
                r.reserve.add(new Reserved(c.m_128461_("K"), NestNbt.getEnum(c, "R", RaidRole.class, RaidRole.FIGHTER),
                        c.m_128425_("Was", 8) ? c.m_128461_("Was") : null));
            }
        }
        for (Tag e : t.m_128437_("Members", net.minecraft.nbt.Tag.TAG_COMPOUND)) {
            CompoundTag c = (CompoundTag) e;
            if (c.m_128403_("U")) {
                r.members.add(new Member(c.m_128342_("U"), NestNbt.getEnum(c, "R", RaidRole.class, RaidRole.FIGHTER)));
            }
        }
        r.lost = t.m_128451_("Lost");
        // Absent "Deaths" reads as all zero.
        CompoundTag d = t.m_128469_("Deaths");
        r.deaths.melee = d.m_128451_("Melee");
        r.deaths.ranged = d.m_128451_("Ranged");
        r.deaths.golem = d.m_128451_("Golem");
        r.deaths.other = d.m_128451_("Other");
        r.deaths.lava = d.m_128451_("Lava");
        r.broke = t.m_128451_("Broke");
        r.breach = t.m_128471_("Breach");
        r.breachAt = NestNbt.getPos(t, "BreachAt");
        // A missing key reads as the empty string, which matches save leaving the key out when
        // empty.
        r.breachKind = t.m_128461_("BreachKind");
        r.towerAt = NestNbt.getPos(t, "TowerAt");
        r.hurt = t.m_128471_("Hurt");
        r.taken = t.m_128451_("Taken");
        r.delivered = t.m_128451_("Delivered");
        r.lastProgress = t.m_128454_("LastProgress");
        // Empty stacks, including entries whose Item tag could not be read, and any stacks past
        // MAX_LOAD are dropped.
        for (Tag e : t.m_128437_("Load", net.minecraft.nbt.Tag.TAG_COMPOUND)) {
            ItemStack s = ItemStack.m_41712_(((CompoundTag) e).m_128469_("Item"));
            if (!s.m_41619_() && r.load.size() < MAX_LOAD) {
                r.load.add(s);
            }
        }
        // A missing Cart key gives an empty compound, so every cart field takes its default.
        Cart.load(t.m_128469_("Cart"), r.cart);
        r.awaySince = t.m_128441_("AwaySince") ? t.m_128454_("AwaySince") : -1L;
        // An End key this build does not know reads as STALE.
        r.end = t.m_128425_("End", 8) ? NestNbt.byKey(RaidEnd.class, t.m_128461_("End"), RaidEnd.STALE) : null;
        // Read as the whole bitmask; bits with no matching Lesson are kept as they are.
        r.lessons = t.m_128451_("Lessons");
        r.told = t.m_128471_("Told");
        r.quenched = t.m_128451_("Quenched");
        r.stew = t.m_128471_("Stew");
        // Negative stored counts are clamped to zero; save writes these only when positive.
        r.crows = Math.max(0, t.m_128451_("Crows"));
        r.tower = Math.max(0, t.m_128451_("Tower"));
        r.dives = Math.max(0, t.m_128451_("Dives"));
        r.wolves = Math.max(0, t.m_128451_("Wolves"));
        // Only a compound Mortar tag creates a mortar; otherwise the raid has none.
        r.mortar = t.m_128425_("Mortar", 10) ? Mortar.load(t.m_128469_("Mortar")) : null;
        // Done last; the unknown tag is built from the keys of t that are not in KEYS.
        r.unknown = NestNbt.unknown(t, KEYS);
        return r;
    }

    public CompoundTag save() {
        // Starts from the kept unknown keys, so each known key written below replaces any
        // same-named leftover.
        CompoundTag t = NestNbt.withUnknown(unknown);
        t.m_128405_("Id", this.id);
        t.m_128359_("Kind", this.kind);
        t.m_128356_("Day", this.day);
        t.m_128359_("Stage", NestNbt.key(this.stage));
        t.m_128356_("Since", this.since);
        t.m_128379_("Moon", this.moon);
        t.m_128379_("Forced", this.forced);
        t.m_128379_("Probe", this.probe);
        // Positions are written as packed longs.
        t.m_128356_("Target", this.target.m_121878_());
        t.m_128405_("Extent", this.extent);
        ListTag owns = new ListTag();
        for (UUID u : this.owners) {
            owns.add(NbtUtils.m_129226_(u));
        }
        t.m_128365_("Owners", owns);
        t.m_128356_("From", this.from.m_121878_());
        t.m_128356_("Camp", this.camp.m_121878_());
        t.m_128379_("CampSet", this.campSet);
        t.m_128356_("CampAt", this.campAt);
        t.m_128356_("FirstOut", this.firstOut);
        t.m_128356_("AssaultAt", this.assaultAt);
        t.m_128356_("Depart", this.depart);
        t.m_128356_("Back", this.back);
        t.m_128356_("BackFrom", this.backFrom.m_121878_());
        t.m_128356_("Hold", this.hold);
        t.m_128405_("Size", this.size);
        t.m_128379_("Loot", this.loot);
        ListTag res = new ListTag();
        for (Reserved e : this.reserve) {
            CompoundTag c = new CompoundTag();
            c.m_128359_("K", e.kind());
            c.m_128359_("R", NestNbt.key(e.role()));
            if (e.was() != null) {
                c.m_128359_("Was", e.was());
            }
            res.add(c);
        }
        t.m_128365_("Reserve", res);
        ListTag mem = new ListTag();
        for (Member m : this.members) {
            CompoundTag c = new CompoundTag();
            c.m_128362_("U", m.uuid());
            c.m_128359_("R", NestNbt.key(m.role()));
            mem.add(c);
        }
        t.m_128365_("Members", mem);
        t.m_128405_("Lost", this.lost);
        CompoundTag d = new CompoundTag();
        d.m_128405_("Melee", this.deaths.melee);
        d.m_128405_("Ranged", this.deaths.ranged);
        d.m_128405_("Golem", this.deaths.golem);
        d.m_128405_("Other", this.deaths.other);
        // Lava only when nonzero.
        if (this.deaths.lava > 0) {
            d.m_128405_("Lava", this.deaths.lava);
        }
        t.m_128365_("Deaths", d);
        t.m_128405_("Broke", this.broke);
        t.m_128379_("Breach", this.breach);
        NestNbt.putPos(t, "BreachAt", this.breachAt);
        if (!this.breachKind.isEmpty()) {
            t.m_128359_("BreachKind", this.breachKind);
        }
        NestNbt.putPos(t, "TowerAt", this.towerAt);
        t.m_128379_("Hurt", this.hurt);
        t.m_128405_("Taken", this.taken);
        t.m_128405_("Delivered", this.delivered);
        t.m_128356_("LastProgress", this.lastProgress);
        ListTag load = new ListTag();
        for (ItemStack s : this.load) {
            CompoundTag c = new CompoundTag();
            // Each stack is wrapped in its own compound under Item, which is the shape load reads
            // back.
            c.m_128365_("Item", s.m_41739_(new CompoundTag()));
            load.add(c);
        }
        t.m_128365_("Load", load);
        t.m_128365_("Cart", this.cart.save());
        t.m_128356_("AwaySince", this.awaySince);
        if (this.end != null) {
            t.m_128359_("End", NestNbt.key(this.end));
        }
        t.m_128405_("Lessons", this.lessons);
        // These optional fields are written only when set or positive, and load reads their
        // absence as false or zero.
        if (this.told) {
            t.m_128379_("Told", true);
        }
        if (this.quenched > 0) {
            t.m_128405_("Quenched", this.quenched);
        }
        if (this.stew) {
            t.m_128379_("Stew", true);
        }
        if (this.crows > 0) {
            t.m_128405_("Crows", this.crows);
        }
        if (this.tower > 0) {
            t.m_128405_("Tower", this.tower);
        }
        if (this.dives > 0) {
            t.m_128405_("Dives", this.dives);
        }
        if (this.wolves > 0) {
            t.m_128405_("Wolves", this.wolves);
        }
        if (this.mortar != null) {
            t.m_128365_("Mortar", this.mortar.save());
        }
        return t;
    }

    /**
     * Maps a missing or unreadable position to the origin block, so the non-null position fields
     * never load as null.
     */
    private static BlockPos pos(CompoundTag t, String key) {
        BlockPos p = NestNbt.getPos(t, key);
        return p != null ? p : BlockPos.f_121853_;
    }
}
