package com.zenrovel.nest.build.kits;

import com.zenrovel.nest.build.LocalFrame;
import com.zenrovel.nest.build.Palette;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BrewingStandBlock;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.FarmBlock;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.LayeredCauldronBlock;
import net.minecraft.world.level.block.LecternBlock;
import net.minecraft.world.level.block.PointedDripstoneBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SkullBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.StonecutterBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.WallBannerBlock;
import net.minecraft.world.level.block.WallSkullBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DripstoneThickness;
import net.minecraft.world.level.block.state.properties.SlabType;

/**
 * Layouts for the extra rooms. Each room lists the cells it occupies and the blocks placed in
 * them, in local coordinates: {@code x} across, {@code y} up, {@code z} away from the doorway.
 * A {@link LocalFrame} maps them into the world.
 */
public final class ExtraKit {

    /** A block state to place at a local cell. */
    public record Piece(BlockPos cell, BlockState state) {}

    private ExtraKit() {
    }

    // ------------------------------------------------------------------ study

    /** The reading seat. */
    public static final BlockPos STUDY_SEAT = new BlockPos(0, 0, 4);

    /** The lectern beside the desk. */
    public static final BlockPos STUDY_LECTERN = new BlockPos(-1, 0, 5);

    /** The z row where the room opens off the entry column. */
    public static final int STUDY_DOORWAY = 2;

    public static final BlockPos PAST_DOOR = new BlockPos(0, 0, STUDY_DOORWAY);

    /** A two-high entry column in front, then a three-wide, three-high room. */
    public static List<BlockPos> studyCells() {
        // 4 entry cells plus 4 rows × 3 layers × 3 columns gives 40 cells.
        List<BlockPos> cells = new ArrayList<>(40);

        // The entry column.
        for (int z = 0; z <= 1; z++) {
            for (int y = 0; y <= 1; y++) {
                cells.add(new BlockPos(0, y, z));
            }
        }

        // The room.
        for (int z = STUDY_DOORWAY; z <= 5; z++) {
            for (int y = 0; y <= 2; y++) {
                for (int x = -1; x <= 1; x++) {
                    cells.add(new BlockPos(x, y, z));
                }
            }
        }
        return cells;
    }

    public static List<Piece> studyFill() {
        BlockState shelf = Blocks.f_50078_.m_49966_();
        BlockState desk = Blocks.f_50403_.m_49966_().m_61124_(SlabBlock.f_56353_, SlabType.TOP);
        BlockState candles = Palette.candle().m_61124_(CandleBlock.f_152790_, 3).m_61124_(CandleBlock.f_152791_, true);

        return List.of(
            // A bookshelf beside the doorway.
            new Piece(new BlockPos(-1, 0, 2), shelf),
            // The seat, facing north.
            new Piece(STUDY_SEAT, Blocks.f_50269_.m_49966_().m_61124_(StairBlock.f_56841_, Direction.NORTH)),
            // The desk: a row of top slabs.
            new Piece(new BlockPos(0, 0, 5), desk),
            new Piece(new BlockPos(1, 0, 5), desk),
            new Piece(STUDY_LECTERN, Blocks.f_50624_.m_49966_().m_61124_(LecternBlock.f_54465_, Direction.NORTH)),

            new Piece(new BlockPos(-1, 1, 2), shelf),

            // Lit candles on the desk.
            new Piece(new BlockPos(0, 1, 5), candles),
            new Piece(new BlockPos(1, 1, 5), candles)
        );
    }

    // ----------------------------------------------------------- slaughterhouse

    /** Positions for the slaughterhouse props, indexed by the {@code SPOT_*} constants below. */
    public static final List<BlockPos> SLAUGHTER_SPOTS = List.of(
        new BlockPos(2, 0, 4),      // barrel
        new BlockPos(1, 0, 4),      // butcher
        new BlockPos(2, 0, 3),      // niche
        new BlockPos(-2, 2, 3),     // chain
        new BlockPos(-2, 1, 3),     // carcass
        new BlockPos(-2, 2, 5),     // chain
        new BlockPos(-2, 1, 5),     // carcass
        new BlockPos(0, 0, 5)       // block
    );

    /**
     * These indices must match the order of SLAUGHTER_SPOTS.
     */
    public static final int SPOT_BARREL = 0;
    public static final int SPOT_BUTCHER = 1;
    public static final int SPOT_NICHE = 2;
    public static final int SPOT_CHAIN_1 = 3;
    public static final int SPOT_CARCASS_1 = 4;
    public static final int SPOT_CHAIN_2 = 5;
    public static final int SPOT_CARCASS_2 = 6;
    public static final int SPOT_BLOCK = 7;

    /** The entry column, then a five-wide, three-high room. */
    public static List<BlockPos> slaughterCells() {
        // 4 entry cells plus 4 × 3 × 5 gives 64 cells.
        List<BlockPos> cells = new ArrayList<>(64);
        for (int z = 0; z <= 1; z++) {
            for (int y = 0; y <= 1; y++) {
                cells.add(new BlockPos(0, y, z));       // entry column
            }
        }
        for (int z = STUDY_DOORWAY; z <= 5; z++) {
            for (int y = 0; y <= 2; y++) {
                for (int x = -2; x <= 2; x++) {
                    cells.add(new BlockPos(x, y, z));
                }
            }
        }
        return cells;
    }

    public static List<Piece> slaughterFill() {
        return List.of(
            // The chopping block.
            new Piece(SLAUGHTER_SPOTS.get(SPOT_BLOCK),
                Blocks.f_50010_.m_49966_().m_61124_(RotatedPillarBlock.f_55923_, Direction.Axis.Y)),
            // A standing lantern by the doorway.
            new Piece(new BlockPos(-2, 0, STUDY_DOORWAY),
                Blocks.f_50681_.m_49966_().m_61124_(LanternBlock.f_153459_, false)));
    }

    // ----------------------------------------------------------------- infirmary

    /** Positions along the two outer columns. */
    public static final List<BlockPos> INFIRMARY_SPOTS = List.of(
        new BlockPos(-2, 0, 4),
        new BlockPos(2, 0, 4),
        new BlockPos(-2, 0, 6),
        new BlockPos(2, 0, 6)
    );

    public static final BlockPos INFIRMARY_CAULDRON = new BlockPos(0, 0, 6);

    /** The entry column, then a five-wide, three-high room five rows deep. */
    public static List<BlockPos> infirmaryCells() {
        // 4 entry cells plus 5 × 3 × 5 gives 79 cells.
        List<BlockPos> cells = new ArrayList<>(79);

        for (int z = 0; z <= 1; z++) {
            for (int y = 0; y <= 1; y++) {
                cells.add(new BlockPos(0, y, z));
            }
        }
        for (int z = STUDY_DOORWAY; z <= 6; z++) {
            for (int y = 0; y <= 2; y++) {
                for (int x = -2; x <= 2; x++) {
                    cells.add(new BlockPos(x, y, z));
                }
            }
        }
        return cells;
    }

