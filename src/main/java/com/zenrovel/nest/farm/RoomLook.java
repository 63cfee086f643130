package com.zenrovel.nest.farm;

import com.zenrovel.SZConfig;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestAccess;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.OpSafety;
import com.zenrovel.nest.Treasury;
import com.zenrovel.nest.build.LocalFrame;
import com.zenrovel.nest.build.NestLayout;
import com.zenrovel.nest.build.kits.ExtraKit;
import com.zenrovel.nest.secret.Extra;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionUtils;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LecternBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BrewingStandBlockEntity;
import net.minecraft.world.level.block.entity.LecternBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

/**
 * Dresses a dug room with its look, a few blocks per pass, bottom up, while no player is near.
 * A cell that holds anything but air (or, for a swap, the block it replaces) is a player's and is
 * skipped. The look is laid once: a removed block is not set again.
 *
 * <p>Progress lives in the room's record: {@code LookAt} the next step, {@code Look} 1 once done.</p>
 */
public final class RoomLook {
    /** Steps one pass may take. */
    public static final int PER_PASS = 10;
    /** Gold ingots the trophy hoard takes from the treasury to become a gold block. */
    public static final int HOARD_GOLD = 9;
    static final String LOOK = "Look";
    static final String AT = "LookAt";

    /** Tests only: blocks set, stands lifted onto their pedestal, gold hoards made. */
    public static int testPlaced;
    public static int testLifted;
    public static int testGold;

    private static final Map<String, List<ExtraKit.Look>> STEPS = new HashMap<>();

    private RoomLook() {
    }

    public static boolean on() {
        return SZConfig.roomLook();
    }

    /** The kind's look, lowest blocks first; empty for kinds without one. */
    public static List<ExtraKit.Look> steps(String kind) {
        // Each kind's sorted list is built on first use and kept from then on. An unknown kind
        // caches an empty list.
        return STEPS.computeIfAbsent(kind, k -> {
            List<ExtraKit.Look> look = switch (k) {
                case "zoo" -> ExtraKit.zooLook();
                case "trophy" -> ExtraKit.trophyLook();
                case "infirmary" -> ExtraKit.infirmaryLook();
                case "kennel" -> ExtraKit.kennelLook();
                default -> List.<ExtraKit.Look>of();
            };
            List<ExtraKit.Look> sorted = new ArrayList<>(look);
            // A stable sort keeps the kit's order within a layer.
            sorted.sort(Comparator.comparingInt(s -> s.cell().m_123342_()));
            // The list is unmodifiable, so callers sharing the cached list cannot reorder it.
            return List.copyOf(sorted);
        });
    }

    /**
     * Cells a look never takes: the passage and the walkway down the middle to the back row, and per kind the
     * zoo's throw lane, yard and resting places and the infirmary's way to its cots.
     */
    public static boolean keepsOff(String kind, BlockPos cell) {
        int x = cell.m_123341_(), y = cell.m_123342_(), z = cell.m_123343_();
        // On x 0 the passage (z up to 1) is kept at every height, and the walkway (z up to 5) only
        // up to y 1. For example, (0,3,1) and (0,1,4) are kept off, but (0,3,4) is not.
        if (x == 0 && (z <= 1 || y <= 1 && z <= 5)) {
            return true;
        }
        return switch (kind) {
            case "zoo" -> Math.abs(x) <= 1 && z >= 2 && z <= 6
                    || y <= 1 && (z == 4 || z == 5) && (x == -2 || x == 2);
            case "infirmary" -> Math.abs(x) == 1 && y <= 1 && z >= 3 && z <= 5;
            default -> false;
        };
    }

    /** The next step. */
    public static int at(Extra e) {
        // Clamped so a negative stored step starts from the first one.
        return Math.max(0, e.room.m_128451_(AT));
    }

    public static boolean done(Extra e) {
        return e.room.m_128445_(LOOK) == 1;
    }

