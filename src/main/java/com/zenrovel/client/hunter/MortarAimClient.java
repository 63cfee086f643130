/*
 * Draws the mortar's aiming sight while the local player rides a Mortar. At the end of each client
 * tick, onTick rebuilds two shared static lists, the thinned arc points and the RING dots, plus
 * the inRange flag that picks the ring colour. onRenderLevel reads those lists after particles
 * have been drawn and sends every dot through PathDots.quad as one batch. The lists are cleared at
 * the start of every tick and on logout, so nothing stale is drawn after the player dismounts or
 * disconnects.
 */
package com.zenrovel.client.hunter;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.zenrovel.hunter.BoltPath;
import com.zenrovel.hunter.Mortar;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

// Mortar aiming sight. onTick records the predicted flight arc and a ring of the
// blast radius around the landing point; onRenderLevel draws every point as a
// small camera-facing quad, ignoring depth.
@Mod.EventBusSubscriber(modid = "zenrovel", value = Dist.CLIENT)
public final class MortarAimClient {

    private MortarAimClient() {
    }

    /**
     * With a path of 100 points, the loop takes indices 1, 3, and so on up to 89, which makes 45
     * dots, and then stops at the cap.
     */
    public static final int MAX_DOTS = 45;
    public static final int DOT_EVERY = 2;
    /**
     * Twenty dots are spaced 2π/20 apart, which is 18 degrees.
     */
    public static final int RING = 20;
    // Translucent white in range, translucent red out of range.
    public static final int RING_IN = 0xE0FFFFFF;
    public static final int RING_OUT = 0xF0FF3030;

    private static final List<Vec3> ARC = new ArrayList<>();
    private static final List<Vec3> RING_DOTS = new ArrayList<>();
    private static boolean inRange;

    @Nullable
    public static Mortar seat() {
        Minecraft mc = Minecraft.m_91087_();
        // Returns the vehicle only when the player exists and rides a Mortar whose m_6084_ check
        // passes; otherwise it returns null, and both the tick and the render code treat null as
        // having nothing to draw.
        return mc.f_91074_ != null && mc.f_91074_.m_20202_() instanceof Mortar seat && seat.m_6084_() ? seat : null;
    }

    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END)
            return;
        // Clearing first means that every early return below leaves both lists empty, so
        // onRenderLevel draws nothing.
        ARC.clear();
        RING_DOTS.clear();
        Minecraft mc = Minecraft.m_91087_();
        Mortar seat = seat();
        if (seat == null || mc.f_91073_ == null) {
            return;
        }
        Mortar.Solution sol = seat.solution();
        inRange = sol != null && sol.ok();
        List<Vec3> points;
        Vec3 end;
        if (inRange) {
            points = sol.path();
            // An empty solution path leaves end as null, which means no ring is drawn.
            end = points.isEmpty() ? null : points.get(points.size() - 1);
        } else {
            // Out of range: simulate the flight along the current aim instead.
            Vec3 dir = seat.aim();
            // The simulation starts at the barrel tip, which is the pivot plus the aim direction
            // times the barrel length. It runs for at most 200 steps, and a ring is drawn only if
            // the path ends on a block.
            BoltPath.Path p = BoltPath.simulate(mc.f_91073_, seat.pivot()
                    .m_82549_(dir.m_82490_(seat.arc().barrel())), dir, seat.arc().speed(), 200);
            points = p.points();
            end = p.block() ? p.end() : null;
        }
        // Thin the path to every DOT_EVERY-th point, capped at MAX_DOTS.
        for (int i = 1; i < points.size() - 1 && ARC.size() < MAX_DOTS; i += DOT_EVERY) {
            ARC.add(points.get(i));
        }
        // The blast-radius ring around the landing point, as dots.
        if (end != null) {
            double radius = seat.radius();
            for (int i = 0; i < RING; i++) {
                // For example, i = 5 gives an angle of π/2, which puts the dot at the radius along
                // +z and 0.1 above the landing point.
                float ang = i * 6.2831855f / RING;
                RING_DOTS.add(end.m_82520_(Mth.m_14089_(ang) * radius, 0.1, Mth.m_14031_(ang) * radius));
            }
        }
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        ARC.clear();
        RING_DOTS.clear();
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // The && binds tighter than ||, so this returns when the stage is wrong, when both lists
        // are empty, or when the player is no longer seated.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || ARC.isEmpty() && RING_DOTS.isEmpty()
                || seat() == null) {
            return;
        }
        Camera camera = event.getCamera();
        // Each point is made relative to the camera before it is drawn. The camera's two vectors
        // let PathDots.quad turn each dot to face the viewer.
        Vec3 cam = camera.m_90583_();
        Matrix4f mat = event.getPoseStack().m_85850_().m_252922_();
        Vector3f cl = camera.m_252775_();
        Vector3f cu = camera.m_253028_();

        // With depth testing and depth writes off, the dots show through terrain. Every state
        // change here is undone after the upload below.
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::m_172811_);
        BufferBuilder bb = Tesselator.m_85913_().m_85915_();
        bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        for (Vec3 p : ARC) {
            // Thinner dots for the flight arc, thicker for the blast-radius ring.
            PathDots.quad(bb, mat, p.m_82546_(cam), cl, cu, 0.0015f, RING_IN);
        }
        int ringColor = inRange ? RING_IN : RING_OUT;
        for (Vec3 p : RING_DOTS) {
            PathDots.quad(bb, mat, p.m_82546_(cam), cl, cu, 0.0025f, ringColor);
        }
        // All arc and ring dots go up in a single draw.
        BufferUploader.m_231202_(bb.m_231175_());
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
    }

}
