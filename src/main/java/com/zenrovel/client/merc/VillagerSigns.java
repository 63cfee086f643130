/*
 * Keeps timed villager overlays on the client and draws them while living entities render. accept
 * stores each packet by entity network id: kind 0 goes to the sign map and any other kind to the
 * work map. The Pre render hook tilts kind 2 villagers and remembers the inverse rotation. The
 * Post hook draws the trowel for kind 1, undoes that tilt, and then draws the camera-facing
 * warning quad. Entries are removed lazily when a render finds them expired, and a map is swept
 * once it holds more than 64; logging out clears everything.
 */
package com.zenrovel.client.merc;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.zenrovel.client.defence.TrowelModel;
import com.zenrovel.network.ModNetwork;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * Client side overlays on villagers: a floating warning sign above the head, a trowel
 * while working (kind 1), or leaning over (kind 2).
 *
 * Entities are tracked by client network id instead of holding references. The sign
 * grows in with a smoothstep over the first few ticks.
 */
@Mod.EventBusSubscriber(modid = "zenrovel", value = Dist.CLIENT)
public final class VillagerSigns {
    public static final ResourceLocation WARN = new ResourceLocation("zenrovel", "textures/misc/villager_warn.png");
    /**
     * Gap in blocks between the top of the entity and the sign's centre, before the bob is added.
     */
    public static final float ABOVE = 0.60f;
    /**
     * Half the side of the sign quad at full scale, so a fully grown sign is 0.56 blocks wide.
     */
    public static final float HALF = 0.28f;
    /**
     * Ticks that the sign and lean take to ramp from 0 to 1; 3 ticks in, the ramp is 0.5.
     */
    public static final float GROW = 6.0f;

    /**
     * Keyed by entity network id; since and until are level game-time ticks.
     */
    private static final Map<Integer, Sign> SIGNS = new HashMap<>();
    private static final Map<Integer, Work> WORK = new HashMap<>();

    /**
     * Largest lean angle in degrees, scaled by the ramp and turned into radians before use.
     */
    public static final float LEAN = 15f;
    @Nullable
    private static TrowelModel trowel;
    /**
     * The villager whose pose stack currently carries the lean; it is undone in the
     * post-render hook.
     */
    @Nullable
    private static LivingEntity leaned;
    /**
     * Holds the inverse of the last lean rotation; it is only meaningful while leaned is set.
     */
    private static final Quaternionf UNDO = new Quaternionf();

    private record Sign(long since, long until) {
    }

    /** kind: 1 = trowel, 2 = lean over */
    private record Work(byte kind, long since, long until) {
    }

    private VillagerSigns() {
    }

