package com.zenrovel.warrior;

import com.zenrovel.SZConfig;
import com.zenrovel.ai.ZombieMind;
import com.zenrovel.effect.StunnedEffect;
import com.zenrovel.hunter.BallistaBolt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.phys.Vec3;

/**
 * The captain's reactive defence.
 *
 * <p>When a player's melee swing lands on a captain who faces it, he may parry it (unless raging) or, failing that, sidestep it. An
 * arrow coming at his front may be sidestepped at its own chance. Default 25 % / 15 % / 20 %, scaled by difficulty.
 *
 * <ul>
 *   <li>The sidestep is a short push to one side, checked with the same ground test as the dash, so he never steps into a wall or
 *       off a drop deeper than {@link #MAX_DROP}.</li>
 *   <li>While he sidesteps he shows the dodge pose for {@link #POSE_TICKS} ticks.</li>
 * </ul>
 *
 * <p>Test knobs: {@code testCaptainParry} / {@code testCaptainDodge} / {@code testCaptainArrowDodge}, 0..100, a negative number
 * restoring the default.
 */
public final class CaptainDefence {

    /** Chances, out of 100, before difficulty scaling. */
    public static final int PARRY = 25;
    public static final int DODGE = 15;
    public static final int ARROW = 20;

    /** Ticks between two defences of the same captain. */
    public static final int COOLDOWN = 60;

    /** The sidestep: how far it is checked, how hard it pushes him sideways, and the least upward kick it gives. */
    public static final double DODGE_DISTANCE = 2.0;
    public static final double DODGE_PUSH = 0.42;
    public static final double DODGE_HOP = 0.28;

    /** The deepest drop a sidestep may land in. */
    public static final double MAX_DROP = 1.0;

    /** How long the sidestep pose shows. */
    public static final int POSE_TICKS = 8;

    /** Counts of defences since the last {@link #clear()}. */
    public static int parries;
    public static int dodges;
    public static int arrows;

    private CaptainDefence() {}

    static int parryChance() {
        return SZConfig.testCaptainParry >= 0 ? SZConfig.testCaptainParry : PARRY;
    }

    static int dodgeChance() {
        return SZConfig.testCaptainDodge >= 0 ? SZConfig.testCaptainDodge : DODGE;
    }

    static int arrowChance() {
        return SZConfig.testCaptainArrowDodge >= 0
                ? SZConfig.testCaptainArrowDodge : ARROW;
    }

    /**
     * Is he free to answer? A living, unstunned, unmounted captain not mid-swing, off cooldown, and not leaping, dashing or in a rage
     * move.
     */
    @Nullable
    static WarriorState ready(Mob mob, long now) {
        if (!SZConfig.warriorCaptainDefence()) return null;
        if (WarriorKind.of(mob) != WarriorKind.CAPTAIN) return null;
        if (!mob.m_6084_() || StunnedEffect.isStunned(mob) || mob.f_20911_
                || mob.m_20159_()) return null;

        ZombieMind mind = ZombieMind.get(mob);
        if (mind == null) return null;
        WarriorState ws = WarriorState.of(mind);
        CaptainRage.State rage = ws.rage;
        // The cooldown is counted from the last answered attack or arrow, whether parry or dodge,
        // so one success blocks every kind of defence for COOLDOWN ticks.
        if (now - ws.lastDefence < COOLDOWN) return null;
        if (ws.leaping || ws.dashing || (rage != null && rage.move != null)) return null;
        return ws;
    }

