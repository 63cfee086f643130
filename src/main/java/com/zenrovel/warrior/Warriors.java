package com.zenrovel.warrior;

import com.zenrovel.SZConfig;
import com.zenrovel.ai.ZombieMind;
import com.zenrovel.effect.TrippedEffect;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.forge.ForgeSettings;
import com.zenrovel.nest.forge.Forged;
import com.zenrovel.nest.hq.Hq;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.DyeableLeatherItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.AbstractBannerBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SignBlock;
import net.minecraft.world.level.block.WallBannerBlock;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.ShieldBlockEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Forge event hooks for zombie warriors: damage, shield blocks, parries, arrows, jumps, joins and
 * deaths, plus the helpers that dress warriors and set a captain's health.
 */
@Mod.EventBusSubscriber(modid = "zenrovel")
public final class Warriors {

    /** Leather tunic colours: brown for wild warriors, red for moon warriors. */
    public static final int TUNIC_BROWN = 0x6B4A2B;
    public static final int TUNIC_RED = 0x6E1414;

    /** Modifier on max health that lifts a captain to the configured captain health. */
    public static final UUID CAPTAIN_HEALTH_ID =
        UUID.fromString("5b0d8a39-2f0b-4c8e-9a41-7f3c1d2e8831");

    private Warriors() {}

    /**
     * Lowest priority so this sees the damage amount after every other handler has changed it.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDamage(LivingDamageEvent event) {
        if (!(event.getEntity() instanceof Mob captain)) return;
        if (ZombieMind.get(captain) == null) return;
        if (captain.m_9236_().m_5776_()) return;
        // When captain rage takes the hit, berserk does not also react to the same damage.
        if (CaptainRage.onDamage(captain, event.getSource(), event.getAmount())) return;
        Berserk.onDamage(captain, event.getAmount());
    }

    @SubscribeEvent
    public static void onShieldBlock(ShieldBlockEvent event) {
        if (!(event.getEntity() instanceof Mob captain)) return;
        if (captain.m_9236_().m_5776_()) return;
        if (ZombieMind.get(captain) == null) return;
        if (WarriorKind.of(captain) == WarriorKind.SHIELDBEARER) ShieldBash.onBlock(captain, event.getDamageSource());
    }

    /**
     * A player breaking a wall banner reports a taken gate banner; breaking any banner or sign
     * reports it to the HQ.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onBreak(BlockEvent.BreakEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (event.getPlayer() == null) return;
        Block broken = event.getState().m_60734_();
        if (broken instanceof WallBannerBlock)
            Warband.gateBannerTaken(level, level.m_7702_(event.getPos()));
        if (broken instanceof AbstractBannerBlock
                || broken instanceof SignBlock)
            Hq.taken(level, level.m_7702_(event.getPos()));
    }

    @SubscribeEvent
    public static void onAttack(LivingAttackEvent event) {
        // Only attacks whose direct source is a player can be parried or defended.
        if (!(event.getSource().m_7640_() instanceof Player player)) return;
        if (!(event.getEntity() instanceof Mob target)) return;
        if (target.m_9236_().m_5776_()) return;
        // A parry wins over captain defence, and the event is cancelled once, by whichever handles
        // it first.
        if (Parry.onAttack(target, player, event.getSource())) { event.setCanceled(true); return; }
        if (CaptainDefence.onAttack(target, player, event.getSource())) event.setCanceled(true);
    }

    /**
     * An arrow hitting a captain that her defence handles skips the entity instead of striking her.
     */
    @SubscribeEvent
    public static void onImpact(ProjectileImpactEvent event) {
        if (!(event.getProjectile() instanceof AbstractArrow projectile)) return;
        if (!(event.getRayTraceResult() instanceof EntityHitResult hit)) return;
        if (!(hit.m_82443_() instanceof Mob target)) return;
        if (target.m_9236_().m_5776_()) return;
        if (WarriorKind.of(target) != WarriorKind.CAPTAIN) return;
        // Leaves alone an impact that another handler has already redirected.
        if (event.getImpactResult() != ProjectileImpactEvent.ImpactResult.DEFAULT) return;
        if (CaptainDefence.onArrow(target, projectile)) event.setImpactResult(ProjectileImpactEvent.ImpactResult.SKIP_ENTITY);
    }

