package com.zenrovel.client;

import com.zenrovel.SZClientConfig;
import com.zenrovel.entity.MutantZombie;
import com.zenrovel.horde.Emerge;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client half of the emergence: sinks the model into the ground, poses the arms as if digging
 * out, crumbles dirt at the feet and shakes the camera near emerging mutants and impacts.
 * */
@Mod.EventBusSubscriber(modid = "zenrovel", value = Dist.CLIENT)
public final class EmergeClient {

    /** arm pitch (radians) while digging out — both arms raised overhead */
    public static final float ARMS_UP = -2.8797932F;

    /**
     * Hand spacing constant; no shown code in this file reads it.
     */
    static final float HANDS = 10.0F;
    /** amplitude (radians) of the alternating arm scrabble */
    public static final float SCRABBLE = 0.17453292F;
    /** how far (model units) the arms are lifted while digging */
    public static final float REACH    = 4.0F;
    /** outward roll (radians) of each arm */
    public static final float SPREAD   = 0.12F;

    /// distance at which the tremor is at full strength
    public static final double SHAKE_FULL = 24;
    /// distance by which the tremor has faded out
    public static final double SHAKE_RANGE = 56;
    /** tremor amplitude on the camera angles */
    public static final float SHAKE = 1.5F;

    /** entities seen mid-emerge this session (weak — freeing them is never our job) */
    private static final Set<LivingEntity> SEEN = Collections.newSetFromMap(new WeakHashMap<>());
    /** the one entity whose model render is currently sunk, so the Post can raise it again */
    @Nullable
    private static LivingEntity sunk;
    /**
     * Exact offset applied in the Pre, so the Post undoes the same amount even if the partial tick
     * or anim tick would now give a different sink.
     */
    private static float sunkBy;
    /** 0..1, refreshed every 4 ticks from the nearest emerging mutant — read by the camera hook */
    private static float shake;

    /**
     * The ground-impact kicks (camera shakes), fed by {@link #kick}. Each entry is
     * {x, y, z, strength, ticks left, total ticks}; strength falls off with distance to the
     * viewer and fades over the entry's life.
     */
    public static final double IMPACT_FULL = 8;
    /**
     * Beyond this distance an impact adds nothing; between IMPACT_FULL and here it fades linearly,
     * e.g. at 20 blocks (32-20)/24 = 0.5.
     */
    public static final double IMPACT_RANGE = 32;
    /** the impact is stronger than the tremor */
    public static final float IMPACT = 2.5F;
    /**
     * Oldest first; kick drops index 0 when the list holds IMPACTS_MAX entries.
     */
    private static final List<float[]> IMPACTS = new ArrayList<>();
    private static final int IMPACTS_MAX = 8;
    /** 0..1, the strongest live impact at the viewer */
    private static float impact;

    private EmergeClient() {
    }

    public static boolean emerging(Entity e) {
        // Wardens use the same EMERGING pose for their own animation, so they are left to vanilla.
        return e.m_20089_() == Pose.EMERGING && !(e instanceof Warden);
    }

    /** anim tick — mutants key off their own act clock, everything else off the tick count */
    static float ticks(LivingEntity e, float partial) {
        // Mutants clock from the start of their EMERGE act, so the sink curve restarts there
        // rather than at the entity's age.
        return (e instanceof MutantZombie m && m.act() == MutantZombie.Act.EMERGE ? m.actTicks : e.f_19797_) + partial;
    }

    /**
     * Height hidden below the ground line — the model height times the fraction for the
     * current anim tick.
     */
    public static float sink(LivingEntity e, float partial) {
        // Hidden height scales with entity height, so a taller mob sinks proportionally deeper.
        float t = ticks(e, partial);
        float h = e.m_20206_();
        return h * (e instanceof MutantZombie ? mutantSink(t) : zombieSink(t));
    }

    /** zombie — hidden fraction goes from 1.08 to 0.88 over the first 10 ticks, then eases to
     *  0 over the next 30 */
    public static float zombieSink(float t) {
        // Negative ticks clamp to 0, so the start value 1.08 holds; above 1 the model sits
        // slightly below ground.
        if (t < 10) {
            return Mth.m_14179_(Math.max(0, t) / 10F, 1.08F, 0.88F);
        }
        float p = Mth.m_14036_((t - 10) / 30F, 0, 1);
        // Quadratic ease-out: at t = 25, p = 0.5 and the fraction is 0.88 * 0.25 = 0.22; from t =
        // 40 on it stays 0.
        return 0.88F * (1 - p) * (1 - p);
    }

