package com.zenrovel.test;

import com.zenrovel.liza.Liza;
import com.zenrovel.liza.LizaData;
import com.zenrovel.liza.LizaMode;
import com.zenrovel.nest.NestManager;
import com.zenrovel.registry.ModEntities;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

/** Fixtures for the Liza tests. */
final class LizaTestKit {
    private LizaTestKit() {}

    /** A Liza at the given spot, befriended by the owner if one is given, wild otherwise. */
    static Liza liza(GameTestHelper helper, double x, double z, @Nullable ServerPlayer owner) {
        Liza liza = ModEntities.LIZA.get().m_20615_(helper.m_177100_());
        // An explicit failure here, so a missing Liza does not show up later as a null error.
        if (liza == null) throw new net.minecraft.gametest.framework.GameTestAssertException("No Liza was made");
        BlockPos at = helper.m_177449_(BlockPos.f_121853_);
        // The x and z offsets are relative to the arena origin, 2 blocks above its floor level.
        liza.m_7678_(at.m_123341_() + x, at.m_123342_() + 2, at.m_123343_() + z, 0, 0);
        helper.m_177100_().m_7967_(liza);
        if (owner != null) liza.befriend(owner, null);
        else liza.wild(helper.m_177100_().m_46467_() + 72000L);
        return liza;
    }

    static Liza liza(GameTestHelper helper, double x, double z, @Nullable ServerPlayer owner, LizaMode mode) {
        Liza liza = liza(helper, x, z, owner);
        liza.setMode(mode);
        return liza;
    }

    /**
     * A river of water on stone from z 1 to 14, between x0 and x1, with stone
     * banks a block high on both sides if asked for.
     */
    static void river(GameTestHelper helper, int x0, int x1, boolean walls) {
        // Water at relative y 1 on stone at y 0, for every z from 1 to 14 inclusive.
        for (int z = 1; z <= 14; z++) {
            for (int x = x0; x <= x1; x++) {
                helper.m_177245_(new BlockPos(x, 0, z), Blocks.f_50069_);
                helper.m_177245_(new BlockPos(x, 1, z), Blocks.f_49990_);
            }
            if (walls) {
                // The banks stand one block outside the river on each side, at y 2.
                helper.m_177245_(new BlockPos(x0 - 1, 2, z), Blocks.f_50069_);
                helper.m_177245_(new BlockPos(x1 + 1, 2, z), Blocks.f_50069_);
            }
        }
    }

    /** Removes every Liza near the arena and resets the Liza and home data, so each test stands alone. */
    static void clear(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        AABB around = new AABB(helper.m_177449_(BlockPos.f_121853_), helper.m_177449_(new BlockPos(16, 12, 16)))
            .m_82400_(96);
        level.m_45976_(Liza.class, around).forEach(Entity::m_146870_);
        LizaData.get(level).testReset();
        NestManager.data(level).homes.clear();
        // A fresh list, so heard() counts only lines from the current test.
        Liza.heard = new ArrayList<>();
    }

    /** How many times a player has heard a line, for any Liza. */
    static int heard(ServerPlayer player, String key) {
        int n = 0;
        // The heard list may be null, and then the count is 0.
        if (Liza.heard != null) {
            for (Liza.Heard line : Liza.heard) {
                if (line.player().equals(player.m_20148_()) && line.key().equals(key)) n++;
            }
        }
        return n;
    }

    /** The block states of the arena, x and z 0 to 15, y 0 to 6, by relative position. */
    static java.util.Map<BlockPos, net.minecraft.world.level.block.state.BlockState> snapshot(GameTestHelper helper) {
        java.util.Map<BlockPos, net.minecraft.world.level.block.state.BlockState> out = new java.util.HashMap<>();
        // Both ends inclusive: 16 × 16 × 7 = 1792 positions.
        for (int x = 0; x <= 15; x++) for (int z = 0; z <= 15; z++) for (int y = 0; y <= 6; y++) {
            BlockPos rel = new BlockPos(x, y, z);
            out.put(rel, helper.m_177232_(rel));
        }
        return out;
    }

    /**
     * Lists the relative positions whose block state now differs from the snapshot. Positions
     * outside the snapshot are never reported.
     */
    static List<BlockPos> changed(GameTestHelper helper,
                                  java.util.Map<BlockPos, net.minecraft.world.level.block.state.BlockState> before) {
        List<BlockPos> out = new ArrayList<>();
        for (java.util.Map.Entry<BlockPos, net.minecraft.world.level.block.state.BlockState> e : before.entrySet()) {
            if (!helper.m_177232_(e.getKey()).equals(e.getValue())) out.add(e.getKey());
        }
        return out;
    }
}
