// Stand-in for Minecraft's InventoryScreen: only the entity-in-a-box drawing is used; it draws the entity through its renderer into the GUI buffers.
package net.minecraft.client.gui.screens.inventory;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.world.entity.LivingEntity;

public class InventoryScreen {
    /**
     * mouseX is ignored here, while Minecraft turns the entity's body and head toward it.
     */
    public static void m_274545_(GuiGraphics g, int x, int y, int scale, float mouseX, float mouseY, LivingEntity entity) {
        PoseStack pose = g.m_280168_();
        pose.m_85836_();
        pose.m_85837_(x, y, 50D);
        pose.m_85841_(scale, scale, -scale);
        pose.m_252781_(Axis.f_252403_.m_252977_(180F));
        pose.m_252781_(Axis.f_252529_.m_252977_((float) Math.atan(mouseY / 40F) * 20F));
        Minecraft.m_91087_().m_91290_().m_114384_(entity, 0D, 0D, 0D, 0F, 1F, pose, g.m_280091_(), LightTexture.f_173040_);
        g.m_280091_().m_109911_();
        pose.m_85849_();
    }
}
