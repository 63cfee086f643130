package com.zenrovel.entity.goal;

import com.zenrovel.SZConfig;
import com.zenrovel.ai.ZombieMind;
import com.zenrovel.entity.BloaterZombie;
import com.zenrovel.entity.Shooters;

import java.util.EnumSet;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * The bloater step side: a bloater that sees a player shooting walks to a spot
 * between the pack and the shooter. One nearby zombie that sees the shooter is
 * enough, and the bloater gives up the moment it is fighting up close.
 */
public class BloaterShieldGoal extends Goal {
    private static final double PACK_RADIUS = 10.0;
    private static final double SHOOTER_RANGE = 32.0;
    /** How far from the pack's middle, towards the shooter, the bloater settles. */
    private static final double STAND_OFF = 3.0;
    private static final double TOO_CLOSE = 4.5;
    private static final double SPEED = 1.3;
    private static final double MELEE_BUSY = 4.0;

    private final BloaterZombie bloater;
    private @Nullable Player shooter;
    private @Nullable Vec3 spot;
    private int recalc;
    private int lookAgainIn;

    public BloaterShieldGoal(BloaterZombie bloater) {
        this.bloater = bloater;
        m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        // The counter is decremented before it is tested, so a fresh goal at 0 scans on its first
        // call and then on every fifth call. Flag changes wait for the next scan.
        if (!SZConfig.BLOATER_SHIELDS.get() || --lookAgainIn > 0) return false;
        lookAgainIn = 5; // the scan runs four times a second at most: it walks the level's player list
        if (busyInMelee()) return false;
        this.shooter = findShooter();
        this.spot = shooter == null ? null : shieldSpot(shooter);
        return spot != null;
    }

    @Override
    public boolean m_8045_() {
        // 1600 is 40 squared, which is wider than the 32-block pick-up range. A shooter found near
        // the edge is not dropped as soon as it steps back.
        return shooter != null && spot != null && SZConfig.BLOATER_SHIELDS.get()
                && valid(shooter) && Shooters.isShooting(shooter)
                && bloater.m_20280_(shooter) <= 1600.0 && !busyInMelee();
    }

    /** True while the bloater fights up close: its target is near and seen, or someone near hit it lately. */
    private boolean busyInMelee() {
        LivingEntity target = bloater.m_5448_();
        if (target != null && target.m_6084_()
                && bloater.m_20280_(target) <= MELEE_BUSY * MELEE_BUSY
                && bloater.m_21574_().m_148306_(target)) {
            return true;
        }
        LivingEntity hitter = bloater.m_21188_();
        return hitter != null && hitter.m_6084_()
                && bloater.f_19797_ - bloater.m_21213_() < 60
                && bloater.m_20280_(hitter) <= MELEE_BUSY * MELEE_BUSY;
    }

    @Override
    public boolean m_183429_() {
        return true;
    }

    @Override
    public void m_8056_() {
        recalc = 0;
        ZombieMind mind = ZombieMind.get(bloater);
        if (mind != null) mind.task = ZombieMind.Activity.SHIELD;
    }

    @Override
    public void m_8041_() {
        shooter = null;
        spot = null;
        bloater.m_21573_().m_26573_();
        ZombieMind mind = ZombieMind.get(bloater);
        // Only clears the task this goal set, so another goal's activity is left alone.
        if (mind != null && mind.task == ZombieMind.Activity.SHIELD) mind.task = null;
    }

    @Override
    public void m_8037_() {
        if (shooter == null) return;
        bloater.m_21563_().m_24960_(shooter, 30, 30);
        // recalc starts at 0, so the first tick plans at once. After that the spot is recomputed
        // every 10 ticks.
        if (--recalc > 0) return;
        recalc = 10;
        this.spot = shieldSpot(shooter); // the pack keeps moving
        if (spot == null) return;
        // 2.25 is 1.5 squared. Within 1.5 blocks of the spot the bloater stops instead of
        // re-pathing on every tiny shift.
        if (bloater.m_20182_().m_82557_(spot) > 2.25) {
            bloater.m_21573_().m_26519_(spot.f_82479_, spot.f_82480_, spot.f_82481_, SPEED);
        } else {
            bloater.m_21573_().m_26573_();
        }
    }

    private @Nullable Player findShooter() {
        // The bloater's own target wins when it qualifies, even if another shooting player is
        // nearer.
        LivingEntity target = bloater.m_5448_();
        if (target instanceof Player player && valid(player)
                && Shooters.isShooting(player)
                && bloater.m_20280_(player) <= SHOOTER_RANGE * SHOOTER_RANGE
                && bloater.m_21574_().m_148306_(player)) {
            return player;
        }
        Player best = null;
        // Starting at the range squared means only players within 32 blocks can win. The <= test
        // lets each later player at an equal or smaller distance replace the pick.
        double bestDistance = SHOOTER_RANGE * SHOOTER_RANGE;
        for (Player candidate : bloater.m_9236_().m_6907_()) {
            double distance = bloater.m_20280_(candidate);
            if (distance <= bestDistance && valid(candidate)
                    && Shooters.isShooting(candidate) && bloater.m_142582_(candidate)) {
                best = candidate;
                bestDistance = distance;
            }
        }
        return best;
    }

    private boolean valid(Player player) {
        return player.m_6084_() && !player.m_7500_() && !player.m_5833_()
                && player.m_9236_() == bloater.m_9236_();
    }

    /** A spot between the pack's middle and the shooter; null with no pack or a shooter too close to it. */
    private @Nullable Vec3 shieldSpot(Player shooter) {
        List<Mob> pack = bloater.m_9236_().m_6443_(Mob.class,
                bloater.m_20191_().m_82400_(PACK_RADIUS),
                other -> other != bloater && other.m_6084_() && !(other instanceof BloaterZombie)
                        && ZombieMind.get(other) != null && other.m_21574_().m_148306_(shooter));
        // An empty pack returns null before the division below, so there is never a divide by
        // zero.
        if (pack.isEmpty()) return null;
        double x = 0;
        double y = 0;
        double z = 0;
        for (Mob mob : pack) {
            x += mob.m_20185_();
            y += mob.m_20186_();
            z += mob.m_20189_();
        }
        Vec3 middle = new Vec3(x / pack.size(), y / pack.size(), z / pack.size());
        // The y part is zero, so the spot keeps the pack's average height and moves only
        // horizontally.
        Vec3 toShooter = new Vec3(shooter.m_20185_() - middle.f_82479_, 0,
                shooter.m_20189_() - middle.f_82481_);
        double dist = toShooter.m_82553_();
        // A shooter under 7.5 blocks from the middle gives no spot. This also keeps dist above
        // zero for the division below.
        if (dist < PACK_RADIUS * 0.75) return null;
        // Middle (0,64,0) and shooter at x=20, z=0 give dist 20. The offset is scaled by 3/20, so
        // the spot is (3,64,0).
        return middle.m_82549_(toShooter.m_82490_(STAND_OFF / dist));
    }
}
