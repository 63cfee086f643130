package com.zenrovel.merc;

import com.zenrovel.entity.MutantZombie;
import com.zenrovel.entity.SpecialZombie;
import com.zenrovel.merc.Taekwondo.State;
import com.zenrovel.registry.ModSounds;
import com.zenrovel.warrior.WarriorKind;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The N'BHEV super moves: TORNADO and DRAGON.
 *
 * TORNADO is a jumping whirl that hits every foe close around the merc and
 * throws them away. DRAGON is a straight flying kick along a measured line
 * that strikes and pushes aside every foe it passes, then lands and stands up
 * again. Both have their own cooldowns plus a shared gap after any move.
 */
public final class Supers {
    private Supers() {}

    // how many moves have landed their hit
    public static int tornados;
    public static int dragons;

    public static final int TORNADO_EVERY = 400;

    public static final int TORNADO_RING = 2;

    public static final int TORNADO_WINDUP = 10;

    public static final int TORNADO_HIT = 16;

    public static final double TORNADO_REACH = 4.0;

    public static final double TORNADO_JUMP = 0.45;

    public static final double TORNADO_PUSH = 1.05;

    public static final double TORNADO_HOP = 0.5;

    public static final double TORNADO_HEIGHT = 3.0;

    public static final float TORNADO_DAMAGE = 16.0f;

    public static final int DRAGON_EVERY = 300;

    public static final int DRAGON_LINE = 3;

    public static final int DRAGON_WINDUP = 8;

    public static final int DRAGON_FLIGHT = 8;

    public static final int DRAGON_LAND = 4;

    public static final double DRAGON_RANGE = 8.0;

    public static final double DRAGON_MIN = 3.0;

    public static final double DRAGON_WIDTH = 1.2;

    public static final double STEP = 0.5;

    public static final double DRAGON_SPEED = 1.0;

    public static final double DRAGON_BOX = 0.8;

    public static final double DRAGON_ASIDE = 0.8;

    public static final double DRAGON_HOP = 0.3;

    public static final double DRAGON_REACH_MIN = 4.0;

    public static final double DRAGON_SHORT = 1.0;

    public static final int DRAGON_GROUND = 3;

    public static final float DRAGON_DAMAGE = 20.0f;

    // pause after any move before the next one may start
    public static final int SUPER_GAP = 60;

    public static final int LOOK_EVERY = 5;

    public static final double LINE_HEAR = 24.0;

    // least share of a shove left after knockback resistance
    public static final double MIN_SHOVE = 0.4;

    /**
     * Starts a quarter of the way toward the lowest long, so a tick time minus it cannot overflow
     * while still reading as long ago.
     */
    public static long lastTornadoHitAt = Long.MIN_VALUE / 4;

    /**
     * Same far-past start as the tornado hit time, for the same overflow reason.
     */
    public static long dragonFlightAt = Long.MIN_VALUE / 4;

    // true while an N'BHEV move is running
    public static boolean busy(Mercenary merc) {
        return merc.kind() == MercKind.NBHEV && merc.taekwondo.running != MercAct.NONE;
    }

    public static boolean tornadoReady(Mercenary merc, long at) {
        State state = merc.taekwondo;

        // Only an explicit FALSE switches the supers off; null or TRUE leave them to the
        // cooldowns.
        return Taekwondo.testSupers != Boolean.FALSE && state.running == MercAct.NONE && Taekwondo.ready(at, state.tornadoAt, TORNADO_EVERY)
            && Taekwondo.ready(at, state.superEnd, SUPER_GAP);
    }

    public static boolean dragonReady(Mercenary merc, long at) {
        State state = merc.taekwondo;

        // Same gates as the tornado, but against the dragon's own cooldown, with the shared gap
        // after any move.
        return Taekwondo.testSupers != Boolean.FALSE && state.running == MercAct.NONE && Taekwondo.ready(at, state.dragonAt, DRAGON_EVERY)
            && Taekwondo.ready(at, state.superEnd, SUPER_GAP);
    }

