package com.zenrovel.defence;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.npc.Villager;

/**
 * An errand that walks a villager along a list of entities and acts on each when within reach,
 * the whole tour under one deadline. Subclasses decide which stops are still wanted and what
 * happens on arrival.
 */
abstract class Tour extends Defence.Errand {
    /**
     * Ticks allowed per stop, both in the overall deadline and per stop in step.
     */
    public static final long WALK_EACH = 300;
    public static final long SPARE = 100;
    public static final double REACH = 3.0;
    /** A foe this close to a stop holds the visit back. */
    public static final double FOE_NEAR = 6.0;

    final List<UUID> stops;
    private final float speed;
    private int at;
    private long since;

    Tour(Villager v, List<UUID> stops, long now, float speed) {
        // Deadline example: three stops give now + 900 + 100; an empty list still gets one stop's
        // time.
        super(v, now + WALK_EACH * Math.max(1, stops.size()) + SPARE);
        // The list is copied because step reorders it.
        this.stops = new ArrayList<>(stops);
        this.speed = speed;
        this.since = now;
    }

    /** Still a stop worth the visit. */
    abstract boolean wanted(ServerLevel level, Entity e, long now);

    abstract void act(ServerLevel level, Villager v, Entity e, long now);

    /** Within REACH blocks. */
    boolean reached(Villager v, Entity e) {
        return v.m_20280_(e) <= REACH * REACH;
    }

    @Nullable
    private Entity stop(ServerLevel level, UUID id, long now) {
        Entity e = level.m_8791_(id);
        // Falls back to a player lookup when no entity has this id.
        if (e == null) e = level.m_46003_(id);
        // A stop in another level counts as gone.
        return (e != null && e.m_6084_() && e.m_9236_() == level
                && wanted(level, e, now)) ? e : null;
    }

    private void next(long now) {
        at++;
        since = now;
    }

    @Override
    boolean step(ServerLevel level, Villager v, long now) {
        int moved = 0;
        // Stops near a foe go to the back of the list, at most once each per step, so the loop
        // always ends.
        while (at < stops.size()) {
            Entity e = stop(level, stops.get(at), now);
            if (e == null || now - since > WALK_EACH) {
                // Gone, no longer wanted, or taking too long: skip this stop.
                next(now);
            } else if (Defence.foeNear(level, e.m_20182_(), FOE_NEAR)) {
                // Rotates a stop only while some untried stop lies behind it; the count bounds
                // this step to one pass.
                if (moved < stops.size() - at - 1) {
                    stops.add(stops.remove(at));
                    moved++;
                    // Resetting the clock keeps a stop from timing out while foes hold it back.
                    since = now;
                } else {
                    // Every remaining stop has a foe near: wait without consuming the stop.
                    since = now;
                    // Clearing the walk target holds the villager where it stands.
                    v.m_6274_().m_21936_(MemoryModuleType.f_26370_);
                    return false;
                }
            } else if (reached(v, e)) {
                act(level, v, e, now);
                next(now);
                return false; // each stop takes its own step
            } else {
                Defence.walk(v, e, speed, 2);
                return false;
            }
        }
        // True once every stop has been visited or skipped.
        return true;
    }
}
