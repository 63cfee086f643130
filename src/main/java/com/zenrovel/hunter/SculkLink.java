package com.zenrovel.hunter;

import com.zenrovel.SZConfig;
import com.zenrovel.nest.NestAccess;
import com.zenrovel.registry.ModSounds;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.VibrationParticleOption;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CalibratedSculkSensorBlock;
import net.minecraft.world.level.block.SculkSensorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.BlockPositionSource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Relays hunter marks from a ballista to mortars: directly to mortars
 * near the ballista, and through calibrated sculk sensors tuned to the
 * link frequency to mortars standing by receiving sensors.
 */
public final class SculkLink {
    private SculkLink() {
    }

    /** Horizontal reach of the sensor search around a cell. */
    public static final int NEAR = 2;
    /** Blocks searched below the cell. */
    public static final int DOWN = 2;
    /** Blocks searched above the cell. */
    public static final int UP = 1;
    /** Most mortars one transmission or the base radio reaches, nearest first. */
    public static final int MAX_MORTARS = 16;
    /** Radius around the ballista in which mortars hear it without sensors. */
    public static final double LINK_BASE_RANGE = 48.0;

    /** Gametest counters; never read by game logic. */
    public static int testSent;
    public static int testDelivered;

    /**
     * Test override for the base-listener radius in blocks; values &lt;= 0
     * use {@link #LINK_BASE_RANGE}.
     */
    public static double testBaseRange = -1;

    /** Resets the gametest counters (call before asserting). */
    public static void clear() {
        testSent = 0;
        testDelivered = 0;
        testBaseRange = -1;
    }

    /** A vibration in flight: reception travels at ~1 block/tick. */
    public record Delivery(BlockPos sensor, long due, List<Integer> mortars,
                           UUID foe, long until, @Nullable UUID marker) {
    }

    /** A receiving sensor, the nearest transmitter it hears from, and the mortars it serves. */
    public record Receiver(BlockPos sensor, BlockPos from, List<Mortar> mortars) {
    }

    /** Signal level the sensor AT {@code pos} is receiving (backside). -1 if not a sensor / unloaded. */
    public static int backSignal(ServerLevel level, BlockPos pos) {
        BlockState state = NestAccess.state(level, pos);
        // Anything other than a calibrated sensor, or a position NestAccess cannot read, counts as
        // "no signal" so it can never match a frequency.
        if (state == null || !state.m_60713_(Blocks.f_276595_)) {
            return -1;
        }
        // The input side is opposite the facing; the signal is read from the neighbour on that
        // side, looking back toward this sensor.
        Direction back = state.m_61143_(CalibratedSculkSensorBlock.f_276692_).m_122424_();
        BlockPos feeds = pos.m_121945_(back);
        // An unloaded feeding block yields -1 rather than forcing a chunk load to read redstone
        // power.
        return NestAccess.loaded(level, feeds) ? level.m_277185_(feeds, back) : -1;
    }

    /** All calibrated sensors tuned to {@code frequency} around {@code cell}, nearest first. */
    public static List<BlockPos> sensorsAround(ServerLevel level, BlockPos cell, int frequency) {
        List<BlockPos> found = new ArrayList<>();
        // The search box spans 5x5 horizontally and 4 blocks tall: two below the cell, the cell's
        // own layer and one above.
        for (BlockPos p : BlockPos.m_121940_(
                cell.m_7918_(-NEAR, -DOWN, -NEAR), cell.m_7918_(NEAR, UP, NEAR))) {
            if (NestAccess.loaded(level, p)
                    && level.m_8055_(p).m_60713_(Blocks.f_276595_)
                    && backSignal(level, p) == frequency) {
                // The iterated positions are mutable and reused, so each hit is copied before it
                // is stored.
                found.add(p.m_7949_());
            }
        }
        // Sorted by squared distance to the cell; callers rely on index 0 being the closest
        // transmitter.
        found.sort((a, b) -> Double.compare(a.m_123331_(cell), b.m_123331_(cell)));
        return found;
    }

