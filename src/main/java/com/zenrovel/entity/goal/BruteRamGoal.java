package com.zenrovel.entity.goal;

import com.zenrovel.SZConfig;
import com.zenrovel.ai.SiegeRules;
import com.zenrovel.ai.ZombieMind;
import com.zenrovel.defence.WallHoles;
import com.zenrovel.entity.BruteZombie;
import com.zenrovel.fort.DoorBars;
import com.zenrovel.fort.PitchPools;
import com.zenrovel.fort.block.FortBlock;
import com.zenrovel.hunter.KeptBarrels;
import com.zenrovel.registry.ModSounds;
import com.zenrovel.registry.ModTags;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.event.ForgeEventFactory;

/**
 * The zombie brute's ram attack. The phases:
 * <ol>
 *   <li><b>Scout</b> (every 10 ticks): a visible target inside the charge window
 *       down a clear corridor, or, after the brute has made no progress for a
 *       while and may break blocks, a wall between it and its pursuit point (it
 *       then first backs up for a run-up);</li>
 *   <li><b>Wind-up</b> ({@value #WIND_UP_TICKS} ticks): stands planted, holds
 *       {@link BruteZombie.State#WINDUP}, ground particles + roar;</li>
 *   <li><b>Charge</b>: runs forward, hitting each creature without a
 *       {@link ZombieMind} once, and breaks the blocks of the wall it runs into;
 *       a block too hard to break stuns it;</li>
 *   <li><b>Recover</b> ({@value #RECOVER_TICKS} ticks), then the cooldown.</li>
 * </ol>
 */
public class BruteRamGoal extends Goal {

    private enum Phase { BACK_UP, WIND_UP, CHARGE, RECOVER }

    private static final int WIND_UP_TICKS = 25;
    private static final int MAX_CHARGE_TICKS = 34;
    private static final int RECOVER_TICKS = 15;
    private static final int STUCK_TICKS = 30;       // 1.5 s of no progress before breaking through
    private static final int MAX_BACK_UP_TICKS = 50; // longest back-up
    private static final double CHARGE_SPEED = 0.5;
    private static final double BACK_UP_SPEED = 0.18;
    private static final double RUN_UP = 5.0;        // back-up distance before the charge
    private static final double STEP = 1.0;
    private static final double SOLES = 0.01;

    private final BruteZombie brute;
    @Nullable private Phase phase;
    private Vec3 dir = Vec3.f_82478_; // flat unit vector, fixed at scout time
    /** Breaking through a wall: the impact reaches two layers deep. */
    private boolean breach;
    /** The hole's cross-wall coordinate, fixed at scout time (NaN = no strafe). */
    private double holeLine = Double.NaN;
    private int timer;
    private long nextCheck;      // game time of the next scout
    private long readyAt;        // game time the attack may begin again
    private Vec3 stuckPos = Vec3.f_82478_; // where the back-up started
    /** Entities already hit in this charge; each is hit once. */
    private final Set<Integer> trampled = new HashSet<>();
    @Nullable private Vec3 anchor;
    private long anchorTime;

