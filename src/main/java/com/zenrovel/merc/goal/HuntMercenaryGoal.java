package com.zenrovel.merc.goal;

import com.zenrovel.entity.SpecialZombie;
import com.zenrovel.merc.Mercenary;
import com.zenrovel.nest.village.Hands;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.monster.ZombifiedPiglin;

/**
 * Lets zombies target mercenaries they can see, as long as any mercenary is
 * loaded in the level and the zombie isn't marked by {@link Hands}.
 */
public class HuntMercenaryGoal extends NearestAttackableTargetGoal<Mercenary> {
    public static final int PRIORITY = 3;

    public static int scans;

    public HuntMercenaryGoal(Mob mob) {
        // mustSee=true: needs line of sight.
        super(mob, Mercenary.class, true, merc -> merc instanceof Mercenary m && m.canAct());
    }

    @Override
    public boolean m_8036_() {
        // Cheap early exit: with no mercenary loaded in this level, no entity scan is done.
        if (Mercenary.loaded(f_26135_.m_9236_()) <= 0) return false;
        // A zombie marked by Hands never hunts mercenaries.
        if (Hands.marked(f_26135_.getPersistentData()) != null) return false;
        // Counts only the scans that pass the gates above.
        scans++;
        return super.m_8036_();
    }

    /** Adds the goal to zombies (not zombified piglins); special zombies only if they already have target goals. */
    public static void addTo(PathfinderMob pmob) {
        if (pmob instanceof Zombie && !(pmob instanceof ZombifiedPiglin)) {
            // A special zombie with no target goals is left passive; it gets no hunt goal.
            if (pmob instanceof SpecialZombie
                    && pmob.f_21346_.m_148105_().isEmpty()) return;
            pmob.f_21346_.m_25352_(PRIORITY, new HuntMercenaryGoal(pmob));
        }
    }
}
