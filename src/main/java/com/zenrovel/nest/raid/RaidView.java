package com.zenrovel.nest.raid;

import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * A per-nest view of a raid, refreshed from the {@link Raid} by {@link #update},
 * plus bookkeeping that the raid itself does not hold.
 */
public final class RaidView {
    public final int nestId;
    public final int raidId;

    public RaidStage stage;
    public BlockPos target;
    public BlockPos camp;
    public boolean campSet;
    /** Where the raid set out from. */
    public BlockPos from = BlockPos.f_121853_;
    /** Snapshot of the raid's extent. */
    public int extent;
    public final List<UUID> owners = new ArrayList<>(2);
    public long day;
    public long assaultAt = -1;
    public boolean breach;
    @Nullable
    public RaidEnd end;
    /**
     * A value of -1 means no horn is scheduled.
     */
    long hornDue = -1;
    BlockPos hornAt = BlockPos.f_121853_;

    @Nullable
    public RaidPlanner.Zone zone;
    public boolean homeNow;
    int zoneKey;
    /**
     * A far-negative time, so the first zone refresh always counts as overdue.
     */
    long zoneAt = -4611686018427387904L;
    long nextOut;
    public boolean capped;
    int groupLeft;
    long nextGroup;
    int share = -1;
    long nextSearch;
    long nextInterest;
    /**
     * Keys of any type; the value is a game time.
     */
    final Map<Object, Long> refused = new HashMap<>();

    /** Broken block positions, packed as longs. */
    final LongOpenHashSet broken = new LongOpenHashSet();
    @Nullable public UUID train;
    @Nullable public Vec3 cartAt;
    public int cartSlots = -1;
    public boolean handOverFailed;
    /** The breach point, once chosen. */
    @Nullable public BlockPos breachAt;
    @Nullable public UUID breachHolder;
    public long breachHoldEnd = -1;
    boolean breachScanned;
    long trainRetry;
    public boolean trainGo;
    public long unloadAt = -1;
    public boolean unloaded;
    boolean clearTold;

    RaidView(int nestId, int raidId) {
        this.nestId = nestId;
        this.raidId = raidId;
    }

    static RaidView of(int nestId, Raid r) {
        RaidView v = new RaidView(nestId, r.id);
        v.update(r);
        return v;
    }

    /**
     * Copies the raid's current fields; owners are replaced instead of merged, so removed owners
     * drop out.
     */
    public void update(Raid r) {
        stage = r.stage;
        target = r.target;
        camp = r.camp;
        campSet = r.campSet;
        from = r.from;
        extent = r.extent;
        owners.clear();
        owners.addAll(r.owners);
        day = r.day;
        assaultAt = r.assaultAt;
        breach = r.breach;
        end = r.end;
        // A chosen breach point is kept once known.
        if (r.breachAt != null) {
            breachAt = r.breachAt;
            breachScanned = true;
        }
        // The cart's horse, only while the cart is out.
        train = r.cart.state == Raid.CartState.OUT ? r.cart.horse : null;
        // Cart position and slot count reset whenever no cart is out.
        if (train == null) {
            cartAt = null;
            cartSlots = -1;
        }
    }

    /** Whether this position is remembered as broken. */
    public boolean brokenAt(BlockPos heart) {
        return broken.contains(heart.m_121878_());
    }

    /** Number of remembered broken positions. */
    public int brokenCount() {
        return broken.size();
    }

    /** Remembers one broken position, up to 4096 of them. */
    public void noteBroken(BlockPos heart) {
        // Once 4096 positions are held, new ones are dropped silently; duplicates never grow the
        // set.
        if (broken.size() < 4096) broken.add(heart.m_121878_());
    }

    /** The remembered broken position nearest to {@code from}, or null if none. */
    @Nullable
    public BlockPos brokenNearest(BlockPos from) {
        // The zero here is only a placeholder; the MAX_VALUE check below decides whether anything
        // was found.
        long best = 0;
        double bestD = Double.MAX_VALUE;
        for (LongIterator it = broken.iterator(); it.hasNext(); ) {
            long p = it.nextLong();
            double d = BlockPos.m_122022_(p).m_123331_(from);
            if (d < bestD) {
                bestD = d;
                best = p;
            }
        }
        return bestD < Double.MAX_VALUE ? BlockPos.m_122022_(best) : null;
    }

    /**
     * A raid in RETURN no longer counts; every earlier stage does.
     */
    public boolean counts() {
        return stage != RaidStage.RETURN;
    }
}
