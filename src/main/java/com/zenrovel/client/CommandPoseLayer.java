package com.zenrovel.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/**
 * Draws the arms hidden by {@link CommandClient}: posed by {@link EmergeClient}
 * while emerging, by {@link RageClient} during a rage pose, and otherwise the
 * main arm pointing toward the command target, eased by the pointing amount.
 */
public class CommandPoseLayer<T extends Mob, M extends HumanoidModel<T>> extends RenderLayer<T, M> {
    /** Arm raise bounds in radians up from horizontal. */
    private static final float MIN_RAISE = 0.45F;
    private static final float MAX_RAISE = 1.3F;
    /** Added to the raise angle, pointing a little above the exact line to the target. */
    private static final float LIFT = 0.25F;
    /** Max turn from body-forward: the zombie points, it doesn't spin around. */
    private static final float MAX_TURN = 1.0F;

    public CommandPoseLayer(RenderLayerParent<T, M> parent) {
        super(parent);
    }

    @Override
    public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, T mob,
                       float limbSwing, float limbSwingAmount, float partialTick,
                       float ageInTicks, float netHeadYaw, float headPitch) {
        // Both are null unless CommandClient hid arms for this exact mob in this render.
        ModelPart arm = CommandClient.hiddenArm(mob);
        ModelPart arm2 = CommandClient.hiddenArm2(mob);
        if (arm != null || arm2 != null) {
            if (EmergeClient.emerging(mob)) {
                EmergeClient.poseArms(m_117386_(), mob, partialTick);
                CommandClient.drawn();
                // Arms are made visible again before drawing, because ModelPart rendering skips
                // invisible parts. drawn() goes first so post-render restore doesn't touch the
                // parts.
                for (ModelPart part : new ModelPart[] {arm, arm2}) {
                    if (part != null) { part.f_104207_ = true; draw(pose, buffers, light, mob, part); }
                }
                return;
            }
            byte rage = RageClient.pose(mob);
            if (rage != 0) {
                RageClient.poseArms(m_117386_(), mob, rage, RageClient.amount(mob, partialTick));
                CommandClient.drawn();
                for (ModelPart part : new ModelPart[] {arm, arm2}) {
                    if (part != null) { part.f_104207_ = true; draw(pose, buffers, light, mob, part); }
                }
                return;
            }
        }
        Vec3 at = CommandClient.target(mob);
        // Pointing needs both the hidden arm and a live target; otherwise the vanilla arm was
        // never hidden.
        if (arm == null || at == null) return;

        float amt = CommandClient.amount(mob, partialTick);
        double eyeX = Mth.m_14139_(partialTick, mob.f_19854_, mob.m_20185_());
        // The point of origin sits at three quarters of the height, close to the shoulder.
        double eyeY = Mth.m_14139_(partialTick, mob.f_19855_, mob.m_20186_()) + mob.m_20206_() * 0.75;
        double eyeZ = Mth.m_14139_(partialTick, mob.f_19856_, mob.m_20189_());
        double dx = at.f_82479_ - eyeX;
        double dy = at.f_82480_ + 1.0 - eyeY; // aim one block above the target spot
        double dz = at.f_82481_ - eyeZ;

        // Yaw relative to the body, clamped so the zombie points rather than turns.
        float bodyYaw = Mth.m_14189_(partialTick, mob.f_20884_, mob.f_20883_);
        // atan2 degrees minus 90 turns the direction into entity yaw convention. dz>0, dx=0 gives
        // 0, facing +Z.
        float turn = (float) (Mth.m_14136_(dz, dx) * 57.2957763671875) - 90.0F;
        // The wrapped difference is in -180..180 and is converted to radians, then clamped to ±1
        // rad, so the zombie turns the arm no more than about 57°.
        float yRel = Mth.m_14036_(Mth.m_14177_(turn - bodyYaw) * 0.017453292F, -MAX_TURN, MAX_TURN);
        double horiz = Math.sqrt(dx * dx + dz * dz);
        // The raise is the pitch to the target plus LIFT, kept within 0.45..1.3 rad. A flat target
        // (0) gives 0.45.
        float raise = Mth.m_14036_((float) Mth.m_14136_(dy, horiz) + LIFT, MIN_RAISE, MAX_RAISE);
        // An x rotation of -π/2 holds the arm horizontal forward; subtracting the raise tilts it
        // further up.
        float xTarget = -1.5707964F - raise;

        // This blends from the animated pose by amt, so the arm eases in and out instead of
        // snapping.
        arm.f_104203_ = Mth.m_14179_(amt, arm.f_104203_, xTarget);
        arm.f_104204_ = Mth.m_14179_(amt, arm.f_104204_, yRel);
        arm.f_104205_ = Mth.m_14179_(amt, arm.f_104205_, 0);
        arm.f_104207_ = true;
        CommandClient.drawn();
        draw(pose, buffers, light, mob, arm);
    }

    private void draw(PoseStack pose, MultiBufferSource buffers, int light, T mob, ModelPart arm) {
        pose.m_85836_();
        // Baby mobs get the half-scale body offset, so the redrawn arm lines up with the rest of
        // the model.
        if (mob.m_6162_()) {
            pose.m_85841_(0.5F, 0.5F, 0.5F);
            pose.m_252880_(0.0F, 1.5F, 0.0F);
        }
        arm.m_104301_(pose, buffers.m_6299_(RenderType.m_110458_(m_117347_(mob))),
                light, LivingEntityRenderer.m_115338_(mob, 0.0F));
        pose.m_85849_();
    }
}
