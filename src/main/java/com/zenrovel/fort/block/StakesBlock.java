package com.zenrovel.fort.block;

import com.zenrovel.SZConfig;
import com.zenrovel.ai.SiegeRules;
import com.zenrovel.ai.ZombieMind;
import com.zenrovel.entity.BruteZombie;
import com.zenrovel.entity.MutantZombie;
import com.zenrovel.fort.FortIndex;
import com.zenrovel.fort.FortWear;
import com.zenrovel.hunter.HunterRules;
import com.zenrovel.nest.learn.DefenceKind;
import com.zenrovel.nest.learn.LessonGoals;
import com.zenrovel.nest.learn.Lessons;
import com.zenrovel.registry.ModItems;
import com.zenrovel.registry.ModSounds;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Punji Stakes. Walk-in: slows foes and deals {@link SZConfig#fortStakesDamage()} to them, at most
 * once per {@link #HURT_EVERY} ticks per entity. Wears out after {@link SZConfig#fortStakesHits()}
 * hits (the wear stage drives the model).
 */
public class StakesBlock extends FortBlock {
    public static final ResourceKey<DamageType> DAMAGE =
        ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("zenrovel", "stakes"));

    public static final DirectionProperty FACING = HorizontalDirectionalBlock.f_54117_;
    /** How worn the stakes are — drives which model they display (a breaking animation). */
    public static final IntegerProperty WEAR = IntegerProperty.m_61631_("wear", 0, 3);
    public static final int HURT_EVERY = 20; // ≤1 hurt per second per entity
    /** Wear a Brute adds each time the stakes hurt it. */
    public static final int BRUTE_WEAR = 3;
    /** Soft slow for non-foes; foes get {@link SZConfig#fortStakesSlow()}. */
    public static final Vec3 FRIEND = new Vec3(0.8, 0.75, 0.8);
    private static final VoxelShape SHAPE = Block.m_49796_(0.0, 0, 0.0, 16.0, 12.0, 16.0);
    /**
     * Weak keys let dead or unloaded entities drop out of the table without manual cleanup.
     */
    private static final Map<LivingEntity, Long> NEXT_HURT = new WeakHashMap<>();
    public static int testHurts = 0;
    public static int testBroken = 0;
    /** Damage the stakes dealt to each entity they hurt, read by tests. */
    public static final Map<UUID, Float> testDamage = new HashMap<>();

    public StakesBlock(Properties p) {
        super(p);
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH).m_61124_(WEAR, 0));
    }

    @Override public FortIndex.Kind kind() { return FortIndex.Kind.STAKES; }
    @Override public boolean walkIn() { return true; }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) { b.m_61104_(FACING, WEAR); }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext ctx) {
        return this.m_49966_().m_61124_(FACING, ctx.m_8125_());
    }

    @Override
    public VoxelShape m_5940_(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) { return SHAPE; }

    // The stakes must sit on a block with a solid top face.
    @Override
    public boolean m_7898_(BlockState s, LevelReader level, BlockPos pos) {
        BlockPos below = pos.m_7495_();
        return level.m_8055_(below).m_60783_(level, below, Direction.UP);
    }

    @Override
    public BlockState m_7417_(BlockState s, Direction face, BlockState other, LevelAccessor level, BlockPos pos, BlockPos op) {
        // Losing the block underneath turns the stakes into air, with no drop and no shatter
        // effects.
        return face == Direction.DOWN && !m_7898_(s, level, pos)
            ? Blocks.f_50016_.m_49966_() : super.m_7417_(s, face, other, level, pos, op);
    }

    /**
     * Always reports the block as pathable, so mobs will route through the stakes rather than
     * around them.
     */
    @Override
    public boolean m_7357_(BlockState s, BlockGetter l, BlockPos p, PathComputationType t) { return true; }

    @Override
    public void m_7892_(BlockState state, Level level, BlockPos pos, Entity entity) {
        if (!(entity instanceof LivingEntity living) || !living.m_6084_()) return;
        if (level.f_46443_) {
            // Only the locally controlled player gets the friendly slow here; other players are
            // slowed on their own clients.
            if (living instanceof Player lp && lp.m_7578_()) lp.m_7601_(state, FRIEND);
            return; // client owns its player's movement
        }
        // Players are never slowed or hurt on the server side.
        // A Mutant stomps straight through the stakes.
        if (living instanceof Player || !(level instanceof ServerLevel sl)) return;
        // The position is copied to an immutable form before it is passed on to shatter, wear and
        // sound calls.
        pos = pos.m_7949_();
        // A charging Brute smashes them too, if griefing is allowed.
        if (living instanceof MutantZombie
            || (living instanceof BruteZombie bz
                && bz.getState() == BruteZombie.State.CHARGING
                && bruteMaySmash(sl, pos, state, bz))) {
            // A Mutant's stomp drops the refund; a Brute's smash does not.
            shatter(sl, pos, living instanceof MutantZombie, living);
            return;
        }
        // Foes get the configured slow and the damage; everything else only the soft friendly slow.
        boolean foe = HunterRules.foe(living);
        double slow = SZConfig.fortStakesSlow();
        // The vertical factor of 0.75 matches FRIEND, so only horizontal speed differs between
        // foes and everyone else.
        living.m_7601_(state, foe ? new Vec3(slow, 0.75, slow) : FRIEND); // re-applied each tick while inside
        long t = level.m_46467_();
        if (!foe) return;
        // An entity with no entry may be hurt at once; the entry is written only when damage
        // lands, so a blocked or cancelled hit leaves the entity free to be tried again next tick.
        if (t < NEXT_HURT.getOrDefault(living, 0L)) return;
        float damage = SZConfig.fortStakesDamage();
        // A trampler's follower may take more or less damage, depending on what it has learned
        // about stakes.
        if (living instanceof Mob lm
            && LessonGoals.behindTrampler(lm))
            damage *= (float) Lessons.factor(
                DefenceKind.STAKES, lm);
        if (living.m_6469_(source(sl), damage)) {
            // With HURT_EVERY at 20, a foe hurt at tick 100 can next be hurt at tick 120, giving
            // at most one hurt per second however long it stands inside.
            NEXT_HURT.put(living, t + HURT_EVERY);
            testHurts++;
            testDamage.put(living.m_20148_(), damage);
            // Record the encounter for the learning system.
            Lessons.met(living,
                DefenceKind.STAKES);
            sl.m_5594_(null, pos, ModSounds.STAKES_HURT.get(), SoundSource.BLOCKS, 0.8f, 0.9f + sl.f_46441_.m_188501_() * 0.2f);
            // A Brute adds three wear per hurt, so it uses up the stakes three times as fast as
            // any other foe.
            wear(sl, pos, living instanceof BruteZombie ? BRUTE_WEAR : 1);
        }
    }

    /** Whether a charging Brute may smash the stakes: block breaking on, griefing allowed, and it may ram here. */
    private static boolean bruteMaySmash(ServerLevel level, BlockPos pos, BlockState state, BruteZombie brute) {
        // All three conditions must hold; otherwise a charging Brute is treated as an ordinary foe
        // and is hurt and slowed.
        return SZConfig.breaking() && SiegeRules.griefAllowed(brute, ZombieMind.get(brute))
            && mayRam(level, pos, state, brute);
    }

    public static DamageSource source(Level level) {
        return new DamageSource(level.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DAMAGE));
    }

    /** Add {@code hits} of wear to the stakes; returns true if that shattered them. */
    public static boolean wear(ServerLevel level, BlockPos pos, int hits) {
        BlockState s = level.m_8055_(pos);
        // Wear can arrive after the stakes have already gone (a shatter earlier in the same tick,
        // for example); this check returns false so nothing is counted twice.
        if (!(s.m_60734_() instanceof StakesBlock)) return false; // already broken
        // The hit count is kept by FortWear; the WEAR property only shows its stage.
        int max = SZConfig.fortStakesHits();
        int count = FortWear.add(level, pos,
            s.m_61143_(WEAR), max, hits);
        // Wearing out always drops the refund, unlike a ram or a Mutant stomp.
        if (count >= max) { shatter(level, pos, true, null); return true; }
        int stage = FortWear.stage(count, max);
        // The state is written only when the visual stage changes, so most hits leave the block
        // state alone. Flag 2 sends the update to clients.
        if (stage != s.m_61143_(WEAR)) level.m_7731_(pos, s.m_61124_(WEAR, stage), 2);
        return false;
    }

    /** The block's real hit count, or 0 if there are no stakes here. */
    public static int hits(Level level, BlockPos pos) {
        BlockState s = level.m_8055_(pos);
        return s.m_60734_() instanceof StakesBlock
            ? FortWear.hits(level, pos, s.m_61143_(WEAR),
                SZConfig.fortStakesHits())
            : 0;
    }

    /** Sets the real hit count; the visual stage follows it. */
    public static void setHits(Level level, BlockPos pos, int hits) {
        BlockState s = level.m_8055_(pos);
        if (!(s.m_60734_() instanceof StakesBlock)) return;
        FortWear.set(level, pos, hits);
        level.m_7731_(pos, s.m_61124_(WEAR, FortWear.stage(hits,
            SZConfig.fortStakesHits())), 2);
    }

    /** A ram shatters the stakes without dropping anything. */
    @Override public void rammed(ServerLevel level, BlockPos pos, BlockState s, Mob by) {
        shatter(level, pos, false, by);
    }

    /** Breaks the stakes with sound and particles. With {@code drop} and tile drops on, a refund
     *  of two items is dropped. */
    public static void shatter(ServerLevel level, BlockPos pos, boolean drop, @Nullable Entity by) {
        // This guard makes a repeat call harmless, so testBroken, the sounds and the refund happen
        // at most once for each block.
        if (!(level.m_8055_(pos).m_60734_() instanceof StakesBlock)) return; // already gone
        testBroken++;
        level.m_5594_(null, pos, ModSounds.STAKES_HURT.get(), SoundSource.BLOCKS, 1.0f, 0.6f);
        level.m_5594_(null, pos, SoundEvents.f_12630_, SoundSource.BLOCKS, 0.9f, 0.8f);
        level.m_8767_(new BlockParticleOption(
                ParticleTypes.f_123794_,
                Blocks.f_50010_.m_49966_()),
            pos.m_123341_() + 0.5, pos.m_123342_() + 0.4, pos.m_123343_() + 0.5,
            20, 0.35, 0.3, 0.35, 0.1);
        // The block is cleared before the game event and the drop, so the refund spawns into an
        // empty space.
        level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        // Emit a block-destroy game event.
        level.m_142346_(by, GameEvent.f_157794_, pos);
        if (drop && level.m_46469_().m_46207_(GameRules.f_46136_)) {
            Block.m_49840_(level, pos, new ItemStack(Items.f_42398_, 2));
        }
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos,
                                     Player player, InteractionHand hand, BlockHitResult hit) {
        // Sneak-using with the main hand takes the stakes back.
        if (player.m_36341_() && hand == InteractionHand.MAIN_HAND) {
            if (level instanceof ServerLevel sl) takeBack(sl, pos, player);
            // Both sides report success so the hand swings on the client, even though only the
            // server changes the block.
            return InteractionResult.m_19078_(level.f_46443_);
        }
        return InteractionResult.PASS;
    }

    public static void takeBack(ServerLevel level, BlockPos pos, Player player) {
        if (!(level.m_8055_(pos).m_60734_() instanceof StakesBlock)) return;
        // Stakes worn half-way or more can't be picked up whole.
        if (hits(level, pos) * 2 >= SZConfig.fortStakesHits()) {
            shatter(level, pos, true, player); // shatters, dropping the refund instead
            return;
        }
        // A take-back below half wear gives the whole item and no refund; creative players get
        // nothing back.
        level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        if (!player.m_150110_().f_35937_) {
            ItemStack stack = new ItemStack(ModItems.STAKES.get());
            // When the inventory is full, the item is dropped at the player.
            if (!player.m_150109_().m_36054_(stack)) player.m_36176_(stack, false);
        }
        level.m_5594_(null, pos, SoundEvents.f_12634_, SoundSource.BLOCKS, 1.0f, 1.0f);
        level.m_142346_(player, GameEvent.f_157794_, pos);
    }

}