    public BruteRamGoal(BruteZombie brute) {
        this.brute = brute;
        // Takes over movement, looking and jumping, so other goals can't steer the brute during
        // the ram.
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK, Goal.Flag.JUMP));
    }

    @Override
    public boolean m_183429_() { return true; }

    @Override
    public boolean m_8036_() {
        long now = this.brute.m_9236_().m_46467_();
        ZombieMind mind = ZombieMind.get(this.brute);
        this.trackStuck(now, mind);
        if (now < this.nextCheck || now < this.readyAt || this.brute.isStunned() || this.brute.m_20159_()
                || !this.brute.m_20096_() || this.brute.m_20069_() || this.brute.m_20077_()) return false;
        // Scouting runs at most once every 10 ticks, whether or not this check ends up starting a
        // ram.
        this.nextCheck = now + 10L;
        LivingEntity target = this.brute.m_5448_();
        if (target != null && target.m_6084_()
                && !(target instanceof Player player && (player.m_7500_() || player.m_5833_()))) {
            Vec3 flat = new Vec3(target.m_20185_() - this.brute.m_20185_(), 0,
                    target.m_20189_() - this.brute.m_20189_());
            double dist = flat.m_82553_();
            if (dist >= 6.0 && dist <= 16.0
                    && Math.abs(target.m_20186_() - this.brute.m_20186_()) < 2.0
                    && this.brute.m_21574_().m_148306_(target)
                    && corridorClear(flat.m_82541_(), dist)) {
                return begin(flat.m_82541_(), false);
            }
        }
        // stuck long enough: break through the wall toward the pursuit point
        if (now - this.anchorTime < STUCK_TICKS || !mayBreak(mind, now)) return false;
        Vec3 goal = SiegeRules.pursuitPoint(this.brute, mind, now);
        if (goal == null) return false;
        Vec3 flat = new Vec3(goal.f_82479_ - this.brute.m_20185_(), 0,
                goal.f_82481_ - this.brute.m_20189_());
        if (flat.m_82556_() < 1.0) return false; // already at the goal
        // a brute carrying an imp doesn't ram toward a raised goal close by
        if (this.brute.hasImp() && target != null && goal.f_82480_ - this.brute.m_20186_() >= 2.0
                && flat.m_82553_() <= 18.0 && now >= this.brute.noArcUntil) return false;
        // Breach rams always run along a cardinal axis, so frontCells, across and alongside can
        // treat the wall as axis-aligned.
        Direction d = Direction.m_122366_(flat.f_82479_, 0, flat.f_82481_); // snap to a cardinal direction
        Vec3 cardinal = new Vec3(d.m_122429_(), 0, d.m_122431_());
        if (!wallWithin(cardinal, 1.4)) return false;
        // Rounds the brute's cross-wall coordinate to a whole block. The charge then slides toward
        // this line, and the two rammed columns sit either side of it.
        this.holeLine = Math.round(across(this.brute.m_20182_(), cardinal));
        return begin(cardinal, true);
    }

    private boolean begin(Vec3 direction, boolean breakThrough) {
        this.dir = direction;
        this.breach = breakThrough;
        if (!breakThrough) this.holeLine = Double.NaN;
        this.phase = breakThrough ? Phase.BACK_UP : Phase.WIND_UP;
        return true;
    }

    private boolean mayBreak(@Nullable ZombieMind mind, long now) {
        return SZConfig.breaking() && SiegeRules.griefAllowed(this.brute, mind)
                && SiegeRules.pursuitPoint(this.brute, mind, now) != null;
    }

    @Override
    public void m_8056_() {
        this.timer = 0;
        this.trampled.clear();
        this.brute.m_21573_().m_26573_();
        // stuckPos records where the back-up starts, so its distance can be checked against
        // RUN_UP.
        if (this.phase == Phase.BACK_UP) this.stuckPos = this.brute.m_20182_();
        else startWindUp();
    }

    @Override
    public boolean m_8045_() {
        return this.phase != null && this.brute.m_6084_() && !this.brute.isStunned();
    }

    @Override
    public void m_8041_() {
        this.phase = null;
        this.holeLine = Double.NaN;
        this.brute.m_21573_().m_26573_();
        if (this.brute.getState() == BruteZombie.State.WINDUP
                || this.brute.getState() == BruteZombie.State.CHARGING) {
            this.brute.setState(BruteZombie.State.IDLE);
        }
        // The cooldown is set in seconds and converted to ticks. It starts every time the goal
        // stops, whether it stopped by stun, death or finishing.
        this.readyAt = this.brute.m_9236_().m_46467_() + SZConfig.BRUTE_RAM_COOLDOWN.get() * 20L;
        this.anchor = null;
    }

    @Override
    public void m_8037_() {
        if (this.phase == null) return;
        this.timer++;
        switch (this.phase) {
            case BACK_UP -> tickBackUp();
            case WIND_UP -> {
                // stands planted, only nudged toward the hole line
                this.brute.m_21573_().m_26573_();
                face();
                Vec3 nudge = alongside(0.08);
                this.brute.m_20334_(nudge.f_82479_, this.brute.m_20184_().f_82480_, nudge.f_82481_);
                if (this.brute.m_9236_() instanceof ServerLevel level && this.timer % 5 == 0) {
                    level.m_8767_(ParticleTypes.f_123796_, this.brute.m_20185_(), this.brute.m_20186_() + 0.1,
                            this.brute.m_20189_(), 4, 0.6, 0.0, 0.6, 0.02);
                }
                if (this.timer >= WIND_UP_TICKS) {
                    this.phase = Phase.CHARGE;
                    this.timer = 0;
                    this.brute.setState(BruteZombie.State.CHARGING);
                }
            }
            case CHARGE -> tickCharge();
            case RECOVER -> {
                this.brute.m_21573_().m_26573_();
                if (this.timer >= RECOVER_TICKS) this.phase = null;
            }
        }
    }

    /** Backs away from the wall for a run-up, then winds up if the wall is still in reach. */
    private void tickBackUp() {
        this.brute.m_21573_().m_26573_(); // no navigator fighting the back-up walk
        face();
        double backed = this.brute.m_20182_().m_82546_(this.stuckPos).m_165924_();
        Vec3 step = dir.m_82490_(-BACK_UP_SPEED).m_82549_(alongside(0.08));
        // Looks four steps ahead: if the ground there can't be settled on, the back-up stops now
        // instead of walking off an edge or into a hazard.
        boolean room = settle(this.brute.m_20191_().m_82386_(step.f_82479_ * 4, 0,
                step.f_82481_ * 4)) != null;
        if (backed >= RUN_UP || this.timer > MAX_BACK_UP_TICKS || !room) {
            this.brute.m_20334_(0, this.brute.m_20184_().f_82480_, 0);
            // a wall in reach starts the wind-up from here; otherwise the ram ends
            if (wallWithin(this.dir, backed + 1.6)) startWindUp();
            else this.phase = null;
            return;
        }
        this.brute.m_20334_(step.f_82479_, this.brute.m_20184_().f_82480_, step.f_82481_);
    }

    /** Stops, sets the wind-up state and roars. */
    private void startWindUp() {
        this.phase = Phase.WIND_UP;
        this.timer = 0;
        this.brute.m_21573_().m_26573_();
        this.brute.setState(BruteZombie.State.WINDUP);
        this.brute.m_9236_().m_6263_(null, this.brute.m_20185_(), this.brute.m_20186_(),
                this.brute.m_20189_(), ModSounds.BRUTE_ROAR.get(), SoundSource.HOSTILE, 1.6F, 0.7F);
    }

    private void tickCharge() {
        face();
        this.brute.m_21573_().m_26573_();

        boolean wallNear = wallAhead(this.dir, 0.9);
        // If neither a wall nor standable ground lies 0.9 ahead, the charge ends rather than
        // running off a drop.
        if (this.brute.m_20069_() || this.brute.m_20077_()
                || !(wallNear || settle(this.brute.m_20191_().m_82383_(this.dir.m_82490_(0.9))) != null)) {
            // in water or lava, or nowhere to stand ahead: stop
            this.brute.m_20334_(0, this.brute.m_20184_().f_82480_, 0);
            endCharge();
            return;
        }

        // full speed ahead, sliding toward the hole line
        Vec3 move = this.dir.m_82490_(CHARGE_SPEED).m_82549_(alongside(0.12));
        this.brute.m_20334_(move.f_82479_, this.brute.m_20184_().f_82480_, move.f_82481_);

        if (!(this.brute.m_9236_() instanceof ServerLevel level)) return;

        // hit every living creature in reach that has no ZombieMind, once per charge
        for (LivingEntity victim : level.m_6443_(LivingEntity.class,
                this.brute.m_20191_().m_82400_(0.4),
                e -> e != this.brute && e.m_6084_() && ZombieMind.get(e) == null
                        && !this.trampled.contains(e.m_19879_()))) {
            this.trampled.add(victim.m_19879_());
            if (victim.m_6469_(this.brute.m_269291_().m_269333_(this.brute),
                    SZConfig.BRUTE_RAM_DAMAGE.get().floatValue())) {
                victim.m_147240_(2.5, -this.dir.f_82479_, -this.dir.f_82481_);
                victim.m_20256_(victim.m_20184_().m_82520_(0, 0.4, 0));
            }
            // hitting the target ends a charge that isn't breaking through a wall
            if (victim == this.brute.m_5448_() && !this.breach) {
                endCharge();
                return;
            }
        }

        // Either a real horizontal collision or a wall probe 0.2 ahead counts as impact. The probe
        // catches walls the brute stops just short of.
        if (this.brute.f_19862_ || wallAhead(this.dir, 0.2)) {
            impact(level);
            return;
        }
        // no wall hit: give up after the longest charge
        if (this.timer >= MAX_CHARGE_TICKS) endCharge();
    }

    /** Breaks the blocks in front; a block too hard to break stuns the brute. */
    private void impact(ServerLevel level) {
        Direction facing = Direction.m_122366_(this.dir.f_82479_, 0, this.dir.f_82481_);
        Vec3 cardinal = new Vec3(facing.m_122429_(), 0, facing.m_122431_());
        // When no hole line was fixed at scout time, the brute's rounded current position is used,
        // so the two-column hole centres on it.
        double line = Double.isNaN(this.holeLine) ? Math.round(across(this.brute.m_20182_(), cardinal)) : this.holeLine;
        boolean griefing = mayBreak(ZombieMind.get(this.brute), level.m_46467_());
        boolean hitUnbreakable = false;
        int broken = 0;
        // the wall cells in front; breaking through reaches one layer deeper
        List<BlockPos> cells = rammed(this.brute, frontCells(cardinal, (int) line, this.breach ? 2 : 1),
                (int) line, cardinal.f_82479_ != 0);
        // door bars take the hit for the cells they hold
        Set<BlockPos> held = griefing ? DoorBars.ram(level, cells, this.brute) : Set.of();
        for (BlockPos pos : cells) {
            // Cells the door bars absorbed are skipped, so the bars take the hit in their place.
            if (held.contains(pos)) continue;
            BlockState state = level.m_8055_(pos);
            // fort blocks handle the ram themselves
            if (state.m_60734_() instanceof FortBlock fort) {
                if (fort.stopsRam()) { hitUnbreakable = true; continue; }
                if (griefing && FortBlock.mayRam(level, pos, state, this.brute)) {
                    fort.rammed(level, pos, state, this.brute);
                    broken++;
                }
                // Fort blocks never fall through to the hardness path, even when griefing is off.
                continue; // never through the generic path
            }
            float hardness = state.m_60800_(level, pos);
            // A negative hardness marks an unbreakable block, such as bedrock. These and blocks
            // over the configured maximum stun the brute instead of breaking.
            if (hardness < 0 || hardness > SZConfig.BRUTE_RAM_MAX_HARDNESS.get()) {
                hitUnbreakable = true;
                continue;
            }
            // only when griefing, not zombie-proof, block entities allowed, and Forge agrees
            if (!griefing || state.m_204336_(ModTags.ZOMBIE_PROOF)
                    || (state.m_155947_() && !SZConfig.breakBlockEntities())
                    || !state.canEntityDestroy(level, pos, this.brute)
                    || !ForgeEventFactory.onEntityDestroyBlock(this.brute, pos, state)) continue;
            KeptBarrels.spill(level, pos);
            WallHoles.broken(level, pos, state, this.brute);
            level.m_46953_(pos, SZConfig.DROP_BLOCKS.get(), this.brute);
            broken++;
        }
        this.brute.m_20334_(0, this.brute.m_20184_().f_82480_, 0);
        if (broken > 0) {
            BlockPos front = BlockPos.m_274446_(this.brute.m_20182_().m_82549_(
                    cardinal.m_82490_(this.brute.m_20205_() / 2 + 0.6)));
            level.m_46796_(1021, front, 0);
            level.m_6263_(null, this.brute.m_20185_(), this.brute.m_20186_(), this.brute.m_20189_(),
                    SoundEvents.f_11913_, SoundSource.HOSTILE, 0.8F, 0.6F);
        }
        if (hitUnbreakable) {
            level.m_6263_(null, this.brute.m_20185_(), this.brute.m_20186_(), this.brute.m_20189_(),
                    SoundEvents.f_11668_, SoundSource.HOSTILE, 1, 0.5F);
            int stun = SZConfig.BRUTE_STUN_SECONDS.get() * 20;
            // With a stun of zero seconds the brute goes into normal recovery. Otherwise the stun
            // replaces recovery, and ending the phase lets canContinueToUse end the goal.
            if (stun > 0) { this.brute.stun(stun); this.phase = null; return; }
        }
        endCharge();
    }

    /**
     * While the brute stands in burning pitch, only the cells on the hole line
     * itself are rammed.
     */
    public static List<BlockPos> rammed(Mob brute, List<BlockPos> cells, int line, boolean alongX) {
        // Returns the same list unless the brute stands in burning pitch. Then only the column on
        // the hole line is kept, which halves the two-column hole.
        if (cells.isEmpty() || !PitchPools.inBurningPitch(brute)) return cells;
        List<BlockPos> half = new java.util.ArrayList<>();
        for (BlockPos pos : cells) if ((alongX ? pos.m_123343_() : pos.m_123341_()) == line) half.add(pos);
        return half;
    }

    private void endCharge() {
        this.brute.setState(BruteZombie.State.IDLE);
        this.phase = Phase.RECOVER;
        this.timer = 0;
    }

    /**
     * Restarts the stuck timer whenever the brute moves more than a block away
     * from its anchor, or has neither a target nor a pursuit point.
     */
    private void trackStuck(long now, @Nullable ZombieMind mind) {
        Vec3 pos = this.brute.m_20182_();
        // Compares squared distance, so 1.0 means one block. A brute with no target and no pursuit
        // point keeps resetting the anchor, so it never counts as stuck.
        if (this.anchor == null || pos.m_82557_(this.anchor) > 1.0
                || this.brute.m_5448_() == null && SiegeRules.pursuitPoint(this.brute, mind, now) == null) {
            this.anchor = pos;
            this.anchorTime = now;
        }
    }

    /** Turns body, head and gaze along the ram direction. */
    private void face() {
        // atan2 gives the angle from +X. Subtracting 90 turns it into Minecraft yaw, where 0 faces
        // +Z. Example: dir (0,0,1) gives 90 − 90 = 0.
        float yaw = (float) (Mth.m_14136_(this.dir.f_82481_, this.dir.f_82479_) * (180.0 / Math.PI)) - 90.0F;
        this.brute.m_146922_(yaw);
        this.brute.m_5618_(yaw);
        this.brute.m_5616_(yaw);
        this.brute.m_21563_().m_24946_(this.brute.m_20185_() + this.dir.f_82479_ * 4,
                this.brute.m_20188_(), this.brute.m_20189_() + this.dir.f_82481_ * 4);
    }

    /** The lateral slide toward the hole line, at most {@code max} per tick (no hole → no slide). */
    private Vec3 alongside(double max) {
        if (Double.isNaN(this.holeLine)) return Vec3.f_82478_;
        // Slides half the remaining offset per tick, capped at max. Example: offset 0.1 with max
        // 0.08 gives a push of 0.05.
        double push = Mth.m_14008_((this.holeLine - across(this.brute.m_20182_(), this.dir)) * 0.5, -max, max);
        return this.dir.f_82479_ != 0 ? new Vec3(0, 0, push) : new Vec3(push, 0, 0);
    }

    private static double across(Vec3 pos, Vec3 cardinal) {
        return cardinal.f_82479_ != 0 ? pos.f_82481_ : pos.f_82479_;
    }

    private boolean wallAhead(Vec3 direction, double reach) {
        AABB probe = this.brute.m_20191_().m_82383_(direction.m_82490_(reach));
        double top = highestTop(probe);
        if (top <= probe.f_82289_) return false; // open ground — not a wall
        // A rise over one block (1.001 allows for rounding) can't be stepped onto, so it counts as
        // a wall right away.
        if (top - probe.f_82289_ > 1.001) return true; // more than a block high
        // re-probe at top height: a step the brute could stand on isn't a wall
        return highestTop(probe.m_82386_(0, top - probe.f_82289_, 0)) > top;
    }

    private boolean wallWithin(Vec3 direction, double reach) {
        // Probes from 0.2 out in 0.3 steps so thin walls between probe points are not skipped. The
        // 0.001 keeps the last step when reach lands on a step boundary.
        for (double r = 0.2; r <= reach + 0.001; r += 0.3) if (wallAhead(direction, r)) return true;
        return false;
    }

    /**
     * The cells to ram: the nearest layer in front of the brute's front face (up
     * to {@code layers} layers, none further than 1.2 blocks out) that holds
     * collision shapes between foot height and the top of the brute, in the two
     * columns at {@code line - 1} and {@code line}.
     */
    private List<BlockPos> frontCells(Vec3 cardinal, int line, int layers) {
        Level level = this.brute.m_9236_();
        AABB box = this.brute.m_20191_();
        boolean alongX = cardinal.f_82479_ != 0;
        int sign = (alongX ? cardinal.f_82479_ : cardinal.f_82481_) > 0 ? 1 : -1;
        double front = alongX ? (sign > 0 ? box.f_82291_ : box.f_82288_)
                : (sign > 0 ? box.f_82293_ : box.f_82290_);
        // Slabs, carpets and other shapes whose top stays below foot height + 0.25 count as floor
        // and are skipped below.
        double floorTop = this.brute.m_20186_() + 0.25; // shapes not reaching above this are floor
        int bottom = Mth.m_14107_(floorTop), top = Mth.m_14107_(box.f_82292_ - 1e-4);
        // The 1e-3 nudge past the front face picks the first cell ahead when the face lies exactly
        // on a block boundary. Example: front = 7.0 with sign +1 gives layer 7, not 6.
        int layer = Mth.m_14107_(front + sign * 1e-3);
        for (int k = 0; k < layers; k++, layer += sign) {
            // The gap is measured from the front face to the layer's near side, so a second layer
            // more than 1.2 blocks out is never rammed even when breaching.
            if ((sign > 0 ? layer - front : front - (layer + 1)) > 1.2) break; // layer too far ahead
            List<BlockPos> cells = new ArrayList<>();
            // Checks columns line - 1 and line, so the hole is two cells wide and straddles the
            // hole line. Example: line = 12 rams columns 11 and 12 across the wall.
            for (int column = line - 1; column <= line; column++) {
                for (int y = bottom; y <= top; y++) {
                    BlockPos pos = alongX ? new BlockPos(layer, y, column) : new BlockPos(column, y, layer);
                    VoxelShape shape = level.m_8055_(pos).m_60812_(level, pos);
                    if (shape.m_83281_()) continue;
                    // floor-level shapes are walked over, not rammed
                    if (pos.m_123342_() + shape.m_83297_(Direction.Axis.Y) <= floorTop) continue;
                    // shapes starting above the brute's head pass over it
                    if (pos.m_123342_() + shape.m_83288_(Direction.Axis.Y) < box.f_82292_) cells.add(pos);
                }
            }
            if (!cells.isEmpty()) return cells;
        }
        return List.of();
    }

    /**
     * Before launching: walks the body toward the target in half-block steps and
     * rejects the charge if any step is blocked, hazardous, over the void, or
     * leaves a two-block height band around the brute's feet.
     */
    private boolean corridorClear(Vec3 direction, double dist) {
        AABB body = this.brute.m_20191_();
        // Stops 0.8 short of the target so the target's own cell is not tested. Each half-block
        // step feeds the settled box into the next, so the path follows the terrain.
        for (double s = 0.5; s < dist - 0.8; s += 0.5) {
            body = settle(body.m_82386_(direction.f_82479_ * 0.5, 0, direction.f_82481_ * 0.5));
            // Height is compared with the brute's starting Y rather than the previous step. The
            // whole path must stay within 2 blocks of the start.
            if (body == null || Math.abs(body.f_82289_ - this.brute.m_20186_()) > 2.0) return false;
        }
        return true;
    }

    /**
     * Snap the probe to ground contact — step up onto a solid it entered, or drop
     * down to the floor below — and veto a step higher than a block, a body still
     * inside a solid, the void, or a hazardous floor. {@code null} = blocked.
     */
    @Nullable
    private AABB settle(AABB body) {
        double top = highestTop(body);
        if (top > body.f_82289_) {
            // A solid whose top is over one block above the feet can't be stepped onto.
            if (top - body.f_82289_ > 1.001) return null; // more than a step up
            body = body.m_82386_(0, top - body.f_82289_, 0); // step up onto it
            // After stepping up, anything still overlapping means a low ceiling or a taller block,
            // so the step is rejected.
            if (highestTop(body) > body.f_82289_) return null; // still inside a solid
        } else {
            double ground = groundTop(body);
            if (Double.isNaN(ground)) return null;   // void
            body = body.m_82386_(0, ground - body.f_82289_, 0); // drop to the floor
        }
        return hazardous(body) ? null : body;
    }

    /** The highest solid top edge among colliding cells — NEGATIVE_INFINITY reads as clear. */
    private double highestTop(AABB body) {
        double top = Double.NEGATIVE_INFINITY;
        Level level = this.brute.m_9236_();
        for (BlockPos pos : blockingCells(soles(body))) {
            top = Math.max(top, pos.m_123342_() + level.m_8055_(pos).m_60812_(level, pos).m_83297_(Direction.Axis.Y));
        }
        return top;
    }

    /**
     * The highest solid top in the block below the body's centre, or NaN (void)
     * if there is none.
     */
    private double groundTop(AABB body) {
        Vec3 c = body.m_82399_();
        // Looks one block plus 0.05 below the feet under a 0.6-wide centre patch. No collision
        // there reads as void.
        AABB below = new AABB(c.f_82479_ - 0.3, body.f_82289_ - 1 - 0.05, c.f_82481_ - 0.3,
                c.f_82479_ + 0.3, body.f_82289_, c.f_82481_ + 0.3);
        double top = Double.NaN;
        Level level = this.brute.m_9236_();
        for (BlockPos pos : blockingCells(below)) {
            double t = pos.m_123342_() + level.m_8055_(pos).m_60812_(level, pos).m_83297_(Direction.Axis.Y);
            top = Double.isNaN(top) ? t : Math.max(top, t);
        }
        return top;
    }

    /** Whether the body, or the block layer under it, touches a hazard. */
    private boolean hazardous(AABB body) {
        // Stretches the box one block down so a hazardous floor block counts, not only blocks the
        // body stands in.
        return this.brute.m_9236_().m_45556_(body.m_82363_(0, -1, 0))
                .anyMatch(BruteRamGoal::isHazard);
    }

    /** Any fluid, or a block that hurts to stand in or on. */
    private static boolean isHazard(BlockState state) {
        return !state.m_60819_().m_76178_()
                || state.m_204336_(BlockTags.f_13076_) || state.m_204336_(BlockTags.f_13087_)
                || state.m_60713_(Blocks.f_50450_) || state.m_60713_(Blocks.f_50128_)
                || state.m_60713_(Blocks.f_50685_) || state.m_60713_(Blocks.f_152499_)
                || state.m_60713_(Blocks.f_50033_) || state.m_60713_(Blocks.f_50070_);
    }

    /**
     * The body without its bottom 0.01 of a block, so the floor it stands on
     * doesn't count as colliding.
     */
    private static AABB soles(AABB body) {
        // Raises the bottom by SOLES so the floor under the feet isn't seen as an obstacle.
        return new AABB(body.f_82288_, body.f_82289_ + SOLES, body.f_82290_,
                body.f_82291_, body.f_82292_, body.f_82293_);
    }

    /** The cells whose collision shapes intersect the box. */
    private List<BlockPos> blockingCells(AABB box) {
        Level level = this.brute.m_9236_();
        VoxelShape area = Shapes.m_83064_(box);
        List<BlockPos> cells = new ArrayList<>();
        // Subtracting 1e-7 from the max corner keeps a box that ends exactly on a block edge from
        // pulling in the next cell.
        for (BlockPos pos : BlockPos.m_121976_(Mth.m_14107_(box.f_82288_), Mth.m_14107_(box.f_82289_),
                Mth.m_14107_(box.f_82290_), Mth.m_14107_(box.f_82291_ - 1e-7),
                Mth.m_14107_(box.f_82292_ - 1e-7), Mth.m_14107_(box.f_82293_ - 1e-7))) {
            VoxelShape shape = level.m_8055_(pos).m_60812_(level, pos);
            if (!shape.m_83281_() && Shapes.m_83157_(
                    shape.m_83216_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_()), area, BooleanOp.f_82689_)) {
                // Stores an immutable copy, because the positions from BlockPos.betweenClosed are
                // reused as the loop runs.
                cells.add(pos.m_7949_());
            }
        }
        return cells;
    }
}
