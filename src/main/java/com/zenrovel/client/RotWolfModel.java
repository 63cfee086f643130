/*
 * Poses a wolf-shaped model in one of two layouts: flat on the ground while resting, or standing
 * with a cosine gait and an optional howl that raises the upper body and head. The prepare pass
 * copies three values from the entity into fields, and the animate pass then hands them, with the
 * limb and head angles, to pose. The prepare pass must therefore run before the animate pass in
 * each frame.
 */
package com.zenrovel.client;

import com.google.common.collect.ImmutableList;
import com.zenrovel.entity.RotWolf;

import net.minecraft.client.model.AgeableListModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;

/**
 * A wolf model that lies flat on its belly instead of sitting, and can raise its head to howl.
 */
public class RotWolfModel extends AgeableListModel<RotWolf> {
    private final ModelPart head;
    private final ModelPart realHead;
    private final ModelPart body;
    private final ModelPart upperBody;
    private final ModelPart rightHindLeg;
    private final ModelPart leftHindLeg;
    private final ModelPart rightFrontLeg;
    private final ModelPart leftFrontLeg;
    private final ModelPart tail;

    /**
     * These three fields carry state from the prepare pass to the animate pass, and they keep
     * whatever the last prepared wolf set.
     */
    private boolean lying;
    private float howl;
    private float tailAngle;

    public RotWolfModel(ModelPart root) {
        this.head = root.m_171324_("head");
        // real_head is a child of head, so it follows head's position and rotation.
        this.realHead = head.m_171324_("real_head");
        this.body = root.m_171324_("body");
        this.upperBody = root.m_171324_("upper_body");
        this.rightHindLeg = root.m_171324_("right_hind_leg");
        this.leftHindLeg = root.m_171324_("left_hind_leg");
        this.rightFrontLeg = root.m_171324_("right_front_leg");
        this.leftFrontLeg = root.m_171324_("left_front_leg");
        this.tail = root.m_171324_("tail");
    }

    /**
     * Only the head goes in the head group; the ageable list model handles it apart from the body
     * group.
     */
    @Override
    protected Iterable<ModelPart> m_5607_() {
        return ImmutableList.of(this.head);
    }

    @Override
    protected Iterable<ModelPart> m_5608_() {
        return ImmutableList.of(this.body, this.rightHindLeg, this.leftHindLeg, this.rightFrontLeg, this.leftFrontLeg, this.tail, this.upperBody);
    }

    /**
     * Stashes the entity's state for the animate pass; the howl is read here because it needs the
     * partial tick.
     */
    @Override
    public void m_6839_(RotWolf wolf, float limbSwing, float limbAmount, float partialTick) {
        this.lying = wolf.resting();
        this.howl = wolf.howling(partialTick);
        this.tailAngle = wolf.tailAngle();
    }

    @Override
    public void m_6973_(RotWolf wolf, float limbSwing, float limbAmount, float ageInTicks, float headYaw, float headPitch) {
        pose(lying, limbSwing, limbAmount, tailAngle, headYaw, headPitch, howl);
    }

    /**
     * Poses the parts from plain values.
     */
    public void pose(boolean lying, float limbSwing, float limbAmount, float tailAngle, float headYaw, float headPitch, float howl) {
        // These rotations are reset on every call because neither branch sets all of them. The
        // legs' y rotation is never set below, so without this reset a value written from outside
        // would persist.
        this.realHead.f_104205_ = 0f;
        this.tail.f_104205_ = 0f;
        this.leftFrontLeg.f_104204_ = this.rightFrontLeg.f_104204_ = this.leftHindLeg.f_104204_ = this.rightHindLeg.f_104204_ = 0f;

        if (lying) {
            // Laid out flat: everything drops close to the ground, the legs and tail lie flat.
            this.body.m_104227_(0f, 21f, 0.5f);
            // A quarter turn about x lays the body horizontal, and both layouts use it.
            this.body.f_104203_ = 1.5707964f;
            this.upperBody.m_104227_(-1f, 21f, -4.5f);
            this.upperBody.f_104203_ = this.body.f_104203_;
            this.rightFrontLeg.m_104227_(-2.7f, 23f, -4f);
            this.leftFrontLeg.m_104227_(0.7f, 23f, -4f);
            // A three-quarter turn about x folds the front legs flat; the hind legs and tail below
            // use the same angle.
            this.rightFrontLeg.f_104203_ = this.leftFrontLeg.f_104203_ = 4.712389f;
            this.head.m_104227_(-1f, 19f, -8f);
            this.rightHindLeg.m_104227_(-2.5f, 23f, 6f);
            this.leftHindLeg.m_104227_(3f, 23f, 7f);
            this.rightHindLeg.f_104203_ = this.leftHindLeg.f_104203_ = 4.712389f;
            this.tail.m_104227_(-4.5f, 23f, 7.5f);
            this.tail.f_104203_ = 4.712389f;
            this.tail.f_104204_ = 0.1f;
        } else {
            this.body.m_104227_(0f, 14f, 2f);
            this.body.f_104203_ = 1.5707964f;
            this.upperBody.m_104227_(-1f, 14f, -3f);
            // the howl tilts the upper body up and lifts the head up and forward
            this.upperBody.f_104203_ = this.body.f_104203_ - howl * 0.3f;
            this.head.m_104227_(-1f, 13.5f - howl * 2f, -7f - howl * 2f);
            this.tail.m_104227_(-1f, 12f, 8f);
            this.rightHindLeg.m_104227_(-2.5f, 16f, 7f);
            this.leftHindLeg.m_104227_(0.5f, 16f, 7f);
            this.rightFrontLeg.m_104227_(-2.5f, 16f, -4f);
            this.leftFrontLeg.m_104227_(0.5f, 16f, -4f);
            // Each leg swings by cos(limbSwing * 0.6662) * 1.4 * limbAmount. Diagonal pairs share
            // a phase and the other pair is offset by π, so limbAmount 0 leaves every leg at 0.
            this.rightHindLeg.f_104203_ = Mth.m_14089_(limbSwing * 0.6662f) * 1.4f * limbAmount;
            this.leftHindLeg.f_104203_ = Mth.m_14089_(limbSwing * 0.6662f + 3.1415927f) * 1.4f * limbAmount;
            this.rightFrontLeg.f_104203_ = Mth.m_14089_(limbSwing * 0.6662f + 3.1415927f) * 1.4f * limbAmount;
            this.leftFrontLeg.f_104203_ = Mth.m_14089_(limbSwing * 0.6662f) * 1.4f * limbAmount;
            // The tail's tilt comes from the entity's tail angle, and its sideways wag follows the
            // right hind leg's phase.
            this.tail.f_104203_ = this.tailAngle;
            this.tail.f_104204_ = Mth.m_14089_(limbSwing * 0.6662f) * 1.4f * limbAmount;
        }

        // Degrees become radians here, so a headYaw of 90 gives about 1.5708.
        this.head.f_104204_ = headYaw * 0.017453292f;
        // howling tips the head back
        this.head.f_104203_ = headPitch * 0.017453292f - howl * 0.95f;
    }
}
