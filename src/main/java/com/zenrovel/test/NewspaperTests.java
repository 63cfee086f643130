/*
 * Game tests for the newspaper zombie: how its paper soaks blows and then tears, how fast it runs
 * once torn, where it appears in blood-moon waves, packs and plains spawns, and which pages it
 * drops. Every test first calls setup, and the in-world tests then run inside
 * ZenroVelTests.whenLoaded and spawn their zombie through zombie(). Blows go through hit(), which
 * reports only health lost, so paper and health are checked separately. The tests read static
 * counters on NewspaperZombie and set static SZConfig test flags, so that state is shared across
 * tests.
 */
package com.zenrovel.test;

import com.zenrovel.SZConfig;
import com.zenrovel.ai.Role;
import com.zenrovel.book.HandbookPages;
import com.zenrovel.entity.NewspaperZombie;
import com.zenrovel.entity.TornNewspaper;
import com.zenrovel.event.BloodMoonWaves;
import com.zenrovel.horde.Newspapers;
import com.zenrovel.nest.NestRecruiting;
import com.zenrovel.registry.ModEntities;
import com.zenrovel.registry.ModItems;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Holds the zenrovel game tests; with the template prefix off, each test's structure name is used
 * as written, and here every test names the arena.
 */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class NewspaperTests {
    /**
     * Structure every test in this class is built in.
     */
    private static final String ARENA = "arena";

    /**
     * Called first in each test, before anything is spawned or composed; it adds the nest
     * fake-player flag on top of the shared setup.
     */
    static void setup(GameTestHelper h) {
        ZenroVelTests.setup(h);
        SZConfig.testNestFakePlayers = true;
    }

    /**
     * Spawns a newspaper zombie at height 2 in the given column, relative to the test structure,
     * with an item in its head slot, and passes still on to it; the run test passes false so he
     * can move.
     */
    private static NewspaperZombie zombie(GameTestHelper h, int x, int z, boolean still) {
        NewspaperZombie zombie = h.m_177168_(ModEntities.NEWSPAPER.get(), x, 2, z);
        zombie.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42407_));
        zombie.m_21557_(still);
        return zombie;
    }

    /**
     * Deals damage with the invulnerability frames cleared and returns the health it took.
     */
    private static float hit(NewspaperZombie z, net.minecraft.world.damagesource.DamageSource source, float amount) {
        // Clearing the invulnerability frames lets several blows in the same tick each count in
        // full; without it the soak arithmetic in the tests would not add up.
        z.f_19802_ = 0;
        float before = z.m_21223_();
        z.m_6469_(source, amount);
        // The difference before and after, so a blow the paper soaks entirely returns 0.
        return before - z.m_21223_();
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_198_paper_soak", m_177042_ = 200)
    public static void newspaperSoaksThenTears(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            NewspaperZombie z = zombie(h, 7, 5, true);
            ServerPlayer player = ZenroVelTests.vulnerablePlayer(h, 7, 12);
            DamageSource blow = h.m_177100_().m_269111_().m_269104_(player, player);

            // The blow arithmetic below starts the paper at 10, so this check also pins the
            // configured paper health to 10.
            h.m_246336_(z.reading() && Math.abs(z.paper() - SZConfig.newspaperPaperHealth()) < 0.01F
                    && z.m_21233_() == 20F, "A new one: reading " + z.reading() + ", paper " + z.paper()
                    + ", health " + z.m_21233_());

            // The paper takes the first blows.
            float lost = hit(z, blow, 4F);
            // 4 of the 10 paper soaked: no health lost, 6 paper left, and he is still reading.
            h.m_246336_(lost == 0F && Math.abs(z.paper() - (10F - 4F)) < 0.01F && z.reading(),
                    "The first 4: he lost " + lost + ", paper " + z.paper());

            lost = hit(z, blow, 4F);
            // A second 4 leaves 2 paper, still with no health lost.
            h.m_246336_(lost == 0F && Math.abs(z.paper() - (10F - 8F)) < 0.01F,
                    "The next 4: he lost " + lost + ", paper " + z.paper());

            // A fall goes past the paper.
            lost = hit(z, h.m_177100_().m_269111_().m_268989_(), 3F);
            // The full 3 comes off his health and the paper stays at 2.
            h.m_246336_(Math.abs(lost - 3F) < 0.01F && Math.abs(z.paper() - 2F) < 0.01F
                    && z.reading(), "A fall: he lost " + lost + ", paper " + z.paper());

            // Which damage sources the paper soaks.
            h.m_246336_(!Newspapers.soaks(h.m_177100_().m_269111_().m_269549_())
                    && !Newspapers.soaks(h.m_177100_().m_269111_().m_269063_())
                    && Newspapers.soaks(h.m_177100_().m_269111_().m_269075_(player)),
                    "What the newspaper soaks");

            // The last 2 of the paper soak part of the blow; the other 3 reach him.
            lost = hit(z, blow, 5F);
            // The paper reaching 0 ends his reading, and the static tear counter must then read
            // exactly 1.
            h.m_246336_(Math.abs(lost - 3F) < 0.01F && !z.reading() && z.paper() == 0F
                            && NewspaperZombie.tears == 1,
                    "The tear: he lost " + lost + ", reading " + z.reading()
                            + ", tears " + NewspaperZombie.tears);
            // The soaked counter sums every point the paper took: 4 + 4 + 2 = 10; the fall added
            // nothing.
            h.m_246336_(Math.abs(NewspaperZombie.soaked - 10F) < 0.01F,
                    "Soaked " + NewspaperZombie.soaked);

            // ...and the rip has made him furious.
            double speed = z.m_21133_(Attributes.f_22279_);
            // His speed is 0.23 times the square root of the configured rage speed; the second
            // check holds that root near 1.5811, which a rage speed of 2.5 gives.
            double want = 0.23 * Math.sqrt(SZConfig.newspaperRageSpeed());
            h.m_246336_(Math.abs(speed - want) < 0.0001 && Math.abs(want / 0.23 - 1.5811) < 0.001,
                    "His enraged speed " + speed + ", not " + want);
            h.m_246336_(z.m_21133_(Attributes.f_22277_) == 40.0,
                    "His enraged follow range " + z.m_21133_(Attributes.f_22277_));
            // The player was the blow's source, so the tear must have set his target to that
            // player.
            h.m_246336_(z.m_5448_() == player, "He does not go for the one who tore it: " + z.m_5448_());

            // Looks within his bounding box grown by 3: the tear must leave exactly two halves,
            // one of them flagged right.
            List<TornNewspaper> halves = h.m_177100_().m_45976_(TornNewspaper.class,
                    z.m_20191_().m_82400_(3.0));
            h.m_246336_(halves.size() == 2 && halves.stream().filter(TornNewspaper::right).count() == 1,
                    "The halves: " + halves.size());

            // Torn, he is paperless to the last.
            lost = hit(z, blow, 2F);
            // With the paper at 0, a blow of 2 comes off his health in full.
            h.m_246336_(Math.abs(lost - 2F) < 0.01F, "Torn, a blow of 2 took " + lost);

            // The halves lie there for about three seconds, then go.
            long torn = h.m_177100_().m_46467_();
            // The first step repeats until every half is removed; then the ticks since the tear
            // must fall between 58 and 80, which is 60 ticks give or take the check's timing.
            h.m_177425_().m_177552_(() -> {
                h.m_246336_(halves.stream().allMatch(e -> e.m_213877_()), "(the halves still lie there)");
            }).m_177562_(() -> {
                long gone = h.m_177100_().m_46467_() - torn;
                h.m_246336_(gone >= 58 && gone <= 80, "The halves were gone after " + gone);
                ZenroVelTests.leave(h, player);
            }).m_177543_();
        });
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_198_paper_rage", m_177042_ = 400)
    public static void tornNewspaperZombieRuns(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            NewspaperZombie z = zombie(h, 1, 7, false);
            ServerPlayer player = ZenroVelTests.vulnerablePlayer(h, 14, 7);
            // Tearing him directly, without any blows, must set his target to the player and his
            // fury to 12.
            z.tear(h.m_177100_().m_269111_().m_269075_(player));
            h.m_246336_(z.m_5448_() == player && z.fury == 12, "The tear: target " + z.m_5448_()
                    + ", fury " + z.fury);

            long start = h.m_177100_().m_46467_();
            // The run is measured from after his fury is over.
            Vec3[] from = new Vec3[1];
            // One-element arrays let the sequence steps record the run's start point and tick for
            // the later steps to read.
            long[] at = new long[1];
            // Where he stood at the tear, to check he holds his ground during his fury.
            Vec3 still = z.m_20182_();
            // This step repeats until at least 20 ticks have passed since the tear.
            h.m_177425_().m_177552_(() -> {
                ZenroVelTests.keepUp(player);
                // In his fury he stays near where he was.
                h.m_246336_(h.m_177100_().m_46467_() - start >= 20, "(the fury, then a run-up)");
            }).m_177562_(() -> {
                // During the fury he must stay within 3 blocks of where he was torn.
                h.m_246336_(still.m_82554_(z.m_20182_()) < 3.0, "He did not stand still in his fury: "
                        + HordeTestKit.at(h, z));
                from[0] = z.m_20182_();
                at[0] = h.m_177100_().m_46467_();
            }).m_177552_(() -> {
                ZenroVelTests.keepUp(player);
                // The run is timed over at least 15 ticks.
                h.m_246336_(h.m_177100_().m_46467_() - at[0] >= 15, "(running)");
            }).m_177562_(() -> {
                // Only horizontal distance counts, so a change in height neither adds to nor hides
                // the run.
                double run = Math.sqrt(Math.pow(z.m_20185_() - from[0].f_82479_, 2)
                        + Math.pow(z.m_20189_() - from[0].f_82481_, 2));
                // Converts to blocks a second at 20 ticks a second: 3 blocks over 15 ticks gives 3
                // × 20 / 15 = 4, the lowest that passes.
                double perSecond = run * 20 / (h.m_177100_().m_46467_() - at[0]);
                // Enraged, he covers between 4 and 8 blocks a second.
                h.m_246336_(perSecond >= 4.0 && perSecond <= 8.0, "He ran "
                        + String.format("%.2f", perSecond) + " blocks a second, at " + HordeTestKit.at(h, z));
                ZenroVelTests.leave(h, player);
            }).m_177543_();
        });
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_198_paper_spawns", m_177042_ = 100)
    public static void newspaperComesWhereHeShould(GameTestHelper h) {
        setup(h);
        // The expected counts below rely on these defaults: newspapers on in blood moons, first
        // from wave 3.
        h.m_246336_(SZConfig.NEWSPAPER_IN_BLOOD_MOON.getDefault() && SZConfig.NEWSPAPER_FIRST_WAVE.getDefault() == 3,
                "The [newspaper] wave defaults");
        // Turned on before any wave is composed and not turned back off in this test.
        SZConfig.testArchersInWaves = true;

        int checked = 0;
        // 20 seeds times 7 moon and wave pairs give the 140 checked at the end.
        for (long seed = 1; seed <= 20; seed++) {
            for (int[] mw : new int[][]{{1, 1}, {1, 2}, {1, 3}, {2, 4}, {3, 5}, {6, 6}, {7, 9}}) {
                int moon = mw[0], wave = mw[1];

                // The same wave from the same seed, without him and with him.
                SZConfig.testNewspaperInWaves = false;
                // Both lists come from the same seed, so any difference between them comes from
                // the newspaper flag alone.
                List<BloodMoonWaves.Spawn> off = BloodMoonWaves.compose(moon, wave,
                        RandomSource.m_216335_(seed), 1);
                SZConfig.testNewspaperInWaves = true;
                List<BloodMoonWaves.Spawn> on = BloodMoonWaves.compose(moon, wave,
                        RandomSource.m_216335_(seed), 1);

                // Equal sizes mean he replaces a spawn rather than being added.
                h.m_246336_(on.size() == off.size(), "Moon " + moon + " wave " + wave + ": another size");
                int papers = 0;
                for (int i = 0; i < on.size(); i++) {
                    // Spawns are compared index by index, so he must sit in the same position as
                    // the spawn he replaced.
                    BloodMoonWaves.Spawn a = on.get(i), b = off.get(i);
                    if (a.newspaper()) {
                        papers++;
                        // He takes the place of a plain one: no warrior and no carrier.
                        h.m_246336_(b.role() != null && b.role() != Role.WARRIOR
                                        && b.warrior() == null && !b.carrier(),
                                "He came in the place of " + b);
                        // And he counts as neither a special nor an archer.
                        h.m_246336_(!a.special() && !a.archer(), "He is no special of the cut");
                    } else {
                        // Every other spawn must be unchanged by his presence.
                        h.m_246336_(a.equals(b), "Moon " + moon + " wave " + wave + " seed " + seed
                                + ": " + a + " instead of " + b);
                    }
                }
                // From wave 3 on exactly one, before it none: the pairs {1,1} and {1,2} expect 0,
                // the other five expect 1.
                h.m_246336_(papers == (wave >= 3 ? 1 : 0), "Moon " + moon + " wave " + wave
                        + " seed " + seed + ": " + papers + " newspaper zombies");

                // In a cut, he comes before the first plain one.
                if (wave >= 3) {
                    // The cut must contain him, and ahead of the first plain spawn, meaning one
                    // with a role, no warrior and no carrier.
                    List<BloodMoonWaves.Spawn> cut = BloodMoonWaves.fit(on, 6, 60);
                    // A firstPlain left at MAX_VALUE means the cut had no plain spawn, and then
                    // any index he holds passes.
                    int him = -1, firstPlain = Integer.MAX_VALUE;
                    for (int i = 0; i < cut.size(); i++) {
                        if (cut.get(i).newspaper()) him = i;
                        else if (cut.get(i).role() != null && !cut.get(i).carrier()
                                && cut.get(i).warrior() == null)
                            firstPlain = Math.min(firstPlain, i);
                    }
                    h.m_246336_(him >= 0 && him < firstPlain, "In a cut he came at " + him
                            + ", the first plain one at " + firstPlain);
                }
                checked++;
            }
        }
        // Left on for the checks after the loop.
        SZConfig.testNewspaperInWaves = true;

        // The last wave has him too.
        List<BloodMoonWaves.Spawn> last = BloodMoonWaves.composeLast(3, RandomSource.m_216335_(5),
                0, BloodMoonWaves.Ramp.NONE);
        // The final wave of moon 3 from seed 5 must hold exactly one of him.
        h.m_246336_(last.stream().filter(BloodMoonWaves.Spawn::newspaper).count() == 1,
                "The last wave has no newspaper zombie");

        // With a sure chance, he takes slot 2 or 3.
        boolean[] archers = {false, true, false, false};
        for (long seed = 0; seed < 50; seed++) {
            // With a chance of 1.0, every one of 50 seeds must put him in slot 2 or 3, never in
            // slot 0 or the archer's slot.
            int slot = Newspapers.packSlot(RandomSource.m_216335_(seed), archers, 5, 1.0, 1);
            h.m_246336_(slot == 2 || slot == 3, "A sure pack's slot " + slot);
        }
        // A result of -1 means none: a zero chance, 0 as the third argument, or a pack of one slot
        // all give none.
        h.m_246336_(Newspapers.packSlot(RandomSource.m_216335_(1), archers, 5, 0.0, 1) == -1
                && Newspapers.packSlot(RandomSource.m_216335_(1), archers, 0, 1.0, 1) == -1
                && Newspapers.packSlot(RandomSource.m_216335_(1), new boolean[]{false}, 5, 1.0, 1) == -1,
                "A pack with none");
        // At the default chance, between 100 and 200 of a thousand packs have him.
        int packs = 0;
        RandomSource random = RandomSource.m_216335_(198);
        // All 1000 calls draw from one seeded stream, and any slot above 0 counts as a pack that
        // has him.
        for (int i = 0; i < 1000; i++)
            packs += Newspapers.packSlot(random, new boolean[5], 5,
                    SZConfig.NEWSPAPER_PACK_CHANCE.getDefault(), 1) > 0 ? 1 : 0;
        h.m_246336_(packs > 100 && packs < 200, packs + " of 1000 packs had him (packChance "
                + SZConfig.NEWSPAPER_PACK_CHANCE.getDefault() + ")");

        // He spawns in the plains with the config's weight.
        net.minecraft.world.level.biome.Biome plains = h.m_177100_().m_9598_()
                .m_175515_(net.minecraft.core.registries.Registries.f_256952_).m_246971_(Biomes.f_48202_)
                .m_203334_();
        // Adds the weights of every monster spawn entry in the plains whose type is the newspaper
        // zombie, so duplicate entries would sum.
        int weight = plains.m_47518_().m_151798_(MobCategory.MONSTER).m_146338_().stream()
                .filter(d -> d.f_48404_ == ModEntities.NEWSPAPER.get())
                .mapToInt(d -> d.m_142631_().m_146281_()).sum();
        h.m_246336_(weight == SZConfig.NEWSPAPER_WEIGHT.get() && weight > 0,
                "The plains' newspaper weight " + weight + ", the config's " + SZConfig.NEWSPAPER_WEIGHT.get());

        // A newspaper zombie may not join a nest.
        NewspaperZombie z = zombie(h, 7, 7, true);
        // Eligibility is checked on a freshly spawned zombie.
        h.m_246336_(!NestRecruiting.eligible(z), "A newspaper zombie may join a nest");

        // Confirms the loop ran every seed and pair, 20 × 7 = 140.
        h.m_246336_(checked == 140, "Checked " + checked);
        h.m_177412_();
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_198_paper_pages", m_177042_ = 100)
    public static void newspaperZombieDropsPages(GameTestHelper h) {
        setup(h);

        // Page counts, without Looting and with Looting III.
        int min = Integer.MAX_VALUE, max = 0;
        double plain = 0, looted = 0;
        RandomSource random = RandomSource.m_216335_(198);
        // Each round draws a plain count and then a Looting III count from the same stream, 400 of
        // each.
        for (int i = 0; i < 400; i++) {
            int n = Newspapers.pageCount(random, 0, SZConfig.newspaperMinPages(), SZConfig.newspaperMaxPages());
            min = Math.min(min, n);
            max = Math.max(max, n);
            plain += n;
            int l = Newspapers.pageCount(random, 3, SZConfig.newspaperMinPages(), SZConfig.newspaperMaxPages());
            h.m_246336_(l >= 1 && l <= 5,
                    "With Looting III: " + l);
            looted += l;
        }
        // Over 400 draws both 1 and 2 must show up, so without Looting the count spans exactly 1
        // to 2.
        h.m_246336_(min == 1 && max == 2,
                "Without Looting: " + min + ".." + max);
        // Looting III must raise the total, and so the average, by more than half.
        h.m_246336_(looted > plain * 1.5,
                "Looting brings no more: " + plain / 400 + " vs " + looted / 400);

        // Every chapter has a title in both languages.
        java.util.Map<String, String> en = SecretTestKit.lang("en_us"), ru = SecretTestKit.lang("ru_ru");
        for (String chapter : HandbookPages.CHAPTERS) {
            // Beast chapters use existing names: warriors and zombie map to handbook keys, any
            // other, such as beast.foo, to entity.zenrovel.foo; other chapters use the chapter
            // key.
            String key = chapter.startsWith("beast.")
                    ? switch (chapter.substring("beast.".length())) {
                        case "warriors" -> "zenrovel.handbook.warriors";
                        case "zombie" -> "zenrovel.handbook.beast";
                        default -> "entity.zenrovel." + chapter.substring("beast.".length());
                    }
                    : "zenrovel.handbook.chapter." + chapter;
            // A key missing from either language file counts as blank and fails.
            h.m_246336_(!en.getOrDefault(key, "").isBlank() && !ru.getOrDefault(key, "").isBlank(),
                    "No title for " + chapter + " (" + key + ")");
        }

        ZenroVelTests.whenLoaded(h, () -> {
            NewspaperZombie z = zombie(h, 7, 7, true);
            ServerPlayer player = ZenroVelTests.vulnerablePlayer(h, 7, 12);
            // One blow that goes through the paper and kills him.
            z.f_19802_ = 0;
            // 100 is more than the 10 paper and his 20 health together, so the one blow kills him.
            z.m_6469_(h.m_177100_().m_269111_().m_269075_(player), 100F);
            h.m_246336_(z.m_21224_(), "100 did not kill him: " + z.m_21223_());

            // The pages are counted after a short delay, once his drops are in the world.
            h.m_177306_(2, () -> {
                net.minecraft.world.phys.AABB around = new net.minecraft.world.phys.AABB(
                        h.m_177449_(new BlockPos(7, 2, 7))).m_82400_(3.0);
                List<ItemEntity> pages = h.m_177100_().m_6443_(ItemEntity.class, around,
                        e -> e.m_32055_().m_150930_(ModItems.HANDBOOK_PAGE.get()));
                // Stack sizes are summed, since one item entity can carry several pages.
                int count = pages.stream().mapToInt(e -> e.m_32055_().m_41613_()).sum();
                // One or two pages, and all of them counted.
                h.m_246336_(count >= 1 && count <= 2 && count == NewspaperZombie.pagesDropped,
                        "Pages dropped: " + count + " (counted " + NewspaperZombie.pagesDropped + ")");
                for (ItemEntity e : pages) {
                    String chapter = HandbookPages.chapter(e.m_32055_());
                    h.m_246336_(chapter != null && HandbookPages.CHAPTERS.contains(chapter),
                            "A page of chapter " + chapter);
                    // The page's name is the translatable one for a chapter page.
                    net.minecraft.network.chat.ComponentContents contents =
                            e.m_32055_().m_41786_().m_214077_();
                    // The page's name must be a translatable component with the chapter page key.
                    h.m_246336_(contents instanceof net.minecraft.network.chat.contents.TranslatableContents t
                                    && t.m_237508_().equals("item.zenrovel.handbook_page.of"),
                            "The page's name: " + e.m_32055_().m_41786_());
                }
                ZenroVelTests.leave(h, player);
                // Marks the test passed after every page is checked and the player has left.
                h.m_177412_();
            });
        });
    }
}
