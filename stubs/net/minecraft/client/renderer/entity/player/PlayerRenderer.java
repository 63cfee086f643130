// Stand-in for Minecraft's PlayerRenderer: a player on the player model with armour and held items, between Forge's render-player events; default skins only.
package net.minecraft.client.renderer.entity.player;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.common.MinecraftForge;

public class PlayerRenderer extends LivingEntityRenderer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    private final ResourceLocation skin;
    public PlayerRenderer(EntityRendererProvider.Context ctx, boolean slim) {
        super(ctx, new PlayerModel<>(ctx.m_174023_(ModelLayers.make(slim ? "player_slim" : "player", "main")), slim), 0.5F);
        skin = new ResourceLocation("textures/entity/player/" + (slim ? "slim/alex" : "wide/steve") + ".png");
        m_115326_(new HumanoidArmorLayer<>(this, new HumanoidModel<>(ctx.m_174023_(ModelLayers.f_171164_)), new HumanoidModel<>(ctx.m_174023_(ModelLayers.f_171165_)), ctx.m_266367_()));
        m_115326_(new ItemInHandLayer<>(this, ctx.m_234598_()));
    }
    public void m_7392_(AbstractClientPlayer p, float yaw, float pt, PoseStack pose, MultiBufferSource buffers, int light) {
        if (MinecraftForge.EVENT_BUS.post(new RenderPlayerEvent.Pre(p, this, pt, pose, buffers, light))) return;
        f_115290_.f_102817_ = p.m_6047_();
        HumanoidModel.ArmPose main = armPose(p, InteractionHand.MAIN_HAND), off = armPose(p, InteractionHand.OFF_HAND);
        boolean right = p.m_5737_() == HumanoidArm.RIGHT;
        f_115290_.f_102816_ = right ? main : off;
        f_115290_.f_102815_ = right ? off : main;
        super.m_7392_(p, yaw, pt, pose, buffers, light);
        MinecraftForge.EVENT_BUS.post(new RenderPlayerEvent.Post(p, this, pt, pose, buffers, light));
    }
    private static HumanoidModel.ArmPose armPose(AbstractClientPlayer p, InteractionHand hand) {
        ItemStack stack = p.m_21120_(hand);
        if (stack.m_41619_()) return HumanoidModel.ArmPose.EMPTY;
        HumanoidModel.ArmPose pose = IClientItemExtensions.of(stack).getArmPose(p, hand, stack);
        // Use animations such as bow, shield, crossbow or spyglass are not checked here, whereas
        // Minecraft picks those poses before it falls back to ITEM.
        return pose != null ? pose : HumanoidModel.ArmPose.ITEM;
    }
    public ResourceLocation m_5478_(AbstractClientPlayer p) { return skin; }
}
