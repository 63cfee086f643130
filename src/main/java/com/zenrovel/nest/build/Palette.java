/*
 * Maps abstract build roles and fixed fixtures to concrete block states for each of the four rock
 * families named in the switches. Callers ask get for a family's base block for a role, or ask
 * lining and den for per-cell variants. Those variants go through roll, which hashes (seed, cell),
 * so repeated builds with equal inputs place identical blocks. The remaining builders return fixed
 * blocks with properties already set from their arguments, and no state is kept between calls.
 */
package com.zenrovel.nest.build;

import com.zenrovel.block.NestBurrowBlock;
import com.zenrovel.block.NestHeartBlock;
import com.zenrovel.nest.plan.RockFamily;
import com.zenrovel.registry.ModBlocks;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.SkullBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.WallTorchBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;

/**
 * Resolves roles to block states per rock family. Per-cell choices come from a stable hash of
 * (seed, cell), so the same inputs always give the same blocks.
 */
public final class Palette {

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private Palette() {
    }

    /**
     * Each role is resolved through block, which picks one block per rock family; FLOOR and STATUE
     * resolve to the same blocks.
     */
    public enum Role {
        FLOOR,
        FLOOR_ACCENT,
        LINING,
        PILLAR,
        CHISELED,
        STATUE,
        STATUE_HEAD,
        SEAL
    }

    /** The family's default state for a role (lining weathering is applied per-cell separately). */
    public static BlockState get(RockFamily family, Role role) {
        // Nothing here depends on a seed, so every call with the same family and role returns an
        // equal state.
        return block(family, role).m_49966_();
    }

    private static Block block(RockFamily family, Role role) {
        // The inner switches have no default, so adding a RockFamily constant stops this from
        // compiling until every role gets a block for it. STATUE_HEAD is the exception: its
        // ternary sends every non-STONE family to the same block.
        return switch (role) {
            case FLOOR, STATUE -> switch (family) {
                case STONE -> Blocks.f_50387_;
                case DEEPSLATE -> Blocks.f_152555_;
                case SANDSTONE -> Blocks.f_50471_;
                case RED -> Blocks.f_50473_;
            };
            case FLOOR_ACCENT -> switch (family) {
                case STONE -> Blocks.f_50225_;
                case DEEPSLATE -> Blocks.f_152559_;
                case SANDSTONE -> Blocks.f_50064_;
                case RED -> Blocks.f_50396_;
            };
            // For SANDSTONE and RED, LINING gives the same block as FLOOR_ACCENT; only STONE and
            // DEEPSLATE get a distinct lining.
            case LINING -> switch (family) {
                case STONE -> Blocks.f_50222_;
                case DEEPSLATE -> Blocks.f_152589_;
                case SANDSTONE -> Blocks.f_50064_;
                case RED -> Blocks.f_50396_;
            };
            case PILLAR -> switch (family) {
                case STONE -> Blocks.f_50222_;
                case DEEPSLATE -> Blocks.f_152559_;
                case SANDSTONE -> Blocks.f_50471_;
                case RED -> Blocks.f_50473_;
            };
            case CHISELED -> switch (family) {
                case STONE -> Blocks.f_50225_;
                case DEEPSLATE -> Blocks.f_152593_;
                case SANDSTONE -> Blocks.f_50063_;
                case RED -> Blocks.f_50395_;
            };
            case STATUE_HEAD -> family == RockFamily.STONE ? Blocks.f_50223_ : Blocks.f_50079_;
            case SEAL -> switch (family) {
                case STONE -> Blocks.f_50652_;
                case DEEPSLATE -> Blocks.f_152551_;
                case SANDSTONE -> Blocks.f_50062_;
                case RED -> Blocks.f_50394_;
            };
        };
    }

    /** Lining cells weather: a seeded roll swaps about 15 in 100 cells for a weathered variant. */
    public static BlockState lining(RockFamily family, long seed, long cell) {
        // roll gives 0 to 99, so rolls 0 to 14 pick a weathered block and rolls 15 to 99 fall
        // through to the plain lining.
        int roll = roll(seed, cell, 100);
        if (roll < 15) {
            Block b = switch (family) {
                // STONE splits its weathered share further: rolls 0 to 7 take the first block and
                // rolls 8 to 14 the second, about 8 and 7 cells in 100. A roll of 10, for example,
                // gives the second block.
                case STONE -> roll < 8 ? Blocks.f_50223_ : Blocks.f_50224_;
                case DEEPSLATE -> Blocks.f_152594_;
                case SANDSTONE -> Blocks.f_50062_;
                case RED -> Blocks.f_50394_;
            };
            return b.m_49966_();
        }
        return get(family, Role.LINING);
    }

