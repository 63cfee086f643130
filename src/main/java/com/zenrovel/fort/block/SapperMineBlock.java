/*
 * A flat, walk-through mine that explodes through KegBlast when a living foe stands on it, when
 * fire or lava sits beside it as it is placed, or when a changed neighbour turns out to be fire or
 * lava. Every trigger ends in the static burst method. Burst first checks that the cell still
 * holds a mine and then turns it to air, so a second trigger at the same cell finds nothing and
 * returns. The owner stored in SapperMineBlockEntity decides who may disarm the mine and who is
 * credited with its kills. The set method lays a mine and stamps that entity.
 */
package com.zenrovel.fort.block;

import com.zenrovel.SZConfig;
import com.zenrovel.fort.FortIndex;
import com.zenrovel.fort.KegBlast;
import com.zenrovel.hunter.HunterRules;
import com.zenrovel.merc.Sappers;
import com.zenrovel.registry.ModBlocks;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A sapper's mine: a flat plate on the ground that blows up when a foe steps on it, or when fire
 * or lava reaches it. Its owner can disarm it by hand.
 */
public class SapperMineBlock extends FortBlock implements EntityBlock {
    /**
     * Key of the mine's damage type; each burst resolves it from the server's registry, and its
     * death messages come from the sapper_mine translation keys.
     */
    public static final ResourceKey<DamageType> DAMAGE = ResourceKey.m_135785_(Registries.f_268580_,
            new ResourceLocation("zenrovel", "sapper_mine"));

    /** Heights relative to the mine's floor. */
    public static final double ABOVE = 1.0;
    /**
     * Height above the mine's floor where the blast and its effects are centred; a mine at y=64
     * blasts from y=64.1.
     */
    public static final double MIDDLE = 0.1;

    /**
     * Spans pixels 2 to 14 on both horizontal axes and 0 to 2 upwards, a 12 by 12 plate two
     * sixteenths of a block thick.
     */
    private static final VoxelShape SHAPE = Block.m_49796_(2, 0, 2, 14, 2, 14);

    public SapperMineBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override public FortIndex.Kind kind() { return FortIndex.Kind.MINE; }
    @Override public boolean walkIn() { return true; }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return SHAPE;
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    /** Always passable for pathfinding, so foes walk onto it. */
    @Override
    public boolean m_7357_(BlockState state, BlockGetter level, BlockPos pos, PathComputationType type) {
        return true;
    }