    /** mutant — a slow rise over 20 ticks, a smoothstep rise to near the surface by tick 45,
     *  then an ease-out to fully emerged over 12 more ticks */
    public static float mutantSink(float t) {
        if (t < 20) {
            return Mth.m_14179_(Math.max(0, t) / 20F, 0.95F, 0.70F);
        }
        if (t < 45) {
            float p = (t - 20) / 25F;
            // Smoothstep of p; at t = 32.5, p = 0.5 gives halfway, 0.41.
            return Mth.m_14179_(p * p * (3 - 2 * p), 0.70F, 0.12F);
        }
        float p = Mth.m_14036_((t - 45) / 12F, 0, 1);
        // Ease-out reaching 0 at t = 57 and clamped there, so later ticks keep it fully emerged.
        return Mth.m_14179_(p * (2 - p), 0.12F, 0.0F);
    }

    /** the digging arm pose, keyed by the entity's anim tick */
    static void poseArms(HumanoidModel<?> model, LivingEntity e, float partial) {
        poseArms(model, ticks(e, partial));
    }

    public static void poseArms(HumanoidModel<?> model, float t) {
        // arms alternate around the raised pose, one forward while the other goes back
        float scrabble = Mth.m_14031_((t * 3.1415927F) / 4) * (SCRABBLE);
        model.f_102811_.f_104203_ = ARMS_UP + scrabble;
        model.f_102812_.f_104203_ = ARMS_UP - scrabble;
        model.f_102811_.f_104204_ = 0;
        model.f_102812_.f_104204_ = 0;
        model.f_102811_.f_104205_ = -SPREAD;
        model.f_102812_.f_104205_ =  SPREAD;
        // Subtracts rather than assigns, so this must run after the model's own setup each frame
        // or the lift would accumulate.
        model.f_102811_.f_104201_ -= REACH;
        model.f_102812_.f_104201_ -= REACH;
    }

    @SubscribeEvent
    public static void onRenderPre(RenderLivingEvent.Pre<?, ?> event) {
        LivingEntity e = event.getEntity();
        if (!emerging(e)) {
            return;
        }
        // lower the whole model by the hidden height; the Post raises it back
        float by = sink(e, event.getPartialTick());
        // Must be paired with the Post; only one sunk entity is remembered, so Pre and Post are
        // assumed to nest per entity.
        event.getPoseStack().m_252880_(0, -by, 0);
        sunk = e;
        sunkBy = by;
        // Capped at 64 so a crowd of emerging mobs cannot grow the crumb loop without bound;
        // extras just get no particles.
        if (SEEN.size() < 64) {
            SEEN.add(e);
        }
    }

