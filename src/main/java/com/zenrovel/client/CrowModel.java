/*
 * Builds and animates a crow model with a body, head, beak, two-segment wings, tail and legs, laid
 * out in createBodyLayer for a 64x32 texture. On each frame m_6973_ passes the entity's current
 * pose, previous pose, easing and wing phase to animate. animate calls pose, which sets every
 * moving part from scratch for one pose byte. While a pose change is in progress, animate runs
 * pose twice, once for the old byte and once for the new one, and blends the two results with a
 * smoothstep weight. The from array is overwritten on every blended call.
 */
package com.zenrovel.client;

import com.zenrovel.entity.CrowEntity;

import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/** Procedurally animated crow that blends between poses. */
public class CrowModel extends HierarchicalModel<CrowEntity> {

    public static final ModelLayerLocation LAYER =
        new ModelLayerLocation(new ResourceLocation("zenrovel", "crow"), "main");

    private final ModelPart root;
    private final ModelPart body, head, beakLower;
    private final ModelPart wingInnerL, wingOuterL, wingInnerR, wingOuterR;
    private final ModelPart tail;
    private final ModelPart legL, legR;

    /**
     * These are the ten parts that pose writes and animate blends. beak_upper is not in the list,
     * so it is never blended, and the order must match from.
     */
    private final ModelPart[] moving;
    /**
     * Holds each moving part's pose, taken under the old pose byte during a blend and indexed like
     * moving.
     */
    private final PartPose[] from;

    public CrowModel(ModelPart root) {
        this.root = root;
        this.body = root.m_171324_("body");
        this.head = body.m_171324_("head");
        this.beakLower = head.m_171324_("beak_lower");
        this.wingInnerL = body.m_171324_("wing_inner_l");
        this.wingOuterL = wingInnerL.m_171324_("wing_outer_l");
        this.wingInnerR = body.m_171324_("wing_inner_r");
        this.wingOuterR = wingInnerR.m_171324_("wing_outer_r");
        this.tail = body.m_171324_("tail");
        this.legL = body.m_171324_("leg_l");
        this.legR = body.m_171324_("leg_r");
        this.moving = new ModelPart[]{body, head, beakLower, wingInnerL, wingOuterL, wingInnerR, wingOuterR, tail, legL, legR};
        this.from = new PartPose[moving.length];
    }

