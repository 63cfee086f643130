package com.zenrovel.fort;

import com.zenrovel.SZConfig;
import com.zenrovel.entity.MutantZombie;
import com.zenrovel.hunter.HunterRules;
import com.zenrovel.nest.learn.DefenceKind;
import com.zenrovel.nest.learn.Lessons;
import com.zenrovel.registry.ModItems;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.SnowGolem;
import net.minecraft.world.entity.projectile.Snowball;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Ice golems: a snow golem given blue ice takes an ice core ({@link ModItems#ICE_CORE}) into its
 * chest slot. Its snowballs then sting foes and freeze them (slowness and full frost), except
 * mutants, which only take the sting; and it no longer melts in warm places or in water. The
 * {@code test*} counters are for gametests.
 */
@Mod.EventBusSubscriber(modid = "zenrovel")
public final class IceGolems {

    /** Freezes dealt, melts spared (never read by real logic). */
    public static int testFrozen, testSpared;

    /** Least damage an ice golem's snowball does to a foe. */
    public static final float SNOWBALL_DAMAGE = 1.0F;
    /** Slowness amplifier of a frozen foe. */
    public static final int FREEZE_AMPLIFIER = 4;

    private IceGolems() {}

    /**
     * Is this snow golem an ice golem? Read from the chest slot, which the game syncs, so the
     * client layer can ask too.
     */
    public static boolean ice(SnowGolem golem) {
        // Compares the item only; the stack's count and tags are not looked at.
        return golem.m_6844_(EquipmentSlot.CHEST).m_150930_(ModItems.ICE_CORE.get());
    }

    /** Blue ice on a plain snow golem: one ice is used and becomes its core. */
    @SubscribeEvent
    public static void onInteract(PlayerInteractEvent.EntityInteract event) {
        // Dead golems and golems that already have a core are left alone, so a second blue ice is
        // never used up.
        if (!(event.getTarget() instanceof SnowGolem golem) || !golem.m_6084_() || ice(golem)) return;
        ItemStack held = event.getItemStack();
        if (!held.m_150930_(Items.f_42363_)) return;
        Level level = golem.m_9236_();
        // Only the server changes the golem; the client still cancels below so both sides agree on
        // the click.
        if (!level.f_46443_) {
            golem.m_8061_(EquipmentSlot.CHEST, new ItemStack(ModItems.ICE_CORE.get()));
            // The core is part of the golem now: it never drops.
            golem.m_21409_(EquipmentSlot.CHEST, 0.0F);
            // Creative players keep their blue ice.
            if (!event.getEntity().m_150110_().f_35937_) held.m_41774_(1);
            level.m_6263_(null, golem.m_20185_(), golem.m_20186_(), golem.m_20189_(),
                    SoundEvents.f_11675_, SoundSource.NEUTRAL, 1.0F, 1.2F);
            if (level instanceof ServerLevel server) {
                server.m_8767_(ParticleTypes.f_175821_, golem.m_20185_(), golem.m_20186_() + 1.2,
                        golem.m_20189_(), 16, 0.4, 0.6, 0.4, 0.02);
            }
        }
        // Cancelled so the golem's own interaction does not also run on this click.
        event.setCancellationResult(InteractionResult.m_19078_(level.f_46443_));
        event.setCanceled(true);
    }

    /**
     * An ice golem's snowball hits a foe: at least {@link #SNOWBALL_DAMAGE}, the foe meets the
     * ice-golem lesson, and unless it is a mutant it is slowed for the configured freeze (less
     * once learned) and frozen through.
     */
    @SubscribeEvent
    public static void onHurt(LivingHurtEvent event) {
        LivingEntity victim = event.getEntity();
        DamageSource source = event.getSource();
        // The direct entity must be the snowball and its owner an ice golem; other damage from the
        // golem does not count.
        if (victim.m_9236_().f_46443_ || !(source.m_7640_() instanceof Snowball)
                || !(source.m_7639_() instanceof SnowGolem golem) || !ice(golem)
                || !HunterRules.foe(victim)) return;
        // Plain snowballs do no damage to most mobs; max keeps any higher amount already set.
        event.setAmount(Math.max(event.getAmount(), SNOWBALL_DAMAGE));
        // The freeze is worked out before the meeting is recorded, so this hit is not yet shortened.
        int ticks = Lessons.ticks(SZConfig.fortIceFreezeTicks(), DefenceKind.ICE_GOLEM, victim);
        // Mutants still meet the lesson and take the sting before returning.
        Lessons.met(victim, DefenceKind.ICE_GOLEM);
        if (victim instanceof MutantZombie) return;
        victim.m_7292_(new MobEffectInstance(MobEffects.f_19597_, ticks, FREEZE_AMPLIFIER));
        // Max keeps a deeper freeze the foe already has, and otherwise sets it to the ticks that
        // freeze it fully.
        victim.m_146917_(Math.max(victim.m_146888_(), victim.m_146891_()));
        testFrozen++;
        if (victim.m_9236_() instanceof ServerLevel server) {
            server.m_8767_(ParticleTypes.f_175821_, victim.m_20185_(),
                    victim.m_20186_() + victim.m_20206_() * 0.6, victim.m_20189_(), 10,
                    victim.m_20205_() * 0.5, victim.m_20206_() * 0.3, victim.m_20205_() * 0.5, 0.02);
        }
    }

    /** An ice golem neither melts (burning, warm biomes) nor drowns (water, rain). */
    @SubscribeEvent
    public static void onAttack(LivingAttackEvent event) {
        if (!(event.getEntity() instanceof SnowGolem golem) || golem.m_9236_().f_46443_ || !ice(golem)) return;
        DamageSource source = event.getSource();
        // Cancelling the attack event stops the hurt before any damage or knockback applies.
        if (source.m_276093_(DamageTypes.f_268631_) || source.m_276093_(DamageTypes.f_268641_)) {
            event.setCanceled(true);
            testSpared++;
        }
    }
}
