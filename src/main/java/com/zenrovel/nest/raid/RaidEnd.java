package com.zenrovel.nest.raid;

/** Why a raid ended. */
public enum RaidEnd {
    /** Dawn came. */                                               DAWN,
    /** The cart filled. */                                         CART_FULL,
    /** Half of the crew was lost. */                               HALF_LOST,
    /** The player went offline. */                                 OWNER_OFFLINE,
    /** The player walked away. */                                  OWNER_AWAY,
    /** The raid stalled. */                                        STALL,
    /** The raid timer ran out. */                                  TIMEOUT,
    /** An operator force-ended it. */                              ADMIN,
    /** The raid's nest is gone. */                                 NO_CAMP,
    /** The player slept. */                                        SLEEP,
    /** Peaceful difficulty. */                                     PEACEFUL,
    /** Raiding was switched off. */                                DISABLED,
    /** The raid went stale. */                                     STALE,
    /** The raid was abandoned. */                                  ABANDONED,
    /** The nest is stopping. */                                    STOPPING
}
