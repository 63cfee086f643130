/*
 * Game tests that check how zombies learn the fort's defences and how that learning weakens them.
 * A zombie gets a LessonBook in one of two ways: through a nest raid link or a blood moon tag, or
 * stamped directly with Lessons.stampFixed. Lessons.met counts meetings, and Lessons.raidEnded or
 * Lessons.moonEnded turns the counts into levels. Lessons.level, factor and the defence blocks
 * then read those levels back. Each test calls setup and then builds its scene inside
 * ZenroVelTests.whenLoaded. Many checks compare absolute static counters such as Lessons.testMet,
 * Dummies.testCallOffs or StakesBlock.testDamage, so they expect those counters to start from
 * nothing in each test.
 */
package com.zenrovel.test;

import com.zenrovel.SZConfig;
import com.zenrovel.ai.ZombieMind;
import com.zenrovel.entity.ArcherZombie;
import com.zenrovel.entity.BruteZombie;
import com.zenrovel.event.BloodMoonData;
import com.zenrovel.event.ModDays;
import com.zenrovel.fort.CopperPlates;
import com.zenrovel.fort.DecoyDummy;
import com.zenrovel.fort.Dummies;
import com.zenrovel.fort.KegBlast;
import com.zenrovel.fort.block.ResonatorBlock;
import com.zenrovel.fort.block.StakesBlock;
import com.zenrovel.nest.Job;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestLink;
import com.zenrovel.nest.NestMemory;
import com.zenrovel.nest.learn.DefenceKind;
import com.zenrovel.nest.learn.KegShotGoal;
import com.zenrovel.nest.learn.LaneGoal;
import com.zenrovel.nest.learn.LessonBook;
import com.zenrovel.nest.learn.Lessons;
import com.zenrovel.nest.learn.TrampleStakesGoal;
import com.zenrovel.registry.ModEntities;
import com.zenrovel.registry.ModItems;
import com.zenrovel.warrior.WarriorKind;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Learned lessons: raiders of a nest and blood moon waves carry what their
 * book has learned of the fort's defences, and those defences work less on
 * them, though never not at all.
 */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class LessonTests {

    /**
     * Structure template name shared by every test in this class.
     */
    private static final String ARENA = "arena";

    /**
     * Every test calls this first, before whenLoaded, so that the shared ZenroVelTests preparation
     * runs before any scene is built.
     */
    static void setup(GameTestHelper h) {
        ZenroVelTests.setup(h);
    }

    /** A book that knows the given defences at one level, learned today. */
    private static LessonBook book(GameTestHelper h, int level,
                                   DefenceKind... kinds) {
        // The book starts empty and only the listed kinds get a level; an empty kinds list gives
        // an unlearned book.
        LessonBook book = new LessonBook();
        for (DefenceKind kind : kinds) {
            // Dating each entry with the level's current mod day means the lesson counts as fresh.
            // A lesson only reads as 0 once the fade days have passed since its day, as
            // lessonsRiseAndFade shows.
            book.set(kind, level, ModDays.day(h.m_177100_()));
        }
        return book;
    }

    /** A still raider of {@code nest}, linked to the given raid. */
    private static Zombie raider(GameTestHelper h, Nest n, int raid, int x, int z) {
        // The raider is a plain zombie; it is the NestLink written below that ties it to the nest
        // and makes Lessons.learner resolve to n.
        Zombie zombie = FortTestKit.still(h, EntityType.f_20501_, x, z, 20f);
        zombie.m_21557_(true);                  // no AI, it stays put
        // A RAIDER link stamped with the current game time; the raid number set next is what later
        // shows up in the SzLessonsOf stamp, e.g. raid 5 gives "n<id>r5".
        NestLink link = new NestLink(n.id, Job.RAIDER, true,
                h.m_177100_().m_46467_());
        link.raid = raid;                       // the raid it belongs to
        // Writing the link onto the zombie must come after setting raid, or the stored link would
        // lack the raid number.
        link.write(zombie);
        return zombie;
    }

    /** A zombie of the common crowd: unlearned, helmeted, rolled. */
    private static Zombie plainWalker(GameTestHelper h, int x, int z) {
        // Unlike FortTestKit.still, this builds the zombie by hand, so it has no lesson stamp and
        // no nest link until the caller adds one.
        Zombie zombie = EntityType.f_20501_.m_20615_(h.m_177100_());
        zombie.getPersistentData().m_128379_(
                "zenrovel_role_rolled", true);   // no roulette
        zombie.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42407_));
        // The +0.5 offsets put the zombie at the centre of arena block (x, z), at height 2.
        Vec3 at = h.m_177227_(new Vec3(x + 0.5, 2, z + 0.5));
        zombie.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, 0, 0);
        zombie.m_21530_();                      // never despawns
        h.m_177100_().m_7967_(zombie);
        return zombie;
    }

    /** Calls the mob toward a point with a horde call. */
    private static void call(GameTestHelper h, Mob mob, double x, double z) {
        // The check below requires a ZombieMind brain, because offerInterest is then called on it
        // directly.
        var brain = ZombieMind.get(mob);
        h.m_246336_(brain != null, "No brain: " + mob);
        // The horde call targets height 2 at the given arena point and carries the current game
        // time. The lane and stakes tests re-send it so that the interest stays current while the
        // mob walks.
        brain.offerInterest(ZombieMind.Interest.HORDE_CALL,
                h.m_177227_(new Vec3(x, 2, z)), 100f, true,
                h.m_177100_().m_46467_());
    }

    /** Learned at a raid's end, forgotten only after enough quiet days; a
     *  world zombie learns nothing. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_199_learn_rise", m_177042_ = 100)
    public static void lessonsRiseAndFade(GameTestHelper h) {
        // The whole scene runs inside whenLoaded, so nest data and the level are ready before the
        // first raider is linked.
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            long today = ModDays.day(level);
            int fade = Lessons.fadeDays();
            Nest n = RaidTestKit.dataNest(h, 0);
            Zombie z = raider(h, n, 1, 4, 4);
            Lessons.Learner learner = Lessons.learner(z);
            h.m_246336_(learner != null && learner.nest() == n
                            && learner.book() == n.memory.lessons,
                    "The raider learns for nobody: " + learner);
            // He reaches the dummy twice.
            Lessons.met(z, DefenceKind.DUMMY);
            // Two meetings within one raid reach the learning threshold; a single one does not, as
            // the STAKES step below shows.
            Lessons.met(z, DefenceKind.DUMMY);
            // The count lives in the nest's book, not on the zombie, and the global testMet
            // counter confirms that both meetings went through Lessons.met.
            h.m_246336_(n.memory.lessons.met(DefenceKind.DUMMY) == 2
                            && Lessons.testMet == 2,
                    "Not counted: " + n.memory.lessons.met(DefenceKind.DUMMY));
            // The raid's end turns the meetings into one level.
            Lessons.raidEnded(level, n);
            // b is the same object as n.memory.lessons, so the checks that follow see every later
            // raid's effect without fetching the book again.
            LessonBook b = n.memory.lessons;
            // A raid's end consumes the meetings: two meetings give level 1, met drops back to 0
            // and the entry is dated today.
            h.m_246336_(b.rawLevel(DefenceKind.DUMMY) == 1
                            && b.met(DefenceKind.DUMMY) == 0
                            && b.day(DefenceKind.DUMMY) == today
                            && Lessons.testRose == 1,
                    "After a raid: level " + b.rawLevel(DefenceKind.DUMMY)
                            + ", met " + b.met(DefenceKind.DUMMY));
            // Three raids more, and the level stops at 3.
            for (int raid = 2; raid <= 4; raid++) {
                // Each raid uses a fresh raider, linked to a new raid number and placed at a
                // separate x, and meets the dummy twice.
                Zombie r = raider(h, n, raid, 4 + raid, 4);
                Lessons.met(r, DefenceKind.DUMMY);
                Lessons.met(r, DefenceKind.DUMMY);
                Lessons.raidEnded(level, n);
            }
            // Trace: raid 1 gave level 1, and raids 2 and 3 raise it to 2 and 3. Raid 4 is held at
            // the cap of 3 and is not counted as a rise, so testRose ends at 3 and not 4.
            h.m_246336_(b.rawLevel(DefenceKind.DUMMY) == 3
                            && Lessons.testRose == 3,
                    "Three raids more: level " + b.rawLevel(DefenceKind.DUMMY)
                            + ", risen " + Lessons.testRose);
            // The next raider carries what is learned, stamped with its raid.
            Zombie next = raider(h, n, 5, 12, 12);
            // Linking a new raider is enough for it to carry the book's current level; the
            // SzLessonsOf stamp records which nest and raid stamped it.
            h.m_246336_(Lessons.level(next, DefenceKind.DUMMY) == 3
                            && next.getPersistentData().m_128461_("SzLessonsOf")
                            .equals("n" + n.id + "r5"),
                    "The next raider carries "
                            + String.valueOf(next.getPersistentData()));
            // Met only once: dated, but not learned.
            Lessons.met(next, DefenceKind.STAKES);
            // One meeting then a raid's end: the level stays 0, but the entry is still dated today
            // and its count is cleared.
            Lessons.raidEnded(level, n);
            h.m_246336_(b.rawLevel(DefenceKind.STAKES) == 0
                            && b.day(DefenceKind.STAKES) == today
                            && b.met(DefenceKind.STAKES) == 0,
                    "One hurt by stakes: level "
                            + b.rawLevel(DefenceKind.STAKES)
                            + ", day " + b.day(DefenceKind.STAKES));
            // Forgotten after enough quiet days.
            b.meet(DefenceKind.DUMMY);          // met once more, but below the threshold
            // The book's meet method bypasses Lessons.met, so testMet does not change. Settling
            // five days later raises nothing (empty result) but moves the DUMMY date to today + 5,
            // so a sub-threshold meeting still refreshes the lesson.
            h.m_246336_(b.settle(today + 5, fade).isEmpty()
                            && b.rawLevel(DefenceKind.DUMMY) == 3
                            && b.day(DefenceKind.DUMMY) == today + 5,
                    "A meeting below the threshold: level "
                            + b.rawLevel(DefenceKind.DUMMY) + ", day "
                            + b.day(DefenceKind.DUMMY));
            // level applies the fade and rawLevel does not. With fade F, the lesson still reads 3
            // on day today + 5 + F - 1 and reads 0 from day today + 5 + F onward.
            h.m_246336_(b.level(DefenceKind.DUMMY, today + 5 + fade - 1, fade)
                            == 3
                            && b.level(DefenceKind.DUMMY, today + 5 + fade, fade) == 0,
                    "The fade: " + b.level(DefenceKind.DUMMY, today + 5 + fade, fade));
            // prune removes the faded entry from the book itself, which is why rawLevel then reads
            // 0 as well.
            b.prune(today + 5 + fade, fade);
            h.m_246336_(b.rawLevel(DefenceKind.DUMMY) == 0,
                    "Not forgotten after " + fade + " days");
            // A faded lesson met again starts over at level 1.
            b.set(DefenceKind.MOWER, 3, today - fade - 1);
            // The MOWER entry is dated one day past its fade, so it is already forgotten. A single
            // meeting settled today gives level 1, whereas the never-learned STAKES entry above
            // stayed at 0 after one meeting.
            b.meet(DefenceKind.MOWER);
            b.settle(today, fade);
            h.m_246336_(b.rawLevel(DefenceKind.MOWER) == 1,
                    "A faded lesson met again: " + b.rawLevel(DefenceKind.MOWER));
            // A world zombie learns nothing.
            int met = Lessons.testMet;
            // This zombie has no nest link and no blood moon tag, so no learner is found: its
            // meeting is not counted and it reads level 0 for every kind.
            Zombie wild = FortTestKit.still(h, EntityType.f_20501_, 2, 12, 20f);
            Lessons.met(wild, DefenceKind.DUMMY);
            h.m_246336_(Lessons.testMet == met && Lessons.learner(wild) == null
                            && Lessons.level(wild, DefenceKind.MOWER) == 0,
                    "A world zombie learned");
            // Kept with the nest.
            NestMemory again = NestMemory.load(n.memory.save());
            // A save and load round trip of the nest memory must keep both levels and dates.
            h.m_246336_(again.lessons.rawLevel(DefenceKind.MOWER) == 1
                            && again.lessons.day(DefenceKind.STAKES) == today,
                    "Not saved with the nest");
            // An empty tag loads as an empty book, and an empty book writes no "Learned" key at
            // all.
            h.m_246336_(NestMemory.load(new CompoundTag()).lessons.isEmpty()
                            && !new NestMemory().save().m_128441_("Learned"),
                    "An old save, or an empty book");
            h.m_177412_();
        });
    }

    /** A lesson weakens a defence but never switches it off: every factor
     *  stays above its floor, and an unlearned zombie meets the full defence. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_199_learn_cap", m_177042_ = 100)
    public static void aLessonNeverSwitchesADefenceOff(GameTestHelper h) {
        // setup and whenLoaded come first, as in every test here.
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            // The arithmetic, whatever the rolls.
            for (DefenceKind kind : DefenceKind.values()) {
                // RESONATOR may fall to half strength; every other kind may fall only to two
                // thirds. The 1e-9 allows for 2.0 / 3 not being exact in floating point.
                double floor = kind == DefenceKind.RESONATOR ? 0.5 : 2.0 / 3;
                for (int l = 0; l <= 3; l++) {
                    // Levels 0 to 3 cover the whole range the book holds, since levels stop at 3.
                    double f = Lessons.factor(kind, l);
                    h.m_246336_(f > 0 && f >= floor - 1e-9 && f <= 1,
                            kind + " at level " + l + " keeps " + f);
                    // Level 0 must give exactly 1, not merely something close to it, so an
                    // unlearned zombie meets the undiminished defence.
                    h.m_246336_(l > 0 || f == 1,
                            kind + " unlearned keeps " + f);
                }
            }
            // With 5 base blows, level 1 keeps 5 and levels 2 and 3 both give 4.
            h.m_246336_(Lessons.barBlows(5, 1) == 5
                            && Lessons.barBlows(5, 2) == 4
                            && Lessons.barBlows(5, 3) == 4,
                    "The bar's blows: " + Lessons.barBlows(5, 2));
            // A plain zombie meets the fort's full reach...
            Zombie plain = FortTestKit.still(h, EntityType.f_20501_, 2, 2, 20f);
            // ...a learned one knows every defence at level 3.
            Zombie learned = FortTestKit.still(h, EntityType.f_20501_, 2, 6, 20f);
            // One book holding every kind at level 3 is stamped onto the learned zombie; the plain
            // one is left without a book.
            Lessons.stampFixed(learned, book(h, 3, DefenceKind.values()));
            for (DefenceKind kind : DefenceKind.values()) {
                // Without a book every kind reads level 0 and a factor of exactly 1.
                h.m_246336_(Lessons.level(plain, kind) == 0
                                && Lessons.factor(kind, plain) == 1,
                        "No book, yet " + kind + " is weaker");
                h.m_246336_(Lessons.level(learned, kind) == 3,
                        "Not stamped with " + kind);
            }
            // The daze is halved, rounding up. For example, a base of 41 gives (41 + 1) / 2 = 21
            // ticks for the learned zombie.
            int base = SZConfig.fortResonatorDazeTicks();
            h.m_246336_(ResonatorBlock.dazeTicks(plain) == base
                            && ResonatorBlock.dazeTicks(learned) == (base + 1) / 2,
                    "The daze: " + ResonatorBlock.dazeTicks(plain) + " / "
                            + ResonatorBlock.dazeTicks(learned));
            int stun = SZConfig.fortResonatorStunTicks();
            // The integer form stun * 2 <= learned * 3 < stun * 3 means at least two thirds and
            // strictly less than the full value. With stun 30, for instance, the learned stun must
            // be 20 to 29.
            h.m_246336_(ResonatorBlock.stunTicks(plain) == stun
                            && ResonatorBlock.stunTicks(learned) * 3 >= stun * 2
                            && ResonatorBlock.stunTicks(learned) < stun,
                    "The strike's stun: "
                            + ResonatorBlock.stunTicks(learned) + " of " + stun);
            int freeze = SZConfig.fortIceFreezeTicks();
            // Lessons.ticks scales a tick count by the ICE_GOLEM factor of the given zombie; the
            // plain zombie must get the count back unchanged.
            int learnedFreeze = Lessons.ticks(freeze, DefenceKind.ICE_GOLEM, learned);
            h.m_246336_(Lessons.ticks(freeze, DefenceKind.ICE_GOLEM, plain) == freeze
                            && learnedFreeze * 3 >= freeze * 2
                            && learnedFreeze < freeze,
                    "The freeze: " + learnedFreeze + " of " + freeze);
            // Copper plating: a learned zombie circles first, then its blows
            // get past more of the plating.
            IronGolem golem = FortTestKit.golem(h, 8, 8);
            // The copper chest armour is what brings CopperPlates into play; the golem is healed
            // to full before any blow is measured.
            golem.m_8061_(EquipmentSlot.CHEST, new ItemStack(ModItems.COPPER_GOLEM_ARMOR.get()));
            golem.m_21153_(golem.m_21233_());
            // Each damage source is built from the attacking zombie itself, so its lessons decide
            // how much of the plating the blow gets past.
            float plainLoss = loss(golem, plain.m_269291_().m_269333_(plain));
            float circled = loss(golem, learned.m_269291_().m_269333_(learned));
            // The learned zombie's first blow does nothing at all (loss 0) and is recorded as one
            // circle.
            h.m_246336_(circled == 0 && CopperPlates.testCircled == 1,
                    "It did not circle first: lost " + circled);
            // Setting SzCircleUntil one tick into the past marks the circling as finished, so the
            // next blow lands.
            learned.getPersistentData().m_128356_("SzCircleUntil",
                    h.m_177100_().m_46467_() - 1);      // it has circled
            float learnedLoss = loss(golem, learned.m_269291_().m_269333_(learned));
            float share = SZConfig.fortCopperProtection();
            // The plain blow loses 10 * (1 - share). If share were 0.6, that is 4.
            h.m_246336_(Math.abs(plainLoss - 10 * (1 - share)) < 0.01f,
                    "A plain zombie's blow: " + plainLoss);
            // A learned blow meets two thirds of the protection, so it loses 10 * (1 - share * 2 /
            // 3). With share 0.6 that is 6: more than the plain blow, yet still short of the full
            // 10.
            h.m_246336_(Math.abs(learnedLoss - 10 * (1 - share * 2 / 3)) < 0.01f
                            && learnedLoss > plainLoss && learnedLoss < 10,
                    "A learned zombie's blow: " + learnedLoss);
            h.m_177412_();
        });
    }

    /** Health lost to one 10-point blow; the victim is healed afterwards. */
    private static float loss(LivingEntity victim, DamageSource source) {
        // Reset before each blow, so the three blows in the test above are measured under the same
        // conditions.
        victim.f_19802_ = 0;
        float before = victim.m_21223_();
        victim.m_6469_(source, 10f);
        // The loss is the drop in health across one 10-point blow. Healing back to maximum
        // afterwards means the next call starts from the same health.
        float lost = before - victim.m_21223_();
        victim.m_21153_(victim.m_21233_());
        return lost;
    }

    /** A captain who knows the dummy calls the horde off it sooner, and shouts;
     *  without a captain the horde stays on the dummy. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_199_learn_dummy", m_177042_ = 1100)
    public static void captainCallsOffSooner(GameTestHelper h) {
        // WarriorTestKit.on comes first so that the captain created in the scene is a warrior.
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            WarriorTestKit.on();
            LessonBook knows = book(h, 3, DefenceKind.DUMMY);
            // phase holds this scene's entities so that they can be removed before the next scene
            // is built. The one-element arrays let the step lambdas keep values across ticks.
            List<Entity> phase = new ArrayList<>();
            long[] wait = { -1, -1 };
            Zombie[] lone = new Zombie[1];
            DecoyDummy[] last = new DecoyDummy[1];
            Zombie[] chief = new Zombie[1];
            // The scene runs again in phase 2 so that the only difference between the phases is
            // the stamped book.
            Runnable scene = () -> {
                // A dummy in a chestplate, two walkers and a still captain.
                DecoyDummy dummy = FortTestKit.dummy(h, 4, 8);
                dummy.m_8061_(EquipmentSlot.CHEST, new ItemStack(Items.f_42469_));
                Zombie a = FortTestKit.walker(h, 11, 4);
                Zombie b = FortTestKit.walker(h, 11, 12);
                Zombie captain = WarriorTestKit.warrior(h, WarriorKind.CAPTAIN, 8, 14);
                // The captain is held still, like the raiders, so only his calls and shouts
                // matter.
                captain.m_21557_(true);
                phase.addAll(List.of(dummy, a, b, captain));
                chief[0] = captain;
            };
            scene.run();
            // Only the first scene is stamped; the dummy is skipped because it is a Mob but not a
            // learner.
            for (Entity e : phase) {        // everyone but the dummy knows DUMMY 3
                if (e instanceof Mob m && !(e instanceof DecoyDummy)) {
                    Lessons.stampFixed(m, knows);
                }
            }
            // The steps run in order: wait for the first call-off, check it, rebuild, wait for the
            // second, check it, then the captain-free phase.
            h.m_177425_().m_177552_(() -> h.m_246336_(Dummies.testCallOffs >= 1,
                            "Not called off yet (DUMMY 3): lured " + Dummies.testLured))
                    .m_177562_(() -> {
                        // testLastWait holds the number of ticks the last call-off took; with
                        // DUMMY 3 it must be 1 to 70.
                        wait[0] = Dummies.testLastWait;
                        h.m_246336_(wait[0] > 0 && wait[0] <= 70,
                                "DUMMY 3 called off after " + wait[0] + " ticks");
                        // The shout appears as an effect on the captain, which must have an
                        // amplifier of at least 6.
                        MobEffectInstance shout = chief[0]
                                .m_21124_(MobEffects.f_19597_);
                        h.m_246336_(Dummies.testShouts == 1 && shout != null
                                        && shout.m_19564_() >= 6,
                                "The captain did not stand shouting: " + shout);
                        // Phase 2: the same scene untaught: the full wait, and
                        // no shout.
                        phase.forEach(Entity::m_146870_);
                        // Removing the first scene's entities before rerunning it keeps the
                        // knowing walkers from being lured or called again.
                        phase.clear();
                        // The new scene is not stamped, so its walkers and captain know nothing.
                        scene.run();
                    })
                    .m_177552_(() -> h.m_246336_(Dummies.testCallOffs >= 2,
                            "Not called off yet (DUMMY 0): lured " + Dummies.testLured))
                    .m_177562_(() -> {
                        // Untaught, the call-off comes after 95 to 110 ticks, well past the 70
                        // allowed with DUMMY 3.
                        wait[1] = Dummies.testLastWait;
                        h.m_246336_(wait[1] >= 95 && wait[1] <= 110,
                                "DUMMY 0 called off after " + wait[1] + " ticks");
                        // The shout count must stay at 1: the untaught captain called off but did
                        // not shout.
                        h.m_246336_(Dummies.testShouts == 1,
                                "A captain who knew nothing shouted");
                        // Phase 3: a fully armoured dummy and no captain: the
                        // lone walker stays on it.
                        phase.forEach(Entity::m_146870_);
                        phase.clear();
                        // The last dummy wears all four armour slots, and the walker still knows
                        // DUMMY 3. With no captain, after 400 ticks the dummy lives, the walker
                        // still targets it, and call-offs stay at 2.
                        last[0] = FortTestKit.dummy(h, 4, 8);
                        last[0].m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42468_));
                        last[0].m_8061_(EquipmentSlot.CHEST, new ItemStack(Items.f_42469_));
                        last[0].m_8061_(EquipmentSlot.LEGS, new ItemStack(Items.f_42470_));
                        last[0].m_8061_(EquipmentSlot.FEET, new ItemStack(Items.f_42471_));
                        lone[0] = FortTestKit.walker(h, 12, 12);
                        Lessons.stampFixed(lone[0], knows);
                    })
                    .m_177546_(400, () -> h.m_246336_(last[0].m_6084_()
                                    && lone[0].m_5448_() == last[0]
                                    && Dummies.testCallOffs == 2,
                            "With no captain: target "
                                    + String.valueOf(lone[0].m_5448_())
                                    + ", dummy alive " + last[0].m_6084_()))
                    .m_177543_();
        });
    }

    /** A Brute that knows stakes tramples them first and takes their full
     *  damage; the zombie behind him takes less. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_199_learn_stakes", m_177042_ = 500)
    public static void bruteTramplesTheStakesFirst(GameTestHelper h) {
        // setup and whenLoaded come first.
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            BlockPos middle = null;
            List<BlockPos> all = new ArrayList<>();
            // Three stakes blocks at x 7 to 9 on row 6 lie between the Brute at z 9.5 and the call
            // target at z 0.5.
            for (int x = 7; x <= 9; x++) {  // a band out across his front
                BlockPos s = FortTestKit.stakes(h, x, 6, Direction.SOUTH);
                all.add(s);
                // The middle stake at x 8 is the one directly in front of the Brute, and the tick
                // counter below watches it.
                if (x == 8) {
                    middle = s;
                }
            }
            // The copy is needed because the tick lambda can only capture an effectively final
            // variable.
            BlockPos trampled = middle;
            BruteZombie brute = h.m_177173_(
                    ModEntities.BRUTE.get(), new Vec3(8.5, 2, 9.5));
            // The plain walker starts at z 15, behind the Brute, so it reaches the stakes after
            // him if he goes first.
            Zombie behind = plainWalker(h, 8, 15);
            // Level 1 is the lowest learned level, which by the cap test still leaves at least two
            // thirds of the stakes' damage.
            LessonBook knows = book(h, 1, DefenceKind.STAKES);
            Lessons.stampFixed(brute, knows);
            Lessons.stampFixed(behind, knows);
            // Both are called past the stakes, the other in the Brute's wake.
            call(h, brute, 8.5, 0.5);
            // The follower aims at x 7 and not 8.5, so it heads for the left stake of the band.
            call(h, behind, 7, 0.5);
            // Keyed by entity UUID: the first game tick on which each mob's box overlaps a
            // standing stake block.
            java.util.Map<java.util.UUID, Long> inAt = new java.util.HashMap<>();
            int[] wearAtFirst = { -1 };
            long[] stood = { 0 };
            h.m_177423_(() -> {
                long now = level.m_46467_();
                for (BlockPos s : all) {
                    for (Mob m : List.of(brute, behind)) {
                        if (FortTestKit.stakesAt(h, s) && m.m_6084_()
                                && m.m_20191_().m_82381_(new AABB(s))) {
                            // putIfAbsent keeps the earliest tick, so later ticks spent in the
                            // stakes do not move the entry time.
                            inAt.putIfAbsent(m.m_20148_(), now);
                        }
                    }
                }
                // This counts the ticks the Brute's box overlaps the middle stake; the first step
                // needs at least 40.
                if (brute.m_6084_() && brute.m_20191_()
                        .m_82381_(new AABB(trampled))) {
                    stood[0]++;
                }
                // This is captured once, on the first tick where only the Brute has been hurt. It
                // is the total of StakesBlock.hits over all three stakes, and the final step
                // expects it to be 3.
                if (wearAtFirst[0] < 0
                        && StakesBlock.testDamage.containsKey(brute.m_20148_())
                        && !StakesBlock.testDamage.containsKey(behind.m_20148_())) {
                    wearAtFirst[0] = all.stream()
                            .mapToInt(c -> StakesBlock.hits(level, c)).sum();
                }
                // The call is re-sent on every tick while the follower lives, so it keeps heading
                // through the stakes.
                if (behind.m_6084_()) {     // keeps its call fresh
                    call(h, behind, 7, 0.5);
                }
            });
            // The configured stakes damage is the yardstick for both mobs' recorded hurts.
            float full = SZConfig.fortStakesDamage();
            // The step waits until the follower has been hurt and the Brute has stood on the
            // middle stake for 40 ticks.
            h.m_177425_().m_177552_(() -> h.m_246336_(
                            StakesBlock.testDamage.containsKey(behind.m_20148_())
                                    && stood[0] >= 40,
                            "Not yet: the Brute in at " + inAt.get(brute.m_20148_())
                                    + " (" + stood[0] + " ticks), the zombie in at "
                                    + inAt.get(behind.m_20148_())
                                    + ", hurts " + StakesBlock.testDamage))
                    .m_177562_(() -> {
                        // A missing entry time for the follower still counts as the Brute first,
                        // but the Brute must have an entry time.
                        Long b = inAt.get(brute.m_20148_());
                        Long z = inAt.get(behind.m_20148_());
                        h.m_246336_(b != null && (z == null || b < z),
                                "The Brute was not first: " + b + " / " + z);
                        // testTramples proves the Brute's trample goal actually started, rather
                        // than his path merely crossing the stakes.
                        h.m_246336_(TrampleStakesGoal.testTramples >= 1,
                                "He never went to trample them");
                        // The Brute takes the full damage.
                        h.m_246336_(Math.abs(StakesBlock.testDamage
                                        .get(brute.m_20148_()) - full) < 1e-4,
                                "The Brute took "
                                        + StakesBlock.testDamage.get(brute.m_20148_())
                                        + ", not all " + full);
                        // Knowing STAKES at level 1, the follower takes at least two thirds of the
                        // full damage and less than all of it.
                        float taken = StakesBlock.testDamage.get(behind.m_20148_());
                        h.m_246336_(taken < full && taken >= full * 2f / 3,
                                "The zombie behind him took " + taken
                                        + " of " + full);
                        h.m_246336_(wearAtFirst[0] == 3,
                                "His first hurt wore the stakes "
                                        + wearAtFirst[0]);
                    })
                    .m_177543_();
        });
    }

    /** An archer who knows kegs shoots one early; one who doesn't, never does. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_199_learn_keg", m_177042_ = 600)
    public static void archersShootKegsEarly(GameTestHelper h) {
        // setup and whenLoaded come first.
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            // With no inaccuracy the arrow flies where the archer aims, so a missed keg is a
            // choice and not bad luck.
            ArcherZombie.testInaccuracy = 0f;   // the arrow goes where he looks
            // The player stands beside the keg (14.5, 8.5 against 13.5, 11.5), so an archer
            // hunting the player from x 2 has the keg near his line of fire.
            ServerPlayer player = HordeTestKit.player(h, new Vec3(14.5, 2, 8.5), false);
            BlockPos[] keg = {FortTestKit.keg(h, new Vec3(13.5, 2, 11.5))};
            ArcherZombie[] archer = {HordeTestKit.archer(h, 2, 8, true)};
            HordeTestKit.hunt(h, archer[0], player);
            // For the first 200 ticks the untaught archer hunts; then the keg must stand and no
            // keg may have burst.
            h.m_177425_().m_177546_(200, () -> {
                // An untaught archer leaves the keg alone.
                h.m_246336_(FortTestKit.kegAt(h, keg[0])
                                && KegBlast.testBursts == 0,
                        "An archer who knows nothing shot the keg");
                // The untaught archer is removed, and a new one at the same spot is stamped with
                // KEG 3 before he starts hunting.
                archer[0].m_146870_();
                archer[0] = HordeTestKit.archer(h, 2, 8, true);
                Lessons.stampFixed(archer[0], book(h, 3, DefenceKind.KEG));
                // kegShooter must accept the newly stamped archer before the hunt starts.
                h.m_246336_(Lessons.kegShooter(archer[0]),
                        "Not one of the keg shooters");
                HordeTestKit.hunt(h, archer[0], player);
            }).m_177552_(() -> h.m_246336_(!FortTestKit.kegAt(h, keg[0])
                            && KegBlast.testBursts >= 1,
                    "The keg stands (KEG 3), shots " + KegShotGoal.testShots))
                    .m_177562_(() -> {
                        // testShots proves the burst came from the archer's own keg shot.
                        h.m_246336_(KegShotGoal.testShots >= 1,
                                "Burst, but not by his shot");
                        // The player must still be alive after the keg is shot.
                        h.m_246336_(player.m_6084_(),
                                "The player was hurt");
                        // The player is handed to ZenroVelTests.leave once the checks pass.
                        ZenroVelTests.leave(h, player);
                    })
                    .m_177543_();
        });
    }

    /** A party that knows the mower sends three walkers into slower side
     *  lanes; an untaught one walks in file. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_199_learn_lanes", m_177042_ = 400)
    public static void partySpreadsIntoLanes(GameTestHelper h) {
        // setup and whenLoaded come first.
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            LessonBook knows = book(h, 3, DefenceKind.MOWER);
            List<Zombie> party = new ArrayList<>();
            Map<UUID, Double> widest = new HashMap<>();
            // lineX is the world x of the file's line (arena x 8.5); startZ is the world z of
            // arena row 5.
            double lineX = h.m_177227_(new Vec3(8.5, 2, 0)).f_82479_;
            double startZ = h.m_177227_(new Vec3(0, 2, 5)).f_82481_;
            // One file up the middle.
            Runnable column = () -> {
                // The same list object is cleared and refilled, so the tick handler registered
                // below sees the new file without being registered again.
                party.forEach(Entity::m_146870_);
                party.clear();
                // Clearing the widest offsets here keeps phase 1's lane walkers from counting
                // against phase 2.
                widest.clear();
                // Nine walkers, from z 15 down to z 7, in one file at x 8.
                for (int z = 15; z >= 7; z--) {
                    party.add(plainWalker(h, 8, z));
                }
            };
            // Only those that have come up are measured.
            h.m_177423_(() -> {
                for (Zombie z : party) {
                    // A zombie is measured only while its world z is at or above startZ; the
                    // largest distance from the line is kept per UUID.
                    if (z.m_6084_() && z.m_20189_() >= startZ) {
                        widest.merge(z.m_20148_(),
                                Math.abs(z.m_20185_() - lineX), Math::max);
                    }
                }
            });
            // The first file is built only after the tick handler exists, so the walkers are
            // measured from their first tick.
            column.run();
            // Phase 1: the file knows MOWER 3.
            party.forEach(z -> Lessons.stampFixed(z, knows));
            // Every walker is called to the same point straight ahead (8.5, 0.5), so only the
            // lesson can take them off the line.
            party.forEach(z -> call(h, z, 8.5, 0.5));
            int[] walkers = { 0 };
            h.m_177425_().m_177546_(100, () -> {
                for (Zombie z : party) {
                    double w = widest.getOrDefault(z.m_20148_(), 0.0);
                    // A lane other than 0 marks a lane walker. Each must have strayed at least 2.5
                    // blocks from the line; the long message only gathers goals, position and path
                    // for diagnosis.
                    boolean lane = Lessons.lane(z) != 0;
                    if (lane) {
                        walkers[0]++;
                        h.m_246336_(w >= 2.5, "A lane walker kept " + w
                                + " off the line; lanes " + LaneGoal.testLanes
                                + ", running " + z.f_21345_.m_25386_().map(g ->
                                g.m_26015_().getClass().getSimpleName()).toList()
                                + " at " + h.m_247203_(z.m_20182_())
                                + ", #" + party.indexOf(z) + ", lane " + Lessons.lane(z)
                                + ", path to " + (z.m_21573_().m_26570_() == null
                                        ? null : z.m_21573_().m_26570_().m_77406_()));
                    } else {
                        // The rest keep to the line, at full speed.
                        h.m_246336_(w < 2.5 && !Lessons.laneSlowed(z),
                                "One of the file went " + w
                                        + " off the line");
                    }
                }
                // Exactly three walkers of the nine take lanes, and LaneGoal has started at least
                // three.
                h.m_246336_(walkers[0] == 3 && LaneGoal.testLanes >= 3,
                        "Lane walkers: " + walkers[0]
                                + ", lanes " + LaneGoal.testLanes);
                // Lane walkers are slower.
                for (Zombie z : party) {
                    // Lane walkers' movement speed must be below 85% of the base value, and
                    // laneSlowed must report them.
                    if (Lessons.lane(z) != 0) {
                        double speed = z.m_21133_(Attributes.f_22279_);
                        double base = z.m_21051_(Attributes.f_22279_).m_22115_();
                        h.m_246336_(Lessons.laneSlowed(z)
                                        && speed < base * 0.85,
                                "A lane walker is not slower: "
                                        + speed + " / " + base);
                    }
                }
                // Phase 2: an untaught file keeps to the line.
                column.run();
                // The new file is not stamped with the MOWER book, so phase 2 is the untaught
                // comparison.
                party.forEach(z -> call(h, z, 8.5, 0.5));
            }).m_177546_(100, () -> {
                // After another 100 ticks no walker has a lane and none has strayed 2.5 blocks
                // from the line.
                for (Zombie z : party) {
                    double w = widest.getOrDefault(z.m_20148_(), 0.0);
                    h.m_246336_(Lessons.lane(z) == 0 && w < 2.5,
                            "With MOWER 0 one went " + w
                                    + " off the line");
                }
            }).m_177543_();
        });
    }

    /** The blood moon and the nests learn in separate books: a wave does not
     *  teach the nest, a nest does not teach the wave, and the next wave
     *  carries what the last one learned. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_199_learn_moon", m_177042_ = 100)
    public static void moonLearnsApart(GameTestHelper h) {
        // setup and whenLoaded come first.
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            // The blood moon data is shared saved state, so its active flag, day and book are kept
            // here and put back in the finally block.
            BloodMoonData data = BloodMoonData.get(level.m_7654_().m_129783_());
            boolean active = data.active;
            long moonDay = data.moonDay;
            LessonBook kept = data.lessons;
            try {
                long today = ModDays.day(level);
                // A fresh moon book, an active moon and today's moon day isolate the test from
                // whatever the world already held.
                data.lessons = new LessonBook();
                data.active = true;
                data.moonDay = today;
                // A nest raider, a wave zombie tagged for today's moon and an untagged pack
                // zombie: one per book, and one for none.
                Nest n = RaidTestKit.dataNest(h, 0);
                Zombie raider = raider(h, n, 1, 2, 2);
                Zombie wave = FortTestKit.still(h, EntityType.f_20501_, 6, 6, 20f);
                // The wave zombie is held still, and the two tags mark it as part of today's blood
                // moon wave.
                wave.m_21557_(true);
                wave.getPersistentData().m_128379_("zenrovel_bloodmoon", true);
                wave.getPersistentData().m_128356_("zenrovel_bloodmoon_day", today);
                Zombie pack = FortTestKit.still(h, EntityType.f_20501_, 10, 10, 20f);
                // The wave zombie's learner must resolve to this moon data.
                h.m_246336_(Lessons.learner(wave) != null
                                && Lessons.learner(wave).moon() == data,
                        "The wave zombie learns for nobody");
                // The wave zombie counts in the moon's book, the raider in the
                // nest's, the pack zombie nowhere.
                Lessons.met(wave, DefenceKind.DUMMY);
                // Each zombie meets its defence twice, which is the count that gives level 1 at a
                // learning end.
                Lessons.met(wave, DefenceKind.DUMMY);
                Lessons.met(pack, DefenceKind.DUMMY);
                Lessons.met(pack, DefenceKind.DUMMY);
                Lessons.met(raider, DefenceKind.KEG);
                Lessons.met(raider, DefenceKind.KEG);
                // DUMMY counts only in the moon's book and KEG only in the nest's; the pack
                // zombie's two meetings land in neither.
                h.m_246336_(data.lessons.met(DefenceKind.DUMMY) == 2
                                && n.memory.lessons.met(DefenceKind.DUMMY) == 0
                                && data.lessons.met(DefenceKind.KEG) == 0
                                && n.memory.lessons.met(DefenceKind.KEG) == 2,
                        "Counted in the wrong book: moon "
                                + data.lessons.met(DefenceKind.DUMMY)
                                + ", nest " + n.memory.lessons.met(DefenceKind.DUMMY));
                // The wave's own dawn learns the wave's lesson, and not the
                // nest's; the raid's end likewise.
                Lessons.moonEnded(level, data);
                // The moon's end raises DUMMY to 1 in the moon's book only and leaves the nest
                // book and the moon's KEG untouched.
                h.m_246336_(data.lessons.rawLevel(DefenceKind.DUMMY) == 1
                                && n.memory.lessons.rawLevel(DefenceKind.DUMMY) == 0
                                && data.lessons.rawLevel(DefenceKind.KEG) == 0,
                        "The moon's dawn: moon "
                                + data.lessons.rawLevel(DefenceKind.DUMMY));
                // The raid's end raises KEG in the nest book only.
                Lessons.raidEnded(level, n);
                h.m_246336_(n.memory.lessons.rawLevel(DefenceKind.KEG) == 1
                                && data.lessons.rawLevel(DefenceKind.KEG) == 0,
                        "The raid's end: nest "
                                + n.memory.lessons.rawLevel(DefenceKind.KEG));
                // Kept with the moon's data.
                h.m_246336_(BloodMoonData.read(data.m_7176_(new CompoundTag()))
                                .lessons.rawLevel(DefenceKind.DUMMY) == 1
                                && BloodMoonData.read(new CompoundTag())
                                .lessons.isEmpty(),
                        "Not saved with the moon");
                // The wave after this one spawns taught.
                data.moonDay = today + 1;
                // Moving moonDay to tomorrow makes a zombie tagged with that day part of the next
                // wave.
                Zombie next = FortTestKit.still(h, EntityType.f_20501_, 12, 4, 20f);
                next.getPersistentData().m_128379_("zenrovel_bloodmoon", true);
                next.getPersistentData().m_128356_(
                        "zenrovel_bloodmoon_day", today + 1);
                // Lessons.bits stamps the moon's current book onto the zombie, as a natural spawn
                // would.
                Lessons.bits(next);     // what the natural spawn would stamp
                CompoundTag tag = next.getPersistentData();
                // SzLessons holds the levels as a single int that LessonBook.level decodes per
                // kind; SzLessonsOf names the moon day as "m" followed by the day.
                h.m_246336_(tag.m_128441_("SzLessons")
                                && LessonBook.level(tag.m_128451_("SzLessons"),
                                DefenceKind.DUMMY) == 1
                                && tag.m_128461_("SzLessonsOf").equals("m" + (today + 1)),
                        "The next wave carries " + tag);
                // A stale stamp does not outlive its day.
                h.m_246336_(Lessons.learner(wave) == null
                                && Lessons.level(wave, DefenceKind.DUMMY) == 0,
                        "Last moon's zombie still learns");
            } finally {
                // The saved moon state is restored even when a check fails, so other tests and the
                // world keep their own moon.
                data.active = active;
                data.moonDay = moonDay;
                data.lessons = kept;
            }
            // The test only succeeds after the finally block has put the moon state back.
            h.m_177412_();
        });
    }
}
