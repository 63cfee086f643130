package com.zenrovel.ai;

import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * What bare hands can bring down, for the special zombies that break by hand rather than by role
 * or tool, and how slowly.
 */
public final class SpecialHands {
    /** The hardest block bare hands take on: a wooden door, deepslate. */
    public static final float MAX_HARDNESS = 3.0F;

    private SpecialHands() {
    }

    /** Anything up to the hand's cap, but never metal. */
    public static boolean canBreak(BlockState state, float hardness) {
        // A negative hardness also passes the cap, so only the metal test keeps such a block out.
        return hardness <= MAX_HARDNESS && !isMetal(state);
    }

    /**
     * Ticks per unit of hardness with bare hands. Like vanilla's hand, which takes 5 instead of
     * 1.5 on blocks that want a tool, rock costs more than wood; past the cap the hand gets
     * nowhere.
     */
    public static float ticksPerHardness(BlockState state, float hardness) {
        if (!canBreak(state, hardness)) {
            // Infinity, not a large number, so any time built by multiplying with the hardness
            // never finishes.
            return Float.POSITIVE_INFINITY;
        }
        // A block that wants a tool costs 10/3 as many ticks per hardness as one that doesn't.
        // Deepslate at hardness 3 takes 10 times the hand's ticks where a door of the same
        // hardness takes 3.
        return state.m_60834_() ? Roles.HAND_TICKS * 5.0F / 1.5F : Roles.HAND_TICKS;
    }

    /** Iron, gold, copper and the like, told by the sound the block makes. */
    public static boolean isMetal(BlockState state) {
        SoundType sound = state.m_60827_();
        // Only these four sounds count as metal; a metal block with any other sound can be broken
        // by hand.
        return sound == SoundType.f_56743_ || sound == SoundType.f_56749_ || sound == SoundType.f_56762_
                || sound == SoundType.f_154663_;
    }
}
