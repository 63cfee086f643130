/*
 * Drives a mercenary's melee fighting each tick, once per tick as m_183429_ asks. A tick first
 * checks for a swelling creeper and backs away from it. It then faces the target and lets the
 * special-move helpers (Supers, Taekwondo, Hype, ArmsSkills) act. Next it swings when in reach and
 * off cooldown, and otherwise raises the off-hand shield. Movement runs every REPATH ticks through
 * move(), which picks one rule in a fixed order: post leash, engineer hold, stand drift, rally
 * point, call point, flanking the owner, then a plain chase. Counters and the fled-from creeper
 * are instance state shared between the start check and the tick.
 */
package com.zenrovel.merc.goal;

import com.zenrovel.entity.CowboyZombie;
import com.zenrovel.entity.SpitterZombie;
import com.zenrovel.merc.ArmsSkills;
import com.zenrovel.merc.Hype;
import com.zenrovel.merc.MercKind;
import com.zenrovel.merc.MercMode;
import com.zenrovel.merc.MercRules;
import com.zenrovel.merc.Mercenary;
import com.zenrovel.merc.SafeFooting;
import com.zenrovel.merc.Standards;
import com.zenrovel.merc.Supers;
import com.zenrovel.merc.Taekwondo;
import com.zenrovel.warrior.WarriorKind;

import java.util.EnumSet;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

/**
 * Melee combat for mercenaries: faces the target, swings when in reach and
 * off cooldown, and holds up an off-hand shield between swings. Backs away
 * from swelling creepers and keeps to posts, rally points or call points
 * depending on the mercenary's mode and kind.
 */
public class GuardMeleeGoal extends Goal {
    public static final int ATTACK_EVERY = 20;
    public static final int LOWER_BEFORE = 2;
    public static final int TAUNT_EVERY = 20;
    public static final double POST_LEASH = 2.0;
    public static final double POST_STEP = 1.5;
    public static final double COVER = 2.5;
    public static final double ENGAGE = 4.0;
    public static final double TAUNT_RANGE = 6.0;
    public static final float TAUNT_CHANCE = 0.5F;
    /**
     * taunts counts every mob turned by taunt(), summed over all mercenaries because it is static.
     */
    public static int taunts, blocks;
    private final Mercenary merc;
    private int cooldown;
    /**
     * Position captured when the goal starts; the engineer's safe-footing branch in move() leashes
     * to it.
     */
    @Nullable private Vec3 holdAt;
    /**
     * Cached result of rangedFoeAims(), refreshed every RANGED_EVERY ticks rather than each tick.
     */
    private boolean rangedAims;

    /** Ticks between strokes; the NBHEV strikes twice as often. */
    public static int attackEvery(Mercenary m) {
        // For example, an NBHEV gets 20 / 2 = 10 ticks between strokes and every other kind gets
        // 20.
        return m.kind() == MercKind.NBHEV ? ATTACK_EVERY / 2 : ATTACK_EVERY;
    }

    public GuardMeleeGoal(Mercenary merc) {
        this.merc = merc;
        m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        if (!merc.kind().melee() || !merc.fights()) return false;
        LivingEntity target = merc.m_5448_();
        if (target != null && target.m_6084_()) return true;
        // Without a target, only look for swelling creepers now and then.
        creeperLook -= 2;
        if (creeperLook > 0) return false;
        creeperLook = CREEPER_EVERY;
        return swellingCreeper() != null;
    }

    @Override
    public boolean m_8045_() {
        if (!merc.kind().melee() || !merc.fights()) return false;
        LivingEntity target = merc.m_5448_();
        // Keeps running without a target only while fleeing a creeper and the current path is
        // unfinished.
        return (target != null && target.m_6084_())
                || (creeper != null && creeper.m_6084_() && !merc.m_21573_().m_26571_());
    }

    @Override
    public boolean m_183429_() { return true; }

    @Override
    public void m_8056_() {
        // Zeroing the counters makes the first tick repath, scan for creepers and check ranged
        // foes at once.
        repath = 0;
        rangedCheck = 0;
        creeperCheck = 0;
        tauntCheck = 0;
        holdAt = merc.m_20182_();
    }

    @Override
    public void m_8041_() {
        lower();
        creeper = null;
        merc.m_21573_().m_26573_();
    }

