/*
 * Stuns a living entity by zeroing its movement and swim speed under the STUNNED effect, while two
 * particle stars circle its head. stun() is the guarded entry point: it rejects bosses, some
 * players, victims already stunned and victims still in their immunity window, then applies the
 * effect and records when immunity ends in a weak map keyed by entity. stunAgain() runs the same
 * first checks but neither reads nor writes that map. The attribute hooks add and remove the swim
 * modifier as a pair, and the tick hook draws the stars.
 */
package com.zenrovel.effect;

import com.zenrovel.entity.ButcherZombie;
import com.zenrovel.registry.ModEffects;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.common.Tags;

/**
 * STUNNED — frozen in place: movement speed and swim speed both -100% for
 * the duration, with stars circling above the head.
 *
 * After a stun from stun() the victim is immune to new stuns for
 * IMMUNE_TICKS past the end of the effect; stunAgain() tops up a stun
 * without checking that window.
 */
public class StunnedEffect extends MobEffect {

    /**
     * Added after the stun itself ends: a 40-tick stun started at game time 1000 blocks new stun()
     * calls until 1100.
     */
    public static final int IMMUNE_TICKS = 60;
    private static final String SPEED_MODIFIER =
            "5f0c3b1e-9a52-4d0e-8c77-2b8e6a4f1d93";
    private static final UUID SWIM_MODIFIER =
            UUID.fromString("0d6e1f47-3c2a-4b8e-9f51-7a9c2e4b6d18");

    private static final int COLOR = 0xE8C547;

    /** Game time until which each victim is immune to a new stun. */
    private static final Map<LivingEntity, Long> IMMUNE_UNTIL = new WeakHashMap<>();

    public StunnedEffect() {
        super(MobEffectCategory.HARMFUL, COLOR);
        // MULTIPLY_TOTAL with -1.0 scales the final speed by 1 + (-1) = 0, so a base of 0.1 ends
        // at 0 whatever other modifiers add.
        m_19472_(Attributes.f_22279_, SPEED_MODIFIER, -1.0,
                AttributeModifier.Operation.MULTIPLY_TOTAL);
    }

    @Override
    public void m_6385_(LivingEntity entity, AttributeMap attributes, int amplifier) {
        super.m_6385_(entity, attributes, amplifier);
        // Stopped in water too; the old modifier is removed first so a
        // reapplication replaces it instead of stacking.
        AttributeInstance swim = attributes.m_22146_(ForgeMod.SWIM_SPEED.get());
        // An entity without a swim speed attribute yields null and gets only the ground modifier.
        if (swim != null) {
            swim.m_22120_(SWIM_MODIFIER);
            swim.m_22125_(new AttributeModifier(SWIM_MODIFIER,
                    m_19481_() + " " + amplifier, -1.0,
                    AttributeModifier.Operation.MULTIPLY_TOTAL));
        }
    }

    @Override
    public void m_6386_(LivingEntity entity, AttributeMap attributes, int amplifier) {
        super.m_6386_(entity, attributes, amplifier);
        AttributeInstance swim = attributes.m_22146_(ForgeMod.SWIM_SPEED.get());
        // Removing by the fixed UUID undoes exactly what the add hook put on and leaves other swim
        // modifiers alone.
        if (swim != null) swim.m_22120_(SWIM_MODIFIER);
    }

    @Override
    public boolean m_6584_(int duration, int amplifier) {
        return duration % 2 == 0; // stars every other tick
    }

