package com.zenrovel.entity.goal;

import com.zenrovel.entity.MutantGrip;
import com.zenrovel.entity.MutantZombie;
import com.zenrovel.horde.HordeRules;
import com.zenrovel.registry.ModSounds;

import java.util.Comparator;
import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

/**
 * Grab: reach for a nearby player, hold him beside the mutant, then throw him toward an open side with
 * safe ground, or nudge him away when no such side is found.
 */
public class MutantGrabGoal extends Goal {

    /** Ticks of the reach before the grip is tried. */
    public static final int REACH = 10;
    /** Horizontal reach within which the grab may begin. */
    public static final double NEAR = 2.5D;
    /** How far above or below the mutant's feet the prey may stand. */
    public static final double FEET = 1.5D;
    /**
     * Height the prey is lifted while held; not read in this goal, which finds its lift by probing
     * the hand pose instead.
     */
    public static final double LIFT = 1.2D;
    /** Base horizontal speed of the throw. */
    public static final double THROW = 0.8D;
    /** Upward speed of the throw. */
    public static final double THROW_UP = 0.6D;
    /** Damage dealt when the grip lands. */
    public static final float DAMAGE = 6f;
    /** Damage the mutant must take while holding before the prey breaks free. */
    public static final float LET_GO = 12f;

    /**
     * Counters and the fields below are static, so they add up across every mutant that uses this
     * goal.
     */
    public static int grabs;
    public static int throwsDone;
    public static int broken;
    /** The velocity given by the last throw toward an open side; null when there was none. */
    @Nullable
    public static Vec3 lastFling;
    /** The farthest the hand drifted from where the prey was held. */
    public static double offHand;

    private final MutantZombie mutant;
    @Nullable private ServerPlayer prey;
    private boolean held;
    private boolean thrown;
    /**
     * Counts ticks from the start; the reach ends at REACH, and the hold phase measures from there
     * as timer minus REACH.
     */
    private int timer;
    /** Direction of the open side to throw the prey toward; null if none was found. */
    @Nullable private Vec3 flingDir;
    /**
     * 1000 means no side search has run yet for this grab; openSide sets it to 999 when no side
     * was found, or to the chosen turn in degrees.
     */
    private int flingTurn = 1000;
    /** Ticks the prey is held before the throw. */
    public static final int HOLD = 20;
    /**
     * After-throw time; not read in this goal, which instead lets the goal run until HOLD plus 20
     * ticks past the start.
     */
    public static final int AFTER = 8;
    /** Ticks before the grab may be used again. */
    public static final int COOLDOWN = 200;
    /**
     * Not read in this goal.
     */
    public static final int WIND = 4;
    /** How many blocks each throw direction is probed for room. */
    private static final int LINE = 8;
    /** Room at which a side is taken at once. */
    private static final int ROOM = 5;
    /** Farthest probe step at which the landing is checked. */
    private static final int LANDING = 7;
    /** How many blocks below the feet the landing is searched for ground. */
    private static final int CLIFF = 3;

    public MutantGrabGoal(MutantZombie mutant) {
        this.mutant = mutant;
        this.m_7021_(EnumSet.of(Flag.MOVE, Goal.Flag.LOOK, Goal.Flag.JUMP));
    }

    /**
     * Game time before which the grab may not start again, set to COOLDOWN ticks past the moment
     * the goal stops.
     */
    private long readyAt;
    private long nextCheck;

    public boolean m_183429_() { return true; }

    @Override
    public boolean m_8036_() {
        // Checks run at most every 2 ticks so the area search below is not repeated each tick.
        long now = mutant.m_9236_().m_46467_();
        if (now < this.readyAt || now < this.nextCheck || !this.mutant.readyForSpecial()
            || !this.mutant.m_20096_() || !mutant.allowed(MutantZombie.Act.GRAB)) return false;
        this.nextCheck = now + 2;
        // The current target is preferred; otherwise the nearest grabbable player in the box
        // around the mutant is taken.
        if (this.mutant.m_5448_() instanceof ServerPlayer t && this.grabbable(t, NEAR)) {
            this.prey = t;
            return true;
        }
        this.prey = (ServerPlayer) this.mutant.m_9236_().m_6443_(ServerPlayer.class,
                this.mutant.m_20191_().m_82377_(NEAR, FEET, NEAR), p -> grabbable(p, NEAR))
                .stream().min(Comparator.comparingDouble(this.mutant::m_20280_)).orElse(null);
        return this.prey != null;
    }

