/*
 * Helpers for game tests of nest forging. They build nests either in the test world (forgeNest) or
 * as bare data at spaced origins (dataNest), run simulation nights in a quiet environment bound to
 * one bank, and turn mobs into banked sleepers. They also place marked stockpile barrels and count
 * gear in containers, sleeper slots and the forge rack. Two static sets, filled by Forge event
 * listeners that are each registered once, record phantom block placements and cancel chosen block
 * breaks; clearPlaced must run before a test reads PLACED, since it registers the placement
 * listener.
 */
package com.zenrovel.test;

import com.zenrovel.nest.Job;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestLink;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestMaterializer;
import com.zenrovel.nest.NestPopulation;
import com.zenrovel.nest.NestSim;
import com.zenrovel.nest.NestState;
import com.zenrovel.nest.NestTemp;
import com.zenrovel.nest.ResidentKind;
import com.zenrovel.nest.SimEnv;
import com.zenrovel.nest.forge.ForgePlanner;
import com.zenrovel.nest.forge.NestFurniture;
import com.zenrovel.nest.forge.SleeperGear;
import com.zenrovel.nest.forge.Stockpile;
import com.zenrovel.nest.plan.MiniPlan;
import com.zenrovel.registry.ModEntities;
import com.zenrovel.registry.ModTags;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.EventPriority;

final class ForgeTestKit {

    private ForgeTestKit() {}

    /**
     * Founds a mini nest, then drops its virtual contents, forces its temperature and clears loose
     * items, so each forge test starts without leftover state.
     */
    static Nest forgeNest(GameTestHelper helper, NestTemp temp) {
        Nest nest = NestTestKit.foundMini(helper, 3);
        nest.virtual.clear();
        NestTestKit.forceTemp(nest, temp);
        NestTestKit.clearItems(helper);
        return nest;
    }

    /**
     * Each id shifts the origin 64 blocks along x (id 2 gives +128), so data nests never share
     * ground. A stage of 3 or more gives planned 2,500,000 and a ready forge; lower stages give
     * 1,500,000 and an unready forge. The nest counts as founded ten days before the given day.
     */
    static Nest dataNest(int id, int stage, long tick, long day) {
        Nest nest = new Nest(id, MiniPlan.at(NestTestKit.FAR_ORIGIN.m_7918_(id * 64, 0, 0), Direction.EAST, 42L));
        nest.stageEnd = new int[] {1_000_000, 2_000_000, 3_000_000, 4_000_000};
        nest.state = NestState.ACTIVE;
        nest.stage = stage;
        nest.planned = stage >= 3 ? 2_500_000 : 1_500_000;
        nest.forge.ready = stage >= 3;
        nest.lastSim = tick;
        nest.lastDay = day;
        nest.founded = day - 10;
        return nest;
    }

    /**
     * Turns off nights, collectors and carriers, and answers every bank lookup with the given
     * bank, so only forge work changes it.
     */
    static SimEnv quiet(GameTestHelper helper, NestBank bank) {
        return SimEnv.of(helper.m_177100_())
                .withNights(0, 0, false).withCollectors(0).withCarriers(0)
                .withBanks(x -> bank);
    }

    /**
     * Moves the sim tick forward 24000 per night and sets the day time 1000 ticks into the target
     * day. For example, day 5 with one night ahead gives (5 + 1) * 24000 + 1000 = 145000.
     */
    static void night(Nest nest, SimEnv env, long tick, long day, int nightsAhead) {
        NestSim.advance(nest, env.at(tick + nightsAhead * 24000L, (day + nightsAhead) * 24000L + 1000L));
    }

    /**
     * Equips the optional main-hand item, writes the nest link and saves the mob to a tag before
     * removing it, so only the tag and UUID stay behind in the sleeper record.
     */
    static NestBank.Sleeper sleeper(GameTestHelper helper, Nest nest,
            EntityType<? extends Mob> type, Job job, @Nullable ItemStack hand) {
        Mob mob = type.m_20615_(helper.m_177100_());
        if (hand != null) mob.m_8061_(EquipmentSlot.MAINHAND, hand);
        new NestLink(nest.id, job, true, 0L).write(mob);
        CompoundTag nbt = new CompoundTag();
        mob.m_20086_(nbt);
        mob.m_146870_();
        return new NestBank.Sleeper(mob.m_20148_(), nbt, ResidentKind.ofSaved(nbt, job), job, -1, 0L);
    }

    /**
     * Spawns a blacksmith at test-relative (9, 2, 7), links it as SMITH and banks it at the
     * current game time. It throws when banking is refused, so a test never goes on with a live
     * smith.
     */
    static UUID smithAsleep(GameTestHelper helper, Nest nest) {
        Mob smith = helper.m_177168_(ModEntities.BLACKSMITH.get(), 9, 2, 7);
        NestPopulation.link(helper.m_177100_(), nest, smith, Job.SMITH, true);
        if (!NestPopulation.bank(helper.m_177100_(), nest, smith, -2, helper.m_177100_().m_46467_())) {
            throw new IllegalStateException("The smith could not be banked");
        }
        return smith.m_20148_();
    }

    static void setUp(GameTestHelper helper, Nest nest) {
        NestMaterializer.flush(helper.m_177100_(), nest, true);
    }

    /**
     * Resolves the furniture cell for a bit from the nest's current layout.
     */
    static BlockPos cell(Nest nest, int bit) {
        return NestFurniture.cell(nest, NestManager.layout(nest), bit);
    }

