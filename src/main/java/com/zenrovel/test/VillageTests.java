/*
 * Game tests that build small village and nest scenes in one arena, then call the mod's own entry
 * points directly and check the resulting registry, bank and entity state. The entry points are
 * VillageRegistry.census, the VillageRaids calls choose, check, step and testEnd,
 * ForgeTestKit.night for simulated nights, and Pens, Zoo, Column and Freed for captives. Every
 * test calls setup first, and most then work inside ZenroVelTests.whenLoaded. Tests share state
 * through static SZConfig.test* flags and static counters such as VillageDefence.rings,
 * Pens.testAlarms and Freed.testPapered. Multi-step tests carry values between steps in
 * one-element arrays, because a lambda can change an array slot but not a local.
 */
package com.zenrovel.test;

import com.zenrovel.SZConfig;
import com.zenrovel.ZenroVel;
import com.zenrovel.entity.CowboyZombie;
import com.zenrovel.entity.JailerZombie;
import com.zenrovel.nest.AbandonCause;
import com.zenrovel.nest.Job;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestLink;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestMaterializer;
import com.zenrovel.nest.NestPopulation;
import com.zenrovel.nest.NestTemp;
import com.zenrovel.nest.SimEnv;
import com.zenrovel.nest.SiteKind;
import com.zenrovel.nest.build.Anchors;
import com.zenrovel.nest.build.LayoutCache;
import com.zenrovel.nest.build.NestLayout;
import com.zenrovel.nest.farm.FarmSurveyor;
import com.zenrovel.nest.plan.NestPlan;
import com.zenrovel.nest.plan.NestPlanner;
import com.zenrovel.nest.raid.RaidDirector;
import com.zenrovel.nest.raid.RaidPlanner;
import com.zenrovel.nest.secret.Extra;
import com.zenrovel.nest.secret.RoomFit;
import com.zenrovel.nest.secret.StudySurveyor;
import com.zenrovel.nest.site.SiteCandidate;
import com.zenrovel.nest.village.Captive;
import com.zenrovel.nest.village.Captives;
import com.zenrovel.nest.village.Column;
import com.zenrovel.nest.village.Cowboys;
import com.zenrovel.nest.village.Freed;
import com.zenrovel.nest.village.Pens;
import com.zenrovel.nest.village.VillageBodies;
import com.zenrovel.nest.village.VillageDefence;
import com.zenrovel.nest.village.VillageRaid;
import com.zenrovel.nest.village.VillageRaids;
import com.zenrovel.nest.village.VillageRegistry;
import com.zenrovel.nest.village.VillageRules;
import com.zenrovel.nest.village.Wardens;
import com.zenrovel.nest.village.Zoo;
import com.zenrovel.registry.ModEffects;
import com.zenrovel.registry.ModEntities;