    /**
     * Compares squared horizontal distance, so with NEAR 2.5 a player 2 across and 1.5 along
     * (6.25) still counts.
     */
    private boolean grabbable(ServerPlayer p, double near) {
        double dx = p.m_20185_() - mutant.m_20185_(), dz = p.m_20189_() - mutant.m_20189_();
        return HordeRules.victim(p) && dx * dx + dz * dz <= near * near
            && Math.abs(p.m_20186_() - mutant.m_20186_()) <= FEET && p.m_20096_() && !p.m_20159_()
            && !p.m_5803_() && !p.m_21255_()
            && !com.zenrovel.warrior.CaptainRage.held(p)
            && mutant.m_142582_(p);
    }

    @Override
    public void m_8056_() {
        this.timer = 0;
        this.held = false;
        this.thrown = false;
        this.flingDir = null;
        this.flingTurn = 1000;
        this.mutant.m_21573_().m_26573_();
        this.mutant.setAct(MutantZombie.Act.GRAB);
        this.mutant.m_5496_(ModSounds.MUTANT_AMBIENT.get(), 1.6f, 1.1f);
    }

    @Override
    public boolean m_8045_() {
        return this.prey != null && this.mutant.m_6084_() && !this.mutant.isStunned()
            && !this.mutant.isLeaving()
            // The reach before the grip, then the hold and the throw after it.
            && (!this.held && !this.thrown ? this.timer <= REACH
                : this.timer <= HOLD + 20);
    }

    @Override
    public void m_8037_() {
        // With no prey left, such as after a failed reach or a broken grip, the tick does nothing
        // and the continue check ends the goal.
        if (!(this.prey != null && this.mutant.m_9236_() instanceof ServerLevel sl)) return;
        timer++;
        mutant.m_21573_().m_26573_();
        // Anchored: no horizontal movement while grabbing.
        mutant.m_20334_(0, mutant.m_20184_().f_82480_, 0);
        if (!held) {
            // After the throw the mutant only holds its pose until the goal times out.
            if (thrown) { keep(yaw); return; }
            // Turn toward the prey during the reach.
            face(prey.m_20185_(), prey.m_20189_());
            if (timer == REACH) {
                // The grip is tried once, at the last reach tick, with half a block of slack over
                // NEAR, since the prey may have stepped back.
                if (grabbable(prey, NEAR + 0.5)) catchHim(sl);
                else { mutant.m_5496_(SoundEvents.f_12317_, 1f, 0.6f); prey = null; }
            }
            return;
        }
        // The hold ends at once if the prey is gone, dead, in another level, released elsewhere,
        // in creative or spectator mode, or riding.
        if (prey.m_213877_() || !prey.m_6084_() || prey.m_9236_() != sl
            || !com.zenrovel.warrior.CaptainRage.holds(mutant, prey)
            || prey.m_7500_() || prey.m_5833_() || prey.m_20159_()
            // Enough damage taken while holding breaks the grip.
            || mutant.hurtByHeld >= LET_GO) {
            broken++; letGo(); prey = null; return;
        }
        int t = timer - REACH;
        keep(yaw);
        // Pick the throw side a little before the throw, or at throw time if none was picked yet.
        if (t == 16 || (t >= HOLD && flingTurn == 1000)) {
            flingDir = openSide(sl, prey);
            mutant.fling(flingTurn);
        }
        // Follow the hand while the prey fits there.
        if (lift >= 0f) {
            Vec3 g = mutant.gripFeet();
            // When the prey's box does not fit at the hand, the last point that fit is kept;
            // offHand records how far that falls behind.
            if (fits(sl, prey, g)) heldAt = g;
            offHand = Math.max(offHand, heldAt.m_82554_(g));
        }
        com.zenrovel.warrior.CaptainRage.holdAt(prey, heldAt.f_82479_, heldAt.f_82480_, heldAt.f_82481_);
        if (t >= HOLD) throwAway(sl);
    }

    /** Lift chosen at the grip, or -1 when the hand had no room for the prey. */
    private float lift;
    private float yaw;
    private Vec3 heldAt = Vec3.f_82478_;

