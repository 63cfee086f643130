package com.zenrovel.client.hunter;

import com.mojang.blaze3d.platform.InputConstants;
import com.zenrovel.hunter.BoltPath;
import com.zenrovel.hunter.NetheriteBallista;
import com.zenrovel.network.ModNetwork;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.ComputeFovModifierEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client side of the ballista: holding the use key while seated opens a zoom scope with a range
 * readout, a short tap sends a fire request, and the loaded bolt's predicted path is drawn as dots
 * with a ring where it lands.
 */
@Mod.EventBusSubscriber(modid = "zenrovel", value = Dist.CLIENT)
public final class SightClient {

    /** Ticks the use key must be held before the scope opens. */
    public static final int HOLD = 6;
    /**
     * FIRST, STEP, MAX_DOTS and RING_CLEAR describe the path dot spacing.
     */
    public static final double FIRST = 1.5;
    public static final double STEP = 1.75;
    public static final int MAX_DOTS = 80;
    public static final int RING_DOTS = 16;
    public static final double RING_RADIUS = 0.5;
    public static final double RING_LIFT = 0.06;
    public static final double RING_CLEAR = 0.75;
    public static final float SEATED_DOT = 0.004F;
    public static final float SEATED_MIN = 0.008F;
    public static final float ZOOM_MIN = 0.003F;
    private SightClient() {
    }

    private static int held;
    private static boolean scoping;

    /** Current scope overlay scale, eased toward full size each frame. */
    private static float scopeScale = 0.5F;
    private static boolean turned;
    private static float lastYaw;
    private static float lastPitch;

    private static final List<Vec3> DOTS = new ArrayList<>();
    private static final List<Vec3> RING = new ArrayList<>();
    @Nullable
    private static Vec3 landing;
    private static Component range = Component.m_237113_("—");

    @Nullable
    private static NetheriteBallista seat() {
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91074_ != null && mc.f_91074_.m_20202_() instanceof NetheriteBallista b && b.m_6084_() ? b : null;
    }

    public static boolean scoping() {
        return scoping && seat() != null;
    }

    private static boolean looking() {
        return scoping() && Minecraft.m_91087_().f_91066_.m_92176_().m_90612_();
    }

    private static void reset() {
        held = 0;
        scoping = false;
        turned = false;
        scopeScale = 0.5F;
        DOTS.clear();
        RING.clear();
        landing = null;
    }

    /**
     * Reads a keyboard binding straight from the window; other bindings fall back to the
     * KeyMapping's own state.
     */
    private static boolean pressed(KeyMapping key) {
        Minecraft mc = Minecraft.m_91087_();
        InputConstants.Key code = key.getKey();
        // Only real keyboard keys are polled from the window, which keeps reporting the key as
        // down even while item use is suppressed. The unknown key and mouse buttons use the
        // mapping's own state.
        if (code.m_84868_() == InputConstants.Type.KEYSYM && code.m_84873_() != InputConstants.f_84822_.m_84873_()) {
            return InputConstants.m_84830_(mc.m_91268_().m_85439_(), code.m_84873_());
        }
        return key.m_90857_();
    }

    /**
     * While seated, item use is suppressed; holding the use key opens the scope, a short tap
     * sends a fire request.
     */
    @SubscribeEvent
    public static void onInput(MovementInputUpdateEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        if (event.getEntity() != mc.f_91074_) {
            return;
        }
        if (seat() == null) {
            if (scoping || held > 0) {
                reset();
            }
            return;
        }
        // Clearing the use input stops the seated player from using held items while the key
        // drives the scope.
        event.getInput().f_108573_ = false;
        // A press is ignored while any screen is open, so typing or clicking in a menu never opens
        // the scope.
        boolean down = mc.f_91080_ == null && pressed(mc.f_91066_.f_92090_);
        if (down) {
            held++;
            if (!scoping && held >= HOLD) {
                scoping = true;
                turned = false;
                scopeScale = 0.5F;
                // scope opened
                ModNetwork.sendBallista((byte) 2);
            }
        } else if (held > 0) {
            if (scoping) {
                scoping = false;
                // scope closed
                ModNetwork.sendBallista((byte) 3);
            } else if (mc.f_91080_ == null) {
                // short tap
                ModNetwork.sendBallista((byte) 4);
            }
            held = 0;
        }
    }

