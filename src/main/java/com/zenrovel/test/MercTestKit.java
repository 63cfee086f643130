package com.zenrovel.test;

import com.zenrovel.SZConfig;
import com.zenrovel.entity.CrowEntity;
import com.zenrovel.merc.ContractItem;
import com.zenrovel.merc.Hiring;
import com.zenrovel.merc.MercKind;
import com.zenrovel.merc.MercMode;
import com.zenrovel.merc.Mercenary;
import com.zenrovel.nest.NestManager;
import com.zenrovel.registry.ModEntities;
import com.zenrovel.registry.ModItems;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Plain setup helpers shared by the mercenary GameTests — fixtures, placement, and time control.
 */
final class MercTestKit {

    private MercTestKit() {}

    // ----- config & players -----

    /** Open the test-only gates for mercenaries and nest fake players. */
    static void on() {
        SZConfig.testMercs = true;
        SZConfig.testNestFakePlayers = true;
    }

    /** A real player whose respawn point is set to a base at a relative mark. */
    static ServerPlayer owner(GameTestHelper h, int x, int z, int baseX, int baseZ) {
        ServerPlayer player = ZenroVelTests.realPlayer(h, x, z);
        base(h, player, baseX, baseZ);
        return player;
    }

    /** Set the player's respawn base at a relative mark and return its absolute position. */
    static BlockPos base(GameTestHelper h, ServerPlayer player, int x, int z) {
        BlockPos at = h.m_177449_(new BlockPos(x, 2, z));
        respawn(h, player, at);
        return at;
    }

    /** Move the player's respawn point to {@code at} and record it in the nest homes. */
    static void respawn(GameTestHelper h, ServerPlayer player, BlockPos at) {
        // The respawn is forced and set without a message, so it holds even without a real bed at
        // the spot.
        player.m_9158_(Level.f_46428_, at, 0.0F, true, false);
        // The home record is keyed by the same day index as home(), so a respawn made here and
        // samples made there land on the same day.
        NestManager.data(h.m_177100_()).homes.respawn(
            player.m_20148_(), at, h.m_177100_().m_46468_() / 24000L);
    }

    /**
     * Seed a player's nest home at a relative mark by sampling that spot repeatedly for the current day.
     */
    static BlockPos home(GameTestHelper h, UUID player, int x, int z) {
        BlockPos at = h.m_177449_(new BlockPos(x, 2, z));
        // The day index is the game time divided by the 24000 ticks of one day, so tick 50000
        // falls on day 2.
        long day = h.m_177100_().m_46468_() / 24000L;
        // Forty identical samples for the same day push the sampled home onto this one spot; a
        // single sample would leave it weaker than the tests expect.
        for (int i = 0; i < 40; i++) {
            NestManager.data(h.m_177100_()).homes.sample(player, at.m_123341_() + 0.5, at.m_123343_() + 0.5, day);
        }
        return at;
    }

    /** A bed with its foot on the mark and its head one block south; returns the head's absolute position. */
    static BlockPos bed(GameTestHelper h, int x, int z) {
        BlockState foot = Blocks.f_50028_.m_49966_()
            .m_61124_(BedBlock.f_54117_, Direction.SOUTH).m_61124_(BedBlock.f_49440_, BedPart.FOOT);
        h.m_177252_(new BlockPos(x, 2, z), foot);
        // The head is written after the foot and reuses its facing, so the two halves form one
        // south-facing bed; the returned head position is what use() and mercAt() expect.
        h.m_177252_(new BlockPos(x, 2, z + 1), foot.m_61124_(BedBlock.f_49440_, BedPart.HEAD));
        return h.m_177449_(new BlockPos(x, 2, z + 1));
    }

    // ----- hiring -----

    /** A fresh contract item, set to the kind. */
    static ItemStack contract(MercKind kind) {
        ItemStack stack = new ItemStack((ItemLike) ModItems.MERCENARY_CONTRACT.get());
        ContractItem.setKind(stack, kind);
        return stack;
    }

    /** Use a fresh contract of the kind on the bed (the real {@code ContractItem.onItemUseFirst} path). */
    @Nullable
    static Mercenary use(GameTestHelper h, ServerPlayer player, MercKind kind, BlockPos head) {
        return use(h, player, contract(kind), head);
    }

    /** Use an exact stack on the bed. */
    @Nullable
    static Mercenary use(GameTestHelper h, ServerPlayer player, ItemStack contract, BlockPos head) {
        player.m_21008_(InteractionHand.MAIN_HAND, contract);
        // The hit aims 0.3 above the head block's centre on its top face, as a click on the top of
        // the bed would.
        BlockHitResult hit = new BlockHitResult(
            Vec3.m_82512_(head).m_82520_(0.0, 0.3, 0.0), Direction.UP, head, false);
        ((ContractItem) contract.m_41720_()).onItemUseFirst(contract, new UseOnContext(player, InteractionHand.MAIN_HAND, hit));
        // The result is looked up afterwards, so a refused contract returns null instead of
        // throwing.
        return mercAt(h, head);
    }

