package com.zenrovel.client;

import com.zenrovel.entity.ButcherZombie;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.ZombieModel;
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

/**
 * Vanilla zombie model plus the Butcher's props: a two-part cleaver on the
 * right arm and an apron on the body.
 *
 * On top of the zombie animation, this override poses the left (hook) arm for
 * the hook state - an eased wind-up toward WIND, an eased snap into the aim
 * pose at the throw, and a swaying haul while the chain pulls - and raises the
 * cleaver arm during the haul.
 */
public class ButcherModel extends ZombieModel<ButcherZombie> {

    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            new ResourceLocation("zenrovel", "butcher"), "main");

    // Authored arm poses as {xRot, yRot, zRot}.
    public static final float[] WIND = {-3.3f, 0f, 0.3f};
    public static final float[] AIM = {-1.55f, -0.15f, 0f};
    /** Cleaver arm raised while hauling. */
    public static final float[] CLEAVER_UP = {-2.6f, -0.1f, -0.2f};
    public static final float HAUL_X = -1.15f;
    public static final float HAUL_SWING = 0.4f;
    public static final float HAUL_Y = 0.35f;
    public static final float SNAP_TICKS = 3f;
    public static final float EASE_TICKS = 5f;

    public ButcherModel(ModelPart root) {
        super(root);
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = HumanoidModel.m_170681_(CubeDeformation.f_171458_, 0f);
        PartDefinition root = mesh.m_171576_();

        // The apron hangs off the body and follows its movement.
        root.m_171597_("body").m_171599_("apron", CubeListBuilder.m_171558_()
                        .m_171514_(0, 32).m_171481_(-4.5f, 1f, -3f, 9f, 15f, 1f),
                PartPose.f_171404_);

        // Two-part cleaver as a child of the right arm, so it shares the arm's
        // pivot and follows its rotations: the handle off the hand, the blade
        // off the handle's far end.
        PartDefinition cleaver = root.m_171597_("right_arm").m_171599_("cleaver",
                CubeListBuilder.m_171558_()
                        .m_171514_(0, 50).m_171481_(-1.5f, 8.5f, -7f, 1f, 1f, 5f),
                PartPose.f_171404_);
        cleaver.m_171599_("blade", CubeListBuilder.m_171558_()
                        .m_171514_(22, 32).m_171481_(-1.5f, 7f, -14f, 1f, 5f, 7f),
                PartPose.f_171404_);
        // The 64x64 texture size must match the atlas offsets used above, up to the blade at (22,
        // 32) and handle at (0, 50).
        return LayerDefinition.m_171565_(mesh, 64, 64);
    }

    @Override
    public void m_6973_(ButcherZombie butcher, float limbSwing, float limbSwingAmount,
                        float ageInTicks, float netHeadYaw, float headPitch) {
        super.m_6973_(butcher, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);

        // Ticks since the hook state last changed; the snap and ease fractions below are this
        // divided by SNAP_TICKS or EASE_TICKS, e.g. t = 1.5 gives ease(0.5) = 0.75.
        float t = ageInTicks - butcher.hookStateTick;
        // Captured after the zombie animation has run, so it is the pose the hook arm would have
        // without the hook; the wind-up and the return ease relative to it.
        float[] rest = {f_102812_.f_104203_, f_102812_.f_104204_, f_102812_.f_104205_};

        switch (butcher.getHookState()) {
            case WINDUP -> set(f_102812_, windPose(butcher.getWindup(ageInTicks - butcher.f_19797_),
                    rest, ageInTicks));
            case THROWN -> {
                // A throw entered from a haul snaps from the current sway pose instead of WIND, so
                // the arm does not jump back to the wind-up first.
                boolean hauling = butcher.previousHookState() == ButcherZombie.HookState.PULLING;
                set(f_102812_, lerp(ease(t / SNAP_TICKS), hauling ? haulPose(ageInTicks) : WIND, AIM));
                if (hauling) {
                    // Coming back from a haul: lower the cleaver again.
                    float[] fromCleaver = {f_102811_.f_104203_, f_102811_.f_104204_, f_102811_.f_104205_};
                    set(f_102811_, lerp(ease(t / SNAP_TICKS), CLEAVER_UP, fromCleaver));
                }
            }
            case PULLING -> {
                // One eased fraction drives both arms, so the hook arm and cleaver arm arrive at
                // their haul poses on the same tick.
                float e = ease(t / SNAP_TICKS);
                set(f_102812_, lerp(e, AIM, haulPose(ageInTicks)));
                float[] fromCleaver = {f_102811_.f_104203_, f_102811_.f_104204_, f_102811_.f_104205_};
                set(f_102811_, lerp(e, fromCleaver, CLEAVER_UP));
            }
            default -> {
                // After a throw or a wind-up, the hook arm eases back to its
                // rest pose over a few ticks.
                var prev = butcher.previousHookState();
                // Once t reaches EASE_TICKS the override stops and the zombie animation's pose
                // stands unchanged; e reaches 1 at that point, so the hand-off has no jump.
                if (t < EASE_TICKS
                        && (prev == ButcherZombie.HookState.THROWN
                        || prev == ButcherZombie.HookState.WINDUP)) {
                    float e = ease(t / EASE_TICKS);
                    set(f_102812_, lerp(e,
                            prev == ButcherZombie.HookState.THROWN ? AIM : WIND, rest));
                }
            }
        }
    }

    /** Wind-up pose: eased from rest toward WIND by t, with a tremble that grows with t. */
    public static float[] windPose(float t, float[] prev, float ageInTicks) {
        // t is clamped by ease, so t past 1 holds WIND, but the tremble below keeps scaling with
        // the raw t.
        float[] target = lerp(ease(t), prev, WIND);
        // The tremble is zero at t = 0, so the wind-up starts exactly at the rest pose.
        target[0] += Mth.m_14031_(ageInTicks * 2.1f) * 0.08f * t;
        target[2] += Mth.m_14031_(ageInTicks * 1.3f) * 0.05f * t;
        return target;
    }

    /** Haul pose: arm drawn back with a slow sway. */
    public static float[] haulPose(float ageInTicks) {
        // X sways between HAUL_X - HAUL_SWING and HAUL_X + HAUL_SWING, that is -1.55 to -0.75
        // radians.
        return new float[]{
                HAUL_X + HAUL_SWING * Mth.m_14031_(ageInTicks * 1.1f),
                HAUL_Y,
                0f};
    }

    private static void set(ModelPart arm, float[] pose) {
        arm.f_104203_ = pose[0];
        arm.f_104204_ = pose[1];
        arm.f_104205_ = pose[2];
    }

    public static float[] lerp(float k, float[] from, float[] to) {
        return new float[]{
                Mth.m_14179_(k, from[0], to[0]),
                Mth.m_14179_(k, from[1], to[1]),
                Mth.m_14179_(k, from[2], to[2])
        };
    }

    /** Ease-out: fast start, gentle settle. */
    public static float ease(float t) {
        // Clamped so fractions past the end hold the target instead of overshooting; e.g.
        // ease(0.5) = 1 - 0.25 = 0.75.
        float c = Mth.m_14036_(t, 0f, 1f);
        return 1f - (1f - c) * (1f - c);
    }
}
