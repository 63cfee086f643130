package com.zenrovel.hunter;

import com.zenrovel.SZConfig;
import com.zenrovel.defence.ShepherdDog;
import com.zenrovel.entity.ScoutZombie;
import com.zenrovel.merc.MercRules;
import com.zenrovel.merc.Mercenary;
import com.zenrovel.registry.ModSounds;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Sight marks: a marked foe glows for a while and takes extra damage
 * from the players' side.
 */
@Mod.EventBusSubscriber(modid = "zenrovel")
public final class SightMarks {
    public static final String UNTIL = "SzMarkUntil";
    public static final String BY = "SzMarkBy";

    /** The glow is reapplied only when it falls this many ticks short of the new mark. */
    private static final int RENEW_AFTER = 10;

    private SightMarks() {
    }

    /** TEST COUNTER: crits dealt (never read back into logic). */
    public static int testCrits;

    public static void clear() {
        testCrits = 0;
    }

    /** Can this entity carry a sight mark. */
    public static boolean markable(@Nullable Entity e) {
        // Scout zombies are markable only when they also count as foes under the mercenary rules.
        return HunterRules.foe(e) && (!(e instanceof ScoutZombie) || MercRules.foe(e));
    }

    /** Carries a running sight mark: alive and timer not expired. */
    public static boolean marked(@Nullable Entity e) {
        return e instanceof LivingEntity living
                && living.m_6084_()
                && living.getPersistentData().m_128454_(UNTIL) > living.m_9236_().m_46467_();
    }

    /**
     * The markable mob inside the rider's crosshair. The view ray is
     * clipped the same way the bolt flies, so you cannot mark what a
     * wall hides.
     */
    @Nullable
    public static LivingEntity aimed(Level level, Player rider, double range) {
        Vec3 eye = rider.m_146892_();
        Vec3 look = Vec3.m_82498_(rider.m_146909_(), rider.m_146908_());
        // The ray ends where the bolt path is clipped, so entities behind a wall fall outside the
        // search segment.
        Vec3 stop = BoltPath.clip(level, eye, eye.m_82549_(look.m_82490_(range)), true).at();
        Entity vehicle = rider.m_20202_();
        // The box is inflated by 1 so mobs whose hitboxes reach over the ray's bounds are still
        // tested.
        AABB box = new AABB(eye, stop).m_82400_(1.0);
        EntityHitResult hit = ProjectileUtil.m_37304_(level, rider, eye, stop, box,
                e -> e instanceof LivingEntity
                        && e.m_6084_()
                        && !e.m_5833_()
                        && e.m_6087_()
                        && e != rider
                        && e != vehicle
                        && !rider.m_20365_(e));
        return hit != null && markable(hit.m_82443_()) ? (LivingEntity) hit.m_82443_() : null;
    }

    /**
     * Marks the foe until {@code until}. Returns whether the mark is new
     * (no running mark before).
     */
    public static boolean mark(LivingEntity target, @Nullable Entity by,
                               long until, @Nullable Player rider) {
        long now = target.m_9236_().m_46467_();
        CompoundTag data = target.getPersistentData();
        // The mark counts as fresh when the old one has expired or was never set.
        boolean fresh = data.m_128454_(UNTIL) <= now;
        data.m_128356_(UNTIL, until);
        if (by != null) {
            data.m_128362_(BY, by.m_20148_());
        }
        // The glow lasts at least 1 tick even when until is already in the past.
        int ticks = (int) Math.max(1, until - now);
        MobEffectInstance glow = target.m_21124_(MobEffects.f_19619_);
        // The glow is renewed only when it would end more than 10 ticks before the new mark. A
        // glow of 195 left against a 200-tick mark is kept.
        if (glow == null || glow.m_19557_() < ticks - RENEW_AFTER) {
            target.m_147207_(
                    new MobEffectInstance(MobEffects.f_19619_, ticks, 0, false, false),
                    rider);
        }
        if (fresh && rider instanceof ServerPlayer player) {
            player.m_6330_(ModSounds.SIGHT_MARK.get(), SoundSource.PLAYERS, 0.9f, 1.0f);
        }
        return fresh;
    }

    /** Who put the mark up, if recorded. */
    @Nullable
    public static UUID markedBy(LivingEntity target) {
        CompoundTag data = target.getPersistentData();
        // Returns null when no marker was recorded, since BY is written only when mark() got a
        // non-null source.
        return data.m_128403_(BY) ? data.m_128342_(BY) : null;
    }

    /**
     * Damage from the players' side: players, mercenaries, shepherd dogs,
     * ballista bolts and mortar shells.
     */
    public static boolean playersSide(DamageSource source) {
        Entity by = source.m_7639_();
        return by instanceof Player
                || by instanceof Mercenary
                || by instanceof ShepherdDog
                || source.m_7640_() instanceof BallistaBolt
                || source.m_7640_() instanceof MortarShell;
    }

    /** Marked quarry takes more damage from the players' side. */
    @SubscribeEvent
    public static void onHurt(LivingHurtEvent event) {
        LivingEntity target = event.getEntity();
        // The damage bonus applies only on the server.
        if (!(target.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        if (!marked(target) || !playersSide(event.getSource())) {
            return;
        }
        float factor = SZConfig.huntersSightMarkFactor();
        // A factor of 1 or below leaves damage unchanged and shows no crit particles.
        if (factor <= 1.0f) {
            return;
        }
        event.setAmount(event.getAmount() * factor);
        level.m_8767_(ParticleTypes.f_123797_,
                target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.7,
                target.m_20189_(), 8, target.m_20205_() * 0.3,
                target.m_20206_() * 0.2, target.m_20205_() * 0.3, 0.2);
        testCrits++;
    }
}
