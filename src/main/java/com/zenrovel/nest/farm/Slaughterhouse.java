package com.zenrovel.nest.farm;

import com.zenrovel.nest.Nest;
import com.zenrovel.nest.build.Anchors;
import com.zenrovel.nest.build.LocalFrame;
import com.zenrovel.nest.build.NestLayout;
import com.zenrovel.nest.build.kits.ExtraKit;
import com.zenrovel.nest.forge.NestFurniture;
import com.zenrovel.nest.secret.Extra;
import com.zenrovel.nest.secret.NestExtras;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;

/**
 * The slaughterhouse beside the workshop: once dug, the larder moves into it (its barrel,
 * chains and carcasses), the Butcher works at its chopping block, and a smoker sits in its
 * niche. The move itself runs in {@link Farmstead#tick}.
 */
public final class Slaughterhouse {
    private Slaughterhouse() {
    }

    /** The dug room, or null. */
    @Nullable
    private static Extra dug(Nest n) {
        Extra e = NestExtras.of(n, "slaughter");
        // The spot count is checked because the spots are later read by fixed indexes into
        // e.spots.
        return e != null && e.state == 2 && e.face != null && e.spots.length >= ExtraKit.SLAUGHTER_SPOTS.size()
                ? e : null;
    }

    /** The dug room once the larder has moved into it, or null. */
    @Nullable
    public static Extra larderRoom(Nest n) {
        // If the room is lost after the move, this returns null even though the larder has moved.
        return n.larder.moved == 1 ? dug(n) : null;
    }

    /** The larder's pieces in the room: the barrel, then each chain before its carcass. */
    public static List<Anchors.Furniture> larderCells(Extra e) {
        // Without a facing the pieces face south.
        Direction face = e.face != null ? e.face : Direction.SOUTH;
        return List.of(
                new Anchors.Furniture(e.spot(ExtraKit.SPOT_BARREL), NestFurniture.LARDER_BARREL, face),
                new Anchors.Furniture(e.spot(ExtraKit.SPOT_CHAIN_1), NestFurniture.CHAIN_1, face),
                new Anchors.Furniture(e.spot(ExtraKit.SPOT_CARCASS_1), NestFurniture.CARCASS_1, face),
                new Anchors.Furniture(e.spot(ExtraKit.SPOT_CHAIN_2), NestFurniture.CHAIN_2, face),
                new Anchors.Furniture(e.spot(ExtraKit.SPOT_CARCASS_2), NestFurniture.CARCASS_2, face));
    }

    /**
     * Whether the larder waits for the slaughterhouse instead of standing in the workshop: the
     * room is on and not moved into yet, and it stands or can still find a place.
     */
    public static boolean holdsLarder(Nest n, NestLayout layout) {
        if (n.larder.moved == 1 || !Farmstead.on(n, "slaughter")) {
            return false;
        }
        Extra e = NestExtras.of(n, "slaughter");
        if (e != null) {
            // An existing record holds the larder in every state but 3.
            return e.state != 3;
        }
        // Without a record, the larder waits only while the survey has not given up for lack of
        // rock and at least one place is left.
        return !"no_rock".equals(n.secrets.farmWhy[Farmstead.index("slaughter")])
                && !FarmSurveyor.candidates(n, layout, "slaughter").isEmpty();
    }

    /** The smoker niche of the dug room, facing across the room. */
    @Nullable
    public static Anchors.TrophySlot niche(Nest n) {
        Extra e = dug(n);
        if (e == null) {
            return null;
        }
        LocalFrame f = ExtraKit.frame(BlockPos.m_122022_(e.cells[0]), e.face);
        // West in the room's own frame, turned into world space.
        return new Anchors.TrophySlot(e.spot(ExtraKit.SPOT_NICHE), f.toWorld(Direction.WEST), false, null);
    }

    public static boolean isNiche(Nest n, long pos) {
        Extra e = dug(n);
        // Compared as packed positions.
        return e != null && e.spots[ExtraKit.SPOT_NICHE] == pos;
    }

    /** Where the larder is: in the room, waiting for it, or in the workshop. */
    public static Component where(Nest n) {
        Extra room = larderRoom(n);
        if (room != null) {
            BlockPos at = room.spot(ExtraKit.SPOT_BARREL);
            return Component.m_237110_("zenrovel.larder.where.room",
                    at.m_123341_() + " " + at.m_123342_() + " " + at.m_123343_());
        }
        Extra e = NestExtras.of(n, "slaughter");
        // This is reached only when the larder is not in the room, so "moving" means the room is
        // on and its record is not in state 3.
        return Component.m_237115_(e != null && e.state != 3 && Farmstead.on(n, "slaughter")
                ? "zenrovel.larder.where.moving" : "zenrovel.larder.where.workshop");
    }
}
