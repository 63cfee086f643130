package com.zenrovel.ai;

import com.zenrovel.SZConfig;

import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.AbstractMinecart;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Boats and minecarts don't hold zombies: a smart zombie sat in one jumps out at once, and one
 * standing in its way is broken (dropping as an item) where griefing is allowed, so a ring of
 * boats stops no horde. The break is a job handed to {@link com.zenrovel.ai.goal.VehicleGoal}.
 */
@Mod.EventBusSubscriber(modid = "zenrovel")
public final class Vehicles {
    /** Ticks a zombie stays seated before it jumps out. */
    private static final int SIT = 10;
    /** Ticks between two blows at a vehicle. */
    private static final int HIT_EVERY = 10;
    /** A job not finished in this many ticks is dropped. */
    private static final int GIVE_UP = 300;
    /** Ticks after a job ends before the next look ahead. */
    private static final int REST = 20;
    /** How far ahead, in blocks, a vehicle counts as in the way. */
    private static final double AHEAD = 3.0;

    /** Test counters: vehicles broken, and seats left. */
    public static int testBroken, testJumped;

    /** A vehicle to break, handed to one zombie. */
    public static final class Job {
        public final Entity vehicle;
        final long since;
        long nextHit;

        Job(Entity vehicle, long since) {
            this.vehicle = vehicle;
            this.since = since;
        }
    }

    /**
     * Weak keys, so a mob gone from the world doesn't keep its entry alive. The maps are static
     * and shared by every level until clear().
     */
    private static final Map<Mob, Job> JOBS = new WeakHashMap<>();
    private static final Map<Mob, Integer> SEATED = new WeakHashMap<>();
    private static final Map<Mob, Long> RESTING = new WeakHashMap<>();

    private Vehicles() {
    }

    /** The mob's current job, or null once the vehicle is gone, the job is old or breaking is off. */
    @Nullable
    public static Job job(Mob mob, long now) {
        Job job = JOBS.get(mob);
        // GIVE_UP counts from when the job was handed out. A job given at tick 1000 is dropped
        // from tick 1301 on.
        if (job != null && (job.vehicle.m_213877_() || now - job.since > GIVE_UP
                || !mayBreak(mob, ZombieMind.get(mob)))) {
            JOBS.remove(mob);
            return null;
        }
        return job;
    }

    /** A boat or minecart within a few blocks on the way to what the mob is after becomes its job. */
    @Nullable
    public static Job lookAhead(PathfinderMob mob, ZombieMind mind, long now) {
        Long rest = RESTING.get(mob);
        // && binds tighter than ||: the mob is turned away while its rest lasts, or whenever it
        // may not break.
        if (rest != null && now < rest || !mayBreak(mob, mind)) {
            return null;
        }
        Vec3 goal = SiegeRules.pursuitPoint(mob, mind, now);
        // Nothing to head for, so nothing can be in the way.
        if (goal == null) {
            return null;
        }
        Vec3 from = mob.m_20182_().m_82520_(0, 0.2, 0);
        Vec3 way = goal.m_82520_(0, 0.2, 0).m_82546_(from);
        double length = way.m_82553_();
        // Under half a block from the goal there is no direction worth testing, and the scale
        // below would divide by almost nothing.
        if (length < 0.5) {
            return null;
        }
        // The segment is AHEAD blocks long, or shorter when the goal is nearer. A goal 12 blocks
        // off scales the way by 0.25; one 2 blocks off keeps the whole way.
        Vec3 to = from.m_82549_(way.m_82490_(Math.min(1.0, AHEAD / length)));
        // The vehicle's box grown by half the zombie's width: the line of its centre meets it
        // when its body would.
        double half = mob.m_20205_() / 2.0;
        Entity best = null;
        double bestDist = Double.MAX_VALUE;
        // Only live vehicles with no player aboard are candidates; the search box reaches AHEAD
        // blocks round the mob, which covers the whole segment.
        for (Entity e : mob.m_9236_().m_6249_(mob, mob.m_20191_().m_82400_(AHEAD), Vehicles::breakable)) {
            AABB box = e.m_20191_().m_82377_(half, 0.5, half);
            // A zombie already inside the grown box counts as blocked, as does one whose segment
            // crosses it.
            if (box.m_82390_(from) || box.m_82371_(from, to).isPresent()) {
                // Squared distance, used only to keep the nearest candidate.
                double dist = mob.m_20280_(e);
                if (dist < bestDist) {
                    bestDist = dist;
                    best = e;
                }
            }
        }
        if (best == null) {
            return null;
        }
        Job job = new Job(best, now);
        JOBS.put(mob, job);
        return job;
    }