    /** Hire and clean up the hand, or fail the test with the reason. */
    static Mercenary hire(GameTestHelper h, ServerPlayer player, MercKind kind, BlockPos head) {
        Mercenary merc = use(h, player, kind, head);
        if (merc == null) {
            throw new GameTestAssertException(
                "No " + kind + " hired at " + head + ": " + Hiring.check(player, head));
        }
        // The hand is emptied so a leftover contract cannot be used again by later steps of the
        // test.
        player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        return merc;
    }

    /** The mercenary bound to this bed, if any. */
    @Nullable
    static Mercenary mercAt(GameTestHelper h, BlockPos head) {
        List<Mercenary> found = h.m_177100_().m_6443_(Mercenary.class,
            new net.minecraft.world.phys.AABB(head).m_82400_(4.0), m -> m.m_6084_() && head.equals(m.bed()));
        return found.isEmpty() ? null : found.get(0);
    }

    // ----- villagers -----

    /** A villager without AI, with the profession at the level. */
    static Villager villager(GameTestHelper h, int x, int z, VillagerProfession profession, int level) {
        Villager v = h.m_177168_(EntityType.f_20492_, x, 2, z);
        // This villager has no AI, so it stays on its mark; walker() leaves the AI on.
        v.m_21557_(true);
        // Made persistent so it does not despawn during the test.
        v.m_21530_();
        // The profession and level are set together on a copy of the villager's data, which then
        // replaces the old data.
        v.m_34375_(v.m_7141_().m_35565_(profession).m_35561_(level));
        return v;
    }

    /** A villager with its AI left on, with the profession at the level. */
    static Villager walker(GameTestHelper h, int x, int z, VillagerProfession profession, int level) {
        Villager v = h.m_177168_(EntityType.f_20492_, x, 2, z);
        v.m_21530_();
        v.m_34375_(v.m_7141_().m_35565_(profession).m_35561_(level));
        return v;
    }

    // ----- containers -----

    /** A chest with these stacks, at a relative mark. */
    static BlockPos chest(GameTestHelper h, int x, int z, ItemStack... items) {
        BlockPos rel = new BlockPos(x, 2, z);
        h.m_177245_(rel, Blocks.f_50087_);
        // If the placed block has no chest entity, the chest is left empty rather than failing the
        // test.
        if (h.m_177347_(rel) instanceof net.minecraft.world.level.block.entity.ChestBlockEntity chest) {
            // Stacks fill the slots in the order given, starting at slot 0.
            for (int i = 0; i < items.length; i++) chest.m_6836_(i, items[i]);
        }
        return h.m_177449_(rel); // hand back the absolute position
    }

    /** Count of an item in a server container, or -1 if there is no container at the position. */
    static int count(ServerLevel level, BlockPos pos, net.minecraft.world.item.Item item) {
        // -1 tells "no container here" apart from an empty container, which gives 0.
        if (!(level.m_7702_(pos) instanceof net.minecraft.world.Container c)) return -1;
        int n = 0;
        for (int i = 0; i < c.m_6643_(); i++) {
            // Every matching stack is summed across all slots, not only the first one found.
            if (c.m_8020_(i).m_150930_(item)) n += c.m_8020_(i).m_41613_();
        }
        return n;
    }

    // ----- time & placement -----

    /** Place a mercenary at a relative mark, stop its navigation, and set its mode. */
    static void place(GameTestHelper h, Mercenary merc, int x, int y, int z, MercMode mode) {
        BlockPos at = h.m_177449_(new BlockPos(x, y, z));
        merc.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, 0.0F, 0.0F);
        // Navigation is stopped so the mercenary does not walk off its new mark before the test
        // checks it.
        merc.m_21573_().m_26573_();
        merc.setMode(mode);
    }

    /** Jump to night time. */
    static void night(GameTestHelper h) {
        // 38000 is past one full day of 24000 ticks, so the clock lands at 14000 into day 1, which
        // is night; the day index becomes 1.
        h.m_177100_().m_8615_(38000L);
    }

    // ----- the crow rig -----

    /** A crow at a relative mark, made through the registered entity type and added to the level. */
    static CrowEntity crow(GameTestHelper h, int x, int y, int z) {
        CrowEntity crow = ModEntities.CROW.get().m_20615_(h.m_177100_());
        // Creating the crow through the entity type can give null, so the test fails here with a
        // clear message.
        if (crow == null) throw new GameTestAssertException("No crow was made");
        BlockPos at = h.m_177449_(new BlockPos(x, y, z));
        crow.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, 0.0F, 0.0F);
        crow.m_21557_(true);          // no AI
        crow.m_21530_();              // keep it from despawning
        // The crow must be added to the level by hand, since it is not spawned through the test
        // helper.
        h.m_177100_().m_7967_(crow);
        return crow;
    }

    /** A zombie without AI at a relative mark, wearing a head item. */
    static Zombie zombie(GameTestHelper h, int x, int z) {
        Zombie zombie = h.m_177168_(EntityType.f_20501_, x, 2, z);
        zombie.m_21557_(true);          // no AI
        // The zombie wears an item in its head slot.
        zombie.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42407_));
        return zombie;
    }
}