    /** One pass over the next steps; returns the blocks set. Nothing is set while a player is near. */
    public static int pass(ServerLevel level, Nest n, Extra e) {
        List<ExtraKit.Look> steps = steps(e.kind);
        // State 2 is the state the other rooms treat as dug. The facing and the first cell are
        // needed to build the room's frame.
        if (!on() || done(e) || steps.isEmpty() || e.state != 2 || e.face == null || e.cells.length == 0) {
            return 0;
        }
        LocalFrame f = ExtraKit.frame(BlockPos.m_122022_(e.cells[0]), e.face);
        // The watch point is a fixed cell of the room's frame, (0,1,4), turned into world space.
        if (NestManager.playerWithin(level, Vec3.m_82512_(f.toWorld(0, 1, 4)), NestManager.watchRadius(), true)) {
            return 0;
        }
        int at = at(e);
        int did = 0;
        int placed = 0;
        Mob phantom = null;
        while (at < steps.size() && did < PER_PASS) {
            ExtraKit.Look s = steps.get(at);
            BlockPos p = f.toWorld(s.cell());
            BlockState cur = NestAccess.state(level, p);
            // An unloaded cell ends the pass; the step is tried again later.
            if (cur == null) {
                break;
            }
            BlockState want = f.toWorld(s.state());
            // A swap step takes only the block it names. A plain step needs air and no block
            // entity, so anything a player put there is left alone.
            boolean free = s.swap() != null ? cur.m_60713_(s.swap())
                    : OpSafety.airLike(cur) && NestAccess.blockEntity(level, p) == null;
            // A skipped step still advances and counts toward PER_PASS, and it is never visited
            // again; that is why a removed block is not laid twice.
            if (keepsOff(e.kind, s.cell()) || !free) {
                at++;
                did++;
                continue;
            }
            boolean gold = false;
            if ("trophy".equals(e.kind) && s.cell().equals(ExtraKit.TROPHY_HOARD)) {
                // Without enough ingots the kit's own state goes in instead. The step is then
                // passed, so the hoard is not offered again.
                gold = goldHoard(level, n);
                if (gold) {
                    want = Blocks.f_50074_.m_49966_();
                }
            } else if ("trophy".equals(e.kind) && want.m_60713_(ExtraKit.PEDESTAL)) {
                // The stand rises before the pedestal is placed, so the pedestal does not go into
                // its feet.
                lift(level, n, e, s.cell(), p);
            }
            // A state that cannot stand here is skipped for good, like an occupied cell.
            if (!want.m_60710_(level, p)) {
                at++;
                did++;
                continue;
            }
            // Something standing in the cell holds the step until it has moved.
            if (!level.m_45752_(want, p, CollisionContext.m_82749_())) {
                break;
            }
            phantom = phantom != null ? phantom : NestManager.phantom(level);
            phantom.m_6027_(p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5);
            // A refused placement still advances the step; only accepted ones count as set.
            if (OpSafety.placeWithEvent(level, p, want, phantom)) {
                placed++;
                testPlaced++;
                furnish(level, p, want);
                if (gold) {
                    NestLayout layout = NestManager.layoutIfReady(n);
                    if (layout != null) {
                        // The ingots are taken only after the gold block is in, and at most
                        // HOARD_GOLD of them.
                        Treasury.takeUpTo(level, n, layout, st -> st.m_150930_(Items.f_42417_), HOARD_GOLD);
                    }
                    testGold++;
                }
            }
            at++;
            did++;
        }
        // Once finished, the step counter is removed and only the done flag remains.
        if (at >= steps.size()) {
            e.room.m_128344_(LOOK, (byte) 1);
            e.room.m_128473_(AT);
        } else {
            e.room.m_128405_(AT, at);
        }
        // Marked dirty every pass so the saved step survives a restart.
        NestManager.data(level).m_77762_();
        return placed;
    }

    /** Whether the treasury holds the ingots for a gold hoard. */
    private static boolean goldHoard(ServerLevel level, Nest n) {
        NestLayout layout = NestManager.layoutIfReady(n);
        return layout != null
                && Treasury.count(level, n, layout, st -> st.m_150930_(Items.f_42417_)) >= HOARD_GOLD;
    }

    /** A trophy stand on the spot of a pedestal rises onto it before the pedestal is set. */
    private static void lift(ServerLevel level, Nest n, Extra e, BlockPos cell, BlockPos p) {
        // Only the TROPHY_STANDS spots that start at SPOT_STAND carry a stand; every other cell
        // returns here.
        int i = ExtraKit.TROPHY_SPOTS.indexOf(cell) - ExtraKit.SPOT_STAND;
        if (i < 0 || i >= ExtraKit.TROPHY_STANDS) {
            return;
        }
        ArmorStand stand = TrophyRoom.stand(level, n, e, i);
        // The stand only ever moves up, to half a block above the pedestal's cell. For example,
        // with the pedestal at y 64, a stand at 64.0 moves to 64.5, and one already at 64.5 or
        // higher stays where it is.
        if (stand != null && stand.m_20186_() < p.m_123342_() + 0.5) {
            stand.m_6034_(stand.m_20185_(), p.m_123342_() + 0.5, stand.m_20189_());
            testLifted++;
        }
    }

    /** The infirmary's brewing stand gets its water bottles and its lectern the medical book. */
    private static void furnish(ServerLevel level, BlockPos p, BlockState placed) {
        BlockEntity be = NestAccess.blockEntity(level, p);
        if (be instanceof BrewingStandBlockEntity stand) {
            // All three bottle slots are filled, replacing anything already in them.
            for (int slot = 0; slot < 3; slot++) {
                stand.m_6836_(slot, PotionUtils.m_43549_(new ItemStack(Items.f_42589_), Potions.f_43599_));
            }
        } else if (be instanceof LecternBlockEntity lectern && placed.m_60734_() instanceof LecternBlock) {
            lectern.m_59536_(book());
            LecternBlock.m_269306_(null, level, p, placed, true);
        }
    }

    /** The infirmary's medical book. */
    private static ItemStack book() {
        ItemStack stack = new ItemStack(Items.f_42615_);
        CompoundTag tag = stack.m_41784_();
        tag.m_128359_("title", "Cots and Mending");
        tag.m_128359_("author", "???");
        ListTag pages = new ListTag();
        for (int i = 1; i <= 3; i++) {
            // Each page is stored as the serialized form of a translatable component, so its text
            // comes from the language file, keys page1 to page3.
            pages.add(StringTag.m_129297_(Component.Serializer.m_130703_(
                    Component.m_237115_("zenrovel.infirmary.book.page" + i))));
        }
        tag.m_128365_("pages", pages);
        return stack;
    }
}
