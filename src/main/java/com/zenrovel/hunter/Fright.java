package com.zenrovel.hunter;

import com.zenrovel.registry.ModEffects;

import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Fright: a frightened mob carries the FRIGHTENED effect, and the position it was scared from is remembered here.
 * Undead pathfinder mobs get a FrightGoal; frightened mobs can't take a new target.
 */
@Mod.EventBusSubscriber(modid = "zenrovel")
public final class Fright {
    /**
     * Weak keys let mobs that are unloaded or removed drop out without explicit cleanup.
     */
    private static final Map<Mob, Vec3> SOURCES = new WeakHashMap<>();

    private Fright() {}

    public static boolean is(LivingEntity mob) {
        // Fright is decided by the effect alone; a remembered source may outlast the effect.
        return mob.m_21023_(ModEffects.FRIGHTENED.get());
    }

    /**
     * Frighten a mob away from {@code from} for {@code ticks}.
     */
    public static void scare(Mob mob, Vec3 from, int ticks) {
        SOURCES.put(mob, from);
        // Amplifier 0, non-ambient, visible particles, with an icon. Reapplying overwrites the
        // source and follows the vanilla effect-merge rules.
        mob.m_7292_(new MobEffectInstance(ModEffects.FRIGHTENED.get(), ticks, 0, false, true, true));
        mob.m_6710_(null); // Drop the current target.
    }

    @Nullable
    static Vec3 source(Mob mob) {
        return SOURCES.get(mob);
    }

    /** Gives every undead pathfinder mob a FrightGoal, once. */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // Goals are added only on the server side.
        if (event.getLevel().m_5776_()) return;
        if (!(event.getEntity() instanceof PathfinderMob mob) || mob.m_6336_() != MobType.f_21641_) return;
        // The join event fires again when a mob is reloaded or changes dimension; this check keeps
        // it to one FrightGoal.
        if (mob.f_21345_.m_148105_().stream().noneMatch(goal -> goal.m_26015_() instanceof FrightGoal)) {
            mob.f_21345_.m_25352_(-1, new FrightGoal(mob)); // ahead of the mob's own goals
        }
    }

    /** A frightened mob can't pick a new target. */
    @SubscribeEvent
    public static void onChangeTarget(LivingChangeTargetEvent event) {
        // Clearing a target, where the new target is null, is still allowed, so scare can drop the
        // current one.
        if (event.getNewTarget() != null && is(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Clears sources between server sessions, for example when an integrated server closes, so
        // stale mobs never carry over.
        SOURCES.clear();
    }
}
