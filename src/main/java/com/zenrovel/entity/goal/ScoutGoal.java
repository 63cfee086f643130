/*
 * Runs a scout's behaviour each tick as a small state machine over WORK, COVER, FLEE, LIE_LOW and
 * LEAVE. m_8037_ first checks for threats (a recent hit, a player within FLEE, a nearby
 * ShepherdDog), and any of them forces FLEE. FLEE holds until fleeUntil has passed and the threat
 * is gone or SAFE away, then LIE_LOW for hideTicks(). Otherwise the scout draws an undrawn tile in
 * sight every DRAW_EVERY ticks, takes cover from a player within KEEP, and picks and walks toward
 * tiles through the shared Trek, or strolls once all 16 tiles are drawn. Every timer is an
 * absolute game time compared with now.
 */
package com.zenrovel.entity.goal;

import com.zenrovel.defence.ShepherdDog;
import com.zenrovel.entity.ScoutZombie;
import com.zenrovel.nest.NestAccess;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.ai.Trek;
import com.zenrovel.nest.hq.BaseMap;
import com.zenrovel.nest.hq.MapSketch;
import com.zenrovel.nest.raid.RaidSpots;
import com.zenrovel.nest.scout.Scouts;
import com.zenrovel.nest.secret.Chronicle;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

/**
 * Scouting trip for a {@link ScoutZombie}.
 *
 * <p>The scout picks a map tile it has not drawn yet, walks near it and draws it into its
 * sketch once in sight. When a player comes close it moves to cover, preferring spots the
 * player cannot see. A recent hit, a very close player or a shepherd dog makes it flee
 * along a path that opens distance, then lie low for a while. Once the sketch is complete
 * it wanders between tiles, and when told to leave it heads home.</p>
 */
public class ScoutGoal extends Goal {
    /**
     * Horizontal radius within which an undrawn tile centre can be drawn; tiles marked hard use
     * SEE_STUCK instead when it is larger.
     */
    public static final double SEE = 16.0;
    public static final double SEE_STUCK = 28.0;
    /**
     * A player within this horizontal distance makes the scout take cover instead of working.
     */
    public static final double KEEP = 10.0;
    /**
     * A player or dog this close (horizontally) triggers flight.
     */
    public static final double FLEE = 6.0;
    /**
     * Range of the player search each tick, and the distance the threat must reach before flight
     * can end.
     */
    public static final double SAFE = 18.0;
    public static final int DRAW_EVERY = 40;
    /**
     * Flight lasts at least this long after the last trigger, because every trigger pushes
     * fleeUntil forward again.
     */
    public static final int FLEE_TICKS = 60;
    public static final int HIDE_TICKS = 200;
    /**
     * Consecutive Trek waiting ticks tolerated before the current tile is given up.
     */
    public static final int WAIT_TICKS = 200;
    /**
     * Dog scans run only on one tick in this many, offset per scout.
     */
    public static final int DOG_EVERY = 10;
    /** Overrides for tests; negative means the default value is used. */
    public static double testSee = -1.0;
    public static int testHide = -1;
    private static final double SPEED = 1.0;
    private static final double SPEED_COVER = 1.2;
    private static final double SPEED_FLEE = 1.5;
    /**
     * Heading offsets in degrees, tried in this order: straight away first, then alternating
     * sides, wider each time.
     */
    private static final double[] TURNS = {0, 35, -35, 70, -70};

    private enum Mode { WORK, COVER, FLEE, LIE_LOW, LEAVE }

    private final ScoutZombie mob;
    private final Trek walk;
    private Mode mode = Mode.WORK;
    /**
     * Index 0..15 of the tile being approached, or -1 for none.
     */
    private int tile = -1;
    /**
     * Bit i is set once the approach to tile i stuck or waited too long; 16 tiles fit in the int.
     */
    private int hard;
    private long nextDraw, nextPick, fleeUntil, lowUntil, writeUntil, nextCover;
    private int waited;
    /**
     * The threat being fled from; it stays set after flight and is only replaced by the next
     * trigger.
     */
    private @Nullable LivingEntity from;
    /**
     * Cached dog, kept between scans until it dies or moves out of range.
     */
    private @Nullable LivingEntity dog;

