/*
 * Holds the state of one village raid in public fields and converts it to and from a CompoundTag.
 * `load` builds a fresh instance key by key. It drops list entries that lack their required keys,
 * falls back to defaults for missing values, and caps the told list. `save` writes the fields
 * back, writing some counters and lists only when they are positive or non-empty. `load` passes
 * the tag and `KEYS` to `NestNbt.unknown` and keeps the result, and `save` starts from
 * `NestNbt.withUnknown` of it before writing its own keys. `count` and `roleOf` answer role
 * questions over the members and reserved slots.
 */
package com.zenrovel.nest.village;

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

/** State of one village raid, saved to and loaded from NBT. */
public final class VillageRaid {

    public enum Stage { MUSTER, RIDE, RAID, HOME }

    public enum End {
        DAWN, DONE, LOST, OWNER_AWAY, NOBODY, TIMEOUT, ADMIN, ABANDONED, PEACEFUL, DISABLED, SLEEP, STALE
    }

    public enum Role { COWBOY, GUARD }

    /** A raid member and its role. */
    public record Member(UUID uuid, Role role) {}

    /** A reserved slot, by kind and role. */
    public record Reserved(String kind, Role role) {}

    /** Saved entity data held in the column, with its home and rider. */
    public record Held(CompoundTag nbt, long home, UUID rider) {
        /**
         * Reads the UUID stored in the saved entity data, or gives null when the data holds none.
         */
        @Nullable public UUID uuid() { return nbt.m_128403_("UUID") ? nbt.m_128342_("UUID") : null; }
    }

    public static final int MAX_LOAD = 12;

    /** Cap on the told list when loading. */
    public static final int MAX_TOLD = 16;

    public int id;
    public long day;
    public Stage stage = Stage.MUSTER;
    public long since;

    public long bell;
    public BlockPos edge = BlockPos.f_121853_;
    public BlockPos from = BlockPos.f_121853_;
    public long depart;
    public long back;
    public BlockPos backFrom = BlockPos.f_121853_;
    public long hold;
    public int size;

    public final List<Member> members = new ArrayList<>();
    public final List<Reserved> reserve = new ArrayList<>();
    public int taken;
    public int lost;
    public int zooed;
    public int cowboys;

    public final List<UUID> told = new ArrayList<>();
    public final List<Held> column = new ArrayList<>();
    public final List<ItemStack> load = new ArrayList<>();

    @Nullable public End end;
    /**
     * Both this and `rang` use -1 when unset. `load` restores -1 when the key is absent and `save`
     * always writes them, so -1 survives a round trip.
     */
    public long firstOut = -1;
    public long rang = -1;

    private CompoundTag unknown = new CompoundTag();

    public BlockPos bellPos() {
        return BlockPos.m_122022_(bell);
    }

    /**
     * Counts members and reserved slots together. For example, two guard members plus one guard
     * slot in reserve give 3 for GUARD.
     */
    public int count(Role role) {
        int n = 0;
        for (Member m : members) n += m.role() == role ? 1 : 0;
        for (Reserved r : reserve) n += r.role() == role ? 1 : 0;
        return n;
    }

    @Nullable
    public Role roleOf(UUID uuid) {
        // Returns the role of the first matching member. Reserved slots carry no UUID, so they are
        // never matched, and a non-member gives null.
        for (Member m : members) if (m.uuid().equals(uuid)) return m.role();
        return null;
    }

    public static VillageRaid load(CompoundTag tag) {
        VillageRaid r = new VillageRaid();
        r.id = tag.m_128451_("Id");
        r.day = tag.m_128454_("Day");
        // A missing or unreadable stage falls back to MUSTER, the same value as the field default.
        r.stage = NestNbt.getEnum(tag, "Stage", Stage.class, Stage.MUSTER);
        r.since = tag.m_128454_("Since");
        r.bell = tag.m_128454_("Bell");
        r.edge = pos(tag, "Edge");
        r.from = pos(tag, "From");
        r.depart = tag.m_128454_("Depart");
        r.back = tag.m_128454_("Back");
        r.backFrom = pos(tag, "BackFrom");
        r.hold = tag.m_128454_("Hold");
        r.size = tag.m_128451_("Size");
        // Type 10 selects compound entries. An entry without a "U" UUID is skipped, and a missing
        // role becomes GUARD.
        for (Tag e : tag.m_128437_("Members", 10)) {
            CompoundTag t = (CompoundTag) e;
            if (t.m_128403_("U")) {
                r.members.add(new Member(t.m_128342_("U"), NestNbt.getEnum(t, "Role", Role.class, Role.GUARD)));
            }
        }
        for (Tag e : tag.m_128437_("Reserve", 10)) {
            CompoundTag t = (CompoundTag) e;
            // Type 8 requires "K" to be a string, so a slot without a kind is dropped rather than
            // loaded as an empty kind.
            if (t.m_128425_("K", 8)) {
                r.reserve.add(new Reserved(t.m_128461_("K"),
                        NestNbt.getEnum(t, "Role", Role.class, Role.GUARD)));
            }
        }
        r.taken = tag.m_128451_("Taken");
        r.zooed = tag.m_128451_("Zooed");
        r.lost = tag.m_128451_("Lost");
        r.cowboys = tag.m_128451_("Cowboys");
        // Type 11 selects int-array tags, which hold the UUIDs. Only the first `MAX_TOLD` are
        // kept, so a save holding 20 loads as 16.
        for (Tag e : tag.m_128437_("Told", 11)) {
            if (r.told.size() < MAX_TOLD) r.told.add(NbtUtils.m_129233_(e));
        }
        // A string End is mapped through `byKey` with STALE as the fallback for unrecognised
        // names. An absent key leaves `end` null, matching `save`, which writes End only when it
        // is set.
        r.end = tag.m_128425_("End", 8)
                ? NestNbt.byKey(End.class, tag.m_128461_("End"), End.STALE) : null;
        r.firstOut = tag.m_128441_("FirstOut") ? tag.m_128454_("FirstOut") : -1;
        r.rang = tag.m_128441_("Rang") ? tag.m_128454_("Rang") : -1;
        for (Tag e : tag.m_128437_("Column", 10)) {
            CompoundTag t = (CompoundTag) e;
            // A column entry needs both a compound "Nbt" and a "Rider" UUID. Otherwise it is
            // skipped, and Home reads as 0 when absent.
            if (t.m_128425_("Nbt", 10) && t.m_128403_("Rider")) {
                r.column.add(new Held(t.m_128469_("Nbt").m_6426_(), t.m_128454_("Home"),
                        t.m_128342_("Rider")));
            }
        }
        for (Tag e : tag.m_128437_("Load", 10)) {
            ItemStack stack = ItemStack.m_41712_((CompoundTag) e);
            // Stacks that read as empty are discarded, so `load` never holds empty entries.
            if (!stack.m_41619_()) r.load.add(stack);
        }
        r.unknown = NestNbt.unknown(tag, KEYS);
        return r;
    }