    @SubscribeEvent
    public static void onRenderPost(RenderLivingEvent.Post<?, ?> event) {
        // Compared by identity, so a Post for a different entity leaves the pending offset
        // untouched.
        if (sunk == event.getEntity()) {
            event.getPoseStack().m_252880_(0, sunkBy, 0);
            sunk = null;
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (event.phase != TickEvent.Phase.END || level == null || mc.m_91104_()) {
            return;
        }
        if (!SEEN.isEmpty()) {
            RandomSource random = level.f_46441_;
            // Iterate a copy because entries are removed inside the loop.
            for (LivingEntity e : List.copyOf(SEEN)) {
                // Dropped once removed, moved to another level, or done emerging; each stays in
                // SEEN only while it still emerges here.
                if (e.m_213877_() || e.m_9236_() != level || !emerging(e)) {
                    SEEN.remove(e);
                    continue;
                }
                crumbs(level, e, random);
            }
        }
        // age every live kick and keep the strongest at the camera entity
        impact = 0;
        if (!IMPACTS.isEmpty()) {
            Entity viewer = mc.m_91288_();
            Iterator<float[]> it = IMPACTS.iterator();
            while (it.hasNext()) {
                float[] k = it.next();
                // Ticks left decrements before the check, so a kick of n ticks contributes for n-1
                // ticks.
                k[4]--;
                if (k[4] <= 0) {
                    it.remove();
                } else if (viewer != null) {
                    double d = Math.sqrt(viewer.m_20275_(k[0], k[1], k[2]));
                    // Strength times distance falloff times remaining life; e.g. strength 1 at
                    // full range with 5 of 10 ticks left gives 0.5.
                    impact = Math.max(impact, k[3] * impactAt(d) * (k[4] / k[5]));
                }
            }
        }
        // the world scan for emerging mutants only runs every 4 ticks
        if (level.m_46467_() % 4 == 0) {
            shake = 0;
            Entity viewer = mc.m_91288_();
            if (viewer != null) {
                // Search box inflated by SHAKE_RANGE, the distance where shakeAt reaches 0, so
                // nothing farther could contribute.
                for (MutantZombie m : level.m_6443_(MutantZombie.class,
                        viewer.m_20191_().m_82400_(SHAKE_RANGE),
                        mutant -> mutant.act() == MutantZombie.Act.EMERGE)) {
                    shake = Math.max(shake, shakeAt(m.m_20270_(viewer)));
                }
            }
        }
    }

    /** fire an impact kick at a position; the oldest one is dropped when full */
    public static void kick(double x, double y, double z, float strength, int ticks) {
        // Zero or negative life or strength is ignored and never takes a slot.
        if (ticks <= 0 || strength <= 0) {
            return;
        }
        // At capacity the oldest kick is evicted to make room for the new one.
        if (IMPACTS.size() >= IMPACTS_MAX) {
            IMPACTS.remove(0);
        }
        IMPACTS.add(new float[]{(float) x, (float) y, (float) z, strength, ticks, ticks});
    }

    /** impact strength at a distance — full inside {@link #IMPACT_FULL}, faded out by
     *  {@link #IMPACT_RANGE} */
    public static float impactAt(double distance) {
        return (float) Mth.m_14008_((IMPACT_RANGE - distance) / (IMPACT_RANGE - IMPACT_FULL), 0, 1);
    }

    /** tremor strength at a distance — full inside {@link #SHAKE_FULL}, faded out by
     *  {@link #SHAKE_RANGE} */
    public static float shakeAt(double distance) {
        // Linear between SHAKE_FULL and SHAKE_RANGE; e.g. at 40 blocks (56-40)/32 = 0.5.
        return (float) Mth.m_14008_((SHAKE_RANGE - distance) / (SHAKE_RANGE - SHAKE_FULL), 0, 1);
    }

    // block particles of the ground under the emerging entity
    private static void crumbs(ClientLevel level, LivingEntity e, RandomSource random) {
        BlockState ground = Emerge.groundState(level, e.m_20183_());
        // No particles when the ground block is air or the particle option is MINIMAL.
        if (ground.m_60795_() || Minecraft.m_91087_().f_91066_.m_231929_().m_231551_() == ParticleStatus.MINIMAL) {
            return;
        }
        BlockParticleOption crumb = new BlockParticleOption(ParticleTypes.f_123794_, ground);
        if (e instanceof MutantZombie m) {
            // a ring of chips around the rim every tick, plus an outward burst every 10 ticks
            final double crustR = 1.5;
            for (int i = 0; i < 8; i++) {
                double a = random.m_188500_() * Math.PI * 2;
                // Radius 1.2 to 1.5, so the chips form a rim, not a filled disc.
                double r = crustR * (0.8 + random.m_188500_() * 0.2);
                level.m_6493_(crumb, true,
                        e.m_20185_() + Math.cos(a) * r,
                        e.m_20186_() + 0.05,
                        e.m_20189_() + Math.sin(a) * r,
                        0.0, 0.1, 0.0);
            }
            // Keyed on the mutant's act clock, so the burst fires on ticks 0, 10, 20 of the
            // emergence.
            if (m.actTicks % 10 == 0) {
                for (int i = 0; i < 6; i++) {
                    double a = random.m_188500_() * Math.PI * 2;
                    level.m_6493_(crumb, true,
                            e.m_20185_() + Math.cos(a) * 0.8,
                            e.m_20186_() + 0.2,
                            e.m_20189_() + Math.sin(a) * 0.8,
                            Math.cos(a) * 0.2, 0.4 + random.m_188500_() * 0.2, Math.sin(a) * 0.2);
                }
            }
            return;
        }
        // Plain zombies get two chips per tick within 0.6 of the centre.
        for (int i = 0; i < 2; i++) {
            double a = random.m_188500_() * Math.PI * 2;
            double r = random.m_188500_() * 0.6;
            level.m_6493_(crumb, true,
                    e.m_20185_() + Math.cos(a) * r,
                    e.m_20186_() + 0.05,
                    e.m_20189_() + Math.sin(a) * r,
                    0.0, 0.15, 0.0);
        }
    }

    /** the tremor: a jitter on the camera roll and pitch while something is emerging or landing */
    @SubscribeEvent
    public static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        // The camera hook can fire with no level loaded; there is nothing to shake then.
        if (Minecraft.m_91087_().f_91073_ == null) {
            return;
        }
        float t = (float) Minecraft.m_91087_().f_91073_.m_46467_() + (float) event.getPartialTick();
        // scaled by the screen effect option
        float scale = ((Double) Minecraft.m_91087_().f_91066_.m_231924_().m_231551_()).floatValue();
        if (shake > 0 && SZClientConfig.EMERGE_SHAKE.get()) {
            float k = SHAKE * shake * scale;
            event.setRoll(event.getRoll() + Mth.m_14031_(t * 1.9F) * k);
            event.setPitch(event.getPitch() + Mth.m_14031_(t * 2.7F + 1) * k);
        }
        // the impact thump, on top of the tremor
        if (impact > 0 && SZClientConfig.IMPACT_SHAKE.get()) {
            float k = IMPACT * impact * scale;
            event.setRoll(event.getRoll() + Mth.m_14031_(t * 3.1F) * k);
            event.setPitch(event.getPitch() + Mth.m_14031_(t * 4.3F + 2) * k);
        }
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clears every session-scoped static so nothing carries into the next world.
        SEEN.clear();
        sunk = null;
        shake = 0;
        IMPACTS.clear();
        impact = 0;
    }
}
