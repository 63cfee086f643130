package com.zenrovel.defence;

import com.zenrovel.SZConfig;
import com.zenrovel.entity.BruteZombie;
import com.zenrovel.entity.MutantZombie;
import com.zenrovel.event.ModDays;
import com.zenrovel.nest.HomeRegistry;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestProtection;
import com.zenrovel.registry.ModTags;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Wall holes: a built block broken near a base is recorded as a hole in
 * {@link DefenceData}, and brutes, mutants and explosions knock down the
 * braces covering what they break.
 */
@Mod.EventBusSubscriber(modid = "zenrovel")
public final class WallHoles {

    /** Horizontal distance from a base within which a broken block counts. */
    public static final double NEAR_BASE = 64.0;

    /** Holes recorded across all levels. */
    public static int testHoles;

    private WallHoles() {}

    /**
     * A block has broken, by {@code mob} when known. A brute or mutant
     * knocks down the braces covering it; either way the break is
     * recorded as a hole when it qualifies.
     */
    public static void broken(ServerLevel level, BlockPos pos, BlockState state,
                              @Nullable Entity mob) {
        // With defence off, no brace is knocked down and no hole is recorded.
        if (!SZConfig.defenceOn()) return;
        if (mob instanceof BruteZombie || mob instanceof MutantZombie) {
            WallGuard.knockDown(level, pos);
        }
        record(level, pos, state);
    }

    /** Records a hole at the nearest base, when mason patches or merc
        sapper barricades are on, in the overworld, for a built block. */
    static void record(ServerLevel level, BlockPos pos, BlockState state) {
        // Holes are only worth recording when mason patches are on, or mercs are on with a sapper
        // barricade count above zero.
        if (!SZConfig.defenceMasonPatches()
                && (!SZConfig.mercsEnabled() || SZConfig.mercsSapperBarricades() <= 0)) return;
        // Dimensions are compared by identity, so only the overworld records holes.
        if (level.m_46472_() != Level.f_46428_ || !built(level, pos, state)) return;
        BlockPos base = nearestBase(level, pos);
        if (base != null) {
            DefenceData.of(level).addHole(base, pos, state, ModDays.day(level));
            // Counts only holes actually handed to DefenceData.
            testHoles++;
        }
    }

    /** A block that counts as built wall: not air, no fluid, not emerge
        ground, not in the mason skip tag, with a collision shape, and not
        nest-protected. */
    public static boolean built(ServerLevel level, BlockPos pos, BlockState state) {
        // The cheap state tests run first; the collision shape and the nest check need the level.
        return !state.m_60795_()
                && state.m_60819_().m_76178_()
                && !state.m_204336_(ModTags.EMERGE_GROUND)
                && !state.m_204336_(ModTags.MASON_SKIP)
                && !state.m_60812_(level, pos).m_83281_()
                && !NestProtection.isProtected(level, pos);
    }

    /** The base nearest the broken block, or null when none stands
        within {@link #NEAR_BASE}. Vertical distance isn't weighed. */
    @Nullable
    static BlockPos nearestBase(ServerLevel level, BlockPos pos) {
        BlockPos best = null;
        // The search starts at 64², which is 4096, so a base exactly 64 blocks away still counts.
        // Because of the <=, a tie goes to the later base.
        double bestD = NEAR_BASE * NEAR_BASE;
        for (BlockPos base : NestManager.data(level).homes.bases()) {
            // Measured from the centre of the broken block.
            double d = HomeRegistry.horizontalSq(pos.m_123341_() + 0.5,
                    pos.m_123343_() + 0.5, base);
            if (d <= bestD) {
                bestD = d;
                best = base;
            }
        }
        return best;
    }

    /**
     * A block-breaking explosion knocks down the braces over every
     * affected block; a zombie's explosion also records the holes.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onDetonate(ExplosionEvent.Detonate event) {
        // Ignores any level that is not a server level, explosions whose check here is false, and
        // the case where defence is off.
        if (!(event.getLevel() instanceof ServerLevel level)
                || !event.getExplosion().m_254884_() || !SZConfig.defenceOn()) return;
        boolean zombie = event.getExplosion().getExploder() instanceof Zombie;
        for (BlockPos pos : event.getAffectedBlocks()) {
            WallGuard.knockDown(level, pos);
            if (zombie) {
                // Detonate fires before the blocks are removed, so the state read here is still
                // the block being broken.
                record(level, pos, level.m_8055_(pos));
            }
        }
    }
}
