package com.zenrovel.fort;

import com.zenrovel.SZConfig;
import com.zenrovel.hunter.HunterRules;
import com.zenrovel.nest.learn.DefenceKind;
import com.zenrovel.nest.learn.Lessons;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The burn. A poured pot burns what stands in its columns at once, then stands as a pool: every
 * ten ticks it burns anything still in it, and while it burns, mobs in it are reported by
 * {@link #inBurningPitch}.
 *
 * <p>Pools live only in memory and have no save data: they fade after {@code fortPitchPoolTicks},
 * and stopping the server clears them.
 */
@Mod.EventBusSubscriber(modid = "zenrovel")
public final class PitchPools {

    public static final ResourceKey<DamageType> DAMAGE =
            ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("zenrovel", "pitch"));

    /** Ticks between burns. */
    public static final int PUDDLE_EVERY = 10;

    /** The slow laid on anything in the pitch, and its level. */
    public static final int SLOW_TICKS = 120;
    public static final int SLOW_LEVEL = 2;

    /** A short, heavy slow on a foe the pour hurt while its lesson softens the pitch. */
    public static final int ROLL_TICKS = 20;
    public static final int ROLL_LEVEL = 6;

    /** A puddle. */
    public static final class Pool {
        /** Where it stands. */
        public final List<AABB> columns;
        final BlockPos from;
        /** The thrower, kept as an identity rather than a reference. */
        @Nullable
        final UUID owner;
        /**
         * Ticks left; counted down each level tick, and the pool is dropped when this reaches 0.
         */
        int left;

        Pool(List<AABB> columns, BlockPos from, @Nullable UUID owner, int left) {
            // Copied at creation, so the columns never change while the pool stands.
            this.columns = List.copyOf(columns);
            this.from = from;
            this.owner = owner;
            this.left = left;
        }
    }

    private static final Map<ResourceKey<Level>, List<Pool>> POOLS = new HashMap<>();

    private PitchPools() {}

    /** Drop every puddle. */
    public static void clear() {
        POOLS.clear();
    }

    /** The pools standing in a level. Never null, never mutate. */
    public static List<Pool> pools(Level level) {
        return POOLS.getOrDefault(level.m_46472_(), List.of());
    }

    /**
     * Stand a puddle down at its landing. The first burn is immediate.
     */
    public static void pour(ServerLevel level, BlockPos from, @Nullable UUID owner, List<AABB> columns) {
        // With no columns there is nothing to burn, and burn needs at least one column to build
        // its box.
        if (columns.isEmpty()) return;

        Pool pool = new Pool(columns, from, owner, SZConfig.fortPitchPoolTicks());
        // The pour burns at once, before the pool is stored, so the first burn never waits for the
        // tick.
        burn(level, pool, true);

        // A pool with no lifetime configured burns only on the pour and is never kept.
        if (pool.left > 0) {
            POOLS.computeIfAbsent(level.m_46472_(), k -> new ArrayList<>()).add(pool);
        }
    }

    private static void burn(ServerLevel level, Pool pool, boolean pour) {
        // One box around all the columns to query with.
        AABB all = pool.columns.get(0);
        for (AABB c : pool.columns) all = all.m_82367_(c);

        for (AABB c : pool.columns) {
            BlockPos floor = BlockPos.m_274561_(c.f_82288_, c.f_82289_, c.f_82290_);
            level.m_8767_(ParticleTypes.f_123781_, floor.m_123341_() + 0.5, floor.m_123342_() + 0.05,
                    floor.m_123343_() + 0.5, 3, 0.3, 0.0, 0.3, 0.0);
            if (level.f_46441_.m_188503_(3) == 0) {
                level.m_8767_(level.f_46441_.m_188499_() ? ParticleTypes.f_123744_ : ParticleTypes.f_123762_,
                        floor.m_123341_() + 0.5, floor.m_123342_() + 0.15, floor.m_123343_() + 0.5,
                        1, 0.3, 0.05, 0.3, 0.01);
            }
        }

        int seconds = SZConfig.fortPitchBurnSeconds();
        DamageSource source = source(level, pool.from, pool.owner);

        for (LivingEntity foe : level.m_6443_(LivingEntity.class, all, HunterRules::foe)) {
            // Only foes touching a column itself.
            if (pool.columns.stream().noneMatch(c -> c.m_82381_(foe.m_20191_()))) continue;

            // Pour damage lands only on the first burn, and only a hit that landed teaches the
            // pitch lesson.
            boolean hurt = pour && foe.m_6469_(source, SZConfig.fortPitchDamage());
            if (hurt) {
                testHurt++;
                Lessons.met(foe, DefenceKind.PITCH);
            }
            // The pool's own damage; the hurt cooldown is reset so it lands.
            float puddle = SZConfig.fortPitchPoolDamage();
            if (!pour && puddle > 0) {
                // Clearing the hurt cooldown lets the pool hit even when the foe was hurt within
                // the last few ticks.
                foe.f_19802_ = 0;
                if (foe.m_6469_(source, puddle)) testPoolHurt++;
            }
            // Fire and slow are cut by the share the foe has learned; a foe that has learned
            // little keeps the full fire and slow.
            double share = Lessons.factor(DefenceKind.PITCH, foe);
            foe.m_20254_(Lessons.keep(seconds, share));
            foe.m_7292_(new MobEffectInstance(MobEffects.f_19597_, Lessons.keep(SLOW_TICKS, share), SLOW_LEVEL));
            // A foe that was hurt by the pour and has already learned some of the lesson also gets
            // a brief heavy slow.
            if (hurt && share < 1.0) {
                foe.m_7292_(new MobEffectInstance(MobEffects.f_19597_, ROLL_TICKS, ROLL_LEVEL, false, false));
            }
        }
    }

    /** Anchored at the pot and credited to the thrower if they are online. */
    private static DamageSource source(ServerLevel level, BlockPos from, @Nullable UUID owner) {
        // The owner is looked up in this level, so a thrower who is offline or elsewhere yields no
        // credit.
        Player by = owner != null ? level.m_46003_(owner) : null;
        return new DamageSource(level.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DAMAGE),
                null, by, Vec3.m_82512_(from)) {
            @Override
            public Component m_6157_(LivingEntity victim) {
                return by != null
                        ? Component.m_237110_("death.attack.zenrovel.pitch.player", victim.m_5446_(), by.m_5446_())
                        : Component.m_237110_("death.attack.zenrovel.pitch", victim.m_5446_());
            }
        };
    }

    /** Is this mob standing in burning pitch that should keep it from breaking blocks? Cheap while no pool stands. */
    public static boolean inBurningPitch(@Nullable Entity mob) {
        // The empty-map check comes first, so this stays cheap on every call while no pool stands.
        if (mob == null || POOLS.isEmpty() || !SZConfig.fortPitchStopsBreaking()) return false;
        List<Pool> pools = POOLS.get(mob.m_9236_().m_46472_());
        if (pools == null || pools.isEmpty()) return false;

        AABB box = mob.m_20191_();
        for (Pool p : pools) {
            for (AABB c : p.columns) {
                if (c.m_82381_(box)) return true;
            }
        }
        return false;
    }

    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level) || POOLS.isEmpty()) return;
        List<Pool> pools = POOLS.get(level.m_46472_());
        if (pools == null || pools.isEmpty()) return;

        Iterator<Pool> it = pools.iterator();
        while (it.hasNext()) {
            Pool pool = it.next();
            // Burns every PUDDLE_EVERY ticks as counted down; with 100 ticks left it burns at 90,
            // 80 and so on, down to 0.
            pool.left--;
            if (pool.left % PUDDLE_EVERY == 0) burn(level, pool, false);
            // The burn at 0 happens before removal, so the last tick still burns.
            if (pool.left <= 0) it.remove();
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Pools hold no save data, so none carry over into the next server run.
        POOLS.clear();
    }

    /** Test counters. {@code testHurt} is the hit that landed with the pot; {@code testPoolHurt} is the damage a puddle dealt. */
    public static int testHurt;
    public static int testPoolHurt;
}