import java.util.List;
import java.util.UUID;
import java.util.function.IntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.animal.horse.Llama;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.npc.VillagerType;
import net.minecraft.world.entity.npc.WanderingTrader;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.entity.BellBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for village raids, the Cowboys, the pens, the zoo and the captives' way home.
 */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class VillageTests {
    /**
     * Every test below names this template in its annotation, so all of them run in the same arena
     * layout.
     */
    private static final String ARENA = "arena";

    /**
     * Shared preparation that every test calls first. It runs the general ZenroVelTests setup and
     * calls HqTestKit.untick on the level. It then discards each AbstractVillager and IronGolem
     * found in a box reaching well past the 16-block arena. Census counts, raid choices and
     * captive checks therefore see only the villagers and golems the test spawns itself.
     */
    static void setup(GameTestHelper h) {
        ZenroVelTests.setup(h);
        // Several tests call HqTestKit.tickAround and end with untick. Calling untick here as well
        // means a test does not start with that state still set by an earlier test that stopped
        // before its own untick.
        HqTestKit.untick(h.m_177100_());
        // Clear away villagers and golems left around the arena.
        net.minecraft.world.phys.AABB around = new net.minecraft.world.phys.AABB(
                h.m_177449_(BlockPos.f_121853_), h.m_177449_(new BlockPos(16, 12, 16))).m_82377_(128, 64, 128);
        // AbstractVillager covers WanderingTrader as well as Villager, so stray traders are
        // cleared too.
        h.m_177100_().m_45976_(AbstractVillager.class, around).forEach(Entity::m_146870_);
        h.m_177100_().m_45976_(IronGolem.class, around).forEach(Entity::m_146870_);
    }

    /**
     * The day number is the time value divided by 24000 with integer division, so a time of 143000
     * gives day 5. Raid records such as raidedDay and protectedUntil are compared against this
     * number.
     */
    private static long day(GameTestHelper h) {
        return h.m_177100_().m_46468_() / 24000L;
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s190_census", m_177042_ = 100)
    public static void villageCensusCountsVillagersAndGolems(GameTestHelper h) {
        // The census test makes one real village and one group that is too small, then checks what
        // VillageRegistry keeps.
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel lvl = h.m_177100_();
            VillageTestKit.on190();
            // Two bells far enough apart that their villagers form separate groups: one at (7, 7)
            // and one at (13, 13).
            BlockPos bell = VillageTestKit.bell(h, 7, 7);
            BlockPos farBell = VillageTestKit.bell(h, 13, 13);
            // Six adults at one bell, one named and one traded with, plus a baby and a golem.
            List<Villager> six = new java.util.ArrayList<>();
            // Six adults spaced two blocks apart along x, from x 2 to x 12, all tied to the near
            // bell.
            for (int i = 0; i < 6; i++) six.add(VillageTestKit.villager(h, 2 + 2 * i, 3, bell));
            six.get(0).m_6593_(Component.m_237113_("Named"));
            // Villagers later in this file that are named or traded with are never taken, so these
            // two should count as adults but not as takeable.
            six.get(1).m_35546_(5);
            VillageTestKit.villager(h, 4, 5, bell).m_146762_(-24000);
            VillageTestKit.golem(h, 10, 9, false);
            // Two villagers at another bell are too few for a village.
            VillageTestKit.villager(h, 12, 11, farBell);
            VillageTestKit.villager(h, 11, 13, farBell);

            ServerPlayer who = NestTestKit.player(h, 7, 12);
            // census returns how many villages it found. The registry is then read back by bell
            // position, encoded as a long, to check the record itself.
            int villages = VillageRegistry.census(lvl, who, day(h));
            VillageRegistry reg = VillageRegistry.of(lvl);
            VillageRegistry.Village v = reg.byBell(bell.m_121878_());

            // Only the six-adult group at the near bell may form a village, so both the returned
            // count and the registry size must be 1.
            h.m_246336_(villages == 1 && v != null && reg.villages.size() == 1,
                    "Villages counted: " + villages + ", known " + reg.villages.size());
            // Worked count: the six adults all count, and the baby does not. Takeable is 6 minus
            // the named one and the traded one, which gives 4. The one golem spawned nearby is
            // recorded, and the village keeps the bell's position.
            h.m_246336_(v.adults == 6 && v.takeable == 4 && v.golems == 1 && v.bellPos().equals(bell),
                    "The village: adults " + v.adults + ", takeable " + v.takeable + ", golems " + v.golems
                            + " at " + v.bellPos());
            // The far bell's two villagers fall short of a village, so the registry has no entry
            // for that bell.
            h.m_246336_(reg.byBell(farBell.m_121878_()) == null, "Two villagers made a village");
            h.m_177412_();
        });
    }

    /**
     * Picks between two prepared villages: first by golem count, then with one of them resting
     * after yesterday's raid.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s190_choose", m_177042_ = 200)
    public static void villageRaidPicksFewGolemsAndNear(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel lvl = h.m_177100_();
            lvl.m_8615_(138000); // day 5, midnight
            // arenaRaid's argument differs between tests (9 here, 10 in the circle test); its
            // meaning is set in VillageTestKit.
            VillageTestKit.arenaRaid(9);
            Nest nest = VillageTestKit.nest(h, -150, 0, 0);
            BlockPos nearBell = h.m_177449_(new BlockPos(2, 2, 7));
            BlockPos farBell = h.m_177449_(new BlockPos(13, 2, 7));
            // The near village has two golems, the far one none.
            VillageRegistry.Village near = VillageTestKit.village(h, nearBell, 7, 5, 2, 16);
            VillageRegistry.Village far = VillageTestKit.village(h, farBell, 6, 4, 0, 16);
            NestTestKit.player(h, 7, 7);
            // choose runs inside a step rather than at once, after the player spawned at (7, 7) is
            // in place.
            h.m_177425_().m_177562_(() -> {
                // A one-slot array lets choose write back its reason text, so a failing check can
                // show why no village or the wrong village was picked.
                String[] why = {""};
                VillageRegistry.Village chose = VillageRaids.choose(lvl, nest, day(h), why);
                h.m_246336_(chose == far, "Not the village with no golem: " + (chose == near ? "the golems' one" : why[0]));
                // Raided yesterday: the far village rests.
                far.raidedDay = day(h) - 1;
                chose = VillageRaids.choose(lvl, nest, day(h), why);
                // If the rested far village is still chosen, the message says so directly;
                // otherwise it prints choose's reason.
                h.m_246336_(chose == near, "A rested village was not left alone: "
                        + (chose == far ? "the rested one" : why[0]));
            }).m_177543_();
        });
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s190_owner", m_177042_ = 100)
    public static void villageRaidSparesAnAbsentOwnersVillage(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel lvl = h.m_177100_();
            VillageTestKit.arenaRaid(9);
            // This flag lets check run regardless of the time of day, so the test needs no night
            // setup.
            SZConfig.testVillageAnyTime = true;
            Nest nest = VillageTestKit.nest(h, -150, 1, 4);
            // The village stands by the home of a player who is away.
            BlockPos bell = h.m_177449_(new BlockPos(12, 2, 8));
            VillageRegistry.Village v = VillageTestKit.village(h, bell, 6, 4, 0, 16);
            NestTestKit.player(h, 8, 12);
            // absent records a player home at (12, 9), right by the bell, for a player not in the
            // world, and returns that player's id so the test can take the home away later.
            UUID away = RaidTestKit.absent(h, 12, 9);

            NestBank bank = NestManager.bank(lvl, nest);
            // check is given the current game tick. When it declines, it stores its reason in
            // nest.villageWhy and leaves the bank's village slot empty.
            VillageRaid raid = VillageRaids.check(lvl, nest, lvl.m_46467_());
            // With the owner away, the reason must be "owner" and the village must stay unclaimed,
            // which shows as v.by still 0.
            h.m_246336_(raid == null && bank.village == null && "owner".equals(nest.villageWhy)
                            && v.by == 0,
                    "A raid on a village whose owner is away: "
                            + (raid != null ? "mustered" : nest.villageWhy));
            // The owner comes home: now the raid may go.
            NestManager.data(lvl).homes.players().remove(away);
            RaidTestKit.owner(h, 12, 9);
            raid = VillageRaids.check(lvl, nest, lvl.m_46467_());
            // A mustered raid is stored in the nest's bank, and the village's by field takes the
            // nest id. The party must hold at least two bodies.
            h.m_246336_(raid != null && bank.village == raid && v.by == nest.id && raid.size >= 2,
                    "No raid with the owner home: " + nest.villageWhy);
            h.m_177412_();
        });
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s190_nobody", m_177042_ = 100)
    public static void villageRaidWaitsWithNobodyNear(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel lvl = h.m_177100_();
            VillageTestKit.arenaRaid(9);
            SZConfig.testVillageAnyTime = true;
            Nest nest = VillageTestKit.nest(h, -150, 1, 4);
            BlockPos bell = h.m_177449_(new BlockPos(12, 2, 8));
            VillageRegistry.Village v = VillageTestKit.village(h, bell, 6, 4, 0, 16);
            NestBank bank = NestManager.bank(lvl, nest);

            // Nobody near: the raid waits.
            VillageRaid raid = VillageRaids.check(lvl, nest, lvl.m_46467_());
            h.m_246336_(raid == null && bank.village == null && "nobody".equals(nest.villageWhy),
                    "A raid where nobody could see it: "
                            + (raid != null ? "mustered" : nest.villageWhy));

            // From here on a player is near, so the only thing left to stop the raid is the
            // listener below.
            NestTestKit.player(h, 8, 12);
            // A claimed village is let be: the listener plays the claim's part and denies griefing at the bell.
            java.util.function.Consumer<net.minecraftforge.event.entity.EntityMobGriefingEvent> claim =
                    e -> {
                        if (e.getEntity() != NestManager.phantom(lvl)) return;
                        if (e.getEntity().m_20183_().m_123333_(bell) > 2) return;
                        e.setResult(net.minecraftforge.eventbus.api.Event.Result.DENY);
                    };
            // HIGHEST priority runs this listener before lower-priority listeners, so its DENY
            // result is set before any of them handles the event.
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.addListener(
                    net.minecraftforge.eventbus.api.EventPriority.HIGHEST, false,
                    net.minecraftforge.event.entity.EntityMobGriefingEvent.class, claim);
            // The listener is registered on the global event bus. The finally block removes it
            // even if check throws, so it cannot affect later tests.
            try {
                raid = VillageRaids.check(lvl, nest, lvl.m_46467_());
            } finally {
                net.minecraftforge.common.MinecraftForge.EVENT_BUS.unregister(claim);
            }
            // A claimed village is left alone with the reason "claim", and it is marked protected
            // until the day after today.
            h.m_246336_(raid == null && bank.village == null && "claim".equals(nest.villageWhy)
                            && v.protectedUntil == day(h) + 1,
                    "A claimed village: " + (raid != null ? "mustered" : nest.villageWhy)
                            + ", protected until " + v.protectedUntil);
            h.m_177412_();
        });
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s190_bell", m_177042_ = 400)
    public static void villageRaidArrivesAndTheBellRings(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel lvl = h.m_177100_();
            VillageTestKit.arenaRaid(9);
            Nest nest = VillageTestKit.nest(h, -150, 1, 4);
            BlockPos bell = VillageTestKit.bell(h, 12, 8);
            // Four villagers who belong to the bell.
            List<Villager> ours = List.of(
                    VillageTestKit.villager(h, 13, 4, bell),
                    VillageTestKit.villager(h, 13, 12, bell),
                    VillageTestKit.villager(h, 10, 12, bell),
                    VillageTestKit.villager(h, 10, 4, bell));
            VillageRegistry.Village v = VillageTestKit.village(h, bell, 4, 2, 0, 16);
            // The Ear is a test player that records the messages it is sent. It stands at (8, 44),
            // far down the arena from the village.
            RaidTestKit.Ear ear = RaidTestKit.ear(h, 8, 44, false);

            // VillageTestKit.start musters the raid on this village directly and returns it,
            // bypassing choose and check.
            VillageRaid raid = VillageTestKit.start(h, nest, v);

            h.m_177425_().m_177552_(() -> {
                // VillageDefence.rings is a static counter, so any ring during this test raises
                // it. The message includes the raid stage and firstOut to show how far the raid
                // got.
                h.m_246336_(VillageDefence.rings > 0,
                        "The bell never rang (stage " + raid.stage + ", first out " + raid.firstOut + ")");
                BlockEntity rung = lvl.m_7702_(bell);
                // Besides the counter, the bell's block entity must be in its shaking state, read
                // from the field named in the message.
                h.m_246336_(rung instanceof BellBlockEntity be && be.f_58814_, "The bell does not shake");
                // Each villager's brain must hold the memory checked here. This is how the test
                // tells that the bell's warning reached that villager, not just that the bell
                // moved.
                for (Villager villager : ours)
                    h.m_246336_(villager.m_6274_().m_21952_(MemoryModuleType.f_26325_).isPresent(),
                            "A villager by the bell heard nothing");
            }).m_177546_(60, () -> {
                // said counts messages with this key in the ear's record. Exactly one means the
                // danger warning was not repeated while the raid went on.
                long told = VillageTestKit.said(ear.said, "zenrovel.village.danger");
                h.m_246336_(told == 1, "The player was told of the danger " + told + " times");
                // The raid must reach the RAID stage and have live party members in the world.
                h.m_246336_(raid.stage == VillageRaid.Stage.RAID && !VillageBodies.live(lvl, raid).isEmpty(),
                        "Nobody of the party at the village");
            }).m_177543_();
        });
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s190_gentle", m_177042_ = 700)
    public static void villageGuardsNeverHurtVillagers(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel lvl = h.m_177100_();
            VillageTestKit.arenaRaid(9);
            Nest nest = VillageTestKit.nest(h, -150, 1, 4);
            BlockPos bell = VillageTestKit.bell(h, 12, 8);
            List<Villager> ours = List.of(
                    VillageTestKit.villager(h, 14, 8, bell),
                    VillageTestKit.villager(h, 12, 10, bell),
                    VillageTestKit.villager(h, 10, 8, bell),
                    VillageTestKit.villager(h, 12, 6, bell));
            IronGolem golem = VillageTestKit.golem(h, 12, 13, true);
            VillageRegistry.Village v = VillageTestKit.village(h, bell, 4, 2, 1, 16);
            RaidTestKit.ear(h, 8, 44, false);
            VillageRaid raid = VillageTestKit.start(h, nest, v);
            // Set once any guard is seen targeting the golem. Without it, an idle party would pass
            // every "never hurt" check and prove nothing.
            boolean[] everAggroGolem = {false};

            h.m_177425_().m_177552_(() ->
                    h.m_246336_(!VillageBodies.live(lvl, raid).isEmpty(), "Nobody of the party came out")
            ).m_177562_(() -> { // a guard told to target a villager must refuse
                // The first live party member stands in for any guard.
                Mob knight = VillageBodies.live(lvl, raid).get(0);
                Villager v0 = ours.get(0);
                // Forcing a villager as target must be refused, so the guard's target must not be
                // that villager afterwards.
                knight.m_6710_(v0);
                h.m_246336_(knight.m_5448_() != v0, "A guard took a villager as its target");
                // A blow at a villager anyway must do no harm.
                float was = v0.m_21223_();
                // A direct damage call with a mob-attack source from the guard, for 4 points. The
                // villager's health must read the same afterwards.
                v0.m_6469_(lvl.m_269111_().m_269333_(knight), 4);
                h.m_246336_(v0.m_21223_() == was, "A guard's blow hurt a villager");
            }).m_177559_(400, () -> {
                // Over the long window, no live guard may target any AbstractVillager, and any
                // moment a guard targets the golem is recorded.
                for (Mob knight : VillageBodies.live(lvl, raid)) {
                    LivingEntity target = knight.m_5448_();
                    h.m_246336_(!(target instanceof AbstractVillager), "A guard went for a villager");
                    everAggroGolem[0] |= target == golem;
                }
                // A villager passes if it is at full health, has no last attacker, or its last
                // attacker is not a member of this raid. Only harm from the party fails the check.
                for (Villager villager : ours)
                    h.m_246336_(villager.m_21223_() >= villager.m_21233_()
                                    || villager.m_21188_() == null
                                    || raid.roleOf(villager.m_21188_().m_20148_()) == null,
                            "A guard hurt a villager");
            }).m_177562_(() -> h.m_246336_(everAggroGolem[0],
                    "No guard ever had a target (the test proves nothing)")
            ).m_177543_();
        });
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s190_door", m_177042_ = 700)
    public static void villageGuardsOpenADoorNeverBreakIt(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel lvl = h.m_177100_();
            VillageTestKit.arenaRaid(9);
            Nest nest = VillageTestKit.nest(h, -150, 1, 4);
            BlockPos bell = VillageTestKit.bell(h, 12, 8);
            // Two huts: one with an oak door the guards may open, one with an iron door.
            BlockPos wood = VillageTestKit.hut(h, 6, 3, Direction.SOUTH, Blocks.f_50154_);
            BlockPos iron = VillageTestKit.hut(h, 6, 13, Direction.NORTH, Blocks.f_50166_);
            // A villager in each hut, and two named ones at the bell.
            VillageTestKit.villager(h, 6, 3, bell);
            VillageTestKit.villager(h, 6, 13, bell);
            VillageTestKit.villager(h, 13, 5, bell).m_6593_(Component.m_237113_("Elder"));
            VillageTestKit.villager(h, 13, 11, bell).m_6593_(Component.m_237113_("Smith"));
            VillageRegistry.Village v = VillageTestKit.village(h, bell, 4, 2, 0, 16);
            RaidTestKit.ear(h, 8, 44, false);
            VillageTestKit.start(h, nest, v);

            // Kept as a Runnable because the same iron-door check runs twice: in the first step
            // and again over the 40-tick step after it.
            java.lang.Runnable ironShut = () -> {
                net.minecraft.world.level.block.state.BlockState iron0 =
                        lvl.m_8055_(iron);
                // The iron door must still be that block (not broken) and its open property must
                // be false.
                h.m_246336_(iron0.m_60713_(Blocks.f_50166_)
                                && !iron0.m_61143_(DoorBlock.f_52727_),
                        "The iron door was opened or broken: " + iron0);
            };
            h.m_177425_().m_177552_(() -> {
                ironShut.run();
                net.minecraft.world.level.block.state.BlockState oak = lvl.m_8055_(wood);
                // The oak door must still stand, and in the same step it must be open. A guard has
                // gone through it without breaking it.
                h.m_246336_(oak.m_60713_(Blocks.f_50154_), "The oak door was broken: " + oak);
                h.m_246336_(oak.m_61143_(DoorBlock.f_52727_), "The oak door is still shut");
            }).m_177559_(40, ironShut).m_177543_();
        });
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s190_circle", m_177042_ = 700)
    public static void villageGuardsStayOutOfAnAbsentPlayersCircle(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel lvl = h.m_177100_();
            VillageTestKit.arenaRaid(10);
            // Setting this extent to 0 is assumed to leave only the circle around the absent
            // player's home, not a wider house area.
            SZConfig.testRaidHouseExtent = 0;
            Nest nest = VillageTestKit.nest(h, -150, 5, 4);
            BlockPos bell = VillageTestKit.bell(h, 11, 12);
            BlockPos hut = VillageTestKit.hut(h, 4, 3, Direction.SOUTH, Blocks.f_50154_);
            // A villager in the hut and three more at the bell.
            VillageTestKit.villager(h, 4, 3, bell);
            VillageTestKit.villager(h, 13, 10, bell).m_6593_(Component.m_237113_("Elder"));
            VillageTestKit.villager(h, 9, 14, bell).m_6593_(Component.m_237113_("Smith"));
            VillageTestKit.villager(h, 13, 14, bell);
            // The absent player's home at (2, 2) has a circle that reaches the hut at (4, 3). The
            // owner's home is far off at (11, 46).
            RaidTestKit.absent(h, 2, 2); // an absent player whose circle takes in the hut
            RaidTestKit.owner(h, 11, 46);
            VillageRegistry.Village v = VillageTestKit.village(h, bell, 4, 2, 0, 16);
            // VillageRules.zone builds the raid zone for this village. It should include the
            // absent player's circle, tested at the block centre of (4, 2, 5) just outside the
            // hut.
            RaidPlanner.Zone zone = VillageRules.zone(lvl, v);
            h.m_246336_(zone != null && zone.inCircle(h.m_177449_(new BlockPos(4, 2, 5)).m_123341_() + 0.5,
                            h.m_177449_(new BlockPos(4, 2, 5)).m_123343_() + 0.5),
                    "The hut is not in the absent player's circle");

            VillageRaid raid = VillageTestKit.start(h, nest, v);
            // Set once any guard is seen, so the final step can show that guards came out and were
            // actually checked against the circle.
            boolean[] walked = {false};
            h.m_177425_().m_177559_(500, () -> { // for five hundred ticks
                for (Mob guard : VillageBodies.live(lvl, raid)) {
                    walked[0] = true;
                    // Each guard's x and z position is tested against the circle, the same way the
                    // hut point was tested above.
                    h.m_246336_(!zone.inCircle(guard.m_20185_(), guard.m_20189_()),
                            "A guard stepped into the absent player's circle at " + guard.m_20183_());
                }
                // HOME would mean the raid ended. The circle rule must hold while the raid is
                // still running, not because the party left early.
                h.m_246336_(raid.stage != VillageRaid.Stage.HOME, "The raid ended early: " + raid.end);
                // The hut's door must stay shut for the whole window.
                h.m_246336_(!lvl.m_8055_(hut).m_61143_(DoorBlock.f_52727_),
                        "The door in the circle was opened");
            }).m_177562_(() -> h.m_246336_(walked[0], "Nobody of the party ever came out")
            ).m_177543_();
        });
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s190_dawn", m_177042_ = 400)
    public static void villageRaidGoesHomeOnPaperAtDawn(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel lvl = h.m_177100_();
            VillageTestKit.arenaRaid(9);
            Nest nest = VillageTestKit.nest(h, -150, 1, 4);
            BlockPos bell = VillageTestKit.bell(h, 12, 8);
            VillageTestKit.villager(h, 13, 4, bell);
            VillageTestKit.villager(h, 13, 12, bell);
            VillageTestKit.villager(h, 10, 12, bell);
            VillageRegistry.Village v = VillageTestKit.village(h, bell, 3, 1, 0, 16);
            RaidTestKit.Ear ear = RaidTestKit.ear(h, 8, 44, false);
            VillageRaid raid = VillageTestKit.start(h, nest, v);
            NestBank bank = NestManager.bank(lvl, nest);

            h.m_177425_().m_177552_(() ->
                    h.m_246336_(raid.stage == VillageRaid.Stage.RAID && !VillageBodies.live(lvl, raid).isEmpty(),
                            "Nobody of the party came out")
            ).m_177562_(() -> { // dawn: the party goes home on paper
                // The any-time flag removes the clock as a reason to wait. A null result with
                // reason "village" can then only come from the running village raid.
                SZConfig.testRaidAnyTime = true;
                // now is read before the clock is moved, and the same value is passed to step and
                // to the last RaidDirector.check.
                long now = lvl.m_46467_();
                h.m_246336_(RaidDirector.check(lvl, nest, now) == null && "village".equals(nest.raidWhy),
                        "A base raid did not wait for the village raid: " + nest.raidWhy);
                // The ear leaves so nobody sees the party; the party can then be turned into
                // records rather than walked home.
                ZenroVelTests.leave(h, ear);
                // Moves the clock to tick 23000 of the current day. On day 5 that is 5 × 24000 +
                // 23000 = 143000.
                lvl.m_8615_(day(h) * 24000 + 23000);
                VillageRaids.step(lvl, nest, now);
                // Sleepers tagged with this raid's id are the party members stored on paper.
                long onPaper = bank.sleepers.stream().filter(s -> s.raid == raid.id).count();

                h.m_246336_(raid.stage == VillageRaid.Stage.HOME && raid.end == VillageRaid.End.DAWN,
                        "Not home at dawn: " + raid.stage + " " + raid.end);
                // Every body is accounted for: asleep on paper or kept in reserve.
                h.m_246336_(VillageBodies.live(lvl, raid).isEmpty()
                                && onPaper >= 1 && onPaper + raid.reserve.size() == raid.size,
                        "The party is not on paper: " + VillageBodies.live(lvl, raid).size() + " out, "
                                + onPaper + " sleepers, " + raid.reserve.size() + " reserved of " + raid.size);
                // The village stays taken until the party is home.
                h.m_246336_(v.by == nest.id, "The village was let go before the party got home");
                // Stepping at homeAt(raid), the tick when the party is due home, finishes the
                // raid.
                VillageRaids.step(lvl, nest, VillageRaids.homeAt(raid));
                // After it finishes, the raid record is gone from the bank, and no sleeper keeps
                // this raid's id or the RAIDER job.
                h.m_246336_(bank.village == null
                                && bank.sleepers.stream().noneMatch(s -> s.raid == raid.id || s.job == Job.RAIDER),
                        "The party is not home: the record " + (bank.village != null ? "kept" : "gone"));
                // The village is released (by back to 0), and raidedDay takes the raid's day,
                // which starts the village's rest period.
                h.m_246336_(v.by == 0 && v.raidedDay == raid.day,
                        "The village: by " + v.by + ", raided " + v.raidedDay);

                // With the village raid finished, the same base-raid check must no longer give
                // "village" as its reason.
                RaidDirector.check(lvl, nest, now);
                h.m_246336_(!"village".equals(nest.raidWhy), "A base raid still waits for the village raid");
            }).m_177543_();
        });
    }

    // --- the Cowboys ---

    /** The Cowboys in the nest's virtual stock. */
    private static int cowboysOf(Nest nest) {
        return nest.virtual.getInt("zenrovel:cowboy#-");
    }

    /**
     * Copies every non-Cowboy entry into a TreeMap. The sorted keys make the printed maps in
     * failure messages easy to compare, and equals compares the two nests' other recruits entry by
     * entry.
     */
    private static java.util.Map<String, Integer> withoutCowboys(Nest nest) {
        java.util.Map<String, Integer> moats = new java.util.TreeMap<>();
        nest.virtual.object2IntEntrySet()
                .forEach(e -> { if (!Cowboys.isCowboy(e.getKey())) moats.put(e.getKey(), e.getIntValue()); });
        return moats;
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s190_cowboy_arrive", m_177042_ = 100)
    public static void cowboysArriveWithHorses(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            VillageTestKit.on190();
            // With the pens counted as ready, Cowboy arrivals do not wait for pens to be built.
            SZConfig.testPensReady = true;
            // Simulated nights run from day 400, starting at tick 9000000. Every nest in this test
            // uses the same start and day.
            long day = 400, start = 9000000L;
            NestBank bank = new NestBank();
            Nest slow = ForgeTestKit.dataNest(9870, 3, start, day);
            // The nest's forge is marked not ready before its nights run; the other paper-night
            // tests in this file do the same.
            slow.forge.ready = false;
            SimEnv e = ForgeTestKit.quiet(h, bank);
            // Night 1 at stage 3 gives one Cowboy, and one horse is added to the bank's stable
            // with him.
            ForgeTestKit.night(slow, e, start, day, 1);
            h.m_246336_(cowboysOf(slow) == 1 && bank.horses.size() == 1,
                    "Night 1: " + cowboysOf(slow) + " Cowboys, " + bank.horses.size() + " horses");
            ForgeTestKit.night(slow, e, start, day, 2);
            ForgeTestKit.night(slow, e, start, day, 3);
            // After nights 2 and 3 the stage-3 nest has two Cowboys and two horses.
            h.m_246336_(cowboysOf(slow) == 2 && bank.horses.size() == 2,
                    "Stage 3, night 3: " + cowboysOf(slow) + " Cowboys, " + bank.horses.size() + " horses (2 and 2 wanted)");
            // Raising the stage to 4 lets one more Cowboy come over nights 4 and 5, which makes
            // three Cowboys and three horses.
            slow.stage = 4;
            ForgeTestKit.night(slow, e, start, day, 4);
            ForgeTestKit.night(slow, e, start, day, 5);
            h.m_246336_(cowboysOf(slow) == 3 && bank.horses.size() == 3,
                    "Stage 4: " + cowboysOf(slow) + " Cowboys, " + bank.horses.size() + " horses");

            // The key off: no Cowboys come.
            SZConfig.testCowboyArrivals = false;
            NestBank quiet = new NestBank();
            Nest dark = ForgeTestKit.dataNest(9871, 3, start, day);
            dark.forge.ready = false;
            // Each night gets a fresh quiet environment, but all of them write into the same bank,
            // so horses would pile up there if any came.
            for (int night = 1; night <= 3; night++)
                ForgeTestKit.night(dark, ForgeTestKit.quiet(h, quiet), start, day, night);
            h.m_246336_(cowboysOf(dark) == 0 && quiet.horses.isEmpty(),
                    "Cowboys came with the key off: " + cowboysOf(dark));

            // Two like nests, with Cowboys and without: the other recruits must be the same.
            Nest reported = ForgeTestKit.dataNest(9872, 3, start, day);
            Nest unreported = ForgeTestKit.dataNest(9872, 3, start, day);
            reported.forge.ready = false;
            unreported.forge.ready = false;
            reported.virtual.addTo("minecraft:zombie#normal", 6);
            unreported.virtual.addTo("minecraft:zombie#normal", 6);
            NestBank withCowboys = new NestBank(), without = new NestBank();
            // With the flag null, Cowboys still arrive: the comparison below expects two for this
            // nest.
            SZConfig.testCowboyArrivals = null;
            for (int night = 1; night <= 3; night++)
                ForgeTestKit.night(reported, SimEnv.of(h.m_177100_()).withNights(1, 0, false)
                        .withCollectors(0).withCarriers(0).withBanks(n -> withCowboys), start, day, night);
            SZConfig.testCowboyArrivals = false;
            for (int night = 1; night <= 3; night++)
                ForgeTestKit.night(unreported, SimEnv.of(h.m_177100_()).withNights(1, 0, false)
                        .withCollectors(0).withCarriers(0).withBanks(n -> without), start, day, night);
            // Three stage-3 nights give two Cowboys with the flag null and none with it false.
            h.m_246336_(cowboysOf(reported) == 2 && cowboysOf(unreported) == 0,
                    "The comparison: " + cowboysOf(reported) + " and " + cowboysOf(unreported) + " Cowboys");
            // Removing the Cowboy entries must leave identical, non-empty recruit maps. Cowboy
            // arrivals must not use up or shift the other recruits.
            h.m_246336_(withoutCowboys(reported).equals(withoutCowboys(unreported))
                            && !withoutCowboys(reported).isEmpty(),
                    "The recruits differ: " + withoutCowboys(reported) + " with the Cowboys, "
                            + withoutCowboys(unreported) + " without");
            h.m_177412_();
        });
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s190_cowboy_back", m_177042_ = 100)
    public static void aKilledCowboyComesBackLater(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel lvl = h.m_177100_();
            VillageTestKit.on190();
            SZConfig.testPensReady = true;
            // A Cowboy of the nest dies: the day is noted.
            Nest home = VillageTestKit.nest(h, -150, 1, 0);
            CowboyZombie cowboy = ModEntities.COWBOY.get().m_20615_(lvl);
            h.m_246336_(cowboy != null, "No Cowboy could be made");
            BlockPos spot = h.m_177449_(new BlockPos(7, 2, 7));
            cowboy.m_7678_(spot.m_123341_() + 0.5, spot.m_123342_(), spot.m_123343_() + 0.5, 0, 0);
            // The NestLink written onto the entity makes it a Cowboy of this nest, which is what
            // lets his death be traced back to the nest.
            new NestLink(home.id, Job.COWBOY, true, lvl.m_46467_()).write(cowboy);
            lvl.m_7967_(cowboy);
            cowboy.m_6074_();
            long day = h.m_177100_().m_7654_().m_129783_().m_46468_() / 24000L;
            // The death day is compared with the server level's time divided by 24000, computed
            // the same way as day().
            h.m_246336_(home.village.cowboyDied == day,
                    "His death was not noted: " + home.village.cowboyDied + " (today " + day + ")");

            // On paper: a dead Cowboy's slot is held for two nights, and he is back on the third.
            long start = 9000000L;
            long first = 400L;
            NestBank bank = new NestBank();
            // Seed 9873, stage 3, starting at day 400.
            Nest n = ForgeTestKit.dataNest(9873, 3,
                    start, first);
            n.forge.ready = false;
            SimEnv e = ForgeTestKit.quiet(h, bank);
            for (int night = 1; night <= 2; night++)
                ForgeTestKit.night(n, e, start, first, night);
            // After two nights the nest has two Cowboys, as in the arrival test.
            h.m_246336_(cowboysOf(n) == 2, "Not two Cowboys to start with: " + cowboysOf(n));
            // One Cowboy is removed from the stock and his death is dated day 402, the day of
            // night 2 (first + 2).
            n.virtual.addTo("zenrovel:cowboy#-", -1);
            n.village.cowboyDied = first + 2;
            // Nights 3 and 4 fall on days 403 and 404. On each he is still missing, and
            // Cowboys.held reports one slot kept for him.
            for (int night = 3; night <= 4; night++) {
                ForgeTestKit.night(n, e, start, first, night);
                h.m_246336_(cowboysOf(n) == 1 && Cowboys.held(n, bank) == 1,
                        "Back too soon, or his slot not held, on day " + (first + night));
            }
            // Night 5, day 405, is the third night after the death, and he is back: two Cowboys
            // again.
            ForgeTestKit.night(n, e, start, first, 5);
            h.m_246336_(cowboysOf(n) == 2, "Not back on the third night: " + cowboysOf(n));
            h.m_177412_();
        });
    }

    // --- the whip ---

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s190_whip", m_177042_ = 500)
    public static void whipDisarmsAPlayer(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel lvl = h.m_177100_();
            VillageTestKit.on190();
            // A player with a sword, a shield and a helmet: the whip takes the sword and nothing else.
            RaidTestKit.Ear player = RaidTestKit.ear(h, 5, 7, false);
            ItemStack sword = new ItemStack(Items.f_42383_);
            // The hand gets a copy, so the original stack can be copied again later to re-arm the
            // player.
            player.m_21008_(InteractionHand.MAIN_HAND, sword.m_41777_());
            player.m_21008_(InteractionHand.OFF_HAND, new ItemStack(Items.f_42000_));
            player.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42468_));

            CowboyZombie cowboy = VillageTestKit.cowboy(h, 9, 2, 7); // four blocks from the player
            cowboy.m_6710_(player);

            // windUp counts ticks in pose 2 before the first crack. crack counts each new entry
            // into pose 3, not each tick spent in it.
            int[] windUp = {0}, crack = {0};
            byte[] last = {0};
            ItemEntity[] swordOnGround = {null};
            // The box covers the arena from its origin to (16, 6, 16) and is searched each tick
            // for the dropped item.
            net.minecraft.world.phys.AABB around = new net.minecraft.world.phys.AABB(
                    h.m_177449_(BlockPos.f_121853_), h.m_177449_(new BlockPos(16, 6, 16)));
            h.m_177423_(() -> {
                byte pose = cowboy.cowboyPose();
                if (pose == 2 && crack[0] == 0) windUp[0]++; // the wind-up before the first crack
                if (pose == 3 && last[0] != pose) crack[0]++; // a crack, counted as it starts
                last[0] = pose;
                // Only the first matching dropped item is kept, so the distance check uses the
                // knocked-away stack.
                if (swordOnGround[0] == null) {
                    lvl.m_6443_(ItemEntity.class, around,
                            e -> e.m_32055_().m_150930_(Items.f_42383_)).forEach(e -> swordOnGround[0] = e);
                }
            });
            h.m_177425_().m_177552_(() -> {
                h.m_246336_(crack[0] >= 1, "(no crack yet: " + cowboy.cowboyPose() + ")");
            }).m_177546_(2, () -> {
                // The sword lies beside the player; his other hand and his armour are untouched.
                h.m_246336_(windUp[0] >= 15, "The wind-up was seen for " + windUp[0] + " ticks only");
                h.m_246336_(player.m_21205_().m_41619_() && swordOnGround[0] != null,
                        "The sword was not knocked away: " + player.m_21205_());
                // Horizontal distance only: for example, offsets of 2 in x and 1 in z give √5 ≈
                // 2.24, inside the accepted 1.9 to 3.2.
                double off = Math.sqrt(Math.pow(swordOnGround[0].m_20185_() - player.m_20185_(), 2)
                        + Math.pow(swordOnGround[0].m_20189_() - player.m_20189_(), 2));
                h.m_246336_(off >= 1.9 && off <= 3.2, "The sword lies " + off + " blocks off");
                // The dropped item carries a persistent-data mark under the key zenrovel_whipped.
                h.m_246336_(swordOnGround[0].getPersistentData().m_128441_("zenrovel_whipped"),
                        "The sword is not marked as whipped");
                h.m_246336_(player.m_21206_().m_150930_(Items.f_42000_)
                                && player.m_6844_(EquipmentSlot.HEAD).m_150930_(Items.f_42468_),
                        "The off hand or the armour was touched");
                h.m_246336_(VillageTestKit.said(player.said, "zenrovel.whip.disarmed") == 1,
                        "The player was not told");
                // The sword back in hand: the next crack must not knock it away again.
                player.m_21008_(InteractionHand.MAIN_HAND, sword.m_41777_());
            }).m_177552_(() ->
                    h.m_246336_(crack[0] >= 2, "(no second crack yet)")
            ).m_177546_(2, () ->
                    h.m_246336_(player.m_21205_().m_150930_(Items.f_42383_),
                            "A second crack within 300 ticks knocked the sword away again")
            ).m_177543_();
        });
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s190_whip_shield", m_177042_ = 300)
    public static void aRaisedShieldCatchesTheWhip(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            VillageTestKit.on190();
            RaidTestKit.Ear player = RaidTestKit.ear(h, 5, 7, false);
            player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42383_));
            player.m_21008_(InteractionHand.OFF_HAND, new ItemStack(Items.f_42740_));
            facing(player, -90); // facing the Cowboy, shield raised
            player.m_6672_(InteractionHand.OFF_HAND);
            CowboyZombie cowboy = VillageTestKit.cowboy(h, 9, 2, 7);
            cowboy.m_6710_(player);
            int[] fling = {0};
            byte[] last = {0};
            h.m_177423_(() -> {
                // Keep the player facing the Cowboy every tick.
                player.m_9240_();
                facing(player, -90);
                byte pose = cowboy.cowboyPose();
                if (pose == 3 && last[0] != pose) fling[0]++;
                last[0] = pose;
            });
            h.m_177425_().m_177552_(() -> h.m_246336_(fling[0] >= 1, "(no crack yet)")
            ).m_177546_(2, () -> {
                // If the shield is not up at check time, the sword check below would test the
                // wrong case, so this is checked first.
                h.m_246336_(player.m_21254_(), "The test player is not holding the shield up");
                h.m_246336_(player.m_21205_().m_150930_(Items.f_42383_),
                        "The whip knocked the sword away through the shield");
                h.m_246336_(player.m_21206_().m_41773_() == 1, "The shield's damage: " + player.m_21206_().m_41773_());
                h.m_246336_(VillageTestKit.said(player.said, "zenrovel.whip.caught") == 1,
                        "The player was not told the shield caught it");
            }).m_177543_();
        });
    }

    /** Turns the player's body and head to the given yaw, looking level. */
    private static void facing(ServerPlayer player, float yaw) {
        // Body yaw, head yaw and the previous head yaw all get the same value, so no turning is
        // left between ticks. Yaw -90 faces +x, from the player at x 5 toward the Cowboy at x 9.
        player.m_146922_(yaw);
        player.m_5616_(yaw);
        player.f_20886_ = yaw;
        player.m_146926_(0);
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s190_crossbow", m_177042_ = 500)
    public static void cowboyShootsFromRange(GameTestHelper h) {
        setup(h);
        // A wide open floor for the ride.
        int x0 = -10, z0 = -10, x1 = 26, z1 = 26;
        ZenroVelTests.whenLoaded(h, new net.minecraft.world.level.levelgen.structure.BoundingBox(x0, 0, z0, x1, 6, z1), () -> {
            ServerLevel lvl = h.m_177100_();
            VillageTestKit.on190();
            // skyFloor lays the floor and returns its height. Every position after it is placed at
            // y + 1, on top of the floor.
            int y = VillageTestKit.skyFloor(h, x0, z0, x1, z1);
            RaidTestKit.Ear player = RaidTestKit.ear(h, 8, 8, false);
            BlockPos stand = h.m_177449_(new BlockPos(8, y + 1, 8));
            player.m_7678_(stand.m_123341_() + 0.5, stand.m_123342_(), stand.m_123343_() + 0.5, 0, 0);
            // He starts 12 blocks from the player along x, inside the range he should keep.
            CowboyZombie cowboy = VillageTestKit.mounted(h, 20, y + 1, 8);
            cowboy.holdWhip(lvl.m_46467_() + 100_000); // no whip for this test
            cowboy.m_6710_(player);

            int[] charge = {0}, longest = {0}, ticks = {0};
            boolean[] shot = {false};
            // near holds the smallest and largest horizontal distance seen, starting from the
            // widest possible range (MAX_VALUE, 0).
            double[] near = {Double.MAX_VALUE, 0};
            net.minecraft.world.phys.AABB sky = new net.minecraft.world.phys.AABB(
                    h.m_177449_(new BlockPos(x0, y, z0)), h.m_177449_(new BlockPos(x1, y + 8, z1)));
            h.m_177423_(() -> {
                ticks[0]++;
                // charge counts the current run of ticks in pose 4 and resets to 0 on any other
                // pose; longest keeps the best run.
                charge[0] = cowboy.cowboyPose() == 4 ? charge[0] + 1 : 0;
                longest[0] = Math.max(longest[0], charge[0]);
                // Any arrow in the floor box whose owner is this Cowboy counts as a shot.
                shot[0] |= !lvl.m_6443_(AbstractArrow.class, sky, a -> a.m_19749_() == cowboy).isEmpty();
                // The first ten ticks are skipped while he settles. Ticks 11 to 210 are measured.
                if (ticks[0] > 10 && ticks[0] <= 210) { // the range he keeps
                    double d = Math.sqrt(Math.pow(cowboy.m_20185_() - player.m_20185_(), 2)
                            + Math.pow(cowboy.m_20189_() - player.m_20189_(), 2));
                    near[0] = Math.min(near[0], d);
                    near[1] = Math.max(near[1], d);
                }
            });
            h.m_177425_().m_177552_(() ->
                    h.m_246336_(ticks[0] > 220, "(watching)")
            ).m_177562_(() -> {
                String state = " (charge " + longest[0] + ", arrow " + shot[0] + ", range "
                        + near[0] + ".." + near[1] + ", riding " + cowboy.m_20159_() + ")";
                // The floor is cleared before the checks, so it is removed even when a check
                // fails.
                VillageTestKit.clearSky(h, x0, z0, x1, z1, y);
                h.m_246336_(longest[0] >= 40, "The charge was seen too short" + state);
                h.m_246336_(shot[0], "He never shot" + state);
                // The measured range must stay within 7 to 16, a block of slack either side of the
                // 8 to 15 he aims for.
                h.m_246336_(near[0] >= 7 && near[1] <= 16,
                        "He did not keep 8-15 off" + state);
            }).m_177543_();
        });
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s190_unhorsed", m_177042_ = 300)
    public static void unhorsedCowboyIsSlow(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel lvl = h.m_177100_();
            VillageTestKit.on190();
            RaidTestKit.Ear player = RaidTestKit.ear(h, 4, 8, false);
            CowboyZombie cowboy = VillageTestKit.mounted(h, 12, 2, 8);
            cowboy.holdWhip(lvl.m_46467_() + 100_000); // no whip for this test
            cowboy.m_6710_(player);
            Entity horse = cowboy.m_20202_();
            h.m_246336_(horse != null && Cowboys.isMount(horse), "He is not on his horse");
            ((LivingEntity) horse).m_6074_();

            int[] charge = {0}, longest = {0}, ticks = {0};
            // angle starts as NaN so the first tick only records a bearing and adds nothing to
            // swept.
            double[] swept = {0}, angle = {Double.NaN};
            h.m_177423_(() -> {
                ticks[0]++;
                charge[0] = cowboy.cowboyPose() == 4 ? charge[0] + 1 : 0;
                longest[0] = Math.max(longest[0], charge[0]);
                double a = Math.atan2(cowboy.m_20189_() - player.m_20189_(),
                        cowboy.m_20185_() - player.m_20185_());
                // Adds the change in his bearing around the player. min(d, 2π − d) handles the
                // wrap at ±π: going from 3.1 to -3.1 gives d = 6.2, but the real turn is about
                // 0.08.
                if (!Double.isNaN(angle[0])) { // how far he goes round the player
                    double d = Math.abs(a - angle[0]);
                    swept[0] += Math.min(d, 2 * Math.PI - d);
                }
                angle[0] = a;
            });
            h.m_177425_().m_177546_(2, () ->
                    h.m_246336_(!cowboy.m_20159_(), "Still riding a dead horse")
            ).m_177552_(() ->
                    h.m_246336_(ticks[0] > 150, "(watching)")
            ).m_177562_(() -> {
                // The movement-speed attribute is read on foot and must be at most 0.18.
                h.m_246336_(!cowboy.m_20159_() && cowboy.m_21133_(
                        net.minecraft.world.entity.ai.attributes.Attributes.f_22279_) <= 0.18,
                        "Not slow on foot: " + cowboy.m_21133_(Attributes.f_22279_));
                // A total bearing change under 0.5 radians, under a twelfth of a full circle,
                // means he came straight rather than circling.
                h.m_246336_(swept[0] < 0.5, "He circled on foot: " + swept[0] + " radians round the player");
                h.m_246336_(longest[0] >= 65, "The charge on foot was " + longest[0] + " ticks (70 wanted)");
            }).m_177543_();
        });
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s190_horse_throw", m_177042_ = 300)
    public static void whipCrackThrowsAPlayersRider(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel lvl = h.m_177100_();
            VillageTestKit.on190();
            // This test is about the rider: no disarming.
            SZConfig.testWhipDisarms = false;
            Horse horse = EntityType.f_20457_.m_20615_(lvl);
            h.m_246336_(horse != null, "No horse could be made");
            BlockPos spot = h.m_177449_(new BlockPos(5, 2, 8));
            horse.m_7678_(spot.m_123341_() + 0.5, spot.m_123342_(), spot.m_123343_() + 0.5, 0, 0);
            // Then the horse is set up and placed at (5, 8), the player's spot, so the player can
            // mount it right away.
            horse.m_30651_(true); // tamed and saddled
            horse.m_5853_(null);
            horse.m_21557_(true);
            horse.m_21530_();
            lvl.m_7967_(horse);

            RaidTestKit.Ear player = RaidTestKit.ear(h, 5, 8, false);
            // Mounting must succeed; otherwise the dismount check below would pass on its own.
            h.m_246336_(player.m_7998_(horse, true), "The player did not get on the horse");
            CowboyZombie cowboy = VillageTestKit.cowboy(h, 10, 2, 8);
            cowboy.m_6710_(player);

            int[] cracks = {0};
            byte[] last = {0};
            h.m_177423_(() -> {
                byte pose = cowboy.cowboyPose();
                if (pose == 3 && last[0] != pose) cracks[0]++; // a crack, counted as it starts
                last[0] = pose;
            });
            // First the player must be riding, then a crack must start, and two ticks later the
            // player must be off the horse.
            h.m_177425_().m_177562_(() ->
                    h.m_246336_(player.m_20159_(), "The player is not riding")
            ).m_177552_(() ->
                    h.m_246336_(cracks[0] >= 1, "(no crack yet)")
            ).m_177546_(2, () ->
                    h.m_246336_(!player.m_20159_(), "The crack beside his horse did not throw the rider")
            ).m_177543_();
        });
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s190_golem", m_177042_ = 500)
    public static void golemsGoForTheCowboyFirst(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel lvl = h.m_177100_();
            VillageTestKit.arenaRaid(9);
            Nest nest = VillageTestKit.nest(h, -150, 1, 2);
            // One Cowboy in the nest and a horse in the stable for him.
            nest.virtual.addTo("zenrovel:cowboy#-", 1);
            NestBank bank = NestManager.bank(lvl, nest);
            // A stable horse is just a tag with Health 30. The Cowboy should take it, leaving the
            // stable empty.
            CompoundTag horse = new CompoundTag();
            horse.m_128350_("Health", 30);
            bank.horses.add(horse);
            BlockPos bell = VillageTestKit.bell(h, 12, 8);
            // All three villagers are named, so none can be taken and the raid is about the golem,
            // not captives.
            for (int[] at : new int[][]{{13, 4}, {13, 12}, {10, 12}}) {
                VillageTestKit.villager(h, at[0], at[1], bell).m_6593_(Component.m_237113_("Local"));
            }
            IronGolem guard = VillageTestKit.golem(h, 6, 4, true);
            VillageRegistry.Village v = VillageTestKit.village(h, bell, 3, 1, 1, 16);
            RaidTestKit.ear(h, 8, 44, false);

            VillageRaid raid = VillageTestKit.start(h, nest, v);
            // The party must include the single Cowboy, both in its cowboys field and in the count
            // of members with the COWBOY role.
            h.m_246336_(raid.cowboys == 1 && raid.count(VillageRaid.Role.COWBOY) == 1,
                    "The party has no Cowboy: " + raid.cowboys);
            // guardSince stays -1 until the golem is given its first target. It is then used to
            // time the switch.
            long[] guardSince = {-1};
            Mob[] target = {null};
            h.m_177425_().m_177552_(() -> {
                List<Mob> out = VillageBodies.live(lvl, raid);
                h.m_246336_(out.stream().anyMatch(m -> m instanceof CowboyZombie)
                        && out.stream().anyMatch(m -> !(m instanceof CowboyZombie)),
                        "(the Cowboy and a guard not out yet)");
            }).m_177562_(() -> {
                // He rides out on the stable's horse; the golem is set on a guard first.
                List<Mob> out = VillageBodies.live(lvl, raid);
                CowboyZombie cw = (CowboyZombie) out.stream()
                        .filter(m -> m instanceof CowboyZombie).findFirst().orElseThrow();
                // He must be riding, and the stable must be empty: the stored horse became his
                // mount.
                h.m_246336_(cw.m_20159_() && bank.horses.isEmpty(),
                        "He came out on foot (or the stable kept the horse): riding "
                                + cw.m_20159_() + ", stable " + bank.horses.size());
                // The golem is pointed at the first non-Cowboy party member. The test then times
                // how long it takes to change to the Cowboy.
                target[0] = out.stream().filter(m -> !(m instanceof CowboyZombie)).findFirst().orElseThrow();
                guard.m_6710_(target[0]);
                guardSince[0] = lvl.m_46467_();
            }).m_177552_(() ->
                    h.m_246336_(guard.m_5448_() instanceof CowboyZombie,
                            "(the golem still goes for " + guard.m_5448_() + ")")
            ).m_177562_(() ->
                    h.m_246336_(lvl.m_46467_() - guardSince[0] <= 60,
                            "The golem took " + (lvl.m_46467_() - guardSince[0]) + " ticks to turn on the Cowboy")
            ).m_177543_();
        });
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s190_hat", m_177042_ = 300)
    public static void cowboyKeepsTheSunOff(GameTestHelper h) {
        setup(h);
        ServerLevel lvl = h.m_177100_();
        // Noon: the sun is up.
        lvl.m_8615_(6000);
        lvl.m_46465_();
        // The open floor for this test spans x 1 to 14 and z 4 to 10, so both zombies stand under
        // open sky.
        int x0 = 1, z0 = 4, x1 = 14, z1 = 10;
        ZenroVelTests.whenLoaded(h, () -> {
            int y = VillageTestKit.skyFloor(h, x0, z0, x1, z1);
            CowboyZombie cowboy = VillageTestKit.cowboy(h, 5, y + 1, 7);
            cowboy.m_21557_(true);
            Zombie plain = EntityType.f_20501_.m_20615_(lvl);
            h.m_246336_(plain != null, "No zombie could be made");
            BlockPos spot = h.m_177449_(new BlockPos(9, y + 1, 7));
            plain.m_7678_(spot.m_123341_() + 0.5, spot.m_123342_(), spot.m_123343_() + 0.5, 0, 0);
            plain.m_21557_(true);
            plain.m_21530_();
            lvl.m_7967_(plain);

            // The Cowboy must not burn; a plain zombie beside him must.
            boolean[] cowboyBurnt = {false}, plainBurnt = {false};
            h.m_177425_().m_177559_(100, () -> {
                cowboyBurnt[0] |= cowboy.m_6060_();
                // Burning or dying both count for the plain zombie, since it may burn away between
                // checks.
                plainBurnt[0] |= plain.m_6060_() || !plain.m_6084_();
            }).m_177562_(() -> {
                // The floor is removed before the checks, as in the crossbow test.
                VillageTestKit.clearSky(h, x0, z0, x1, z1, y);
                h.m_246336_(!cowboyBurnt[0], "The Cowboy burnt under his hat");
                h.m_246336_(plainBurnt[0], "The plain zombie beside him never burnt (the test proves nothing)");
            }).m_177543_();
        });
    }

    // --- the captives ---

    /** How many of these are marked as captives. */
    private static long caught(List<? extends Entity> all) {
        // Counts the entities that Captives.isCaptive reports as marked. Tests use this for "at
        // most one" or "exactly n" taken.
        return all.stream().filter(e -> Captives.isCaptive(e)).count();
    }

    /** The raid's live Cowboy, asserted to be out on his horse. */
    private static CowboyZombie mountedCowboy(GameTestHelper h, VillageRaid raid) {
        // The returned Cowboy is used by the caller's later steps. The check stops the step while
        // he is not yet out or not on a horse that Cowboys.isMount accepts.
        CowboyZombie cowboy = VillageTestKit.liveCowboy(h.m_177100_(), raid);
        h.m_246336_(cowboy != null && cowboy.m_20159_() && Cowboys.isMount(cowboy.m_20202_()),
                "(the Cowboy is not out on his horse yet)");
        return cowboy;
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s190_catch", m_177042_ = 400)
    public static void cowboyCatchesAVillager(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel lvl = h.m_177100_();
            Nest nest = VillageTestKit.cowboyNest(h, 1, 0);
            BlockPos bell = VillageTestKit.bell(h, 12, 8);
            // One takeable villager; the two named ones cannot be taken.
            Villager prey = VillageTestKit.villager(h, 6, 8, bell);
            VillageTestKit.villager(h, 13, 4, bell).m_6593_(Component.m_237113_("Elder"));
            VillageTestKit.villager(h, 13, 12, bell).m_6593_(Component.m_237113_("Smith"));
            VillageRegistry.Village v = VillageTestKit.village(h, bell, 3, 1, 0, 16);
            RaidTestKit.ear(h, 8, 44, false);
            // The tick just before start, so the tie can be timed from the muster.
            long meets = h.m_177100_().m_46467_();
            VillageRaid raid = VillageTestKit.start(h, nest, v);

            boolean[] stunned = {false};
            // The effect is checked every tick and remembered with OR, since it may wear off
            // before the tie step runs.
            h.m_177423_(() -> stunned[0] |= prey.m_21023_(ModEffects.STUNNED.get()));
            h.m_177425_().m_177552_(() ->
                    h.m_246336_(prey.m_21523_(), "(not tied yet)")
            ).m_177562_(() -> {
                CowboyZombie c = VillageTestKit.liveCowboy(lvl, raid);
                // The prey's leash holder must be the Cowboy's mount, not the Cowboy.
                h.m_246336_(c != null && c.m_20202_() != null && prey.m_21524_() == c.m_20202_(),
                        "Not tied to the Cowboy's horse: " + prey.m_21524_());
                h.m_246336_(lvl.m_46467_() - meets <= 300,
                        "Tied only " + (lvl.m_46467_() - meets) + " ticks after the muster");
                h.m_246336_(stunned[0], "The villager was never frightened stiff");
                Captives.Mark mark = Captives.mark(prey);
                // The mark's home is the bell position as a long, its raid is this raid's id, and
                // its rider is the Cowboy's UUID.
                h.m_246336_(mark != null && mark.home() == bell.m_121878_() && mark.raid() == raid.id
                                && c.m_20148_().equals(mark.rider()),
                        "The mark: " + mark);
                // Taking one villager updates three counts: the raid's taken becomes 1, the
                // Cowboy's rope holds 1, and the village's takeable drops from 1 to 0.
                h.m_246336_(raid.taken == 1 && c.captives() == 1 && c.hasCaptives() && v.takeable == 0,
                        "Taken " + raid.taken + ", on his rope " + c.captives()
                                + ", the village's takeable " + v.takeable);
            }).m_177543_();
        });
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s190_floor", m_177042_ = 800)
    public static void theLastTwoAreNeverTaken(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            Nest nest = VillageTestKit.cowboyNest(h, 1, 0);
            BlockPos bell = VillageTestKit.bell(h, 12, 8);
            // Three villagers: one may be taken, the last two never.
            List<Villager> three = List.of(VillageTestKit.villager(h, 6, 8, bell),
                    VillageTestKit.villager(h, 10, 5, bell), VillageTestKit.villager(h, 10, 11, bell));
            VillageRegistry.Village v = VillageTestKit.village(h, bell, 3, 1, 0, 16);
            RaidTestKit.ear(h, 8, 44, false);
            VillageTestKit.start(h, nest, v);

            // Throughout the long window no more than one of the three may carry the captive mark.
            h.m_177425_().m_177559_(600, () ->
                    h.m_246336_(caught(three) <= 1, "Two of the last three were taken")
            ).m_177562_(() ->
                    h.m_246336_(caught(three) == 1, "Nobody was taken (the test proves nothing)")
            ).m_177543_();
        });
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s190_safe", m_177042_ = 800)
    public static void namedTradedAndBabiesAreSafe(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            Nest nest = VillageTestKit.cowboyNest(h, 1, 0);
            BlockPos bell = VillageTestKit.bell(h, 12, 8);
            // A named, a traded-with and a baby villager, plus three plain ones: only the plain ones go.
            Villager named = VillageTestKit.villager(h, 6, 4, bell);
            named.m_6593_(Component.m_237113_("Elder"));
            Villager traded = VillageTestKit.villager(h, 6, 12, bell);
            traded.m_35546_(5);
            Villager baby = VillageTestKit.villager(h, 5, 8, bell);
            baby.m_146762_(-24000);
            List<Villager> safe = List.of(named, traded, baby);
            List<Villager> plain = List.of(VillageTestKit.villager(h, 8, 6, bell),
                    VillageTestKit.villager(h, 8, 10, bell), VillageTestKit.villager(h, 10, 13, bell));
            // Worked count: five adults (three plain, the named one, the traded one; the baby is
            // not an adult), and three takeable.
            VillageRegistry.Village v = VillageTestKit.village(h, bell, 5, 3, 0, 16);
            RaidTestKit.ear(h, 8, 44, false);
            VillageTestKit.start(h, nest, v);

            boolean[] wrongTaken = {false};
            // A per-tick watch, so a safe villager caught even briefly and then released still
            // fails the test.
            h.m_177423_(() -> wrongTaken[0] |= caught(safe) > 0);
            h.m_177425_().m_177552_(() ->
                    h.m_246336_(caught(plain) == 3, "(taken so far: " + caught(plain) + ")")
            ).m_177559_(20, () ->
                    h.m_246336_(!wrongTaken[0] && caught(safe) == 0, "A named, traded or baby villager was taken")
            ).m_177543_();
        });
    }

    // --- the column ---

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s190_hands_busy", m_177042_ = 600)
    public static void withCaptivesHeNeitherShootsNorWhips(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel lvl = h.m_177100_();
            Nest nest = VillageTestKit.cowboyNest(h, 1, 0);
            BlockPos bell = VillageTestKit.bell(h, 12, 8);
            VillageRegistry.Village v = VillageTestKit.village(h, bell, 3, 1, 0, 16);
            RaidTestKit.ear(h, 8, 44, false);
            VillageRaid raid = VillageTestKit.start(h, nest, v);

            CowboyZombie[] cowboy = {null};
            RaidTestKit.Ear[] near = {null};
            // The absolute y of the arena floor row (relative y 2), used to hold the player at
            // ground level.
            int floor = h.m_177449_(new BlockPos(0, 2, 0)).m_123342_();
            h.m_177425_().m_177552_(() ->
                    cowboy[0] = mountedCowboy(h, raid)
            ).m_177562_(() -> { // a captive on his rope, and an armed player nearby
                // tied spawns a villager from the bell's village already roped to the Cowboy's
                // horse, offset 1.5 to one side.
                VillageTestKit.tied(h, cowboy[0], bell, 1.5);
                near[0] = RaidTestKit.ear(h, 8, 8, false);
                near[0].m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42383_));
            }).m_177559_(300, () -> {
                // The player is kept five blocks from him.
                CowboyZombie c = cowboy[0];
                // The player is placed 5 blocks along +x from the Cowboy at floor height each time
                // this runs, so he stays a tempting target.
                near[0].m_7678_(c.m_20185_() + 5, floor, c.m_20189_(), 90, 0);
                byte pose = c.cowboyPose();
                h.m_246336_(c.m_6084_() && c.hasCaptives(), "He lost his captive");
                // Poses 2 to 5 are refused; these include the whip wind-up (2), the crack (3) and
                // the shot charge (4) counted in earlier tests.
                h.m_246336_(pose != 2 && pose != 3 && pose != 4 && pose != 5,
                        "With a captive he took up a weapon: pose " + pose);
                h.m_246336_(near[0].m_21205_().m_150930_(Items.f_42383_), "The player was disarmed");
                // Any arrow owned by him within 24 blocks of his box is a shot.
                h.m_246336_(lvl.m_6443_(AbstractArrow.class, c.m_20191_().m_82400_(24), a -> a.m_19749_() == c).isEmpty(),
                        "He shot an arrow");
            }).m_177543_();
        });
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s190_ropes", m_177042_ = 400)
    public static void killingTheHorseDropsTheRopes(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel lvl = h.m_177100_();
            Nest nest = VillageTestKit.cowboyNest(h, 1, 0);
            BlockPos bell = VillageTestKit.bell(h, 12, 8);
            VillageRegistry.Village v = VillageTestKit.village(h, bell, 4, 2, 0, 16);
            RaidTestKit.ear(h, 8, 44, false);
            VillageRaid raid = VillageTestKit.start(h, nest, v);

            CowboyZombie[] cowboy = {null};
            List<Villager> pair = new java.util.ArrayList<>();
            net.minecraft.world.phys.AABB[] where = {null};
            h.m_177425_().m_177552_(() ->
                    cowboy[0] = mountedCowboy(h, raid)
            ).m_177562_(() -> {
                // Two captives, one 1.5 blocks to each side, so taken should read 2 before the
                // horse dies.
                pair.add(VillageTestKit.tied(h, cowboy[0], bell, 1.5));
                pair.add(VillageTestKit.tied(h, cowboy[0], bell, -1.5));
                h.m_246336_(pair.stream().allMatch(Mob::m_21523_) && raid.taken == 2, "The two are not tied");
                LivingEntity horse = (LivingEntity) cowboy[0].m_20202_();
                where[0] = horse.m_20191_().m_82400_(8);
                horse.m_6074_(); // the horse dies with both on their ropes
            }).m_177546_(2, () -> {
                // Two ticks after the death both ropes are gone, neither villager is marked, and
                // the raid counts none taken.
                h.m_246336_(pair.stream().noneMatch(Mob::m_21523_), "A rope is still tied");
                h.m_246336_(caught(pair) == 0, "A captive is still marked");
                h.m_246336_(raid.taken == 0, "The raid still counts " + raid.taken + " taken");
            }).m_177559_(20, () ->
                    // No lead is dropped.
                    h.m_246336_(lvl.m_6443_(ItemEntity.class, where[0],
                            e -> e.m_32055_().m_150930_(Items.f_42655_)).isEmpty(), "A lead dropped")
            ).m_177543_();
        });
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s190_paper_home", m_177042_ = 500)
    public static void columnGoesToPaperAndReachesHome(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel lvl = h.m_177100_();
            Nest nest = VillageTestKit.cowboyNest(h, 1, 0);
            NestBank bank = NestManager.bank(lvl, nest);
            BlockPos bell = VillageTestKit.bell(h, 12, 8);
            VillageRegistry.Village v = VillageTestKit.village(h, bell, 4, 2, 0, 16);
            RaidTestKit.Ear player = RaidTestKit.ear(h, 8, 44, false);
            VillageRaid raid = VillageTestKit.start(h, nest, v);

            CowboyZombie[] cowboy = {null};
            List<UUID> pair = new java.util.ArrayList<>();
            h.m_177425_().m_177552_(() ->
                    cowboy[0] = mountedCowboy(h, raid)
            ).m_177562_(() -> {
                pair.add(VillageTestKit.tied(h, cowboy[0], bell, 1.5).m_20148_());
                pair.add(VillageTestKit.tied(h, cowboy[0], bell, -1.5).m_20148_());
                // The player leaves: with nobody watching, the column goes on paper.
                ZenroVelTests.leave(h, player);
            }).m_177552_(() ->
                    h.m_246336_(VillageBodies.live(lvl, raid).isEmpty(), "(the column still in the world)")
            ).m_177562_(() -> {
                // Each captive must be out of the world and appear exactly once in the raid's
                // Column list.
                for (UUID u : pair) {
                    h.m_246336_(lvl.m_8791_(u) == null, "A captive stayed in the world");
                    h.m_246336_(raid.column.stream().filter(c -> u.equals(c.uuid())).count() == 1,
                            "The Column does not hold a captive once");
                }
                h.m_246336_(raid.column.size() == 2, "The Column holds " + raid.column.size());
                UUID rider = cowboy[0].m_20148_();
                // The Cowboy's sleeper carries this raid's id and has his horse saved inside his
                // record under the Horse key.
                h.m_246336_(bank.sleepers.stream().anyMatch(
                                s -> s.uuid.equals(rider) && s.raid == raid.id && s.nbt.m_128441_("Horse")),
                        "The Cowboy is not on paper with his horse");

                // testEnd marks the raid DONE at raid.edge. Stepping at homeAt then completes the
                // trip in one call.
                VillageRaids.testEnd(lvl, nest, VillageRaid.End.DONE, raid.edge);
                VillageRaids.step(lvl, nest, VillageRaids.homeAt(raid));
                h.m_246336_(bank.village == null, "The raid is not home");
                // Each captive has exactly one bank record, in the PEN and with the bell as home.
                for (UUID u : pair)
                    h.m_246336_(bank.captives.stream().filter(c -> c.uuid.equals(u)
                                    && c.where == Captive.Where.PEN && c.home == bell.m_121878_()).count() == 1,
                            "A captive is not in the pen once");
                // The Cowboy is now an ordinary sleeper: raid id 0, a job other than RAIDER, and
                // no horse in his record.
                h.m_246336_(bank.sleepers.stream().anyMatch(
                                s -> s.uuid.equals(rider) && s.raid == 0 && s.job != Job.RAIDER
                                        && !s.nbt.m_128441_("Horse")),
                        "The Cowboy is not home asleep");
                // His horse is taken out of his record and goes back to the stable as a single
                // entry.
                h.m_246336_(bank.horses.size() == 1, "The stable has " + bank.horses.size() + " horses");
            }).m_177543_();
        });
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s190_intercept", m_177042_ = 600)
    public static void columnComesOutWhereAPlayerWaits(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel lvl = h.m_177100_();
            Nest nest = VillageTestKit.cowboyNest(h, 1, 0);
            BlockPos bell = VillageTestKit.bell(h, 12, 8);
            VillageRegistry.Village v = VillageTestKit.village(h, bell, 4, 2, 0, 16);
            RaidTestKit.Ear player = RaidTestKit.ear(h, 8, 44, false);
            VillageRaid raid = VillageTestKit.start(h, nest, v);

            CowboyZombie[] cowboy = {null};
            RaidTestKit.Ear[] waiting = {null};
            List<UUID> pair = new java.util.ArrayList<>();
            h.m_177425_().m_177552_(() ->
                    cowboy[0] = mountedCowboy(h, raid)
            ).m_177562_(() -> {
                pair.add(VillageTestKit.tied(h, cowboy[0], bell, 1.5).m_20148_());
                pair.add(VillageTestKit.tied(h, cowboy[0], bell, -1.5).m_20148_());
                ZenroVelTests.leave(h, player);
            }).m_177552_(() ->
                    h.m_246336_(VillageBodies.live(lvl, raid).isEmpty() && raid.column.size() == 2,
                            "(the column not on paper yet)")
            ).m_177562_(() -> {
                // The raid ends and a player comes back to wait on the way home.
                VillageRaids.testEnd(lvl, nest, VillageRaid.End.DONE, h.m_177449_(new BlockPos(6, 2, 8)));
                waiting[0] = RaidTestKit.ear(h, 8, 44, false);
            }).m_177552_(() -> {
                // The column comes out of paper near him, the captives tied to the horse again.
                CowboyZombie cowboy2 = VillageTestKit.liveCowboy(lvl, raid);
                h.m_246336_(cowboy2 != null && cowboy2.m_20159_(), "(the Cowboy not out on the road yet)");
                for (UUID u : pair) {
                    Entity e = lvl.m_8791_(u);
                    // The pattern binds the entity as Villager c only when it is one, and its
                    // leash holder must then be the new Cowboy's mount.
                    h.m_246336_(e instanceof Villager c && c.m_21524_() == cowboy2.m_20202_(),
                            "(a captive not out and tied)");
                }
                // The Cowboy is a new entity after coming off paper, so the array holds him for
                // the steps that follow.
                cowboy[0] = cowboy2;
            }).m_177562_(() -> {
                // The column must come out within 50 blocks of the waiting player.
                h.m_246336_(cowboy[0].m_20270_(waiting[0]) <= 50,
                        "The column came out " + cowboy[0].m_20270_(waiting[0]) + " blocks from the player");
                // Once the bodies are out, no record of them may be left in the Column, or they
                // would exist twice.
                h.m_246336_(raid.column.isEmpty(), "A paper copy is left in the Column");
                cowboy[0].m_6074_(); // the ropes end with the rider
            }).m_177546_(2, () ->
                    pair.forEach(u -> {
                        Entity e = lvl.m_8791_(u);
                        // Two ticks after his death each captive must still exist as a villager,
                        // untied and unmarked.
                        h.m_246336_(e instanceof Villager c && !c.m_21523_() && !Captives.isCaptive(c),
                                "A captive is still tied after his death");
                    })
            ).m_177543_();
        });
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s190_trader", m_177042_ = 600)
    public static void cowboyCatchesAWanderingTrader(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel lvl = h.m_177100_();
            Nest nest = VillageTestKit.cowboyNest(h, 1, 0);
            NestBank bank = NestManager.bank(lvl, nest);
            BlockPos bell = VillageTestKit.bell(h, 12, 8);
            for (int[] at : new int[][]{{13, 4}, {13, 12}, {10, 13}})
                VillageTestKit.villager(h, at[0], at[1], bell).m_6593_(Component.m_237113_("Local"));
            // Three named locals, with takeable set to 0, leave the trader as the only possible
            // catch.
            VillageRegistry.Village v = VillageTestKit.village(h, bell, 3, 0, 0, 16); // nobody left to take
            WanderingTrader wt = EntityType.f_20494_.m_20615_(lvl);
            h.m_246336_(wt != null, "No trader could be made");
            BlockPos spot = h.m_177449_(new BlockPos(7, 2, 7));
            wt.m_7678_(spot.m_123341_() + 0.5, spot.m_123342_(), spot.m_123343_() + 0.5, 0, 0);
            wt.m_21557_(true);
            wt.m_35891_(48000); // the despawn clock running
            lvl.m_7967_(wt);
            // The trader's own llamas on their leads.
            List<Llama> llamas = new java.util.ArrayList<>();
            for (int i = 0; i < 2; i++) {
                // Each llama is leashed to the trader, the way a trader's llamas normally follow
                // him.
                Llama llama = (Llama) EntityType.f_20488_.m_20615_(lvl);
                h.m_246336_(llama != null, "No llama could be made");
                BlockPos at = h.m_177449_(new BlockPos(6 + 2 * i, 2, 9));
                llama.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, 0, 0);
                llama.m_21557_(true);
                lvl.m_7967_(llama);
                llama.m_21463_(wt, true);
                llamas.add(llama);
            }
            // Up to six of the trader's goods: the load must be them.
            List<ItemStack> goods = new java.util.ArrayList<>();
            // At most six copies of the non-empty stacks from the trader's offers, in offer order.
            // The raid's load must match these exactly.
            for (net.minecraft.world.item.trading.MerchantOffer offer : wt.m_6616_())
                if (goods.size() < 6 && !offer.m_45368_().m_41619_()) goods.add(offer.m_45368_().m_41777_());
            h.m_246336_(!goods.isEmpty(), "The trader has nothing to sell");

            RaidTestKit.Ear player = RaidTestKit.ear(h, 8, 44, false);
            VillageRaid raid = VillageTestKit.start(h, nest, v);

            h.m_177425_().m_177552_(() ->
                    h.m_246336_(wt.m_21523_() && Captives.isCaptive(wt), "(the trader not caught yet)")
            ).m_177562_(() -> {
                // Tied to the horse, his despawn clock stopped, his llamas let go and his goods loaded.
                h.m_246336_(Cowboys.isMount(wt.m_21524_()), "The trader is not tied to the horse: "
                        + wt.m_21524_());
                // While held, the trader's despawn value must be 0.
                h.m_246336_(wt.m_35876_() == 0, "The trader would still despawn: " + wt.m_35876_());
                h.m_246336_(llamas.stream().noneMatch(Mob::m_21523_), "A llama is still on its rope");
                // Sizes must match and every expected good must have an equal-by-item entry in the
                // load. For example, three goods and a load of three matching stacks pass.
                h.m_246336_(raid.load.size() == goods.size()
                                && goods.stream().allMatch(g -> raid.load.stream()
                                .anyMatch(s -> ItemStack.m_41656_(s, g))),
                        "The Load " + raid.load + " is not the goods " + goods);
                Captives.Mark mark = Captives.mark(wt);
                // A trader has no home village, so his mark's home is 0.
                h.m_246336_(mark != null && mark.home() == 0, "A trader's mark has a home: " + mark);
                ZenroVelTests.leave(h, player);
            }).m_177552_(() ->
                    h.m_246336_(VillageBodies.live(lvl, raid).isEmpty() && raid.column.size() == 1,
                            "(the column not on paper yet)")
            ).m_177562_(() -> {
                // As in the paper-home test, the raid is ended and stepped to its home time in two
                // calls.
                VillageRaids.testEnd(lvl, nest, VillageRaid.End.DONE, raid.edge);
                VillageRaids.step(lvl, nest, VillageRaids.homeAt(raid));
                h.m_246336_(bank.village == null, "The raid is not home");
                // The trader is held in the bank with home 0, and each good from the load has
                // arrived in the bank's inbox.
                h.m_246336_(bank.captives.stream().anyMatch(c -> c.uuid.equals(wt.m_20148_()) && c.home == 0),
                        "The trader is not held at home");
                for (ItemStack g : goods)
                    h.m_246336_(bank.inbox.stream().anyMatch(e -> ItemStack.m_41656_(e.item(), g)),
                            "The treasury did not get " + g);
            }).m_177543_();
        });
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s190_once", m_177042_ = 400)
    public static void aCaptiveIsNeverDuplicated(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel lvl = h.m_177100_();
            Nest nest = VillageTestKit.cowboyNest(h, 1, 0);
            BlockPos bell = VillageTestKit.bell(h, 12, 8);
            VillageRegistry.Village v = VillageTestKit.village(h, bell, 4, 2, 0, 16);
            RaidTestKit.ear(h, 8, 44, false);
            VillageRaid raid = VillageTestKit.start(h, nest, v);

            CowboyZombie[] cowboy = {null};
            List<UUID> pair = new java.util.ArrayList<>();
            h.m_177425_().m_177552_(() ->
                    cowboy[0] = mountedCowboy(h, raid)
            ).m_177562_(() -> {
                pair.add(VillageTestKit.tied(h, cowboy[0], bell, 1.5).m_20148_());
                pair.add(VillageTestKit.tied(h, cowboy[0], bell, -1.5).m_20148_());
            }).m_177546_(5, () -> { // flush every raid to paper
                // flushAll stores every running raid on paper with the STALE end.
                VillageRaids.flushAll(lvl, VillageRaid.End.STALE, true);
                net.minecraft.world.phys.AABB area = new net.minecraft.world.phys.AABB(h.m_177449_(BlockPos.f_121853_)).m_82377_(160, 64, 160);
                for (UUID u : pair) {
                    // Each captive exists once: in the world or on paper, never both.
                    long copies = lvl.m_6443_(Villager.class, area, c -> c.m_20148_().equals(u)).size()
                            + raid.column.stream().filter(c -> u.equals(c.uuid())).count();
                    h.m_246336_(lvl.m_8791_(u) == null && copies == 1,
                            "A captive is not in one place: " + copies + " copies");
                }
                // A loaded copy takes its record off the paper.
                UUID first = pair.get(0);
                VillageRaid.Held old = raid.column.stream().filter(c -> first.equals(c.uuid())).findFirst().orElseThrow();
                // Builds an entity from the stored record, as a chunk load would, and places it at
                // (6, 2, 4).
                Entity copy = EntityType.m_20642_(old.nbt(), lvl).orElseThrow();
                BlockPos at = h.m_177449_(new BlockPos(6, 2, 4));
                copy.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, 0, 0);
                h.m_246336_(lvl.m_7967_(copy), "The copy could not load");
                // Adding the entity to the level must remove the record from the Column. The
                // loaded copy is then the only one and still carries the captive mark.
                h.m_246336_(raid.column.stream().noneMatch(c -> first.equals(c.uuid()))
                                && lvl.m_8791_(first) == copy && Captives.isCaptive(copy),
                        "The paper copy was kept beside the entity");
                // Only the loaded captive's record is removed; the other captive's record stays.
                h.m_246336_(raid.column.stream().filter(c -> pair.get(1).equals(c.uuid())).count() == 1,
                        "The other captive's record went");
            }).m_177543_();
        });
    }

    // --- the pens ---

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s190_pen_gate", m_177042_ = 100)
    public static void penGatesAreSetInTheBars(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel lvl = h.m_177100_();
            VillageTestKit.on190();
            Nest nest = VillageTestKit.nest(h, 0, 0, 0);
            Pens pens = VillageTestKit.pens(h);
            ServerPlayer player = NestTestKit.player(h, 8, 19);

            // In sight: nothing is set.
            Pens.gates(lvl, nest, pens);
            for (int cell = 0; cell < pens.cells(); cell++)
                h.m_246336_(lvl.m_8055_(pens.gate(cell)).m_60713_(Blocks.f_50183_), "A gate was set in sight at cell " + cell);

            // Out of sight: a shut gate goes in at every cell, the bar above it taken out.
            ZenroVelTests.leave(h, player);
            Pens.gates(lvl, nest, pens);
            // The pen frame turns local NORTH into a world direction. Each gate must face along
            // that axis.
            Direction out = pens.frame().toWorld(Direction.NORTH);
            for (int cell = 0; cell < pens.cells(); cell++) {
                BlockState gate = lvl.m_8055_(pens.gate(cell));
                // Each cell's gate must be a fence gate, shut, and facing along the outward axis,
                // so the gate swings out of the cell.
                h.m_246336_(gate.m_60713_(Blocks.f_50192_)
                                && !gate.m_61143_(FenceGateBlock.f_53341_)
                                && gate.m_61143_(FenceGateBlock.f_54117_).m_122434_() == out.m_122434_(),
                        "Cell " + cell + "'s gate: " + gate);
                h.m_246336_(lvl.m_8055_(pens.above(cell)).m_60795_(), "The bar over gate "
                        + cell + " was not taken out: " + lvl.m_8055_(pens.above(cell)));
            }
            // Every other bar of the front stays: 30 of them.
            int bars = 0;
            for (int dx = -4; dx <= 4; dx++)
                for (int y = 0; y <= 3; y++) {
                    BlockPos at = pens.frame().toWorld(dx, y, 5);
                    boolean mouth = y <= 1 && (dx == -3 || dx == 0 || dx == 3);
                    if (!mouth) {
                        h.m_246336_(lvl.m_8055_(at).m_60713_(Blocks.f_50183_),
                                "A bar is gone at " + dx + " " + y + ": " + lvl.m_8055_(at));
                        bars++;
                    }
                }
            h.m_246336_(bars == 30, "Bars left: " + bars);
            // A second pass changes nothing.
            h.m_246336_(!Pens.gates(lvl, nest, pens), "The second pass changed something");
            h.m_177412_();
        });
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s190_pen_show", m_177042_ = 200)
    public static void captivesAppearInThePenAndGoBack(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel lvl = h.m_177100_();
            VillageTestKit.on190();
            HqTestKit.tickAround(h, 16);
            Nest nest = VillageTestKit.nest(h, 0, 0, 0);
            NestTestKit.forceTemp(nest, NestTemp.HOT);
            Pens pens = VillageTestKit.pens(h);
            NestBank bank = NestManager.bank(lvl, nest);

            // Three captives on paper, each with trades.
            List<Captive> all = new java.util.ArrayList<>();
            List<Integer> offers = new java.util.ArrayList<>();
            for (var profession : List.of(VillagerProfession.f_35590_, VillagerProfession.f_35594_,
                    VillagerProfession.f_35589_)) {
                Captive c = VillageTestKit.captive(h, nest, profession, 0);
                all.add(c);
                // Counts the Recipes entries under Offers, reading list elements of NBT type 10
                // (compound). These counts are compared after the round trip.
                offers.add(c.nbt.m_128469_("Offers").m_128437_("Recipes", 10).size());
                bank.captives.add(c);
            }
            h.m_246336_(offers.stream().allMatch(n -> n > 0), "A captive has no trades: " + offers);

            // A hot nest: they come out into the cells.
            long dawn = lvl.m_46467_();
            // Three pen ticks 20 apart (dawn + 1, + 21, + 41) to bring captives out.
            for (int i = 0; i < 3; i++) Pens.tick(lvl, nest, dawn + 1 + i * 20L, false);
            for (Captive c : all) {
                Entity e = lvl.m_8791_(c.uuid);
                // Each captive must be a villager standing in some cell (cellAt is at least 0),
                // with its record marked out and its mark still on.
                h.m_246336_(e instanceof Villager v && pens.cellAt(v.m_20182_()) >= 0
                        && c.out && Captives.isCaptive(v), "A captive is not in a cell: " + e + ", out " + c.out);
            }

            // A cold nest: they go back on paper.
            NestTestKit.forceTemp(nest, NestTemp.COLD);
            // One tick in the cold, at dawn + 101, must return all three to paper.
            Pens.tick(lvl, nest, dawn + 101, false);
            for (int i = 0; i < 3; i++) {
                Captive c = all.get(i);
                // Back on paper means gone from the world, not out, and still in the bank, with
                // the same number of trades as before.
                h.m_246336_(lvl.m_8791_(c.uuid) == null && !c.out && bank.captives.contains(c),
                        "A captive stayed in the world: out " + c.out);
                h.m_246336_(c.nbt.m_128469_("Offers").m_128437_("Recipes", 10).size() == offers.get(i),
                        "A captive's trades changed");
            }
            h.m_246336_(bank.captives.size() == 3, "The bank holds " + bank.captives.size());
            HqTestKit.untick(lvl);
            h.m_177412_();
        });
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s190_warden", m_177042_ = 500)
    public static void wardenArrivesAndWalksThePens(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel lvl = h.m_177100_();
            VillageTestKit.on190();
            // On paper: a Warden comes within three nights.
            SZConfig.testPensReady = true;
            SZConfig.testCowboyArrivals = false;
            long start = 9000000, day = 400;
            NestBank paperBank = new NestBank();
            Nest paper = ForgeTestKit.dataNest(9873, 3, start, day);
            paper.forge.ready = false;
            for (int night = 1; night <= 3; night++)
                ForgeTestKit.night(paper, ForgeTestKit.quiet(h, paperBank), start, day, night);
            // The Warden stock key is read straight from the nest's virtual stock, as cowboysOf
            // does for Cowboys.
            int stock = paper.virtual.getInt("zenrovel:jailer#-");
            h.m_246336_(stock == 1 && Wardens.count(paper, paperBank) == 1,
                    "Wardens after 3 nights: " + Wardens.count(paper, paperBank));
            // The key off: no Warden.
            SZConfig.testWarden = false;
            Nest off = ForgeTestKit.dataNest(9874, 3, start, day);
            off.forge.ready = false;
            ForgeTestKit.night(off, ForgeTestKit.quiet(h, new NestBank()), start, day, 1);
            h.m_246336_(off.virtual.getInt("zenrovel:jailer#-") == 0, "A Warden came with the key off");
            // Setting the flag back to null leaves the Warden flag at its default for the rest of
            // this test.
            SZConfig.testWarden = null;

            HqTestKit.tickAround(h, 16);
            Nest n = VillageTestKit.nest(h, 0, 0, 0);
            NestManager.layout(n);
            NestTestKit.forceTemp(n, NestTemp.HOT);
            Pens pens = VillageTestKit.pens(h);
            // One Warden in the virtual stock for the live nest to bring out.
            n.virtual.addTo("zenrovel:jailer#-", 1);

            // In the world: the Warden comes out and stands at a gate of the pens.
            NestTestKit.watcher(h, 8, 11);
            // The checks in parentheses wait on the Warden's arrival; the unparenthesized one is a
            // real failure once he is out.
            h.m_177361_(() -> {
                // Wardens.live finds the nest's Warden within 32 blocks of the centre of the pen
                // front.
                Mob w = Wardens.live(lvl, n, Vec3.m_82512_(pens.front()), 32.0);
                h.m_246336_(w instanceof JailerZombie, "(no Warden out yet)");
                NestLink link = NestPopulation.linkOf(w, n.id);
                h.m_246336_(link != null && link.job == Job.WARDEN && link.phase == NestLink.Phase.PENS,
                        "(his job or phase: " + (link != null ? link.job + " " + link.phase : "none") + ")");
                boolean atGate = false;
                // He must stand within 3 blocks of the centre of at least one gate.
                for (int cell = 0; cell < pens.cells(); cell++)
                    atGate |= w.m_20182_().m_82554_(Vec3.m_82539_(pens.gate(cell))) <= 3;
                h.m_246336_(atGate, "(not at a gate yet: " + w.m_20182_() + ")");
                byte act = ((JailerZombie) w).act();
                h.m_246336_(act == 1 || act == 2,
                        "(his act at the gate: " + act + ")");
                // Stock drops to 0 as the body comes out, and the count is still exactly one
                // Warden, not the stored one plus the live one.
                h.m_246336_(n.virtual.getInt("zenrovel:jailer#-") == 0
                        && Wardens.count(n, NestManager.bank(lvl, n)) == 1,
                        "He is not one Warden");
                HqTestKit.untick(lvl);
            });
        });
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s190_lock", m_177042_ = 200)
    public static void theGateIsLockedWhileTheWardenLives(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel lvl = h.m_177100_();
            VillageTestKit.on190();
            Nest n = VillageTestKit.nest(h, 0, 0, 0);
            Pens pens = VillageTestKit.pens(h);
            VillageTestKit.gates(h, n, pens);
            JailerZombie warden = VillageTestKit.warden(h, n, pens.frame().toWorld(3, 0, 2));
            warden.m_21557_(true);

            // A player tries the gate: locked while the Warden lives, open once he is dead.
            ServerPlayer cowboy = NestTestKit.player(h, 8, 20);
            BlockPos gate = pens.gate(1);
            // A click on the centre of gate 1, on the face pointing the frame's outward direction,
            // with an empty main hand.
            BlockHitResult hit = new BlockHitResult(Vec3.m_82512_(gate),
                    pens.frame().toWorld(Direction.NORTH), gate, false);
            cowboy.f_8941_.m_7179_(cowboy, lvl, ItemStack.f_41583_, InteractionHand.MAIN_HAND, hit);
            h.m_246336_(!lvl.m_8055_(gate).m_61143_(FenceGateBlock.f_53341_),
                    "The gate opened with the Warden alive");
            warden.m_6074_();
            // Right after the kill, Wardens.home must report no Warden at home, which is what
            // releases the lock.
            h.m_246336_(!Wardens.home(lvl, n, NestManager.bank(lvl, n)), "The dead Warden is still at home");
            cowboy.f_8941_.m_7179_(cowboy, lvl, ItemStack.f_41583_, InteractionHand.MAIN_HAND, hit);
            h.m_246336_(lvl.m_8055_(gate).m_61143_(FenceGateBlock.f_53341_),
                    "The gate did not open with no Warden");
            // The Warden's death day must be recorded in the village state.
            h.m_246336_(n.village.wardenDied >= 0, "His death was not noted");
            h.m_177412_();
        });
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s190_pen_alarm", m_177042_ = 200)
    public static void breakingAPenGateWakesTheNest(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel lvl = h.m_177100_();
            Nest n = NestTestKit.hotMini(h, 3);
            VillageTestKit.on190();
            Pens pens = VillageTestKit.pens(h);
            VillageTestKit.gates(h, n, pens);
            NestBank bank = NestManager.bank(lvl, n);

            // A sleeper in the burrow nearest the gate, which must be within 24 blocks of it.
            NestLayout layout = NestManager.layout(n);
            BlockPos gate = pens.gate(1);
            int near = -1;
            double best = Double.MAX_VALUE;
            // Straight-line distance between the block centres of each burrow and the gate; the
            // nearest burrow is kept.
            for (int i = 0; i < layout.anchors().burrows.size(); i++) {
                double d = Vec3.m_82512_(layout.anchors().burrows.get(i).pos()).m_82554_(Vec3.m_82512_(gate));
                if (d < best) {
                    best = d;
                    near = i;
                }
            }
            // The test needs a burrow within 24 blocks, otherwise the sleeper would be out of the
            // alarm's range.
            h.m_246336_(near >= 0 && best <= 24.0,
                    "No burrow within 24 of the gate: " + best);
            NestBank.Sleeper s = FarmTestKit.sleeper(h, n, bank, 20, near);
            // availableAt 0 means the sleeper may be woken at any time.
            s.availableAt = 0;

            // A player breaks the gate: the alarm wakes the sleeper.
            ServerPlayer breaker = NestTestKit.player(h, 8, 20);
            h.m_246336_(breaker.f_8941_.m_9280_(gate), "The player could not break the gate");
            h.m_246336_(lvl.m_8055_(gate).m_60795_(), "The gate stands: " + lvl.m_8055_(gate));
            h.m_246336_(Pens.testAlarms == 1, "Alarms raised: " + Pens.testAlarms);
            // Waking may queue the sleeper in wakeQueue or may already have taken it out of the
            // bank. Either shows it was woken.
            h.m_246336_(n.wakeQueue.contains(s.uuid) || !bank.sleepers.contains(s),
                    "The sleeper within 24 did not wake");
            h.m_246336_(n.village.gateLost >= 0, "The lost gate was not noted");
            h.m_177412_();
        });
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s190_handover", m_177042_ = 1400)
    public static void columnIsHandedToTheWarden(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel lvl = h.m_177100_();
            HqTestKit.tickAround(h, 16);
            Nest nest = VillageTestKit.cowboyNest(h, 1, 0);
            NestManager.layout(nest);
            NestBank bank = NestManager.bank(lvl, nest);
            Pens pens = VillageTestKit.pens(h);
            VillageTestKit.gates(h, nest, pens);
            BlockPos bell = VillageTestKit.bell(h, 12, 8);
            VillageRegistry.Village v = VillageTestKit.village(h, bell, 4, 2, 0, 16);
            RaidTestKit.ear(h, 8, 44, false);
            VillageRaid raid = VillageTestKit.start(h, nest, v);

            CowboyZombie[] cowboy = {null};
            List<UUID> pair = new java.util.ArrayList<>();
            h.m_177425_().m_177552_(() ->
                    cowboy[0] = mountedCowboy(h, raid)
            ).m_177562_(() -> {
                pair.add(VillageTestKit.tied(h, cowboy[0], bell, 1.5).m_20148_());
                pair.add(VillageTestKit.tied(h, cowboy[0], bell, -1.5).m_20148_());
                pair.stream().map(u -> (Mob) lvl.m_8791_(u)).forEach(m -> m.m_21557_(false));
                // A Warden is placed inside the pens before the raid is marked done at the pen
                // front.
                VillageTestKit.warden(h, nest, pens.frame().toWorld(-3, 0, 1));
                VillageRaids.testEnd(lvl, nest, VillageRaid.End.DONE, pens.front());
                // The horse in front of the pens, and each captive before a cell.
                BlockPos haul = pens.frame().toWorld(0, 0, 1);
                Entity mount = cowboy[0].m_20202_();
                // The horse is moved to the front of the pens, and each captive to one side of it
                // (local x -2 or 2), so the handover starts in place.
                mount.m_6021_(haul.m_123341_() + 0.5, haul.m_123342_(), haul.m_123343_() + 0.5);
                for (int slot = 0; slot < pair.size(); slot++) {
                    BlockPos land = pens.frame().toWorld(slot == 0 ? -2 : 2, 0, 2);
                    lvl.m_8791_(pair.get(slot)).m_6021_(land.m_123341_() + 0.5, land.m_123342_(), land.m_123343_() + 0.5);
                }
            }).m_177552_(() -> {
                // The Warden takes them into the cells and shuts the gates.
                for (UUID u : pair) {
                    Entity e = lvl.m_8791_(u);
                    h.m_246336_(e instanceof Villager v2 && pens.cellAt(v2.m_20182_()) >= 0, "(a captive is not in a cell yet)");
                }
                // Every gate must be shut again once the captives are inside.
                for (int cell = 0; cell < pens.cells(); cell++)
                    h.m_246336_(!lvl.m_8055_(pens.gate(cell)).m_61143_(FenceGateBlock.f_53341_), "(a gate is open)");
            }).m_177562_(() -> {
                for (UUID u : pair) {
                    Villager v2 = (Villager) lvl.m_8791_(u);
                    Captives.Mark mark = Captives.mark(v2);
                    // A penned captive is untied and its mark stays, but with raid 0 and no rider.
                    h.m_246336_(!v2.m_21523_() && mark != null && mark.raid() == 0 && mark.rider() == null,
                            "A captive is still on the rope: " + mark);
                    h.m_246336_(bank.captives.stream().filter(c -> c.uuid.equals(u)
                            && c.out && c.where == Captive.Where.PEN).count() == 1,
                            "A captive's record: " + bank.captives.size());
                }
                // The Cowboy's rope is empty after the handover.
                h.m_246336_(!cowboy[0].hasCaptives(), "The Cowboy still leads captives");
                HqTestKit.untick(lvl);
            }).m_177543_();
        });
    }

    // --- the zoo ---

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s190_zoo_room", m_177042_ = 200)
    public static void zooIsDugWithTwoBedsAndASign(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel lvl = h.m_177100_();
            Nest nest = VillageTestKit.zooMini(h);
            Extra e = FarmTestKit.dug(h, nest, "zoo");
            Zoo.tick(lvl, nest, lvl.m_46467_());

            // The fence row, with air above it.
            for (int dx = -3; dx <= 3; dx++) {
                BlockPos post = FarmTestKit.cell(e, dx, 0, 2);
                h.m_246336_(lvl.m_8055_(post).m_60713_(Blocks.f_50132_)
                                && lvl.m_8055_(post.m_7494_()).m_60795_(),
                        "The fence row at " + dx + ": " + lvl.m_8055_(post));
            }
            // Two beds, from spot 3 on.
            for (int i = 0; i < 2; i++) {
                // The block at each bed spot must be a bed's head half.
                BlockState head = lvl.m_8055_(e.spot(3 + i));
                h.m_246336_(head.m_60734_() instanceof BedBlock
                                && head.m_61143_(BedBlock.f_49440_) == BedPart.HEAD,
                        "Bed " + i + "'s head: " + head);
            }
            // Both the beds found in the world and the room's own count must be 2.
            h.m_246336_(Zoo.bedsStanding(lvl, e) == 2 && Zoo.beds(e) == 2,
                    "Beds: " + Zoo.bedsStanding(lvl, e) + " / " + Zoo.beds(e));

            // The sign, with its two translated lines.
            BlockEntity be = lvl.m_7702_(e.spot(2));
            boolean signFound;
            // The sign's text lines at indexes 1 and 2 must be translatable components with the
            // two zoo sign keys. Any other block entity or content fails.
            if (be instanceof net.minecraft.world.level.block.entity.SignBlockEntity sign
                    && sign.m_277142_().m_277138_(1, false).m_214077_()
                    instanceof net.minecraft.network.chat.contents.TranslatableContents l1
                    && l1.m_237508_().equals("zenrovel.zoo.sign.1")
                    && sign.m_277142_().m_277138_(2, false).m_214077_()
                    instanceof net.minecraft.network.chat.contents.TranslatableContents l2
                    && l2.m_237508_().equals("zenrovel.zoo.sign.2")) {
                signFound = true;
            } else {
                signFound = false;
            }
            h.m_246336_(signFound, "No zoo sign: " + lvl.m_8055_(e.spot(2)));

            // The doorway stands open.
            for (BlockPos p : new BlockPos[]{FarmTestKit.cell(e, 0, 0, 0), FarmTestKit.cell(e, 0, 1, 0),
                    FarmTestKit.cell(e, 0, 0, 1), FarmTestKit.cell(e, 0, 1, 1)}) {
                h.m_246336_(lvl.m_8055_(p).m_60795_(), "The doorway is not open at " + p + ": " + lvl.m_8055_(p));
            }
            h.m_177412_();
        });
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s190_zoo_first", m_177042_ = 100)
    public static void firstTwoCaptivesGoToTheZoo(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel lvl = h.m_177100_();
            VillageTestKit.on190();
            Nest nest = VillageTestKit.nest(h, 0, 0, 0);
            NestBank bank = NestManager.bank(lvl, nest);
            VillageTestKit.paperZoo(h, nest, 2); // a zoo with two beds

            // A column of four comes home.
            VillageRaid raid = new VillageRaid();
            raid.id = 7;
            List<UUID> four = new java.util.ArrayList<>();
            for (int i = 0; i < 4; i++) {
                Captive c = VillageTestKit.captive(h, nest, VillagerProfession.f_35590_, 0);
                // Each Held record takes the captive's saved data, a home value and a fresh UUID.
                // The column order here sets which captives come first.
                raid.column.add(new VillageRaid.Held(c.nbt, 77, UUID.randomUUID()));
                four.add(c.uuid);
            }
            Column.testHome(lvl, nest, raid);

            // The first two go to the zoo, the rest to the pen.
            long inZoo = bank.captives.stream().filter(c -> c.where == Captive.Where.ZOO).count();
            long onFloor = bank.captives.stream().filter(c -> c.where == Captive.Where.PEN).count();
            h.m_246336_(inZoo == 2 && onFloor == 2 && raid.zooed == 2,
                    "Home: " + inZoo + " in the zoo, " + onFloor + " in the pen");
            // Zoo places go by column order: only uuids at positions 0 and 1 in four may be in the
            // zoo.
            h.m_246336_(bank.captives.stream().filter(c -> c.where == Captive.Where.ZOO)
                            .allMatch(c -> four.indexOf(c.uuid) < 2),
                    "Not the first two in the zoo");

            // A full zoo takes nobody from the next column.
            VillageRaid later = new VillageRaid();
            later.id = 8;
            for (int i = 0; i < 4; i++)
                later.column.add(new VillageRaid.Held(
                        VillageTestKit.captive(h, nest, VillagerProfession.f_35590_, 0).nbt, 77, UUID.randomUUID()));
            Column.testHome(lvl, nest, later);
            // After the second column: eight captives in all, still only two in the zoo, and zooed
            // is 0 for the later raid.
            h.m_246336_(bank.captives.size() == 8
                            && bank.captives.stream().filter(c -> c.where == Captive.Where.ZOO).count() == 2
                            && later.zooed == 0,
                    "A full zoo took more: "
                            + bank.captives.stream().filter(c -> c.where == Captive.Where.ZOO).count());
            h.m_177412_();
        });
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s190_untouchable", m_177042_ = 500)
    public static void zooAndPenVillagersAreUntouchable(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel lvl = h.m_177100_();
            VillageTestKit.on190();
            Nest nest = VillageTestKit.nest(h, 0, 0, 0);
            NestManager.layout(nest);
            NestBank bank = NestManager.bank(lvl, nest);
            BlockPos bell = VillageTestKit.bell(h, 14, 14);

            // A captive out in the world for every place a captive can be kept.
            List<Villager> kept = new java.util.ArrayList<>();
            for (Captive.Where where : Captive.Where.values()) {
                // The PEN captive stands at x 5 and the others at x 11, with the zombies placed
                // between and beside them.
                Villager villager = VillageTestKit.villager(h, where == Captive.Where.PEN ? 5 : 11, 8, bell);
                villager.m_21557_(false);
                Captives.testHold(villager, nest.id, lvl.m_46467_());
                // Each bank record is marked out and given its place, matching the hold mark put
                // on the live villager.
                Captive claim = new Captive(villager.m_20148_(), new CompoundTag(), 0, lvl.m_46467_());
                claim.where = where;
                claim.out = true;
                bank.captives.add(claim);
                kept.add(villager);
            }
            // Two residents and a plain zombie right beside them.
            List<Zombie> zombies = new java.util.ArrayList<>();
            zombies.add(NestTestKit.resident(h, nest, 6, 8, null, Job.FORAGER));
            zombies.add(NestTestKit.resident(h, nest, 10, 8, null, Job.FORAGER));
            zombies.add(h.m_177168_(EntityType.f_20501_, 8, 2, 9));
            NestTestKit.watcher(h, 8, 1);

            // No zombie ever targets or hurts a captive.
            h.m_177423_(() -> {
                for (Zombie z : zombies)
                    h.m_246336_(!(z.m_5448_() instanceof Villager),
                            "A zombie took a captive as its target");
                for (Villager villager : kept)
                    h.m_246336_(villager.m_6084_() && villager.m_21223_() >= villager.m_21233_(),
                            "A captive was hurt");
            });
            h.m_177127_(400L, h::m_177412_);
        });
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s190_zoo_beds", m_177042_ = 300)
    public static void stolenBedsGoToTheZoo(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel lvl = h.m_177100_();
            Nest nest = VillageTestKit.zooMini(h);
            Extra zoo = FarmTestKit.dug(h, nest, "zoo");
            NestBank bank = NestManager.bank(lvl, nest);
            // The first trophy alcove, empty to start with.
            Anchors.TrophySlot spot = NestManager.layout(nest).anchors().trophySlots.get(0);
            h.m_246336_(lvl.m_8055_(spot.pos()).m_60795_(), "The alcove is not free: " + lvl.m_8055_(spot.pos()));

            // Five stolen beds: four stand in the zoo, the fifth in the alcove.
            for (int i = 0; i < 5; i++)
                bank.trophies.add(new NestBank.Trophy(Blocks.f_50028_.m_49966_(), new ItemStack(Items.f_42570_), 0));
            // Up to eight flush passes, stopping once the trophy queue is empty, place the beds.
            for (int i = 0; i < 8 && !bank.trophies.isEmpty(); i++) NestMaterializer.flush(lvl, nest, true);

            h.m_246336_(bank.trophies.isEmpty(), "Beds still waiting: " + bank.trophies.size());
            h.m_246336_(Zoo.bedsStanding(lvl, zoo) == 6, "Beds in the zoo: " + Zoo.bedsStanding(lvl, zoo));
            int inZoo = 0;
            // Spots 3 to 8 are the six bed spots. Four of them must hold the stolen bed block and
            // two the zoo's own beds.
            for (int i = 0; i < 6; i++)
                inZoo += lvl.m_8055_(zoo.spot(3 + i)).m_60713_(Blocks.f_50028_) ? 1 : 0;
            h.m_246336_(inZoo == 4, "Stolen beds in the zoo: " + inZoo);
            h.m_246336_(lvl.m_8055_(spot.pos()).m_60713_(Blocks.f_50028_),
                    "The fifth bed is not in the workshop's alcove: " + lvl.m_8055_(spot.pos()));
            h.m_177412_();
        });
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s190_zoo_paper", m_177042_ = 100)
    public static void zooBreedsOnPaperAndGrownChildMoves(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel lvl = h.m_177100_();
            VillageTestKit.on190();
            Nest nest = VillageTestKit.nest(h, 0, 0, 0);
            NestBank bank = NestManager.bank(lvl, nest);
            Extra zoo = VillageTestKit.paperZoo(h, nest, 3);

            // Two captives in the zoo and eight potatoes in the larder.
            for (int i = 0; i < 2; i++) {
                Captive c = VillageTestKit.captive(h, nest, VillagerProfession.f_35595_, 0);
                c.where = Captive.Where.ZOO;
                bank.captives.add(c);
            }
            // The food is stored in the larder's meat list.
            bank.larder.meat.add(new ItemStack(Items.f_42620_, 8));

            // No child in the first three days; one on the fourth.
            long day0 = 500;
            // Days 500, 501 and 502 give no child.
            for (long d = 0; d < 3; d++) Zoo.daily(nest, bank, day0 + d);
            h.m_246336_(bank.captives.size() == 2, "A child before 3 days: " + bank.captives.size());
            Zoo.daily(nest, bank, day0 + 3);
            Captive child = bank.captives.stream().filter(c -> c.born).findFirst().orElse(null);
            // The child is a baby (Age below 0) in the zoo, of desert type and with no profession,
            // as read from its saved VillagerData.
            h.m_246336_(child != null && child.where == Captive.Where.ZOO && child.nbt.m_128451_("Age") < 0
                            && "minecraft:desert".equals(child.nbt.m_128469_("VillagerData").m_128461_("type"))
                            && "minecraft:none".equals(child.nbt.m_128469_("VillagerData").m_128461_("profession")),
                    "No child after 3 paper days: " + child);
            // Sums the potato stack sizes left: 8 at the start minus 6 for the child leaves 2.
            int potatoes = bank.larder.meat.stream().filter(s -> s.m_150930_(Items.f_42620_)).mapToInt(ItemStack::m_41613_).sum();
            h.m_246336_(potatoes == 2, "The larder has " + potatoes + " potatoes (8 - 6)");
            // The child's record makes a baby captive.
            Entity child2 = EntityType.m_20642_(child.nbt, lvl).orElse(null);
            h.m_246336_(child2 instanceof Villager kid && kid.m_6162_() && Captives.isCaptive(kid),
                    "The child's record makes no baby villager");

            // The next day he is grown, but stays in the zoo.
            Zoo.daily(nest, bank, day0 + 4);
            // One day later, day 504, Age is at least 0 and the child stays in the zoo.
            h.m_246336_(child.nbt.m_128451_("Age") >= 0 && child.where == Captive.Where.ZOO,
                    "The child: age " + child.nbt.m_128451_("Age") + ", " + child.where);
            // With the zoo down to two beds, the grown child moves to the pen.
            zoo.room.m_128344_("Beds", (byte) 2);
            Zoo.daily(nest, bank, day0 + 5);
            h.m_246336_(child.where == Captive.Where.PEN && bank.captives.size() == 3,
                    "The grown child: " + child.where + ", " + bank.captives.size());
            h.m_246336_(bank.captives.stream().filter(c -> c.where == Captive.Where.ZOO).noneMatch(c -> c.born),
                    "A born one stayed");
            h.m_177412_();
        });
    }

    /** Adds count captives from the bell's village to the given cell, on paper. */
    private static List<Captive> inCell(GameTestHelper h, Nest nest, int cell, int count, BlockPos bell) {
        // Each captive comes from the bell's village and has its cell set before it is added to
        // the bank. The list is returned so tests can track these records.
        List<Captive> all = new java.util.ArrayList<>();
        for (int i = 0; i < count; i++) {
            Captive c = VillageTestKit.captive(h, nest, VillagerProfession.f_35590_, 0, bell);
            c.cell = cell;
            NestManager.bank(h.m_177100_(), nest).captives.add(c);
            all.add(c);
        }
        return all;
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s190_free_bars", m_177042_ = 300)
    public static void brokenBarsFreeTheCaptives(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel lvl = h.m_177100_();
            VillageTestKit.on190();
            HqTestKit.tickAround(h, 16);
            Nest nest = VillageTestKit.nest(h, 0, 0, 0);
            NestTestKit.forceTemp(nest, NestTemp.HOT);
            Pens pens = VillageTestKit.pens(h);
            BlockPos bell = VillageTestKit.bell(h, 12, 4);
            VillageTestKit.village(h, bell, 4, 2, 0, 16); // a village to go home to
            NestBank bank = NestManager.bank(lvl, nest);

            List<Captive> broken = inCell(h, nest, 0, 2, bell);
            List<Captive> whole = inCell(h, nest, 1, 2, bell);
            List<Captive> all = new java.util.ArrayList<>(broken);
            all.addAll(whole);
            VillageTestKit.show(h, nest, all);

            // For 41 ticks nobody is freed while the pens are whole. Then a front bar of cell 0 at
            // row 0 is broken, one block right of the cell's x.
            h.m_177425_().m_177546_(41, () -> {
                h.m_246336_(bank.captives.size() == 4
                        && all.stream().allMatch(c -> Captives.isCaptive(lvl.m_8791_(c.uuid))),
                        "A captive was let go with the pens whole");
                // A bar of cell 0 is broken.
                lvl.m_46961_(pens.frame().toWorld(pens.x(0) + 1, 0, 5), false);
            }).m_177546_(60, () -> {
                for (Captive c : broken) {
                    // Freed captives lose their bank records, and places must find each in exactly
                    // one spot: the world or a village's returning list.
                    h.m_246336_(!bank.captives.contains(c), "A record of the broken cell is kept");
                    h.m_246336_(VillageTestKit.places(lvl, c.uuid) == 1,
                            "A captive of the broken cell is not free in one place: "
                                    + VillageTestKit.places(lvl, c.uuid));
                }
                for (Captive c : whole)
                    h.m_246336_(bank.captives.contains(c) && Captives.isCaptive(lvl.m_8791_(c.uuid)),
                            "A captive of the whole cell was let go");
                HqTestKit.untick(lvl);
            }).m_177543_();
        });
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s190_free_gate", m_177042_ = 300)
    public static void openGateAfterTheWardenFrees(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel lvl = h.m_177100_();
            VillageTestKit.on190();
            HqTestKit.tickAround(h, 16);
            Nest nest = VillageTestKit.nest(h, 0, 0, 0);
            NestTestKit.forceTemp(nest, NestTemp.HOT);
            Pens pens = VillageTestKit.pens(h);
            VillageTestKit.gates(h, nest, pens);
            // The village bell lies 40 blocks out along -x, so a freed villager has a real way
            // home.
            BlockPos bell = h.m_177449_(new BlockPos(-40, 2, 4)); // a far-off village
            VillageTestKit.village(h, bell, 4, 2, 0, 16);
            NestBank bank = NestManager.bank(lvl, nest);

            List<Captive> kept = inCell(h, nest, 0, 1, bell);
            List<Captive> freed = inCell(h, nest, 1, 2, bell);
            List<Captive> all = new java.util.ArrayList<>(kept);
            all.addAll(freed);
            VillageTestKit.show(h, nest, all);

            JailerZombie warden = VillageTestKit.warden(h, nest, pens.frame().toWorld(3, 0, 2));
            warden.m_21557_(true);
            RaidTestKit.Ear player = RaidTestKit.ear(h, 8, 20, false);
            BlockPos gate = pens.gate(1);
            BlockHitResult pick = new BlockHitResult(Vec3.m_82512_(gate),
                    pens.frame().toWorld(Direction.NORTH), gate, false);
            player.f_8941_.m_7179_(player, lvl, ItemStack.f_41583_, InteractionHand.MAIN_HAND, pick);
            h.m_246336_(!lvl.m_8055_(gate).m_61143_(FenceGateBlock.f_53341_),
                    "The gate opened with the Warden alive");

            h.m_177425_().m_177546_(41, () -> {
                // Nobody went behind the shut gate; then the Warden dies and the gate opens.
                h.m_246336_(bank.captives.size() == 3,
                        "A captive was let go behind a shut gate: " + bank.captives.size());
                warden.m_6074_();
                player.f_8941_.m_7179_(player, lvl, ItemStack.f_41583_, InteractionHand.MAIN_HAND, pick);
                h.m_246336_(lvl.m_8055_(gate).m_61143_(FenceGateBlock.f_53341_),
                        "The gate did not open with no Warden");
            }).m_177546_(60, () -> {
                // A freed captive loses its record, stands in the world unmarked, and has the
                // bell's position as its way home.
                for (Captive c : freed) {
                    h.m_246336_(!bank.captives.contains(c)
                                    && lvl.m_8791_(c.uuid) instanceof Villager v2 && !Captives.isCaptive(v2),
                            "A captive behind the open gate is not free in the world");
                    h.m_246336_(Freed.homeOf(c.uuid) == bell.m_121878_(),
                            "A freed one is not on its way home");
                }
                h.m_246336_(bank.captives.contains(kept.get(0))
                                && Captives.isCaptive(lvl.m_8791_(kept.get(0).uuid)),
                        "The other cell's captive was let go");
                // Two captives freed must still produce only one pens message.
                h.m_246336_(VillageTestKit.said(player.said, "zenrovel.pens.freed") == 1,
                        "The player was not told once: " + VillageTestKit.said(player.said, "zenrovel.pens.freed"));
                HqTestKit.untick(lvl);
            }).m_177543_();
        });
    }

    // --- the freed villager's way home ---

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s190_walk_home", m_177042_ = 1400)
    public static void freedVillagerWalksHome(GameTestHelper h) {
        setup(h);
        // tickAround runs before loading here, with a radius of 32, because the road is 48 blocks
        // long.
        HqTestKit.tickAround(h, 32);
        // The load box spans x 4..12 and z -2..46, the whole road from the villager to the bell.
        ZenroVelTests.whenLoaded(h, new net.minecraft.world.level.levelgen.structure.BoundingBox(4, 0, -2, 12, 6, 46), () -> {
            ServerLevel lvl = h.m_177100_();
            VillageTestKit.on190();
            int y = VillageTestKit.skyFloor(h, 4, -2, 12, 46);
            BlockPos bell = h.m_177449_(new BlockPos(8, y + 1, 44));
            // The bell block is set with flag 3, which updates neighbours and sends the change to
            // clients.
            lvl.m_7731_(bell, Blocks.f_50680_.m_49966_(), 3);
            VillageTestKit.village(h, bell, 4, 2, 0, 16);
            // A captive at the far end of the floor from its bell.
            Villager v = EntityType.f_20492_.m_20615_(lvl);
            BlockPos from = h.m_177449_(new BlockPos(8, y + 1, 2));
            v.m_7678_(from.m_123341_() + 0.5, from.m_123342_(), from.m_123343_() + 0.5, 0, 0);
            v.m_21530_();
            lvl.m_7967_(v);
            // The hold records nest 9901 and the bell as home, so freeing gives the villager a
            // destination.
            Captives.testHold(v, 9901, lvl.m_46467_(), bell.m_121878_());
            // A watcher halfway keeps the road in sight, so the villager walks rather than going on paper.
            ServerPlayer watching = NestTestKit.watcher(h, 8, 20);
            BlockPos stand = h.m_177449_(new BlockPos(8, y + 1, 24));
            watching.m_7678_(stand.m_123341_() + 0.5, stand.m_123342_(), stand.m_123343_() + 0.5, 0, 0);
            Freed.free(v);
            h.m_246336_(!Captives.isCaptive(v) && Freed.homeOf(v.m_20148_()) == bell.m_121878_(),
                    "The freed villager is not on its way home");
            // The start is at z 2 and the bell at z 44, about 42 blocks apart, so a walk of at
            // least 40 is checked.
            h.m_246336_(v.m_20182_().m_82554_(Vec3.m_82539_(bell)) >= 40,
                    "The village is too near");

            h.m_177361_(() -> {
                // testPapered must stay 0 the whole time: one paper trip would mean it skipped the
                // walk.
                h.m_246336_(Freed.testPapered == 0 && v.m_6084_() && !v.m_213877_(),
                        "It went on paper in sight");
                double left = v.m_20182_().m_82554_(Vec3.m_82539_(bell));
                // Home means within 8 blocks of the bell's centre and with its walk marked
                // finished.
                h.m_246336_(left <= 8.0, "(not home yet: " + (int) left + " blocks)");
                h.m_246336_(!Freed.walking(v.m_20148_()), "(its way home not done yet)");
                VillageTestKit.clearSky(h, 4, -2, 12, 46, y);
                HqTestKit.untick(lvl);
            });
        });
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s190_paper_back", m_177042_ = 700)
    public static void freedVillagerGetsHomeOnPaper(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel lvl = h.m_177100_();
            VillageTestKit.on190();
            HqTestKit.tickAround(h, 8);
            BlockPos bell = VillageTestKit.bell(h, 12, 12);
            VillageRegistry.Village village = VillageTestKit.village(h, bell, 4, 2, 0, 16);
            Villager villager = VillageTestKit.villager(h, 3, 3, bell);
            // A level-2 villager with trades: they must survive the trip.
            villager.m_34375_(villager.m_7141_().m_35565_(VillagerProfession.f_35594_).m_35561_(2));
            int trades = villager.m_6616_().size();
            h.m_246336_(trades > 0, "The villager has no trades");
            UUID u = villager.m_20148_();

            Captives.testHold(villager, 9902, lvl.m_46467_(), bell.m_121878_());
            Freed.free(villager); // nobody watching: it goes on paper

            h.m_177425_().m_177552_(() -> {
                // On paper means gone from the world and listed once in a village's returning
                // records.
                h.m_246336_(lvl.m_8791_(u) == null && VillageTestKit.returning(lvl, u) == 1,
                        "(not on paper yet)");
            }).m_177562_(() -> {
                // One paper trip, no walk, and one returning entry for this village.
                h.m_246336_(Freed.testPapered == 1 && !Freed.walking(u) && village.returning.size() == 1,
                        "On paper twice, or still walking");
                // The arrival tick is later than now, so the trip takes time.
                h.m_246336_(village.returning.get(0).at() > lvl.m_46467_(), "It is home at once");
                // The captive mark is gone from the paper copy.
                h.m_246336_(!village.returning.get(0).nbt().m_128469_("ForgeData")
                        .m_128441_("zenrovel_captive"), "It is still marked on paper");
            }).m_177552_(() -> {
                h.m_246336_(lvl.m_8791_(u) instanceof Villager, "(not back yet)");
            }).m_177562_(() -> {
                Villager back = (Villager) lvl.m_8791_(u);
                // Once it is back, its returning record must be gone and testArrived must count
                // one arrival.
                h.m_246336_(VillageTestKit.returning(lvl, u) == 0 && Freed.testArrived == 1,
                        "Its paper copy is kept beside it");
                // It comes out within 7 blocks of the bell's centre.
                h.m_246336_(back.m_20182_().m_82554_(Vec3.m_82539_(bell)) <= 7.0,
                        "It came out " + back.m_20182_().m_82554_(Vec3.m_82539_(bell)) + " blocks from the bell");
                // Unchanged: the same profession, level and trades.
                h.m_246336_(back.m_7141_().m_35571_() == VillagerProfession.f_35594_
                                && back.m_7141_().m_35576_() == 2
                                && back.m_6616_().size() == trades && !Captives.isCaptive(back),
                        "It came back changed");
                HqTestKit.untick(lvl);
            }).m_177543_();
        });
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s190_zoo_free", m_177042_ = 400)
    public static void zooFreedGoToTheNearestVillage(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel lvl = h.m_177100_();
            VillageTestKit.on190();
            HqTestKit.tickAround(h, 8);
            Nest nest = VillageTestKit.nest(h, 0, 0, 0);
            NestTestKit.forceTemp(nest, NestTemp.HOT);
            Extra zoo = VillageTestKit.zooAt(h, nest, 8, 1);
            NestBank bank = NestManager.bank(lvl, nest);
            // Two villages: one near, one far.
            BlockPos near = h.m_177449_(new BlockPos(2, 2, 13));
            // The far village at z 300 against the near one at z 13 makes the nearest choice
            // clear.
            BlockPos far = h.m_177449_(new BlockPos(8, 2, 300));
            VillageTestKit.village(h, near, 4, 2, 0, 16);
            VillageTestKit.village(h, far, 4, 2, 0, 16);
            NestTestKit.watcher(h, 2, 2);

            // A child born in the zoo, out in the yard.
            IntFunction<Villager> grow = i -> {
                Villager child = EntityType.f_20492_.m_20615_(lvl);
                BlockPos spot = Zoo.spot(zoo, i);
                child.m_7678_(spot.m_123341_() + 0.5, spot.m_123342_(), spot.m_123343_() + 0.5, 0, 0);
                child.m_146762_(-20000);
                child.m_21557_(true);
                child.m_21530_();
                lvl.m_7967_(child);
                Captives.testHold(child, nest.id, lvl.m_46467_());
                net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
                // The tag is saved after the hold, so the record carries the captive mark too.
                child.m_20086_(tag);
                Captive c = new Captive(child.m_20148_(), tag, 0, lvl.m_46467_());
                c.where = Captive.Where.ZOO;
                c.born = true;
                c.out = true;
                bank.captives.add(c);
                return child;
            };
            Villager first = grow.apply(0);
            h.m_246336_(Zoo.inYard(zoo, first.m_20182_()), "The child is not in the yard");
            Villager[] second = {null};

            // For 41 ticks the child stays held. Then the zoo fence post at local (1, 0, 2) is
            // broken.
            h.m_177425_().m_177546_(41, () -> {
                h.m_246336_(Captives.isCaptive(first) && bank.captives.size() == 1,
                        "The child was let go with the fence whole");
                // A post of the zoo's fence is broken.
                lvl.m_46961_(Zoo.frame(zoo).toWorld(1, 0, 2), false);
            }).m_177546_(45, () -> {
                h.m_246336_(!Captives.isCaptive(first) && bank.captives.isEmpty(),
                        "The zoo-born child is not free");
                BlockPos home = BlockPos.m_122022_(Freed.homeOf(first.m_20148_()));
                // The home for a zoo-born child is the nearest village's bell, here the one at z
                // 13.
                h.m_246336_(Freed.homeOf(first.m_20148_()) == near.m_121878_(),
                        "The child does not go to the nearest village: " + home);
                // With no village known, the next freed child has nowhere to go.
                VillageRegistry.testClear(lvl);
                second[0] = grow.apply(1);
            }).m_177546_(45, () -> {
                h.m_246336_(!Captives.isCaptive(second[0]) && bank.captives.isEmpty(),
                        "The second child is not free");
                // With no village known it has no way home recorded.
                h.m_246336_(!Freed.walking(second[0].m_20148_()),
                        "It has a way home with no village known");
            }).m_177546_(40, () -> {
                // After 40 more ticks it is still the same live entity in the level and unmarked:
                // freed in place.
                h.m_246336_(second[0].m_6084_() && !second[0].m_213877_()
                        && lvl.m_8791_(second[0].m_20148_()) == second[0]
                        && !Captives.isCaptive(second[0]),
                        "The free child did not stay where it was");
                HqTestKit.untick(lvl);
            }).m_177543_();
        });
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s190_abandon", m_177042_ = 400)
    public static void aDeadNestLetsEveryoneGo(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel lvl = h.m_177100_();
            VillageTestKit.arenaRaid(9);
            HqTestKit.tickAround(h, 16);
            Nest nest = VillageTestKit.nest(h, -150, 1, 4);
            BlockPos bell = VillageTestKit.bell(h, 12, 8);
            VillageTestKit.villager(h, 13, 4, bell);
            VillageTestKit.villager(h, 13, 12, bell);
            VillageTestKit.villager(h, 10, 12, bell);
            VillageRegistry.Village v = VillageTestKit.village(h, bell, 4, 2, 0, 16);
            RaidTestKit.ear(h, 8, 44, false);
            VillageRaid raid = VillageTestKit.start(h, nest, v);
            Pens pens = VillageTestKit.pens(h);
            NestBank bank = NestManager.bank(lvl, nest);

            // Captives of every kind: on paper in a cell, out in a cell, and on the raid's column.
            List<UUID> all = new java.util.ArrayList<>();
            // Two paper captives in cell 0 take index 0 and 1 of all.
            for (Captive c : inCell(h, nest, 0, 2, bell)) all.add(c.uuid);
            // One captive in cell 1 is spawned live at spot 0 of that cell and takes index 2.
            Captive live = inCell(h, nest, 1, 1, bell).get(0);
            Entity in = EntityType.m_20642_(live.nbt, lvl).orElseThrow();
            BlockPos post = pens.spot(1, 0);
            in.m_7678_(post.m_123341_() + 0.5, post.m_123342_(), post.m_123343_() + 0.5, 0, 0);
            live.out = true;
            h.m_246336_(lvl.m_7967_(in) && Captives.isCaptive(in) && bank.captives.contains(live) && live.out,
                    "The live captive did not come out in its cell");
            all.add(live.uuid);
            // Two column captives, indexes 3 and 4, carry the bell as home.
            for (int i = 0; i < 2; i++) {
                Captive c = VillageTestKit.captive(h, nest, VillagerProfession.f_35590_, 0, bell);
                raid.column.add(new VillageRaid.Held(c.nbt, bell.m_121878_(), UUID.randomUUID()));
                all.add(c.uuid);
            }

            NestManager.abandon(lvl, nest, AbandonCause.HEART_BROKEN, null);
            // Every captive is let go, each in exactly one place, and stays so.
            Runnable once = () -> {
                h.m_246336_(bank.captives.isEmpty() && bank.village == null,
                        "The dead nest still holds " + bank.captives.size() + " captives"
                                + (bank.village != null ? " and its raid" : ""));
                for (UUID u : all) {
                    h.m_246336_(VillageTestKit.places(lvl, u) == 1,
                            "A captive is lost, doubled or marked: " + VillageTestKit.places(lvl, u));
                }
            };
            once.run();
            h.m_246336_(lvl.m_8791_(live.uuid) == in && in.m_6084_(), "The live one was not freed where it was");
            // Index 0 (a paper cell captive) and index 3 (a column captive) must each be on a
            // returning list: paper captives go home on paper.
            h.m_246336_(VillageTestKit.returning(lvl, all.get(0)) == 1
                            && VillageTestKit.returning(lvl, all.get(3)) == 1,
                    "Paper captives are not on their way home on paper");
            h.m_177425_().m_177546_(60, once).m_177562_(() -> HqTestKit.untick(lvl)).m_177543_();
        });
    }

    // --- the wandering trader ---

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s190_trader_free", m_177042_ = 300)
    public static void freedTraderWandersOff(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel lvl = h.m_177100_();
            VillageTestKit.on190();
            HqTestKit.tickAround(h, 16);
            Nest nest = VillageTestKit.nest(h, 0, 0, 0);
            NestTestKit.forceTemp(nest, NestTemp.HOT);
            Pens pens = VillageTestKit.pens(h);
            BlockPos bell = VillageTestKit.bell(h, 12, 4);
            VillageTestKit.village(h, bell, 4, 2, 0, 16); // a village the traders must not go to
            NestBank bank = NestManager.bank(lvl, nest);

            // Two captive traders in cell 0: one out in the world, one on paper.
            java.util.List<UUID> captured = new java.util.ArrayList<>();
            // Trader 0 is spawned and its record marked out; trader 1 exists only as its saved
            // record.
            for (int i = 0; i < 2; i++) {
                WanderingTrader wt = EntityType.f_20494_.m_20615_(lvl);
                BlockPos stand = pens.spot(0, i);
                wt.m_7678_(stand.m_123341_() + 0.5, stand.m_123342_(), stand.m_123343_() + 0.5, 0, 0);
                wt.m_35891_(0); // no despawn clock while held
                wt.m_21530_();
                Captives.testHold(wt, nest.id, lvl.m_46467_());
                net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
                wt.m_20086_(tag);
                Captive claim = new Captive(wt.m_20148_(), tag, 0, lvl.m_46467_());
                claim.cell = 0;
                if (i == 0) { claim.out = true; bank.captives.add(claim); lvl.m_7967_(wt); }
                else { bank.captives.add(claim); }
                captured.add(wt.m_20148_());
            }
            // The bar one block left of cell 0's x on row 0.
            BlockPos nearBar = pens.frame().toWorld(pens.x(0) - 1, 0, 5);
            h.m_177425_().m_177546_(1, () -> lvl.m_46961_(nearBar, false)
            ).m_177546_(60, () -> {
                // Both are free, their despawn clocks running, and neither goes to a village.
                h.m_246336_(bank.captives.isEmpty(), "A trader's record is kept: " + bank.captives.size());
                for (UUID u : captured) {
                    Entity freed = lvl.m_8791_(u);
                    // Each freed trader must exist, unmarked, with a despawn value from 23901 to
                    // 24000, close to 24000.
                    h.m_246336_(freed instanceof WanderingTrader wt1
                                    && !Captives.isCaptive(wt1) && wt1.m_35876_() > 23900
                                    && wt1.m_35876_() <= 24000,
                            "A trader is not free with its despawn clock running");
                    // No returning record and no walk: a trader has no home village.
                    h.m_246336_(VillageTestKit.returning(lvl, u) == 0 && !Freed.walking(u),
                            "A trader went into a village's record");
                }
                HqTestKit.untick(lvl);
            }).m_177543_();
        });
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s190_keeps", m_177042_ = 900)
    public static void captiveKeepsItsTradesAndHome(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel lvl = h.m_177100_();
            VillageTestKit.on190();
            HqTestKit.tickAround(h, 16);
            Nest nest = VillageTestKit.nest(h, 0, 0, 0);
            NestTestKit.forceTemp(nest, NestTemp.HOT);
            Pens pens = VillageTestKit.pens(h);
            BlockPos bell = VillageTestKit.bell(h, 12, 4);
            VillageTestKit.village(h, bell, 4, 2, 0, 16);
            NestBank bank = NestManager.bank(lvl, nest);

            // A villager of a known type, profession and level, with trades and a bed it remembers.
            Villager villager = EntityType.f_20492_.m_20615_(lvl);
            villager.m_34375_(villager.m_7141_().m_35567_(VillagerType.f_35819_)
                    .m_35565_(VillagerProfession.f_35594_).m_35561_(2));
            List<String> trades = new java.util.ArrayList<>();
            // Each trade is written as result item, count and first cost item, so two lists
            // compare equal only if every offer matches in order.
            villager.m_6616_().forEach(o -> trades.add(o.m_45368_().m_41720_() + " x" + o.m_45368_().m_41613_()
                    + " for " + o.m_45352_().m_41720_()));
            // The bed memory points 60 blocks along +x from the bell, in this level's dimension.
            GlobalPos bed = GlobalPos.m_122643_(lvl.m_46472_(), bell.m_7918_(60, 0, 0));
            villager.m_6274_().m_21879_(MemoryModuleType.f_26359_, bed);
            Captives.testHold(villager, nest.id, lvl.m_46467_(), bell.m_121878_());
            net.minecraft.nbt.CompoundTag saved = new net.minecraft.nbt.CompoundTag();
            // The record is saved after the hold, so it carries the captive mark and the home
            // bell.
            villager.m_20086_(saved);
            UUID uuid = villager.m_20148_();
            villager.m_146870_(); // the column carries the record from here

            VillageRaid raid = new VillageRaid();
            raid.id = 9;
            raid.column.add(new VillageRaid.Held(saved, bell.m_121878_(), UUID.randomUUID()));
            // testHome takes the column into the nest, and the single captive must end up in the
            // pen.
            Column.testHome(lvl, nest, raid);
            h.m_246336_(bank.captives.size() == 1 && bank.captives.get(0).where == Captive.Where.PEN,
                    "Not penned");
            Captive claim = bank.captives.get(0);

            // Out in the pen, back on paper when the nest cools, and out again.
            VillageTestKit.show(h, nest, List.of(claim));
            // Cooling the nest and running one pen tick must put it back on paper.
            NestTestKit.forceTemp(nest, NestTemp.COLD);
            Pens.tick(lvl, nest, lvl.m_46467_() + 1, false);
            h.m_246336_(lvl.m_8791_(uuid) == null && !claim.out,
                    "Not banked when the nest cooled");
            NestTestKit.forceTemp(nest, NestTemp.HOT);
            VillageTestKit.show(h, nest, List.of(claim));
            // Copied to a local so the lambda below can use the cell number.
            int cell = claim.cell;
            // One tick later, a bar of its cell at row 1 is broken.
            h.m_177425_().m_177546_(1, () ->
                    lvl.m_46961_(pens.frame().toWorld(pens.x(cell) + 1, 1, 5), false)
            ).m_177552_(() -> {
                // First, the freed captive is on paper and returning. Next, it is back in the
                // world as a villager.
                h.m_246336_(!bank.captives.contains(claim) && lvl.m_8791_(uuid) == null
                        && VillageTestKit.returning(lvl, uuid) == 1, "(not freed and home on paper yet)");
            }).m_177552_(() -> {
                h.m_246336_(lvl.m_8791_(uuid) instanceof Villager, "(not back at its village yet)");
            }).m_177562_(() -> {
                Villager back = (Villager) lvl.m_8791_(uuid);
                List<String> now = new java.util.ArrayList<>();
                back.m_6616_().forEach(o -> now.add(o.m_45368_().m_41720_() + " x" + o.m_45368_().m_41613_()
                        + " for " + o.m_45352_().m_41720_()));
                // Trades, profession, level and type must all match the values from before it was
                // taken.
                h.m_246336_(now.equals(trades), "Its trades changed: " + trades + " -> " + now);
                h.m_246336_(back.m_7141_().m_35571_() == VillagerProfession.f_35594_
                                && back.m_7141_().m_35576_() == 2
                                && back.m_7141_().m_35560_() == VillagerType.f_35819_,
                        "It came back another: " + back.m_7141_());
                // The bed memory must still equal the stored position.
                h.m_246336_(back.m_6274_().m_21952_(MemoryModuleType.f_26359_).filter(bed::equals).isPresent(),
                        "Its bed is forgotten: " + back.m_6274_().m_21952_(MemoryModuleType.f_26359_));
                h.m_246336_(!Captives.isCaptive(back) && VillageTestKit.returning(lvl, uuid) == 0,
                        "It is still a captive or on paper too");
                HqTestKit.untick(lvl);
            }).m_177543_();
        });
    }

    // --- broken cells, fences and gates ---

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s190_fix_cell", m_177042_ = 100)
    public static void brokenCellIsMarkedAndMended(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel lvl = h.m_177100_();
            VillageTestKit.on190();
            HqTestKit.tickAround(h, 16);
            Nest nest = VillageTestKit.nest(h, 0, 0, 0);
            NestTestKit.forceTemp(nest, NestTemp.HOT);
            Pens pens = VillageTestKit.pens(h);
            VillageTestKit.gates(h, nest, pens);
            NestBank bank = NestManager.bank(lvl, nest);
            // room is read before the break, so the drop can be measured.
            int roomBefore = VillageRaids.room(nest, bank);

            // A bar of cell 0 is broken: the cell is marked open.
            BlockPos bar = pens.frame().toWorld(pens.x(0) + 1, 2, 5);
            lvl.m_46961_(bar, false);
            // The next gates pass must spot the missing bar and mark cell 0 open with a day.
            Pens.gates(lvl, nest, pens);
            h.m_246336_(nest.village.cellOpen(0) && nest.village.openDay != -1,
                    "The broken cell is not marked");
            // Placement must choose cell 1 over the broken cell 0.
            h.m_246336_(Pens.roomiest(nest, bank, pens) == 1,
                    "The roomiest cell is the broken one: " + Pens.roomiest(nest, bank, pens));

            // The room no longer counts the broken cell.
            h.m_246336_(VillageRaids.room(nest, bank) == roomBefore - 3,
                    "The room still counts the broken cell: " + roomBefore + " -> "
                            + VillageRaids.room(nest, bank));
            // A new captive goes to a whole cell.
            Captive next = VillageTestKit.captive(h, nest, VillagerProfession.f_35590_, 0);
            bank.captives.add(next);
            // One pen tick places the new captive, and it must go to whole cell 1.
            Pens.tick(lvl, nest, lvl.m_46467_() + 1, false);
            h.m_246336_(next.cell == 1, "A new captive went to cell " + next.cell);

            // The bar is not put back the same day, only a day later.
            Pens.gates(lvl, nest, pens);
            h.m_246336_(lvl.m_8055_(bar).m_60795_(), "The bar went back the same day");
            // Dating the open mark two days back lets the next pass put the bar back.
            nest.village.openDay = lvl.m_46468_() / 24000L - 2;
            Pens.gates(lvl, nest, pens);
            h.m_246336_(lvl.m_8055_(bar).m_60713_(Blocks.f_50183_),
                    "The bar was not put back a day later: " + lvl.m_8055_(bar));
            // After the bar is back, another pass clears the open mark and puts cell 0 back in
            // use.
            Pens.gates(lvl, nest, pens);
            h.m_246336_(!nest.village.cellOpen(0) && nest.village.openDay == -1,
                    "The mended cell is still marked");
            h.m_246336_(Pens.roomiest(nest, bank, pens) == 0, "The mended cell is not used again");

            // The marks are saved and loaded.
            net.minecraft.nbt.CompoundTag saved = nest.village.save();
            Cowboys.State back = new Cowboys.State();
            // These fields are changed after saved was taken; the new State must read them back
            // from a fresh save.
            nest.village.cellsOpen = 5;
            nest.village.zooOpen = 9;
            nest.village.gatesHeld = 2;
            back.load(nest.village.save());
            h.m_246336_(back.cellsOpen == 5 && back.zooOpen == 9 && back.gatesHeld == 2
                            && back.pensUnit == nest.village.pensUnit,
                    "The marks are not saved: " + nest.village.save());
            // Restores the village state saved before the changes.
            nest.village.load(saved);
            HqTestKit.untick(lvl);
            h.m_177412_();
        });
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s190_fix_zoo", m_177042_ = 100)
    public static void brokenZooFenceIsMended(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel lvl = h.m_177100_();
            VillageTestKit.on190();
            HqTestKit.tickAround(h, 8);
            Nest nest = VillageTestKit.nest(h, 0, 0, 0);
            NestTestKit.forceTemp(nest, NestTemp.HOT);
            Extra zoo = VillageTestKit.zooAt(h, nest, 8, 1);
            NestBank bank = NestManager.bank(lvl, nest);
            h.m_246336_(Zoo.free(nest, bank) == 2, "The zoo has no room to start with: " + Zoo.free(nest, bank));

            // A post of the zoo's fence is broken: nobody is placed in the broken zoo.
            BlockPos post = Zoo.frame(zoo).toWorld(1, 0, 2);
            lvl.m_46961_(post, false);
            Zoo.tick(lvl, nest, lvl.m_46467_());
            // The Beds count is reset to 2 after each tick, so the free counts below depend on the
            // open mark, not on a changed bed count.
            zoo.room.m_128344_("Beds", (byte) 2);
            h.m_246336_(nest.village.zooOpen != -1 && Zoo.free(nest, bank) == 0,
                    "The broken zoo still takes captives");
            Captive kept = VillageTestKit.captive(h, nest, VillagerProfession.f_35590_, 0);
            // place with a null last argument must send the captive to the pen, not the broken
            // zoo.
            Captives.place(nest, bank, kept, null);
            h.m_246336_(kept.where == Captive.Where.PEN, "A captive went to the broken zoo");

            // A day later the post is put back.
            nest.village.zooOpen = lvl.m_46468_() / 24000L - 2;
            Zoo.tick(lvl, nest, lvl.m_46467_());
            h.m_246336_(lvl.m_8055_(post).m_60734_() instanceof net.minecraft.world.level.block.FenceBlock,
                    "The post was not put back: " + lvl.m_8055_(post));
            // A second tick clears the mark once the post stands, and the zoo has room for 2
            // again.
            Zoo.tick(lvl, nest, lvl.m_46467_());
            zoo.room.m_128344_("Beds", (byte) 2);
            h.m_246336_(nest.village.zooOpen == -1 && Zoo.free(nest, bank) == 2,
                    "The mended zoo takes nobody: open " + nest.village.zooOpen + ", free " + Zoo.free(nest, bank));
            HqTestKit.untick(lvl);
            h.m_177412_();
        });
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s190_fix_lock", m_177042_ = 100)
    public static void leverOpenedGateSnapsShut(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel lvl = h.m_177100_();
            VillageTestKit.on190();
            HqTestKit.tickAround(h, 16);
            Nest nest = VillageTestKit.nest(h, 0, 0, 0);
            NestTestKit.forceTemp(nest, NestTemp.HOT);
            Pens pens = VillageTestKit.pens(h);
            VillageTestKit.gates(h, nest, pens);
            NestBank bank = NestManager.bank(lvl, nest);
            BlockPos bell = VillageTestKit.bell(h, 12, 4);
            VillageTestKit.village(h, bell, 4, 2, 0, 16);

            List<Captive> held = inCell(h, nest, 1, 1, bell);
            VillageTestKit.show(h, nest, held);
            // A Warden at home.
            nest.virtual.addTo("zenrovel:jailer#-", 1);
            // The gate opened and powered, as by a lever.
            BlockPos gate = pens.gate(1);
            // Open plus the powered property imitates a lever holding the gate open.
            lvl.m_7731_(gate, lvl.m_8055_(gate).m_61124_(FenceGateBlock.f_53341_, true)
                    .m_61124_(FenceGateBlock.f_53342_, true), 3);

            // The pens' ticks, on the nest's 40-tick phase: the gate snaps shut and nobody goes.
            long now = lvl.m_46467_();
            // The next tick after now where (tick + nest.id) is a multiple of 40. For now 1000 and
            // id 7: floorMod(1007, 40) = 7, so onTime = 1033, and 1033 + 7 = 1040. If already on
            // phase, a full 40 is added.
            long onTime = now + 40 - Math.floorMod(now + nest.id, 40L);
            // Four pen ticks at onTime, +20, +40 and +60 cover two full 40-tick phases.
            for (int i = 0; i < 4; i++)
                Pens.tick(lvl, nest, onTime + 20L * i, false);
            h.m_246336_(!lvl.m_8055_(gate).m_61143_(FenceGateBlock.f_53341_),
                    "The gate stayed open with the Warden at home");
            h.m_246336_(bank.captives.size() == 1 && Captives.isCaptive(lvl.m_8791_(held.get(0).uuid)),
                    "A captive was let go by a lever");
            h.m_246336_(!nest.village.cellOpen(1), "The locked cell was marked open");
            HqTestKit.untick(lvl);
            h.m_177412_();
        });
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s190_fix_held", m_177042_ = 100)
    public static void cutHandoverGateFreesNobody(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel lvl = h.m_177100_();
            VillageTestKit.on190();
            HqTestKit.tickAround(h, 16);
            Nest nest = VillageTestKit.nest(h, 0, 0, 0);
            NestTestKit.forceTemp(nest, NestTemp.HOT);
            Pens pens = VillageTestKit.pens(h);
            VillageTestKit.gates(h, nest, pens);
            NestBank bank = NestManager.bank(lvl, nest);
            BlockPos bell = VillageTestKit.bell(h, 12, 4);
            VillageTestKit.village(h, bell, 4, 2, 0, 16);

            List<Captive> booked = inCell(h, nest, 0, 2, bell);
            VillageTestKit.show(h, nest, booked);
            // A gate left open by a handover that was cut short.
            BlockPos gate = pens.gate(0);
            lvl.m_7731_(gate, lvl.m_8055_(gate).m_61124_(FenceGateBlock.f_53341_, true), 3);
            // gatesHeld 1 marks the open gate as one the handover holds, not a broken cell.
            nest.village.gatesHeld = 1;
            // Freed.check must leave both captives in their cell's records.
            Freed.check(lvl, nest, bank, pens);
            h.m_246336_(bank.captives.size() == 2,
                    "The cut handover's open gate let captives go: " + bank.captives.size());
            // Unwatched, the gate is shut and the hold let go.
            Pens.gates(lvl, nest, pens);
            h.m_246336_(!lvl.m_8055_(gate).m_61143_(FenceGateBlock.f_53341_) && nest.village.gatesHeld == 0,
                    "The gate was not shut unwatched: " + lvl.m_8055_(gate) + ", held "
                            + nest.village.gatesHeld);
            Freed.check(lvl, nest, bank, pens);
            h.m_246336_(bank.captives.size() == 2 && !nest.village.cellOpen(0), "The shut cell let captives go");
            HqTestKit.untick(lvl);
            h.m_177412_();
        });
    }

    // --- the pens' unit ---

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s190_fix_unit", m_177042_ = 100)
    public static void pensReadyWithNoLayoutCached(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            VillageTestKit.on190();
            Nest nest = VillageTestKit.nest(h, 0, 0, 0);
            LayoutCache.evict(nest.id);
            h.m_246336_(NestManager.layoutCached(nest) == null, "(a layout is cached)");
            // With no layout cached, the pens are ready only by the saved unit.
            nest.ensureUnits(Math.max(4, nest.unitState.length));
            nest.village.pensUnit = -1;
            h.m_246336_(!VillageRaids.pensReady(nest), "Pens with no unit known");
            // Unit 3 with state 2 is what pensReady and Wardens.ready are expected to accept.
            nest.village.pensUnit = 3;
            nest.unitState[3] = 2;
            // A round trip through a second State: save, load, set back to -1, then load the copy.
            Cowboys.State saved = new Cowboys.State();
            saved.load(nest.village.save());
            nest.village.pensUnit = -1;
            nest.village.load(saved.save());
            h.m_246336_(nest.village.pensUnit == 3 && VillageRaids.pensReady(nest) && Wardens.ready(nest),
                    "The saved PENS unit does not count: " + nest.village.pensUnit);
            // A fresh layout writes its own unit for the pens.
            nest.checkedPlan = null;
            com.zenrovel.nest.build.NestLayout fitted = NestManager.layout(nest);
            // The recomputed layout's PENS room unit must replace the saved one.
            h.m_246336_(nest.village.pensUnit == fitted.roomUnit(com.zenrovel.nest.plan.RoomType.PENS),
                    "The layout did not refresh the unit: " + nest.village.pensUnit);
            h.m_177412_();
        });
    }

    // --- freed ones in the claim ---

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s190_fix_baby", m_177042_ = 100)
    public static void freedChildNeverRisesAndWalkersAreSpared(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel lvl = h.m_177100_();
            VillageTestKit.on190();
            Nest nest = VillageTestKit.nest(h, 0, 0, 0);
            // The nest's gate position must lie inside its own claim.
            BlockPos in = nest.gate();
            h.m_246336_(NestManager.nestAt(lvl, in) == nest, "(the gate is not in the claim)");

            // A resident guard at the gate.
            Zombie z = EntityType.f_20501_.m_20615_(lvl);
            z.m_7678_(in.m_123341_() + 0.5, in.m_123342_(), in.m_123343_() + 0.5, 0, 0);
            z.m_21530_();
            lvl.m_7967_(z);
            // The zombie is linked to the nest as a GUARD, which makes it a resident.
            NestPopulation.link(lvl, nest, z, Job.GUARD, true);

            // A child and a grown-up beside the gate, both last hurt by the resident.
            Villager child = EntityType.f_20492_.m_20615_(lvl);
            Villager adult = EntityType.f_20492_.m_20615_(lvl);
            for (Villager v : List.of(child, adult)) {
                v.m_7678_(in.m_123341_() + 1.5, in.m_123342_(), in.m_123343_() + 0.5, 0, 0);
                v.m_21557_(true);
                lvl.m_7967_(v);
                v.m_6703_(z);
            }
            child.m_146762_(-20000);

            // Forge's conversion check is asked about both villagers, with a no-op callback.
            h.m_246336_(!ForgeEventFactory.canLivingConvert(child, EntityType.f_20530_, t -> {}),
                    "A child a resident killed may rise");
            h.m_246336_(ForgeEventFactory.canLivingConvert(adult, EntityType.f_20530_, t -> {}),
                    "A grown-up a resident killed may not rise");

            // A freed one walking home is spared inside the claim, and only there.
            BlockPos bell = VillageTestKit.bell(h, 12, 4);
            VillageTestKit.village(h, bell, 4, 2, 0, 16);
            // Freeing the adult with a village known starts its walk home.
            Freed.free(adult);
            h.m_246336_(Freed.walking(adult.m_20148_()) && VillageDefence.spared(adult),
                    "A freed one in the claim is not spared");
            // A resident told to target the walking adult must refuse, leaving no target.
            z.m_6710_(adult);
            h.m_246336_(z.m_5448_() == null, "A resident took a freed one in the claim as its target");
            BlockPos out = in.m_7918_(400, 0, 0);
            adult.m_6027_(out.m_123341_() + 0.5, out.m_123342_(), out.m_123343_() + 0.5);
            // 400 blocks along +x is outside this nest's claim. There it must not be spared,
            // unless another claim covers the spot.
            h.m_246336_(NestManager.nestAt(lvl, out) != null || !VillageDefence.spared(adult),
                    "A freed one is spared out of the claim");

            adult.m_146870_();
            child.m_146870_();
            z.m_146870_();
            h.m_177412_();
        });
    }

    // --- a Cowboy at home on his horse ---

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s190_fix_horse", m_177042_ = 100)
    public static void homeCowboyOnHisHorseKeepsTheCount(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel lvl = h.m_177100_();
            VillageTestKit.on190();
            Nest nest = VillageTestKit.nest(h, 0, 0, 0);
            NestBank bank = NestManager.bank(lvl, nest);
            // One Cowboy out on his horse, one on paper with a horse in the stable.
            CowboyZombie rider = VillageTestKit.mounted(h, 4, 2, 4);
            NestPopulation.link(lvl, nest, rider, Job.COWBOY, true);
            // One more Cowboy on paper, with one horse in the stable, gives two Cowboys and two
            // horses in all.
            nest.virtual.addTo("zenrovel:cowboy#-", 1);
            bank.horses.clear();
            net.minecraft.nbt.CompoundTag fact = new net.minecraft.nbt.CompoundTag();
            fact.m_128350_("Health", 30);
            bank.horses.add(fact);
            long today = lvl.m_46468_() / 24000;
            // The horse due day is set to today so that horses has a pending addition to decide
            // on.
            bank.horseDue = today;

            // The rider's own horse counts: no horse is added to the stable.
            h.m_246336_(Cowboys.count(nest, bank) == 2, "(Cowboys: " + Cowboys.count(nest, bank) + ")");
            // With the rider's own horse counted, no horse is added, and horseDue becomes -1.
            Cowboys.horses(nest, bank, today);
            h.m_246336_(bank.horses.size() == 1 && bank.horseDue == -1,
                    "A horse was added for a Cowboy on his own: " + bank.horses.size()
                            + " in the stable, due " + bank.horseDue);

            // The rider and his mount are discarded before the test ends, so they do not stay in
            // the arena.
            Entity mount = rider.m_20202_();
            rider.m_146870_();
            if (mount != null) mount.m_146870_();
            h.m_177412_();
        });
    }

    // --- the zoo beside real pens ---

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s190_fix_zoofit", m_177042_ = 100)
    public static void zooFitsBesideRealPens(GameTestHelper h) {
        setup(h);
        // A dozen planned hillside nests: the zoo must fit beside the pens of each that offers a spot.
        int fitted = 0, real = 0;
        StringBuilder scores = new StringBuilder();
        for (long seed = 40; seed < 52; seed++) {
            NestPlan plan = NestPlanner.plan(NestTestKit.hillGrid(),
                    SiteCandidate.of(NestTestKit.FAR_ORIGIN, Direction.NORTH, SiteKind.HILLSIDE), seed);
            // A seed that yields no plan, or a layout with no zoo candidates, is skipped and not
            // counted in real.
            if (plan == null) continue;
            NestLayout layout = NestLayout.generate(plan);
            List<StudySurveyor.Candidate> candidates = FarmSurveyor.zoo(layout);
            if (candidates.isEmpty()) continue;
            real++;
            // The survey context uses the layout's carve cells, accepts every cell in the second
            // test, and reads rock through SecretTestKit with an empty block getter.
            StudySurveyor.Context ctx = new StudySurveyor.Context(layout, layout.carveCells()::contains,
                    c -> true, layout.plan.claim(), SecretTestKit.rockReader(layout),
                    net.minecraft.world.level.EmptyBlockGetter.INSTANCE, null);
            boolean fits = false;
            scores.append(" ").append(seed).append(":");
            for (StudySurveyor.Candidate c : candidates) {
                // RoomFit checks each candidate against the ZOO room with no excluded cells. A
                // result of OK marks this seed as fitted.
                StudySurveyor.Why mine = RoomFit.check(c, ctx, FarmSurveyor.ZOO,
                        it.unimi.dsi.fastutil.longs.LongSets.EMPTY_SET);
                // The first two letters of each result name are added to the log line.
                scores.append(mine.name().substring(0, 2)).append(' ');
                fits |= mine == StudySurveyor.Why.OK;
            }
            if (fits) fitted++;
        }
        ZenroVel.LOGGER.info("[sz-test] the zoo fits beside {} of {} real pens:{}", fitted, real, scores);
        // At least one real site must exist, and every real site must have fitted.
        h.m_246336_(real > 0 && fitted == real, "The zoo fits beside " + fitted + " of " + real
                + " real pens:" + scores);
        h.m_177412_();
    }
}
