package com.zenrovel.entity;

import it.unimi.dsi.fastutil.ints.Int2IntMap;
import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;

import javax.annotation.Nullable;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Arm poses and grip-point math for the mutant zombie's grab and throw, plus the client-side record of
 * which mutant holds which player.
 */
public final class MutantGrip {

    // ── Geometry.

    public static final float SCALE = 1.22f;
    /**
     * Forward lean of the torso in radians, added to the pose's body X angle.
     */
    public static final float HUNCH = 0.5f;

    // ── Limb offsets, in model pixels.
    static final float BODY_Y = 5.5f, BODY_Z = 1.5f;
    /**
     * The arm's vertical offset is written as two parts, -19 and -1.5, giving -20.5 pixels.
     */
    static final float ARM_X = -12f, ARM_Y = -19f - 1.5f, ARM_Z = -0.5f;
    static final float FORE_X = -3.5f, FORE_Y = 12f;
    /** Grip point along the forearm. */
    public static final float GRIP_Y = 21.5f;
    /** How far the held entity's feet hang below the grip point. */
    public static final double WAIST = 0.9;

    // ── Grab timeline, in ticks.
    public static final float OPENED = 4f;    // fingers open
    public static final float REACHED = 7f;   // arm fully out
    public static final float CLOSED = 13f;   // fingers closed
    public static final float LIFTED = 19f;   // arm fully lifted
    public static final float WIND = 26f;     // wind-up for the throw starts
    public static final float THROWN = 30f;   // the throw starts from this pose
    public static final float SWING = 3f;     // throw swing
    public static final float BACK = 8f;      // back at rest after the throw
    /** fling value: no throw. */
    public static final int NO_FLING = 1000;
    public static final int DROP = 999;       // fling value: let go without a direction

    public record Pose(float bodyX, float bodyY, float armX, float armY, float armZ,
                       float foreX, float curl) {
        Pose lerp(Pose to, float k) {
            return new Pose(Mth.m_14179_(k, bodyX, to.bodyX), Mth.m_14179_(k, bodyY, to.bodyY),
                    Mth.m_14179_(k, armX, to.armX), Mth.m_14179_(k, armY, to.armY),
                    Mth.m_14179_(k, armZ, to.armZ), Mth.m_14179_(k, foreX, to.foreX),
                    Mth.m_14179_(k, curl, to.curl));
        }
        Pose plus(float bx, float by, float ax, float ay, float fx) {
            return new Pose(bodyX + bx, bodyY + by, armX + ax, armY + ay, armZ, foreX + fx, curl);
        }

        /** Same pose with another finger curl. */
        Pose curl(float c) { return new Pose(bodyX, bodyY, armX, armY, armZ, foreX, c); }
    }

    /** Rest pose, fist closed. */
    static final Pose REST = new Pose(0f, 0f, -0.5f, 0f, 0.12f, -0.15f, 1f);
    /** Arm reached out, hand open. */
    static final Pose OUT = new Pose(0.6f, 0f, -0.596f, -0.456f, 0.05f, -1.863f, 0f);
    /** Arm lifted. */
    static final Pose UP = new Pose(0f, 0f, -1.137f, -0.315f, 0.05f, -0.974f, 1f);

    private MutantGrip() {}

    /** Smoothstep over [0, 1]. */
    private static float smooth(float k) {
        k = Mth.m_14036_(k, 0f, 1f);
        return k * k * (3f - 2f * k);
    }

    /** Arm pose at tick {@code t} of the act. {@code fling} — throw angle in degrees, or NO_FLING / DROP. */
    public static Pose pose(MutantZombie.Act act, float t, float lift, int fling) {
        Pose pose;
        if (act == MutantZombie.Act.GRAB_THROW) {
            Pose from = pose(MutantZombie.Act.GRAB, THROWN, lift, fling);
            // Swing toward the throw direction, opening the fist.
            float out = 1f - Mth.m_14036_(t / SWING, 0f, 1f);
            pose = from.lerp(swing(fling), 1f - out * out)
                    .curl(1f - Mth.m_14036_(t / 2f, 0f, 1f));
            // Then back to rest.
            float back = smooth((t - SWING) / 5f);
            // Once the return to rest starts, the curl follows its progress back to a closed fist.
            pose = pose.lerp(REST, back).curl(back > 0f ? back : pose.curl());
        } else {
            // Reaching takes 7 ticks, matching REACHED; the curl below opens by OPENED and closes
            // from 10 to CLOSED.
            pose = REST.lerp(OUT, smooth(t / REACHED));             // reach out
            // Open, stay open, then close on the victim.
            float curl = t < OPENED ? 1f - t / OPENED
                    : t < 10f ? 0f
                    : Mth.m_14036_((t - 10f) / 3f, 0f, 1f);
            // Lifting runs from tick 13 to 19 (CLOSED to LIFTED); lift sets how far toward UP, and
            // a negative lift stays at OUT.
            pose = pose.lerp(OUT.lerp(UP, Math.max(0f, lift)), smooth((t - CLOSED) / 6f)); // lift
            float shake = Mth.m_14036_((t - LIFTED) / 2f, 0f, 1f);  // shake while held up
            if (shake > 0f)
                pose = pose.plus(0f, 0f, 0f, 0.05f * shake * Mth.m_14031_(t * 2.1f),
                        0.05f * shake * Mth.m_14031_(t * 1.7f + 1f));
            // The wind-up eases in over 4 ticks from WIND, reaching full strength at THROWN.
            float wind = fling == NO_FLING ? 0f : smooth((t - WIND) / 4f);
            if (wind > 0f) {
                // Degrees to radians; a DROP winds straight back with no sideways part.
                float side = fling == DROP ? 0f : Mth.m_14031_(fling * 0.017453292f);
                pose = pose.plus(0f, -0.15f * side * wind, -0.25f * (1f - Math.abs(side)) * wind,
                        -0.18f * side * wind, 0f); // wind up away from the throw direction
            }
            return pose.curl(curl);
        }
        return pose;
    }