    public static boolean fight(Mercenary merc, LivingEntity target) {
        if (merc.kind() != MercKind.NBHEV || !(merc.m_9236_() instanceof ServerLevel level)) {
            return false;
        }

        State state = merc.taekwondo;

        // a running move owns the fight
        if (state.running != MercAct.NONE) {
            return true;
        }

        long now = level.m_46467_();

        boolean tornado = tornadoReady(merc, now);
        boolean dragon = dragonReady(merc, now);

        // Rate-limits the costly checks below to one look every LOOK_EVERY ticks, even when
        // nothing is ready.
        if (!tornado && !dragon || !Taekwondo.ready(now, state.superLook, LOOK_EVERY)) {
            return false;
        }

        // Stamped before the ground checks, so a failed look still waits out the full look
        // interval.
        state.superLook = now;

        // a move wants the ground and a free merc
        if (!merc.m_20096_() || merc.m_20159_() || merc.m_20069_() || merc.m_20077_() || !merc.canAct() || merc.m_5803_()) {
            return false;
        }

        // Tornado wins when both are ready and at least TORNADO_RING foes are close; otherwise the
        // dragon is tried.
        if (tornado && Supers.around(level, merc)
            .size() >= TORNADO_RING) {
            Supers.start(level, merc, MercAct.TORNADO, "zenrovel.merc.nbhev.tornado", now);

            return true;
        }

        if (dragon) {
            double[] way = Supers.way(level, merc, target);

            // no usable line: the dragon stays ready for a later look
            if (way != null) {
                // The line is stored as a unit direction and a length, measured from where the
                // merc stands now.
                state.wayX = way[0];
                state.wayZ = way[1];
                state.wayLength = way[2];
                state.wayFrom = merc.m_20182_();
                // Each dragon starts with an empty kicked set, so every foe can be kicked once per
                // flight.
                state.kicked.clear();

                Supers.start(level, merc, MercAct.DRAGON, "zenrovel.merc.nbhev.dragon", now);

                return true;
            }
        }

        return false;
    }

    private static void start(ServerLevel level, Mercenary merc, int act, String line, long now) {
        State state = merc.taekwondo;

        // The act number doubles as the running move: 2 is the tornado and 3 is the dragon,
        // matching the checks in tick.
        state.running = act;
        state.stage = 0;
        state.runStart = now;
        state.stageAt = now;

        Friends.sayNear(level, merc, line, LINE_HEAR);

        merc.setAct(act);
        // Stops pathing so the move alone drives the merc.
        merc.m_21573_().m_26573_();
    }

    static void tick(Mercenary merc, ServerLevel level, long now) {
        State state = merc.taekwondo;

        // Pathing is stopped every tick, since other logic may restart it while a move runs.
        merc.m_21573_().m_26573_();

        if (state.running == MercAct.TORNADO) {
            Supers.tornado(merc, level, now, state);
        } else if (state.running == MercAct.DRAGON) {
            Supers.dragon(merc, level, now, state);
        } else {
            // Any other running value is cleared without setting superEnd, so no gap follows.
            state.running = MercAct.NONE;
        }
    }

    private static void end(Mercenary merc, long now) {
        State state = merc.taekwondo;

        state.running = MercAct.NONE;
        // The shared SUPER_GAP counts from here, the end of the move, not from its start.
        state.superEnd = now;
        // A null line makes any later dragon tick end at once.
        state.wayFrom = null;

        state.kicked.clear();
    }

    // TORNADO: wind up, jump, whirl, then hit and throw every foe close around once

