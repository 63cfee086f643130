package com.zenrovel.nest.farm;

import com.zenrovel.SZConfig;
import com.zenrovel.event.ModDays;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestAccess;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestMaterializer;
import com.zenrovel.nest.OpSafety;
import com.zenrovel.nest.SimEnv;
import com.zenrovel.nest.build.Anchors;
import com.zenrovel.nest.build.NestLayout;
import com.zenrovel.nest.forge.LarderState;
import com.zenrovel.nest.forge.NestFurniture;
import com.zenrovel.nest.forge.NestForge;
import com.zenrovel.nest.forge.NestLarder;
import com.zenrovel.nest.forge.Stockpile;
import com.zenrovel.nest.hq.Hq;
import com.zenrovel.nest.secret.Chronicle;
import com.zenrovel.nest.secret.Extra;
import com.zenrovel.nest.secret.NestExtras;
import com.zenrovel.nest.secret.Rooms;
import com.zenrovel.nest.village.VillageRaids;
import com.zenrovel.nest.village.Zoo;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * The nest's farmstead: which farm rooms a nest wants, their surveys, their upkeep on the nest's
 * slow tick and their paper day. It also moves the larder into a dug slaughterhouse and an empty
 * alcove smoker into its niche, and runs the upkeep nothing else runs: the hq, the zoo, the old
 * door carpets and the rooms' looks.
 */
public final class Farmstead {
    /**
     * The farm rooms in survey order; the index is the slot in the retry times, so this order must
     * match {@code Secrets.State}'s keys.
     */
    public static final List<String> KINDS = List.of("slaughter", "infirmary", "stable", "trophy",
            "mushroom", "lumber", "hq", "zoo", "mushroom2", "mushroom3", "kennel");
    /** Room key: the niche has had its smoker. */
    static final String SMOKER = "Smoker";

    private Farmstead() {
    }

    /** The kind's slot in the retry times, or -1. */
    public static int index(String kind) {
        return KINDS.indexOf(kind);
    }

    /** The kind's switch. */
    public static boolean on(String kind) {
        return switch (kind) {
            case "slaughter" -> SZConfig.farmSlaughter();
            case "infirmary" -> SZConfig.farmInfirmary();
            case "stable" -> SZConfig.farmStable();
            case "trophy" -> SZConfig.farmTrophy();
            case "mushroom" -> SZConfig.harvestMushroom();
            case "mushroom2" -> SZConfig.harvestMushroom() && SZConfig.mushroomRooms() >= 2;
            case "mushroom3" -> SZConfig.harvestMushroom() && SZConfig.mushroomRooms() >= 3;
            case "lumber" -> SZConfig.harvestLumber();
            case "hq" -> SZConfig.hqEnabled();
            case "zoo" -> SZConfig.villagesZoo();
            case "kennel" -> SZConfig.wolvesKennel();
            default -> false;
        };
    }

    /** The switch, and whether this nest wants the room yet. */
    public static boolean on(Nest n, String kind) {
        if (!on(kind)) {
            return false;
        }
        return switch (kind) {
            case "mushroom2", "mushroom3" -> MushroomFarm.wanted(n, kind);
            case "kennel" -> n.stage >= 2;
            case "zoo" -> VillageRaids.pensReady(n);
            default -> true;
        };
    }

    /** Surveys every wanted room that has none and whose retry time has come. */
    public static void survey(ServerLevel level, Nest n, NestLayout layout, long deadline) {
        // With the rooms system on, the rooms find their places there.
        if (Rooms.on()) {
            return;
        }
        long now = level.m_46467_();
        boolean any = false;
        for (String kind : KINDS) {
            int k = index(kind);
            if (!on(n, kind) || NestExtras.of(n, kind) != null || now < n.secrets.farmAt[k]) {
                continue;
            }
            if (any && System.nanoTime() >= deadline) {
                return;
            }
            any = true;
            FarmSurveyor.survey(level, n, layout, kind, deadline);
        }
    }