    public ScoutGoal(final ScoutZombie scout) {
        this.mob = scout;
        this.walk = Trek.noLoad(scout);
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        // The goal only runs on a server level; the same check decides whether it keeps running.
        return this.mob.m_6084_() && this.mob.m_9236_() instanceof ServerLevel;
    }

    @Override
    public boolean m_8045_() {
        return this.m_8036_();
    }

    @Override
    public boolean m_183429_() {
        return true;
    }

    @Override
    public void m_8041_() {
        // Clears both the Trek route and direct navigation, and resets the act flag to 0.
        this.walk.reset();
        this.mob.m_21573_().m_26573_();
        this.mob.setAct((byte) 0);
    }

    /**
     * Tests can shrink the sight radius; any negative value falls back to SEE.
     */
    static double see() {
        return testSee >= 0 ? testSee : SEE;
    }

    static int hideTicks() {
        return testHide >= 0 ? testHide : HIDE_TICKS;
    }

    @Override
    public void m_8037_() {
        if (!(this.mob.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        final long now = level.m_46467_();
        final ServerPlayer player = this.nearest(level, SAFE);
        final double near = player == null ? Double.MAX_VALUE : this.flat(player.m_20182_());
        final LivingEntity attacker = this.mob.m_21188_();
        // A hit counts only with a known attacker, while frightened(now) holds, and with fewer
        // than 100 ticks between f_19797_ and m_21213_().
        final boolean hit = attacker != null && this.mob.frightened(now) && this.mob.f_19797_ - this.mob.m_21213_() < 100;
        final LivingEntity dog = this.dogNear(level);
        if (hit || near <= FLEE || dog != null) {
            // Only on entering flight: report it, zero nextPick so flee() plans a path at once,
            // and drop any current route.
            if (this.mode != Mode.FLEE) {
                Scouts.fled(this.mob);
                this.nextPick = 0;
                this.walk.reset();
                this.mob.m_21573_().m_26573_();
            }
            this.mode = Mode.FLEE;
            // Priority of the threat: the attacker, then the close player, then the dog.
            this.from = hit ? attacker : near <= FLEE ? player : dog;
            this.fleeUntil = now + FLEE_TICKS;
            this.mob.fright(now);
        }
        if (this.mode == Mode.FLEE) {
            // For example, a threat still 12 blocks away keeps the scout fleeing after fleeUntil;
            // it must be dead, gone or at least 18 blocks off.
            if (now >= this.fleeUntil
                    && (this.from == null || !this.from.m_6084_() || this.flat(this.from.m_20182_()) >= SAFE)) {
                this.mode = Mode.LIE_LOW;
                this.lowUntil = now + hideTicks();
                this.walk.reset();
                this.mob.m_21573_().m_26573_();
            } else {
                this.flee(level, now);
                this.mob.setAct((byte) 2);
                return;
            }
        }
        // Act 1 is shown for 20 ticks after a tile is drawn.
        this.mob.setAct(now < this.writeUntil ? (byte) 1 : (byte) 0);
        // Leaving overrides cover and work, but flight is handled before it.
        if (this.mob.leaving()) {
            this.mode = Mode.LEAVE;
            this.leave(level);
            return;
        }
        // Drawing runs before cover and lie-low, so the sketch keeps growing while the scout
        // hides.
        this.draw(level, now);
        if (player != null && near < KEEP) {
            this.cover(level, player, now);
            return;
        }
        // cover() sets the mode to COVER, so a player coming within KEEP ends lying low early.
        if (this.mode == Mode.LIE_LOW && now < this.lowUntil) {
            return;
        }
        this.mode = Mode.WORK;
        this.work(level, now);
    }

    private void draw(final ServerLevel level, final long now) {
        // The draw timer advances even when nothing is drawn, so attempts happen at most once per
        // DRAW_EVERY ticks.
        if (now < this.nextDraw) {
            return;
        }
        this.nextDraw = now + DRAW_EVERY;
        final BaseMap.Sketch sketch = this.mob.sketch();
        // The base, when set, is used as the reference point for the drawing; otherwise the
        // scout's own block position.
        final BlockPos at = this.mob.base() != null ? this.mob.base() : this.mob.m_20183_();
        final int under = this.drawable(level, sketch);
        if (under < 0 || !MapSketch.drawTile(level, sketch, at, under, Chronicle.day(level))) {
            return;
        }
        this.writeUntil = now + 20;
        // Only scouts that belong to a nest (non-zero id) touch the NestManager data.
        if (this.mob.nestId() != 0) {
            NestManager.data(level.m_7654_().m_129783_()).m_77762_();
        }
        // Look at the tile just drawn.
        final double[] c = MapSketch.centre(sketch.origin, under);
        // c holds the tile centre's x and z; the gaze is set slightly below eye height.
        this.mob.m_21563_().m_24946_(c[0], this.mob.m_20188_() - 0.5, c[1]);
    }

    private void work(final ServerLevel level, final long now) {
        BaseMap.Sketch sketch = this.mob.sketch();
        // With all 16 tiles drawn there is nothing left to approach, so the scout just wanders.
        if (sketch.tileIds.size() >= 16) {
            this.stroll(level, sketch, now);
            return;
        }
        // Reads as (tile set and already drawn) or pick timer elapsed, since && binds tighter than
        // ||.
        if (this.tile >= 0 && sketch.hasTile(this.tile) || now >= this.nextPick) {
            final int fresh = this.pick(level, sketch);
            // The route is kept when the same tile is picked again, so progress toward it is not
            // thrown away.
            if (fresh != this.tile) {
                this.walk.reset();
            }
            this.tile = fresh;
            final BlockPos point = this.tile < 0 ? null : this.viewPoint(level, sketch, this.tile);
            // With a view point, re-pick in 100 ticks; without one, retry sooner, after 40.
            this.nextPick = now + (point != null ? 100 : 40);
            if (point == null) {
                this.tile = -1;
                return;
            }
            this.walk.to(point);
        }
        if (this.tile >= 0) {
            this.walk.tick(SPEED, 2.0);
            // waited counts only consecutive waiting ticks; any tick of movement resets it.
            this.waited = this.walk.waiting() ? this.waited + 1 : 0;
            if (this.walk.stuck() || this.waited > WAIT_TICKS) {
                // Marking the tile hard makes pick() add 64 to its cost and lets drawable() see it
                // from farther away.
                this.hard |= 1 << this.tile;
                this.tile = -1;
                this.walk.reset();
                this.waited = 0;
            }
        }
    }

    /**
     * Returns the nearest undrawn, loaded tile whose centre is within sight, comparing squared
     * distances; a hard tile is drawable from 28 blocks instead of 16, or -1 if none qualifies.
     */
    private int drawable(final ServerLevel level, final BaseMap.Sketch sketch) {
        int best = -1;
        double dist = Double.MAX_VALUE;
        for (int i = 0; i < 16; i++) {
            if (sketch.hasTile(i)) {
                continue;
            }
            final double[] c = MapSketch.centre(sketch.origin, i);
            final double dx = c[0] - this.mob.m_20185_();
            final double dz = c[1] - this.mob.m_20189_();
            final double d = dx * dx + dz * dz;
            final double seen = (this.hard & 1 << i) != 0 ? Math.max(SEE_STUCK, see()) : see();
            if (d <= seen * seen && d < dist && MapSketch.loaded(level, sketch.origin, i)) {
                best = i;
                dist = d;
            }
        }
        return best;
    }

    /**
     * Cost is distance from the scout, plus 0.001 times distance from home, plus 64 if hard; for
     * example a tile 20 away and 100 from home costs 20.1, while a hard tile 10 away costs over
     * 74.
     */
    private int pick(final ServerLevel level, final BaseMap.Sketch sketch) {
        int best = -1;
        double value = Double.MAX_VALUE;
        final BlockPos home = this.mob.base() != null ? this.mob.base() : this.mob.m_20183_();
        for (int i = 0; i < 16; i++) {
            if (sketch.hasTile(i) || !MapSketch.loaded(level, sketch.origin, i)) {
                continue;
            }
            final double[] c = MapSketch.centre(sketch.origin, i);
            final double dx = c[0] - this.mob.m_20185_();
            final double dz = c[1] - this.mob.m_20189_();
            final double ux = c[0] - home.m_123341_();
            final double uz = c[1] - home.m_123343_();
            final double cost = Math.sqrt(dx * dx + dz * dz) + Math.sqrt(ux * ux + uz * uz) * 0.001
                    + ((this.hard & 1 << i) != 0 ? 64.0 : 0.0);
            if (cost < value) {
                best = i;
                value = cost;
            }
        }
        return best;
    }

    /**
     * If a player stands within 12 blocks of the tile centre, the point is moved to 12 blocks from
     * that player along the line from player through centre; player at (0,0) and centre at (3,4)
     * gives (7.2, 9.6).
     */
    private @Nullable BlockPos viewPoint(
            final ServerLevel level, final BaseMap.Sketch sketch, final int t) {
        final double[] c = MapSketch.centre(sketch.origin, t);
        double tx = c[0];
        double tz = c[1];
        final ServerPlayer nearest = this.nearestTo(level, tx, tz, 12.0);
        if (nearest != null) {
            double x = tx - nearest.m_20185_();
            double z = tz - nearest.m_20189_();
            double length = Math.sqrt(x * x + z * z);
            // A player right on the centre gives no direction, so the scout's own direction to the
            // centre is used instead.
            if (length < 0.001) {
                x = tx - this.mob.m_20185_();
                z = tz - this.mob.m_20189_();
                length = Math.max(0.001, Math.sqrt(x * x + z * z));
            }
            tx = nearest.m_20185_() + x / length * 12.0;
            tz = nearest.m_20189_() + z / length * 12.0;
        }
        return ground(level, tx, tz);
    }

    /**
     * Returns the block just above the top of the MOTION_BLOCKING_NO_LEAVES heightmap, or null
     * when NestAccess gives no chunk; the & 15 turns world x and z into in-chunk coordinates.
     */
    static @Nullable BlockPos ground(final ServerLevel level, final double x, final double z) {
        BlockPos probe = BlockPos.m_274561_(x, 0, z);
        final LevelChunk chunk = NestAccess.chunk(level, probe);
        if (chunk == null) {
            return null;
        }
        final int y = chunk.m_5885_(
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, probe.m_123341_() & 15, probe.m_123343_() & 15) + 1;
        return new BlockPos(probe.m_123341_(), y, probe.m_123343_());
    }

    private void stroll(final ServerLevel level, final BaseMap.Sketch sketch, final long now) {
        // A new random tile is chosen every 200 to 399 ticks, or at once when there is no walk
        // target.
        if (now >= this.nextPick || this.walk.target() == null) {
            this.nextPick = now + 200 + this.mob.m_217043_().m_188503_(200);
            // The map is complete: wander toward the view point of a random tile.
            final int anchor = this.mob.m_217043_().m_188503_(16);
            final BlockPos point = this.viewPoint(level, sketch, anchor);
            if (point != null) {
                this.walk.to(point);
            }
        }
        // Walks at 0.8 speed; the route is dropped only when tick returns false and the Trek
        // reports stuck.
        if (this.walk.target() != null && !this.walk.tick(0.8, 2.0) && this.walk.stuck()) {
            this.walk.reset();
        }
    }

    /**
     * Faces the player every tick, but chooses a new spot only after 20 ticks or once m_26571_()
     * reports true.
     */
    private void cover(final ServerLevel level, final ServerPlayer person, final long now) {
        this.mode = Mode.COVER;
        this.mob.m_21563_().m_24960_(person, 30.0F, 30.0F);
        if (now < this.nextCover && !this.mob.m_21573_().m_26571_()) {
            return;
        }
        this.nextCover = now + 20;
        this.walk.reset();
        Vec3 side = this.mob.m_20182_().m_82546_(person.m_20182_()).m_82542_(1.0, 0.0, 1.0);
        // When standing exactly on the player, a random horizontal direction replaces the zero
        // vector.
        if (side.m_82556_() < 0.0001) {
            side = new Vec3(this.mob.m_217043_().m_188500_() - 0.5, 0.0, this.mob.m_217043_().m_188500_() - 0.5);
        }
        side = side.m_82541_();
        BlockPos bestPos = null;
        double bestScore = -1.0;
        for (final double turn : TURNS) {
            for (final double r : new double[] {8.0, 6.0, 10.0}) {
                final Vec3 spot = this.mob.m_20182_()
                        .m_82549_(side.m_82524_((float) Math.toRadians(turn)).m_82490_(r));
                // Skips spots within 13 blocks (169 is 13 squared) of the player, measured at the
                // player's height so only horizontal distance counts.
                if (person.m_20182_().m_82531_(spot.f_82479_, person.m_20186_(), spot.f_82481_) < 169.0) {
                    continue;
                }
                final BlockPos pos = ground(level, spot.f_82479_, spot.f_82481_);
                if (pos == null || !NestAccess.entityTicking(level, pos)) {
                    continue;
                }
                final boolean seen = RaidSpots.sees(level, person.m_146892_(),
                        new Vec3(pos.m_123341_() + 0.5, pos.m_123342_() + 1.3, pos.m_123343_() + 0.5));
                // An unseen spot gets 1000 added, so any hidden spot beats every visible one;
                // among equals, farther from the player wins.
                final double score = (seen ? 0.0 : 1000.0)
                        + person.m_20182_().m_82531_(pos.m_123341_() + 0.5, person.m_20186_(), pos.m_123343_() + 0.5);
                if (score > bestScore) {
                    bestScore = score;
                    bestPos = pos;
                }
            }
            // Once a hidden spot is found, wider turns are not tried; later radii of the same turn
            // still are.
            if (bestScore >= 1000.0) {
                break;
            }
        }
        if (bestPos != null) {
            this.mob.m_21573_()
                    .m_26519_(bestPos.m_123341_() + 0.5, bestPos.m_123342_(), bestPos.m_123343_() + 0.5, SPEED_COVER);
        }
    }

    private void flee(final ServerLevel level, final long now) {
        // Re-plans at most every 10 ticks, and only when navigation reports done or the threat is
        // within 3 blocks (9 is 3 squared).
        if (this.from == null || now < this.nextPick) {
            return;
        }
        if (!this.mob.m_21573_().m_26571_() && this.from.m_20280_(this.mob) > 9.0) {
            return;
        }
        this.nextPick = now + 10;
        this.walk.reset();
        Vec3 away = this.mob.m_20182_().m_82546_(this.from.m_20182_()).m_82542_(1.0, 0.0, 1.0);
        if (away.m_82556_() < 0.0001) {
            away = new Vec3(this.mob.m_217043_().m_188500_() - 0.5, 0.0, this.mob.m_217043_().m_188500_() - 0.5);
        }
        away = away.m_82541_();
        Path bestPath = null;
        // Only choose a path that ends farther from the threat than the scout is now.
        double bestScore = this.from.m_20280_(this.mob);
        for (final double turn : TURNS) {
            final Vec3 spot = this.mob.m_20182_()
                    .m_82549_(away.m_82524_((float) Math.toRadians(turn)).m_82490_(12.0));
            final BlockPos pos = ground(level, spot.f_82479_, spot.f_82481_);
            if (pos == null || !NestAccess.entityTicking(level, pos)) {
                continue;
            }
            // Each candidate is 12 blocks out along a turned heading; the end node of the computed
            // path is scored, since the path may stop short of pos.
            final Path path = this.mob.m_21573_().m_7864_(pos, 1);
            final Node end = path == null ? null : path.m_77395_();
            if (end == null) {
                continue;
            }
            final double score = this.from
                    .m_20275_(end.f_77271_ + 0.5, end.f_77272_, end.f_77273_ + 0.5);
            if (score > bestScore) {
                bestScore = score;
                bestPath = path;
            }
        }
        if (bestPath != null) {
            this.mob.m_21573_().m_26536_(bestPath, SPEED_FLEE);
        }
    }

    private void leave(final ServerLevel level) {
        // A new heading is set when there is no target, the Trek is stuck, or the scout is within
        // 3 blocks of the target.
        if (this.walk.target() == null || this.walk.stuck() || this.walk.arrived(3.0)) {
            Vec3 heading = this.mob.homeWay();
            if (this.walk.stuck() || this.walk.arrived(3.0)) {
                // After being stuck or arriving, the home heading is turned 60 degrees to a random
                // side so the next 48-block leg tries another way.
                heading = heading.m_82524_((float) Math.toRadians(this.mob.m_217043_().m_188499_() ? 60 : -60));
            }
            this.walk.reset();
            final Vec3 target = this.mob.m_20182_().m_82549_(heading.m_82490_(48.0));
            this.walk.to(BlockPos.m_274561_(target.f_82479_, this.mob.m_20186_(), target.f_82481_));
        }
        this.walk.tick(SPEED, 2.0);
    }

    private @Nullable LivingEntity dogNear(final ServerLevel level) {
        // The cached dog is dropped when dead, more than FLEE away horizontally, or more than 4
        // blocks apart vertically.
        if (this.dog != null
                && (!this.dog.m_6084_() || this.flat(this.dog.m_20182_()) > FLEE
                        || Math.abs(this.dog.m_20186_() - this.mob.m_20186_()) > 4.0)) {
            this.dog = null;
        }
        // Adding the entity id spreads the scans of different scouts over the DOG_EVERY ticks.
        if (this.dog != null || (this.mob.f_19797_ + this.mob.m_19879_()) % DOG_EVERY != 0) {
            return this.dog;
        }
        double best = FLEE;
        for (final ShepherdDog candidate : level.m_6443_(
                ShepherdDog.class, this.mob.m_20191_().m_82377_(FLEE, 4.0, FLEE), LivingEntity::m_6084_)) {
            final double d = this.flat(candidate.m_20182_());
            // Takes the closest living dog within FLEE; with <=, a later dog at equal distance
            // wins.
            if (d <= best) {
                best = d;
                this.dog = candidate;
            }
        }
        return this.dog;
    }

    private @Nullable ServerPlayer nearest(final ServerLevel level, final double range) {
        return this.nearestTo(level, this.mob.m_20185_(), this.mob.m_20189_(), range);
    }

    /**
     * Returns the real player horizontally closest to (x, z) within range; the vertical limit of
     * 16 is measured from the scout, not from the point.
     */
    private @Nullable ServerPlayer nearestTo(
            final ServerLevel level, final double x, final double z, final double range) {
        ServerPlayer best = null;
        double value = range * range;
        for (final ServerPlayer player : level.m_6907_()) {
            if (!NestManager.isRealPlayer(player)
                    || Math.abs(player.m_20186_() - this.mob.m_20186_()) > 16) {
                continue;
            }
            final double dx = player.m_20185_() - x;
            final double dz = player.m_20189_() - z;
            final double d = dx * dx + dz * dz;
            if (d <= value) {
                value = d;
                best = player;
            }
        }
        return best;
    }

    /**
     * Horizontal distance from the scout, ignoring height.
     */
    private double flat(final Vec3 point) {
        final double dx = point.f_82479_ - this.mob.m_20185_();
        final double dz = point.f_82481_ - this.mob.m_20189_();
        return Math.sqrt(dx * dx + dz * dz);
    }
}
