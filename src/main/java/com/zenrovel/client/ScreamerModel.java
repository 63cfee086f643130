/*
 * Poses a hunched humanoid mob that has a jaw on its head and a scalable throat sac on its torso,
 * driven by the entity's state. m_6973_ first builds an idle and locomotion pose into per-call
 * scratch fields. It then lets statePose overlay the INHALE or SCREAM pose, or lets settle blend a
 * state that just ended back to idle. Only at the end are those fields written to the parts: the
 * torso is rotated about the hip, and the head and shoulders are placed on the rotated torso
 * through bodyPoint. A weakly keyed per-entity Memory keeps the previous state and its last time
 * so that settle can replay it.
 */
package com.zenrovel.client;

import com.zenrovel.entity.ScreamerZombie;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.model.AnimationUtils;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

public class ScreamerModel extends HumanoidModel<ScreamerZombie> {
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            new ResourceLocation("zenrovel", "screamer"), "main");

    // ---- Silhouette constants ----
    private static final float HUNCH        = 0.3f;   // forward torso lean
    private static final float LEAN_INHALE  = -0.02f; // torso lean while inhaling
    private static final float LEAN_SCREAM  = 0.55f;  // torso lean at full scream
    /**
     * HIP_Y and HIP_Z are the point where the torso's bottom is pinned each frame, and also the
     * leg pivots. TORSO is that point's distance below the torso pivot in torso space.
     */
    private static final float HIP_Y        = 12f;
    private static final float HIP_Z        = 1.5f;
    private static final float LEG_X        = 2f;
    private static final float TORSO        = 11f;
    /**
     * The head attaches at (0, -NECK, 0) in torso space, and the arms attach at (±SHOULDER_X,
     * SHOULDER_Y, 0).
     */
    private static final float NECK         = 3f;
    private static final float SHOULDER_X   = 5f;
    private static final float SHOULDER_Y   = 2.5f;
    private static final float HEAD_INHALE  = -0.8f;  // head tipped up while drawing breath in
    private static final float HEAD_SCREAM  = -0.25f; // head pitch during the scream
    private static final float HEAD_SINK    = 1.5f;   // px the head sinks toward the chest
    private static final float LOOK_UP      = -1f;
    private static final float LOOK_DOWN    = 0.05f;
    /**
     * Each of these values is a symmetric clamp on head yaw. side picks between them by run amount
     * and state.
     */
    private static final float LOOK_SIDE      = 0.4f;   // head yaw limit while running
    private static final float LOOK_SIDE_ARMS = 0.3f;   // head yaw limit with arms up
    private static final float LOOK_SIDE_RAISED = 0.2f; // head yaw limit while aggressive
    private static final float LOOK_SIDE_STRAIN = 0.3f;
    private static final float THRUST       = 1.5f;   // px forward head thrust during a scream
    // ---- Mouth ----
    private static final float JAW_IDLE     = 0.30f;
    private static final float JAW_INHALE   = 0.40f;
    private static final float JAW_SCREAM   = 1.15f;
    // ---- Throat sac scale ----
    private static final float SAC_REST       = 1.15f;
    private static final float SAC_FULL_X     = 1.6f;
    private static final float SAC_FULL_Y     = 1.45f;
    private static final float SAC_FULL_Z     = 2.2f;
    private static final float SAC_EMPTY      = 0.45f;
    // ---- Arm poses during inhale and scream ----
    private static final float ARM_INHALE_X = 0.35f;
    private static final float ARM_INHALE_Z = 0.5f;
    private static final float ARM_SCREAM_X = 0.55f;
    private static final float ARM_SCREAM_Z = 1.05f;
    private static final float ARM_SPREAD   = 0.3f;   // outward arm yaw
    // ---- Locomotion blend by limb swing amount ----
    private static final float RUN_FROM   = 0.6f;
    private static final float RUN_FULL   = 0.85f;
    private static final float TREMBLE_INHALE = 0.025f;
    private static final float TREMBLE_SCREAM = 0.09f;
    // ---- Settle after a state ends ----
    private static final float SETTLE     = 7f;   // ticks to unwind back to the idle pose
    private static final float CHOKE_JERK = 0.5f; // head pitch jerk after an interrupted inhale
    private static final float CHOKE_FOLD  = 0.25f; // torso lean jerk after an interrupted inhale
    private static final float CHOKE_WOBBLE = 0.3f; // sac wobble amplitude as it empties

    private final ModelPart jaw;
    private final ModelPart sac;
    /**
     * Memory is kept per entity because the scratch fields below are overwritten on every call.
     * The WeakHashMap keys let an entry go once its entity is no longer referenced elsewhere.
     */
    private final Map<ScreamerZombie, Memory> memory = new WeakHashMap<>();

    // ---- per-render pose values, written to the parts at the end of setupAnim ----
    private float lean, headX, jawX, sacX, sacY, sacZ, thrust, tremble, brace;
    /**
     * sink lowers the head in pixels, and side is the current head yaw limit in radians.
     */
    private float sink, side;
    /**
     * Scratch space for settle: 11 scalar pose values plus three rotations for each arm make 17
     * slots.
     */
    private final float[] idle = new float[17];
    /**
     * Each bodyPoint call overwrites these, so every result is copied out before the next call.
     */
    private float px, py, pz; // body-point scratch

    /**
     * last and lastT track the current state and the latest t seen in it. from and fromT freeze
     * the state that was left and its final time.
     */
    private static final class Memory {
        ScreamerZombie.State last;
        float lastT;
        ScreamerZombie.State from; // the state a settle is unwinding out of
        float fromT;
    }

    /**
     * jaw and sac are children of the head and body parts, matching how createBodyLayer nests
     * them.
     */
    public ScreamerModel(ModelPart root) {
        super(root);
        this.jaw = f_102808_.m_171324_("jaw");
        this.sac = f_102810_.m_171324_("sac");
    }

    /**
     * The default pivots here equal what m_6973_ computes at HUNCH lean with no yaw or roll. The
     * torso pivot (0, 1.49, -1.75) keeps the hip point at (0, 12, 1.5), and the neck and shoulder
     * points land on the head and arm pivots.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();

        // Small flat head.
        PartDefinition head = root.m_171599_("head", CubeListBuilder.m_171558_()
                        .m_171514_(0, 0)
                      .m_171481_(-4f, -5f, -5f, 8f, 5f, 8f)
                        .m_171514_(0, 24)
                      .m_171481_(-3.5f, 0f, -1f, 7f, 4f, 4f),
                PartPose.m_171419_(0f, -1.38f, -2.64f));

        // Jaw: lower plate, inner liner and two mirrored lip flanges.
        head.m_171599_("jaw", CubeListBuilder.m_171558_()
                        .m_171514_(0, 14)
                        .m_171481_(-4f, 0f, -7f, 8f, 3f, 7f)
                        .m_171514_(24, 31)
                        .m_171481_(-3f, 3f, -7f, 6f, 1f, 3f)
                        .m_171514_(52, 14)
                        .m_171481_(-3.5f, -2f, -7f, 1f, 2f, 1f)
                        .m_171514_(52, 14).m_171480_()
                        .m_171481_(2.5f, -2f, -7f, 1f, 2f, 1f),
                PartPose.m_171423_(0f, 0f, 0f, 0.3f, 0f, 0f));

        root.m_171599_("hat", CubeListBuilder.m_171558_()
                        .m_171514_(32, 0)
                        .m_171488_(-4f, -5f, -5f, 8f, 5f, 8f, new CubeDeformation(0.5f)),
                PartPose.m_171419_(0f, -1.38f, -2.64f));

        // This default pitch of 0.3 equals HUNCH.
        PartDefinition body = root.m_171599_("body", CubeListBuilder.m_171558_()
                        .m_171514_(30, 14)
                        .m_171481_(-4f, 0f, -1.5f, 8f, 11f, 3f),
                PartPose.m_171423_(0f, 1.49f, -1.75f, 0.3f, 0f, 0f));
        body.m_171599_("neck", CubeListBuilder.m_171558_()
                        .m_171514_(52, 18)
                        .m_171481_(-1.5f, -4f, -1f, 3f, 5f, 3f),
                PartPose.f_171404_);

        // Throat sac on the chest front, built from four boxes and scaled around its pivot.
        body.m_171599_("sac", CubeListBuilder.m_171558_()
                        .m_171514_(24, 35)
                        .m_171481_(-3f, 0f, -4f, 6f, 5f, 4f)
                        .m_171514_(24, 44)
                        .m_171481_(-3.5f, 1f, -3.5f, 7f, 3f, 3f)
                        .m_171514_(44, 44)
                        .m_171481_(-2f, -0.5f, -3f, 4f, 6f, 2f)
                        .m_171514_(44, 35)
                        .m_171481_(-2f, 1f, -5f, 4f, 3f, 1f),
                PartPose.m_171419_(0f, 1.5f, -1.5f));

        root.m_171599_("right_arm", CubeListBuilder.m_171558_()
                        .m_171514_(0, 32)
                        .m_171481_(-2f, -2f, -1.5f, 3f, 13f, 3f),
                PartPose.m_171419_(-5f, 3.88f, -1.01f));
        root.m_171599_("left_arm", CubeListBuilder.m_171558_()
                        .m_171514_(0, 32).m_171480_()
                        .m_171481_(-1f, -2f, -1.5f, 3f, 13f, 3f),
                PartPose.m_171419_(5f, 3.88f, -1.01f));
        root.m_171599_("right_leg", CubeListBuilder.m_171558_()
                        .m_171514_(12, 32)
                        .m_171481_(-1.5f, -1f, -1.5f, 3f, 13f, 3f),
                PartPose.m_171419_(-LEG_X, HIP_Y, HIP_Z));
        root.m_171599_("left_leg", CubeListBuilder.m_171558_()
                        .m_171514_(12, 32).m_171480_()
                        .m_171481_(-1.5f, -1f, -1.5f, 3f, 13f, 3f),
                PartPose.m_171419_(LEG_X, HIP_Y, HIP_Z));

        // Texture atlas size: 64 by 64.
        return LayerDefinition.m_171565_(mesh, 64, 64);
    }

    /**
     * The superclass pose runs first. The arm animation, run blend, settle snapshot and head-yaw
     * clamp all start from the rotations it leaves in the parts.
     */
    @Override
    public void m_6973_(ScreamerZombie entity, float limbSwing, float limbSwingAmount,
                         float ageInTicks, float netHeadYaw, float headPitch) {
        super.m_6973_(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        // When this flag is set, the running arm swing is disabled and the tighter
        // LOOK_SIDE_RAISED yaw limit is used.
        boolean scream = entity.m_5912_();

        // Zombie arm pose, spread slightly outward.
        AnimationUtils.m_102102_(f_102812_, f_102811_, scream, f_102608_, ageInTicks);
        // Mirrored yaw offsets, so both arms angle outward by the same amount.
        f_102811_.f_104204_ += ARM_SPREAD;
        f_102812_.f_104204_ -= ARM_SPREAD;

        // Locomotion blend: when running and not aggressive, the arms swing at the sides.
        float run = scream ? 0f : smooth((limbSwingAmount - RUN_FROM) / (RUN_FULL - RUN_FROM));
        // By weight run, the arms blend toward an opposite-phase swing of 0.2 ∓ 1.4·phase, with
        // yaw set to zero and roll set to ±0.25.
        if (run > 0f) {
            float phase = Mth.m_14089_(limbSwing * 0.6662f) * limbSwingAmount;
            f_102811_.f_104203_ = Mth.m_14179_(run, f_102811_.f_104203_, 0.2f - phase * 1.4f);
            f_102812_.f_104203_ = Mth.m_14179_(run, f_102812_.f_104203_, 0.2f + phase * 1.4f);
            f_102811_.f_104204_ = Mth.m_14179_(run, f_102811_.f_104204_, 0f);
            f_102812_.f_104204_ = Mth.m_14179_(run, f_102812_.f_104204_, 0f);
            f_102811_.f_104205_ = Mth.m_14179_(run, f_102811_.f_104205_, 0.25f);
            f_102812_.f_104205_ = Mth.m_14179_(run, f_102812_.f_104205_, -0.25f);
        }

        // Idle is a hunched stance with a slow breathing sway.
        lean = HUNCH + 0.15f * run + 0.02f * Mth.m_14031_(ageInTicks * 0.1f);
        // Clamps the pitch left by super to [-1, 0.05], so the head can tip well up but barely
        // down.
        headX = Mth.m_14036_(f_102808_.f_104203_, LOOK_UP, LOOK_DOWN);
        // The absolute cosine gives a jaw bob twice per stride cycle, scaled by how fast the legs
        // swing.
        jawX = JAW_IDLE + 0.05f * Mth.m_14031_(ageInTicks * 0.08f)
                + 0.12f * Mth.m_14154_(Mth.m_14089_(limbSwing * 0.6662f)) * limbSwingAmount;
        // Sac breathing sway.
        sacX = SAC_REST + 0.04f * Mth.m_14031_(ageInTicks * 0.1f);
        // At rest the sac breathes uniformly on all three axes.
        sacY = sacX;
        sacZ = sacX;
        thrust = 0f;
        tremble = 0f;
        brace = 0f;
        sink = 0f;
        // Because run is 0 when aggressive, that case always gives 0.2. Otherwise the limit goes
        // from 0.3 when still to 0.4 at full run.
        side = Mth.m_14179_(run, scream ? LOOK_SIDE_RAISED : LOOK_SIDE_ARMS, LOOK_SIDE);

        // ---- State machine ----
        // Extrapolates the synched stateTicks with the render time so the pose moves
        // continuously between syncs.
        float t = Math.max(0f, entity.stateTicks + (ageInTicks - entity.f_19797_));
        // t is extrapolated from the synced stateTicks and clamped at 0.
        ScreamerZombie.State state = entity.getState();
        // A Memory is created on the first render of each entity.
        Memory seen = memory.computeIfAbsent(entity, k -> new Memory());
        // This runs only when the state changes. The old state and the last t seen in it become
        // the settle source, so settle replays the pose that was on screen just before the switch.
        if (seen.last != state) { seen.from = seen.last; seen.fromT = seen.lastT; seen.last = state; }
        seen.lastT = t;
        // settle runs only while IDLE, only during its first SETTLE ticks, and only when the
        // previous state was not IDLE.
        if (state != ScreamerZombie.State.IDLE) {
            statePose(state, t, ageInTicks);
        } else if (seen.from != null && seen.from != ScreamerZombie.State.IDLE && t < SETTLE) {
            // If the entity has been idle longer than SETTLE, the idle pose built above is used
            // unchanged.
            settle(seen.from, seen.fromT, t, ageInTicks);
        }

        // One shared shake drives the torso roll and, scaled by -1.5, a head counter-roll.
        float shake2 = tremble * Mth.m_14031_(ageInTicks * 2.9f);

        // The torso rotates around the hips: its pivot is placed so the hip point stays fixed.
        f_102810_.f_104203_ = lean + tremble * 0.5f * Mth.m_14031_(ageInTicks * 3.7f);
        // The torso pivot is zeroed first because bodyPoint adds the current pivot. The result is
        // then only the rotated offset of the hip point. With lean 0.3 and no yaw or roll, that
        // offset is (0, 10.51, 3.25).
        f_102810_.f_104205_ = shake2;
        f_102810_.f_104200_ = 0f;
        f_102810_.f_104201_ = 0f;
        f_102810_.f_104202_ = 0f;
        bodyPoint(0f, TORSO, 0f);
        // Subtracting the offset makes pivot plus rotated offset equal (0, HIP_Y, HIP_Z). In the
        // example this gives a pivot of (0, 1.49, -1.75).
        f_102810_.f_104200_ = -px;
        f_102810_.f_104201_ = HIP_Y - py;
        f_102810_.f_104202_ = HIP_Z - pz;

        // Head follows the top of the neck on the rotated torso.
        bodyPoint(0f, -NECK, 0f);
        // With the example torso pivot, the neck point lands at (0, -1.38, -2.64). sink then moves
        // it down, and thrust moves it forward along negative z.
        f_102808_.f_104200_ = px;
        f_102808_.f_104201_ = py + sink;
        f_102808_.f_104202_ = pz - thrust;
        f_102808_.f_104203_ = headX;
        // The yaw from super is clamped to ±side, and tremble then adds jitter on top of the
        // clamp.
        f_102808_.f_104204_ = Mth.m_14036_(f_102808_.f_104204_, -side, side)
                + tremble * Mth.m_14031_(ageInTicks * 3.3f);
        f_102808_.f_104205_ = -shake2 * 1.5f;
        // The hat part takes the head's final pose, so it stays on the head.
        f_102809_.m_104315_(f_102808_);

        jaw.f_104203_ = jawX;
        jaw.f_104204_ = 0f;
        jaw.f_104205_ = 0f;
        // The sac is scaled around its pivot on the chest.
        sac.f_233553_ = sacX;
        sac.f_233554_ = sacY;
        sac.f_233555_ = sacZ;
        // Sac pitch sways at twice the stride frequency, since 1.3324 is twice 0.6662.
        sac.f_104203_ = 0.08f * Mth.m_14031_(limbSwing * 1.3324f) * limbSwingAmount;
        sac.f_104204_ = 0f;
        sac.f_104205_ = 0f;

        // Shoulders follow the rotated torso; legs stay at the hips.
        bodyPoint(-SHOULDER_X, SHOULDER_Y, 0f);
        // With the example torso, (-5, 2.5, 0) lands at (-5, 3.88, -1.01), which is the arm pivot
        // in the layer.
        f_102811_.f_104200_ = px;
        f_102811_.f_104201_ = py;
        f_102811_.f_104202_ = pz;
        bodyPoint(SHOULDER_X, SHOULDER_Y, 0f);
        f_102812_.f_104200_ = px;
        f_102812_.f_104201_ = py;
        f_102812_.f_104202_ = pz;
        // The leg pivots are reset to the hips on every call, so the torso lean never moves them.
        f_102813_.f_104200_ = -LEG_X; f_102813_.f_104201_ = HIP_Y; f_102813_.f_104202_ = HIP_Z;
        f_102814_.f_104200_ = LEG_X;  f_102814_.f_104201_ = HIP_Y; f_102814_.f_104202_ = HIP_Z;
        // Opposite roll offsets make the legs splay outward in proportion to brace.
        f_102813_.f_104205_ += 0.08f * brace; // legs splay to brace during the scream
        f_102814_.f_104205_ -= 0.08f * brace;
    }

    /** Per-state pose overrides applied on top of the idle/locomotion pose. */
    private void statePose(ScreamerZombie.State state, float t, float ageInTicks) {
        // p is the inhale progress, capped at 1. Once the inhale time has passed, the pose holds
        // at its end values.
        if (state == ScreamerZombie.State.INHALE) {
            float p = Math.min(t / ScreamerZombie.INHALE_TICKS, 1f);
            // At p = 0.5, k = 0.75 and swell = 0.875, so the sac fills ahead of the head and torso
            // movement.
            float k = 1f - (1f - p) * (1f - p);                   // ease-out
            float swell = 1f - (1f - p) * (1f - p) * (1f - p);    // cubic ease-out for the swell
            // Gulps that fade out as the inhale completes.
            float gulp = Mth.m_14031_(p * (float) Math.PI * 4f) * (1f - p);
            // gulp runs two full sine cycles over the inhale, fading by (1 − p). It dips the lean
            // and bumps the jaw and sac.
            lean = Mth.m_14179_(k, lean, LEAN_INHALE) - 0.06f * gulp;
            headX = Mth.m_14179_(k, headX, HEAD_INHALE);
            jawX = Mth.m_14179_(k, jawX, JAW_INHALE) + 0.1f * gulp;
            sacX = Mth.m_14179_(swell, sacX, SAC_FULL_X);
            sacY = Mth.m_14179_(swell, sacY, SAC_FULL_Y) + 0.08f * gulp;
            sacZ = Mth.m_14179_(swell, sacZ, SAC_FULL_Z) + 0.12f * gulp;
            poseArms(swell, ARM_INHALE_X, ARM_INHALE_Z);
            side = Mth.m_14179_(swell, side, LOOK_SIDE_ARMS);
            // The head sinks by the full HEAD_SINK as the sac fills.
            sink = HEAD_SINK * swell;
            // Tremble starts in the last 40% of the inhale.
            tremble = TREMBLE_INHALE * Mth.m_14036_((p - 0.6f) / 0.4f, 0f, 1f);
        } else if (state == ScreamerZombie.State.SCREAM) {
            // Scream targets start from the INHALE constants, not from the current field values.
            // At t = 1, snap = 1 − (2/3)³ ≈ 0.70.
            float snap = Math.min(t / 3f, 1f); // reaches the scream pose in ~3 ticks
            snap = 1f - (1f - snap) * (1f - snap) * (1f - snap);
            // The sac empties within ~2.5 ticks.
            float empty = Math.min(t / 2.5f, 1f);
            // The sac empties faster than the body snaps: at t = 1, empty = 1 − 0.6³ ≈ 0.78.
            empty = 1f - (1f - empty) * (1f - empty) * (1f - empty);
            // The jaw opens wide after a one-tick delay.
            float gape = Mth.m_14036_((t - 1f) / 3f, 0f, 1f);
            // gape stays 0 until t = 1 and is full at t = 4. At t = 2.5 the raw value of 0.5 eases
            // to 0.75.
            gape = 1f - (1f - gape) * (1f - gape);
            // Blend back to the idle pose between ticks 22 and 30.
            float relax = smooth((t - 22f) / 8f);
            // The jaw quiver grows with snap, so it starts silent.
            float quiver = 0.06f * Mth.m_14031_(ageInTicks * 2f) * snap;
            // The outer blend uses relax as its weight toward the idle values already in the
            // fields. Relax is 0 until t = 22, 0.5 at t = 26, and 1 from t = 30, after which the
            // scream adds nothing.
            lean = Mth.m_14179_(relax, Mth.m_14179_(snap, LEAN_INHALE, LEAN_SCREAM), lean);
            headX = Mth.m_14179_(relax, Mth.m_14179_(snap, HEAD_INHALE, HEAD_SCREAM), headX);
            jawX = Mth.m_14179_(relax, Mth.m_14179_(gape, JAW_INHALE, JAW_SCREAM) + quiver, jawX);
            sacX = Mth.m_14179_(relax, Mth.m_14179_(empty, SAC_FULL_X, SAC_EMPTY), sacX);
            sacY = Mth.m_14179_(relax, Mth.m_14179_(empty, SAC_FULL_Y, SAC_EMPTY), sacY);
            sacZ = Mth.m_14179_(relax, Mth.m_14179_(empty, SAC_FULL_Z, SAC_EMPTY), sacZ);
            // Arms move from the inhale pose to the scream pose by snap, then relax back toward
            // the idle arms.
            float armX = Mth.m_14179_(snap, ARM_INHALE_X, ARM_SCREAM_X);
            float armZ = Mth.m_14179_(snap, ARM_INHALE_Z, ARM_SCREAM_Z);
            f_102811_.f_104203_ = Mth.m_14179_(relax, armX, f_102811_.f_104203_);
            f_102812_.f_104203_ = Mth.m_14179_(relax, armX, f_102812_.f_104203_);
            f_102811_.f_104204_ = Mth.m_14179_(relax, 0f, f_102811_.f_104204_);
            f_102812_.f_104204_ = Mth.m_14179_(relax, 0f, f_102812_.f_104204_);
            f_102811_.f_104205_ = Mth.m_14179_(relax, armZ, f_102811_.f_104205_);
            f_102812_.f_104205_ = Mth.m_14179_(relax, -armZ, f_102812_.f_104205_);
            side = Mth.m_14179_(relax, LOOK_SIDE_ARMS, side);
            // Thrust, sink, tremble and brace are multiplied by (1 − relax), so they reach 0 at t
            // = 30.
            thrust = THRUST * snap * (1f - relax);
            // The head starts sunk by HEAD_SINK and rises as snap grows. At snap 0.7 it still sits
            // about 0.77 px down.
            sink = HEAD_SINK * (1f - snap * snap) * (1f - relax);
            tremble = Mth.m_14179_(snap, TREMBLE_INHALE, TREMBLE_SCREAM) * (1f - relax);
            brace = snap * (1f - relax);
        }
    }

    /** After a state ends, blends from that state's last pose back to the idle pose
     *  over SETTLE ticks. An interrupted inhale empties the sac with a wobble and a jerk. */
    private void settle(ScreamerZombie.State from, float fromT, float t, float ageInTicks) {
        // The idle pose must be stored before statePose, because statePose overwrites these fields
        // and the arm rotations.
        float[] v = idle; // reused scratch buffer holding the idle pose
        v[0] = lean; v[1] = headX; v[2] = jawX; v[3] = sacX; v[4] = sacY; v[5] = sacZ;
        v[6] = thrust; v[7] = tremble; v[8] = brace; v[9] = sink; v[10] = side;
        v[11] = f_102811_.f_104203_; v[12] = f_102811_.f_104204_; v[13] = f_102811_.f_104205_;
        v[14] = f_102812_.f_104203_; v[15] = f_102812_.f_104204_; v[16] = f_102812_.f_104205_;
        // Rebuilds the ended state's pose frozen at fromT, its last seen time.
        statePose(from, fromT, ageInTicks);
        // c runs from 0 toward 1, because the caller only settles while t < SETTLE.
        float c = t / SETTLE;
        // For example, at t = 3.5 this gives w = smooth(0.5) = 0.5.
        float w = smooth(c);
        lean = Mth.m_14179_(w, lean, v[0]);
        headX = Mth.m_14179_(w, headX, v[1]);
        jawX = Mth.m_14179_(w, jawX, v[2]);
        thrust = Mth.m_14179_(w, thrust, v[6]);
        tremble = Mth.m_14179_(w, tremble, v[7]);
        brace = Mth.m_14179_(w, brace, v[8]);
        sink = Mth.m_14179_(w, sink, v[9]);
        side = Mth.m_14179_(w, side, v[10]);
        f_102811_.f_104203_ = Mth.m_14179_(w, f_102811_.f_104203_, v[11]);
        f_102811_.f_104204_ = Mth.m_14179_(w, f_102811_.f_104204_, v[12]);
        f_102811_.f_104205_ = Mth.m_14179_(w, f_102811_.f_104205_, v[13]);
        f_102812_.f_104203_ = Mth.m_14179_(w, f_102812_.f_104203_, v[14]);
        f_102812_.f_104204_ = Mth.m_14179_(w, f_102812_.f_104204_, v[15]);
        f_102812_.f_104205_ = Mth.m_14179_(w, f_102812_.f_104205_, v[16]);
        // An inhale that ends without a scream drains the sac with its own timing and adds a
        // choke.
        if (from == ScreamerZombie.State.INHALE) {
            // out drains the sac in 2 ticks with an ease-out, which is faster than w. At t = 1,
            // out is 0.75.
            float out = Math.min(t / 2f, 1f);
            out = 1f - (1f - out) * (1f - out);
            // The wobble starts at exactly 1 when t = 0 and fades by (1 − c)².
            float wobble = 1f - CHOKE_WOBBLE * Mth.m_14031_(t * 2.4f) * (1f - c) * (1f - c);
            // jerk = sin(π·√c) is 0 at both ends and reaches 1 at c = 0.25 (t = 1.75). At that
            // point the head pitches +0.5, the lean gains 0.25 and the jaw shuts fully.
            float jerk = Mth.m_14031_((float) Math.PI * Mth.m_14116_(c));
            sacX = Mth.m_14179_(out, sacX, v[3]) * wobble;
            sacY = Mth.m_14179_(out, sacY, v[4]) * wobble;
            sacZ = Mth.m_14179_(out, sacZ, v[5]) * wobble;
            headX += CHOKE_JERK * jerk;
            lean += CHOKE_FOLD * jerk;
            jawX *= 1f - jerk;
        } else {
            // For any other ended state, the sac blends back by the same weight w as the rest of
            // the pose.
            sacX = Mth.m_14179_(w, sacX, v[3]);
            sacY = Mth.m_14179_(w, sacY, v[4]);
            sacZ = Mth.m_14179_(w, sacZ, v[5]);
        }
    }

    /**
     * Blends both arms by k toward pitch x, zero yaw and mirrored roll ±z.
     */
    private void poseArms(float k, float x, float z) {
        f_102811_.f_104203_ = Mth.m_14179_(k, f_102811_.f_104203_, x);
        f_102812_.f_104203_ = Mth.m_14179_(k, f_102812_.f_104203_, x);
        f_102811_.f_104204_ = Mth.m_14179_(k, f_102811_.f_104204_, 0f);
        f_102812_.f_104204_ = Mth.m_14179_(k, f_102812_.f_104204_, 0f);
        f_102811_.f_104205_ = Mth.m_14179_(k, f_102811_.f_104205_, z);
        f_102812_.f_104205_ = Mth.m_14179_(k, f_102812_.f_104205_, -z);
    }

    /** Transforms a point from torso space into model space, storing it in px/py/pz. */
    private void bodyPoint(float x, float y, float z) {
        // Uses the body part's current rotation and pivot, so the body must be posed before each
        // call.
        float cx = Mth.m_14089_(f_102810_.f_104203_), sx = Mth.m_14031_(f_102810_.f_104203_);
        float cy = Mth.m_14089_(f_102810_.f_104204_), sy = Mth.m_14031_(f_102810_.f_104204_);
        float cz = Mth.m_14089_(f_102810_.f_104205_), sz = Mth.m_14031_(f_102810_.f_104205_);
        // Rotates about x first, then y, then z, and then adds the body pivot.
        float y1 = y * cx - z * sx;
        float z1 = y * sx + z * cx;
        float x2 = x * cy + z1 * sy;
        float z2 = z1 * cy - x * sy;
        px = f_102810_.f_104200_ + x2 * cz - y1 * sz;
        py = f_102810_.f_104201_ + x2 * sz + y1 * cz;
        pz = f_102810_.f_104202_ + z2;
    }

    /**
     * Smoothstep: the input is clamped to [0, 1], then 3k² − 2k³ is returned. For example, 0.25
     * gives 0.156 and 0.5 gives 0.5.
     */
    private static float smooth(float k) {
        k = Mth.m_14036_(k, 0f, 1f);
        return k * k * (3f - 2f * k);
    }
}
