/*
 * Runs a placed keg on the server tick: a lit fuse counts down and calls burst, which removes the
 * keg and hands the blast to KegBlast with a credited player, while fire or lava contact bursts it
 * at once and lost support turns it back into an item. Damage either removes it quietly or bursts
 * it, and a sneaking main-hand interaction picks it up into the inventory. Fuse and owner are the
 * only saved state.
 */
package com.zenrovel.fort;

import com.zenrovel.registry.ModItems;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.Vec3;

/**
 * A placed powder keg. Once lit it bursts after a short fuse; fire, lava or
 * damage set it off at once. It drops as an item when the block below no longer
 * supports it, and a sneaking player can pick it up with the main hand.
 */
public class PowderKeg extends Entity {

    public static final int FUSE = 4;                     // fuse length in ticks
    public static final double MIDDLE = 0.45D;            // blast height above the keg's feet
    /**
     * Holds -1 while unlit; light sets it to FUSE and each server tick lowers it, so with FUSE 4
     * the keg bursts on the fourth tick after lighting (3, 2, 1, then 0).
     */
    private int fuse = -1;
    @Nullable
    private UUID owner;

    public PowderKeg(EntityType<? extends PowderKeg> type, Level level) {
        super(type, level);
    }

    @Override
    protected void m_8097_() {
    }

    public void place(double x, double y, double z, float yaw, @Nullable UUID owner) {
        this.owner = owner;
        m_7678_(x, y, z, yaw, 0.0F);
    }

    @Nullable
    public UUID owner() {
        return owner;
    }

    public int fuse() {
        return fuse;
    }

    /** Starts the fuse, once, with smoke and a fizz sound. */
    public void light() {
        // The fuse check stops a second light call from restarting a fuse that is already burning.
        if (fuse >= 0 || m_213877_()) {
            return;
        }
        fuse = FUSE;
        if (m_9236_() instanceof ServerLevel level) {
            level.m_8767_(ParticleTypes.f_123762_, m_20185_(), m_20186_() + 0.95D, m_20189_(), 4, 0.1D, 0.05D, 0.1D, 0.01D);
        }
        m_5496_(SoundEvents.f_12512_, 0.6F, 1.6F);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Fuse, hazard and support logic run only on the server; the client just ticks the base
        // entity.
        if (m_9236_().f_46443_) {
            return;
        }
        if (fuse > 0 && --fuse == 0) {
            burst(null);
            return;
        }
        // Fire or lava touching the keg sets it off.
        if ((f_19797_ + m_19879_()) % 5 == 0
                && (m_20077_() || m_9236_()
                        .m_46847_(m_20191_().m_82406_(0.05D))
                        .anyMatch(s -> s.m_204336_(BlockTags.f_13076_) || s.m_60713_(Blocks.f_49991_)))) {
            // The scan runs every fifth tick, shifted per entity by m_19879_ so many kegs do not
            // all scan on the same tick, and the box grows by 0.05 so blocks just touching the keg
            // also count.
            burst(null);
            return;
        }
        // Support is checked every tenth tick.
        if (f_19797_ % 10 == 0 && !supported()) {
            drop();
        }
    }

    public boolean supported() {
        // Sampling 0.01 below the feet finds the block underneath even when the keg stands exactly
        // on its top face.
        BlockPos below = BlockPos.m_274561_(m_20185_(), m_20186_() - 0.01D, m_20189_());
        return m_9236_().m_8055_(below).m_60783_(m_9236_(), below, Direction.UP);
    }

    public void burst(@Nullable Entity by) {
        if (m_213877_() || !(m_9236_() instanceof ServerLevel level)) {
            return;
        }
        Vec3 at = m_20182_().m_82520_(0.0D, MIDDLE, 0.0D);
        // Stays null when no owner is stored or that player is not found in the level.
        Player placer = owner != null ? m_9236_().m_46003_(owner) : null;
        m_146852_(GameEvent.f_157812_, by);
        // The keg is removed before the blast, so a burst or damage that reaches it again during
        // the blast returns early at the removed checks.
        m_146870_();
        // A Player that set it off is credited; anything else falls back to the placer.
        KegBlast.at(level, at, by instanceof Player ? by : placer);
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (m_6673_(source) || m_213877_()) {
            return false;
        }
        if (!m_9236_().f_46443_) {
            // A player whose hit is both direct and causing, with that ability flag set, removes
            // the keg without a burst.
            if (source.m_7640_() instanceof Player player && source.m_7639_() == player && player.m_150110_().f_35937_) {
                m_146852_(GameEvent.f_223707_, player);
                m_146870_();
            } else {
                // Any other damage sets the keg off.
                burst(source.m_7639_() != null ? source.m_7639_() : source.m_7640_());
            }
        }
        // Returns true on both sides so the hit is accepted even where nothing else happens.
        return true;
    }

    @Override
    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        if (player.m_36341_() && hand == InteractionHand.MAIN_HAND) {
            if (!m_9236_().f_46443_ && !m_213877_()) {
                ItemStack item = new ItemStack(ModItems.POWDER_KEG.get());
                // When the inventory cannot take the item, it is dropped at the player instead.
                if (!player.m_150109_().m_36054_(item)) {
                    player.m_36176_(item, false);
                }
                m_5496_(SoundEvents.f_12634_, 1.0F, 1.0F);
                m_146852_(GameEvent.f_223707_, player);
                m_146870_();
            }
            return InteractionResult.m_19078_(m_9236_().f_46443_);
        }
        return InteractionResult.PASS;
    }

    private void drop() {
        // The item drops only when that game rule is on; the keg is removed either way.
        if (m_9236_().m_46469_().m_46207_(GameRules.f_46137_)) {
            m_19983_(new ItemStack(ModItems.POWDER_KEG.get()));
        }
        m_146870_();
    }

    @Override
    public boolean m_6087_() {
        return !m_213877_();
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    public void m_7334_(Entity other) {
    }

    @Override
    public boolean m_6063_() {
        return false;
    }

    @Override
    public ItemStack m_142340_() {
        return new ItemStack(ModItems.POWDER_KEG.get());
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128405_("Fuse", fuse);
        if (owner != null) {
            tag.m_128362_("Owner", owner);
        }
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        // A missing tag restores -1 and null, so the keg loads unlit and without an owner.
        fuse = tag.m_128441_("Fuse") ? tag.m_128451_("Fuse") : -1;
        owner = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
    }
}
