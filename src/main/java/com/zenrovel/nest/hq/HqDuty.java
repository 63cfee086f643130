package com.zenrovel.nest.hq;

import com.zenrovel.SZConfig;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestClock;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestTemp;
import com.zenrovel.nest.ResidentKind;
import com.zenrovel.nest.secret.Chronicle;
import com.zenrovel.nest.secret.Extra;
import com.zenrovel.nest.secret.NestScribe;
import com.zenrovel.nest.village.Hands;
import com.zenrovel.nest.village.Trade;
import com.zenrovel.warrior.WarriorKind;

import net.minecraft.server.level.ServerLevel;

/**
 * HQ duty rules: when the captain is at work, and when the HQ record is written.
 */
public final class HqDuty {

    private HqDuty() {}

    public static boolean isCaptain(String kind) {
        return ResidentKind.parse(kind).warriorKind() == WarriorKind.CAPTAIN;
    }

    public static boolean captainAtWork(ServerLevel level, Nest n) {
        return SZConfig.hqCaptain()
            && n.temp == NestTemp.HOT
            && level.m_46467_() >= n.wakeUntil
            && NestClock.phase(level) != NestClock.Phase.NIGHT
            && Hq.room(n) != null;
    }

    /**
     * Marks the record written on {@code day}: clears the due flag, stores the
     * day and bumps the revision.
     */
    public static void wrote(Nest n, long day) {
        Extra e = Hq.done(n);
        if (e == null) return;
        e.room.m_128473_("Due");
        e.room.m_128356_("Wrote", day);
        // A missing Rev reads as 0, so the first write sets Rev to 1.
        e.room.m_128405_("Rev", e.room.m_128451_("Rev") + 1);
    }

    /**
     * Marks the record written today and saves the nest data.
     */
    public static void wrote(ServerLevel level, Nest n) {
        wrote(n, Chronicle.day(level));
        NestManager.data(level).m_77762_();
    }

    public static void daily(Nest n, NestBank bank, long day) {
        if (n.extras.isEmpty() || !SZConfig.hqEnabled()) return;
        Extra e = Hq.done(n);
        if (e == null || !e.room.m_128471_("Due")) return;
        // The record is marked written at once unless the scribe path applies: gramotey enabled,
        // the nest has a scribe, and no scribe hands are counted.
        if (!SZConfig.gramoteyEnabled() || !NestScribe.has(n, bank) || Hands.count(n, Trade.SCRIBE) > 0) wrote(n, day);
    }

}
