/*
 * Tests the rules behind the fort blocks on the shared HostTest server: how stakes show wear in
 * quarter stages and shatter into sticks, how FortIndex finds placed blocks by box, kind and
 * distance without loading chunks, and how it finds them again after a restart. It also checks
 * that Hallowing goes only onto a brazier at the anvil and comes from a loot pool, and that stakes
 * leave villagers alone and kegs go back without a burst. The tests that place blocks each use
 * their own coordinates, so they can share one world.
 */
package com.zenrovel.fort;

import static org.junit.jupiter.api.Assertions.*;

import com.zenrovel.HostTest;
import com.zenrovel.SZConfig;
import com.zenrovel.event.ModDays;
import com.zenrovel.fort.block.StakesBlock;
import com.zenrovel.registry.ModEnchantments;
import com.zenrovel.registry.ModItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.Main;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.item.EnchantedBookItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.EnchantmentInstance;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;

/** The rules under the fort blocks: wear by quarters, the fort index, and Hallowing. */
class FortRulesTest extends HostTest {
    /**
     * Places one stakes by using a freshly given stakes item on the block at y 63. The returned
     * position is the one above it, at y 64, where the new block is expected.
     */
    static BlockPos stakes(int x, int z) {
        player().m_150109_().m_6211_();
        run("give @s zenrovel:stakes");
        run("useon " + x + " 63 " + z);
        return new BlockPos(x, 64, z);
    }

    @Test
    void wearShowsByQuartersAndTheLastHitShattersIntoSticks() {
        // With a max of 20 hits, stage(4) is 0, stage(5) is 1 and stage(15) is 3. stage(180) is
        // still 3, so the stage tops out at 3 however far hits go past max.
        int max = SZConfig.fortStakesHits();
        assertEquals(0, FortWear.stage(max / 4 - 1, max));
        assertEquals(1, FortWear.stage(max / 4, max));
        assertEquals(3, FortWear.stage(max * 3 / 4, max));
        assertEquals(3, FortWear.stage(max * 9, max));
        BlockPos p = stakes(10, 10);
        // max / 2 + 1 hits, which is 11 of 20, falls between half and three quarters, so the
        // block's WEAR state must read stage 2.
        StakesBlock.setHits(level(), p, max / 2 + 1);
        assertEquals(2, level().m_8055_(p).m_61143_(StakesBlock.WEAR));
        // For an even max such as 20, adding max / 2 - 2 hits brings the total to 11 + 8 = 19, one
        // short, so wear returns false. The next single hit reaches 20, and wear returns true as
        // the block breaks.
        assertFalse(StakesBlock.wear(level(), p, max / 2 - 2));
        assertTrue(StakesBlock.wear(level(), p, 1));
        assertTrue(level().m_46859_(p));
        // The broken stakes must also be gone from the index, not just from the world.
        assertNull(FortIndex.at(level(), p));
        // Sums stack sizes over item entities near the broken block, so two sticks count the same
        // whether they dropped as one stack or two.
        int sticks = level().m_45976_(ItemEntity.class, new AABB(p).m_82400_(2)).stream()
                .filter(i -> i.m_32055_().m_150930_(Items.f_42398_)).mapToInt(i -> i.m_32055_().m_41613_()).sum();
        assertEquals(2, sticks);
    }

    @Test
    void theIndexCountsEveryCellTheBoxTouchesAndLoadsNothing() {
        // Two stakes at z -20, a at x -20 and b at x -18, with the cell x -19 between them empty.
        BlockPos a = stakes(-20, -20), b = stakes(-18, -20);
        // This box stays short of b's cell at x -18, so a is the only block listed.
        assertEquals(List.of(a), FortIndex.inBox(level(), FortIndex.Kind.STAKES, new AABB(-20.9, 64, -20, -19, 65, -19)));
        // A null kind matches every kind. The box runs from -19.99, inside a's cell, to -17.01,
        // inside b's cell, so both count even though it only grazes each cell.
        assertEquals(2, FortIndex.inBox(level(), null, new AABB(-19.99, 64, -20, -17.01, 65, -19)).size());
        // No keg was placed here, so filtering by KEG finds nothing inside a box that holds both
        // stakes.
        assertTrue(FortIndex.inBox(level(), FortIndex.Kind.KEG, new AABB(-21, 60, -21, -17, 70, -17)).isEmpty());
        // From b's centre a radius of 1.4 cannot reach a, which is 2 blocks away, so only b is
        // found.
        assertEquals(1, FortIndex.near(level(), FortIndex.Kind.STAKES, Vec3.m_82512_(b), 1.4).size());
        // No blocks exist near x 9000. The next check fails if looking there loaded the chunk at
        // 9000 >> 4 = 562.
        assertTrue(FortIndex.inBox(level(), null, new AABB(9000, 0, 9000, 9400, 100, 9400)).isEmpty());
        assertNull(level().m_7726_().m_7131_(9000 >> 4, 9000 >> 4), "the index loaded a chunk");
    }