    /**
     * A player's melee swing at the captain. If he faces it he may parry it (not while raging) or sidestep it.
     *
     * @return whether the attack was answered
     */
    public static boolean onAttack(Mob mob, Player player, DamageSource source) {
        if (!(mob.m_9236_() instanceof ServerLevel level)) return false;
        long now = level.m_46467_();
        if (source.m_7639_() != player || !source.m_276093_(DamageTypes.f_268464_)
                || !ShieldBash.counted(player)) return false;
        // Only answers while the hurt cooldown is nearly over, so hits landing inside the
        // invulnerability window are not answered again.
        if (mob.f_19802_ > 10) return false;
        WarriorState ws = ready(mob, now);
        if (ws == null) return false;
        // A facing value below 0.5 means the player is too far to his side or behind him, and such
        // swings are never answered.
        if (Parry.facing(mob, player) < 0.5) return false;

        boolean raging = CaptainRage.is(mob) || Berserk.is(mob);
        double roll = mob.m_217043_().m_188500_() * 100.0;

        // The parry roll comes first and is skipped while raging; the dodge draws a second,
        // independent roll, so a failed parry can still end in a sidestep.
        if (!raging && roll < Parry.chance(Parry.difficulty(level), parryChance())) {
            ws.lastDefence = now;
            parries++;
            Parry.turnAside(level, mob, player, now);
            return true;
        }
        if (mob.m_217043_().m_188500_() * 100.0 >= Parry.chance(Parry.difficulty(level), dodgeChance())) {
            return false;
        }
        // the direction away from the player, turned 45 degrees to either side
        double dx = mob.m_20185_() - player.m_20185_();
        double dz = mob.m_20189_() - player.m_20189_();
        double d = Math.sqrt(dx * dx + dz * dz);
        // A swing from directly above or below leaves no horizontal direction to turn, so there is
        // no sidestep.
        if (d < 0.001) return false;
        dx /= d;
        dz /= d;
        double c = Math.cos(Math.PI / 4.0), s = Math.sin(Math.PI / 4.0);
        // The two rows rotate the away-direction by +45 and -45 degrees; for a player due west (dx
        // 1, dz 0) they give about (0.71, 0.71) and (0.71, -0.71), so he steps back and aside
        // rather than straight back.
        double[][] ways = {
            { dx * c - dz * s, dx * s + dz * c },
            { dx * c + dz * s, -dx * s + dz * c },
        };
        if (!sidestep(level, mob, ways, now)) return false;
        ws.lastDefence = now;
        dodges++;
        if (mob.m_5448_() == null) mob.m_6710_(player);
        return true;
    }

    /**
     * An arrow coming at the captain's front: he may sidestep it, to either side of its flight.
     *
     * @return whether the arrow was dodged
     */
    public static boolean onArrow(Mob mob, AbstractArrow arrow) {
        if (arrow instanceof BallistaBolt || arrow instanceof ThrownTrident) {
            return false; // bolts and tridents are never dodged
        }
        if (!(mob.m_9236_() instanceof ServerLevel level)) return false;
        long now = level.m_46467_();
        WarriorState ws = ready(mob, now);
        if (ws == null) return false;
        Vec3 v = arrow.m_20184_();
        double h = Math.sqrt(v.f_82479_ * v.f_82479_ + v.f_82481_ * v.f_82481_);
        if (h < 0.001) return false;
        double ax = v.f_82479_ / h, az = v.f_82481_ / h;
        Vec3 look = mob.m_20252_(1.0F);
        double lh = Math.sqrt(look.f_82479_ * look.f_82479_ + look.f_82481_ * look.f_82481_);
        if (lh < 0.001) return false;
        // The arrow's flight is reversed and dotted with his horizontal look; below 0.5 the arrow
        // is coming from more than about 60 degrees off his front.
        if ((-ax * look.f_82479_ - az * look.f_82481_) / lh < 0.5) return false;

        if (mob.m_217043_().m_188500_() * 100.0 >= Parry.chance(Parry.difficulty(level), arrowChance())) {
            return false;
        }
        // perpendicular to the arrow's flight, either side
        double[][] ways = { { -az, ax }, { az, -ax } };
        if (!sidestep(level, mob, ways, now)) return false;
        ws.lastDefence = now;
        arrows++;
        return true;
    }

