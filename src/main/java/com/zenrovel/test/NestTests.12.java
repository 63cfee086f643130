package com.zenrovel.test;
import com.zenrovel.SZConfig;
import com.zenrovel.event.BloodMoon;
import com.zenrovel.event.BloodMoonData;
import com.zenrovel.nest.FoundReason;
import com.zenrovel.nest.Job;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestLink;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestMaterializer;
import com.zenrovel.nest.NestRecruiting;
import com.zenrovel.nest.NestSim;
import com.zenrovel.nest.NestState;
import com.zenrovel.nest.NestTemp;
import com.zenrovel.nest.NestWorldData;
import com.zenrovel.nest.SimEnv;
import com.zenrovel.nest.SiteKind;
import com.zenrovel.nest.build.NestLayout;
import com.zenrovel.nest.plan.NestPlan;
import com.zenrovel.nest.plan.NestPlanner;
import com.zenrovel.nest.plan.PlannedRoom;
import com.zenrovel.nest.plan.RockGrid;
import com.zenrovel.nest.plan.RoomType;
import com.zenrovel.nest.site.HillScorer;
import com.zenrovel.nest.site.SiteCandidate;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.monster.Drowned;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.monster.ZombieVillager;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for the nests and the Blood Moon.
 */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class NestTests {

    // ------------------------------------------------------------------
    // recruiting

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_no_farm", m_177042_ = 100)
    public static void spawnerAndNamedZombiesNeverJoin(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            // A recruit chance of 1.0 makes joining certain, so each refusal below can come only
            // from the spawn reason, the name or the type, never from a failed roll.
            SZConfig.testRecruitChance = 1.0;
            ServerLevel level = h.m_177100_();
            Nest n = NestTestKit.hotMini(h, 1);

            Zombie farmed = h.m_177168_(EntityType.f_20501_, 2, 2, 3);
            Zombie named = h.m_177168_(EntityType.f_20501_, 2, 2, 5);
            named.m_6593_(Component.m_237113_("Bob"));
            Drowned drowned = h.m_177168_(EntityType.f_20562_, 2, 2, 9);

            // None of these may join.
            h.m_277053_(NestRecruiting.considerNatural(level, farmed, MobSpawnType.SPAWNER),
                    "A spawner's zombie joined the nest");
            h.m_277053_(NestRecruiting.considerNatural(level, named, MobSpawnType.NATURAL),
                    "A named zombie joined the nest");
            h.m_277053_(NestRecruiting.considerNatural(level, drowned, MobSpawnType.NATURAL),
                    "A Drowned joined the nest");
            h.m_246336_(NestLink.tag(farmed) == null && NestLink.tag(named) == null
                            && NestLink.tag(drowned) == null && n.tonight.recruits == 0,
                    "Somebody was linked");

            // The positive control: the plain zombie at the same spot still joins.
            Zombie normal = h.m_177168_(EntityType.f_20501_, 2, 2, 11);
            // Without this control the three refusals would pass just as well for a nest that
            // refuses everyone; it stands in the same column as the others.
            h.m_246336_(NestRecruiting.considerNatural(level, normal, MobSpawnType.NATURAL),
                    "A natural zombie in the same spot did not join (the test proves nothing)");

            // Removes every zombie in the arena, the positive control included, so no linked
            // zombie is left behind for later tests.
            level.m_45976_(Zombie.class, AABB.m_82321_(NestTestKit.arena(h))).forEach(Entity::m_146870_);
            h.m_177412_();
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_graves", m_177042_ = 300)
    public static void gravesRaiseZombiesAtDusk(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            SZConfig.testNestRises = null;
            ServerLevel level = h.m_177100_();
            Nest n = NestTestKit.hotMini(h, 1);
            // 18 of the cap 20: at the cap nothing rises, and the heart's call
            // must not hide a grave that rose.
            NestTestKit.watcher(h, 2, 13);
            // 18 residents under a cap of 20 leave room for exactly one grave rise, and later one
            // more far resident brings the nest to the cap.
            NestTestKit.farResidents(h, n, 18);

            NestLayout layout = NestManager.layout(n);
            BlockPos grave = layout.anchors().graves.get(0);
            // The grave checks below rely on the crypt's room unit being in state 2, so a wrong
            // state fails here rather than later as a missing rise.
            h.m_246336_(NestManager.population(level, n) == 18 && NestRecruiting.cap(n) == 20
                            && n.unitState[layout.roomUnit(RoomType.CRYPT)] == 2,
                    "The nest should have 18 of 20 residents and its crypt");

            // Before 13500 nothing may rise yet.
            NestTestKit.time(h, 13000L);
            // The time is set to 13000 and the test waits 40 ticks; nobody rising in that window
            // shows the rise waits for 13500.
            h.m_177425_().m_177544_(40).m_177562_(() -> {
                h.m_246336_(NestTestKit.live(h, n).isEmpty(), "Somebody rose before 13500");
                NestTestKit.time(h, 13500L);
            }).m_177552_(() -> {
                List<Mob> risen = NestTestKit.live(h, n);
                h.m_246336_(risen.size() == 1, "Nobody rose from the graves at 13500" + NestTestKit.describe(h, n));
                NestLink link = NestTestKit.link(risen.get(0));
                h.m_246336_(link != null && link.admitted
                                && risen.get(0).m_20183_().m_123314_(grave, 2.5),
                        "The risen zombie is not an admitted resident at the grave: "
                                + risen.get(0).m_20183_() + " vs " + grave);
                h.m_246336_(NestManager.population(level, n) == 19 && n.tonight.graves == 1,
                        "The rise was not counted");
            }).m_177562_(() -> {
                // At the cap a grave raises nobody.
                NestTestKit.farResidents(h, n, 1);
                n.tonight.graves = 0;
            }).m_177544_(60).m_177562_(() -> {
                h.m_246336_(NestTestKit.live(h, n).size() == 1 && n.tonight.graves == 0,
                        "A grave raised a zombie with the nest at its cap");
                // Drops live entries whose entity is gone, then restores tonight's count of one
                // grave rise before the heart's call is checked.
                n.live.removeIf(e -> level.m_8791_(e.uuid) == null);
                n.tonight.graves = 1;
            }).m_177552_(() -> {
                List<Mob> up = NestTestKit.live(h, n);
                // Two live zombies are expected: the one from the grave and the one the heart
                // called, with heartCall at 1.
                h.m_246336_(up.size() == 2 && n.tonight.heartCall == 1,
                        "The heart did not call anybody in a nest of 1" + NestTestKit.describe(h, n));
                h.m_246336_(up.stream().anyMatch(m -> m.m_20183_().m_123314_(n.heart, 3.0)),
                        "Nobody rose beside the heart");
            }).m_177562_(() -> NestTestKit.live(h, n).forEach(Entity::m_146870_)).m_177543_();
        });
    }

    // ------------------------------------------------------------------
    // cold nights, both variants

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_heart_call", m_177042_ = 60)
    public static void anEmptyNestRisesAgain(GameTestHelper h) {
        setup(h);
        ServerLevel level = h.m_177100_();
        Nest n = NestManager.found(level, NestTestKit.miniPlan(h), FoundReason.TEST);
        NestTestKit.forceTemp(n, NestTemp.COLD);
        NestTestKit.plannedTo(n, 1);
        // Clearing virtual leaves the nest with a population of 0.
        n.virtual.clear();
        NestLayout layout = NestManager.layout(n);
        // Put the crypt in state 3.
        n.unitState[layout.roomUnit(RoomType.CRYPT)] = 3;
        SimEnv env = NestTestKit.quietEnv(h);
        // Day index is game time divided by 24000; for example 50000 gives day 2. lastDay and
        // lastSim are set to now so each advance below simulates exactly one jump.
        long day = level.m_46468_() / 24000L;
        long t = level.m_46467_();
        n.lastDay = day;
        n.lastSim = t;
        h.m_246336_(n.state == NestState.ACTIVE && NestManager.population(level, n) == 0,
                "The nest should be ACTIVE and empty");

        // Active: two nights of the heart's call, one zombie per night.
        NestSim.advance(n, env.at(t + 24000L, (day + 1) * 24000L + 1000L));
        NestSim.advance(n, env.at(t + 48000L, (day + 2) * 24000L + 1000L));
        h.m_246336_(n.isAlive() && !n.dissolved && NestManager.population(level, n) == 2,
                "Two nights of the heart's call should bring 2 residents: "
                        + NestManager.population(level, n) + " " + n.virtual);
        int ruins = NestManager.data(level).ruins.size();

        // Founding & empty: two founders back by morning, no ruin.
        Nest founding = NestManager.found(level,
                NestTestKit.dataPlan(h.m_177449_(new BlockPos(7, 2, 7)).m_7918_(0, 0, 2000), Direction.NORTH, 8),
                FoundReason.TEST);
        founding.virtual.clear();
        founding.lastDay = day;
        founding.lastSim = t;
        NestSim.advance(founding, env.at(t + 24000L, (day + 1) * 24000L + 1000L));
        // An empty FOUNDING nest must get founders back instead of dissolving: one return brings
        // two residents, and the ruin count stays the same.
        h.m_246336_(founding.state == NestState.FOUNDING && !founding.dissolved
                        && founding.foundersBack == 1 && NestManager.population(level, founding) == 2
                        && NestManager.data(level).ruins.size() == ruins,
                "An empty FOUNDING nest should get two founders back: dissolved "
                        + founding.dissolved + ", returns " + founding.foundersBack + ", " + founding.virtual);
        h.m_177412_();
    }

    // ------------------------------------------------------------------
    // the Blood Moon

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_bm_dawn", m_177042_ = 300)
    public static void bloodMoonSurvivorsGoHomeAtDawn(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            // With an out-of-sight distance of 6, the zombie at (3,13) beside the watcher counts
            // as seen, and the four far ones count as unseen.
            SZConfig.testOutOfSight = 6;
            ServerLevel level = h.m_177100_();
            Nest n = NestTestKit.hotMini(h, 1);
            ServerPlayer player = NestTestKit.watcher(h, 2, 13);

            h.m_246336_(BloodMoon.forceStart(level), "The Blood Moon would not rise");
            BloodMoonData data = BloodMoonData.get(level);

            // One wave zombie beside the watcher, four elsewhere in the arena.
            Zombie near = NestTestKit.waveZombie(h, 3, 13, player);
            List<Zombie> far = new ArrayList<>();
            for (int[] at : new int[][]{{1, 1}, {14, 1}, {14, 14}, {7, 2}})
                far.add(NestTestKit.waveZombie(h, at[0], at[1], player));
            // Five tracked zombies that were never loaded.
            List<UUID> away = new ArrayList<>();
            // These ids are tracked but have no entity in the world, so none of them may end up
            // banked.
            for (int i = 0; i < 5; i++) {
                UUID id = UUID.randomUUID();
                data.track(id, player.m_20148_());
                away.add(id);
            }

            // Dawn at 23000.
            NestTestKit.time(h, 23000L);
            long dawn = level.m_46467_();
            BloodMoon.tick(level);
            h.m_277053_(data.active, "The Blood Moon did not end at dawn");
            NestBank bank = NestManager.bank(level, n);
            // A one-element array lets the lambdas of later steps set and read the late zombie.
            Zombie[] late = {null};

            h.m_177425_()
                    .m_177552_(() -> h.m_246336_(NestRecruiting.survivorsQueued() == 0,
                    "The survivors were not looked at")).m_177562_(() -> {
                // 5 survivors are the near zombie plus the four far ones; the five never-loaded
                // ids do not count.
                h.m_246336_(n.moon.survivors == 5 && n.moon.survivors <= SZConfig.NEST_SURVIVORS_PER_MOON.get(),
                        "Survivors enlisted: " + n.moon.survivors);
                NestLink link = NestTestKit.link(near);
                h.m_246336_(link != null && !link.admitted && link.phase == NestLink.Phase.JOINING
                                && !near.m_213877_(),
                        "The survivor a player sees is not walking home: "
                                + (link != null ? link.phase : null));
                h.m_277053_(near.getPersistentData().m_128441_("zenrovel_bloodmoon")
                                || near.getPersistentData().m_128441_("zenrovel_bloodmoon_player"),
                        "The survivor still carries the wave's tags");
                for (Zombie z : far) {
                    // Unseen survivors are banked as travellers.
                    NestBank.Sleeper s = bank.sleepers.stream()
                            .filter(x -> x.uuid.equals(z.m_20148_())).findFirst().orElse(null);
                    // A banked traveller must be removed from the world and only become available
                    // after dawn.
                    h.m_246336_(z.m_213877_() && s != null && s.availableAt > dawn,
                            "An unseen survivor was not banked as a traveller");
                }
                h.m_246336_(bank.sleepers.stream().noneMatch(s -> away.contains(s.uuid)),
                        "A survivor that was never loaded was enlisted");

                // A Blood Moon stopped by force sends nobody home.
                h.m_246336_(BloodMoon.forceStart(level), "The second Blood Moon would not rise");
                late[0] = NestTestKit.waveZombie(h, 3, 12, player);
                BloodMoon.forceStop(level);
            }).m_177544_(5).m_177562_(() -> {
                // the forced stop sent no zombie home, and nobody new enlisted
                h.m_246336_(NestLink.tag(late[0]) == null && n.moon.survivors == 5
                                && NestRecruiting.survivorsQueued() == 0,
                        "A Blood Moon stopped by force sent its zombies home");
                near.m_146870_();
                late[0].m_146870_();
            }).m_177543_();
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_bm_room", m_177042_ = 100)
    public static void bloodMoonRoomCountsLiveResidents(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = NestTestKit.hotMini(h, 1);
            ServerPlayer player = NestTestKit.watcher(h, 2, 13);

            // Ten live residents.
            for (int i = 0; i < 10; i++)
                NestTestKit.resident(h, n, 7 + i % 5, 5 + i / 5 * 3, null, Job.FORAGER);
            // A zombie that is no resident.
            Zombie stranger = h.m_177168_(EntityType.f_20501_, 3, 2, 3);

            BloodMoon.forceStart(level);
            BloodMoonData data = BloodMoonData.get(level);
            int cap = SZConfig.BLOOD_MOON_MAX_ZOMBIES.get();
            // Only live residents within 48 blocks of the player are counted; the stranger is not
            // a resident and must not count.
            int residents = NestManager.liveResidentsNear(player, 48.0);
            int room = BloodMoon.room(data, player, cap);
            BloodMoon.forceStop(level);
            h.m_246336_(residents == 10, "Live residents near the player: " + residents);
            // The wave's room is the cap minus the live residents nearby; with the default cap of
            // 50 that is 40.
            h.m_246336_(room == cap - 10 && (cap != 50 || room == 40),
                    "The wave's share for the player next to the nest: " + room + " of " + cap);

            stranger.m_146870_();
            NestTestKit.live(h, n).forEach(Entity::m_146870_);
            h.m_177412_();
        });
    }

    // ------------------------------------------------------------------
    // ore and infection

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_ore_infect", m_177042_ = 300)
    public static void oreAndInfectionFeedTheNest(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            // Stone around the site.
            NestTestKit.stoneSite(h);
            Nest n = NestManager.found(level, NestTestKit.miniPlan(h), FoundReason.TEST);
            NestLayout layout = NestManager.layout(n);

            // Twenty iron ore blocks, every third cell of the gate hall.
            List<BlockPos> hall = NestTestKit.carveCells(layout, layout.roomUnit(RoomType.GATE_HALL));
            for (int i = 0; i < 20; i++)
                level.m_7731_(hall.get(i * 3), Blocks.f_49996_.m_49966_(), 2);
            NestTestKit.plannedTo(n, 1);
            NestMaterializer.flush(level, n, true);
            n.virtual.clear();
            NestTestKit.clearItems(h);

            NestBank bank = NestManager.bank(level, n);
            int iron = NestTestKit.inChests(level, layout.anchors().stashChests, Items.f_151050_);
            // The 20 ore blocks must credit exactly 16 raw iron straight into the stash chests,
            // with nothing left in the inbox or the carry.
            h.m_246336_(iron == 16 && bank.inbox.isEmpty() && n.ore.carry == 0,
                    "Carved ore should credit exactly 16 raw iron to the stash today: "
                            + iron + ", inbox " + bank.inbox.size() + ", left " + n.ore.carry);
            h.m_246336_(hall.stream().noneMatch(c -> level.m_8055_(c).m_60713_(Blocks.f_49996_)),
                    "The ore was not dug out");

            // A villager killed by a resident on Hard rises as the nest's recruit.
            NestTestKit.forceTemp(n, NestTemp.HOT);
            Difficulty before = level.m_46791_();
            // On Hard a villager killed by a zombie always turns into a zombie villager, so the
            // single infection check below is deterministic.
            level.m_7654_().m_129827_(Difficulty.HARD, true);
            try {
                Zombie resident = NestTestKit.resident(h, n, 8, 7, null, Job.FORAGER);
                Villager villager = h.m_177321_(EntityType.f_20492_, 9, 2, 7);
                villager.m_6469_(level.m_269111_().m_269333_(resident), 1000.0F);
                List<ZombieVillager> risen = level.m_45976_(ZombieVillager.class,
                        AABB.m_82321_(NestTestKit.arena(h)).m_82400_(2.0));
                h.m_246336_(risen.size() == 1,
                        "The villager did not rise as a zombie villager: " + risen.size());
                NestLink link = NestTestKit.link(risen.get(0));
                h.m_246336_(link != null && link.nestId == n.id && link.job == Job.RECRUIT && !link.admitted
                                && n.tonight.recruits == 1,
                        "The infected villager is not the nest's recruit: "
                                + (link != null ? link.job : null));
                risen.forEach(Entity::m_146870_);
                resident.m_146870_();
            } finally {
                // The earlier difficulty is restored even if an assertion throws; Peaceful is
                // swapped for Normal so monsters are not removed in later tests.
                level.m_7654_().m_129827_(before == Difficulty.PEACEFUL ? Difficulty.NORMAL : before, true);
            }
            h.m_177412_();
        });
    }

    // ------------------------------------------------------------------
    // the sunken fortress

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_r3_sunken", m_177042_ = 100)
    public static void flatGroundGetsASunkenNest(GameTestHelper h) {
        setup(h);
        // Flat ground with the gate nine blocks below it.
        RockGrid flat = RockGrid.synthetic((x, z) -> 9, List.of(), List.of());
        NestPlan plan = NestPlanner.plan(flat,
                SiteCandidate.of(NestTestKit.FAR_ORIGIN, Direction.NORTH, SiteKind.SUNKEN), 42L);
        h.m_246336_(plan != null, "No fortress fits flat ground with its gate 9 below it");

        PlannedRoom approach = room(plan, RoomType.APPROACH);
        // The approach's minimum z must lie between -36 and -12, in front of the rest of the grid.
        h.m_246336_(approach.box().m_162398_() < -12 && approach.box().m_162398_() >= -36,
                "The approach stair should climb out beyond the old grid's front: " + approach.box());
        // Every room is planned
        for (RoomType type : new RoomType[]{RoomType.GATE_HALL, RoomType.BURROWS, RoomType.SHRINE,
                RoomType.CRYPT, RoomType.GREAT_HALL, RoomType.TREASURY, RoomType.WORKSHOP, RoomType.THRONE})
            h.m_246336_(plan.rooms().stream().anyMatch(r -> type.name().equals(r.type())),
                    "The sunken fortress has no " + type);
        NestLayout layout = NestLayout.generate(plan);
        h.m_246336_(layout.roomUnit(RoomType.APPROACH) >= 0 && layout.heartOp() >= 0,
                "The sunken fortress's layout has no approach or no heart");

        // Scoring: flat ground gives a covered sunken gate nine down.
        HillScorer scorer = new HillScorer(heights((x, z) -> 70, (x, z) -> false), 63, null, null);
        HillScorer.Score sunken = scorer.sunken(100000, 100000);
        // With the surface at 70, a gate at 61 lies 9 below it; the next check shows that 8 below,
        // at 62, is not enough cover.
        h.m_246336_(sunken != null && sunken.gate().m_123342_() == 61
                        && scorer.covered(sunken.gate(), sunken.facing()),
                "Flat ground should give a covered SUNKEN gate 9 down: " + sunken);
        h.m_277053_(scorer.covered(new BlockPos(100000, 62, 100000), sunken.facing()),
                "8 below flat ground should be too little cover");
        // A slope too low to cover the gate hall is refused.
        HillScorer low = new HillScorer(heights((x, z) -> z < 100000 ? 69 : 69 + Math.min(8, z - 100000 + 2),
                (x, z) -> false), 63, null, null);
        HillScorer.Score shallow = low.hillside(100000, 99998, Direction.SOUTH);
        // The slope must be refused as "shallow" even though its score reaches at least 4.0.
        h.m_246336_("shallow".equals(shallow.reject()) && shallow.score() >= 4.0,
                "A slope too low over the gate hall should be rejected as shallow: " + shallow);
        h.m_177412_();
    }

    // ------------------------------------------------------------------
    // a dissolved nest stays dissolved across a save and load

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_r3_dissolved", m_177042_ = 40)
    public static void aDissolvedNestStaysDissolved(GameTestHelper h) {
        setup(h);
        ServerLevel level = h.m_177100_();
        Nest n = NestManager.found(level, NestTestKit.miniPlan(h), FoundReason.TEST);
        BlockPos gate = n.gate();
        // A point 100 blocks east still lies inside the claimed area, so founding there must be
        // refused.
        h.m_246336_(NestManager.nestAt(level, gate) == n && !NestManager.canFoundAt(level, gate.m_7918_(100, 0, 0)),
                "The founded nest should hold its claim and its area");
        NestManager.dissolve(level, n);
        h.m_246336_(n.dissolved && NestManager.nestAt(level, gate) == null,
                "A dissolved nest still holds its claim");
        // Its area is free for other nests again.
        h.m_246336_(NestManager.canFoundAt(level, gate.m_7918_(100, 0, 0)),
                "A dissolved nest still keeps other nests away");
        // Across a reload nothing revives it.
        NestWorldData loaded = NestWorldData.load(NestManager.data(level).m_7176_(new CompoundTag()));
        Nest back = loaded.byId(n.id);
        h.m_246336_(back != null && back.dissolved && loaded.index().nestAt(gate) == null,
                "After a reload the dissolved nest came back to life: "
                        + (back != null ? back.save() : "gone"));
        h.m_177412_();
    }
}
