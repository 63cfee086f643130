/*
 * Declares hooks that special zombies can override, with defaults of no break-in destination, no
 * breaking by hand, calling the horde, carrying no loot, answering calls exactly when carrying
 * none, and an empty dropLoot. checkSpawnRules adds two extra rules on top of the standard monster
 * spawn check: one biome is barred, and natural spawns are held back until the given day.
 */
package com.zenrovel.entity;

import com.zenrovel.event.ModDays;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.phys.Vec3;

public interface SpecialZombie {

    @Nullable
    default Vec3 breakInDestination() {
        return null;
    }

    default boolean breaksByHand() {
        return false;
    }

    default boolean callsHorde() {
        return true;
    }

    default boolean carriesLoot() {
        return false;
    }

    default boolean answersCalls() {
        // A kind that overrides carriesLoot to true stops answering calls unless it overrides this
        // too.
        return !carriesLoot();
    }

    default void dropLoot() {
    }

    default boolean atDestination() {
        return false;
    }

    static boolean checkSpawnRules(EntityType<? extends Monster> type, ServerLevelAccessor level,
                                   MobSpawnType reason, BlockPos pos, RandomSource random,
                                   int firstDay) {
        return Monster.m_219013_(type, level, reason, pos, random)
                && !level.m_204166_(pos).m_203565_(Biomes.f_48215_)
                && (reason != MobSpawnType.NATURAL
                || ModDays.day(level.m_6018_()) >= firstDay); // Natural spawns wait until the given day
    }
}