    public static List<Piece> infirmaryFill() {
        BlockState slab = Blocks.f_50399_.m_49966_().m_61124_(SlabBlock.f_56353_, SlabType.BOTTOM);
        BlockState lantern = Blocks.f_50681_.m_49966_().m_61124_(LanternBlock.f_153459_, false);

        List<Piece> fill = new ArrayList<>(11);
        // Bottom slabs down both outer columns.
        for (int x : new int[] { -2, 2 }) {
            for (int z = 3; z <= 6; z++) {
                fill.add(new Piece(new BlockPos(x, 0, z), slab));
            }
        }
        // A full water cauldron at the back.
        fill.add(new Piece(INFIRMARY_CAULDRON,
            Blocks.f_152476_.m_49966_().m_61124_(LayeredCauldronBlock.f_153514_, 3)));
        // A standing lantern on each side of the doorway row.
        fill.add(new Piece(new BlockPos(-2, 0, 2), lantern));
        fill.add(new Piece(new BlockPos(2, 0, 2), lantern));
        return fill;
    }

    // ---------------------------------------------------------------------- stable

    public static final List<BlockPos> STABLE_SPOTS = List.of(
        new BlockPos(0, 0, 4),      // horse
        new BlockPos(0, 0, 1)       // cart
    );

    /**
     * These indices must match the order of STABLE_SPOTS.
     */
    public static final int SPOT_HORSE = 0;

    public static final int SPOT_CART = 1;

    /** A three-wide, four-high stall seven rows deep, with the origin listed first. */
    public static List<BlockPos> stableCells() {
        List<BlockPos> cells = new ArrayList<>(84);

        // The origin is added first and skipped inside the loop, so it appears exactly once. Total
        // is 7 × 4 × 3 = 84 cells.
        cells.add(BlockPos.f_121853_);
        for (int z = 0; z <= 6; z++) {
            for (int y = 0; y <= 3; y++) {
                for (int x = -1; x <= 1; x++) {
                    if (x != 0 || y != 0 || z != 0) {
                        cells.add(new BlockPos(x, y, z));
                    }
                }
            }
        }
        return cells;
    }

    public static List<Piece> stableFill() {
        BlockState hay = Blocks.f_50335_.m_49966_().m_61124_(RotatedPillarBlock.f_55923_, Direction.Axis.Y);
        BlockState lantern = Blocks.f_50681_.m_49966_().m_61124_(LanternBlock.f_153459_, false);
        return List.of(
            // Hay either side of a full water cauldron at the back wall.
            new Piece(new BlockPos(-1, 0, 6), hay),
            new Piece(new BlockPos(0, 0, 6), Blocks.f_152476_.m_49966_().m_61124_(LayeredCauldronBlock.f_153514_, 3)),
            new Piece(new BlockPos(1, 0, 6), hay),
            // Lanterns standing on the hay.
            new Piece(new BlockPos(-1, 1, 6), lantern),
            new Piece(new BlockPos(1, 1, 6), lantern)
        );
    }

    // ----------------------------------------------------------------- trophy room

    /** Positions for the trophy props; see the {@code SPOT_*} and {@code TROPHY_*} constants below. */
    public static final List<BlockPos> TROPHY_SPOTS = List.of(
        new BlockPos(-2, 0, 3),     // bed foot
        new BlockPos(-2, 0, 4),     // bed head
        new BlockPos(-1, 0, 5),     // stand
        new BlockPos(1, 0, 5),      // stand
        new BlockPos(-1, 2, 6),     // banner
        new BlockPos(0, 2, 6),      // banner
        new BlockPos(1, 2, 6),      // banner
        new BlockPos(2, 1, 4),      // frame
        new BlockPos(2, 2, 6),      // frame
        new BlockPos(-2, 2, 6),     // frame
        new BlockPos(2, 2, 2)       // frame
    );

    /**
     * These indices must match the order of TROPHY_SPOTS. The stand, banner and frame groups are
     * contiguous runs of TROPHY_STANDS, TROPHY_BANNERS and TROPHY_FRAMES entries.
     */
    public static final int SPOT_BED_FOOT = 0;

    public static final int SPOT_BED_HEAD = 1;

    /** First of {@link #TROPHY_STANDS} stand spots. */
    public static final int SPOT_STAND = 2;

    /** First of {@link #TROPHY_BANNERS} banner spots. */
    public static final int SPOT_BANNER = 4;

    /** First of {@link #TROPHY_FRAMES} frame spots. */
    public static final int SPOT_FRAME = 7;

    public static final int TROPHY_STANDS = 2;

    public static final int TROPHY_BANNERS = 3;

    public static final int TROPHY_FRAMES = 4;

    /** The entry column, then a five-wide, four-high room five rows deep. */
    public static List<BlockPos> trophyCells() {
        // 4 entry cells plus 5 × 4 × 5 gives 104 cells.
        List<BlockPos> cells = new ArrayList<>(104);

        // The entry column.
        for (int z = 0; z <= 1; z++) {
            for (int y = 0; y <= 1; y++) {
                cells.add(new BlockPos(0, y, z));
            }
        }
        for (int z = STUDY_DOORWAY; z <= 6; z++) {
            for (int y = 0; y <= 3; y++) {
                for (int x = -2; x <= 2; x++) {
                    cells.add(new BlockPos(x, y, z));
                }
            }
        }
        return cells;
    }

    public static List<Piece> trophyFill() {
        BlockState lantern = Blocks.f_50681_.m_49966_().m_61124_(LanternBlock.f_153459_, false);
        List<Piece> fill = new ArrayList<>(5);
        // A carpet runner down the middle, from just past the door.
        for (int z = PAST_DOOR.m_123343_() + 1; z <= 5; z++) {
            fill.add(new Piece(new BlockPos(0, 0, z), Blocks.f_50350_.m_49966_()));
        }
        // A standing lantern on each side of the doorway row.
        fill.add(new Piece(new BlockPos(-2, 0, 2), lantern));
        fill.add(new Piece(new BlockPos(2, 0, 2), lantern));
        return fill;
    }

    // ------------------------------------------------------------- mushroom stand

    public static final BlockPos MUSHROOM_LANTERN = new BlockPos(0, 0, 5);

    public static final List<BlockPos> RED_MUSHROOMS = List.of(
        new BlockPos(-2, 1, 2),
        new BlockPos(2, 1, 4),
        new BlockPos(-1, 1, 5));

    public static final List<BlockPos> BROWN_MUSHROOMS = List.of(
        new BlockPos(2, 1, 2),
        new BlockPos(-2, 1, 4),
        new BlockPos(1, 1, 5));

    /** Same envelope as the slaughterhouse. */
    public static List<BlockPos> mushroomCells() {
        return slaughterCells();
    }

