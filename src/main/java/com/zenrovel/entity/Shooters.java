/*
 * Records, per player UUID, the game time of the last action counted as a shot, and isShooting
 * reads that record or checks for an aimed ranged weapon. markShot writes the record; onJoin calls
 * it for newly added projectiles owned by a player, and onHurt calls it for player hits on mobs
 * with a ZombieMind that arrive through another entity, from farther than 6, or as a source
 * BloaterZombie.isShot accepts. Entries are overwritten by newer shots and removed only when the
 * server stops, which clears the map.
 */
package com.zenrovel.entity;

import com.zenrovel.ai.ZombieMind;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.FireworkRocketEntity;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ThrownEnderpearl;
import net.minecraft.world.entity.projectile.ThrownExperienceBottle;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "zenrovel")
public final class Shooters {

    /** How many ticks a shot still counts. */
    public static final long SHOT_MEMORY = 100;

    /**
     * Direct hits from farther than this count as shots; compared squared, so 6 becomes 36.
     */
    private static final double RANGED = 6;

    private static final Map<UUID, Long> LAST_SHOT = new ConcurrentHashMap<>();

    private Shooters() {
    }

    public static void markShot(Player player) {
        // Overwrites any earlier time for the same player.
        LAST_SHOT.put(player.m_20148_(), player.m_9236_().m_46467_());
    }

    /** A recent shot or a readied ranged weapon both count as shooting. */
    public static boolean isShooting(Player player) {
        Long last = LAST_SHOT.get(player.m_20148_());
        // For example, after a shot at 1000 the gap at 1100 is 100 and still counts, but at 1101
        // it does not. A player with no entry falls through to isAiming.
        return last != null && player.m_9236_().m_46467_() - last <= SHOT_MEMORY
                || isAiming(player);
    }

    /** Drawing a bow, crossbow or trident, or holding a loaded crossbow. */
    public static boolean isAiming(Player player) {
        if (player.m_6117_()) {
            UseAnim anim = player.m_21211_().m_41780_();
            if (anim == UseAnim.BOW || anim == UseAnim.CROSSBOW || anim == UseAnim.SPEAR) {
                return true;
            }
        }
        // A charged crossbow in either hand counts even when no item is being used.
        return loadedCrossbow(player.m_21205_()) || loadedCrossbow(player.m_21206_());
    }

    private static boolean loadedCrossbow(ItemStack stack) {
        return stack.m_41720_() instanceof CrossbowItem && CrossbowItem.m_40932_(stack);
    }

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // Joins for which m_5776_ holds and entities loaded from disk are ignored, so projectiles
        // restored from a save do not mark their owner again.
        if (event.getLevel().m_5776_() || event.loadedFromDisk()) {
        } else if (event.getEntity() instanceof Projectile projectile && isAShot(projectile)
                && projectile.m_19749_() instanceof Player player) {
            markShot(player);
        }
    }

    /** Fishing hooks, ender pearls, experience bottles and rockets not fired at an angle are not shots. */
    private static boolean isAShot(Projectile projectile) {
        return !(projectile instanceof FishingHook)
                && !(projectile instanceof ThrownEnderpearl)
                && !(projectile instanceof ThrownExperienceBottle)
                && (!(projectile instanceof FireworkRocketEntity rocket) || rocket.m_37079_());
    }

    /**
     * Lowest priority lets every other handler of the event run first.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onHurt(LivingHurtEvent event) {
        if (event.getEntity().m_9236_().m_5776_()) {
            return;
        } else if (!(event.getSource().m_7639_() instanceof Player player)
                || event.getSource().m_276093_(DamageTypes.f_268440_)
                || ZombieMind.get(event.getEntity()) == null) {
            return;
        } else if (BloaterZombie.isShot(event.getSource())) {
            markShot(player);
        } else if (event.getSource().m_7640_() != player
                || player.m_20280_(event.getEntity()) > RANGED * RANGED) {
            // Hits through another entity or from a distance count as shots
            markShot(player);
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        LAST_SHOT.clear();
    }
}
