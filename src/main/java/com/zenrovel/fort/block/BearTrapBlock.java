package com.zenrovel.fort.block;

import com.zenrovel.SZConfig;
import com.zenrovel.entity.CrowEntity;
import com.zenrovel.entity.MutantZombie;
import com.zenrovel.fort.FortIndex;
import com.zenrovel.hunter.HunterRules;
import com.zenrovel.registry.ModBlockEntities;
import com.zenrovel.registry.ModItems;
import com.zenrovel.registry.ModSounds;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.FlyingMob;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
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
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.common.Tags;

/**
 * The bear trap. Armed, it snaps shut on a foe that steps on it or
 * rams it: it bites for the configured damage and holds the foe in
 * place for the configured time. The block entity keeps the owner
 * and the hold.
 */
public class BearTrapBlock extends FortBlock implements EntityBlock {
    /** The trap's bite - blame goes to whoever set it. */
    public static final ResourceKey<DamageType> DAMAGE =
            ResourceKey.m_135785_(Registries.f_268580_,
                    new ResourceLocation("zenrovel", "bear_trap"));
    /** Id of the speed modifier that nails a held foe in place. */
    public static final UUID HOLD_ID = UUID.fromString("5f0b7c0e-93a1-4d5e-b8b4-1c3a9e2d7b41");

    public static final DirectionProperty FACING = HorizontalDirectionalBlock.f_54117_;
    public static final BooleanProperty ARMED = BooleanProperty.m_61465_("armed");
    public static final BooleanProperty HOLDING = BooleanProperty.m_61465_("holding");

    /** Height of the pressure plate, and how far above it a foe still
     * trips the trap; the plate is also inset by REACH_UP at the sides. */
    public static final double PLATE = 0.125;
    public static final double REACH_UP = 0.1;

    /**
     * Jaw shapes in sixteenths of a block: the armed plate is 14 by 14 and 2 high, and the sprung
     * jaws are 12 by 12 and 6 high.
     */
    private static final VoxelShape OPEN = Block.m_49796_(1, 0, 1, 15, 2, 15);
    private static final VoxelShape SHUT = Block.m_49796_(2, 0, 2, 14, 6, 14);

    /** Test counter: times the jaws shut. */
    public static int testSnaps;

