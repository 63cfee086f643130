package com.zenrovel.test;
import com.zenrovel.SZConfig;
import com.zenrovel.ai.ZombieMind;
import com.zenrovel.entity.GrieferZombie;
import com.zenrovel.entity.Loot;
import com.zenrovel.nest.HomeRegistry;
import com.zenrovel.nest.Job;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestEvents;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestMemory;
import com.zenrovel.nest.NestPopulation;
import com.zenrovel.nest.NestRecruiting;
import com.zenrovel.nest.NestThieves;
import com.zenrovel.nest.raid.RaidScouting;
import com.zenrovel.nest.site.SiteRules;
import com.zenrovel.registry.ModEntities;
import java.lang.reflect.Field;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class RaidTests {
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_census_keeps", m_177042_ = 100)
    public static void censusScoreKeepsWhileAway(GameTestHelper h) {
        setup(h);
        ServerLevel level = h.m_177100_();
        // Zero inhabited time lets the census score the place without waiting for chunk age.
        SZConfig.testCensusInhabited = 0L;
        bedlessBase(h);

        ServerPlayer p = NestTestKit.player(h, 7, 7);
        RaidTestKit.dwell(h, p.m_20148_(), 7, 7, 15);
        HomeRegistry homes = NestManager.data(level).homes;
        RaidScouting.Census first = RaidScouting.survey(level, p, false).census();
        HomeRegistry.Cluster place = homes.get(p.m_20148_()).clusters.get(0);
        h.m_246336_(first.score() >= 8
                        && place.score == first.score() && place.isHome(),
                "The first census did not make a home: " + first);

        // Three days of samples far away must not drop the place as a home.
        long now = level.m_46468_() / 24000L;
        BlockPos base = homes.basesOf(p.m_20148_()).get(0);
        for (int d = 1; d <= 3; d++) {
            for (int i = 0; i < 20; i++) {
                // Samples 1000 blocks east build up elsewhere but must not lower this cluster's
                // weight below 10 or its score.
                homes.sample(p.m_20148_(), base.m_123341_() + 1000.5, base.m_123343_() + 0.5, now + d);
            }
        }
        h.m_246336_(place.score == first.score() && place.weight >= 10.0
                        && place.isHome() && homes.basesOf(p.m_20148_()).contains(base),
                "Three days away, the base is no home any more: weight " + place.weight
                        + ", score " + place.score);
        // A gate 100 blocks east is close enough to the base that the site rules refuse it.
        BlockPos gate = base.m_7918_(100, 0, 0);
        h.m_246336_(SiteRules.distances(level, gate,
                        SiteRules.envelope(gate, Direction.NORTH), true).contains("base_near"),
                "A gate 100 blocks from the bed-less base was allowed");

        // A newer census with a lower score replaces the older one, with its day.
        homes.census(p.m_20148_(), p.m_20185_(), p.m_20189_(), p.m_146904_(), true, 5, 12, now + 3);
        h.m_246336_(place.score == 5 && place.scoreDay == now + 3 && !place.isHome()
                        && !homes.basesOf(p.m_20148_()).contains(base),
                "A lower score did not replace the higher one: the place " + place.score
                        + ", home " + place.isHome());

        // A census 40 blocks below leaves the place alone; one 40 blocks above that saw more
        // takes it, height included.
        int high = place.y;
        // A census 40 blocks below with a lower score must not move the place's height or replace
        // its newer result.
        homes.census(p.m_20148_(), p.m_20185_(), p.m_20189_(), high - 40, true, 1, 8, now + 4);
        h.m_246336_(place.score == 5 && place.scoreDay == now + 3 && place.y == high,
                "A census 40 blocks under the base changed it: score " + place.score
                        + ", height " + place.y + " (was " + high + ")");
        // A higher score from 40 blocks above wins and moves both the score's height and the
        // place's height.
        homes.census(p.m_20148_(), p.m_20185_(), p.m_20189_(), high + 40, true, 9, 8, now + 5);
        h.m_246336_(place.score == 9 && place.scoreDay == now + 5
                        && place.scoreY == high + 40 && place.y == high + 40,
                "A census 40 blocks up that saw more did not take the place: score "
                        + place.score + ", height " + place.y);
        h.m_177412_();
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_scouting_off", m_177042_ = 100)
    public static void scoutingOffIsOneEightOne(GameTestHelper h) {
        setup(h);
        ServerLevel level = h.m_177100_();
        SZConfig.testCensusInhabited = 0L;
        SZConfig.testCensusWitness = true;
        bedlessBase(h);
        Nest n = RaidTestKit.dataNest(h, 150);
        ServerPlayer p = NestTestKit.player(h, 7, 7);
        UUID id = p.m_20148_();
        HomeRegistry homes = NestManager.data(level).homes;
        RaidTestKit.dwell(h, id, 7, 7, 15);
        HomeRegistry.Cluster near = homes.get(id).clusters.get(0);
        long now = level.m_46468_() / 24000L;
        // A fresh score of 9 for today stands in for a census, so with scouting on the near place
        // counts as a home without a tick.
        near.score = 9;
        near.scoreDay = now;

        // A second cluster 500 blocks away.
        BlockPos here = p.m_20183_();
        // Thirty-five samples 500 blocks away form a second cluster; its height is set by hand
        // because sampling gives only x and z.
        for (int i = 0; i < 35; i++) {
            homes.sample(id, here.m_123341_() + 500.5, here.m_123343_() + 0.5, now);
        }
        HomeRegistry.Cluster far = homes.get(id).clusters.get(1);
        far.y = p.m_146904_();

        // The player's slot in the scouting cycle
        long slot = (id.hashCode() & 0x7fffffff) % 1200;

        // With scouting off only the 1.8.1 bases count: the bed-less place is no home.
        SZConfig.testRaidScouting = false;
        List<BlockPos> bases = homes.basesOf(id);
        // With scouting off only the far cluster, whose height was set to the player's, counts as
        // a base, and the player is not at home.
        h.m_246336_(!near.isHome() && far.isHome() && bases.size() == 1
                        && bases.get(0).m_123342_() == 64 && !homes.isHome(level, id),
                "scouting = false: the bases should be 1.8.1's: " + bases);

        RaidScouting.tick(level, slot); // the player's turn comes and does nothing
        // Integer.MIN_VALUE as the place's height means no census has set it; with scouting off
        // the tick must leave it and the nest's targets untouched.
        h.m_246336_(near.y == Integer.MIN_VALUE && near.scoreDay == now && near.score == 9
                        && n.memory.targets.isEmpty(),
                "scouting = false: a census ran (the place's height "
                        + near.y + ") or a base was reported");

        // On again: the same player's turn does its census, and a zombie may tell it.
        SZConfig.testRaidScouting = null;
        h.m_246336_(near.isHome() && homes.basesOf(id).size() == 2
                        && homes.basesOf(id).get(1).m_123342_() == p.m_146904_()
                        && homes.isHome(level, id),
                "scouting on: the bed-less place is not a home: " + homes.basesOf(id));
        RaidScouting.tick(level, slot);
        h.m_246336_(near.y == p.m_146904_() && near.score >= 8
                        && n.memory.targets.size() == 1,
                "scouting on: the census at the player's turn did not run or report: height "
                        + near.y + ", targets " + n.memory.targets.size());

        // A census that throws must not escape the tick, and the player's census backs off.
        BlockPos bad = RaidTestKit.chest(h, 5, 12, ItemStack.f_41583_);
        ChestBlockEntity be = (ChestBlockEntity) level.m_7702_(bad);
        // The chest's item list is read and set by reflection so a census that reads this chest
        // hits a null and throws inside the tick.
        Field f = ObfuscationReflectionHelper.findField(ChestBlockEntity.class, "f_59073_");
        // Score 0 and yesterday's day make the census due, so the tick at the player's slot does
        // try to run it.
        near.score = 0;
        near.scoreDay = now - 1;
        Throwable broke = null;
        Object save = null;
        // The saved field is put back in finally whether or not the tick threw, so later steps and
        // tests see a working chest; a failure to restore is reported like a thrown tick.
        try {
            save = f.get(be);
            f.set(be, null);
            RaidScouting.tick(level, slot);
        } catch (Throwable t) {
            broke = t;
        } finally {
            try {
                if (save != null) {
                    f.set(be, save);
                }
            } catch (IllegalAccessException e) {
                broke = e;
            }
        }
        h.m_246336_(broke == null, "A census that threw left the server's tick: " + broke);
        // The failed census must leave the score and day exactly as set before it, so nothing
        // half-written survives the throw.
        h.m_246336_(RaidScouting.backedOff(id, slot) && near.score == 0 && near.scoreDay == now - 1,
                "The failed census: skipped " + RaidScouting.backedOff(id, slot)
                        + ", the place's score " + near.score);
        // One cycle later the player is still backed off, so the score must stay at the 0 set
        // before the failure.
        RaidScouting.tick(level, slot + 1200L); // the player's next turn
        h.m_246336_(near.score == 0,
                "The player's census was taken again at their next turn after it failed: score "
                        + near.score);
        // At slot + 6000, five cycles after the failure, the census runs again and resets the
        // score and its day.
        RaidScouting.tick(level, slot + 6000L); // the pause has run
        h.m_246336_(near.score >= 8 && near.scoreDay == now
                        && !RaidScouting.backedOff(id, slot + 6000L),
                "The player's census was not taken again after the pause: score " + near.score);
        h.m_177412_();
    }

    // A smart zombie that sees the base at night tells the nearest nest.
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_witness", m_177042_ = 100)
    public static void witnessTellsTheNearestNest(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest near = RaidTestKit.dataNest(h, 150);
            Nest far = RaidTestKit.dataNest(h, 250);
            ServerPlayer p = RaidTestKit.owner(h, 7, 7);
            RaidTestKit.chest(h, 3, 3, new ItemStack(Items.f_42415_, 3)); // the site looks home

            RaidScouting.Survey alone = RaidScouting.survey(level, p, false);
            h.m_246336_(alone.home() && !alone.witness() && near.memory.targets.isEmpty()
                            && far.memory.targets.isEmpty(),
                    "Nobody saw the base, yet a nest learned it");

            // Of the smart zombies with a nest, the nearer may tell: nest 150 -- not 250.
            Zombie witness = h.m_177168_(EntityType.f_20501_, 13, 2, 13);
            h.m_246336_(ZombieMind.get(witness) != null, "The witness is not a smart zombie");
            RaidScouting.Survey seen = RaidScouting.survey(level, p, false);
            h.m_246336_(seen.witness() && seen.nest() == near.id
                            && near.memory.targets.size() == 1 && far.memory.targets.isEmpty(),
                    "Only the nearer nest should learn the base: near "
                            + near.memory.targets.size() + ", far " + far.memory.targets.size());
            NestMemory.TargetMemory t = near.memory.targets.get(0);
            // The census target takes the height of the census centre, not the plain ground height
            // 64.
            h.m_246336_(t.pos.m_123342_() == seen.census().centre().m_123342_()
                            && t.pos.m_123342_() != 64
                            && t.owners.equals(List.of(p.m_20148_())) && t.wealth > 0
                            && "census".equals(t.src),
                    "The target: " + t.pos + " owners " + t.owners + " wealth " + t.wealth);

            // A young nearer nest does not keep the base from a farther nest that can raid.
            near.memory.targets.clear();
            int niN = near.stage;
            int niF = far.stage;
            // A stage-1 nearer nest still learns the base, but the stage-2 farther nest learns it
            // too.
            near.stage = 1;
            far.stage = 2;
            RaidScouting.Survey both = RaidScouting.survey(level, p, false);
            h.m_246336_(both.nest() == near.id && near.memory.targets.size() == 1
                            && far.memory.targets.size() == 1,
                    "A young nearer nest kept the base from the one that can raid: near "
                            + near.memory.targets.size() + ", far " + far.memory.targets.size());
            far.memory.targets.clear();
            near.stage = niN;
            far.stage = niF;

            // By day a zombie sees nothing: it does not tell.
            near.memory.targets.clear();
            // Time 6000 is midday, when a witness sees nothing.
            NestTestKit.time(h, 6000);
            RaidScouting.Survey day = RaidScouting.survey(level, p, false);
            h.m_246336_(!day.witness() && near.memory.targets.isEmpty()
                            && far.memory.targets.isEmpty(),
                    "A base was reported by day");
            h.m_177412_();
        });
    }

    // Thieves and the survivors of a blood moon report bases too.
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_reports", m_177042_ = 200)
    public static void thievesAndSurvivorsReportBases(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = RaidTestKit.dataNest(h, 150);
            ServerPlayer p = RaidTestKit.owner(h, 7, 7);
            BlockPos base = p.m_20183_();
            ItemStack diamond = new ItemStack(Items.f_42415_, 2);
            BlockPos home = RaidTestKit.chest(h, 4, 4, diamond.m_41777_()); // the site looks home

            // The thief remembers the chest it stole from, and saves it.
            GrieferZombie g = h.m_177168_(ModEntities.GRIEFER.get(), 5, 2, 5);
            steal(g, home);
            h.m_246336_(ItemStack.m_41728_(g.m_21205_(), diamond) && home.equals(g.lootFrom),
                    "The Griefer did not steal the diamond: " + g.m_21205_() + " from " + g.lootFrom);
            // The saved tag must hold the stolen-from position packed as a long.
            CompoundTag tag = g.m_20240_(new CompoundTag());
            h.m_246336_(tag.m_128454_("LootFrom") == home.m_121878_(),
                    "The Griefer does not save where it stole");

            h.m_246336_(NestThieves.deliverOutOfSight(level, n, g), "The Griefer could not deliver");
            h.m_246336_(n.memory.targets.size() == 1, "The thief's nest did not learn the base");
            NestMemory.TargetMemory t = n.memory.targets.get(0);
            h.m_246336_(t.pos.equals(base) && "theft".equals(t.src)
                            && t.wealth == Loot.value(diamond)
                            && t.owners.equals(List.of(p.m_20148_())),
                    "The thief's report: " + t.pos + " " + t.src + " " + t.wealth + " " + t.owners);

            // A second thief of the nest steals but is killed before it delivers.
            n.memory.targets.clear();
            GrieferZombie g2 = (GrieferZombie) h.m_177168_(ModEntities.GRIEFER.get(), 9, 2, 5);
            // The second thief is linked to the nest as a thief so its delivery would count.
            NestPopulation.link(level, n, g2, Job.THIEF, true);
            RaidTestKit.chest(h, 4, 4, diamond.m_41777_()); // refill the chest
            steal(g2, home);
            h.m_246336_(NestPopulation.linkOf(g2, n.id) != null && home.equals(g2.lootFrom)
                    && !g2.m_21205_().m_41619_(), "The second thief is not the nest's, or stole nothing");

            // A killed thief does not report the home: no loot reaching the nest.
            g2.m_6074_();
            h.m_246336_(!g2.m_6084_() && n.memory.targets.isEmpty(),
                    "A killed thief reported the base");

            // A survivor taken in at blood moon dawn reports the base.
            Zombie survivor = NestTestKit.waveZombie(h, 9, 9, p);
            NestRecruiting.onBloodMoonDawn(level, List.of(survivor.m_20148_()));
            // Survivors are processed on later ticks; the queue emptying shows the survivor was
            // looked at before the report is checked.
            h.m_177425_().m_177552_(() -> h.m_246336_(NestRecruiting.survivorsQueued() == 0,
                    "The survivor was not looked at")).m_177562_(() -> {
                h.m_246336_(NestTestKit.link(survivor) != null
                                && n.memory.targets.size() == 1,
                        "The survivor's nest did not learn the base: " + n.memory.targets.size());
                NestMemory.TargetMemory s = n.memory.targets.get(0);
                h.m_246336_(s.pos.equals(base) && "survivor".equals(s.src)
                                && s.wealth == 60
                                && s.owners.equals(List.of(p.m_20148_())),
                        "The survivor's report: " + s.pos + " " + s.src + " " + s.wealth);
            }).m_177543_();
        });
    }

    // How targets merge, grow dangerous and are forgotten -- and the one limit on the memory:
    // a nest remembers at most 16 bases, and a new one only replaces a stale one.
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_targets", m_177042_ = 100)
    public static void targetsMergeCapDecayAndForget(GameTestHelper h) {
        setup(h);
        ServerLevel level = h.m_177100_();
        Nest n = RaidTestKit.dataNest(h, 150);
        long now = level.m_46468_() / 24000L;
        UUID ownerA = UUID.randomUUID();
        UUID ownerB = UUID.randomUUID();
        BlockPos p = new BlockPos(1000, 70, 1000);

        // Two reports within 48 blocks merge into one target.
        RaidScouting.note(level, n, p, List.of(ownerA), 100, 9, 20, "census", now);
        NestMemory.TargetMemory t = RaidScouting.note(level, n, p.m_7918_(20, 2, 10), List.of(ownerB), 60, 0, 0,
                "census", now + 1L);
        h.m_246336_(n.memory.targets.size() == 1 && t == n.memory.targets.get(0)
                        && t.pos.equals(new BlockPos(1010, 72, 1005)) && t.owners.equals(List.of(ownerB, ownerA))
                        && t.wealth == 80 && t.seenDay == now + 1L && t.score == 9 && t.extent == 20,
                "A report within 48 did not merge: " + t.pos + " " + t.owners + " wealth " + t.wealth
                        + " score " + t.score);
        // A theft raises wealth to the larger value, 90, instead of averaging.
        RaidScouting.note(level, n, p, List.of(ownerA), 90, 0, 0, "theft", now + 1L);
        h.m_246336_(t.wealth == 90, "A theft's wealth should merge by max: " + t.wealth);
        // Wealth -1 means unknown, so the survivor's report leaves 90 and adds no duplicate owner.
        RaidScouting.note(level, n, p, List.of(ownerA), -1, 0, 0, "survivor", now + 1L);
        h.m_246336_(t.wealth == 90 && t.owners.size() == 2,
                "A survivor's report changed the wealth: " + t.wealth);

        // Deaths near the base make it dangerous; the danger fades with the days.
        RaidScouting.reporting();
        NestEvents.onResidentLost(n, UUID.randomUUID(), t.pos.m_7918_(30, 0, 0), null);
        NestEvents.onResidentLost(n, UUID.randomUUID(), t.pos.m_7918_(30, 0, 0), null);
        // A death 70 blocks away is outside the danger radius; the two at 30 blocks count, giving
        // danger 2, lower by 1 every 3 days.
        NestEvents.onResidentLost(n, UUID.randomUUID(), t.pos.m_7918_(70, 0, 0), null);
        h.m_246336_(t.danger == 2 && t.dangerDay == now && t.dangerEff(now + 3L) == 1
                        && t.dangerEff(now + 6L) == 0,
                "Two deaths near the base: danger " + t.danger + " (day " + t.dangerDay
                        + "), read 1 lower per 3 days");

        // Sixteen bases fill the memory; the fourth is the poorest.
        n.memory.targets.clear();
        for (int i = 0; i < 16; i++) {
            // Bases 200 blocks apart never merge; the one at index 3 has wealth 1 so it is the
            // poorest.
            RaidScouting.note(level, n, p.m_7918_(200 * i, 0, 0), List.of(ownerA), i == 3 ? 1 : 1000, 9, 20,
                    "census", now);
        }
        BlockPos poorest = n.memory.targets.get(3).pos;
        BlockPos newcomer = p.m_7918_(0, 0, 5000);
        // Five days on nothing is stale, so a 17th base is refused and null returned.
        h.m_246336_(RaidScouting.note(level, n, newcomer, List.of(ownerB), 500, 9, 20, "census", now + 5L) == null
                        && n.memory.targets.size() == 16,
                "A 17th base was kept though none was stale");
        // At twelve days every base is stale, and the poorest one gives way to the newcomer.
        NestMemory.TargetMemory replaced = RaidScouting.note(level, n, newcomer, List.of(ownerB), 500, 9, 20,
                "census", now + 12L);
        h.m_246336_(replaced != null && n.memory.targets.size() == 16
                        && n.memory.targets.stream().noneMatch(x -> x.pos.equals(poorest))
                        && n.memory.targets.stream().anyMatch(x -> x.pos.equals(newcomer)),
                "The 17th did not replace the worst stale base");

        // A base without owners is forgotten at once; the others once they are long unseen.
        n.memory.targets.get(0).owners.clear();
        // An ownerless base goes at once, while others under 31 days unseen stay.
        int forgotNow = RaidScouting.forget(n, now + 30L);
        h.m_246336_(forgotNow == 1 && n.memory.targets.size() == 15,
                "An ownerless base was not forgotten: " + forgotNow);
        // At 31 days the 14 bases last seen on day now are forgotten; only the newcomer, seen on
        // now + 12, remains.
        int forgotLater = RaidScouting.forget(n, now + 31L);
        h.m_246336_(n.memory.targets.size() == 1 && n.memory.targets.get(0).pos.equals(newcomer)
                        && forgotLater == 14,
                "Bases not seen for 31 days were kept: " + n.memory.targets.size());
        h.m_177412_();
    }

    // A lived-in place without a bed keeps nests away once its census scores it as a home.
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_home_found", m_177042_ = 100)
    public static void bedlessHomeKeepsNestsAway(GameTestHelper h) {
        setup(h);
        ServerLevel level = h.m_177100_();
        UUID dweller = UUID.randomUUID();
        RaidTestKit.dwell(h, dweller, 7, 7, 10);
        HomeRegistry homes = NestManager.data(level).homes;
        HomeRegistry.Cluster place = homes.get(dweller).clusters.get(0);
        BlockPos gate = BlockPos.m_274561_(place.x, h.m_177449_(new BlockPos(7, 2, 7)).m_123342_(), place.z)
                .m_7918_(100, 0, 0);
        BoundingBox claim = SiteRules.envelope(gate, Direction.NORTH);
        // Before any census the bed-less place is no home, so the gate is allowed.
        h.m_277053_(SiteRules.distances(level, gate, claim, true).contains("base_near"),
                "Without its census the place kept a nest away (1.8.1: not a home)");

        place.score = 9;
        place.scoreDay = level.m_46468_() / 24000L;
        h.m_246336_(SiteRules.distances(level, gate, claim, true).contains("base_near"),
                "A bed-less lived-in base did not keep a nest 100 blocks away");

        // With scouting off the census score no longer makes the place a home.
        SZConfig.testRaidScouting = false;
        h.m_277053_(SiteRules.distances(level, gate, claim, true).contains("base_near"),
                "scouting = false: the block rule still kept the nest away");
        h.m_177412_();
    }
}
