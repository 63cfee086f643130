package com.zenrovel.defence;

import com.zenrovel.SZConfig;
import com.zenrovel.merc.MercRegistry;
import com.zenrovel.merc.Mercenary;
import com.zenrovel.nest.HomeRegistry;
import com.zenrovel.nest.NestManager;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BellBlock;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * <p>A bell rung near a base alarms that base, and every living merc near the base is alarmed
 * for a while.
 */
@Mod.EventBusSubscriber(modid = "zenrovel")
public final class BaseAlarm {

    private BaseAlarm() {}

    /** The most bases one ring alarms, and the most rings remembered. */
    public static final int MAX = 64;

    /** How far a bell reaches a base, and how far from a base its mercs are alarmed. */
    public static final double NEAR = 64.0D;

    /** How close a remembered ring must be to a base to count for it. */
    public static final double SAME = 16.0D;

    /** The last ring time per alarmed base. */
    static final Map<Long, Long> RANG = new HashMap<>();

    /** Rings that alarmed at least one base. */
    public static int alarms;

    /** How long a merc stays alarmed. */
    public static final long MERC_ALARM = 1200L;

    /** <p>How long a remembered ring is trusted — after this, a bell is idle again. */
    public static final long FORGET = 24000L;

    /**
     * <p>A bell rung by hand: every base within reach is alarmed.
     */
    public static void rang(ServerLevel level, BlockPos bell) {
        if (!on(level)) return;
        long now = level.m_46467_();
        int run = 0;
        for (BlockPos base : NestManager.data(level).homes.bases()) {
            // One ring alarms at most MAX bases; later bases in the list are skipped.
            if (run >= MAX) break;
            // The bell is measured from its block centre, and only horizontally.
            if (HomeRegistry.horizontalSq(bell.m_123341_() + 0.5, bell.m_123343_() + 0.5, base)
                    > NEAR * NEAR) continue;
            alarm(level, base, now);
            run++;
        }
        // Counted once per ring, not per base alarmed.
        if (run > 0) alarms++;
    }

    static void alarm(ServerLevel level, BlockPos base, long now) {
        if (!on(level)) return;
        // When full, stale rings are dropped to make room; if still full, the ring is not kept.
        if (RANG.size() >= MAX && !RANG.containsKey(base.m_121878_())) {
            // Rings older than FORGET, or stamped in the future, are dropped.
            RANG.values().removeIf(t -> now - t > FORGET || now < t);
            if (RANG.size() >= MAX) return;
        }
        RANG.put(base.m_121878_(), now);
        for (MercRegistry.Record r : MercRegistry.of(level).near(base, NEAR)) {
            // Mercs not loaded, not mercenaries, or dead are skipped.
            if (!(level.m_8791_(r.id) instanceof Mercenary merc) || !merc.m_6084_()) continue;
            // The alarm lasts MERC_ALARM ticks from this ring; each new ring pushes the end later.
            merc.alarm(now + MERC_ALARM);
        }
    }

    /** <p>The last ring near this base, or <code>null</code> when none is remembered. */
    @Nullable
    public static Long last(BlockPos base) {
        Long last = null;
        for (Map.Entry<Long, Long> e : RANG.entrySet()) {
            long pos = e.getKey();
            // Uses the same 16-block reach as SAME.
            if (HomeRegistry.horizontalSq(BlockPos.m_121983_(pos) + 0.5,
                BlockPos.m_122015_(pos) + 0.5, base) > SAME * SAME) continue;
            if (last == null || e.getValue() > last) last = e.getValue();
        }
        return last;
    }

    private static boolean on(ServerLevel level) {
        // Alarms only happen in the overworld, with defence and bell ringers both enabled.
        return SZConfig.defenceOn() && SZConfig.defenceBellRingers()
            && level.m_46472_() == Level.f_46428_;
    }

    /**
     * <p>A player rings a bell with the main hand, unless a spectator, or sneaking with something
     * in hand.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onBell(PlayerInteractEvent.RightClickBlock ev) {
        Player player = ev.getEntity();
        if (ev.getHand() != InteractionHand.MAIN_HAND
                || !(ev.getLevel() instanceof ServerLevel level)) return;
        // Sneaking with an item in either hand is taken as placing or using it, not ringing.
        if (player.m_5833_() || player.m_36341_() && (!player.m_21205_().m_41619_()
                || !player.m_21206_().m_41619_())) return;
        if (!(level.m_8055_(ev.getPos()).m_60734_() instanceof BellBlock)) return;
        rang(level, ev.getPos());
    }

    /** <p>Forgets all rings. */
    public static void clear() {
        RANG.clear();
        alarms = 0;
    }
}
