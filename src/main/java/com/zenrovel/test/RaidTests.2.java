package com.zenrovel.test;

import com.zenrovel.nest.HomeRegistry;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestMemory;
import com.zenrovel.nest.raid.Lesson;
import com.zenrovel.nest.raid.Raid;
import com.zenrovel.nest.raid.RaidEnd;
import com.zenrovel.nest.raid.RaidOutcome;
import com.zenrovel.nest.raid.RaidPlanner;
import com.zenrovel.nest.raid.RaidRole;
import com.zenrovel.nest.raid.RaidSettings;
import com.zenrovel.nest.raid.RaidStage;
import com.zenrovel.nest.raid.Wagon;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class RaidTests {

    // ---------------------------------------------------------------- data

    /** Nothing the raid path adds is lost on save, load or repeated save */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_data", m_177042_ = 100)
    public static void raidRecordsRoundTrip(GameTestHelper h) {
        // Set up first. Every check below works on records made in memory, not on the world.
        setup(h);

        // The raid, with every field set away from its default, plus unknown keys
        Raid raid = RaidTestKit.filledRaid();
        // Unknown keys are added to the saved tag, at the top level and inside Cart, before
        // loading. A second save must write them back unchanged.
        CompoundTag rs = raid.save();
        rs.m_128359_("FutureKey", "raid");
        rs.m_128469_("Cart").m_128359_("FutureKey", "cart");
        Raid raidRoundTripped = Raid.load(rs);
        CompoundTag rs2 = raidRoundTripped.save();
        h.m_246336_(rs.equals(rs2), "save -> load -> save changed the raid:\n" + rs + "\n" + rs2);
        h.m_246336_("raid".equals(rs2.m_128461_("FutureKey")) && "cart".equals(rs2.m_128469_("Cart").m_128461_("FutureKey")),
                "The raid lost an unknown key: " + rs2);

        // Values too, not just stable keys
        h.m_246336_(raidRoundTripped.reserve.equals(raid.reserve) && raidRoundTripped.members.equals(raid.members) && !raidRoundTripped.loot
                        && raidRoundTripped.moon && raidRoundTripped.stage == RaidStage.ASSAULT
                        && raidRoundTripped.end == RaidEnd.OWNER_AWAY && raidRoundTripped.cart.state == Raid.CartState.OUT
                        && raidRoundTripped.cart.gen == 3 && raidRoundTripped.owners.equals(raid.owners)
                        && raidRoundTripped.deaths.total() == 3 && raidRoundTripped.load.size() == 2 && raidRoundTripped.told
                        && EnchantmentHelper.m_44843_(Enchantments.f_44977_, raidRoundTripped.load.get(0)) == 4,
                "The raid did not come back as it was: " + rs2);

        // The load merges stacks and is capped
        Raid merging = new Raid();
        merging.addLoad(new ItemStack(Items.f_42416_, 32));
        merging.addLoad(new ItemStack(Items.f_42416_, 32));
        h.m_246336_(merging.load.size() == 1 && merging.load.get(0).m_41613_() == 64, "Two half stacks did not merge: " + merging.load);
        // 133 full stacks of a different item never merge with the first stack, so the load would
        // reach 134 entries. The check below expects only 128 to be kept, which proves the cap
        // drops the overflow instead of growing the list.
        for (int i = 0; i < 133; i++) merging.addLoad(new ItemStack(Items.f_42594_, 64));
        h.m_246336_(merging.load.size() == 128, "The load holds more than 128 stacks: " + merging.load.size());

        // The stable
        Wagon wagon = RaidTestKit.filledWagon();
        CompoundTag ws = wagon.save();
        ws.m_128359_("FutureKey", "wagon");
        CompoundTag ws2 = Wagon.load(ws).save();
        h.m_246336_(ws.equals(ws2) && "wagon".equals(ws2.m_128461_("FutureKey")),
                "save -> load -> save changed the stable:\n" + ws + "\n" + ws2);
        // An empty tag must load as a stable that was never lost, while the filled one keeps lost
        // day 12.
        h.m_246336_(!Wagon.load(new CompoundTag()).everLost() && Wagon.load(ws).lostDay == 12, "The stable's loss day did not load");

        // The bank carries all of it, and keeps the sleepers' raid
        NestBank bank = NestTestKit.filledBank(h);
        bank.sleepers.get(0).raid = 7;
        bank.raid = raid;
        bank.wagon = wagon;
        CompoundTag bs = bank.m_7176_(new CompoundTag());
        // The unknown key goes inside the first sleeper's compound, not on the bank itself. The
        // bs.equals(bs2) check then shows that nested sleeper records also carry keys they do not
        // read.
        bs.m_128437_("Sleepers", 10).m_128728_(0).m_128359_("FutureKey", "sleeper");
        NestBank bankRoundTripped = NestBank.load(bs);
        CompoundTag bs2 = bankRoundTripped.m_7176_(new CompoundTag());
        h.m_246336_(bs.equals(bs2), "save -> load -> save changed the bank:\n" + bs + "\n" + bs2);
        // Sleeper 0's raid value of 7 must survive the round trip. raidReserved() reads 2 from the
        // reserve of the filled raid.
        h.m_246336_(bankRoundTripped.sleepers.get(0).raid == 7 && bankRoundTripped.raid != null && bankRoundTripped.wagon != null
                        && bankRoundTripped.raidReserved() == 2 && "sleeper".equals(bs2.m_128437_("Sleepers", 10).m_128728_(0).m_128461_("FutureKey")),
                "The bank lost its raid, its stable, the sleeper's raid or an unknown key: " + bs2);

        // A bank with no raid writes no raid keys
        NestBank plain = NestTestKit.filledBank(h);
        CompoundTag ps = plain.m_7176_(new CompoundTag());
        // A bank without a raid must leave out the Raid and Wagon keys and each sleeper's Raid key
        // altogether. Writing empty defaults would make old and new saves look different, and the
        // message notes that 1.8.1 would keep such keys. Reserved must read back as 0.
        h.m_246336_(!ps.m_128441_("Raid") && !ps.m_128441_("Wagon") && !ps.m_128437_("Sleepers", 10).m_128728_(0).m_128441_("Raid")
                        && NestBank.load(ps).raidReserved() == 0,
                "A bank with no raid writes raid keys (1.8.1 would keep them): " + ps);

        // The memory, with its raid log capped and one target set away from its defaults
        NestMemory memory = new NestMemory();
        memory.decided = 40;
        memory.nextRaidDay = 43;
        memory.nextRaidId = 8;
        memory.lastRaidDay = 40;
        memory.anchors = new NestMemory.Anchors(new BlockPos(1, 60, 2), new BlockPos(3, 61, 4), null);
        // Even ids are WON and the rest BEATEN; every third entry has a null end. This puts a null
        // end through save and load, as well as both outcomes.
        for (int i = 1; i <= 9; i++) memory.log(new NestMemory.RaidLogEntry(i, 30 + i, new BlockPos(100, 64, i),
                i % 2 == 0 ? RaidOutcome.WON : RaidOutcome.BEATEN, i % 3 == 0 ? null : RaidEnd.DAWN, 6, 2, 50 * i));
        // Nine entries with ids 1 to 9 are logged into a log capped at 8. Passing requires exactly
        // 8 entries with id 2 at index 0, so the oldest entry is dropped from the front and order
        // is kept.
        h.m_246336_(memory.raidLog.size() == 8 && memory.raidLog.get(0).id() == 2,
                "The raid log keeps more than 8: " + memory.raidLog);
        NestMemory.TargetMemory knot = new NestMemory.TargetMemory(new BlockPos(120, -20, -840), UUID.randomUUID(), 300, 2, 38, 45);
        knot.owners.add(UUID.randomUUID());
        knot.ownersDay = 39;
        knot.dangerDay = 37;
        knot.protectedUntil = 41;
        knot.score = 14;
        knot.extent = 22;
        knot.lessons = Lesson.WALLS.bit | Lesson.CART.bit;
        knot.raids = 3;
        knot.won = 1;
        knot.streak = 2;
        knot.lastRaid = 36;
        knot.src = "theft";
        knot.scouted = false;
        memory.targets.add(knot);
        CompoundTag ms = memory.save();
        ms.m_128359_("FutureKey", "memory");
        ms.m_128437_("Targets", 10).m_128728_(0).m_128359_("FutureKey", "target");
        NestMemory memoryRoundTripped = NestMemory.load(ms);
        CompoundTag ms2 = memoryRoundTripped.save();
        h.m_246336_(ms.equals(ms2), "save -> load -> save changed the memory:\n" + ms + "\n" + ms2);
        NestMemory.TargetMemory back = memoryRoundTripped.targets.get(0);
        h.m_246336_("memory".equals(ms2.m_128461_("FutureKey")) && "target".equals(ms2.m_128437_("Targets", 10).m_128728_(0).m_128461_("FutureKey"))
                        && back.owners.size() == 2 && back.ownersDay == 39 && back.lessons == knot.lessons && !back.scouted
                        && back.lastRaid == 36 && memoryRoundTripped.nextRaidId == 8 && memoryRoundTripped.anchors != null
                        && memoryRoundTripped.anchors.hall() == null && memoryRoundTripped.raidLog.size() == 8,
                "The memory did not come back as it was: " + ms2);

        // A 1.8.1 target has no lessons: it loads with the defaults
        CompoundTag oldTarget = new CompoundTag();
        UUID oldOwner = UUID.randomUUID();
        oldTarget.m_128356_("Pos", new BlockPos(10, 64, 10).m_121878_());
        oldTarget.m_128362_("Owner", oldOwner);
        oldTarget.m_128405_("Wealth", 55);
        oldTarget.m_128405_("Danger", 2);
        oldTarget.m_128356_("Seen", 10);
        oldTarget.m_128356_("AvoidUntil", 14);
        ListTag oldTargets = new ListTag();
        oldTargets.add(oldTarget);
        CompoundTag oldMemory = new CompoundTag();
        oldMemory.m_128365_("Targets", oldTargets);
        NestMemory oldMemoryLoaded = NestMemory.load(oldMemory);
        NestMemory.TargetMemory oldBack = oldMemoryLoaded.targets.get(0);
        // A target saved with only the 1.8.1 keys must fill its new fields from its old ones. The
        // single Owner becomes the owners list, and Seen (10) becomes dangerDay. Lessons and score
        // start at 0, lastRaid at -1, and scouted at true, so old targets stay raidable. The
        // memory-level defaults are -1 for days and 1 for the first raid id.
        h.m_246336_(oldBack.owners.equals(List.of(oldOwner)) && oldBack.lessons == 0 && oldBack.score == 0 && oldBack.lastRaid == -1L
                        && oldBack.scouted && oldBack.dangerDay == 10 && oldBack.wealth() == 55 && oldBack.avoidUntil() == 14
                        && oldMemoryLoaded.nextRaidDay == -1L && oldMemoryLoaded.decided == -1L
                        && oldMemoryLoaded.nextRaidId == 1 && oldMemoryLoaded.anchors == null,
                "A 1.8.1 target did not load with the defaults: " + oldBack.owners + ", lessons " + oldBack.lessons);

        // The home registry: a sampled place with its census set comes back as it was
        HomeRegistry homes = new HomeRegistry();
        UUID owner = UUID.randomUUID();
        // Twelve samples at the same point are expected to form one cluster. The test reads
        // clusters.get(0) and then sets its census fields by hand.
        for (int i = 0; i < 12; i++) homes.sample(owner, 500.5, -300.5, 40);
        HomeRegistry.Cluster place = homes.get(owner).clusters.get(0);
        place.y = -17;
        place.score = 9;
        place.scoreDay = 40;
        place.scoreY = -15;
        place.extent = 21;

        CompoundTag hs = homes.save();
        CompoundTag hp = hs.m_128437_("Players", 10).m_128728_(0);
        hp.m_128359_("FutureKey", "player");
        hp.m_128437_("Clusters", 10).m_128728_(0).m_128359_("FutureKey", "cluster");
        HomeRegistry homesRoundTripped = HomeRegistry.load(hs);
        CompoundTag hs2 = homesRoundTripped.save();
        HomeRegistry.Cluster placeBack = homesRoundTripped.get(owner).clusters.get(0);
        h.m_246336_(hs.equals(hs2), "save -> load -> save changed the registry:\n" + hs + "\n" + hs2);
        h.m_246336_(placeBack.y == -17 && placeBack.score == 9 && placeBack.scoreDay == 40 && placeBack.scoreY == -15 && placeBack.extent == 21
                        && "cluster".equals(hs2.m_128437_("Players", 10).m_128728_(0).m_128437_("Clusters", 10).m_128728_(0).m_128461_("FutureKey")),
                "A place lost its census or an unknown key: " + hs2);

        // A 1.8.1 place has no census: it loads with the defaults and is not a home
        CompoundTag oldPlace = new CompoundTag();
        oldPlace.m_128347_("X", 1.5D);
        oldPlace.m_128347_("Z", 2.5D);
        oldPlace.m_128347_("W", 12.0D);
        ListTag oldPlaces = new ListTag();
        oldPlaces.add(oldPlace);
        CompoundTag oldPlayer = new CompoundTag();
        oldPlayer.m_128362_("U", owner);
        oldPlayer.m_128365_("Clusters", oldPlaces);
        ListTag oldPlayers = new ListTag();
        oldPlayers.add(oldPlayer);
        CompoundTag oldRegistry = new CompoundTag();
        oldRegistry.m_128365_("Players", oldPlayers);
        HomeRegistry.Cluster oldPlaceBack = HomeRegistry.load(oldRegistry).get(owner).clusters.get(0);
        // The 1.8.1 place has no Y. y and scoreY load as Integer.MIN_VALUE, but pos() still
        // reports height 64. The place must not count as a home until it has been scored.
        h.m_246336_(oldPlaceBack.score == 0 && oldPlaceBack.scoreDay == -1L && oldPlaceBack.y == Integer.MIN_VALUE
                        && oldPlaceBack.scoreY == Integer.MIN_VALUE && oldPlaceBack.extent == 0 && !oldPlaceBack.isHome()
                        && oldPlaceBack.pos().m_123342_() == 64,
                "A 1.8.1 place did not load with the defaults");

        // This is only reached when every check above passed. A failed check ends the test first.
        h.m_177412_();
    }

    // ---------------------------------------------------------------- the schedule

    /** Won raids come every 2 or 3 nights; other outcomes move the schedule by their own rules */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_schedule", m_177042_ = 100)
    public static void raidScheduleEveryTwoOrThreeNights(GameTestHelper h) {
        setup(h);
        RaidSettings rs = RaidSettings.DEFAULTS;
        NestMemory memory = new NestMemory();
        NestMemory.TargetMemory target = new NestMemory.TargetMemory(BlockPos.f_121853_, UUID.randomUUID(), 500, 0, 0L, 0L);

        // 30 nights, every raid won
        List<Long> raided = new ArrayList<>();
        // Days 100 to 129 are walked in order. Each raid night is learned from before the next day
        // is asked about, so nextRaidDay always reflects the last won raid.
        for (long day = 100; day < 130; day++) {
            if (!RaidPlanner.isRaidNight(day, memory.nextRaidDay, false, true)) continue;
            raided.add(day);
            Raid won = finished(20, 0, true);
            h.m_246336_(RaidPlanner.outcome(won) == RaidOutcome.WON, "A raid that brought 20 home is not WON");
            // The random source is seeded by day, so the 2-or-3-night gaps repeat on every run.
            // The test also needs both gap lengths to actually appear within these 30 days.
            RaidPlanner.learn(memory, target, won, RaidOutcome.WON, day, RaidPlanner.random(42, day), rs);
        }

        // The first raid on day 100, then gaps of 2 and 3 nights
        List<Long> gaps = new ArrayList<>();
        for (int i = 1; i < raided.size(); i++) gaps.add(raided.get(i) - raided.get(i - 1));
        h.m_246336_(raided.get(0) == 100 && gaps.stream().allMatch(gap -> gap == 2 || gap == 3)
                        && gaps.contains(2L) && gaps.contains(3L),
                "30 days of won raids should be 2 or 3 nights apart, both: " + raided);
        // A won raid adds to raidsWon and the target's won count, resets the streak to 0, and
        // leaves the target's wealth at 500.
        h.m_246336_(memory.raidsWon == raided.size() && target.won == raided.size() && target.streak == 0 && target.wealth == 500,
                "The won raids were not counted: " + memory.raidsWon + " / " + raided.size());

        // An aborted raid: the next night
        RaidPlanner.learn(memory, target, finished(0, 0, false), RaidOutcome.ABORTED, 200, RandomSource.m_216335_(1), rs);
        h.m_246336_(memory.nextRaidDay == 201, "An aborted raid: the next day, not " + memory.nextRaidDay);

        // An empty-handed raid: two nights later
        RaidPlanner.learn(memory, target, finished(0, 0, true), RaidOutcome.EMPTY, 210, RandomSource.m_216335_(1), rs);
        h.m_246336_(memory.nextRaidDay == 212, "An empty-handed raid: two days later, not " + memory.nextRaidDay);

        // A night without a muster does not move the planned night
        memory.nextRaidDay = 220;
        h.m_246336_(RaidPlanner.isRaidNight(221, memory.nextRaidDay, false, true)
                        && RaidPlanner.isRaidNight(222, memory.nextRaidDay, false, true)
                        && memory.nextRaidDay == 220 && !RaidPlanner.isRaidNight(219, memory.nextRaidDay, false, true),
                "A night without a muster moved the schedule");

        // The outcomes are told apart by the raid's record
        h.m_246336_(RaidPlanner.outcome(finished(0, 0, false)) == RaidOutcome.ABORTED
                        && RaidPlanner.outcome(finished(5, 0, true)) == RaidOutcome.EMPTY
                        && RaidPlanner.outcome(finished(20, 3, true)) == RaidOutcome.BEATEN
                        && RaidPlanner.outcome(finished(20, 2, true)) == RaidOutcome.WON,
                "The outcomes are wrong");

        // A fight-only raid is judged by whether it broke in
        Raid quiet = finished(0, 0, true);
        // Turning loot off makes the raid fight-only. With delivered at 0, only broke decides
        // between EMPTY (0) and WON (3).
        quiet.loot = false;
        quiet.broke = 0;
        h.m_246336_(RaidPlanner.outcome(quiet) == RaidOutcome.EMPTY, "A fight-only raid that did nothing is not EMPTY");
        quiet.broke = 3;
        h.m_246336_(RaidPlanner.outcome(quiet) == RaidOutcome.WON, "A fight-only raid that broke in is not WON");

        // An assault nobody came out to is aborted and teaches no lessons
        Raid unseen = finished(0, 0, true);
        // With firstOut at -1, nobody came out to meet the assault. Together with broke at 0, this
        // must read as ABORTED even though the assault happened, and it must not set any lesson
        // bits.
        unseen.firstOut = -1L;
        unseen.broke = 0;
        h.m_246336_(RaidPlanner.outcome(unseen) == RaidOutcome.ABORTED, "An assault nobody came out to is " + RaidPlanner.outcome(unseen));
        NestMemory.TargetMemory unknown = new NestMemory.TargetMemory(BlockPos.f_121853_, UUID.randomUUID(), 500, 0, 0L, 0L);
        RaidPlanner.learn(memory, unknown, unseen, RaidPlanner.outcome(unseen), 300, RandomSource.m_216335_(1), rs);
        // An aborted raid moves the next raid to the following day (300 becomes 301), whatever the
        // cause.
        h.m_246336_(memory.nextRaidDay == 301 && unknown.lessons == 0,
                "An assault nobody came out to: next day " + memory.nextRaidDay + ", lessons " + unknown.lessons);

        // As above, the test succeeds only after all the schedule checks have run.
        h.m_177412_();
    }

    /**
     * Builds a five-member raid with the given delivered and lost counts. Assaulted sets both the
     * assault time and the first-out time.
     */
    private static Raid finished(int delivered, int lost, boolean assaulted) {
        Raid raid = new Raid();
        raid.size = 5;
        raid.lost = lost;
        raid.delivered = delivered;
        // Without an assault, both time fields are -1, which is what outcome() reads as ABORTED.
        // broke is 1 so the default does not look like a fight-only raid that did nothing.
        raid.assaultAt = assaulted ? 1000 : -1L;
        raid.firstOut = assaulted ? 900 : -1L;
        raid.broke = 1;
        return raid;
    }

    // ---------------------------------------------------------------- the harder nights

    /** A Blood Moon is a raid night even during recovery, and waives the avoid-wait */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_moon", m_177042_ = 100)
    public static void raidAlwaysOnBloodMoon(GameTestHelper h) {
        setup(h);
        RaidSettings rs = RaidSettings.DEFAULTS;
        NestMemory memory = new NestMemory();
        NestMemory.TargetMemory target = new NestMemory.TargetMemory(BlockPos.f_121853_, UUID.randomUUID(), 500, 0, 0L, 0L);

        // Being driven back: recovery and the base avoided on a normal night
        Raid driven = finished(0, 3, true);
        RaidPlanner.learn(memory, target, driven, RaidOutcome.BEATEN, 50, RandomSource.m_216335_(3), rs);
        // A BEATEN raid on day 50 sets recovery to day 52, 53 or 54 with seed 3. It counts one
        // loss, raises the streak to 1, and avoids the target until day 55, five days later.
        h.m_246336_(memory.nextRaidDay >= 52 && memory.nextRaidDay <= 54 && memory.raidsLost == 1 && target.streak == 1 && target.avoidUntil == 55,
                "A beaten raid: recovery 2-4 nights, the base avoided 5 days: next " + memory.nextRaidDay + ", avoid " + target.avoidUntil);

        // A Blood Moon during the recovery is still a raid night
        h.m_246336_(RaidPlanner.isRaidNight(51, memory.nextRaidDay, true, true)
                        && !RaidPlanner.isRaidNight(51, memory.nextRaidDay, false, true),
                "A Blood Moon is not a raid night during the recovery");
        // With onBloodMoon off, a Blood Moon is an ordinary night
        h.m_246336_(!RaidPlanner.isRaidNight(51, memory.nextRaidDay, true, false)
                        && RaidPlanner.isRaidNight(memory.nextRaidDay, memory.nextRaidDay, true, false),
                "onBloodMoon = false still follows the moon");

        // The stable's count of valuable stacks picks the loot mode
        Wagon wagon = new Wagon();
        // The valuable entries are put in directly, bypassing add, with day 0. The junk goes
        // through add, so both ways of filling the stable are counted.
        for (int i = 0; i < 64; i++) wagon.load.add(new Wagon.Entry(new ItemStack(Items.f_42415_), 0L));
        for (int i = 0; i < 100; i++) wagon.add(new ItemStack(Items.f_42594_, 64), 0L);
        h.m_246336_(wagon.valuableStacks() == 64 && wagon.junkStacks() == 100,
                "The stable's stacks were miscounted: " + wagon.valuableStacks() + " / " + wagon.junkStacks());
        // The gate is 64 valuable stacks: 63 still loots. A full treasury gives FIGHT_ONLY on a
        // moon and NONE on a normal night.
        h.m_246336_(RaidPlanner.lootMode(true, wagon.valuableStacks()) == RaidPlanner.LootMode.FIGHT_ONLY
                        && RaidPlanner.lootMode(false, wagon.valuableStacks()) == RaidPlanner.LootMode.NONE
                        && RaidPlanner.lootMode(false, 63) == RaidPlanner.LootMode.LOOT,
                "The treasury gate is wrong");

        // A fight-only party takes no looters and no cart guard
        List<RaidPlanner.Pick> party = RaidPlanner.compose(lessonPool(), 8, 0, false, true, false, rs);
        h.m_246336_(party.size() == 8 && RaidTestKit.count(party, RaidRole.THIEF) == 0 && RaidTestKit.count(party, RaidRole.COLLECTOR) == 0
                        && RaidTestKit.count(party, RaidRole.GUARD) == 0 && RaidTestKit.count(party, "zenrovel:griefer#-") == 0
                        && RaidTestKit.count(party, "zenrovel:marauder#-") == 0 && RaidTestKit.count(party, "zenrovel:collector#-") == 0,
                "A fight-only party took thieves, collectors or a cart guard: " + party);

        // AvoidUntil is waived on a moon, the claim is not
        NestMemory.TargetMemory avoided = new NestMemory.TargetMemory(BlockPos.f_121853_, UUID.randomUUID(), 500, 0, 50, 60);
        NestMemory.TargetMemory claimed = new NestMemory.TargetMemory(BlockPos.f_121853_, UUID.randomUUID(), 500, 0, 50, 0L);
        claimed.protectedUntil = 60;
        NestMemory.TargetMemory poor = new NestMemory.TargetMemory(BlockPos.f_121853_, UUID.randomUUID(), 10, 0, 50, 0L);
        NestMemory.TargetMemory unscouted = new NestMemory.TargetMemory(BlockPos.f_121853_, UUID.randomUUID(), 500, 0, 50, 0L);
        unscouted.scouted = false;
        // AvoidUntil 60 is waived only when the night is a blood moon and onBloodMoon is on. It
        // stops blocking on day 60 itself. protectedUntil 60 blocks on day 55 even on a moon.
        h.m_246336_(RaidPlanner.open(avoided, 55, true, rs) && !RaidPlanner.open(avoided, 55, false, rs)
                        && !RaidPlanner.open(avoided, 55, true, rs.with(r -> r.onBloodMoon = false))
                        && !RaidPlanner.open(claimed, 55, true, rs) && RaidPlanner.open(avoided, 60, false, rs),
                "AvoidUntil not waived under the moon rules (or waived on a normal night, or with onBloodMoon off), or a claim overridden");
        // minWealth and the scout's rule hold on a normal night and are waived on a moon
        h.m_246336_(!RaidPlanner.open(poor, 55, false, rs) && RaidPlanner.open(poor, 55, true, rs)
                        && !RaidPlanner.open(unscouted, 55, false, rs) && RaidPlanner.open(unscouted, 55, true, rs),
                "minWealth or the scout's rule is wrong (or not waived on a moon)");
        h.m_177412_();
    }

    /** The candidates the fight-only party is composed from */
    private static List<RaidPlanner.Candidate> lessonPool() {
        List<RaidPlanner.Candidate> pool = new ArrayList<>();
        pool.addAll(RaidTestKit.virtual("zenrovel:brute#-", 2));
        pool.addAll(RaidTestKit.virtual("zenrovel:sapper#-", 2));
        pool.addAll(RaidTestKit.virtual("minecraft:zombie#miner:iron", 4));
        pool.addAll(RaidTestKit.virtual("zenrovel:griefer#-", 2));
        pool.addAll(RaidTestKit.virtual("zenrovel:marauder#-", 2));
        pool.addAll(RaidTestKit.virtual("zenrovel:bloater#-", 1));
        pool.addAll(RaidTestKit.virtual("zenrovel:collector#-", 1));
        pool.addAll(RaidTestKit.virtual("minecraft:zombie#warrior:iron", 12));
        pool.addAll(RaidTestKit.virtual("minecraft:zombie#normal", 10));
        pool.addAll(RaidTestKit.virtual("zenrovel:spitter#-", 1));
        pool.addAll(RaidTestKit.virtual("zenrovel:butcher#-", 1));
        return pool;
    }

}
