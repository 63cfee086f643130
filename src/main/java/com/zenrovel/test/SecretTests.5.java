package com.zenrovel.test;

import com.zenrovel.SZConfig;
import com.zenrovel.entity.GramoteyZombie;
import com.zenrovel.entity.goal.GramoteyGoal;
import com.zenrovel.nest.HomeRegistry;
import com.zenrovel.nest.Job;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestAccess;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestPopulation;
import com.zenrovel.nest.NestTemp;
import com.zenrovel.nest.build.NestLayout;
import com.zenrovel.nest.raid.Raid;
import com.zenrovel.nest.raid.RaidDirector;
import com.zenrovel.nest.raid.RaidPlanner;
import com.zenrovel.nest.raid.RaidRole;
import com.zenrovel.nest.raid.RaidSettings;
import com.zenrovel.nest.raid.RaidStage;
import com.zenrovel.nest.secret.Chronicle;
import com.zenrovel.nest.secret.Diary;
import com.zenrovel.nest.secret.Extra;
import com.zenrovel.nest.secret.NestExtras;
import com.zenrovel.registry.ModEntities;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Game tests for the nest secrets: the Gramotey and his diary. */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class SecretTests {

    /** Every raid: the Gramotey joins it as the SCRIBE. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_s185_gram_raid", m_177042_ = 100)
    public static void gramoteyGoesWithEveryRaid(GameTestHelper h) {
        setup(h);
        gramoteyOn();
        whenLoaded(h, () -> {
            RaidSettings s = RaidSettings.current();
            List<RaidPlanner.Candidate> base = new ArrayList<RaidPlanner.Candidate>();
            base.addAll(RaidTestKit.virtual("minecraft:zombie#normal", 9));
            base.addAll(RaidTestKit.virtual("minecraft:zombie#warrior", 2));
            base.addAll(RaidTestKit.virtual("zenrovel:screamer#-", 1));
            base.addAll(RaidTestKit.virtual("zenrovel:griefer#-", 2));
            base.addAll(RaidTestKit.virtual("zenrovel:brute#-", 1));
            List<RaidPlanner.Candidate> with = new ArrayList<RaidPlanner.Candidate>(base);
            // Index 3 puts him in the middle of the list, so no result can depend on him being
            // first or last.
            with.add(3, RaidPlanner.Candidate.virtual("zenrovel:gramotey#-"));
            // The pool size counts only the base candidates. With 15 base entries, the pool stays
            // at 15 even though the list holds 16.
            h.m_246336_(RaidPlanner.sized(with) == base.size(),
                    "The Gramotey makes the pool bigger: " + RaidPlanner.sized(with));

            // A banked scribe sleeper with the SCRIBE job must be refused by eligible, whatever
            // the flags say.
            h.m_246336_(RaidPlanner.eligible(RaidPlanner.Candidate.sleeper(UUID.randomUUID(),
                            "zenrovel:gramotey#-", Job.SCRIBE, true, 0), false, true),
                    "His sleeper may not go");

            int target = 8;
            for (int t = 0; t < 3; t++) {
                // Three passes: t = 0 is day in the open, t = 1 is night, and t = 2 is the castle
                // case. Each pass must give exactly one SCRIBE pick.
                boolean night = t == 1, castle = t == 2;
                List<RaidPlanner.Pick> plain = RaidPlanner.compose(base, target, 0, night, true, true, 1, 3, false,
                        castle, s);
                List<RaidPlanner.Pick> got = RaidPlanner.compose(with, target, 0, night, true, true, 1, 3, false,
                        castle, s);
                // Removing only the SCRIBE picks must leave a list equal to the party built
                // without him, in the same order.
                List<RaidPlanner.Pick> rest = got.stream().filter(p -> p.role() != RaidRole.SCRIBE).toList();

                h.m_246336_(RaidTestKit.count(got, RaidRole.SCRIBE) == 1
                                && RaidTestKit.count(got, "zenrovel:gramotey#-") == 1,
                        "Raid " + t + ": the Gramotey is not in the party as its SCRIBE: " + got);
                // With him removed, the SAME party goes: he is an addition, not a swap.
                h.m_246336_(rest.equals(plain), "Raid " + t + ": the others are not the party without him:\n"
                        + rest + "\n" + plain);
            }

            // The config switch keeps him home and leaves the party as it was.
            SZConfig.testGramoteyWithRaids = false;
            // The same call as the "on" pass, so the result must match the base party for an equal
            // call. This shows the switch drops only him and changes nothing else.
            List<RaidPlanner.Pick> off = RaidPlanner.compose(with, target, 0, false, true, true, 1, 3, false, false, s);
            h.m_246336_(RaidTestKit.count(off, "zenrovel:gramotey#-") == 0
                            && off.equals(RaidPlanner.compose(base, target, 0, false, true, true, 1, 3, false, false, s)),
                    "withRaids = false: he went, or the party changed: " + off);
            // Turn the switch back on before the end-to-end half, which needs him to go with the
            // raid.
            SZConfig.testGramoteyWithRaids = true;

            // End to end: in a player's sight the live Gramotey stays out of the party;
            // out of sight he goes with it on paper.
            RaidTestKit.arenaScale();
            // Sight range of 6: the owner 4,4 from the nest counts as watching, until the move 300
            // blocks away.
            SZConfig.testOutOfSight = 6;
            NestTestKit.time(h, 18000L);
            ServerLevel lvl = h.m_177100_();
            Nest nest = RaidTestKit.raidNest(h, 150, 0, NestTemp.HOT);
            NestTestKit.sleeper(h, nest, Items.f_42383_, Job.FORAGER, -1);
            NestTestKit.sleeper(h, nest, Items.f_42383_, Job.FORAGER, -1);
            GramoteyZombie gram = (GramoteyZombie) h.m_177168_(ModEntities.GRAMOTEY.get(), 7, 2, 7);
            NestPopulation.link(lvl, nest, gram, Job.SCRIBE, true);
            UUID gid = gram.m_20148_();
            ServerPlayer owner = RaidTestKit.owner(h, 4, 4);
            Raid raid = RaidTestKit.paperRaid(h, nest,
                    RaidTestKit.target(h, nest, 4, 4, new UUID[]{owner.m_20148_()}));
            // Paper size before the fold. Unseen, he must add exactly one, so the size becomes
            // paper + 1.
            int paper = raid.size;

            // At the muster a live Gramotey is never one of the picks. He joins only by being
            // folded in later.
            h.m_246336_(raid.members.stream().noneMatch(m -> m.role() == RaidRole.SCRIBE)
                            && gram.m_6084_(), "The live Gramotey was picked at the muster");
            RaidTestKit.step(h, nest, lvl.m_46467_());
            h.m_246336_(raid.stage == RaidStage.MUSTER && gram.m_6084_() && !gram.m_213877_()
                            && raid.members.stream().noneMatch(m -> m.role() == RaidRole.SCRIBE),
                    "He went to paper before a player's eyes: stage " + raid.stage + ", alive " + gram.m_6084_());
            // Out of sight, he goes with the party: removed from the level, folded into the paper.
            owner.m_6027_(owner.m_20185_(), owner.m_20186_(), owner.m_20189_() - 300);
            RaidTestKit.step(h, nest, lvl.m_46467_());
            NestBank bank = NestManager.bank(lvl, nest);
            NestBank.Sleeper gone = bank.sleepers.stream().filter(x -> x.uuid.equals(gid)).findFirst().orElse(null);
            // The fold needs all of these: the entity removed, his sleeper's raid set to this
            // raid's id, a SCRIBE member entry, and the size up by one.
            h.m_246336_(gram.m_213877_() && gone != null && gone.raid == raid.id
                            && raid.members.contains(new Raid.Member(gid, RaidRole.SCRIBE))
                            && raid.size == paper + 1,
                    "Unseen, he did not go with the raid: removed " + gram.m_213877_()
                            + ", on paper " + (gone != null ? gone.raid : -1)
                            + ", size " + paper + " -> " + raid.size + ", members " + raid.members);
            // And only one of him: the director may not take a second live one.
            h.m_277053_(RaidDirector.takeLiveScribe(lvl, nest, NestManager.bank(lvl, nest), raid),
                    "A second Gramotey went");
            // Succeed at once. All the checks above ran at load, in one tick.
            h.m_177412_();
        });
    }

    /** A cold raid nest with two forager sleepers in its bank. */
    private static Nest scribeRaidNest(GameTestHelper h, int x, int z) {
        Nest n = RaidTestKit.raidNest(h, x, z, NestTemp.COLD);
        NestTestKit.sleeper(h, n, Items.f_42383_, Job.FORAGER, -1);
        NestTestKit.sleeper(h, n, Items.f_42383_, Job.FORAGER, -1);
        return n;
    }

    /**
     * At the camp the Gramotey keeps a ring of 7 to 13 blocks around the player, takes no target,
     * gets away when the player steps up to him, and neither takes nor breaks anything. The camp
     * is not spotted through him.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_s185_gram_circle", m_177042_ = 800)
    public static void gramoteyCirclesTheRaid(GameTestHelper h) {
        setup(h);
        gramoteyOn();
        RaidTestKit.arenaScale();
        // A cap of 0 on live nest and raid members keeps any others from spawning into the camp.
        // Only the placed Gramotey moves.
        SZConfig.testNestMaxLive = 0;
        SZConfig.testRaidMaxAlive = 0;
        // Sight range of 40 keeps him in the player's sight the whole test, so he is never banked.
        SZConfig.testOutOfSight = 40;
        whenLoaded(h, () -> {
            ServerLevel lvl = h.m_177100_();
            Nest n = scribeRaidNest(h, 150, 0);
            ServerPlayer owner = RaidTestKit.owner(h, 2, 2);
            Raid raid = RaidTestKit.inCamp(h, n, RaidTestKit.target(h, n, 2, 2, new UUID[]{owner.m_20148_()}));
            RaidTestKit.campAt(h, n, raid, 13, 13);
            // Hold the camp so the raid does not move past CAMP while his ring is checked.
            RaidTestKit.holdCamp(raid);
            EntityType<?> gt = ModEntities.GRAMOTEY.get();
            GramoteyZombie gram = RaidTestKit.member(h, n, raid,
                    (GramoteyZombie) h.m_177168_(gt, 13, 2, 9), RaidRole.SCRIBE);
            BlockPos chest = RaidTestKit.chest(h, 12, 2, new ItemStack(Items.f_42416_, 3));
            BlockPos stock = h.m_177449_(new BlockPos(6, 2, 12));
            lvl.m_7731_(stock, Blocks.f_50705_.m_49966_(), 3);
            // A one-element array, so the lambdas below can write the largest distance seen.
            double[] farthest = {0};
            h.m_177425_()
                    .m_177552_(() -> {
                        double d = gram.m_20270_(owner);
                        h.m_246336_(d >= 7.0 && d <= 13.0,
                                "Not in his ring yet: " + d + " at " + RaidTestKit.rel(h, gram.m_20183_()));
                    })
                    // For eight seconds he keeps his ring and takes no target.
                    .m_177559_(160, () -> {
                        // Check the ring once a second, every 20 ticks, to give his path time
                        // between checks. The no-target check still runs every tick.
                        if (lvl.m_46467_() % 20 == 0L) {
                            double d = gram.m_20270_(owner);
                            h.m_246336_(d >= 7.0 && d <= 13.0,
                                    "Out of his ring: " + d + " at " + RaidTestKit.rel(h, gram.m_20183_())
                                            + ", stage " + raid.stage);
                        }
                        h.m_246336_(gram.m_5448_() == null, "He took a target");
                    })
                    // The player steps up to two blocks from him.
                    .m_177562_(() -> {
                        // A point 2 blocks from him on the line toward the owner. Moving there
                        // puts the player right beside him.
                        Vec3 away = gram.m_20182_().m_82549_(owner.m_20182_().m_82546_(gram.m_20182_())
                                .m_82541_().m_82490_(2.0));
                        owner.m_6027_(away.f_82479_, owner.m_20186_(), away.f_82481_);
                    })
                    .m_177559_(40, () -> farthest[0] = Math.max(farthest[0], gram.m_20270_(owner)))
                    .m_177562_(() -> {
                        // He starts 2 blocks away, so at least 5 means he moved at least 3 blocks
                        // off within 40 ticks.
                        h.m_246336_(farthest[0] >= 5.0,
                                "He did not get away from the player: " + farthest[0]);
                        Container box = (Container) lvl.m_7702_(chest);
                        // The chest must still hold exactly 3 of the item in slot 0, and the
                        // placed block must be unchanged.
                        h.m_246336_(box != null && box.m_8020_(0).m_150930_(Items.f_42416_)
                                        && box.m_8020_(0).m_41613_() == 3
                                        && lvl.m_8055_(stock).m_60713_(Blocks.f_50705_),
                                "He took or broke something");
                        h.m_246336_(raid.stage == RaidStage.CAMP,
                                "The camp was spotted through him: " + raid.stage);
                    })
                    .m_177543_();
        });
    }

    /**
     * In the retreat the Gramotey heads home by a way that loads no chunks, stays in the party,
     * and is banked once he is out of sight.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_s185_gram_dawn", m_177042_ = 900)
    public static void gramoteyRunsHomeAtDawn(GameTestHelper h) {
        setup(h);
        gramoteyOn();
        RaidTestKit.arenaScale();
        SZConfig.testNestMaxLive = 0;
        SZConfig.testRaidMaxAlive = 0;
        // Sight range of 32 matches the 32-block check at tick 200. He must still be watched then,
        // so he is not banked early.
        SZConfig.testOutOfSight = 32;
        whenLoaded(h, () -> {
            ServerLevel lvl = h.m_177100_();
            // The nest is 200 blocks out on z, so its gate chunk starts unloaded. The test
            // requires that it stays unloaded.
            Nest n = scribeRaidNest(h, 0, 200);
            ServerPlayer owner = RaidTestKit.owner(h, 7, 2);
            Raid raid = RaidTestKit.inCamp(h, n, RaidTestKit.target(h, n, 7, 2, new UUID[]{owner.m_20148_()}));
            RaidTestKit.campAt(h, n, raid, 7, 12);
            EntityType<?> gt = ModEntities.GRAMOTEY.get();
            GramoteyZombie gram = RaidTestKit.member(h, n, raid,
                    (GramoteyZombie) h.m_177168_(gt, 7, 2, 4), RaidRole.SCRIBE);
            RaidTestKit.assault(h, n, raid);
            RaidDirector.stop(lvl, n);
            h.m_246336_(raid.stage == RaidStage.RETREAT, "Not in the retreat: " + raid.stage);

            BlockPos home = n.gate();
            double start = Math.sqrt(HomeRegistry.horizontalSq(gram.m_20185_(), gram.m_20189_(), home));
            // This must hold before the retreat. Otherwise the later check could not show that his
            // path kept the chunk from loading.
            h.m_277053_(NestAccess.loaded(lvl, home), "The far nest's gate chunk is loaded");
            // His way home must not load chunks.
            GramoteyGoal gg = (GramoteyGoal)
                    gram.f_21345_.m_148105_().stream().map(w -> w.m_26015_())
                            .filter(g -> g instanceof GramoteyGoal).findFirst().orElseThrow();
            // The goal found on the entity must plan his run home without loading chunks.
            h.m_246336_(gg.run().noLoad(), "His way home may load chunks");

            UUID gid = gram.m_20148_();
            h.m_177425_()
                    .m_177546_(200, () -> {
                        // After ten seconds he is over five blocks nearer home, still in sight and in the party.
                        double now = Math.sqrt(HomeRegistry.horizontalSq(gram.m_20185_(), gram.m_20189_(), home));
                        // More than 5 blocks nearer after 200 ticks, and still alive.
                        h.m_246336_(gram.m_6084_() && now < start - 5.0,
                                "He did not run home: " + start + " -> " + now
                                        + " at " + RaidTestKit.rel(h, gram.m_20183_()));
                        h.m_246336_(gram.m_20270_(owner) <= 32.0,
                                "The player lost him: " + gram.m_20270_(owner));
                        h.m_246336_(raid.members.stream().anyMatch(m -> m.uuid().equals(gid)),
                                "Not a member of the party any more");
                        // And nobody loads his home for him.
                        h.m_277053_(NestAccess.loaded(lvl, home), "His way home loaded his gate's chunk");
                        // The player goes far away, so that he can be banked.
                        owner.m_6027_(owner.m_20185_(), owner.m_20186_(), owner.m_20189_() - 300);
                    })
                    .m_177552_(() -> h.m_246336_(
                            gram.m_213877_()
                                    && NestManager.bank(lvl, n).sleepers.stream()
                                    .anyMatch(s -> s.uuid.equals(gid)),
                            "Not banked out of sight: alive " + gram.m_6084_()
                                    + ", stage " + raid.stage))
                    .m_177543_();
        });
    }

    /**
     * In a built study the Gramotey walks to his seat and writes there; a player beside the seat
     * makes him flee, and he comes back once the player leaves.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_s185_gram_desk", m_177042_ = 900)
    public static void gramoteyWritesAtHisDesk(GameTestHelper h) {
        setup(h);
        gramoteyOn();
        whenLoaded(h, () -> {
            ServerLevel lvl = h.m_177100_();
            Nest n = SecretTestKit.builtStudy(h);
            NestTestKit.forceTemp(n, NestTemp.HOT);
            Extra study = NestExtras.of(n, "study");
            h.m_246336_(study != null && study.state == 2
                    && study.seatPos() != null && study.face != null, "No study");

            // He starts in the nest's great hall, linked to the nest as its scribe.
            NestLayout layout = NestManager.layout(n);
            BlockPos hall = layout.anchors().greatHall;
            // Built by hand and placed at the hall's block center. The test starts him far from
            // the seat, so the walk there is part of what is tested.
            GramoteyZombie g = (GramoteyZombie) ModEntities.GRAMOTEY.get().m_20615_(lvl);
            g.m_6027_(hall.m_123341_() + 0.5, hall.m_123342_(), hall.m_123343_() + 0.5);
            lvl.m_7967_(g);
            NestPopulation.link(lvl, n, g, Job.SCRIBE, true);

            BlockPos seat = study.seatPos();
            Vec3 seatAt = Vec3.m_82539_(seat);
            ServerPlayer[] player = {null};
            h.m_177425_()
                    // He walks there on his own, and holds the seat.
                    .m_177552_(() -> h.m_246336_(g.m_20182_().m_82554_(seatAt) <= 1.5,
                            "Not at his seat: " + g.m_20182_().m_82554_(seatAt)
                                    + " at " + g.m_20183_().m_121996_(seat).m_123344_()
                                    + " from it, phase " + NestTestKit.link(g).phase
                                    + ", post " + NestTestKit.link(g).post))
                    .m_177559_(40, () -> h.m_246336_(g.m_20182_().m_82554_(seatAt) <= 1.5 && g.m_6084_(),
                            "He left his seat on his own"))
                    .m_177552_(() -> h.m_246336_(g.act() == 1,
                            "Not writing at his seat: act " + g.act()))
                    // A player stands beside the seat: he flees.
                    .m_177562_(() -> {
                        // The block next to the seat, one turn from the study's facing. That
                        // stands the player beside the seat, not on it.
                        BlockPos after = seat.m_121945_(study.face.m_122427_());
                        player[0] = NestTestKit.player(h, 0, 0);
                        player[0].m_6027_(after.m_123341_() + 0.5, after.m_123342_(), after.m_123343_() + 0.5);
                    })
                    .m_177552_(() -> h.m_246336_(g.act() == 2,
                            "Not fleeing from the player: act " + g.act()))
                    .m_177552_(() -> h.m_246336_(g.m_20182_().m_82554_(seatAt) > 2.5,
                            "He stays at his seat with a player beside him: " + g.m_20182_().m_82554_(seatAt)))
                    // And goes back once they leave.
                    .m_177562_(() -> ZenroVelTests.leave(h, player[0]))
                    .m_177552_(() -> h.m_246336_(g.m_6084_() && g.m_20182_().m_82554_(seatAt) <= 1.5,
                            "Not back at his seat: " + g.m_20182_().m_82554_(seatAt)))
                    .m_177543_();
        });
    }

    /**
     * Only a real player's kill drops a diary: a mob, a fall or a fake player leaves none. The
     * death is noted in the nest's chronicle.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_s185_diary_drop", m_177042_ = 100)
    public static void diaryDropsOnlyForAPlayer(GameTestHelper h) {
        setup(h);
        gramoteyOn();
        whenLoaded(h, () -> {
            ServerLevel lvl = h.m_177100_();
            Nest n = RaidTestKit.dataNest(h, 120);
            ServerPlayer player = NestTestKit.player(h, 3, 3);
            // A helmeted zombie to deal the mob kill.
            Zombie attacker = (Zombie) h.m_177168_(EntityType.f_20501_, 3, 2, 12);
            // A zombie that can deal the mob kill without burning.
            attacker.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42407_));
            // Spawns a Gramotey at x, kills him with the source, and counts (and clears) the diaries he drops.
            BiFunction<Integer, DamageSource, Long> harm = (x, source) -> {
                GramoteyZombie g = (GramoteyZombie) h.m_177168_(ModEntities.GRAMOTEY.get(), x, 2, 7);
                NestPopulation.link(lvl, n, g, Job.SCRIBE, true);
                // 100 damage kills him outright, so the drop comes from a single death.
                g.m_6469_(source, 100f);
                h.m_246336_(!g.m_6084_(), "He did not die");
                List<ItemEntity> drop = lvl.m_6443_(ItemEntity.class,
                        new AABB(g.m_20183_()).m_82400_(3.0),
                        e -> Diary.isDiary(e.m_32055_()));
                // Remove the counted diaries, so a later kill nearby cannot count them again.
                drop.forEach(Entity::m_146870_);
                return (long) drop.size();
            };

            // A player's kill: one diary.
            long byPlayer = harm.apply(3, lvl.m_269111_().m_269075_(player));
            h.m_246336_(byPlayer == 1, "Killed by a player: " + byPlayer + " diaries");
            // A player's kill must set the scribe's death day to today and add a "scribe_died"
            // entry to today's chronicle.
            h.m_246336_(n.scribe.died == Chronicle.day(lvl)
                            && n.chronicle.today.stream().anyMatch(e -> e.code().equals("scribe_died")),
                    "His death was not noted: " + n.scribe.died);

            // A mob or a fall leaves none.
            long byZombie = harm.apply(6, lvl.m_269111_().m_269333_(attacker));
            long byFall = harm.apply(9, lvl.m_269111_().m_268989_());
            // With fake players no longer allowed, this player counts as fake. The same player
            // source must then give no diary.
            SZConfig.testNestFakePlayers = false;
            // The switch is not set back, so this must stay the last kill in the test.
            long byFake = harm.apply(12, lvl.m_269111_().m_269075_(player));
            h.m_246336_(byZombie == 0 && byFall == 0 && byFake == 0,
                    "Diaries without a real player: zombie " + byZombie
                            + ", fall " + byFall + ", fake player " + byFake);

            h.m_177412_();
        });
    }

}
