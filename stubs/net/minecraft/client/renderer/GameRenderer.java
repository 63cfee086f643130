// Stand-in for Minecraft's GameRenderer: picks what the view ray hits; a frame sets up the camera (with Forge's angle event), draws the level, then the held items in first person (Forge's hand event and hand transform first), then draws the HUD overlays and the open screen into a recording GuiGraphics.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import java.util.Optional;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.common.MinecraftForge;
import org.joml.Matrix4f;

public class GameRenderer {
    private static final ShaderInstance POSITION_COLOR = new ShaderInstance("position_color");
    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();
    private float fov = 1F;
    public GuiGraphics lastGui;
    public GameRenderer(Minecraft mc) { minecraft = mc; }
    public static ShaderInstance m_172811_() { return POSITION_COLOR; }
    public Camera m_109153_() { return mainCamera; }
    public void m_109148_() {
        // The modifier is left unclamped and no previous value is kept; the game holds it between
        // 0.1 and 1.5 and blends old and new across frames.
        if (minecraft.f_91074_ != null) fov += (minecraft.f_91074_.m_108565_() - fov) * 0.5F;
    }
    public void m_109087_(float pt) {
        Entity viewer = minecraft.m_91288_();
        if (viewer == null || minecraft.f_91073_ == null) return;
        // Entity hits count out to the full block reach; the game stops them at 3 blocks outside
        // creative.
        double reach = minecraft.f_91074_ != null && minecraft.f_91074_.m_7500_() ? 5D : 4.5D;
        minecraft.f_91077_ = viewer.m_19907_(reach, pt, false);
        Vec3 eye = viewer.m_20299_(pt), end = eye.m_82549_(viewer.m_20252_(pt).m_82490_(reach));
        double best = minecraft.f_91077_ == null ? reach * reach : eye.m_82557_(minecraft.f_91077_.m_82450_());
        minecraft.f_91076_ = null;
        for (Entity e : minecraft.f_91073_.m_6249_(viewer, viewer.m_20191_().m_82369_(end.m_82546_(eye)).m_82400_(1D), x -> !x.m_5833_() && x.m_6087_())) {
            Optional<Vec3> hit = e.m_20191_().m_82371_(eye, end);
            if (hit.isPresent() && eye.m_82557_(hit.get()) < best) {
                best = eye.m_82557_(hit.get());
                minecraft.f_91076_ = e;
                minecraft.f_91077_ = new EntityHitResult(e, hit.get());
            }
        }
    }
    private void hands(LocalPlayer player, float pt) {
        MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();
        int light = LevelRenderer.m_109541_(minecraft.f_91073_, player.m_20183_());
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = player.m_21120_(hand);
            PoseStack pose = new PoseStack();
            float swing = player.m_21324_(pt);
            if (MinecraftForge.EVENT_BUS.post(new RenderHandEvent(hand, pose, buffers, light, pt, player.m_5686_(pt), swing, 0F, stack)) || stack.m_41619_()) continue;
            HumanoidArm arm = hand == InteractionHand.MAIN_HAND ? player.m_5737_() : player.m_5737_().m_20828_();
            boolean right = arm == HumanoidArm.RIGHT;
            if (!IClientItemExtensions.of(stack).applyForgeHandTransform(pose, player, arm, stack, pt, 0F, swing)) pose.m_252880_(right ? 0.56F : -0.56F, -0.52F, -0.72F);
            minecraft.m_91292_().m_269530_(player, stack, right ? ItemDisplayContext.FIRST_PERSON_RIGHT_HAND : ItemDisplayContext.FIRST_PERSON_LEFT_HAND, !right, pose, buffers, light);
        }
    }
    public void m_109093_(float pt, long nanos, boolean renderLevel) {
        Entity viewer = minecraft.m_91288_();
        if (renderLevel && minecraft.f_91073_ != null && viewer != null) {
            boolean detached = !minecraft.f_91066_.m_92176_().m_90612_();
            mainCamera.m_90575_(viewer, detached, pt);
            ViewportEvent.ComputeCameraAngles angles = new ViewportEvent.ComputeCameraAngles(this, mainCamera, pt, mainCamera.m_90590_(), mainCamera.m_90589_(), 0F);
            MinecraftForge.EVENT_BUS.post(angles);
            mainCamera.setRotation(angles.getYaw(), angles.getPitch(), angles.getRoll());
            PoseStack pose = new PoseStack();
            // The view angle starts from a fixed 70 degrees and a 16:9 shape; the game uses the
            // player's field-of-view option and the window's shape, and posts Forge's
            // field-of-view event.
            Matrix4f projection = new Matrix4f().setPerspective((float) Math.toRadians(70D * fov), 16F / 9F, 0.05F, 256F);
            minecraft.f_91060_.m_109599_(pose, pt, mainCamera, projection);
            if (!detached && minecraft.f_91074_ != null) hands(minecraft.f_91074_, pt);
        }
        GuiGraphics g = new GuiGraphics(minecraft, minecraft.m_91269_().m_110104_());
        if (!minecraft.f_91066_.f_92062_ && minecraft.f_91073_ != null) minecraft.f_91065_.m_280421_(g, pt);
        if (minecraft.f_91080_ != null) minecraft.f_91080_.m_88315_(g, 0, 0, pt);
        minecraft.m_91269_().m_110104_().m_109911_();
        lastGui = g;
    }
}
