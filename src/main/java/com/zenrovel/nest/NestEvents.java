/*
 * Broadcasts nest milestones. Each static on* method writes one debug log line, then calls the
 * matching Listener method on every registered listener. Listener methods default to doing
 * nothing, so an implementation overrides just the events it cares about. Stage completion also
 * updates Chronicle before the listeners hear of it.
 */
package com.zenrovel.nest;

import com.zenrovel.ZenroVel;
import com.zenrovel.nest.raid.Raid;
import com.zenrovel.nest.raid.RaidOutcome;
import com.zenrovel.nest.secret.Chronicle;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Nest milestones: each is logged at debug level and passed to the registered listeners.
 */
public final class NestEvents {
    /**
     * Only static members, so no instances are made.
     */
    private NestEvents() {
    }

    /**
     * Callback set for nest milestones; register one through register to receive them.
     */
    public interface Listener {
        default void onFounded(Nest nest, FoundReason why) {
        }

        /** A build stage was finished. */
        default void onStageDone(Nest nest, int stage) {
        }

        /**
         * by may be null, so implementations must cope without a player.
         */
        default void onAbandoned(Nest nest, AbandonCause cause, @Nullable Player by) {
        }

        /**
         * killer may be null, so implementations must cope without one.
         */
        default void onResidentLost(Nest nest, UUID resident, BlockPos pos, @Nullable Entity killer) {
        }

        /** Night began; bloodMoon tells whether a Blood Moon is active. */
        default void onDusk(Nest nest, boolean bloodMoon) {
        }

        /** The dawn phase began. */
        default void onDawn(Nest nest) {
        }

        default void onDelivered(Nest nest, ItemStack loot) {
        }

        default void onRaidStarted(Nest nest, Raid raid) {
        }

        default void onRaidEnded(Nest nest, Raid raid, RaidOutcome outcome) {
        }
    }

    /**
     * Copy-on-write: forEach walks a snapshot, so a listener registered during a broadcast is
     * first called on the next event, with no ConcurrentModificationException.
     */
    private static final List<Listener> LISTENERS = new CopyOnWriteArrayList<>();

    public static void register(Listener listener) {
        // No duplicate check: registering the same listener twice makes it receive each event
        // twice.
        LISTENERS.add(listener);
    }

    public static void onFounded(Nest nest, FoundReason why) {
        ZenroVel.LOGGER.debug("Nest {} founded at {} ({})", nest.id, nest.gate(), why);
        // Listeners run on the calling thread in registration order; an exception thrown by one
        // propagates and skips those after it.
        LISTENERS.forEach(l -> l.onFounded(nest, why));
    }

    public static void onStageDone(Nest nest, int stage) {
        ZenroVel.LOGGER.debug("Nest {}: stage {} done", nest.id, stage);
        // Chronicle is updated before any listener and runs even with none registered.
        Chronicle.stage(nest);
        LISTENERS.forEach(l -> l.onStageDone(nest, stage));
    }

    public static void onAbandoned(Nest nest, AbandonCause cause, @Nullable Player by) {
        // The player suffix appears only when by is set; nest 3 with no player logs "Nest 3
        // abandoned (CAUSE)".
        ZenroVel.LOGGER.debug("Nest {} abandoned ({}{})", nest.id, cause,
                by != null ? ", by " + by.m_6302_() : "");
        LISTENERS.forEach(l -> l.onAbandoned(nest, cause, by));
    }

    public static void onResidentLost(Nest nest, UUID resident, BlockPos pos, @Nullable Entity killer) {
        ZenroVel.LOGGER.debug("Nest {} lost a resident at {}", nest.id, pos);
        LISTENERS.forEach(l -> l.onResidentLost(nest, resident, pos, killer));
    }

    public static void onDusk(Nest nest, boolean bloodMoon) {
        ZenroVel.LOGGER.debug("Nest {}: dusk{}", nest.id, bloodMoon ? " (Blood Moon)" : "");
        LISTENERS.forEach(l -> l.onDusk(nest, bloodMoon));
    }

    public static void onDawn(Nest nest) {
        ZenroVel.LOGGER.debug("Nest {}: dawn", nest.id);
        LISTENERS.forEach(l -> l.onDawn(nest));
    }

    public static void onDelivered(Nest nest, ItemStack loot) {
        ZenroVel.LOGGER.debug("Nest {}: {} delivered", nest.id, loot);
        LISTENERS.forEach(l -> l.onDelivered(nest, loot));
    }

    public static void onRaidStarted(Nest nest, Raid raid) {
        ZenroVel.LOGGER.debug("Nest {}: raid {} set off", nest.id, raid.id);
        LISTENERS.forEach(l -> l.onRaidStarted(nest, raid));
    }

    public static void onRaidEnded(Nest nest, Raid raid, RaidOutcome outcome) {
        ZenroVel.LOGGER.debug("Nest {}: raid {} ended ({})", nest.id, raid.id, outcome);
        LISTENERS.forEach(l -> l.onRaidEnded(nest, raid, outcome));
    }
}
