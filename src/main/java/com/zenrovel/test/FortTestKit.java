package com.zenrovel.test;

import com.zenrovel.SZConfig;
import com.zenrovel.event.ModDays;
import com.zenrovel.fort.DecoyDummy;
import com.zenrovel.fort.DoorBar;
import com.zenrovel.fort.FortIndex;
import com.zenrovel.fort.LegacyFortEntity;
import com.zenrovel.fort.block.BarricadeBlock;
import com.zenrovel.fort.block.BarricadeBlockEntity;
import com.zenrovel.fort.block.BearTrapBlock;
import com.zenrovel.fort.block.BearTrapBlockEntity;
import com.zenrovel.fort.block.PitchCauldronBlock;
import com.zenrovel.fort.block.PitchCauldronBlockEntity;
import com.zenrovel.fort.block.PowderKegBlock;
import com.zenrovel.fort.block.ResonatorBlock;
import com.zenrovel.fort.block.ResonatorBlockEntity;
import com.zenrovel.fort.block.SapperMineBlock;
import com.zenrovel.fort.block.StakesBlock;
import com.zenrovel.fort.block.WallShieldBlock;
import com.zenrovel.fort.block.WatchFireBlock;
import com.zenrovel.fort.block.WatchFireBlockEntity;
import com.zenrovel.hunter.Lawnmower;
import com.zenrovel.hunter.Mortar;
import com.zenrovel.registry.ModBlocks;
import com.zenrovel.registry.ModEntities;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CalibratedSculkSensorBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.SculkSensorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.SculkSensorPhase;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Helpers shared by the fort game tests.
 */
final class FortTestKit {

    private FortTestKit() {}

    /**
     * Place a mower at (x,y,z) facing {@code dir}, owned by {@code owner} (or nobody when {@code null}).
     */
    static Lawnmower mower(GameTestHelper h, int x, int y, int z, Direction dir, @Nullable Player owner) {
        BlockPos at = h.m_177449_(new BlockPos(x, y, z));
        Lawnmower m = ModEntities.LAWNMOWER.get().m_20615_(h.m_177100_());
        m.place(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, dir, owner);
        h.m_177100_().m_7967_(m);
        return m;
    }

    /**
     * A still entity at (x,2,z) with the given health.
     */
    static <T extends LivingEntity> T still(GameTestHelper h, EntityType<T> type, int x, int z, float hp) {
        return SiegeTestKit.still(h, type, new Vec3(x + 0.5, 2, z + 0.5), hp);
    }