    public static List<Piece> mushroomFill() {
        List<Piece> fill = new ArrayList<>(23);
        // A checkerboard floor of two soils, leaving the middle column clear.
        for (int z = STUDY_DOORWAY; z <= 5; z++) {
            for (int x : new int[] { -2, -1, 1, 2 }) {
                // Parity alternates the two soils, and & 1 keeps this correct for negative x: (-1
                // + 2) & 1 = 1 and (-2 + 2) & 1 = 0. Skipping x = 0 leaves 4 × 4 = 16 floor
                // pieces.
                fill.add(new Piece(new BlockPos(x, 0, z),
                    ((x + z) & 1) == 0 ? Blocks.f_50195_.m_49966_() : Blocks.f_50599_.m_49966_()));
            }
        }

        fill.add(new Piece(MUSHROOM_LANTERN, Blocks.f_50682_.m_49966_().m_61124_(LanternBlock.f_153459_, false)));

        // Mushrooms one above the floor, on top of the soil.
        for (int i = 0; i < RED_MUSHROOMS.size(); i++) {
            fill.add(new Piece(RED_MUSHROOMS.get(i), Blocks.f_50073_.m_49966_()));
            fill.add(new Piece(BROWN_MUSHROOMS.get(i), Blocks.f_50072_.m_49966_()));
        }
        return fill;
    }

    // ---------------------------------------------------------------- lumber yard

    public static final List<BlockPos> LUMBER_SPOTS = List.of(
        new BlockPos(0, 0, 1)       // feller
    );

    public static final int SPOT_FELLER = 0;

    /** A three-wide, three-high space four rows deep, with the origin listed first. */
    public static List<BlockPos> lumberCells() {
        List<BlockPos> cells = new ArrayList<>(36);

        // The origin comes first and is skipped in the loop. Total is 4 × 3 × 3 = 36 cells.
        cells.add(BlockPos.f_121853_);
        for (int z = 0; z <= 3; z++) {
            for (int y = 0; y <= 2; y++) {
                for (int x = -1; x <= 1; x++) {
                    if (x != 0 || y != 0 || z != 0) {
                        cells.add(new BlockPos(x, y, z));
                    }
                }
            }
        }
        return cells;
    }

    public static List<Piece> lumberFill() {
        BlockState log = Blocks.f_50000_.m_49966_().m_61124_(RotatedPillarBlock.f_55923_, Direction.Axis.X);
        return List.of(
            // A row of logs at the back, and a stonecutter facing west by the entry.
            new Piece(new BlockPos(-1, 0, 3), log),
            new Piece(new BlockPos(0, 0, 3), log),
            new Piece(new BlockPos(1, 0, 3), log),
            new Piece(new BlockPos(1, 0, 1), Blocks.f_50679_.m_49966_().m_61124_(StonecutterBlock.f_57063_, Direction.WEST)),
            // A second row of logs, with a lantern on the end.
            new Piece(new BlockPos(-1, 1, 3), log),
            new Piece(new BlockPos(0, 1, 3), log),
            new Piece(new BlockPos(1, 1, 3), Blocks.f_50681_.m_49966_().m_61124_(LanternBlock.f_153459_, false)));
    }

    // ------------------------------------------------------------------ shed, free plan

    /** The lumber yard's cells plus corner posts and a roof layer. */
    public static List<BlockPos> freeShedCells() {
        // Starts from the 36 lumber cells, then adds 12 post cells (3 layers × 4 corners) and 20
        // roof cells, for 68 in total.
        List<BlockPos> cells = new ArrayList<>(lumberCells());

        // Corner posts.
        for (int y = 0; y <= 2; y++) {
            for (int x : new int[] { -2, 2 }) {
                for (int z : new int[] { 0, 3 }) {
                    cells.add(new BlockPos(x, y, z));
                }
            }
        }
        for (int z = 0; z <= 3; z++) {
            for (int x = -2; x <= 2; x++) {
                cells.add(new BlockPos(x, 3, z));   // roof
            }
        }
        return cells;
    }

    public static List<Piece> freeShedFill() {
        BlockState post = Blocks.f_50000_.m_49966_().m_61124_(RotatedPillarBlock.f_55923_, Direction.Axis.Y);
        BlockState log = Blocks.f_50000_.m_49966_().m_61124_(RotatedPillarBlock.f_55923_, Direction.Axis.X);
        BlockState slab = Blocks.f_50399_.m_49966_().m_61124_(SlabBlock.f_56353_, SlabType.BOTTOM);

        List<Piece> fill = new ArrayList<>(39);
        for (int y = 0; y <= 2; y++) {
            for (int x : new int[] { -2, 2 }) {
                for (int z : new int[] { 0, 3 }) {
                    fill.add(new Piece(new BlockPos(x, y, z), post));
                }
            }

            // The lumber yard's furniture, layer by layer.
            if (y == 0) {
                fill.add(new Piece(new BlockPos(-1, 0, 3), log));
                fill.add(new Piece(new BlockPos(0, 0, 3), log));
                fill.add(new Piece(new BlockPos(1, 0, 3), log));
                fill.add(new Piece(new BlockPos(1, 0, 1), Blocks.f_50679_.m_49966_().m_61124_(StonecutterBlock.f_57063_, Direction.WEST)));
            } else if (y == 1) {
                fill.add(new Piece(new BlockPos(-1, 1, 3), log));
                fill.add(new Piece(new BlockPos(0, 1, 3), log));
                fill.add(new Piece(new BlockPos(1, 1, 3), Blocks.f_50681_.m_49966_().m_61124_(LanternBlock.f_153459_, false)));
            }
        }
        for (int z = 0; z <= 3; z++) {
            for (int x = -2; x <= 2; x++) {
                fill.add(new Piece(new BlockPos(x, 3, z), slab));    // slab roof
            }
        }
        return fill;
    }

    // ------------------------------------------------------------------- yard, free

    public static final List<BlockPos> HALL_LUMBER_SPOTS = List.of(
        new BlockPos(0, 0, 3)       // feller
    );

    public static List<Piece> hallLumberFill() {
        BlockState log = Blocks.f_50000_.m_49966_().m_61124_(RotatedPillarBlock.f_55923_, Direction.Axis.X);
        return List.of(
            new Piece(new BlockPos(-1, 0, 5), log),
            new Piece(new BlockPos(0, 0, 5), log),
            new Piece(new BlockPos(1, 0, 5), log),
            new Piece(new BlockPos(2, 0, 3), Blocks.f_50679_.m_49966_().m_61124_(StonecutterBlock.f_57063_, Direction.WEST)),
            new Piece(new BlockPos(-1, 1, 5), log),
            new Piece(new BlockPos(0, 1, 5), log),
            new Piece(new BlockPos(1, 1, 5), Blocks.f_50681_.m_49966_().m_61124_(LanternBlock.f_153459_, false)));
    }

    // ------------------------------------------------------------------ stable, free

    public static final int FREE_STALL_DEPTH = 6;

    /** The y level of the free stall's roof. */
    public static final int FREE_STALL_ROOF = 4;