    @Test
    void afterARestartTheIndexFindsTheBlocksAgainAndWearIsTheLeastForItsStage() {
        BlockPos p = stakes(30, -30);
        StakesBlock.setHits(level(), p, SZConfig.fortStakesHits() / 2 + 1);
        // The server stops and starts again in the same game directory, and one tick lets the
        // world come back before the index and hits are read.
        Main.stop();
        Main.start(FMLPaths.GAMEDIR.get());
        tick(1);
        assertEquals(FortIndex.Kind.STAKES, FortIndex.at(level(), p));
        // The block was left at 11 of 20 hits, which is stage 2. After the restart the hits read
        // back as 10, the least count for that stage.
        assertEquals(SZConfig.fortStakesHits() / 2, StakesBlock.hits(level(), p));
    }

    @Test
    void hallowingGoesOnABrazierAtTheAnvilAndComesFromDungeonChests() {
        var hallowing = ModEnchantments.HALLOWING.get();
        ItemStack book = EnchantedBookItem.m_41161_(new EnchantmentInstance(hallowing, 2));
        player().m_6749_(30);
        AnvilMenu anvil = new AnvilMenu(0, player().m_150109_());
        anvil.m_38853_(0).m_5852_(new ItemStack(ModItems.BRAZIER.get()));
        anvil.m_38853_(1).m_5852_(book.m_41777_());
        // With a brazier and a level-2 Hallowing book in the inputs, the result slot already holds
        // a brazier with blessing 2 before it is taken.
        ItemStack out = anvil.m_38853_(2).m_7993_();
        assertEquals(2, BrazierItem.blessing(out));
        // Taking the result out stamps the current mod day into the brazier's BlessedDay tag.
        anvil.m_38853_(2).m_142406_(player(), out);
        assertEquals(ModDays.day(level()), out.m_41783_().m_128454_("BlessedDay"));
        // The same book on another item leaves the result slot empty, so Hallowing is refused
        // there.
        AnvilMenu sword = new AnvilMenu(0, player().m_150109_());
        sword.m_38853_(0).m_5852_(new ItemStack(Items.f_42383_));
        sword.m_38853_(1).m_5852_(book.m_41777_());
        assertTrue(sword.m_38853_(2).m_7993_().m_41619_());
        // The enchantment picker at level 30 never offers Hallowing for a brazier, which leaves
        // the anvil as the way to put it on.
        assertTrue(EnchantmentHelper.m_44817_(30, new ItemStack(ModItems.BRAZIER.get()), true).stream()
                .noneMatch(e -> e.f_44947_ == hallowing));
        // The zenrovel:hallowing pool is taken out of a built-in loot table and rolled on its own,
        // with a context whose origin is the world's zero point.
        LootPool pool = level().m_7654_().m_278653_().m_278676_(BuiltInLootTables.f_78742_).getPool("zenrovel:hallowing");
        LootContext ctx = new LootContext.Builder(new LootParams.Builder(level())
                .m_287286_(LootContextParams.f_81460_, Vec3.f_82478_).m_287235_(LootContextParamSets.f_81411_)).m_287259_(null);
        List<ItemStack> got = new ArrayList<>();
        // Of 400 rolls, every item must be an enchanted book carrying Hallowing, and the count
        // must lie strictly between 20 and 110, that is about 5 to 27 percent of rolls.
        for (int i = 0; i < 400; i++) pool.m_79053_(got::add, ctx);
        assertTrue(got.stream().allMatch(s -> s.m_150930_(Items.f_42690_) && EnchantmentHelper.m_44831_(s).containsKey(hallowing)));
        assertTrue(got.size() > 20 && got.size() < 110, "books " + got.size());
    }

    @Test
    void stakesSpareVillagersAndKegsGoBackWithoutABurst() {
        // The villager is summoned on the stakes block itself. After 30 ticks it must still have
        // 20 health and the stakes must have taken no hits.
        BlockPos p = stakes(-40, 40);
        run("summon villager -40 64 40");
        tick(30);
        var villager = level().m_45976_(net.minecraft.world.entity.npc.Villager.class, new AABB(p).m_82400_(3)).get(0);
        assertEquals(20, villager.m_21223_());
        assertEquals(0, StakesBlock.hits(level(), p));
        // The burst counter is read before the kegs are placed and broken, so the last check sees
        // only bursts from this test.
        int bursts = KegBlast.testBursts;
        player().m_150109_().m_6211_();
        run("give @s zenrovel:powder_keg 2");
        run("useon -44 63 40");
        run("useon -46 63 40");
        // The flag is set only for this click on the keg at -44. Of the two kegs given and placed,
        // one must then be back in the inventory.
        player().m_20260_(true);
        run("useon -44 64 40");
        player().m_20260_(false);
        assertEquals(1, player().m_150109_().m_18947_(ModItems.POWDER_KEG.get()));
        // The keg at -46 is broken in creative mode and the mode is set back to survival. Both
        // positions must end as air, with no burst counted.
        player().f_8941_.m_143473_(net.minecraft.world.level.GameType.CREATIVE);
        player().f_8941_.m_9280_(new BlockPos(-46, 64, 40));
        player().f_8941_.m_143473_(net.minecraft.world.level.GameType.SURVIVAL);
        assertTrue(level().m_46859_(new BlockPos(-46, 64, 40)) && level().m_46859_(new BlockPos(-44, 64, 40)));
        assertEquals(bursts, KegBlast.testBursts);
    }
}