    /**
     * Tries each of {@code ways} in turn, starting at a random one, and pushes him along the first that is clear. Reports whether he
     * moved.
     */
    private static boolean sidestep(ServerLevel level, Mob mob, double[][] ways, long now) {
        // Starting at a random index means neither side is preferred; the other side is tried only
        // if the first is blocked.
        int w = mob.m_217043_().m_188503_(ways.length);
        CaptainLeap.Cells cells = new CaptainLeap.Cells(level);
        for (int i = 0; i < ways.length; i++) {
            double[] way = ways[(w + i) % ways.length];
            if (!clear(cells, mob, way[0], way[1])) continue;

            // The current path is stopped first so navigation does not steer him straight back
            // against the push.
            mob.m_21573_().m_26573_();
            Vec3 mv = mob.m_20184_();
            mob.m_20334_(way[0] * DODGE_PUSH,
                    Math.max(mv.f_82480_, DODGE_HOP), way[1] * DODGE_PUSH);
            mob.f_19812_ = true;
            mob.f_19864_ = true;
            CaptainLeap.pose(mob, CaptainRage.POSE_DODGE);
            // At most one pose entry per mob, so a newer sidestep replaces the older end time
            // instead of ending early.
            POSES.removeIf(p -> p.mob == mob);
            POSES.add(new Pose(mob, now + POSE_TICKS));
            CaptainRage.sound(level, mob, SoundEvents.f_12317_, 0.6F, 1.5F);
            level.m_8767_(ParticleTypes.f_123796_, mob.m_20185_(), mob.m_20186_() + 0.1,
                    mob.m_20189_(), 4, 0.25, 0.02, 0.25, 0.02);
            return true;
        }
        return false;
    }

    /**
     * Whether a sidestep along (ux, uz) is clear: the dash's path test over {@link #DODGE_DISTANCE}, and ground at the landing no
     * more than {@link #MAX_DROP} below his feet.
     */
    static boolean clear(CaptainLeap.Cells cells, Mob mob, double ux, double uz) {
        if (!CaptainDash.run(cells, mob, ux, uz, DODGE_DISTANCE)) return false;
        // The half-block lift makes the column search start at the block his feet stand in even
        // when he is slightly sunk into it.
        int y0 = Mth.m_14107_(mob.m_20186_() + 0.5);
        int cx = Mth.m_14107_(mob.m_20185_() + ux * DODGE_DISTANCE);
        int cz = Mth.m_14107_(mob.m_20189_() + uz * DODGE_DISTANCE);
        CaptainLeap.Col col = CaptainLeap.column(cells, cx, cz, y0);
        // The 0.001 slack keeps a landing exactly MAX_DROP lower from failing on rounding.
        return col != null && col.top() >= mob.m_20186_() - MAX_DROP - 0.001;
    }

    /** Whether a sidestep along (ux, uz) would be allowed. */
    public static boolean safeStep(ServerLevel level, Mob mob, double ux, double uz) {
        return clear(new CaptainLeap.Cells(level), mob, ux, uz);
    }

    /** Ends expired dodge poses, unless another move now owns his pose. */
    public static void tick(ServerLevel level) {
        if (POSES.isEmpty()) return;
        long now = level.m_46467_();
        Iterator<Pose> it = POSES.iterator();
        while (it.hasNext()) {
            Pose p = it.next();
            // Removed mobs are dropped whatever level they were in, so stale entries do not build
            // up.
            if (p.mob.m_213877_()) {
                it.remove();
                continue;
            }
            // Entries in other levels are left for that level's own tick.
            if (p.mob.m_9236_() != level || now < p.until) continue;
            it.remove();

            ZombieMind mind = ZombieMind.get(p.mob);
            WarriorState ws = mind != null ? mind.warrior : null;
            if (ws != null && (ws.leaping || ws.dashing
                    || (ws.rage != null && ws.rage.move != null))) {
                // The entry is still removed here, so the running move keeps its pose and nothing
                // resets it later.
                continue; // another move is running and sets its own pose
            }
            CaptainLeap.pose(p.mob, CaptainRage.POSE_NONE);
        }
    }

    /**
     * Empties the pose list and zeroes the counters; poses still showing are not reset.
     */
    public static void clear() {
        POSES.clear();
        parries = 0;
        dodges = 0;
        arrows = 0;
    }

    private record Pose(Mob mob, long until) {}

    private static final List<Pose> POSES = new ArrayList<>();
}
