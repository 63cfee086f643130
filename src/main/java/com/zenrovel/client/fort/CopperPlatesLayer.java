/*
 * Draws copper armor plates over an iron golem whose chest slot holds copper golem armor.
 * createLayer builds a separate 64x64 mesh of brow, cuirass and shoulder cubes, registered under
 * LAYER, and the constructor bakes it and keeps handles to its four named parts. On each render
 * the layer copies the pose of the matching vanilla golem parts onto those handles and draws the
 * plates with the texture chosen by the armor's stage. While the armor reports itself charged, it
 * draws the same mesh a second time with a glowing texture.
 */
package com.zenrovel.client.fort;

import com.mojang.blaze3d.vertex.PoseStack;
import com.zenrovel.fort.CopperPlatesItem;
import com.zenrovel.registry.ModItems;

import net.minecraft.client.model.IronGolemModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.item.ItemStack;

/** Copper plates drawn over an iron golem wearing copper golem armor. */
public class CopperPlatesLayer extends RenderLayer<IronGolem, IronGolemModel<IronGolem>> {

    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            new ResourceLocation("zenrovel", "copper_plates"), "main");

    /**
     * One texture per plate stage, filled by the static block below as copper_plates_0 to
     * copper_plates_3. CopperPlatesItem.stage must return an index from 0 to 3, or the lookup in
     * the render method throws.
     */
    private static final ResourceLocation[] TEXTURES = new ResourceLocation[4];

    static {
        for (int i = 0; i < TEXTURES.length; i++) {
            TEXTURES[i] = new ResourceLocation("zenrovel",
                    "textures/entity/copper_plates_" + i + ".png");
        }
    }

    private static final ResourceLocation CHARGED = new ResourceLocation(
            "zenrovel", "textures/entity/copper_plates_charged.png");

    /** Region bases in the 64x64 atlas. */
    private static final int[] T_BROW = {0, 0};

    /**
     * Sits right under the brow: the 9x2x9 brow cube unwraps to 36 by 11 texels (2*(9+9) wide, 9+2
     * tall), so its cell ends at v = 11.
     */
    private static final int[] T_CUIRASS = {0, 11};

    /**
     * The 19x9x12 cuirass unwraps to 62 by 21 texels, so starting at v = 11 it ends at v = 32,
     * where this cell begins. The 6x5x8 pauldron takes 28 by 13 texels and ends at v = 45.
     */
    private static final int[] T_PAULDRON = {0, 32};

    /**
     * Root of the baked plate mesh; rendering it draws all four parts in one call.
     */
    private final ModelPart root;

    private final ModelPart head;

    private final ModelPart body;

    private final ModelPart rightArm;

    private final ModelPart leftArm;

    public CopperPlatesLayer(RenderLayerParent<IronGolem, IronGolemModel<IronGolem>> parent,
                             EntityModelSet models) {
        super(parent);
        // The part names looked up here must match the ones created in createLayer.
        ModelPart shell = models.m_171103_(LAYER);
        this.root = shell;
        this.head = shell.m_171324_("head");
        this.body = shell.m_171324_("body");
        this.rightArm = shell.m_171324_("right_arm");
        this.leftArm = shell.m_171324_("left_arm");
    }

    /** Only the plate parts carry cubes — the rest of the shell stays empty. */
    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();

        // Parts share the vanilla golem's pivots so they follow its animation.
        root.m_171599_("head", CubeListBuilder.m_171558_()
                        .m_171514_(T_BROW[0], T_BROW[1])
                        .m_171481_(-4.5F, -10.5F, -6.0F, 9.0F, 2.0F, 9.0F),
                PartPose.m_171419_(0.0F, -7.0F, -2.0F));

        root.m_171599_("body", CubeListBuilder.m_171558_()
                        .m_171514_(T_CUIRASS[0], T_CUIRASS[1])
                        .m_171481_(-9.5F, -2.5F, -6.5F, 19.0F, 9.0F, 12.0F),
                PartPose.m_171419_(0.0F, -7.0F, 0.0F));

        // Shoulder caps; the left one mirrors the right one's texture.
        root.m_171599_("right_arm", CubeListBuilder.m_171558_()
                        .m_171514_(T_PAULDRON[0], T_PAULDRON[1])
                        .m_171481_(-14.0F, -3.5F, -4.0F, 6.0F, 5.0F, 8.0F),
                PartPose.m_171419_(0.0F, -7.0F, 0.0F));

        root.m_171599_("left_arm", CubeListBuilder.m_171558_()
                        .m_171514_(T_PAULDRON[0], T_PAULDRON[1])
                        .m_171480_()
                        .m_171481_(8.0F, -3.5F, -4.0F, 6.0F, 5.0F, 8.0F),
                PartPose.m_171419_(0.0F, -7.0F, 0.0F));

        return LayerDefinition.m_171565_(mesh, 64, 64);
    }

    @Override
    public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light,
                        IronGolem golem, float swing, float swingAmount,
                        float pt, float ageInTicks, float headYaw, float headPitch) {
        ItemStack chest = golem.m_6844_(EquipmentSlot.CHEST);
        // Nothing is drawn for an invisible golem, or when the chest item isn't the copper golem
        // armor, so other golems show only their vanilla model.
        if (golem.m_20145_() || !chest.m_150930_(ModItems.COPPER_GOLEM_ARMOR.get())) return;
        ModelPart vanilla = m_117386_().m_142109_();
        // Copying the vanilla part's position and rotation on every render makes each plate follow
        // the golem's head turn and arm swing. The poses given in createLayer are replaced here
        // before anything is drawn.
        head.m_104315_(vanilla.m_171324_("head"));
        body.m_104315_(vanilla.m_171324_("body"));
        rightArm.m_104315_(vanilla.m_171324_("right_arm"));
        leftArm.m_104315_(vanilla.m_171324_("left_arm"));

        // Same hurt overlay as the golem body, so the plates flash with it.
        int overlay = LivingEntityRenderer.m_115338_(golem, 0.0F);
        root.m_104301_(pose, buffers.m_6299_(RenderType.m_110458_(
                TEXTURES[CopperPlatesItem.stage(chest)])), light, overlay);

        // Charged plates get a pulsing full-bright glow that drops out on some ticks.
        if (CopperPlatesItem.charged(chest, golem.m_9236_().m_46467_())) {
            // Per-golem flicker clock; adding seven times the entity id offsets golems so they
            // don't drop the glow on the same ticks.
            int flick = golem.f_19797_ + golem.m_19879_() * 7;
            // floorMod keeps the result between 0 and 10 even if the product wraps negative, and a
            // zero skips the glow for that tick. For example, tick count 100 and id 2 give flick
            // 114, then 114*31 + 38 = 3572, and 3572 mod 11 = 8, so the glow draws; flick 0 gives
            // 0 and skips it.
            if (Math.floorMod(flick * 31 + flick / 3, 11) != 0) {
                // Brightness swings between 0.55 when the sine is 0 and 1.0 when it is ±1, with
                // the entity id shifting the phase per golem.
                float glow = 0.55F + 0.45F * Math.abs(Mth.m_14031_((ageInTicks + golem.m_19879_()) * 0.9F));
                // Draws the same mesh a second time with the charged texture at full-bright light,
                // tinted by the glow value.
                root.m_104306_(pose, buffers.m_6299_(RenderType.m_110488_(CHARGED)),
                        15728640, OverlayTexture.f_118083_, glow, glow, glow, 1.0F);
            }
        }
    }
}