    /** The den floor: one cell in three takes the alternate block. */
    public static BlockState den(long seed, long cell) {
        // Only bucket 0 out of {0, 1, 2} picks the first block, so about a third of cells differ.
        // The choice depends only on seed and cell, never on the rock family.
        return (roll(seed, cell, 3) == 0 ? Blocks.f_152549_ : Blocks.f_50546_).m_49966_();
    }

    // ---- state builders ---------------------------------------------------

    public static BlockState stairs(RockFamily family, Direction back, Half half) {
        Block b = switch (family) {
            case STONE -> Blocks.f_50194_;
            case DEEPSLATE -> Blocks.f_152590_;
            case SANDSTONE -> Blocks.f_50263_;
            case RED -> Blocks.f_50397_;
        };
        // The back direction and half are applied to the chosen stairs block's base state, so
        // callers set orientation entirely through these two arguments.
        return b.m_49966_()
                .m_61124_(StairBlock.f_56841_, back)
                .m_61124_(StairBlock.f_56842_, half);
    }

    public static BlockState slab(RockFamily family, SlabType type) {
        Block b = switch (family) {
            case STONE -> Blocks.f_50411_;
            case DEEPSLATE -> Blocks.f_152591_;
            case SANDSTONE -> Blocks.f_50406_;
            case RED -> Blocks.f_50467_;
        };
        return b.m_49966_().m_61124_(SlabBlock.f_56353_, type);
    }

    public static BlockState wall(RockFamily family) {
        Block b = switch (family) {
            case STONE -> Blocks.f_50609_;
            case DEEPSLATE -> Blocks.f_152592_;
            case SANDSTONE -> Blocks.f_50613_;
            case RED -> Blocks.f_50606_;
        };
        return b.m_49966_();
    }

    /** {@code away} is the direction the torch leans AWAY from its wall (opposite the mount face). */
    public static BlockState wallTorch(Direction away) {
        // The away direction goes straight onto the torch state with no flipping, so callers pass
        // the lean direction, not the side the wall is on.
        return Blocks.f_50140_.m_49966_().m_61124_(WallTorchBlock.f_58119_, away);
    }

    public static BlockState lantern(boolean hanging) {
        return Blocks.f_50682_.m_49966_().m_61124_(LanternBlock.f_153459_, hanging);
    }

    public static BlockState chain() {
        return Blocks.f_50184_.m_49966_();
    }

    public static BlockState campfire() {
        return Blocks.f_50684_.m_49966_().m_61124_(CampfireBlock.f_51227_, true);
    }

    public static BlockState barsAlongX() {
        return Blocks.f_50183_.m_49966_()
                .m_61124_(IronBarsBlock.f_52310_, true)
                .m_61124_(IronBarsBlock.f_52312_, true);
    }

    public static BlockState cobweb() {
        return Blocks.f_50033_.m_49966_();
    }

    /** A zombie head turned to look toward {@code look}; other directions keep rotation 0. */
    public static BlockState zombieHead(Direction look) {
        // SOUTH, UP and DOWN all land on default, so vertical directions give the same head as
        // SOUTH. The other three values step by 4.
        int rot = switch (look) {
            case NORTH -> 8;
            case EAST -> 12;
            case WEST -> 4;
            default -> 0;
        };
        return Blocks.f_50314_.m_49966_().m_61124_(SkullBlock.f_56314_, rot);
    }

    public static BlockState podzol() {
        return Blocks.f_50599_.m_49966_();
    }

    public static BlockState candle() {
        return Blocks.f_152482_.m_49966_().m_61124_(CandleBlock.f_152791_, false);
    }

    public static BlockState chest(Direction front, ChestType type) {
        return Blocks.f_50087_.m_49966_()
                .m_61124_(ChestBlock.f_51478_, front)
                .m_61124_(ChestBlock.f_51479_, type);
    }

    public static BlockState burrow(Direction front) {
        return ModBlocks.NEST_BURROW.get().m_49966_()
                .m_61124_(NestBurrowBlock.f_54117_, front);
    }

    public static BlockState heart() {
        return ModBlocks.NEST_HEART.get().m_49966_().m_61124_(NestHeartBlock.ACTIVE, true);
    }

    /** Mixes (seed, cell) into a stable bucket in [0, bound). */
    public static int roll(long seed, long cell, int bound) {
        // The seed is multiplied before the cell is added, so swapping seed and cell gives a
        // different hash. Long arithmetic wraps on overflow, and the three shift-xor rounds with
        // two multiplies then mix high bits into low ones.
        long h = seed * 0x9E3779B97F4A7C15L + cell;
        h ^= h >>> 33;
        h *= 0xFF51AFD7ED558CCDL;
        h ^= h >>> 33;
        h *= 0xC4CEB9FE1A85EC53L;
        h ^= h >>> 33;
        // floorMod keeps the result in [0, bound) even when h is negative, where % would give a
        // negative bucket. bound must be positive, and a bound of 0 throws ArithmeticException.
        return (int) Math.floorMod(h, (long) bound);
    }
}
