/*
 * Runs a thrown rock projectile whose block state is synced to clients for drawing and saved with
 * the entity. On an entity hit the server damages targets that HordeRules accepts, credits the
 * thrower, shoves them along the flight and records the hit. On a block hit it wears down wall
 * shields. Any impact other than a miss then shatters it with particles and sound, and the server
 * discards a rock that is still flying after LIFE ticks.
 */
package com.zenrovel.entity;

import com.zenrovel.fort.block.WallShieldBlock;
import com.zenrovel.horde.HordeRules;
import com.zenrovel.registry.ModEntities;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.ThrowableProjectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A rock thrown by the mutant, shown as a block state. It damages and shoves what it hits,
 * wears down wall shields it strikes, and shatters on any impact.
 */
public class MutantRock extends ThrowableProjectile
{
    /** Per-tick gravity. */
    public static final float GRAVITY = 0.05F;
    /**
     * Damage per entity hit, also the value stored in each Hit.
     */
    public static final float DAMAGE  = 10.0F;
    /**
     * Expiry is f_19797_ > LIFE, so an unlanded rock is discarded on tick 201.
     */
    public static final int   LIFE    = 200;

    /** Hits that did damage, up to 64, kept for tests. */
    public record Hit(UUID victim, float damage) {}
    public static final List<Hit> testHits = new ArrayList<>();

    /** Rocks thrown so far. */
    public static int thrown;

    private static final EntityDataAccessor<BlockState> DATA_BLOCK =
            SynchedEntityData.m_135353_(MutantRock.class, EntityDataSerializers.f_135034_);

    public MutantRock(EntityType<? extends MutantRock> type, Level level)
    {
        super(type, level);
    }

    /**
     * Throw path: the superclass places the rock at the thrower, then the shown block is set and
     * the static thrown count goes up, which the type-only constructor does not do.
     */
    public MutantRock(Level level, LivingEntity thrower, BlockState block)
    {
        super(ModEntities.MUTANT_ROCK.get(), thrower, level);
        f_19804_.m_135381_(DATA_BLOCK, block);
        thrown++;
    }

    protected void m_8097_()
    {
        // Starts from a default state, so a rock built by the type-only constructor still has a
        // block until a thrower or saved tag sets one.
        f_19804_.m_135372_(DATA_BLOCK, Blocks.f_50652_.m_49966_());
    }

    public BlockState block()
    {
        return f_19804_.m_135370_(DATA_BLOCK);
    }

    protected float m_7139_()
    {
        return GRAVITY;
    }

    @Override
    public void m_8119_()
    {
        super.m_8119_();
        // Checked only on the server, after the superclass has moved the rock this tick.
        if (!m_9236_().f_46443_ && f_19797_ > LIFE) m_146870_();
    }

    /** Passes through the horde, and never hits its own thrower. */
    @Override
    protected boolean m_5603_(Entity entity)
    {
        // Added to the superclass checks, so a rock passes through the horde and its own thrower.
        return super.m_5603_(entity) && !HordeRules.horde(entity) && entity != m_19749_();
    }

    @Override
    protected void m_5790_(EntityHitResult result)
    {
        super.m_5790_(result);
        Entity target = result.m_82443_();
        // Damage is applied only on the server and only to targets HordeRules.victim accepts; the
        // cast below assumes those are living.
        if (m_9236_().f_46443_ || !HordeRules.victim(target)) return;

        LivingEntity living = (LivingEntity) target;
        // The damage is credited to the thrower when it is a living entity.
        if (living.m_6469_(m_269291_().m_269299_(this, m_19749_() instanceof LivingEntity owner ? owner : null), DAMAGE))
        {
            // A shove along the rock's horizontal flight, scaled down by knockback resistance.
            Vec3 flight = m_20184_().m_82542_(1, 0, 1);
            // Knockback resistance 0 gives resist 1, a 0.8 horizontal push and 0.3 lift;
            // resistance 0.5 halves both; 1 or more gives 0 and skips the shove.
            double resist = Math.max(0, 1 - living.m_21133_(Attributes.f_22278_));
            // A near-vertical flight has no horizontal direction to normalise, so no shove.
            if (flight.m_82556_() > 1.0E-6 && resist > 0)
            {
                Vec3 push = flight.m_82541_().m_82490_(0.8 * resist);
                living.m_5997_(push.f_82479_, 0.3 * resist, push.f_82481_);
                // Flags the target so its changed velocity is sent to clients.
                living.f_19864_ = true;
            }

            if (testHits.size() < 64)
                testHits.add(new Hit(living.m_20148_(), DAMAGE));
        }
    }

    @Override
    protected void m_6532_(HitResult result)
    {
        super.m_6532_(result);
        // The superclass runs the entity or block handler first, so damage and shield wear happen
        // before the rock is removed.
        if (!m_9236_().f_46443_ && result.m_6662_() != HitResult.Type.MISS) shatter();
    }

    /**
     * Wears down a wall shield it strikes and does nothing else; shattering is handled on any hit.
     */
    protected void m_8060_(BlockHitResult result)
    {
        if (!(m_9236_() instanceof ServerLevel server)) return;
        // Each strike takes 10 off the shield; other blocks are left untouched.
        if (server.m_8055_(result.m_82425_()).m_60734_() instanceof WallShieldBlock)
            WallShieldBlock.wear(server, result.m_82425_(), 10, this);
    }

    private void shatter()
    {
        if (m_9236_() instanceof ServerLevel server)
        {
            BlockState block = block();
            // 24 crack particles in the thrown block's texture, then that block's break sound at
            // volume 1.4 and pitch 0.7.
            server.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, block),
                    m_20185_(), m_20186_(), m_20189_(), 24, 0.35, 0.35, 0.35, 0.15);
            server.m_6263_(null, m_20185_(), m_20186_(), m_20189_(),
                    block.m_60827_().m_56775_(), SoundSource.HOSTILE, 1.4F, 0.7F);
        }
        m_146870_();
    }

    @Override
    protected void m_7380_(CompoundTag tag)
    {
        super.m_7380_(tag);
        // The full block state is saved so a reloaded rock keeps its look.
        tag.m_128365_("Block", NbtUtils.m_129202_(block()));
    }

    @Override
    protected void m_7378_(CompoundTag tag)
    {
        super.m_7378_(tag);
        // A tag without Block keeps the default state; otherwise the state is read through the
        // level's block registry.
        if (tag.m_128441_("Block"))
            f_19804_.m_135381_(DATA_BLOCK,
                    NbtUtils.m_247651_(m_9236_().m_246945_(Registries.f_256747_),
                            tag.m_128469_("Block")));
    }
}
