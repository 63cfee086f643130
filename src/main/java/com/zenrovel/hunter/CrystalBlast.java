package com.zenrovel.hunter;

import com.zenrovel.SZConfig;
import com.zenrovel.nest.NestManager;
import com.zenrovel.registry.ModSounds;

import it.unimi.dsi.fastutil.longs.Long2BooleanOpenHashMap;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.ExplosionDamageCalculator;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The crystal bolt's charge: it hurts and throws foes around the hit and,
 * for a player's shot, sets off a block-breaking explosion that spares
 * block entities, the crystal_never tag, spots the shooter may not touch
 * and, in the overworld, homes the shooter does not own alone.
 */
@Mod.EventBusSubscriber(modid = "zenrovel")
public final class CrystalBlast {

    /** Explosion power. */
    public static final float POWER = 6.0f;
    /** Least damage a foe in reach takes. */
    public static final float MIN_DAMAGE = 2.0f;
    /** How far around the hit all chunks must be loaded for a blast. */
    public static final int LOADED_REACH = 12;
    /** Horizontal push at the centre, scaled down with distance. */
    public static final double THROW = 2.0;
    /**
     * Upward push at the centre, scaled by share and knockback resistance like THROW.
     */
    public static final double THROW_UP = 0.5;

    /**
     * Blocks the blast never breaks.
     */
    public static final TagKey<Block> NEVER = TagKey.m_203882_(
        Registries.f_256747_,
        new ResourceLocation("zenrovel", "crystal_never"));

    /**
     * Counts blasts set off; it is never reset here.
     */
    public static int testExplosions;

    private CrystalBlast() {}

