/*
 * Carries one passage between planned rooms to and from a compound tag. load reads each field by
 * key, keeps only the low two bits of the rotation and collects every key outside KEYS into
 * unknown. save starts from those unknown tags and then writes the known fields, so unrecognised
 * tags survive a load and save round trip.
 */
package com.zenrovel.nest.plan;

import com.zenrovel.nest.NestNbt;

import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/** One passage between two planned rooms, with its geometry. */
public record Corridor(int from, int port, int to, BoundingBox box, int rot,
                       int length, int drop, int width, int height, CompoundTag unknown) {

    /**
     * Keys that load reads itself; any other key is kept in unknown.
     */
    private static final Set<String> KEYS =
            Set.of("From", "Port", "To", "Box", "Rot", "Len", "Drop", "W", "H");

    public static Corridor load(CompoundTag t) {
        // Rot is masked with 3, so a stored 5 loads as 1; W and H default to 3 when absent.
        return new Corridor(t.m_128451_("From"), t.m_128451_("Port"), t.m_128451_("To"),
                NestNbt.box(t, "Box", new BoundingBox(0, 0, 0, 0, 0, 0)),
                t.m_128451_("Rot") & 3, t.m_128451_("Len"), t.m_128451_("Drop"),
                t.m_128441_("W") ? t.m_128451_("W") : 3,
                t.m_128441_("H") ? t.m_128451_("H") : 3,
                NestNbt.unknown(t, KEYS));
    }

    public CompoundTag save() {
        // Unknown tags go in first so the known keys written below take precedence.
        CompoundTag t = NestNbt.withUnknown(unknown);
        t.m_128405_("From", from);
        t.m_128405_("Port", port);
        t.m_128405_("To", to);
        t.m_128385_("Box", NestNbt.box(box));
        t.m_128405_("Rot", rot);
        t.m_128405_("Len", length);
        t.m_128405_("Drop", drop);
        t.m_128405_("W", width);
        t.m_128405_("H", height);
        return t;
    }
}