    /** The farm's upkeep on the nest's slow tick. */
    public static void tick(ServerLevel level, Nest n, NestLayout layout, long t) {
        boolean grief = NestManager.griefing(level, n);
        if (grief) {
            larder(level, n, layout);
            smoker(level, n, layout);
        }
        Infirmary.tick(level, n, layout, t);
        Stable.tick(level, n, layout, t);
        TrophyRoom.tick(level, n, layout, t);
        Kennel.tick(level, n, layout, t);
        MushroomFarm.tick(level, n, layout, t);
        if (Garden.watch(level, n, t, false)) {
            NestManager.data(level).m_77762_();
        }
        LumberYard.tick(level, n, layout, t);
        TimberProps.tick(level, n, layout, t);
        if (grief) {
            RoomDoors.tick(level, n);
        }
        Hq.tick(level, n, layout, t);
        Zoo.tick(level, n, t);
        if (grief && RoomLook.on()) {
            for (Extra e : new ArrayList<>(n.extras)) {
                if (e.state == 2 && !RoomLook.done(e) && !RoomLook.steps(e.kind).isEmpty()) {
                    RoomLook.pass(level, n, e);
                }
            }
        }
    }

    /** The rooms' day on paper. */
    public static void daily(Nest n, NestBank bank, long day, SimEnv env) {
        MushroomFarm.daily(n, bank, day);
        Garden.daily(n, bank, day);
        Kennel.daily(n, bank, day);
        Zoo.daily(n, bank, day);
    }

    /** A room is dug for the first time: the chronicle notes it, and a new room starts its clock. */
    public static void done(ServerLevel level, Nest n, Extra e) {
        if (!e.isFarm() && !Extra.HQ.equals(e.kind)) {
            return;
        }
        long day = ModDays.day(level);
        Chronicle.note(level, n, Extra.HQ.equals(e.kind) ? "hq_built" : "room_" + e.kind, 0, 0, "");
        if (Extra.mushroom(e.kind)) {
            e.room.m_128356_("Since", day);
        }
        if (Extra.KENNEL.equals(e.kind)) {
            // A new kennel houses a pair.
            n.kennel.wolves = Math.max(n.kennel.wolves, 2);
        }
        NestManager.data(level).m_77762_();
    }

    // ------------------------------------------------------------------ the larder's move

    /**
     * Moves the larder into the dug slaughterhouse while nobody watches: the shown meat goes back
     * on paper, the old barrel is let go, the hall's pieces are forgotten so the room's are laid,
     * and on later ticks the old chains and carcasses are taken down.
     */
    private static void larder(ServerLevel level, Nest n, NestLayout layout) {
        if (n.larder.moved == 1) {
            clearOld(level, n, layout);
            return;
        }
        Extra e = NestExtras.of(n, "slaughter");
        if (e == null || e.state != 2 || Slaughterhouse.niche(n) == null || !on(n, "slaughter")
                || !NestLarder.ready(n, layout) || !NestManager.watchers(level, n).isEmpty()) {
            return;
        }
        NestBank bank = NestManager.bank(level, n);
        LongArrayList old = new LongArrayList();
        for (Anchors.Furniture f : layout.anchors().larderCells) {
            if ((n.forge.furniture & (1 << f.piece())) == 0) {
                continue;
            }
            if (f.piece() == NestFurniture.LARDER_BARREL) {
                // The barrel's chunk must be there to take the meat back.
                if (NestAccess.state(level, f.pos()) == null) {
                    return;
                }
                Stockpile.hide(level, n, f.pos(), bank.larder);
                BlockEntity barrel = NestAccess.blockEntity(level, f.pos());
                if (Stockpile.isStockBarrel(barrel, n.id, "larder")) {
                    Stockpile.unmark(barrel);
                }
            }
            if (old.size() < LarderState.MAX_OLD) {
                old.add(f.pos().m_121878_());
            }
        }
        bank.larder.shown(false);
        n.forge.furniture &= ~NestFurniture.LARDER_BITS;
        n.forge.skipped &= ~NestFurniture.LARDER_BITS;
        n.forge.taken &= ~NestFurniture.LARDER_BITS;
        n.larder.old = old.toLongArray();
        n.larder.moved = 1;
        bank.m_77762_();
        NestManager.data(level).m_77762_();
    }

