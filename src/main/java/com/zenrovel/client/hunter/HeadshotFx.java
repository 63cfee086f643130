package com.zenrovel.client.hunter;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.zenrovel.hunter.HeadshotPacket;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HeadedModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Client-side headshot effect. The struck mob's head (and a humanoid's hat) is hidden, and
 * a copy of it is launched as a tumbling chunk with gravity, one floor bounce and wall
 * collision; once it has settled for a while, or its lifetime runs out, it dissolves into
 * soul-fire wisps.
 *
 *  - mobs are tracked by entity id, and dropped once the entity is gone from the level;
 *  - only the head and hat parts are hidden during the mob's own render pass - the rest of
 *    the model and its layers render as usual;
 *  - the chunk is drawn by hand with the mob's own texture.
 */
@Mod.EventBusSubscriber(modid = "zenrovel", value = Dist.CLIENT)
public final class HeadshotFx {
    private HeadshotFx() {}

    /**
     * Capacity of the flying-head list; accepting a new head at this size evicts the oldest one
     * first.
     */
    public static final int MAX = 16;
    /**
     * Both limits are in client ticks and checked after each tick's update: a head is removed at
     * age 80 or after 20 ticks lying, whichever comes first.
     */
    public static final int LIFE = 80;        // longest a head may exist...
    public static final int LIE = 20;         // ...or settle, lie this long, and vanish
    public static final double FLY = 0.6;     // launch speed factor
    public static final double UP = 0.45;     // launch pop
    public static final double GRAVITY = 0.04;
    public static final double BOUNCE = 0.4;  // vertical energy kept on the floor bounce
    public static final double HALF = 0.24;   // head collision half-extent
    /** Degrees of tumble per tick in the air; settling stops it. */
    public static final float TUMBLE = 25f;

    /**
     * Entity ids whose head is hidden; an id stays until the entity is gone from the level or the
     * session ends, so the mob stays headless after its chunk dissolves.
     */
    private static final Set<Integer> HEADLESS = new HashSet<>();
    private static final List<Head> HEADS = new ArrayList<>();
    private static final RandomSource RANDOM = RandomSource.m_216327_();

    private static final class Head {
        final ModelPart head;
        @Nullable
        final ModelPart hat;   // drawn on top of the head, so it tumbles with it
        final ResourceLocation texture;
        final Vector3f axis;
        Vec3 pos, old, vel;
        float angle, angleO;
        int age;
        /** Ticks on the ground so far; -1 = still flying (gravity/collision live). */
        int lying = -1;
        int bounces;

        Head(ModelPart head, @Nullable ModelPart hat, ResourceLocation texture, Vec3 pos, Vec3 vel, Vector3f axis) {
            this.head = head;
            this.hat = hat;
            this.texture = texture;
            this.pos = this.old = pos;
            this.vel = vel;
            this.axis = axis;
        }
    }

