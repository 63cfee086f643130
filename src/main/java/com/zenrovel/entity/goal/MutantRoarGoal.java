/*
 * Runs the mutant's roar special: a start check timed against the fight and nearby raised shields,
 * then a 30-tick act that holds it in place, faces the target, plays the sound at tick 8 and
 * applies the roar at tick 12. fightSince, lastRoar and nextCheck persist between runs, and
 * m_8041_ stamps lastRoar and calls specialDone(). The roar itself strips and cools down shields
 * on players and mercenaries within RANGE, and slows the players.
 */
package com.zenrovel.entity.goal;

import com.zenrovel.entity.MutantZombie;
import com.zenrovel.horde.HordeRules;
import com.zenrovel.merc.Mercenary;
import com.zenrovel.registry.ModSounds;
import com.zenrovel.warrior.WarriorKind;

import java.util.EnumSet;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Wind up and roar: within ten blocks, raised shields are dropped and put on cooldown, and
 *  players are slowed. */
public class MutantRoarGoal extends Goal {
    public static final int TICKS = 30;
    public static final int PEAK = 12;
    public static final int EVERY = 400;
    public static final int SHIELD_EVERY = 160;
    public static final int SHIELD_HELD = 20;
    public static final int SHIELDS_DOWN = 60;
    public static final int SLOW = 60;
    public static final double RANGE = 10.0;

    /** Total number of roars so far. */
    public static int roars;

    private final MutantZombie mutant;
    /**
     * Long.MIN_VALUE / 2 reads as long ago without letting now - lastRoar overflow, so the first
     * roar waits only on fightSince.
     */
    private long lastRoar = Long.MIN_VALUE / 2;
    /**
     * -1 means no fight is under way; the first check with a victim target stamps the current
     * time.
     */
    private long fightSince = -1;
    private long nextCheck;
    private int timer;

    public MutantRoarGoal(MutantZombie mutant) {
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
        LivingEntity t = mutant.m_5448_();
        // Losing the victim target resets fightSince, so a new fight waits a full EVERY again
        // unless a shield speeds it up.
        if (!HordeRules.victim(t)) {
            fightSince = -1;
            return false;
        }
        if (fightSince < 0) fightSince = now;
        if (now < nextCheck || !mutant.readyForSpecial() || !mutant.allowed(MutantZombie.Act.ROAR)) return false;
        // The scans below run at most once every 5 ticks, and only after the readiness gates pass.
        nextCheck = now + 5;
        // Roar after EVERY ticks of fighting since the fight began or the last roar, or sooner
        // (after SHIELD_EVERY) when a shield has been held up nearby.
        if (now - Math.max(fightSince, lastRoar) >= EVERY) return true;
        // Example: with lastRoar at 1000 and now at 1160, the gap is 160, so a shield held up for
        // 20 or more ticks within RANGE triggers a roar before 400 ticks pass.
        return now - lastRoar >= SHIELD_EVERY && shieldNear();
    }

    private boolean shieldNear() {
        // The box query is square, so the distance filter trims it to a sphere of RANGE.
        for (ServerPlayer p : mutant.m_9236_().m_6443_(ServerPlayer.class,
                mutant.m_20191_().m_82400_(RANGE),
                p -> HordeRules.victim(p) && p.m_20280_(mutant) <= RANGE * RANGE))
            if (p.m_21254_() && p.m_21252_() >= SHIELD_HELD) return true;
        return false;
    }

    @Override
    public void m_8056_() {
        timer = 0;
        mutant.m_21573_().m_26573_();
        mutant.setAct(MutantZombie.Act.ROAR);
    }

    @Override
    public boolean m_8045_() {
        // Reaching TICKS ends the act; a stun, leaving or death cuts it short before then.
        return timer < TICKS && mutant.m_6084_() && !mutant.isStunned() && !mutant.isLeaving();
    }

    @Override
    public void m_8037_() {
        timer++;
        mutant.m_21573_().m_26573_();
        LivingEntity t = mutant.m_5448_();
        if (t != null) mutant.m_21563_().m_24960_(t, 30.0f, 30.0f);
        if (timer == 8) mutant.m_5496_(ModSounds.MUTANT_ROAR.get(), 3.0F, 1.0F);
        // Only the server applies the effect, and once per act, since timer equals PEAK on a
        // single tick.
        if (timer == PEAK && mutant.m_9236_() instanceof ServerLevel level) roar(level);
    }

    @Override
    public void m_8041_() {
        lastRoar = mutant.m_9236_().m_46467_();
        mutant.specialDone();
    }

    private void roar(ServerLevel level) {
        roars++;
        long now = level.m_46467_();
        AABB box = mutant.m_20191_().m_82400_(RANGE);
        for (ServerPlayer p : level.m_6443_(ServerPlayer.class, box,
                p -> HordeRules.victim(p) && p.m_20280_(mutant) <= RANGE * RANGE)) {
            // An active shield is dropped first, then a shield in either hand goes on cooldown for
            // SHIELDS_DOWN ticks.
            if (p.m_6117_() && WarriorKind.isShield(p.m_21211_())) p.m_5810_();
            for (InteractionHand hand : InteractionHand.values()) {
                ItemStack held = p.m_21120_(hand);
                if (WarriorKind.isShield(held)) p.m_36335_().m_41524_(held.m_41720_(), SHIELDS_DOWN);
            }
            p.m_147207_(new MobEffectInstance(MobEffects.f_19597_, SLOW, 0), mutant);
        }
        for (Mercenary m : level.m_6443_(Mercenary.class, box,
                m -> m.m_6084_() && m.m_20280_(mutant) <= RANGE * RANGE)) {
            // Mercenaries get a shieldDownUntil timestamp rather than an item cooldown, and their
            // flag 8 is cleared.
            m.shieldDownUntil = now + SHIELDS_DOWN;
            if (m.m_6117_() && WarriorKind.isShield(m.m_21211_())) m.m_5810_();
            m.setFlag(8, false);
        }
        // The particle origin is m_146892_() moved 0.9 blocks along the direction built from
        // f_20885_.
        Vec3 mouth = mutant.m_146892_().m_82549_(Vec3.m_82498_(0, mutant.f_20885_).m_82490_(0.9));
        level.m_8767_(ParticleTypes.f_123759_, mouth.f_82479_, mouth.f_82480_, mouth.f_82481_, 14, 0.3, 0.2, 0.3, 0.08);
        // A second, wider burst around its feet.
        level.m_8767_(ParticleTypes.f_123796_, mutant.m_20185_(), mutant.m_20186_() + 0.2, mutant.m_20189_(), 24, 2.0, 0.1, 2.0, 0.12);
    }
}