    /**
     * A tripped entity's jump gets no upward motion; a falling motion is left alone.
     */
    @SubscribeEvent
    public static void onJump(LivingEvent.LivingJumpEvent event) {
        LivingEntity mob = event.getEntity();
        if (!TrippedEffect.isTripped(mob)) return;
        Vec3 v = mob.m_20184_();
        // Upward speed is clamped to zero but downward speed is kept, so a tripped mob still falls
        // normally.
        mob.m_20334_(v.f_82479_, Math.min(0.0, v.f_82480_), v.f_82481_);
    }

    /** Ticks parries and captain defence at the end of each server level tick. */
    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        // Runs once per level tick, in the END phase only.
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.level instanceof ServerLevel level)) return;
        Parry.tick(level);
        CaptainDefence.tick(level);
    }

    /**
     * A joining captain stops picking up loot and gets her captain health; any other mob still
     * carrying the captain modifier has it removed.
     */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().m_5776_()) return;
        if (!(event.getEntity() instanceof Mob mob)) return;
        // A captain returns here, so the removal branch below only ever sees non-captains.
        if (WarriorKind.of(mob) == WarriorKind.CAPTAIN) {
            mob.m_21553_(false);
            captainHealth(mob);
            return;
        }
        AttributeInstance maxHealth = mob.m_21051_(Attributes.f_22276_);
        // For a non-captain, captainHealth works out a bonus of 0 and so only removes the old
        // modifier.
        if (maxHealth != null && maxHealth.m_22111_(CAPTAIN_HEALTH_ID) != null) captainHealth(mob);
    }

    /**
     * Sets or removes the captain health modifier to match the mob's kind, keeping its health
     * fraction.
     */
    public static void captainHealth(Mob mob) {
        AttributeInstance max = mob.m_21051_(Attributes.f_22276_);
        if (max == null) return;
        AttributeModifier modifier = max.m_22111_(CAPTAIN_HEALTH_ID);
        // The bonus is the configured captain health minus max.m_22115_(). For example, 40 and 20
        // give a +20 modifier; a non-captain always gets 0.
        double bonus = WarriorKind.of(mob) == WarriorKind.CAPTAIN
            ? SZConfig.warriorCaptainHealth() - max.m_22115_() : 0.0;
        // Returns early when the modifier already matches, so repeated calls neither rescale
        // health nor re-add the modifier.
        if (modifier == null ? bonus == 0.0 : modifier.m_22218_() == bonus) return;
        // Keep the same fraction of health across the max health change
        float fraction = mob.m_21233_() > 0.0F ? Math.min(1.0F, mob.m_21223_() / mob.m_21233_()) : 1.0F;
        // Removes before adding, so a modifier with this id is never added twice.
        max.m_22120_(CAPTAIN_HEALTH_ID);
        if (bonus != 0.0) max.m_22125_(new AttributeModifier(
            CAPTAIN_HEALTH_ID, "Captain health", bonus,
            AttributeModifier.Operation.ADDITION));
        // A dead mob is not revived. A living one keeps at least 1 health, so rescaling cannot
        // kill it; at a fraction of 0.5 and a new max of 40, health becomes 20.
        if (mob.m_21223_() > 0.0F) mob.m_21153_(Math.max(1.0F, fraction * mob.m_21233_()));
    }

    /**
     * A fallen captain ends her rage and hands on her orders; a player killed by a zombie that
     * wants trophies leaves a loot call at the spot.
     */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // A captain's death returns here, so a dying captain never sets a loot call.
        if (event.getEntity() instanceof Mob captain &&
                captain.m_9236_() instanceof ServerLevel srcLevel &&
                ZombieMind.get(captain) != null
                && WarriorKind.of(captain) == WarriorKind.CAPTAIN) {
            CaptainRage.gone(captain);
            CaptainOrders.fallen(srcLevel, captain, event.getSource());
            return;
        }
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        Entity killer = event.getSource().m_7639_();
        ZombieMind mind = ZombieMind.get(killer);
        // The loot call is set only when the killer has a mind, is a Mob and wants trophies.
        if (mind != null && killer instanceof Mob mob && Trophies.wants(mob)) {
            // Stores where the player died and the level time, in the killer's mind.
            mind.lootCallPos = player.m_20182_();
            mind.lootCallTime = level.m_46467_();
        }
    }

    public static void onBrains(Mob mob, ZombieMind mind) {
        Berserk.onBrains(mob, mind);
        CaptainRage.onBrains(mob, mind);
    }

    /**
     * Wild warriors get a wild shield by the configured chance; otherwise, half the time, a brown
     * tunic if the chest slot is empty.
     */
    public static void dressWild(Mob mob) {
        if (!SZConfig.warriors()) return;
        RandomSource rng = mob.m_217043_();
        // The shield chance is a percentage compared against a roll of 0 to 99; a config of 0
        // never gives a shield, 100 always does.
        if (rng.m_188503_(100) < SZConfig.warriorWildShieldChance()) {
            // An existing offhand item is never replaced.
            if (mob.m_21206_().m_41619_())
                mob.m_8061_(EquipmentSlot.OFFHAND, NestBanner.onShield(
                    new ItemStack(Items.f_42740_), NestBanner.WILD));
        } else if (rng.m_188499_() && mob.m_6844_(EquipmentSlot.CHEST).m_41619_())
            mob.m_8061_(EquipmentSlot.CHEST, tunic(TUNIC_BROWN));
    }

    /**
     * Moon warriors are dressed by kind: a shieldbearer gets a blood shield, a captain the blood
     * banner and her captain health, and the rest sometimes a red tunic.
     */
    public static void dressMoon(Mob mob, @Nullable WarriorKind kind) {
        if (!SZConfig.warriors()) return;
        if (kind == WarriorKind.SHIELDBEARER) {
            if (mob.m_21206_().m_41619_())
                mob.m_8061_(EquipmentSlot.OFFHAND, NestBanner.onShield(
                    new ItemStack(Items.f_42740_), NestBanner.BLOOD));
        } else if (kind == WarriorKind.CAPTAIN) {
            // The banner replaces whatever the captain had in the chest slot; the chest slot is
            // not checked first.
            mob.m_8061_(EquipmentSlot.CHEST, NestBanner.banner(NestBanner.BLOOD, -1));
            mob.m_21508_(EquipmentSlot.CHEST);
            mob.m_21553_(false);
            // Runs after the banner is placed, so the captain's health is set only once she is
            // dressed.
            captainHealth(mob);
        } else if (mob.m_217043_().m_188499_() && mob.m_6844_(EquipmentSlot.CHEST).m_41619_())
            mob.m_8061_(EquipmentSlot.CHEST, tunic(TUNIC_RED));
    }

    /** True for an unenchanted, unnamed leather chestplate in one of the tunic colours. */
    public static boolean isTunic(ItemStack stack) {
        // Enchanted or named chestplates are treated as player gear, not as tunics.
        if (!stack.m_150930_(Items.f_42408_) || stack.m_41793_() || stack.m_41788_()) return false;
        // Only the two exact tunic colours match; any other dye gives false.
        int colour = ((DyeableLeatherItem) Items.f_42408_).m_41121_(stack);
        return colour == TUNIC_BROWN || colour == TUNIC_RED;
    }

    public static ItemStack tunic(int color) {
        ItemStack stack = new ItemStack(Items.f_42408_);
        ((DyeableLeatherItem) Items.f_42408_).m_41115_(stack, color);
        return stack;
    }

    /** A shield marked with the nest's id and painted with the nest's design. */
    public static ItemStack nestShield(Nest nest) {
        return NestBanner.onShield(Forged.mark(
            new ItemStack(Items.f_42740_), nest.id),
            Warband.design(nest));
    }

    /**
     * Equips a nest resident by kind: a shieldbearer gets the nest's shield (or a wild one without
     * a nest), a captain of a nest gets the nest's banner and her captain health.
     */
    public static void equipResident(Mob mob, @Nullable WarriorKind kind, @Nullable Nest nest) {
        if (kind == null || !SZConfig.warriors()) return;
        // A shieldbearer already holding an offhand item gets nothing, and no drop chance is set.
        if (kind == WarriorKind.SHIELDBEARER && mob.m_21206_().m_41619_()) {
            mob.m_8061_(EquipmentSlot.OFFHAND, nest != null
                ? nestShield(nest)
                : NestBanner.onShield(new ItemStack(Items.f_42740_),
                    NestBanner.WILD));
            // The drop chance is set only for the shield given here.
            mob.m_21409_(EquipmentSlot.OFFHAND, ForgeSettings.get().dropChance());
        } else if (kind == WarriorKind.CAPTAIN && nest != null) {
            mob.m_8061_(EquipmentSlot.CHEST, NestBanner.banner(Warband.design(nest), nest.id));
            mob.m_21508_(EquipmentSlot.CHEST);
            mob.m_21553_(false);
            captainHealth(mob);
        }
    }
}
