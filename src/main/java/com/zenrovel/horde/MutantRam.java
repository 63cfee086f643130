package com.zenrovel.horde;

import com.zenrovel.SZConfig;
import com.zenrovel.ai.SiegeRules;
import com.zenrovel.ai.ZombieMind;
import com.zenrovel.defence.WallHoles;
import com.zenrovel.entity.MutantZombie;
import com.zenrovel.fort.DoorBars;
import com.zenrovel.fort.block.FortBlock;
import com.zenrovel.hunter.KeptBarrels;
import com.zenrovel.nest.NestAccess;
import com.zenrovel.nest.NestManager;
import com.zenrovel.registry.ModTags;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.event.ForgeEventFactory;

/**
 * The Mutant's charge-ram: what stands in the way of a charge, and what it breaks.
 */
public final class MutantRam {
  public enum Outcome {
    /** Nothing in the way. */
    CLEAR,
    /** Low rubble only — step over it. */
    STEP,
    /** Soft blocks were in the way and have been broken. */
    SOFT,
    /** As {@link #SOFT}, but stone came down. */
    STONE,
    /** A wall. Stop. */
    HARD,
    /** Breaking these blocks is not allowed. */
    NO_RIGHT,
    /** Ground that has not loaded yet. */
    UNLOADED,
    /** Too many soft layers already broken through. */
    TOO_MANY
  }

  /** Soft layers a charge may break through before it is stopped. */
  public static final int MAX_SOFT_LAYERS = 3;
  public static final int NO_RIGHT_DAZE = 20;
  public static final int MAX_DROP = 3;
  /** Obstacles no higher than this above the feet are stepped over. */
  public static final double STEP = 1.5;
  /** Distance within which a home's owner counts as present. */
  private static final double OWNER_NEAR = 8;

  private MutantRam() {}

  /**
   * The blocks in front of the body, {@code reach} along {@code dir}, or an empty list when
   * all of them are low enough to step over. On unloaded ground sets {@code unloaded[0]} and
   * returns an empty list.
   */
  public static List<BlockPos> front(
      ServerLevel level, MutantZombie mutant, Vec3 dir, double reach, boolean[] unloaded) {
    // The probe is the body box moved by reach along dir horizontally, so only cells ahead of the
    // body at body height are examined.
    AABB body = mutant.m_20191_();
    AABB probe = body.m_82386_(dir.f_82479_ * reach, 0.0, dir.f_82481_ * reach);
    double feet = body.f_82289_;
    // Rows start 0.25 above the feet, so carpet, slabs and other low rubble in the feet row are
    // never collected.
    int y0 = Mth.m_14107_(feet + 0.25);
    // The tiny offset keeps a body top that lies exactly on a block boundary out of the row above.
    // A top of 66.0 gives row 65, not 66.
    int y1 = Mth.m_14107_(body.f_82292_ - 1.0e-4);
    List<BlockPos> cells = new ArrayList<>();
    double top = Double.NEGATIVE_INFINITY;
    // The upper x and z bounds are nudged inward so a probe edge exactly on a block boundary does
    // not pull in the next column.
    for (BlockPos p :
        BlockPos.m_121976_(
            Mth.m_14107_(probe.f_82288_),
            y0,
            Mth.m_14107_(probe.f_82290_),
            Mth.m_14107_(probe.f_82291_ - 1.0e-7),
            y1,
            Mth.m_14107_(probe.f_82293_ - 1.0e-7))) {
      // A single unloaded cell ends the whole probe. The empty result then means "unknown", not
      // "clear", so callers must check unloaded[0].
      if (!NestAccess.loaded(level, p)) {
        unloaded[0] = true;
        return List.of();
      }
      BlockState state = level.m_8055_(p);
      VoxelShape shape = state.m_60812_(level, p);
      if (shape.m_83281_()) continue;
      AABB cell = shape.m_83215_().m_82338_(p);
      // Cells outside the probe, and cells whose top is at most 0.25 above the feet, neither block
      // nor raise the top.
      if (!cell.m_82381_(probe) || cell.f_82292_ <= feet + 0.25) continue;
      // Skip what the body already overlaps
      if (cell.m_82381_(body.m_82406_(0.001))) continue;
      cells.add(p.m_7949_());
      if (cell.f_82292_ > top) top = cell.f_82292_;
    }
    // Only the tallest cell decides. With feet at 64.0, a top of 65.5 is stepped over (65.5 ≤
    // 65.501), but 66.0 returns every cell.
    if (top <= feet + STEP + 0.001) return List.of(); // nothing he could not step over
    return cells;
  }

