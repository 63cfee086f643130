package com.zenrovel.fort.block;

import com.zenrovel.SZConfig;
import com.zenrovel.entity.BruteZombie;
import com.zenrovel.entity.MutantZombie;
import com.zenrovel.fort.FortIndex;
import com.zenrovel.fort.FortWear;
import com.zenrovel.hunter.BallistaBolt;
import com.zenrovel.nest.learn.DefenceKind;
import com.zenrovel.nest.learn.Lessons;
import com.zenrovel.registry.ModItems;
import com.zenrovel.registry.ModSounds;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.EntityCollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The wall shield: a board hung on the face of a parapet block. It stops plain arrows
 * coming in from the front, lets shots from the parapet side pass outward, gives cover
 * to whoever stands on the parapet, and wears down under hits until it breaks.
 *
 * <p>The block needs a sturdy parapet behind it and is removed when that backing goes
 * (see {@link #m_7898_}).
 *
 * <p>Mining it returns the item with its wear intact.
 */
public class WallShieldBlock extends FortBlock {

    public static final DirectionProperty FACING = HorizontalDirectionalBlock.f_54117_;
    /**
     * The visible wear stage, 0 to 3. The exact hit count is kept by {@link FortWear}.
     */
    public static final IntegerProperty WEAR = IntegerProperty.m_61631_("wear", 0, 3);

    public static final int OVER = 6, BOARD = 3;

    /** How far from the anchor, horizontally, a target still counts as covered. */
    public static final double COVER = 1.6;
    /** The widest angle from straight on at which an incoming shot is still covered. */
    public static final double FRONT_DEG = 60.0;
    /** The steepest downward shot that is still covered. */
    public static final double STEEP_DEG = 75.0;

    /** Wear per hit: a plain arrow, an ordinary zombie's blow, a brute's or mutant's blow. */
    public static final int ARROW_HITS = 1, BLOW_HITS = 2, HEAVY_HITS = 10;
    public static final int BLAST_HITS = 20;

    /** The item tag carrying a shield's wear. */
    public static final String HITS_TAG = "Hits";

    /** The board's shape for each facing: a thin plate at the back of the cell, rising
     *  above it. */
    private static final Map<Direction, VoxelShape> SHAPES = new EnumMap<>(Direction.class);

    /** The wear of the last shield mined by a player, and where and when, so its drop
     *  can carry the wear it had before it was removed. */
    @Nullable private static ResourceKey<Level> minedIn;
    /**
     * These fields are static and shared by every level, so they hold only the most recently mined
     * shield.
     */
    private static long minedAt, minedTick;
    private static int minedHits;

    /** Counts of arrows stopped and shields broken, read by tests. */
    public static int testStopped;
    public static int testBroken;

    static {
        for (Direction f : Direction.Plane.HORIZONTAL) {
            double x0 = 0, x1 = 16, z0 = 0, z1 = 16;
            switch (f) {
                // The plate is 3 pixels thick on the side opposite FACING, which is the parapet
                // side. NORTH gives z 13 to 16. The y range of 2 to 22 lets the plate rise 6
                // pixels above the cell.
                case NORTH -> z0 = 13;
                case SOUTH -> z1 = 3;
                case WEST  -> x0 = 13;
                // This branch is EAST, the only horizontal facing left.
                default    -> x1 = 3;
            }
            SHAPES.put(f, Block.m_49796_(x0, 2, z0, x1, 22, z1));
        }
    }

    public WallShieldBlock(BlockBehaviour.Properties props) {
        super(props);
        // A placed shield starts facing north and unworn. Placement logic sets the real facing.
        m_49959_(f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH).m_61124_(WEAR, 0));
    }

    @Override public FortIndex.Kind kind() { return FortIndex.Kind.SHIELD; }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) {
        b.m_61104_(FACING, WEAR);
    }

    @Override
    public VoxelShape m_5940_(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) {
        return SHAPES.get(s.m_61143_(FACING));
    }

    /**
     * A projectile moving out through the board, from the parapet side, passes through it;
     * everything else meets the board.
     */
    @Override
    public VoxelShape m_5939_(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) {
        if (c instanceof EntityCollisionContext ec && ec.m_193113_() instanceof Projectile pr) {
            Direction f = s.m_61143_(FACING);
            Vec3 v = pr.m_20184_();
            // A projectile whose horizontal velocity points the same way as FACING is leaving from
            // the parapet side, so it gets no collision and passes out through the board. For a
            // NORTH board (step z = -1), a shot with z velocity -1 gives a dot product of 1 and
            // passes.
            if (v.f_82479_ * f.m_122429_() + v.f_82481_ * f.m_122431_() > 0) return Shapes.m_83040_();
        }
        return SHAPES.get(s.m_61143_(FACING));
    }

    /**
     * The parapet the shield is held against: the cell behind the facing.
     *
     * @return the parapet's position.
     */
    public static BlockPos parapet(BlockPos pos, BlockState s) {
        return pos.m_121945_(s.m_61143_(FACING).m_122424_());
    }

    /** Needs a sturdy face on the parapet behind it. */
    @Override
    public boolean m_7898_(BlockState s, LevelReader l, BlockPos p) {
        Direction f = s.m_61143_(FACING);
        BlockPos back = p.m_121945_(f.m_122424_());
        return l.m_8055_(back).m_60783_(l, back, f);
    }

    /** Losing the backing takes the shield with it. */
    @Override
    public BlockState m_7417_(BlockState s, Direction dir, BlockState other, LevelAccessor l, BlockPos p, BlockPos o) {
        // The check runs only when the back neighbour changes, so updates from other sides never
        // remove the shield.
        return dir == s.m_61143_(FACING).m_122424_() && !m_7898_(s, l, p)
                ? Blocks.f_50016_.m_49966_() : super.m_7417_(s, dir, other, l, p, o);
    }

    @Override
    public void m_6402_(Level l, BlockPos p, BlockState s, @Nullable LivingEntity placer, ItemStack stack) {
        int hits = hits(stack);
        // A fresh item carries no wear, so nothing is written and the stored wear stays at its
        // default.
        if (hits > 0 && l instanceof ServerLevel sl) setHits(sl, p, hits);
    }

    /** The wear carried on a shield item. */
    public static int hits(ItemStack stack) {
        // A negative tag value is clamped to 0.
        return stack.m_41782_() ? Math.max(0, stack.m_41783_().m_128451_(HITS_TAG)) : 0;
    }

    /** The wear of a placed shield, or 0 if there is none at the position. */
    public static int hits(Level l, BlockPos p) {
        BlockState s = l.m_8055_(p);
        return s.m_60734_() instanceof WallShieldBlock
                ? FortWear.hits(l, p, s.m_61143_(WEAR), SZConfig.fortWallShieldHits()) : 0;
    }

    /** Sets a placed shield's wear and updates its visible stage. */
    public static void setHits(Level l, BlockPos p, int hits) {
        BlockState s = l.m_8055_(p);
        if (!(s.m_60734_() instanceof WallShieldBlock)) return;
        FortWear.set(l, p, hits);

        int wear = FortWear.stage(hits, SZConfig.fortWallShieldHits());
        // Flag 2 sends the new stage to clients without a neighbour update, and only when the
        // stage actually changes.
        if (wear != s.m_61143_(WEAR)) l.m_7731_(p, s.m_61124_(WEAR, wear), 2);
    }

    /**
     * Takes a blow, and breaks when it has had enough.
     *
     * @param blows  the wear to add.
     * @param by     what struck it, if known.
     * @return       true if the board came down.
     */
    public static boolean wear(ServerLevel level, BlockPos pos, int blows, @Nullable Entity by) {
        BlockState s = level.m_8055_(pos);
        // Zero or negative blows change nothing and make no sound or game event.
        if (!(s.m_60734_() instanceof WallShieldBlock) || blows <= 0) return false;

        int max = SZConfig.fortWallShieldHits();
        int hits = FortWear.add(level, pos, s.m_61143_(WEAR), max, blows);

        Vec3 boss = Vec3.m_82512_(pos);
        level.m_6263_(null, boss.f_82479_, boss.f_82480_ + 0.3, boss.f_82481_,
                ModSounds.WALL_SHIELD_HIT.get(), SoundSource.BLOCKS, 1, 0.85f + level.f_46441_.m_188501_() * 0.3f);
        level.m_142346_(by, GameEvent.f_157792_, pos);

        // Breaking is checked before the stage update, because the block is gone once breakApart
        // has run.
        if (hits >= max) {
            breakApart(level, pos);
            return true;
        }

        int wear = FortWear.stage(hits, max);
        if (wear != s.m_61143_(WEAR)) level.m_7731_(pos, s.m_61124_(WEAR, wear), 2);
        return false;
    }

    /** Removes the shield with a breaking sound and plank particles. */
    public static void breakApart(ServerLevel level, BlockPos pos) {
        if (!(level.m_8055_(pos).m_60734_() instanceof WallShieldBlock)) return;
        testBroken++;

        Vec3 boss = Vec3.m_82512_(pos);
        level.m_6263_(null, boss.f_82479_, boss.f_82480_, boss.f_82481_,
                ModSounds.WALL_SHIELD_BREAK.get(), SoundSource.BLOCKS, 1, 0.8f);
        level.m_8767_(new BlockParticleOption(
                ParticleTypes.f_123794_,
                Blocks.f_50705_.m_49966_()), boss.f_82479_, boss.f_82480_ + 0.2,
                boss.f_82481_, 24, 0.3, 0.5, 0.3, 0.1);

        // Flag 3 updates neighbours as well as clients, so the shape change propagates.
        level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        level.m_142346_(null, GameEvent.f_157794_, pos);

    }

    /** Zombies striking the board wear it; brutes and mutants wear it much faster. */
    @Override
    public boolean struck(ServerLevel level, BlockPos pos, BlockState state, @Nullable Mob by) {
        wear(level, pos, by instanceof BruteZombie || by instanceof MutantZombie
                ? HEAVY_HITS : BLOW_HITS, by);
        // The strike always counts as handled, even when wear() found no shield.
        return true;
    }

    /**
     * A plain arrow coming in at the face is stopped and wears the board. Ballista bolts,
     * other projectiles and arrows from behind are not handled here.
     */
    @Override
    public void m_5581_(Level level, BlockState state, BlockHitResult hit, Projectile proj) {
        if (!(level instanceof ServerLevel sl)) return;
        // Only plain arrows moving into the face are stopped here. Ballista bolts are excluded
        // even though they pass the AbstractArrow test.
        if (!(proj instanceof AbstractArrow) || proj instanceof BallistaBolt
                || !fromFront(state, proj.m_20184_())) return;
        testStopped++;
        // The lesson is recorded for the shooter before wear is applied, so it counts even when
        // this arrow breaks the board.
        Lessons.met(proj.m_19749_(), DefenceKind.WALL_SHIELD);

        wear(sl, hit.m_82425_(), ARROW_HITS, proj);
    }

    /** Whether a shot is moving toward the board's face. */
    public static boolean fromFront(BlockState s, Vec3 v) {
        Direction f = s.m_61143_(FACING);
        double h = Math.sqrt(v.f_82479_ * v.f_82479_ + v.f_82481_ * v.f_82481_);
        // A shot with no horizontal motion counts as frontal.
        return h < 1.0E-3 || v.f_82479_ * f.m_122429_() + v.f_82481_ * f.m_122431_() < 0;
    }

    /** Remembers the wear of a shield a player is mining, for its drop. */
    @Override
    public void m_5707_(Level level, BlockPos pos, BlockState state, Player player) {
        if (level instanceof ServerLevel) {
            minedIn = level.m_46472_();
            minedAt = pos.m_121878_();
            minedTick = level.m_46467_();
            // The wear is read here because by the time the drop is built the block is gone and
            // its stored wear may be cleared.
            minedHits = hits(level, pos);
        }
        super.m_5707_(level, pos, state, player);
    }

    @Override
    public List<ItemStack> m_49635_(BlockState state, LootParams.Builder b) {
        // A shield mined by a player had its wear recorded before it was removed.
        Vec3 at = b.m_287159_(LootContextParams.f_81460_);
        // With no origin in the loot parameters the position cannot be found, so the drop is a
        // fresh item and any wear is lost.
        if (at == null) return List.of(item(0));
        ServerLevel level = b.m_287258_();
        BlockPos pos = BlockPos.m_274446_(at);

        int hits;
        // The record is used only if dimension, packed position and game time all match the mining
        // call. Clearing minedIn makes a record serve one drop only, so a later drop at the same
        // spot reads the stored wear instead.
        if (level.m_46472_() == minedIn && pos.m_121878_() == minedAt && level.m_46467_() == minedTick) {
            hits = minedHits;
            minedIn = null;
        } else {
            // Not mined by a player: read the stored wear.
            hits = FortWear.hits(level, pos, state.m_61143_(WEAR), SZConfig.fortWallShieldHits());
        }
        return List.of(item(hits));
    }

    /** A shield as an item, carrying its wear. */
    public static ItemStack item(int hits) {
        ItemStack stack = new ItemStack(ModItems.WALL_SHIELD.get());
        if (hits > 0) stack.m_41784_().m_128405_(HITS_TAG, hits);
        return stack;
    }

    // --- geometry -------------------------------------------------------------------------

    /**
     * Where the occupant stands: on top of the parapet, centred.
     *
     * @param s  the shield's state.
     * @return   the anchor, in world coordinates.
     */
    public static Vec3 anchor(BlockPos pos, BlockState s) {
        BlockPos parapet = parapet(pos, s);
        return new Vec3(parapet.m_123341_() + 0.5, parapet.m_123342_() + 1.0, parapet.m_123343_() + 0.5);
    }

    /**
     * Whether the shield covers a target against a shot.
     *
     * @param s    the shield's state.
     * @param e    the target.
     * @param dir  the direction of the shot: the way it is going.
     * @return     true if the target is covered.
     */
    public static boolean covers(BlockPos pos, BlockState s, Entity e, Vec3 dir) {
        Direction f = s.m_61143_(FACING);
        Vec3 a = anchor(pos, s);
        double dx = e.m_20185_() - a.f_82479_, dz = e.m_20189_() - a.f_82481_;
        double dy = e.m_20186_() - a.f_82480_;

        // The target has to be close to the anchor, not in front of the board, and at about its height.
        if (dx * dx + dz * dz > COVER * COVER) return false;
        // A target past the board's face, along FACING (half a block plus the plate's BOARD
        // pixels from the anchor), stands outside the board and gets no cover.
        if (dx * f.m_122429_() + dz * f.m_122431_() > 0.5 + BOARD / 16.0) return false;
        // The target's feet must be between 2 blocks below and 0.5 above the top of the parapet.
        if (dy < -2 || dy > 0.5) return false;

        // The shot has to come at the face, within the cone.
        double h = Math.sqrt(dir.f_82479_ * dir.f_82479_ + dir.f_82481_ * dir.f_82481_);
        // A purely vertical shot has no direction to measure, so it is never covered.
        if (h < 1.0E-3) return false;
        // "into" is the cosine between the shot and the inward normal. A value of at least cos 60°
        // = 0.5 puts the shot within FRONT_DEG of straight on.
        double into = -(dir.f_82479_ * f.m_122429_() + dir.f_82481_ * f.m_122431_()) / h;
        if (into < Math.cos(Math.toRadians(FRONT_DEG))) return false;

        // Too steep a fall comes over the top of the board.
        return -dir.f_82480_ < Math.tan(Math.toRadians(STEEP_DEG)) * h;
    }

    /**
     * The shield covering this target against this line of fire, if there is one.
     *
     * @return the covering shield's position, or null.
     */
    @Nullable
    public static BlockPos covering(Level l, Entity e, Vec3 dir) {
        // The anchor sits one block behind the shield. A reach of 3.1 around the target's box
        // therefore finds every shield whose anchor is within COVER of the target. The first
        // covering shield found is returned.
        double a = 3.1;
        AABB box = e.m_20191_().m_82377_(a, 2.5, a);
        for (BlockPos p : FortIndex.inBox(l, FortIndex.Kind.SHIELD, box)) {
            BlockState s = l.m_8055_(p);
            if (s.m_60734_() instanceof WallShieldBlock && covers(p, s, e, dir)) return p;
        }
        return null;
    }

    /**
     * A point just in front of the board's face at the given height, clamped to the
     * board's span.
     *
     * @param y  the height to place the point at.
     */
    public static Vec3 front(BlockPos pos, BlockState s, double y) {
        Direction f = s.m_61143_(FACING);
        // The height is clamped to 0.2 to 1.3 above the block's base, the span of the plate.
        double top = Math.max(pos.m_123342_() + 0.2, Math.min(pos.m_123342_() + 1.3, y));
        // The point is 0.2625 from the centre toward FACING. For NORTH that is z = 0.7625, 0.05
        // outside the plate's face at 13/16 = 0.8125.
        double out = 0.2625;
        return new Vec3(pos.m_123341_() + 0.5 - f.m_122429_() * out, top,
                pos.m_123343_() + 0.5 - f.m_122431_() * out);
    }
}
