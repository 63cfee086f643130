package com.zenrovel.nest.learn;

import com.zenrovel.entity.BruteZombie;
import com.zenrovel.entity.SpecialZombie;
import com.zenrovel.fort.FortIndex;
import com.zenrovel.fort.block.StakesBlock;
import com.zenrovel.registry.ModTags;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A mob that learned stakes walks onto nearby stakes lying toward its destination and stands in them.
 * Brutes do it at any lesson level; other plain zombies only at level 3, only when no brute is near the
 * stakes, and only the biggest such learner around.
 */
public class TrampleStakesGoal extends Goal {

    /** How far to look for stakes. */
    public static final double RANGE = 12.0;
    /** A living brute within this of the stakes leaves them to the brute. */
    public static final double NO_BRUTE = 16.0;
    /** The radius in which a bigger learned fighter takes precedence. */
    public static final double BIGGEST = 8.0;
    /** Give up after this many ticks. */
    public static final int MAX_TICKS = 200;
    /** Ticks between searches. */
    public static final int LOOK_EVERY = 5;
    /** Ticks between path re-aims. */
    public static final int STEP_EVERY = 10;
    /** Trample runs started this run. */
    public static int testTramples;

    private final PathfinderMob mob;
    private int lookIn;
    private int stepIn;
    private int ticks;
    @Nullable
    private BlockPos stakes;
    /** Stakes this mob already went for. */
    private final Set<BlockPos> done = new HashSet<>();

    public TrampleStakesGoal(PathfinderMob mob) {
        this.mob = mob;
        m_7021_(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean m_8036_() {
        // Searches at most once every LOOK_EVERY ticks; the counter starts at 0, so the first call
        // already searches.
        if (--lookIn > 0) return false;
        lookIn = LOOK_EVERY;
        int level = Lessons.level(mob, DefenceKind.STAKES);
        boolean brute = mob instanceof BruteZombie;
        // A non-brute must be a plain zombie at level 3 or more; a brute needs only some level.
        if (level <= 0 || (!brute && !(level >= 3 && fighter(mob)))) return false;
        if (mob.m_20159_()) return false; // a carried mob tramples nothing
        Vec3 dest = LessonGoals.destination(mob);
        if (dest == null) return false;
        double here = LessonGoals.flat(mob.m_20182_(), dest);
        BlockPos best = null;
        // The first stakes found that are untried, at about this height, and nearer the destination.
        for (BlockPos s : FortIndex.near(mob.m_9236_(), FortIndex.Kind.STAKES, mob.m_20182_(), RANGE)) {
            // Stakes more than 4 blocks above or below are skipped, as likely on another floor.
            if (done.contains(s) || Math.abs(s.m_123342_() - mob.m_20186_()) > 4) continue;
            // Only stakes strictly nearer the destination count, so trampling never turns the mob
            // back.
            if (LessonGoals.flat(Vec3.m_82539_(s), dest) >= here) continue; // not on the way
            best = s;
            break;
        }
        if (best == null) return false;
        // Checked after finding stakes because the brute and rival test is around the stakes
        // found.
        if (!brute && !biggest(best)) return false;
        stakes = best;
        return true;
    }

    /** A plain zombie, not a special one. */
    private static boolean fighter(Mob m) {
        return m instanceof Zombie && !(m instanceof SpecialZombie);
    }

    /** Whether this mob may take the stakes: no living brute within {@link #NO_BRUTE} of them, and no
     *  other level-3 learner within {@link #BIGGEST} of this mob with more max health, or with equal
     *  max health and a lower id. */
    private boolean biggest(BlockPos s) {
        // Any living brute near the stakes leaves them to it, whatever this mob's health.
        if (!mob.m_9236_().m_6443_(BruteZombie.class, new AABB(s).m_82400_(NO_BRUTE),
                LivingEntity::m_6084_).isEmpty()) return false;
        float mine = mob.m_21233_();
        for (Mob m : mob.m_9236_().m_6443_(Mob.class, mob.m_20191_().m_82400_(BIGGEST),
                ent -> ent != mob && ent.m_6084_() && ent.m_6095_().m_204039_(ModTags.ZOMBIE_KIND) && fighter(ent))) {
            if (Lessons.level(m, DefenceKind.STAKES) >= 3 && (m.m_21233_() > mine
                    || m.m_21233_() == mine && m.m_19879_() < mob.m_19879_()))
                return false;
        }
        return true;
    }

    @Override
    public boolean m_8045_() {
        // Ends when the stakes are gone, after MAX_TICKS, or once the mob is carried.
        return stakes != null && mob.m_9236_().m_8055_(stakes).m_60734_() instanceof StakesBlock
                && ticks < MAX_TICKS && !mob.m_20159_();
    }

    @Override
    public boolean m_183429_() {
        // Ticks every game tick so standing in place and re-aiming stay on time.
        return true;
    }

    @Override
    public void m_8056_() {
        ticks = 0;
        stepIn = 0;
        testTramples++;
        LessonGoals.trampling(mob, stakes);
    }

    @Override
    public void m_8041_() {
        if (stakes != null) {
            done.add(stakes);
            // The tried set is kept small; after a clear only the latest stakes stay tried, so
            // older ones can be tried again.
            if (done.size() > 16) { // too many: forget all but the latest
                done.clear();
                done.add(stakes);
            }
        }
        stakes = null;
        LessonGoals.trampling(mob, null);
        // Stops the path so the mob does not keep walking to the stakes after the goal ends.
        mob.m_21573_().m_26573_();
    }

    @Override
    public void m_8037_() {
        ticks++;
        BlockPos s = stakes;
        if (s == null) return;
        if (mob.m_20191_().m_82381_(new AABB(s))) {
            // Standing in the stakes: stop and face them.
            mob.m_21573_().m_26573_();
            mob.m_21563_().m_24946_(s.m_123341_() + 0.5, s.m_123342_() + 0.5, s.m_123343_() + 0.5);
            return;
        }
        // stepIn is 0 after start, so the first tick paths at once, then every STEP_EVERY ticks.
        if (--stepIn <= 0) {
            stepIn = STEP_EVERY;
            // Aims at the block's centre on x and z and at its floor height, so the mob walks into
            // it.
            mob.m_21573_().m_26519_(s.m_123341_() + 0.5, s.m_123342_(), s.m_123343_() + 0.5, 1.0);
        }
    }
}
