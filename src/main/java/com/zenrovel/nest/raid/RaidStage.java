package com.zenrovel.nest.raid;

/**
 * The stage of a raid. End states live on {@link Raid#end}.
 */
public enum RaidStage {
    MUSTER,
    MARCH,
    CAMP,
    ASSAULT,
    RETREAT,
    RETURN;

    /** Whether the assault has begun: true for the assault and every stage after it. */
    public boolean assaulted() {
        return this == ASSAULT || this == RETREAT || this == RETURN;
    }
}
