/*
 * Holds one zombie's warrior combat state on its mind: flags, cooldown times and optional rage and
 * damage records, made on the first call to of and reused on each later call.
 */
package com.zenrovel.warrior;

import com.zenrovel.ai.ZombieMind;

import java.util.UUID;

import javax.annotation.Nullable;

/**
 * Per-zombie warrior combat state, kept on the zombie's mind.
 */
public final class WarriorState {
    public boolean berserk;
    public long nextPuff;
    public long shieldDownUntil;

    /**
     * A quarter of Long.MIN_VALUE lies far in the past, yet subtracting it from a current time
     * cannot overflow.
     */
    public long lastBash = Long.MIN_VALUE / 4;
    public long lastParry = Long.MIN_VALUE / 4;
    public long nextVolley;

    @Nullable
    public CaptainRage.State rage;

    @Nullable
    public java.util.Map<UUID, Float> hurtBy;
    public long leapReady;
    public long leapFightUntil;
    public boolean leaping;
    public long dashReady;
    public long lastDash = Long.MIN_VALUE / 4;
    public long lastLeap = Long.MIN_VALUE / 4;
    public long lastDefence = Long.MIN_VALUE / 4;
    public boolean dashing;

    /** The mind's warrior state, created on first use. */
    public static WarriorState of(ZombieMind mind) {
        if (mind.warrior == null) {
            mind.warrior = new WarriorState();
        }
        return mind.warrior;
    }
}