    /** The stable's cells plus both side walls and a roof layer. */
    public static List<BlockPos> freeStallCells() {
        // Adds 56 wall cells (7 rows × 4 layers × 2 sides) and 35 roof cells to the stable's 84
        // cells.
        List<BlockPos> cells = new ArrayList<>(stableCells());
        // Side walls.
        for (int z = 0; z <= 6; z++) {
            for (int y = 0; y < FREE_STALL_ROOF; y++) {
                cells.add(new BlockPos(-2, y, z));
                cells.add(new BlockPos(2, y, z));
            }
        }
        // Roof.
        for (int z = 0; z <= 6; z++) {
            for (int x = -2; x <= 2; x++) {
                cells.add(new BlockPos(x, FREE_STALL_ROOF, z));
            }
        }
        return cells;
    }

    public static List<Piece> freeStallFill() {
        BlockState post = Blocks.f_49999_.m_49966_().m_61124_(RotatedPillarBlock.f_55923_, Direction.Axis.Y);
        BlockState rail = Blocks.f_50132_.m_49966_().m_61124_(FenceBlock.f_52309_, true).m_61124_(FenceBlock.f_52311_, true);
        BlockState hay = Blocks.f_50335_.m_49966_().m_61124_(RotatedPillarBlock.f_55923_, Direction.Axis.Y);
        BlockState lantern = Blocks.f_50681_.m_49966_().m_61124_(LanternBlock.f_153459_, false);
        BlockState slab = Blocks.f_50399_.m_49966_().m_61124_(SlabBlock.f_56353_, SlabType.BOTTOM);

        List<Piece> fill = new ArrayList<>(80);
        for (int y = 0; y < FREE_STALL_ROOF; y++) {
            // Posts every third row, two-high fence rails between them.
            for (int x : new int[] { -2, 2 }) {
                for (int z = 0; z <= 6; z++) {
                    // Posts fall at z = 0, 3 and 6 and run the full height below the roof. Rails
                    // fill the other rows only on layers 0 and 1.
                    if (z % 3 == 0) {
                        fill.add(new Piece(new BlockPos(x, y, z), post));
                    } else if (y <= 1) {
                        fill.add(new Piece(new BlockPos(x, y, z), rail));
                    }
                }
            }
            // The stable's furniture at the back wall.
            if (y == 0) {
                fill.add(new Piece(new BlockPos(-1, 0, 6), hay));
                fill.add(new Piece(new BlockPos(0, 0, 6), Blocks.f_152476_.m_49966_().m_61124_(LayeredCauldronBlock.f_153514_, 3)));
                fill.add(new Piece(new BlockPos(1, 0, 6), hay));
            } else if (y == 1) {
                fill.add(new Piece(new BlockPos(-1, 1, 6), lantern));
                fill.add(new Piece(new BlockPos(1, 1, 6), lantern));
            }
        }
        // Slab roof.
        for (int z = 0; z <= 6; z++) {
            for (int x = -2; x <= 2; x++) {
                fill.add(new Piece(new BlockPos(x, FREE_STALL_ROOF, z), slab));
            }
        }
        return fill;
    }

    // ----------------------------------------------------------- stable, headless

    public static final List<BlockPos> HALL_STABLE_SPOTS = List.of(
        new BlockPos(0, 0, 5),      // horse
        new BlockPos(0, 0, 2)       // cart
    );

    /** A two-high entry column, then a three-wide, four-high stall seven rows deep. */
    public static List<BlockPos> hallStableCells() {
        List<BlockPos> cells = new ArrayList<>(86);
        // There is no origin skip here because the stall starts at z = 1. Total is 2 + 7 × 4 × 3 =
        // 86 cells.
        cells.add(BlockPos.f_121853_);
        cells.add(new BlockPos(0, 1, 0));

        for (int z = 1; z <= 7; z++) {
            for (int y = 0; y <= 3; y++) {
                for (int x = -1; x <= 1; x++) {
                    cells.add(new BlockPos(x, y, z));
                }
            }
        }
        return cells;
    }

    public static List<Piece> hallStableFill() {
        // The stable's furniture, moved one row deeper.
        List<Piece> fill = new ArrayList<>(5);
        for (Piece p : stableFill()) {
            // Shifts every piece one row deeper to match hallStableCells, which starts one row
            // later. The back wall moves from z = 6 to z = 7.
            fill.add(new Piece(p.cell().m_7918_(0, 0, 1), p.state()));
        }
        return fill;
    }

    // -------------------------------------------------------------------- garden hall

    /** The centre cell left untilled. */
    public static final BlockPos GARDEN_MID = new BlockPos(0, 0, 4);

    /** Hanging lanterns in the four upper corners. */
    public static final List<BlockPos> GARDEN_LANTERNS = List.of(
        new BlockPos(-2, 2, 2),
        new BlockPos(2, 2, 2),
        new BlockPos(-2, 2, 6),
        new BlockPos(2, 2, 6)
    );

    /** The entry column, then a five-wide, three-high room five rows deep. */
    public static List<BlockPos> gardenCells() {
        List<BlockPos> cells = new ArrayList<>(79);

        for (int z = 0; z <= 1; z++) {
            for (int y = 0; y <= 1; y++) {
                cells.add(new BlockPos(0, y, z));
            }
        }
        for (int z = STUDY_DOORWAY; z <= 6; z++) {
            for (int y = 0; y <= 2; y++) {
                for (int x = -2; x <= 2; x++) {
                    cells.add(new BlockPos(x, y, z));
                }
            }
        }
        return cells;
    }

    public static List<Piece> gardenFill() {
        List<Piece> fill = new ArrayList<>(12);

        // A 3x3 patch of farmland around the centre cell.
        for (int z = 3; z <= 5; z++) {
            for (int x = -1; x <= 1; x++) {
                // Only the centre cell is skipped, leaving 8 farmland cells.
                if (x != 0 || z != GARDEN_MID.m_123343_()) {
                    fill.add(new Piece(new BlockPos(x, 0, z), Blocks.f_50093_.m_49966_()));
                }
            }
        }

        for (BlockPos p : GARDEN_LANTERNS) {
            fill.add(new Piece(p, Blocks.f_50681_.m_49966_().m_61124_(LanternBlock.f_153459_, true)));
        }
        return fill;
    }

    // ------------------------------------------------------------------ goblin zoo

    /** Positions for the zoo props; see the {@code ZOO_*} constants below. */
    public static final List<BlockPos> ZOO_SPOTS = List.of(
        BlockPos.f_121853_,         // door
        new BlockPos(0, 0, 2),      // fence
        new BlockPos(1, 1, 1),      // sign
        new BlockPos(-3, 0, 8),     // bed slots along the back row
        new BlockPos(-2, 0, 8),
        new BlockPos(-1, 0, 8),
        new BlockPos(1, 0, 8),
        new BlockPos(2, 0, 8),
        new BlockPos(3, 0, 8)
    );

    /**
     * These indices must match the order of ZOO_SPOTS. The bed slots run from ZOO_BED for
     * ZOO_BED_SLOTS entries, which is 3..8.
     */
    public static final int ZOO_DOOR = 0;

    public static final int ZOO_FENCE = 1;

    public static final int ZOO_SIGN = 2;

    /** First of {@link #ZOO_BED_SLOTS} bed spots. */
    public static final int ZOO_BED = 3;

    public static final int ZOO_BED_SLOTS = 6;

