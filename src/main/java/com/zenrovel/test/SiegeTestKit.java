package com.zenrovel.test;

import com.zenrovel.SZConfig;
import com.zenrovel.hunter.Ballista;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.inventory.TransientCraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ComparatorBlock;
import net.minecraft.world.level.block.FaceAttachedHorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.ComparatorBlockEntity;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.phys.Vec3;

/**
 * Shared helpers for the siege tests.
 */
final class SiegeTestKit {

    private SiegeTestKit() {
    }

    /** Re-enable every mercenary kind the tests hide. */
    static void on198(GameTestHelper h) {
        // Clearing the set lets every mercenary kind spawn again for the tests that call this.
        SZConfig.testMercKindsOff.clear();
    }

    /** A straight tower of stone from y=2 up to {@code top}; returns its top block. */
    static BlockPos wall(GameTestHelper h, int x, int top, int z) {
        // Starts at y 2 so the tower stands on the arena floor; a top below 2 places nothing but
        // still returns that position.
        for (int i = 2; i <= top; i++)
            h.m_177100_().m_46597_(h.m_177449_(new BlockPos(x, i, z)), Blocks.f_50069_.m_49966_());
        return h.m_177449_(new BlockPos(x, top, z));
    }

    /** Mount a ballista on a wall: the base just above the top block, turned to {@code yaw}. */
    static <T extends Ballista> T ballista(GameTestHelper h, EntityType<T> type,
                                           int x, int top, int z, float yaw) {
        BlockPos block = wall(h, x, top, z);
        T ballista = type.m_20615_(h.m_177100_());
        // Centers the base on the block and sets it one block up, resting on the top face.
        ballista.place(block.m_123341_() + 0.5, block.m_123342_() + 1, block.m_123343_() + 0.5, yaw, null);
        h.m_177100_().m_7967_(ballista);
        return ballista;
    }

    /**
     * Sit the player in a ballista, facing the way the ballista faces.
     */
    static void seat(GameTestHelper h, ServerPlayer player, Ballista ballista) {
        // Facing is copied before mounting so the player looks where the ballista aims from the
        // first tick.
        player.m_146922_(ballista.m_146908_());
        player.m_146926_(ballista.m_146909_());
        h.m_246336_(player.m_7998_(ballista, true) && player.m_20202_() == ballista,
                "The player could not sit on the ballista");
    }

    /**
     * A mob with the given health, its AI off if it has one. Zombies also get a helmet.
     */
    static <T extends LivingEntity> T still(GameTestHelper h, EntityType<T> type, Vec3 at, float health) {
        T mob = h.m_177173_(type, at);
        if (mob instanceof Mob m) m.m_21557_(true);
        if (mob instanceof Zombie z) z.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42407_));
        // The max health is raised before current health is set, since current health cannot
        // exceed the maximum.
        mob.m_21051_(Attributes.f_22276_).m_22100_(health);
        mob.m_21153_(health);
        return mob;
    }

    /** Fix a block against a wall, face attached, pointing {@code facing}. */
    static BlockPos onWall(GameTestHelper h, Block block, int x, int y, int z, Direction facing) {
        // The block goes in the neighbor cell on the facing side of the given wall position, which
        // is returned.
        BlockPos at = new BlockPos(x, y, z).m_121945_(facing);
        h.m_177100_().m_46597_(h.m_177449_(at), block.m_49966_()
                .m_61124_(FaceAttachedHorizontalDirectionalBlock.f_53179_, AttachFace.WALL)
                .m_61124_(FaceAttachedHorizontalDirectionalBlock.f_54117_, facing));
        return at;
    }

    /** Stone floor, then the comparator on it, facing {@code back}. */
    static BlockPos comparator(GameTestHelper h, BlockPos at, Direction back) {
        // The stone below is placed first, giving the comparator a floor to stand on.
        h.m_177100_().m_46597_(h.m_177449_(at.m_7495_()), Blocks.f_50069_.m_49966_());
        h.m_177100_().m_46597_(h.m_177449_(at), Blocks.f_50328_.m_49966_()
                .m_61124_(ComparatorBlock.f_54117_, back));
        return at;
    }

    /** What the comparator is showing right now, or -1 if there is none. */
    static int comparatorOut(GameTestHelper h, BlockPos at) {
        // Returns -1 when the block entity there is missing or not a comparator.
        return h.m_177100_().m_7702_(h.m_177449_(at)) instanceof ComparatorBlockEntity comparator
                ? comparator.m_59182_() : -1;
    }

    /** Craft the given 3x3 grid (row-major) as the crafting table would, from copies of the stacks. */
    static ItemStack craft(ServerLevel level, ServerPlayer player, List<ItemStack> cells) {
        TransientCraftingContainer grid = new TransientCraftingContainer(new CraftingMenu(0, player.m_150109_()), 3, 3);
        // Each stack is copied so crafting never changes the caller's stacks; the list must hold
        // at least nine cells.
        for (int i = 0; i < 9; i++) grid.m_6836_(i, cells.get(i).m_41777_());
        // When no crafting recipe matches, the empty stack is returned.
        return level.m_7465_().m_44015_(RecipeType.f_44107_, grid, level)
                .map(r -> r.m_5874_(grid, level.m_9598_())).orElse(ItemStack.f_41583_);
    }
}
