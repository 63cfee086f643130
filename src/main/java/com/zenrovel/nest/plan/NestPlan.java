/*
 * Holds a finished nest blueprint as an immutable record: the origin, facing, rooms, corridors,
 * claim box and nearby structure boxes. The compact constructor copies every list and caps the
 * structures at MAX_STRUCTS. load rebuilds a plan from a compound tag and falls back to defaults
 * for missing or invalid fields. save writes the plan back out, and keys listed outside KEYS pass
 * through both unchanged.
 */
package com.zenrovel.nest.plan;

import com.zenrovel.nest.NestNbt;
import com.zenrovel.nest.SiteKind;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/** A finished blueprint. Immutable; unknown tags are carried through a save. */
public record NestPlan(
        BlockPos origin, Direction facing, SiteKind site, long seed, int layout,
        List<PlannedRoom> rooms, List<Corridor> corridors, BoundingBox claim,
        List<BoundingBox> structs, String biome, CompoundTag unknown
) {
    /** Layout version written by the planner. */
    public static final int LAYOUT_V1 = 1;
    /**
     * Applied in the constructor: a plan given 20 structure boxes keeps only the first 16.
     */
    public static final int MAX_STRUCTS = 16;

    /**
     * Copying means later changes to the caller's lists cannot reach the plan, and List.copyOf
     * rejects null elements.
     */
    public NestPlan {
        rooms = List.copyOf(rooms);
        corridors = List.copyOf(corridors);
        structs = List.copyOf(structs.size() > MAX_STRUCTS
                ? structs.subList(0, MAX_STRUCTS) : structs);
    }

    /**
     * Keys read directly by load; any other key is kept in unknown.
     */
    private static final Set<String> KEYS = Set.of("Origin", "Facing", "Site",
            "Seed", "Layout", "Rooms", "Corridors", "Claim", "Structs", "Biome");

    /** An empty plan, for a nest whose claim is already decided but whose rooms
     *  are not. */
    public static NestPlan of(BlockPos origin, Direction facing, SiteKind site,
                              long seed, BoundingBox claim) {
        // Starts at LAYOUT_V1 with no rooms, corridors or structures and an empty biome.
        return new NestPlan(origin, facing, site, seed, LAYOUT_V1,
                List.of(), List.of(), claim, List.of(), "", new CompoundTag());
    }

    public static NestPlan load(CompoundTag t) {
        BlockPos origin = NestNbt.getPos(t, "Origin");
        // A missing origin falls back to a fixed constant position rather than failing.
        if (origin == null) origin = BlockPos.f_121853_;
        Direction face = Direction.m_122402_(t.m_128461_("Facing"));
        // A facing that is missing or not horizontal becomes SOUTH.
        if (face == null || !face.m_122434_().m_122479_()) face = Direction.SOUTH;

        List<PlannedRoom> rooms = new ArrayList<>();
        // Entries are loaded in stored order, which the parent and corridor indices refer to.
        for (Tag r : t.m_128437_("Rooms", 10)) rooms.add(PlannedRoom.load((CompoundTag) r));
        List<Corridor> corridors = new ArrayList<>();
        for (Tag c : t.m_128437_("Corridors", 10)) corridors.add(Corridor.load((CompoundTag) c));
        List<BoundingBox> structs = new ArrayList<>();
        // Only int-array entries are read, and an array with other than six values is dropped; the
        // constructor then applies the MAX_STRUCTS cap.
        for (Tag s : t.m_128437_("Structs", 11)) {
            int[] a = ((IntArrayTag) s).m_128648_();
            if (a.length == 6) structs.add(NestNbt.box(a, null));
        }
        // Site defaults to HILLSIDE, a missing Layout to LAYOUT_V1, and a missing Claim to a box
        // around the origin alone.
        return new NestPlan(origin, face, NestNbt.getEnum(t, "Site", SiteKind.class,
                        SiteKind.HILLSIDE),
                t.m_128454_("Seed"),
                t.m_128441_("Layout") ? t.m_128451_("Layout") : LAYOUT_V1,
                rooms, corridors,
                NestNbt.box(t, "Claim", new BoundingBox(origin)),
                structs, t.m_128461_("Biome"), NestNbt.unknown(t, KEYS));
    }

    public CompoundTag save() {
        // Unknown tags are written first, so the known keys below overwrite any duplicates.
        CompoundTag t = NestNbt.withUnknown(unknown);
        t.m_128356_("Origin", origin.m_121878_());
        t.m_128359_("Facing", facing.m_122433_());
        t.m_128359_("Site", NestNbt.key(site));
        t.m_128356_("Seed", seed);
        t.m_128405_("Layout", layout);
        // Rooms keep their list order, so index fields in rooms and corridors stay valid after a
        // reload.
        ListTag rl = new ListTag();
        for (PlannedRoom r : rooms) rl.add(r.save());
        t.m_128365_("Rooms", rl);
        ListTag cl = new ListTag();
        for (Corridor c : corridors) cl.add(c.save());
        t.m_128365_("Corridors", cl);
        t.m_128385_("Claim", NestNbt.box(claim));
        ListTag sl = new ListTag();
        for (BoundingBox s : structs) sl.add(new IntArrayTag(NestNbt.box(s)));
        t.m_128365_("Structs", sl);
        t.m_128359_("Biome", biome);
        return t;
    }
}