    /**
     * Receiving sensors within {@code range} of a transmitter, each with the
     * living mortars next to it. A mortar joins the first such sensor around it.
     */
    public static List<Receiver> receivers(ServerLevel level, List<BlockPos> transmitters,
                                           int frequency, int range) {
        if (transmitters.isEmpty()) {
            return List.of();
        }
        // One box covers every transmitter so a single entity query finds all candidate mortars.
        AABB box = new AABB(transmitters.get(0));
        for (BlockPos t : transmitters) {
            box = box.m_82367_(new AABB(t));
        }
        // Grown by range plus NEAR because a mortar may stand up to NEAR blocks from a sensor that
        // is itself at the edge of range.
        box = box.m_82400_(range + NEAR);
        Map<BlockPos, Receiver> out = new LinkedHashMap<>();
        // At most MAX_MORTARS mortars are taken in total.
        int taken = 0;
        for (Mortar m : level.m_6443_(Mortar.class, box, Entity::m_6084_)) {
            if (taken >= MAX_MORTARS) {
                break;
            }
            // Only the nearest qualifying sensor around a mortar is used, so a mortar never lands
            // in two receivers.
            for (BlockPos s : sensorsAround(level, m.m_20183_(), frequency)) {
                BlockPos from = nearest(transmitters, s);
                // A transmitter never doubles as a receiver, and the range test compares squared
                // distances: range 16 allows up to 256.
                if (from == null || transmitters.contains(s)
                        || from.m_123331_(s) > (double) range * range) {
                    continue;
                }
                out.computeIfAbsent(s, k -> new Receiver(k, from, new ArrayList<>())).mortars().add(m);
                taken++;
                // Once the mortar is placed, the remaining sensors around it are skipped.
                break;
            }
        }
        // LinkedHashMap keeps receivers in the order their first mortar was found.
        return new ArrayList<>(out.values());
    }

    /**
     * Mortars of the base radio: within {@link #LINK_BASE_RANGE} of the
     * ballista, nearest first, capped at {@link #MAX_MORTARS}.
     */
    public static List<Mortar> baseMortars(ServerLevel level, NetheriteBallista ballista) {
        if (!SZConfig.huntersLinkWithoutSensors()) {
            // Sensors are mandatory: no one hears the ballista directly.
            return List.of();
        }
        // For example, testBaseRange 10 limits the radius to 10 blocks, while 0 or -1 keeps 48.
        double r = testBaseRange > 0 ? testBaseRange : LINK_BASE_RANGE;
        List<Mortar> near = new ArrayList<>(level.m_6443_(Mortar.class,
                ballista.m_20191_().m_82400_(r),
                m -> m.m_6084_() && m.m_20280_(ballista) <= r * r));
        near.sort((a, b) -> Double.compare(a.m_20280_(ballista), b.m_20280_(ballista)));
        // The cut list is copied so the caller does not hold a view backed by the full list.
        return near.size() > MAX_MORTARS ? new ArrayList<>(near.subList(0, MAX_MORTARS)) : near;
    }

    /**
     * Returns null only for an empty list; on equal distances the earlier entry wins.
     */
    @Nullable
    private static BlockPos nearest(List<BlockPos> all, BlockPos to) {
        BlockPos best = null;
        double bestD = Double.MAX_VALUE;
        for (BlockPos p : all) {
            double d = p.m_123331_(to);
            if (d < bestD) {
                bestD = d;
                best = p;
            }
        }
        return best;
    }

    /** Game time at which a link mark set now expires. */
    public static long markUntil(ServerLevel level) {
        return level.m_46467_() + SZConfig.huntersLinkMarkTicks();
    }

    /**
     * How many mortars a send would currently reach:
     * <ul>
     *   <li>-1 : no tuned sensor nearby, nobody hears the base radio and sensors are mandatory.</li>
     *   <li>>=0: the base-radio listeners plus the mortars at all receivers.</li>
     * </ul>
     */
    public static int count(ServerLevel level, NetheriteBallista ballista) {
        int frequency = SZConfig.huntersLinkFrequency();
        Set<Integer> heard = new HashSet<>();
        // Entity ids go into a set so a mortar heard both by base radio and by a receiver counts
        // once.
        baseMortars(level, ballista).forEach(m -> heard.add(m.m_19879_()));
        List<BlockPos> transmitters = sensorsAround(level, ballista.m_20183_(), frequency);
        if (transmitters.isEmpty()) {
            // -1 only when sensors are mandatory; with sensorless linking allowed, an empty result
            // is 0.
            return heard.isEmpty() && !SZConfig.huntersLinkWithoutSensors() ? -1 : heard.size();
        }
        for (Receiver r : receivers(level, transmitters, frequency, SZConfig.huntersLinkRange())) {
            r.mortars().forEach(m -> heard.add(m.m_19879_()));
        }
        return heard.size();
    }