    private static void tornado(Mercenary merc, ServerLevel level, long now, State state) {
        // All stages time from the run start except the dragon's flight and landing, which use
        // stageAt.
        long t = now - state.runStart;

        // end of the windup: the jump
        if (state.stage == 0 && t >= TORNADO_WINDUP) {
            state.stage = 1;

            Vec3 vel = merc.m_20184_();

            // lift with a little of the run carried into it
            merc.m_20334_(vel.f_82479_ * 0.2, TORNADO_JUMP, vel.f_82481_ * 0.2);

            merc.f_19812_ = true;
            merc.f_19864_ = true;

            // no fall damage from the jump
            merc.m_183634_();

            level.m_6263_(null, merc.m_20185_(), merc.m_20186_(), merc.m_20189_(), ModSounds.MERC_WHIRL.get(), SoundSource.NEUTRAL, 1.0f, 1.0f);
        }

        // airborne until the pose ends: whirl particles and no fall damage
        if (state.stage >= 1 && t < MercAct.ticks(MercAct.TORNADO)) {
            // The airborne tick counts from the jump, so the helix starts at its bottom when the
            // merc leaves the ground.
            Supers.whirl(merc, level, (int) (t - TORNADO_WINDUP));

            merc.m_183634_();
        }

        // the hit: mid-spin, and once
        if (state.stage == 1 && t >= TORNADO_HIT) {
            // Stage 2 keeps the hit to one per run even though later ticks still meet t >=
            // TORNADO_HIT.
            state.stage = 2;

            float damage = TORNADO_DAMAGE + Taekwondo.rankBonus(merc);

            // The foes are gathered again at the hit, so those who left during the windup are
            // spared and newcomers are hit.
            for (LivingEntity foe : Supers.around(level, merc)) {
                // drop the hurt cooldown so the hit lands
                foe.f_19802_ = 0;

                if (foe.m_6469_(merc.m_269291_()
                    .m_269333_(merc), damage)) {
                    merc.m_21335_(foe);
                }

                // mutants are not thrown
                if (!(foe instanceof MutantZombie) && foe.m_6084_()) {
                    Supers.shove(foe, foe.m_20185_() - merc.m_20185_(), foe.m_20189_() - merc.m_20189_(), merc, TORNADO_PUSH, TORNADO_HOP);
                }
            }

            // a ring of particles around the merc
            for (int i = 0; i < 6; i++) {
                double angle = 2.0 * Math.PI * i / 6;

                level.m_8767_(ParticleTypes.f_123766_, merc.m_20185_() + 2.5 * Math.cos(angle), merc.m_20186_() + 0.8,
                    merc.m_20189_() + 2.5 * Math.sin(angle), 1, 0.0, 0.0, 0.0, 0.0);
            }

            level.m_6263_(null, merc.m_20185_(), merc.m_20186_(), merc.m_20189_(), ModSounds.MERC_KIAI.get(), SoundSource.NEUTRAL, 1.0f, 0.9f);

            // The tornado cooldown runs from the hit, while the shared gap runs from the end of
            // the move.
            state.tornadoAt = now;

            Supers.lastTornadoHitAt = now;
            Supers.tornados++;
        }

        // The move ends when the pose's ticks run out, whether or not the hit happened.
        if (t >= MercAct.ticks(MercAct.TORNADO)) {
            Supers.end(merc, now);
        }
    }

    // Foes the spin reaches: living, not creepers, not friends, within the
    // round reach and in sight, at most 8 of them.

    static List<LivingEntity> around(ServerLevel level, Mercenary merc) {
        // the box is square, so the round reach is checked as well
        int[] count = {0};

        // Example: a foe 4 blocks out on both x and z is inside the box but 5.66 away, so it is
        // dropped.
        double reach = TORNADO_REACH;

        return level.m_6443_(LivingEntity.class, merc.m_20191_()
            .m_82377_(reach, TORNADO_HEIGHT, reach), e -> {
                double dx = e.m_20185_() - merc.m_20185_();
                double dz = e.m_20189_() - merc.m_20189_();

                // The count is checked first, so after 8 matches every other entity is refused
                // without further tests.
                if (count[0] >= 8 || e == merc || !e.m_6084_() || e instanceof Creeper || !MercRules.foe(e)
                    || MercRules.friend(e) || dx * dx + dz * dz > reach * reach || !merc.m_142582_(e)) {
                    return false;
                }

                count[0]++;

                return true;
            });
    }

    // a rising particle helix, spread over the airborne ticks
    private static void whirl(Mercenary merc, ServerLevel level, int airTick) {
        // The airborne ticks are those of the pose left after the windup.
        int air = MercAct.ticks(MercAct.TORNADO) - TORNADO_WINDUP;

        // Each tick draws its own share of the 24 points, so the whole helix is drawn once across
        // the flight and no point twice.
        for (int i = airTick * 24 / air; i < (airTick + 1) * 24 / air && i < 24; i++) {
            double angle = i * 0.9;
            // The radius runs from 1 at the first point to 4 at the 24th, and the height from 0.2
            // to 2.0.
            double radius = 1.0 + 3.0 * i / 23;
            double height = 0.2 + 1.8 * i / 23;

            level.m_8767_(ParticleTypes.f_123796_, merc.m_20185_() + radius * Math.cos(angle), merc.m_20186_() + height,
                merc.m_20189_() + radius * Math.sin(angle), 1, 0.0, 0.0, 0.0, 0.0);
        }
    }