    public static void accept(ModNetwork.VillagerSignPacket p) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) return;
        long now = level.m_46467_();
        if (p.kind() != 0) {
            if (p.ticks() <= 0) {
                WORK.remove(p.villager());
            } else {
                // The sweep drops only entries whose end is before now; one ending exactly now
                // stays until a render finds it.
                if (WORK.size() > 64)
                    WORK.values().removeIf(w -> w.until() < now);
                WORK.put(p.villager(), new Work(p.kind(), now, now + p.ticks()));
            }
            return;
        }
        if (p.ticks() <= 0) {
            SIGNS.remove(p.villager());
            return;
        }
        // Opportunistic cleanup of expired signs
        if (SIGNS.size() > 64) SIGNS.values().removeIf(s -> s.until() < now);
        Sign prev = SIGNS.get(p.villager());
        // A refresh keeps the old start so the grow animation does not restart; a sign from 100 to
        // 140 refreshed at 120 with 40 ticks becomes 100 to 160.
        long since = prev != null && prev.until() > now ? prev.since() : now;
        SIGNS.put(p.villager(), new Sign(since, now + p.ticks()));
    }

    /**
     * Clears entries and any pending lean so they do not carry over into the next connection.
     */
    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut e) {
        SIGNS.clear();
        WORK.clear();
        leaned = null;
    }

    @Nullable
    private static Work work(LivingEntity e) {
        Work w = WORK.get(e.m_19879_());
        // Expiry uses the time of the entity's own level, and an expired entry is removed here, so
        // callers get null.
        if (w != null && e.m_9236_().m_46467_() >= w.until()) {
            WORK.remove(e.m_19879_());
            return null;
        }
        return w;
    }

    @SubscribeEvent
    public static void onRenderPre(RenderLivingEvent.Pre<?, ?> event) {
        // Reset on every Pre so a Post for another entity never applies a stale undo.
        leaned = null;
        if (WORK.isEmpty()) return;
        LivingEntity e = event.getEntity();
        Work w = work(e);
        if (w == null || w.kind() != 2) return;
        float f = Mth.m_14036_((e.m_9236_().m_46467_() - w.since() + event.getPartialTick())
                / GROW, 0f, 1f);
        // lean toward where the villager faces, in world space (undone again on Post)
        float yr = Mth.m_14189_(event.getPartialTick(), e.f_20884_, e.f_20883_) * 0.017453292F;
        // The axis (cos, 0, sin) is horizontal and at right angles to the facing vector (-sin, 0,
        // cos), so rotating about it tips the model toward where it faces.
        float fx = -Mth.m_14031_(yr);
        float fz = Mth.m_14089_(yr);
        Quaternionf r = new Quaternionf().rotateAxis(LEAN * f * 0.017453292F, fz, 0f, -fx);
        event.getPoseStack().m_252781_(r);
        // For a unit quaternion the conjugate is the inverse, so applying UNDO after r cancels the
        // lean.
        UNDO.set(r).conjugate();
        leaned = e;
    }

    @SubscribeEvent
    public static void onRenderPost(RenderLivingEvent.Post<?, ?> event) {
        LivingEntity e = event.getEntity();
        if (!WORK.isEmpty()) {
            Work w = work(e);
            // The trowel is drawn before the lean is undone, so it tilts with a leaning villager.
            if (w != null && w.kind() == 1) drawTrowel(event, e);
        }
        // undo the lean regardless of which overlays are active
        if (leaned == e) {
            event.getPoseStack().m_252781_(UNDO);
            leaned = null;
        }
        if (SIGNS.isEmpty()) return;
        Sign s = SIGNS.get(e.m_19879_());
        if (s == null) return;
        float pt = event.getPartialTick();
        long now = e.m_9236_().m_46467_();
        // Also drops a sign whose start lies in the future, which happens if level time runs
        // backwards.
        if (now >= s.until() || now < s.since()) {
            SIGNS.remove(e.m_19879_());
            return;
        }
        float t = e.f_19797_ + pt;
        // The bob has an amplitude of 0.06 blocks and repeats about every 42 ticks (2π / 0.15).
        float bob = Mth.m_14031_(t * 0.15f) * 0.06f;
        float f = Mth.m_14036_((now - s.since() + pt) / GROW, 0f, 1f);
        // A ramp of 0.25 gives a scale of 0.156 and 0.5 gives 0.5, so growth eases in and out.
        float scale = f * f * (3f - 2f * f); // smoothstep
        PoseStack pose = event.getPoseStack();
        pose.m_85836_();
        // float above the head and face the camera
        pose.m_252880_(0, e.m_20206_() + ABOVE + bob, 0);
        pose.m_252781_(Minecraft.m_91087_().m_91290_().m_253208_());
        float h = HALF * scale;
        VertexConsumer vc = event.getMultiBufferSource().m_6299_(RenderType.m_110458_(WARN));
        PoseStack.Pose last = pose.m_85850_();
        Matrix4f m = last.m_252922_();
        // u runs from 1 at -x to 0 at +x, and v runs from 1 at the bottom to 0 at the top.
        vertex(vc, last, m, -h, -h, 1f, 1f);
        vertex(vc, last, m, -h, h, 1f, 0f);
        vertex(vc, last, m, h, h, 0f, 0f);
        vertex(vc, last, m, h, -h, 0f, 1f);
        pose.m_85849_();
    }

    private static void drawTrowel(RenderLivingEvent.Post<?, ?> event, LivingEntity e) {
        // Built on first use and then reused on later frames.
        if (trowel == null) {
            trowel = new TrowelModel(Minecraft.m_91087_().m_167973_().m_171103_(TrowelModel.LAYER));
        }
        float pt = event.getPartialTick();
        PoseStack pose = event.getPoseStack();
        pose.m_85836_();
        // same body-heading transform the living entity renderer applies to its model
        pose.m_252781_(Axis.f_252436_.m_252977_(180f - Mth.m_14189_(pt, e.f_20884_, e.f_20883_)));
        // Flipped and shifted down 1.501, as the living renderer does before drawing an entity
        // model.
        pose.m_85841_(-1f, -1f, 1f);
        pose.m_252880_(0f, -1.501f, 0f);
        trowel.pose(e.f_19797_ + pt);
        trowel.m_7695_(pose, event.getMultiBufferSource()
                        .m_6299_(RenderType.m_110458_(TrowelModel.TEXTURE)),
                event.getPackedLight(), OverlayTexture.f_118083_, 1f, 1f, 1f, 1f);
        pose.m_85849_();
    }

    private static void vertex(VertexConsumer vc, PoseStack.Pose last, Matrix4f m,
                               float x, float y, float u, float v) {
        // White, fully opaque and full-bright (0xF000F0), with an upward normal in the quad's
        // local space.
        vc.m_252986_(m, x, y, 0).m_6122_(255, 255, 255, 255).m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(0xF000F0)
                .m_252939_(last.m_252943_(), 0f, 1f, 0f).m_5752_();
    }
}