    /** Needs a sturdy top face below it. */
    @Override
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        BlockPos below = pos.m_7495_();
        return level.m_8055_(below).m_60783_(level, below, Direction.UP);
    }

    @Override
    public BlockState m_7417_(BlockState state, Direction dir, BlockState other, LevelAccessor level, BlockPos pos,
                              BlockPos from) {
        // Only a change below is checked: once that face is no longer sturdy the mine becomes
        // plain air, with no blast. Changes on the other faces go to the parent.
        return dir == Direction.DOWN && !m_7898_(state, level, pos)
                ? Blocks.f_50016_.m_49966_()
                : super.m_7417_(state, dir, other, level, pos, from);
    }

    // ── The charge ────────────────────────────────────────────────────────────────────────────────

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new SapperMineBlockEntity(pos, state);
    }

    /** Whether a neighbouring block is fire or lava. */
    private static boolean hot(BlockState near) {
        // Three tests: the block is in the given block tag, the fluid state carries the given
        // fluid tag (so flowing lava counts too), or the block is lava itself.
        return near.m_204336_(BlockTags.f_13076_)
                || near.m_60819_().m_205070_(FluidTags.f_13132_)
                || near.m_60713_(Blocks.f_49991_);
    }

    // a living foe standing on the plate, no higher than a block above it, sets it off
    @Override
    public void m_7892_(BlockState state, Level level, BlockPos pos, Entity entity) {
        // Feet must be no more than half a block below the floor and no more than ABOVE over it,
        // so a mine at y=64 reacts to feet between 63.5 and 65.0. The position is made immutable
        // before it is handed to burst.
        if (level instanceof ServerLevel server && entity instanceof LivingEntity living && living.m_6084_() && HunterRules.foe(living)
                && living.m_20186_() >= pos.m_123342_() - 0.5
                && (living.m_20186_() - pos.m_123342_() <= ABOVE)) {
            burst(server, pos.m_7949_(), living);
        }
    }

    /** Placed next to fire or lava: goes off on the next tick. */
    @Override
    public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState from, boolean moved) {
        super.m_6807_(state, level, pos, from, moved);
        // Skipped when the old state was already this block, so only a real placement checks the
        // six neighbours, and only on the server.
        if (level instanceof ServerLevel server && !from.m_60713_(this)) {
            for (Direction d : Direction.values()) {
                if (hot(level.m_8055_(pos.m_121945_(d)))) {
                    // One tick is enough, and the return stops after the first hot neighbour, so
                    // at most one tick is scheduled; the blast then runs from the scheduled tick,
                    // not during placement.
                    server.m_186460_(pos, this, 1);
                    return;
                }
            }
        }
    }

    @Override
    public void m_213897_(BlockState state, ServerLevel level, BlockPos pos, RandomSource rand) {
        // The scheduled tick bursts with no triggering entity; if the mine is already gone, burst
        // returns at once.
        burst(level, pos, null);
    }

    @Override
    public void m_6861_(BlockState state, Level level, BlockPos pos, Block block, BlockPos from, boolean moved) {
        // Only the neighbour that changed is tested, not all six faces.
        if (level instanceof ServerLevel server && hot(level.m_8055_(from))) {
            burst(server, pos, null);
        }
    }

    /** Sets off the mine at {@code pos}: removes it, plays the effects and deals blast damage,
     *  credited to its owner when the owner is online. */
    public static void burst(ServerLevel level, BlockPos pos, @Nullable Entity by) {
        // Guards repeated triggers: after the first burst the cell is air, and calls at a cell
        // without a mine do nothing.
        if (!(level.m_8055_(pos).m_60734_() instanceof SapperMineBlock)) return; // already burst
        // The owner is looked up among the players in this level only, so an owner who is offline
        // or elsewhere yields a null placer and damage credited to no one.
        Player placer = level.m_7702_(pos) instanceof SapperMineBlockEntity mine && mine.owner() != null
                ? level.m_46003_(mine.owner()) : null;
        Vec3 at = new Vec3(pos.m_123341_() + 0.5, pos.m_123342_() + MIDDLE, pos.m_123343_() + 0.5);
        // Read before the mine is removed, for the ground dust below.
        BlockState ground = level.m_8055_(pos.m_7495_());
        // Removed before the blast, so a second burst at this cell that the blast sets off stops
        // at the guard above.
        level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        level.m_142346_(by, GameEvent.f_157812_, pos);
        level.m_8767_(ParticleTypes.f_123813_, at.f_82479_, at.f_82480_ + 0.3, at.f_82481_, 2, 0.3, 0.2, 0.3, 0);
        level.m_8767_(ParticleTypes.f_123762_, at.f_82479_, at.f_82480_ + 0.2, at.f_82481_, 14, 0.6, 0.3, 0.6, 0.03);
        // Dust of the ground block is shown only when the block below is not air.
        if (!ground.m_60795_()) level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, ground),
                at.f_82479_, at.f_82480_ + 0.2, at.f_82481_, 16, 0.4, 0.2, 0.4, 0.15);
        level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_11913_, SoundSource.BLOCKS, 1.2f, 1.4f);
        // No direct entity, the placer as cause, the blast centre as position. The death message
        // names the victim and the placer when there is one, and only the victim otherwise.
        DamageSource source = new DamageSource(level.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DAMAGE),
                null, placer, at) {
            @Override
            public Component m_6157_(LivingEntity killed) {
                return placer != null
                        ? Component.m_237110_("death.attack.zenrovel.sapper_mine.player",
                        killed.m_5446_(), placer.m_5446_())
                        : Component.m_237110_("death.attack.zenrovel.sapper_mine",
                        killed.m_5446_());
            }
        };
        KegBlast.burst(level, at, source, SZConfig.mercsSapperMineRadius(), SZConfig.mercsSapperMineDamage(), false);
        Sappers.testMineBursts++;
    }

    // ── Tinker ────────────────────────────────────────────────────────────────────────────────────

    /** The owner disarms the mine by sneak-using it with the main hand; it is removed without a blast. */
    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                     InteractionHand hand, BlockHitResult hit) {
        // All four must hold: sneaking, main hand, a mine entity, and the player's UUID equal to
        // the owner. A mine with a null owner can never be disarmed, since equals(null) is false.
        if (player.m_36341_() && hand == InteractionHand.MAIN_HAND
                && level.m_7702_(pos) instanceof SapperMineBlockEntity mine
                && player.m_20148_().equals(mine.owner())) {
            // Only the server removes the block. Both sides report the use as handled through the
            // sided success result.
            if (!level.f_46443_) {
                level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
                level.m_5594_(null, pos, SoundEvents.f_12525_, SoundSource.BLOCKS, 0.8f, 0.8f);
                level.m_142346_(player, GameEvent.f_157794_, pos);
            }
            return InteractionResult.m_19078_(level.f_46443_);
        }
        return InteractionResult.PASS;
    }

    /** Never drops when blown up. */
    @Override
    public boolean canDropFromExplosion(BlockState state, BlockGetter level, BlockPos pos, Explosion explosion) {
        return false;
    }

    // ── Laying ────────────────────────────────────────────────────────────────────────────────────

    /** Lays a mine at {@code cell} if the cell is replaceable, free of fluid and the mine can stand
     *  there, and stamps it with its owner, sapper and day. Returns whether a mine is there afterwards. */
    public static boolean set(ServerLevel level, BlockPos cell, @Nullable UUID owner, @Nullable UUID sapper, long day) {
        BlockState state = ModBlocks.SAPPER_MINE.get().m_49966_();
        // Checked in order: the cell is replaceable, holds no fluid, and the mine can survive
        // there, with setBlock's result last, so a failed placement never stamps.
        if (level.m_8055_(cell).m_247087_() && level.m_6425_(cell).m_76178_() && state.m_60710_(level, cell)
                && level.m_7731_(cell, state, 3)) {
            if (level.m_7702_(cell) instanceof SapperMineBlockEntity mine) mine.setUp(owner, sapper, day);
            // The cell is read again, so the result reports whether a mine is actually there after
            // placing and stamping.
            return level.m_8055_(cell).m_60734_() instanceof SapperMineBlock;
        }
        return false;
    }
}