    @Override
    public void m_8037_() {
        // A swelling creeper nearby comes first: back away from it.
        if (--creeperCheck <= 0) {
            creeperCheck = CREEPER_EVERY;
            Creeper c = swellingCreeper();
            // A creeper that is already being fled from does not trigger a new flight. Only a
            // different one picks a fresh escape point, up to CREEPER_AWAY blocks away.
            if (c != null && c != creeper) {
                creeper = c;
                var away = DefaultRandomPos.m_148407_(merc, (int) CREEPER_AWAY, 2, c.m_20182_());
                if (away != null) {
                    // The shield is dropped before fleeing at speed 1.2.
                    lower();
                    merc.m_21573_().m_26519_(away.f_82479_, away.f_82480_, away.f_82481_, 1.2);
                }
            } else if (c == null) {
                creeper = null;
            }
        }
        // While the escape path is still running, the rest of the tick (facing, swinging, moving)
        // is skipped.
        if (creeper != null && !merc.m_21573_().m_26571_()) return;
        LivingEntity target = merc.m_5448_();
        if (target == null || !target.m_6084_()) return;

        face(target);

        // If a super move acts this tick, the cooldown is pushed to at least one full stroke
        // interval so no normal swing follows right after it.
        if (Supers.fight(merc, target)) { cooldown = Math.max(cooldown, attackEvery(merc)); return; }
        if (--rangedCheck <= 0) { rangedCheck = RANGED_EVERY; rangedAims = rangedFoeAims(); }

        if (cooldown > 0) cooldown--;
        boolean reach = inReach(target);
        // While a hop or leap is running it owns the mercenary's movement.
        boolean hopping = ArmsSkills.hopping(merc) || Taekwondo.hopping(merc) || Hype.busy(merc);
        if (!hopping) move(target, reach);
        // A Taekwondo move counts as a stroke by pushing the cooldown up. A Hype move also sets
        // hopping, which blocks the swing for this tick.
        if (!hopping && Taekwondo.fight(merc, target, reach)) cooldown = Math.max(cooldown, attackEvery(merc));
        if (!hopping && Hype.fight(merc, target)) { cooldown = Math.max(cooldown, attackEvery(merc)); hopping = true; }
        if (reach && cooldown <= 0 && !hopping) {
            lower();
            if (merc.kind() == MercKind.NBHEV) {
                Taekwondo.punch(merc, target);
            } else {
                merc.m_6674_(InteractionHand.MAIN_HAND);
                merc.m_7327_(target);
            }
            cooldown = attackEvery(merc);
        } else if (cooldown > LOWER_BEFORE || !reach || rangedAims) {
            guard();
        }
        ArmsSkills.fight(merc, target, reach);

        // A following man-at-arms draws the owner's attackers onto himself.
        if (merc.kind() == MercKind.MAN_AT_ARMS && merc.followsNow()) {
            if (--tauntCheck <= 0) { tauntCheck = TAUNT_EVERY; taunt(); }
        }

    }