    /** End pose of the throw swing toward {@code fling} degrees; a fixed pose for DROP and NO_FLING. */
    static Pose swing(int fling) {
        if (fling == DROP || fling == NO_FLING) return new Pose(0.25f, 0f, -0.9f, -0.2f, 0.05f, -0.6f, 0f);
        float g = fling * 0.017453292f;
        float sin = Mth.m_14031_(g), cos = Mth.m_14089_(g);
        float fwd = Math.max(0f, cos), back = Math.max(0f, -cos);
        float sideM = Mth.m_14031_(g);
        return new Pose(
                0.1f + 0.25f * fwd - 0.3f * back,
                0.4f * sin,
                -1.4f - 0.3f * fwd - 1.5f * back,
                Mth.m_14031_(g),
                0.05f + 0.4f * Math.max(0f, sideM),
                -0.25f,
                0f);
    }

    // ── Joint chain.

    /** Grip point relative to the mutant's position, in blocks, following the model's joint chain. */
    public static Vec3 grip(Pose pose, float bodyYaw) {
        // Each step has to match the model's joint order; reordering the rotations or translations
        // moves the grip point. Model pixels are divided by 16 for blocks.
        Matrix4f m = new Matrix4f().rotateY((180f - bodyYaw) * 0.017453292f)
                .scale(-SCALE, -SCALE, SCALE).translate(0, -1.501f, 0)
                .translate(0, BODY_Y / 16f, BODY_Z / 16f)
                .rotateZYX(0f, pose.bodyY, HUNCH + pose.bodyX)         // torso
                .translate(ARM_X / 16f, ARM_Y / 16f, ARM_Z / 16f)
                .rotateZYX(pose.armZ, pose.armY, pose.armX)            // arm
                .translate(FORE_X / 16f, FORE_Y / 16f, 0)
                .rotateX(pose.foreX);                                   // forearm
        Vector3f p = m.transformPosition(new Vector3f(0, GRIP_Y / 16f, 0));
        return new Vec3(p.x(), p.y(), p.z());
    }

    /**
     * Where the held entity's feet go: the grip point, WAIST below.
     */
    public static Vec3 feet(Pose pose, Vec3 at, float bodyYaw) {
        // WAIST is a drop in world space, applied after the grip offset is added to the mutant
        // position.
        return at.m_82549_(grip(pose, bodyYaw)).m_82492_(0, WAIST, 0);
    }

    // ── Client-side holding.

    /** Held player id → mutant id, on the client. */
    private static final Int2IntMap HELD = new Int2IntOpenHashMap();

    static void heldOnClient(int mutantId, int before, int playerId) {
        // The old entry is removed only if it still points to this mutant, so another mutant's
        // newer grip is kept.
        if (before >= 0 && HELD.get(before) == mutantId) HELD.remove(before);
        if (playerId >= 0) HELD.put(playerId, mutantId);
    }

    /** The mutant holding this player up, if any; stale entries are dropped. */
    @Nullable
    public static MutantZombie holder(Player player) {
        if (!HELD.containsKey(player.m_19879_())) return null;
        Entity e = player.m_9236_().m_6815_(HELD.get(player.m_19879_()));
        if (!(e instanceof MutantZombie mutant) || !mutant.m_6084_()
                || mutant.heldId() != player.m_19879_()) {
            HELD.remove(player.m_19879_());
            return null;
        }
        // A negative grip lift means the player is held but not lifted, so nobody counts as
        // holding them up.
        return mutant.gripLift() >= 0f ? mutant : null;
    }
}
