package com.zenrovel.ai;

import com.zenrovel.SZConfig;
import com.zenrovel.nest.NestLink;
import com.zenrovel.warrior.WarriorState;

import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/**
 * Per-mob AI state, kept in a weak map keyed by the mob. A module wanting to know what a zombie
 * is doing asks here.
 */
public final class ZombieMind {
    /** What a zombie can want to go investigate, with its priority. */
    public enum Interest {
        /**
         * Priorities are compared with a strict less-than, so an offer of equal priority is never
         * refused for rank alone; HELP and LAST_SEEN share 3 and can replace each other.
         */
        NOISE(1),
        HORDE_CALL(2),
        HELP(3),
        LAST_SEEN(3);

        final int priority;

        Interest(int priority) {
            this.priority = priority;
        }
    }

    /** What a zombie is currently doing. */
    public enum Activity {
        IDLE, CHASING, NOISE, CALL, HELP, HUNT, SEARCH, FLANK, BREAKING, PILLAR, BRIDGE, TUNNEL,
        RAM, STUNNED, THROW, RAID, FLEE, SCAVENGE, EAT, FEED, BUTCHER, SHIELD, SCREAM, LURK, STEAL,
        FUSE, SPIT, ESCAPE, HIDE, HOOK, HOME, BED, GROGGY, KEEP, GUARD,
        LOOKOUT, UNSEAL, SEAL, DIG_NEST, BUILD_NEST, DELIVER,
        STASH, ARM, JOIN, ROAM, SCATTER, CAMP, TO_CART, RETREAT, COLLECT, DRIVE,
        QUENCH, DOUSE, REFILL, WAIT_WATER, THROW_BUCKET,
        THROWN, SMITH_WORK, STOCK_LARDER, HUNT_LARDER, SCRIBE_WRITE, BUTCHER_CHOP, PATIENT,
        GARDENER, FELLER, BERSERK, COVER, HOLD_BREACH, SHIELD_WALL, LUNGE, COMMAND,
        FALTER, FORMATION, RAGE, HAND_WORK, BREAK_VEHICLE, PORTAL_GUARD, LEAP
    }

    /**
     * Weak keys let a despawned or unloaded mob be dropped without an explicit detach; a mob with
     * no entry gets null from get.
     */
    private static final Map<Mob, ZombieMind> MINDS = new WeakHashMap<>();
    /**
     * A quarter of Long.MIN_VALUE keeps now - LONG_AGO from overflowing, so a never-set time
     * always reads as very old.
     */
    private static final long LONG_AGO = Long.MIN_VALUE / 4;

    // --- current investigation ---
    @Nullable private Interest interest;
    @Nullable private Vec3 interestPos;
    private long interestTime;
    private float interestStrength;
    private boolean interestFromPlayer;
    private int interestVersion;

    // --- last sighting of the target ---
    @Nullable public Vec3 lastSeenPos;
    public Vec3 lastSeenVelocity = Vec3.f_82478_;
    public long lastSeenTime = LONG_AGO;
    public boolean lastSeenWasPlayer;

    // --- per-mob call cooldowns ---
    public long lastCallTime = LONG_AGO;
    public long lastHelpCallTime = LONG_AGO;
    /** Where a loot call came from, and when. */
    @Nullable public Vec3 lootCallPos;
    public long lootCallTime = LONG_AGO;
    /** When this zombie last broke in. */
    public long lastBreakIn = LONG_AGO;
    /** The siege activity this zombie is on, if any. */
    @Nullable public Activity siegeActivity;

    // --- what this zombie is up to; null when it is simply idle ---
    @Nullable public Activity task;

    // --- set by the goals while they run ---
    @Nullable public Interest investigating;
    public boolean searching;
    public boolean flanking;

    /** Tick until which this zombie pauses. */
    public long pauseUntil;
    public boolean debugNamed;
    /** The nest this zombie belongs to, or null. */
    @Nullable public NestLink home;
    /** Where this zombie scatters away from, and until when. */
    @Nullable public Vec3 scatterFrom;
    public long scatterUntil;
    /** Whether this zombie is faltering. */
    public boolean faltering;
    /** The side a caller has ordered this zombie round on, and when the order expires. */
    public int flankSide;
    public long flankOrderUntil;
    /** The wall slot this zombie holds. */
    @Nullable public Vec3 wallSlot;
    /** The way the wall faces, and until when the wall holds. */
    @Nullable public Vec3 wallFace;
    public long wallUntil;
    /** The spot this zombie follows, and until when. */
    @Nullable public Vec3 followSpot;
    public long followUntil;
    public long wallFreeUntil;
    /** Tick of this zombie's last horn. */
    public long lastHorn = LONG_AGO;
    public int pile;
    /** This zombie's warrior state, or null. */
    @Nullable public WarriorState warrior;