    public CompoundTag save() {
        // Starts from the preserved unknown entries. The known keys written below are then put on
        // top of them.
        CompoundTag tag = NestNbt.withUnknown(unknown);
        tag.m_128405_("Id", id);
        tag.m_128356_("Day", day);
        tag.m_128359_("Stage", NestNbt.key(stage));
        tag.m_128356_("Since", since);
        tag.m_128356_("Bell", bell);
        tag.m_128356_("Edge", edge.m_121878_());
        tag.m_128356_("From", from.m_121878_());
        tag.m_128356_("Depart", depart);
        tag.m_128356_("Back", back);
        tag.m_128356_("BackFrom", backFrom.m_121878_());
        tag.m_128356_("Hold", hold);
        tag.m_128405_("Size", size);

        ListTag list = new ListTag();
        for (Member m : members) {
            CompoundTag e = new CompoundTag();
            e.m_128362_("U", m.uuid());
            e.m_128359_("Role", NestNbt.key(m.role()));
            list.add(e);
        }
        tag.m_128365_("Members", list);
        ListTag reserved = new ListTag();
        for (Reserved slot : reserve) {
            CompoundTag e = new CompoundTag();
            e.m_128359_("K", slot.kind());
            e.m_128359_("Role", NestNbt.key(slot.role()));
            reserved.add(e);
        }
        tag.m_128365_("Reserve", reserved);

        tag.m_128405_("Taken", taken);
        // Zooed and Cowboys are omitted at zero. `load` reads an absent int as 0, so the value
        // round-trips unchanged.
        if (zooed > 0) tag.m_128405_("Zooed", zooed);
        tag.m_128405_("Lost", lost);
        if (cowboys > 0) tag.m_128405_("Cowboys", cowboys);
        ListTag toldList = new ListTag();
        for (UUID u : told) toldList.add(NbtUtils.m_129226_(u));
        tag.m_128365_("Told", toldList);
        if (end != null) tag.m_128359_("End", NestNbt.key(end));
        tag.m_128356_("FirstOut", firstOut);
        tag.m_128356_("Rang", rang);

        // Column and Load are written only when non-empty. An absent list reads back as empty,
        // leaving the lists empty after `load`.
        if (!column.isEmpty()) {
            ListTag held = new ListTag();
            for (Held h : column) {
                CompoundTag e = new CompoundTag();
                e.m_128365_("Nbt", h.nbt().m_6426_());
                e.m_128356_("Home", h.home());
                e.m_128362_("Rider", h.rider());
                held.add(e);
            }
            tag.m_128365_("Column", held);
        }
        if (!load.isEmpty()) {
            ListTag goods = new ListTag();
            load.forEach(stack -> goods.add(stack.m_41739_(new CompoundTag())));
            tag.m_128365_("Load", goods);
        }
        return tag;
    }

    /**
     * Falls back to the same zero position the fields start with whenever `NestNbt.getPos` finds
     * no position under the key.
     */
    private static BlockPos pos(CompoundTag tag, String key) {
        BlockPos p = NestNbt.getPos(tag, key);
        return p != null ? p : BlockPos.f_121853_;
    }

    /**
     * Names every key that `load` reads and `save` writes. `load` passes this set to
     * `NestNbt.unknown`, so a new key needs adding here as well as in both methods.
     */
    private static final Set<String> KEYS = Set.of(
            "Id", "Day", "Stage", "Since", "Bell", "Edge", "From", "Depart", "Back", "BackFrom",
            "Hold", "Size", "Members", "Reserve", "Taken", "Lost", "Cowboys",
            "Told", "End", "FirstOut", "Rang", "Column", "Load", "Zooed");
}