    // pushes the foe along (dx, dz), scaled by its knockback resistance; the
    // vertical is raised to at least the hop, never lowered
    static void shove(LivingEntity foe, double dx, double dz, Mercenary merc, double push, double hop) {
        double len = Math.sqrt(dx * dx + dz * dz);

        // A foe standing on the merc's spot has no direction away from it.
        if (len < 1.0E-4) {
            // no direction to push in: use the merc's look instead
            Vec3 look = merc.m_20252_(1.0f);

            dx = look.f_82479_;
            dz = look.f_82481_;
            len = Math.max(1.0E-4, Math.sqrt(dx * dx + dz * dz));
        }

        // Example: resistance 0.8 gives max(0.4, 0.2) * 1.05 = 0.42 for the tornado, and no
        // resistance gives the full 1.05.
        double share = Math.max(Supers.MIN_SHOVE, 1.0 - foe.m_21133_(Attributes.f_22278_)) * push;
        Vec3 vel = foe.m_20184_();

        foe.m_20334_(dx / len * share, Math.max(vel.f_82480_, hop), dz / len * share);

        foe.f_19812_ = true;
        foe.f_19864_ = true;
    }

    // DRAGON: face the line, wind up, fly along it kicking every foe passed
    // once, then land and stand up again.

    private static void dragon(Mercenary merc, ServerLevel level, long now, State state) {
        long t = now - state.runStart;
        Vec3 from = state.wayFrom;

        // A null line means the move was ended or never set up, so it stops.
        if (from == null) {
            Supers.end(merc, now);

            return;
        }

        if (state.stage == 0) {
            // Faces the line every windup tick so the merc is turned before it leaves.
            Supers.face(merc, state.wayX, state.wayZ);

            if (t < DRAGON_WINDUP) {
                return;
            }

            // a friend on the line, water, lava or a mount: no flight, the
            // cooldown still runs
            if (Supers.friendIn(level, merc, state.wayX, state.wayZ, state.wayLength) || merc.m_20069_() || merc.m_20077_() || merc.m_20159_()) {
                state.dragonAt = now;

                Supers.land(merc, now, state);

                return;
            }

            state.stage = 1;
            state.stageAt = now;

            Supers.dragonFlightAt = now;
            state.dragonAt = now; // the cooldown runs from the take-off
            level.m_6263_(null, merc.m_20185_(), merc.m_20186_(), merc.m_20189_(), ModSounds.MERC_DRAGON.get(), SoundSource.NEUTRAL, 1.0f, 1.0f);
        }

        // flying: stop at the line's end, on a wall, after the flight time, or in water or lava
        if (state.stage == 1) {
            Supers.kick(merc, level);

            // Distance flown is the move projected on the line, so any drift sideways does not
            // count.
            double gone = (merc.m_20185_() - from.f_82479_) * state.wayX + (merc.m_20189_() - from.f_82481_) * state.wayZ;
            double left = state.wayLength - gone;

            // The first tick after take-off ignores the wall flag, which may still be set from
            // before the flight.
            boolean blocked = now > state.stageAt + 1 && merc.f_19862_;

            if (left <= 0.05 || blocked || now - state.stageAt >= DRAGON_FLIGHT || merc.m_20069_() || merc.m_20077_()) {
                Supers.land(merc, now, state);

                return;
            }

            // The last step is cut short so the merc stops at the line's end and does not
            // overshoot it.
            double speed = Math.min(DRAGON_SPEED, left);

            // No vertical speed, so the flight stays level along the line.
            merc.m_20334_(state.wayX * speed, 0.0, state.wayZ * speed);

            merc.f_19812_ = true;
            merc.f_19864_ = true;

            // no fall damage from the flight
            merc.m_183634_();

            Supers.face(merc, state.wayX, state.wayZ);

            level.m_8767_(ParticleTypes.f_123796_, merc.m_20185_(), merc.m_20186_() + 0.5, merc.m_20189_(), 2, 0.15, 0.15, 0.15, 0.01);

            return;
        }

        // standing back up
        if (now - state.stageAt >= DRAGON_LAND) {
            Supers.end(merc, now);
        }
    }

