/*
 * Receives command packets, spawns red dust over the captain and its listed takers, and records
 * per captain id when and where it pointed. amount and target expose that record to
 * CommandPoseLayer, which eases the pointing arm over a GESTURE-tick window. The LOWEST-priority
 * render-pre handler first restores arms hidden for any earlier entity. It then, for a renderer in
 * LAYERED, hides the arms that emerging, rage or pointing needs and ties them to that entity
 * through hiddenFor. The layer fetches them with hiddenArm/hiddenArm2 and calls drawn, while
 * render-post and logout restore whatever is still hidden.
 */
package com.zenrovel.client;

import com.zenrovel.SZClientConfig;
import com.zenrovel.network.ModNetwork;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

/**
 * Client side of the Captain's Command: pointing animations and particles.
 *
 * <p>The captain's main arm raises toward the called spot; red dust bursts
 * above the captain and above each claimed sword-brother. A LOWEST-priority
 * render-pre hook hides the arms that {@link CommandPoseLayer} poses and draws
 * itself (emerging, rage and pointing poses), and the post-render hook
 * restores them. If no layer watches a renderer, the vanilla arms draw untouched.
 */
@Mod.EventBusSubscriber(modid = "zenrovel", value = Dist.CLIENT)
public final class CommandClient {
    private CommandClient() {}

    /** Pose length in ticks. */
    public static final int GESTURE = 20;
    /** Ease in/out ticks. */
    public static final int EASE = 4;

    /**
     * start is the level game time when the packet arrived; at is the block-space spot the captain
     * points toward.
     */
    private record Pointing(long start, Vec3 at) {}

    /** Renderers whose arms may be hidden here and drawn by the pose layer. */
    static final Set<EntityRenderer<?>> LAYERED =
            Collections.newSetFromMap(new WeakHashMap<>());

    /**
     * Keyed by captain entity id; finished gestures stay until the map exceeds 32 entries, and
     * amount reports 0 for them meanwhile.
     */
    private static final Map<Integer, Pointing> POINTING = new HashMap<>();

    @Nullable private static ModelPart hiddenArm;
    @Nullable private static ModelPart hiddenArm2;
    /**
     * Ties hiddenArm and hiddenArm2 to one entity, so a layer rendering any other entity gets null
     * from the getters.
     */
    @Nullable private static Entity hiddenFor;
    /**
     * Model whose crouching flag a rage pose set, so restore can clear it again.
     */
    @Nullable private static HumanoidModel<?> crouched;

