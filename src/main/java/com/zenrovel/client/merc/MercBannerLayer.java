package com.zenrovel.client.merc;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.datafixers.util.Pair;
import com.mojang.math.Axis;
import com.zenrovel.client.BannerPatterns;
import com.zenrovel.merc.MercKind;
import com.zenrovel.merc.Mercenary;

import java.util.List;

import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BannerRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.ModelBakery;
import net.minecraft.core.Holder;
import net.minecraft.util.Mth;
import net.minecraft.world.item.BannerItem;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BannerPattern;

/**
 * The Standard-Bearer's banner, carried on the back and following the body's pose.
 * The vanilla banner parts are borrowed and scaled down to fit the mercenary.
 */
public class MercBannerLayer extends RenderLayer<Mercenary, MercenaryModel> {

    /** Banner scale relative to vanilla. */
    public static final float SCALE = 0.5F;
    /**
     * The banner's foot height in model pixels, against vanilla's foot height of 12.
     */
    public static final float FOOT_Y = 11.0F;
    /** Depth of the pole behind the body pivot, in model pixels. */
    public static final float POLE_Z = 3.4F;
    /** How far a raised standard is lifted, in model pixels. */
    public static final float RAISE = -10.0F;

    private static final float VANILLA_FOOT = 12.0F;
    /** The flag's pivot height, in model pixels. */
    private static final float FLAG_TOP = -32.0F;

    private final ModelPart flag;
    private final ModelPart pole;
    private final ModelPart bar;

    public MercBannerLayer(RenderLayerParent<Mercenary, MercenaryModel> parent, EntityModelSet models) {
        super(parent);
        ModelPart part = models.m_171103_(ModelLayers.f_171264_);
        this.flag = part.m_171324_("flag");
        this.pole = part.m_171324_("pole");
        this.bar = part.m_171324_("bar");
    }

    /** The banner in a Standard-Bearer's off hand, or the empty stack. */
    public static ItemStack banner(Mercenary merc) {
        ItemStack off = merc.m_21206_();
        // Only a Standard-Bearer holding a banner in the off hand counts; anything else gives the
        // empty stack.
        return merc.kind() == MercKind.STANDARD_BEARER && off.m_41720_() instanceof BannerItem
                ? off : ItemStack.f_41583_;
    }

    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource buffer, int packedLight, Mercenary merc,
            float limbSwing, float limbSwingAmount, float partialTicks, float ageInTicks,
            float netHeadYaw, float headPitch) {
        ItemStack banner = banner(merc);
        if (banner.m_41619_() || merc.m_20145_() || merc.m_5803_()) {
            return;
        }

        List<Pair<Holder<BannerPattern>, DyeColor>> patterns = BannerPatterns.of(banner);
        // A banner with no patterns draws nothing, not even the pole.
        if (patterns.isEmpty()) {
            return;
        }

        // A raised standard flies higher and waves harder.
        boolean raised = merc.flag(64);

        poseStack.m_85836_();
        // Applying the body's transform first makes the banner lean and turn with the torso.
        this.m_117386_().f_102810_.m_104299_(poseStack);
        // From the body pivot to the back, lifted when the standard is raised.
        poseStack.m_252880_(0.0F, (5.0F + (raised ? RAISE : 0.0F)) / 16.0F, 0.2125F);
        // Turning 180 degrees makes the banner face backwards off the mercenary's back.
        poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F));
        poseStack.m_85841_(SCALE, SCALE, SCALE);

        // Pole and bar use the banner base material.
        VertexConsumer wood = ModelBakery.f_119224_.m_119194_(buffer, RenderType::m_110446_);
        this.pole.m_104301_(poseStack, wood, packedLight, OverlayTexture.f_118083_);
        this.bar.m_104301_(poseStack, wood, packedLight, OverlayTexture.f_118083_);

        // The flag waves with time and swings back with walking speed.
        float motion = Mth.m_14036_(limbSwingAmount, 0.0F, 1.0F);
        // The pivot is reset every frame, because the flag part is shared vanilla geometry.
        this.flag.m_104227_(0.0F, FLAG_TOP, 0.0F);
        // The negative pitch swings the flag back. A raised flag waves faster and wider, and
        // walking adds up to 0.3 more.
        this.flag.f_104203_ = raised
                ? -(0.12F + 0.08F * Mth.m_14031_(ageInTicks * 0.3F) + 0.3F * motion)
                : -(0.04F + 0.03F * Mth.m_14031_(ageInTicks * 0.07F) + 0.3F * motion);

        // The flag and its patterns are drawn by vanilla's banner renderer.
        BannerRenderer.m_112065_(poseStack, buffer, packedLight, OverlayTexture.f_118083_,
                this.flag, ModelBakery.f_119224_, true, patterns);
        // Popping the pose here restores it so later layers see the pose stack unchanged.
        poseStack.m_85849_();
    }
}