    private void catchHim(ServerLevel sl) {
        final ServerPlayer p = prey;
        // Releases anything the prey is riding and clears his hurt cooldown so the grip damage
        // always lands.
        p.m_5810_();
        p.f_19802_ = 0;
        p.m_6469_(mutant.m_269291_().m_269333_(mutant), DAMAGE);
        yaw = mutant.m_146908_();
        keep(yaw);
        Vec3 g = mutant.gripFeet();
        lift = -1f;
        heldAt = p.m_20182_();
        if (fits(sl, p, g)) {
            heldAt = g;
            lift = 0f;
            // The highest lift at which the prey fits in both sampled frames.
            for (float rise = 1f; rise > 0.01f; rise -= 0.25f) {
                if (fits(sl, p, at(rise, 19)) && fits(sl, p, at(rise, 16))) { lift = rise; break; }
            }
        }
        lastLift = lift;
        offHand = 0;
        held = true;
        com.zenrovel.warrior.CaptainRage.heldBy(p, mutant);
        mutant.holding(p.m_20148_());
        // The lift is sent in tenths, so 0.75 goes as 8; -1 tells the hand it has no room.
        mutant.gripped(p.m_19879_(), lift < 0f ? -1 : Math.round(lift * 10f));
        com.zenrovel.warrior.CaptainRage.holdAt(p, heldAt.f_82479_, heldAt.f_82480_, heldAt.f_82481_);
        grabs++;
        mutant.m_5496_(ModSounds.MUTANT_GRAB.get(), 1.5f, 1.0f);
    }

    public static float lastLift;

    private Vec3 at(float rise, float tick) {
        return MutantGrip.feet(MutantGrip.pose(MutantZombie.Act.GRAB, tick, rise, 1000), mutant.m_20182_(), yaw);
    }

    /** Whether the prey's box, with its feet at the given point, is in a loaded chunk and collides with nothing. */
    private static boolean fits(ServerLevel sl, ServerPlayer p, Vec3 feet) {
        net.minecraft.world.phys.AABB box = p.m_20191_().m_82386_(
            feet.f_82479_ - p.m_20185_(), feet.f_82480_ - p.m_20186_() + 0.02, feet.f_82481_ - p.m_20189_());
        return com.zenrovel.nest.NestAccess.loaded(sl, BlockPos.m_274446_(feet))
            && sl.m_45756_(p, box);
    }

    /** Holds the mutant's body, head and gaze at the given yaw. */
    private void keep(float y) {
        Vec3 ahead = Vec3.m_82498_(0f, y);
        mutant.m_21563_().m_24946_(
            mutant.m_20185_() + ahead.f_82479_ * 3, mutant.m_20188_() - 0.8, mutant.m_20189_() + ahead.f_82481_ * 3);
        mutant.m_146922_(y); mutant.m_5618_(y); mutant.m_5616_(y);
    }

    private void throwAway(ServerLevel sl) {
        final ServerPlayer p = prey;
        Vec3 fling = flingDir;
        letGo();
        thrown = true;
        // Thrown up and out toward the open side, or only nudged away from the mutant when there is none.
        double speed = fling != null ? THROW + mutant.m_217043_().m_188500_() * 0.15 : 0.20;
        Vec3 dir = fling != null ? fling
            : new Vec3(p.m_20185_() - mutant.m_20185_(), 0, p.m_20189_() - mutant.m_20189_()).m_82541_();
        // Cleared before the velocity is set so the player is treated as airborne, and hurtMarked
        // sends the new motion to the client.
        p.m_6853_(false);
        p.m_20334_(dir.f_82479_ * speed, fling != null ? THROW_UP : 0.1, dir.f_82481_ * speed);
        lastFling = fling != null ? p.m_20184_() : null;
        p.f_19864_ = true;
        throwsDone++;
        mutant.setAct(MutantZombie.Act.GRAB_THROW);
        mutant.m_5496_(SoundEvents.f_12317_, 1.2f, 0.5f);
    }

    /** What the turn search found, in words, so a refusal to throw answers for itself in the log. */
    public static String lastSides = "";