    public BearTrapBlock(BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH)
                .m_61124_(ARMED, true).m_61124_(HOLDING, false));
    }

    @Override
    public FortIndex.Kind kind() {
        return FortIndex.Kind.TRAP;
    }

    /** Pathfinding treats the trap as open ground. */
    @Override
    public boolean walkIn() {
        return true;
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(FACING, ARMED, HOLDING);
    }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        return this.m_49966_().m_61124_(FACING, context.m_8125_());
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The shape follows ARMED only, so a sprung trap stays tall even after its hold ends,
        // until it is re-armed.
        return state.m_61143_(ARMED) ? OPEN : SHUT;
    }

    @Override
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        BlockPos below = pos.m_7495_();
        return level.m_8055_(below).m_60783_(level, below, Direction.UP);
    }

    @Override
    public BlockState m_7417_(BlockState state, Direction direction, BlockState neighbor,
                              LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        return direction == Direction.DOWN && !m_7898_(state, level, pos)
                ? Blocks.f_50016_.m_49966_()
                : super.m_7417_(state, direction, neighbor, level, pos, neighborPos);
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new BearTrapBlockEntity(pos, state);
    }

    /** Only a live hold needs its ticker, and only on the server. */
    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state,
                                                                  BlockEntityType<T> type) {
        // Tickers are chosen when the block entity is set up, so setting HOLDING in snap brings
        // the ticker in and clearing it in release drops it again.
        if (level.f_46443_ || !state.m_61143_(HOLDING) || type != ModBlockEntities.BEAR_TRAP.get()) {
            return null;
        }
        return (l, p, s, blockEntity) -> BearTrapBlockEntity.serverTick(l, p, s, (BearTrapBlockEntity) blockEntity);
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        if (placer instanceof Player && level.m_7702_(pos) instanceof BearTrapBlockEntity trap) {
            trap.setOwner(placer.m_20148_());
        }
    }

    /** May this mob trip the trap at pos? Only a grounded, unmounted
     * foe low on the plate - never a flying, no-gravity or boss mob,
     * a crow, or one already held. */
    public static boolean catchable(Mob mob, BlockPos pos) {
        // Any one of these rules the mob out. The height test lets the feet sit at most PLATE +
        // REACH_UP above the block's base, which is 0.225 blocks.
        if (!HunterRules.foe(mob)
                || !mob.m_20096_()
                || mob instanceof FlyingMob
                || mob instanceof CrowEntity
                || mob.m_20068_()
                || mob.m_20159_()
                || mob.m_6095_().m_204039_(Tags.EntityTypes.BOSSES)
                || mob.m_20186_() > pos.m_123342_() + PLATE + REACH_UP) {
            return false;
        }
        // The plate box runs from 0.1 to 0.9 on both X and Z and up to 0.225 high, so a mob that
        // only brushes the edge of the block does not trip it.
        AABB plate = new AABB(pos.m_123341_() + REACH_UP, pos.m_123342_(),
                pos.m_123343_() + REACH_UP,
                pos.m_123341_() + (1.0 - REACH_UP), pos.m_123342_() + PLATE + REACH_UP,
                pos.m_123343_() + (1.0 - REACH_UP));
        if (!mob.m_20191_().m_82381_(plate)) {
            return false;
        }
        AttributeInstance speed = mob.m_21051_(Attributes.f_22279_);
        // A mob that already carries the hold modifier is held by some trap, so it cannot trip a
        // second one. A mob with no speed attribute can always be caught.
        return speed == null || speed.m_22111_(HOLD_ID) == null;
    }

    /** The jaws hold every foe but a mutant zombie, which the bite
     * only hurts. */
    public static boolean holds(Mob foe) {
        return !(foe instanceof MutantZombie);
    }

    @Override
    public void m_7892_(BlockState state, Level level, BlockPos pos, Entity entity) {
        if (!(level instanceof ServerLevel server) || !state.m_61143_(ARMED)
                || !(entity instanceof Mob mob) || !catchable(mob, pos)) {
            return;
        }
        // The position is passed through m_7949_ so that snap looks up the block entity at this
        // block's own position.
        snap(server, pos.m_7949_(), state, mob);
    }

    /**
     * Shuts the jaws on a foe: holds it unless it shrugs the hold off,
     * bites for the configured damage blamed on the setter, and makes
     * noise. Shared by stepping on the plate and by ramming.
     */
    public static void snap(ServerLevel level, BlockPos pos, BlockState state, Mob foe) {
        // Without its block entity there is nowhere to keep the hold or the owner, so the trap
        // does not fire at all.
        if (!(level.m_7702_(pos) instanceof BearTrapBlockEntity trap)) {
            return;
        }
        boolean hold = holds(foe);
        int ticks = SZConfig.huntersBearTrapTicks();
        // A mutant zombie is recorded with no foe and an until time of 0, so the ticker would
        // release it at once. HOLDING is also false for it, so no ticker starts.
        trap.hold(hold ? foe.m_20148_() : null, hold ? level.m_46467_() + ticks : 0);
        // The hold is written before the state change because the new HOLDING state brings in the
        // ticker, and that ticker reads the hold.
        level.m_7731_(pos, state.m_61124_(ARMED, false).m_61124_(HOLDING, hold), 3);
        testSnaps++;

        float damage = SZConfig.huntersBearTrapDamage();
        // A damage setting of zero or less skips the hurt call, so the foe is held but not hit.
        if (damage > 0) {
            foe.m_6469_(source(level, trap.owner()), damage);
        }
        if (hold) {
            // The foe is pinned straight away, so it is stopped on the very tick it is caught
            // rather than on the next server tick.
            BearTrapBlockEntity.pin(foe, pos);
        }

        level.m_5594_(null, pos, ModSounds.BEAR_TRAP_SNAP.get(), SoundSource.BLOCKS,
                1.0F, 0.9F + level.f_46441_.m_188501_() * 0.2F);
        level.m_5594_(null, pos, SoundEvents.f_12313_, SoundSource.BLOCKS, 0.8F, 0.8F);
        level.m_142346_(foe, GameEvent.f_157793_, pos);
    }

    /** Damage source for the bite, crediting the trap's owner when
     * that player is in the level. */
    private static DamageSource source(ServerLevel level, @Nullable java.util.UUID owner) {
        // The owner only gets the blame while that player is in this level. Otherwise the bite has
        // no attacker and uses the plain death message.
        Player by = owner != null ? level.m_46003_(owner) : null;
        return new DamageSource(level.m_9598_().m_175515_(Registries.f_268580_)
                .m_246971_(DAMAGE), null, by) {
            @Override
            public Component m_6157_(LivingEntity victim) {
                return by != null
                        ? Component.m_237110_("death.attack.zenrovel.bear_trap.player",
                                victim.m_5446_(), by.m_5446_())
                        : Component.m_237110_("death.attack.zenrovel.bear_trap", victim.m_5446_());
            }
        };
    }

    /** Ramming an armed trap springs it on the rammer, if it is a foe. */
    @Override
    public void rammed(ServerLevel level, BlockPos pos, BlockState state, Mob by) {
        if (state.m_61143_(ARMED) && HunterRules.foe(by)) {
            snap(level, pos, state, by);
        }
    }

    /** Sneak-use picks the trap up; a main-hand use re-arms a sprung
     * trap unless it still holds a foe. */
    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                     InteractionHand hand, BlockHitResult hit) {
        if (player.m_36341_()) {
            if (!level.f_46443_) {
                pickUp((ServerLevel) level, pos, player);
            }
            // When sneaking, the trap is picked up on either hand, and this happens before the
            // checks on hand and armed state below.
            return InteractionResult.m_19078_(level.f_46443_);
        }
        // An armed trap has nothing to re-arm, so the use is passed on. The off hand is passed on
        // as well, so a single click does not act twice.
        if (hand != InteractionHand.MAIN_HAND || state.m_61143_(ARMED)) {
            return InteractionResult.PASS;
        }
        if (level.f_46443_) {
            return InteractionResult.SUCCESS;
        }
        // While it holds a foe the trap cannot be re-armed; it must first release on timeout or on
        // the foe's death.
        if (state.m_61143_(HOLDING)) {
            return InteractionResult.FAIL;
        }
        level.m_7731_(pos, state.m_61124_(ARMED, true), 3);
        level.m_5594_(null, pos, SoundEvents.f_12522_, SoundSource.BLOCKS, 1.0F, 0.7F);
        level.m_142346_(player, GameEvent.f_223702_, pos);
        return InteractionResult.CONSUME;
    }

    /** Removes the trap and hands it to the player. */
    public static void pickUp(ServerLevel level, BlockPos pos, Player player) {
        if (!(level.m_7702_(pos) instanceof BearTrapBlockEntity trap)) {
            return;
        }
        // A trap claimed by a sapper gives no item back.
        boolean own = trap.ownDay() >= 0;
        // The block is removed with flag 3, which sends no loot through m_49635_; the item is
        // handed over by hand below.
        level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        if (!own) {
            ItemStack item = new ItemStack(ModItems.BEAR_TRAP.get());
            // A creative player who already has a bear trap gets no extra one. Otherwise the item
            // goes into the inventory, or is dropped if the inventory is full.
            if (!player.m_150110_().f_35937_
                    || !player.m_150109_().m_36063_(item)) {
                if (!player.m_150109_().m_36054_(item)) {
                    player.m_36176_(item, false);
                }
            }
        }
        level.m_5594_(null, pos, SoundEvents.f_11794_, SoundSource.BLOCKS, 1.0F, 1.0F);
        level.m_142346_(player, GameEvent.f_157794_, pos);
    }

    @Override
    public List<ItemStack> m_49635_(BlockState state, LootParams.Builder builder) {
        // A claimed trap drops nothing.
        BlockEntity be = builder.m_287159_(LootContextParams.f_81462_);
        if (be instanceof BearTrapBlockEntity trap && trap.ownDay() >= 0) {
            return List.of();
        }
        return super.m_49635_(state, builder);
    }

    /** While holding a foe the trap puffs particles now and then and
     * rarely rattles. */
    @Override
    public void m_214162_(BlockState state, Level level, BlockPos pos, RandomSource random) {
        if (!state.m_61143_(HOLDING)) {
            return;
        }
        // Smoke shows on about one display tick in three, and the rattle sound on about one in
        // twelve.
        if (random.m_188503_(3) == 0) {
            level.m_7106_(ParticleTypes.f_123797_,
                    pos.m_123341_() + 0.3 + random.m_188500_() * 0.4,
                    pos.m_123342_() + 0.3,
                    pos.m_123343_() + 0.3 + random.m_188500_() * 0.4,
                    0, 0.05, 0);
        }
        if (random.m_188503_(12) == 0) {
            level.m_7785_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.2, pos.m_123343_() + 0.5,
                    SoundEvents.f_11746_, SoundSource.BLOCKS, 0.6F,
                    0.8F + random.m_188501_() * 0.3F, false);
        }
    }
}