  /**
   * Rams {@code cells}: a fort block that stops rams, an unbreakable block or one harder than
   * the configured limit is a wall; otherwise everything is broken if breaking is allowed.
   */
  public static Outcome hit(ServerLevel level, MutantZombie mutant, List<BlockPos> cells, int softSoFar) {
    // An empty list is what front returns for clear or steppable ground.
    if (cells.isEmpty()) return Outcome.CLEAR;
    float max = SZConfig.mutantChargeMaxHardness();
    boolean stone = false;
    for (BlockPos p : cells) {
      BlockState state = level.m_8055_(p);
      // Fort blocks decide for themselves whether they stop a ram
      if (state.m_60734_() instanceof FortBlock fort) {
        if (fort.stopsRam()) return Outcome.HARD;
        continue;
      }
      float h = state.m_60800_(level, p);
      // Negative hardness means unbreakable. Every cell is checked before anything breaks, so one
      // wall leaves the whole front untouched.
      if (h < 0.0f || h > max) return Outcome.HARD;
      // Only blocks in that tag with hardness 1.5 or more make the layer count as stone.
      stone |= state.m_204336_(BlockTags.f_144282_) && h >= 1.5f;
    }
    // A stone layer is not limited by MAX_SOFT_LAYERS. The layer limit is checked before
    // permission, so TOO_MANY wins over NO_RIGHT.
    if (!stone && softSoFar >= MAX_SOFT_LAYERS) return Outcome.TOO_MANY;
    // Breaking is all or nothing: if any one cell is refused, none is broken.
    if (!mayBreak(level, mutant, cells)) return Outcome.NO_RIGHT;
    breakAll(level, mutant, cells);
    return stone ? Outcome.STONE : Outcome.SOFT;
  }

  /**
   * Whether the mutant may break every one of {@code cells}: breaking and griefing must be
   * allowed, it must be pursuing something, and no cell may be protected or an absent
   * owner's home.
   */
  static boolean mayBreak(ServerLevel level, MutantZombie mutant, List<BlockPos> cells) {
    ZombieMind mind = ZombieMind.get(mutant);
    if (!SZConfig.breaking() || !SiegeRules.griefAllowed(mutant, mind)) return false;
    // Without a pursuit point the mutant never breaks anything, even when griefing is allowed.
    if (SiegeRules.pursuitPoint(mutant, mind, level.m_46467_()) == null) return false;
    for (BlockPos p : cells) {
      BlockState state = level.m_8055_(p);
      if (state.m_204336_(ModTags.ZOMBIE_PROOF)) return false;
      if (state.m_155947_() && !SZConfig.breakBlockEntities()) return false;
      if (!state.canEntityDestroy(level, p, mutant)) return false;
      // A Forge listener may veto each cell, and one veto refuses the whole list.
      if (!ForgeEventFactory.onEntityDestroyBlock(mutant, p, state)) return false;
      // A home whose owners are all away holds
      if (absentHome(level, p)) return false;
    }
    return true;
  }

