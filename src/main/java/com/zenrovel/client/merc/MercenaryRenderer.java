package com.zenrovel.client.merc;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.zenrovel.merc.MercAct;
import com.zenrovel.merc.MercKind;
import com.zenrovel.merc.MercLook;
import com.zenrovel.merc.Mercenary;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * Renders mercenaries with a texture per kind, filtered hand items, armor,
 * banner and carry layers, and the kinds' spins and tilts.
 */
public class MercenaryRenderer extends HumanoidMobRenderer<Mercenary, MercenaryModel> {

    /**
     * Indexed by kind ordinal, built once for every kind, so each kind needs its own texture file.
     */
    private static final ResourceLocation[] TEXTURES = new ResourceLocation[MercKind.values().length];
    public static final float FLY_TILT = 25.0F;

    static {
        for (MercKind kind : MercKind.values())
            TEXTURES[kind.ordinal()] = new ResourceLocation("zenrovel",
                    "textures/entity/mercenary/" + kind.id() + ".png");
    }

    public MercenaryRenderer(EntityRendererProvider.Context context) {
        super(context, new MercenaryModel(context.m_174023_(MercenaryModel.LAYER)), 0.5F);
        // the vanilla hand item layer is replaced by one that skips what shows() rejects
        this.f_115291_.removeIf(layer -> layer instanceof ItemInHandLayer);
        this.m_115326_(new ItemInHandLayer<Mercenary, MercenaryModel>(this, context.m_234598_()) {
            @Override
            protected void m_117184_(LivingEntity entity, ItemStack stack, ItemDisplayContext ctx,
                    HumanoidArm arm, PoseStack pose, MultiBufferSource buffer, int light) {
                if (entity instanceof Mercenary merc && !shows(merc, stack)) {
                    return;
                }
                super.m_117184_(entity, stack, ctx, arm, pose, buffer, light);
            }
        });
        this.m_115326_(new HumanoidArmorLayer<>(this, new HumanoidModel<>(context.m_174023_(ModelLayers.f_171164_)),
                new HumanoidModel<>(context.m_174023_(ModelLayers.f_171165_)), context.m_266367_()));
        this.m_115326_(new MercBannerLayer(this, context.m_174027_()));
        this.m_115326_(new MercCarryLayer(this, context.m_174027_()));
    }

    /**
     * Whether a held stack is drawn: never the banner in the off-hand, nothing
     * while carrying, the main hand as {@link MercLook#inHand} decides, and any
     * other stack unless the mercenary is sleeping.
     */
    static boolean shows(Mercenary merc, ItemStack stack) {
        // the banner layer draws the off-hand banner itself
        if (stack == merc.m_21206_() && stack == MercBannerLayer.banner(merc)) {
            return false;
        }
        if (MercCarryLayer.carrying(merc)) {
            return false;
        }
        // Identity with the main-hand stack tells main from off hand; any other stack falls to the
        // sleeping rule.
        if (stack == merc.m_21205_()) {
            if (merc.kind() == MercKind.BLIMEY && MercLook.micMove(merc.act())) {
                return false;
            }
            // The third argument is true while aiming or charging a crossbow.
            return MercLook.inHand(merc.kind(), MercenaryModel.crossbow(stack),
                    merc.m_5912_() || merc.isChargingCrossbow(), merc.m_5803_());
        }
        return !merc.m_5803_();
    }

    @Override
    public void m_7392_(Mercenary merc, float yaw, float partialTicks, PoseStack poses,
                        MultiBufferSource buffers, int light) {
        super.m_7392_(merc, yaw, partialTicks, poses, buffers, light);
        MercMarksLayer.render(merc, poses, buffers, m_6512_(merc));
    }

    @Override
    protected boolean m_6512_(Mercenary merc) {
        Minecraft mc = Minecraft.m_91087_();
        // only the mercenary under the crosshair shows its name
        return merc == mc.f_91076_
                && mc.f_91074_ != null && !merc.m_20177_(mc.f_91074_) && !merc.m_20160_();
    }

    @Override
    protected void m_7523_(Mercenary merc, PoseStack poses, float bob, float bodyYaw, float partialTicks) {
        super.m_7523_(merc, poses, bob, bodyYaw, partialTicks);
        if (merc.kind() == MercKind.NBHEV) {
            // spin runs 0..1 over the 8 ticks after spinStart; outside that range no spin is
            // applied.
            float spin = (merc.f_19797_ - merc.spinStart + partialTicks) / 8F;
            int act = merc.act();
            float actT = merc.actTime(partialTicks);
            // Progress starts 10 ticks into act 2 and reaches 1 at the end of the act.
            float actProgress = (actT - 10F) / (MercAct.ticks(2) - 10);
            if (act == 2 && actProgress >= 0F && actProgress < 1F) {
                // two full turns through the airborne part of act 2
                poses.m_252781_(Axis.f_252436_.m_252977_(-720F * actProgress));
            } else if (act == 3 && !merc.actPhase() && actT >= 8F) {
                // A fixed 25 degree tilt from 8 ticks into act 3 while actPhase is false.
                poses.m_252781_(Axis.f_252529_.m_252977_(FLY_TILT));
            } else if (spin >= 0F && spin < 1F) {
                // one turn over the 8 ticks after spinStart
                poses.m_252781_(Axis.f_252436_.m_252977_(-360F * spin));
            }
        } else if (merc.kind() == MercKind.BLIMEY && merc.act() == 6) {
            // One full turn spread over the whole length of act 6.
            float whip = merc.actTime(partialTicks) / MercAct.ticks(6);
            if (whip >= 0F && whip < 1F) {
                poses.m_252781_(Axis.f_252436_.m_252977_(-360F * whip));
            }
        }
    }

    @Override
    public ResourceLocation m_5478_(Mercenary merc) {
        return TEXTURES[merc.kind().ordinal()];
    }
}
