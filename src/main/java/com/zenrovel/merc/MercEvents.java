package com.zenrovel.merc;

import com.zenrovel.merc.goal.GuardMeleeGoal;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * MercEvents — friendly fire, engineer post clicks, mercenary damage scaling, and the
 * count of loaded mercenaries as they join and leave a level.
 */
@Mod.EventBusSubscriber(modid = "zenrovel")
public final class MercEvents {

    private MercEvents() { }

    /** Interacting with a villager makes sure he has the extra trade offers. */
    @SubscribeEvent
    public static void onInteract(PlayerInteractEvent.EntityInteract event) {
        if (!event.getLevel().f_46443_ && event.getTarget() instanceof Villager villager) {
            ExtraOffers.ensure(villager);
        }
    }

    /**
     * While a player with an empty main hand is picking engineer posts, a right-click on a block
     * goes to the post picker; if it takes the click, the block's own use is cancelled.
     */
    @SubscribeEvent
    public static void onClickBlock(PlayerInteractEvent.RightClickBlock event) {
        // Only the server and the main hand are handled; the off-hand fires its own
        // RightClickBlock, and without this guard one click could reach the picker twice.
        if (event.getLevel().f_46443_ || event.getHand() != InteractionHand.MAIN_HAND) return;
        // Picking needs an empty main hand, so a player holding an item uses or places it as
        // normal even while picking.
        if (!(event.getEntity() instanceof ServerPlayer engineer)
                || !engineer.m_21205_().m_41619_()
                || !EngineerPosts.picking(engineer)) return;
        if (EngineerPosts.clickedBlock(engineer, event.getPos())) {
            // Cancelling alone would leave the client's interaction result unset; SUCCESS makes
            // the click count as handled so the block is not opened or used.
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
        }
    }

    /** A mercenary is not attacked by those he spares, and does not attack his friends. */
    @SubscribeEvent
    public static void onAttack(LivingAttackEvent event) {
        // Checked both ways: first an attack on a mercenary by someone he spares, then an attack
        // by a mercenary on a friend. A source without an entity goes through MercRules with null.
        if (event.getEntity() instanceof Mercenary && MercRules.spares(event.getSource().m_7639_())) {
            event.setCanceled(true);
        } else if (event.getSource().m_7639_() instanceof Mercenary
                && MercRules.friend(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    /** A projectile fired by a mercenary passes through his friends. */
    @SubscribeEvent
    public static void onImpact(ProjectileImpactEvent event) {
        Projectile projectile = event.getProjectile();
        if (projectile.m_9236_().f_46443_) return;
        // Only projectiles owned by a mercenary are touched; other shooters' friendly fire is left
        // as it is.
        if (!(projectile.m_19749_() instanceof Mercenary)) return;
        if (event.getRayTraceResult() instanceof EntityHitResult hit
                && MercRules.friend(hit.m_82443_())) {
            // SKIP_ENTITY lets the projectile fly on through the friend rather than stopping or
            // being destroyed.
            event.setImpactResult(ProjectileImpactEvent.ImpactResult.SKIP_ENTITY);
        }
    }

    /** Counts a mercenary's shield blocks and lets his arms skills react to the blocked hit. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onShieldBlock(net.minecraftforge.event.entity.living.ShieldBlockEvent event) {
        // Runs at LOWEST so every other handler has had its chance to cancel the block first; a
        // cancelled block is not counted.
        if (event.getEntity() instanceof Mercenary merc && !event.isCanceled()) {
            // A shared static counter across all mercenaries, not per man.
            GuardMeleeGoal.blocks++;
            ArmsSkills.blocked(merc, event.getDamageSource());
        }
    }

    /**
     * Damage a mercenary deals to anyone but a friend is scaled by his standards factor,
     * except during a hype strike.
     */
    @SubscribeEvent
    public static void onHurt(net.minecraftforge.event.entity.living.LivingHurtEvent event) {
        net.minecraft.world.entity.Entity attacker = event.getSource().m_7639_();
        if (!(attacker instanceof Mercenary merc)
                || merc.m_9236_().f_46443_ || MercRules.friend(event.getEntity())) return;
        float factor = Standards.factor(merc);
        // A factor of exactly 1 is skipped, so e.g. 6 damage at factor 1.5 becomes 9, while factor
        // 1 leaves 6 untouched.
        if (factor != 1f && !Hype.striking()) event.setAmount(event.getAmount() * factor);
    }

    /**
     * While any mercenary is loaded in the level, a fight between a player and a foe — whichever
     * side struck — is noted with the current game time.
     */
    @SubscribeEvent
    public static void onOwnerFight(net.minecraftforge.event.entity.living.LivingHurtEvent event) {
        if (!(event.getEntity().m_9236_() instanceof net.minecraft.server.level.ServerLevel level)) return;
        // Cheap guard: with no mercenary loaded in this level nothing is recorded.
        if (Mercenary.loaded(level) == 0) return;
        net.minecraft.world.entity.Entity attacker = event.getSource().m_7639_();
        // The struck entity is checked first: a player hurt by a foe is chosen; otherwise a player
        // who hurt a foe. Anything else yields null and nothing is noted.
        net.minecraft.world.entity.player.Player player =
                event.getEntity() instanceof net.minecraft.world.entity.player.Player struck
                        && MercRules.foe(attacker) ? struck
                : attacker instanceof net.minecraft.world.entity.player.Player hitter
                        && MercRules.foe(event.getEntity()) ? hitter : null;
        if (player != null) Mercenary.noteHomeFight(level, player, level.m_46467_());
    }

    /** Deaths are handled by {@link MercMerit}. */
    @SubscribeEvent
    public static void onDeath(net.minecraftforge.event.entity.living.LivingDeathEvent event) {
        MercMerit.onDeath(event);
    }

    /**
     * A mercenary joining a server level is counted as loaded. With {@code testNoSaved} set,
     * one loaded from disk is kept out instead.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onJoin(EntityJoinLevelEvent event) {
        // Server side only, so client copies never touch the count.
        if (!(event.getEntity() instanceof Mercenary) || event.getLevel().f_46443_) return;
        // A test switch: a mercenary read from disk is refused entry, so it is neither counted nor
        // later taken off by onLeave.
        if (Mercenary.testNoSaved && event.loadedFromDisk()) {
            event.setCanceled(true);
            return;
        }
        // Must stay in step with the -1 in onLeave; a join that counts without a matching leave
        // would keep loaded(level) above zero.
        Mercenary.countLoaded(event.getLevel(), 1);
    }

    /** A mercenary leaving a server level is taken off the loaded count. */
    @SubscribeEvent
    public static void onLeave(EntityLeaveLevelEvent event) {
        if (event.getEntity() instanceof Mercenary merc && event.getLevel() instanceof ServerLevel level) {
            // The count is lowered before the mercenary's own leave handling runs.
            Mercenary.countLoaded(level, -1);
            merc.onLeaveLevel(level);
        }
    }

    /** Sweeps the overworld's mercenary registry once a minute (every 1200 ticks). */
    @SubscribeEvent
    public static void onServerTick(net.minecraftforge.event.TickEvent.ServerTickEvent event) {
        if (event.phase != net.minecraftforge.event.TickEvent.Phase.END) return;
        ServerLevel overworld = event.getServer().m_129783_();
        // Runs only on ticks where game time is a multiple of 1200, i.e. once every 1200 ticks,
        // measured by the overworld clock.
        if (overworld.m_46467_() % MercRegistry.SWEEP_EVERY != 0L) return;
        MercRegistry.of(overworld).sweep(overworld);
    }
}