    /** How many of the bed slots the fill places beds in. */
    public static final int ZOO_FILL_BEDS = 2;

    public static final int ZOO_YARD_FROM = 3;

    public static final int ZOO_YARD_TO = 8;

    /** A two-high entry, a three-wide row, then a seven-wide, three-high yard. */
    public static List<BlockPos> zooCells() {
        // 2 entry cells, 9 front-row cells and 7 × 3 × 7 yard cells give 158 cells.
        List<BlockPos> cells = new ArrayList<>(158);

        cells.add(new BlockPos(0, 0, 0));
        cells.add(new BlockPos(0, 1, 0));

        for (int y = 0; y <= 2; y++) {
            for (int x = -1; x <= 1; x++) {
                cells.add(new BlockPos(x, y, 1));
            }
        }

        for (int z = 2; z <= 8; z++) {
            for (int y = 0; y <= 2; y++) {
                for (int x = -3; x <= 3; x++) {
                    cells.add(new BlockPos(x, y, z));
                }
            }
        }
        return cells;
    }

    public static List<Piece> zooFill() {
        List<Piece> fill = new ArrayList<>(15);

        // A fence line across the front row, joined east-west; the outer posts also connect north.
        for (int x = -3; x <= 3; x++) {
            BlockState fence = Blocks.f_50132_.m_49966_().m_61124_(FenceBlock.f_52310_, true)
                .m_61124_(FenceBlock.f_52312_, true).m_61124_(FenceBlock.f_52309_, Math.abs(x) >= 2);
            fill.add(new Piece(new BlockPos(x, 0, STUDY_DOORWAY), fence));
        }

        // Beds in the first slots, head at the slot and foot one row nearer.
        for (int i = 0; i < 2; i++) {
            BlockPos head = ZOO_SPOTS.get(ZOO_BED + i);
            BlockState bed = Blocks.f_50066_.m_49966_().m_61124_(BedBlock.f_54117_, Direction.SOUTH);
            fill.add(new Piece(head.m_122012_(), bed.m_61124_(BedBlock.f_49440_, BedPart.FOOT)));
            fill.add(new Piece(head, bed.m_61124_(BedBlock.f_49440_, BedPart.HEAD)));
        }

        BlockState lantern = Blocks.f_50681_.m_49966_().m_61124_(LanternBlock.f_153459_, true);
        fill.add(new Piece(new BlockPos(-2, 2, 5), lantern));
        fill.add(new Piece(new BlockPos(2, 2, 5), lantern));
        return fill;
    }

    /** A decorative block for a local cell, with an optional block to swap. */
    public record Look(BlockPos cell, BlockState state, @Nullable Block swap) {
    }

    private static Look look(int x, int y, int z, BlockState state) {
        return new Look(new BlockPos(x, y, z), state, null);
    }

    public static List<Look> zooLook() {
        BlockState hay = Blocks.f_50335_.m_49966_();
        BlockState farmland = Blocks.f_50093_.m_49966_().m_61124_(FarmBlock.f_53243_, 7);
        BlockState bench = Blocks.f_50086_.m_49966_().m_61124_(StairBlock.f_56841_, Direction.EAST);
        BlockState post = Blocks.f_50681_.m_49966_().m_61124_(LanternBlock.f_153459_, false);
        return List.of(
            look(-3, 0, 3, hay),
            look(-2, 0, 3, hay),
            look(3, 0, 3, Blocks.f_152476_.m_49966_().m_61124_(LayeredCauldronBlock.f_153514_, 3)),
            look(3, 0, 4, Blocks.f_50715_.m_49966_()),
            // Moist farmland.
            look(-3, 0, 5, farmland),
            look(-3, 0, 6, farmland),
            // Stair benches facing east.
            look(3, 0, 5, bench),
            look(3, 0, 6, bench),
            look(-3, 1, 3, hay),
            // Fully grown crops on the farmland.
            look(-3, 1, 5, Blocks.f_50249_.m_49966_().m_61124_(BlockStateProperties.f_61409_, 7)),
            look(-3, 1, 6, Blocks.f_50250_.m_49966_().m_61124_(BlockStateProperties.f_61409_, 7)),
            // Lanterns on the outer fence posts.
            look(-3, 1, 2, post),
            look(3, 1, 2, post),
            look(-2, 1, 2, Blocks.f_50233_.m_49966_()),
            look(2, 1, 2, Blocks.f_50232_.m_49966_())
        );
    }

    public static final BlockPos TROPHY_HOARD = new BlockPos(2, 1, 3);

    /** The block the trophy stands rest on. */
    public static final Block PEDESTAL = Blocks.f_50708_;

    public static List<Look> trophyLook() {
        BlockState pillar = Blocks.f_50009_.m_49966_();
        BlockState planks = Blocks.f_50745_.m_49966_();
        BlockState lantern = Blocks.f_50681_.m_49966_().m_61124_(LanternBlock.f_153459_, false);
        BlockState pedestal = PEDESTAL.m_49966_().m_61124_(SlabBlock.f_56353_, SlabType.BOTTOM);
        BlockState panel = Blocks.f_50221_.m_49966_().m_61124_(TrapDoorBlock.f_57514_, true);

        List<Look> look = new ArrayList<>(30);
        look.add(look(-2, 0, 5, pillar));
        look.add(look(2, 0, 5, pillar));
        look.add(look(-2, 0, 6, lantern));
        look.add(look(2, 0, 6, lantern));

        // Pedestals under the stands.
        for (int i = 0; i < 2; i++) {
            look.add(new Look(TROPHY_SPOTS.get(2 + i), pedestal, null));
        }

        look.add(look(2, 0, 3, barrel(Direction.UP)));
        look.add(look(2, 0, 4, barrel(Direction.UP)));
        look.add(look(-2, 1, 5, pillar));
        look.add(look(2, 1, 5, pillar));
        // Open trapdoors as wall panels.
        for (int z = 2; z <= 4; z++) {
            look.add(look(-2, 1, z, panel.m_61124_(TrapDoorBlock.f_54117_, Direction.EAST)));
        }
        look.add(look(2, 1, 2, panel.m_61124_(TrapDoorBlock.f_54117_, Direction.WEST)));
        look.add(new Look(TROPHY_HOARD, barrel(Direction.WEST), null));
        for (int y = 2; y <= 3; y++) {
            look.add(look(-2, y, 5, pillar));
            look.add(look(2, y, 5, pillar));
        }
        // Planks along the top of the side and back walls, leaving the pillar rows.
        for (int x : new int[] { -2, 2 }) {
            for (int z = 2; z <= 6; z++) {
                if (z != 5) {
                    look.add(look(x, 3, z, planks));
                }
            }
        }
        for (int x = -1; x <= 1; x++) {
            look.add(look(x, 3, 6, planks));
        }
        return look;
    }

