/*
 * Applies damage and effects when mortar shells burst. at handles Mortar shells: it picks radius,
 * damage, stun and knockback by shell kind, shows particles and sound, then hurts each
 * Mortar::target in range with distance falloff. Each entity hit is stunned, recorded as a MORTAR
 * lesson, set alight on fire shells and knocked back. patch burns a small area only on calls whose
 * left is a multiple of PATCH_EVERY. zombie and zombiePatch are the ZombieMortar counterparts:
 * they use ZombieMortar::victim, give no causing entity, and test line of sight instead of
 * stunning or pushing. The public test counters only accumulate until clear resets them.
 */
package com.zenrovel.hunter;

import com.zenrovel.SZConfig;
import com.zenrovel.effect.StunnedEffect;
import com.zenrovel.entity.ZombieMortar;
import com.zenrovel.nest.learn.DefenceKind;
import com.zenrovel.nest.learn.Lessons;
import com.zenrovel.network.ShakePacket;
import com.zenrovel.registry.ModSounds;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class MortarBlast {

    /**
     * Damage type for every non-BIG burst in at, looked up in the level registry on each call.
     */
    public static final ResourceKey<DamageType> DAMAGE = ResourceKey.m_135785_(Registries.f_268580_,
            new ResourceLocation("zenrovel", "mortar"));

    public static final double FALLOFF = 0.6;
    /**
     * Full-share horizontal push for non-BIG shells, scaled by share and by the target's
     * resistance factor.
     */
    public static final double THROW = 1.2;
    public static final double UP = 0.4;

    /**
     * Horizontal reach of a patch; its vertical reach is fixed at 1.5 blocks from the patch
     * height.
     */
    public static final double PATCH_RADIUS = 2.5;
    public static final float PATCH_DAMAGE = 1.0f;
    public static final int PATCH_EVERY = 10;
    /**
     * Burn value passed to m_20254_ by both patch methods.
     */
    public static final int PATCH_BURN = 3;

    public static final ResourceKey<DamageType> PATCH = ResourceKey.m_135785_(Registries.f_268580_,
            new ResourceLocation("zenrovel", "mortar_fire"));

    public static final ResourceKey<DamageType> BIG = ResourceKey.m_135785_(Registries.f_268580_,
            new ResourceLocation("zenrovel", "big_shell"));
    /**
     * Stronger push and lift used only by BIG shells.
     */
    public static final double BIG_THROW = 2.0;
    public static final double BIG_UP = 0.6;
    /**
     * Strength and duration sent in the ShakePacket for BIG bursts.
     */
    public static final float BIG_SHAKE = 0.7f;
    public static final int BIG_SHAKE_TICKS = 12;

    public static final ResourceKey<DamageType> ZOMBIE = ResourceKey.m_135785_(Registries.f_268580_,
            new ResourceLocation("zenrovel", "zombie_mortar"));
    public static final double ZOMBIE_FALLOFF = 0.6;

    public static int testBursts;
    public static int testHurt;
    public static int testStuns;
    public static int testPatchHurts;
    public static int testBigHurt;
    public static int testZombieBursts;
    public static int testZombieHurt;
    public static int testZombieShielded;
    public static int testZombiePatchHurts;
    @Nullable
    public static Vec3 testLast;

    private MortarBlast() {}

    /**
     * Resets every counter and testLast together.
     */
    public static void clear() {
        testBursts = 0;
        testHurt = 0;
        testStuns = 0;
        testPatchHurts = 0;
        testBigHurt = 0;
        testLast = null;
        testZombiePatchHurts = 0;
        testZombieShielded = 0;
        testZombieHurt = 0;
        testZombieBursts = 0;
    }

    /**
     * BIG shells use the tsar config values and big knockback, and every other kind uses the
     * mortar values; only FIRE adds flame particles and ignition. The config is read afresh on
     * each burst.
     */
    public static void at(ServerLevel level, Vec3 at, MortarShell shell) {
        boolean big = shell.kind() == ShellKind.BIG;
        double radius = big ? SZConfig.huntersTsarRadius() : SZConfig.huntersMortarRadius();
        double falloff = SZConfig.huntersMortarFalloff();
        float damage = big ? SZConfig.huntersTsarDamage() : SZConfig.huntersMortarDamage();
        int stun = big ? SZConfig.huntersTsarStunTicks() : SZConfig.huntersMortarStunTicks();
        double toss = big ? BIG_THROW : THROW;
        double rise = big ? BIG_UP : UP;
        boolean fire = shell.kind() == ShellKind.FIRE;
        testBursts++;
        testLast = at;

        level.m_8767_(ParticleTypes.f_123812_, at.f_82479_, at.f_82480_ + 0.2, at.f_82481_, 1, 0, 0, 0, 0);
        level.m_8767_(ParticleTypes.f_123755_, at.f_82479_, at.f_82480_ + 0.3, at.f_82481_, 16, radius * 0.4, 0.3, radius * 0.4, 0.03);
        if (fire) {
            level.m_8767_(ParticleTypes.f_123744_, at.f_82479_, at.f_82480_ + 0.3, at.f_82481_, 24, radius * 0.4, 0.3, radius * 0.4, 0.05);
        }
        if (big) {
            level.m_8767_(ParticleTypes.f_123813_, at.f_82479_, at.f_82480_ + 0.5, at.f_82481_, 10, radius * 0.35, 0.4, radius * 0.35, 0);
            level.m_8767_(ParticleTypes.f_123777_, at.f_82479_, at.f_82480_ + 0.4, at.f_82481_, 14, radius * 0.3, 0.3, radius * 0.3, 0.02);
            ShakePacket.send(level, at, BIG_SHAKE, BIG_SHAKE_TICKS);
        }
        level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, ModSounds.MORTAR_BLAST.get(), SoundSource.PLAYERS,
                big ? 5.0f : 3.0f, (big ? 0.55f : 0.85f) + level.f_46441_.m_188501_() * 0.15f);

        // The shell is the direct entity, and its m_19749_ is the causing one.
        DamageSource source = new DamageSource(
                level.m_9598_().m_175515_(Registries.f_268580_).m_246971_(big ? BIG : DAMAGE),
                shell,
                shell.m_19749_());

        for (LivingEntity foe : level.m_6443_(LivingEntity.class,
                new AABB(at, at).m_82400_(radius + 1.0), Mortar::target)) {
            Vec3 centre = foe.m_20182_().m_82520_(0.0, foe.m_20206_() * 0.5, 0.0);
            // Uses the nearer of the body centre and the feet, so a tall entity standing beside
            // the blast counts as close.
            double d = Math.min(centre.m_82554_(at), foe.m_20182_().m_82554_(at));
            if (d > radius) {
                continue;
            }

            // Linear falloff: with radius 4, falloff 0.6 and damage 10, an entity at d = 2 gets
            // share 0.7 and takes 7; at the edge the share is 0.4. The hurt amount is floored at
            // 1.
            double share = 1.0 - falloff * d / radius;
            // A target that refuses the damage gets no stun, lesson, fire or push.
            if (!foe.m_6469_(source, (float) Math.max(1.0, damage * share))) {
                continue;
            }
            testHurt++;
            if (big) {
                testBigHurt++;
            }
            // Stuns only for a positive configured duration on a target that is still alive; it is
            // counted only when StunnedEffect.stun returns true.
            if (stun > 0 && foe.m_6084_() && StunnedEffect.stun(foe, stun)) {
                testStuns++;
            }
            Lessons.met(foe, DefenceKind.MORTAR);

            if (fire) {
                foe.m_20254_(SZConfig.huntersFireShellSeconds());
            }

            // Direction away from the blast with the vertical part zeroed.
            Vec3 away = foe.m_20182_().m_82546_(at).m_82542_(1.0, 0.0, 1.0);
            // One minus the target's f_22278_ attribute, floored at 0; at 0 the target gets
            // neither push nor lift.
            double resist = Math.max(0.0, 1.0 - foe.m_21133_(Attributes.f_22278_));
            if (resist > 0.0) {
                // A target straight above the blast has no horizontal direction, so it is only
                // lifted.
                Vec3 push = away.m_82556_() > 1.0E-6
                        ? away.m_82541_().m_82490_(toss * share * resist)
                        : Vec3.f_82478_;
                foe.m_5997_(push.f_82479_, rise * share * resist, push.f_82481_);
                foe.f_19864_ = true;
            }
        }
    }

    /**
     * Acts only when left is a multiple of PATCH_EVERY, e.g. 40, 30, 20, 10 and 0 for a countdown
     * from 40.
     */
    public static void patch(ServerLevel level, Vec3 at, MortarShell shell, int left) {
        if (left % PATCH_EVERY != 0) {
            return;
        }
        DamageSource source = new DamageSource(
                level.m_9598_().m_175515_(Registries.f_268580_).m_246971_(PATCH),
                shell,
                shell.m_19749_());
        double r = PATCH_RADIUS;
        for (LivingEntity foe : level.m_6443_(LivingEntity.class,
                new AABB(at, at).m_82377_(r, 2.0, r),
                e -> Mortar.target(e)
                        && e.m_20182_().m_82557_(at) <= r * r + 1.0
                        && Math.abs(e.m_20186_() - at.f_82480_) <= 1.5)) {
            foe.f_19802_ = 0;
            if (foe.m_6469_(source, PATCH_DAMAGE)) {
                testPatchHurts++;
            }
            if (foe.m_6084_() && foe.m_20094_() < 60) {
                foe.m_20254_(PATCH_BURN);
            }
        }
    }

    /**
     * Zombie burst with radius and damage from config and no stun, fire or knockback; motion is
     * the shell's flight vector.
     */
    public static void zombie(ServerLevel level, Vec3 at, MortarShell shell, Vec3 motion) {
        double radius = SZConfig.zombieMortarRadius();
        float damage = SZConfig.zombieMortarDamage();
        testBursts++;
        testZombieBursts++;
        testLast = at;

        level.m_8767_(ParticleTypes.f_123812_, at.f_82479_, at.f_82480_ + 0.2, at.f_82481_, 1, 0, 0, 0, 0);
        level.m_8767_(ParticleTypes.f_123755_, at.f_82479_, at.f_82480_ + 0.3, at.f_82481_, 16, radius * 0.4, 0.3, radius * 0.4, 0.03);
        level.m_8767_(ParticleTypes.f_123744_, at.f_82479_, at.f_82480_ + 0.3, at.f_82481_, 14, radius * 0.35, 0.2, radius * 0.35, 0.04);
        level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, ModSounds.MORTAR_BLAST.get(), SoundSource.HOSTILE,
                3.0f, 0.75f + level.f_46441_.m_188501_() * 0.15f);

        // Rays start 0.3 blocks back along the flight direction from the impact point, or 0.3
        // above it when the motion is near zero.
        Vec3 back = motion.m_82556_() > 1.0E-6 ? motion.m_82541_().m_82490_(-0.3) : new Vec3(0, 0.3, 0);
        Vec3 eye = at.m_82549_(back);

        // The shell is the only entity on this source.
        DamageSource source = new DamageSource(
                level.m_9598_().m_175515_(Registries.f_268580_).m_246971_(ZOMBIE),
                shell,
                null);

        for (LivingEntity victim : level.m_6443_(LivingEntity.class,
                new AABB(at, at).m_82400_(radius + 1.0), ZombieMortar::victim)) {
            Vec3 centre = victim.m_20182_().m_82520_(0.0, victim.m_20206_() * 0.5, 0.0);
            Vec3 feet = victim.m_20182_().m_82520_(0.0, 0.2, 0.0);
            double d = Math.min(centre.m_82554_(at), victim.m_20182_().m_82554_(at));
            if (d > radius) {
                continue;
            }

            // The victim is shielded only when both rays, to body centre and to feet, are stopped;
            // either clear ray lets damage through.
            if (BoltPath.clip(level, eye, centre, false).stopped() && BoltPath.clip(level, eye, feet, false).stopped()) {
                testZombieShielded++;
                continue;
            }

            // Same falloff rule as at, but with the fixed ZOMBIE_FALLOFF of 0.6 and a floor of 1.
            float hurt = (float) Math.max(1.0, damage * (1.0 - ZOMBIE_FALLOFF * d / radius));
            if (victim.m_6469_(source, hurt)) {
                testZombieHurt++;
            }
        }
    }

    /**
     * Same cadence and area as patch, but for ZombieMortar::victim targets with no causing entity,
     * still using the PATCH damage type.
     */
    public static void zombiePatch(ServerLevel level, Vec3 at, MortarShell shell, int left) {
        if (left % PATCH_EVERY != 0) {
            return;
        }
        DamageSource source = new DamageSource(
                level.m_9598_().m_175515_(Registries.f_268580_).m_246971_(PATCH),
                shell,
                null);
        double r = PATCH_RADIUS;
        for (LivingEntity victim : level.m_6443_(LivingEntity.class,
                new AABB(at, at).m_82377_(r, 2.0, r),
                e -> ZombieMortar.victim(e)
                        && e.m_20182_().m_82557_(at) <= r * r + 1.0
                        && Math.abs(e.m_20186_() - at.f_82480_) <= 1.5)) {
            victim.f_19802_ = 0;
            if (victim.m_6469_(source, PATCH_DAMAGE)) {
                testZombiePatchHurts++;
            }
            if (victim.m_6084_() && victim.m_20094_() < 60) {
                victim.m_20254_(PATCH_BURN);
            }
        }
    }
}