    private ZombieMind() {
    }

    /**
     * Replaces any mind already attached to the mob, so the goals built with the old one stop
     * sharing state with the new one.
     */
    public static ZombieMind attach(Mob mob) {
        ZombieMind mind = new ZombieMind();
        MINDS.put(mob, mind);
        return mind;
    }

    @Nullable
    public static ZombieMind get(@Nullable Entity entity) {
        return entity instanceof Mob mob ? MINDS.get(mob) : null;
    }

    /**
     * Offers an investigation target. It is refused when the nest won't have it, or while a recent
     * interest of higher priority, or a recent, clearly stronger one of the same kind, is held.
     *
     * @return whether this interest is now the one being investigated
     */
    public boolean offerInterest(Interest kind, Vec3 pos, float strength, boolean fromPlayer, long now) {
        if (home != null && !home.accepts(kind, pos)) {
            return false;
        }
        if (hasInterest(now)) {
            long age = now - interestTime;
            // Ten seconds at 20 ticks: a lower-priority offer may only displace a higher one once
            // the held interest is at least 200 ticks old.
            if (kind.priority < interest.priority && age < 10 * 20) {
                return false;
            }
            if (kind == interest) {
                // Squared distance, so within 2 blocks counts as the same spot; refreshing does
                // not bump interestVersion, so a goal already heading there keeps going.
                if (pos.m_82557_(interestPos) < 4.0) {
                    // The same thing reported again refreshes the current interest.
                    interestTime = now;
                    interestStrength = Math.max(interestStrength, strength);
                    interestFromPlayer |= fromPlayer;
                    return true;
                }
                // Within 100 ticks, a new spot of the same kind must be at least 70% as strong to
                // take over; for example, a held strength of 10 refuses anything below 7.
                if (strength < interestStrength * 0.7F && age < 5 * 20) {
                    return false;
                }
            }
        }
        interest = kind;
        interestPos = pos;
        interestTime = now;
        interestStrength = strength;
        interestFromPlayer = fromPlayer;
        // Goals watch this counter to notice a replaced interest; it rises on every new target and
        // every clear.
        interestVersion++;
        return true;
    }

    /** Whether {@link #offerInterest} would accept that offer, without taking it. */
    public boolean wouldTake(Interest kind, Vec3 pos, float strength, long now) {
        if (home != null && !home.accepts(kind, pos)) {
            return false;
        }
        if (hasInterest(now)) {
            long age = now - interestTime;
            if (kind.priority < interest.priority && age < 10 * 20) {
                return false;
            }
            // Must mirror the checks in offerInterest; a nearby same-kind offer is accepted here
            // because offerInterest would refresh it.
            if (kind == interest && pos.m_82557_(interestPos) >= 4.0
                    && strength < interestStrength * 0.7F && age < 5 * 20) {
                return false;
            }
        }
        return true;
    }

    public boolean hasInterest(long now) {
        // An interest lapses on its own after INTEREST_SECONDS; the fields keep their values, but
        // hasInterest turns false.
        return interest != null && now - interestTime <= SZConfig.INTEREST_SECONDS.get() * 20L;
    }

    @Nullable
    public Interest interest() {
        return interest;
    }

    @Nullable
    public Vec3 interestPos() {
        return interestPos;
    }

    public long interestTime() {
        return interestTime;
    }

    public boolean interestFromPlayer() {
        return interestFromPlayer;
    }

    public int interestVersion() {
        return interestVersion;
    }

    /** Retracts the current investigation. */
    public void clearInterest() {
        // Clearing twice does not bump the version a second time. interestTime and strength are
        // left as they are, but hasInterest is false once interest is null.
        if (interest != null) {
            interest = null;
            interestPos = null;
            interestVersion++;
        }
    }

    /** Forgets the last sighting of the target. */
    public void forgetTarget() {
        lastSeenPos = null;
        lastSeenVelocity = Vec3.f_82478_;
        lastSeenTime = LONG_AGO;
    }
}