    public static List<Look> infirmaryLook() {
        BlockState quartz = Blocks.f_50650_.m_49966_().m_61124_(SlabBlock.f_56353_, SlabType.BOTTOM);
        BlockState shelf = Blocks.f_50399_.m_49966_().m_61124_(SlabBlock.f_56353_, SlabType.TOP);
        List<Look> look = new ArrayList<>(15);
        // Quartz slabs in place of the fill's slabs along both outer columns.
        for (int x : new int[] { -2, 2 }) {
            for (int z = 3; z <= 6; z++) {
                // The third field names the block this look replaces, namely the slab that
                // infirmaryFill lays at the same cells.
                look.add(new Look(new BlockPos(x, 0, z), quartz, Blocks.f_50399_));
            }
        }

        // A brewing stand with all three bottles, and a lectern facing south.
        look.add(look(-1, 0, 2, Blocks.f_50255_.m_49966_()
            .m_61124_(BrewingStandBlock.f_50905_[0], true)
            .m_61124_(BrewingStandBlock.f_50905_[1], true)
            .m_61124_(BrewingStandBlock.f_50905_[2], true)));
        look.add(look(1, 0, 2, Blocks.f_50624_.m_49966_().m_61124_(LecternBlock.f_54465_, Direction.SOUTH)));

        // Wall banners facing inward, and top-slab shelves on the back wall.
        look.add(look(-2, 2, 5, Blocks.f_50430_.m_49966_().m_61124_(WallBannerBlock.f_57916_, Direction.EAST)));
        look.add(look(2, 2, 5, Blocks.f_50430_.m_49966_().m_61124_(WallBannerBlock.f_57916_, Direction.WEST)));
        look.add(look(-1, 2, 6, shelf));
        look.add(look(1, 2, 6, shelf));
        // A hanging lantern in the middle of the ceiling.
        look.add(look(0, 2, 4, Blocks.f_50681_.m_49966_().m_61124_(LanternBlock.f_153459_, true)));
        return look;
    }

    // --------------------------------------------------------------------- kennel

    public static final List<BlockPos> KENNEL_SPOTS = List.of(
        new BlockPos(-1, 0, 6),
        new BlockPos(1, 0, 6),
        new BlockPos(-2, 0, 5),
        new BlockPos(2, 0, 5),
        new BlockPos(-2, 0, 3),
        new BlockPos(2, 0, 3)
    );

    /** Same envelope as the infirmary. */
    public static List<BlockPos> kennelCells() {
        return infirmaryCells();
    }

    public static List<Piece> kennelFill() {
        BlockState lantern = Blocks.f_50681_.m_49966_().m_61124_(LanternBlock.f_153459_, false);
        return List.of(
            new Piece(new BlockPos(-2, 0, STUDY_DOORWAY), lantern),
            new Piece(new BlockPos(2, 0, STUDY_DOORWAY), lantern));
    }

    public static List<Look> kennelLook() {
        BlockState hay = Blocks.f_50335_.m_49966_().m_61124_(RotatedPillarBlock.f_55923_, Direction.Axis.Y);
        BlockState bone = Blocks.f_50453_.m_49966_().m_61124_(RotatedPillarBlock.f_55923_, Direction.Axis.X);
        BlockState chain = Blocks.f_50184_.m_49966_();
        return List.of(
            look(-2, 0, 6, hay),
            look(2, 0, 6, hay),
            look(0, 0, 6, Blocks.f_152476_.m_49966_().m_61124_(LayeredCauldronBlock.f_153514_, 2)),
            look(-2, 0, 4, bone),
            look(2, 0, 4, bone),
            look(-2, 1, 6, hay),
            look(2, 1, 4, Blocks.f_50453_.m_49966_()),
            look(-1, 2, 4, chain),
            look(1, 2, 4, chain));
    }

    // --------------------------------------------------------------- headquarters

    /** Positions for the headquarters props; see the {@code SPOT_*} and {@code HQ_*} constants below. */
    public static final List<BlockPos> HQ_SPOTS = List.of(
        new BlockPos(0, 0, 9),      // captain
        new BlockPos(2, 0, 8),      // scribe
        new BlockPos(0, 1, 10),     // map
        new BlockPos(0, 1, 6),      // table map
        new BlockPos(5, 0, 6),      // lectern
        new BlockPos(5, 2, 4),      // small maps
        new BlockPos(5, 2, 6),
        new BlockPos(5, 2, 8),
        new BlockPos(5, 1, 4),      // signs
        new BlockPos(5, 1, 8),
        new BlockPos(-5, 1, 6),     // raid sign
        new BlockPos(-3, 2, 10),    // wall banners
        new BlockPos(3, 2, 10),
        new BlockPos(-1, 0, 2),     // door banners
        new BlockPos(1, 0, 2),
        new BlockPos(-5, 0, 7)      // raid barrel
    );

    /**
     * These indices must match the order of HQ_SPOTS. Inserting a spot there shifts every index
     * that follows it.
     */
    public static final int SPOT_CAPTAIN = 0;

    public static final int SPOT_SCRIBE = 1;

    public static final int SPOT_MAP = 2;

    public static final int SPOT_TABLE_MAP = 3;

    public static final int SPOT_LECTERN = 4;

    /** First of {@link #HQ_SMALL_MAPS} small map spots. */
    public static final int SPOT_SMALL = 5;

    /** First of {@link #HQ_SIGNS} sign spots. */
    public static final int SPOT_SIGN = 8;

    public static final int SPOT_RAID_SIGN = 10;

    /** First of {@link #HQ_WALL_BANNERS} wall banner spots. */
    public static final int SPOT_BANNER_WALL = 11;

    /** First of {@link #HQ_DOOR_BANNERS} door banner spots. */
    public static final int SPOT_BANNER_DOOR = 13;

    public static final int SPOT_RAID_BARREL = 15;

    public static final int HQ_SMALL_MAPS = 3;

    public static final int HQ_SIGNS = 2;

    public static final int HQ_WALL_BANNERS = 2;

    public static final int HQ_DOOR_BANNERS = 2;

    public static final List<BlockPos> HQ_FRAMES = List.of(
        new BlockPos(-5, 1, 10),
        new BlockPos(-4, 1, 10),
        new BlockPos(4, 1, 10),
        new BlockPos(5, 1, 10));
    public static final List<BlockPos> HQ_RAID_FRAMES = List.of(
        new BlockPos(-5, 2, 5),
        new BlockPos(-5, 2, 7));

    public static final int HQ_SHIFT = 3;

    public static List<BlockPos> hqCells() {
        return hqCells(0);
    }

    /** The cell moved {@code dx} along x. */
    public static BlockPos hqAt(BlockPos cell, int dx) {
        // With dx == 0 the same instance is returned, and no new position is created.
        return dx == 0 ? cell : cell.m_7918_(dx, 0, 0);
    }

    /** The spots moved {@code dx} along x, except the door banners, which stay at the doorway. */
    public static List<BlockPos> hqSpots(int dx) {
        // Copies the list rather than changing HQ_SPOTS, which is immutable under List.of.
        List<BlockPos> spots = new ArrayList<>(HQ_SPOTS.size());
        HQ_SPOTS.forEach(p -> spots.add(hqAt(p, dx)));
        // The door banners sit at the unshifted doorway, as the entry column does, so they are put
        // back to their original positions after the shift.
        for (int i = 0; i < HQ_DOOR_BANNERS; i++) {
            spots.set(SPOT_BANNER_DOOR + i, HQ_SPOTS.get(SPOT_BANNER_DOOR + i));
        }
        return spots;
    }