    /** Close enough to strike: the boxes a block apart at most. */
    public static boolean inReach(Mob mob, Entity vehicle) {
        // The mob's box is grown by one block on every side, then tested for overlap with the
        // vehicle's box.
        return mob.m_20191_().m_82400_(1.0).m_82381_(vehicle.m_20191_());
    }

    /** Called every tick in reach: a blow every {@link #HIT_EVERY} ticks until the vehicle breaks. */
    public static void hit(Mob mob, Job job, long now) {
        // nextHit starts at 0, so the first blow lands on the first call in reach.
        if (now < job.nextHit) {
            return;
        }
        job.nextHit = now + HIT_EVERY;
        mob.m_6674_(InteractionHand.MAIN_HAND);
        // A vehicle takes ten times the blow and breaks past 40, as from a player's fist.
        job.vehicle.m_6469_(mob.m_269291_().m_269333_(mob), Math.max(1.0F, (float) mob.m_21133_(Attributes.f_22281_)));
        // A vehicle still standing keeps the job; only job() or done() ends it then.
        if (job.vehicle.m_213877_()) {
            testBroken++;
            JOBS.remove(mob);
        }
    }

    /** The job is over, however it ended. */
    public static void done(Mob mob, long now) {
        JOBS.remove(mob);
        // For the next 20 ticks lookAhead hands this mob no new job.
        RESTING.put(mob, now + REST);
    }

    public static void clear() {
        JOBS.clear();
        SEATED.clear();
        RESTING.clear();
        testBroken = 0;
        testJumped = 0;
    }

    /** A smart zombie sat in a boat or minecart gets out after a moment, and goes for the vehicle. */
    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        if (!(event.getEntity() instanceof Mob mob)) {
            return;
        }
        Entity vehicle = mob.m_20202_();
        ZombieMind mind;
        if (!isVehicle(vehicle) || !(mob.m_9236_() instanceof ServerLevel level)
                || (mind = ZombieMind.get(mob)) == null) {
            // The seat count is dropped so a later ride starts from zero; the isEmpty test spares
            // a lookup for every living entity on every tick.
            if (!SEATED.isEmpty()) {
                SEATED.remove(mob);
            }
            return;
        }
        // The count is 1 on the first seated tick, so the mob leaves on its tenth.
        if (SEATED.merge(mob, 1, Integer::sum) < SIT) {
            return;
        }
        // Dropped before leaving, so the next ride counts afresh.
        SEATED.remove(mob);
        mob.m_8127_();
        testJumped++;
        // Unlike lookAhead, no rest is checked here: the vehicle just left becomes the job at
        // once, provided no player is aboard.
        if (mayBreak(mob, mind) && breakable(vehicle)) {
            JOBS.put(mob, new Job(vehicle, level.m_46467_()));
        }
    }

    private static boolean isVehicle(@Nullable Entity e) {
        return e instanceof Boat || e instanceof AbstractMinecart;
    }

    /** A live boat or minecart with no player aboard. */
    private static boolean breakable(Entity e) {
        // Any player among the passengers protects the vehicle; other mobs aboard don't.
        return isVehicle(e) && e.m_6084_() && e.m_20197_().stream().noneMatch(p -> p instanceof Player);
    }

    /** Breaking vehicles is on, and this zombie may grief. */
    private static boolean mayBreak(Mob mob, @Nullable ZombieMind mind) {
        Boolean on = SZConfig.testBreakBoats;
        // An unset switch counts as on.
        return (on == null || on) && SiegeRules.griefAllowed(mob, mind);
    }
}
