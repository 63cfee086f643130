/*
 * Detonates a powder keg on the server and chains the blast to nearby kegs. at plays the effects,
 * builds a damage source tied to the blast point and to any player who set it off, then hands it
 * to burst and lights kegs within the configured chain range. burst hurts and throws foes chosen
 * by HunterRules.foe, scaling both with distance. The static test counters build up across every
 * call until clear resets them.
 */
package com.zenrovel.fort;

import com.zenrovel.SZConfig;
import com.zenrovel.fort.block.PowderKegBlock;
import com.zenrovel.hunter.HunterRules;
import com.zenrovel.nest.learn.DefenceKind;
import com.zenrovel.nest.learn.Lessons;
import com.zenrovel.registry.ModSounds;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The explosion. Hurt falls off linearly with distance. Defence credit is granted here, since the
 * burst hurts directly. Kegs within the chain range are lit in turn.
 */
public final class KegBlast {

    /**
     * The registry lookup in at fails unless this damage type key is present in the level's
     * registry access.
     */
    public static final ResourceKey<DamageType> DAMAGE =
            ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("zenrovel", "keg"));

    /** Fraction of the blast damage lost at the rim. */
    public static final double FALLOFF = 0.6;

    /** Sideways throw and up-kick for the knockback. */
    public static final double THROW = 1.6;
    public static final double UP = 0.6;

    /** Chained kegs lit per burst, at most. */
    public static final int CHAIN_MAX = 16;

    private KegBlast() {}

    /** Detonate a keg at {@code at} (the block centre), attributed to {@code by}. */
    public static void at(ServerLevel level, Vec3 at, @Nullable Entity by) {
        double radius = SZConfig.fortKegRadius();
        float damage = SZConfig.fortKegDamage();

        testBursts++;
        level.m_8767_(ParticleTypes.f_123813_, at.f_82479_, at.f_82480_, at.f_82481_, 3, 0.4, 0.3, 0.4, 0.0);
        level.m_8767_(ParticleTypes.f_123755_, at.f_82479_, at.f_82480_ + 0.2, at.f_82481_,
                12, radius * 0.3, 0.3, radius * 0.3, 0.03);
        level.m_8767_(ParticleTypes.f_123744_, at.f_82479_, at.f_82480_, at.f_82481_, 10, 0.5, 0.3, 0.5, 0.05);
        level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_,
                ModSounds.KEG_BURST.get(), SoundSource.BLOCKS, 2.5F, 0.95F + level.f_46441_.m_188501_() * 0.15F);

        // Any non-player trigger still detonates, but the source then credits no one and the plain
        // death message key is used.
        Player player = by instanceof Player p ? p : null;
        // Anchored at the blast and credited to the player who set it off, if any.
        DamageSource source = new DamageSource(level.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DAMAGE),
                null, player, at) {
            @Override
            public Component m_6157_(LivingEntity victim) {
                return player != null
                        ? Component.m_237110_("death.attack.zenrovel.keg.player", victim.m_5446_(), player.m_5446_())
                        : Component.m_237110_("death.attack.zenrovel.keg", victim.m_5446_());
            }
        };

        // The lesson flag is true here, so each foe this burst hurts records the keg defence.
        testHurt += burst(level, at, source, radius, damage, true);

        double chain = SZConfig.fortKegChain();
        // A chain range of zero or less turns chaining off.
        if (chain <= 0) return;
        int lit = 0;
        // The query box is padded by one block; the exact distance check below then measures from
        // each keg's middle, with a small tolerance for rounding.
        for (BlockPos other : FortIndex.near(level, FortIndex.Kind.KEG, at, chain + 1.0)) {
            // Only kegs that actually light count toward CHAIN_MAX, so kegs that fail to light do
            // not use up the cap of 16.
            if (lit >= CHAIN_MAX) break;
            if (PowderKegBlock.middle(other).m_82554_(at) > chain + 1e-6) continue;
            if (PowderKegBlock.light(level, other, player)) {
                lit++;
                testLit++;
            }
        }
    }

    /**
     * The direct damage-and-throw. Returns how many foes were hurt.
     */
    public static int burst(ServerLevel level, Vec3 at, DamageSource source, double radius,
                            float damage, boolean lesson) {
        int hurt = 0;
        for (LivingEntity foe : level.m_6443_(LivingEntity.class, new AABB(at, at).m_82400_(radius + 1.0),
                HunterRules::foe)) {
            Vec3 centre = foe.m_20182_().m_82520_(0, foe.m_20206_() * 0.5, 0);
            // Using the nearer of the feet and the mid-body keeps tall foes from escaping the
            // radius because their centre sits high.
            double d = Math.min(centre.m_82554_(at), foe.m_20182_().m_82554_(at));
            if (d > radius) continue;
            // share runs from 1.0 at the blast point down to 0.4 at the rim. For example, with
            // radius 4, damage 10 and d 2, share is 1 - 0.6*2/4 = 0.7, so the hit is 7.
            double share = 1.0 - FALLOFF * d / radius;
            // Damage never drops below 1. A foe that refuses the hit gets no count, lesson or
            // knockback.
            if (!foe.m_6469_(source, (float) Math.max(1.0, damage * share))) continue;

            hurt++;
            if (lesson) Lessons.met(foe, DefenceKind.KEG);

            // Only the horizontal direction is kept; the vertical kick comes separately from UP.
            Vec3 away = foe.m_20182_().m_82546_(at).m_82542_(1, 0, 1);
            // Knockback resistance of 1 or more brings resist to 0, which skips the throw
            // entirely.
            double resist = Math.max(0.0, 1.0 - foe.m_21133_(Attributes.f_22278_));
            if (resist > 0.0) {
                // A foe directly above the blast has no horizontal offset, so it gets only the
                // up-kick instead of a normalised zero vector.
                Vec3 push = away.m_82556_() > 1.0e-6 ? away.m_82541_().m_82490_(THROW * share * resist) : Vec3.f_82478_;
                foe.m_5997_(push.f_82479_, UP * share * resist, push.f_82481_);
                foe.f_19864_ = true;
            }
        }
        return hurt;
    }

    /** Test counters. */
    public static int testBursts;
    public static int testHurt;
    public static int testLit;

    /**
     * Resets all three counters, which otherwise build up across every burst.
     */
    public static void clear() {
        testBursts = testHurt = testLit = 0;
    }
}