    /** Hurts the foes around the hit, then blasts or only shows the burst. */
    public static void at(BallistaBolt bolt, Vec3 at, @Nullable Entity struck) {
        if (!(bolt.m_9236_() instanceof ServerLevel level)) return;
        hurtFoes(level, bolt, at, struck);
        if (bolt.m_19749_() instanceof Player shooter
            && !bolt.auto() && SZConfig.huntersCrystalBreaks()
            && loadedAround(level, at)) explode(level, bolt, shooter, at);
        else {
            // No blast: only the burst and its sound.
            level.m_8767_(ParticleTypes.f_123812_, at.f_82479_, at.f_82480_, at.f_82481_,
                1, 0, 0, 0, 0);
            level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_,
                ModSounds.CRYSTAL_BLAST.get(), SoundSource.PLAYERS, 4f,
                (1.0f + (level.f_46441_.m_188501_() - level.f_46441_.m_188501_()) * 0.2f) * 0.7f);
        }
    }

    private static void hurtFoes(ServerLevel level, BallistaBolt bolt, Vec3 at,
                                 @Nullable Entity struck) {
        double radius = SZConfig.huntersCrystalRadius();
        float full = SZConfig.huntersCrystalDamage();
        for (LivingEntity foe : level.m_6443_(LivingEntity.class,
                new AABB(at, at).m_82400_(radius), bolt::fair)) {
            // Distance from the middle of the body or the feet, whichever
            // is nearer.
            Vec3 centre = foe.m_20182_().m_82520_(0.0, foe.m_20206_() * 0.5, 0.0);
            // The struck foe takes the full charge.
            double d = foe == struck ? 0.0
                : Math.min(centre.m_82554_(at), foe.m_20182_().m_82554_(at));
            if (d > radius) continue;
            // Falloff is linear: at half the radius share is 0.5, before the MIN_DAMAGE floor.
            double share = 1.0 - d / radius;
            if (foe.m_6469_(bolt.source(),
                    HunterRules.boltDamage(foe, Math.max(MIN_DAMAGE, (float) (full * share))))) {
                // Thrown away from the hit after the damage; knockback
                // resistance shortens it.
                Vec3 away = foe.m_20182_().m_82546_(at).m_82542_(1.0, 0.0, 1.0);
                // A resistance of 1 or more cancels the throw entirely.
                double resist = Math.max(0.0, 1.0 - foe.m_21133_(Attributes.f_22278_));
                if (resist > 0.0) {
                    Vec3 flat = away.m_82556_() > 1.0E-6
                        ? away.m_82541_().m_82490_(THROW * share * resist) : Vec3.f_82478_;
                    foe.m_5997_(flat.f_82479_, THROW_UP * share * resist, flat.f_82481_);
                    // Marks the movement changed so the new velocity is sent to clients.
                    foe.f_19864_ = true;
                }
            }
        }
    }

    /**
     * Whether every chunk within LOADED_REACH of the point is loaded.
     */
    private static boolean loadedAround(ServerLevel level, Vec3 at) {
        // Floor before the shift keeps negative coordinates in the right chunk; a 12-block reach
        // spans two or three chunks per axis.
        int x0 = (int) Math.floor(at.f_82479_ - LOADED_REACH) >> 4;
        int x1 = (int) Math.floor(at.f_82479_ + LOADED_REACH) >> 4;
        int z0 = (int) Math.floor(at.f_82481_ - LOADED_REACH) >> 4;
        int z1 = (int) Math.floor(at.f_82481_ + LOADED_REACH) >> 4;
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                if (level.m_7726_().m_7131_(x, z) == null) return false;
            }
        }
        return true;
    }

    /**
     * Set only during explode so onDetonate clears entities only for this mod's own blasts.
     */
    private static boolean blasting;

    /**
     * Detonates with an entity blast that touches no one and a sampler
     * that breaks only what mayBreak allows.
     */
    private static void explode(ServerLevel level, BallistaBolt bolt,
                                Player shooter, Vec3 at) {
        testExplosions++;
        blasting = true;
        try {
            level.m_254877_(bolt, bolt.source(), new Breaks(level, shooter),
                at.f_82479_, at.f_82480_, at.f_82481_,
                POWER, false, Level.ExplosionInteraction.TNT);
        } finally {
            blasting = false;
        }
    }

    /** The blast itself hurts no entities; hurtFoes has done that. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDetonate(ExplosionEvent.Detonate event) {
        // Lowest priority runs after other listeners have added to the list.
        if (blasting) event.getAffectedEntities().clear();
    }

    /** Lets the explosion break only what mayBreak allows. */
    private static final class Breaks extends ExplosionDamageCalculator {
        private final ServerLevel level;
        private final Player shooter;
        // One home lookup per chunk column, not one per block.
        private final Long2BooleanOpenHashMap homes = new Long2BooleanOpenHashMap();

        Breaks(ServerLevel level, Player shooter) {
            this.level = level;
            this.shooter = shooter;
        }

        @Override
        public boolean m_6714_(Explosion explosion, BlockGetter getter, BlockPos pos,
                               BlockState state, float power) {
            return mayBreak(level, pos, state, shooter, homes);
        }
    }

    /**
     * Whether the shooter's blast may break this block.
     */
    public static boolean mayBreak(ServerLevel level, BlockPos pos,
                                    BlockState state, Player shooter,
                                    Long2BooleanOpenHashMap homes) {
        if (state.m_60795_()) return true; // nothing to carve
        // Block entities, the NEVER tag and spots the shooter may not build at are never broken.
        if (state.m_155947_() || state.m_204336_(NEVER)
            || !level.m_7966_(shooter, pos)) return false;
        // Homes only matter in the overworld.
        if (level.m_46472_() != Level.f_46428_) return true;
        // Keyed by chunk column, so one owner check covers every block of the column.
        long sec = ChunkPos.m_45589_(pos.m_123341_(), pos.m_123343_());
        // Cached per chunk column: true when every home owner here is the
        // shooter, or there is none.
        if (!homes.containsKey(sec)) {
            UUID own = shooter.m_20148_();
            homes.put(sec, NestManager.data(level).homes.ownersOf(pos)
                .stream().allMatch(own::equals));
        }
        return homes.get(sec);
    }
}