    /**
     * The entry column, then an eleven-wide, four-high room nine rows deep. The room is moved
     * {@code dx} along x; the entry column is not.
     */
    public static List<BlockPos> hqCells(int dx) {
        List<BlockPos> cells = new ArrayList<>(400);

        // The entry column.
        for (int z = 0; z <= 1; z++) {
            for (int y = 0; y <= 1; y++) {
                cells.add(new BlockPos(0, y, z));
            }
        }
        // The room.
        for (int z = STUDY_DOORWAY; z <= 10; z++) {
            for (int y = 0; y <= 3; y++) {
                for (int x = -5; x <= 5; x++) {
                    cells.add(new BlockPos(x + dx, y, z));
                }
            }
        }
        return cells;
    }

    public static List<Piece> hqFill() {
        return hqFill(0);
    }

    public static List<Piece> hqFill(int dx) {
        BlockState top = Blocks.f_50403_.m_49966_().m_61124_(SlabBlock.f_56353_, SlabType.TOP);
        BlockState lantern = Blocks.f_50681_.m_49966_().m_61124_(LanternBlock.f_153459_, false);

        List<Piece> fill = new ArrayList<>(34);
        // The table: top slabs three wide, four deep.
        for (int z = 5; z <= 8; z++) {
            for (int x = -1; x <= 1; x++) {
                fill.add(new Piece(new BlockPos(x, 0, z), top));
            }
        }
        // Stair seats along both sides of the table.
        for (int z = 5; z <= 8; z++) {
            fill.add(new Piece(new BlockPos(-2, 0, z), Blocks.f_50269_.m_49966_().m_61124_(StairBlock.f_56841_, Direction.WEST)));
            fill.add(new Piece(new BlockPos(2, 0, z), Blocks.f_50269_.m_49966_().m_61124_(StairBlock.f_56841_, Direction.EAST)));
        }
        // Carpet at the head of the table and in front of the doorway.
        for (BlockPos p : List.of(new BlockPos(-1, 0, 9), new BlockPos(0, 0, 9), new BlockPos(1, 0, 9), new BlockPos(-dx, 0, 4), new BlockPos(-dx, 0, 3))) {
            fill.add(new Piece(p, Blocks.f_50350_.m_49966_()));
        }
        for (BlockPos p : List.of(new BlockPos(-5, 0, 9), new BlockPos(5, 0, 9), new BlockPos(-5, 0, 4), new BlockPos(5, 0, 4))) {
            fill.add(new Piece(p, lantern));
        }
        fill.add(new Piece(new BlockPos(-5, 0, 6), Blocks.f_50621_.m_49966_()));
        fill.add(new Piece(HQ_SPOTS.get(SPOT_RAID_BARREL), Blocks.f_50618_.m_49966_().m_61124_(BarrelBlock.f_49042_, Direction.UP)));
        fill.add(new Piece(HQ_SPOTS.get(SPOT_LECTERN), Blocks.f_50624_.m_49966_().m_61124_(LecternBlock.f_54465_, Direction.WEST)));
        // Hanging lanterns over the table.
        BlockState hanging = Blocks.f_50681_.m_49966_().m_61124_(LanternBlock.f_153459_, true);
        fill.add(new Piece(new BlockPos(0, 3, 5), hanging));
        fill.add(new Piece(new BlockPos(0, 3, 8), hanging));

        // Pieces are laid out in unshifted room coordinates and moved together here, so any piece
        // added after this point would stay unshifted.
        if (dx != 0) {
            fill.replaceAll(piece -> new Piece(hqAt(piece.cell(), dx), piece.state()));
        }
        return fill;
    }

    public static final List<BlockPos> HQ_STANDS = List.of(
        new BlockPos(-5, 0, 5),
        new BlockPos(-5, 0, 8));

    /** Initial capacity of the {@link #hqDecor} list. */
    public static final int HQ_DECOR = 105;

    /** The hearth's x: on the side opposite the door. */
    public static int hqHearth(int dx) {
        // Depends only on the sign of dx: 3 when dx >= 0, -3 otherwise. These are unshifted room
        // coordinates, so hqDecor later adds dx to them.
        return dx >= 0 ? 3 : -3;
    }

    /** The two spots either side of the hearth, above it. */
    public static List<BlockPos> hqSwordFrames(int dx) {
        // These positions are not shifted by dx here, unlike the pieces returned by hqDecor.
        int hx = hqHearth(dx);
        return List.of(new BlockPos(hx - 1, 2, 3), new BlockPos(hx + 1, 2, 3));
    }