    /** Takes down the old chains and carcasses; the barrel, and a player's block, stay. */
    private static void clearOld(ServerLevel level, Nest n, NestLayout layout) {
        if (n.larder.old.length == 0) {
            return;
        }
        List<ServerPlayer> watchers = NestManager.watchers(level, n);
        LongArrayList left = new LongArrayList();
        for (long key : n.larder.old) {
            BlockPos pos = BlockPos.m_122022_(key);
            BlockState at = NestAccess.state(level, pos);
            if (at == null || NestMaterializer.watched(watchers, new BoundingBox(pos))) {
                left.add(key);
                continue;
            }
            for (Anchors.Furniture f : layout.anchors().larderCells) {
                if (f.pos().equals(pos) && f.piece() != NestFurniture.LARDER_BARREL
                        && NestFurniture.stands(f.piece(), at)) {
                    NestAccess.setBlock(level, pos, Blocks.f_50016_.m_49966_(), 3);
                }
            }
        }
        n.larder.old = left.toLongArray();
        NestManager.data(level).m_77762_();
    }

    /**
     * A smoker in the niche marks it served; while it has never been, an empty smoker from a
     * workshop alcove moves into it. One holding anything stays where it is.
     */
    private static void smoker(ServerLevel level, Nest n, NestLayout layout) {
        Anchors.TrophySlot niche = Slaughterhouse.niche(n);
        Extra e = NestExtras.of(n, "slaughter");
        if (niche == null || e == null) {
            return;
        }
        BlockState at = NestAccess.state(level, niche.pos());
        if (at == null) {
            return;
        }
        if (at.m_60713_(Blocks.f_50619_)) {
            if (e.room.m_128445_(SMOKER) != 1) {
                e.room.m_128344_(SMOKER, (byte) 1);
                NestForge.readStations(level, n, layout);
                NestManager.data(level).m_77762_();
            }
            return;
        }
        if (e.room.m_128445_(SMOKER) != 0 || !OpSafety.airLike(at) || NestAccess.blockEntity(level, niche.pos()) != null
                || NestMaterializer.watched(NestManager.watchers(level, n), new BoundingBox(niche.pos()))) {
            return;
        }
        for (Anchors.TrophySlot slot : layout.anchors().trophySlots) {
            for (BlockPos p : slot.second() != null ? List.of(slot.pos(), slot.second()) : List.of(slot.pos())) {
                BlockState st = NestAccess.state(level, p);
                if (st == null || !st.m_60713_(Blocks.f_50619_)
                        || !(NestAccess.blockEntity(level, p) instanceof AbstractFurnaceBlockEntity box)
                        || !box.m_7983_()) {
                    continue;
                }
                NestAccess.setBlock(level, p, Blocks.f_50016_.m_49966_(), 3);
                Mob phantom = NestManager.phantom(level);
                phantom.m_6027_(niche.pos().m_123341_() + 0.5, niche.pos().m_123342_(), niche.pos().m_123343_() + 0.5);
                if (!OpSafety.placeWithEvent(level, niche.pos(),
                        Blocks.f_50619_.m_49966_().m_61124_(AbstractFurnaceBlock.f_48683_, niche.facing()), phantom)) {
                    // Refused: the smoker goes back to its alcove.
                    NestAccess.setBlock(level, p, st, 3);
                    return;
                }
                e.room.m_128344_(SMOKER, (byte) 1);
                NestForge.readStations(level, n, layout);
                NestManager.data(level).m_77762_();
                return;
            }
        }
    }
}
