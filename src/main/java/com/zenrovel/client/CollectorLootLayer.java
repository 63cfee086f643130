package com.zenrovel.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.zenrovel.entity.CollectorZombie;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.item.FishingRodItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.TieredItem;
import net.minecraft.world.item.TridentItem;

/**
 * Draws the item the collector is showing at the mouth of its sack, posed
 * according to whether it is a tool, a block or a plain item.
 */
public class CollectorLootLayer extends RenderLayer<CollectorZombie, CollectorModel> {

    /** Scale and lift for each carry pose. */
    public static final float TOOL_SCALE = 0.62F, TOOL_LIFT = 0.17F;
    /**
     * Each lift is in pre-scale units, so the translate below uses lift times scale.
     */
    public static final float BLOCK_SCALE = 0.30F, BLOCK_LIFT = 0.12F;
    public static final float ITEM_SCALE = 0.55F, ITEM_LIFT = 0.26F;

    /** Which carry pose an item needs. */
    public enum Kind { TOOL, BLOCK, ITEM }

    /**
     * The sack model gives the stage and the mouth position that place the item.
     */
    private final CollectorSackModel sack;
    private final ItemRenderer itemRenderer;

    public CollectorLootLayer(RenderLayerParent<CollectorZombie, CollectorModel> parent,
                              CollectorSackModel sack, ItemRenderer itemRenderer) {
        super(parent);
        this.sack = sack;
        this.itemRenderer = itemRenderer;
    }

    /**
     * Drawing happens in body space, then at the sack mouth, then in the pose for the item's kind.
     */
    @Override
    public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light,
                       CollectorZombie collector, float limbSwing, float limbSwingAmount,
                       float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        ItemStack shown = collector.getShown();
        // Drawn only while there is a visible item and the sack is at a showing stage.
        if (shown.m_41619_() || collector.m_20145_() || sack.shownStage() == 0) return;

        // The model is resolved with the collector's level and id, so per-entity model overrides
        // apply. The same model decides the pose kind and is reused for drawing.
        BakedModel model = itemRenderer.m_174264_(shown, collector.m_9236_(), collector, collector.m_19879_());
        // The push here is balanced by the pop at the end, so these transforms never leak into
        // later layers.
        pose.m_85836_();
        // Follows the body part's current pose, so the item moves with the body.
        this.m_117386_().f_102810_.m_104299_(pose);
        sack.translateToMouth(pose);
        itemPose(pose, kindOf(shown, model));
        // NONE display context means the item model's own display transforms are not applied. The
        // pose here sets all placement.
        itemRenderer.m_115143_(shown, ItemDisplayContext.NONE, false, pose, buffers,
                light, OverlayTexture.f_118083_, model);
        pose.m_85849_();
    }

    /** Items with a 3-D GUI model count as blocks; tiered tools, ranged weapons, tridents and rods as tools. */
    public static Kind kindOf(ItemStack stack, BakedModel model) {
        // A 3-D GUI model is tested first, so a block-shaped item counts as a block even if its
        // class would count as a tool.
        if (model.m_7539_()) return Kind.BLOCK;
        Item item = stack.m_41720_();
        // Any item outside these classes falls through to the plain item pose.
        boolean tool = item instanceof TieredItem || item instanceof ProjectileWeaponItem
                || item instanceof TridentItem
                || item instanceof FishingRodItem;
        return tool ? Kind.TOOL : Kind.ITEM;
    }

    /** Orientation and scale for the given kind. */
    public static void itemPose(PoseStack pose, Kind kind) {
        // Flips the item over first, since all three poses build on this half-turn.
        pose.m_252781_(Axis.f_252529_.m_252977_(180.0F));
        switch (kind) {
            case TOOL -> {
                pose.m_252781_(Axis.f_252403_.m_252977_(-22.0F));
                pose.m_252781_(Axis.f_252529_.m_252977_(-28.0F));
                pose.m_252781_(Axis.f_252436_.m_252977_(80.0F));
                // 0.17 lift times 0.62 scale gives 0.1054.
                pose.m_252880_(0.0F, 0.1054F, 0.0F);
                // The roll after the scale only turns the tool and does not change its size or
                // offset.
                pose.m_85841_(TOOL_SCALE, TOOL_SCALE, TOOL_SCALE);
                // Extra roll so the tool's head points away from the arm.
                pose.m_252781_(Axis.f_252403_.m_252977_(45.0F));
            }
            case BLOCK -> {
                pose.m_252781_(Axis.f_252403_.m_252977_(-12.0F));
                pose.m_252781_(Axis.f_252529_.m_252977_(-16.0F));
                pose.m_252781_(Axis.f_252436_.m_252977_(28.0F));
                // 0.12 lift times 0.30 scale gives 0.036.
                pose.m_252880_(0.0F, 0.036000002F, 0.0F);
                pose.m_85841_(BLOCK_SCALE, BLOCK_SCALE, BLOCK_SCALE);
            }
            case ITEM -> {
                pose.m_252781_(Axis.f_252403_.m_252977_(-10.0F));
                pose.m_252781_(Axis.f_252529_.m_252977_(-18.0F));
                pose.m_252781_(Axis.f_252436_.m_252977_(120.0F));
                // 0.26 lift times 0.55 scale gives 0.143.
                pose.m_252880_(0.0F, 0.14299999F, 0.0F);
                pose.m_85841_(ITEM_SCALE, ITEM_SCALE, ITEM_SCALE);
            }
        }
    }
}
