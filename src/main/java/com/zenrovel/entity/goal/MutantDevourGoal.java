package com.zenrovel.entity.goal;

import com.zenrovel.SZConfig;
import com.zenrovel.ai.DeathPile;
import com.zenrovel.ai.Keepsakes;
import com.zenrovel.entity.MutantZombie;
import com.zenrovel.horde.HordeRules;
import com.zenrovel.registry.ModSounds;
import com.zenrovel.warrior.CaptainRage;

import java.util.Comparator;
import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

/**
 * Below half health he walks to the nearest plain zombie he can see, picks it up and eats it to
 * heal, unless he is hit hard enough first.
 */
public class MutantDevourGoal extends Goal {

    /** How long the meal lasts. */
    public static final int TICKS = 40;
    /** The moment his teeth go in. */
    public static final int BITE = 30;
    /** He gives up on one that outruns him. */
    public static final int APPROACH = 60;
    public static final int COOLDOWN = 300;
    public static final double RANGE = 5.0;
    /** How close a zombie has to come before it can be taken. */
    public static final double PICK = 3.2;
    /** Hit the mutant this hard while he has it and he lets go. */
    public static final float LET_GO = 20.0F;

    /** Meals eaten. */
    public static int devours = 0;
    /** Meals let go after he was hit hard enough. */
    public static int spared = 0;

    private final MutantZombie mutant;
    @Nullable
    private Zombie meal;
    private boolean holding;
    private boolean eaten;
    private boolean took;
    private int timer;
    private long readyAt;
    /** Earliest we should rescan for a zombie again. */
    private long nextCheck;

    public MutantDevourGoal(MutantZombie mutant) {
        this.mutant = mutant;
        m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
    }

    @Override
    public boolean m_183429_() {
        return true;
    }

    @Override
    public boolean m_8036_() {
        long now = mutant.m_9236_().m_46467_();
        // Also stops once he has eaten the configured maximum number of zombies.
        if (now < readyAt || now < nextCheck
                || !mutant.readyForSpecial()
                || !mutant.m_20096_()
                || !mutant.allowed(MutantZombie.Act.DEVOUR)
                || mutant.devoured() >= SZConfig.mutantMaxDevours()) {
            return false;
        }

        // He only feeds below half health.
        if (mutant.m_21223_() >= mutant.m_21233_() * 0.5F) return false;

        // Set only after the cheap checks, so the scan runs at most once every 10 ticks.
        nextCheck = now + 10L;

        meal = mutant.m_9236_().m_6443_(Zombie.class,
                        mutant.m_20191_().m_82377_(RANGE, 2.0, RANGE),
                        z -> z != mutant && HordeRules.plainZombie(z)
                                && mutant.m_20280_(z)
                                <= (RANGE + 0.9) * (RANGE + 0.9)
                                && mutant.m_142582_(z))
                .stream()
                .min(Comparator.comparingDouble(mutant::m_20280_))
                .orElse(null);
        return meal != null;
    }

    @Override
    public void m_8056_() {
        timer = 0;
        holding = false;
        eaten = false;
        took = false;
    }

    @Override
    public boolean m_8045_() {
        if (!mutant.m_6084_() || mutant.isStunned() || mutant.isLeaving()
                || meal == null) {
            return false;
        }
        // While holding, the meal must still be the zombie in his grip, unless it is already
        // eaten. While approaching, it must still count as a plain zombie and the approach must
        // stay within APPROACH ticks.
        return holding
                ? timer < TICKS && (eaten || mutant.heldZombie() == meal)
                : timer <= APPROACH && HordeRules.plainZombie(meal);
    }

    @Override
    public void m_8037_() {
        if (meal == null || !(mutant.m_9236_() instanceof ServerLevel level)) return;
        timer++;
        mutant.m_21563_().m_24960_(meal, 30.0F, 30.0F);

        if (!holding) {
            // Reach grows with half the meal's width, so it uses horizontal distance only.
            if (flat(meal) <= PICK + meal.m_20205_() * 0.5) {
                take();
            } else if (timer % 10 == 1) {
                mutant.m_21573_().m_5624_(meal, 1.0);
            }
            return;
        }

        mutant.m_21573_().m_26573_();
        mutant.m_20334_(0.0, mutant.m_20184_().f_82480_, 0.0);

        // Enough damage taken while holding it and he lets the meal go.
        if (!eaten && mutant.hurtInAct >= LET_GO) {
            spare();
            return;
        }

        if (timer == BITE && !eaten) eat(level);
    }

    private double flat(Zombie z) {
        double dx = z.m_20185_() - mutant.m_20185_();
        double dz = z.m_20189_() - mutant.m_20189_();
        return Math.sqrt(dx * dx + dz * dz);
    }

    private void take() {
        mutant.m_21573_().m_26573_();
        mutant.setAct(MutantZombie.Act.DEVOUR);
        if (!mutant.pickUp(meal)) {
            // Could not pick it up; give up on this one.
            meal = null;
            return;
        }
        holding = true;
        took = true;
        // The timer restarts at pickup, so BITE and TICKS count from that moment.
        timer = 0;
        mutant.m_5496_(ModSounds.MUTANT_AMBIENT.get(), 2.0F, 0.7F);
    }

    private void eat(ServerLevel level) {
        Zombie z = meal;
        Vec3 at = z.m_146892_();
        // Dismounted before the drops and the kill.
        z.m_8127_();
        // Drop what it carried before it goes.
        Keepsakes.dropAll(z);
        DeathPile.dropCarried(z);
        z.getPersistentData().m_128379_("zenrovel_executed", true);
        CaptainRage.letGo(z);
        z.m_217045_();
        z.m_6074_();
        eaten = true;
        devours++;
        mutant.devouredOne();

        mutant.m_5634_(SZConfig.mutantDevourHeal());

        level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_,
                        Blocks.f_50330_.m_49966_()),
                at.f_82479_, at.f_82480_, at.f_82481_, 30, 0.3, 0.3, 0.3, 0.15);
        level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_,
                        Blocks.f_50453_.m_49966_()),
                at.f_82479_, at.f_82480_, at.f_82481_, 10, 0.3, 0.3, 0.3, 0.1);
        mutant.m_5496_(ModSounds.MUTANT_DEVOUR.get(), 2.0F, 1.0F);
    }

    /** Let go of what he came for, alive. */
    private void spare() {
        if (mutant.letGoOfZombie(null) != null) spared++;
        holding = false;
        // Setting timer to TICKS makes canContinueToUse fail on the next check.
        timer = TICKS;
        meal = null;
    }

    @Override
    public void m_8041_() {
        // A meal still held alive is released when the goal ends for any reason.
        if (holding && !eaten) spare();
        // A meal already taken, or a chase that ran out, earns the cooldown.
        if (took || timer > APPROACH) {
            readyAt = mutant.m_9236_().m_46467_() + COOLDOWN;
        }
        holding = false;
        meal = null;
        mutant.m_21573_().m_26573_();
        mutant.specialDone();
    }
}