    /**
     * Runs only when the id resolves to a living entity whose renderer has a headed model;
     * otherwise nothing is tracked or spawned.
     */
    public static void accept(HeadshotPacket p) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        if (!(mc.f_91073_.m_6815_(p.entity()) instanceof LivingEntity entity)) return;
        if (!(mc.m_91290_().m_114382_(entity) instanceof LivingEntityRenderer lr)) return;
        if (!(lr.m_7200_() instanceof HeadedModel headed)) return;
        HEADLESS.add(entity.m_19879_());
        // Evict before adding so the list never exceeds MAX.
        if (HEADS.size() >= MAX) HEADS.remove(0);
        EntityModel<?> model = lr.m_7200_();
        // The chunk holds the renderer's shared head part, not a copy, so draw must restore every
        // field it touches.
        ModelPart head = headed.m_5585_();
        // Humanoid models also carry a hat layer over the head; it flies off with it.
        ModelPart hat = model instanceof HumanoidModel<?> hm ? hm.f_102809_ : null;
        ResourceLocation texture = lr.m_5478_(entity);
        // Launch from head height.
        Vec3 pos = entity.m_20182_().m_82520_(0, entity.m_20206_() * 0.87, 0);
        // Packet direction scaled by FLY plus an upward pop, e.g. (1, 0, 0) becomes (0.6, 0.45,
        // 0).
        Vec3 vel = new Vec3(p.dx(), p.dy(), p.dz()).m_82490_(FLY).m_82520_(0, UP, 0);
        // Tumble about a fixed random axis.
        Vector3f axis = new Vector3f(RANDOM.m_188501_() - .5f, RANDOM.m_188501_() - .5f, RANDOM.m_188501_() - .5f);
        // A near-zero random vector cannot be normalized into a usable axis, so fall back to X.
        if (axis.lengthSquared() < 1.0E-4f) axis.set(1, 0, 0);
        HEADS.add(new Head(head, hat, texture, pos, vel, axis.normalize()));
    }

    /** A new session must not inherit headless ids or flying heads from the last one. */
    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut e) {
        HEADLESS.clear();
        HEADS.clear();
    }

    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent e) {
        // Advance once per tick, at END, so tick counts match LIFE and LIE.
        if (e.phase != TickEvent.Phase.END) return;
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // No level means no session; drop all state rather than keep stale ids and heads.
        if (level == null) {
            HEADLESS.clear();
            HEADS.clear();
            return;
        }
        if (!HEADLESS.isEmpty()) HEADLESS.removeIf(id -> level.m_6815_(id) == null);
        for (Iterator<Head> it = HEADS.iterator(); it.hasNext(); ) {
            Head h = it.next();
            // Save the previous position and angle before moving so rendering can interpolate
            // between them with the partial tick.
            h.old = h.pos;
            h.angleO = h.angle;
            h.age++;
            // lying < 0 means still flying; once settled, only the lie counter advances.
            if (h.lying < 0) fly(level, h);
            else h.lying++;
            if (h.lying >= LIE || h.age >= LIFE) {
                // Dissolve into soul-fire wisps where it last was.
                for (int i = 0; i < 6; i++) {
                    level.m_7106_(ParticleTypes.f_123759_, h.pos.f_82479_, h.pos.f_82480_, h.pos.f_82481_,
                            RANDOM.m_188583_() * 0.02, 0.05, RANDOM.m_188583_() * 0.02);
                }
                it.remove();
            }
        }
    }

    /**
     * Gravity first, then a horizontal-only wall test, then a full test for floor or ceiling; the
     * wall test runs first so a head sliding along a wall does not register as landing.
     */
    private static void fly(ClientLevel level, Head h) {
        h.vel = h.vel.m_82520_(0, -GRAVITY, 0);
        Vec3 next = h.pos.m_82549_(h.vel);
        // Walls: reverse and damp the horizontal momentum, never phase through.
        if (blocked(level, new Vec3(next.f_82479_, h.pos.f_82480_, next.f_82481_))) {
            // Horizontal speed is reversed and cut to 30%, e.g. 0.5 becomes -0.15.
            h.vel = new Vec3(-h.vel.f_82479_ * 0.3, h.vel.f_82480_, -h.vel.f_82481_ * 0.3);
            // Stay at the old X/Z this tick so the head never enters the wall.
            next = new Vec3(h.pos.f_82479_, next.f_82480_, h.pos.f_82481_);
        }
        if (blocked(level, next)) {
            next = new Vec3(next.f_82479_, h.pos.f_82480_, next.f_82481_);
            // Falling into the floor: the first contact bounces, keeping 40% of vertical and 60%
            // of horizontal speed; the second contact settles it.
            if (h.vel.f_82480_ < 0) {
                if (h.bounces == 0) {
                    h.bounces++;
                    h.vel = new Vec3(h.vel.f_82479_ * 0.6, -h.vel.f_82480_ * BOUNCE, h.vel.f_82481_ * 0.6);
                } else {
                    h.vel = Vec3.f_82478_;
                    h.lying = 0;
                }
            } else {
                // Rising into a ceiling: keep the old Y and drop vertical speed, without counting
                // a bounce.
                h.vel = new Vec3(h.vel.f_82479_, 0, h.vel.f_82481_);
            }
        }
        h.pos = next;
        // Tumble only while airborne, so a settled head keeps its last angle.
        if (h.lying < 0) h.angle += TUMBLE;
    }

    private static boolean blocked(ClientLevel level, Vec3 p) {
        // Cube of side 2 × HALF = 0.48 centred on p; blocked when it overlaps any collision shape.
        AABB box = new AABB(p.f_82479_ - HALF, p.f_82480_ - HALF, p.f_82481_ - HALF,
                p.f_82479_ + HALF, p.f_82480_ + HALF, p.f_82481_ + HALF);
        return !level.m_45772_(box);
    }

    /** The headless mob skips drawing ITS OWN head - everything else renders as usual. */
    @Nullable
    private static ModelPart hidHead, hidHat;
    /**
     * Hold one entity's saved visibility between its Pre and Post render events, which assumes
     * those events never nest.
     */
    private static boolean headWas, hatWas;

    @SubscribeEvent
    public static void onRenderPre(RenderLivingEvent.Pre<?, ?> e) {
        // Clear first so Post never restores parts left over from an earlier mob.
        hidHead = null;
        hidHat = null;
        if (HEADLESS.isEmpty() || !HEADLESS.contains(e.getEntity().m_19879_())) return;
        if (!(e.getRenderer().m_7200_() instanceof HeadedModel headed)) return;
        hidHead = headed.m_5585_();
        // Record the part's current visibility so Post restores it instead of forcing it back on.
        headWas = hidHead.f_104207_;
        hidHead.f_104207_ = false;
        // Humanoid models also hide the hat layer over the head.
        if (e.getRenderer().m_7200_() instanceof HumanoidModel<?> hm) {
            hidHat = hm.f_102809_;
            hatWas = hidHat.f_104207_;
            hidHat.f_104207_ = false;
        }
    }

    @SubscribeEvent
    public static void onRenderPost(RenderLivingEvent.Post<?, ?> e) {
        // The model is shared by every mob of the renderer, so the parts must be visible again
        // before the next mob draws.
        if (hidHead != null) {
            hidHead.f_104207_ = headWas;
            hidHead = null;
        }
        if (hidHat != null) {
            hidHat.f_104207_ = hatWas;
            hidHat = null;
        }
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent e) {
        // Drawn after entities so the chunks share the entity pass's depth and lighting.
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
        if (HEADS.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        float pt = e.getPartialTick();
        Vec3 cam = e.getCamera().m_90583_();
        PoseStack pose = e.getPoseStack();
        MultiBufferSource.BufferSource src = mc.m_91269_().m_110104_();
        for (Head h : HEADS) {
            Vec3 at = h.old.m_165921_(h.pos, pt);
            // Sample light at the interpolated position so a moving chunk is lit where it is
            // drawn.
            int light = LevelRenderer.m_109541_(mc.f_91073_, BlockPos.m_274446_(at));
            VertexConsumer vc = src.m_6299_(RenderType.m_110458_(h.texture));
            pose.m_85836_();
            pose.m_85837_(at.f_82479_ - cam.f_82479_, at.f_82480_ - cam.f_82480_, at.f_82481_ - cam.f_82481_);
            // The tumble angle is interpolated in degrees, then converted to radians for the
            // quaternion.
            pose.m_252781_(new Quaternionf().rotateAxis(Mth.m_14179_(pt, h.angleO, h.angle) * (float) (Math.PI / 180), h.axis));
            // Entity-model convention: flip X and Y as the mob renderer does, then shift the
            // head so it sits around the tumble centre.
            pose.m_85841_(-1, -1, 1);
            pose.m_252880_(0, 0.25f, 0);
            draw(h.head, pose, vc, light);
            if (h.hat != null) draw(h.hat, pose, vc, light);
            pose.m_85849_();
            // Flushing per head keeps each head's texture bound to its own vertices.
            src.m_109912_(RenderType.m_110458_(h.texture)); // flush each with its own texture
        }
    }

    /** Draw just this part: at the origin, unrotated, full size and visible, with its
     * children - then restore its pose, scale and visibility. */
    private static void draw(ModelPart part, PoseStack pose, VertexConsumer vc, int light) {
        // The part is shared with live renderers, so its pose, scale and visibility are saved,
        // overridden for this draw, then restored.
        PartPose saved = part.m_171308_();
        boolean visible = part.f_104207_;
        float sx = part.f_233553_, sy = part.f_233554_, sz = part.f_233555_;
        // The pose is zeroed so the part draws about the tumble centre rather than its place on
        // the body.
        part.m_104227_(0, 0, 0);
        part.m_171327_(0, 0, 0);
        part.f_233553_ = part.f_233554_ = part.f_233555_ = 1;
        part.f_104207_ = true;
        part.m_104301_(pose, vc, light, OverlayTexture.f_118083_);
        part.m_171322_(saved);
        part.f_233553_ = sx;
        part.f_233554_ = sy;
        part.f_233555_ = sz;
        part.f_104207_ = visible;
    }
}
