package com.zenrovel.fort.block;

import com.zenrovel.SZConfig;
import com.zenrovel.entity.BruteZombie;
import com.zenrovel.entity.MutantZombie;
import com.zenrovel.fort.FortIndex;
import com.zenrovel.hunter.HunterRules;
import com.zenrovel.nest.learn.DefenceKind;
import com.zenrovel.nest.learn.Lessons;
import com.zenrovel.registry.ModItems;
import com.zenrovel.registry.ModTags;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Resonator defence block.
 *
 * <p>This block is a thin carrier: placement, the signal edge, the right-click handling, pickup, and the
 * shared daze/stun rules. The defence itself runs in {@link ResonatorBlockEntity#onTick}.
 */
public class ResonatorBlock extends FortBlock implements EntityBlock {

    public static final DirectionProperty FACING = HorizontalDirectionalBlock.f_54117_;
    /** Whether it currently receives a redstone signal. */
    public static final BooleanProperty POWERED = BlockStateProperties.f_61448_;

    /** BlockEvent: ring. */
    public static final int EVENT_RING = 1;
    /** Ticks between looks outside signal mode. */
    public static final int LOOK_EVERY = 10;
    /** Interval of the slower checks (ticks). */
    public static final int SLOW_EVERY = 20;
    /**
     * Cap on how many entities one strike handles.
     */
    public static final int MAX_STRUCK = 24;
    /** How long the bell reads as rung (ticks). */
    public static final int RING_TICKS = 30;
    /** Cooldown before it may go to arms again (ticks). */
    public static final int RECOCK_TICKS = 40;
    /** Delay before the chime (ticks). */
    public static final int CHIME_DELAY = 2;

    /** Counters for tests. */
    public static int testStrikes, testStunned, testPushed, testResets, testRings, testDazed, testChimes;
    /**
     * Resets every test counter to zero.
     */
    public static void clear() { testStrikes = testStunned = testPushed = testResets = testRings = testDazed = testChimes = 0; }

    private static final VoxelShape SHAPE = Block.m_49796_(3, 0, 3, 13, 16, 13);

    public ResonatorBlock(BlockBehaviour.Properties props) {
        super(props);
        m_49959_(f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH).m_61124_(POWERED, false));
    }

    @Override public FortIndex.Kind kind() { return FortIndex.Kind.RESONATOR; }
    /** Stops a ram. */
    @Override public boolean stopsRam() { return true; }

    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) {
        b.m_61104_(FACING, POWERED);
    }

    @Nullable @Override public BlockState m_5573_(BlockPlaceContext ctx) {
        BlockState s = m_49966_().m_61124_(FACING, ctx.m_8125_().m_122424_());
        // Starts POWERED to match the signal already present at the placement position, so placing
        // onto a live signal does not count as a rising edge.
        return s.m_61124_(POWERED, ctx.m_43725_().m_276867_(ctx.m_8083_()));
    }

    @Override public VoxelShape m_5940_(BlockState s, BlockGetter g, BlockPos p, CollisionContext c) { return SHAPE; }
    /** Rendered by its block-entity renderer, not a static model. */
    @Override public RenderShape m_7514_(BlockState s) { return RenderShape.ENTITYBLOCK_ANIMATED; }

    @Override public boolean m_7898_(BlockState s, LevelReader r, BlockPos p) {
        BlockPos below = p.m_7495_();
        return r.m_8055_(below).m_60783_(r, below, Direction.UP);
    }

    @Override
    public BlockState m_7417_(BlockState s, Direction d, BlockState n, LevelAccessor r, BlockPos p, BlockPos np) {
        if (d == Direction.DOWN && !m_7898_(s, r, p)) return Blocks.f_50016_.m_49966_();
        return super.m_7417_(s, d, n, r, p, np);
    }

    @Nullable @Override public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new ResonatorBlockEntity(pos, state);
    }

    /** Passes block events on to the block entity. */
    @Override
    public boolean m_8133_(BlockState state, Level level, BlockPos pos, int id, int param) {
        BlockEntity be = level.m_7702_(pos);
        return be != null && be.m_7531_(id, param);
    }

    /** A player-placed bell belongs to that player. */
    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state,
                        @Nullable LivingEntity placer,
                        ItemStack stack) {
        // Only a player placer becomes the owner; other placers leave it unowned.
        if (!(placer instanceof Player) || !(level.m_7702_(pos) instanceof ResonatorBlockEntity be)) return;
        be.setOwner(placer.m_20148_());
    }

    @Override
    public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState old, boolean moving) {
        super.m_6807_(state, level, pos, old, moving);
        if (!(level instanceof ServerLevel sl) || old.m_60713_(this)) return;
        // In signal mode only a powered bell starts ticking, and right away.
        if (!SZConfig.fortResonatorSignal() || state.m_61143_(POWERED)) {
            sl.m_186460_(pos, this, SZConfig.fortResonatorSignal() ? 1 : LOOK_EVERY);
        }
    }

    @Override public void m_6861_(BlockState state, Level level, BlockPos pos, Block block, BlockPos from, boolean moving) {
        if (!(level instanceof ServerLevel sl)) return;
        // Outside signal mode any neighbour change keeps it looking; a rising signal edge strikes.
        if (!SZConfig.fortResonatorSignal() && level.m_7702_(pos) instanceof ResonatorBlockEntity bell) bell.keepLooking(sl);
        boolean on = level.m_276867_(pos);
        // Only a change in the signal goes on. A steady signal, on or off, does nothing further.
        if (on == state.m_61143_(POWERED)) return;
        // Flag 2 updates clients without notifying neighbours, so storing POWERED does not cause
        // another neighbour update.
        level.m_7731_(pos, state.m_61124_(POWERED, on), 2);
        // Only the off-to-on edge strikes; a falling edge only clears POWERED.
        if (on && level.m_7702_(pos) instanceof ResonatorBlockEntity bell) {
            bell.signalOn(sl);
        }
    }

    @Override
    public void m_213897_(BlockState state, ServerLevel level, BlockPos pos, RandomSource r) {
        if (level.m_7702_(pos) instanceof ResonatorBlockEntity bell) {
            bell.onTick(level, state);
        }
    }

    /** Sneak-use takes it back; an empty hand on an unpowered bell in signal mode shows a hint. */
    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                     InteractionHand hand, BlockHitResult hit) {
        // The offhand passes, so one click is never handled twice.
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        if (player.m_36341_()) {
            if (!level.f_46443_) takeBack(level, pos, player);
            return InteractionResult.m_19078_(level.f_46443_);
        }
        // The hint shows only for an empty main hand, so using an item on the bell still passes.
        if (player.m_21205_().m_41619_() && SZConfig.fortResonatorSignal() && !state.m_61143_(POWERED)) {
            if (!level.f_46443_) player.m_5661_(Component.m_237115_("zenrovel.resonator.signal"), true);
            return InteractionResult.m_19078_(level.f_46443_);
        }
        return InteractionResult.PASS;
    }

    public static void takeBack(Level level, BlockPos pos, Player player) {
        if (!(level.m_8055_(pos).m_60734_() instanceof ResonatorBlock)) return;
        level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        // Creative players get no item back, but the bell is still removed.
        if (!player.m_150110_().f_35937_) {
            ItemStack bell = new ItemStack(ModItems.RESONATOR.get());
            if (!player.m_150109_().m_36054_(bell)) player.m_36176_(bell, false);
        }
        level.m_5594_(null, pos, SoundEvents.f_144050_, SoundSource.BLOCKS, 1.0F, 1.0F);
        level.m_142346_(player, GameEvent.f_157794_, pos);
    }

    // ---- shared rules --------------------------

    /** A mob of zombie kind that the hunter rules treat as a foe. */
    public static boolean zombie(@Nullable Entity e) {
        return e instanceof Mob && e.m_6095_().m_204039_(ModTags.ZOMBIE_KIND) && HunterRules.foe(e);
    }

    /** Daze length for a foe: the learned value, never below half the configured one. */
    public static int dazeTicks(Mob foe) {
        int base = SZConfig.fortResonatorDazeTicks();
        // The floor rounds up: a base of 7 gives 4, and a base of 1 gives 1.
        return Math.max((base + 1) / 2, Lessons.ticks(base, DefenceKind.RESONATOR, foe));
    }

    /** Stun length for a foe. */
    public static int stunTicks(Mob foe) {
        int base = SZConfig.fortResonatorStunTicks();
        // Big zombies are stunned for half as long.
        if (big(foe)) base = Math.max(1, (base + 1) / 2);
        // Never below two thirds of the base; the small epsilon keeps exact thirds from rounding up.
        int floor = (int) Math.ceil(base * 2.0 / 3.0 - 1e-09);
        return Math.max(floor, Lessons.ticks(base, DefenceKind.RESONATOR, foe));
    }

    /** Brutes and mutants. */
    public static boolean big(Entity e) {
        // Checks only these two entity classes, not a tag.
        return e instanceof BruteZombie || e instanceof MutantZombie;
    }
}
