package com.zenrovel.nest.ai;

import com.zenrovel.ai.ZombieMind;
import com.zenrovel.entity.CowboyZombie;
import com.zenrovel.fort.DoorBars;
import com.zenrovel.nest.NestAccess;
import com.zenrovel.nest.NestLink;
import com.zenrovel.nest.raid.RaidPlanner;
import com.zenrovel.nest.village.Column;
import com.zenrovel.nest.village.Handover;
import com.zenrovel.nest.village.VillageRaid;
import com.zenrovel.nest.village.VillageRaids;
import com.zenrovel.nest.village.VillageRegistry;
import com.zenrovel.nest.village.VillageRules;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Movement during a village raid:
 * <ul>
 *   <li>inside one of the zone's circles: walk out of it;</li>
 *   <li>stage HOME: walk back to the start, or a loaded cowboy to the pens;</li>
 *   <li>stage RAID: open closed wooden doors near the nearest takeable villagers, otherwise hold
 *       a slot on a ring around the cowboy or the bell.</li>
 * </ul>
 */
public class VillageRaidGoal extends Goal {
    /** Horizontal reach for opening a door. */
    public static final double DOOR_REACH = 2.5;
    /** Ticks between door searches. */
    public static final int DOOR_EVERY = 40;
    /**
     * Horizontal half-width in blocks of the door search around each villager.
     */
    public static final int DOOR_AROUND = 6;
    /** Nearest villagers around whom doors are searched. */
    public static final int VILLAGERS = 2;
    /**
     * Ring radii around the bell when there is no cowboy to guard.
     */
    public static final int RING_MIN = 3, RING_MAX = 8;
    /**
     * Horizontal search radius for villagers; the vertical reach is 8.
     */
    public static final double LOOK = 24.0;
    /** Slot ring radii around the cowboy. */
    public static final int GUARD_RING_MIN = 2, GUARD_RING_MAX = 5;
    /** Doors farther than this from the cowboy are not targeted. */
    public static final double NEAR_COWBOY = 10.0;
    /** Distance at which a loaded cowboy stops at the pens. */
    public static final double PENS_REACH = 3.0;

    private final PathfinderMob mob;
    private final ZombieMind mind;
    private final Trek trek;
    private @Nullable BlockPos goal;
    /** The closed door being walked to; dropped once it is no longer a closed wooden door. */
    private @Nullable BlockPos door;
    private long nextDoorLook;

    public VillageRaidGoal(PathfinderMob mob, ZombieMind mind) {
        this.mob = mob;
        this.mind = mind;
        // Raid legs end only on ground where entities tick, so mobs don't walk into unloaded land.
        this.trek = Trek.noLoad(mob);
        m_7021_(EnumSet.of(Flag.MOVE));
    }

    private @Nullable VillageRaids.View view() {
        NestLink link = mind.home;
        // Riders sit the raid out, except cowboys.
        if (link == null || link.phase != NestLink.Phase.VILLAGE
                || (mob.m_20159_() && !(mob instanceof CowboyZombie))) return null;
        return VillageRaids.view(link.nestId, link.raid);
    }

    /** The point we should be pushing toward, or null to leave the yard alone. */
    private @Nullable BlockPos wanted() {
        VillageRaids.View view = view();
        LivingEntity target = mob.m_5448_();
        // A mob with a live attack target leaves movement to its combat goals.
        if (view == null || (target != null && target.m_6084_())
                || !(mob.m_9236_() instanceof ServerLevel level)) return null;
        // Leaving a circle wins over every stage, including HOME.
        if (VillageRules.inCircle(view.zone, mob.m_20185_(), mob.m_20189_(), 0.5)) return outOfCircle(view);
        if (view.stage == VillageRaid.Stage.HOME) {
            // A cowboy with captives heads for the pens once near them or near the start.
            if (view.pens != null && mob instanceof CowboyZombie cowboy && cowboy.hasCaptives()) {
                double pens = flat(view.pens);
                if (pens <= PENS_REACH) return null; // wait it out
                // A rider busy with a handover stands still.
                if (Handover.busyRider(cowboy.m_20148_())) return null;
                // Goes to the pens when within 8 of the start or 16 of the pens, otherwise back to
                // the start first.
                return flat(view.from) <= 8 || pens <= 16 ? view.pens : view.from;
            }
            return view.from;
        }
        if (view.stage != VillageRaid.Stage.RAID) return null;
        long now = level.m_46467_();
        // Keep the door only while it is still a closed wooden door.
        if (door != null && !closedWoodenDoor(level, door, view)) door = null;
        // Cowboys don't open doors.
        if (mob instanceof CowboyZombie) door = null;
        else if (door == null && now >= nextDoorLook) {
            nextDoorLook = now + DOOR_EVERY;
            door = findDoor(level, view);
            // Ignore doors too far from the cowboy.
            if (door != null && view.cowboy != null && view.cowboy.m_82557_(Vec3.m_82512_(door)) > NEAR_COWBOY * NEAR_COWBOY) door = null;
        }
        if (door != null) return door;
        // Within 1.5 blocks of the slot the goal stops, so guards stand rather than jitter.
        if (flat(slot(view)) <= 1.5) return null; // the guard has arrived
        return slot(view);
    }

