/*
 * Game tests that drive raid planning, raid death bookkeeping, the captain's healer mark, dossiers
 * and mercenary looks through their public entry points. Each check pairs a condition with a
 * failure message. Every test calls setup first and then sets static SZConfig test switches before
 * any work, because the code under test reads those globals. The world-bound tests run their body
 * inside ZenroVelTests.whenLoaded. Three tests first check the mercenary-aware result and only
 * then switch testMercRaidReaction off to re-check the same input. That order matters, since the
 * switch is global and stays off for the rest of that test.
 */
package com.zenrovel.test;

import com.zenrovel.SZConfig;
import com.zenrovel.merc.MercKind;
import com.zenrovel.merc.MercLook;
import com.zenrovel.merc.MercMerit;
import com.zenrovel.merc.MercMode;
import com.zenrovel.merc.MercRank;
import com.zenrovel.merc.MercRegistry;
import com.zenrovel.merc.Mercenary;
import com.zenrovel.merc.goal.MarkHealerGoal;
import com.zenrovel.nest.Job;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestTemp;
import com.zenrovel.nest.hq.Dossiers;
import com.zenrovel.nest.raid.Lesson;
import com.zenrovel.nest.raid.Raid;
import com.zenrovel.nest.raid.RaidDirector;
import com.zenrovel.nest.raid.RaidPlanner;
import com.zenrovel.nest.raid.RaidRole;
import com.zenrovel.registry.ModEntities;
import com.zenrovel.warrior.WarriorKind;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.Items;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for mercenaries against raids: lessons from their kills, party sizing,
 * the captain's mark on the medic, dossiers and looks.
 */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class MercRaidTests {
    /**
     * Passed into every test's annotation, so all five tests share this one value.
     */
    private static final String ARENA = "arena";
    private static final String SHIELD = "minecraft:zombie#warrior:iron+shield";

    /**
     * Each test calls this as its very first step, ahead of its own SZConfig changes and any world
     * work.
     */
    static void setup(GameTestHelper h) { ZenroVelTests.setup(h); }

    /** A mercenary standing still without AI at the given spot. */
    private static Mercenary shooter(GameTestHelper h, MercKind kind, int rx, int rz) {
        Mercenary m = ModEntities.MERCENARY.get().m_20615_(h.m_177100_());
        // Turns the arena-relative spot into an absolute one; y is fixed at 2 for every shooter,
        // only x and z vary.
        BlockPos at = h.m_177449_(new BlockPos(rx, 2, rz));
        // Adding 0.5 to x and z puts the entity in the middle of the block rather than on its
        // corner, e.g. relative (6, 7) lands at the block's x + 0.5, z + 0.5.
        m.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, 0, 0);
        m.m_21557_(true);
        h.m_177100_().m_7967_(m);
        return m;
    }

    /** A fresh zombie enlisted as a fighter of the raid. */
    private static Zombie raider(GameTestHelper h, Nest n, Raid r, int dx, int dz) {
        // Builds the zombie at (dx, dz) through MercTestKit and hands it to RaidTestKit.member as
        // a FIGHTER, returning what member returns so the caller can damage it and watch the
        // raid's counters.
        return RaidTestKit.member(h, n, r, MercTestKit.zombie(h, dx, dz), com.zenrovel.nest.raid.RaidRole.FIGHTER);
    }

    /** A mercenary's kill counts as a golem death and teaches GOLEMS; with raidReaction off it is a ranged one. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_194_raid_lesson", m_177042_ = 200)
    public static void mercenaryKillsTeachGolems(GameTestHelper h) {
        setup(h);
        RaidTestKit.arenaScale();
        // Both caps are zeroed before the world loads, ahead of any nest or raid being built.
        SZConfig.testNestMaxLive = 0;
        SZConfig.testRaidMaxAlive = 0;
        ZenroVelTests.whenLoaded(h, () -> {
            var sl = h.m_177100_();
            Nest n = RaidTestKit.raidNest(h, 150, 0, NestTemp.COLD);
            NestTestKit.sleeper(h, n, Items.f_42383_, Job.FORAGER, -1);
            NestTestKit.sleeper(h, n, Items.f_42383_, Job.FORAGER, -1);
            // The target is tied to this player's UUID, and the owner stands at (3, 7), the same
            // spot the target is made for.
            ServerPlayer owner = RaidTestKit.owner(h, 3, 7);
            var tm = RaidTestKit.target(h, n, 3, 7, owner.m_20148_());
            // The raid steps run in a fixed order (in camp, camp moved to (12, 7), then assault)
            // before either raider is enlisted, so both kills land after the assault call.
            Raid r = RaidTestKit.inCamp(h, n, tm);
            RaidTestKit.campAt(h, n, r, 12, 7);
            RaidTestKit.assault(h, n, r);
            // The crossbowman at x = 6 stands between the target at x = 3 and the raiders at x =
            // 10.
            Mercenary merc = shooter(h, MercKind.CROSSBOWMAN, 6, 7);
            Zombie zm = raider(h, n, r, 10, 4);
            Zombie zm2 = raider(h, n, r, 10, 10);

            // A kill by the mercenary's bolt counts as a golem death, not a ranged one.
            int lost = r.lost;
            // 1000 damage is far above a zombie's health, so one hit is enough for the kill; the
            // arrow is built with the mercenary as its shooter, and the mercenary is also passed
            // as the source.
            zm.m_6469_(sl.m_269111_().m_269418_(new Arrow(sl, merc), merc), 1000f);
            h.m_246336_(zm.m_21224_() && r.lost == lost + 1, "The first raider did not die");
            h.m_246336_(r.deaths.golem == 1 && r.deaths.ranged == 0, "A mercenary's bolt: golem "
                    + r.deaths.golem + ", ranged " + r.deaths.ranged);
            // The lesson has to follow from a single death, one loss out of one.
            h.m_246336_(Lesson.GOLEMS.in(com.zenrovel.nest.raid.RaidPlanner.lessonsOf(r)),
                "One death of one by a mercenary taught no GOLEMS");

            // raidReaction off: the same kill counts as a ranged death.
            SZConfig.testMercRaidReaction = false;
            zm2.m_6469_(sl.m_269111_().m_269418_(new Arrow(sl, merc), merc), 1000f);
            // The counters are cumulative: golem stays at 1 from the first kill and ranged rises
            // from 0 to 1, so the second kill was booked as ranged only.
            h.m_246336_(r.deaths.golem == 1 && r.deaths.ranged == 1,
                "raidReaction off: golem " + r.deaths.golem + ", ranged " + r.deaths.ranged);

            // The raid is stopped and the mercenary removed before the test is marked passed.
            RaidDirector.stop(sl, n);
            merc.m_146870_();
            h.m_177412_();
        });
    }

    /** Mercenaries at the target grow the raid party, and crossbowmen bring the shieldbearer along. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_194_raid_party", m_177042_ = 100)
    public static void raidPartyGrowsWithMercenaries(GameTestHelper h) {
        setup(h);
        // Warrior kinds are switched on first, because the pool below is made of warrior zombies
        // such as iron and iron+shield.
        WarriorTestKit.on();
        com.zenrovel.nest.raid.RaidSettings s = com.zenrovel.nest.raid.RaidSettings.DEFAULTS;
        // A pool of iron men, a single shieldbearer and plain zombies.
        List<com.zenrovel.nest.raid.RaidPlanner.Candidate> pool = new ArrayList<>();
        // The pool holds 17 candidates: 10 iron warriors, 1 shieldbearer and 6 plain zombies.
        pool.addAll(RaidTestKit.virtual("minecraft:zombie#warrior:iron", 10));
        pool.addAll(RaidTestKit.virtual("minecraft:zombie#warrior:iron+shield", 1));
        pool.addAll(RaidTestKit.virtual("minecraft:zombie#normal", 6));
        // The pool's sized value is the base fed into partySize below.
        int size = com.zenrovel.nest.raid.RaidPlanner.sized(pool);

        // The two calls differ only in the last two counts before the settings: 0 and 0 for no
        // mercenaries, 5 and 3 for five mercenaries of which three are crossbowmen.
        List<RaidPlanner.Pick> quiet = RaidPlanner.party(pool, false, 0, 0, false, false, false, true, 3, 0, 0, s);
        List<RaidPlanner.Pick> met = RaidPlanner.party(pool, false, 0, 0, false, false, false, true, 3, 5, 3, s);
        // Five mercenaries at the target must add exactly two to the party, so with a quiet party
        // of n the expected size is n + 2.
        h.m_246336_(!quiet.isEmpty() && met.size() == quiet.size() + 2,
            "5 mercenaries: " + quiet.size() + " -> " + met.size());
        h.m_246336_(RaidTestKit.count(quiet, "minecraft:zombie#warrior:iron+shield") == 0,
            "Without crossbowmen the shieldbearer went: " + quiet);
        // With crossbowmen the shieldbearer leads the fighters.
        int firstFighter = -1;
        // Finds the index of the first pick with the FIGHTER role; -1 stays if none exists, which
        // fails the check below.
        for (int i = 0; i < met.size(); i++) if (met.get(i).role() == RaidRole.FIGHTER) { firstFighter = i; break; }
        h.m_246336_(firstFighter >= 0 && "minecraft:zombie#warrior:iron+shield".equals(met.get(firstFighter).who().kind())
            && RaidTestKit.count(met, "minecraft:zombie#warrior:iron+shield") == 1,
            "3 crossbowmen: the first fighter is not the shieldbearer: " + met);

        // Mercenaries add at most four, and the party stays within its bounds.
        h.m_246336_(RaidPlanner.partySize(size, false, 0, 0, false, false, 20, s) == RaidPlanner.partySize(size, false, 0, 0, false, false, s) + 4,
            "20 mercenaries did not cap at +4");
        // A pool of 200 with 9 mercenaries must land exactly on the cap (maxPartyBloodMoon when
        // the first flag is true, maxParty when it is false), so mercenary growth never pushes
        // past either cap; with the fifth flag true, 30 must give at most 10.
        h.m_246336_(RaidPlanner.partySize(200, true, 0, 0, false, false, 9, s) == s.maxPartyBloodMoon()
            && RaidPlanner.partySize(200, false, 0, 0, false, false, 9, s) == s.maxParty()
            && RaidPlanner.partySize(30, false, 0, 0, true, false, 9, s) <= 10,
            "Bounds: moon " + RaidPlanner.partySize(200, true, 0, 0, false, false, 9, s)
                + ", normal " + RaidPlanner.partySize(200, false, 0, 0, false, false, 9, s));

        // raidReaction off: the old party, even with mercenaries at the target.
        SZConfig.testMercRaidReaction = false;
        // Same arguments as the met call, so any difference from it comes only from the switch.
        List<RaidPlanner.Pick> off = RaidPlanner.party(pool, false, 0, 0, false, false, false, true, 3, 5, 3, s);
        h.m_246336_(off.size() == quiet.size() && RaidTestKit.count(off, "minecraft:zombie#warrior:iron+shield") == 0,
            "raidReaction off still reckoned: " + off);

        // The mercenary counts survive a save; a base without them loads with none.
        com.zenrovel.nest.NestMemory mem = new com.zenrovel.nest.NestMemory();
        // The constructor values only fill the record; the checks below are on mercs and mercX,
        // which are set after construction.
        var tm = new com.zenrovel.nest.NestMemory.TargetMemory(BlockPos.f_121853_, java.util.UUID.randomUUID(), 500, 0, 0L, 0L);
        // mercX matches the crossbowman count: 3 of 5 here, just as 2 crossbowmen give mercX 2 in
        // the dossier test.
        tm.mercs = 5; tm.mercX = 3;
        mem.targets.add(tm);
        // A save followed by load must return the same counts, 5 and 3.
        var saved = mem.save();
        var back = com.zenrovel.nest.NestMemory.load(saved).targets.get(0);
        h.m_246336_(back.mercs == 5 && back.mercX == 3, "Saved: " + back.mercs + "/" + back.mercX);
        // Zeroed counts must also come back as zero after a round trip, the state a base without
        // mercenaries has.
        tm.mercs = 0; tm.mercX = 0;
        var old = com.zenrovel.nest.NestMemory.load(mem.save()).targets.get(0);
        h.m_246336_(old.mercs == 0 && old.mercX == 0, "An old base has mercenaries: " + old.mercs);
        h.m_177412_();
    }

    /** Once the medic heals, the captain marks him and the whole squad turns on him. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_194_captain_mark", m_177042_ = 400)
    public static void captainMarksTheHealer(GameTestHelper h) {
        setup(h);
        WarriorTestKit.on();
        // Set before the world loads, like every other switch here.
        SZConfig.testBerserkHealth = 0;
        ZenroVelTests.whenLoaded(h, () -> {
            MercTestKit.on();
            MercTestKit.night(h);
            ServerPlayer player = MercTestKit.owner(h, 16, 16, 12, 8);
            // The guard is wounded, so the medic has someone to bandage.
            Mercenary merc = MercTestKit.hire(h, player, MercKind.MAN_AT_ARMS, MercTestKit.bed(h, 16, 1));
            MercTestKit.place(h, merc, 15, 2, 7, MercMode.STAND);
            merc.m_21153_(15f);
            Mercenary medic = MercTestKit.hire(h, player, MercKind.MEDIC, MercTestKit.bed(h, 12, 1));
            MercTestKit.place(h, medic, 12, 2, 7, MercMode.STAND);
            player.m_143403_(net.minecraft.world.level.GameType.CREATIVE);

            // The captain stands at x = 2 and the squad at x = 4 in rows 4, 7 and 10, while the
            // medic is at x = 12, so the squad lies between captain and medic.
            Zombie cap = WarriorTestKit.warrior(h, WarriorKind.CAPTAIN, 2, 7);
            WarriorTestKit.still(h, cap);
            // The captain's squad, between him and the medic.
            List<Zombie> squad = new ArrayList<>();
            for (int dz : new int[]{ 4, 7, 10 }) squad.add(MercTestKit.zombie(h, 4, dz));

            // Until the medic heals, no squad member may take a target; then all of them must target the medic.
            final long[] healed = { -1 };
            h.m_177425_().m_177552_(() -> {
                // The tick is recorded only on the first heal seen; healedAt > 0 is taken as the
                // sign that the medic has healed.
                if (healed[0] < 0 && medic.healedAt > 0) healed[0] = h.m_177100_().m_46467_();
                // Before the heal every squad member must have no target; once healed[0] is set
                // this check always passes.
                h.m_246336_(healed[0] > 0 || squad.stream().allMatch(z -> z.m_5448_() == null),
                    "A squad member took a target unmarked");
                // The failure message carries the mark counter, the heal tick and every target, so
                // a timeout shows how far the mark got.
                h.m_246336_(squad.stream().allMatch(z -> z.m_5448_() == medic),
                    "(not marked yet: marks " + MarkHealerGoal.marked + ", healed " + medic.healedAt
                        + ", captain's target " + String.valueOf(cap.m_5448_()) + ", squad's "
                        + String.valueOf(squad.stream().map(z -> String.valueOf(z.m_5448_())).toList()) + ")");
            }).m_177562_(() -> {
                long now = h.m_177100_().m_46467_();
                // The mark must come within 100 ticks of the first heal; e.g. a heal at tick 1000
                // and a check at tick 1080 passes, while 1120 fails.
                h.m_246336_(healed[0] > 0 && now - healed[0] <= 100, "Marked " + (now - healed[0]) + " ticks after the bandage");
                // marked is a static counter on MarkHealerGoal, and exactly one mark is expected,
                // not one per squad member.
                h.m_246336_(MarkHealerGoal.marked == 1, "Marks: " + MarkHealerGoal.marked);
                h.m_246336_(merc.m_6084_() && medic.m_6084_(), "A mercenary died");

                // The captain and squad are removed after the checks so they do not outlive the
                // test.
                cap.m_146870_();
                squad.forEach(net.minecraft.world.entity.Entity::m_146870_);
            }).m_177543_();
        });
    }

    /** A scouted base notes its mercenaries, and the dossier keeps and shows the count. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_194_dossier", m_177042_ = 100)
    public static void dossierCountsMercenaries(GameTestHelper h) {
        setup(h);
        // Both switches must be on before the world loads.
        SZConfig.testHq = true;
        SZConfig.testDossiers = true;
        ZenroVelTests.whenLoaded(h, () -> {
            var sl = h.m_177100_();
            Nest n = RaidTestKit.raidNest(h, 150, 0, NestTemp.COLD);
            // A bare UUID acts as the owner, with no player behind it.
            java.util.UUID who = java.util.UUID.randomUUID();
            // Records near the arena.
            BlockPos at = h.m_177449_(new BlockPos(3, 2, 7));
            // Two crossbowmen and a man-at-arms of this owner, and a far medic of another.
            var reg = MercRegistry.of(sl);
            MercKind[] kinds = { MercKind.CROSSBOWMAN, MercKind.CROSSBOWMAN, MercKind.MAN_AT_ARMS };
            for (int i = 0; i < kinds.length; i++) {
                var rec = new MercRegistry.Record(java.util.UUID.randomUUID(), who);
                // Each record moves one block further along x and sits two blocks along z from the
                // base spot, so all three are close to the target.
                rec.kind = kinds[i]; rec.pos = at.m_7918_(i, 0, 2);
                rec.base = rec.bed = rec.pos;
                reg.put(rec);
            }
            // This medic differs from the others in two ways: another owner and 300 blocks away,
            // so it must not be counted.
            var lost = new MercRegistry.Record(java.util.UUID.randomUUID(), java.util.UUID.randomUUID());
            lost.kind = MercKind.MEDIC; lost.pos = lost.base = lost.bed = at.m_7918_(300, 0, 0);
            reg.put(lost);

            // Noting the target must count only this owner's records: 3 mercenaries, 2 of them
            // crossbowmen.
            var tm = RaidTestKit.target(h, n, 3, 7, who);
            h.m_246336_(tm.mercs == 3 && tm.mercX == 2, "The base noted with mercenaries " + tm.mercs
                + ", crossbowmen " + tm.mercX);

            // The count goes to the dossier entry and is kept there.
            long now = com.zenrovel.nest.secret.Chronicle.day(sl);
            Dossiers.mapped(sl, n, tm, now);
            var e = n.dossiers.find(who);
            // Bit 0x100 marks an entry with mercenaries, and the per-kind counts [2, 1, 0] match
            // crossbowman, man-at-arms and medic, the foreign medic adding nothing.
            h.m_246336_(e != null && (e.flags & 0x100) != 0 && e.mercs[0] == 2 && e.mercs[1] == 1 && e.mercs[2] == 0,
                "The entry: " + (e == null ? "none" : e.flags + " " + java.util.Arrays.toString(e.mercs)));
            // The entry's lines include the mercenaries line.
            boolean line = false;
            // Looks for a translatable line with the mercenaries key, which must carry two
            // arguments, the first being the total of 3.
            for (var c : Dossiers.lines(n, e, now)) {
                net.minecraft.network.chat.ComponentContents cc = c.m_214077_();
                if (cc instanceof net.minecraft.network.chat.contents.TranslatableContents tc && "zenrovel.dossier.mercs".equals(tc.m_237508_()))
                    line = tc.m_237523_().length == 2 && Integer.valueOf(3).equals(tc.m_237523_()[0]);
            }
            h.m_246336_(line, "No \u00ab\u041d\u0430\u0438\u043c\u043d\u0438\u043a\u0438: 3\u00bb line: " + Dossiers.lines(n, e, now));
            // A fresh lookup shows the count is kept in the nest's dossiers, not only in the local
            // entry.
            var back = n.dossiers.find(who);
            h.m_246336_(back != null && back.mercs[0] == 2, "The count is not kept");

            // raidReaction off: a nest counts no one.
            SZConfig.testMercRaidReaction = false;
            // Recounting the same entry with the switch off must clear bit 0x100 and make
            // mercsLine return null.
            Dossiers.mercs(sl, e);
            h.m_246336_((e.flags & 0x100) == 0 && Dossiers.mercsLine(e) == null, "raidReaction off: still counted");
            h.m_177412_();
        });
    }

    /** The look follows kind, rank and gear; synced state and the resources are checked too. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_194_looks", m_177042_ = 100)
    public static void mercenaryLooksFollowTheGear(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            MercTestKit.on();
            MercTestKit.night(h);
            // Low merit thresholds so the ranks come quickly.
            SZConfig.testVeteranMerit = 2;
            SZConfig.testHeroMerit = 4;
            ServerPlayer player = MercTestKit.owner(h, 8, 13, 8, 8);
            Mercenary medic = MercTestKit.hire(h, player, MercKind.MEDIC, MercTestKit.bed(h, 4, 11));
            medic.m_6096_(player, net.minecraft.world.InteractionHand.MAIN_HAND);
            MercMerit.add(medic, 4);

            // A fresh entity reads kind, mode and rank from the synced data alone.
            Mercenary again = ModEntities.MERCENARY.get().m_20615_(h.m_177100_());
            // Packed data can be null, so the copy into the fresh entity is guarded; kind, mode
            // and rank must then come from this copy alone.
            var packed = medic.m_20088_().m_252804_();
            if (packed != null) again.m_20088_().m_135356_(packed);
            h.m_246336_(again.kind() == MercKind.MEDIC && again.mode() == MercMode.STAND
                && again.rank() == MercRank.VETERAN,
                "Synced: " + again.kind() + " " + again.mode() + " " + again.rank());
            again.m_146870_();

            // The renderer's rules, checked without entities.
            h.m_246336_(!MercLook.hat(MercKind.CROSSBOWMAN, true, MercRank.HERO)
                && MercLook.hat(MercKind.MEDIC, false, MercRank.NOVICE), "The hat under a helmet");
            // Only HERO gets the plume.
            h.m_246336_(MercLook.plume(MercRank.HERO) && !MercLook.plume(MercRank.VETERAN)
                && !MercLook.plume(MercRank.NOVICE), "The plume");
            // A veteran shows the badge and a novice does not.
            h.m_246336_(MercLook.badge(MercRank.VETERAN) && !MercLook.badge(MercRank.NOVICE), "The badge");
            // Only a hero with the flag false gets the cape; the same hero with the flag true, or
            // a veteran, does not.
            h.m_246336_(MercLook.cape(MercRank.HERO, false) && !MercLook.cape(MercRank.HERO, true)
                && !MercLook.cape(MercRank.VETERAN, false), "The cape");
            // Only a crossbowman with the flag true shows the back crossbow; a man-at-arms never
            // does, whatever the flag.
            h.m_246336_(MercLook.backCrossbow(MercKind.CROSSBOWMAN, true)
                && !MercLook.backCrossbow(MercKind.CROSSBOWMAN, false)
                && !MercLook.backCrossbow(MercKind.MAN_AT_ARMS, true), "The back crossbow");
            h.m_246336_(!MercLook.inHand(MercKind.CROSSBOWMAN, true, false, false)
                && MercLook.inHand(MercKind.CROSSBOWMAN, true, true, false)
                && MercLook.inHand(MercKind.MAN_AT_ARMS, false, false, false)
                && !MercLook.inHand(MercKind.MAN_AT_ARMS, false, true, true), "The crossbow in his hands");

            // Every texture and model the mercenaries use is in the resources.
            ClassLoader cl = MercRaidTests.class.getClassLoader();
            List<String> gone = new ArrayList<>();
            for (String path : new String[]{
                "textures/entity/mercenary/crossbowman.png",
                "textures/entity/mercenary/man_at_arms.png",
                "textures/entity/mercenary/medic.png",
                "textures/gui/merc_marks.png",
                "textures/item/mercenary_contract.png",
                "textures/item/mercenary_contract_man_at_arms.png",
                "textures/item/mercenary_contract_medic.png",
                "models/item/mercenary_contract_man_at_arms.json",
                "models/item/mercenary_contract_medic.json"
            }) {
                // Missing paths are collected rather than failing on the first one, so a single
                // failure lists every missing file.
                if (cl.getResource("assets/zenrovel/" + path) == null) gone.add(path);
            }
            h.m_246336_(gone.isEmpty(), "Missing: " + gone);
            h.m_177412_();
        });
    }
}