    // the flight is over: stop and stand up; only a real flight counts

    private static void land(Mercenary merc, long now, State state) {
        // Only a landing from stage 1 counts; an aborted take-off lands from stage 0.
        if (state.stage == 1) {
            Supers.dragons++;
        }

        state.stage = 2;
        state.stageAt = now;

        Vec3 vel = merc.m_20184_();

        // Upward speed is dropped and falling kept, so the merc comes down instead of floating.
        merc.m_20334_(0.0, Math.min(0.0, vel.f_82480_), 0.0);

        merc.f_19864_ = true;

        // the landing pose while standing up
        merc.setAct(MercAct.DRAGON | MercAct.PHASE, DRAGON_LAND);
    }

    private static void kick(Mercenary merc, ServerLevel level) {
        State state = merc.taekwondo;

        // Foes already kicked are skipped, so each foe is hit once per flight however long it
        // stays in the box.
        for (LivingEntity foe : level.m_6443_(LivingEntity.class, merc.m_20191_()
            .m_82400_(DRAGON_BOX), e -> e != merc && e.m_6084_() && !(e instanceof Creeper) && MercRules.foe(e) && !MercRules.friend(e)
                && !state.kicked.contains(e.m_19879_()) && merc.m_142582_(e))) {
            // Marked before the damage, so a foe is never kicked twice even if the hit fails.
            state.kicked.add(foe.m_19879_());

            // drop the hurt cooldown so the kick lands
            foe.f_19802_ = 0;

            // plain zombies die outright, others take the kick's damage
            boolean hurt = Supers.plain(foe) ? foe.m_6469_(merc.m_269291_()
                .m_269333_(merc), 8.5070587E37F)
                : foe.m_6469_(merc.m_269291_()
                    .m_269333_(merc), DRAGON_DAMAGE + Taekwondo.rankBonus(merc));

            if (hurt) {
                merc.m_21335_(foe);
            }

            // it runs THROUGH them: pushed off the line to whichever side they
            // already are on
            if (!(foe instanceof MutantZombie) && foe.m_6084_()) {
                double rx = foe.m_20185_() - merc.m_20185_();
                double rz = foe.m_20189_() - merc.m_20189_();
                // The sign of this cross product tells which side of the line the foe stands on.
                double side = rx * -state.wayZ + rz * state.wayX;

                // A foe right on the line gets a random side.
                if (Math.abs(side) < 1.0E-3) {
                    side = merc.m_217043_()
                        .m_188499_() ? 1.0 : -1.0;
                }

                double sx = -state.wayZ * Math.signum(side);
                double sz = state.wayX * Math.signum(side);

                Supers.shove(foe, sx, sz, merc, DRAGON_ASIDE, DRAGON_HOP);

                level.m_8767_(ParticleTypes.f_123797_, foe.m_20185_(), foe.m_20186_() + foe.m_20206_() * 0.6, foe.m_20189_(), 8, 0.2, 0.2, 0.2, 0.3);
            }
        }
    }

    private static void face(Mercenary merc, double wx, double wz) {
        // Example: a line along +z gives atan2 of 90 degrees, minus 90, so yaw 0.
        float yaw = (float) (Mth.m_14136_(wz, wx) * (180.0F / (float) Math.PI)) - 90.0f;

        merc.m_146922_(yaw);

        merc.m_5618_(yaw);
        merc.m_5616_(yaw);
    }

    // an ordinary zombie of the four vanilla kinds: not special and without a warrior kind
    public static boolean plain(LivingEntity e) {
        EntityType<?> type = e.m_6095_();

        // A mob with a warrior kind is not plain, nor is any special zombie.
        return (type == EntityType.f_20501_ || type == EntityType.f_20458_ || type == EntityType.f_20562_ || type == EntityType.f_20530_)
            && !(e instanceof SpecialZombie) && (!(e instanceof Mob mob) || WarriorKind.of(mob) == null);
    }

