package com.zenrovel.nest;

import com.zenrovel.ai.ZombieMind;
import com.zenrovel.nest.raid.RaidRole;
import com.zenrovel.nest.raid.RaidStage;
import com.zenrovel.nest.village.Trade;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.Vec3;

/**
 * What a zombie remembers about its nest and its job. Saved in the entity's persistent data.
 */
public final class NestLink {
    /**
     * This is the key under the entity's persistent data. Saved NBT nests it under ForgeData,
     * which removeFromSaved and restampSaved rely on.
     */
    public static final String TAG = "zenrovel_nest";

    /** Ranges around the gate and around a post. */
    public static final double HOME_DEFENCE = 16.0;
    public static final double POST_RANGE = 24.0;
    public static final double LAST_SEEN_HOME = 10.0;
    public static final double RAID_CALL = 16.0;

    public final int nestId;
    public Job job;
    public boolean admitted;
    /** Game time this link was made. */
    public long since;

    public boolean returning;
    /** Id of the raid this zombie belongs to, or 0. */
    public int raid;

    public enum Phase {
        JOINING,
        RETURNING,
        BEDTIME,
        GUARD_POST,
        LOOKOUT_POST,
        WORK,
        ROAM,
        KEEP,
        THIEVING,
        ALERT,
        RAID,
        FORGE,
        SCRIBE,
        BUTCHERY,
        HQ,
        VILLAGE,
        PENS,
        TRADE
    }

    // ---- raid state ----
    public RaidStage raidStage = RaidStage.MUSTER;
    public RaidRole raidRole = RaidRole.FIGHTER;
    /** Raid camp position. */
    public BlockPos raidCamp = BlockPos.f_121853_;
    public BlockPos raidTarget = BlockPos.f_121853_;
    /** The raid cart, or null. */
    @Nullable
    public BlockPos raidCart;

    public Phase phase = Phase.BEDTIME;
    /** Whether the zombie is inside the claim. */
    public boolean inside;
    public Vec3 at = Vec3.f_82478_;
    /** The gate's outer and inner positions. */
    public BlockPos gateOutside = BlockPos.f_121853_;
    public BlockPos gateInside = BlockPos.f_121853_;
    @Nullable
    public BlockPos post;

    /** Not saved. */
    @Nullable
    public BoundingBox claim;
    /** Index of the assigned burrow, or -1. */
    public int burrow = -1;
    /** Game time until which the zombie stays alert. */
    public long alertUntil;
    public long groggyUntil;
    /** Whether the keeper is asleep; a sleeping keeper hears nothing. */
    public boolean keeperAsleep;
    public boolean targetsOff;
    public long lastTarget;
    public boolean buried;
    public boolean dayCrew;
    public boolean carrying;
    public long armUntil;
    @Nullable public Trade trade;
    public boolean hq;

    public NestLink(int nestId, Job job, boolean admitted, long since) {
        this.nestId = nestId;
        this.job = job;
        this.admitted = admitted;
        this.since = since;
    }

    /**
     * Would this zombie turn towards an interest at this position, given its phase?
     */
    public boolean accepts(ZombieMind.Interest interest, Vec3 pos) {
        return switch (phase) {
            case RETURNING, JOINING -> switch (interest) {
                case NOISE -> false;
                case LAST_SEEN -> near(pos, at, LAST_SEEN_HOME);
                // Noise never turns a returning or joining zombie. Calls only count near the outer
                // gate.
                case HORDE_CALL, HELP -> near(pos, Vec3.m_82539_(gateOutside), HOME_DEFENCE);
            };
            // Last-seen is always accepted at bedtime. Calls must fall inside the claim, and with
            // no claim loaded only last-seen passes.
            case BEDTIME -> interest == ZombieMind.Interest.LAST_SEEN
                    || interest != ZombieMind.Interest.NOISE
                    && claim != null && claim.m_71051_(BlockPos.m_274446_(pos));
            // A post-holder without a post accepts everything.
            case GUARD_POST, LOOKOUT_POST -> interest == ZombieMind.Interest.LAST_SEEN || post == null
                    || near(pos, Vec3.m_82539_(post), POST_RANGE);
            // Working: everything but noise.
            case WORK -> interest != ZombieMind.Interest.NOISE;
            // The keeper hears everything unless asleep.
            case KEEP -> !keeperAsleep;
            case ROAM, THIEVING, ALERT -> true;
            case RAID -> raidAccepts(interest, pos);
            // At a work post: only interests near the post (or the zombie), never noise.
            case FORGE -> interest != ZombieMind.Interest.NOISE
                    && near(pos, post != null ? Vec3.m_82539_(post) : at, FORGE_RANGE);
            // Scribes never turn towards anything.
            case SCRIBE -> false;
            case BUTCHERY -> interest != ZombieMind.Interest.NOISE
                    && near(pos, post != null ? Vec3.m_82539_(post) : at, BUTCHERY_RANGE);
            case HQ -> interest != ZombieMind.Interest.NOISE
                    && near(pos, post != null ? Vec3.m_82539_(post) : at, HQ_RANGE);
            // In the village: only calls for help and last-seen targets nearby.
            case VILLAGE -> interest == ZombieMind.Interest.HELP
                    ? near(pos, at, HOME_DEFENCE)
                    : interest == ZombieMind.Interest.LAST_SEEN && near(pos, at, 10.0);
            case PENS -> interest != ZombieMind.Interest.NOISE
                    && near(pos, post != null ? Vec3.m_82539_(post) : at, PENS_RANGE);
            case TRADE -> interest != ZombieMind.Interest.NOISE
                    && near(pos, post != null ? Vec3.m_82539_(post) : at, TRADE_RANGE);
        };
    }

