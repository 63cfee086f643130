/*
 * Game tests for what happens to the drops of a dead player: nest foragers and wild zombies pick
 * up gear, a warrior equips better pieces, carriers hand the pile to a nest's bank and chronicle,
 * and a captain's gesture counters are checked. The die helper builds a death by placing item
 * entities around a player and posting a LivingDropsEvent, so handlers see the drops before they
 * enter the world. Each test calls setup first, sets the SZConfig test switches it needs, and does
 * its work inside whenLoaded. Check blocks are retried until their assertions hold, so a
 * "(watching)" assertion on elapsed ticks holds a step open for a minimum time. Results are read
 * back through DeathPile, NestManager's bank, the nest chronicle and CaptainOrders' static
 * counters, and the onGround and carried helpers turn them into counts and failure messages.
 */
package com.zenrovel.test;

import com.zenrovel.SZConfig;
import com.zenrovel.ai.DeathPile;
import com.zenrovel.nest.Job;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.secret.Chronicle;
import com.zenrovel.warrior.CaptainOrders;
import com.zenrovel.warrior.WarriorKind;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Drowned;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * What a dead player leaves behind and what zombies do with it, and the captain's gesture when he orders.
 */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class CaptainLootTests {

    private static final String ARENA = "arena";

    /**
     * Every test calls this before changing any SZConfig test switch, so the switches it sets come
     * after the shared preparation.
     */
    static void setup(GameTestHelper h) { ZenroVelTests.setup(h); }
    private static void whenLoaded(GameTestHelper h, Runnable body) { ZenroVelTests.whenLoaded(h, body); }

    /** A player dies where he stands; the given stacks fall around him as his drops. */
    static List<ItemEntity> die(GameTestHelper h, int x, int z, ItemStack... stacks) {
        // The dying player is placed at (x, z); its position is the centre the drops are spread
        // around.
        ServerPlayer player = ZenroVelTests.vulnerablePlayer(h, x, z);
        var level = h.m_177100_();
        var at = player.m_20182_();
        var drops = new ArrayList<ItemEntity>();
        // Stacks are placed in call order, so the returned list lines up with the arguments.
        for (int i = 0; i < stacks.length; i++) {
            // Each drop is turned 2.4 radians from the one before it, at 0.9 blocks from the
            // player: stack 0 lands at (+0.9, 0) and stack 1 at about (-0.74, +0.68), so drops
            // spread around the player rather than piling on one point.
            double angle = i * 2.4;
            var e = new ItemEntity(level, at.f_82479_ + Math.cos(angle) * 0.9, at.f_82480_ + 0.1,
                    at.f_82481_ + Math.sin(angle) * 0.9, stacks[i].m_41777_(), 0, 0, 0);
            e.m_32061_();
            drops.add(e);
        }
        // The event gets its own copy of the list, so a handler that removes entries changes only
        // what is spawned; the returned list still holds every drop, claimed or not. The looting
        // level is 0 and the kill counts as recent.
        var event = new LivingDropsEvent(player, level.m_269111_().m_269264_(), new ArrayList<>(drops), 0, true);
        // Forge's post returns true when the event was cancelled; only if it was not are the
        // entries left in the event's list added to the level.
        if (!MinecraftForge.EVENT_BUS.post(event)) event.getDrops().forEach(level::m_7967_);
        // The player leaves once the drops exist, so no living player stands on the pile; the
        // guard test shows that a player on the pile stops it being taken.
        ZenroVelTests.leave(h, player);
        // Callers get every drop that was made, whether or not it was spawned.
        return drops;
    }

    /**
     * Spawns a plain zombie, not tied to any nest, at block height 2 relative to the test
     * structure, with a helmet item already in its head slot.
     */
    static Zombie wild(GameTestHelper h, int x, int z) {
        var zombie = EntityType.f_20501_.m_20615_(h.m_177100_());
        // The relative block position is turned into level coordinates first, so zombies land
        // inside this test's structure.
        var at = Vec3.m_82539_(h.m_177449_(new BlockPos(x, 2, z)));
        zombie.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, 0, 0);
        zombie.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42407_));
        h.m_177100_().m_7967_(zombie);
        return zombie;
    }

    /**
     * Sums the stack sizes, not the entity count, of one item lying within 8 blocks of the arena
     * box. Five dirt split into entities of 3 and 2 still counts as 5, and 0 means none of that
     * item is left nearby.
     */
    static int onGround(GameTestHelper h, Item item) {
        return h.m_177100_().m_6443_(ItemEntity.class,
                        AABB.m_82321_(NestTestKit.arena(h)).m_82400_(8.0),
                        e -> e.m_6084_() && e.m_32055_().m_150930_(item)).stream()
                .mapToInt(e -> e.m_32055_().m_41613_()).sum();
    }

    /**
     * Builds the failure-message detail: for each mob in order, its DeathPile stacks, then its
     * chest-slot item and main-hand item, each mob in brackets.
     */
    static String carried(List<? extends Mob> mobs) {
        var s = new StringBuilder();
        for (var m : mobs)
            s.append(" [").append(DeathPile.carried(m).stream().map(st -> st.m_41720_().toString()).toList())
                    .append(" worn ").append(m.m_6844_(EquipmentSlot.CHEST).m_41720_())
                    .append(", ").append(m.m_21205_().m_41720_()).append("]");
        return s.toString();
    }

    /**
     * Ten stacks: the first eight are gear the foraging test expects taken, and the last two, 32
     * and 10 of a kind, are what it expects left behind.
     */
    static ItemStack[] richPile() {
        return new ItemStack[] {
                new ItemStack(Items.f_42472_), new ItemStack(Items.f_42473_),
                new ItemStack(Items.f_42474_), new ItemStack(Items.f_42475_),
                new ItemStack(Items.f_42388_), new ItemStack(Items.f_42390_),
                new ItemStack(Items.f_42417_, 5), new ItemStack(Items.f_42415_, 3),
                new ItemStack(Items.f_42329_, 32), new ItemStack(Items.f_42406_, 10)};
    }

    /** Four nest foragers share the pile, at most two stacks each; the dirt and the bread stay behind. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s1891_loot_pile", m_177042_ = 700)
    public static void deathPileTakenByNestZombies(GameTestHelper h) {
        setup(h);
        // Switched off before whenLoaded so the setting is in place before any zombie reacts to
        // the pile.
        SZConfig.testCarryHome = false;
        whenLoaded(h, () -> {
            var n = RaidTestKit.dataNest(h, 40);
            var four = new ArrayList<Zombie>();
            // The four foragers stand at the corners of a square around the pile at (8, 8), each
            // the same distance from it.
            int[][] at = {{3, 3}, {12, 3}, {3, 12}, {12, 12}};
            for (var p : at) four.add(NestTestKit.resident(h, n, p[0], p[1], null, Job.FORAGER));
            NestTestKit.watcher(h, 8, 1);
            // A new array of stacks is built for each call, so no ItemStack is shared between
            // tests.
            die(h, 8, 8, richPile());
            h.m_177361_(() -> {
                int taken = 0;
                // With four foragers and a cap of two stacks each, at most 8 stacks can be
                // carried; reaching 8 means every forager holds exactly two.
                for (var z : four) {
                    h.m_246336_(DeathPile.carriedCount(z) <= 2,
                            "A zombie carries more than 2 stacks:" + carried(four));
                    taken += DeathPile.carriedCount(z);
                }
                // Each of the eight gear items must be gone from the ground, not just eight stacks
                // in total.
                for (var item : new Item[] {Items.f_42472_, Items.f_42473_,
                        Items.f_42474_, Items.f_42475_, Items.f_42388_, Items.f_42390_,
                        Items.f_42417_, Items.f_42415_})
                    h.m_246336_(onGround(h, item) == 0, "(" + item + " still on the ground; carried:"
                            + carried(four) + ")");
                // Checked after the per-item loop so an item left lying around is reported by name
                // before the total.
                h.m_246336_(taken == 8, "Not 8 stacks carried:" + carried(four));
                // The rest of the plunder is not their business.
                h.m_246336_(onGround(h, Items.f_42329_) == 32 && onGround(h, Items.f_42406_) == 10,
                        "The dirt or the bread was taken too");
                // And the carriers do not despawn.
                h.m_246336_(four.stream().allMatch(Mob::m_21532_), "A carrier may despawn");
            });
        });
    }

    /** A warrior at the pile puts on the better chestplate and takes the better sword, but only carries the helmet. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s1891_loot_warrior", m_177042_ = 600)
    public static void warriorWearsTheBetterArmour(GameTestHelper h) {
        setup(h);
        WarriorTestKit.on();
        // Set before whenLoaded, like the other switch, so the swordsman's behaviour is fixed from
        // the first tick.
        SZConfig.testBerserkHealth = 0;
        whenLoaded(h, () -> {
            // The swordsman stands at (4, 8), five blocks from the pile made at (9, 8).
            var sword = WarriorTestKit.warrior(h, WarriorKind.SWORDSMAN, 4, 8);
            // A chestplate and a sword that beat his own, and a helmet.
            die(h, 9, 8, new ItemStack(Items.f_42473_), new ItemStack(Items.f_42388_),
                    new ItemStack(Items.f_42472_));
            h.m_177361_(() -> {
                // One state string, the carried list plus the head slot, is shared by all four
                // messages below.
                String state = carried(List.of(sword)) + ", head " + sword.m_6844_(EquipmentSlot.HEAD).m_41720_();
                h.m_246336_(sword.m_6844_(EquipmentSlot.CHEST).m_150930_(Items.f_42473_),
                        "(no diamond chestplate on: " + state + ")");
                h.m_246336_(sword.m_21205_().m_150930_(Items.f_42388_),
                        "(no diamond sword in hand: " + state + ")");
                // The helmet was not put on.
                h.m_246336_(sword.m_6844_(EquipmentSlot.HEAD).m_150930_(Items.f_42407_),
                        "He put the diamond helmet on: " + state);
                h.m_246336_(DeathPile.carried(sword).stream().anyMatch(s -> s.m_150930_(Items.f_42472_)),
                        "(the helmet not carried: " + state + ")");
                // The sword he held before is expected at his feet as a single item, not carried
                // and not lost.
                h.m_246336_(onGround(h, Items.f_42383_) == 1, "His old iron sword is not at his feet: " + state);
            });
        });
    }

    /** The carrier hands the pile to the treasury's inbox on paper, and the chronicle notes it. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s1891_loot_paper", m_177042_ = 800)
    public static void pileReachesTheTreasuryOnPaper(GameTestHelper h) {
        setup(h);
        // Chronicle recording is switched on so the pile entry checked below gets written.
        SZConfig.testChronicle = true;
        whenLoaded(h, () -> {
            var n = RaidTestKit.dataNest(h, 40);
            var carrier = NestTestKit.resident(h, n, 4, 8, null, Job.FORAGER);
            // One piece of armour plus one stack of seven, so the inbox must hold both a single
            // item and a counted stack.
            die(h, 8, 8, new ItemStack(Items.f_42473_), new ItemStack(Items.f_42417_, 7));
            var level = h.m_177100_();
            h.m_177361_(() -> {
                // The bank is read afresh on each retry, so entries added between attempts are
                // seen.
                var bank = NestManager.bank(level, n);
                boolean plate = bank.inbox.stream().anyMatch(e -> e.item().m_150930_(Items.f_42473_));
                // Counts are summed over all matching inbox entries, so seven delivered as 4 + 3
                // still passes.
                int gold = bank.inbox.stream().filter(e -> e.item().m_150930_(Items.f_42417_))
                        .mapToInt(e -> e.item().m_41613_()).sum();
                h.m_246336_(plate && gold == 7, "(not in the treasury's inbox yet: plate " + plate + ", gold "
                        + gold + "; the carrier " + (carrier.m_213877_() ? "banked" : "here, carrying"
                        + carried(List.of(carrier))) + ")");
                // The carrier leaves the world once it has handed the pile over.
                h.m_246336_(carrier.m_213877_(), "Handed over on paper, but the carrier is still in the world");
                // Every plate entry must become available later than 600 ticks before now: at tick
                // 1000 an entry due at 401 passes and one due at 400 fails.
                h.m_246336_(bank.inbox.stream().filter(e -> e.item().m_150930_(Items.f_42473_))
                        .allMatch(e -> e.availableAt() > level.m_46467_() - 600L),
                        "The things were not due when it could have walked home");
                // The chronicle notes whose pile it was.
                h.m_246336_(n.chronicle.today.stream()
                        .anyMatch(e -> e.code().equals("pile") && e.s().equals("sz-test-player")),
                        "The chronicle did not note it: " + n.chronicle.today);
                // A throwaway event with dummy values only checks that Chronicle.event renders
                // some text for the "pile" code.
                h.m_246336_(Chronicle.event(new Chronicle.Event("pile", 0, 0, "X")).getString().length() > 0,
                        "(no chronicle text)");
            });
        });
    }

    /** Only gear is carried - the dirt stays. A carrier killed drops everything, and does not despawn meanwhile. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s1891_loot_carrier", m_177042_ = 600)
    public static void carrierNeverDespawnsAndDropsAll(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            var zombie = wild(h, 4, 8);
            // The zombie starts out able to despawn, so persistence seen later must come from
            // carrying the loot.
            h.m_246336_(!zombie.m_21532_(), "The test zombie is persistent from the start");
            // Two gear stacks and five dirt; the first step expects two carried stacks, so the
            // dirt must be left.
            die(h, 8, 8, new ItemStack(Items.f_42388_), new ItemStack(Items.f_42415_, 3),
                    new ItemStack(Items.f_42329_, 5));
            // Steps run in order: wait until two stacks are carried, then check persistence and
            // the ground once, kill the carrier, and wait for the loot to reappear.
            h.m_177425_()
                    .m_177552_(() -> {
                        h.m_246336_(DeathPile.carriedCount(zombie) == 2, "(carries "
                                + carried(List.of(zombie)) + ")");
                    })
                    // No despawn while carrying a player's loot.
                    .m_177562_(() -> {
                        h.m_246336_(zombie.m_21532_(),
                                "A zombie carrying a player's things may despawn");
                        h.m_246336_(onGround(h, Items.f_42388_) == 0
                                && onGround(h, Items.f_42415_) == 0, "Still on the ground");
                        // Killed here so the next step can count what it dropped.
                        zombie.m_6074_();
                    })
                    .m_177552_(() -> {
                        // Exact counts of 1 and 3 require the carried stacks to come back whole,
                        // not merely that something dropped.
                        h.m_246336_(onGround(h, Items.f_42388_) == 1
                                && onGround(h, Items.f_42415_) == 3,
                                "(killed, it did not drop them: sword " + onGround(h, Items.f_42388_)
                                + ", diamonds " + onGround(h, Items.f_42415_) + ")");
                    })
                    .m_177543_();
        });
    }

    /** A zombie that turns into a Drowned keeps the things it was carrying. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s1891_loot_convert", m_177042_ = 400)
    public static void carrierKeepsTheThingsWhenItTurns(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            var zombie = wild(h, 8, 8);
            // Loot is given directly through DeathPile.carry, with no pile or dying player
            // involved.
            DeathPile.carry(zombie, new ItemStack(Items.f_42415_, 3), null);
            DeathPile.carry(zombie, new ItemStack(Items.f_42388_), null);
            // Make it turn on the next tick instead of waiting for it to drown.
            var tag = new CompoundTag();
            zombie.m_7380_(tag);
            tag.m_128405_("DrownedConversionTime", 1);
            zombie.m_7378_(tag);

            h.m_177425_()
                    .m_177552_(() -> {
                        // The original zombie must be gone from the world and a Drowned present
                        // before the carried items are checked.
                        h.m_246336_(zombie.m_213877_() && drowned(h) != null, "(not turned yet)");
                    })
                    // The Drowned still carries the things, and stays persistent.
                    .m_177562_(() -> {
                        var d = drowned(h);
                        h.m_246336_(DeathPile.carriedCount(d) == 2 && d.m_21532_(),
                                "The Drowned lost the things:" + carried(List.of(d)));
                        // Killed so the last step can check that the carried stacks drop from the
                        // Drowned.
                        d.m_6074_();
                    })
                    .m_177552_(() -> {
                        h.m_246336_(onGround(h, Items.f_42415_) == 3
                                && onGround(h, Items.f_42388_) == 1,
                                "(killed, the Drowned did not drop them: diamonds "
                                + onGround(h, Items.f_42415_) + ", sword "
                                + onGround(h, Items.f_42388_) + ")");
                    })
                    .m_177543_();
        });
    }

    /**
     * Returns the first live Drowned within 8 blocks of the arena box, or null when there is none.
     */
    static @Nullable Drowned drowned(GameTestHelper h) {
        return h.m_177100_().m_6443_(Drowned.class,
                        AABB.m_82321_(NestTestKit.arena(h)).m_82400_(8.0), LivingEntity::m_6084_)
                .stream().findFirst().orElse(null);
    }

    /** What the grave keeps stays in it; only the sword that was put into the world is taken. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s1891_loot_grave", m_177042_ = 500)
    public static void graveKeepsWhatNeverFell(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            var zombie = wild(h, 4, 8);
            // The player dies with a plate and a sword in his drops.
            var player = ZenroVelTests.vulnerablePlayer(h, 8, 8);
            var level = h.m_177100_();
            var at = player.m_20182_();
            var plate = new ItemEntity(level, at.f_82479_ + 0.9, at.f_82480_ + 0.1, at.f_82481_,
                    new ItemStack(Items.f_42473_), 0, 0, 0);
            var sword = new ItemEntity(level, at.f_82479_ - 0.9, at.f_82480_ + 0.1, at.f_82481_,
                    new ItemStack(Items.f_42388_), 0, 0, 0);
            plate.m_32061_();
            sword.m_32061_();
            // Both go through the drops event, but only the sword is then spawned into the world.
            MinecraftForge.EVENT_BUS.post(new LivingDropsEvent(player, level.m_269111_().m_269264_(),
                    new ArrayList<>(List.of(plate, sword)), 0, true));
            level.m_7967_(sword);
            ZenroVelTests.leave(h, player);

            // Tick when watching starts, for the 200-tick minimum below.
            long from = level.m_46467_();
            h.m_177425_()
                    .m_177552_(() -> {
                        // This step needs both a pickup and 200 ticks gone by, so the zombie has
                        // time to go after the plate as well.
                        h.m_246336_(DeathPile.carriedCount(zombie) >= 1, "(nothing taken yet:"
                                + carried(List.of(zombie)) + ")");
                        h.m_246336_(level.m_46467_() - from >= 200L, "(watching)");
                    })
                    .m_177562_(() -> {
                        var got = DeathPile.carried(zombie);
                        // Exactly one carried stack, and it must be the sword that was spawned.
                        h.m_246336_(got.size() == 1 && got.get(0).m_150930_(Items.f_42388_),
                                "It took what the grave kept:" + carried(List.of(zombie)));
                        // Nor does it wear the plate.
                        h.m_277053_(zombie.m_6844_(EquipmentSlot.CHEST).m_150930_(Items.f_42473_),
                                "It wears what the grave kept");
                    })
                    .m_177543_();
        });
    }

    /** A player standing on the pile keeps it: nothing is taken under his eyes. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s1891_loot_guard", m_177042_ = 900)
    public static void nothingTakenWhilePlayerOnPile(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            // Two wild zombies, five blocks either side of the pile at (8, 8).
            var a = wild(h, 3, 8);
            var b = wild(h, 13, 8);
            die(h, 8, 8, new ItemStack(Items.f_42388_), new ItemStack(Items.f_42416_, 4));
            // The watcher is placed on the pile after die has made it, so the pile exists but has
            // a living player on it.
            var guard = NestTestKit.watcher(h, 8, 8);
            var level = h.m_177100_();
            // Start tick for the 200-tick guarding period.
            long from = level.m_46467_();

            h.m_177425_()
                    .m_177552_(() -> {
                        h.m_246336_(onGround(h, Items.f_42388_) == 1 && onGround(h, Items.f_42416_) == 4,
                                "Something was taken while a living player stood on the pile:"
                                + carried(List.of(a, b)));
                        h.m_246336_(level.m_46467_() - from >= 200L, "(watching)");
                    })
                    .m_177562_(() -> ZenroVelTests.leave(h, guard))
                    .m_177552_(() -> {
                        // Both items must now be gone, showing that the player's presence, not
                        // distance, held the zombies back.
                        h.m_246336_(onGround(h, Items.f_42388_) == 0
                                && onGround(h, Items.f_42416_) == 0, "(the player left, nothing taken yet:"
                                + carried(List.of(a, b)) + ")");
                    })
                    .m_177543_();
        });
    }

    /** With loot.deathPile off, no pile is made and the things stay where they fell. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s1891_loot_off", m_177042_ = 400)
    public static void deathPileOffIsOneEightNine(GameTestHelper h) {
        setup(h);
        SZConfig.testDeathPile = false;
        whenLoaded(h, () -> {
            var a = wild(h, 6, 8);
            var b = wild(h, 10, 8);
            die(h, 8, 8, new ItemStack(Items.f_42388_), new ItemStack(Items.f_42473_));
            // Checked at once after die, before any tick passes, so no pile may exist right after
            // the death.
            h.m_246336_(DeathPile.none(), "A pile was made with loot.deathPile off");

            var level = h.m_177100_();
            long from = level.m_46467_();
            h.m_177361_(() -> {
                h.m_246336_(onGround(h, Items.f_42388_) == 1 && onGround(h, Items.f_42473_) == 1,
                        "Taken with loot.deathPile off:" + carried(List.of(a, b)));
                // Pass only once enough ticks have gone by for a zombie to have reached the pile.
                h.m_246336_(level.m_46467_() - from >= 240L, "(watching)");
            });
        });
    }

    /** The captain gestures when he orders, and not in a flood. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s1891_gesture", m_177042_ = 600)
    public static void captainGesturesWhenHeOrders(GameTestHelper h) {
        setup(h);
        WarriorTestKit.on();
        SZConfig.testBerserkHealth = 0;
        whenLoaded(h, () -> {
            // The captain stands at (8, 1), the three empty-handed squad members at row 4, and the
            // player at (8, 13), beyond the squad.
            var captain = WarriorTestKit.warrior(h, WarriorKind.CAPTAIN, 8, 1);
            var squad = List.of(WarriorTestKit.holding(h, ItemStack.f_41583_, 5, 4),
                    WarriorTestKit.holding(h, ItemStack.f_41583_, 8, 4),
                    WarriorTestKit.holding(h, ItemStack.f_41583_, 11, 4));

            var player = WarriorTestKit.vulnerable(h, 8, 13);
            // The captain is given the player as target directly, so orders can begin without
            // waiting for him to spot anyone.
            captain.m_6710_(player);
            // Keep the player up for the whole test.
            h.m_177423_(() -> ZenroVelTests.keepUp(player));
            var level = h.m_177100_();

            final long[] seen = {-1L, 0L};   // the tick the counting started at
            // One-element arrays so the step lambdas can write values that later steps read.
            final int[] at = {0};
            h.m_177425_()
                    .m_177552_(() -> {
                        // The message lists, for each squad member, whether it targets the player,
                        // which shows whether orders reached them.
                        h.m_246336_(CaptainOrders.gestures >= 1 && CaptainOrders.lastTakers >= 1,
                                "(no gesture with takers yet: " + CaptainOrders.gestures + " gestures, "
                                + CaptainOrders.marks + " marks, targets "
                                + squad.stream().map(z -> z.m_5448_() == player).toList() + ")");
                    })
                    // A second gesture, for the flank, must name three to eight takers.
                    .m_177552_(() -> {
                        h.m_246336_(CaptainOrders.gestures >= 2, "(no flank gesture yet: "
                                + CaptainOrders.gestures + ")");
                    })
                    .m_177562_(() -> {
                        h.m_246336_(CaptainOrders.lastTakers >= 3 && CaptainOrders.lastTakers <= 8,
                                "The flank's gesture named " + CaptainOrders.lastTakers + " takers");
                        // These are recorded only after the flank gesture passed its taker check,
                        // so the 150-tick window starts there.
                        seen[0] = level.m_46467_();
                        at[0] = CaptainOrders.gestures;
                    })
                    // Then at most one more gesture in the next 150 ticks.
                    .m_177552_(() -> {
                        // Only elapsed time is checked, so this step always lasts at least 150
                        // ticks.
                        h.m_246336_(level.m_46467_() - seen[0] >= 150L, "(watching)");
                    })
                    .m_177562_(() -> {
                        // The difference from the count saved at the flank gesture must be 0 or 1.
                        h.m_246336_(CaptainOrders.gestures - at[0] <= 1,
                                (CaptainOrders.gestures - at[0]) + " more gestures in 150 ticks");
                        // The player leaves last, after the gesture count has been checked.
                        ZenroVelTests.leave(h, player);
                    })
                    .m_177543_();
        });
    }
}