    // the DRAGON line toward the target as {dx, dz, length}, or null when
    // there is none worth flying
    @Nullable
    public static double[] way(ServerLevel level, Mercenary merc, LivingEntity target) {
        double dx = target.m_20185_() - merc.m_20185_();
        double dz = target.m_20189_() - merc.m_20189_();
        double dist = Math.sqrt(dx * dx + dz * dz);

        // A target on the merc's spot has no direction to fly in.
        if (dist < 1.0E-3) {
            return null;
        }

        dx /= dist;
        dz /= dist;

        double free = Supers.free(level, merc, dx, dz, DRAGON_RANGE);
        double length = -1.0;
        boolean reach = false;

        // target in range, in sight and the way clear: fly to just short of it
        if (dist >= DRAGON_REACH_MIN && dist <= DRAGON_RANGE && free >= dist - DRAGON_SHORT - 1.0E-6 && merc.m_142582_(target)
            && Supers.landable(level, merc, dx, dz, dist - DRAGON_SHORT)) {
            length = dist - DRAGON_SHORT;
            reach = true;
        } else {
            // otherwise the longest free stretch with a safe landing
            for (double d = Math.floor(free / STEP) * STEP; d >= DRAGON_MIN - 1.0E-6; d -= STEP) {
                if (Supers.landable(level, merc, dx, dz, d)) {
                    length = d;

                    break;
                }
            }
        }

        // A line that does not reach the target is only worth flying past at least DRAGON_LINE
        // visible foes.
        if (length < DRAGON_MIN - 1.0E-6 || Supers.friendIn(level, merc, dx, dz, length)
            || !reach && Supers.foesIn(level, merc, dx, dz, length) < DRAGON_LINE) {
            return null;
        }

        return new double[] {
            dx, dz, length
        };
    }

    // how far the merc's box can move along the line in steps before it meets
    // an unloaded chunk, a collision, or a snare
    public static double free(ServerLevel level, Mercenary merc, double dx, double dz, double max) {
        AABB box = merc.m_20191_()
            .m_82406_(1.0E-3);
        double free = 0.0;

        // Stops at the first blocked step, so free is the last clear step, 0 when the first step
        // is already blocked.
        for (double d = STEP; d <= max + 1.0E-6; d += STEP) {
            AABB moved = box.m_82386_(dx * d, 0.0, dz * d);

            // The box's centre and two bottom corners must all be loaded.
            if (!level.m_46749_(BlockPos.m_274446_(moved.m_82399_()))
                || !level.m_46749_(BlockPos.m_274561_(moved.f_82288_, moved.f_82289_, moved.f_82290_))
                || !level.m_46749_(BlockPos.m_274561_(moved.f_82291_, moved.f_82289_, moved.f_82293_)) || !level.m_45756_(merc, moved)
                || Supers.snares(level, moved)) {
                break;
            }

            free = d;
        }

        return free;
    }

    // any hot block, cobweb or sweet berry bush in the box, or an unloaded one
    private static boolean snares(ServerLevel level, AABB box) {
        for (BlockPos p : BlockPos.m_121976_(Mth.m_14107_(box.f_82288_), Mth.m_14107_(box.f_82289_), Mth.m_14107_(box.f_82290_),
            Mth.m_14107_(box.f_82291_), Mth.m_14107_(box.f_82292_), Mth.m_14107_(box.f_82293_))) {
            // unloaded chunks count as blocked
            if (!level.m_46749_(p)) {
                return true;
            }

            BlockState state = level.m_8055_(p);

            if (Supers.hot(state) || state.m_60713_(Blocks.f_50033_) || state.m_60713_(Blocks.f_50685_)) {
                return true;
            }
        }

        return false;
    }