    /** Picks the side with the most room and safe ground to throw the prey toward, or null if none. */
    @Nullable
    private Vec3 openSide(ServerLevel sl, ServerPlayer p) {
        float y = mutant.m_146908_();
        // Straight ahead is never tried.
        float[] turns = { 90f, -90f, 135f, -135f, 180f, 45f, -45f };
        // A coin flip swaps the first two turns so left and right are tried first equally often.
        if (mutant.m_217043_().m_188499_()) { turns[0] = -90f; turns[1] = 90f; }
        Vec3 best = null;
        // A side must be clear beyond 2 blocks to count, and later sides must beat the best room
        // found so far.
        int open = 2;
        flingTurn = 999;
        StringBuilder why = new StringBuilder();
        for (float turn : turns) {
            Vec3 dir = Vec3.m_82498_(0f, y + turn);
            int dist = 0;
            // Each step is tested with the prey's box, raised a little.
            net.minecraft.world.phys.AABB hit = p.m_20191_().m_82386_(0, 0.6, 0);
            for (int i = 1; i <= LINE; i++) {
                // Each step is one block further along the direction, up to LINE; the run stops at
                // the first unloaded or blocked step.
                BlockPos bp = BlockPos.m_274561_(p.m_20185_() + dir.f_82479_ * i, p.m_20186_(), p.m_20189_() + dir.f_82481_ * i);
                if (!com.zenrovel.nest.NestAccess.loaded(sl, bp)
                    || !sl.m_45756_(p, hit.m_82386_(dir.f_82479_ * i, 0, dir.f_82481_ * i))) break;
                dist = i;
            }
            boolean ok = dist > open
                && safe(sl, p.m_20185_() + dir.f_82479_ * Math.min(dist, LANDING),
                         p.m_20189_() + dir.f_82481_ * Math.min(dist, LANDING));
            why.append(turn).append(':').append(dist).append(ok ? "+ " : "- ");
            if (ok) { best = dir; open = dist; flingTurn = Math.round(turn); if (dist >= ROOM) break; }
        }
        lastSides = why.toString();
        return best;
    }

    /** Whether the column at x, z has solid ground within reach below, with no lava, fire, campfire or
     * magma above it and less than two blocks of water. */
    private boolean safe(ServerLevel sl, double x, double z) {
        // The scan runs from two blocks above the mutant's feet level down to CLIFF+1 below, so
        // ground lower than that reads as a pit.
        int by = Mth.m_14107_(mutant.m_20186_() + 0.25);
        BlockPos.MutableBlockPos q = new BlockPos.MutableBlockPos(Mth.m_14107_(x), by + 2, Mth.m_14107_(z));
        if (!com.zenrovel.nest.NestAccess.loaded(sl, q)) return false;
        int deep = 0;
        for (int y = by + 2; y >= by - CLIFF - 1; y--) {
            q.m_142448_(y);
            net.minecraft.world.level.block.state.BlockState s = sl.m_8055_(q);
            if (s.m_60819_().m_205070_(net.minecraft.tags.FluidTags.f_13132_)
                || s.m_204336_(BlockTags.f_13076_) || s.m_204336_(BlockTags.f_13087_)
                || s.m_60713_(net.minecraft.world.level.block.Blocks.f_50450_)) return false;
            if (s.m_60819_().m_205070_(net.minecraft.tags.FluidTags.f_13131_) && ++deep >= 2) return false;
            // Ground only counts below the foot level plus one, so a wall at head height is not
            // taken for a floor.
            if (y < by + 1 && !s.m_60812_(sl, q).m_83281_()) return true; // solid ground found
        }
        return false; // no ground found reads as a pit
    }

    private void letGo() {
        // Only a held prey is released to the other side; held and the mutant's holding are
        // cleared in any case.
        if (prey != null && held) {
            com.zenrovel.warrior.CaptainRage.heldEnds(mutant, prey);
        }
        held = false;
        mutant.holding(null);
    }

    private void face(double x, double z) {
        mutant.m_21563_().m_24946_(x, mutant.m_20188_() - 0.8, z);
        // Converts atan2 to degrees and shifts by 90 to match the entity yaw convention, where yaw
        // 0 faces +z.
        float y = (float) (Mth.m_14136_(z - mutant.m_20189_(), x - mutant.m_20185_()) * 57.29577951308232) - 90f;
        mutant.m_146922_(y); mutant.m_5618_(y);
    }

    @Override
    public void m_8041_() {
        letGo();
        mutant.gripped(-1, 0);
        this.prey = null;
        this.readyAt = this.mutant.m_9236_().m_46467_() + COOLDOWN;
        this.mutant.specialDone();
    }
}
