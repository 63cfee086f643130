package com.zenrovel.test;
import com.zenrovel.ai.Role;
import com.zenrovel.nest.Job;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.ResidentKind;
import com.zenrovel.nest.build.Anchors;
import com.zenrovel.nest.build.NestLayout;
import com.zenrovel.nest.forge.Forged;
import com.zenrovel.nest.forge.SleeperGear;
import com.zenrovel.nest.plan.MiniPlan;
import com.zenrovel.nest.plan.RoomType;
import com.zenrovel.nest.raid.Raid;
import com.zenrovel.registry.ModEntities;
import com.zenrovel.registry.ModItems;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for the forge, sleeper gear, roles and forge data of the nests.
 */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class ForgeTests {
    private static final String ARENA = "arena";
    private static final String SMITH = "zenrovel:blacksmith#-";
    private static final String BUTCHER = "zenrovel:butcher#-";

    static void setup(GameTestHelper h) {
        ZenroVelTests.setup(h);
        ForgeTestKit.clearPlaced();
    }

    private static void whenLoaded(GameTestHelper h, Runnable body) {
        ZenroVelTests.whenLoaded(h, body);
    }

    private static String rel(GameTestHelper h, BlockPos pos) {
        return pos.m_121996_(h.m_177449_(BlockPos.f_121853_)).m_123344_();
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_forge_a0_anchors", m_177042_ = 400)
    public static void forgeAnchorsAreNoOps(GameTestHelper h) {
    setup(h);
    whenLoaded(h, () -> {
        NestLayout miniLayout = NestLayout.generate(MiniPlan.at(NestTestKit.FAR_ORIGIN, Direction.EAST, 42L));
        NestLayout full = NestLayout.generate(NestTestKit.fullPlan(NestTestKit.FAR_ORIGIN, Direction.NORTH));
        /* the forge anchors must leave both layouts' ops as they were */
        h.m_246336_(miniLayout.ops().crc32() == 1420352086L && full.ops().crc32() == 1062385184L,
                "The layout changed: MINI crc " + miniLayout.ops().crc32()
                        + ", full crc " + full.ops().crc32());

        Anchors a = full.anchors();
        int workshop = full.roomUnit(RoomType.WORKSHOP);
        h.m_246336_(workshop >= 0
                        && a.forgeCells.size() == 4 && a.larderCells.size() == 5
                        && a.smithSpot != null && a.larderSpot != null,
                "The full plan's forge anchors: workshop unit " + workshop
                        + ", forge " + a.forgeCells.size() + ", larder " + a.larderCells.size()
                        + ", smith " + a.smithSpot + ", larder spot " + a.larderSpot);

        List<BlockPos> cells = new ArrayList<>();
        a.forgeCells.forEach(f -> cells.add(f.pos()));
        a.larderCells.forEach(f -> cells.add(f.pos()));
        cells.add(a.smithSpot);
        cells.add(a.larderSpot);
        for (BlockPos cell : cells) {
            boolean inRoom = a.rooms.get(RoomType.WORKSHOP).stream()
                    .anyMatch(box -> box.m_82393_(cell.m_123341_() + 0.5, cell.m_123342_() + 0.5, cell.m_123343_() + 0.5));
            // A cell must both map to the workshop's unit and fall inside one of the workshop's
            // room boxes. The +0.5 offsets test the block's centre, so a cell on a box face is not
            // counted by its corner.
            h.m_246336_(a.unitOf(cell) == workshop && inRoom,
                    "The forge anchor " + cell + " is marked to unit " + a.unitOf(cell)
                            + " (the workshop is " + workshop + "), in its room " + inRoom);
        }
        // The forge pieces must be listed in piece order 0..3, since code may index forgeCells by
        // piece number.
        for (int i = 0; i < 4; i++)
            h.m_246336_(a.forgeCells.get(i).piece() == i, "The forge's pieces are out of order");

        Nest n = NestTestKit.foundMini(h, 4);
        NestLayout layout = NestManager.layout(n);
        Anchors m = layout.anchors();
        int hall = layout.roomUnit(RoomType.GATE_HALL);

        /* every other marked cell, so a forge anchor landing on any of them fails */
        Set<BlockPos> others = new HashSet<>();
        others.addAll(m.guardPosts);
        others.addAll(m.stashChests);
        others.addAll(m.treasuryChests);
        others.addAll(m.trapSlots);
        others.addAll(m.penCells);
        others.addAll(m.graves);
        for (Anchors.Burrow b : m.burrows) { others.add(b.pos()); others.add(b.front()); }
        for (Anchors.TrophySlot s : m.trophySlots) {
            others.add(s.pos());
            others.add(s.pos().m_121945_(s.facing()));
            if (s.second() != null) { others.add(s.second()); others.add(s.second().m_121945_(s.facing())); }
        }
        // Single anchors may be null in a MINI layout, so only the ones that are present are
        // added.
        for (BlockPos p : new BlockPos[]{m.hoard, m.delivery, m.lookout, m.greatHall, m.gateInside,
                m.heartShrine, m.heartThrone, m.throneSeat})
            if (p != null) others.add(p);

        List<BlockPos> mini = new ArrayList<>();
        m.forgeCells.forEach(f -> mini.add(f.pos()));
        m.larderCells.forEach(f -> mini.add(f.pos()));
        mini.add(m.smithSpot);
        mini.add(m.larderSpot);

        /* the MINI's forge anchors sit in the hall, off every other anchor, on air */
        h.m_246336_(m.forgeCells.size() == 4 && m.larderCells.size() == 5,
                "The MINI's forge anchors are missing");
        ServerLevel level = h.m_177100_();
        for (BlockPos cell : mini) {
            h.m_246336_(m.unitOf(cell) == hall,
                    "The MINI's forge anchor " + rel(h, cell) + " is not the hall's (unit " + m.unitOf(cell) + ")");
            h.m_246336_(!others.contains(cell),
                    "The MINI's forge anchor " + rel(h, cell) + " is another anchor or a front");
            // The MINI's forge cells must still be air after founding, which means nothing else
            // built over them.
            h.m_246336_(level.m_8055_(cell).m_60795_(),
                    "The MINI's forge cell " + rel(h, cell) + " holds " + level.m_8055_(cell));
        }

        h.m_177412_();
    });
}

    /* SleeperGear writes gear, drop chances and health into a saved zombie's tags,
     * and the loaded zombie has to carry them. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_forge_a0_gear", m_177042_ = 200)
    public static void sleeperGearRoundTrip(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Zombie zombie = EntityType.f_20501_.m_20615_(level);
            CompoundTag nbt = new CompoundTag();
            // The zombie is saved to a tag and never added to the level. SleeperGear then edits
            // that saved tag directly, as it would for a stored resident.
            zombie.m_20086_(nbt);
            SleeperGear.set(nbt, EquipmentSlot.MAINHAND, new ItemStack(Items.f_42383_), 0.085f);
            SleeperGear.set(nbt, EquipmentSlot.CHEST, new ItemStack(Items.f_42465_), 0.085f);
            h.m_246336_(SleeperGear.get(nbt, EquipmentSlot.MAINHAND).m_150930_(Items.f_42383_)
                    && SleeperGear.get(nbt, EquipmentSlot.CHEST).m_150930_(Items.f_42465_)
                    && SleeperGear.get(nbt, EquipmentSlot.HEAD).m_41619_(),
                    "SleeperGear does not read back what it wrote");

            // Loading from a copy of the tag keeps nbt unchanged for the ofSaved, burnsInDaylight
            // and maxHealth checks further down.
            Entity loaded = EntityType.m_20645_(nbt.m_6426_(), level, e -> e);
            h.m_246336_(loaded instanceof Mob, "The saved zombie does not load");
            Mob mob = (Mob) loaded;
            h.m_246336_(mob.m_21205_().m_150930_(Items.f_42383_)
                            && mob.m_6844_(EquipmentSlot.CHEST).m_150930_(Items.f_42465_),
                    "The loaded zombie holds " + mob.m_21205_() + " and wears " + mob.m_6844_(EquipmentSlot.CHEST));

            CompoundTag again = new CompoundTag();
            mob.m_20240_(again);
            // Drop chances are floats, so they are compared within 1e-6 rather than for exact
            // equality.
            h.m_246336_(Math.abs(SleeperGear.dropChance(again, EquipmentSlot.MAINHAND) - 0.085f) < 1.0e-6
                            && Math.abs(SleeperGear.dropChance(again, EquipmentSlot.CHEST) - 0.085f) < 1.0e-6,
                    "The drop chances came back as " + SleeperGear.dropChance(again, EquipmentSlot.MAINHAND)
                            + " / " + SleeperGear.dropChance(again, EquipmentSlot.CHEST));

            /* the held weapon shows in the saved kind */
            String kind = ResidentKind.ofSaved(nbt, Job.GUARD);
            h.m_246336_("minecraft:zombie#warrior:iron".equals(kind), "ofSaved gave " + kind);

            /* a husk does not burn in daylight, a zombie does */
            CompoundTag husk = new CompoundTag();
            EntityType.f_20458_.m_20615_(level).m_20086_(husk);
            h.m_246336_(!SleeperGear.burnsInDaylight(husk) && SleeperGear.burnsInDaylight(nbt),
                    "The sun rule of saved zombies is wrong");

            /* maxHealth is read from the saved body, with 20 for a plain zombie */
            CompoundTag brute = new CompoundTag();
            // The Brute's default maximum health must be above 20, or this check could not tell
            // whether maxHealth read it from the saved body or fell back to the plain-zombie
            // value.
            Mob bruteMob = ModEntities.BRUTE.get().m_20615_(level);
            bruteMob.m_20086_(brute);
            float bruteMax = bruteMob.m_21233_();
            h.m_246336_(bruteMax > 20f && Math.abs(SleeperGear.maxHealth(brute) - bruteMax) < 0.01f
                            && Math.abs(SleeperGear.maxHealth(nbt) - 20f) < 0.01f,
                    "maxHealth: a Brute " + SleeperGear.maxHealth(brute) + " (" + bruteMax
                            + "), a zombie " + SleeperGear.maxHealth(nbt));

            SleeperGear.setHealth(nbt, 7f);
            h.m_246336_(Math.abs(SleeperGear.health(nbt) - 7f) < 0.01f, "setHealth did not stick");

            // The loaded mob is discarded before the test succeeds, so it does not leak into later
            // tests in the same arena.
            mob.m_146870_();
            h.m_177412_();
        });
    }

    /* Role.ofItem must agree with Role.of on every stack a zombie can hold. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_forge_a0_role", m_177042_ = 200)
    public static void roleOfItemMatchesRoleOf(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            Zombie zombie = EntityType.f_20501_.m_20615_(h.m_177100_());
            // The list ends with the empty stack, so a zombie with an empty hand must also get the
            // same role from both methods.
            ItemStack[] stacks = {
                    new ItemStack(Items.f_42421_), new ItemStack(Items.f_42427_),
                    new ItemStack(Items.f_42386_), new ItemStack(Items.f_42432_),
                    new ItemStack(Items.f_42389_), new ItemStack(Items.f_42396_),
                    new ItemStack(Items.f_42428_), new ItemStack(Items.f_42383_),
                    new ItemStack(ModItems.ROTTEN_SCAFFOLD.get()), new ItemStack(Items.f_42398_),
                    new ItemStack(Items.f_42424_), ItemStack.f_41583_,
            };
            for (ItemStack stack : stacks) {
                // A copy is set into the hand so that Role.ofItem always sees the original stack,
                // whatever the zombie does to the one it holds.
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
            zombie.m_146870_();
            h.m_177412_();
        });
    }

    /* The nest's forge and larder records, the bank's forge and larder stock and the raid's
     * stew flag round-trip, keep unknown keys, load old saves with defaults, and clear. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_forge_a0_data", m_177042_ = 200)
    public static void forgeRecordsRoundTrip(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            // The nest is placed relative to the test structure at (7, 2, 7), so repeated runs do
            // not collide.
            Nest n = NestTestKit.filledNest(7, h.m_177449_(new BlockPos(7, 2, 7)));
            // Every field is set to a value unlike its default (for example stations 21 and unit
            // 5, where the defaults are 0 and -1), so a field that is dropped on save shows up in
            // the checks below.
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
            n.mineExtend = 13;
            n.mineMiss = 2;
            n.mineBase = 24;
            CompoundTag saved = n.save();
            // Unknown keys are planted in the saved sub-tags so that the equality check below
            // proves Nest.load keeps keys it does not read, and does not only rebuild the ones it
            // knows.
            saved.m_128469_("Forge").m_128359_("FutureKey", "forge");
            saved.m_128469_("Larder").m_128359_("FutureKey", "larder");
            Nest back = Nest.load(saved);
            CompoundTag again = back.save();
            h.m_246336_(again.equals(saved), "The nest's forge records do not round-trip:\n" + saved + "\n" + again);
            h.m_246336_(back.forge.smithDied == 10L && back.forge.made == 42 && back.forge.unit == 5
                            && back.larder.herd == 6 && back.mineBase == 24 && back.mineExtend == 13,
                    "The forge records loaded wrong");

            /* a save without the forge's keys loads with the defaults */
            CompoundTag old = n.save();
            for (String key : new String[]{"Forge", "Larder", "MineExtend", "MineMiss", "MineBase"})
                old.m_128473_(key);
            Nest legacy = Nest.load(old);
            // The defaults for time and index fields are -1, which means "never". Counters default
            // to 0.
            h.m_246336_(!legacy.forge.ready && legacy.forge.unit == -1 && legacy.forge.stationsAt == -1L
                            && legacy.forge.smithDied == -1L && legacy.forge.brokenDay == -1L
                            && legacy.forge.diamondDay == -1L && legacy.forge.fetchDay == -1L
                            && legacy.forge.furniture == 0 && legacy.larder.herd == -1
                            && legacy.larder.butcherDied == -1L && legacy.mineBase == -1
                            && legacy.mineExtend == 0 && legacy.mineMiss == 0,
                    "A 1.8.2 nest does not load with the forge's defaults");

            NestBank bank = NestTestKit.filledBank(h);
            bank.forge.iron = 20;
            bank.forge.raw = 3;
            bank.forge.coal = 5;
            bank.forge.fuel = 6;
            bank.forge.diamond = 2;
            bank.forge.leather = 9;
            // Each rack piece gets an enchantment and a damage of 7, then is marked with nest 7,
            // so enchantments, damage and the nest mark all have to survive the round trip.
            for (ItemStack piece : new ItemStack[]{new ItemStack(Items.f_42383_), new ItemStack(Items.f_42428_),
                    new ItemStack(Items.f_42469_)}) {
                piece.m_41663_(piece.m_150930_(Items.f_42469_) ? Enchantments.f_44965_ : Enchantments.f_44977_, 1);
                piece.m_41721_(7);
                bank.forge.rack.add(Forged.mark(piece, 7));
            }
            bank.forge.shown(true);
            bank.forge.gen(5);
            // 12 of one food and 3 of another are absorbed, so the larder should count 15 after
            // loading.
            bank.larder.absorb(new ItemStack(Items.f_42579_, 12));
            bank.larder.absorb(new ItemStack(Items.f_42485_, 3));
            CompoundTag bankTag = bank.m_7176_(new CompoundTag());
            bankTag.m_128469_("Forge").m_128359_("FutureKey", "rack");
            bankTag.m_128469_("Larder").m_128359_("FutureKey", "meat");
            NestBank bankBack = NestBank.load(bankTag);
            CompoundTag bankAgain = bankBack.m_7176_(new CompoundTag());
            h.m_246336_(bankAgain.equals(bankTag),
                    "The bank's forge and larder do not round-trip:\n" + bankTag + "\n" + bankAgain);
            h.m_246336_(bankBack.forge.rack.size() == 3 && bankBack.forge.rack.get(0).m_41793_()
                            && Forged.nestOf(bankBack.forge.rack.get(2)) == 7 && bankBack.forge.shown()
                            && bankBack.forge.gen() == 5 && bankBack.larder.count() == 15,
                    "The bank's forge stock loaded wrong");

            // The bank is saved again from the original, which still holds its stock. Only the two
            // sub-tags are removed, so the test checks that their absence alone gives an empty
            // stock.
            CompoundTag oldBank = bank.m_7176_(new CompoundTag());
            oldBank.m_128473_("Forge");
            oldBank.m_128473_("Larder");
            NestBank legacyBank = NestBank.load(oldBank);
            h.m_246336_(legacyBank.forge.isEmpty() && !legacyBank.forge.shown() && legacyBank.forge.gen() == 0
                            && legacyBank.larder.isEmpty(),
                    "A 1.8.2 bank does not load with an empty forge stock");

            // clear must also drop the unknown keys the bank kept, not only empty the rack.
            bankBack.clear();
            CompoundTag cleared = bankBack.m_7176_(new CompoundTag());
            h.m_246336_(bankBack.forge.isEmpty() && bankBack.larder.isEmpty()
                            && !cleared.m_128469_("Forge").m_128441_("FutureKey")
                            && cleared.m_128469_("Forge").m_128437_("Rack", 10).isEmpty(),
                    "NestBank.clear left the forge stock: " + cleared);

            Raid raid = new Raid();
            raid.id = 3;
            raid.stew = true;
            CompoundTag raidTag = raid.save();
            raidTag.m_128359_("FutureKey", "raid");
            Raid raidBack = Raid.load(raidTag);
            h.m_246336_(raidBack.stew && raidBack.save().equals(raidTag), "Raid.Stew does not round-trip");
            // A raid without stew must leave out the Stew key rather than write false, and it must
            // still load with stew unset.
            raid.stew = false;
            h.m_246336_(!raid.save().m_128441_("Stew") && !Raid.load(raid.save()).stew,
                    "A raid without stew writes the key");
            h.m_177412_();
        });
    }
}