    private void move(LivingEntity target, boolean reach) {
        // Pathing runs only every REPATH (5) ticks; the counter is shared across all branches
        // below.
        if (--repath > 0) return;
        repath = REPATH;
        BlockPos post = merc.mode() == MercMode.STAND ? merc.post() : null;
        // Squared distance against 2 * 2 = 4: beyond 2 blocks from the post, the mercenary walks
        // back before anything else, even with the target in reach.
        if (post != null && merc.m_20238_(Vec3.m_82539_(post)) > POST_LEASH * POST_LEASH) {
            Vec3 c = Vec3.m_82539_(post);
            merc.m_21573_().m_26519_(c.f_82479_, c.f_82480_, c.f_82481_, 1.0);
            return;
        }
        if (reach) { merc.m_21573_().m_26573_(); return; }
        // With safe footing on, the engineer holds the spot where he started fighting.
        if (merc.kind() == MercKind.ENGINEER && SafeFooting.on()) {
            Vec3 p = holdAt != null ? holdAt : merc.m_20182_();
            if (merc.m_20238_(p) > ENGINEER_LEASH * ENGINEER_LEASH) {
                merc.m_21573_().m_26519_(p.f_82479_, p.f_82480_, p.f_82481_, 1.0);
            } else if (merc.m_20280_(target) <= ENGINEER_REACH * ENGINEER_REACH && target.m_20238_(p) <= (ENGINEER_LEASH + ENGINEER_REACH) * (ENGINEER_LEASH + ENGINEER_REACH)) {
                merc.m_21573_().m_5624_(target, 1.0);
            } else {
                merc.m_21573_().m_26573_();
            }
            return;
        }
        // Standing: drift to meet the foe but leash the parade ground, so
        // mashing attack doesn't drag us halfway across the map.
        if (merc.mode() == MercMode.STAND) {
            // In STAND mode without a post, the mercenary does not move at all.
            if (post == null) return;
            Vec3 c = Vec3.m_82539_(post);
            Vec3 off = new Vec3(target.m_20185_() - c.f_82479_, 0, target.m_20189_() - c.f_82481_);
            // The offset from the post to the foe is clamped to POST_STEP. A foe 5 blocks east of
            // the post gives a destination 1.5 blocks east of it.
            if (off.m_82553_() > POST_STEP) off = off.m_82541_().m_82490_(POST_STEP);
            Vec3 dest = c.m_82549_(off);
            // The mercenary's own height is used, so only horizontal distance counts. Paths under
            // 0.5 squared blocks away are skipped to avoid jitter.
            if (merc.m_20275_(dest.f_82479_, merc.m_20186_(), dest.f_82481_) > 0.5) {
                merc.m_21573_().m_26519_(dest.f_82479_, c.f_82480_, dest.f_82481_, 1.0);
            }
            return;
        }
        // Standard bearers stay near their rally point.
        if (merc.kind() == MercKind.STANDARD_BEARER || merc.kind() == MercKind.BLIMEY) {
            Vec3 rally = Standards.rally(merc);
            if (rally != null) {
                // Squared distance: a RALLY_NEAR (6) block leash around the rally point.
                double leash2 = Standards.RALLY_NEAR * Standards.RALLY_NEAR;
                if (merc.m_20238_(rally) > leash2) {
                    merc.m_21573_().m_26519_(rally.f_82479_, rally.f_82480_, rally.f_82481_, 1.0);
                } else if (target.m_20238_(rally) <= leash2) {
                    merc.m_21573_().m_5624_(target, 1.0);
                } else {
                    merc.m_21573_().m_26573_();
                }
                return;
            }
        }
        // Called to a spot: hold there instead of chasing a foe out of sight.
        BlockPos call = merc.calledTo();
        if (call != null && merc.nearCall(target)
                && !merc.m_21574_().m_148306_(target)) {
            Vec3 c = Vec3.m_82539_(call);
            // 2.25 is 1.5 squared, so the mercenary settles within 1.5 blocks of the call point.
            if (merc.m_20238_(c) > 2.25) {
                merc.m_21573_().m_26519_(c.f_82479_, c.f_82480_, c.f_82481_, 1.0);
            } else {
                merc.m_21573_().m_26573_();
            }
            return;
        }
        // Following and the foe is far from both: step to the owner's side facing the foe.
        ServerPlayer owner = merc.followsNow() ? merc.owner() : null;
        // Flanking applies only in the same level and when both mercenary and owner are over
        // ENGAGE (4) blocks, 16 squared, from the foe.
        if (owner != null && owner.m_9236_() == merc.m_9236_()
                && merc.m_20280_(target) > ENGAGE * ENGAGE && owner.m_20280_(target) > ENGAGE * ENGAGE) {
            Vec3 away = new Vec3(target.m_20185_() - owner.m_20185_(), 0, target.m_20189_() - owner.m_20189_());
            // With the owner at x=0 and the foe at x=10, the flank point is x=2.5. If the foe is
            // horizontally almost on the owner, the direction cannot be normalised, so the owner's
            // own position is used.
            Vec3 flank = away.m_82556_() < 1.0e-4
                    ? owner.m_20182_()
                    : owner.m_20182_().m_82549_(away.m_82541_().m_82490_(COVER));
            merc.m_21573_().m_26519_(flank.f_82479_, flank.f_82480_, flank.f_82481_, 1.0);
            return;
        }
        if (SafeFooting.on()) {
            Path path = SafeFooting.chase(merc, target);
            // When SafeFooting finds no path, the mercenary stops rather than falling back to a
            // direct chase.
            if (path != null) merc.m_21573_().m_26536_(path, 1.0);
            else merc.m_21573_().m_26573_();
        } else {
            merc.m_21573_().m_5624_(target, 1.0);
        }
    }