    @Override
    public boolean m_8036_() {
        // Both checks share wanted(), which may also start a door search, so door lookups are
        // spaced by DOOR_EVERY either way.
        return wanted() != null;
    }

    @Override
    public boolean m_8045_() {
        return wanted() != null;
    }

    @Override
    public boolean m_183429_() {
        return true;
    }

    @Override
    public void m_8041_() {
        mob.m_21573_().m_26573_();
        trek.reset();
        goal = null;
    }

    @Override
    public void m_8037_() {
        BlockPos to = wanted();
        VillageRaids.View view = view();
        if (to == null || view == null || !(mob.m_9236_() instanceof ServerLevel level)) return;
        // Opens only within reach and 2 blocks of height; otherwise the door is walked to like any
        // goal.
        if (door != null && to.equals(door) && flat(door) <= DOOR_REACH
                && Math.abs(mob.m_20186_() - door.m_123342_()) <= 2) {
            BlockState state = NestAccess.state(level, door);
            if (state != null && state.m_60734_() instanceof DoorBlock doorBlock
                    && closedWoodenDoor(level, door, view))
                doorBlock.m_153165_(mob, level, state, door, true);
            // Cleared even if opening failed; the next search may pick the door again.
            door = null;
            return;
        }
        double speed = 1.0;
        if (mob instanceof CowboyZombie cowboy && cowboy.hasCaptives()) {
            // Wait for a lagging captive column, otherwise walk slower.
            if (Column.lagging(level, cowboy)) { mob.m_21573_().m_26573_(); return; }
            speed = 0.6;
        }
        // Trek.to keeps progress for an unchanged target, so it is only called when the goal point
        // changes.
        if (!to.equals(goal)) {
            goal = to;
            trek.to(to);
        }
        trek.tick(speed, 1.0);
    }

    /**
     * The lower half of a closed wooden door, outside the zone's circles and not barred.
     */
    private static boolean closedWoodenDoor(ServerLevel level, BlockPos pos, VillageRaids.View view) {
        BlockState state = NestAccess.state(level, pos);
        // Barred or circle-protected doors, upper halves and open doors never count.
        return state != null && state.m_204336_(BlockTags.f_13095_) && state.m_60734_() instanceof DoorBlock
                && !state.m_61143_(DoorBlock.f_52727_)
                && state.m_61143_(DoorBlock.f_52730_) == DoubleBlockHalf.LOWER
                && !VillageRules.inCircle(view.zone, pos, 1.0)
                && !DoorBars.holds(level, pos);
    }

    /**
     * A point three blocks outside the first circle the mob stands in, or the zone edge.
     */
    private BlockPos outOfCircle(VillageRaids.View view) {
        if (view.zone != null) for (RaidPlanner.Circle circle : view.zone.circles()) {
            double ox = mob.m_20185_() - circle.x(), oz = mob.m_20189_() - circle.z();
            double d = Math.sqrt(ox * ox + oz * oz);
            // Counts as inside up to half a block past the radius, matching the 0.5 margin used in
            // wanted().
            if (d > circle.radius() + 0.5) continue;
            double go = circle.radius() + 3.0;
            double dx, dz, k;
            // At the centre itself, head toward the edge.
            if (d < 0.001) {
                dx = view.edge.m_123341_() + 0.5 - circle.x();
                dz = view.edge.m_123343_() + 0.5 - circle.z();
                // Floor of 0.001 avoids division by zero when the edge is at the centre.
                k = Math.max(0.001, Math.sqrt(dx * dx + dz * dz));
            } else {
                dx = ox; dz = oz; k = d;
            }
            // Keeps the mob's own height; Trek finds a way from there.
            return BlockPos.m_274561_(circle.x() + dx / k * go, mob.m_20186_(), circle.z() + dz / k * go);
        }
        // Not inside any circle or no zone: the zone edge is the fallback.
        return view.edge;
    }

