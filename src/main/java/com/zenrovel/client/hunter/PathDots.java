package com.zenrovel.client.hunter;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.zenrovel.SZConfig;
import com.zenrovel.hunter.Lawnmower;
import com.zenrovel.hunter.LawnmowerItem;
import com.zenrovel.registry.ModItems;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Client-side white dots along the path a held lawnmower would take from the targeted block,
 *  with a red dot where that path ends. Recomputed every client tick and cleared on logout. */
@Mod.EventBusSubscriber(modid = "zenrovel", value = Dist.CLIENT)
public final class PathDots {

    public static final float DOT = 0.0015f;  // a white dot's size as a fraction of camera distance
    public static final float END = 0.0025f;  // the red end dot's size as a fraction of camera distance
    public static final float MIN = 0.02f;    // floor so far-away dots stay visible (not sub-pixel dust)
    public static final int WHITE = 0xE0_FFFFFF;
    public static final int RED = 0xF0_FF_30_30;
    private static final double MOWER_DOT_Y = 0.08;

    /** White dots along the held mower's predicted path. */
    private static final List<Vec3> MOWER = new ArrayList<>();
    /** Final red dot where the held mower's predicted path ends. */
    @Nullable private static Vec3 mowerStop;

    private PathDots() {}

    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent event) {
        // Client tick events fire in both phases, so only the END phase rebuilds the path, which
        // keeps it to once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        // Clearing before any early return means that when the player stops holding the mower or
        // looks away, no stale dots remain from the previous tick.
        MOWER.clear();
        mowerStop = null;
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        // With no player, no level or any screen open, the cleared lists stay empty and nothing is
        // drawn.
        if (player == null || mc.f_91073_ == null || mc.f_91080_ != null) return;
        if (!(holds(player))) return;
        // The path is only predicted when a block is targeted and the mower fits on that face.
        if (!(mc.f_91077_ instanceof BlockHitResult hit
                && hit.m_6662_() == HitResult.Type.BLOCK
                && LawnmowerItem.fits(mc.f_91073_, hit.m_82425_(), hit.m_82434_()))) return;
        // The travel direction comes from the player's yaw, so the preview turns as the player
        // turns.
        Direction dir = Direction.m_122364_(player.m_146908_());
        Lawnmower.Path p = Lawnmower.path(mc.f_91073_, hit.m_82425_().m_7494_(), dir, SZConfig.huntersMowerRange());
        List<Vec3> pts = p.points();
        // Index 0 is the start and gets no white dot, and the last point becomes the red stop. For
        // example, 5 points give 3 white dots and 1 red dot.
        for (int i = 1; i < pts.size(); i++) {
            // The dots are lifted 0.08 so they sit just above the surface the mower rolls on.
            Vec3 at = pts.get(i).m_82520_(0, MOWER_DOT_Y, 0);
            if (i == pts.size() - 1) mowerStop = at;
            else MOWER.add(at);
        }
        // A path with a single point puts the red dot on the start. An empty path leaves
        // everything null, so nothing renders.
        if (mowerStop == null && !pts.isEmpty()) mowerStop = pts.get(0).m_82520_(0, MOWER_DOT_Y, 0);
    }

    private static boolean holds(LocalPlayer player) {
        return player.m_21120_(InteractionHand.MAIN_HAND).m_150930_(ModItems.LAWNMOWER.get())
                || player.m_21120_(InteractionHand.OFF_HAND).m_150930_(ModItems.LAWNMOWER.get());
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Cleared on logout so no dots from the old world are drawn before the next tick rebuilds
        // them.
        MOWER.clear();
        mowerStop = null;
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        // Skips acquiring and flushing a buffer on the many frames with nothing to show.
        if (MOWER.isEmpty() && mowerStop == null) return;
        draw(event, MOWER, mowerStop);
    }

    /** Draw every pending white dot, then the final red dot, in one buffer pass. */
    public static void draw(RenderLevelStageEvent event, List<Vec3> whites, @Nullable Vec3 red) {
        Camera cam = event.getCamera();
        Vec3 camPos = cam.m_90583_();
        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource bufs = Minecraft.m_91087_().m_91269_().m_110104_();
        VertexConsumer buf = bufs.m_6299_(RenderType.m_269166_());
        var mat = pose.m_85850_().m_252922_();
        Vector3f left = cam.m_252775_();
        Vector3f up = cam.m_253028_();
        for (Vec3 p : whites) quad(buf, mat, p.m_82546_(camPos), left, up, DOT, WHITE);
        if (red != null) quad(buf, mat, red.m_82546_(camPos), left, up, END, RED);
        // Ending the batch right away draws the dots during this render stage, instead of whenever
        // the shared buffer is next flushed.
        bufs.m_109912_(RenderType.m_269166_());
    }

    /** Public so other client renderers reuse the camera-facing-quad trick. */
    public static void dots(RenderLevelStageEvent event, List<Vec3> points, int argb, float scale) {
        // Uses the shared MIN floor so callers without their own floor match the mower dots.
        dots(event, points, argb, scale, MIN);
    }

    public static void dots(RenderLevelStageEvent event, List<Vec3> points, int argb, float scale, float minSize) {
        Camera cam = event.getCamera();
        Vec3 camPos = cam.m_90583_();
        MultiBufferSource.BufferSource bufs = Minecraft.m_91087_().m_91269_().m_110104_();
        VertexConsumer buf = bufs.m_6299_(RenderType.m_269166_());
        var mat = event.getPoseStack().m_85850_().m_252922_();
        Vector3f left = cam.m_252775_();
        Vector3f up = cam.m_253028_();
        for (Vec3 p : points) quad(buf, mat, p.m_82546_(camPos), left, up, scale, minSize, argb);
        bufs.m_109912_(RenderType.m_269166_());
    }

    /** A camera-facing square, size scaled by distance so it reads at any range. */
    static void quad(VertexConsumer buf, Matrix4f mat, Vec3 p,
                     Vector3f left, Vector3f up, float scale, int argb) {
        quad(buf, mat, p, left, up, scale, MIN, argb);
    }

    static void quad(VertexConsumer buf, Matrix4f mat, Vec3 p,
                     Vector3f left, Vector3f up, float scale, float minSize, int argb) {
        // Size scales with distance so it reads at any range, with a floor so far dots stay visible.
        float s = Math.max(minSize, (float) p.m_82553_() * scale);
        float x = (float) p.f_82479_, y = (float) p.f_82480_, z = (float) p.f_82481_;
        float lx = left.x() * s, ly = left.y() * s, lz = left.z() * s;
        float ux = up.x() * s, uy = up.y() * s, uz = up.z() * s;
        // Alpha uses an unsigned shift because colours such as WHITE have the top bit set. WHITE
        // gives alpha 0xE0, which is 224.
        int a = (argb >>> 24) & 0xFF, r = (argb >> 16) & 0xFF, g = (argb >> 8) & 0xFF, b = argb & 0xFF;
        // The corners go around the square in order (left-up, left-down, right-down, right-up), so
        // the quad is not self-crossing.
        buf.m_252986_(mat, x + lx + ux, y + ly + uy, z + lz + uz).m_6122_(r, g, b, a).m_5752_();
        buf.m_252986_(mat, x + lx - ux, y + ly - uy, z + lz - uz).m_6122_(r, g, b, a).m_5752_();
        buf.m_252986_(mat, x - lx - ux, y - ly - uy, z - lz - uz).m_6122_(r, g, b, a).m_5752_();
        buf.m_252986_(mat, x - lx + ux, y - ly + uy, z - lz + uz).m_6122_(r, g, b, a).m_5752_();
    }
}