    /** Turns some of the mobs attacking the owner onto this mercenary. */
    private void taunt() {
        ServerPlayer owner = merc.owner();
        if (owner == null || owner.m_9236_() != merc.m_9236_()) return;
        List<Mob> foes = merc.m_9236_().m_6443_(Mob.class,
                owner.m_20191_().m_82400_(TAUNT_RANGE),
                m -> m.m_5448_() == owner && MercRules.foe(m)
                        && !(m instanceof Creeper));
        for (Mob foe : foes) {
            // Each qualifying foe is rolled on its own, so with TAUNT_CHANCE 0.5 about half of
            // them switch to the mercenary. Creepers are left out by the filter above.
            if (merc.m_217043_().m_188501_() < TAUNT_CHANCE) {
                foe.m_6710_(merc);
                merc.m_5496_(SoundEvents.f_12346_, 0.8f, 0.9f + merc.m_217043_().m_188501_() * 0.2f);
                taunts++;
            }
        }
    }

    public static final double RANGED_RANGE = 24.0;

    /** Whether a ranged foe nearby is aiming at this mercenary. */
    private boolean rangedFoeAims() {
        // The area is a box inflated by 24 blocks, so corner mobs somewhat farther than 24 still
        // count.
        return !merc.m_9236_().m_6443_(Mob.class, merc.m_20191_().m_82400_(RANGED_RANGE), m ->
                m.m_5448_() == merc
                        && (m instanceof RangedAttackMob || m instanceof SpitterZombie
                                || m instanceof CowboyZombie)
                        && MercRules.foe(m)).isEmpty();
    }

    public static final double CREEPER_NEAR = 4.0;
    public static final double CREEPER_AWAY = 6.0;
    public static final int CREEPER_EVERY = 10;
    public static final int RANGED_EVERY = 10;
    public static final int REPATH = 5;
    @Nullable private Creeper creeper;
    private int repath, rangedCheck, tauntCheck, creeperCheck, creeperLook;

    public static final double ENGINEER_REACH = 2.5;

    public static final double ENGINEER_LEASH = 2.0;

    @Nullable
    private Creeper swellingCreeper() {
        List<Creeper> near = merc.m_9236_().m_6443_(Creeper.class,
                merc.m_20191_().m_82400_(CREEPER_NEAR), c -> c.m_6084_() && c.m_32310_() > 0);
        // This returns the first match from the query, not necessarily the nearest creeper.
        return near.isEmpty() ? null : near.get(0);
    }

    private boolean inReach(LivingEntity target) {
        double arm = merc.m_20205_() * 2.0;
        // Squared distance is compared with arm squared plus the target's raw m_20205_ value. With
        // 0.6 from m_20205_ on both, arm is 1.2 and the limit is 1.44 + 0.6 = 2.04. Line of sight
        // is also required.
        return merc.m_20280_(target) <= arm * arm + target.m_20205_() && merc.m_21574_().m_148306_(target);
    }

    private void guard() {
        // Until game time reaches shieldDownUntil, the shield is kept down.
        if (merc.m_9236_().m_46467_() < merc.shieldDownUntil) { lower(); return; }
        if (WarriorKind.isShield(merc.m_21206_())
                && !(merc.m_6117_() && merc.m_7655_() == InteractionHand.OFF_HAND)) {
            merc.m_6672_(InteractionHand.OFF_HAND);
        }
        // FLAG_SHIELD mirrors whether the off-hand shield is actually raised, even when there is no
        // shield.
        merc.setFlag(Mercenary.FLAG_SHIELD, merc.m_6117_() && merc.m_7655_() == InteractionHand.OFF_HAND);
    }

    private void lower() {
        if (merc.m_6117_() && WarriorKind.isShield(merc.m_21211_())) merc.m_5810_();
        // The flag is cleared even when no shield was being used.
        merc.setFlag(Mercenary.FLAG_SHIELD, false);
    }

    /** Looks at the target and, when nearly still, turns the whole body toward it. */
    private void face(LivingEntity target) {
        merc.m_21563_().m_24960_(target, 30f, 30f);
        // The body is turned only when horizontal squared speed is under 0.003, so it does not
        // fight the movement heading.
        if (merc.m_20184_().m_165925_() < 0.003) {
            float y = (float) (Mth.m_14136_(target.m_20189_() - merc.m_20189_(), target.m_20185_() - merc.m_20185_())
                    * (180f / Math.PI)) - 90f;
            merc.m_146922_(y);
            merc.m_5618_(y);
            merc.m_5616_(y);
        }
    }
}