    /**
     * Handles signal key presses, updates the scope range readout and rebuilds the predicted
     * bolt path.
     */
    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        NetheriteBallista b = seat();
        // Path and ring are rebuilt from scratch every tick, so they are empty on any tick that
        // returns early.
        DOTS.clear();
        RING.clear();
        landing = null;
        // Signal presses only count while seated and scoped.
        while (HunterClient.SIGNAL.m_90859_()) {
            if (b != null && scoping && mc.f_91080_ == null) {
                ModNetwork.sendBallista((byte) 6);
            }
        }
        if (b == null || mc.f_91073_ == null || mc.f_91074_ == null) {
            if (b == null && scoping) {
                reset();
            }
            return;
        }
        var player = mc.f_91074_;
        // Range to the first block or living entity along the eye ray.
        if (scoping) {
            Vec3 eye = player.m_146892_();
            Vec3 look = Vec3.m_82498_(player.m_146909_(), player.m_146908_());
            double reach = b.sightRange();
            BoltPath.Clip hit = BoltPath.clip(mc.f_91073_, eye, eye.m_82549_(look.m_82490_(reach)), true);
            // A distance of -1 means nothing was hit within sightRange, and the readout then shows
            // a dash.
            double dist = hit.block() ? eye.m_82554_(hit.at()) : -1;
            Vec3 stop = hit.at();
            EntityHitResult target = ProjectileUtil.m_37304_(
                mc.f_91073_, player, eye, stop,
                new AABB(eye, stop).m_82400_(1),
                e -> e instanceof LivingEntity live && live.m_6084_()
                    && !live.m_5833_() && live.m_6087_() && e != player && e != b);
            // A living entity hit before the block stop point replaces the block distance.
            if (target != null) {
                dist = eye.m_82554_(target.m_82450_());
            }
            range = dist < 0 ? Component.m_237113_("—") : Component.m_237110_("zenrovel.sight.range", Math.round(dist));
        }
        if (!b.showsPath()) {
            return;
        }
        // Predicted path from the muzzle, sampled into evenly spaced dots.
        Vec3 dir = b.aim();
        // The muzzle sits 0.7 above the ballista's position and 0.9 along the aim, so the drawn
        // path starts at the bolt's launch point rather than inside the model.
        Vec3 muzzle = b.m_20182_().m_82520_(0, 0.7, 0).m_82549_(dir.m_82490_(0.9));
        BoltPath.Path path = BoltPath.simulate(mc.f_91073_, muzzle, dir, b.boltSpeed(), 60);
        List<Vec3> curve = new ArrayList<>(path.points().size() + 1);
        curve.add(muzzle);
        curve.addAll(path.points());
        // When the path ends on a block, the last 0.75 of it is kept clear of dots so they do not
        // cover the landing ring.
        DOTS.addAll(BoltPath.along(curve, FIRST, STEP, MAX_DOTS, path.block() ? RING_CLEAR : 0));
        if (path.block()) {
            ring(mc, player, curve, path.end());
        }
    }

    /** Ring of dots around the landing point, lying on the face of the block that was hit. */
    private static void ring(Minecraft mc, LocalPlayer player, List<Vec3> curve, Vec3 end) {
        // The last segment's direction is used to probe the hit face. With one point, the
        // direction is zero and the ring lies flat with an up normal.
        Vec3 prev = curve.size() >= 2 ? curve.get(curve.size() - 2) : end;
        Vec3 lastStep = end.m_82546_(prev);
        Vec3 normal = new Vec3(0, 1, 0);
        if (mc.f_91073_ != null && lastStep.m_82556_() > 1.0E-6) {
            BlockHitResult face = mc.f_91073_.m_45547_(new ClipContext(prev,
                end.m_82549_(lastStep.m_82541_().m_82490_(0.25)), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
            if (face.m_6662_() == HitResult.Type.BLOCK) {
                normal = Vec3.m_82528_(face.m_82434_().m_122436_());
            }
        }
        // The ring is lifted slightly off the face so it does not flicker into the block surface.
        Vec3 c = end.m_82549_(normal.m_82490_(RING_LIFT));
        // The in-plane axes come from crossing with up. For faces near horizontal that cross
        // product nearly vanishes, so the x axis is used instead.
        Vec3 u = Math.abs(normal.f_82480_) > 0.9 ? new Vec3(1, 0, 0) : normal.m_82537_(new Vec3(0, 1, 0)).m_82541_();
        Vec3 v = normal.m_82537_(u).m_82541_();
        for (int i = 0; i < RING_DOTS; i++) {
            // With RING_DOTS 16, the dots sit 22.5 degrees apart on a circle of radius 0.5.
            double a = i * Math.PI * 2 / RING_DOTS;
            RING.add(c.m_82549_(u.m_82490_(Math.cos(a) * RING_RADIUS)).m_82549_(v.m_82490_(Math.sin(a) * RING_RADIUS)));
        }
        landing = c;
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        reset();
    }

    @SubscribeEvent
    public static void onFov(ComputeFovModifierEvent event) {
        if (looking()) {
            event.setNewFovModifier(ZOOM);
        }
    }

    /** FOV multiplier while looking through the scope. */
    public static final float ZOOM = 0.10F;
    /** Share of each mouse turn taken back every frame while looking through the scope. */
    public static final float SLOW = 0.875F;

    @SubscribeEvent
    public static void onHand(RenderHandEvent event) {
        // No hand in view while scoped.
        if (looking()) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onRenderTick(TickEvent.RenderTickEvent event) {
        if (event.phase != TickEvent.Phase.START) {
            return;
        }
        // Slows mouse turning while scoped: most of each rotation change since the last frame is
        // undone. Jumps of 90 degrees or more are left alone.
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null || !looking()) {
            turned = false;
            // Rotation is measured against the angles stored at the end of the last frame, so the
            // first frame after the scope opens or closes only records them and undoes nothing.
            return;
        }
        if (turned) {
            float dy = player.m_146908_() - lastYaw;
            float dx = player.m_146909_() - lastPitch;
            boolean moved = dy != 0 || dx != 0;
            // A change of 90 degrees or more counts as a teleport or server snap rather than a
            // mouse turn, so it is kept whole. With SLOW 0.875, a 4 degree mouse turn is cut back
            // by 3.5 degrees, leaving 0.5.
            if (moved && Math.abs(dy) < 90.0F && Math.abs(dx) < 90.0F) {
                float uy = dy * SLOW;
                float ux = dx * SLOW;
                player.m_146922_(player.m_146908_() - uy);
                // The previous-frame yaw and pitch are moved by the same amount, so interpolation
                // between frames does not swing back toward the undone turn.
                player.f_19859_ -= uy;
                // Pitch and its previous value are clamped to -90..90 after the subtraction, so
                // looking straight up or down cannot overshoot.
                player.m_146926_(Mth.m_14036_(player.m_146909_() - ux, -90.0F, 90.0F));
                player.f_19860_ = Mth.m_14036_(player.f_19860_ - ux, -90.0F, 90.0F);
            }
        }
        lastYaw = player.m_146908_();
        lastPitch = player.m_146909_();
        turned = true;
    }

    /** Scope HUD: spyglass overlay, range readout and the signal link count. */
    public static void renderScope(ForgeGui gui, GuiGraphics g, float partialTick, int w, int h) {
        Minecraft mc = Minecraft.m_91087_();
        if (!looking()) {
            scopeScale = 0.5F;
            return;
        }
        // The overlay eases from half size toward 1.125, with the step scaled by frame time so the
        // speed does not depend on frame rate.
        scopeScale = Mth.m_14179_(0.5F * mc.m_91297_(), scopeScale, 1.125F);
        gui.setupOverlayRenderState(true, false);
        gui.m_280278_(g, scopeScale);
        g.m_280614_(mc.f_91062_, range, (w - mc.f_91062_.m_92852_(range)) / 2, h / 2 + 12, 0xFFFFFF, true);
        NetheriteBallista b = seat();
        // Link counts below -1 hide the signal line entirely, and -1 shows the "none" text.
        if (b != null && b.links() >= -1) {
            // A negative link count shows the "none" text.
            Component rings = b.links() < 0
                ? Component.m_237115_("zenrovel.link.hud.none")
                : Component.m_237113_(String.valueOf(b.links()));
            Component sig = Component.m_237110_("zenrovel.link.hud",
                HunterClient.SIGNAL.m_90863_(), rings);
            g.m_280614_(mc.f_91062_, sig, (w - mc.f_91062_.m_92852_(sig)) / 2, h / 2 + 24, 0xB0E0FF, true);
        }
    }

    /** Draws the path dots and landing ring; dots are smaller while zoomed in. */
    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES
            || seat() == null || (DOTS.isEmpty() && landing == null)) {
            return;
        }
        boolean trigger = looking();
        // Smaller dot sizes are used under the 0.10 FOV zoom, which would otherwise blow the dots
        // up.
        float per = trigger ? 0.0015F : SEATED_DOT;
        float min = trigger ? ZOOM_MIN : SEATED_MIN;
        PathDots.dots(event, DOTS, 0xE0FFFFFF, per, min);
        if (landing != null) {
            PathDots.dots(event, RING, 0xF0FF3030, per * 1.2F, min);
            PathDots.dots(event, List.of(landing), 0xF0FF3030, per * 1.8F, min * 1.5F);
        }
    }
}
