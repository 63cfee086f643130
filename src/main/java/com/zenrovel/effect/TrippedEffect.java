package com.zenrovel.effect;

import com.zenrovel.registry.ModEffects;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.Tags;

/**
 * TRIPPED — the victim cannot sprint for the duration. After a trip the
 * victim is immune to new trips for IMMUNE_TICKS past the end of the effect.
 */
public class TrippedEffect extends MobEffect {

    /**
     * Ticks after the trip ends during which trip() refuses a new trip.
     */
    public static final int IMMUNE_TICKS = 80;

    private static final int COLOR = 0x7A5230;

    /** Game time until which each victim is immune to a new trip. */
    private static final Map<LivingEntity, Long> IMMUNE_UNTIL = new WeakHashMap<>();

    public TrippedEffect() {
        super(MobEffectCategory.HARMFUL, COLOR);
    }

    @Override
    public boolean m_6584_(int duration, int amplifier) {
        // Sprint can be started again at any tick, so it is cleared on every tick rather than
        // once.
        return true; // stop sprinting every tick for the duration
    }

    @Override
    public void m_6742_(LivingEntity entity, int amplifier) {
        if (entity.m_20142_()) entity.m_6858_(false);
    }

    // ---- application -------------------------------------------------------

    public static boolean trip(LivingEntity victim, int ticks) {
        if (ticks <= 0 || !victim.m_6084_()) return false;
        if (victim.m_6095_().m_204039_(Tags.EntityTypes.BOSSES)) return false;
        if (victim instanceof Player player && (player.m_7500_() || player.m_5833_())) {
            return false;
        }
        long gameTime = victim.m_9236_().m_46467_();
        // Prunes expired windows on every call; an entry equal to the current time counts as
        // expired.
        IMMUNE_UNTIL.values().removeIf(until -> until <= gameTime);
        if (isTripped(victim) || IMMUNE_UNTIL.containsKey(victim)) {
            return false;
        }
        if (!victim.m_7292_(new MobEffectInstance(
                ModEffects.TRIPPED.get(), ticks, 0, false, false, true))) {
            return false;
        }
        // Immunity is recorded only once the effect was accepted, e.g. at game time 500 with 30
        // ticks it lasts until 500 + 30 + 80 = 610.
        IMMUNE_UNTIL.put(victim, gameTime + ticks + IMMUNE_TICKS);
        victim.m_6858_(false);
        if (victim.m_9236_() instanceof ServerLevel level) {
            level.m_6263_(null, victim.m_20185_(), victim.m_20186_(), victim.m_20189_(),
                    SoundEvents.f_11916_, SoundSource.HOSTILE, 0.9f, 0.8f);
            level.m_8767_(ParticleTypes.f_123759_,
                    victim.m_20185_(), victim.m_20186_() + 0.1, victim.m_20189_(),
                    5, 0.3, 0.05, 0.3, 0.02);
        }
        return true;
    }

    public static boolean isTripped(LivingEntity entity) {
        return entity.m_21023_(ModEffects.TRIPPED.get());
    }

    /** Game time until which new trips are denied, -1 if there is none. */
    public static long immuneUntil(LivingEntity entity) {
        // Entries are pruned only inside trip(), so this can return a time that has already
        // passed.
        Long until = IMMUNE_UNTIL.get(entity);
        return until != null ? until : -1L;
    }
}
