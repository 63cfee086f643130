package com.zenrovel.warrior;

import com.zenrovel.effect.StunnedEffect;
import com.zenrovel.registry.ModSounds;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * The Captain's short ground dash: when it may start, whether the ground along it is safe, and the hit
 * at its end.
 */
public final class CaptainDash {

    private CaptainDash() {}

    /** Flat distance band to the target in which a dash may start. */
    public static final double MIN = 3;
    public static final double MAX = 6;
    /** Largest height difference to the target for a dash. */
    public static final double RISE = 1;

    /** Dash speed, in blocks per tick. */
    public static final double SPEED = 0.7;

    /** Distance a dash may carry past the target. */
    public static final double OVERRUN = 1;

    /** Deepest drop a dash will run down. */
    public static final double MAX_DROP = 3;

    /** Highest step up a dash will take. */
    static final double STEP = 0.6;

    /** Damage and knockback of the hit at the end of a dash. */
    public static final float DAMAGE = 5;
    public static final double KNOCK = 1.4;

    /** Ticks of windup before the dash moves. */
    public static final int WINDUP = 8;
    /** Ticks the Captain is stunned after a blocked hit. */
    public static final int STUN = 20;

    /** Timings, in ticks. */
    public static final int RECOVER = 6;
    public static final int COOLDOWN = 120;
    public static final int RAGE_COOLDOWN = 80;
    public static final int GAP = 40;
    public static final int CHECK = 5;
    public static final int RETRY = 20;

    // --- tallies -----------------------------------------------------------------------------------

    public static int dashes;
    public static int hits;
    public static int blocked;

    /** The target's motion right after the last landed hit. */
    @Nullable public static Vec3 lastKnock;

    public static void resetCounts() {
        dashes = 0; hits = 0; blocked = 0; lastKnock = null;
    }

    /** Ticks a dash over this flat distance may take, with two to spare. */
    public static int longest(double flat) {
        // With flat distance 6: (6 + 1) / 0.7 = 10, rounded up, plus 2 gives 12 ticks.
        return Mth.m_14165_((flat + RISE) / SPEED) + 2;
    }

    /** Whether the target is inside the dash band and close enough in height. */
    public static boolean inRange(Mob mob, LivingEntity target) {
        double dx = target.m_20185_() - mob.m_20185_();
        double dz = target.m_20189_() - mob.m_20189_();
        double d = Math.sqrt(dx * dx + dz * dz);
        // Flat distance is horizontal only; the height gap is checked apart against RISE.
        return d >= MIN && d <= MAX && Math.abs(target.m_20186_() - mob.m_20186_()) <= RISE;
    }

    /** Whether every column along the dash from the mob's position is safe to cross. */
    public static boolean run(CaptainLeap.Cells c, Mob mob, double ux, double uz, double length) {
        return run(c, mob.m_20185_(), mob.m_20186_(), mob.m_20189_(), ux, uz, length);
    }

    /** Checks each column the line from the start point crosses, once per column. */
    public static boolean run(CaptainLeap.Cells c, double x0, double y0, double z0,
                              double ux, double uz, double length) {
        // The base row comes from the feet plus half a block, rounded down, so a start on a slab
        // top rounds to the block above it.
        int base = Mth.m_14107_(y0 + 0.5);
        long last = Long.MIN_VALUE;
        // Samples every quarter block up to the full length, plus a small margin so the endpoint
        // is still included.
        for (double t = 0.25; t <= length + 1e-6; t += 0.25) {
            int bx = Mth.m_14107_(x0 + ux * t), bz = Mth.m_14107_(z0 + uz * t);
            // Packs both column coordinates into one long; the mask keeps a negative z from
            // spilling into the x bits.
            long key = (long) bx << 32 ^ (bz & 0xffffffffL);
            if (key == last) continue;   // the ray revisits every column several times
            last = key;
            if (!safe(c, bx, bz, base, y0)) return false;
        }
        return true;
    }