  /**
   * Whether {@code cell} belongs to an overworld home none of whose owners is online, alive
   * and within OWNER_NEAR blocks of it.
   */
  static boolean absentHome(ServerLevel level, BlockPos cell) {
    // Homes are only looked up in the overworld, so elsewhere nothing is held back as an absent
    // owner's home.
    if (level.m_46472_() != Level.f_46428_) return false;
    List<UUID> owners = NestManager.data(level).homes.ownersOf(cell);
    // A cell with no owners is never an absent home.
    if (owners.isEmpty()) return false;
    for (UUID owner : owners) {
      ServerPlayer player = level.m_7654_().m_6846_().m_11259_(owner);
      // The owner must be in this same level and alive. Being online alone is not enough.
      if (player != null && player.m_9236_() == level && player.m_6084_()
          && player.m_20275_(cell.m_123341_() + 0.5, cell.m_123342_(), cell.m_123343_() + 0.5)
              <= OWNER_NEAR * OWNER_NEAR) {
        return false; // an owner is near
      }
    }
    return true;
  }

  private static void breakAll(ServerLevel level, MutantZombie mutant, List<BlockPos> cells) {
    // Door bars are dealt with for the whole list before the per-cell breaking.
    DoorBars.smash(level, cells, mutant);
    for (BlockPos p : cells) {
      BlockState state = level.m_8055_(p);
      // Fort blocks handle being rammed themselves
      if (state.m_60734_() instanceof FortBlock fort) {
        fort.rammed(level, p, state, mutant);
        continue;
      }
      // The barrel's contents are spilled before the block is destroyed.
      KeptBarrels.spill(level, p);
      WallHoles.broken(level, p, level.m_8055_(p), mutant);
      level.m_46953_(p, SZConfig.DROP_BLOCKS.get(), mutant);
    }
    // The cells are never empty here, because hit returns CLEAR on an empty list before breakAll
    // can run. The sound plays once, at the first cell.
    level.m_46796_(1021, cells.get(0), 0); // zombie breaking a door
  }

  /**
   * Whether every column along the charge, from {@code from} to {@code dist} in steps of
   * 0.75 blocks, is safe to run over.
   */
  public static boolean safeLine(ServerLevel level, MutantZombie mutant, Vec3 dir, double from, double dist) {
    // Samples are taken every 0.75 blocks starting at from. With from 1 and dist 3, the checks are
    // at 1, 1.75 and 2.5, so dist itself is only checked when it falls on a step.
    for (double s = from; s <= dist; s += 0.75) {
      if (!safeColumn(level, mutant, mutant.m_20185_() + dir.f_82479_ * s, mutant.m_20189_() + dir.f_82481_ * s)) return false;
    }
    return true;
  }

  /**
   * A column is safe when it is loaded, holds no lava, fire, campfire or magma, at most one
   * water block at or below the feet, and has ground within four blocks down.
   */
  public static boolean safeColumn(ServerLevel level, MutantZombie mutant, double x, double z) {
    // The feet row is taken 0.25 up, the same rule front uses.
    int feet = Mth.m_14107_(mutant.m_20186_() + 0.25);
    BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos(Mth.m_14107_(x), feet, Mth.m_14107_(z));
    if (!NestAccess.loaded(level, p)) return false;
    int water = 0;
    boolean ground = false;
    // The scan runs from one block above the feet down to four below. The row above is only
    // checked for hazards; it never counts as ground.
    for (int dy = 1; dy >= -4; dy--) {
      p.m_142448_(feet + dy);
      BlockState state = level.m_8055_(p);
      if (state.m_60819_().m_205070_(FluidTags.f_13132_)
          || state.m_204336_(BlockTags.f_13076_)
          || state.m_204336_(BlockTags.f_13087_)
          || state.m_60713_(Blocks.f_50450_)) return false;
      // Water is counted only at or below the feet. Because of short-circuiting, the count rises
      // only then, and a second water block fails the column.
      if (state.m_60819_().m_205070_(FluidTags.f_13131_) && dy <= 0 && ++water >= 2) return false;
      // Solid ground below, within four blocks
      if (dy < 0 && !state.m_60812_(level, p).m_83281_()) { ground = true; break; }
      // A solid block at foot level counts as ground too
      if (dy == 0 && !state.m_60812_(level, p).m_83281_()) { ground = true; break; }
    }
    return ground;
  }
}