    public static void accept(ModNetwork.CommandPacket packet) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) return;
        Entity captain = level.m_6815_(packet.captain());
        // An unknown level or an unloaded captain stores nothing and spawns no particles.
        if (captain == null) return;

        long now = level.m_46467_();
        if (POINTING.size() > 32) {
            // Drops gestures older than GESTURE ticks or starting in the future; with now 100, a
            // start of 75 is 25 ticks old and removed, while 85 stays.
            POINTING.values().removeIf(pt -> now - pt.start() > GESTURE || now < pt.start());
        }
        // Replaces any earlier gesture of the same captain, restarting its window at now.
        POINTING.put(packet.captain(),
                new Pointing(now, new Vec3(packet.x(), packet.y(), packet.z())));

        RandomSource r = level.f_46441_;
        // Captain: a red burst and rising particles above its head.
        burst(level, captain, 10, 1.3F, r);
        // Three particles start 0.2 above the head within ±0.3 blocks sideways and move up at 0.25
        // with up to ±0.15 sideways drift.
        for (int i = 0; i < 3; i++) {
            level.m_7106_(ParticleTypes.f_123797_,
                    captain.m_20185_() + (r.m_188500_() - 0.5) * 0.6,
                    captain.m_20186_() + captain.m_20206_() + 0.2,
                    captain.m_20189_() + (r.m_188500_() - 0.5) * 0.6,
                    (r.m_188500_() - 0.5) * 0.3, 0.25, (r.m_188500_() - 0.5) * 0.3);
        }
        // Claimed sword-brothers pulse red above their heads.
        for (int id : packet.takers()) {
            Entity taker = level.m_6815_(id);
            // Takers not loaded on this client are skipped.
            if (taker != null) burst(level, taker, 3, 0.7F, r);
        }
    }

    private static void burst(ClientLevel level, Entity e, int count, float size, RandomSource r) {
        DustParticleOptions red = new DustParticleOptions(new Vector3f(0.85F, 0.08F, 0.06F), size);
        // Particles appear 0.25 to 0.65 above the top of the head, spread ±0.35 blocks, and drift
        // upward at 0.04.
        double top = e.m_20186_() + e.m_20206_() + 0.25;
        for (int i = 0; i < count; i++) {
            level.m_7106_(red,
                    e.m_20185_() + (r.m_188500_() - 0.5) * 0.7,
                    top + r.m_188500_() * 0.4,
                    e.m_20189_() + (r.m_188500_() - 0.5) * 0.7,
                    0, 0.04, 0);
        }
    }

    /** Pointing intensity 0..1 for {@code e}, with ease in/out. */
    public static float amount(Entity e, float partialTick) {
        Pointing pt = POINTING.get(e.m_19879_());
        if (pt == null) return 0;
        float t = (e.m_9236_().m_46467_() - pt.start()) + partialTick;
        if (t < 0 || t > GESTURE) return 0;
        // Ramps up over the first EASE ticks and down over the last: t=2 gives 2/4=0.5, t=10 gives
        // 2.5 clamped to 1, and t=19 gives 1/4=0.25.
        return Mth.m_14036_(Math.min(t, GESTURE - t) / EASE, 0, 1);
    }

    @Nullable
    public static Vec3 target(Entity e) {
        Pointing pt = POINTING.get(e.m_19879_());
        // Returns the stored spot even after the gesture ended; callers pair it with amount.
        return pt != null ? pt.at() : null;
    }

    /** The arm on the mob's main-hand side. */
    static ModelPart swordArm(HumanoidModel<?> model, LivingEntity e) {
        return e.m_5737_() == HumanoidArm.LEFT ? model.f_102812_ : model.f_102811_;
    }

    @Nullable
    static ModelPart hiddenArm(Entity e) {
        // Identity comparison, so only the entity being rendered right now gets the arm.
        return hiddenFor == e ? hiddenArm : null;
    }

    @Nullable
    static ModelPart hiddenArm2(Entity e) {
        return hiddenFor == e ? hiddenArm2 : null;
    }

    /** Called by the layer once it has drawn the hidden arms. */
    static void drawn() {
        // Clears the references without touching visibility, because the layer sets the arms
        // visible itself; a later restore then leaves them alone.
        hiddenArm = null;
        hiddenArm2 = null;
        hiddenFor = null;
    }

    private static void restore() {
        if (hiddenArm != null) hiddenArm.f_104207_ = true;
        if (hiddenArm2 != null) hiddenArm2.f_104207_ = true;
        if (crouched != null) crouched.f_102817_ = false;
        hiddenArm = null;
        hiddenArm2 = null;
        hiddenFor = null;
        crouched = null;
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRenderPre(RenderLivingEvent.Pre<?, ?> event) {
        // Undoes leftovers from an earlier entity whose post event never arrived, before anything
        // is hidden for this one.
        restore();
        LivingEntity e = event.getEntity();
        // Emerging: both arms go to the layer.
        if (EmergeClient.emerging(e)
                && LAYERED.contains(event.getRenderer())
                && event.getRenderer().m_7200_() instanceof HumanoidModel<?> model) {
            // Only arms currently visible are hidden and recorded, so an arm hidden elsewhere is
            // never turned visible by restore.
            if (model.f_102811_.f_104207_) {
                model.f_102811_.f_104207_ = false;
                hiddenArm = model.f_102811_;
                hiddenFor = e;
            }
            if (model.f_102812_.f_104207_) {
                model.f_102812_.f_104207_ = false;
                hiddenArm2 = model.f_102812_;
                hiddenFor = e;
            }
            // Emerging wins over rage and pointing, and unlike them it does not depend on the
            // WARRIOR_LOOKS setting.
            return;
        }
        // Rage poses: the sword arm, plus the other arm for two-armed poses.
        byte rage = RageClient.pose(e);
        if (rage != 0
                && LAYERED.contains(event.getRenderer())
                && SZClientConfig.WARRIOR_LOOKS.get()
                && event.getRenderer().m_7200_() instanceof HumanoidModel<?> model) {
            // These four rage values also render the model crouched until restore clears the flag.
            if (rage == 5 || rage == 8 || rage == 9 || rage == 10) {
                model.f_102817_ = true;
                crouched = model;
            }
            ModelPart main = swordArm(model, e);
            ModelPart other = main == model.f_102811_ ? model.f_102812_ : model.f_102811_;
            if (main.f_104207_) {
                main.f_104207_ = false;
                hiddenArm = main;
                hiddenFor = e;
            }
            // The second arm is hidden only for poses that RageClient marks as two-armed.
            if (RageClient.bothArms(rage) && other.f_104207_) {
                other.f_104207_ = false;
                hiddenArm2 = other;
                hiddenFor = e;
            }
            return;
        }
        if (!POINTING.isEmpty()
                && LAYERED.contains(event.getRenderer())
                && SZClientConfig.WARRIOR_LOOKS.get()
                && event.getRenderer().m_7200_() instanceof HumanoidModel<?> model
                && amount(e, event.getPartialTick()) > 0) {
            ModelPart arm = swordArm(model, e);
            if (arm.f_104207_) {
                arm.f_104207_ = false;
                hiddenArm = arm;
                hiddenFor = e;
            }
        }
    }

    @SubscribeEvent
    public static void onRenderPost(RenderLivingEvent.Post<?, ?> event) {
        // Re-shows arms the layer did not draw and un-crouches the model.
        restore();
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Entity ids from one session can repeat in the next, so stale gestures are dropped.
        POINTING.clear();
        restore();
    }
}