    /**
     * A column is safe when it is known and free of hazards, its floor is neither too high to step onto nor
     * too deep to drop to, and everything from the floor to head height above the higher of floor and start
     * is empty and not hot.
     */
    static boolean safe(CaptainLeap.Cells c, int bx, int bz, int base, double y0) {
        CaptainLeap.Col col = CaptainLeap.column(c, bx, bz, base);
        // A top of plus or minus 1e9 means no floor was found in the column, which is treated as
        // unsafe.
        if (col == null || col.hazard() || col.top() == 1e9 || col.top() == -1e9) {
            return false;
        }
        // The 1e-3 margin lets a floor exactly STEP above or MAX_DROP below still pass.
        if (col.top() > y0 + STEP + 1e-3 || col.top() < y0 - MAX_DROP - 1e-3) {
            return false;
        }
        int marker = Mth.m_14165_(col.top() - 1e-3);
        // The clearance reaches 1.8 above the higher of floor and start. Floor 64.5 with a start
        // at 64 checks up to row 66.
        int stop = Mth.m_14107_(Math.max(col.top(), y0) + 1.8);
        for (int y = marker; y <= stop; y++) {
            BlockState s = c.state(bx, y, bz);
            if (s == null || LungeArc.hot(s) || !c.shape(s, bx, y, bz).m_83281_()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Swings at the target. A blocked hit bounces the Captain back, stuns it and returns {@code true};
     * otherwise the target is hurt and knocked back (with some lift unless fully knockback resistant) and
     * {@code false} is returned.
     */
    public static boolean hit(ServerLevel level, Mob mob, LivingEntity target, double ux, double uz) {
        DamageSource src = mob.m_269291_().m_269333_(mob);
        mob.m_6674_(InteractionHand.MAIN_HAND);
        // Blocked: the Captain bounces back and is stunned.
        if (target.m_21254_() && target.m_21275_(src)) {
            // The blocked hit is still sent, so the shield takes its normal block effect.
            target.m_6469_(src, DAMAGE);
            blocked++;
            mob.m_20334_(-ux * 0.55, 0.30, -uz * 0.55);
            mob.f_19812_ = true;
            StunnedEffect.stun(mob, STUN);
            CaptainRage.sound(level, mob, SoundEvents.f_12346_, 1f, 0.7f);
            level.m_8767_(ParticleTypes.f_123797_, target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.6,
                target.m_20189_(), 10, 0.3, 0.3, 0.3, 0.2);
            return true;
        }
        if (target.m_6469_(src, DAMAGE)) {
            hits++;
            double kx = ux, kz = uz;
            double resist = target.m_21133_(Attributes.f_22278_);
            // Knockback direction is given reversed, so the target is pushed along the dash
            // direction.
            target.m_147240_(KNOCK, -kx, -kz);
            if (resist < 1) {
                Vec3 m = target.m_20184_();
                // The lift only raises upward motion to 0.35 and never lowers a stronger one.
                target.m_20334_(m.f_82479_, Math.max(m.f_82480_, 0.35), m.f_82481_);
            }
            // Marks the target's motion changed so clients get the knockback.
            target.f_19864_ = true;
            lastKnock = target.m_20184_();
        }
        CaptainRage.sound(level, mob, SoundEvents.f_12314_, 1f, 0.6f);
        CaptainRage.sound(level, mob, SoundEvents.f_12057_, 0.8f, 0.8f);
        return false;
    }

    /** A growl and a puff of breath in front of the face. */
    public static void snort(ServerLevel level, Mob mob) {
        CaptainRage.sound(level, mob, ModSounds.CAPTAIN_GROWL.get(), 0.8f, 1.45f);
        level.m_8767_(ParticleTypes.f_123759_, mob.m_20185_() + mob.m_20154_().f_82479_ * 0.4,
            mob.m_20188_() - 0.15, mob.m_20189_() + mob.m_20154_().f_82481_ * 0.4, 3, 0.05, 0.02, 0.05, 0.01);
    }

    /** Dust kicked up at the feet. */
    public static void dust(ServerLevel level, Mob mob) {
        level.m_8767_(ParticleTypes.f_123796_,
            mob.m_20185_(), mob.m_20186_() + 0.1, mob.m_20189_(), 2, 0.2, 0.02, 0.2, 0.01);
    }
}