    public static List<Piece> hqDecor(int dx) {
        // door is the doorway's x in unshifted room coordinates; after the final shift it lands on
        // x = 0, where the entry column is.
        int door = -dx;
        int hx = hqHearth(dx);
        BlockState carpet = Blocks.f_50350_.m_49966_();
        BlockState pillar = Blocks.f_50009_.m_49966_();
        BlockState stone = Blocks.f_50222_.m_49966_();
        BlockState shelf = Blocks.f_50078_.m_49966_();
        BlockState planks = Blocks.f_50745_.m_49966_();
        List<Piece> fill = new ArrayList<>(105);

        // Carpet around the table, skipping the doorway cell.
        for (int x = -3; x <= 3; x++) {
            if (x != door) {
                fill.add(new Piece(new BlockPos(x, 0, 4), carpet));
            }
        }
        for (int z = 5; z <= 8; z++) {
            fill.add(new Piece(new BlockPos(-3, 0, z), carpet));
            fill.add(new Piece(new BlockPos(3, 0, z), carpet));
        }
        for (int x : new int[] { -3, -2, 2, 3 }) {
            fill.add(new Piece(new BlockPos(x, 0, 9), carpet));
        }

        List<BlockPos> pillars = List.of(
            new BlockPos(-5, 0, 2), new BlockPos(5, 0, 2),
            new BlockPos(5, 0, 5), new BlockPos(5, 0, 7),
            new BlockPos(-2, 0, 10), new BlockPos(2, 0, 10));
        for (int y = 0; y <= 2; y++) {
            for (BlockPos p : pillars) {
                fill.add(new Piece(p.m_6630_(y), pillar));
            }
            // Stone around the hearth, closed over the top.
            fill.add(new Piece(new BlockPos(hx - 1, y, 2), stone));
            fill.add(new Piece(new BlockPos(hx + 1, y, 2), stone));
            // At y = 2 the row is closed over the hearth instead of getting shelves, barrels or
            // candles, so those only appear on layers 0 and 1.
            if (y == 2) {
                fill.add(new Piece(new BlockPos(hx, 2, 2), stone));
            } else {
                // Bookshelves along the front wall, clear of the doorway and the hearth.
                for (int x = -4; x <= 4; x++) {
                    // Keeps a one-cell gap either side of both the doorway and the hearth. With dx
                    // = 0 and hx = 3, shelves go at x = -4, -3, -2 and x = 4.
                    if (Math.abs(x - door) > 1 && Math.abs(x - hx) > 1) {
                        fill.add(new Piece(new BlockPos(x, y, 2), shelf));
                    }
                }
                fill.add(new Piece(new BlockPos(-5, y, 3), barrel(y == 0 ? Direction.UP : Direction.EAST)));
                fill.add(new Piece(new BlockPos(5, y, 3), barrel(y == 0 ? Direction.UP : Direction.WEST)));
                if (y == 0) {
                    // An unlit, non-signal campfire as the hearth.
                    fill.add(new Piece(new BlockPos(hx, 0, 2),
                        Blocks.f_50684_.m_49966_().m_61124_(CampfireBlock.f_51227_, true)
                            .m_61124_(CampfireBlock.f_51228_, false)
                            .m_61124_(CampfireBlock.f_51230_, Direction.SOUTH)));
                    // Barrels in the back corners.
                    for (int side : new int[] { -1, 1 }) {
                        fill.add(new Piece(new BlockPos(5 * side, 0, 10), barrel(Direction.UP)));
                        fill.add(new Piece(new BlockPos(4 * side, 0, 10), barrel(Direction.NORTH)));
                    }
                } else {
                    // Lit candles on the table corners.
                    BlockState candles = Blocks.f_152482_.m_49966_()
                        .m_61124_(CandleBlock.f_152790_, 3).m_61124_(CandleBlock.f_152791_, true);
                    for (int z : new int[] { 5, 8 }) {
                        fill.add(new Piece(new BlockPos(-1, 1, z), candles));
                        fill.add(new Piece(new BlockPos(1, 1, z), candles));
                    }
                }
            }
        }

        // Skulls on the barrels and over the hearth.
        fill.add(new Piece(new BlockPos(-5, 2, 3), Blocks.f_50318_.m_49966_().m_61124_(SkullBlock.f_56314_, 12)));
        fill.add(new Piece(new BlockPos(5, 2, 3), Blocks.f_50310_.m_49966_().m_61124_(SkullBlock.f_56314_, 4)));
        fill.add(new Piece(new BlockPos(hx, 2, 3), Blocks.f_50311_.m_49966_().m_61124_(WallSkullBlock.f_58097_, Direction.SOUTH)));
        // The top rim of the walls: planks, stone above the hearth.
        for (int x = -5; x <= 5; x++) {
            for (int z = 2; z <= 10; z++) {
                if (Math.abs(x) == 5 || z == 2 || z == 10) {
                    // The rim covers the side walls and the front and back rows. The three cells
                    // over the hearth (hx - 1 to hx + 1) on the front row use stone to match the
                    // hearth surround.
                    fill.add(new Piece(new BlockPos(x, 3, z), z == 2 && Math.abs(x - hx) <= 1 ? stone : planks));
                }
            }
        }
        BlockState hanging = Blocks.f_50681_.m_49966_().m_61124_(LanternBlock.f_153459_, true);
        // Lanterns hung from chains.
        fill.add(new Piece(new BlockPos(-3, 3, 6), Blocks.f_50184_.m_49966_()));
        fill.add(new Piece(new BlockPos(3, 3, 6), Blocks.f_50184_.m_49966_()));
        fill.add(new Piece(new BlockPos(-3, 2, 6), hanging));
        fill.add(new Piece(new BlockPos(3, 2, 6), hanging));

        // Same rule as in hqFill: everything above is in unshifted coordinates and is moved
        // together here.
        if (dx != 0) {
            fill.replaceAll(piece -> new Piece(hqAt(piece.cell(), dx), piece.state()));
        }
        return fill;
    }

    private static BlockState barrel(Direction lid) {
        return Blocks.f_50618_.m_49966_().m_61124_(BarrelBlock.f_49042_, lid);
    }

    // ----------------------------------------------------------------------- pit

    public static final BlockPos BAIT = new BlockPos(-2, 0, 1);

    /** A three-wide shaft from y=-2 to y=-4, plus three cells in the row behind it. */
    public static List<BlockPos> pitCells() {
        // 3 columns × 3 depths give 9 shaft cells, plus 3 cells behind, for 12 in total.
        List<BlockPos> cells = new ArrayList<>(12);

        for (int x = -1; x <= 1; x++) {
            for (int y = -2; y >= -4; y--) {
                cells.add(new BlockPos(x, y, 0));
            }
        }
        cells.add(new BlockPos(-1, -2, 1));
        cells.add(new BlockPos(-1, -3, 1));
        cells.add(new BlockPos(0, -2, 1));
        return cells;
    }

    /** The pit's bottom: upward dripstone tips when {@code spikes}, otherwise bottom slabs. */
    public static List<Piece> pitFill(boolean spikes) {
        BlockState bottom;
        if (spikes) {
            bottom = Blocks.f_152588_.m_49966_()
                .m_61124_(PointedDripstoneBlock.f_154009_, Direction.UP)
                .m_61124_(PointedDripstoneBlock.f_154010_, DripstoneThickness.TIP);
        } else {
            bottom = Blocks.f_50404_.m_49966_().m_61124_(SlabBlock.f_56353_, SlabType.BOTTOM);
        }
        List<Piece> fill = new ArrayList<>(4);
        for (int x = -1; x <= 1; x++) {
            fill.add(new Piece(new BlockPos(x, -4, 0), bottom));
        }
        // Matches the lowest cell of the row behind, at (-1, -3, 1).
        fill.add(new Piece(new BlockPos(-1, -3, 1), bottom));
        return fill;
    }

    /** Whether a cell lies inside the pit's bounding box. */
    public static boolean inPitBox(int x, int y, int z) {
        // The box is wider than pitCells: it also contains cells that pitCells omits, such as (1,
        // -2, 1).
        return x >= -1 && x <= 1 && y >= -4 && y <= -2 && z >= 0 && z <= 1;
    }

    /** The six cells of a three-by-two layer at height {@code y}. */
    public static List<BlockPos> slotLayer(int y) {
        List<BlockPos> cells = new ArrayList<>(6);
        for (int z = 0; z <= 1; z++) {
            for (int x = -1; x <= 1; x++) {
                cells.add(new BlockPos(x, y, z));
            }
        }
        return cells;
    }

    /** {@code rows} layers stacked above {@code height}, bottom-up. */
    public static List<BlockPos> gravelCells(int height, int rows) {
        List<BlockPos> cells = new ArrayList<>(6 * rows);
        // Layers start one above height, so height itself is never included. A rows value of 0 or
        // less gives an empty list.
        for (int r = 1; r <= rows; r++) {
            cells.addAll(slotLayer(height + r));
        }
        return cells;
    }

    // ---------------------------------------------------------------- frame helper

    /** The frame for a room whose doorway is at {@code doorway}, facing {@code out}. */
    public static LocalFrame frame(BlockPos doorway, Direction out) {
        return LocalFrame.of(doorway, out);
    }
}