    /**
     * Flag 3 updates neighbours and notifies clients. The barrel block entity is read only after
     * the block is set, and is then marked as this nest's stockpile of the given kind.
     */
    static BarrelBlockEntity stockBarrel(GameTestHelper helper, Nest nest, BlockPos pos, String kind) {
        helper.m_177100_().m_7731_(pos, Blocks.f_50618_.m_49966_()
                .m_61124_(BarrelBlock.f_49042_, Direction.UP), 3);
        BarrelBlockEntity barrel = (BarrelBlockEntity) helper.m_177100_().m_7702_(pos);
        Stockpile.mark(barrel, nest.id, kind);
        return barrel;
    }

    /**
     * Scans relative x and z from -26 to 41 and y from -7 to 11, skipping the 0..15 square. It
     * only touches loaded positions. It removes the block entity before setting air with flag 2,
     * so tagged loot blocks vanish without neighbour updates.
     */
    static void noLootAround(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (int x = -26; x <= 41; x++) {
            for (int z = -26; z <= 41; z++) {
                if (x >= 0 && x <= 15 && z >= 0 && z <= 15) continue;
                for (int y = -7; y <= 11; y++) {
                    at.m_122190_(helper.m_177449_(new BlockPos(x, y, z)));
                    if (level.m_46749_(at) && level.m_8055_(at).m_204336_(ModTags.MARAUDER_LOOT)) {
                        level.m_46747_(at);
                        level.m_7731_(at, Blocks.f_50016_.m_49966_(), 2);
                    }
                }
            }
        }
    }

    /**
     * Empty slots add 0, so an empty container yields 0.
     */
    static int items(Container box) {
        int total = 0;
        for (int i = 0; i < box.m_6643_(); i++) total += box.m_8020_(i).m_41613_();
        return total;
    }

    /**
     * Matches by item alone, so stacks that differ only in tag data still count.
     */
    static int count(Container box, ItemStack like) {
        int total = 0;
        for (int i = 0; i < box.m_6643_(); i++) {
            if (box.m_8020_(i).m_150930_(like.m_41720_())) total += box.m_8020_(i).m_41613_();
        }
        return total;
    }

    /* Positions where phantom entities placed blocks since the last clearPlaced(). */
    static final Set<BlockPos> PLACED = new HashSet<>();
    /**
     * Keeps the placement listener from being registered twice.
     */
    private static boolean listening;

    /**
     * Registers the listener before emptying the sets. NO_BREAK is emptied too, but the break
     * listener stays registered.
     */
    static void clearPlaced() {
        listen();
        PLACED.clear();
        NO_BREAK.clear();
    }

    static void pending(NestBank bank, Block block) {
        bank.trophies.add(new NestBank.Trophy(block.m_49966_(), new ItemStack(block), Long.MAX_VALUE));
    }

    /**
     * Each matching sleeper slot adds 1 whatever its stack size, while rack stacks add their full
     * count.
     */
    static int count(NestBank bank, Item item) {
        int total = 0;
        for (NestBank.Sleeper sleeper : bank.sleepers) {
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                total += SleeperGear.get(sleeper.nbt, slot).m_150930_(item) ? 1 : 0;
            }
        }
        for (ItemStack piece : bank.forge.rack) total += piece.m_150930_(item) ? piece.m_41613_() : 0;
        return total;
    }

    /**
     * A sleeper slot counts only when it is non-empty and has rank 4; rack pieces are ranked
     * without an emptiness check.
     */
    static int diamonds(NestBank bank) {
        int total = 0;
        for (NestBank.Sleeper sleeper : bank.sleepers) {
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                ItemStack piece = SleeperGear.get(sleeper.nbt, slot);
                total += !piece.m_41619_() && ForgePlanner.rank(piece) == 4 ? 1 : 0;
            }
        }
        for (ItemStack piece : bank.forge.rack) total += ForgePlanner.rank(piece) == 4 ? 1 : 0;
        return total;
    }

    /**
     * Builds text such as each sleeper's job followed by its bracketed item names without the
     * minecraft prefix, ending with the raw rack contents.
     */
    static String gear(NestBank bank) {
        StringBuilder text = new StringBuilder();
        for (NestBank.Sleeper sleeper : bank.sleepers) {
            text.append(sleeper.job).append('[');
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                ItemStack piece = SleeperGear.get(sleeper.nbt, slot);
                if (!piece.m_41619_()) {
                    text.append(piece.m_41720_().m_5524_().replace("item.minecraft.", "")).append(' ');
                }
            }
            text.append("] ");
        }
        return text.append("rack ").append(bank.forge.rack).toString();
    }

    /* Positions whose breaking is cancelled through the Forge BreakEvent. */
    static final Set<BlockPos> NO_BREAK = new HashSet<>();
    /**
     * Ensures the break listener is added only once.
     */
    private static boolean breaks;

    /**
     * The HIGH-priority listener cancels any break at a stored position. Positions are stored as
     * immutable copies so that mutable callers cannot change set entries.
     */
    static void denyBreak(BlockPos pos) {
        if (!breaks) {
            breaks = true;
            MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGH, false,
                    BlockEvent.BreakEvent.class,
                    event -> { if (NO_BREAK.contains(event.getPos())) event.setCanceled(true); });
        }
        NO_BREAK.add(pos.m_7949_());
    }

    /**
     * With LOWEST priority and canceled events ignored, only phantom placements that survive all
     * other listeners are recorded.
     */
    private static void listen() {
        if (listening) return;
        listening = true;
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, false,
                BlockEvent.EntityPlaceEvent.class, event -> {
                    if (NestManager.isPhantom(event.getEntity())) {
                        PLACED.add(event.getPos().m_7949_());
                    }
                });
    }
}
