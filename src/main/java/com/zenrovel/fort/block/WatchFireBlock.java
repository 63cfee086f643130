package com.zenrovel.fort.block;

import com.zenrovel.SZConfig;
import com.zenrovel.entity.BruteZombie;
import com.zenrovel.entity.MutantZombie;
import com.zenrovel.entity.SpecialZombie;
import com.zenrovel.event.ModDays;
import com.zenrovel.fort.BrazierItem;
import com.zenrovel.fort.FortIndex;
import com.zenrovel.hunter.HolyWaterItem;
import com.zenrovel.hunter.HunterRules;
import com.zenrovel.registry.ModBlockEntities;
import com.zenrovel.registry.ModEnchantments;
import com.zenrovel.registry.ModItems;
import com.zenrovel.registry.ModSounds;
import com.zenrovel.registry.ModTags;
import com.zenrovel.warrior.WarriorKind;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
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
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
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
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.common.ToolActions;

/**
 * The watch fire (brazier). It sits on a sturdy block, can be lit, snuffed and tipped over, and
 * hurts foes that stand in it while lit.
 *
 * <p>Each brazier may carry a blessing level 0-3 and the day it was blessed, kept on its block
 * entity. Taking the brazier back or breaking it yields an item that carries the blessing as the
 * Hallowing enchantment plus the blessed day in its tag.
 */
public class WatchFireBlock extends FortBlock implements EntityBlock {

  public static final DirectionProperty FACING = HorizontalDirectionalBlock.f_54117_;
  public static final BooleanProperty LIT = BlockStateProperties.f_61443_;
  public static final BooleanProperty TIPPED = BooleanProperty.m_61465_("tipped");
  /** 0 (unblessed) .. 3. */
  public static final IntegerProperty BLESSING = IntegerProperty.m_61631_("blessing", 0, 3);
  /** Whether the brazier may emit light; set from SZConfig#fortBrazierLight(). */
  public static final BooleanProperty LIGHT = BooleanProperty.m_61465_("light");

  /** Item tag key: the world day the brazier was blessed. */
  public static final String BLESSED_DAY = "BlessedDay";
  /** Reach of a holy-water splash around its impact point. */
  public static final double SPLASH_REACH = 2.0;
  /** At most this many fires are blessed by one splash. */
  public static final int SPLASH_MAX = 4;
  /** Every this-many ticks a lit brazier burns a foe standing in it. */
  public static final int FIRE_EVERY = 20;

  private static final VoxelShape STANDING = Block.m_49796_(2, 0, 2, 14, 12, 14);
  private static final VoxelShape LYING = Block.m_49796_(1, 0, 1, 15, 7, 15);

  public WatchFireBlock(BlockBehaviour.Properties properties) {
    super(properties);
    m_49959_(
        f_49792_
            .m_61090_()
            .m_61124_(FACING, Direction.NORTH)
            .m_61124_(LIT, true)
            .m_61124_(TIPPED, false)
            .m_61124_(BLESSING, 0)
            .m_61124_(LIGHT, true));
  }

  @Override
  public FortIndex.Kind kind() {
    return FortIndex.Kind.FIRE;
  }