    /** Hearing range at the forge. */
    public static final double FORGE_RANGE = 10.0;
    /** Hearing range at the butchery. */
    public static final double BUTCHERY_RANGE = 8.0;
    /** Hearing range at the HQ. */
    public static final double HQ_RANGE = 10.0;
    /** Hearing range in the pens. */
    public static final double PENS_RANGE = 10.0;
    /** Hearing range while trading. */
    public static final double TRADE_RANGE = 16.0;

    private boolean raidAccepts(ZombieMind.Interest interest, Vec3 pos) {
        boolean call = interest == ZombieMind.Interest.HORDE_CALL
                || interest == ZombieMind.Interest.HELP;
        // Raid guards answer calls only near the cart, or the camp when there is no cart. At CAMP
        // they fall through to the stage rule.
        if (call && raidRole == RaidRole.GUARD && raidStage != RaidStage.CAMP) {
            return near(pos, Vec3.m_82539_(raidCart != null ? raidCart : raidCamp), HOME_DEFENCE);
        }
        return switch (raidStage) {
            case MUSTER, MARCH -> interest == ZombieMind.Interest.HELP
                    ? near(pos, at, HOME_DEFENCE) : interest == ZombieMind.Interest.LAST_SEEN && near(pos, at, 8);
            case CAMP -> interest == ZombieMind.Interest.HELP
                    ? near(pos, Vec3.m_82539_(raidCamp), HOME_DEFENCE) : interest == ZombieMind.Interest.LAST_SEEN && near(pos, at, 12);
            case ASSAULT -> true;
            case RETREAT, RETURN -> interest == ZombieMind.Interest.HELP
                    ? near(pos, raidCart != null ? Vec3.m_82539_(raidCart) : at, HOME_DEFENCE) : interest == ZombieMind.Interest.LAST_SEEN && near(pos, at, 6);
        };
    }

    /** Does this zombie currently ignore everything it hears? */
    public boolean deafNow() {
        // Raiders are deaf except during the assault, even though raidAccepts would take some
        // interests.
        return phase == Phase.RETURNING || phase == Phase.JOINING || keeperAsleep
                || (phase == Phase.RAID && raidStage != RaidStage.ASSAULT)
                || phase == Phase.VILLAGE;
    }

    private static boolean near(Vec3 a, Vec3 b, double r) {
        // Squared distances avoid a square root. For example, a range of 16 compares against 256.
        return a.m_82557_(b) <= r * r;
    }

    @Nullable
    public static CompoundTag tag(Entity e) {
        CompoundTag data = e.getPersistentData();
        // Type 10 is a compound tag, so a key holding any other type reads as no link.
        return data.m_128425_(TAG, 10) ? data.m_128469_(TAG) : null;
    }

    public static NestLink read(CompoundTag t) {
        NestLink link = new NestLink(t.m_128451_("Nest"),
                NestNbt.byKey(Job.class, t.m_128461_("Job"), Job.FORAGER),
                !t.m_128441_("Admitted") || t.m_128471_("Admitted"),
                t.m_128454_("Since"));
        link.returning = t.m_128471_("Return");
        link.raid = t.m_128451_("Raid");
        link.hq = t.m_128471_("Hq");
        return link;
    }

    public void write(Entity e) {
        e.getPersistentData().m_128365_(TAG, save());
    }

    /** The link as a tag. */
    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.m_128405_("Nest", nestId);
        t.m_128359_("Job", job.key());
        t.m_128379_("Admitted", admitted);
        t.m_128356_("Since", since);
        // Flags that are false and a raid of 0 are not written. read treats their absence as false
        // or 0.
        if (returning) t.m_128379_("Return", true);
        if (raid != 0) t.m_128405_("Raid", raid);
        if (hq) t.m_128379_("Hq", true);
        return t;
    }

    public static void remove(Entity e) {
        e.getPersistentData().m_128473_(TAG);
    }

    /** Removes the link from a saved entity's NBT. */
    public static void removeFromSaved(CompoundTag entityNbt) {
        if (entityNbt.m_128425_("ForgeData", 10)) {
            entityNbt.m_128469_("ForgeData").m_128473_(TAG);
        }
    }

    /** Rewrites the job and raid of a link in a saved entity's NBT, if it has one. */
    public static void restampSaved(CompoundTag entityNbt, Job job, int raid) {
        if (!entityNbt.m_128425_("ForgeData", 10)
                || !entityNbt.m_128469_("ForgeData").m_128425_(TAG, 10)) return;
        CompoundTag bond = entityNbt.m_128469_("ForgeData").m_128469_(TAG);
        bond.m_128359_("Job", job.key());
        // A raid of 0 removes the key instead of storing 0, matching what save writes.
        if (raid != 0) {
            bond.m_128405_("Raid", raid);
        } else {
            bond.m_128473_("Raid");
        }
    }
}
