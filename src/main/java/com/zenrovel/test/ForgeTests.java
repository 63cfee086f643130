/*
 * Game tests for the nest's forge, larder and mine galleries. They run two kinds of scene: live
 * ones in the arena that place blocks and mobs and wait on chained steps, and paper ones that
 * build a data nest with a fresh NestBank and advance it night by night through
 * ForgeTestKit.night. Most tests call setup first and then run their body through whenLoaded. Many
 * then set SZConfig test switches such as testForge or testLarder before building a nest, so the
 * code under test sees those switches on its first call. The checks compare exact stock counts,
 * bit masks of furniture pieces, day stamps and virtual resident keys. Small private helpers total
 * up hands, gear, iron and items so those comparisons read as single numbers.
 */
package com.zenrovel.test;

import com.zenrovel.SZConfig;
import com.zenrovel.ZenroVel;
import com.zenrovel.ai.Keepsakes;
import com.zenrovel.ai.Role;
import com.zenrovel.ai.Roles;
import com.zenrovel.ai.ZombieMind;
import com.zenrovel.entity.ButcherZombie;
import com.zenrovel.entity.MarauderZombie;
import com.zenrovel.entity.MeatHook;
import com.zenrovel.entity.goal.MarauderRaidGoal;
import com.zenrovel.nest.AbandonCause;
import com.zenrovel.nest.FoundReason;
import com.zenrovel.nest.Job;
import com.zenrovel.nest.MineSurveyor;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestConstruction;
import com.zenrovel.nest.NestJobs;
import com.zenrovel.nest.NestLink;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestMaterializer;
import com.zenrovel.nest.NestMemory;
import com.zenrovel.nest.NestPopulation;
import com.zenrovel.nest.NestSim;
import com.zenrovel.nest.NestState;
import com.zenrovel.nest.NestTemp;
import com.zenrovel.nest.NestThieves;
import com.zenrovel.nest.RepairSweep;
import com.zenrovel.nest.ResidentKind;
import com.zenrovel.nest.SimEnv;
import com.zenrovel.nest.Treasury;
import com.zenrovel.nest.WorkOrder;
import com.zenrovel.nest.build.Anchors;
import com.zenrovel.nest.build.BuildUnit;
import com.zenrovel.nest.build.LayoutCache;
import com.zenrovel.nest.build.LocalFrame;
import com.zenrovel.nest.build.NestLayout;
import com.zenrovel.nest.build.kits.MineKit;
import com.zenrovel.nest.forge.ForgePlanner;
import com.zenrovel.nest.forge.ForgeSettings;
import com.zenrovel.nest.forge.ForgeStock;
import com.zenrovel.nest.forge.Forged;
import com.zenrovel.nest.forge.NestForge;
import com.zenrovel.nest.forge.NestFurniture;
import com.zenrovel.nest.forge.NestLarder;
import com.zenrovel.nest.forge.SleeperGear;
import com.zenrovel.nest.forge.Station;
import com.zenrovel.nest.forge.Stockpile;
import com.zenrovel.nest.plan.MineSegment;
import com.zenrovel.nest.plan.MiniPlan;
import com.zenrovel.nest.plan.NestPlan;
import com.zenrovel.nest.plan.RoomType;
import com.zenrovel.nest.raid.Lesson;
import com.zenrovel.nest.raid.Raid;
import com.zenrovel.nest.raid.RaidBodies;
import com.zenrovel.nest.raid.RaidDirector;
import com.zenrovel.nest.raid.RaidLoot;
import com.zenrovel.nest.raid.RaidPlanner;
import com.zenrovel.nest.raid.RaidRole;
import com.zenrovel.registry.ModEntities;
import com.zenrovel.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.BellBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FurnaceBlock;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.BellBlockEntity;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BellAttachType;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Game tests for the forge, sleeper gear, roles and forge data of the nests.
 */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class ForgeTests {
    /**
     * Template name for the tests that pass the constant; the others write the same name as the
     * literal "arena".
     */
    private static final String ARENA = "arena";
    /**
     * Kind key of a blacksmith resident, in the same "namespace:entity#variant" form as the key
     * literals the tests pass to virtual.put and getInt.
     */
    private static final String SMITH = "zenrovel:blacksmith#-";
    /**
     * Kind key of a butcher resident, in the same form as the smith's key.
     */
    private static final String BUTCHER = "zenrovel:butcher#-";

    /**
     * Runs the shared setup and then empties ForgeTestKit's record of placed cells, so a later
     * PLACED.contains check only sees cells that this test's furniture flush set.
     */
    static void setup(GameTestHelper h) {
        ZenroVelTests.setup(h);
        ForgeTestKit.clearPlaced();
    }

    /**
     * Thin wrapper so every test in this class reads whenLoaded(h, ...) the same way as the shared
     * ZenroVelTests helpers.
     */
    private static void whenLoaded(GameTestHelper h, Runnable body) {
        ZenroVelTests.whenLoaded(h, body);
    }

    /**
     * Subtracts the absolute position of the test's own origin from pos and formats the offset, so
     * failure messages show arena-relative coordinates such as the offset of a misplaced anchor
     * instead of world ones.
     */
    private static String rel(GameTestHelper h, BlockPos pos) {
        return pos.m_121996_(h.m_177449_(BlockPos.f_121853_)).m_123344_();
    }

    /**
     * Forge anchors must not disturb the generated layouts. In the full plan all four forge cells,
     * five larder cells and both spots must lie in the workshop unit and its room boxes. In a
     * founded MINI nest they must lie in the gate hall, off every other anchor and front, on cells
     * that are air in the world.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_forge_a0_anchors", m_177042_ = 400)
    public static void forgeAnchorsAreNoOps(GameTestHelper h) {
    setup(h);
    whenLoaded(h, () -> {
        // Both layouts come from plans alone, with no nest founded, so their build ops can be
        // checksummed before any world state is involved.
        NestLayout miniLayout = NestLayout.generate(MiniPlan.at(NestTestKit.FAR_ORIGIN, Direction.EAST, 42L));
        // The full plan faces north while the MINI one faces east with seed 42, so the two
        // checksums cover two different frames.
        NestLayout full = NestLayout.generate(NestTestKit.fullPlan(NestTestKit.FAR_ORIGIN, Direction.NORTH));
        /* the forge anchors must leave both layouts' ops as they were */
        h.m_246336_(miniLayout.ops().crc32() == 1420352086L && full.ops().crc32() == 1062385184L,
                "The layout changed: MINI crc " + miniLayout.ops().crc32()
                        + ", full crc " + full.ops().crc32());

        // The anchors of the full plan are read straight from its layout; the workshop's unit
        // index is needed to compare against unitOf for each anchor cell.
        Anchors a = full.anchors();
        int workshop = full.roomUnit(RoomType.WORKSHOP);
        // A negative unit index would mean the plan has no workshop, which would make every later
        // unitOf comparison meaningless, so the index is required to be non-negative along with
        // the cell counts of four and five.
        h.m_246336_(workshop >= 0
                        && a.forgeCells.size() == 4 && a.larderCells.size() == 5
                        && a.smithSpot != null && a.larderSpot != null,
                "The full plan's forge anchors: workshop unit " + workshop
                        + ", forge " + a.forgeCells.size() + ", larder " + a.larderCells.size()
                        + ", smith " + a.smithSpot + ", larder spot " + a.larderSpot);

        // Collects all eleven cells: four forge cells, five larder cells, the smith's spot and the
        // larder spot, so one loop can check each of them.
        List<BlockPos> cells = new ArrayList<>();
        a.forgeCells.forEach(f -> cells.add(f.pos()));
        a.larderCells.forEach(f -> cells.add(f.pos()));
        cells.add(a.smithSpot);
        cells.add(a.larderSpot);
        for (BlockPos cell : cells) {
            // A cell counts as inside the room when its centre point, offset by 0.5 on each axis,
            // lies in any of the workshop's boxes; testing the corner would wrongly fail cells on
            // a box's far faces.
            boolean inRoom = a.rooms.get(RoomType.WORKSHOP).stream()
                    .anyMatch(box -> box.m_82393_(cell.m_123341_() + 0.5, cell.m_123342_() + 0.5, cell.m_123343_() + 0.5));
            h.m_246336_(a.unitOf(cell) == workshop && inRoom,
                    "The forge anchor " + cell + " is marked to unit " + a.unitOf(cell)
                            + " (the workshop is " + workshop + "), in its room " + inRoom);
        }
        // The forge cells must be listed in piece order, piece 0 first, because other tests reach
        // a piece through its index in forgeCells.
        for (int i = 0; i < 4; i++)
            h.m_246336_(a.forgeCells.get(i).piece() == i, "The forge's pieces are out of order");

        // A real MINI nest founded at stage 4 gives a layout whose cells exist in the world, so
        // the air check below can read actual blocks.
        Nest n = NestTestKit.foundMini(h, 4);
        NestLayout layout = NestManager.layout(n);
        Anchors m = layout.anchors();
        // The MINI's forge anchors are expected in the gate hall, so its unit index replaces the
        // workshop's in the checks below.
        int hall = layout.roomUnit(RoomType.GATE_HALL);

        /* every other marked cell, so a forge anchor landing on any of them fails */
        Set<BlockPos> others = new HashSet<>();
        // The set gathers every other kind of marked cell; a forge or larder anchor found in it
        // would mean two features claim the same block.
        others.addAll(m.guardPosts);
        others.addAll(m.stashChests);
        others.addAll(m.treasuryChests);
        others.addAll(m.trapSlots);
        others.addAll(m.penCells);
        others.addAll(m.graves);
        // A burrow's front cell is added as well as its own cell, because an anchor in front of a
        // burrow would block it.
        for (Anchors.Burrow b : m.burrows) { others.add(b.pos()); others.add(b.front()); }
        // Each trophy slot contributes its cell and the cell it faces; a slot with a second cell
        // contributes that cell and its facing neighbour too.
        for (Anchors.TrophySlot s : m.trophySlots) {
            others.add(s.pos());
            others.add(s.pos().m_121945_(s.facing()));
            if (s.second() != null) { others.add(s.second()); others.add(s.second().m_121945_(s.facing())); }
        }
        // The single-cell anchors are optional, so a null one is skipped rather than added to the
        // set.
        for (BlockPos p : new BlockPos[]{m.hoard, m.delivery, m.lookout, m.greatHall, m.gateInside,
                m.heartShrine, m.heartThrone, m.throneSeat})
            if (p != null) others.add(p);

        // The MINI's eleven anchor cells, gathered in the same order as the full plan's list.
        List<BlockPos> mini = new ArrayList<>();
        m.forgeCells.forEach(f -> mini.add(f.pos()));
        m.larderCells.forEach(f -> mini.add(f.pos()));
        mini.add(m.smithSpot);
        mini.add(m.larderSpot);

        /* the MINI's forge anchors sit in the hall, off every other anchor, on air */
        h.m_246336_(m.forgeCells.size() == 4 && m.larderCells.size() == 5,
                "The MINI's forge anchors are missing");
        // The level is read so that each MINI anchor cell's block can be required to be air, where
        // a piece can later be set without replacing anything.
        ServerLevel level = h.m_177100_();
        // Each cell must belong to the hall unit, must not be another anchor or front, and must
        // hold air; the failure messages use rel so the offset is read in test coordinates.
        for (BlockPos cell : mini) {
            h.m_246336_(m.unitOf(cell) == hall,
                    "The MINI's forge anchor " + rel(h, cell) + " is not the hall's (unit " + m.unitOf(cell) + ")");
            h.m_246336_(!others.contains(cell),
                    "The MINI's forge anchor " + rel(h, cell) + " is another anchor or a front");
            h.m_246336_(level.m_8055_(cell).m_60795_(),
                    "The MINI's forge cell " + rel(h, cell) + " holds " + level.m_8055_(cell));
        }

        // Reached only when every check above held, so the test passes with the layouts and
        // anchors as described.
        h.m_177412_();
    });
}

    /* SleeperGear writes gear, drop chances and health into a saved zombie's tags,
     * and the loaded zombie has to carry them. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_forge_a0_gear", m_177042_ = 200)
    public static void sleeperGearRoundTrip(GameTestHelper h) {
        // Besides the gear and drop chances, this test covers the saved-kind key, the daylight
        // rule and health read from a saved zombie's tags.
        setup(h);
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            // A fresh zombie is created but never added to the level; its saved tags are the
            // starting point that SleeperGear writes into.
            Zombie zombie = EntityType.f_20501_.m_20615_(level);
            CompoundTag nbt = new CompoundTag();
            // The zombie's full save is written first, so the tag holds every key a load needs and
            // SleeperGear only adds equipment and chances.
            zombie.m_20086_(nbt);
            // Each set call stores an item in a slot together with its drop chance of 0.085; the
            // chest slot gets a second item so two slots are checked.
            SleeperGear.set(nbt, EquipmentSlot.MAINHAND, new ItemStack(Items.f_42383_), 0.085f);
            SleeperGear.set(nbt, EquipmentSlot.CHEST, new ItemStack(Items.f_42465_), 0.085f);
            // Reading back requires the two stored items and an empty head slot, so a slot never
            // written must come back as an empty stack.
            h.m_246336_(SleeperGear.get(nbt, EquipmentSlot.MAINHAND).m_150930_(Items.f_42383_)
                    && SleeperGear.get(nbt, EquipmentSlot.CHEST).m_150930_(Items.f_42465_)
                    && SleeperGear.get(nbt, EquipmentSlot.HEAD).m_41619_(),
                    "SleeperGear does not read back what it wrote");

            // Loading from a copy of the tag through the entity type proves that the written keys
            // are the ones the game reads when it loads a zombie.
            Entity loaded = EntityType.m_20645_(nbt.m_6426_(), level, e -> e);
            h.m_246336_(loaded instanceof Mob, "The saved zombie does not load");
            Mob mob = (Mob) loaded;
            // The loaded mob must hold the main-hand item and wear the chest item, so
            // SleeperGear's keys match the ones a loaded mob reads.
            h.m_246336_(mob.m_21205_().m_150930_(Items.f_42383_)
                            && mob.m_6844_(EquipmentSlot.CHEST).m_150930_(Items.f_42465_),
                    "The loaded zombie holds " + mob.m_21205_() + " and wears " + mob.m_6844_(EquipmentSlot.CHEST));

            CompoundTag again = new CompoundTag();
            // Saving the loaded mob again produces a second tag from which dropChance must return
            // 0.085 for both slots, within 1.0e-6.
            mob.m_20240_(again);
            h.m_246336_(Math.abs(SleeperGear.dropChance(again, EquipmentSlot.MAINHAND) - 0.085f) < 1.0e-6
                            && Math.abs(SleeperGear.dropChance(again, EquipmentSlot.CHEST) - 0.085f) < 1.0e-6,
                    "The drop chances came back as " + SleeperGear.dropChance(again, EquipmentSlot.MAINHAND)
                            + " / " + SleeperGear.dropChance(again, EquipmentSlot.CHEST));

            /* the held weapon shows in the saved kind */
            String kind = ResidentKind.ofSaved(nbt, Job.GUARD);
            // For a guard whose main hand holds the item set above, the key must be the iron
            // warrior variant, so the kind follows the held weapon.
            h.m_246336_("minecraft:zombie#warrior:iron".equals(kind), "ofSaved gave " + kind);

            /* a husk does not burn in daylight, a zombie does */
            CompoundTag husk = new CompoundTag();
            // A husk's freshly saved tag serves as the case that must not burn, against the zombie
            // tag that must.
            EntityType.f_20458_.m_20615_(level).m_20086_(husk);
            h.m_246336_(!SleeperGear.burnsInDaylight(husk) && SleeperGear.burnsInDaylight(nbt),
                    "The sun rule of saved zombies is wrong");

            /* maxHealth is read from the saved body, with 20 for a plain zombie */
            CompoundTag brute = new CompoundTag();
            // A Brute entity is created only to save its tags; its live max health is the
            // reference value maxHealth must read back from them.
            Mob bruteMob = ModEntities.BRUTE.get().m_20615_(level);
            bruteMob.m_20086_(brute);
            float bruteMax = bruteMob.m_21233_();
            // The Brute must have more than 20 max health, so the test would catch a maxHealth
            // that always returns the plain zombie's 20.
            h.m_246336_(bruteMax > 20f && Math.abs(SleeperGear.maxHealth(brute) - bruteMax) < 0.01f
                            && Math.abs(SleeperGear.maxHealth(nbt) - 20f) < 0.01f,
                    "maxHealth: a Brute " + SleeperGear.maxHealth(brute) + " (" + bruteMax
                            + "), a zombie " + SleeperGear.maxHealth(nbt));

            // setHealth writes 7 into the tag and health must read 7 back within 0.01.
            SleeperGear.setHealth(nbt, 7f);
            h.m_246336_(Math.abs(SleeperGear.health(nbt) - 7f) < 0.01f, "setHealth did not stick");

            // The mob created by the load is discarded before the test passes.
            mob.m_146870_();
            h.m_177412_();
        });
    }

    /* Role.ofItem must agree with Role.of on every stack a zombie can hold. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_forge_a0_role", m_177042_ = 200)
    public static void roleOfItemMatchesRoleOf(GameTestHelper h) {
        // For every stack in the list, the role the zombie gets from holding it must equal the
        // role computed from the stack alone.
        setup(h);
        whenLoaded(h, () -> {
            // One zombie is reused for every stack; it is created but not added to the level.
            Zombie zombie = EntityType.f_20501_.m_20615_(h.m_177100_());
            // The list ends with the empty stack, so the empty hand is compared as well as the
            // tools, weapons and the mod's scaffold item.
            ItemStack[] stacks = {
                    new ItemStack(Items.f_42421_), new ItemStack(Items.f_42427_),
                    new ItemStack(Items.f_42386_), new ItemStack(Items.f_42432_),
                    new ItemStack(Items.f_42389_), new ItemStack(Items.f_42396_),
                    new ItemStack(Items.f_42428_), new ItemStack(Items.f_42383_),
                    new ItemStack(ModItems.ROTTEN_SCAFFOLD.get()), new ItemStack(Items.f_42398_),
                    new ItemStack(Items.f_42424_), ItemStack.f_41583_,
            };
            for (ItemStack stack : stacks) {
                // A copy is equipped so that changes the zombie makes to its held stack never
                // alter the array entry that ofItem is then given.
                zombie.m_8061_(EquipmentSlot.MAINHAND, stack.m_41777_());
                h.m_246336_(Role.ofItem(stack) == Role.of(zombie),
                        "Role.ofItem(" + stack + ") = " + Role.ofItem(stack)
                                + ", Role.of = " + Role.of(zombie));
            }
            /* the held tool goes into a plain zombie's key */
            String key = ResidentKind.withHand("minecraft:zombie#normal", new ItemStack(Items.f_42428_));
            h.m_246336_("minecraft:zombie#breaker:stone".equals(key), "withHand gave " + key);
            /* a special's key ignores the held item */
            h.m_246336_("zenrovel:screamer#-"
                            .equals(ResidentKind.withHand("zenrovel:screamer#-", new ItemStack(Items.f_42425_))),
                    "A special's key took a tool");
            // The zombie is discarded before the test passes.
            zombie.m_146870_();
            h.m_177412_();
        });
    }

    /* The nest's forge and larder records, the bank's forge and larder stock and the raid's
     * stew flag round-trip, keep unknown keys, load old saves with defaults, and clear. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_forge_a0_data", m_177042_ = 200)
    public static void forgeRecordsRoundTrip(GameTestHelper h) {
        // Nest forge and larder records, the bank's stock, and the raid's stew flag must all
        // survive save and load, keep unknown keys, default when absent, and clear.
        setup(h);
        whenLoaded(h, () -> {
            // A filled nest at id 7 supplies every other saved field, so the round trip compares a
            // complete tag and not just the forge's keys.
            Nest n = NestTestKit.filledNest(7, h.m_177449_(new BlockPos(7, 2, 7)));
            // Every forge and larder field is set to a distinct value, so a field saved under the
            // wrong key or not loaded shows up as a tag difference.
            n.forge.ready = true;
            n.forge.stations = 21;
            n.forge.stationsAt = 123456L;
            n.forge.furniture = 11;
            n.forge.skipped = 4;
            n.forge.taken = 256;
            n.forge.brokenDay = 9L;
            n.forge.smithDied = 10L;
            n.forge.diamondDay = 11L;
            n.forge.fetchDay = 12L;
            n.forge.made = 42;
            n.forge.unit = 5;
            n.larder.butcherDied = 3L;
            n.larder.huntDay = 4L;
            n.larder.hunted = 2;
            n.larder.meals = 17;
            n.larder.herd = 6;
            // The mine fields are saved outside the Forge and Larder compounds; they are set here
            // because the legacy check below removes their keys.
            n.mineExtend = 13;
            n.mineMiss = 2;
            n.mineBase = 24;
            // The save is the reference tag; unknown string keys are then added to its Forge and
            // Larder compounds before loading.
            CompoundTag saved = n.save();
            saved.m_128469_("Forge").m_128359_("FutureKey", "forge");
            saved.m_128469_("Larder").m_128359_("FutureKey", "larder");
            Nest back = Nest.load(saved);
            CompoundTag again = back.save();
            // Saving the loaded nest must reproduce the tag exactly, including both unknown keys,
            // so load has to carry unrecognised keys through.
            h.m_246336_(again.equals(saved), "The nest's forge records do not round-trip:\n" + saved + "\n" + again);
            // Besides tag equality, a few loaded fields are compared one by one so a failure names
            // what went wrong.
            h.m_246336_(back.forge.smithDied == 10L && back.forge.made == 42 && back.forge.unit == 5
                            && back.larder.herd == 6 && back.mineBase == 24 && back.mineExtend == 13,
                    "The forge records loaded wrong");

            /* a save without the forge's keys loads with the defaults */
            CompoundTag old = n.save();
            for (String key : new String[]{"Forge", "Larder", "MineExtend", "MineMiss", "MineBase"})
                old.m_128473_(key);
            Nest legacy = Nest.load(old);
            // The loaded defaults: ready false, day stamps and unit at -1, furniture 0, herd and
            // butcherDied -1, mineBase -1, mineExtend and mineMiss 0.
            h.m_246336_(!legacy.forge.ready && legacy.forge.unit == -1 && legacy.forge.stationsAt == -1L
                            && legacy.forge.smithDied == -1L && legacy.forge.brokenDay == -1L
                            && legacy.forge.diamondDay == -1L && legacy.forge.fetchDay == -1L
                            && legacy.forge.furniture == 0 && legacy.larder.herd == -1
                            && legacy.larder.butcherDied == -1L && legacy.mineBase == -1
                            && legacy.mineExtend == 0 && legacy.mineMiss == 0,
                    "A 1.8.2 nest does not load with the forge's defaults");

            // The bank side repeats the round trip for ForgeStock and the larder stock inside
            // NestBank's own tag.
            NestBank bank = NestTestKit.filledBank(h);
            bank.forge.iron = 20;
            bank.forge.raw = 3;
            bank.forge.coal = 5;
            bank.forge.fuel = 6;
            bank.forge.diamond = 2;
            bank.forge.leather = 9;
            // Three pieces are enchanted, damaged to 7 and marked as forged by nest 7, so the rack
            // holds stacks with enchantment and damage data.
            for (ItemStack piece : new ItemStack[]{new ItemStack(Items.f_42383_), new ItemStack(Items.f_42428_),
                    new ItemStack(Items.f_42469_)}) {
                // The third item gets a different enchantment from the other two, so more than one
                // enchantment kind goes through the save.
                piece.m_41663_(piece.m_150930_(Items.f_42469_) ? Enchantments.f_44965_ : Enchantments.f_44977_, 1);
                piece.m_41721_(7);
                bank.forge.rack.add(Forged.mark(piece, 7));
            }
            // shown is set true and the generation to 5, so both flags the stockpile uses must
            // survive the save.
            bank.forge.shown(true);
            bank.forge.gen(5);
            // Two absorbs of 12 and 3 items make a larder count of 15, checked after the load.
            bank.larder.absorb(new ItemStack(Items.f_42579_, 12));
            bank.larder.absorb(new ItemStack(Items.f_42485_, 3));
            // The bank writes itself into a new tag, and unknown keys are added to its Forge and
            // Larder compounds exactly as with the nest.
            CompoundTag bankTag = bank.m_7176_(new CompoundTag());
            bankTag.m_128469_("Forge").m_128359_("FutureKey", "rack");
            bankTag.m_128469_("Larder").m_128359_("FutureKey", "meat");
            NestBank bankBack = NestBank.load(bankTag);
            CompoundTag bankAgain = bankBack.m_7176_(new CompoundTag());
            h.m_246336_(bankAgain.equals(bankTag),
                    "The bank's forge and larder do not round-trip:\n" + bankTag + "\n" + bankAgain);
            // Beyond tag equality: three rack pieces, the first still enchanted, the third still
            // marked by nest 7, shown true, generation 5 and a larder of 15.
            h.m_246336_(bankBack.forge.rack.size() == 3 && bankBack.forge.rack.get(0).m_41793_()
                            && Forged.nestOf(bankBack.forge.rack.get(2)) == 7 && bankBack.forge.shown()
                            && bankBack.forge.gen() == 5 && bankBack.larder.count() == 15,
                    "The bank's forge stock loaded wrong");

            // A bank tag with the Forge and Larder compounds removed must load with an empty,
            // hidden stock at generation 0 and an empty larder.
            CompoundTag oldBank = bank.m_7176_(new CompoundTag());
            oldBank.m_128473_("Forge");
            oldBank.m_128473_("Larder");
            NestBank legacyBank = NestBank.load(oldBank);
            h.m_246336_(legacyBank.forge.isEmpty() && !legacyBank.forge.shown() && legacyBank.forge.gen() == 0
                            && legacyBank.larder.isEmpty(),
                    "A 1.8.2 bank does not load with an empty forge stock");

            // clear on the loaded bank must empty both stocks and, once saved again, leave no
            // unknown key and an empty Rack list in the Forge compound.
            bankBack.clear();
            CompoundTag cleared = bankBack.m_7176_(new CompoundTag());
            h.m_246336_(bankBack.forge.isEmpty() && bankBack.larder.isEmpty()
                            && !cleared.m_128469_("Forge").m_128441_("FutureKey")
                            && cleared.m_128469_("Forge").m_128437_("Rack", 10).isEmpty(),
                    "NestBank.clear left the forge stock: " + cleared);

            // A raid with stew true saves the Stew key; an unknown top-level key is added to show
            // the raid tag keeps foreign keys too.
            Raid raid = new Raid();
            raid.id = 3;
            raid.stew = true;
            CompoundTag raidTag = raid.save();
            raidTag.m_128359_("FutureKey", "raid");
            Raid raidBack = Raid.load(raidTag);
            h.m_246336_(raidBack.stew && raidBack.save().equals(raidTag), "Raid.Stew does not round-trip");
            // With stew false the saved tag must lack the Stew key entirely, and loading it must
            // leave stew false.
            raid.stew = false;
            h.m_246336_(!raid.save().m_128441_("Stew") && !Raid.load(raid.save()).stew,
                    "A raid without stew writes the key");
            h.m_177412_();
        });
    }

    // The stockpile shows the stock in a barrel and hides it again without
    // adding or losing anything.
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_forge_a0_stock", m_177042_ = 400)
    public static void stockpileLosesNothing(GameTestHelper h) {
        // Showing the forge stock moves the paper counts into the barrel and hiding moves them
        // back; items a player adds or takes while it is shown must be accounted for.
        setup(h);
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            // A WARM forge nest and its live bank are used, so hidden dirt can be deposited into
            // the nest's chests or inbox.
            Nest n = ForgeTestKit.forgeNest(h, NestTemp.WARM);
            NestBank bank = NestManager.bank(level, n);
            ForgeStock s = bank.forge;
            BlockPos barrel = NestTestKit.mini(h, -2, 0, 6);
            // The barrel at the given MINI offset is set up as the nest's "forge" stock barrel and
            // returned for reading.
            BarrelBlockEntity be = ForgeTestKit.stockBarrel(h, n, barrel, "forge");

            // 20 iron, 5 coal, 3 raw and one marked rack piece make four stacks of stock; items is
            // their total, 29 if each unit counts as one item.
            s.iron = 20;
            s.coal = 5;
            s.raw = 3;
            s.rack.add(Forged.mark(new ItemStack(Items.f_42383_), n.id));
            int items = s.items();

            // show returns the number of stacks moved; all four must go, the paper must drop to 0,
            // and the barrel's stamp must equal the stock's generation.
            int shown = Stockpile.show(level, n, barrel, s);
            h.m_246336_(shown == 4 && s.items() == 0 && s.shown()
                            && ForgeTestKit.items(be) == items
                            && ForgeTestKit.count(be, new ItemStack(Items.f_42416_)) == 20
                            && Stockpile.stampOf(be) == s.gen(),
                    "The show moved " + shown + " stacks; paper " + s.items()
                            + ", barrel " + ForgeTestKit.items(be));

            // The player takes the iron and puts dirt in the barrel.
            int taken = 0;
            // Every iron stack is taken out as a player would, and its count added to taken, so
            // the books can be balanced afterwards.
            for (int i = 0; i < be.m_6643_(); i++)
                if (be.m_8020_(i).m_150930_(Items.f_42416_)) {
                    taken += be.m_8020_(i).m_41613_();
                    be.m_6836_(i, ItemStack.f_41583_);
                }
            // Five dirt placed in slot 20 are the player's own item; the balance check below
            // allows exactly those 5 extra items.
            be.m_6836_(20, new ItemStack(Items.f_42329_, 5));
            h.m_246336_(s.items() + ForgeTestKit.items(be) + taken == items + 5,
                    "Items appeared or vanished while shown");

            // Dirt is counted in the nest's chests plus its bank inbox before and after the hide,
            // because the deposit may land in either.
            int before = NestTestKit.inChests(level, NestTestKit.allChests(NestManager.layout(n)), Items.f_42329_)
                    + inboxCount(bank, Items.f_42329_);
            // Hiding must pull the barrel's remaining contents back to paper and send the 5 dirt
            // to the treasury; the iron the player took is gone for good.
            Stockpile.hide(level, n, barrel, s);
            int after = NestTestKit.inChests(level, NestTestKit.allChests(NestManager.layout(n)), Items.f_42329_)
                    + inboxCount(bank, Items.f_42329_);
            // After the hide the iron is 0, coal 5, raw 3, one rack piece, the stock hidden, the
            // barrel empty and the treasury up by exactly 5 dirt.
            h.m_246336_(s.iron == 0 && s.coal == 5 && s.raw == 3 && s.rack.size() == 1
                            && !s.shown() && ForgeTestKit.items(be) == 0 && after - before == 5,
                    "The hide: iron " + s.iron + ", coal " + s.coal + ", raw " + s.raw
                            + ", rack " + s.rack.size() + ", shown " + s.shown()
                            + ", barrel " + ForgeTestKit.items(be)
                            + ", dirt in the treasury " + (after - before));
            // Paper plus what the player took must equal the original items, so the hide neither
            // lost nor made any stock.
            h.m_246336_(s.items() + taken == items, "Items were lost or made by the hide");

            // A barrel with a free slot takes what it can.
            for (int i = 1; i < be.m_6643_(); i++)
                be.m_6836_(i, new ItemStack(Items.f_42594_, 64));
            int onPaper = s.items();
            // With one free slot the show can move a single stack, so it must return 1 and paper
            // plus barrel minus the 1664 filler must still equal the paper count before.
            shown = Stockpile.show(level, n, barrel, s);
            h.m_246336_(shown == 1 && s.items() + ForgeTestKit.items(be) - 1664 == onPaper,
                    "A barrel with one free slot took " + shown + " stacks; paper " + s.items());
            // The filler is removed by hand before hiding, so the hide only sees the one shown
            // stack and must bring the paper back to onPaper.
            for (int i = 1; i < be.m_6643_(); i++) be.m_6836_(i, ItemStack.f_41583_);
            Stockpile.hide(level, n, barrel, s);
            h.m_246336_(s.items() == onPaper && ForgeTestKit.items(be) == 0,
                    "The hide after the full barrel lost items: " + s.items());

            // A barrel in an unloaded chunk is not read and not loaded.
            int chunks = level.m_7726_().m_8482_();
            BlockPos far = barrel.m_7918_(40_000, 0, 40_000);
            // show and hide must return 0 and checkStale false for the far barrel, and the loaded
            // chunk count must not change.
            h.m_246336_(Stockpile.show(level, n, far, s) == 0
                            && Stockpile.hide(level, n, far, s) == 0
                            && !Stockpile.checkStale(level, n, far, s)
                            && level.m_7726_().m_8482_() == chunks,
                    "A barrel in an unloaded chunk was read");

            // Crash scene: the stock on paper is one generation behind the barrel
            // and marked hidden, while the barrel still holds the shown stock.
            int whole = s.items();
            // A real show fills the barrel and bumps the generation, which is remembered as f
            // before the paper is rolled back.
            Stockpile.show(level, n, barrel, s);
            int f = s.gen();
            // The paper is rebuilt to the same 9 items the barrel now holds, so a naive show would
            // put a second copy into the barrel.
            s.coal = 5;
            s.raw = 3;
            s.rack.clear();
            s.rack.add(Forged.mark(new ItemStack(Items.f_42383_), n.id));
            // Setting the generation to f - 1 makes the barrel's stamp newer than the paper, which
            // is what marks the barrel as stale.
            s.gen(f - 1);
            s.shown(false);
            // Two dirt added to slot 25 stand for something a player left in the stale barrel; the
            // crash check then counts the barrel at whole + 2.
            be.m_6836_(25, new ItemStack(Items.f_42329_, 2));
            h.m_246336_(s.items() == whole && ForgeTestKit.items(be) == whole + 2,
                    "The crash scene is wrong");

            // This show must spot the stale barrel: barrel and paper together must still equal
            // whole, and no dirt may remain in the barrel.
            Stockpile.show(level, n, barrel, s);
            int inBarrel = ForgeTestKit.items(be);
            int inHand = s.items();
            h.m_246336_(inBarrel + inHand == whole && ForgeTestKit.count(be, new ItemStack(Items.f_42329_)) == 0,
                    "A stale barrel doubled the stock: barrel " + inBarrel
                            + ", paper " + inHand + " (the stock is " + whole + ")");

            // A final hide brings everything back to paper, so the stock is whole again and the
            // barrel empty.
            Stockpile.hide(level, n, barrel, s);
            h.m_246336_(s.items() == whole && ForgeTestKit.items(be) == 0,
                    "After the crash the stock is " + s.items() + " of " + whole);
            h.m_177412_();
        });
    }

    /**
     * Sums the stack counts of the given item across the bank's inbox entries; other items are
     * ignored, and an empty inbox gives 0.
     */
    private static int inboxCount(NestBank bank, Item item) {
        int n = 0;
        for (NestBank.InboxEntry e : bank.inbox)
            if (e.item().m_150930_(item)) n += e.item().m_41613_();
        return n;
    }

    /** The item across the nest's chests and its bank inbox, wherever a deposit landed. */
    private static int inTreasury(ServerLevel level, Nest n, Item item) {
        // Adds the item's count in all the layout's chests to the inbox count, so a check holds
        // wherever Treasury placed a deposit.
        return NestTestKit.inChests(level, NestTestKit.allChests(NestManager.layout(n)), item)
                + inboxCount(NestManager.bank(level, n), item);
    }

    // No piece is set next to a player or with mobGriefing off, a player's block
    // is never replaced, and 20 refusals give the piece up.
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_forge_a0_furniture", m_177042_ = 400)
    public static void furnitureNeverReplacesABlock(GameTestHelper h) {
        // A furniture flush must set nothing with a player near or mobGriefing off, must set a
        // piece only on air, must skip a cell holding a block, and must give up on a claim-refused
        // piece after 20 refusals.
        setup(h);
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = ForgeTestKit.forgeNest(h, NestTemp.WARM);
            // NestManager.phantom supplies the mob that flush receives along with the pieces and
            // the player list.
            Mob phantom = NestManager.phantom(level);
            BlockPos free = NestTestKit.mini(h, -2, 0, 4);
            // mine is the cell that will hold planks, yours the cell a claim refuses, free an air
            // cell; all three are in one MINI row.
            BlockPos mine = NestTestKit.mini(h, -2, 0, 5);
            BlockPos yours = NestTestKit.mini(h, -2, 0, 6);

            // Planks are placed at mine before flushing, standing for a player's block that the
            // furniture must never replace.
            level.m_7731_(mine, Blocks.f_50705_.m_49966_(), 3);
            // Piece indices 0, 1 and 3 map to furniture bits 1, 2 and 8; only piece 3 carries the
            // barrel tag "forge".
            List<NestFurniture.Piece> pieces = List.of(
                    new NestFurniture.Piece(0, free, NestFurniture.state(0, Direction.EAST), null),
                    new NestFurniture.Piece(1, mine, NestFurniture.state(1, Direction.EAST), null),
                    new NestFurniture.Piece(3, yours, NestFurniture.state(3, Direction.EAST), "forge"));

            // The claim helper refuses placement at yours, so that piece is refused on every
            // flush.
            WaterTestKit.Claims.denyPlace(yours);
            ServerPlayer player = NestTestKit.player(h, 7, 7);
            // With the player in the list, flush must return 0 and leave the free cell air.
            h.m_246336_(NestFurniture.flush(level, n, pieces, List.of(player), phantom) == 0
                            && level.m_8055_(free).m_60795_(),
                    "A piece appeared next to a player");
            ZenroVelTests.leave(h, player);

            // With mobGriefing off nothing is set.
            level.m_46469_().m_46170_(GameRules.f_46132_).m_46246_(false, level.m_7654_());
            // griefingAt set to Long.MIN_VALUE forces the nest to re-read the rule on the next
            // flush instead of using a remembered value.
            n.griefingAt = Long.MIN_VALUE;
            h.m_246336_(NestFurniture.flush(level, n, pieces, List.of(), phantom) == 0
                            && level.m_8055_(free).m_60795_(),
                    "A piece was set with mobGriefing off");
            // The rule is switched back on, and the stamp reset again so the next flush sees the
            // new value.
            level.m_46469_().m_46170_(GameRules.f_46132_).m_46246_(true, level.m_7654_());
            n.griefingAt = Long.MIN_VALUE;

            // The furnace was set into the air cell, not the player's.
            h.m_246336_(NestFurniture.flush(level, n, pieces, List.of(), phantom) == 1
                            && level.m_8055_(free).m_60713_(Blocks.f_50094_)
                            && ForgeTestKit.PLACED.contains(free)
                            && (n.forge.furniture & 1) != 0,
                    "The furnace was not set into the air cell");
            // The next flush reaches the planks cell; the planks must still stand and skipped bit
            // 2 must mark piece 1 as given up.
            NestFurniture.flush(level, n, pieces, List.of(), phantom);
            h.m_246336_(level.m_8055_(mine).m_60713_(Blocks.f_50705_)
                            && (n.forge.skipped & 2) != 0,
                    "A player's block was replaced, or the piece not skipped: " + level.m_8055_(mine));

            // After those flushes the refused cell is still air and its skipped bit 8 not yet set,
            // because the refusals have not reached 20.
            h.m_246336_(level.m_8055_(yours).m_60795_() && (n.forge.skipped & 8) == 0,
                    "A refused piece stands");
            // Nineteen more flushes, each leaving the refused cell air, run the refusals for piece
            // 3 up to the 20 that the section comment describes.
            for (int i = 1; i < 20; i++) {
                NestFurniture.flush(level, n, pieces, List.of(), phantom);
                h.m_246336_(level.m_8055_(yours).m_60795_(), "A refused piece stands");
            }
            // The piece is now given up: skipped bit 8 set and furniture bit 8 clear.
            h.m_246336_((n.forge.skipped & 8) != 0
                            && (n.forge.furniture & 8) == 0,
                    "20 refusals did not give the piece up: skipped "
                            + Integer.toBinaryString(n.forge.skipped));
            // With every piece set or skipped, another flush must return 0.
            h.m_246336_(NestFurniture.flush(level, n, pieces, List.of(), phantom) == 0,
                    "flush set a piece after all were done");

            // Removes the refused-cell claim so later tests see no claim.
            WaterTestKit.Claims.clear();
            h.m_177412_();
        });
    }

    // Turns the forge on for the tests.
    private static void forgeOn() { SZConfig.testForge = true; }

    // A nest gets its forge at stage 3, and the forge latches once ready.
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_forge_ready", m_177042_ = 200)
    public static void forgeIsReadyAtStageThree(GameTestHelper h) {
        // NestForge.ready must latch a forge at stage 3, honour the workshop's built state when a
        // layout is given, drop the latch when the workshop is BLOCKED, and refuse plans without a
        // workshop or with the forge off.
        setup(h);
        forgeOn();
        whenLoaded(h, () -> {
            // g and day are the game time and day a data nest is stamped with; the values are only
            // required to be consistent across the nests here.
            long g = 9_000_000L, day = 400;
            // A stage-2 data nest must not be ready and must not set its ready flag.
            Nest n2 = ForgeTestKit.dataNest(9500, 2, g, day);
            h.m_246336_(!NestForge.ready(n2, null) && !n2.forge.ready, "A stage-2 nest has a forge");

            Nest n = ForgeTestKit.dataNest(9501, 3, g, day);
            // The stage-3 nest's latch is cleared so ready has to decide from scratch.
            n.forge.ready = false;

            // Without a layout the stage is judged on paper.
            h.m_246336_(!NestForge.ready(n, null), "A forge before stage 3 is built on paper");
            // With no layout, ready needs the paper progress: 0 planned is not enough and
            // 3,000,000 planned makes it ready and sets the latch.
            n.planned = 3_000_000;
            h.m_246336_(NestForge.ready(n, null) && n.forge.ready,
                    "A stage-3 nest past its stage on paper has no forge");

            // Once ready, the latch holds.
            n.planned = 0;
            h.m_246336_(NestForge.ready(n, null), "The latch did not hold");

            // The layout is generated from this nest's plan to find the workshop's unit index w.
            NestLayout layout = NestLayout.generate(n.plan);
            int w = layout.roomUnit(RoomType.WORKSHOP);

            // With a layout, the forge waits for the workshop to be built.
            n.ensureUnits(layout.units().size());
            // A second stage-3 nest with no latch checks the layout path: the workshop in state 0
            // is not enough.
            Nest built = ForgeTestKit.dataNest(9502, 3, g, day);
            built.forge.ready = false;
            built.ensureUnits(layout.units().size());
            h.m_246336_(!NestForge.ready(built, layout), "A forge before the workshop is built");
            // State 2 is the built-in-world state, per the inline note; with it, ready turns true
            // and latches.
            built.unitState[w] = 2;                                     // DONE in the world.
            h.m_246336_(NestForge.ready(built, layout) && built.forge.ready,
                    "The workshop DONE in the world did not make the forge");

            // State 3 is BLOCKED, per the inline note; ready with the layout must return false and
            // clear the latch it set earlier.
            n.unitState[w] = 3;                                         // BLOCKED.
            h.m_246336_(!NestForge.ready(n, layout) && !n.forge.ready, "A BLOCKED workshop has a forge, or kept the latch");
            // Even with enough paper progress, the paper path must refuse a BLOCKED workshop, and
            // unit must still name w.
            n.planned = 3_000_000;
            h.m_246336_(!NestForge.ready(n, null) && !n.forge.ready && n.forge.unit == w,
                    "A BLOCKED workshop got its forge back on paper");

            // A plan with no workshop has no forge.
            Nest none = new Nest(9503, NestTestKit.dataPlan(NestTestKit.FAR_ORIGIN, Direction.EAST, 24));
            none.state = NestState.ACTIVE;
            none.stage = 3;
            // stageEnd is filled in by hand because the nest is constructed directly rather than
            // through dataNest.
            none.stageEnd = new int[] { 1, 2, 3, 4 };
            none.planned = 10;
            h.m_246336_(!NestForge.ready(none, null), "A nest whose plan has no workshop has a forge");

            // With the forge switched off no nest has one.
            SZConfig.testForge = false;
            h.m_246336_(!NestForge.ready(ForgeTestKit.dataNest(9504, 3, g, day), null),
                    "forge.enabled = false has a forge");
            h.m_177412_();
        });
    }

    // The forge is set up only once no player is watching: a player stands by first
    // and sees nothing, then leaves and the forge appears.
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_forge_built", m_177042_ = 600)
    public static void crudeForgeAppearsUnwatched(GameTestHelper h) {
        // The forge pieces may only appear once the watching player has left.
        setup(h);
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            // The nest is WARM, so the forge would otherwise be set up at once; forgeOn is called
            // after the nest is made.
            Nest n = ForgeTestKit.forgeNest(h, NestTemp.WARM);
            forgeOn();
            NestLayout layout = NestManager.layout(n);

            ServerPlayer player = NestTestKit.player(h, 3, 7);
            long start = level.m_46467_();
            // The first step waits 100 ticks of game time with the player at (3, 7) in the arena.
            h.m_177425_().m_177552_(() -> h.m_246336_(level.m_46467_() - start >= 100, "waiting"))
                    .m_177562_(() -> {
                        // The nest is warm, but a player is watching: no forge yet.
                        h.m_246336_(n.forge.furniture == 0
                                        && level.m_8055_(ForgeTestKit.cell(n, 0)).m_60795_(),
                                "A piece appeared next to a player: "
                                        + Integer.toBinaryString(n.forge.furniture));
                        ZenroVelTests.leave(h, player);            // The world is left unwatched.
                    })
                    .m_177552_(() -> h.m_246336_((n.forge.furniture & 0xf) == 15,
                            "The forge is not set up: " + Integer.toBinaryString(n.forge.furniture)))
                    .m_177562_(() -> {
                        // Each piece stands in its cell.
                        BlockState furnace = level.m_8055_(ForgeTestKit.cell(n, 0));
                        // The expected facing comes from the layout's forge cell 0, which faces
                        // the aisle.
                        Direction expect = layout.anchors().forgeCells.get(0).facing();
                        // The furnace must stand, face the expected way and be unlit, since no
                        // smith is working.
                        h.m_246336_(furnace.m_60713_(Blocks.f_50094_)
                                        && furnace.m_61143_(FurnaceBlock.f_48683_) == expect
                                        && !furnace.m_61143_(FurnaceBlock.f_48684_),
                                "The furnace is " + furnace + ", not facing the aisle " + expect);
                        // Cells 1 and 2 must hold the stone anvil's two blocks.
                        h.m_246336_(level.m_8055_(ForgeTestKit.cell(n, 1)).m_60713_(Blocks.f_50005_)
                                        && level.m_8055_(ForgeTestKit.cell(n, 2)).m_60713_(Blocks.f_50405_),
                                "The stone anvil is not there");
                        BlockPos barrel = ForgeTestKit.cell(n, 3);
                        // Cell 3 must be a stock barrel tagged with this nest's id and "forge".
                        h.m_246336_(Stockpile.isStockBarrel(level.m_7702_(barrel), n.id, "forge"),
                                "The barrel is not the nest's forge barrel");
                        // Nothing skipped, and larder cell 5 still air, because the larder switch
                        // is not turned on in this test.
                        h.m_246336_(n.forge.skipped == 0
                                        && level.m_8055_(NestFurniture.cell(n, layout, 5)).m_60795_(),
                                "The larder was set up, or a piece skipped");
                    })
                    .m_177543_();
        });
    }

	/**
	 * A nest with a forge gets a smith over the nights: in a free slot or at the cap, not again once it has one,
	 * and a replacement only some days after the smith died. With the forge switched off the night is the same
	 * as for a nest without a forge.
	 */
	@GameTest(m_177046_ = "arena", m_177043_ = "sz_forge_smith_days", m_177042_ = 200)
	public static void smithArrivesAndComesBack(GameTestHelper h) {
		// The forge switch is on before any nest or night runs, so the smith rules are active.
		setup(h); forgeOn();
		whenLoaded(h, () -> {
			long g = 9_000_000L; long day = 400L;
			NestBank bank = new NestBank();
			// Two nights of recruitment config, no collectors or carriers, and every nest id
			// mapped to the same bank, which keeps the population limited to what the test puts
			// in.
			SimEnv env = SimEnv.of(h.m_177100_()).withNights(2, 0, false).withCollectors(0).withCarriers(0).withBanks(id -> bank);

			// One free slot: the smith takes it and the nest is at the cap afterwards.
			Nest n = ForgeTestKit.dataNest(9510, 3, g, day);
			// cap is read once; cap - 1 normal zombies leave exactly one free slot.
			int cap = NestSim.cap(n, env);
			n.virtual.put("minecraft:zombie#normal", cap - 1);
			// Night 1 must bring one smith, taking the free slot, so the population reaches cap.
			ForgeTestKit.night(n, env, g, day, 1);
			h.m_246336_(n.virtual.getInt("zenrovel:blacksmith#-") == 1 && NestSim.population(n, env) == cap,
				"Night 1 with one free slot: " + n.virtual + " (cap " + cap + ")");

			// More free slots: still only one smith.
			n.virtual.put("minecraft:zombie#normal", cap - 3);
			ForgeTestKit.night(n, env, g, day, 2);
			h.m_246336_(n.virtual.getInt("zenrovel:blacksmith#-") == 1, "A second smith came: " + n.virtual);

			// The smith died on day d: no new one on the following nights, then one comes back.
			long d = day + 2;
			// virtual is cleared to remove the smith, then refilled with cap - 1 zombies, so the
			// only change after each night would be a new smith.
			n.virtual.clear(); n.forge.smithDied = d;
			n.virtual.put("minecraft:zombie#normal", cap - 1);
			for (int k = 3; k <= 6; k++) {
				ForgeTestKit.night(n, env, g, day, k);
				h.m_246336_(n.virtual.getInt("zenrovel:blacksmith#-") == 0
						&& NestSim.population(n, env) == cap - 1,
					"Day " + (day + k) + " (the smith died on " + d + "): " + n.virtual + ", population " + NestSim.population(n, env));
			}
			// Night 7 is day d + 5, the first day a smith may come back, filling the free slot.
			ForgeTestKit.night(n, env, g, day, 7);
			h.m_246336_(n.virtual.getInt("zenrovel:blacksmith#-") == 1 && NestSim.population(n, env) == cap,
				"Day d+5: no smith: " + n.virtual);

			// At the cap the smith is still made and the population stays at the cap.
			NestBank fullBank = new NestBank();
			// quiet is the ForgeTestKit environment with its own fresh bank; the full nest starts
			// exactly at its cap.
			SimEnv quiet = ForgeTestKit.quiet(h, fullBank);
			Nest full = ForgeTestKit.dataNest(9511, 3, g, day);
			full.virtual.put("minecraft:zombie#normal", NestSim.cap(full, quiet));
			// At the cap a smith is still made, and the population must stay at the cap, so
			// another resident has to make room.
			ForgeTestKit.night(full, quiet, g, day, 1);
			h.m_246336_(full.virtual.getInt("zenrovel:blacksmith#-") == 1
					&& NestSim.population(full, quiet) == NestSim.cap(full, quiet),
				"At the cap: " + full.virtual);

			// At the cap with everyone armed there is no smith; with a slot free there is.
			NestBank armedBank = new NestBank();
			SimEnv armedEnv = SimEnv.of(h.m_177100_()).withNights(2, 0, false).withCollectors(0).withCarriers(0).withBanks(id -> armedBank);
			// Here every resident is an iron warrior, which must prevent the smith at the cap.
			Nest armed = ForgeTestKit.dataNest(9512, 3, g, day);
			int armedCap = NestSim.cap(armed, armedEnv);
			armed.virtual.put("minecraft:zombie#warrior:iron", armedCap);
			ForgeTestKit.night(armed, armedEnv, g, day, 1);
			h.m_246336_(armed.virtual.getInt("zenrovel:blacksmith#-") == 0 && NestSim.population(armed, armedEnv) == armedCap,
				"At the cap, all armed: " + armed.virtual);
			// With one slot free the smith comes even among armed residents, filling the slot.
			armed.virtual.clear(); armed.virtual.put("minecraft:zombie#warrior:iron", armedCap - 1);
			ForgeTestKit.night(armed, armedEnv, g, day, 2);
			h.m_246336_(armed.virtual.getInt("zenrovel:blacksmith#-") == 1 && NestSim.population(armed, armedEnv) == armedCap,
				"A slot free: " + armed.virtual);

			// A target with a known lava lesson: the smith and the water carriers both fit at the cap.
			NestBank lavaBank = new NestBank();
			SimEnv lava = ForgeTestKit.quiet(h, lavaBank).withCarriers(1);
			Nest lavaNest = ForgeTestKit.dataNest(9513, 3, g, day);
			NestMemory.TargetMemory known = new NestMemory.TargetMemory(lavaNest.gate().m_7918_(0, 0, 200), UUID.randomUUID(), 500, 0, day, 0L);
			known.lessons = Lesson.LAVA.bit; lavaNest.memory.targets.add(known);
			// At the cap, night 1 must yield one smith and two water carriers while still not
			// exceeding the cap.
			lavaNest.virtual.put("minecraft:zombie#normal", NestSim.cap(lavaNest, lava));
			ForgeTestKit.night(lavaNest, lava, g, day, 1);
			h.m_246336_(lavaNest.virtual.getInt("zenrovel:blacksmith#-") == 1
					&& lavaNest.virtual.getInt("zenrovel:water_carrier#-") == 2
					&& NestSim.population(lavaNest, lava) == NestSim.cap(lavaNest, lava),
				"The smith and the carriers at the cap: " + lavaNest.virtual);

			// A nest without a forge makes no smith.
			NestBank youngBank = new NestBank();
			// A stage-2 nest has no forge, so night 1 must not bring a smith.
			Nest young = ForgeTestKit.dataNest(9514, 2, g, day);
			ForgeTestKit.night(young, ForgeTestKit.quiet(h, youngBank), g, day, 1);
			h.m_246336_(young.virtual.getInt("zenrovel:blacksmith#-") == 0, "A nest without a forge got a smith");

			// Switched off, a nest with a forge has the same nights as one built from a plain plan.
			SZConfig.testForge = false;
			NestBank offBank = new NestBank(); NestBank noForge = new NestBank();
			Nest off = ForgeTestKit.dataNest(9515, 3, g, day);
			// bareTree copies off's stage ends, stage, progress, sim stamps and founding so the
			// two nests differ only in their plans.
			Nest bareTree = new Nest(9516, NestTestKit.dataPlan(NestTestKit.FAR_ORIGIN, Direction.EAST, 24));
			bareTree.stageEnd = off.stageEnd.clone(); bareTree.state = NestState.ACTIVE; bareTree.stage = 3;
			bareTree.planned = off.planned; bareTree.lastSim = g; bareTree.lastDay = day; bareTree.founded = day - 10;
			off.virtual.put("minecraft:zombie#normal", 3); bareTree.virtual.put("minecraft:zombie#normal", 3);
			// Each night uses a newly built environment with that nest's own bank, so neither nest
			// shares a bank with the other.
			for (int k = 1; k <= 4; k++) {
				ForgeTestKit.night(off, SimEnv.of(h.m_177100_()).withNights(2, 0, false).withCollectors(0).withCarriers(0).withBanks(id -> offBank), g, day, k);
				ForgeTestKit.night(bareTree, SimEnv.of(h.m_177100_()).withNights(2, 0, false).withCollectors(0).withCarriers(0).withBanks(id -> noForge), g, day, k);
			}
			// The two virtual maps must be equal and hold no smith.
			h.m_246336_(off.virtual.equals(bareTree.virtual) && off.virtual.getInt("zenrovel:blacksmith#-") == 0,
				"forge.enabled = false is not 1.8.2.1's night: " + off.virtual + " vs " + bareTree.virtual);
			h.m_177412_();
		});
	}

	/** The smith comes out onto its spot while the nest is HOT, hammers with the furnace lit, and is banked
	 *  once the nest cools to WARM, after which the furnace goes out. */
	@GameTest(m_177046_ = "arena", m_177043_ = "sz_forge_smith_work", m_177042_ = 900)
	public static void smithWorksAtTheForge(GameTestHelper h) {
		// The smith comes out onto its spot while the nest is HOT, hammers, and is banked within
		// 100 ticks of a switch to WARM, after which the furnace goes out.
		setup(h); forgeOn();
		whenLoaded(h, () -> {
			var level = h.m_177100_();
			Nest n = ForgeTestKit.forgeNest(h, NestTemp.HOT);
			ForgeTestKit.setUp(h, n);
			// Time is set to 6000 before the smith is put to sleep, so the hatch happens in
			// daylight hours.
			NestTestKit.time(h, 6000);
			// The smith starts as a sleeper in the bank; its uuid is how each step finds the live
			// mob.
			UUID smithId = ForgeTestKit.smithAsleep(h, n);
			NestLayout layout = NestManager.layout(n);
			BlockPos spot = layout.anchors().smithSpot, furnace = ForgeTestKit.cell(n, 0);

			// Arrays let the lambdas record a swing and the tick the smith came out, across steps.
			boolean[] hammered = new boolean[1]; long[] outSince = new long[1];
			h.m_177425_()
				// the smith hatches onto its spot with the forge job
				.m_177552_(() -> h.m_246336_(level.m_8791_(smithId) instanceof Mob,
					"The smith was not hatched" + NestTestKit.describe(h, n)))
				.m_177562_(() -> {
					Mob smith = (Mob) level.m_8791_(smithId);
					NestLink link = NestTestKit.link(smith);
					// A live smith must carry a NestLink with job SMITH and phase FORGE.
					h.m_246336_(link != null && link.job == Job.SMITH && link.phase == NestLink.Phase.FORGE,
						"The smith is " + (link != null ? link.job + "/" + link.phase : "unlinked"));
					// It must hatch within 1.5 blocks of the spot's centre.
					h.m_246336_(smith.m_20182_().m_82554_(Vec3.m_82539_(spot)) < 1.5,
						"The smith came out at " + rel(h, smith.m_20183_()));
					outSince[0] = level.m_46467_();
				})
				// it stays on its spot for 200 ticks of work and swings at some point
				.m_177552_(() -> {
					// The check repeats until 200 ticks have passed since it came out; each pass
					// requires the smith alive and within 2 blocks of its spot.
					Mob smith = (Mob) level.m_8791_(smithId);
					h.m_246336_(smith != null && smith.m_6084_(), "The smith was banked while HOT");
					h.m_246336_(smith.m_20182_().m_82554_(Vec3.m_82539_(spot)) <= 2.0,
						"The smith left its spot: " + rel(h, smith.m_20183_()));
					// Either of the two fields read from the mob counts as a swing; the flag is
					// OR-ed in, so one swing anywhere in the 200 ticks is enough.
					hammered[0] |= smith.f_20911_ || smith.f_20913_ > 0;
					h.m_246336_(level.m_46467_() - outSince[0] >= 200, "working");
				})
				.m_177562_(() -> {
					h.m_246336_(hammered[0], "The smith never swung its hammer");
					// While the smith works, the forge's furnace must be lit.
					h.m_246336_(level.m_8055_(furnace).m_61143_(FurnaceBlock.f_48684_), "The furnace is not lit while the smith works");

					// cool the nest to WARM: the smith is banked
					NestTestKit.forceTemp(n, NestTemp.WARM);
					outSince[0] = level.m_46467_();
				})
				.m_177552_(() -> {
					Entity e = level.m_8791_(smithId);
					// The wait lasts until the smith's entity is gone or no longer alive.
					h.m_246336_(!(e instanceof Mob m && m.m_6084_()), "The smith was not banked when WARM");
				})
				// banked within 100 ticks, and then the furnace goes out
				.m_177562_(() -> h.m_246336_(level.m_46467_() - outSince[0] <= 100, "The smith was banked too late"))
				.m_177552_(() -> h.m_246336_(!level.m_8055_(furnace).m_61143_(FurnaceBlock.f_48684_), "The furnace still glows"))
				.m_177543_();
		});
	}

	/** A player standing on the Smith's Spot keeps the smith in, while the forge's daily work still runs;
	 *  once the player has left the smith comes out, even with an item lying on the spot. */
	@GameTest(m_177046_ = "arena", m_177043_ = "sz_forge_smith_spot", m_177042_ = 600)
	public static void smithSpotTaken(GameTestHelper h) {
		// While a player stands on the smith's spot the smith stays banked but the daily forging
		// still runs; once the player leaves, the smith comes out, even onto a dropped item.
		setup(h); forgeOn();
		whenLoaded(h, () -> {
			ServerLevel level = h.m_177100_();
			Nest n = ForgeTestKit.forgeNest(h, NestTemp.HOT);
			ForgeTestKit.setUp(h, n);
			NestTestKit.time(h, 6000);
			BlockPos spot = NestManager.layout(n).anchors().smithSpot;

			// a player stands on the spot before the smith is placed
			BlockPos rel = spot.m_121996_(h.m_177449_(BlockPos.f_121853_));
			ServerPlayer player = NestTestKit.player(h, rel.m_123341_(), rel.m_123343_());
			// Creative mode keeps the player from being targeted or harmed while standing there.
			player.m_143403_(GameType.CREATIVE);
			// The smith is banked after the player is placed, so the spot is already taken when it
			// first tries to come out.
			UUID smithId = ForgeTestKit.smithAsleep(h, n);
			long departed = level.m_46467_();
			h.m_177425_()
				.m_177552_(() -> h.m_246336_(level.m_46467_() - departed >= 60, "waiting"))
				.m_177562_(() -> {
					// After 60 ticks the smith's uuid must still have no entity in the level.
					h.m_246336_(level.m_8791_(smithId) == null, "The smith came out onto a player");
					// the day's work still runs: two made from four
					NestBank bank = NestManager.bank(level, n);
					// Four normal zombies make the daily work measurable: two pieces are made and
					// two zombies change key, leaving two normal ones.
					n.virtual.put("minecraft:zombie#normal", 4);
					// The day passed to daily is the level's day time divided by the 24000 ticks
					// of a day.
					NestForge.daily(n, bank, level.m_46468_() / 24000L, SimEnv.of(level), ForgeSettings.get());
					h.m_246336_(n.forge.made == 2 && n.virtual.getInt("minecraft:zombie#normal") == 2,
						"The forge made " + n.forge.made + ": " + n.virtual);
					// The test residents are removed, then the player leaves, so the only obstacle
					// left is the dropped item.
					n.virtual.clear();
					ZenroVelTests.leave(h, player);
					// an item dropped onto the spot does not block it
					ItemEntity dropped = new ItemEntity(level, spot.m_123341_() + 0.5, spot.m_123342_(), spot.m_123343_() + 0.5, new ItemStack(Items.f_42583_));
					level.m_7967_(dropped);
				})
				// the smith now comes out
				.m_177552_(() -> h.m_246336_(level.m_8791_(smithId) instanceof Mob,
					"The smith did not come out" + NestTestKit.describe(h, n)))
				.m_177543_();
		});
	}

	/** A furnace in the trophy alcove that holds a player's smelting keeps its lit state whether or not the smith
	 *  works; empty furnaces glow while the smith works and go out when it stops. */
	@GameTest(m_177046_ = "arena", m_177043_ = "sz_forge_lit", m_177042_ = 200)
	public static void playersSmeltingIsLeftAlone(GameTestHelper h) {
		// A player's furnace in a trophy alcove keeps its lit state while it holds items; emptied,
		// it is lit and put out with the forge's own furnace.
		setup(h); forgeOn();
		whenLoaded(h, () -> {
			ServerLevel level = h.m_177100_();
			Nest n = ForgeTestKit.forgeNest(h, NestTemp.WARM);
			ForgeTestKit.setUp(h, n);
			NestLayout layout = NestManager.layout(n);
			// The first trophy slot of the layout becomes the player's furnace cell.
			BlockPos alcove = layout.anchors().trophySlots.get(0).pos();

			// A player's furnace with ore and fuel in it.
			level.m_7731_(alcove, Blocks.f_50094_.m_49966_(), 3);
			AbstractFurnaceBlockEntity furnace = (AbstractFurnaceBlockEntity) level.m_7702_(alcove);
			// Slot 0 holds 4 of one item and slot 1 holds 2 of another, so the furnace is loaded
			// with contents.
			furnace.m_6836_(0, new ItemStack(Items.f_151050_, 4));
			furnace.m_6836_(1, new ItemStack(Items.f_42413_, 2));
			long now = level.m_46467_();
			// All four combinations of a working smith and a lit furnace are tried; each time the
			// tick must leave the lit flag as it was.
			for (boolean smithAwake : new boolean[] {true, false})
				for (boolean playerLit : new boolean[] {false, true}) {
					// The lit state is written with flag 2 only, so no block update reaches
					// neighbours.
					level.m_7731_(alcove, level.m_8055_(alcove).m_61124_(FurnaceBlock.f_48684_, playerLit), 2);
					// smithAt equal to now counts as a working smith, 1000 ticks earlier as a
					// stopped one, matching the later checks.
					n.smithAt = smithAwake ? now : now - 1000;
					NestForge.tick(level, n, layout, now);
					h.m_246336_(level.m_8055_(alcove).m_61143_(FurnaceBlock.f_48684_) == playerLit,
						"A player's furnace was set " + (playerLit ? "out" : "alight") + " (smith working: " + smithAwake + ")");
				}
			// Emptied, the alcove furnace is handled like the forge's own.
			furnace.m_6836_(0, ItemStack.f_41583_);
			furnace.m_6836_(1, ItemStack.f_41583_);
			n.smithAt = now;
			NestForge.tick(level, n, layout, now);
			// A working smith lights both the emptied alcove furnace and forge cell 0.
			h.m_246336_(level.m_8055_(alcove).m_61143_(FurnaceBlock.f_48684_) && level.m_8055_(ForgeTestKit.cell(n, 0)).m_61143_(FurnaceBlock.f_48684_),
				"The empty furnaces do not glow while the smith works");
			n.smithAt = now - 1000;
			// A stale smithAt puts both furnaces out again.
			NestForge.tick(level, n, layout, now);
			h.m_246336_(!level.m_8055_(alcove).m_61143_(FurnaceBlock.f_48684_) && !level.m_8055_(ForgeTestKit.cell(n, 0)).m_61143_(FurnaceBlock.f_48684_),
				"The furnaces glow after the smith stopped");
			h.m_177412_();
		});
	}

	/** Repair sweeps over the gate hall leave the forge's furniture alone and queue no repairs for it,
	 *  while rubble elsewhere in the hall is still queued. */
	@GameTest(m_177046_ = "arena", m_177043_ = "sz_forge_sweep", m_177042_ = 200)
	public static void furnitureSurvivesRepairSweep(GameTestHelper h) {
		// Repair sweeps over the gate hall must leave every forge piece unchanged and queue no
		// repair for it, while rubble elsewhere in the hall is still queued.
		setup(h); forgeOn();
		whenLoaded(h, () -> {
			ServerLevel level = h.m_177100_();
			Nest n = ForgeTestKit.forgeNest(h, NestTemp.WARM);
			ForgeTestKit.setUp(h, n);
			// The low four furniture bits must all be 1 before the sweeps begin.
			h.m_246336_((n.forge.furniture & 0x0F) == 15, "The forge is not set up");
			NestLayout layout = NestManager.layout(n);
			int hall = layout.roomUnit(RoomType.GATE_HALL);

			// Rubble in the hall that the sweep should queue for repair.
			BlockPos rare = NestTestKit.mini(h, 0, 1, 3);
			level.m_7731_(rare, Blocks.f_50069_.m_49966_(), 2);

			// Each piece's block state is recorded so it can be compared after 40 sweeps.
			Map<BlockPos, BlockState> before = new HashMap<>();
			for (NestFurniture.Piece p : NestFurniture.pieces(n, layout, false)) before.put(p.pos(), level.m_8055_(p.pos()));
			// 1024 repair ops per sweep gives the sweeps enough budget to reach every hall cell.
			SZConfig.testNestRepairOps = 1024;
			for (int i = 0; i < 40; i++) RepairSweep.sweep(level, n);

			for (NestFurniture.Piece p : NestFurniture.pieces(n, layout, false)) {
				// opAt finds the hall's op at this cell; a negative value means no op there, which
				// also passes.
				int op = NestTestKit.opAt(layout, hall, 0, p.pos());
				// Queue indices are relative to the unit, so the hall's start index is subtracted
				// from the op index.
				h.m_246336_(op < 0 || !n.site.repairQueued(hall, op - layout.units().get(hall).start()),
					"A repair was queued at the forge's " + p.bit());
				h.m_246336_(level.m_8055_(p.pos()) == before.get(p.pos()), "The sweep changed the forge's piece " + p.bit());
			}
			// the rubble was queued
			int op = NestTestKit.opAt(layout, hall, 0, rare);
			h.m_246336_(op >= 0 && n.site.repairQueued(hall, op - layout.units().get(hall).start()), "The rubble was not queued as in 1.8.2");
			h.m_177412_();
		});
	}

	/** A stock barrel whose display is stale is not looted twice: opening it shows nothing but is not cancelled,
	 *  the WARM pass clears it, and a chunk load queues it so a hopper below takes nothing. */
	@GameTest(m_177046_ = "arena", m_177043_ = "sz_forge_stale", m_177042_ = 400)
	public static void staleBarrelCannotBeLootedTwice(GameTestHelper h) {
		// A stale stock barrel must show nothing when opened yet the click is not cancelled; the
		// first WARM pass clears it, and a chunk load queues it so a hopper below takes nothing.
		setup(h); forgeOn();
		whenLoaded(h, () -> {
			ServerLevel level = h.m_177100_();
			Nest n = ForgeTestKit.forgeNest(h, NestTemp.WARM);
			ForgeTestKit.setUp(h, n);
			NestBank bank = NestManager.bank(level, n);
			ForgeStock stock = bank.forge;
			BlockPos barrel = ForgeTestKit.cell(n, 3);
			BarrelBlockEntity be = (BarrelBlockEntity) level.m_7702_(barrel);
			// Showing 12 iron and 4 coal, then restoring the same counts, moving the generation 7
			// ahead and marking the stock hidden leaves a barrel whose stamp is behind the paper.
			Runnable stale = () -> { // shows 12 iron and 4 coal in the barrel, then moves the stock on so the display is stale
				stock.iron = 12; stock.coal = 4; Stockpile.show(level, n, barrel, stock);
				stock.iron = 12; stock.coal = 4; stock.gen(stock.gen() + 7); stock.shown(false);
			};
			// The scene is built once before the click; it is built again after each check that
			// emptied it.
			stale.run();

			ServerPlayer player = NestTestKit.player(h, 3, 7);
			player.m_143403_(GameType.CREATIVE);
			// A right-click event on the barrel's top face is posted on the Forge event bus, as a
			// player's click would be.
			var click = new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, barrel,
				new BlockHitResult(Vec3.m_82512_(barrel), Direction.UP, barrel, false));
			MinecraftForge.EVENT_BUS.post(click);
			// The click must go through, the barrel must be empty, and the paper must still hold
			// 12 iron and 4 coal.
			h.m_246336_(!click.isCanceled() && ForgeTestKit.items(be) == 0 && stock.iron == 12 && stock.coal == 4,
				"Opened: the barrel holds " + ForgeTestKit.items(be) + ", the paper " + stock.items());

			// After the player leaves, the scene is built again for the WARM pass.
			ZenroVelTests.leave(h, player);
			stale.run();
			// The nest is set COLD and the forced temperature WARM, so the nest moves to WARM on
			// its own tick.
			n.temp = NestTemp.COLD; SZConfig.testNestForceTemp.put(n.id, NestTemp.WARM);
			h.m_177425_()
				.m_177552_(() -> h.m_246336_(n.temp == NestTemp.WARM, "Not WARM yet"))
				.m_177562_(() -> {
					// After the first WARM pass the barrel must be empty and the paper must hold
					// 12 + 4 = 16 items.
					h.m_246336_(ForgeTestKit.items(be) == 0 && stock.items() == 16,
						"The first WARM pass: the barrel holds " + ForgeTestKit.items(be) + ", the paper " + stock.items());
					stale.run();
					// a hopper below the stale barrel, then a chunk load
					level.m_7731_(barrel.m_7495_(), Blocks.f_50332_.m_49966_(), 3);
					// onChunkLoad scans the chunk holding the barrel; it must queue this nest's
					// id.
					NestForge.onChunkLoad(level.m_46745_(barrel));
					h.m_246336_(NestForge.staleQueued(n.id), "The chunk's stock barrel was not queued");
				})
				.m_177544_(1)
				.m_177562_(() -> {
					// One tick later the hopper must hold nothing, the barrel nothing, and the
					// paper 16.
					HopperBlockEntity hopper = (HopperBlockEntity) level.m_7702_(barrel.m_7495_());
					h.m_246336_(ForgeTestKit.items(hopper) == 0 && ForgeTestKit.items(be) == 0 && stock.items() == 16,
						"After the load: the hopper took " + ForgeTestKit.items(hopper) + ", the barrel holds " + ForgeTestKit.items(be));
					// The hopper cell is set to stone afterwards.
					level.m_7731_(barrel.m_7495_(), Blocks.f_50069_.m_49966_(), 3);
				})
				.m_177543_();
		});
	}

    /**
     * A stale stock barrel is cleared when opened, on chunk load and in the world step,
     * even with no layout cached for its nest.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_forge_stale_nolayout", m_177042_ = 800)
    public static void staleBarrelIsCheckedWithoutALayout(GameTestHelper helper) {
        // Same stale-barrel checks, with the layout evicted and the nest's check state dropped
        // each time.
        setup(helper);
        forgeOn();

        whenLoaded(helper, () -> {
            ServerLevel level = helper.m_177100_();
            Nest nest = ForgeTestKit.forgeNest(helper, NestTemp.WARM);
            ForgeTestKit.setUp(helper, nest);
            ForgeStock stock = NestManager.bank(level, nest).forge;

            BlockPos barrelPos = ForgeTestKit.cell(nest, 3);
            BarrelBlockEntity barrel = (BarrelBlockEntity) level.m_7702_(barrelPos);
            // Shows the stock in the barrel, then moves the stock on and drops the cached layout.
            Runnable open = () -> {
                stock.iron = 12;
                stock.coal = 4;
                Stockpile.show(level, nest, barrelPos, stock);
                stock.iron = 12;
                stock.coal = 4;
                stock.gen(stock.gen() + 7);
                stock.shown(false);
                LayoutCache.evict(nest.id);
                NestForge.uncheck(nest.id);
            };
            open.run();
            ServerPlayer creative = NestTestKit.player(helper, 3, 7);
            creative.m_143403_(GameType.CREATIVE);
            PlayerInteractEvent.RightClickBlock click = new PlayerInteractEvent.RightClickBlock(
                    creative, InteractionHand.MAIN_HAND, barrelPos,
                    new BlockHitResult(Vec3.m_82512_(barrelPos), Direction.UP, barrelPos, false));
            // The click must pass through, empty the barrel and leave 16 items on paper.
            MinecraftForge.EVENT_BUS.post(click);
            helper.m_246336_(!click.isCanceled() && ForgeTestKit.items(barrel) == 0
                            && stock.items() == 16,
                    "Opened with no layout: the barrel holds " + ForgeTestKit.items(barrel)
                            + ", the paper " + stock.items());
            ZenroVelTests.leave(helper, creative);
            // The scene is rebuilt before the chunk load, so the barrel is stale again.
            open.run();

            // A hopper below the barrel must not take the stale items before the check.
            level.m_7731_(barrelPos.m_7495_(), Blocks.f_50332_.m_49966_(), 3);
            NestForge.onChunkLoad(level.m_46745_(barrelPos));
            helper.m_246336_(NestForge.staleQueued(nest.id), "The chunk's stock barrel was not queued");
            helper.m_177425_()
                    .m_177544_(1)
                    .m_177562_(() -> {
                        // After one tick nothing may sit in the hopper or the barrel and the paper
                        // still holds 16.
                        HopperBlockEntity hopper = (HopperBlockEntity) level.m_7702_(barrelPos.m_7495_());
                        helper.m_246336_(ForgeTestKit.items(hopper) == 0
                                        && ForgeTestKit.items(barrel) == 0 && stock.items() == 16,
                                "Loaded with no layout: the hopper took " + ForgeTestKit.items(hopper)
                                        + ", the barrel holds " + ForgeTestKit.items(barrel));
                        level.m_7731_(barrelPos.m_7495_(), Blocks.f_50069_.m_49966_(), 3);
                        // The hopper is replaced by stone, and the scene is built once more; the
                        // barrel must then hold the 16 shown items.
                        open.run();
                        helper.m_246336_(ForgeTestKit.items(barrel) == 16,
                                "The stale barrel was not set up: " + ForgeTestKit.items(barrel));
                    })
                    .m_177552_(() -> helper.m_246336_(ForgeTestKit.items(barrel) == 0
                                    && stock.items() == 16,
                            "The world step did not check it: the barrel holds "
                                    + ForgeTestKit.items(barrel) + ", the paper " + stock.items()))
                    .m_177543_();
        });
    }

    /**
     * Fast-forwarding shifts every forge and larder day stamp back by the jumped days, so a
     * dead smith comes back and a diamond piece is still due right after the jump.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_forge_ffwd", m_177042_ = 200)
    public static void fastForwardKeepsForgeClocks(GameTestHelper helper) {
        // Fast-forwarding 10 days shifts every forge and larder day stamp back by 10; a smith dead
        // on day d is therefore back, and a diamond piece is due straight after.
        setup(helper);
        forgeOn();

        whenLoaded(helper, () -> {
            ServerLevel level = helper.m_177100_();
            // Today's game time and day come from the live level, so fastForward's at() can be
            // given the same values.
            long gameTime = level.m_46467_();
            long day = level.m_46468_() / 24000L;
            Nest nest = ForgeTestKit.dataNest(9520, 3, gameTime, day);
            // Six normal zombies give the recruitment a population to work with.
            nest.virtual.put("minecraft:zombie#normal", 6);
            nest.forge.ready = true;
            // Every stamp is set to today, so after the shift each must read day - 10.
            nest.forge.smithDied = day;
            nest.forge.diamondDay = day;
            nest.forge.fetchDay = day;
            nest.forge.brokenDay = day;
            nest.larder.huntDay = day;
            nest.larder.butcherDied = day;

            NestBank bank = new NestBank();
            // The fast-forward gets the quiet environment at the current game time and day time,
            // for 10 days.
            NestSim.fastForward(nest, ForgeTestKit.quiet(helper, bank).at(gameTime, level.m_46468_()), 10);

            // Ten days is more than the five after a death that the smith test requires, so one
            // smith must be back.
            helper.m_246336_(nest.virtual.getInt("zenrovel:blacksmith#-") == 1,
                    "The smith did not come back in 10 days: " + nest.virtual);
            helper.m_246336_(nest.forge.smithDied == day - 10 && nest.forge.diamondDay == day - 10
                            && nest.forge.fetchDay == day - 10 && nest.forge.brokenDay == day - 10
                            && nest.larder.huntDay == day - 10
                            && nest.larder.butcherDied == day - 10,
                    "The day stamps were not shifted: smith " + nest.forge.smithDied
                            + ", diamond " + nest.forge.diamondDay + " (day " + day + ")");

            // With the stamps shifted, the next daily run crafts a diamond piece.
            bank.sleepers.add(ForgeTestKit.sleeper(helper, nest, EntityType.f_20501_, Job.GUARD, null));
            ForgeTestKit.pending(bank, Blocks.f_50322_);
            bank.forge.diamond = 8;
            bank.forge.coal = 2;
            // The diamond stamp at day - 10 is more than seven days back, so the run must make a
            // piece and stamp today.
            NestForge.daily(nest, bank, day, ForgeTestKit.quiet(helper, bank), ForgeSettings.get());
            // The piece counts whether it is on a sleeper or on a virtual resident's diamond
            // warrior key.
            helper.m_246336_(nest.forge.diamondDay == day
                            && ForgeTestKit.diamonds(bank) + nest.virtual.getInt("minecraft:zombie#warrior:diamond") == 1,
                    "No diamond piece after the fast-forward: " + ForgeTestKit.gear(bank) + " " + nest.virtual);
            helper.m_177412_();
        });
    }

    /**
     * The smith ignores creative players, defends its forge against a nearby survivor,
     * drops a target too far from the forge and stays near its smithing spot.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_forge_smith_fight", m_177042_ = 900)
    public static void smithDefendsTheForge(GameTestHelper helper) {
        // The smith ignores creative players, targets a survival player near its forge, drops a
        // target 11 blocks away and stays near its spot.
        setup(helper);
        forgeOn();

        whenLoaded(helper, () -> {
            ServerLevel level = helper.m_177100_();
            Nest nest = ForgeTestKit.forgeNest(helper, NestTemp.HOT);
            ForgeTestKit.setUp(helper, nest);
            NestTestKit.time(helper, 6_000L);
            UUID id = ForgeTestKit.smithAsleep(helper, nest);
            BlockPos forge = NestManager.layout(nest).anchors().smithSpot;

            // The watcher stands at (11, 9); judging by the check that follows, it is the creative
            // player the smith must ignore.
            ServerPlayer watcher = NestTestKit.watcher(helper, 11, 9);
            // residents holds the two survival players so later steps can compare targets and
            // remove them.
            Object[] residents = new Object[2];
            long[] morningAt = new long[1];

            helper.m_177425_()
                    .m_177552_(() -> helper.m_246336_(level.m_8791_(id) instanceof Mob,
                            "The smith was not hatched"))
                    .m_177562_(() -> morningAt[0] = level.m_46467_())
                    .m_177552_(() -> {
                        Mob smith = (Mob) level.m_8791_(id);
                        // For 60 ticks after hatching, the smith must have no target.
                        helper.m_246336_(smith.m_5448_() == null,
                                "The smith went for a creative player");
                        helper.m_246336_(level.m_46467_() - morningAt[0] >= 60, "waiting");
                    })
                    .m_177562_(() -> {
                        ZenroVelTests.leave(helper, watcher);
                        // A survival player at (12, 6) is placed once the watcher leaves.
                        residents[0] = NestTestKit.player(helper, 12, 6);
                    })
                    .m_177552_(() -> helper.m_246336_(
                            ((Mob) level.m_8791_(id)).m_5448_() == residents[0],
                            "The smith does not defend its forge"))
                    .m_177562_(() -> {
                        ZenroVelTests.leave(helper, (ServerPlayer) residents[0]);
                        // The player at (0, 0) is 11 blocks from the forge per the inline note; it
                        // is forced as the smith's target.
                        residents[1] = NestTestKit.player(helper, 0, 0);   // 11 from the forge
                        // Force the far player as target; the smith has to drop it.
                        Mob smith = (Mob) level.m_8791_(id);
                        smith.m_6710_((ServerPlayer) residents[1]);
                    })
                    .m_177552_(() -> helper.m_246336_(((Mob) level.m_8791_(id)).m_5448_() == null,
                            "The smith chases a player 11 from its forge"))
                    .m_177562_(() -> {
                        Mob smith = (Mob) level.m_8791_(id);
                        // It must then be within 12 blocks of its spot.
                        helper.m_246336_(smith.m_20182_().m_82554_(Vec3.m_82539_(forge)) <= 12,
                                "The smith ran off");
                    })
                    .m_177543_();
        });
    }

    /** A data nest with a virtual smith and six sleeping zombies: two guards, two workers, two foragers. */
    private static Nest stoneNest(GameTestHelper helper, int id, NestBank bank, long gameTime, long day) {
        Nest nest = ForgeTestKit.dataNest(id, 3, gameTime, day);
        nest.virtual.put("zenrovel:blacksmith#-", 1);
        for (Job job : new Job[] {Job.GUARD, Job.GUARD, Job.WORKER, Job.WORKER, Job.FORAGER, Job.FORAGER}) {
            bank.sleepers.add(ForgeTestKit.sleeper(helper, nest, EntityType.f_20501_, job, null));
        }
        return nest;
    }

    /**
     * Screamers enough that the nest never counts under the heart-call line, so no random recruit
     * arrives at night. They are specials: the forge's census and the mine allowance ignore them.
     */
    private static void crowd(Nest nest) {
        // Adds HEART_CALL_BELOW screamers to whatever screamers the map holds, via addTo.
        nest.virtual.addTo("zenrovel:screamer#-", NestSim.HEART_CALL_BELOW);
    }

    /** A data nest with a virtual smith, a crowd and two sleeping guards with empty hands. */
    private static Nest guardNest(GameTestHelper helper, int id, NestBank bank, long gameTime, long day) {
        Nest nest = ForgeTestKit.dataNest(id, 3, gameTime, day);
        nest.virtual.put("zenrovel:blacksmith#-", 1);
        crowd(nest);
        // Two empty hands take exactly one sword and one axe, the two pieces of a plain night.
        for (int i = 0; i < 2; i++) {
            bank.sleepers.add(ForgeTestKit.sleeper(helper, nest, EntityType.f_20501_, Job.GUARD, null));
        }
        return nest;
    }

    /**
     * Lists the main-hand item of every sleeper with the given job, in bank order, as short item
     * names separated by spaces.
     */
    private static String hands(NestBank bank, Job job) {
        StringBuilder out = new StringBuilder();
        for (NestBank.Sleeper sleeper : bank.sleepers) {
            if (sleeper.job == job) {
                ItemStack hand = SleeperGear.get(sleeper.nbt, EquipmentSlot.MAINHAND);
                // An empty hand shows as "-"; other items use the description id with the
                // "item.minecraft." prefix removed, giving names like "stone_sword".
                out.append(hand.m_41619_() ? "-"
                        : hand.m_41720_().m_5524_().replace("item.minecraft.", "")).append(' ');
            }
        }
        // The trailing space is trimmed, so two guards with swords read exactly "stone_sword
        // stone_sword".
        return out.toString().trim();
    }

    /**
     * Stone gear is forged night by night: swords for the guards, then an axe for a forager,
     * each marked, worn and keyed. With forge tools on, the workers also get pickaxes.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_forge_stone", m_177042_ = 200)
    public static void stoneGearAlwaysComes(GameTestHelper helper) {
        // Stone gear is forged night by night for a stone nest: swords first, then an axe, then
        // nothing; with forge tools on, pickaxes for the workers.
        setup(helper);
        forgeOn();

        whenLoaded(helper, () -> {
            long gameTime = 9_000_000L;
            long day = 400L;
            NestBank bank = new NestBank();
            Nest nest = stoneNest(helper, 9530, bank, gameTime, day);
            SimEnv env = ForgeTestKit.quiet(helper, bank);
            // The nest's worker points are recorded before forging, to check later that the swords
            // did not change them.
            double points = NestSim.points(nest, env);
            // jobsDirty is cleared so the night's forging must be what sets it.
            nest.jobsDirty = false;
            // Night 1 makes two pieces, both stone swords for the two guards, and marks jobs
            // dirty.
            ForgeTestKit.night(nest, env, gameTime, day, 1);
            helper.m_246336_(nest.forge.made == 2
                            && "stone_sword stone_sword".equals(hands(bank, Job.GUARD)) && nest.jobsDirty,
                    "Night 1: made " + nest.forge.made + ", guards hold " + hands(bank, Job.GUARD));
            // Night 2 makes one more, three in total, and a forager holds a stone axe.
            ForgeTestKit.night(nest, env, gameTime, day, 2);
            helper.m_246336_(nest.forge.made == 3 && hands(bank, Job.FORAGER).contains("stone_axe"),
                    "Night 2: made " + nest.forge.made + ", foragers hold " + hands(bank, Job.FORAGER));
            // The third night makes nothing more.
            ForgeTestKit.night(nest, env, gameTime, day, 3);
            helper.m_246336_(nest.forge.made == 3 && bank.forge.rack.isEmpty(),
                    "Night 3 made something: " + nest.forge.made + ", rack " + bank.forge.rack);

            for (NestBank.Sleeper sleeper : bank.sleepers) {
                ItemStack hand = SleeperGear.get(sleeper.nbt, EquipmentSlot.MAINHAND);
                if (hand.m_41619_()) {
                    continue;
                }
                // Forged pieces come 14 to 36% worn with an 8.5% drop chance.
                double worn = (double) hand.m_41773_() / hand.m_41776_();
                // Each held piece must be marked by this nest, worn in range, and carry the 0.085
                // drop chance.
                helper.m_246336_(Forged.nestOf(hand) == nest.id
                                && worn >= 0.14 && worn <= 0.36
                                && Math.abs(SleeperGear.dropChance(sleeper.nbt, EquipmentSlot.MAINHAND)
                                        - 0.085F) < 1e-06,
                        "A forged piece: " + hand + ", worn " + worn + ", drop "
                                + SleeperGear.dropChance(sleeper.nbt, EquipmentSlot.MAINHAND));
                // The held piece sets the sleeper's kind key.
                String expected = hand.m_150930_(Items.f_42425_)
                        ? "minecraft:zombie#warrior:stone" : "minecraft:zombie#breaker:stone";
                helper.m_246336_(expected.equals(sleeper.kind), "A sleeper holding " + hand + " is " + sleeper.kind);
            }
            // The forged gear leaves the nest's worker points unchanged.
            helper.m_246336_(Math.abs(NestSim.points(nest, env) - points) < 1.0E-9,
                    "The swords changed the nest's worker points");

            // With forge tools on, workers get pickaxes and become miners.
            SZConfig.testForgeTools = true;
            NestBank toolBank = new NestBank();
            Nest tools = stoneNest(helper, 9531, toolBank, gameTime, day);
            SimEnv toolEnv = ForgeTestKit.quiet(helper, toolBank);
            ForgeTestKit.night(tools, toolEnv, gameTime, day, 1);
            ForgeTestKit.night(tools, toolEnv, gameTime, day, 2);
            // By the end of night 2 four pieces are made and both workers hold stone pickaxes.
            helper.m_246336_(tools.forge.made == 4
                            && "stone_pickaxe stone_pickaxe".equals(hands(toolBank, Job.WORKER)),
                    "Night 2 with tools: made " + tools.forge.made + ", workers hold " + hands(toolBank, Job.WORKER));
            for (NestBank.Sleeper sleeper : toolBank.sleepers) {
                // Every worker's key must be the stone miner key.
                helper.m_246336_(sleeper.job != Job.WORKER || "minecraft:zombie#miner:stone".equals(sleeper.kind),
                        "A worker with a pickaxe is " + sleeper.kind);
            }
            // The third night arms a forager with an axe.
            ForgeTestKit.night(tools, toolEnv, gameTime, day, 3);
            helper.m_246336_(tools.forge.made == 5 && hands(toolBank, Job.FORAGER).contains("stone_axe"),
                    "Night 3 with tools: made " + tools.forge.made);
            helper.m_177412_();
        });
    }

    /** Virtual residents take forged tools by changing their kind key, and leave armour on the rack. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_forge_virtual", m_177042_ = 200)
    public static void virtualResidentsTakeToolsByKey(GameTestHelper helper) {
        // With no sleepers, forged tools reach virtual residents by changing a key, while armour
        // stays on the rack.
        setup(helper);
        forgeOn();

        whenLoaded(helper, () -> {
            ServerLevel level = helper.m_177100_();
            long gameTime = 9_000_000L;
            long day = 400L;
            NestBank bank = new NestBank();   // no sleepers: only virtual residents
            Nest nest = ForgeTestKit.dataNest(9540, 3, gameTime, day);
            nest.virtual.put("zenrovel:blacksmith#-", 1);
            nest.virtual.put("minecraft:zombie#normal", 4);

            // An armour piece on the rack: no key can take it.
            ItemStack chain = Forged.mark(new ItemStack(Items.f_42465_), nest.id);
            bank.forge.rack.add(chain);
            // One piece per day makes the night produce exactly one sword.
            SZConfig.testForgePiecesPerDay = 1;
            // The total is taken so the check can require the night to keep the virtual count
            // unchanged.
            int total = nest.virtualTotal();
            ForgeTestKit.night(nest, ForgeTestKit.quiet(helper, bank), gameTime, day, 1);

            // One sword went to one key; the number never changed.
            String warrior = "minecraft:zombie#warrior:stone";
            // One normal zombie becomes a stone warrior: 1 warrior, 3 normal, same total.
            helper.m_246336_(nest.virtual.getInt(warrior) == 1
                            && nest.virtual.getInt("minecraft:zombie#normal") == 3
                            && nest.virtualTotal() == total,
                    "The sword did not go to a key: " + nest.virtual);
            helper.m_246336_(bank.forge.rack.size() == 1
                            && bank.forge.rack.get(0).m_150930_(Items.f_42465_),
                    "A virtual resident took armour");

            // A resident created from the key is equipped with a stone sword.
            Mob mob = ResidentKind.parse(warrior).create(level);
            // equip receives the mob's own random source, the day and the level's difficulty.
            ResidentKind.parse(warrior).equip(mob, mob.m_217043_(), day, level.m_46791_());
            helper.m_246336_(mob.m_21205_().m_150930_(Items.f_42425_),
                    "The key gives " + mob.m_21205_());
            mob.m_146870_();
            helper.m_177412_();
        });
    }

    /** Without a smith nothing is forged, but the rack is still handed out. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_forge_nosmith", m_177042_ = 200)
    public static void noSmithNoNewGear(GameTestHelper helper) {
        // Without a smith nothing is forged, but pieces already on the rack are still handed out.
        setup(helper);
        forgeOn();

        whenLoaded(helper, () -> {
            long gameTime = 9_000_000L;
            long day = 400L;
            NestBank bank = new NestBank();
            Nest nest = ForgeTestKit.dataNest(9550, 3, gameTime, day);
            for (int i = 0; i < 3; i++) {
                bank.sleepers.add(ForgeTestKit.sleeper(helper, nest, EntityType.f_20501_, Job.GUARD, null));
            }
            // The smith died and has not come back.
            nest.forge.ready = true;
            // smithDied set to day + 1 means the smith has not come back by night 1.
            nest.forge.smithDied = day + 1;

            bank.forge.iron = 5;
            // One marked stone sword sits on the rack, with 5 iron in stock.
            bank.forge.rack.add(Forged.mark(new ItemStack(Items.f_42425_), nest.id));
            ForgeTestKit.night(nest, ForgeTestKit.quiet(helper, bank), gameTime, day, 1);
            // Nothing made, no smith, and the 5 iron untouched.
            helper.m_246336_(nest.forge.made == 0 && !NestForge.hasSmith(nest, bank) && bank.forge.iron == 5,
                    "Something was made without a smith");
            // The rack is emptied and one guard holds the stone sword.
            helper.m_246336_(bank.forge.rack.isEmpty()
                            && hands(bank, Job.GUARD).contains("stone_sword"),
                    "The Rack was not handed out: " + bank.forge.rack);
            helper.m_177412_();
        });
    }

    /**
     * A forged sword is no keepsake and drops at its own chance, and a forged pickaxe
     * wears when a zombie mines with it.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_forge_drops", m_177042_ = 400)
    public static void forgedGearDropsLikeVanilla(GameTestHelper helper) {
        // Forged swords are not keepsakes and drop at their own 8.5 percent chance; a forged
        // pickaxe wears when its zombie mines.
        setup(helper);
        forgeOn();

        whenLoaded(helper, () -> {
            ServerLevel level = helper.m_177100_();
            ServerPlayer killer = NestTestKit.player(helper, 2, 2);
            // 400 kills at 0.085 give 34 expected drops.
            int dropped = 0;
            int kills = 400;
            // No-brains mode is on for the loop and is switched off in the finally block even if a
            // kill throws.
            SZConfig.testNoBrains = true;
            try {
                for (int i = 0; i < kills; i++) {
                    Zombie zombie = EntityType.f_20501_.m_20615_(level);
                    CompoundTag nbt = new CompoundTag();
                    zombie.m_20086_(nbt);
                    // The zombie's saved tags get a sword marked by nest 1 with drop chance 0.085
                    // before the mob is built from them.
                    SleeperGear.set(nbt, EquipmentSlot.MAINHAND,
                            Forged.mark(new ItemStack(Items.f_42383_), 1), 0.085F);
                    Mob mob = (Mob) EntityType.m_20645_(nbt, level, e -> e);
                    // A random uuid is set, since each loaded mob would otherwise share the uuid
                    // from the saved tags of its original zombie.
                    mob.m_20084_(UUID.randomUUID());
                    BlockPos at = helper.m_177449_(new BlockPos(7, 2, 7));
                    mob.m_6027_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5);
                    level.m_7967_(mob);
                    // A forged sword must never count as a keepsake, which would change its drop.
                    helper.m_246336_(!Keepsakes.isKeepsake(mob, EquipmentSlot.MAINHAND),
                            "A forged sword is a keepsake");
                    // 1000 damage from the player ensures a kill, and a kill by a player lets the
                    // drop chance apply.
                    mob.m_6469_(level.m_269111_().m_269075_(killer), 1000.0F);
                    // Items within 4 blocks of the spawn cell are checked for the forged mark and
                    // then removed, so the next kill starts clean.
                    for (ItemEntity item : level.m_45976_(ItemEntity.class,
                            new AABB(at).m_82400_(4.0))) {
                        if (Forged.isForged(item.m_32055_())) {
                            dropped++;
                        }
                        item.m_146870_();
                    }
                }
            } finally {
                SZConfig.testNoBrains = false;
            }
            // An 8.5% drop chance, with room for chance over 400 kills.
            double share = (double) dropped / kills;
            helper.m_246336_(share >= 0.04 && share <= 0.14,
                    "Forged swords dropped " + dropped + " of " + kills);

            // A forged pickaxe takes wear when its zombie mines stone.
            SZConfig.testRoles = true;
            Zombie zombie = helper.m_177168_(EntityType.f_20501_, 9, 2, 9);
            zombie.m_8061_(EquipmentSlot.MAINHAND,
                    Forged.mark(new ItemStack(Items.f_42427_), 1));
            // The drop chance is set to 0.085 the same way a forged piece's is.
            zombie.m_21409_(EquipmentSlot.MAINHAND, 0.085F);
            Roles.wearTool(zombie, Blocks.f_50069_.m_49966_());
            helper.m_246336_(zombie.m_21205_().m_41773_() == 1,
                    "A forged pickaxe does not wear: " + zombie.m_21205_().m_41773_());
            zombie.m_146870_();
            helper.m_177412_();
        });
    }

    // -----------------------------------------------------------------------
    //  冶炼要煤
    // -----------------------------------------------------------------------

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_forge_smelt", m_177042_ = 200)
    public static void smeltingNeedsCoal(GameTestHelper h) {
        // Smelting needs coal or leftover fuel; the station bits change the batch size, and a
        // pending furnace counts on a paper night.
        setup(h);
        forgeOn();
        whenLoaded(h, () -> {
            var s = ForgeSettings.get();
            ForgeStock f;

            // ---- 一组矿 + 一块煤 --------------------------------------------------
            f = new ForgeStock(() -> {});
            f.raw = 20;
            f.coal = 1;
            // 20 raw and 1 coal with no station: one coal gives 8 iron, leaving 12 raw, no coal
            // and no fuel.
            h.m_246336_(NestForge.smelt(f, 0, s) == 8 && f.coal == 0 && f.fuel == 0 && f.iron == 8 && f.raw == 12,
                    "Raw 20, coal 1: " + f.iron);
            // Without coal or fuel the second call smelts 0 and raw stays 12; iron stays 8, so the
            // return counts only this call's output.
            f.coal = 0;
            h.m_246336_(NestForge.smelt(f, 0, s) == 0 && f.raw == 12, "Smelted without coal");

            // ---- 炉子 / 高炉 ------------------------------------------------------
            int furnace = Station.FURNACE.bit, blast = Station.BLAST.bit;
            f.iron = 0;
            f.raw = 40;
            f.coal = 10;
            // A furnace with 40 raw and 10 coal smelts 16 and burns 2 coal, so 8 per coal.
            h.m_246336_(NestForge.smelt(f, furnace, s) == 16 && f.coal == 8, "A furnace: " + f.iron + ", coal " + f.coal);
            // The blast furnace alone also returns 16, on the stock the furnace call left.
            h.m_246336_(NestForge.smelt(f, blast, s) == 16, "A blast furnace smelted " + f.iron);

            f.raw = 40;
            f.iron = 0;
            // With both bits and 40 fresh raw, the call returns 32, the sum of the two stations'
            // 16.
            h.m_246336_(NestForge.smelt(f, furnace | blast, s) == 32, "Both smelted " + f.iron);

            // ---- 燃料是按份数烧的 --------------------------------------------------
            f.iron = 0;
            f.raw = 3;
            f.coal = 1;
            f.fuel = 0;
            // 3 raw and 1 coal: the coal becomes 8 portions, 3 are used, 5 remain in fuel.
            h.m_246336_(NestForge.smelt(f, 0, s) == 3 && f.coal == 0 && f.fuel == 5, "The last coal's fuel: " + f.fuel);
            f.raw = 10;
            // 10 raw with coal 0 smelts only the 5 leftover portions, so leftover fuel carries
            // from one call to the next.
            h.m_246336_(NestForge.smelt(f, 0, s) == 5 && f.fuel == 0 && f.coal == 0, "The fuel carried over: " + f.iron);

            // ---- 有一座待建的炉子，过一夜 ------------------------------------------
            long g = 9_000_000L;
            long day = 400L;
            NestBank bank = new NestBank();
            Nest n = ForgeTestKit.dataNest(9600, 3, g, day);
            n.virtual.put("zenrovel:blacksmith#-", 1);
            crowd(n);
            // A pending furnace is added to the bank, with 20 raw and 3 coal.
            ForgeTestKit.pending(bank, Blocks.f_50094_);
            bank.forge.raw = 20;
            bank.forge.coal = 3;
            ForgeTestKit.night(n, ForgeTestKit.quiet(h, bank), g, day, 1);
            // The night smelts 16, leaving 4 raw and 1 coal: the pending furnace's batch, using 2
            // coal at 8 per coal.
            h.m_246336_(bank.forge.iron == 16 && bank.forge.raw == 4 && bank.forge.coal == 1,
                    "The day with a pending furnace: iron " + bank.forge.iron);
            h.m_177412_();
        });
    }

    // -----------------------------------------------------------------------
    //  铁器跟着铁走
    // -----------------------------------------------------------------------

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_forge_iron", m_177042_ = 200)
    public static void ironGearFollowsIron(GameTestHelper h) {
        // Iron gear follows the iron stock: with coal the guards get iron swords; without coal the
        // iron stays in stock; with forge armour off, no chest pieces are made.
        setup(h);
        forgeOn();
        whenLoaded(h, () -> {
            long g = 9_000_000L;
            long day = 400L;
            NestBank bank = new NestBank();
            Nest n = stoneNest(h, 9610, bank, g, day);

            // 20 iron and 5 coal are enough for several iron pieces.
            bank.forge.iron = 20;
            bank.forge.coal = 5;
            var env = ForgeTestKit.quiet(h, bank);
            ForgeTestKit.night(n, env, g, day, 1);
            // Night 1 gives both guards iron swords and uses 2 of the 5 coal.
            h.m_246336_("iron_sword iron_sword".equals(hands(bank, Job.GUARD)) && bank.forge.coal == 3,
                    "Night 1: " + ForgeTestKit.gear(bank));
            ForgeTestKit.night(n, env, g, day, 2);
            ForgeTestKit.night(n, env, g, day, 3);

            // After three nights: six pieces made, all coal spent and 16 of the 20 iron used, with
            // three of the chest item and one of the axe item counted.
            h.m_246336_(n.forge.made == 6
                            && bank.forge.coal == 0
                            && bank.forge.iron == 4
                            && ForgeTestKit.count(bank, Items.f_42465_) == 3
                            && ForgeTestKit.count(bank, Items.f_42428_) == 1,
                    "3 nights: made " + n.forge.made + ", coal " + bank.forge.coal + ", iron "
                            + bank.forge.iron + ": " + ForgeTestKit.gear(bank));

            // 没有砧子，这些都做不出来
            for (var late : List.of(Items.f_42469_, Items.f_42470_, Items.f_42471_,
                    Items.f_42466_, Items.f_42467_)) {
                h.m_246336_(ForgeTestKit.count(bank, late) == 0, "Made without an anvil: " + late);
            }

            // 没有煤：铁不动
            NestBank cold = new NestBank();
            // With no coal, three nights make three pieces that use no iron: two stone swords, no
            // chest pieces, iron still 20.
            Nest s0 = stoneNest(h, 9611, cold, g, day);
            cold.forge.iron = 20;
            var coldEnv = ForgeTestKit.quiet(h, cold);
            for (int k = 1; k <= 3; k++) {
                ForgeTestKit.night(s0, coldEnv, g, day, k);
            }
            h.m_246336_(s0.forge.made == 3
                            && cold.forge.iron == 20
                            && ForgeTestKit.count(cold, Items.f_42425_) == 2
                            && ForgeTestKit.count(cold, Items.f_42465_) == 0,
                    "Coal 0: " + ForgeTestKit.gear(cold));

            // forge.armour = false
            SZConfig.testForgeArmour = false;
            NestBank bare = new NestBank();
            Nest s1 = stoneNest(h, 9612, bare, g, day);
            bare.forge.iron = 20;
            bare.forge.coal = 5;
            var bareEnv = ForgeTestKit.quiet(h, bare);
            for (int k = 1; k <= 3; k++) {
                ForgeTestKit.night(s1, bareEnv, g, day, k);
            }
            h.m_246336_(s1.forge.made == 3 && ForgeTestKit.count(bare, Items.f_42383_) == 2
                            && ForgeTestKit.count(bare, Items.f_42386_) == 1
                            && ForgeTestKit.count(bare, Items.f_42465_) == 0,
                    "forge.armour = false: " + ForgeTestKit.gear(bare));
            h.m_177412_();
        });
    }

    // -----------------------------------------------------------------------
    //  砧子：铁甲与修补
    // -----------------------------------------------------------------------

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_forge_anvil", m_177042_ = 200)
    public static void anvilMakesArmourAndRepairs(GameTestHelper h) {
        // An anvil lets the forge make three pieces a night including iron armour; its pieces are
        // nearly new; it repairs worn chest plates with iron; and stations off disables both.
        setup(h);
        forgeOn();
        whenLoaded(h, () -> {
            long g = 9_000_000L;
            long day = 400L;
            NestBank bank = new NestBank();
            Nest n = stoneNest(h, 9620, bank, g, day);
            // A pending anvil counts as a station on a paper night in this test.
            ForgeTestKit.pending(bank, Blocks.f_50322_);

            var env = ForgeTestKit.quiet(h, bank);
            // Each night refills iron and coal to 64, so the only limit is the three-per-night
            // rate checked after it.
            for (int k = 1; k <= 6; k++) {
                bank.forge.iron = 64;
                bank.forge.coal = 64;
                ForgeTestKit.night(n, env, g, day, k);
                h.m_246336_(n.forge.made == 3 * k, "Night " + k + " with an anvil: made " + n.forge.made);
            }
            // After six nights: six chestplates, six of the leggings item and three of the third
            // armour item.
            h.m_246336_(
                    ForgeTestKit.count(bank, Items.f_42469_) == 6 && ForgeTestKit.count(bank, Items.f_42470_) == 6
                            && ForgeTestKit.count(bank, Items.f_42471_) == 3,
                    "Armour with an anvil: " + ForgeTestKit.gear(bank));

            // 做出来穿在身上的几乎是新的
            for (var s : bank.sleepers) {
                var chest = SleeperGear.get(s.nbt, EquipmentSlot.CHEST);
                h.m_246336_(chest.m_41773_() <= chest.m_41776_() * 0.11, "An anvil's piece is worn: " + chest.m_41773_());
            }

            // ---- 修 --------------------------------------------------------------
            NestBank worn = new NestBank();
            Nest s2 = ForgeTestKit.dataNest(9621, 3, g, day);
            s2.virtual.put("zenrovel:blacksmith#-", 1);
            for (int i = 0; i < 3; i++) {
                var s = ForgeTestKit.sleeper(h, s2, EntityType.f_20501_, Job.GUARD, new ItemStack(Items.f_42425_));
                var chest = new ItemStack(Items.f_42469_);
                // Damage set to 60 percent of max leaves 40 percent, as the note says.
                chest.m_41721_((int) (chest.m_41776_() * 0.60)); // 还剩四成
                SleeperGear.set(s.nbt, EquipmentSlot.CHEST, chest, 0.085F);
                worn.sleepers.add(s);
            }
            ForgeTestKit.pending(worn, Blocks.f_50322_);
            // Five iron pays for the repairs; each repair must cost one iron.
            worn.forge.iron = 5;

            // forge.stations = false —— 连砧子一起关
            SZConfig.testForgeStations = false;
            // With stations off, the night must not repair, so the iron stays 5; the switch is
            // reset to null after.
            ForgeTestKit.night(s2, ForgeTestKit.quiet(h, worn), g, day, 1);
            h.m_246336_(worn.forge.iron == 5, "Repaired with forge.stations = false");
            SZConfig.testForgeStations = null;

            // 开了，三块里修两块：铁两块
            ForgeTestKit.night(s2, ForgeTestKit.quiet(h, worn), g, day, 2);
            int broken = 0;
            for (var s : worn.sleepers) {
                var chest = SleeperGear.get(s.nbt, EquipmentSlot.CHEST);
                // left here is the damage ratio: below 0.11 counts as repaired, above 0.59 as
                // still worn.
                double left = (double) chest.m_41773_() / chest.m_41776_();
                if (left < 0.11) {
                    broken++;
                }
                // Each plate must be in one of those two states, never part repaired.
                h.m_246336_(left < 0.11 || left > 0.59, "A chestplate " + left + " worn");
            }
            h.m_246336_(broken == 2 && worn.forge.iron == 3, "Repairs: " + broken + ", iron left " + worn.forge.iron);

            // forge.stations = false
            SZConfig.testForgeStations = false;
            NestBank plain = new NestBank();
            Nest s3 = stoneNest(h, 9622, plain, g, day);
            ForgeTestKit.pending(plain, Blocks.f_50322_);
            plain.forge.iron = 64;
            plain.forge.coal = 64;
            ForgeTestKit.night(s3, ForgeTestKit.quiet(h, plain), g, day, 1);
            ForgeTestKit.night(s3, ForgeTestKit.quiet(h, plain), g, day, 2);
            h.m_246336_(
                    s3.forge.made == 4 && ForgeTestKit.count(plain, Items.f_42469_) == 0,
                    "forge.stations = false: " + ForgeTestKit.gear(plain));
            h.m_177412_();
        });
    }

    // -----------------------------------------------------------------------
    //  钻石器只用真钻石做
    // -----------------------------------------------------------------------

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_forge_diamond", m_177042_ = 200)
    public static void diamondGearOnlyFromRealDiamonds(GameTestHelper h) {
        // Diamond pieces need real diamonds and an anvil, come at most one per seven days, cap at
        // two, are replaced after a loss, and respect the max tier setting.
        setup(h);
        forgeOn();
        whenLoaded(h, () -> {
            long g = 9_000_000L;
            long day = 400L;

            // 没有钻石，做不出钻石件
            NestBank none = new NestBank();
            Nest s0 = guardNest(h, 9630, none, g, day);
            ForgeTestKit.pending(none, Blocks.f_50322_);
            // No diamonds, only coal: night 1 must make no diamond piece.
            none.forge.coal = 10;
            ForgeTestKit.night(s0, ForgeTestKit.quiet(h, none), g, day, 1);
            h.m_246336_(ForgeTestKit.diamonds(none) == 0, "A diamond piece from nothing");

            // 有钻石：一件一件出，隔七天一件
            NestBank bank = new NestBank();
            Nest n = guardNest(h, 9631, bank, g, day);
            ForgeTestKit.pending(bank, Blocks.f_50322_);
            // Eight diamonds and ten coal with a pending anvil.
            bank.forge.diamond = 8;
            bank.forge.coal = 10;
            var env = ForgeTestKit.quiet(h, bank);

            // Night 1 makes one diamond sword, using 2 diamonds, and stamps diamondDay as day + 1.
            ForgeTestKit.night(n, env, g, day, 1);
            h.m_246336_(ForgeTestKit.count(bank, Items.f_42388_) == 1 && bank.forge.diamond == 6
                            && n.forge.diamondDay == day + 1,
                    "Night 1: " + ForgeTestKit.gear(bank));

            // Nights 2 to 7 fall within seven days of that stamp, so none may add a second piece.
            for (int k = 2; k <= 7; k++) {
                ForgeTestKit.night(n, env, g, day, k);
            }
            h.m_246336_(ForgeTestKit.diamonds(bank) == 1, "A diamond piece within 7 days: " + ForgeTestKit.gear(bank));

            // Night 8 is seven days after night 1; it must make the second diamond piece, of the
            // other item.
            ForgeTestKit.night(n, env, g, day, 8);
            h.m_246336_(ForgeTestKit.diamonds(bank) == 2 && ForgeTestKit.count(bank, Items.f_42475_) == 1,
                    "Night 8: " + ForgeTestKit.gear(bank));

            // 第三件不出
            n.forge.diamondDay = -1;
            bank.forge.diamond = 8;
            ForgeTestKit.night(n, env, g, day, 9);
            h.m_246336_(ForgeTestKit.diamonds(bank) == 2, "A third diamond piece: " + ForgeTestKit.gear(bank));

            // 丢了钻石剑，再补一把
            for (var s : bank.sleepers) {
                if (SleeperGear.get(s.nbt, EquipmentSlot.MAINHAND).m_150930_(Items.f_42388_)) {
                    SleeperGear.set(s.nbt, EquipmentSlot.MAINHAND, ItemStack.f_41583_, 0.085F);
                    s.kind = com.zenrovel.nest.ResidentKind.ofSaved(s.nbt, s.job);
                }
            }
            // Night 10 must replace it, back at two pieces with one sword.
            ForgeTestKit.night(n, env, g, day, 10);
            h.m_246336_(ForgeTestKit.diamonds(bank) == 2 && ForgeTestKit.count(bank, Items.f_42388_) == 1,
                    "After a loss: " + ForgeTestKit.gear(bank));

            // ---- 没砧子什么都出不了 ------------------------------------------------
            NestBank noAnvil = new NestBank();
            // No pending anvil: diamonds and coal alone make no diamond piece.
            Nest n2 = guardNest(h, 9632, noAnvil, g, day);
            noAnvil.forge.diamond = 8;
            noAnvil.forge.coal = 10;
            ForgeTestKit.night(n2, ForgeTestKit.quiet(h, noAnvil), g, day, 1);
            h.m_246336_(ForgeTestKit.diamonds(noAnvil) == 0, "A diamond piece without an anvil");

            // ---- forge.maxTier = iron ----------------------------------------------
            SZConfig.testForgeMaxTier = "iron";
            NestBank capped = new NestBank();
            Nest n3 = guardNest(h, 9633, capped, g, day);
            ForgeTestKit.pending(capped, Blocks.f_50322_);
            capped.forge.diamond = 8;
            capped.forge.coal = 10;
            ForgeTestKit.night(n3, ForgeTestKit.quiet(h, capped), g, day, 1);
            h.m_246336_(ForgeTestKit.diamonds(capped) == 0, "A diamond piece with forge.maxTier = iron");

            // ---- forge.maxTier = stone ---------------------------------------------
            SZConfig.testForgeMaxTier = "stone";
            NestBank stone = new NestBank();
            Nest n4 = guardNest(h, 9634, stone, g, day);
            ForgeTestKit.pending(stone, Blocks.f_50322_);
            stone.forge.iron = 20;
            stone.forge.raw = 10;
            stone.forge.coal = 10;
            ForgeTestKit.night(n4, ForgeTestKit.quiet(h, stone), g, day, 1);
            h.m_246336_(
                    ForgeTestKit.count(stone, Items.f_42425_) == 1 && ForgeTestKit.count(stone, Items.f_42383_) == 0
                            && stone.forge.iron == 20 && stone.forge.raw == 10,
                    "forge.maxTier = stone: " + ForgeTestKit.gear(stone));
            h.m_177412_();
        });
    }

    // -----------------------------------------------------------------------
    //  锻造台：升级
    // -----------------------------------------------------------------------

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_forge_upgrade", m_177042_ = 200)
    public static void smithingTableUpgrades(GameTestHelper h) {
        // A smithing table swaps the nest's own forged pieces on a sleeper for better ones from
        // the rack, returning iron; pieces that are renamed, enchanted, unmarked or another nest's
        // stay.
        setup(h);
        forgeOn();
        whenLoaded(h, () -> {
            long g = 9_000_000L;
            long day = 400L;

            // 一天的预算归零：这几件一个都做不出来，只验换装本身
            SZConfig.testForgePiecesPerDay = 0;
            NestBank bank = new NestBank();
            Nest n = ForgeTestKit.dataNest(9640, 3, g, day);
            n.virtual.put("zenrovel:blacksmith#-", 1);
            crowd(n);

            // 一把剑、一件胸甲，都是这个巢自己打出来的
            var guard = ForgeTestKit.sleeper(h, n, EntityType.f_20501_, Job.GUARD,
                    Forged.mark(new ItemStack(Items.f_42425_), n.id));
            var ironChest = Forged.mark(new ItemStack(Items.f_42469_), n.id);
            SleeperGear.set(guard.nbt, EquipmentSlot.CHEST, ironChest, 0.085F);
            bank.sleepers.add(guard);
            // The rack holds an iron sword and a better chest piece, also marked by this nest.
            bank.forge.rack.add(Forged.mark(new ItemStack(Items.f_42383_), n.id));
            bank.forge.rack.add(Forged.mark(new ItemStack(Items.f_42473_), n.id));

            // 没有锻造台：什么都不换
            var env = ForgeTestKit.quiet(h, bank);
            // Without a smithing table the night swaps nothing: the stone sword stays and the rack
            // keeps its two pieces.
            ForgeTestKit.night(n, env, g, day, 1);
            h.m_246336_(
                    SleeperGear.get(guard.nbt, EquipmentSlot.MAINHAND).m_150930_(Items.f_42425_)
                            && bank.forge.rack.size() == 2,
                    "Swapped without a smithing table: " + ForgeTestKit.gear(bank));

            // 有了锻造台就换上
            ForgeTestKit.pending(bank, Blocks.f_50625_);
            ForgeTestKit.night(n, env, g, day, 2);
            // The guard then holds the iron sword and the better chest piece, the rack is empty, 4
            // iron is back in stock, and the kind is iron warrior.
            h.m_246336_(
                    SleeperGear.get(guard.nbt, EquipmentSlot.MAINHAND).m_150930_(Items.f_42383_)
                            && SleeperGear.get(guard.nbt, EquipmentSlot.CHEST).m_150930_(Items.f_42473_)
                            && bank.forge.rack.isEmpty()
                            && bank.forge.iron == 4
                            && "minecraft:zombie#warrior:iron".equals(guard.kind),
                    "The upgrades: " + ForgeTestKit.gear(bank) + ", iron back " + bank.forge.iron + ", kind "
                            + guard.kind);

            // 钻石件不换
            h.m_246336_(
                    !com.zenrovel.nest.forge.ForgePlanner.swappable(
                            Forged.mark(new ItemStack(Items.f_42388_), n.id), 0.085F, n.id),
                    "A diamond piece is swappable");

            // ---- 换装只换自己家的活儿 ---------------------------------------------
            NestBank others = new NestBank();
            // A second nest, whose guards hold five different swords, has a pending table and one
            // iron sword added to the rack per guard.
            Nest n2 = ForgeTestKit.dataNest(9641, 3, g, day);
            n2.virtual.put("zenrovel:blacksmith#-", 1);
            ForgeTestKit.pending(others, Blocks.f_50625_);

            var named = Forged.mark(new ItemStack(Items.f_42425_), n2.id);
            named.m_41714_(Component.m_237113_("Pointy"));
            var enchanted = Forged.mark(new ItemStack(Items.f_42425_), n2.id);
            enchanted.m_41663_(Enchantments.f_44986_, 1);

            // Only the first sword is plain and marked by this nest, but it gets drop chance 2.0
            // instead of 0.085.
            var held = List.of(
                    Forged.mark(new ItemStack(Items.f_42425_), n2.id),
                    named, // 改过名
                    enchanted, // 附了魔
                    new ItemStack(Items.f_42425_), // 没标记
                    Forged.mark(new ItemStack(Items.f_42425_), n2.id + 1) // 别家的活儿
                    );
            for (int i = 0; i < held.size(); i++) {
                var s = ForgeTestKit.sleeper(h, n2, EntityType.f_20501_, Job.GUARD, null);
                // Each sleeper's kind is recomputed after its hand is set, so the forge sees the
                // held sword in the key.
                SleeperGear.set(s.nbt, EquipmentSlot.MAINHAND, held.get(i), i == 0 ? 2.0F : 0.085F);
                s.kind = com.zenrovel.nest.ResidentKind.ofSaved(s.nbt, s.job);
                others.sleepers.add(s);
                others.forge.rack.add(Forged.mark(new ItemStack(Items.f_42383_), n2.id));
            }
            ForgeTestKit.night(n2, ForgeTestKit.quiet(h, others), g, day, 1);
            // All five stone swords must remain and the rack must still hold five, so none of
            // these cases is swapped.
            h.m_246336_(
                    ForgeTestKit.count(others, Items.f_42425_) == 5 && others.forge.rack.size() == 5,
                    "A piece that is not the nest's own was swapped: " + ForgeTestKit.gear(others));
            h.m_177412_();
        });
    }

    // -----------------------------------------------------------------------
    //  磨刀石
    // -----------------------------------------------------------------------

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_forge_grind", m_177042_ = 200)
    public static void grindstoneSharpens(GameTestHelper h) {
        // A grindstone sharpens the two guards' new sword and axe; a pickaxe, or a sword made
        // without a grindstone, is not sharpened.
        setup(h);
        forgeOn();
        whenLoaded(h, () -> {
            long g = 9_000_000L;
            long day = 400L;
            NestBank bank = new NestBank();
            Nest n = guardNest(h, 9650, bank, g, day);
            // A pending grindstone in the bank.
            ForgeTestKit.pending(bank, Blocks.f_50623_);
            ForgeTestKit.night(n, ForgeTestKit.quiet(h, bank), g, day, 1);

            int sharp = 0;
            for (var s : bank.sleepers) {
                var hand = SleeperGear.get(s.nbt, EquipmentSlot.MAINHAND);
                // Each guard holds the stone sword or the stone axe.
                h.m_246336_(hand.m_150930_(Items.f_42425_) || hand.m_150930_(Items.f_42428_), "A guard holds " + hand);
                if (hand.getEnchantmentLevel(Enchantments.f_44977_) == 1) {
                    sharp++;
                }
            }
            // Both weapons carry the enchantment at level 1.
            h.m_246336_(sharp == 2, "Not sharpened: " + ForgeTestKit.gear(bank));

            // 工具磨不了
            var random = net.minecraft.util.RandomSource.m_216335_(1L);
            int grind = Station.GRINDSTONE.bit;
            // An order for a stone pickaxe made with the grindstone bit and nest 1.
            var pick = com.zenrovel.nest.forge.ForgePlanner.make(
                    new com.zenrovel.nest.forge.ForgePlanner.Order(
                            com.zenrovel.nest.forge.ForgePlanner.Piece.PICKAXE,
                            com.zenrovel.nest.forge.ForgePlanner.Tier.STONE,
                            0,
                            0,
                            0,
                            0),
                    grind,
                    1,
                    random);
            // 这把剑没有磨刀石就不磨
            var plain = com.zenrovel.nest.forge.ForgePlanner.make(
                    new com.zenrovel.nest.forge.ForgePlanner.Order(
                            com.zenrovel.nest.forge.ForgePlanner.Piece.SWORD,
                            com.zenrovel.nest.forge.ForgePlanner.Tier.STONE,
                            0,
                            0,
                            0,
                            0),
                    0,
                    1,
                    random);
            // Neither piece may carry the enchantment.
            h.m_246336_(
                    pick.getEnchantmentLevel(Enchantments.f_44977_) == 0
                            && plain.getEnchantmentLevel(Enchantments.f_44977_) == 0,
                    "Sharpened: a pickaxe, or a sword without a grindstone");
            h.m_177412_();
        });
    }

    // ---- THE FORGE -------------------------------------------------------

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_forge_shields", m_177042_ = 200)
    public static void craftingTableStocksShields(GameTestHelper h) {
        // A crafting table makes shields for the rack but does not put them in a guard's off hand;
        // without one, no shields.
        setup(h);
        forgeOn();

        whenLoaded(h, () -> {
            long gameTime = 9_000_000L, day = 400L;
            int nestId = 9660;

            /* ---- a pending crafting table: shields over three nights ---- */
            NestBank bank = new NestBank();
            Nest nest = ForgeTestKit.dataNest(nestId, 3, gameTime, day);
            nest.virtual.put("zenrovel:blacksmith#-", 1);
            crowd(nest);
            NestBank.Sleeper guard = ForgeTestKit.sleeper(h, nest, EntityType.f_20501_, Job.GUARD,
                new ItemStack(Items.f_42425_));
            bank.sleepers.add(guard);
            // Pending crafting table, 10 iron, one guard with a stone sword.
            ForgeTestKit.pending(bank, Blocks.f_50091_);
            bank.forge.iron = 10;
            SimEnv env = ForgeTestKit.quiet(h, bank);

            for (int i = 1; i <= 3; i++) ForgeTestKit.night(nest, env, gameTime, day, i);

            // After three nights: two shields on the rack, iron 8 (one each), and the guard's off
            // hand still empty.
            h.m_246336_(ForgeTestKit.count(bank, Items.f_42740_) == 2
                    && bank.forge.rack.size() == 2
                    && bank.forge.iron == 8
                    && SleeperGear.get(guard.nbt, EquipmentSlot.OFFHAND).m_41619_(),
                "Shields: " + ForgeTestKit.gear(bank));

            /* ---- without one, no shields ---- */
            NestBank naked = new NestBank();
            // A second nest with no crafting table makes no shield on night 1.
            Nest plain = ForgeTestKit.dataNest(nestId + 1, 3, gameTime, day);
            plain.virtual.put("zenrovel:blacksmith#-", 1);
            crowd(plain);
            naked.sleepers.add(ForgeTestKit.sleeper(h, plain, EntityType.f_20501_, Job.GUARD,
                new ItemStack(Items.f_42425_)));
            naked.forge.iron = 10;

            ForgeTestKit.night(plain, ForgeTestKit.quiet(h, naked), gameTime, day, 1);

            h.m_246336_(ForgeTestKit.count(naked, Items.f_42740_) == 0,
                "A shield without a crafting table");
            h.m_177412_();
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_forge_takeback", m_177042_ = 400)
    public static void takingAStationBackWeakensTheForge(GameTestHelper h) {
        // Breaking a trophy-room anvil must drop the station at once and raise an alarm; without
        // it, four nights make two pieces each and no anvil items.
        setup(h);
        forgeOn();

        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();

            /* ---- an anvil in the trophy room ---- */
            Nest nest = ForgeTestKit.forgeNest(h, NestTemp.WARM);
            NestLayout layout = NestManager.layout(nest);
            // The first trophy slot gets an anvil, which readStations must report as a station.
            BlockPos anvil = layout.anchors().trophySlots.get(0).pos();
            level.m_7731_(anvil, Blocks.f_50322_.m_49966_(), 3);

            h.m_246336_(NestForge.readStations(level, nest, layout)
                    && Station.ANVIL.in(nest.forge.stations),
                "The anvil is not a station: " + nest.forge.stations);

            /* ---- a player takes it back ---- */
            ServerPlayer mine = NestTestKit.player(h, 3, 7);
            // The player breaks the anvil through its game mode handler.
            h.m_246336_(mine.f_8941_.m_9280_(anvil), "The player could not break the anvil");

            long gameTime = 9_000_000L, day = 400L;

            /* ---- one tick later the break has been handled ---- */
            h.m_177425_().m_177544_(1).m_177562_(() -> {
                // One tick later the anvil bit must be gone from the nest's stations and exactly
                // one alarm must have been counted.
                h.m_246336_(!Station.ANVIL.in(nest.forge.stations)
                        && NestForge.alarms == 1,
                    "Taken back: stations " + nest.forge.stations
                        + ", alarms " + NestForge.alarms);
                NestBank bank = new NestBank();
                // A paper nest copies the stations mask, now without the anvil.
                Nest stone = stoneNest(h, 9670, bank, gameTime, day);
                stone.forge.stations = nest.forge.stations;
                bank.forge.iron = 64;
                bank.forge.coal = 64;
                SimEnv env = ForgeTestKit.quiet(h, bank);
                for (int i = 1; i <= 4; i++) ForgeTestKit.night(stone, env, gameTime, day, i);
                // Four nights at two pieces per night make 8, and neither anvil-only item may
                // appear.
                h.m_246336_(stone.forge.made == 8
                        && ForgeTestKit.count(bank, Items.f_42470_)
                            + ForgeTestKit.count(bank, Items.f_42466_) == 0,
                    "Without the anvil: made " + stone.forge.made
                        + ": " + ForgeTestKit.gear(bank));

                /* ---- an anvil that is only pending is not a station ---- */
                ForgeTestKit.pending(bank, Blocks.f_50322_);
                ForgeTestKit.night(stone, env, gameTime, day, 5);
                h.m_246336_(stone.forge.made == 11,
                    "A pending anvil does not count: made " + stone.forge.made);
            }).m_177543_();
        });
    }

    /** A broken forge goes cold until its furnace is back; a furnace whose cell
     *  is built over keeps it cold for good. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_forge_smashed", m_177042_ = 1600)
    public static void smashedForgeGoesCold(GameTestHelper h) {
        // A broken furnace makes the forge cold and stops forging until it is rebuilt; a furnace
        // cell built over with another block keeps the forge cold.
        setup(h);
        forgeOn();

        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest nest = ForgeTestKit.forgeNest(h, NestTemp.WARM);
            ForgeTestKit.setUp(h, nest);
            BlockPos furnace = ForgeTestKit.cell(nest, 0);

            // The day comes from the server's overworld, the same clock the break stamp uses.
            long day = level.m_7654_().m_129783_().m_46468_() / 24000L;
            NestBank bank = new NestBank();
            // A smith sleeper and two guards make the bank able to forge once the furnace is back.
            bank.sleepers.add(ForgeTestKit.sleeper(h, nest, ModEntities.BLACKSMITH.get(), Job.SMITH, null));
            bank.sleepers.add(ForgeTestKit.sleeper(h, nest, EntityType.f_20501_, Job.GUARD, null));
            bank.sleepers.add(ForgeTestKit.sleeper(h, nest, EntityType.f_20501_, Job.GUARD, null));

            // Held in an array so the later steps can replace the player.
            ServerPlayer[] vandal = {NestTestKit.player(h, 3, 7)};
            h.m_246336_(vandal[0].f_8941_.m_9280_(furnace), "The player could not break the furnace");

            h.m_177425_().m_177544_(1).m_177562_(() -> {
                // One tick after the break, brokenDay is today and cold is true.
                h.m_246336_(nest.forge.brokenDay == day && NestForge.cold(nest),
                    "Not cold: broken " + nest.forge.brokenDay);
                // The daily run must make nothing while cold.
                NestForge.daily(nest, bank, day, SimEnv.of(level), ForgeSettings.get());
                h.m_246336_(nest.forge.made == 0,
                    "A cold forge made " + nest.forge.made);

                /* ---- it comes back ---- */
                ZenroVelTests.leave(h, vandal[0]);
                // Day time moves forward two days after the player leaves.
                level.m_8615_(level.m_46468_() + 48_000L);
            }).m_177552_(() -> h.m_246336_(
                level.m_8055_(furnace).m_60713_(Blocks.f_50094_)
                    && nest.forge.brokenDay == -1L,
                "The furnace is not back: broken " + nest.forge.brokenDay)).m_177562_(() -> {
                /* ---- and it works again ---- */
                int made = nest.forge.made;
                // At least one piece must be made after the rebuild.
                NestForge.daily(nest, bank, day, SimEnv.of(level), ForgeSettings.get());
                h.m_246336_(nest.forge.made - made >= 1,
                    "The forge did not work again: made " + (nest.forge.made - made));

                /* ---- a second break ---- */
                vandal[0] = NestTestKit.player(h, 3, 7);
                // A new player breaks the furnace a second time.
                h.m_246336_(vandal[0].f_8941_.m_9280_(furnace), "The second break");
            }).m_177544_(1).m_177562_(() -> {
                /* The cell is built over, so the furnace cannot come back. */
                level.m_7731_(furnace, Blocks.f_50705_.m_49966_(), 3);
                ZenroVelTests.leave(h, vandal[0]);
                // Two more days pass after the player leaves.
                level.m_8615_(level.m_46468_() + 48_000L);
            }).m_177552_(() -> h.m_246336_((nest.forge.skipped & 1) != 0,
                "The furnace's cell was not skipped")).m_177562_(() -> {
                // The forge stays cold, and the planks still stand.
                h.m_246336_(NestForge.cold(nest)
                        && level.m_8055_(furnace).m_60713_(Blocks.f_50705_),
                    "The forge is not cold for good");
                // The nest forge command must mention the skip reason.
                h.m_246336_(NestTestKit.command(h, "zenrovel nest forge " + nest.id)
                        .has("zenrovel.forge.why.skipped"),
                    "nest forge does not say why");

                /* ---- still cold once the broken day is cleared ---- */
                nest.forge.brokenDay = -1L;
                int made = nest.forge.made;
                NestForge.daily(nest, bank, day + 9L, SimEnv.of(level), ForgeSettings.get());
                h.m_246336_(NestForge.cold(nest) && nest.forge.made == made,
                    "A forge skipped at its setup is not cold: made " + (nest.forge.made - made));
            }).m_177543_();
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_forge_leather", m_177042_ = 200)
    public static void leatherMakesLeatherArmour(GameTestHelper h) {
        // Leather armour is made from leather alone; when an anvil, iron and coal are also there,
        // iron is used instead and the leather is untouched.
        setup(h);
        forgeOn();

        whenLoaded(h, () -> {
            long gameTime = 9_000_000L, day = 400L;
            int nestId = 9680;

            /* ---- leather and nothing else: leather armour ---- */
            NestBank bank = new NestBank();
            Nest nest = ForgeTestKit.dataNest(nestId, 3, gameTime, day);
            nest.virtual.put("zenrovel:blacksmith#-", 1);
            crowd(nest);
            NestBank.Sleeper guard = ForgeTestKit.sleeper(h, nest, EntityType.f_20501_, Job.GUARD,
                new ItemStack(Items.f_42425_));
            bank.sleepers.add(guard);
            // 20 leather and no other material.
            bank.forge.leather = 20;
            SimEnv env = ForgeTestKit.quiet(h, bank);

            ForgeTestKit.night(nest, env, gameTime, day, 1);

            // One night gives the guard a leather chest and leather legs and leaves 5 leather, so
            // the two pieces use 15.
            h.m_246336_(SleeperGear.get(guard.nbt, EquipmentSlot.CHEST).m_150930_(Items.f_42408_)
                    && SleeperGear.get(guard.nbt, EquipmentSlot.LEGS).m_150930_(Items.f_42462_)
                    && bank.forge.leather == 5,
                "Leather: " + ForgeTestKit.gear(bank) + ", left " + bank.forge.leather);

            /* ---- with an anvil, iron and coal as well, iron wins ----
               and the leather is left untouched. */
            NestBank rich = new NestBank();
            Nest nest2 = ForgeTestKit.dataNest(nestId + 1, 3, gameTime, day);
            nest2.virtual.put("zenrovel:blacksmith#-", 1);
            crowd(nest2);
            NestBank.Sleeper guard2 = ForgeTestKit.sleeper(h, nest2, EntityType.f_20501_, Job.GUARD,
                new ItemStack(Items.f_42425_));
            rich.sleepers.add(guard2);
            // Pending anvil, 20 leather, 20 iron and 5 coal.
            ForgeTestKit.pending(rich, Blocks.f_50322_);
            rich.forge.leather = 20;
            rich.forge.iron = 20;
            rich.forge.coal = 5;

            ForgeTestKit.night(nest2, ForgeTestKit.quiet(h, rich), gameTime, day, 1);

            // The guard gets an iron chestplate and leggings, and all 20 leather remain.
            h.m_246336_(SleeperGear.get(guard2.nbt, EquipmentSlot.CHEST).m_150930_(Items.f_42469_)
                    && SleeperGear.get(guard2.nbt, EquipmentSlot.LEGS).m_150930_(Items.f_42470_)
                    && rich.forge.leather == 20,
                "Iron did not win: " + ForgeTestKit.gear(rich));
            h.m_177412_();
        });
    }

    /** The Rack is handed out to the raid party at the muster, and nobody left
     *  at home is armed from it. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_forge_party", m_177042_ = 200)
    public static void raidPartyIsArmedAtTheMuster(GameTestHelper h) {
        // When a raid musters, rack pieces go to the party; sleepers staying home get nothing.
        setup(h);
        forgeOn();
        // Raids may start at any time, travel cost is 0 ticks per block, and owners count as home.
        SZConfig.testRaidAnyTime = true;   //  raid at any time of day
        SZConfig.testRaidTicksPerBlock = 0;
        SZConfig.testRaidOwnersHome = true;

        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            // The raid nest sits 160 blocks along x and starts COLD, so the muster happens on
            // paper.
            Nest nest = RaidTestKit.raidNest(h, 160, 0, NestTemp.COLD);
            NestBank bank = NestManager.bank(level, nest);

            // Six forager sleepers start with burrow -1.
            for (int i = 0; i < 6; i++) NestTestKit.sleeper(h, nest, null, Job.FORAGER, -1);
            Map<UUID, Integer> restsAt = new HashMap<>();
            // Each sleeper's gear score is recorded, so a member's score can be compared after the
            // muster.
            bank.sleepers.forEach(s -> restsAt.put(s.uuid, RaidDirector.gear(s.nbt)));

            // The rack gets two marked swords and two chest pieces.
            for (int i = 0; i < 2; i++) {
                bank.forge.rack.add(Forged.mark(new ItemStack(Items.f_42383_), nest.id));
                bank.forge.rack.add(Forged.mark(new ItemStack(Items.f_42465_), nest.id));
            }

            // A paper raid on a target at (7, 7) whose owner is absent.
            Raid r = RaidTestKit.paperRaid(h, nest,
                RaidTestKit.target(h, nest, 7, 7, new UUID[]{RaidTestKit.absent(h, 7, 7)}));

            List<NestBank.Sleeper> party = RaidTestKit.members(level, nest, r.id);
            // At least two members must go, and the rack must be empty, its pieces counted among
            // the bank's gear.
            h.m_246336_(party.size() >= 2, "Too few sleepers went: " + party.size());
            h.m_246336_(bank.forge.rack.isEmpty()
                    && ForgeTestKit.count(bank, Items.f_42383_) == 2
                    && ForgeTestKit.count(bank, Items.f_42465_) == 2,
                "The Rack was not handed to the party: " + ForgeTestKit.gear(bank));

            int armed = 0;
            // For each member, the gear score must not drop; members holding a forged sword must
            // score higher and drop it at 0.085.
            for (NestBank.Sleeper s : party) {
                boolean gotSword = SleeperGear.get(s.nbt, EquipmentSlot.MAINHAND).m_150930_(Items.f_42383_);
                armed += gotSword ? 1 : 0;
                h.m_246336_(RaidDirector.gear(s.nbt) >= restsAt.get(s.uuid),
                    "A member's gear got worse");
                if (gotSword) {
                    h.m_246336_(RaidDirector.gear(s.nbt) > restsAt.get(s.uuid)
                            && Math.abs(SleeperGear.dropChance(s.nbt, EquipmentSlot.MAINHAND) - 0.085F) < 1.0E-6,
                        "An armed member's gear: " + RaidDirector.gear(s.nbt));
                }
            }
            // Exactly two members receive swords.
            h.m_246336_(armed == 2,
                "Swords went to " + armed + " members: " + ForgeTestKit.gear(bank));

            // Every sleeper not in this raid has an empty main hand.
            for (NestBank.Sleeper s : bank.sleepers) {
                h.m_246336_(s.raid == r.id || SleeperGear.get(s.nbt, EquipmentSlot.MAINHAND).m_41619_(),
                    "One left at home was armed");
            }
            h.m_177412_();
        });
    }

    /** Hangs a bell from a block above it and returns the bell's absolute position. */
    private static BlockPos ceilingBell(GameTestHelper h, int x, int z) {
        // A stone block at y 4 gives the bell something to hang from at y 3.
        h.m_177107_(x, 4, z, Blocks.f_50069_);
        h.m_177112_(x, 3, z, Blocks.f_50680_.m_49966_().m_61124_(BellBlock.f_49680_, BellAttachType.CEILING));
        return h.m_177449_(new BlockPos(x, 3, z));
    }

    /** <i>stealsBells</i> on and off, both sides of <i>stealsVillageBells</i>,
     *  and a stolen bell set up in the nest. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_forge_bell_steal", m_177042_ = 1800)
    public static void marauderStealsABell(GameTestHelper h) {
        // With bell stealing on, a Marauder steals a player's ceiling bell; village bells are loot
        // only when that setting allows; bells are not loot with stealing off; a brought bell is
        // set up in a trophy alcove as a station.
        setup(h);
        SZConfig.testStealsBells = true;

        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            // Items that could attract the thief are cleared around the arena.
            ForgeTestKit.noLootAround(h);

            BlockPos bell = ceilingBell(h, 11, 8);
            // Villagers within 40 blocks are discarded, so the bell is no village's bell.
            level.m_45976_(AbstractVillager.class, new AABB(bell).m_82400_(40.0)).forEach(Entity::m_146870_);
            // If the arena chunk counts as a village chunk anyway, the village setting is forced
            // true, so the bell is still loot.
            boolean villageChunk = MarauderRaidGoal.villageChunk(level, bell);
            SZConfig.testStealsVillageBells = villageChunk ? Boolean.TRUE : null;
            // The bell must exist and be lootable before the thief is spawned.
            h.m_246336_(level.m_8055_(bell).m_60713_(Blocks.f_50680_) && MarauderRaidGoal.lootable(level, level.m_8055_(bell), bell),
                "No player's bell to steal: " + level.m_8055_(bell) + ", villager near "
                    + MarauderRaidGoal.villagerNear(level, bell));

            MarauderZombie[] thief = new MarauderZombie[]{
                h.m_177168_(ModEntities.MARAUDER.get(), 3, 2, 8)
            };
            // The wait ends when the thief carries the bell item and the bell block on its back.
            h.m_177425_().m_177552_(() -> h.m_246336_(
                thief[0].carried().m_150930_(Items.f_42777_) && thief[0].getCarriedBlock() != null
                    && thief[0].getCarriedBlock().m_60713_(Blocks.f_50680_),
                "(no bell on its back yet: " + thief[0].carried() + ")")).m_177562_(() -> {
                h.m_246336_(!level.m_8055_(bell).m_60713_(Blocks.f_50680_),
                    "The bell is still there");
                /* A carried bell is drawn as the bell item; a furnace is not. */
                h.m_246336_(MarauderZombie.drawnAsItem(thief[0].getCarriedBlock()).m_150930_(Items.f_42777_)
                        && MarauderZombie.drawnAsItem(Blocks.f_50094_.m_49966_()).m_41619_(),
                    "A carried bell is not drawn as the bell item (or a furnace is)");
                thief[0].m_146870_();
                SZConfig.testStealsVillageBells = null;

                /* ---- stealsVillageBells unset ---- */
                BlockState floor = Blocks.f_50680_.m_49966_();
                level.m_45976_(AbstractVillager.class, new AABB(bell).m_82400_(40.0)).forEach(Entity::m_146870_);
                // With villagers gone, a bell is loot exactly when the chunk is not a village
                // chunk.
                h.m_246336_(MarauderRaidGoal.lootable(level, floor, bell) == !villageChunk,
                    "A player's bell is not loot");
                // A villager at (3, 3) makes villagerNear true, and by default the bell is then
                // not loot.
                Entity villager = h.m_177321_(EntityType.f_20492_, 3, 2, 3);
                h.m_246336_(MarauderRaidGoal.villagerNear(level, bell)
                        && !MarauderRaidGoal.lootable(level, floor, bell),
                    "A village's bell is loot by default");
                // The village setting on makes the same bell loot.
                SZConfig.testStealsVillageBells = true;
                h.m_246336_(MarauderRaidGoal.lootable(level, floor, bell),
                    "stealsVillageBells: a village's bell is not loot");
                villager.m_146870_();

                /* ---- stealsBells false: no bell is loot ---- */
                SZConfig.testStealsBells = false;
                h.m_246336_(!MarauderRaidGoal.lootable(level, floor, bell),
                    "stealsBells off: a bell is loot");
                // A new bell is hung, and a new thief is placed.
                ceilingBell(h, 11, 8);
                thief[0] = h.m_177168_(ModEntities.MARAUDER.get(), 3, 2, 8);
            }).m_177544_(100).m_177562_(() -> {
                // After 100 ticks, the bell still stands and the thief has no loot and no target.
                h.m_246336_(level.m_8055_(bell).m_60713_(Blocks.f_50680_)
                        && !thief[0].hasLoot() && thief[0].lootTarget == null,
                    "stealsBells off: it went for the bell: " + thief[0].carried() + ", target "
                        + thief[0].lootTarget);
                // A bed is placed, which must be stolen while the bell is left.
                RaidTestKit.bed(h, 11, 12);
            }).m_177552_(() -> h.m_246336_(thief[0].carried().m_204117_(ItemTags.f_13146_),
                "(the bed is not on its back yet: " + thief[0].carried() + ")")).m_177562_(() -> {
                h.m_246336_(level.m_8055_(bell).m_60713_(Blocks.f_50680_),
                    "stealsBells off: the bell went too");
                thief[0].m_146870_();

                /* ---- what he brings back ---- */
                RaidTestKit.clearItems(h);
                // Bell stealing on again and the forge switched on before founding the forge nest.
                SZConfig.testStealsBells = true;
                forgeOn();

                Nest nest = ForgeTestKit.forgeNest(h, NestTemp.WARM);
                NestLayout layout = NestManager.layout(nest);
                BlockState hung = Blocks.f_50680_.m_49966_().m_61124_(BellBlock.f_49680_, BellAttachType.CEILING);
                // freeSlot finds a free trophy alcove for the hung bell.
                Anchors.TrophySlot slot = Treasury.freeSlot(level, nest, layout, hung);
                h.m_246336_(slot != null, "No free alcove for the bell");

                MarauderZombie brought = ModEntities.MARAUDER.get().m_20615_(level);
                brought.m_20219_(Vec3.m_82539_(layout.anchors().greatHall));
                level.m_7967_(brought);
                // The thief takes the bell and the bell item, and arrive must set it up in the
                // slot.
                brought.m_147272_();
                brought.take(hung, new ItemStack(Items.f_42777_));
                h.m_246336_(NestThieves.arrive(level, nest, brought, slot), "The bell was not set up");

                BlockState set = level.m_8055_(slot.pos());
                // The placed bell is floor-attached and faces the slot's facing.
                h.m_246336_(set.m_60713_(Blocks.f_50680_)
                        && set.m_61143_(BellBlock.f_49680_) == BellAttachType.FLOOR
                        && set.m_61143_(BellBlock.f_49679_) == slot.facing(),
                    "The bell in the alcove: " + set + " (the room is " + slot.facing() + ")");
                // The thief has handed it over, and BELL is among the nest's stations.
                h.m_246336_(!brought.hasLoot() && Station.BELL.in(nest.forge.stations),
                    "Not handed over, or no station: " + nest.forge.stations);
                brought.m_146870_();
            }).m_177543_();
        });
    }

    /**
     * Reads the current value of the attribute that ANVIL_DRAG modifies, with every modifier
     * applied.
     */
    private static double speed(Mob mob) {
        return mob.m_21133_(Attributes.f_22279_);
    }

    /* ---- the anvil thief -------------------------------------------- */

    /** Any anvil, chipped or damaged alike, slows its carrier to sqrt(0.6) of
     *  its speed, also after a save; handing it over, dropping it or dying
     *  lifts the drag. A furnace or a bed does not slow. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_forge_anvil_drag", m_177042_ = 200)
    public static void anvilIsDraggedSlowly(GameTestHelper h) {
        // Any anvil slows its carrier to sqrt(0.6) of its speed, also after a save; handing over,
        // dropping or dying ends the slowdown; a furnace or bed does not slow.
        setup(h);
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            MarauderZombie m = h.m_177321_(ModEntities.MARAUDER.get(), 4, 2, 4);
            double base = speed(m);
            // sqrt(0.6) is about 0.775, the ratio required after taking an anvil.
            double anvil = Math.sqrt(0.6);

            m.take(Blocks.f_50322_.m_49966_(), new ItemStack(Items.f_42146_));
            h.m_246336_(Math.abs(speed(m) / base - anvil) < 0.001,
                    "With an anvil: x" + speed(m) / base);
            // The carrier's save is loaded into a new Marauder, which must show the same slowdown.
            CompoundTag tag = m.m_20240_(new CompoundTag());
            MarauderZombie again = ModEntities.MARAUDER.get().m_20615_(level);
            again.m_20258_(tag);
            h.m_246336_(Math.abs(speed(again) / base - anvil) < 0.001,
                    "Loaded with an anvil: x" + speed(again) / base);
            again.m_146870_();

            // After handOver the speed returns to the base within 1.0e-9.
            m.handOver();
            h.m_246336_(Math.abs(speed(m) - base) < 1.0e-9,
                    "Handed over: x" + speed(m) / base);

            // A chipped anvil also slows, and dropping it ends the slowdown.
            m.take(Blocks.f_50323_.m_49966_(), new ItemStack(Items.f_42147_));
            h.m_246336_(Math.abs(speed(m) / base - anvil) < 0.001,
                    "A chipped anvil: x" + speed(m) / base);
            m.dropCarried();
            h.m_246336_(Math.abs(speed(m) - base) < 1.0e-9,
                    "Dropped: x" + speed(m) / base);

            // A damaged anvil, then death: the ANVIL_DRAG modifier must be gone.
            m.take(Blocks.f_50324_.m_49966_(), new ItemStack(Items.f_42148_));
            m.m_6074_();
            h.m_246336_(m.m_21224_() && m.m_21051_(Attributes.f_22279_)
                            .m_22111_(MarauderZombie.ANVIL_DRAG) == null,
                    "Dead, it still drags: x" + speed(m) / base);

            MarauderZombie other = h.m_177321_(ModEntities.MARAUDER.get(), 8, 2, 8);
            double plain = speed(other);
            // A second Marauder carrying a furnace, then a bed, must keep its plain speed.
            other.take(Blocks.f_50094_.m_49966_(), new ItemStack(Items.f_41962_));
            h.m_246336_(Math.abs(speed(other) - plain) < 1.0e-9,
                    "A furnace slows it: x" + speed(other) / plain);
            other.handOver();
            other.take(Blocks.f_50028_.m_49966_(), new ItemStack(Items.f_42570_));
            h.m_246336_(Math.abs(speed(other) - plain) < 1.0e-9,
                    "A bed slows it: x" + speed(other) / plain);
            other.m_146870_();

            RaidTestKit.clearItems(h);
            h.m_177412_();
        });
    }

    /** In the same 30 ticks an anvil thief covers about 0.6 of a furnace
     *  thief's ground. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_forge_anvil_slow", m_177042_ = 200)
    public static void anvilThiefIsCatchable(GameTestHelper h) {
        // In the same 30 ticks an anvil carrier covers 0.6 of the ground a furnace carrier covers,
        // within 0.1.
        setup(h);
        whenLoaded(h, () -> {
            MarauderZombie furnace = h.m_177321_(ModEntities.MARAUDER.get(), 1, 2, 4);
            MarauderZombie anvil = h.m_177321_(ModEntities.MARAUDER.get(), 1, 2, 11);
            furnace.take(Blocks.f_50094_.m_49966_(), new ItemStack(Items.f_41962_));
            anvil.take(Blocks.f_50322_.m_49966_(), new ItemStack(Items.f_42146_));
            Vec3[] start = new Vec3[2];

            // Both carriers are given 5 ticks before their start positions are recorded and they
            // are sent east.
            h.m_177425_().m_177544_(5).m_177562_(() -> {
                start[0] = furnace.m_20182_();
                start[1] = anvil.m_20182_();
                Vec3 fTo = Vec3.m_82539_(h.m_177449_(new BlockPos(14, 2, 4)));
                Vec3 aTo = Vec3.m_82539_(h.m_177449_(new BlockPos(14, 2, 11)));
                furnace.m_21573_().m_26519_(fTo.f_82479_, fTo.f_82480_, fTo.f_82481_, 1.15);
                anvil.m_21573_().m_26519_(aTo.f_82479_, aTo.f_82480_, aTo.f_82481_, 1.15);
            }).m_177544_(30).m_177562_(() -> {
                // Ground covered is measured as horizontal distance from the start.
                double f = furnace.m_20182_().m_82546_(start[0]).m_165924_();
                double a = anvil.m_20182_().m_82546_(start[1]).m_165924_();
                // The furnace carrier must cover more than 3 blocks, so the ratio is not read from
                // a standstill.
                h.m_246336_(f > 3.0 && Math.abs(a / f - 0.6) <= 0.1,
                        "In 30 ticks the furnace thief went " + f + ", the anvil thief " + a
                                + " (x" + (a / f) + ", not x0.6)");
                furnace.m_146870_();
                anvil.m_146870_();
            }).m_177543_();
        });
    }

    /** An anvil thief's pace is 0.96 against the usual 1.6, so it needs more
     *  of the night to get home; at the usual pace inTime keeps the old
     *  formula. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_forge_anvil_time", m_177042_ = 100)
    public static void anvilThiefNeedsMoreNight(GameTestHelper h) {
        // An anvil carrier's pace is 0.96 against the usual 1.6, which is 0.6 × 1.6; the
        // three-argument inTime at the usual pace must equal the two-argument one.
        setup(h);
        whenLoaded(h, () -> {
            MarauderZombie anvil = h.m_177321_(ModEntities.MARAUDER.get(), 4, 2, 4);
            MarauderZombie furnace = h.m_177321_(ModEntities.MARAUDER.get(), 8, 2, 8);
            anvil.take(Blocks.f_50322_.m_49966_(), new ItemStack(Items.f_42146_));
            furnace.take(Blocks.f_50094_.m_49966_(), new ItemStack(Items.f_41962_));

            double slow = NestThieves.pace(anvil);
            double usual = NestThieves.pace(furnace);
            // The pace must be 0.96 within 1.0e-9 and exactly 1.6 for a furnace.
            h.m_246336_(Math.abs(slow - 0.96) < 1.0e-9
                            && usual == 1.6,
                    "Paces: anvil " + slow + ", furnace " + usual);

            // Sunrise, nightfall and midnight as times of day; at midnight there are 23000 - 18000
            // = 5000 ticks left.
            long sunrise = 23000L, night = 12600L, midnight = 18000L;
            // Trying the sampled formula with the pace in place of 1.6, 200 blocks need 200 × 1.3
            // / 0.96 × 20 + 200 ≈ 5617 > 5000 ticks, while 120 blocks need 3450 and at 1.6 200
            // blocks need 3450.
            h.m_246336_(!NestThieves.inTime(200.0, midnight, slow)
                            && NestThieves.inTime(120.0, midnight, slow)
                            && NestThieves.inTime(200.0, midnight, usual),
                    "The anvil thief's night: 200 blocks "
                            + NestThieves.inTime(200.0, midnight, slow)
                            + ", 120 " + NestThieves.inTime(120.0, midnight, slow)
                            + "; a furnace thief's 200: " + NestThieves.inTime(200.0, midnight, usual));
            // At the usual pace, every sample matches the old formula.
            for (int dist = 0; dist <= 400; dist += 10) {
                // Times sampled from 12600 to 22600 every 400 ticks, across 41 distances from 0 to
                // 400.
                for (long tod = night; tod < sunrise; tod += 400) {
                    // The sampled formula: travel time is distance × 1.3 / 1.6 blocks per second,
                    // times 20 ticks, plus 200 ticks of margin, compared with the ticks left
                    // before sunrise.
                    boolean old = (dist * 1.3) / 1.6 * 20 + 200 <= sunrise - tod;
                    h.m_246336_(NestThieves.inTime(dist, tod) == old
                                    && NestThieves.inTime(dist, tod, 1.6) == old,
                            "inTime(" + dist + ", " + tod + ") is not 1.8.2's");
                }
            }
            anvil.m_146870_();
            furnace.m_146870_();
            h.m_177412_();
        });
    }

    /* ---- against the raid ------------------------------------------- */

    private static int anvils(GameTestHelper h, Nest n, Raid r, MarauderZombie thief) {
        // Counts anvils wherever they may be: on the thief, in the raid's load, lying on the
        // ground, among the bank's trophies and in its inbox.
        NestBank bank = NestManager.bank(h.m_177100_(), n);
        int count = (thief.carried().m_150930_(Items.f_42146_) ? 1 : 0)
                + RaidTestKit.inLoad(r, Items.f_42146_) + RaidTestKit.lyingAround(h, Items.f_42146_);
        for (NestBank.Trophy t : bank.trophies) {
            count += t.item().m_150930_(Items.f_42146_) ? t.item().m_41613_() : 0;
        }
        for (NestBank.InboxEntry e : bank.inbox) {
            count += e.item().m_150930_(Items.f_42146_) ? e.item().m_41613_() : 0;
        }
        return count;
    }

    /** The raid's anvil thief is slowed; after the retreat the anvil is
     *  neither lost nor doubled, and the drag is gone. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_forge_anvil_raid", m_177042_ = 1200)
    public static void raidAnvilThiefIsTimed(GameTestHelper h) {
        // A raid's anvil thief is slowed; after the retreat the anvil is neither lost nor doubled,
        // and the slowdown is gone.
        setup(h);
        // Arena scale plus zero live limits and 20 ticks out of sight; owners count as home.
        RaidTestKit.arenaScale();
        SZConfig.testNestMaxLive = 0;
        SZConfig.testRaidMaxAlive = 0;
        SZConfig.testOutOfSight = 20;
        SZConfig.testRaidOwnersHome = true;
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = RaidTestKit.raidNest(h, 150, 0, NestTemp.COLD);
            // Two foragers with swords are added as sleepers.
            NestTestKit.sleeper(h, n, Items.f_42383_, Job.FORAGER, -1);
            NestTestKit.sleeper(h, n, Items.f_42383_, Job.FORAGER, -1);

            ServerPlayer owner = RaidTestKit.owner(h, 2, 2);
            owner.m_143403_(GameType.CREATIVE);
            // The raid starts in camp against a target at (2, 2) whose owner is the creative
            // player.
            Raid r = RaidTestKit.inCamp(h, n, RaidTestKit.target(h, n, 2, 2,
                    new UUID[]{owner.m_20148_()}));
            RaidTestKit.campAt(h, n, r, 13, 13);
            RaidTestKit.assault(h, n, r);

            // A Marauder is enrolled as the raid's THIEF and given an anvil.
            MarauderZombie thief = RaidTestKit.member(h, n, r, h.m_177168_(
                    ModEntities.MARAUDER.get(), 13, 2, 3), RaidRole.THIEF);
            thief.take(Blocks.f_50322_.m_49966_(), new ItemStack(Items.f_42146_));
            // The thief must have the ANVIL_DRAG modifier straight away.
            h.m_246336_(thief.m_21051_(Attributes.f_22279_)
                            .m_22111_(MarauderZombie.ANVIL_DRAG) != null,
                    "The raid's anvil thief is not slowed");

            long[] stepped = {-1};
            h.m_177425_()
                    .m_177552_(() -> h.m_246336_(thief.m_20182_().m_82554_(Vec3.m_82539_(r.camp)) <= 3.0,
                            "(the anvil thief is not at the camp yet: "
                                    + RaidTestKit.rel(h, thief.m_20183_()) + ")"))
                    .m_177562_(() -> {
                        // There is exactly one anvil before the retreat.
                        h.m_246336_(anvils(h, n, r, thief) == 1,
                                "Anvils before the retreat: " + anvils(h, n, r, thief));
                        // stop ends the raid; since is set 1200 ticks back and synced, so the
                        // raid's timers treat it as long running.
                        RaidDirector.stop(level, n);
                        r.since = level.m_46467_() - 1200L;
                        RaidTestKit.sync(n, r);
                    })
                    .m_177552_(() -> {
                        // Step the nest once per game tick while waiting.
                        long now = level.m_46467_();
                        // Stepping once per game tick, since the wait's check may run several
                        // times in one tick.
                        if (stepped[0] != now) {
                            stepped[0] = now;
                            RaidTestKit.step(h, n, now);
                        }
                        // The wait ends when the thief no longer holds loot.
                        h.m_246336_(!thief.hasLoot(),
                                "(the thief still has the anvil: " + r.stage + ")");
                    })
                    .m_177562_(() -> {
                        // Still exactly one anvil somewhere, and no ANVIL_DRAG modifier left.
                        h.m_246336_(anvils(h, n, r, thief) == 1,
                                "The anvil was lost or doubled: " + anvils(h, n, r, thief)
                                        + " (Load " + RaidTestKit.inLoad(r, Items.f_42146_) + ", trophies "
                                        + NestManager.bank(level, n).trophies.size() + ")");
                        h.m_246336_(thief.m_21051_(Attributes.f_22279_)
                                        .m_22111_(MarauderZombie.ANVIL_DRAG) == null,
                                "Empty-handed, it still drags");
                        RaidTestKit.clearItems(h);
                    })
                    .m_177543_();
        });
    }

    /* ---- the alarm bell --------------------------------------------- */

    /** The sleepers an alarm puts in the wake queue; the queue is cleared
     *  before and after. */
    private static Set<UUID> woken(ServerLevel level, Nest n, NestPopulation.Alarm alarm,
                                   Vec3 at) {
        // Both queues are cleared before raising the alarm, so the set holds only this alarm's
        // wakes, and cleared again after.
        n.wakeQueue.clear();
        n.wakeBurrows.clear();
        NestPopulation.alarm(level, n, alarm, at, null);
        Set<UUID> set = new HashSet<>(n.wakeQueue);
        n.wakeQueue.clear();
        n.wakeBurrows.clear();
        return set;
    }

    /** A bell in a trophy alcove is a station: a gate alarm rings it and wakes
     *  up to eight more sleepers near it, at most once per cooldown. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_forge_bell_alarm", m_177042_ = 400)
    public static void alarmBellWakesTheNest(GameTestHelper h) {
        // A bell in a trophy alcove is a station: a gate alarm rings it and wakes up to eight more
        // sleepers, at most once per cooldown; alarmBell off, or no bell, gives the plain set.
        setup(h);
        forgeOn();
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = ForgeTestKit.forgeNest(h, NestTemp.HOT);
            NestLayout layout = NestManager.layout(n);
            NestBank bank = NestManager.bank(level, n);
            for (int i = 0; i < 10; i++) {
                // Ten foragers with burrow -2.
                NestTestKit.sleeper(h, n, null, Job.FORAGER, -2);
            }

            // Who a gate alarm wakes without a bell.
            Vec3 gate = Vec3.m_82512_(n.gate());
            // The plain set is who a gate alarm wakes with no bell.
            Set<UUID> plain = woken(level, n, NestPopulation.Alarm.GATE, gate);

            // A bell in the first trophy alcove.
            BlockPos alcove = layout.anchors().trophySlots.get(0).pos();
            // A bell in the first trophy alcove, facing the slot's facing.
            level.m_7731_(alcove, Blocks.f_50680_.m_49966_()
                    .m_61124_(BellBlock.f_49679_,
                            layout.anchors().trophySlots.get(0).facing()), 3);
            h.m_246336_(NestForge.readStations(level, n, layout)
                            && Station.BELL.in(n.forge.stations),
                    "The bell is not a station: " + n.forge.stations);
            BellBlockEntity bell = (BellBlockEntity) level.m_7702_(alcove);
            Set<UUID> rung = woken(level, n, NestPopulation.Alarm.GATE, gate);
            // Sleepers not woken without the bell whose burrows lie within 48
            // blocks of it.
            long more = bank.sleepers.stream()
                    .filter(s -> s.burrow >= 0 && s.job != Job.KEEPER
                            && !plain.contains(s.uuid)
                            && Vec3.m_82512_(layout.anchors().burrows.get(s.burrow).pos())
                                    .m_82554_(Vec3.m_82512_(alcove))
                                    <= 48.0)
                    .count();
            // The bell block entity's ringing flag must be on and bellAt must equal this tick.
            h.m_246336_(bell.f_58814_ && n.bellAt == level.m_46467_(),
                    "The bell did not ring");
            // The bell set must contain the plain set and add exactly min(8, more) sleepers.
            h.m_246336_(rung.containsAll(plain)
                            && rung.size() - plain.size()
                                    == Math.min(8L, more),
                    "The bell woke " + (rung.size() - plain.size()) + " more (of " + more
                            + "): 1.8.2's " + plain.size() + ", now " + rung.size());

            // Once rung, it does not ring again within the cooldown.
            bell.f_58814_ = false;
            h.m_246336_(woken(level, n, NestPopulation.Alarm.GATE, gate).equals(plain)
                            && !bell.f_58814_,
                    "It rang twice within 200 ticks");
            // bellAt is moved far into the negative so the next alarm is past the cooldown.
            n.bellAt = -2305843009213693952L;

            // With the alarmBell setting off, it does not ring.
            SZConfig.testForgeAlarmBell = false;
            h.m_246336_(woken(level, n, NestPopulation.Alarm.GATE, gate).equals(plain)
                            && !bell.f_58814_,
                    "alarmBell off: it rang");
            SZConfig.testForgeAlarmBell = null;

            // A resident is called to a TREASURY alarm; a plain zombie in the
            // great hall does not hear the nest's own bell.
            Zombie resident = NestTestKit.resident(h, n, 9, 7, null, Job.FORAGER);
            Zombie ear = EntityType.f_20501_.m_20615_(level);
            ear.m_20219_(Vec3.m_82539_(layout.anchors().greatHall));
            level.m_7967_(ear);
            n.bellAt = -2305843009213693952L;
            Vec3 at = Vec3.m_82512_(n.gate());
            // A TREASURY alarm at the gate must ring the bell.
            NestPopulation.alarm(level, n, NestPopulation.Alarm.TREASURY, at, null);
            ZombieMind called = ZombieMind.get(resident);
            ZombieMind heard = ZombieMind.get(ear);
            h.m_246336_(bell.f_58814_, "A TREASURY alarm did not ring the bell");
            // The resident's interest is HORDE_CALL at the alarm point within 0.01.
            h.m_246336_(called != null && called.interest() == ZombieMind.Interest.HORDE_CALL
                            && called.interestPos().m_82554_(at) < 0.01,
                    "The resident is not called to the alarm: "
                            + (called != null ? called.interest() + " at " +
                            called.interestPos() : "no mind"));
            // The plain zombie has a mind but no interest.
            h.m_246336_(heard != null && heard.interest() == null,
                    "The nest's own bell was heard: "
                            + (heard != null ? heard.interest() : "no mind"));

            // A bell rung by someone else is heard as a noise; with the bell
            // gone, a gate alarm wakes the plain set again.
            ((BellBlock) Blocks.f_50680_).m_152188_(null, level, alcove, null);
            h.m_246336_(heard.interest() == ZombieMind.Interest.NOISE,
                    "A player's ring is not heard: " + heard.interest());
            // With the bell removed and stations reread, BELL is gone and a gate alarm wakes the
            // plain set.
            level.m_7731_(alcove, Blocks.f_50016_.m_49966_(), 3);
            NestForge.readStations(level, n, layout);
            n.bellAt = -2305843009213693952L;
            h.m_246336_(!Station.BELL.in(n.forge.stations)
                            && woken(level, n, NestPopulation.Alarm.GATE, gate).equals(plain),
                    "No bell: not 1.8.2's set");

            resident.m_146870_();
            ear.m_146870_();
            h.m_177412_();
        });
    }

    /* ---- the enchanting table --------------------------------------- */

    /** Counts, by item, the gear the sleepers wear and the pieces on the
     *  forge's rack. */
    private static Map<String, Integer> made(NestBank bank) {
        // A TreeMap keeps the keys sorted, so two maps built from the same gear print the same
        // string for the comparison.
        Map<String, Integer> items = new TreeMap<>();
        for (NestBank.Sleeper s : bank.sleepers) {
            // Every equipment slot of every sleeper is counted, merging counts per description id;
            // the rack's pieces are added the same way.
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                ItemStack piece = SleeperGear.get(s.nbt, slot);
                if (!piece.m_41619_()) {
                    items.merge(piece.m_41720_().m_5524_(),
                            piece.m_41613_(), Integer::sum);
                }
            }
        }
        for (ItemStack piece : bank.forge.rack) {
            items.merge(piece.m_41720_().m_5524_(),
                    piece.m_41613_(), Integer::sum);
        }
        return items;
    }

    /** The enchanting table is no station and changes nothing the forge makes;
     *  it is loot unless stealsEnchantingTables is off. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_forge_enchant", m_177042_ = 800)
    public static void enchantingTableIsJustATrophy(GameTestHelper h) {
        // An enchanting table is no station and changes nothing the forge makes; it is loot unless
        // stealsEnchantingTables is off.
        setup(h);
        forgeOn();
        whenLoaded(h, () -> {
            BlockState table = Blocks.f_50201_.m_49966_();
            // Station.of returns 0 for the table state, no station bit.
            h.m_246336_(Station.of(table) == 0, "An enchanting table is a station");

            // Three nights of forging, with and without a pending enchanting
            // table, must make the same.
            long g = 9_000_000L, day = 400L;
            List<String> made = new ArrayList<>();
            // Two runs with the same nest id, one with a pending table; the stations mask must
            // read 0 in both.
            for (int k = 0; k < 2; k++) {
                NestBank bank = new NestBank();
                Nest paper = stoneNest(h, 9680, bank, g, day);
                bank.forge.iron = 20;
                bank.forge.coal = 10;
                if (k == 1) {
                    ForgeTestKit.pending(bank, Blocks.f_50201_);
                }
                h.m_246336_(NestForge.stations(paper, bank) == 0,
                        "Stations: " + NestForge.stations(paper, bank));
                SimEnv env = ForgeTestKit.quiet(h, bank);
                for (int d = 1; d <= 3; d++) {
                    ForgeTestKit.night(paper, env, g, day, d);
                }
                // Each run records made count, gear map, iron and coal as one string, so the two
                // can be compared as strings.
                made.add(paper.forge.made + " " + made(bank) + " iron " + bank.forge.iron
                        + " coal " + bank.forge.coal);
            }
            h.m_246336_(made.get(0).equals(made.get(1)),
                    "An enchanting table changed the forge: " + made);

            // Loot by default; with the setting off, a thief leaves the table
            // alone, and takes it once the setting is back.
            h.m_246336_(MarauderRaidGoal.wanted(table),
                    "An enchanting table is not loot by default");
            SZConfig.testStealsEnchantingTables = false;
            h.m_246336_(!MarauderRaidGoal.wanted(table),
                    "stealsEnchantingTables off: still loot");

            ForgeTestKit.noLootAround(h);
            // A table at (11, 2, 8) and a Marauder at (3, 2, 8).
            h.m_177107_(11, 2, 8, Blocks.f_50201_);
            MarauderZombie thief = h.m_177168_(ModEntities.MARAUDER.get(), 3, 2, 8);
            // After 100 ticks the table stands and the thief has no loot or target; the setting is
            // reset to null.
            h.m_177425_().m_177544_(100).m_177562_(() -> {
                h.m_246336_(h.m_177232_(new BlockPos(11, 2, 8)).m_60713_(Blocks.f_50201_)
                                && !thief.hasLoot() && thief.lootTarget == null,
                        "stealsEnchantingTables off: it went for the table: "
                                + thief.carried() + ", target " + thief.lootTarget);
                SZConfig.testStealsEnchantingTables = null;
            }).m_177552_(() -> h.m_246336_(thief.carried().m_150930_(Items.f_42100_),
                    "(the table is not on its back yet: " + thief.carried() + ")"))
                    .m_177562_(thief::m_146870_).m_177543_();
        });
    }

    /** Adds count finished mine segments below the plan's origin. */
    private static void plannedMines(Nest n, int count) {
        // Six-long segments running south, each two lower and six further on.
        BlockPos at = n.plan.origin().m_6625_(20);
        for (int i = 0; i < count; i++) {
            n.mines.add(new MineSegment(at.m_7918_(0, -2 * i, 6 * i), Direction.SOUTH, 6, -2));
        }
        n.minesDone = count;
    }

    // ═══════════════════════════════════════════════════════════════════════════
    //  The mine allowance grows night by night while a miner lives in the nest,
    //  up to its cap. A COLD nest with a sleeping miner still earns it; no miner,
    //  a cap of zero or `mines.endless = false` earn nothing.
    // ═══════════════════════════════════════════════════════════════════════════

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_mines_endless", m_177042_ = 200)
    public static void minesKeepGrowingSlowly(final GameTestHelper helper) {
        // The mine allowance grows 4 blocks per night with a miner, up to 36 in this setup; a COLD
        // nest's sleeping miner also earns; no miner, a cap of 0, or endless off earn nothing.
        setup(helper);
        whenLoaded(helper, () -> {
            SZConfig.testMinesEndless = null;
            SZConfig.testMineBlocksPerDay = 4;
            final long g = 9_000_000L;
            final long day = 400L;
            // The stone miner key of a plain zombie.
            final String miner = ResidentKind.key(EntityType.f_20501_, Role.MINER, Roles.Tier.STONE);

            // One miner: four blocks of allowance a night, up to the cap of 36.
            final NestBank bank = new NestBank();
            final Nest n = ForgeTestKit.dataNest(9_700, 3, g, day);
            crowd(n);
            n.virtual.put(miner, 1);
            // Twenty-four planned segments are done, so the nest is past its planned mines.
            plannedMines(n, 24);
            final SimEnv env = ForgeTestKit.quiet(helper, bank);
            ForgeTestKit.night(n, env, g, day, 1);
            // One night gives an allowance of 4.
            helper.m_246336_(n.mineExtend == 4, "One night with a miner: " + n.mineExtend);
            // Twelve nights reach 48, but the allowance stops at 36 and no segment is added.
            for (int k = 2; k <= 12; k++) ForgeTestKit.night(n, env, g, day, k);
            helper.m_246336_(n.mineExtend == 36 && n.mines.size() == 24,
                    "Twelve nights: " + n.mineExtend + " (the cap 36)");

            // A COLD nest whose miner sleeps in the bank.
            final NestBank coldBank = new NestBank();
            final Nest cold = ForgeTestKit.dataNest(9_701, 3, g, day);
            crowd(cold);
            cold.virtual.put("minecraft:zombie#normal", 1);
            // The sleeping worker holds a pickaxe, which counts as the miner.
            coldBank.sleepers.add(ForgeTestKit.sleeper(helper, cold, EntityType.f_20501_, Job.WORKER,
                    new ItemStack(Items.f_42427_)));
            plannedMines(cold, 24);
            cold.temp = NestTemp.COLD;
            for (int k = 1; k <= 3; k++) {
                ForgeTestKit.night(cold, ForgeTestKit.quiet(helper, coldBank), g, day, k);
            }
            // Three nights of a COLD nest give 12.
            helper.m_246336_(cold.mineExtend == 12, "A COLD nest with a sleeping miner: " + cold.mineExtend);

            // No miner: no allowance.
            final NestBank plainBank = new NestBank();
            final Nest plain = ForgeTestKit.dataNest(9_702, 3, g, day);
            crowd(plain);
            plain.virtual.put("minecraft:zombie#normal", 1);
            plannedMines(plain, 24);
            for (int k = 1; k <= 3; k++) {
                ForgeTestKit.night(plain, ForgeTestKit.quiet(helper, plainBank), g, day, k);
            }
            helper.m_246336_(plain.mineExtend == 0, "No miner, yet an allowance: " + plain.mineExtend);

            // A cap of zero: no allowance, even with a miner.
            SZConfig.testMineCap = 0;
            final Nest none = ForgeTestKit.dataNest(9_703, 3, g, day);
            crowd(none);
            none.virtual.put(miner, 1);
            final NestBank noneBank = new NestBank();
            for (int k = 1; k <= 3; k++) {
                ForgeTestKit.night(none, ForgeTestKit.quiet(helper, noneBank), g, day, k);
            }
            helper.m_246336_(none.mineExtend == 0, "nest.maxMineSegments = 0, yet an allowance: " + none.mineExtend);
            SZConfig.testMineCap = -1;
            // With endless off, nothing past the planned 24: allowance 0 and extending false.
            SZConfig.testMinesEndless = false;

            // mines.endless off: nothing past the planned segments.
            final Nest old = ForgeTestKit.dataNest(9_704, 3, g, day);
            crowd(old);
            old.virtual.put(miner, 1);
            plannedMines(old, 24);
            old.mineExtend = 0;
            final NestBank oldBank = new NestBank();
            for (int k = 1; k <= 3; k++) {
                ForgeTestKit.night(old, ForgeTestKit.quiet(helper, oldBank), g, day, k);
            }
            helper.m_246336_(old.mineExtend == 0 && old.mines.size() == 24 && !MineSurveyor.extending(old),
                    "mines.endless = false: allowance " + old.mineExtend + ", segments " + old.mines.size());
            helper.m_177412_();
        });
    }

    // ═══════════════════════════════════════════════════════════════════════════
    //  Galleries past the planned mines: level, inside the claim, and drawn
    //  toward the ore in the rock.
    // ═══════════════════════════════════════════════════════════════════════════

    /** A mini nest in solid stone, warm, whose one planned segment is already surveyed downward. */
    private static Nest rockMini(GameTestHelper helper, List<BoundingBox> filled) {
        // Sets endless on, a cap of 1 and structure checks off, then fills stone around the nest,
        // founds it and surveys the planned segment.
        final ServerLevel level = helper.m_177100_();

        SZConfig.testMinesEndless = true;
        SZConfig.testMineCap = 1;
        MineSurveyor.testIgnoreLoadedStructures = true;

        final BlockPos origin = helper.m_177449_(new BlockPos(4, 40, 12));
        final LocalFrame frame = LocalFrame.of(origin, Direction.EAST);
        // Solid stone around the nest; restored by the caller through `filled`.
        final BoundingBox rock = frame.toWorld(new BoundingBox(-8, -8, -14, 24, 8, 14));
        NestTestKit.fill(level, rock, Blocks.f_50069_.m_49966_());
        filled.add(rock);

        // The mini plan with a wider claim.
        final NestPlan mini = MiniPlan.at(origin, Direction.EAST, 42L);
        // The claim is widened to 40 on x and 30 on z, past the stone box, so galleries have room
        // within it.
        final BoundingBox claim = frame.toWorld(new BoundingBox(-8, -8, -14, 40, 7, 30));
        // The plan is rebuilt from the MINI's parts with the wider claim and an empty tag.
        final NestPlan plan = new NestPlan(mini.origin(), mini.facing(), mini.site(), mini.seed(),
                mini.layout(), mini.rooms(), mini.corridors(), claim, mini.structs(), mini.biome(),
                new CompoundTag());

        final Nest n = NestManager.found(level, plan, FoundReason.TEST);
        NestTestKit.forceTemp(n, NestTemp.WARM);
        // Planned to stage 3, then materialized.
        NestTestKit.plannedTo(n, 3);
        NestMaterializer.flush(level, n, true);

        // The first survey must plan exactly the one segment, going down.
        final NestLayout layout = NestManager.layout(n);
        // 70 credits pay for the survey; it must plan exactly one segment going down.
        n.mineCredits = 70.0;
        if (!MineSurveyor.survey(level, n, layout) || n.mines.size() != 1 || n.minesDone != 1
                || n.mines.get(0).dy() >= 0) {
            throw new IllegalStateException("The planned segment was not surveyed into the stone: " + n.mines);
        }
        return n;
    }

    /** Fill stone three blocks around every given try. */
    private static void rockAround(ServerLevel level, List<MineSegment> tries, List<BoundingBox> filled) {
        // Null entries are skipped; each try's cells get a box grown by 3 on every side.
        for (final MineSegment t : tries) {
            if (t == null) continue;
            final BoundingBox box = BoundingBox.m_162378_(MineKit.cells(t)).orElseThrow().m_191961_(3);
            NestTestKit.fill(level, box, Blocks.f_50069_.m_49966_());
            filled.add(box);
        }
    }

    /** The cells only this try has, in reverse order. */
    private static List<BlockPos> ownCells(final MineSegment seg, final List<MineSegment> tries) {
        // Starts with all of the try's cells, removes any shared with another try, and reverses so
        // the last cell comes first.
        final List<BlockPos> own = new java.util.ArrayList<>(MineKit.cells(seg));
        for (final MineSegment t : tries) {
            if (t != null && t != seg) own.removeAll(MineKit.cells(t));
        }
        java.util.Collections.reverse(own);
        return own;
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_mines_gallery", m_177042_ = 300)
    public static void galleriesAreLevelAndFollowOre(final GameTestHelper helper) {
        // Galleries past the planned mines are level, stay inside the claim and are drawn toward
        // ore in the rock.
        setup(helper);
        whenLoaded(helper, () -> {
            final ServerLevel level = helper.m_177100_();
            final List<BoundingBox> filled = new java.util.ArrayList<>();
            try {
                final Nest n = rockMini(helper, filled);
                final NestLayout layout = NestManager.layout(n);

                // No gallery is wanted at first, since the allowance is 0.
                helper.m_277053_(MineSurveyor.extending(n), "A gallery with no allowance");

                n.mineExtend = 12;
                helper.m_246336_(MineSurveyor.extending(n),
                        "No gallery wanted with the planned mines done and an allowance of 12");
                // frontierTries gives the candidate galleries, with stone filled around each.
                final List<MineSegment> tries = MineSurveyor.frontierTries(level, n, layout);
                rockAround(level, tries, filled);
                NestMaterializer.flush(level, n, true);
                helper.m_246336_(level.m_8055_(n.mines.get(0).from()).m_60795_(),
                        "The planned segment was not dug");

                // Diamond ore in the last three own cells of try 0, coal ore in those of try 2.
                for (final BlockPos p : ownCells(tries.get(0), tries).subList(0, 3)) {
                    level.m_7731_(p, Blocks.f_50089_.m_49966_(), 2);
                }
                for (final BlockPos p : ownCells(tries.get(2), tries).subList(0, 3)) {
                    level.m_7731_(p, Blocks.f_49997_.m_49966_(), 2);
                }

                final int[] ore = new int[4];
                for (int t = 0; t < 4; t++) {
                    final MineSegment seg = tries.get(t);
                    // Each of the four tries must be level and at most 12 long.
                    helper.m_246336_(seg != null && seg.dy() == 0 && seg.len() <= 12,
                            "Try " + t + " is not a level gallery: " + seg);
                    // fitAtFrontier scores a try within the claim as reach; all four must fit, the
                    // diamond ore try scoring 0 and the coal try 3.
                    ore[t] = MineSurveyor.fitAtFrontier(level, n, layout, seg,
                            MineSurveyor.reach(n, true));
                }
                helper.m_246336_(Arrays.stream(ore).allMatch(o -> o >= 0)
                                && ore[0] == 0 && ore[2] == 3,
                        "The 4 tries should fit, the diamonds score 0 and the coal 3: "
                                + Arrays.toString(ore) + " " + tries);

                // A reach cut short two blocks before the end of the straight try refuses it.
                final MineSegment straight = tries.get(0);
                // cut shrinks the claim by two blocks at the straight try's far end, along its
                // direction.
                final BoundingBox box = BoundingBox.m_162378_(MineKit.cells(straight)).orElseThrow();
                final BoundingBox c = n.claim();
                final Direction d = straight.dir();
                final BoundingBox cut = new BoundingBox(
                        d.m_122429_() < 0 ? box.m_162395_() + 2 : c.m_162395_(), c.m_162396_(),
                        d.m_122431_() < 0 ? box.m_162398_() + 2 : c.m_162398_(),
                        d.m_122429_() > 0 ? box.m_162399_() - 2 : c.m_162399_(), c.m_162400_(),
                        d.m_122431_() > 0 ? box.m_162401_() - 2 : c.m_162401_());
                // The try fails inside cut but fits when cut is grown by 16; reach with true is
                // the claim, with false the claim grown by 16.
                helper.m_246336_(MineSurveyor.fitAtFrontier(level, n, layout, straight, cut) < 0
                                && MineSurveyor.fitAtFrontier(level, n, layout, straight, cut.m_191961_(16)) >= 0
                                && MineSurveyor.reach(n, true).equals(n.claim())
                                && MineSurveyor.reach(n, false).equals(n.claim().m_191961_(16)),
                        "A gallery leaving the claim (inside claim + 16) should be refused");

                final int chunks = level.m_7726_().m_8482_();
                // The survey must add the gallery, with no chunk loaded.
                helper.m_246336_(MineSurveyor.survey(level, n, layout) && n.mines.size() == 2,
                        "No gallery was planned: " + n.mines + " misses " + n.mineMiss);
                helper.m_246336_(level.m_7726_().m_8482_() == chunks, "The gallery survey loaded a chunk");

                final MineSegment gallery = n.mines.get(1);
                // The coal try must win.
                helper.m_246336_(gallery.equals(tries.get(2)),
                        "The try through the coal should win: " + gallery + ", tries " + tries);
                // It stays inside the claim.
                for (final BlockPos cell : MineKit.cells(gallery)) {
                    helper.m_246336_(n.claim().m_71051_(cell), "The gallery leaves the claim at " + cell);
                }
                // After the gallery: allowance 12 minus its length, 2 done, base 1, no misses.
                helper.m_246336_(n.mineExtend == 12 - gallery.len()
                                && n.minesDone == 2 && n.mineBase == 1 && n.mineMiss == 0,
                        "After the gallery: allowance " + n.mineExtend + ", done " + n.minesDone
                                + ", base " + n.mineBase);

                helper.m_277053_(MineSurveyor.extending(n), "Another gallery with an allowance of "
                        + n.mineExtend);
            } finally {
                MineSurveyor.testIgnoreLoadedStructures = false;
                filled.forEach(b -> NestTestKit.fill(level, b, Blocks.f_50069_.m_49966_()));
            }
            helper.m_177412_();
        });
    }

    // ═══════════════════════════════════════════════════════════════════════════
    //  nest.maxMineSegments is a limit: at the cap a survey plans nothing and
    //  counts no miss. Below it, a gallery that does not fit is a miss, with the
    //  next survey 6000 ticks later, a whole day later from the sixth miss on.
    //  A gallery that fits resets the misses.
    // ═══════════════════════════════════════════════════════════════════════════

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_mines_cap", m_177042_ = 300)
    public static void minesStopAtTheCap(final GameTestHelper helper) {
        // At the segment cap a survey plans nothing and counts no miss; below it, misses retry
        // 6000 ticks later, 24000 from the sixth; a fitting gallery resets the misses.
        setup(helper);
        whenLoaded(helper, () -> {
            final ServerLevel level = helper.m_177100_();
            final List<BoundingBox> filled = new java.util.ArrayList<>();
            final Map<BlockPos, BlockState> planks = new HashMap<>();
            try {
                final Nest n = rockMini(helper, filled);
                final NestLayout layout = NestManager.layout(n);
                SZConfig.testMinesMaxSegments = 3;
                n.mineExtend = 12;
                rockAround(level, MineSurveyor.frontierTries(level, n, layout), filled);
                NestMaterializer.flush(level, n, true);

                // Two more segments fill the cap of 3.
                final MineSegment first = n.mines.get(0);
                // Two level segments 40 blocks lower fill the cap of 3.
                n.mines.add(new MineSegment(first.from().m_7918_(0, -40, 0), first.dir(), 6, 0));
                n.mines.add(new MineSegment(first.from().m_7918_(0, -40, 12), first.dir(), 6, 0));
                n.minesDone = 3;
                final long now = level.m_46467_();
                // At the cap, extending is false, survey returns false, and misses and retry stay
                // 0.
                helper.m_246336_(!MineSurveyor.extending(n)
                                && !MineSurveyor.survey(level, n, layout, Long.MAX_VALUE)
                                && n.mineMiss == 0 && n.mineRetryAt == 0L,
                        "A survey at mines.maxSegments");

                // Back below the cap, with oak planks in the stone around the planned segment.
                n.mines.subList(1, 3).clear();
                n.minesDone = 1;
                final BoundingBox around = BoundingBox.m_162378_(MineKit.cells(first))
                        .orElseThrow().m_191961_(2);
                final List<BlockPos> mine = MineKit.cells(first);
                BlockPos.m_121919_(around).forEach(p -> {
                    if (!mine.contains(p) && level.m_8055_(p).m_60713_(Blocks.f_50069_)) {
                        planks.put(p.m_7949_(), level.m_8055_(p));
                        level.m_7731_(p, Blocks.f_50705_.m_49966_(), 2);
                    }
                });
                // Each loop clears the retry time and runs a survey that must fail; misses 1 to 5
                // wait 6000, the sixth 24000.
                for (int i = 1; i <= 6; i++) {
                    n.mineRetryAt = 0L;
                    helper.m_277053_(MineSurveyor.survey(level, n, layout), "A gallery through the planks");
                    final long wait = i >= 6 ? 24000L : 6000L;
                    helper.m_246336_(n.mineMiss == i && n.mineRetryAt == now + wait,
                            "Miss " + i + ": counted " + n.mineMiss + ", next survey in "
                                    + (n.mineRetryAt - now) + " (" + wait + ")");
                }
                // Without clearing the retry time, the next survey must fail and misses stay at 6.
                helper.m_277053_(MineSurveyor.survey(level, n, layout) || n.mineMiss != 6,
                        "A survey before the day was out");
                // The planks are put back from the recorded states.
                for (final Map.Entry<BlockPos, BlockState> e : planks.entrySet()) {
                    level.m_7731_(e.getKey(), e.getValue(), 2);
                }
                planks.clear();

                n.mineRetryAt = 0L;
                // The retry time cleared, a survey that fits adds a second segment and resets
                // misses to 0.
                helper.m_246336_(MineSurveyor.survey(level, n, layout) && n.mines.size() == 2 && n.mineMiss == 0,
                        "A gallery that fits should reset the misses: " + n.mines.size()
                                + " segments, misses " + n.mineMiss);
            } finally {
                // Any planks still recorded are put back, the structure flag reset and the stone
                // restored, even if a check threw.
                planks.forEach((p, s) -> level.m_7731_(p, s, 2));
                MineSurveyor.testIgnoreLoadedStructures = false;
                filled.forEach(b -> NestTestKit.fill(level, b, Blocks.f_50069_.m_49966_()));
            }
            helper.m_177412_();
        });
    }

    // ─── Past a dead branch: after a miss, the gallery branches off the planned segment ───────────────

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_mines_branch", m_177042_ = 300)
    public static void galleriesBranchPastADeadEnd(final GameTestHelper helper) {
        // After a dead branch, the next gallery branches off the planned segment.
        setup(helper);
        whenLoaded(helper, () -> {
            final ServerLevel level = helper.m_177100_();
            final List<BoundingBox> filled = new java.util.ArrayList<>();
            try {
                final Nest n = rockMini(helper, filled);
                final NestLayout layout = NestManager.layout(n);
                n.mineExtend = 12;

                final MineSegment first = n.mines.get(0);
                // The planned segment's middle must lie inside the claim.
                helper.m_246336_(n.claim().m_71051_(MineSurveyor.middle(first)),
                        "The planned segment's middle is outside the claim: " + first);
                // Air in the far part of the claim, where the dead segments lie.
                final LocalFrame f2 = LocalFrame.of(helper.m_177449_(new BlockPos(4, 40, 12)), Direction.EAST);
                // Air fills x 26 to 40 of the claim, the part where the dead segments are placed.
                NestTestKit.fill(level, f2.toWorld(new BoundingBox(26, -8, -14, 40, 7, 30)),
                        Blocks.f_50016_.m_49966_());

                // branchTries lists the branches off segment 0; stone goes around each, 3 higher
                // on top.
                final List<MineSegment> branch = MineSurveyor.branchTries(level, n, 0);
                // Stone around every branch try, three blocks higher on top.
                for (final MineSegment t : branch) {
                    if (t == null) continue;
                    final BoundingBox b = BoundingBox.m_162378_(MineKit.cells(t)).orElseThrow().m_191961_(3);
                    final BoundingBox box = new BoundingBox(b.m_162395_(), b.m_162396_(), b.m_162398_(),
                            b.m_162399_(), b.m_162400_() + 3, b.m_162401_());
                    NestTestKit.fill(level, box, Blocks.f_50069_.m_49966_());
                    filled.add(box);
                }
                NestMaterializer.flush(level, n, true);

                // The number of dead segments comes from the nest's seed.
                int dead = 3;
                while (RandomSource.m_216335_(n.plan.seed() ^ dead + 1).m_188503_(dead + 1) == 0) dead++;
                for (int i = 0; i < dead; i++) {
                    // Dead segments sit at x 30, 33 or 36 and z stepping by 8, three per row,
                    // facing south.
                    n.mines.add(new MineSegment(f2.toWorld(30 + 3 * (i % 3), -2, -10 + 8 * (i / 3)),
                            f2.toWorld(Direction.SOUTH), 6, 0));
                }
                n.minesDone = n.mines.size();
                final int size = n.mines.size();
                int misses = 0;
                helper.m_246336_(MineSurveyor.extending(n), "No gallery wanted");

                // Survey until a gallery is planned; each dead branch costs a miss.
                boolean planned = false;
                // At most size + 1 surveys; each failed one counts a miss.
                for (int s = 0; s <= size && !planned; s++) {
                    n.mineRetryAt = 0L;
                    planned = MineSurveyor.survey(level, n, layout);
                    misses += planned ? 0 : 1;
                }
                helper.m_246336_(planned,
                        "No gallery after " + misses + " surveys: the same dead branch every time (" + size
                                + " segments)");
                // The gallery is the segment after the last dead one; at least one miss must come
                // first and it must be one of the branches.
                final MineSegment gallery = n.mines.get(size);
                helper.m_246336_(misses >= 1 && branch.contains(gallery),
                        "The gallery should branch off the planned segment after a dead branch: " + gallery
                                + " after " + misses + " misses, branches " + branch);
                helper.m_246336_(n.mineMiss == 0, "The misses were not reset: " + n.mineMiss);
            } finally {
                MineSurveyor.testIgnoreLoadedStructures = false;
                filled.forEach(b -> NestTestKit.fill(level, b, Blocks.f_50069_.m_49966_()));
            }
            helper.m_177412_();
        });
    }

    // ─── Bench: the forge over 30 days, and how rare its diamond pieces stay ─────────────────────────

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_forge_diamond_month", m_177042_ = 300)
    public static void diamondsStayRare(final GameTestHelper helper) {
        // Over 30 days with two diamonds a night, the forge makes one to five diamond pieces and
        // never has more than two at once.
        setup(helper);
        forgeOn();
        whenLoaded(helper, () -> {
            final long g = 9_000_000L;
            final long day = 400L;
            final NestBank bank = new NestBank();
            // A stage-4 nest with 20 bare guards and a pending anvil.
            final Nest n = ForgeTestKit.dataNest(9_710, 4, g, day);
            n.virtual.put("zenrovel:blacksmith#-", 1);
            crowd(n);
            for (int i = 0; i < 20; i++) {
                bank.sleepers.add(ForgeTestKit.sleeper(helper, n, EntityType.f_20501_, Job.GUARD, null));
            }
            ForgeTestKit.pending(bank, Blocks.f_50322_);
            final SimEnv env = ForgeTestKit.quiet(helper, bank);

            int made = 0;
            int peak = 0;
            int lost = 0;
            for (int k = 1; k <= 30; k++) {
                bank.forge.diamond += 2;                              // two diamonds every night
                bank.forge.coal = Math.max(bank.forge.coal, 10);      // at least 10 coal
                ForgeTestKit.night(n, env, g, day, k);
                // A night counts as a diamond night when the stamp equals day + k.
                made += n.forge.diamondDay == day + k ? 1 : 0;
                final int now = ForgeTestKit.diamonds(bank);
                peak = Math.max(peak, now);
                // Never more than two diamond pieces in the nest at once.
                helper.m_246336_(now <= 2,
                        "Day " + k + ": " + now + " diamond pieces in the nest: " + ForgeTestKit.gear(bank));
                // At two, one sleeper loses a diamond piece.
                if (now >= 2) {
                    for (final NestBank.Sleeper s : bank.sleepers) {
                        if (loseDiamond(s)) {
                            lost++;
                            break;
                        }
                    }
                }
            }
            helper.m_246336_(made >= 1 && made <= 5,
                    "Diamond pieces made in 30 days: " + made + " (at most 5)");
            ZenroVel.LOGGER.info("[bench] diamonds over 30 days: {} made, {} lost, at most {} in the nest at once", made, lost, peak);
            helper.m_177412_();
        });
    }

    // Takes the first diamond piece off the sleeper and refreshes its kind.
    private static boolean loseDiamond(final NestBank.Sleeper s) {
        // Checks each slot in order and takes off the first piece whose rank is 4; the kind is
        // recomputed.
        for (final EquipmentSlot slot : EquipmentSlot.values()) {
            final ItemStack piece = SleeperGear.get(s.nbt, slot);
            if (!piece.m_41619_() && ForgePlanner.rank(piece) == 4) {
                SleeperGear.set(s.nbt, slot, net.minecraft.world.item.ItemStack.f_41583_, 0.085F);
                s.kind = ResidentKind.ofSaved(s.nbt, s.job);
                return true;
            }
        }
        return false;
    }

    /** The repair sweep visits the galleries only on every eighth round, and still finds their rubble. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_mines_sweep", m_177042_ = 300)
    public static void gallerySweepIsSparse(GameTestHelper h) {
        // The repair sweep visits the galleries only on every eighth round and still finds their
        // rubble; room rubble is queued within two rounds.
        setup(h);
        whenLoaded(h, () -> {
            ServerLevel lvl = h.m_177100_();
            Nest n = ForgeTestKit.forgeNest(h, NestTemp.WARM);
            // main is the layout's unit count, so mine units are numbered from main.
            int main = NestManager.layout(n).units().size();
            // 39 far-off galleries, the first 24 of them the base ones
            BlockPos far = NestTestKit.FAR_ORIGIN.m_6625_(30);
            // 39 far galleries, the first 24 of them base segments going down.
            for (int i = 0; i < 39; i++) {
                n.mines.add(new MineSegment(far.m_7918_(0, 0, 4 * i), Direction.EAST, 6, i < 24 ? -2 : 0));
            }
            // The last gallery lies in the arena, cleared out
            MineSegment last = new MineSegment(h.m_177449_(new BlockPos(2, 14, 2)), Direction.EAST, 6, 0);
            n.mines.add(last);
            List<BlockPos> lastCells = MineKit.cells(last);
            lastCells.forEach(p -> lvl.m_7731_(p, Blocks.f_50016_.m_49966_(), 2));
            n.minesDone = 40;
            n.mineBase = 24;
            // Each of the 40 mine units is marked fully placed and built.
            n.ensureUnits(main + 40);
            for (int u = main; u < main + 40; u++) {
                n.unitPlaced[u] = NestManager.unit(n, u).size();
                n.unitState[u] = 2;
            }
            // 64 repair ops per sweep.
            SZConfig.testNestRepairOps = 64;

            var s = NestConstruction.site(n);
            int start = s.sweepCycle();
            // A sweep unit above main + 24 counts as visiting the galleries.
            int galleries = main + n.mineBase;
            BlockPos rubble = NestTestKit.mini(h, 0, 1, 3);
            // The gallery rubble goes in the last cell of the arena gallery.
            BlockPos fill = lastCells.get(lastCells.size() - 1);
            int rounds = 11;
            int[] sweeps = new int[rounds];
            boolean[] visited = new boolean[rounds];
            int placedAt = -1, roomAt = -1, roomSweeps = -1, galleryAt = -1;

            try {
                // Up to 8000 sweeps, stopping once 11 rounds have passed.
                for (int i = 0; i < 8000; i++) {
                    int before = s.sweepCycle() - start;
                    RepairSweep.sweep(lvl, n);
                    // Rounds counted from the sweep's own cycle
                    int c = s.sweepCycle() - start;
                    if (c >= rounds) break;
                    sweeps[c]++;
                    visited[c] |= s.sweepUnit() > galleries;
                    // At the start of round 1, rubble goes into the room and into the gallery, and
                    // that sweep is not counted.
                    if (placedAt < 0 && c == 1) {
                        // Rubble dropped in the room and the gallery once the first round begins
                        lvl.m_7731_(rubble, Blocks.f_50069_.m_49966_(), 2);
                        lvl.m_7731_(fill, Blocks.f_50069_.m_49966_(), 2);
                        placedAt = i;
                        continue;
                    }
                    // The round in which each rubble is first queued is recorded, plus how many
                    // sweeps it took for the room's.
                    if (placedAt >= 0 && roomAt < 0 && NestConstruction.repairQueuedAt(n, rubble)) {
                        roomAt = before;
                        roomSweeps = i - placedAt;
                    }
                    if (placedAt >= 0 && galleryAt < 0 && NestConstruction.repairQueuedAt(n, fill)) {
                        galleryAt = before;
                    }
                    // Fewer than 128 repairs may be queued at any time.
                    h.m_246336_(s.repairs() < 128, "The sweep queued " + s.repairs() + " repairs");
                }

                // The first round on which the galleries are due
                int g = 1;
                while ((start + g) % 8 != 0) g++;
                String detail = " (sweeps a round " + Arrays.toString(sweeps) + ", galleries seen "
                        + Arrays.toString(visited) + ")";
                // Room rubble is queued in round 1 or 2, within one more sweep than round 2 took.
                h.m_246336_(roomAt >= 1 && roomAt <= 2 && roomSweeps <= sweeps[2] + 1,
                        "The room's rubble was queued on round " + roomAt + " after " + roomSweeps + " sweeps" + detail);
                // Rounds before g may not visit the galleries.
                for (int c = 1; c < g; c++) {
                    h.m_277053_(visited[c], "The galleries were swept on round " + c + detail);
                }
                // Round g must visit the galleries and queue their rubble, and must take more
                // sweeps than round 2.
                h.m_246336_(visited[g] && galleryAt == g && sweeps[2] < sweeps[g],
                        "The gallery's rubble was queued on round " + galleryAt + ", the galleries' round is " + g + detail);
            } finally {
                lvl.m_7731_(rubble, Blocks.f_50016_.m_49966_(), 2);
                lastCells.forEach(p -> lvl.m_7731_(p, Blocks.f_50016_.m_49966_(), 2));
            }
            h.m_177412_();
        });
    }

    /**
     * A HOT nest does not dig its gallery on paper: the live worker digs it, and the coal carved in it
     * reaches the forge.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_mines_hot", m_177042_ = 1600)
    public static void hotNestDigsItsGallery(GameTestHelper h) {
        // A HOT nest's gallery is not dug on paper; the live worker digs it, and its coal reaches
        // the forge.
        setup(h);
        forgeOn();
        whenLoaded(h, () -> {
            ServerLevel lvl = h.m_177100_();
            SZConfig.testRoles = true;
            SZConfig.testMinesEndless = true;
            SZConfig.testMineCap = 1;
            Nest n = ForgeTestKit.forgeNest(h, NestTemp.HOT);
            NestLayout layout = NestManager.layout(n);
            int main = layout.units().size();
            NestBank bank = NestManager.bank(lvl, n);
            Direction dir = layout.anchors().mineDir;
            // A 2-long planned segment from the mine head and a 2-long gallery right after it.
            MineSegment planned = new MineSegment(layout.anchors().mineHead.m_121945_(dir), dir, 2, 0);
            MineSegment gallery = new MineSegment(MineKit.end(planned).m_121945_(dir), dir, 2, 0);
            BlockPos arenaMin = h.m_177449_(BlockPos.f_121853_);

            // Rock around both segments, taken away again at the end
            List<BlockPos> rock = new ArrayList<>();
            List<BlockPos> both = new ArrayList<>(MineKit.cells(planned));
            both.addAll(MineKit.cells(gallery));
            // Cells within one block of both segments and south of the arena's edge become stone,
            // and are recorded to be cleared.
            BlockPos.m_121919_(BoundingBox.m_162378_(both).orElseThrow().m_191961_(1)).forEach(p -> {
                if (p.m_123343_() < arenaMin.m_123343_() + 1) {
                    lvl.m_7731_(p, Blocks.f_50069_.m_49966_(), 2);
                    rock.add(p.m_7949_());
                }
            });

            n.mines.add(planned);
            n.minesDone = 1;
            NestMaterializer.flush(lvl, n, true);
            h.m_246336_(lvl.m_8055_(planned.from()).m_60795_(), "The planned segment was not dug");

            // Coal at the far end of the gallery
            List<BlockPos> cells = MineKit.cells(gallery);
            // Coal ore sits in the gallery's last cell.
            BlockPos coal = cells.get(cells.size() - 1);
            lvl.m_7731_(coal, Blocks.f_49997_.m_49966_(), 2);
            n.mines.add(gallery);
            n.minesDone = 2;
            n.mineBase = 1;
            n.ensureUnits(main + 2);

            // The simulation alone must not dig a HOT nest's gallery
            int plannedOps = n.planned;
            double credits = n.mineCredits;
            // At time 18000 with burrows built, a paper advance of 2000 ticks must leave progress,
            // credits and done segments unchanged, with the gallery still solid.
            NestTestKit.time(h, 18000L);
            n.burrowsBuilt = true;
            NestSim.advance(n, SimEnv.of(lvl).at(lvl.m_46467_() + 2000L, lvl.m_46468_() + 2000L));
            h.m_246336_(n.planned == plannedOps && n.mineCredits == credits && n.minesDone == 2
                            && !lvl.m_8055_(gallery.from()).m_60795_(),
                    "A HOT nest worked on paper: planned " + (n.planned - plannedOps) + ", credits "
                            + (n.mineCredits - credits));

            NestTestKit.watcher(h, 2, 2);
            NestTestKit.crew(h, n, 1);
            Zombie worker = NestTestKit.resident(h, n, 9, 7, Items.f_42385_, Job.WORKER);
            int coalBefore = bank.forge.coal;
            // Set once the worker holds an order inside the gallery
            boolean[] held = {false};
            // Each tick the worker's work order is checked; one inside the gallery counts as
            // digging.
            h.m_177423_(() -> {
                WorkOrder o = NestConstruction.orderOf(n, worker.m_20148_());
                held[0] |= o != null && cells.contains(o.pos());
            });
            // The test ends when the gallery is all air, the worker held an order in it, and coal
            // went up.
            h.m_177361_(() -> {
                for (BlockPos cell : cells) {
                    h.m_246336_(lvl.m_8055_(cell).m_60795_(),
                            "The gallery is not dug at " + rel(h, cell) + NestTestKit.describe(h, n));
                }
                h.m_246336_(held[0], "The gallery was dug, but not by the live worker");
                h.m_246336_(bank.forge.coal > coalBefore,
                        "The coal carved in the gallery did not reach the forge: " + bank.forge.coal);
                worker.m_146870_();
                rock.forEach(p -> lvl.m_7731_(p, Blocks.f_50016_.m_49966_(), 2));
            });
        });
    }

    /** Mine segments and the mine units' cursors survive a save, and the mine units are made again the same. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_mines_reload", m_177042_ = 400)
    public static void galleryUnitsSurviveAReload(GameTestHelper h) {
        // Mine segments and the mine units' cursors survive a save, and the mine units are made
        // again the same.
        setup(h);
        whenLoaded(h, () -> {
            Nest n = NestTestKit.foundMini(h, 1);
            NestLayout layout = NestManager.layout(n);
            int main = layout.units().size();
            Direction dir = layout.anchors().mineDir;
            BlockPos at = layout.anchors().mineHead.m_121945_(dir);
            // 24 base segments of 6, then 6 level ones of 9, chained end to end.
            for (int i = 0; i < 30; i++) {
                MineSegment seg = new MineSegment(at, dir, i < 24 ? 6 : 9, i < 24 ? -2 : 0);
                n.mines.add(seg);
                at = MineKit.end(seg).m_121945_(dir);
            }
            n.minesDone = 30;
            n.mineBase = 24;
            n.mineExtend = 7;
            n.mineMiss = 2;
            n.ensureUnits(main + 30);
            java.util.List<BuildUnit> units = new java.util.ArrayList<>();
            for (int u = main; u < main + 30; u++) {
                BuildUnit b = NestManager.unit(n, u);
                units.add(b);
                // Cursors u × 7 mod (size + 1) spread placed counts across the range; a full unit
                // is state 2, others 1.
                n.unitPlaced[u] = u * 7 % (b.size() + 1);
                n.unitState[u] = n.unitPlaced[u] == b.size() ? (byte) 2 : (byte) 1;
            }

            // The loaded nest's segments, counters and cursors must equal the original's.
            Nest r = Nest.load(n.save());
            h.m_246336_(r.mines.equals(n.mines) && r.minesDone == 30 && r.mineBase == 24
                            && r.mineExtend == 7 && r.mineMiss == 2,
                    "The segments did not survive a save: " + r.mines.size() + " segments, done " + r.minesDone
                            + ", base " + r.mineBase);
            h.m_246336_(java.util.Arrays.equals(java.util.Arrays.copyOfRange(r.unitPlaced, main, main + 30),
                            java.util.Arrays.copyOfRange(n.unitPlaced, main, main + 30))
                            && java.util.Arrays.equals(java.util.Arrays.copyOfRange(r.unitState, main, main + 30),
                            java.util.Arrays.copyOfRange(n.unitState, main, main + 30)),
                    "The mine units' cursors did not survive a save");

            // Drop the cached layout and wait for it and the mine units to be made again
            LayoutCache.evict(n.id);
            NestMaterializer.minesChanged(n);
            h.m_177361_(() -> {
                NestLayout fresh = NestManager.layoutIfReady(n);
                // The new layout must differ and be ready, and each mine unit's box, size, parent
                // and start must match.
                h.m_246336_(fresh != null && fresh != layout && NestMaterializer.minesReady(n, fresh),
                        "The layout and mine units were never made again");
                for (int i2 = 0; i2 < 30; i2++) {
                    BuildUnit a = units.get(i2), b = NestManager.unit(n, main + i2);
                    h.m_246336_(a.box().equals(b.box()) && a.size() == b.size()
                                    && a.parent() == b.parent() && a.start() == b.start(),
                            "Mine unit " + i2 + " differs after the rebuild: " + b + " vs " + a);
                }
            });
        });
    }

    // -------------------------------------------------------------------------
    //  The forge - a butcher becomes the larder's keeper
    // -------------------------------------------------------------------------

    private static void larderOn() {
        // Forge and larder on, lived-in rules off.
        SZConfig.testForge = true;
        SZConfig.testLarder = true;
        SZConfig.testLivedIn = false;
    }

    private static ButcherZombie butcher(GameTestHelper h, Nest n, int x, int z, Job job) {
        // Links the butcher to the nest with the given job.
        ButcherZombie b = h.m_177168_(ModEntities.BUTCHER.get(), x, 2, z);
        NestPopulation.link(h.m_177100_(), n, b, job, true);
        return b;
    }

    private static Cow still(GameTestHelper h, int x, int z) {
        // A cow at (x, 2, z).
        return h.m_177321_(EntityType.f_20557_, x, 2, z);
    }

    /** How many of the item lie on the ground in and around the arena. */
    private static int lying(GameTestHelper h, Item item) {
        int total = 0;
        // Items within the arena box grown by 4 blocks are summed.
        for (ItemEntity it : h.m_177100_().m_6443_(ItemEntity.class,
                AABB.m_82321_(NestTestKit.arena(h)).m_82400_(4.0),
                e -> e.m_32055_().m_150930_(item))) total += it.m_32055_().m_41613_();
        return total;
    }

    private static NestBank.Sleeper wounded(GameTestHelper h, Nest n, NestBank bank, float health) {
        // A forager sleeper with its health set and added to the bank.
        var s = ForgeTestKit.sleeper(h, n, EntityType.f_20501_, Job.FORAGER, null);
        SleeperGear.setHealth(s.nbt, health);
        bank.sleepers.add(s);
        return s;
    }

    /** A roll from 0 to max for day d, seeded from the nest's plan. */
    private static int rolled(Nest n, long d, int max) {
        // A max of 0 or less gives 0; otherwise 0 to max from a seed mixing the plan seed, the day
        // and a constant.
        return max > 0 ? RandomSource.m_216335_(n.plan.seed()
                ^ d * 0x9E3779B97F4A7C15L ^ 0x4C6172646572L).m_188503_(max + 1) : 0;
    }

    /**
     * The first butcher in the bank becomes the larder keeper, keeps the job through another assignment and a
     * save, and loses it without the forge or the larder.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_larder_job", m_177042_ = 200)
    public static void butcherBecomesTheLarderKeeper(GameTestHelper h) {
        // The first butcher becomes the larder keeper, keeps the job, saves it, and loses it
        // without the forge or the larder.
        setup(h);
        larderOn();
        whenLoaded(h, () -> {
            ServerLevel lvl = h.m_177100_();
            Nest n = ForgeTestKit.forgeNest(h, NestTemp.WARM);
            NestBank bank = NestManager.bank(lvl, n);

            var first = ForgeTestKit.sleeper(h, n, ModEntities.BUTCHER.get(), Job.FORAGER, null);
            var second = ForgeTestKit.sleeper(h, n, ModEntities.BUTCHER.get(), Job.FORAGER, null);
            bank.sleepers.add(first);
            bank.sleepers.add(second);

            // One assign gives the first butcher BUTCHER; the second stays a forager, and another
            // assign moves nothing.
            NestJobs.assign(lvl, n);
            h.m_246336_(first.job == Job.BUTCHER && second.job == Job.FORAGER, "Jobs: " + first.job + ", " + second.job);
            // Assigning again leaves the job where it is
            NestJobs.assign(lvl, n);
            h.m_246336_(first.job == Job.BUTCHER && second.job == Job.FORAGER,
                    "The job moved: " + first.job + ", " + second.job);

            // "butcher" survives a save
            CompoundTag saved = bank.m_7176_(new CompoundTag());
            NestBank re = NestBank.load(saved);
            h.m_246336_(saved.toString().contains("J:\"butcher\"")
                            && re.sleepers.stream().filter(s -> s.job == Job.BUTCHER).count() == 1,
                    "The job is not saved as \"butcher\": " + saved);

            // The larder command reports the larder
            var say = NestTestKit.command(h, "zenrovel nest larder " + n.id);
            h.m_246336_(say.result() == 1 && say.has("zenrovel.command.larder.line")
                            && say.has("zenrovel.command.larder.stock")
                            && say.has("zenrovel.forge.smith.asleep")
                            && say.has("zenrovel.larder.herd.unknown"), "nest larder said " + say.said());

            // No forge, no larder keeper
            SZConfig.testForge = false;
            NestJobs.assign(lvl, n);
            h.m_246336_(first.job == Job.FORAGER && second.job == Job.FORAGER, "No larder: " + first.job + ", " + second.job);
            SZConfig.testForge = true;

            // The larder switch alone turns the job off
            SZConfig.testLarder = false;
            NestJobs.assign(lvl, n);
            h.m_246336_(first.job == Job.FORAGER && second.job == Job.FORAGER,
                    "larder.enabled false: " + first.job + ", " + second.job);
            h.m_177412_();
        });
    }

    /**
     * The larder's chains, carcasses and barrel are set up in the workshop; breaking them is noticed, and once
     * the forge's rebuild days have passed the barrel comes back empty while the chain stays taken.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_larder_built", m_177042_ = 1500)
    public static void larderAppearsInTheWorkshop(GameTestHelper h) {
        // The larder pieces appear; breaking them is noticed; after the rebuild days the barrel
        // returns empty while the chain stays taken.
        setup(h);
        whenLoaded(h, () -> {
            ServerLevel lvl = h.m_177100_();
            Nest n = ForgeTestKit.forgeNest(h, NestTemp.WARM);
            larderOn();

            // Chain at cell 5, bit 32; barrel at cell 4, bit 16.
            BlockPos chain = ForgeTestKit.cell(n, 5);
            BlockPos barrel = ForgeTestKit.cell(n, 4);
            int chainBit = 32;
            int barrelBit = 16;

            // Game time at which the chain and the barrel were broken
            final long[] since = new long[1];
            h.m_177425_()
                    .m_177552_(() -> h.m_246336_((n.forge.furniture & 0x1F0) == 0x1F0,
                            "The larder is not set up: " + Integer.toBinaryString(n.forge.furniture)))
                    .m_177562_(() -> {
                        // Two chains and two carcasses hanging
                        h.m_246336_(lvl.m_8055_(chain).m_60713_(Blocks.f_50184_)
                                        && lvl.m_8055_(ForgeTestKit.cell(n, 7)).m_60713_(Blocks.f_50184_)
                                        && lvl.m_8055_(ForgeTestKit.cell(n, 6)).m_60713_(Blocks.f_50451_)
                                        && lvl.m_8055_(ForgeTestKit.cell(n, 8)).m_60713_(Blocks.f_50451_),
                                "The chains and carcasses are not hanging");
                        h.m_246336_(Stockpile.isStockBarrel(lvl.m_7702_(barrel), n.id, "larder"),
                                "The larder barrel is not the nest's");
                        // The chain is taken, the barrel broken with meat inside
                        lvl.m_7471_(chain, false);
                        ((BarrelBlockEntity) lvl.m_7702_(barrel)).m_6836_(0, new ItemStack(Items.f_42579_, 5));
                        lvl.m_46961_(barrel, true);
                        since[0] = lvl.m_46467_();
                    })
                    .m_177552_(() -> h.m_246336_((n.forge.taken & chainBit) != 0 && (n.forge.furniture & barrelBit) == 0,
                            "The chain and the barrel were not noticed: taken " + Integer.toBinaryString(n.forge.taken)))
                    .m_177562_(() -> h.m_246336_(lying(h, Items.f_42579_) == 5
                                    && n.forge.brokenDay == lvl.m_46468_() / 24000L,
                            "The barrel's meat: " + lying(h, Items.f_42579_) + " lying, broken day " + n.forge.brokenDay))
                    .m_177552_(() -> h.m_246336_(lvl.m_46467_() - since[0] >= 300L, "waiting"))
                    .m_177562_(() -> {
                        h.m_246336_(lvl.m_8055_(chain).m_60795_() && lvl.m_8055_(barrel).m_60795_()
                                        && (n.forge.furniture & barrelBit) == 0,
                                "Put back before forge.rebuildDays");
                        // Two days back, so the rebuild days have passed
                        n.forge.brokenDay -= 2L;
                    })
                    .m_177552_(() -> h.m_246336_((n.forge.furniture & barrelBit) != 0, "The barrel did not come back"))
                    .m_177562_(() -> {
                        // The new barrel is the larder's and empty; the chain stays taken and air.
                        var e = (BarrelBlockEntity) lvl.m_7702_(barrel);
                        h.m_246336_(Stockpile.isStockBarrel(e, n.id, "larder") && ForgeTestKit.items(e) == 0,
                                "The new barrel is not empty");
                        // The taken chain is not put back
                        h.m_246336_(lvl.m_8055_(chain).m_60795_() && (n.forge.taken & chainBit) != 0,
                                "The chain was put back");
                    })
                    .m_177552_(() -> h.m_246336_(n.forge.brokenDay < 0L, "The forge stays broken: " + n.forge.brokenDay))
                    .m_177543_();
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_larder_hook", m_177042_ = 1600)
    public static void butcherHooksLivestockForTheLarder(GameTestHelper h) {
        // A butcher with no nest never throws its hook; the larder's butcher hooks, kills and
        // counts a slowed cow.
        setup(h);
        larderOn();
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            NestTestKit.time(h, 14000L);
            // A slowed cow at the far end of the arena
            Cow sick = h.m_177168_(EntityType.f_20557_, 1, 2, 13);
            // The cow is slowed heavily for 4000 ticks.
            sick.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 4000, 9));
            // Without a nest the Butcher never hooks, whatever stands in front of it
            ButcherZombie farmer = (ButcherZombie) h.m_177168_((EntityType) ModEntities.BUTCHER.get(), 1, 2, 5);
            farmer.m_6710_(sick);
            boolean[] noHook = new boolean[1];
            boolean[] hurl = new boolean[1];
            boolean[] stuck = new boolean[1];
            Object[] ctx = new Object[3];
            h.m_177425_().m_177552_(() -> {
                // Any hook state other than READY counts as a throw.
                noHook[0] |= farmer.getHookState() != ButcherZombie.HookState.READY;
                h.m_246336_(!sick.m_6084_(), "The Butcher with no nest has not killed its cow yet");
            }).m_177562_(() -> {
                h.m_246336_(!noHook[0], "A Butcher with no nest threw its hook at a cow");
                // The nestless butcher is discarded once its cow is dead, and items cleared.
                farmer.m_146870_();
                NestTestKit.clearItems(h);
                // Now the same range on the forge's grounds
                Nest n = ForgeTestKit.forgeNest(h, NestTemp.HOT);
                ForgeTestKit.setUp(h, n);
                NestTestKit.watcher(h, 3, 1);
                NestLarder.survey(level, n);
                Cow meat = h.m_177168_(EntityType.f_20557_, 1, 2, 13);
                meat.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 4000, 9));
                ctx[0] = n;
                ctx[1] = butcher(h, n, 1, 5, Job.BUTCHER);
                ctx[2] = meat;
            }).m_177552_(() -> {
                ButcherZombie z = (ButcherZombie) ctx[1];
                Cow meat = (Cow) ctx[2];
                ButcherZombie.HookState hook = z.getHookState();
                // A throw counts only while the cow is the target and the hook is winding up,
                // thrown or pulling.
                hurl[0] |= z.m_5448_() == meat && (hook == ButcherZombie.HookState.WINDUP
                        || hook == ButcherZombie.HookState.THROWN || hook == ButcherZombie.HookState.PULLING);
                stuck[0] |= z.hook() != null && z.hook().getHookedIn() == meat;
                // The wait ends when the cow is dead and the off hand holds meat.
                h.m_246336_(!meat.m_6084_() && z.m_21206_().m_150930_(Items.f_42579_),
                        "The larder's Butcher has not killed the cow: hook " + hook
                                + ", off hand " + z.m_21206_() + NestTestKit.describe(h, (Nest) ctx[0]));
            }).m_177562_(() -> {
                Nest n = (Nest) ctx[0];
                h.m_246336_(hurl[0], "The hook was never thrown at the cow (caught " + stuck[0] + ")");
                // The kill is recorded as today's hunt, one cow.
                h.m_246336_(n.larder.huntDay == level.m_46468_() / 24000L && n.larder.hunted == 1,
                        "The kill was not counted: day " + n.larder.huntDay + ", " + n.larder.hunted);
            }).m_177543_();
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_larder_spare", m_177042_ = 300)
    public static void butcherSparesPlayersAnimals(GameTestHelper h) {
        // Cows in an offline player's house disc, calves, named cows, leashed cows and lived-in
        // land are not prey; only the wild cow is, and only after the survey.
        setup(h);
        larderOn();
        // A house extent of 2 gives the player's home a small disc.
        SZConfig.testRaidHouseExtent = 2;
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = ForgeTestKit.forgeNest(h, NestTemp.WARM);
            NestTestKit.time(h, 14000L);
            // A player owns a home here and leaves the game
            ServerPlayer owner = RaidTestKit.owner(h, 1, 1);
            // The owner logs out.
            RaidTestKit.logout(h, owner);

            Cow marked = still(h, 1, 4);     // in the logged-out player's house disc
            Cow wild = still(h, 2, 14);      // outside the walls
            Cow calf = still(h, 3, 12);      // a wild calf
            Cow named = still(h, 1, 12);     // a wild cow with a name
            // Age -24000 makes a calf.
            calf.m_146762_(-24000);
            named.m_6593_(Component.m_237113_("Burenka"));

            ButcherZombie butcher = butcher(h, n, 2, 8, Job.BUTCHER);
            ButcherZombie forager = butcher(h, n, 1, 8, Job.FORAGER);

            // Before the first survey there are no discs: nothing is prey
            h.m_246336_(!NestLarder.mayHunt(level, n, wild) && !butcher.isPrey(wild) && !forager.isPrey(wild),
                    "Prey before the discs were built");

            NestLarder.survey(level, n);

            h.m_246336_(!butcher.isPrey(marked) && !forager.isPrey(marked) && !NestLarder.mayHunt(level, n, marked),
                    "A cow in an offline player's house disc is prey");
            h.m_246336_(butcher.isPrey(wild) && forager.isPrey(wild) && NestLarder.mayHunt(level, n, wild),
                    "A cow in the wild is not prey");
            h.m_246336_(!butcher.isPrey(calf) && !butcher.isPrey(named)
                            && !forager.isPrey(calf) && !forager.isPrey(named),
                    "A calf or a named cow is prey");

            // A lead makes anything somebody's
            wild.m_21463_(calf, true);
            h.m_246336_(!butcher.isPrey(wild) && !forager.isPrey(wild) && !NestLarder.mayHunt(level, n, wild),
                    "A cow on a lead is prey");
            wild.m_21455_(true, false);

            // And lived-in land is never the Butcher's ground
            SZConfig.testLivedIn = true;
            h.m_246336_(!butcher.isPrey(wild) && !forager.isPrey(wild) && !NestLarder.mayHunt(level, n, wild),
                    "A cow in lived-in land is prey");
            SZConfig.testLivedIn = false;
            h.m_246336_(butcher.isPrey(wild) && forager.isPrey(wild),
                    "The wild cow is not prey again");
            h.m_177412_();
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_larder_hook_past", m_177042_ = 900)
    public static void hookFliesPastSparedAnimals(GameTestHelper h) {
        // The hook flies past spared animals to the wild cow.
        setup(h);
        larderOn();
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            NestTestKit.time(h, 14000L);
            Nest n = ForgeTestKit.forgeNest(h, NestTemp.HOT);
            ForgeTestKit.setUp(h, n);
            NestTestKit.watcher(h, 3, 1);
            NestLarder.survey(level, n);

            // Spared cows in the hook's way, with a slowed wild cow further out
            Cow leashed = still(h, 1, 9);
            Cow calf = still(h, 1, 11);
            calf.m_146762_(-24000);
            // The leashed cow and the calf are spared.
            leashed.m_21463_(calf, true);

            Cow sick = h.m_177168_(EntityType.f_20557_, 1, 2, 13);
            sick.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 4000, 9));
            ButcherZombie butcher = butcher(h, n, 1, 5, Job.BUTCHER);
            h.m_246336_(butcher.isPrey(sick) && !butcher.isPrey(leashed) && !butcher.isPrey(calf),
                    "Prey: the wild cow " + butcher.isPrey(sick) + ", the leashed one "
                            + butcher.isPrey(leashed) + ", the calf " + butcher.isPrey(calf));

            boolean[] hurl = new boolean[1];
            String[] spared = new String[1];
            h.m_177425_().m_177552_(() -> {
                hurl[0] |= butcher.getHookState() != ButcherZombie.HookState.READY;
                MeatHook hook = butcher.hook();
                Entity stuckIn = hook == null ? null : hook.getHookedIn();
                for (Cow s : List.of(leashed, calf)) {
                    // The first spared animal that is hooked, hurt or dead is recorded
                    if (spared[0] == null && (stuckIn == s || !s.m_6084_()
                            || s.m_21223_() < s.m_21233_())) {
                        spared[0] = (s == calf ? "the calf" : "the leashed cow")
                                + (stuckIn == s ? " hooked" : " hurt") + " at " + level.m_46467_();
                    }
                }
                // The wait ends when the wild cow is dead and the butcher holds meat.
                h.m_246336_(!sick.m_6084_() && butcher.m_21206_().m_150930_(Items.f_42579_),
                        "The larder's Butcher has not killed the wild cow: hook "
                                + butcher.getHookState() + ", off hand " + butcher.m_21206_()
                                + ", spared harmed: " + spared[0]);
            }).m_177562_(() -> {
                h.m_246336_(hurl[0], "The hook was never thrown");
                h.m_246336_(spared[0] == null, "The hook did not fly past the spared animals: " + spared[0]);
            }).m_177543_();
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_larder_fence", m_177042_ = 300)
    public static void butcherSparesFencedAnimals(GameTestHelper h) {
        // Cows by a fence, gate or wall are spared; a cow 3 blocks from the fence is prey; the
        // herd counts only that one.
        setup(h);
        larderOn();
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = ForgeTestKit.forgeNest(h, NestTemp.WARM);
            NestTestKit.time(h, 14000L);

            // A fence with a gate, and a wall block further along
            h.m_177107_(1, 2, 3, Blocks.f_50132_);
            h.m_177107_(2, 2, 3, Blocks.f_50192_);
            h.m_177107_(3, 2, 3, Blocks.f_50132_);
            h.m_177107_(3, 2, 11, Blocks.f_50274_);

            Cow penned = still(h, 1, 1);   // behind the fence
            Cow atGate = still(h, 2, 2);   // right by the gate
            Cow walled = still(h, 2, 12);  // by the wall
            Cow open = still(h, 1, 6);     // 3 blocks from the fence

            ButcherZombie butcher = butcher(h, n, 3, 8, Job.BUTCHER);
            ButcherZombie forager = butcher(h, n, 3, 13, Job.FORAGER);

            // Any other livestock in hunting range would skew the herd count: remove it
            List<Cow> intruders = List.of(penned, atGate, walled, open);
            // Other livestock in hunting range is removed so the herd count is exact.
            List<Animal> foreign = level.m_6443_(Animal.class, new AABB(n.gate())
                    .m_82377_(SZConfig.larderHuntRadius() + 2, 24.0, SZConfig.larderHuntRadius() + 2),
                    a -> ButcherZombie.isLivestock(a) && !intruders.contains(a));
            for (Animal stray : foreign) {
                ZenroVel.LOGGER.info("butcherSparesFencedAnimals: a stray {} at {} removed",
                        stray.m_6095_().m_147048_(), stray.m_20183_());
                stray.m_146870_();
            }

            NestLarder.survey(level, n);
            Runnable check = () -> {
                for (Cow c : List.of(penned, atGate, walled)) {
                    h.m_246336_(!butcher.isPrey(c) && !forager.isPrey(c) && !NestLarder.mayHunt(level, n, c),
                            "A cow by a fence or a wall is prey at " + rel(h, c.m_20183_()));
                }
                h.m_246336_(butcher.isPrey(open) && forager.isPrey(open) && NestLarder.mayHunt(level, n, open),
                        "The cow 3 blocks from the fence is spared");
            };
            check.run();
            // Herd is 1.
            h.m_246336_(n.larder.herd == 1, "The herd counted " + n.larder.herd + ", not 1"
                    + " (the fenced cows count on paper)");

            // A player nearby changes nothing
            NestTestKit.watcher(h, 2, 7);
            NestLarder.survey(level, n);
            check.run();
            h.m_246336_(n.larder.herd == 1, "With a player near the herd counted " + n.larder.herd);
            h.m_177412_();
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_larder_when", m_177042_ = 900)
    public static void noHuntBeforeDiscsOrByDay(GameTestHelper h) {
        // No hunt before the discs are built, or by day.
        setup(h);
        larderOn();
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = ForgeTestKit.forgeNest(h, NestTemp.WARM);
            ForgeTestKit.setUp(h, n);
            NestTestKit.time(h, 14000L);
            NestTestKit.watcher(h, 3, 1);
            // A fresh start of the hunting: no discs exist yet
            NestLarder.clear();

            Cow cow = still(h, 1, 12);
            ButcherZombie butcher = butcher(h, n, 1, 4, Job.BUTCHER);

            boolean[] beforeDiscs = new boolean[1];
            h.m_177425_().m_177552_(() -> {
                boolean built = NestLarder.discsBuilt(n);
                // Records any chase or kill before the discs are built.
                beforeDiscs[0] |= !built && (butcher.m_5448_() == cow || !cow.m_6084_());
                h.m_246336_(built, "The discs are not built yet");
            }).m_177562_(() -> {
                h.m_246336_(!beforeDiscs[0], "The cow was hunted before the discs were built");
                h.m_246336_(NestLarder.mayHunt(level, n, cow) && butcher.isPrey(cow),
                        "Not prey at night once the discs are built");
                // By day the Butcher will not do his work
                NestTestKit.time(h, 6000L);
                h.m_246336_(!NestLarder.mayHunt(level, n, cow) && !butcher.isPrey(cow),
                        "The larder's Butcher hunts by day");
            }).m_177543_();
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_larder_griefing", m_177042_ = 300)
    public static void noHuntingWithoutGriefing(GameTestHelper h) {
        // Without mobGriefing there is no hunting, live or on paper.
        setup(h);
        larderOn();
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = ForgeTestKit.forgeNest(h, NestTemp.WARM);
            NestTestKit.time(h, 14000L);
            Cow cow = still(h, 1, 12);
            ButcherZombie butcher = butcher(h, n, 1, 4, Job.BUTCHER);
            NestLarder.survey(level, n);

            // The default rule: hunting needs mobGriefing
            h.m_246336_(NestLarder.mayHunt(level, n, cow) && butcher.isPrey(cow),
                    "The wild cow is not prey with mobGriefing on");

            level.m_46469_().m_46170_(GameRules.f_46132_)
                    .m_46246_(false, level.m_7654_());
            // The read is throttled; make the turn of the switch visible at once
            n.griefingAt = Long.MIN_VALUE;
            h.m_246336_(!NestLarder.mayHunt(level, n, cow) && !butcher.isPrey(cow),
                    "The larder's Butcher hunts with mobGriefing off");

            // And the paperwork stays shut as well: nothing is killed, nothing comes in
            long dayLen = 9_200_000L;
            long dayTicks = 600L;
            NestBank bank = new NestBank();
            // A paper nest with a butcher and herd 5.
            Nest dn = ForgeTestKit.dataNest(9530, 3, dayLen, dayTicks);
            dn.virtual.put("zenrovel:butcher#-", 1);
            dn.larder.herd = 5;
            SimEnv env = ForgeTestKit.quiet(h, bank);
            // Six nights bring no meat.
            for (int d = 1; d <= 6; d++) ForgeTestKit.night(dn, env, dayLen, dayTicks, d);
            h.m_246336_(bank.larder.count() == 0,
                    "The paper hunt brought " + bank.larder.count() + " meat with mobGriefing off");

            // The rule is turned back on.
            level.m_46469_().m_46170_(GameRules.f_46132_)
                    .m_46246_(true, level.m_7654_());
            h.m_177412_();
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_larder_stock", m_177042_ = 900)
    public static void meatGoesToTheLarder(GameTestHelper h) {
        // A butcher carrying meat walks it to the larder spot; the meat is shown in the barrel; a
        // banked butcher's meat goes to the larder.
        setup(h);
        larderOn();
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = ForgeTestKit.forgeNest(h, NestTemp.HOT);
            ForgeTestKit.setUp(h, n);
            NestTestKit.time(h, 6000L);
            NestTestKit.watcher(h, 1, 3);
            NestBank bank = NestManager.bank(level, n);
            BarrelBlockEntity barrel = (BarrelBlockEntity) level.m_7702_(ForgeTestKit.cell(n, 4));

            // A Butcher carrying meat must walk it to the larder spot
            ButcherZombie carrier = butcher(h, n, 7, 7, Job.BUTCHER);
            // Six meat in the butcher's off hand.
            carrier.stashMeat(new ItemStack(Items.f_42579_, 6));

            boolean[] walking = new boolean[1];
            BlockPos spot = NestManager.layout(n).anchors().larderSpot;
            h.m_177425_().m_177552_(() -> {
                // Walking counts when within 1.5 blocks of the spot.
                walking[0] |= carrier.m_6084_() && carrier.m_20182_().m_82554_(Vec3.m_82539_(spot)) < 1.5;
                // The wait ends when the meat is in the larder.
                h.m_246336_(!carrier.hasMeat() && NestLarder.meat(level, n, bank) == 6,
                        "The meat is not in the larder: hand " + carrier.m_21206_()
                                + ", larder " + NestLarder.meat(level, n, bank) + NestTestKit.describe(h, n));
            }).m_177562_(() -> h.m_246336_(walking[0], "The Butcher did not walk to the larder spot"))
              .m_177552_(() -> h.m_246336_(bank.larder.shown()
                            && ForgeTestKit.count(barrel, new ItemStack(Items.f_42579_)) == 6
                            && bank.larder.count() == 0,
                    "The meat is not shown in the barrel: paper " + bank.larder.count()))
              .m_177562_(() -> {
                  // A Butcher banked with meat in hand hands it to the larder
                  ButcherZombie ghost = butcher(h, n, 7, 8, Job.BUTCHER);
                  // Four meat of another kind, then banked.
                  ghost.stashMeat(new ItemStack(Items.f_42485_, 4));
                  UUID gone = ghost.m_20148_();
                  h.m_246336_(NestPopulation.bank(level, n, ghost, -2, level.m_46467_()), "Not banked");
                  NestBank.Sleeper sleeper = bank.sleepers.stream()
                          .filter(s -> s.uuid.equals(gone)).findFirst().orElseThrow();
                  h.m_246336_(SleeperGear.isEmpty(sleeper.nbt, EquipmentSlot.OFFHAND),
                          "The sleeper still holds its meat");
                  // 4 on paper, 10 in total, nothing lying.
                  h.m_246336_(bank.larder.count() == 4 && NestLarder.meat(level, n, bank) == 10
                                  && lying(h, Items.f_42579_) == 0 && lying(h, Items.f_42485_) == 0,
                          "The larder holds " + NestLarder.meat(level, n, bank) + ", not 10");
              })
              .m_177543_();
        });
    }

    /** The Butcher's paper hunt, the meals it feeds the wounded, and nothing while the larder is off. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_larder_paper", m_177042_ = 200)
    public static void paperHuntAndMeals(GameTestHelper h) {
        // The paper hunt, meals for the wounded, and nothing when the larder is off.
        setup(h);
        larderOn();
        whenLoaded(h, () -> {
            long g = 9300000L, day = 700;
            // A Butcher with a herd of five: up to 2 meat a night; three wounded sleepers eat.
            NestBank bank = new NestBank();
            SimEnv env = ForgeTestKit.quiet(h, bank);
            Nest n = ForgeTestKit.dataNest(9540, 3, g, day);
            n.virtual.put("zenrovel:butcher#-", 1);
            n.larder.herd = 5;
            List<NestBank.Sleeper> hurt = new ArrayList<>();
            // Three foragers at health 6, and 10 meat.
            for (int i = 0; i < 3; i++) hurt.add(wounded(h, n, bank, 6f));
            bank.larder.absorb(new ItemStack(Items.f_42579_, 10));
            ForgeTestKit.night(n, env, g, day, 1);
            // Night 1 brings 0 to 2 meat, and three meals each add 8 health, 6 to 14.
            int meat = rolled(n, day + 1, 2);
            h.m_246336_(meat <= 2 && bank.larder.count() == 10 + meat - 3,
                    "Night 1: " + bank.larder.count() + " meat, not 10 + " + meat + " - 3");
            for (NestBank.Sleeper s : hurt)
                h.m_246336_(Math.abs(SleeperGear.health(s.nbt) - 14f) < 0.001,
                        "A wounded sleeper has " + SleeperGear.health(s.nbt));
            // Three meals, and the paper hunt stamped with day + 1.
            h.m_246336_(n.larder.meals == 3, "Meals: " + n.larder.meals);
            h.m_246336_(n.larder.paperDay == day + 1 && n.larder.paperMeat == meat,
                    "The paper hunt not recorded: day " + n.larder.paperDay
                            + ", meat " + n.larder.paperMeat + " (rolled " + meat + ")");

            // Badly wounded sleepers are fed before the merely hurt ones.
            List<NestBank.Sleeper> worse = new ArrayList<>();
            // Seven at health 2 and 20 more meat.
            for (int i = 0; i < 7; i++) worse.add(wounded(h, n, bank, 2f));
            bank.larder.absorb(new ItemStack(Items.f_42579_, 20));
            ForgeTestKit.night(n, env, g, day, 2);
            // Eight meals on night 2: the seven at 2 go to 10, and one at 14 reaches 20.
            h.m_246336_(n.larder.meals == 11, "Meals after night 2: " + n.larder.meals);
            for (NestBank.Sleeper s : worse)
                h.m_246336_(Math.abs(SleeperGear.health(s.nbt) - 10f) < 0.001,
                        "A badly wounded sleeper did not eat first: " + SleeperGear.health(s.nbt));
            // The eighth meal went to one of the hurt sleepers.
            long full = hurt.stream().filter(s -> Math.abs(SleeperGear.health(s.nbt) - 20f) < 0.001).count();
            h.m_246336_(full == 1 && hurt.stream().allMatch(s -> SleeperGear.health(s.nbt) <= 20f),
                    "The eighth meal: " + full + " at full health");

            // A herd of one: at most one meat a night.
            NestBank oneBank = new NestBank();
            Nest one = ForgeTestKit.dataNest(9541, 3, g, day);
            one.virtual.put("zenrovel:butcher#-", 1);
            one.larder.herd = 1;
            int expected = 0;
            // Herd 1 brings 0 or 1 a night, matching rolled.
            for (int k = 1; k <= 6; k++) {
                int before = oneBank.larder.count();
                ForgeTestKit.night(one, ForgeTestKit.quiet(h, oneBank), g, day, k);
                expected += rolled(one, day + k, 1);
                h.m_246336_(oneBank.larder.count() - before <= 1
                                && oneBank.larder.count() == expected,
                        "Herd 1, night " + k + ": " + oneBank.larder.count());
            }

            // A herd of zero or less: no meat at all.
            for (int herd : new int[]{0, -1}) {
                NestBank noneBank = new NestBank();
                Nest none = ForgeTestKit.dataNest(9547 + herd, 3, g, day);
                none.virtual.put("zenrovel:butcher#-", 1);
                none.larder.herd = herd;
                for (int k = 1; k <= 4; k++) ForgeTestKit.night(none, ForgeTestKit.quiet(h, noneBank), g, day, k);
                h.m_246336_(noneBank.larder.isEmpty(),
                        "Herd " + herd + ": " + noneBank.larder.count() + " meat");
            }

            // With the larder off: no meal, no meat and no Butcher.
            SZConfig.testLarder = false;
            NestBank offBank = new NestBank();
            Nest off = ForgeTestKit.dataNest(9545, 3, g, day);
            off.larder.herd = 5;
            NestBank.Sleeper sore = wounded(h, off, offBank, 6f);
            offBank.larder.absorb(new ItemStack(Items.f_42579_, 5));
            ForgeTestKit.night(off, ForgeTestKit.quiet(h, offBank), g, day, 1);
            h.m_246336_(Math.abs(SleeperGear.health(sore.nbt) - 6f) < 0.001
                            && offBank.larder.count() == 5
                            && off.virtual.getInt("zenrovel:butcher#-") == 0,
                    "No larder, yet a meal or a Butcher: " + SleeperGear.health(sore.nbt)
                            + " " + off.virtual);
            h.m_177412_();
        });
    }

    /** With a smoker and meat, a raid party gets stew: Health Boost and the stew's pace until dawn. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_larder_stew", m_177042_ = 300)
    public static void stewForTheRaidParty(GameTestHelper h) {
        // With a smoker and meat, the raid party gets stew: Health Boost and the stew's pace until
        // dawn.
        setup(h);
        larderOn();
        SZConfig.testRaidAnyTime = true;
        SZConfig.testRaidTicksPerBlock = 0;
        SZConfig.testRaidOwnersHome = true;
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            NestTestKit.time(h, 14000L);
            // A MINI nest 160 blocks away, stage 3, COLD.
            Nest n = NestManager.found(level, MiniPlan.at(
                    h.m_177449_(new BlockPos(7, 2, 7)).m_7918_(160, 0, 0), Direction.EAST, 42L), FoundReason.TEST);
            n.state = NestState.ACTIVE;
            n.stage = 3;
            n.forge.ready = true;
            NestTestKit.forceTemp(n, NestTemp.COLD);
            NestBank bank = NestManager.bank(level, n);
            for (int i = 0; i < 3; i++) NestTestKit.sleeper(h, n, Items.f_42425_, Job.FORAGER, -1);
            n.virtual.put("minecraft:zombie#normal", 8);
            n.virtual.put("zenrovel:butcher#-", 1);
            // Pending smoker and 10 meat.
            ForgeTestKit.pending(bank, Blocks.f_50619_);
            bank.larder.absorb(new ItemStack(Items.f_42579_, 10));

            Raid r = RaidTestKit.paperRaid(h, n,
                    RaidTestKit.target(h, n, 7, 7, new UUID[]{RaidTestKit.absent(h, 7, 7)}));
            // One meat per head, up to 10.
            int used = Math.min(10, r.size); // one meat a head
            h.m_246336_(r.stew && bank.larder.count() == 10 - used,
                    "Stew " + r.stew + ", meat " + bank.larder.count() + " (party " + r.size + ")");
            // The butcher stays home.
            h.m_246336_(n.virtual.getInt("zenrovel:butcher#-") == 1, "The larder's Butcher went raiding");

            // A sleeping member and a reserved one come out stewed.
            List<NestBank.Sleeper> members = RaidTestKit.members(level, n, r.id);
            h.m_246336_(!members.isEmpty() && !r.reserve.isEmpty(),
                    "Members: " + members.size() + " asleep, " + r.reserve.size() + " reserved");
            Vec3 a = Vec3.m_82539_(h.m_177449_(new BlockPos(1, 2, 3)));
            Vec3 b = Vec3.m_82539_(h.m_177449_(new BlockPos(1, 2, 12)));
            UUID sleeperId = members.get(0).uuid;
            // A sleeping member and a reserved one come out.
            h.m_246336_(RaidBodies.out(level, n, r, members.get(0), a), "The sleeper member did not come out");
            Mob sleeper = (Mob) level.m_8791_(sleeperId);
            Set<UUID> before = new HashSet<>();
            r.members.forEach(m -> before.add(m.uuid()));
            h.m_246336_(RaidBodies.outReserved(level, n, r, r.reserve.get(0), b),
                    "The reserved member did not come out");
            UUID reservedId = r.members.stream().map(Raid.Member::uuid)
                    .filter(u -> !before.contains(u)).findFirst().orElseThrow();
            Mob reserved = (Mob) level.m_8791_(reservedId);
            // Stew left must be over 8000 ticks.
            long left = NestLarder.stewLeft(level, r);
            h.m_246336_(left > 8000, "Stew left: " + left);
            stewed(h, sleeper, left, "The sleeper member");
            stewed(h, reserved, left, "The reserved member");
            float max = sleeper.m_21233_();

            // Back inside and out again, the stew is not stacked; dawn takes it back.
            h.m_246336_(RaidBodies.in(level, n, r, sleeper), "The member was not banked");
            NestBank.Sleeper again = bank.sleepers.stream().filter(s -> s.uuid.equals(sleeperId))
                    .findFirst().orElseThrow();
            h.m_246336_(RaidBodies.out(level, n, r, again, a), "The member did not come out again");
            Mob back = (Mob) level.m_8791_(sleeperId);
            stewed(h, back, left, "The member out again");
            h.m_246336_(Math.abs(back.m_21233_() - max) < 0.001,
                    "The stew stacked: " + back.m_21233_() + " vs " + max);
            // At 23100 the stew's pace must be gone.
            NestTestKit.time(h, 23100L);
            for (Mob m : java.util.List.<Mob>of(back, reserved)) {
                RaidDirector.memberTick(level, n, m, ZombieMind.get(m), NestTestKit.link(m), level.m_46467_());
                h.m_246336_(m.m_21051_(Attributes.f_22279_).m_22111_(NestLarder.STEW_PACE) == null,
                        "The stew's pace outlived the night");
            }

            // No smoker, no stew; too little meat, no stew.
            Raid probe = new Raid();
            probe.size = 8;
            probe.day = r.day;
            bank.trophies.clear();
            int meat = bank.larder.count();
            h.m_246336_(!NestLarder.stew(level, n, bank, probe) && !probe.stew
                            && bank.larder.count() == meat, "A stew with no smoker");
            ForgeTestKit.pending(bank, Blocks.f_50619_);
            bank.larder.meat.clear();
            bank.larder.absorb(new ItemStack(Items.f_42579_, 3));
            h.m_246336_(!NestLarder.stew(level, n, bank, probe) && !probe.stew
                            && bank.larder.count() == 3, "A stew of 3 meat for 8");
            h.m_177412_();
        });
    }

    private static void stewed(GameTestHelper h, Mob m, long left, String who) {
        // Health Boost at level 0, lasting within 2 ticks of left.
        MobEffectInstance boost = m.m_21124_(MobEffects.f_19616_);
        AttributeModifier pace = m.m_21051_(Attributes.f_22279_).m_22111_(NestLarder.STEW_PACE);
        h.m_246336_(boost != null && boost.m_19564_() == 0
                        && Math.abs(boost.m_19557_() - left) <= 2,
                who + ": Health Boost " + boost + ", " + left + " ticks of stew left");
        h.m_246336_(!m.m_21023_(MobEffects.f_19596_), who + " got Speed");
        // The pace modifier multiplies the total by sqrt(1.1), about 1.049.
        h.m_246336_(pace != null
                        && Math.abs(pace.m_22218_() - (Math.sqrt(1.1) - 1)) < 0.000001
                        && pace.m_22217_() == AttributeModifier.Operation.MULTIPLY_TOTAL,
                who + ": the stew's pace is " + pace);
        // Health is full.
        h.m_246336_(m.m_21223_() >= m.m_21233_() - 0.001,
                who + ": the new hearts are empty (" + m.m_21223_() + " of " + m.m_21233_() + ")");
    }

    /** Blacksmiths and the larder's Butcher stay home from raids. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_larder_raid", m_177042_ = 200)
    public static void smithAndLarderButcherStayHome(GameTestHelper h) {
        // Smiths and the larder's butcher stay home from raids.
        setup(h);
        larderOn();
        whenLoaded(h, () -> {
            RaidPlanner.Candidate smith = RaidPlanner.Candidate.sleeper(
                    UUID.randomUUID(), "zenrovel:blacksmith#-", Job.SMITH, true, 0);
            RaidPlanner.Candidate eggSmith = RaidPlanner.Candidate.sleeper(
                    UUID.randomUUID(), "zenrovel:blacksmith#-", Job.FORAGER, true, 0);
            RaidPlanner.Candidate virtualSmith = RaidPlanner.Candidate.virtual("zenrovel:blacksmith#-");
            RaidPlanner.Candidate keeper = RaidPlanner.Candidate.sleeper(
                    UUID.randomUUID(), "zenrovel:butcher#-", Job.BUTCHER, true, 0);
            RaidPlanner.Candidate forager = RaidPlanner.Candidate.sleeper(
                    UUID.randomUUID(), "zenrovel:butcher#-", Job.FORAGER, true, 0);
            RaidPlanner.Candidate plain = RaidPlanner.Candidate.virtual("minecraft:zombie#normal");
            List<RaidPlanner.Candidate> all = List.of(smith, eggSmith, virtualSmith, keeper,
                    RaidPlanner.Candidate.virtual("zenrovel:butcher#-"), forager,
                    RaidPlanner.Candidate.virtual("zenrovel:butcher#-"), plain);
            // No Smith goes and the Butcher with the job stays; when held, one virtual Butcher stays too.
            for (boolean hold : new boolean[]{true, false}) {
                List<RaidPlanner.Candidate> pool = RaidPlanner.pool(all, false, true, hold);
                long butchers = pool.stream()
                        .filter(c -> !c.isSleeper() && "zenrovel:butcher#-".equals(c.kind())).count();
                h.m_246336_(pool.stream().noneMatch(c -> NestForge.isSmith(c.kind())),
                        "A Blacksmith may go: " + pool);
                h.m_246336_(!pool.contains(keeper) && pool.contains(forager) && pool.contains(plain),
                        "The pool: " + pool);
                h.m_246336_(butchers == (hold ? 1 : 2),
                        "Virtual Butchers in the pool (held " + hold + "): " + butchers);
            }

            // A sleeping Butcher with the job holds the larder.
            Nest n = ForgeTestKit.forgeNest(h, NestTemp.WARM);
            NestBank bank = NestManager.bank(h.m_177100_(), n);
            // The larder is ready but held by nobody until a BUTCHER sleeper joins.
            h.m_246336_(NestLarder.ready(n, null) && !NestLarder.held(n, bank),
                    "The larder is not ready, or held by nobody");
            bank.sleepers.add(ForgeTestKit.sleeper(h, n, ModEntities.BUTCHER.get(), Job.BUTCHER, null));
            h.m_246336_(NestLarder.held(n, bank), "A Butcher asleep with the job does not hold it");
            h.m_177412_();
        });
    }

    /** A Butcher joins a nest with room; after one dies, the next comes only days later. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_larder_return", m_177042_ = 200)
    public static void butcherComesBackAfterDeath(GameTestHelper h) {
        // A butcher joins a nest with room; after one dies, the next comes only days later.
        setup(h);
        larderOn();
        whenLoaded(h, () -> {
            // A Smith and zombies, leaving one free slot.
            long g = 9400000L, day = 800;
            NestBank bank = new NestBank();
            SimEnv recruiting = SimEnv.of(h.m_177100_()).withNights(2, 0, false)
                    .withCollectors(0).withCarriers(0).withBanks(n -> bank);
            Nest n = ForgeTestKit.dataNest(9550, 3, g, day);
            int cap = NestSim.cap(n, recruiting);
            n.virtual.put("zenrovel:blacksmith#-", 1);
            // Smith and cap - 2 zombies leave one slot.
            n.virtual.put("minecraft:zombie#normal", cap - 2);
            ForgeTestKit.night(n, recruiting, g, day, 1);
            h.m_246336_(n.virtual.getInt("zenrovel:butcher#-") == 1
                            && NestSim.population(n, recruiting) == cap,
                    "Night 1 with one free slot: " + n.virtual);
            ForgeTestKit.night(n, recruiting, g, day, 2);
            h.m_246336_(n.virtual.getInt("zenrovel:butcher#-") == 1,
                    "A second Butcher came: " + n.virtual);

            // The Butcher dies: no new one for the next four days.
            long d = day + 2;
            n.virtual.removeInt("zenrovel:butcher#-");
            n.larder.butcherDied = d;
            for (int k = 3; k <= 6; k++) {
                ForgeTestKit.night(n, recruiting, g, day, k);
                h.m_246336_(n.virtual.getInt("zenrovel:butcher#-") == 0
                                && NestSim.population(n, recruiting) == cap - 1,
                        "Day " + (day + k) + " (the Butcher died on " + d + "): " + n.virtual
                                + ", population " + NestSim.population(n, recruiting));
            }

            // Five days after: a Butcher comes again.
            ForgeTestKit.night(n, recruiting, g, day, 7);
            h.m_246336_(n.virtual.getInt("zenrovel:butcher#-") == 1
                            && NestSim.population(n, recruiting) == cap,
                    "Day d+5: no Butcher: " + n.virtual);

            // At the cap, a Butcher still comes and the population stays at the cap.
            NestBank fullBank = new NestBank();
            SimEnv quietFull = ForgeTestKit.quiet(h, fullBank);
            Nest full = ForgeTestKit.dataNest(9551, 3, g, day);
            full.virtual.put("zenrovel:blacksmith#-", 1);
            full.virtual.put("minecraft:zombie#normal", NestSim.cap(full, quietFull) - 1);
            ForgeTestKit.night(full, quietFull, g, day, 1);
            h.m_246336_(full.virtual.getInt("zenrovel:butcher#-") == 1
                            && NestSim.population(full, quietFull) == NestSim.cap(full, quietFull),
                    "At the cap: " + full.virtual);

            // With the larder off, no Butcher comes.
            SZConfig.testLarder = false;
            NestBank offBank = new NestBank();
            Nest off = ForgeTestKit.dataNest(9552, 3, g, day);
            off.virtual.put("zenrovel:blacksmith#-", 1);
            ForgeTestKit.night(off, ForgeTestKit.quiet(h, offBank), g, day, 1);
            h.m_246336_(off.virtual.getInt("zenrovel:butcher#-") == 0,
                    "A Butcher came with the larder off: " + off.virtual);
            h.m_177412_();
        });
    }

    /** The Butcher takes meat from the larder and feeds a wounded resident. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_larder_feed", m_177042_ = 1200)
    public static void butcherRestocksAndFeeds(GameTestHelper h) {
        // The butcher takes meat from the larder and feeds a wounded resident.
        setup(h);
        larderOn();
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = ForgeTestKit.forgeNest(h, NestTemp.HOT);
            ForgeTestKit.setUp(h, n);
            NestTestKit.time(h, 14000L);
            NestTestKit.watcher(h, 1, 3);
            NestBank bank = NestManager.bank(level, n);
            bank.larder.absorb(new ItemStack(Items.f_42579_, 5));
            // A wounded resident, held in place.
            Zombie patient = NestTestKit.resident(h, n, 12, 9, null, Job.FORAGER);
            // The resident is held in place with health 10.
            patient.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 4000, 255));
            patient.m_21153_(10f);
            ButcherZombie keeper = butcher(h, n, 6, 9, Job.BUTCHER);
            int[] taken = new int[1];
            h.m_177425_()
                    // The Butcher takes meat from the larder...
                    .m_177552_(() -> h.m_246336_(keeper.hasMeat(),
                            "The Butcher did not take meat from the larder" + NestTestKit.describe(h, n)))
                    .m_177562_(() -> {
                        // Took 1 to 4 meat, all in the off hand.
                        taken[0] = 5 - NestLarder.meat(level, n, bank);
                        h.m_246336_(taken[0] >= 1 && taken[0] <= 4 && keeper.m_21206_().m_41613_() == taken[0],
                                "Took " + taken[0] + ", holds " + keeper.m_21206_());
                    })
                    // ...and feeds the wounded resident.
                    .m_177552_(() -> h.m_246336_(patient.m_21223_() >= 13f,
                            "The wounded resident did not eat: " + patient.m_21223_()
                                    + ", off hand " + patient.m_21206_()
                                    + ", the Butcher holds " + keeper.m_21206_()))
                    .m_177562_(() -> {
                        // Some meat was eaten, and none is lying on the ground.
                        int left = NestLarder.meat(level, n, bank);
                        int held = keeper.m_21206_().m_41613_() + patient.m_21206_().m_41613_();
                        h.m_246336_(left <= 5 - taken[0] && left + held < 5
                                        && lying(h, Items.f_42579_) == 0,
                                "Meat: larder " + left + ", in hands " + held
                                        + ", lying " + lying(h, Items.f_42579_));
                    })
                    .m_177543_();
        });
    }

    /** With the larder off, the forge's nest behaves as in 1.8.2. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_larder_off", m_177042_ = 400)
    public static void larderOffIsOneEightTwo(GameTestHelper h) {
        // With the larder off, the forge nest behaves as without a larder.
        setup(h);
        forgeOn();
        SZConfig.testLivedIn = true;
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = ForgeTestKit.forgeNest(h, NestTemp.WARM);
            ForgeTestKit.setUp(h, n);
            NestTestKit.time(h, 14000L);
            NestBank bank = NestManager.bank(level, n);

            // Only the forge pieces are built, the larder cells stay air, a larder Butcher
            // becomes a forager and the Butchers do not hunt.
            h.m_246336_((n.forge.furniture & 0xf) == 0xf
                    && (n.forge.furniture & 0x1f0) == 0
                    && level.m_8055_(ForgeTestKit.cell(n, 4)).m_60795_()
                    && level.m_8055_(ForgeTestKit.cell(n, 5)).m_60795_(),
                    "Larder pieces with the larder off: " + Integer.toBinaryString(n.forge.furniture));
            NestBank.Sleeper sleeping = ForgeTestKit.sleeper(h, n, ModEntities.BUTCHER.get(), Job.BUTCHER, null);
            bank.sleepers.add(sleeping);
            // A BUTCHER becomes a forager.
            NestJobs.assign(level, n);
            h.m_246336_(sleeping.job == Job.FORAGER,
                    "A larder Butcher with the larder off: " + sleeping.job);
            Cow cow = still(h, 1, 12);
            ButcherZombie forager = butcher(h, n, 1, 4, Job.FORAGER);
            NestLarder.survey(level, n);
            // The forager may hunt by its own rule, but the larder may not.
            h.m_246336_(forager.isPrey(cow) && !NestLarder.mayHunt(level, n, cow),
                    "The Butchers do not hunt as in 1.8.2");

            // A simulated night neither feeds a wounded sleeper nor eats the paper meat.
            long g = 9500000L;
            long day = 900L;
            NestBank paperBank = new NestBank();
            Nest paper = ForgeTestKit.dataNest(9560, 3, g, day);
            paper.virtual.put("zenrovel:butcher#-", 1);
            paper.larder.herd = 5;
            NestBank.Sleeper sore = wounded(h, paper, paperBank, 6.0F);
            paperBank.larder.absorb(new ItemStack(Items.f_42579_, 5));
            ForgeTestKit.night(paper, ForgeTestKit.quiet(h, paperBank), g, day, 1);
            h.m_246336_(Math.abs(SleeperGear.health(sore.nbt) - 6.0F) < 0.001
                    && paperBank.larder.count() == 5, "A meal or paper meat with the larder off");
            ForgeTestKit.pending(bank, Blocks.f_50619_);
            bank.larder.absorb(new ItemStack(Items.f_42579_, 10));
            // No stew.
            Raid probe = new Raid();
            probe.size = 4;
            h.m_246336_(!NestLarder.stew(level, n, bank, probe) && bank.larder.count() == 10,
                    "A stew with the larder off");
            bank.larder.meat.clear();

            // Deposited meat goes to the treasury, not to the larder.
            int before = inTreasury(level, n, Items.f_42579_);
            ItemStack rest = Treasury.deposit(level, n, new ItemStack(Items.f_42579_, 3), level.m_46467_());
            h.m_246336_(rest.m_41619_() && inTreasury(level, n, Items.f_42579_) == before + 3
                    && bank.larder.isEmpty(), "Meat did not go to the treasury");

            // The larder subcommand names the switch that turned the larder off.
            NestTestKit.CommandRun info = NestTestKit.command(h, "zenrovel nest larder " + n.id);
            h.m_246336_(info.result() == 1 && info.has("zenrovel.command.larder.none")
                    && info.has("zenrovel.forge.why.off"), "nest larder said " + info.said());
            SZConfig.testLarder = true;
            SZConfig.testForge = false;
            info = NestTestKit.command(h, "zenrovel nest larder " + n.id);
            h.m_246336_(info.result() == 1 && info.has("zenrovel.command.larder.none")
                    && info.has("zenrovel.larder.why.forge_off"),
                    "nest larder with the forge off said " + info.said());
            h.m_177412_();
        });
    }

    /** The iron in a forged piece: its cost at its tier, 0 for unforged or non-metal pieces. */
    private static int ironIn(ItemStack piece) {
        // Non-piece or unforged gives 0; iron or chain tier cost.
        ForgePlanner.Piece p = ForgePlanner.Piece.of(piece);
        if (p == null || !Forged.isForged(piece)) return 0;
        return ForgePlanner.isIron(piece) ? ForgePlanner.cost(p, ForgePlanner.Tier.IRON)
                : ForgePlanner.isChain(piece) ? ForgePlanner.cost(p, ForgePlanner.Tier.CHAIN) : 0;
    }

    /** With every switch at its default, the forge and the larder are built and forge stone tools. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_forge_defaults", m_177042_ = 600)
    public static void forgeDefaultsSmoke(GameTestHelper h) {
        // Defaults: forge and larder built, stone tools forged.
        setup(h);
        // Every switch at its default.
        SZConfig.testForge = null;
        SZConfig.testLarder = null;
        SZConfig.testMinesEndless = null;
        SZConfig.testStealsBells = null;
        SZConfig.testLivedIn = null;
        SZConfig.testFarm = null;
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = ForgeTestKit.forgeNest(h, NestTemp.WARM);
            long start = level.m_46467_();
            // 511 is bits 0 to 8.
            int all = 511;
            h.m_177425_().m_177552_(() -> h.m_246336_((n.forge.furniture & all) == all,
                    "The forge and the larder are not set up: " + Integer.toBinaryString(n.forge.furniture)))
             .m_177562_(() -> {
                // Within 400 ticks, nothing skipped.
                h.m_246336_(level.m_46467_() - start <= 400L,
                        "The forge and the larder took " + (level.m_46467_() - start) + " ticks");
                h.m_246336_(n.forge.skipped == 0
                        && NestForge.ready(n, NestManager.layout(n))
                        && NestLarder.ready(n, NestManager.layout(n)),
                        "Not ready, or a piece skipped: " + Integer.toBinaryString(n.forge.skipped));
                // The simulated nights must not load any chunk.
                int chunks = level.m_7726_().m_8482_();
                NestBank bank = NestManager.bank(level, n);
                long g = level.m_46467_();
                long day = level.m_46468_() / 24000L;
                n.lastSim = g;
                n.lastDay = day;
                SimEnv world = SimEnv.of(level);

                // Night 1 fills the nest up to its cap, with one Blacksmith and one Butcher.
                int cap = NestSim.cap(n, world);
                // Fills to cap minus 2, leaving room for the smith and butcher.
                n.virtual.put("minecraft:zombie#normal", cap - 2 - NestSim.population(n, world));
                ForgeTestKit.night(n, world, g, day, 1);
                h.m_246336_(n.virtual.getInt("zenrovel:blacksmith#-") == 1
                        && n.virtual.getInt("zenrovel:butcher#-") == 1
                        && NestSim.population(n, world) == cap, "Night 1: " + n.virtual
                        + ", population " + NestSim.population(n, world) + " of " + cap);
                // Keeps only the smith and butcher.
                n.virtual.keySet().removeIf(k -> !k.equals("zenrovel:blacksmith#-")
                        && !k.equals("zenrovel:butcher#-"));
                n.virtual.put("minecraft:zombie#normal", 8);
                // An iron Miner and an empty rack: every tool counted afterwards is forged.
                n.virtual.put(ResidentKind.key(EntityType.f_20501_, Role.MINER, Roles.Tier.IRON), 1);
                bank.forge.rack.clear();
                int made = n.forge.made;
                int extend = n.mineExtend;
                SimEnv quiet = ForgeTestKit.quiet(h, bank);
                ForgeTestKit.night(n, quiet, g, day, 2);
                ForgeTestKit.night(n, quiet, g, day, 3);
                int swords = stoneTools(n, bank, "warrior", Items.f_42425_);
                int axes = stoneTools(n, bank, "breaker", Items.f_42428_);
                int picks = stoneTools(n, bank, "miner", Items.f_42427_)
                        + ForgeTestKit.count(bank, Items.f_42385_);
                // Three swords, one axe, no pickaxes.
                h.m_246336_(swords == 3 && axes == 1 && picks == 0 && n.forge.made - made == 4,
                        "Two nights made " + (n.forge.made - made) + ": swords " + swords
                                + ", axes " + axes + ", pickaxes " + picks + " " + n.virtual);
                h.m_246336_(n.mineExtend > extend, "The mine allowance did not accrue: "
                        + extend + " -> " + n.mineExtend);
                h.m_246336_(level.m_7726_().m_8482_() == chunks,
                        "The nights loaded a chunk");
                // A village's bell is wanted, but not lootable with the defaults.
                BlockPos bell = h.m_177449_(new BlockPos(5, 2, 12));
                level.m_7731_(bell, Blocks.f_50680_.m_49966_(), 3);
                h.m_177321_(EntityType.f_20492_, 5, 2, 10);
                h.m_246336_(MarauderRaidGoal.wanted(level.m_8055_(bell))
                        && !MarauderRaidGoal.lootable(level, level.m_8055_(bell), bell),
                        "A village's bell is a Marauder's loot with the defaults");
            }).m_177543_();
        });
    }

    /** Counts a role's stone tools among the nest's virtual residents, plus the matching items on the rack. */
    private static int stoneTools(Nest n, NestBank bank, String role, Item item) {
        int total = 0;
        // Keys with "#role:stone" and matching rack items.
        for (String k : n.virtual.keySet()) {
            if (k.contains("#" + role + ":stone")) total += n.virtual.getInt(k);
        }
        for (ItemStack piece : bank.forge.rack) {
            total += piece.m_150930_(item) ? piece.m_41613_() : 0;
        }
        return total;
    }

    /** A week of forging in one nest: deliveries, gear, iron conservation, a raid and the flush on abandon. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_forge_e2e", m_177042_ = 300)
    public static void aForgeWeekAtArenaScale(GameTestHelper h) {
        // A week of forging: deliveries, gear, iron conserved, a raid and a flush on abandon.
        setup(h);
        larderOn();
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            NestTestKit.time(h, 14000L);
            Nest n = NestManager.found(level,
                    MiniPlan.at(h.m_177449_(new BlockPos(7, 2, 7)).m_7918_(160, 0, 0), Direction.EAST, 42L),
                    FoundReason.TEST);
            n.state = NestState.ACTIVE;
            n.stage = 3;
            n.forge.ready = true;
            NestTestKit.forceTemp(n, NestTemp.COLD);
            NestBank bank = NestManager.bank(level, n);
            // Sleepers that start with no gear.
            Set<UUID> plain = new HashSet<>();
            for (Job job : new Job[]{Job.GUARD, Job.GUARD, Job.WORKER, Job.WORKER, Job.WORKER, Job.FORAGER,
                    Job.FORAGER, Job.FORAGER}) {
                plain.add(NestTestKit.sleeper(h, n, null, job, -1));
            }
            n.virtual.put("zenrovel:blacksmith#-", 1);
            n.virtual.put("zenrovel:butcher#-", 1);
            MarauderZombie thief = h.m_177168_(ModEntities.MARAUDER.get(), 3, 2, 3);
            // The thief delivers an anvil.
            thief.take(Blocks.f_50322_.m_49966_(), new ItemStack(Items.f_42146_));
            h.m_246336_(NestThieves.deliverOutOfSight(level, n, thief), "The Marauder could not deliver its anvil");
            List<ItemStack> load = new ArrayList<>(List.of(new ItemStack(Items.f_42416_, 20),
                    new ItemStack(Items.f_42413_, 8), new ItemStack(Items.f_42769_), new ItemStack(Items.f_42579_, 6)));
            // Raid loot gives 20 iron, 8 coal, a smoker and 6 meat.
            RaidLoot.unload(level, n, load, level.m_46467_());
            int stations = NestForge.stations(n, bank);
            h.m_246336_(bank.forge.iron == 20 && bank.forge.coal == 8 && bank.larder.count() == 6
                    && Station.ANVIL.in(stations) && Station.SMOKER.in(stations),
                    "The deliveries: iron " + bank.forge.iron + ", coal " + bank.forge.coal + ", meat "
                            + bank.larder.count() + ", stations " + stations);
            long g = level.m_46467_();
            long day = level.m_46468_() / 24000L;
            n.lastSim = g;
            n.lastDay = day;
            SimEnv env = ForgeTestKit.quiet(h, bank);
            for (int k = 1; k <= 7; k++) {
                ForgeTestKit.night(n, env, g, day, k);
            }
            // The iron in stock, in the sleepers' gear and on the rack must add up to what was delivered.
            int iron = bank.forge.iron;
            int metal = 0;
            for (NestBank.Sleeper s : bank.sleepers) {
                boolean wears = false;
                for (EquipmentSlot slot : EquipmentSlot.values()) {
                    ItemStack piece = SleeperGear.get(s.nbt, slot);
                    iron += ironIn(piece);
                    wears |= slot.m_20743_() == EquipmentSlot.Type.ARMOR
                            && (ForgePlanner.isIron(piece) || ForgePlanner.isChain(piece));
                }
                metal += wears && plain.contains(s.uuid) ? 1 : 0;
            }
            for (ItemStack piece : bank.forge.rack) {
                iron += ironIn(piece);
            }
            // At least two plain sleepers wear metal.
            h.m_246336_(n.forge.made > 0 && metal >= 2,
                    "A week: made " + n.forge.made + ", " + metal + " sleepers in chainmail or iron: "
                            + ForgeTestKit.gear(bank));
            h.m_246336_(bank.forge.rack.size() <= 12, "The Rack holds " + bank.forge.rack.size());
            h.m_246336_(iron == 20,
                    "Iron is not conserved: " + bank.forge.iron + " in stock, " + (iron - bank.forge.iron)
                            + " in pieces, 20 delivered: " + ForgeTestKit.gear(bank));
            SZConfig.testRaidAnyTime = true;
            SZConfig.testRaidTicksPerBlock = 0;
            SZConfig.testRaidOwnersHome = true;
            Raid r = RaidTestKit.paperRaid(h, n,
                    RaidTestKit.target(h, n, 7, 7, new UUID[]{RaidTestKit.absent(h, 7, 7)}));
            h.m_246336_(r.stew && n.virtual.getInt("zenrovel:blacksmith#-") == 1
                    && n.virtual.getInt("zenrovel:butcher#-") == 1,
                    "The raid: stew " + r.stew + ", party " + r.size + ", meat " + bank.larder.count() + ", home "
                            + n.virtual);
            // On abandon, the whole stock is flushed to the inbox.
            Map<Item, Integer> stock = new HashMap<>();
            stock.merge(Items.f_42416_, bank.forge.iron, Integer::sum);
            stock.merge(Items.f_42413_, bank.forge.coal, Integer::sum);
            stock.merge(Items.f_42579_, bank.larder.count(), Integer::sum);
            for (ItemStack piece : bank.forge.rack) {
                stock.merge(piece.m_41720_(), piece.m_41613_(), Integer::sum);
            }
            Map<Item, Integer> before = new HashMap<>();
            stock.keySet().forEach(item -> before.put(item, inboxCount(bank, item)));
            // Abandon, then six flushes, moves all stock to the inbox.
            NestManager.abandon(level, n, AbandonCause.COMMAND, null);
            for (int i = 0; i < 6; i++) {
                Treasury.flushAbandoned(level, n);
            }
            h.m_246336_(bank.forge.isEmpty() && bank.larder.isEmpty(),
                    "The stock was not flushed: " + bank.forge.items() + " + " + bank.larder.count());
            for (Map.Entry<Item, Integer> e : stock.entrySet()) {
                int got = inboxCount(bank, e.getKey()) - before.get(e.getKey());
                h.m_246336_(got == e.getValue(),
                        "The inbox got " + got + " " + e.getKey() + ", not " + e.getValue());
            }
            h.m_177412_();
        });
    }

    /** An error in a stale check faults only its own nest and does not escape the tick. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_fix_stale_fault", m_177042_ = 100)
    public static void staleCheckFaultsOnlyItsNest(GameTestHelper h) {
        // A stale-check error faults only its nest.
        setup(h);
        SZConfig.testForge = true;
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = ForgeTestKit.forgeNest(h, NestTemp.WARM);
            BlockPos pos = h.m_177449_(new BlockPos(2, 2, 2));
            level.m_7731_(pos, Blocks.f_50618_.m_49966_(), 3);
            BarrelBlockEntity barrel = (BarrelBlockEntity) level.m_7702_(pos);
            // A barrel marked as this nest's stock.
            barrel.getPersistentData().m_128379_("zenrovel_stock", true);
            barrel.getPersistentData().m_128405_("zenrovel_nest", n.id);
            NestForge.onChunkLoad(level.m_46745_(pos));
            h.m_246336_(NestForge.staleQueued(n.id), "The marked barrel was not queued");
            long t = level.m_46467_();
            RuntimeException escaped = null;
            NestForge.testStaleThrows = true;
            try {
                // The runner throws, but no error escapes.
                NestForge.runStale(level);
            } catch (RuntimeException e) {
                escaped = e;
            }
            NestForge.testStaleThrows = false;
            level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
            h.m_246336_(escaped == null, "A stale check's error escaped the tick (the server would crash): " + escaped);
            // The nest is faulted.
            h.m_246336_(!NestForge.staleQueued(n.id) && n.faultUntil > t,
                    "The nest was not faulted: until " + n.faultUntil + ", now " + t);
            h.m_177412_();
        });
    }

    /** Hiding or counting a shown stock does not start a cold nest's layout. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_fix_cold_layout", m_177042_ = 100)
    public static void shownStockStartsNoLayout(GameTestHelper h) {
        // Hiding or counting a shown stock does not start a COLD nest's layout.
        setup(h);
        larderOn();
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = ForgeTestKit.forgeNest(h, NestTemp.COLD);
            NestBank bank = NestManager.bank(level, n);
            bank.forge.shown(true);
            bank.larder.shown(true);
            // lastDay is yesterday so beforeDay runs its day's work.
            n.lastDay = level.m_7654_().m_129783_().m_46468_() / 24000L - 1L;
            LayoutCache.evict(n.id);
            NestForge.beforeDay(level, n);
            boolean day = LayoutCache.pending(n.id) || LayoutCache.peek(n) != null;
            LayoutCache.evict(n.id);
            NestLarder.meat(level, n, bank);
            boolean meat1 = LayoutCache.pending(n.id) || LayoutCache.peek(n) != null;
            bank.forge.shown(false);
            bank.larder.shown(false);
            h.m_246336_(!day, "The day's hide of a shown stock started the COLD nest's layout");
            h.m_246336_(!meat1, "Counting the shown larder's meat (a raid's stew) started the COLD nest's layout");
            h.m_177412_();
        });
    }

    /** The larder's Butcher goes for a penned cow but never breaks the fence or kills it. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_fix_pen", m_177042_ = 700)
    public static void larderButcherNeverBreaksIntoAPen(GameTestHelper h) {
        // The larder's butcher chases a penned cow but never breaks in or kills it.
        setup(h);
        larderOn();
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = ForgeTestKit.forgeNest(h, NestTemp.WARM);
            NestTestKit.time(h, 14000L);
            List<BlockPos> fence = new ArrayList<>();
            // Fences at rows 4 and 10.
            for (int x = 1; x <= 3; x++) {
                for (int z : new int[]{4, 10}) {
                    h.m_177107_(x, 2, z, Blocks.f_50132_);
                    fence.add(h.m_177449_(new BlockPos(x, 2, z)));
                }
            }
            Cow cow = still(h, 2, 7);
            ButcherZombie keeper = butcher(h, n, 2, 2, Job.BUTCHER);
            NestTestKit.watcher(h, 3, 1);
            NestLarder.survey(level, n);
            h.m_246336_(NestLarder.mayHunt(level, n, cow) && keeper.isPrey(cow),
                    "The cow in the middle of the pen is not prey (the test needs it)");
            boolean[] chased = {false};
            boolean[] broken = {false};
            // Every tick: did the Butcher target the cow, and is the pen still whole.
            h.m_177423_(() -> {
                chased[0] |= keeper.m_5448_() == cow;
                for (BlockPos p : fence) {
                    broken[0] |= !level.m_8055_(p).m_60713_(Blocks.f_50132_);
                }
                broken[0] |= !cow.m_6084_();
            });
            h.m_177425_().m_177544_(500).m_177562_(() -> {
                h.m_246336_(chased[0] && keeper.m_6084_() && !keeper.m_213877_(),
                        "The larder's Butcher never went for the cow, or left");
                h.m_246336_(!broken[0], "The larder's Butcher broke into the pen (a fence gone or the cow killed)");
            }).m_177543_();
        });
    }
}
