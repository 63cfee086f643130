package com.zenrovel.hunter;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

/**
 * Marks a mob as frightened. The effect does nothing by itself; the fright
 * logic reads it.
 */
public class FrightenedEffect extends MobEffect {

    public FrightenedEffect() {
        // Harmful category; the colour only tints the effect's particles and icon.
        super(MobEffectCategory.HARMFUL, 0xB8D8F0);
    }
}