    @Override
    public void m_6742_(LivingEntity entity, int amplifier) {
        // Two stars circling opposite each other above the head.
        if (entity.m_9236_() instanceof ServerLevel level) {
            // The angle grows 0.45 radians per game tick, and stars spawn only when the duration
            // is even, so each star steps about 0.9 radians between spawns.
            double t = level.m_46467_() * 0.45;
            // Follows entity width but never drops below 0.35: a width of 0.6 gives 0.36, and a
            // width of 0.5 gives 0.35.
            double radius = Math.max(0.35, entity.m_20205_() * 0.6);
            double y = entity.m_20186_() + entity.m_20206_() + 0.15;
            for (int i = 0; i < 2; i++) {
                // Adding π puts the second star opposite the first on the same circle.
                double a = t + i * Math.PI;
                level.m_8767_(ParticleTypes.f_123797_,
                        entity.m_20185_() + Math.cos(a) * radius, y,
                        entity.m_20189_() + Math.sin(a) * radius,
                        1, 0, 0, 0, 0);
            }
        }
    }

    // ---- application -------------------------------------------------------

    public static boolean stun(LivingEntity victim, int ticks) {
        if (ticks <= 0 || !victim.m_6084_()) return false;
        if (victim.m_6095_().m_204039_(Tags.EntityTypes.BOSSES)) return false;
        if (victim instanceof Player player && !ButcherZombie.fairGame(player)) {
            return false;
        }
        long gameTime = victim.m_9236_().m_46467_();
        // Expired entries are pruned first, so any remaining key means the victim is still immune.
        // An entry ending at 1100 is removed once game time reaches 1100, and a stun is allowed
        // then.
        IMMUNE_UNTIL.values().removeIf(until -> until <= gameTime);
        // An active stun is never refreshed here; stunAgain() does that.
        if (victim.m_21023_(ModEffects.STUNNED.get())
                || IMMUNE_UNTIL.containsKey(victim)) {
            return false;
        }
        // If the effect is refused, no immunity is recorded and no sound or particles play.
        if (!victim.m_7292_(new MobEffectInstance(
                ModEffects.STUNNED.get(), ticks, 0, false, false, true))) {
            return false;
        }
        IMMUNE_UNTIL.put(victim, gameTime + ticks + IMMUNE_TICKS);
        victim.m_6858_(false);
        if (victim.m_9236_() instanceof ServerLevel level) {
            level.m_6263_(null, victim.m_20185_(), victim.m_20188_(), victim.m_20189_(),
                    SoundEvents.f_11668_, SoundSource.HOSTILE, 0.35f, 1.9f);
            level.m_6263_(null, victim.m_20185_(), victim.m_20188_(), victim.m_20189_(),
                    SoundEvents.f_11699_, SoundSource.HOSTILE, 0.7f, 1.7f);
            level.m_8767_(ParticleTypes.f_123797_,
                    victim.m_20185_(), victim.m_20186_() + victim.m_20206_() + 0.1, victim.m_20189_(),
                    10, 0.3, 0.1, 0.3, 0.15);
        }
        return true;
    }

    /**
     * Applies or refreshes a stun without checking the immunity window.
     * Returns whether the victim is stunned afterwards.
     */
    public static boolean stunAgain(LivingEntity victim, int ticks) {
        if (ticks <= 0 || !victim.m_6084_()) return false;
        if (victim.m_6095_().m_204039_(Tags.EntityTypes.BOSSES)) return false;
        if (victim instanceof Player player && !ButcherZombie.fairGame(player)) {
            return false;
        }
        // A refused add still passes when the victim already carries STUNNED, so an existing stun
        // is kept and the feedback still plays.
        if (!victim.m_7292_(new MobEffectInstance(
                ModEffects.STUNNED.get(), ticks, 0, false, false, true))
                && !isStunned(victim)) {
            return false;
        }
        victim.m_6858_(false);
        if (victim.m_9236_() instanceof ServerLevel level) {
            level.m_8767_(ParticleTypes.f_123797_,
                    victim.m_20185_(), victim.m_20186_() + victim.m_20206_() + 0.1, victim.m_20189_(),
                    6, 0.3, 0.1, 0.3, 0.1);
        }
        return isStunned(victim);
    }

    public static boolean isStunned(LivingEntity entity) {
        return entity.m_21023_(ModEffects.STUNNED.get());
    }
}
