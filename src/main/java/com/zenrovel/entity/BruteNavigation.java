package com.zenrovel.entity;

import com.zenrovel.ai.path.CachingWalkNodeEvaluator;
import com.zenrovel.ai.path.SmartNavigation;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.BlockPathTypes;

/**
 * Navigation for brute-type zombies: fireproof mutants may path through lava
 * and fire, while other wide mobs keep their whole footprint clear of it.
 */
public class BruteNavigation extends SmartNavigation {
    public BruteNavigation(Mob mob, Level level) {
        super(mob, level);
    }

    @Override
    protected boolean m_7367_(BlockPathTypes type) {
        // A fireproof brute may cross lava and fire.
        if (fireproof(this.f_26494_) && (type == BlockPathTypes.LAVA || type == BlockPathTypes.DAMAGE_FIRE
                || type == BlockPathTypes.DANGER_FIRE)) {
            return true;
        }
        return super.m_7367_(type);
    }

    static boolean fireproof(Mob mob) {
        return mob instanceof MutantZombie z && z.fireproof();
    }

    @Override
    protected CachingWalkNodeEvaluator createEvaluator() {
        return new SafeFootingEvaluator();
    }

    /**
     * Marks a node as lava when lava or fire lies at or below any column of the
     * mob's footprint.
     */
    private static class SafeFootingEvaluator extends CachingWalkNodeEvaluator {
        @Override
        public BlockPathTypes m_7209_(BlockGetter level, int x, int y, int z, Mob mob) {
            BlockPathTypes type = super.m_7209_(level, x, y, z, mob);
            // Only passable nodes for non-fireproof mobs wider than one block need the footprint check.
            if (mob.m_21439_(type) < 0.0F || this.f_77315_ <= 1 || fireproof(mob)) {
                return type;
            }
            // Checks every column of the width-by-depth footprint, both at the node level and one
            // block below it. For example, a 2x2 mob checks 8 blocks.
            for (int i = 0; i < this.f_77315_; i++) {
                for (int k = 0; k < this.f_77317_; k++) {
                    for (int dy = -1; dy <= 0; dy++) {
                        if (lavaOrFire(level, x + i, y + dy, z + k)) {
                            // Reporting lava makes the node impassable for a mob that avoids lava.
                            return BlockPathTypes.LAVA;
                        }
                    }
                }
            }
            return type;
        }
    }
}