    /**
     * Marks the base-radio mortars at once, flashes the tuned sensors
     * around the ballista and schedules a delivery to every receiver.
     * Returns -1 if nothing was reached, 0 if only base mortars were
     * marked, otherwise the number of receivers.
     */
    public static int send(ServerLevel level, NetheriteBallista ballista,
                           LivingEntity foe, long until, @Nullable Player marker) {
        int frequency = SZConfig.huntersLinkFrequency();
        // Base-radio listeners get the mark immediately and are left out of the deliveries below.
        Set<Integer> heard = new HashSet<>();
        // Each base mortar is counted in testDelivered at once, since no delivery is scheduled for
        // it.
        for (Mortar m : baseMortars(level, ballista)) {
            m.linkMark(foe, until, marker != null ? marker.m_20148_() : null);
            heard.add(m.m_19879_());
            testDelivered++;
        }
        List<BlockPos> transmitters = sensorsAround(level, ballista.m_20183_(), frequency);
        // With no transmitter the outcome rests on the base radio alone: -1 if nobody heard, else
        // 0.
        if (transmitters.isEmpty()) {
            if (marker != null) {
                marker.m_5661_(heard.isEmpty()
                        ? Component.m_237110_(SZConfig.huntersLinkWithoutSensors()
                                ? "zenrovel.link.nobody" : "zenrovel.link.no_sensor", frequency)
                        : Component.m_237110_("zenrovel.link.base_mortars", heard.size()), true);
            }
            if (heard.isEmpty()) {
                return -1;
            }
            testSent++;
            return 0;
        }
        long now = level.m_46467_();
        for (BlockPos t : transmitters) {
            // Every tuned sensor around the ballista fires, but the send sound plays only at the
            // nearest.
            activate(level, t, frequency);
        }
        BlockPos first = transmitters.get(0);
        level.m_5594_(null, first, ModSounds.LINK_SEND.get(), SoundSource.BLOCKS, 1.0f, 1.2f);

        List<Receiver> receivers = receivers(level, transmitters, frequency, SZConfig.huntersLinkRange());
        // Mortars already marked through the base radio are not counted twice.
        int mortars = heard.size();
        for (Receiver r : receivers) {
            // Travel time is the block distance rounded down, at least 1 tick; for example, a
            // receiver 7.9 blocks away arrives 7 ticks later.
            int travel = Math.max(1, Mth.m_14107_(Math.sqrt(r.from().m_123331_(r.sensor()))));
            // Visible in flight: one vibration line source to receiver.
            Vec3 at = Vec3.m_82512_(r.from());
            level.m_8767_(new VibrationParticleOption(new BlockPositionSource(r.sensor()), travel),
                    at.f_82479_, at.f_82480_, at.f_82481_, 1, 0.0, 0.0, 0.0, 0.0);
            // Mortars already marked by the base radio are dropped from the delivery.
            List<Integer> ids = new ArrayList<>();
            r.mortars().forEach(m -> {
                if (!heard.contains(m.m_19879_())) {
                    ids.add(m.m_19879_());
                }
            });
            mortars += ids.size();
            // A delivery is still scheduled when ids is empty, so the receiver sensor still
            // flashes on arrival.
            ballista.deliver(new Delivery(r.sensor(), now + travel, ids,
                    foe.m_20148_(), until, marker != null ? marker.m_20148_() : null));
        }
        testSent++;
        if (marker != null) {
            marker.m_5661_(Component.m_237110_(mortars > 0
                            ? "zenrovel.link.sent" : "zenrovel.link.nobody", mortars),
                    true);
        }
        // The return counts receivers rather than mortars.
        return receivers.size();
    }

    /** A vibration arrives: flash the receiver and mark the foe for its mortars. */
    static void arrive(ServerLevel level, Delivery d) {
        int frequency = SZConfig.huntersLinkFrequency();
        // The receiver flashes only if it is still tuned when the vibration lands; the marking
        // below does not depend on it.
        if (backSignal(level, d.sensor()) == frequency) {
            activate(level, d.sensor(), frequency);
        }
        // The foe is looked up again by UUID because it may have despawned or died while the
        // vibration travelled.
        if (!(level.m_8791_(d.foe()) instanceof LivingEntity foe) || !foe.m_6084_()) {
            // The enemy fell on the way - the vibration dies with it.
            return;
        }
        for (int id : d.mortars()) {
            // Mortars are stored by entity id; ones that are gone or dead by arrival are skipped.
            if (level.m_6815_(id) instanceof Mortar m && m.m_6084_()) {
                m.linkMark(foe, d.until(), d.marker());
                testDelivered++;
            }
        }
    }

    /** Activates the sensor at {@code pos} if it is able to fire right now. */
    private static void activate(ServerLevel level, BlockPos pos, int frequency) {
        BlockState state = NestAccess.state(level, pos);
        if (state != null && state.m_60734_() instanceof SculkSensorBlock sensor
                && SculkSensorBlock.m_154489_(state)) {
            sensor.m_277033_(null, level, pos, state, 15, frequency);
        }
    }
}