  @Override
  protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
    builder.m_61104_(FACING, LIT, TIPPED, BLESSING, LIGHT);
  }

  public static int lightOf(BlockState state) {
    // Light 15 needs all three: lit, standing and allowed by the config; otherwise 0.
    return state.m_61143_(LIT) && !state.m_61143_(TIPPED) && state.m_61143_(LIGHT) ? 15 : 0;
  }

  @Nullable
  @Override
  public BlockState m_5573_(BlockPlaceContext context) {
    // The brazier faces back toward the placer. LIGHT is taken from the config at placement, not
    // from the default state.
    return m_49966_()
        .m_61124_(FACING, context.m_8125_().m_122424_())
        .m_61124_(LIGHT, SZConfig.fortBrazierLight());
  }

  @Override
  public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
    return state.m_61143_(TIPPED) ? LYING : STANDING;
  }

  /** Needs a sturdy top face beneath it. */
  @Override
  public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
    BlockPos below = pos.m_7495_();
    return level.m_8055_(below).m_60783_(level, below, Direction.UP);
  }

  /** Breaks when the block beneath it can no longer hold it. */
  @Override
  public BlockState m_7417_(
      BlockState state, Direction from, BlockState other, LevelAccessor level, BlockPos pos, BlockPos otherPos) {
    // Only a change below is checked; returning air removes the brazier when its support is gone.
    if (from == Direction.DOWN && !m_7898_(state, level, pos)) {
      return Blocks.f_50016_.m_49966_();
    }
    return super.m_7417_(state, from, other, level, pos, otherPos);
  }

  @Nullable
  @Override
  public BlockEntity m_142194_(BlockPos pos, BlockState state) {
    return new WatchFireBlockEntity(pos, state);
  }

  @Nullable
  @Override
  public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(
      Level level, BlockState state, BlockEntityType<T> type) {
    // The ticker is chosen per state, so an unlit or tipped brazier gets no ticker on either side.
    if (type != ModBlockEntities.WATCH_FIRE.get() || !state.m_61143_(LIT) || state.m_61143_(TIPPED)) {
      return null;
    }
    if (level.f_46443_) {
      return (tickLevel, pos, tickState, be) -> clientTick(tickLevel, pos, tickState, (WatchFireBlockEntity) be);
    }
    // Only a blessed brazier ticks on the server.
    return state.m_61143_(BLESSING) > 0
        ? (tickLevel, pos, tickState, be) -> WatchFireBlockEntity.serverTick(tickLevel, pos, tickState, (WatchFireBlockEntity) be)
        : null;
  }

  /** Client particles: flames and smoke, plus particles along the ring when blessed. */
  private static void clientTick(Level level, BlockPos pos, BlockState state, WatchFireBlockEntity fire) {
    RandomSource random = level.f_46441_;
    boolean blue = state.m_61143_(BLESSING) > 0;
    double x = pos.m_123341_() + 0.5;
    double y = pos.m_123342_();
    double z = pos.m_123343_() + 0.5;
    // A blessed brazier marks its ring at a random angle.
    if (blue && random.m_188503_(5) == 0) {
      double angle = random.m_188500_() * Math.PI * 2;
      double radius = fire.ring();
      level.m_7106_(ParticleTypes.f_123745_, x + Math.cos(angle) * radius, y + 0.2, z + Math.sin(angle) * radius, 0.0,
          0.02, 0.0);
    }
    if (random.m_188503_(3) == 0) {
      level.m_7106_(
          blue ? ParticleTypes.f_123745_ : ParticleTypes.f_123744_,
          x + (random.m_188500_() - 0.5) * 0.45, y + 0.8, z + (random.m_188500_() - 0.5) * 0.45, 0.0, 0.02, 0.0);
    }
    if (random.m_188503_(12) == 0) {
      level.m_7106_(
          ParticleTypes.f_123762_, x + (random.m_188500_() - 0.5) * 0.3, y + 1.0, z + (random.m_188500_() - 0.5) * 0.3,
          0.0, 0.04, 0.0);
    }
  }

  /** Records a player placer as owner and carries a blessing over from the item. */
  @Override
  public void m_6402_(
      Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
    if (level.m_7702_(pos) instanceof WatchFireBlockEntity fire) {
      if (placer instanceof Player) {
        fire.setOwner(placer.m_20148_());
      }
      int blessing = BrazierItem.blessing(stack);
      // The blessing is applied only on the server; the owner is recorded on both sides, and only
      // for a player placer.
      if (blessing > 0 && !level.f_46443_) {
        fire.bless(blessing, BrazierItem.blessedDay(stack, level));
      }
    }
  }

  /** True for an ordinary zombie-kind foe: not special, brute, mutant or a warrior. */
  public static boolean plain(@Nullable Entity entity) {
    return entity instanceof Mob mob
        && entity.m_6095_().m_204039_(ModTags.ZOMBIE_KIND)
        && HunterRules.foe(entity)
        && !(entity instanceof SpecialZombie)
        && !(entity instanceof BruteZombie)
        && !(entity instanceof MutantZombie)
        && WarriorKind.of(mob) == null;
  }

  /** Nights of blessing left for a brazier blessed on `blessedDay`, never below zero. */
  public static long nightsLeft(long blessedDay, long day) {
    // For example, blessed on day 10 with 3 blessing nights gives 1 on day 12 and 0 from day 13
    // on; the clamp keeps later days at 0 rather than negative.
    return Math.max(0, blessedDay + SZConfig.fortBlessingNights() - day);
  }

  /** The level numeral as a translatable component. */
  static Component numeral(int level) {
    return Component.m_237115_("enchantment.level." + level);
  }

  /** The first tippable watch fire within range of the mob, or null. */
  @Nullable
  public static BlockPos tippable(Mob mob, double range) {
    // Returns the first match in the order FortIndex.near yields them, not necessarily the
    // nearest.
    for (BlockPos p : FortIndex.near(mob.m_9236_(), FortIndex.Kind.FIRE, mob.m_20182_(), range)) {
      if (mob.m_9236_().m_7702_(p) instanceof WatchFireBlockEntity fire && fire.tippable()) {
        return p;
      }
    }
    return null;
  }

  /** A foe inside a lit, standing brazier is burned once every FIRE_EVERY ticks. */
  @Override
  public void m_7892_(BlockState state, Level level, BlockPos pos, Entity entity) {
    if (level.f_46443_
        || !state.m_61143_(LIT)
        || state.m_61143_(TIPPED)
        || !HunterRules.foe(entity)) {
      return;
    }
    // Adding the entity id staggers the burn so foes standing in the same brazier are not all hit
    // on the same tick. For example, at game time 1000 an entity with id 20 is hit (1020 % 20 ==
    // 0) and one with id 21 is not. A burn is counted only when the damage call reports that it
    // took effect.
    if ((level.m_46467_() + entity.m_19879_()) % FIRE_EVERY == 0L
        && entity.m_6469_(level.m_269111_().m_269387_(), 1.0f)) {
      WatchFireBlockEntity.testBurns++;
    }
  }

  /** Lights or snuffs the brazier and refreshes its light setting from the config. */
  public static void setLit(Level level, BlockPos pos, boolean lit) {
    BlockState state = level.m_8055_(pos);
    if (state.m_60734_() instanceof WatchFireBlock) {
      // Relit means standing again.
      BlockState now = state.m_61124_(LIT, lit).m_61124_(LIGHT, SZConfig.fortBrazierLight());
      // Lighting also stands the brazier up again, while snuffing leaves TIPPED as it was. LIGHT
      // is re-read from the config on every change, so a config change reaches a brazier the next
      // time it is lit or snuffed.
      level.m_7731_(pos, lit ? now.m_61124_(TIPPED, false) : now, 3);
    }
  }

  /**
   * Tips a lit, standing brazier over and snuffs it, with sounds and particles. Returns true when it
   * tipped.
   *
   * @param by the tipping entity, reported with the game event.
   */
  public static boolean tip(ServerLevel level, BlockPos pos, @Nullable Entity by) {
    BlockState state = level.m_8055_(pos);
    // Only a lit, standing brazier can tip; anything else returns false without sound or
    // particles.
    if (!(state.m_60734_() instanceof WatchFireBlock) || state.m_61143_(TIPPED) || !state.m_61143_(LIT)) {
      return false;
    }
    // TIPPED and LIT change in one update so no state is ever tipped yet still lit.
    level.m_7731_(pos, state.m_61124_(TIPPED, true).m_61124_(LIT, false), 3);
    // The block entity is told after the state change, so it already sees the tipped state.
    if (level.m_7702_(pos) instanceof WatchFireBlockEntity fire) {
      fire.tipped(by);
    }
    double x = pos.m_123341_() + 0.5;
    double y = pos.m_123342_();
    double z = pos.m_123343_() + 0.5;
    level.m_5594_(null, pos, ModSounds.BRAZIER_TIP.get(), SoundSource.BLOCKS, 1.0f, 1.0f);
    level.m_5594_(null, pos, SoundEvents.f_11937_, SoundSource.BLOCKS, 0.6f, 1.2f);
    level.m_8767_(ParticleTypes.f_123756_, x, y + 0.4, z, 6, 0.4, 0.1, 0.4, 0.0);
    level.m_8767_(
        new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_50353_.m_49966_()), x, y + 0.3, z, 16, 0.5, 0.1, 0.5, 0.1);
    level.m_8767_(ParticleTypes.f_123755_, x, y + 0.5, z, 6, 0.3, 0.2, 0.3, 0.02);
    level.m_142346_(by, GameEvent.f_157792_, pos);
    return true;
  }

  /** A ramming mob tips the brazier over. */
  @Override
  public void rammed(ServerLevel level, BlockPos pos, BlockState state, Mob by) {
    tip(level, pos, by);
  }

  /**
   * A holy-water splash at `at`: when click hallowing is enabled, up to SPLASH_MAX fires within 2.5
   * blocks each gain one blessing step, up to 3.
   */
  public static void splashed(ServerLevel level, Vec3 at) {
    if (!SZConfig.fortHallowByClick()) {
      return;
    }
    int n = 0;
    for (BlockPos p : FortIndex.near(level, FortIndex.Kind.FIRE, at, SPLASH_REACH + 1)) {
      // Fires are searched one block past SPLASH_REACH, then each is measured from a point 0.4
      // above its position and kept only within 2.5 of the impact point.
      if (Vec3.m_82539_(p).m_82520_(0, 0.4, 0).m_82554_(at) > 2.5) {
        continue; // out of reach of the splash
      }
      // The counter only rises for positions that hold a fire block entity, so at most SPLASH_MAX
      // fires are blessed however many lie in reach. Fires past the cap are skipped, not blessed
      // partly.
      if (!(level.m_7702_(p) instanceof WatchFireBlockEntity fire) || n++ >= SPLASH_MAX) {
        continue; // no fire here, or the splash is spent
      }
      // Each fire gains one step, capped at 3; a fire already at 3 stays at 3.
      fire.hallow(Math.min(3, fire.blessing() + 1), null);
    }
  }

  @Override
  public InteractionResult m_6227_(
      BlockState state,
      Level level,
      BlockPos pos,
      Player player,
      InteractionHand hand,
      BlockHitResult hit) {
    ItemStack stack = player.m_21120_(hand);
    // Results are computed on both sides; only the server applies changes.
    boolean client = level.f_46443_;
    if (!(level.m_7702_(pos) instanceof WatchFireBlockEntity fire)) {
      return InteractionResult.PASS;
    }
    // Sneaking is checked before any item, so a sneaking player with flint and steel, a shovel or
    // holy water takes the brazier back instead of using the item.
    if (player.m_36341_()) {
      // Sneaking with the main hand takes the brazier back whole, blessing included.
      if (hand != InteractionHand.MAIN_HAND) {
        return InteractionResult.PASS;
      }
      if (!client) {
        takeBack(level, pos, player);
      }
      return InteractionResult.m_19078_(client);
    }
    boolean lit = state.m_61143_(LIT);
    boolean tipped = state.m_61143_(TIPPED);
    int blessing = state.m_61143_(BLESSING);
    // Flint and steel relights an unlit or tipped brazier.
    if (stack.m_150930_(Items.f_42409_)) {
      if (lit && !tipped) {
        return InteractionResult.PASS;
      }
      if (!client) {
        setLit(level, pos, true);
        level.m_5594_(null, pos, SoundEvents.f_11942_, SoundSource.BLOCKS, 1.0f,
            0.9f + level.f_46441_.m_188501_() * 0.2f);
        stack.m_41622_(1, player, p -> p.m_21190_(hand));
        level.m_142346_(player, GameEvent.f_157792_, pos);
      }
      return InteractionResult.m_19078_(client);
    }
    // A shovel snuffs a lit brazier.
    if (stack.canPerformAction(ToolActions.SHOVEL_FLATTEN)) {
      if (!lit) {
        return InteractionResult.PASS;
      }
      if (!client) {
        setLit(level, pos, false);
        level.m_5594_(null, pos, SoundEvents.f_11914_, SoundSource.BLOCKS, 1.0f, 1.0f);
        stack.m_41622_(1, player, p -> p.m_21190_(hand));
        level.m_142346_(player, GameEvent.f_157792_, pos);
      }
      return InteractionResult.m_19078_(client);
    }
    // Holy water hallows one step when click hallowing is allowed.
    boolean byClick = fire.hallowByClick();
    if (byClick && stack.m_41720_() instanceof HolyWaterItem) {
      if (!client) {
        fire.hallow(Math.min(3, blessing + 1), player);
        // Players in creative mode keep their holy water, and no bottle is handed back.
        if (!player.m_150110_().f_35937_) {
          // The held item is checked before shrinking, because after the last one is used the
          // stack is empty and no longer matches.
          boolean drink = stack.m_150930_(ModItems.HOLY_WATER.get());
          stack.m_41774_(1);
          if (drink) {
            // The empty bottle goes back to the player.
            ItemStack glass = new ItemStack(Items.f_42590_);
            // An emptied hand slot receives the bottle directly; otherwise it goes to the
            // inventory, or is dropped when the inventory is full.
            if (stack.m_41619_()) {
              player.m_21008_(hand, glass);
            } else if (!player.m_150109_().m_36054_(glass)) {
              player.m_36176_(glass, false);
            }
          }
        }
      }
      return InteractionResult.m_19078_(client);
    }
    // A Hallowing book raises the blessing to the book's level (capped at 3) at once; the book is spent.
    int book = byClick && stack.m_150930_(Items.f_42690_)
        ? EnchantmentHelper.m_44831_(stack).getOrDefault(ModEnchantments.HALLOWING.get(), 0)
        : 0;
    if (book > 0) {
      if (!client) {
        // Taking the max means a book never lowers an existing blessing; a level 1 book on a level
        // 2 fire leaves it at 2.
        fire.hallow(Math.max(blessing, Math.min(3, book)), player);
        if (!player.m_150110_().f_35937_) {
          stack.m_41774_(1);
        }
        player.m_5661_(
            Component.m_237110_(
                "zenrovel.brazier.book_used", numeral(fire.blessing()), nightsLeft(fire.blessedDay(), ModDays.day(level))),
            true);
      }
      return InteractionResult.m_19078_(client);
    }
    // Items handled above work from either hand; the hint and status text below answer only the
    // main hand.
    if (hand != InteractionHand.MAIN_HAND) {
      return InteractionResult.PASS; // status messages only for the main hand
    }
    if (blessing == 0) {
      // The hint shows only with an empty hand, and only while click hallowing is on.
      if (byClick && stack.m_41619_()) {
        if (!client) {
          player.m_5661_(Component.m_237115_("zenrovel.brazier.hallow.hint"), true);
        }
        return InteractionResult.m_19078_(client);
      }
      return InteractionResult.PASS;
    }
    if (!client) {
      player.m_5661_(
          Component.m_237110_("zenrovel.brazier.blessed", nightsLeft(fire.blessedDay(), ModDays.day(level))),
          true);
      if (stack.m_41619_()) {
        // The blessing status is shown for any main-hand item; only an empty hand also shows the
        // ring.
        fire.showRing(); // an empty hand shows the ring
      }
    }
    return InteractionResult.m_19078_(client);
  }

  /**
   * The brazier item matching this brazier: the blessing as the Hallowing enchantment and the
   * blessed day in its tag.
   */
  public static ItemStack item(BlockState state, @Nullable BlockEntity be) {
    ItemStack stack = new ItemStack(ModItems.BRAZIER.get());
    // Any other block yields an unblessed item, since BLESSING exists only on this block's states.
    int blessing = state.m_60734_() instanceof WatchFireBlock ? state.m_61143_(BLESSING) : 0;
    if (blessing > 0) {
      EnchantmentHelper.m_44865_(Map.of(ModEnchantments.HALLOWING.get(), blessing), stack);
      // With no block entity the blessed day is stored as 0.
      stack.m_41784_()
          .m_128356_(BLESSED_DAY, be instanceof WatchFireBlockEntity fire ? fire.blessedDay() : 0L);
    }
    return stack;
  }

  /** Removes the brazier and gives its item, blessing included, to the player. */
  public static void takeBack(Level level, BlockPos pos, Player player) {
    BlockState state = level.m_8055_(pos);
    if (!(state.m_60734_() instanceof WatchFireBlock)) {
      return;
    }
    // The item is built before the block is cleared, because clearing it also removes the block
    // entity that holds the blessed day.
    ItemStack item = item(state, level.m_7702_(pos));
    level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
    if (!player.m_150109_().m_36054_(item)) {
      player.m_36176_(item, false);
    }
    level.m_5594_(null, pos, SoundEvents.f_11677_, SoundSource.BLOCKS, 0.8f, 0.9f);
    level.m_142346_(player, GameEvent.f_157794_, pos);
  }

  @Override
  public List<ItemStack> m_49635_(BlockState state, LootParams.Builder builder) {
    // Drops the brazier item with its blessing.
    return List.of(item(state, builder.m_287159_(LootContextParams.f_81462_)));
  }

  @Override
  public ItemStack m_7397_(BlockGetter level, BlockPos pos, BlockState state) {
    // Pick-block always gives a plain, unblessed brazier.
    return new ItemStack(ModItems.BRAZIER.get());
  }

  /** Now and then crackles while lit and standing. */
  @Override
  public void m_214162_(BlockState state, Level level, BlockPos pos, RandomSource random) {
    // Roughly one in ten animate ticks plays the crackle, with randomized volume and pitch.
    if (state.m_61143_(LIT)
        && !state.m_61143_(TIPPED)
        && random.m_188503_(10) == 0) {
      level.m_7785_(
          pos.m_123341_() + 0.5,
          pos.m_123342_() + 0.5,
          pos.m_123343_() + 0.5,
          SoundEvents.f_11784_,
          SoundSource.BLOCKS,
          0.5f + random.m_188501_(),
          random.m_188501_() * 0.7f + 0.6f,
          false);
    }
  }
}
