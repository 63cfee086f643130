package com.zenrovel.nest.village;

import com.zenrovel.SZConfig;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.npc.AbstractVillager;

/**
 * Grace for freed villagers, kept in their persistent data under {@link #TAG}: the tick it
 * ends, and whether the villager was a stranger.
 */
public final class Grace {
    public static final String TAG = "zenrovel_freed";
    /**
     * One day of grace, 24000 ticks.
     */
    public static final long DAY = 24_000L;

    private Grace() {}

    /** Gives a freed villager a day of grace. */
    public static void give(Entity v, boolean stranger) {
        if (v instanceof AbstractVillager && SZConfig.villagesFreedGrace()) {
            v.getPersistentData().m_128365_(TAG,
                    mark(v.m_9236_().m_46467_() + DAY, stranger));
        }
    }

    /** The same grace on a saved villager's tag, unless it already has one. */
    public static void give(CompoundTag saved, long now, boolean stranger) {
        if (!SZConfig.villagesFreedGrace()) {
            return;
        }
        CompoundTag forge = saved.m_128469_("ForgeData");
        // Tag type 10 is a compound. An existing grace is kept, so repeated releases do not extend
        // it.
        if (!forge.m_128425_(TAG, 10)) {
            forge.m_128365_(TAG, mark(now + DAY, stranger));
            // The compound is written back so that ForgeData holds it even when it was absent
            // before.
            saved.m_128365_("ForgeData", forge);
        }
    }

    private static CompoundTag mark(long until, boolean stranger) {
        CompoundTag tag = new CompoundTag();
        tag.m_128356_("Until", until);
        tag.m_128379_("Stranger", stranger);
        return tag;
    }

    /** Is the grace still on; once it has run out it is removed. */
    public static boolean on(Entity e) {
        // On the client side there is never any grace.
        if (e.m_9236_().m_5776_() || !SZConfig.villagesFreedGrace()) {
            return false;
        }
        CompoundTag data = e.getPersistentData();
        if (!data.m_128425_(TAG, 10)) {
            return false;
        }
        // An expired grace is removed only when this check runs.
        if (data.m_128469_(TAG).m_128454_("Until") <= e.m_9236_().m_46467_()) {
            data.m_128473_(TAG);
            return false;
        }
        return true;
    }

    /** Was the graced villager a stranger. */
    public static boolean stranger(Entity e) {
        // Without a grace tag, this reads false.
        return e.getPersistentData().m_128469_(TAG).m_128471_("Stranger");
    }

    /** When the grace ends. */
    public static long until(Entity e) {
        return e.getPersistentData().m_128469_(TAG).m_128454_("Until");
    }

    /** Test hook: sets when the grace ends. */
    public static void testUntil(Entity e, long until) {
        // The tag is written back, since it is a fresh empty one when none existed.
        CompoundTag tag = e.getPersistentData().m_128469_(TAG);
        tag.m_128356_("Until", until);
        e.getPersistentData().m_128365_(TAG, tag);
    }
}