    /** 64x32 texture. */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        // The body pivot sits at y 20 and every other part hangs from it, the head or a wing
        // segment, so body rotations and offsets carry the whole bird.
        PartDefinition body = root.m_171599_("body",
            CubeListBuilder.m_171558_()
                .m_171514_(0, 0).m_171481_(-2.0F, -2.0F, -3.5F, 4.0F, 4.0F, 7.0F),
            PartPose.m_171419_(0.0F, 20.0F, 0.0F));
        PartDefinition head = body.m_171599_("head",
            CubeListBuilder.m_171558_()
                .m_171514_(24, 0).m_171481_(-1.5F, -2.0F, -3.0F, 3.0F, 3.0F, 3.0F),
            PartPose.m_171419_(0.0F, -1.5F, -3.5F));
        head.m_171599_("beak_upper",
            CubeListBuilder.m_171558_()
                .m_171514_(36, 0).m_171481_(-0.5F, -0.5F, -2.0F, 1.0F, 1.0F, 2.0F),
            PartPose.m_171419_(0.0F, -0.5F, -3.0F));
        head.m_171599_("beak_lower",
            CubeListBuilder.m_171558_()
                .m_171514_(36, 4).m_171481_(-0.5F, 0.0F, -1.0F, 1.0F, 1.0F, 1.0F),
            PartPose.m_171419_(0.0F, 0.0F, -3.0F));
        PartDefinition innerL = body.m_171599_("wing_inner_l",
            CubeListBuilder.m_171558_()
                .m_171514_(0, 12).m_171481_(0.0F, -0.5F, 0.0F, 4.0F, 1.0F, 6.0F),
            PartPose.m_171419_(2.0F, -1.5F, -2.5F));
        innerL.m_171599_("wing_outer_l",
            CubeListBuilder.m_171558_()
                .m_171514_(20, 12).m_171481_(0.0F, -0.5F, 0.0F, 4.0F, 1.0F, 5.0F)
                .m_171514_(24, 6).m_171481_(1.0F, -0.5F, 5.0F, 1.0F, 1.0F, 2.0F)
                .m_171514_(30, 6).m_171481_(3.0F, -0.5F, 5.0F, 1.0F, 1.0F, 3.0F),
            PartPose.m_171419_(4.0F, 0.0F, 0.0F));
        // The right wing mirrors the left: m_171480_ is set before the boxes, the boxes extend
        // toward negative x and the pivot x is negated.
        PartDefinition innerR = body.m_171599_("wing_inner_r",
            CubeListBuilder.m_171558_()
                .m_171514_(0, 12).m_171480_().m_171481_(-4.0F, -0.5F, 0.0F, 4.0F, 1.0F, 6.0F),
            PartPose.m_171419_(-2.0F, -1.5F, -2.5F));
        innerR.m_171599_("wing_outer_r",
            CubeListBuilder.m_171558_()
                .m_171480_()
                .m_171514_(20, 12).m_171481_(-4.0F, -0.5F, 0.0F, 4.0F, 1.0F, 5.0F)
                .m_171514_(24, 6).m_171481_(-2.0F, -0.5F, 5.0F, 1.0F, 1.0F, 2.0F)
                .m_171514_(30, 6).m_171481_(-4.0F, -0.5F, 5.0F, 1.0F, 1.0F, 3.0F),
            PartPose.m_171419_(-4.0F, 0.0F, 0.0F));
        body.m_171599_("tail",
            CubeListBuilder.m_171558_()
                .m_171514_(40, 12).m_171481_(-2.0F, -0.5F, 0.0F, 4.0F, 1.0F, 4.0F),
            PartPose.m_171419_(0.0F, -1.0F, 3.5F));
        body.m_171599_("leg_l",
            CubeListBuilder.m_171558_()
                .m_171514_(44, 0).m_171481_(-0.5F, 0.0F, -0.5F, 1.0F, 2.0F, 1.0F)
                .m_171514_(52, 0).m_171481_(-0.5F, 1.0F, -1.5F, 1.0F, 1.0F, 1.0F),
            PartPose.m_171419_(1.0F, 2.0F, 0.5F));
        body.m_171599_("leg_r",
            CubeListBuilder.m_171558_()
                .m_171514_(48, 0).m_171481_(-0.5F, 0.0F, -0.5F, 1.0F, 2.0F, 1.0F)
                .m_171514_(52, 0).m_171481_(-0.5F, 1.0F, -1.5F, 1.0F, 1.0F, 1.0F),
            PartPose.m_171419_(-1.0F, 2.0F, 0.5F));
        return LayerDefinition.m_171565_(mesh, 64, 32);
    }

    @Override
    public ModelPart m_142109_() {
        return this.root;
    }

    /**
     * Exposed so CrowCarryLayer can apply the body part's transform.
     */
    public ModelPart body() {
        return body;
    }

    @Override
    public void m_6973_(CrowEntity crow, float limbSwing, float limbSwingAmount, float tick,
                          float netHeadYaw, float headPitch) {
        // The wing phase comes from crow.wingPhase of tick minus Mth.m_14143_(tick). The int from
        // crow.m_19879_() is the seed that offsets each crow's idle timing.
        animate(crow.crowPose(), crow.poseFrom(), crow.poseEase(tick),
            tick, netHeadYaw, headPitch, crow.m_19879_(), crow.wingPhase(tick - Mth.m_14143_(tick)));
    }

    /** Derives the wing phase from the age. */
    public void animate(byte pose, byte was, float ease, float tick, float netHeadYaw,
                        float headPitch, int seed) {
        // The wing phase advances 0.9 per tick unit; for example, tick 10 gives phase 9.
        animate(pose, was, ease, tick, netHeadYaw, headPitch, seed, tick * 0.9F);
    }

    /** @param wing wing-flap phase */
    public void animate(byte pose, byte was, float ease, float tick, float netHeadYaw,
                        float headPitch, int seed, float wing) {
        // Blending happens only partway through a change to a different pose. At ease 1 or above,
        // or when both bytes match, the new pose is applied directly.
        if (ease < 1.0F && was != pose) {
            pose(was, tick, netHeadYaw, headPitch, seed, wing);
            // The tail's f_233553_ value is saved on its own because it is not among the six
            // values blended below.
            float fanned = tail.f_233553_;
            for (int i = 0; i < moving.length; i++) from[i] = moving[i].m_171308_();
            // This second pose call resets every part, so the snapshot has to be taken between the
            // two calls.
            pose(pose, tick, netHeadYaw, headPitch, seed, wing);
            // An ease of 0.5 gives t 0.5, 0.25 gives 0.15625 and 0 gives 0, so the change starts
            // and ends slowly.
            float t = ease * ease * (3.0F - 2.0F * ease);  // smoothstep
            for (int i = 0; i < moving.length; i++) {
                ModelPart part = moving[i];
                PartPose f = from[i];
                // Each of the six values is mixed by weight t between the snapshot and the freshly
                // computed new pose.
                part.f_104200_ = Mth.m_14179_(t, f.f_171405_, part.f_104200_);
                part.f_104201_ = Mth.m_14179_(t, f.f_171406_, part.f_104201_);
                part.f_104202_ = Mth.m_14179_(t, f.f_171407_, part.f_104202_);
                part.f_104203_ = Mth.m_14179_(t, f.f_171408_, part.f_104203_);
                part.f_104204_ = Mth.m_14179_(t, f.f_171409_, part.f_104204_);
                part.f_104205_ = Mth.m_14179_(t, f.f_171410_, part.f_104205_);
            }
            tail.f_233553_ = Mth.m_14179_(t, fanned, tail.f_233553_);
        } else {
            pose(pose, tick, netHeadYaw, headPitch, seed, wing);
        }
    }

    /**
     * Leg pitch for the tucked legs in poses 1 and 2; the default case writes the same 1.25 as a
     * literal.
     */
    public static final float TUCK = 1.25F;

    private void pose(byte pose, float tick, float netHeadYaw, float headPitch, int seed, float wing) {
        // Every part under the root, beak_upper included, goes through m_233569_, and the tail's
        // f_233553_ is set to 1 before any pose value is written, so each pose starts from the
        // same base.
        m_142109_().m_171331_().forEach(ModelPart::m_233569_);
        tail.f_233553_ = 1.0F;

        // The head yaw follows half the look yaw, converted from degrees; a yaw of 40 gives about
        // 0.349 radians.
        head.f_104204_ = netHeadYaw * 0.017453292F * 0.5F;
        // The body pitch follows headPitch clamped to 60 degrees either way, so a pitch of 90
        // becomes about 1.047 radians.
        body.f_104203_ = Mth.m_14036_(headPitch, -60.0F, 60.0F) * 0.017453292F;

        // Pose bytes 1, 2, 3, 4 and 6 have their own cases, and 0, 5 or any other value falls to
        // the flapping default.
        switch (pose) {
            case 1 -> {
                wingInnerL.f_104205_ = -0.08F;
                wingInnerR.f_104205_ =  0.08F;
                wingOuterL.f_104205_ =  0.1F;
                wingOuterR.f_104205_ = -0.1F;
                tail.f_104203_ = -0.1F;
                tail.f_233553_ = 1.35F; // fanning slightly
                legL.f_104203_ = TUCK;
                legR.f_104203_ = TUCK;
            }
            case 2 -> {
                wingInnerL.f_104205_ = -1.2F;
                wingInnerL.f_104204_ = -0.9F;
                wingInnerR.f_104205_ =  1.2F;
                wingInnerR.f_104204_ =  0.9F;
                wingOuterL.f_104205_ = -0.6F;
                wingOuterL.f_104204_ = -0.5F;
                wingOuterR.f_104205_ =  0.6F;
                wingOuterR.f_104204_ =  0.5F;
                // The body pitches forward by at least 1 radian, and a steeper look pitch is kept.
                body.f_104203_ = Math.max(body.f_104203_, 1.0F);
                beakLower.f_104203_ = 0.5F;
                legL.f_104203_ = TUCK;
                legR.f_104203_ = TUCK;
            }
            case 3 -> {
                wingInnerL.f_104204_ = -1.4F;
                wingInnerR.f_104204_ =  1.4F;
                wingOuterL.f_104204_ = -0.2F;
                wingOuterR.f_104204_ =  0.2F;
                body.f_104203_ = -0.15F;
                // Adding the seed means crows that share a tick do not turn together.
                head.f_104204_ += 0.6F * Mth.m_14031_(tick * 0.05F + seed);  // slow head turn
                // Math.floorMod keeps the phase in 0 to 59 even for a negative seed, and a peck
                // runs for the first 6 ticks of each 60. For example, tick 123.5 with seed 0 gives
                // phase 3 and an argument of 3.5 / 6 * pi.
                float peckPhase = (Math.floorMod((int) tick + seed * 7, 60));
                if (peckPhase < 6.0F) {
                    float peck = Mth.m_14031_((peckPhase + tick % 1.0F) / 6.0F * 3.1415927F);
                    head.f_104203_ = 0.7F * peck;
                }
                // Hops use a 100-tick cycle shifted by seed times 13 and are active for 8 ticks,
                // so each crow's pecks and hops drift apart.
                float hopPhase = (Math.floorMod((int) tick + seed * 13, 100));
                if (hopPhase < 8.0F) {
                    float bob = Mth.m_14031_((hopPhase + tick % 1.0F) / 8.0F * 3.1415927F);
                    wingInnerL.f_104205_ = -0.3F * bob;
                    wingInnerR.f_104205_ =  0.3F * bob;
                    // Subtracting from the y offset lifts the body, the opposite of the += 1 in
                    // pose 6.
                    body.f_104201_ -= 0.3F * bob;
                }
            }
            case 4 -> {
                wingInnerL.f_104204_ = -1.4F;
                wingInnerR.f_104204_ =  1.4F;
                body.f_104203_ = 0.3F;
                head.f_104203_ = 0.4F + 0.4F * Mth.m_14031_(tick * 1.25F);  // nodding head
                beakLower.f_104203_ = 0.3F;
            }
            case 6 -> {
                wingInnerL.f_104204_ = -1.4F;
                wingInnerR.f_104204_ =  1.4F;
                wingOuterL.f_104204_ = -0.2F;
                wingOuterR.f_104204_ =  0.2F;
                body.f_104203_ = 0.0F;
                // A quarter turn of pi / 2 radians on the body roll, which every child part
                // inherits.
                body.f_104205_ = 1.5707964F;          // rolled onto its side
                body.f_104201_ += 1.0F;               // settled low to the ground
                head.f_104204_ = 0.35F * Mth.m_14031_(tick * 0.2F + seed);
                beakLower.f_104203_ = 0.35F;
                legL.f_104203_ = -0.3F + 0.25F * Mth.m_14031_(tick * 0.9F + seed);  // kicking leg
                legR.f_104203_ = 0.2F;
            }
            default -> {
                // Wing beat, with the outer wing lagging behind the inner one.
                float amp = 0.15F + 0.9F * Mth.m_14031_(wing);
                float outerLag = 0.6F * Mth.m_14031_(wing - 0.6F);
                wingInnerL.f_104205_ = -amp;
                wingInnerR.f_104205_ =  amp;
                wingOuterL.f_104205_ = -outerLag;
                wingOuterR.f_104205_ =  outerLag;
                // Slight body bob with the wing beat.
                body.f_104201_ += 0.3F * Mth.m_14031_(wing);
                // Pose 5 drops the legs forward at -0.6, and every other pose that reaches the
                // default case tucks them at 1.25.
                float tuck = (pose == 5) ? -0.6F : 1.25F;
                legL.f_104203_ = tuck;
                legR.f_104203_ = tuck;
            }
        }
    }
}