    /**
     * A still mob at (x,2,z) with its max health set to {@code hp} and filled. Zombies get a helmet.
     */
    static <T extends Mob> T idle(GameTestHelper h, EntityType<T> type, int x, int z, float hp) {
        T m = MastersTestKit.still(h.m_177173_(type, new Vec3(x + 0.5, 2, z + 0.5)));
        if (m instanceof Zombie zombie) {
            zombie.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42407_));
        }
        // The max health is raised before the current health is set. Current health is capped at
        // the maximum, so the other order would clip hp when it is above the default.
        m.m_21051_(Attributes.f_22276_).m_22100_(hp);
        m.m_21153_(hp);
        return m;
    }

    /**
     * A mob at (x,2,z) with its movement speed set to zero, so it stays where it was spawned.
     */
    static <T extends Mob> T standing(GameTestHelper h, EntityType<T> type, int x, int z) {
        T m = h.m_177173_(type, new Vec3(x + 0.5, 2, z + 0.5));
        // A movement speed of 0 stops pathing movement only. Knockback and gravity still move the
        // mob.
        m.m_21051_(Attributes.f_22279_).m_22100_(0); // no movement
        return m;
    }

    /** The box covering the test area, in absolute coordinates. */
    static AABB arena(GameTestHelper h) {
        // The box runs from the test origin to relative (16,8,16) and is used to find every listed
        // entity and fort block in the test.
        return new AABB(h.m_177449_(BlockPos.f_121853_), h.m_177449_(new BlockPos(16, 8, 16)));
    }

    /** An unowned mortar at (x,2,z) turned to {@code yaw}. */
    static Mortar mortar(GameTestHelper h, int x, int z, float yaw) {
        BlockPos at = h.m_177449_(new BlockPos(x, 2, z));
        Mortar m = ModEntities.MORTAR.get().m_20615_(h.m_177100_());
        m.place(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, yaw, null);
        h.m_177100_().m_7967_(m);
        return m;
    }

    /** Turn {@code player}'s head to look at {@code at}. */
    static void look(Player player, Vec3 at) {
        // Yaw and pitch are computed from the eye position, not the feet, so the player aims
        // straight at the point. The yaw is atan2(-dx, dz), the game's convention where yaw 0
        // faces +z. Example: a target 1 block toward +x gives atan2(-1, 0) = -90 degrees.
        Vec3 d = at.m_82546_(player.m_146892_());
        player.m_146922_((float) Math.toDegrees(Math.atan2(-d.f_82479_, d.f_82481_)));
        // Pitch is the negated elevation angle over the horizontal length, so looking up gives a
        // negative pitch. Example: a target 1 up and 1 across gives -45 degrees.
        player.m_146926_((float) -Math.toDegrees(Math.atan2(d.f_82480_, d.m_165924_())));
        // The previous-tick rotations are set to match, so anything reading the old rotation sees
        // the new heading with no partial-tick turn still pending.
        player.f_19859_ = player.m_146908_();
        player.f_19860_ = player.m_146909_();
    }

    /** The absolute position of the centre of the floor cell at (x,2,z). */
    static Vec3 floor(GameTestHelper h, int x, int z) {
        // The result is absolute: the test origin plus the cell offset, with 0.5 added to x and z
        // for the cell centre.
        return Vec3.m_82528_(h.m_177449_(BlockPos.f_121853_)).m_82520_(x + 0.5, 2, z + 0.5);
    }

    // ---- sculk sensors ----

    /**
     * A calibrated sculk sensor at (x,2,z) facing {@code facing}, with a line of {@code dusts} wire blocks
     * behind it and a block capping the line. The cells behind it are cleared to air first.
     */
    static BlockPos sensor(GameTestHelper h, int x, int z, Direction facing, int dusts) {
        BlockPos at = h.m_177449_(new BlockPos(x, 2, z));
        Direction back = facing.m_122424_();
        ServerLevel level = h.m_177100_();
        // The cells from 1 to dusts+1 behind the sensor are cleared before the sensor goes in.
        // This way a leftover wire or cap from an earlier layout cannot feed or block the new
        // line.
        for (int i = 1; i <= dusts + 1; i++) {
            level.m_46597_(at.m_5484_(back, i), Blocks.f_50016_.m_49966_());
        }
        level.m_46597_(at, Blocks.f_276595_.m_49966_().m_61124_(CalibratedSculkSensorBlock.f_276692_, facing));
        // Wire fills cells 1..dusts behind the sensor and the cap sits at dusts+1. Example:
        // dusts=2 puts wire at 1 and 2 and the cap at 3. With dusts=0 only the cap is placed,
        // right behind the sensor.
        for (int i = 1; i <= dusts; i++) {
            level.m_46597_(at.m_5484_(back, i), Blocks.f_50088_.m_49966_());
        }
        level.m_46597_(at.m_5484_(back, dusts + 1), Blocks.f_50330_.m_49966_());
        return at;
    }

    /** Whether the sculk sensor at {@code at} is in its active phase. */
    static boolean active(GameTestHelper h, BlockPos at) {
        BlockState s = h.m_177100_().m_8055_(at);
        return s.m_60734_() instanceof SculkSensorBlock && SculkSensorBlock.m_154487_(s) == SculkSensorPhase.ACTIVE;
    }

    // ---- doors ----

    /** Build a two-block door at (x,2,z) facing {@code facing} with its hinge on {@code hinge}. */
    static BlockPos door(GameTestHelper h, int x, int z, Direction facing, DoorHingeSide hinge) {
        BlockState door = Blocks.f_50154_.m_49966_()
                .m_61124_(DoorBlock.f_52726_, facing)
                .m_61124_(DoorBlock.f_52728_, hinge);
        BlockPos lower = h.m_177449_(new BlockPos(x, 2, z));
        // Both halves are written with flag 2 only, so neighbours are not updated. A block update
        // on a lone lower half could remove it before the upper half is placed.
        h.m_177100_().m_7731_(lower, door.m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.LOWER), 2);
        h.m_177100_().m_7731_(lower.m_7494_(), door.m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.UPPER), 2);
        return lower;
    }

    /**
     * Use {@code stack} on the door, hitting the horizontal face that points toward the player.
     */
    static InteractionResult click(ServerPlayer player, BlockPos lower, ItemStack stack) {
        player.m_21008_(InteractionHand.MAIN_HAND, stack);
        Vec3 centre = Vec3.m_82512_(lower);
        // The clicked face is the horizontal direction nearest to the player's offset from the
        // door centre, with y forced to 0. The hit point is then 0.4 out from the centre on that
        // face, just inside the block.
        Direction face = Direction.m_122366_(
                player.m_20185_() - centre.f_82479_, 0, player.m_20189_() - centre.f_82481_);
        BlockHitResult hit = new BlockHitResult(centre.m_231075_(face, 0.4), face, lower, false);
        // This goes through the player's game-mode use path rather than the block directly.
        // Held-item handling and the return result then match a real click.
        return player.f_8941_.m_7179_(player, player.m_284548_(), player.m_21205_(),
                InteractionHand.MAIN_HAND, hit);
    }

    static boolean open(GameTestHelper h, BlockPos lower) {
        BlockState s = h.m_177100_().m_8055_(lower);
        return s.m_60734_() instanceof DoorBlock && s.m_61143_(DoorBlock.f_52727_);
    }

    static List<DoorBar> bars(GameTestHelper h) {
        // Only live DoorBar entities inside the arena box are returned.
        return h.m_177100_().m_6443_(DoorBar.class, arena(h), Entity::m_6084_);
    }

    // ---- stakes ----

    /**
     * A stakes block at (x,2,z) facing {@code facing}.
     */
    static BlockPos stakes(GameTestHelper h, int x, int z, Direction facing) {
        BlockPos cell = h.m_177449_(new BlockPos(x, 2, z));
        h.m_177100_().m_7731_(cell,
                ModBlocks.STAKES.get().m_49966_().m_61124_(StakesBlock.FACING, facing), 3);
        return cell;
    }

    static boolean stakesAt(GameTestHelper h, BlockPos cell) {
        return h.m_177100_().m_8055_(cell).m_60734_() instanceof StakesBlock;
    }

    // ---- bear traps ----

    /** Lay a trap at (x,2,z) facing {@code facing}, owned by {@code owner} when given. */
    static BearTrapBlockEntity trap(GameTestHelper h, int x, int z, Direction facing, @Nullable Player owner) {
        BlockPos cell = h.m_177449_(new BlockPos(x, 2, z));
        h.m_177100_().m_7731_(cell,
                ModBlocks.BEAR_TRAP.get().m_49966_().m_61124_(BearTrapBlock.FACING, facing), 3);
        // The block entity is read back right after placement with flag 3. The cast assumes the
        // bear trap block creates one.
        BearTrapBlockEntity trap = (BearTrapBlockEntity) h.m_177100_().m_7702_(cell);
        if (owner != null) {
            trap.setOwner(owner.m_20148_());
        }
        return trap;
    }

    /** The traps the fort index lists inside the arena. */
    static List<BearTrapBlockEntity> traps(GameTestHelper h) {
        List<BearTrapBlockEntity> out = new java.util.ArrayList<>();
        // Only positions the fort index lists as traps are checked. A trap block the index does
        // not list is not returned, and a listed position whose block entity is gone is skipped.
        for (BlockPos p : FortIndex.inBox(h.m_177100_(), FortIndex.Kind.TRAP, arena(h))) {
            if (h.m_177100_().m_7702_(p) instanceof BearTrapBlockEntity t) {
                out.add(t);
            }
        }
        return out;
    }

    // ---- block use, cauldrons, braziers, kegs ----

    /** Use {@code stack} on the top face of the block at {@code pos}. */
    static InteractionResult useBlock(ServerPlayer player, BlockPos pos, ItemStack stack) {
        player.m_21008_(InteractionHand.MAIN_HAND, stack);
        BlockHitResult hit = new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false);
        Level level = player.m_9236_();
        // This calls the block state's use directly, so item use-on handling and game-mode checks
        // are bypassed.
        return level.m_8055_(pos).m_60664_(level, player, InteractionHand.MAIN_HAND, hit);
    }

    /** Use an empty hand on a block while crouching. */
    static InteractionResult sneakUse(ServerPlayer player, BlockPos pos) {
        // The crouch flag is always reset in the finally block, even if the use throws, so later
        // steps in the same test do not see a crouching player.
        player.m_20260_(true); // setShiftKeyDown
        try {
            return useBlock(player, pos, ItemStack.f_41583_);
        } finally {
            player.m_20260_(false);
        }
    }

    /**
     * Spawn a legacy fort entity at the test-relative {@code at}, loaded from {@code tag}; its "ForgeData"
     * compound, if any, is merged into the persistent data.
     */
    static LegacyFortEntity legacy(GameTestHelper h, EntityType<LegacyFortEntity> type, Vec3 at, float yaw,
            CompoundTag tag) {
        Vec3 abs = h.m_177227_(at);
        LegacyFortEntity e = type.m_20615_(h.m_177100_());
        e.m_7678_(abs.f_82479_, abs.f_82480_, abs.f_82481_, yaw, 0.0F);
        e.setSaved(tag);
        // The "ForgeData" compound is merged into the persistent data after setSaved. A tag
        // without it leaves the persistent data unchanged.
        if (tag.m_128441_("ForgeData")) {
            e.getPersistentData().m_128391_(tag.m_128469_("ForgeData"));
        }
        h.m_177100_().m_7967_(e);
        return e;
    }

    /** A single stone block at (x,2,z). */
    static BlockPos merlon(GameTestHelper h, int x, int z) {
        BlockPos at = h.m_177449_(new BlockPos(x, 2, z));
        h.m_177100_().m_46597_(at, Blocks.f_50069_.m_49966_());
        return at;
    }

    /** Use {@code stack} on the top face of {@code block} with the player turned to {@code yaw}. */
    static boolean placeShield(ServerPlayer player, BlockPos block, float yaw, ItemStack stack) {
        player.m_146922_(yaw);
        player.m_21008_(InteractionHand.MAIN_HAND, stack);
        // The hit point is 0.5 up from the block centre, so it lies on the top face itself. It
        // goes through the item's use-on path, so the shield placement logic and the player's yaw
        // decide the result.
        BlockHitResult hit = new BlockHitResult(Vec3.m_82512_(block).m_231075_(Direction.UP, 0.5), Direction.UP,
                block, false);
        // The return is true only when the use result counts as consuming the action.
        return stack.m_41661_(new UseOnContext(player, InteractionHand.MAIN_HAND, hit)).m_19077_();
    }

    static List<BlockPos> shields(GameTestHelper h) {
        return FortIndex.inBox(h.m_177100_(), FortIndex.Kind.SHIELD, arena(h));
    }

    /** A wall shield set in the cell beside {@code merlon} on its {@code facing} side. */
    static BlockPos shield(GameTestHelper h, BlockPos merlon, Direction facing) {
        BlockPos cell = merlon.m_121945_(facing);
        h.m_177100_().m_7731_(cell,
                ModBlocks.WALL_SHIELD.get().m_49966_().m_61124_(WallShieldBlock.FACING, facing), 3);
        return cell;
    }

    /** Use {@code stack} on the {@code face} side of {@code block} with the player turned to {@code yaw}. */
    static boolean hangShield(ServerPlayer player, BlockPos block, Direction face, float yaw, ItemStack stack) {
        player.m_146922_(yaw);
        // The previous yaw is also set here, so code that reads the old rotation sees the same
        // heading. Without it, the facing chosen could depend on the last tick's yaw.
        player.f_19859_ = yaw;
        player.m_21008_(InteractionHand.MAIN_HAND, stack);
        BlockHitResult hit = new BlockHitResult(Vec3.m_82512_(block).m_231075_(face, 0.5), face, block, false);
        return stack.m_41661_(new UseOnContext(player, InteractionHand.MAIN_HAND, hit)).m_19077_();
    }

    /** Set a sapper mine at (x,2,z), failing the test if it can't be placed. */
    static BlockPos mine(GameTestHelper h, int x, int z, @Nullable UUID owner, @Nullable UUID sapper) {
        BlockPos cell = h.m_177449_(new BlockPos(x, 2, z));
        // The mine is dated with the world's current mod day. A false return from set fails the
        // test, with the message giving the test-relative cell.
        if (!SapperMineBlock.set(h.m_177100_(), cell, owner, sapper, ModDays.day(h.m_177100_()))) {
            throw new GameTestAssertException("No mine went in at " + new BlockPos(x, 2, z));
        }
        return cell;
    }

    static boolean mineAt(GameTestHelper h, BlockPos cell) {
        return h.m_177100_().m_8055_(cell).m_60734_() instanceof SapperMineBlock;
    }

    static List<BlockPos> mines(GameTestHelper h) {
        // The box is widened 4 blocks up and down, so mines placed above or below the arena's y
        // range are still counted.
        return FortIndex.inBox(h.m_177100_(), FortIndex.Kind.MINE, arena(h).m_82377_(0.0, 4.0, 0.0));
    }

    /**
     * Set a barricade at (x,2,z) at the configured sapper barricade health, failing the test if it can't be
     * placed.
     */
    static BarricadeBlockEntity barricade(GameTestHelper h, int x, int z, Direction facing, boolean tall,
            @Nullable UUID owner) {
        BlockPos cell = h.m_177449_(new BlockPos(x, 2, z));
        int health = SZConfig.mercsSapperBarricadeHealth();
        // The same configured value is passed twice, so the barricade starts at full health.
        if (!BarricadeBlock.set(h.m_177100_(), cell, facing, tall, owner, null, ModDays.day(h.m_177100_()), health,
                health)) {
            throw new GameTestAssertException("No barricade went in at " + new BlockPos(x, 2, z));
        }
        // The cast relies on set having returned true, which leaves a barricade block entity in
        // the cell.
        return (BarricadeBlockEntity) h.m_177100_().m_7702_(cell);
    }

    static boolean barricadeAt(GameTestHelper h, BlockPos cell) {
        return h.m_177100_().m_8055_(cell).m_60734_() instanceof BarricadeBlock;
    }

    static List<BarricadeBlockEntity> barricades(GameTestHelper h) {
        List<BarricadeBlockEntity> out = new ArrayList<>();
        for (BlockPos p : FortIndex.inBox(h.m_177100_(), FortIndex.Kind.BARRICADE,
                arena(h).m_82377_(0.0, 4.0, 0.0))) {
            if (h.m_177100_().m_7702_(p) instanceof BarricadeBlockEntity b) {
                out.add(b);
            }
        }
        return out;
    }

    /** The total count of {@code item} lying on the ground within {@code r} of {@code at}. */
    static int itemsNear(GameTestHelper h, Vec3 at, double r, Item item) {
        return h.m_177100_()
                .m_6443_(ItemEntity.class, new AABB(at, at).m_82400_(r),
                        e -> e.m_6084_() && e.m_32055_().m_150930_(item))
                .stream().mapToInt(e -> e.m_32055_().m_41613_()).sum();
    }

    /** Fill the box x0..x1, z0..z1, from y=2 up to {@code top}, with stone. */
    static void wall(GameTestHelper h, int x0, int x1, int z0, int z1, int top) {
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                for (int y = 2; y <= top; y++) {
                    h.m_177100_().m_7731_(h.m_177449_(new BlockPos(x, y, z)), Blocks.f_50069_.m_49966_(), 2);
                }
            }
        }
    }

    /** A pitch cauldron at (x,y,z) facing {@code facing}. */
    static PitchCauldronBlockEntity pot(GameTestHelper h, int x, int y, int z, Direction facing) {
        BlockPos cell = h.m_177449_(new BlockPos(x, y, z));
        h.m_177100_().m_7731_(cell,
                ModBlocks.PITCH_CAULDRON.get().m_49966_().m_61124_(PitchCauldronBlock.FACING, facing), 3);
        return (PitchCauldronBlockEntity) h.m_177100_().m_7702_(cell);
    }

    /** A brazier at (x,2,z) at the configured light, blessed with {@code blessing} as of today. */
    static WatchFireBlockEntity brazier(GameTestHelper h, int x, int z, int blessing) {
        BlockPos cell = h.m_177449_(new BlockPos(x, 2, z));
        h.m_177100_().m_7731_(cell,
                ModBlocks.WATCH_FIRE.get().m_49966_().m_61124_(WatchFireBlock.LIGHT, SZConfig.fortBrazierLight()),
                3);
        WatchFireBlockEntity fire = (WatchFireBlockEntity) h.m_177100_().m_7702_(cell);
        // The blessing is dated with the current mod day.
        fire.bless(blessing, ModDays.day(h.m_177100_()));
        return fire;
    }

    /** A powder keg in the block containing the test-relative {@code at}. */
    static BlockPos keg(GameTestHelper h, Vec3 at) {
        // The point is nudged up by 0.01 before flooring, so a y lying exactly on a block
        // boundary, or just under one through rounding, still lands in the block it rests on.
        BlockPos cell = BlockPos.m_274446_(h.m_177227_(at).m_82520_(0, 0.01, 0));
        h.m_177100_().m_7731_(cell, ModBlocks.POWDER_KEG.get().m_49966_(), 3);
        return cell;
    }

    static boolean kegAt(GameTestHelper h, BlockPos cell) {
        return h.m_177100_().m_8055_(cell).m_60734_() instanceof PowderKegBlock;
    }

    static boolean kegLit(GameTestHelper h, BlockPos cell) {
        // The block type is checked first, because reading LIT from a state that is not a keg
        // would throw.
        return kegAt(h, cell) && h.m_177100_().m_8055_(cell).m_61143_(PowderKegBlock.LIT);
    }

    /**
     * The horizontal distance from {@code a} to the block centre at {@code b}.
     */
    static double flat(Entity a, BlockPos b) {
        double dx = a.m_20185_() - (b.m_123341_() + 0.5);
        double dz = a.m_20189_() - (b.m_123343_() + 0.5);
        return Math.sqrt(dx * dx + dz * dz);
    }

    /** The horizontal distance between two entities. */
    static double flat(Entity a, Entity b) {
        double dx = a.m_20185_() - b.m_20185_();
        double dz = a.m_20189_() - b.m_20189_();
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * An iron golem at (x,2,z) with its AI turned off.
     */
    static IronGolem golem(GameTestHelper h, int x, int z) {
        IronGolem g = h.m_177173_(EntityType.f_20460_, new Vec3(x + 0.5, 2, z + 0.5));
        // With AI off the golem neither moves nor targets on its own.
        g.m_21557_(true);
        return g;
    }

    // ---- resonators and levers ----

    /** Place a resonator at {@code (x,2,z)} facing south. */
    static ResonatorBlockEntity resonator(GameTestHelper h, int x, int z) {
        BlockPos cell = h.m_177449_(new BlockPos(x, 2, z));
        h.m_177100_().m_7731_(cell,
                ModBlocks.RESONATOR.get().m_49966_().m_61124_(ResonatorBlock.FACING, Direction.SOUTH), 3);
        return (ResonatorBlockEntity) h.m_177100_().m_7702_(cell);
    }

    /**
     * A lever on the floor at (x,2,z), returned in test-relative coordinates.
     */
    static BlockPos lever(GameTestHelper h, int x, int z) {
        BlockPos rel = new BlockPos(x, 2, z);
        h.m_177100_().m_46597_(h.m_177449_(rel),
                Blocks.f_50164_.m_49966_().m_61124_(LeverBlock.f_53179_, AttachFace.FLOOR));
        // The returned position is test-relative, unlike most helpers here, which return absolute
        // positions.
        return rel;
    }

    // ---- decoys and walkers ----

    /**
     * An unowned decoy dummy standing at (x,2,z).
     */
    static DecoyDummy dummy(GameTestHelper h, int x, int z) {
        BlockPos cell = h.m_177449_(new BlockPos(x, 2, z));
        DecoyDummy dummy = ModEntities.DECOY_DUMMY.get().m_20615_(h.m_177100_());
        // The dummy is centred in the cell with yaw 0 and no owner.
        dummy.place(cell.m_123341_() + 0.5, cell.m_123342_(), cell.m_123343_() + 0.5, 0, null);
        h.m_177100_().m_7967_(dummy);
        return dummy;
    }

    /**
     * A plain zombie at (x,2,z), wearing a helmet.
     */
    static Zombie walker(GameTestHelper h, int x, int z) {
        Zombie zombie = h.m_177173_(EntityType.f_20501_, new Vec3(x + 0.5, 2, z + 0.5));
        zombie.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42407_));
        return zombie;
    }

    /** Interact with {@code target} holding {@code stack} in the main hand. */
    static InteractionResult use(ServerPlayer player, Entity target, ItemStack stack) {
        player.m_21008_(InteractionHand.MAIN_HAND, stack);
        // This uses the player's entity-interact path, so the target's own interaction handling
        // decides the result.
        return player.m_36157_(target, InteractionHand.MAIN_HAND);
    }

    /** The live lawnmowers in the arena. */
    static List<Lawnmower> mowers(GameTestHelper h) {
        return h.m_177100_().m_6443_(Lawnmower.class, arena(h), Entity::m_6084_);
    }
}
