package com.zenrovel.block;

import com.zenrovel.ai.Burrowing;
import com.zenrovel.entity.SpecialZombie;
import com.zenrovel.registry.ModBlockEntities;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Holds a burrowing zombie's entity tag in {@link #buried} while it lies underground.
 * At night the mound hatches.
 */
public class ZombieMoundBlockEntity extends BlockEntity {
    @Nullable
    private CompoundTag buried;
    private boolean hatched;

    public ZombieMoundBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.ZOMBIE_MOUND.get(), pos, state);
    }

    public void bury(CompoundTag entity) {
        buried = entity;
        m_6596_();
    }

    @Nullable
    public CompoundTag buried() {
        return buried;
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, ZombieMoundBlockEntity mound) {
        // Check once a second
        if (level.m_46467_() % 20 != 0) {
            return;
        }
        if (mound.buried == null) {
            // An empty mound has nothing to hatch
            level.m_7471_(pos, false);
        } else if (!level.m_46461_()) {
            // Buried zombies emerge at night
            mound.hatch(true);
        }
    }

    /** Dig the zombie out; without a buried tag this is a no-op. */
    public void hatch(boolean removeBlock) {
        // The hatched flag stops a second spawn when hatching removes the block, since removal
        // calls hatch again.
        if (hatched || buried == null || !(f_58857_ instanceof ServerLevel level2)) {
            return;
        }
        hatched = true;
        CompoundTag tag = buried;
        // Clearing buried before spawning means a re-entrant call finds nothing to hatch, and the
        // cleared state is saved.
        buried = null;
        m_6596_();
        BlockPos pos = m_58899_();
        Entity entity = EntityType.m_20645_(tag, level2, e -> {
            // The zombie is placed at the block centre on its floor, keeping its saved rotation.
            e.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, e.m_146908_(), e.m_146909_());
            return e;
        });
        if (entity != null) {
            // The mound was dug up by day rather than hatching at night
            boolean dugUpByDay = !removeBlock && level2.m_46461_();
            if (dugUpByDay) {
                Burrowing.dugUp(entity);
            }
            // dugUp runs before the entity is added, and loot drops only after it is in the world.
            level2.m_8860_(entity);
            if (dugUpByDay && entity instanceof SpecialZombie thief) {
                // A special zombie dug up by day drops its loot
                thief.dropLoot();
            }
        }
        level2.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_50493_.m_49966_()),
                pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D, 40, 0.4D, 0.3D, 0.4D, 0.1D);
        level2.m_5594_(null, pos, SoundEvents.f_144206_, SoundSource.BLOCKS, 1.0F, 0.7F);
        level2.m_5594_(null, pos, SoundEvents.f_12598_, SoundSource.HOSTILE, 1.0F, 0.8F);
        if (removeBlock) {
            level2.m_7471_(pos, false);
        }
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // The hatched flag is not saved, so after a reload only a non-null buried tag allows a
        // hatch.
        buried = tag.m_128441_("Buried") ? tag.m_128469_("Buried") : null;
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        if (buried != null) {
            tag.m_128365_("Buried", buried);
        }
    }
}
