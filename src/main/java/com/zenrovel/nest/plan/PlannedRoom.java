/*
 * Holds one planned room as a record and turns it into and out of an NBT compound. load and save
 * mirror each other over the same eight keys, and the unknown tag carries every other key, so a
 * save after a load keeps all tags, known or not.
 */
package com.zenrovel.nest.plan;

import com.zenrovel.nest.NestNbt;

import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * One room record: type + local-frame box + rotation + stage + the port of the parent it bites off +
 * rock family + variant. Tags this record does not know are carried along in {@code unknown}.
 */
public record PlannedRoom(String type, BoundingBox box, int rot, int stage, int parent, int port,
                          RockFamily family, int variant, CompoundTag unknown) {

    /**
     * Every key that load reads and save writes; any other key in the tag goes into unknown, so a
     * new field needs its key here or it is also kept as unknown.
     */
    private static final Set<String> KEYS = Set.of("Type", "Box", "Rot", "Stage", "Parent", "Port", "Family", "Variant");

    @Nullable
    public RoomType roomType() {
        // Null when the stored type string names no RoomType.
        return RoomType.byName(type);
    }

    public static PlannedRoom load(CompoundTag tag) {
        // Missing keys fall back: Stage to 1, Parent to -1, Family to STONE, Box to a one-block
        // box at the origin; Rot is masked to 0..3, so a stored 5 loads as 1.
        return new PlannedRoom(tag.m_128461_("Type"),
                NestNbt.box(tag, "Box", new BoundingBox(0, 0, 0, 0, 0, 0)),
                tag.m_128451_("Rot") & 3,
                tag.m_128441_("Stage") ? tag.m_128451_("Stage") : 1,
                tag.m_128441_("Parent") ? tag.m_128451_("Parent") : -1,
                tag.m_128451_("Port"),
                NestNbt.getEnum(tag, "Family", RockFamily.class, RockFamily.STONE),
                tag.m_128451_("Variant"),
                NestNbt.unknown(tag, KEYS));
    }

    public CompoundTag save() {
        // Unknown tags go in first so the known keys written next take precedence over any of the
        // same name.
        CompoundTag tag = NestNbt.withUnknown(unknown);
        tag.m_128359_("Type", type);
        tag.m_128385_("Box", NestNbt.box(box));
        tag.m_128405_("Rot", rot);
        tag.m_128405_("Stage", stage);
        tag.m_128405_("Parent", parent);
        tag.m_128405_("Port", port);
        tag.m_128359_("Family", NestNbt.key(family));
        tag.m_128405_("Variant", variant);
        return tag;
    }
}
