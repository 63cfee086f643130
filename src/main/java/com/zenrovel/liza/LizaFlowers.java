package com.zenrovel.liza;

import com.zenrovel.event.ModDays;
import com.zenrovel.nest.NestAccess;
import com.zenrovel.nest.NestManager;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

// Liza and flowers: now and then she plants a flower at her feet on grass,
// when a player is near, up to a daily cap.
public final class LizaFlowers {
    public static final int EVERY = 20;        // ticks between roll attempts
    public static final int ONE_IN = 6;        // one roll in this many plants
    public static final int PER_DAY = 32;      // daily cap
    public static final int CROWDED = 2;       // flowers round a nearby one that mean no room
    public static final double NEAR = 32.0;    // "a player near" gate, blocks

    private LizaFlowers() {}

    /** Per-tick entry: at most one quiet roll on her own beat. */
    static void tick(ServerLevel level, Liza liza, long age) {
        int every = Liza.testFlowerEvery > 0 ? Liza.testFlowerEvery : EVERY;
        // The entity id offsets the beat so different Lizas roll on different ticks.
        if ((age + liza.m_19879_()) % every != 0) return;
        // Roll only once she has moved about a block since the last check.
        Vec3 at = liza.m_20182_();
        // A squared distance under 1.0 means she has moved less than a block. She has to move
        // before another roll, so standing still never fills a patch.
        if (liza.flowerCheck != null && liza.flowerCheck.m_82557_(at) < 1.0) return;
        // The position is recorded before the later gates, so a failed gate still needs fresh
        // movement before the next roll.
        liza.flowerCheck = at;
        if (!NestManager.playerWithin(level, at, NEAR, true)) return;
        if (liza.flowersToday(ModDays.day(level)) >= PER_DAY) return;
        RandomSource random = Liza.testRandom != null ? Liza.testRandom : liza.m_217043_();
        // Pinning the beat in tests also skips the 1-in-6 chance, so every roll plants.
        if (Liza.testFlowerEvery <= 0 && random.m_188503_(ONE_IN) != 0) return;

        BlockPos feet = liza.m_20183_();
        BlockState here = NestAccess.state(level, feet);
        BlockState soil = NestAccess.state(level, feet.m_7495_());
        // She plants only into an empty block standing on grass, and both cells must be loaded.
        if (here == null || !here.m_60795_()
                || soil == null || !soil.m_60713_(Blocks.f_50440_)
                || crowded(level, feet)) return;
        if (!LizaRules.mayPlace(level, liza, feet)) return;
        Block flower = Liza.testFlower != null ? Liza.testFlower : pick(random);
        BlockState state = flower.m_49966_();
        // The flower must be able to survive at this spot, or nothing is placed.
        if (!state.m_60710_(level, feet)) return;
        if (!LizaRules.place(level, liza, feet, state)) return;
        liza.plantedOne(ModDays.day(level));
        liza.m_6674_(InteractionHand.MAIN_HAND); // a small swing of the hand
        SoundType sound = state.m_60827_();
        level.m_5594_(null, feet, sound.m_56777_(), SoundSource.BLOCKS,
                (sound.m_56773_() + 1.0F) / 2.0F, sound.m_56774_() * 0.8F);
        level.m_8767_(ParticleTypes.f_123748_,
                feet.m_123341_() + 0.5, feet.m_123342_() + 0.4, feet.m_123343_() + 0.5,
                4, 0.3, 0.2, 0.3, 0.0);
    }

    /** No room in the 5×5×3 round her feet: an unloaded cell, two flowers, or
     *  one flower that already has CROWDED or more round it. */
    static boolean crowded(ServerLevel level, BlockPos feet) {
        BlockPos one = null;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                for (int dy = -1; dy <= 1; dy++) {
                    BlockState state = NestAccess.state(level, m.m_122154_(feet, dx, dy, dz));
                    // An unloaded cell, or a second flower in the box, ends the check at once as
                    // crowded.
                    if (state == null || state.m_204336_(BlockTags.f_13041_) && one != null) {
                        return true;
                    }
                    if (state.m_204336_(BlockTags.f_13041_)) {
                        // The copy is needed because m is reused on every iteration.
                        one = m.m_7949_();
                    }
                }
            }
        }
        // With exactly one flower, it is its own neighbourhood that decides. Since it counts
        // itself, CROWDED = 2 means one more flower or an unloaded cell near it.
        return one != null && flowersRound(level, one) >= CROWDED;
    }

    /** Flowers in the 5×5×3 round a spot; an unloaded cell counts as two. */
    static int flowersRound(ServerLevel level, BlockPos at) {
        int n = 0;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                for (int dy = -1; dy <= 1; dy++) {
                    BlockState state = NestAccess.state(level, m.m_122154_(at, dx, dy, dz));
                    // The sum includes the centre cell itself.
                    n += state == null ? 2 : state.m_204336_(BlockTags.f_13041_) ? 1 : 0;
                }
            }
        }
        return n;
    }

    /** Seven in ten the first flower, else one of three others. */
    public static Block pick(RandomSource random) {
        int r = random.m_188503_(10);
        // Values 0 to 6 give the first flower (70%), and 7, 8 and 9 give one of the others at 10%
        // each.
        return r < 7 ? Blocks.f_50121_
                : r == 7 ? Blocks.f_50113_
                : r == 8 ? Blocks.f_50115_ : Blocks.f_50120_;
    }
}