    // the spot `max` along the line has solid ground within three blocks below
    // and nothing hot on the way down
    static boolean landable(ServerLevel level, Mercenary merc, double dx, double dz, double max) {
        Vec3 at = merc.m_20182_()
            .m_82520_(dx * max, 0.0, dz * max);
        // Lifted by 0.01 so a spot exactly on a block's top is read as the block above it.
        BlockPos feet = BlockPos.m_274561_(at.f_82479_, at.f_82480_ + 0.01, at.f_82481_);

        if (!level.m_46749_(feet) || !level.m_46749_(feet.m_6625_(3))) {
            return false;
        }

        // a standing merc never lands more than 5 blocks from its post
        if (merc.mode() == MercMode.STAND && merc.post() != null) {
            Vec3 p = Vec3.m_82539_(merc.post());

            // 25 is 5 squared, compared on the flat only.
            if ((at.f_82479_ - p.f_82479_) * (at.f_82479_ - p.f_82479_) + (at.f_82481_ - p.f_82481_) * (at.f_82481_ - p.f_82481_) > 25.0) {
                return false;
            }
        }

        for (int i = 0; i <= 3; i++) {
            BlockPos p = feet.m_6625_(i);
            BlockState state = level.m_8055_(p);

            if (Supers.hot(state)) {
                return false;
            }

            // The first solid block from one to three below ends the search; the feet block itself
            // is only checked for heat.
            if (i > 0 && !state.m_60812_(level, p)
                .m_83281_()) {
                return true;
            }
        }
        return false;
    }

    // fluids, fire, campfires and the hot blocks
    private static boolean hot(BlockState state) {
        return !state.m_60819_()
            .m_76178_() || state.m_204336_(BlockTags.f_13076_) || state.m_204336_(BlockTags.f_13087_) || state.m_60713_(Blocks.f_49991_)
            || state.m_60713_(Blocks.f_50450_) || state.m_60713_(Blocks.f_152499_);
    }

    // the box from the merc along the line, merc-high, padded sideways by pad
    // and by one block up and down
    private static AABB corridor(Mercenary merc, double dx, double dz, double length, double pad) {
        Vec3 a = merc.m_20182_();
        Vec3 b = a.m_82520_(dx * length, 0.0, dz * length);

        return new AABB(Math.min(a.f_82479_, b.f_82479_), a.f_82480_, Math.min(a.f_82481_, b.f_82481_), Math.max(a.f_82479_, b.f_82479_),
            a.f_82480_ + merc.m_20206_(), Math.max(a.f_82481_, b.f_82481_)).m_82377_(pad, 1.0, pad);
    }

    // whether a friend stands on or near the line
    static boolean friendIn(ServerLevel level, Mercenary merc, double dx, double dz, double length) {
        // A wider pad than foesIn uses, so friends are kept clear with a margin.
        double pad = DRAGON_WIDTH + 1.0;

        return !level.m_6443_(Entity.class, Supers.corridor(merc, dx, dz, length, pad), e -> {
            if (e != merc && MercRules.friend(e)) {
                double rx = e.m_20185_() - merc.m_20185_();
                double rz = e.m_20189_() - merc.m_20189_();
                double along = rx * dx + rz * dz;

                double across = Math.abs(rx * -dz + rz * dx);

                // Reaches a little behind the merc and past the line's end, and widens by the
                // friend's half-width.
                return along >= -0.3 && along <= length + 0.6 && across <= DRAGON_WIDTH + e.m_20205_() / 2;
            }
            return false;
        })
            .isEmpty();
    }

    // visible foes on the line
    static int foesIn(ServerLevel level, Mercenary merc, double dx, double dz, double length) {
        return level.m_6443_(LivingEntity.class, Supers.corridor(merc, dx, dz, length, DRAGON_WIDTH), e -> {
            if (e != merc && e.m_6084_() && !(e instanceof Creeper) && MercRules.foe(e) && !MercRules.friend(e)) {
                double rx = e.m_20185_() - merc.m_20185_();
                double rz = e.m_20189_() - merc.m_20189_();
                double along = rx * dx + rz * dz;
                double across = Math.abs(rx * -dz + rz * dx);

                // Counts foes up to DRAGON_ASIDE beyond the landing point.
                return along >= 0.0 && along <= length + DRAGON_ASIDE && across <= DRAGON_WIDTH && merc.m_142582_(e);
            }
            return false;
        })
            .size();
    }

    // clears the counters and hit times
    static void reset() {
        Supers.tornados = 0;
        Supers.dragons = 0;

        // Back to the far past, so no hit counts as recent.
        Supers.lastTornadoHitAt = Long.MIN_VALUE / 4;
        Supers.dragonFlightAt = Long.MIN_VALUE / 4;
    }
}