    private double flat(BlockPos pos) {
        double dx = mob.m_20185_() - (pos.m_123341_() + 0.5), dz = mob.m_20189_() - (pos.m_123343_() + 0.5);
        return Math.sqrt(dx * dx + dz * dz);
    }

    private @Nullable BlockPos findDoor(ServerLevel level, VillageRaids.View view) {
        VillageRegistry.Village village = VillageRegistry.of(level).byBell(view.bell.m_121878_());
        if (village == null) return null;
        List<Villager> runners = level.m_6443_(Villager.class,
                        new AABB(mob.m_20183_()).m_82377_(LOOK, 8.0, LOOK),
                        v -> VillageRules.of(v, village.bell) && VillageRules.takeablePerson(v))
                .stream().sorted(Comparator.comparingDouble(v -> v.m_20280_(mob))).toList();
        if (runners.isEmpty()) return null;
        // Counted once per search and passed to each takeable check.
        int adults = VillageRules.liveAdults(level, village).size();
        BlockPos best = null;
        double bestD = Double.MAX_VALUE;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int i = 0; i < Math.min(VILLAGERS, runners.size()); i++) {
            Villager v = runners.get(i);
            if (!VillageRules.takeable(v, adults)) continue;
            BlockPos at = v.m_20183_();
            for (int dx = -DOOR_AROUND; dx <= DOOR_AROUND; dx++) for (int dz = -DOOR_AROUND; dz <= DOOR_AROUND; dz++) for (int dy = -1; dy <= 2; dy++) {
                pos.m_122178_(at.m_123341_() + dx, at.m_123342_() + dy, at.m_123343_() + dz);
                double d = pos.m_123331_(at);
                // Nearest door to the villager wins across both villagers; the mutable position is
                // copied before storing.
                if (d < bestD && closedWoodenDoor(level, pos, view)) { best = pos.m_7949_(); bestD = d; }
            }
        }
        return best;
    }

    private BlockPos slot(VillageRaids.View view) {
        // Ring and start angle come from the UUID, so each mob keeps the same slot between ticks.
        long bits = mob.m_20148_().getLeastSignificantBits();
        // Ring around the cowboy when there is one (and we are not him), otherwise around the bell.
        Vec3 guarded = mob instanceof CowboyZombie ? null : view.cowboy;
        int lo = guarded != null ? GUARD_RING_MIN : RING_MIN;
        int hi = guarded != null ? GUARD_RING_MAX : RING_MAX;
        // Bits 16..23 pick the radius; e.g. a byte of 7 with ring 3..8 gives 3 + 7 % 6 = 4.
        int ring = lo + (int) (((bits >>> 16) & 0xFF) % (hi - lo + 1));
        // The low 16 bits give a start angle over a full turn; e.g. 16384 gives a quarter turn.
        double start = ((bits & 0xFFFF) / 65536.0) * Math.PI * 2.0;
        double mx = guarded != null ? guarded.f_82479_ : view.bell.m_123341_() + 0.5;
        double mz = guarded != null ? guarded.f_82481_ : view.bell.m_123343_() + 0.5;
        int my = guarded != null ? (int) Math.floor(guarded.f_82480_) : view.bell.m_123342_();
        // Try eight points around the ring, starting at this mob's own angle.
        for (int i = 0; i < 8; i++) {
            double angle = start + (Math.PI / 4.0) * i;
            BlockPos candidate = BlockPos.m_274561_(
                    mx + Math.cos(angle) * ring, my, mz + Math.sin(angle) * ring);
            if (!VillageRules.inCircle(view.zone, candidate, 1.0)) return candidate;
        }
        // All eight points fall in a circle: fall back to the zone edge.
        return view.edge;
    }
}
