package com.zenrovel.fort.block;

import com.zenrovel.SZConfig;
import com.zenrovel.fort.FortIndex;
import com.zenrovel.registry.ModBlockEntities;
import com.zenrovel.registry.ModItems;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Fort pitch cauldron: a horizontal-facing block with a block entity that holds its contents,
 * follows the redstone signal on itself or the block below, and is picked back up with a
 * sneak-click. Boiling pots give off smoke and splash particles.
 */
public class PitchCauldronBlock extends FortBlock implements EntityBlock {

    public static final DirectionProperty FACING = HorizontalDirectionalBlock.f_54117_;
    public static final BooleanProperty BOILING = BooleanProperty.m_61465_("boiling");
    public static final BooleanProperty HOT = BooleanProperty.m_61465_("hot");

    /** {@code blockEvent} id for the tilt event. */
    public static final int EVENT_TILT = 1;

    public PitchCauldronBlock(BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(f_49792_.m_61090_()
                .m_61124_(FACING, Direction.NORTH)
                .m_61124_(BOILING, false)
                .m_61124_(HOT, false));
    }

    @Override public FortIndex.Kind kind() { return FortIndex.Kind.PITCH; }
    @Override public boolean stopsRam() { return true; }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(new Property[]{FACING, BOILING, HOT});
    }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // The pot faces the way the placing player looks horizontally.
        return m_49966_().m_61124_(FACING, context.m_8125_());
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        // Drawn through the block entity renderer.
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    // A cauldron needs a sturdy top face on the block below.
    @Override
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        BlockPos below = pos.m_7495_();
        return level.m_8055_(below).m_60783_(level, below, Direction.UP);
    }

    @Override
    public BlockState m_7417_(BlockState state, Direction side, BlockState neighbor,
                              LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        // Only a change on the down side can take away the support, so other neighbor updates skip
        // the survival check. Returning air removes the pot as if it were broken.
        if (side == Direction.DOWN && !m_7898_(state, level, pos)) {
            return Blocks.f_50016_.m_49966_();
        }
        return super.m_7417_(state, side, neighbor, level, pos, neighborPos);
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new PitchCauldronBlockEntity(pos, state);
    }

    /** Only hot pots tick, and only on the server. */
    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state,
                                                                  BlockEntityType<T> type) {
        // The ticker is handed out only while HOT is set. The game asks for a new ticker when the
        // state changes, so a pot that cools stops ticking with no further check.
        if (!level.f_46443_ && state.m_61143_(HOT) && type == ModBlockEntities.PITCH_CAULDRON.get()) {
            return (lvl, pos, st, be) -> PitchCauldronBlockEntity.serverTick(lvl, pos, st,
                    (PitchCauldronBlockEntity) be);
        }
        return null;
    }

    @Override
    public boolean m_8133_(BlockState state, Level level, BlockPos pos, int id, int param) {
        BlockEntity be = level.m_7702_(pos);
        // With no block entity the event is not handled and returns false.
        return be != null && be.m_7531_(id, param); // relay block events to the block entity
    }

    /** Record the placing player as owner and the current redstone signal. */
    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state,
                        @Nullable LivingEntity placer, ItemStack stack) {
        if (level.m_7702_(pos) instanceof PitchCauldronBlockEntity pot) {
            // Only a player becomes the owner; other placers leave the owner unset.
            if (placer instanceof Player) {
                pot.setOwner(placer.m_20148_());
            }
            // The signal is read once at placement; after that, neighbor changes keep it current.
            pot.signal(signal(level, pos));
            pot.changed();
        }
    }

    /** When feeding is enabled, schedule the first feed tick once a pot first appears. */
    @Override
    public void m_6807_(BlockState state, Level level, BlockPos pos,
                        BlockState oldState, boolean moving) {
        super.m_6807_(state, level, pos, oldState, moving);
        // The oldState check schedules the feed tick only when the pot first appears, not when its
        // own state changes (BOILING, HOT). Otherwise each of those changes would queue another
        // tick.
        if (level instanceof ServerLevel sl
                && !oldState.m_60713_(this) && SZConfig.fortPitchFeed()) {
            // The first feed comes 100 game ticks (5 seconds) after the pot appears; feed() in the
            // block entity handles what happens after that.
            sl.m_186460_(pos, this, 100);
        }
    }

    static boolean signal(Level level, BlockPos pos) {
        // Power on the cauldron itself or on the block it stands on.
        return level.m_276867_(pos) || level.m_276867_(pos.m_7495_());
    }

    @Override
    public void m_6861_(BlockState state, Level level, BlockPos pos, Block neighbor,
                        BlockPos from, boolean moving) {
        // Redstone is followed only on the server. The client has no use for the signal.
        if (!level.f_46443_ && level.m_7702_(pos) instanceof PitchCauldronBlockEntity pot) {
            pot.signal(signal(level, pos));
        }
    }

    @Override
    public void m_213897_(BlockState state, ServerLevel level,
                          BlockPos pos, RandomSource random) {
        // Without a block entity at this spot, the scheduled tick does nothing.
        if (level.m_7702_(pos) instanceof PitchCauldronBlockEntity pot) pot.feed(level);
    }

    /**
     * A main-hand sneak-click picks the pot back up. Otherwise the held item is handed to the
     * block entity on the server; the client only predicts whether the click passes.
     */
    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                     InteractionHand hand, BlockHitResult hit) {
        if (!(level.m_7702_(pos) instanceof PitchCauldronBlockEntity pot)) return InteractionResult.PASS;
        boolean client = level.f_46443_;
        // A main-hand sneak-click always ends here: the off-hand pass keeps one sneak-click from
        // running takeBack twice. On the client the pot is left in place and only the swing is
        // predicted; the server does the pickup.
        if (player.m_36341_()) { // shift
            if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
            if (!client) takeBack(level, pos, player);
            return InteractionResult.m_19078_(client);
        }
        if (client) {
            // An empty off hand does nothing; everything else swings.
            if (hand != InteractionHand.MAIN_HAND && player.m_21120_(hand).m_41619_()) {
                return InteractionResult.PASS;
            }
            return InteractionResult.SUCCESS;
        }
        // Only the server hands the click to the block entity; a PASS outcome lets the game try
        // the other hand or the item, and anything else is CONSUME.
        PitchCauldronBlockEntity.InteractionOutcome out =
                pot.click(player, player.m_21120_(hand), hand);
        return out == PitchCauldronBlockEntity.InteractionOutcome.PASS
                ? InteractionResult.PASS : InteractionResult.CONSUME;
    }

    /** The pot and its contents go back to the player's inventory, or drop if it is full. */
    public static void takeBack(Level level, BlockPos pos, Player player) {
        if (!(level.m_7702_(pos) instanceof PitchCauldronBlockEntity pot)) return;
        List<ItemStack> drops = new ArrayList<>(pot.contents());
        // The pot item goes first, so it lands in the inventory before the contents can fill it
        // up.
        drops.add(0, new ItemStack(ModItems.PITCH_POT.get()));
        // The contents are copied out before the block is set to air, because after this the block
        // entity is gone from the world.
        level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        for (ItemStack drop : drops) {
            // Each stack that doesn't fit in the inventory is dropped at the player instead of
            // being lost.
            if (!player.m_150109_().m_36054_(drop)) player.m_36176_(drop, false);
        }
        level.m_5594_(null, pos, SoundEvents.f_11677_, SoundSource.BLOCKS, 0.8f, 0.8f);
        level.m_142346_(player, GameEvent.f_157794_, pos);
    }

    /** A pot breaks to its item plus whatever was still in it. */
    @Override
    public List<ItemStack> m_49635_(BlockState state, LootParams.Builder params) {
        List<ItemStack> drops = new ArrayList<>();
        drops.add(new ItemStack(ModItems.PITCH_POT.get()));
        // The block entity is taken from the loot parameters, so the contents drop with the pot
        // only when the break supplied one. Without it, only the pot item drops.
        if (params.m_287159_(LootContextParams.f_81462_) instanceof PitchCauldronBlockEntity pot) {
            drops.addAll(pot.contents());
        }
        return drops;
    }

    @Override
    public void m_214162_(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // About one random display tick in four gives off particles, and only while boiling.
        if (!state.m_61143_(BOILING) || random.m_188503_(4) != 0) return;
        // Smoke rises from anywhere in the middle 0.3–0.7 of the block, near the rim at y+0.85,
        // drifting up 0.03 per tick.
        level.m_7106_(ParticleTypes.f_123762_, pos.m_123341_() + 0.3 + random.m_188500_() * 0.4,
                pos.m_123342_() + 0.85,
                pos.m_123343_() + 0.3 + random.m_188500_() * 0.4, 0.0, 0.03, 0.0);
        // The second particles come from a slightly narrower area (0.35–0.65) and lower down
        // (y+0.75), with no motion.
        level.m_7106_(ParticleTypes.f_123772_,
                pos.m_123341_() + 0.35 + random.m_188500_() * 0.3, pos.m_123342_() + 0.75,
                pos.m_123343_() + 0.35 + random.m_188500_() * 0.3, 0.0, 0.0, 0.0);
    }
}
