package com.zenrovel.fort.block;

import com.zenrovel.fort.FortIndex;
import com.zenrovel.fort.KegBlast;
import com.zenrovel.registry.ModItems;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Powder Keg. Fire or lava next to it, a projectile, a hit, a ram or catching fire sets it off through
 * {@link KegBlast}; a lit fuse bursts when it runs out. Sneak-use takes an unlit keg back.
 */
public class PowderKegBlock extends FortBlock {

    public static final DirectionProperty FACING = HorizontalDirectionalBlock.f_54117_;
    public static final BooleanProperty LIT = BlockStateProperties.f_61443_;

    /** Ticks from ignition to the blast. */
    public static final int FUSE = 4;
    /** Height of the blast point above the block's base. */
    public static final double MIDDLE = 0.45;
    private static final VoxelShape SHAPE = Block.m_49796_(1, 0, 1, 15, 14, 15);
    /**
     * Maps a packed block position to the player who lit the fuse there, so the later blast can be
     * credited to them. Entries are removed when the keg bursts.
     */
    private static final Map<Long, UUID> CREDIT = new HashMap<>();

    public PowderKegBlock(BlockBehaviour.Properties props) {
        super(props);
        m_49959_(f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH).m_61124_(LIT, false));
    }

    @Override public FortIndex.Kind kind() { return FortIndex.Kind.KEG; }

    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) {
        b.m_61104_(FACING, LIT);
    }

    @Nullable @Override public BlockState m_5573_(BlockPlaceContext ctx) {
        return m_49966_().m_61124_(FACING, ctx.m_8125_().m_122424_()); }

    @Override public VoxelShape m_5940_(BlockState s, BlockGetter g, BlockPos p, CollisionContext c) { return SHAPE; }

    /** Needs a sturdy top face below it. */
    @Override public boolean m_7898_(BlockState s, LevelReader r, BlockPos p) {
        BlockPos below = p.m_7495_();
        return r.m_8055_(below).m_60783_(r, below, Direction.UP);
    }

    @Override
    public BlockState m_7417_(BlockState s, Direction d, BlockState n, LevelAccessor r, BlockPos p, BlockPos np) {
        if (d == Direction.DOWN && !m_7898_(s, r, p)) return Blocks.f_50016_.m_49966_();
        return super.m_7417_(s, d, n, r, p, np);
    }

    /** Where the blast is — the barrel, not the block under it. */
    public static Vec3 middle(BlockPos pos) {
        return new Vec3(pos.m_123341_() + 0.5, pos.m_123342_() + MIDDLE, pos.m_123343_() + 0.5);
    }

    private static boolean hot(BlockState s) {
        return s.m_204336_(BlockTags.f_13076_) || s.m_60819_().m_205070_(FluidTags.f_13132_)
            || s.m_60713_(Blocks.f_49991_);
    }

    /**
     * Removes the keg and sets off its blast right away. A player who touched it off gets the credit;
     * otherwise the player who lit its fuse, if any.
     */
    public static void burst(ServerLevel level, BlockPos pos, @Nullable Entity by) {
        BlockState state = level.m_8055_(pos);
        if (!(state.m_60734_() instanceof PowderKegBlock)) return;
        // The credit entry is removed on every burst, even when a player touched it off, so a
        // later keg at the same spot never inherits it.
        UUID lighter = CREDIT.remove(pos.m_121878_());
        // A player who set it off directly wins over the stored lighter. If the stored lighter is
        // not found in this level, credit falls back to the entity that set it off.
        Entity credit = by instanceof Player ? by
            : (lighter != null ? level.m_46003_(lighter) : by);
        // The keg becomes air before the blast. This check then fails on any re-entrant burst at
        // this position, so a chain reaction cannot set one keg off twice.
        level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        level.m_142346_(by, GameEvent.f_157812_, pos);
        // Only a player is passed on as the blast's source; mobs, projectiles and the fuse pass
        // null.
        KegBlast.at(level, middle(pos), credit instanceof Player ? credit : null);
    }

    /**
     * Lights an unlit keg with the standard fuse and remembers a lighting player for the blast's credit.
     * Returns whether it was lit (already-lit and non-keg blocks are not).
     */
    public static boolean light(ServerLevel level, BlockPos pos, @Nullable Entity by) {
        BlockState state = level.m_8055_(pos);
        // An already-lit keg returns false and keeps its first fuse and its first lighter's
        // credit.
        if (!(state.m_60734_() instanceof PowderKegBlock kind) || state.m_61143_(LIT)) return false;
        lightFor(level, pos, state, kind, FUSE);
        if (by instanceof Player p) CREDIT.put(pos.m_121878_(), p.m_20148_());
        return true;
    }

    /**
     * Set the flag first, *then* post the tick (at least one tick away), with a spark and a hiss.
     */
    public static void lightFor(ServerLevel level, BlockPos pos, BlockState state, Block kind, int fuse) {
        // The lit flag is set before the tick is scheduled. The scheduled tick bursts the keg only
        // while the flag is set.
        level.m_7731_(pos, state.m_61124_(LIT, true), 3);
        // The fuse is clamped to at least one tick, so zero or negative values still wait a tick
        // rather than scheduling for the current tick.
        level.m_186460_(pos, kind, Math.max(1, fuse));
        level.m_8767_(ParticleTypes.f_123762_, pos.m_123341_() + 0.5, pos.m_123342_() + 0.95, pos.m_123343_() + 0.5,
            4, 0.1, 0.05, 0.1, 0.01);
        level.m_5594_(null, pos, SoundEvents.f_12512_, SoundSource.BLOCKS, 0.6F, 1.6F);
    }

    /** Client-side particles over a burning fuse. */
    @Override public void m_214162_(BlockState s, Level level, BlockPos pos, RandomSource r) {
        if (!s.m_61143_(LIT)) return;
        // Fuse sparks near the lid, with a random offset of up to 0.1 from MIDDLE on x and z.
        level.m_7106_(ParticleTypes.f_123762_, pos.m_123341_() + MIDDLE + r.m_188500_() * 0.1,
            pos.m_123342_() + 1.05, pos.m_123343_() + MIDDLE + r.m_188500_() * 0.1, 0, 0.03, 0);
        level.m_7106_(ParticleTypes.f_175834_, pos.m_123341_() + 0.5, pos.m_123342_() + 1.0, pos.m_123343_() + 0.5,
            0, 0.01, 0);
    }

    /** The fuse ran out: a lit keg bursts. */
    @Override public void m_213897_(BlockState state, ServerLevel level, BlockPos pos, RandomSource r) {
        // A tick that finds the keg unlit, for example after it was replaced, does nothing.
        if (state.m_61143_(LIT)) burst(level, pos, null);
    }

    /** Placed next to fire or lava, it lights and goes off on the next tick. */
    @Override public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState old, boolean moved) {
        super.m_6807_(state, level, pos, old, moved);
        // This is skipped on the client and when the previous state was already a keg, so changing
        // a keg's own state does not re-check its neighbours.
        if (!(level instanceof ServerLevel sl) || old.m_60713_(this)) return;
        for (Direction d : Direction.values()) {
            // Checks all six sides. The first hot neighbour schedules a one-tick fuse and sets
            // LIT; no lighter is stored, so the blast carries no credit.
            if (hot(level.m_8055_(pos.m_121945_(d)))) {
                sl.m_186460_(pos, this, 1);
                level.m_7731_(pos, state.m_61124_(LIT, true), 2);
                return;
            }
        }
    }

    /** Fire or lava appearing beside it sets it off. */
    @Override public void m_6861_(BlockState state, Level level, BlockPos pos, Block changed,
                                  BlockPos fromPos, boolean move) {
        // Any neighbour update whose source block is fire or lava sets it off at once.
        if (level instanceof ServerLevel sl && hot(level.m_8055_(fromPos))) burst(sl, pos, null);
    }

    /** A projectile hit sets it off, credited to the shooter when there is one. */
    @Override public void m_5581_(Level level, BlockState state, BlockHitResult hit, Projectile proj) {
        if (!(level instanceof ServerLevel sl)) return;
        // Passes the shooter when the projectile has an owner, otherwise the projectile itself.
        // Only a player shooter ends up credited.
        burst(sl, hit.m_82425_(), proj.m_19749_() != null ? proj.m_19749_() : proj);
    }

    @Override
    public void m_6256_(BlockState state, Level level, BlockPos pos, Player player) {
        // Creative-mode players can break it without a blast.
        if (!(level instanceof ServerLevel sl) || player.m_150110_().f_35937_) return;
        burst(sl, pos, player);
    }

    /** A mob's hit sets it off. */
    @Override public boolean struck(ServerLevel level, BlockPos pos, BlockState state,
                                    @Nullable Mob by) {
        burst(level, pos, by);
        // Returning true reports the hit as handled.
        return true;
    }

    /** So does being rammed. */
    @Override public void rammed(ServerLevel level, BlockPos pos, BlockState state, Mob by) {
        burst(level, pos, by);
    }

    /** Catching fire sets it off. */
    @Override
    public void onCaughtFire(BlockState state, Level level, BlockPos pos, @Nullable Direction face,
                             @Nullable LivingEntity igniter) {
        if (!(level instanceof ServerLevel sl)) return;
        burst(sl, pos, igniter);
    }

    // How readily fire catches it and spreads from it.
    @Override public int getFlammability(BlockState state, BlockGetter level, BlockPos pos, Direction facing) { return 20; }
    @Override public int getFireSpreadSpeed(BlockState state, BlockGetter level, BlockPos pos, Direction facing) { return 5; }

    /** Never drops as an item when blown up. */
    @Override public boolean canDropFromExplosion(BlockState state, BlockGetter level, BlockPos pos, Explosion ex) {
        // Blown-up kegs never drop an item, so a chain of kegs cannot be farmed back.
        return false;
    }

    @Override public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                               InteractionHand hand, BlockHitResult hit) {
        // Sneak-use with the main hand takes it back.
        if (player.m_36341_() && hand == InteractionHand.MAIN_HAND) {
            // The server does the work; the client only reports success for the hand swing.
            if (!level.f_46443_) takeBack(level, pos, player);
            return InteractionResult.m_19078_(level.f_46443_);
        }
        return InteractionResult.PASS;
    }

    /** Back into the pack unless it is alight. */
    public static void takeBack(Level level, BlockPos pos, Player player) {
        BlockState state = level.m_8055_(pos);
        // A lit keg cannot be picked up; its fuse runs on.
        if (!(state.m_60734_() instanceof PowderKegBlock) || state.m_61143_(LIT)) return;
        level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        ItemStack kegs = new ItemStack(ModItems.POWDER_KEG.get());
        // When the inventory is full, the keg is dropped at the player instead.
        if (!player.m_150109_().m_36054_(kegs)) player.m_36176_(kegs, false);
        level.m_5594_(null, pos, SoundEvents.f_12634_, SoundSource.BLOCKS, 1.0F, 1.0F);
        level.m_142346_(player, GameEvent.f_157794_, pos);
    }

}
