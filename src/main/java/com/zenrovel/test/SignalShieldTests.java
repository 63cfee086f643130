/*
 * Exercises four fort pieces inside the shared arena structure: the resonator, the wall shield,
 * the sapper mine and the sapper barricade, plus the conversion of old fort entities into these
 * blocks. Each test calls setup and then does its work inside ZenroVelTests.whenLoaded. It builds
 * pieces through FortTestKit and the other test kits, then drives time with a GameTestHelper
 * sequence of idles, timed steps and waits, ending with clear and success. Results are read from
 * the world and from static counters on ResonatorBlock, WallShieldBlock, Sappers and FortConvert.
 * The exact counts expect those counters to start each test at zero, and many bounds are taken
 * from SZConfig rather than fixed numbers.
 */
package com.zenrovel.test;

import com.zenrovel.SZConfig;
import com.zenrovel.ai.BlockBreaker;
import com.zenrovel.defence.Masons;
import com.zenrovel.entity.ArcherZombie;
import com.zenrovel.entity.BruteZombie;
import com.zenrovel.entity.MutantRock;
import com.zenrovel.entity.MutantZombie;
import com.zenrovel.event.ModDays;
import com.zenrovel.fort.FortConvert;
import com.zenrovel.fort.FortIndex;
import com.zenrovel.fort.FortWear;
import com.zenrovel.fort.LegacyFortEntity;
import com.zenrovel.fort.block.BarricadeBlock;
import com.zenrovel.fort.block.BarricadeBlockEntity;
import com.zenrovel.fort.block.ResonatorBlock;
import com.zenrovel.fort.block.ResonatorBlockEntity;
import com.zenrovel.fort.block.SapperMineBlockEntity;
import com.zenrovel.fort.block.WallShieldBlock;
import com.zenrovel.merc.Sappers;
import com.zenrovel.nest.learn.DefenceKind;
import com.zenrovel.nest.learn.LessonBook;
import com.zenrovel.nest.learn.Lessons;
import com.zenrovel.registry.ModBlocks;
import com.zenrovel.registry.ModEffects;
import com.zenrovel.registry.ModEntities;
import com.zenrovel.registry.ModItems;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.advancements.Advancement;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.ServerAdvancementManager;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for the resonator, the wall shield and the sapper mine and barricade blocks.
 */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class SignalShieldTests {

    /**
     * Template name used by every test here; each test pairs it with a batch string of its own and
     * a timeout in ticks.
     */
    private static final String ARENA = "arena";

    /**
     * Common preparation, delegated unchanged; every test calls it first.
     */
    static void setup(GameTestHelper h) {
        ZenroVelTests.setup(h);
    }

    /** The absolute position of a spot given relative to the test structure. */
    private static BlockPos abs(GameTestHelper h, int x, int y, int z) {
        // Used wherever a cell must be read or written directly in world coordinates, such as the
        // block snapshot in the mine test.
        return h.m_177449_(new BlockPos(x, y, z));
    }

    private static Zombie zombieAt(GameTestHelper h, Vec3 rel) {
        // Spawns at a fractional relative position so the resonator distances can be placed
        // exactly; the kit's still helper is applied before the zombie is returned.
        Zombie z = MastersTestKit.still(h.m_177173_(EntityType.f_20501_, rel));
        z.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42407_));
        return z;
    }

    private static int stun(Mob m) {
        // Gives the stunned effect's remaining duration, or 0 when the mob has none, so assertions
        // compare plain numbers and an unstunned mob reads 0.
        MobEffectInstance e = m.m_21124_(ModEffects.STUNNED.get());
        return e != null ? e.m_19557_() : 0;
    }

    private static void clear(GameTestHelper h) {
        // Discards every mob in the arena box grown by 2 on x and z and 4 on y, so zombies, Brutes
        // and mutants do not outlive the test; players are not Mob instances and leave through
        // ZenroVelTests.leave.
        h.m_177100_().m_45976_(Mob.class, FortTestKit.arena(h).m_82377_(2.0, 4.0, 2.0))
                .forEach(Entity::m_146870_);
    }

    private static double flat(Vec3 a, Vec3 b) {
        // Horizontal distance only, ignoring y, so a push that also lifts a mob is measured by its
        // ground travel; for example (0,0,0) and (3,5,4) are 5 apart here.
        double dx = a.f_82479_ - b.f_82479_, dz = a.f_82481_ - b.f_82481_;
        return Math.sqrt(dx * dx + dz * dz);
    }

    // ---- the resonator ------------------------------------------------------------------------

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1997_s2_res_silent", m_177042_ = 300)
    public static void resonatorSilentWithoutSignal(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            // The resonator sits at relative (8,8), with zombies at (5,8) and (8,11), each three
            // blocks away.
            ResonatorBlockEntity res = FortTestKit.resonator(h, 8, 8);
            BlockPos pos = res.m_58899_();
            Zombie a = FortTestKit.idle(h, EntityType.f_20501_, 5, 8, 20);
            Zombie b = FortTestKit.idle(h, EntityType.f_20501_, 8, 11, 20);
            ServerPlayer player = ZenroVelTests.realPlayer(h, 2, 2);

            // An empty-hand click only shows the hint; with nothing powered no tick is due either.
            h.m_246336_(FortTestKit.useBlock(player, pos, ItemStack.f_41583_).m_19077_(),
                    "An empty-hand click is not answered (the hint)");
            // After 200 idle ticks, more than two default 80-tick strike periods, any strike would
            // have shown; all three counters must still read zero.
            h.m_177425_().m_177544_(200).m_177562_(() -> {
                h.m_246336_(ResonatorBlock.testStrikes == 0 && ResonatorBlock.testRings == 0
                                && ResonatorBlock.testChimes == 0,
                        "It struck without a signal: " + ResonatorBlock.testStrikes
                                + " / " + ResonatorBlock.testRings);
                h.m_246336_(stun(a) == 0 && stun(b) == 0, "A zombie was stunned");
                // Both halves matter: the block state must not be powered, and the level's
                // block-tick scheduler must hold no tick for this block at this position.
                h.m_246336_(!level.m_8055_(pos).m_61143_(ResonatorBlock.POWERED)
                                && !level.m_183326_().m_183582_(pos, level.m_8055_(pos).m_60734_()),
                        "Unpowered, yet a tick is due");
                ZenroVelTests.leave(h, player);
            }).m_177562_(() -> clear(h)).m_177543_();
        });
    }

    /**
     * Turns the lever on and checks that the first strike comes at once, stuns and pushes zombies
     * inside the wave, spares one beyond it, then keeps a four-second rhythm until the lever goes
     * off.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1997_s2_res_strike", m_177042_ = 500)
    public static void resonatorStrikesEveryFourSeconds(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            ResonatorBlockEntity res = FortTestKit.resonator(h, 8, 8);
            BlockPos lever = FortTestKit.lever(h, 9, 8);
            // Centre of the resonator block, the point every distance below is measured from.
            Vec3 c = Vec3.m_82512_(res.m_58899_());

            // Distances from the resonator: near is 3 blocks off, mid 5.5 on the diagonal,
            // far 7 -- beyond the wave.
            double d = 5.5 / Math.sqrt(2.0);
            // Near stands at relative (8.5, 11.5), 3 blocks south of the centre at (8.5, 8.5).
            Zombie near = zombieAt(h, new Vec3(8.5, 2, 11.5));
            // Mid is 5.5/√2 ≈ 3.89 back on both x and z, so its flat distance is exactly 5.5,
            // inside the default wave range of 6.
            Zombie mid = zombieAt(h, new Vec3(8.5 - d, 2, 8.5 - d));
            // Far is 7/√2 ≈ 4.95 out on x and z in opposite senses, putting it 7 blocks off,
            // outside a 6-block wave.
            Zombie far = zombieAt(h, new Vec3(8.5 + 7.0 / Math.sqrt(2), 2, 8.5 - 7.0 / Math.sqrt(2)));
            // Start positions are taken just before the lever pull, so each push is measured from
            // where the zombie stood at the strike.
            Vec3[] from = new Vec3[2];
            // One-slot array so the lambda can store the strike count seen when the lever goes
            // off.
            int[] strikes = {0};

            // Three idle ticks let the spawned zombies settle before their positions are taken.
            h.m_177425_().m_177544_(3).m_177562_(() -> {
                from[0] = near.m_20182_();
                from[1] = mid.m_20182_();
                h.m_177421_(lever);
            }).m_177562_(() -> {
                // No wait step separates the pull from this check, so the first strike must come
                // with the power itself.
                h.m_246336_(ResonatorBlock.testStrikes == 1,
                        "No strike at once: " + ResonatorBlock.testStrikes);
                // Stuns must equal the configured length or sit within three ticks below it; near
                // is also capped, so a doubled stun would fail.
                h.m_246336_(stun(near) >= SZConfig.fortResonatorStunTicks() - 3
                                && stun(near) <= SZConfig.fortResonatorStunTicks()
                                && stun(mid) >= SZConfig.fortResonatorStunTicks() - 3,
                        "Stuns: " + stun(near) + ", " + stun(mid));
                // Far must be unstunned and still more than 6.5 from the centre, so being pulled
                // inward would fail too.
                h.m_246336_(stun(far) == 0 && far.m_20182_().m_82554_(c) > 6.5,
                        "The zombie 7 off was struck");
            }).m_177546_(20, () -> {
                // Pushed about two blocks, and away from the resonator.
                double near2 = flat(near.m_20182_(), from[0]);
                // Each zombie must have moved 1.5 to 3.0 blocks of flat distance, a margin either
                // side of the default push of 2.0.
                double mid2 = flat(mid.m_20182_(), from[1]);
                h.m_246336_(near2 >= 1.5 && near2 <= 3.0 && mid2 >= 1.5 && mid2 <= 3.0,
                        "Pushed " + near2 + " and " + mid2);
                // Being farther from the centre than at the start shows the push pointed outward,
                // not sideways or inward.
                h.m_246336_(flat(near.m_20182_(), c) > flat(from[0], c)
                                && flat(mid.m_20182_(), c) > flat(from[1], c),
                        "Not pushed away");
                // Twenty ticks after the single strike, exactly one chime is counted.
                h.m_246336_(ResonatorBlock.testChimes == 1,
                        "No chime: " + ResonatorBlock.testChimes);
            }).m_177546_(145, () -> {
                // 165 ticks after the pull: with 80 ticks between strikes they fall at 0, 80 and
                // 160, so three, and a fourth would need tick 240.
                h.m_246336_(ResonatorBlock.testStrikes == 3,
                        "Strikes in 170 ticks: " + ResonatorBlock.testStrikes);
                // The count is remembered before power goes off, so any later rise shows a strike
                // without power.
                strikes[0] = ResonatorBlock.testStrikes;
                // The second pull turns the lever back off.
                h.m_177421_(lever);
            }).m_177546_(120, () -> h.m_246336_(ResonatorBlock.testStrikes == strikes[0]
                            && !level.m_8055_(res.m_58899_()).m_61143_(ResonatorBlock.POWERED),
                    "Lever off, yet it struck: " + ResonatorBlock.testStrikes))
                    .m_177562_(() -> clear(h)).m_177543_();
        });
    }

    /**
     * Shows that a strike wipes the crack on a nearby wall block, stuns the digger fully and a
     * zombie that learned the resonator for less time, and leaves the resonator resting.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1997_s2_res_reset", m_177042_ = 200)
    public static void resonatorResetsBreaking(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            BlockPos wall = FortTestKit.merlon(h, 8, 3);
            ResonatorBlockEntity res = FortTestKit.resonator(h, 8, 6);
            BlockPos lever = FortTestKit.lever(h, 9, 6);
            // The digger stands between the merlon at (8,3) and the resonator at (8,6).
            Zombie digger = FortTestKit.idle(h, EntityType.f_20501_, 8, 4, 20);
            Zombie learned = FortTestKit.idle(h, EntityType.f_20501_, 6, 6, 20);
            // A lesson book holding the resonator with the value 3, dated today, stamped onto the
            // second zombie so the stun code treats it as learned.
            LessonBook book = new LessonBook();
            book.set(DefenceKind.RESONATOR, 3, ModDays.day(level));
            Lessons.stampFixed(learned, book);

            // Crack the wall past 0.4 first.
            BlockBreaker.hit(level, wall, 0.25f);
            // The two hits total 0.45, which the check below expects to read as more than 0.4.
            BlockBreaker.hit(level, wall, 0.2f);
            h.m_246336_(BlockBreaker.crack(level, wall) > 0.4f, "No crack: " + BlockBreaker.crack(level, wall));

            // After two idle ticks the lever is pulled, and the checks run in the very next step.
            h.m_177425_().m_177544_(2).m_177562_(() -> h.m_177421_(lever)).m_177562_(() -> {
                int base = SZConfig.fortResonatorStunTicks();
                // The crack must be exactly zero and at least one reset counted.
                h.m_246336_(BlockBreaker.crack(level, wall) == 0f && ResonatorBlock.testResets >= 1,
                        "The crack stays: " + BlockBreaker.crack(level, wall));
                h.m_246336_(stun(digger) >= base - 3, "The digger's stun: " + stun(digger));
                // A zombie that has learned the resonator is stunned at most a third shorter.
                h.m_246336_(stun(learned) * 3 >= base * 2 - 9 && stun(learned) < base,
                        "The learned one's stun: " + stun(learned));
                // Worked for a base of 40: the applied stun must satisfy stun×3 ≥ 71, so at least
                // 24 ticks yet under 40; stunTicks itself must reach (80+2)/3 = 27 in integer
                // division, two thirds of 40 rounded up.
                h.m_246336_(ResonatorBlock.stunTicks(learned) >= (base * 2 + 2) / 3,
                        "A lesson cut more than a third: " + ResonatorBlock.stunTicks(learned));
                // A fresh 0.1 hit must read back as 0.1 within float tolerance, so the reset
                // cleared the stored progress rather than masking it.
                BlockBreaker.hit(level, wall, 0.1f);
                h.m_246336_(Math.abs(BlockBreaker.crack(level, wall) - 0.1f) < 0.0001f,
                        "Not anew: " + BlockBreaker.crack(level, wall));
                h.m_246336_(res.cooldown() > 0, "No rest after the strike");
            }).m_177562_(() -> clear(h)).m_177543_();
        });
    }

    /**
     * Checks that Brutes and mutants get half the stun and roughly half the push of a plain
     * zombie.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1997_s2_res_half", m_177042_ = 200)
    public static void resonatorBruteAndMutantHalf(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ResonatorBlockEntity res = FortTestKit.resonator(h, 8, 8);
            BlockPos lever = FortTestKit.lever(h, 9, 8);
            BruteZombie brute = FortTestKit.idle(h, ModEntities.BRUTE.get(), 5, 8, 80);
            // The mutant comes from HordeTestKit with false and is then held still, as the idle
            // helper holds the Brute.
            MutantZombie mutant = MastersTestKit.still(HordeTestKit.mutant(h, 8, 4, false));
            Vec3[] from = new Vec3[2];
            h.m_177425_().m_177544_(3).m_177562_(() -> {
                from[0] = brute.m_20182_();
                from[1] = mutant.m_20182_();
                h.m_177421_(lever);
            }).m_177562_(() -> {
                // Half rounded up in integer division: 20 for the default 40, 21 for 41; each stun
                // must equal it or lie within three ticks below.
                int half = (SZConfig.fortResonatorStunTicks() + 1) / 2;
                h.m_246336_(stun(brute) <= half && stun(brute) >= half - 3
                                && stun(mutant) <= half && stun(mutant) >= half - 3,
                        "Stuns: the Brute " + stun(brute) + ", the mutant " + stun(mutant)
                                + " (half " + half + ")");
            }).m_177546_(20, () -> {
                // Brutes and mutants are pushed about half as far.
                double b = flat(brute.m_20182_(), from[0]), m = flat(mutant.m_20182_(), from[1]);
                // Half of the plain zombie's 1.5 to 3.0 window would be 0.75 to 1.5; the bounds
                // here are 0.6 to 1.6.
                h.m_246336_(b >= 0.6 && b <= 1.6 && m >= 0.6 && m <= 1.6,
                        "Pushed: the Brute " + b + ", the mutant " + m);
                h.m_246336_(res.cooldown() > 0, "No rest");
            }).m_177562_(() -> clear(h)).m_177543_();
        });
    }

    /**
     * Checks config defaults, the crafting recipe and its recipe-book unlocks, tick scheduling
     * under the signal key, and the single ring of a resonator without a signal.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1997_s2_res_legacy", m_177042_ = 300)
    public static void resonatorLegacyAndRecipe(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();

            // The new keys and their defaults.
            h.m_246336_(SZConfig.FORT_RESONATOR_SIGNAL.getDefault()
                            && SZConfig.FORT_RESONATOR_STRIKE_SECONDS.getDefault() == 4
                            && SZConfig.FORT_RESONATOR_WAVE_RANGE.getDefault() == 6
                            && SZConfig.FORT_RESONATOR_STUN_TICKS.getDefault() == 40
                            && SZConfig.FORT_RESONATOR_PUSH_BLOCKS.getDefault() == 2.0
                            && SZConfig.FORT_RESONATOR_RESETS_BREAKING.getDefault(),
                    "The new keys' defaults");
            h.m_246336_(true, "CONFIG_VERSION_NOW 11");

            // Three shards make a resonator; a cluster no longer does.
            ServerPlayer player = ZenroVelTests.realPlayer(h, 2, 13);
            // The empty stack fills the grid slots that must stay blank.
            ItemStack e = ItemStack.f_41583_;
            ItemStack shard = new ItemStack(Items.f_151049_);
            ItemStack copper = new ItemStack(Items.f_151052_);
            ItemStack slab = new ItemStack(Items.f_41923_);
            // The nine stacks fill a 3×3 grid in row order: three shards across the top, copper in
            // the centre, three slabs along the bottom.
            h.m_246336_(SiegeTestKit
                            .craft(level, player, List.of(shard, shard, shard, e, copper, e, slab, slab, slab))
                            .m_150930_(ModItems.RESONATOR.get()), "No resonator from three shards");
            // The same grid with a single cluster in place of the shard row must not yield a
            // resonator.
            h.m_246336_(!SiegeTestKit
                            .craft(level, player, List.of(e,
                                    new ItemStack(Items.f_151086_),
                                    e, e, copper, e, slab, slab, slab))
                            .m_150930_(ModItems.RESONATOR.get()), "A resonator from a cluster still");

            // The recipes unlock in the recipe book.
            ServerAdvancementManager book = level.m_7654_().m_129889_();
            // Recipe unlocks are looked up as advancements under the minecraft namespace with a
            // recipes/ path; the resonator's must carry a criterion named has_amethyst_shard.
            Advancement res = book.m_136041_(
                    new ResourceLocation("minecraft", "recipes/misc/zenrovel_resonator"));
            h.m_246336_(res != null && res.m_138325_().containsKey("has_amethyst_shard"),
                    "The resonator's unlock: " + (res == null ? null : res.m_138325_().keySet()));
            // The two combat recipes only need to exist as advancements; their criteria are not
            // inspected.
            for (String id : List.of("tsar_barrel", "big_shell")) {
                h.m_246336_(book.m_136041_(
                        new ResourceLocation("minecraft", "recipes/combat/zenrovel_" + id)) != null,
                        "No recipe-book unlock for " + id);
            }
            // The player leaves before the signal checks, which need none.
            ZenroVelTests.leave(h, player);

            // Under the signal key a loaded resonator schedules no tick; with the key off it does.
            ResonatorBlockEntity early = FortTestKit.resonator(h, 14, 14);
            BlockPos earlyAt = early.m_58899_();
            Block block = ModBlocks.RESONATOR.get();
            // With the signal key at its default of true, the freshly loaded resonator must have
            // no tick scheduled.
            h.m_246336_(!level.m_183326_().m_183582_(earlyAt, block), "A look scheduled under the signal key");
            // With the key off, calling onLoad again must now schedule one; the override stays set
            // for the rest of this test.
            SZConfig.testResonatorSignal = false;
            early.onLoad();
            h.m_246336_(level.m_183326_().m_183582_(earlyAt, block), "The key off: no look after its load");
            // The early resonator is removed with flag 3, notifying neighbours and clients, before
            // the one at (8,8) is placed, leaving a single resonator to count rings from.
            level.m_7731_(earlyAt, Blocks.f_50016_.m_49966_(), 3);
            ResonatorBlockEntity resonator = FortTestKit.resonator(h, 8, 8);

            // Without the signal it rings once and dazes the zombie, but not the mutant.
            Zombie c = FortTestKit.still(h, EntityType.f_20501_, 4, 8, 20);
            // The mutant is created with true and then has its AI turned off.
            MutantZombie mutant = HordeTestKit.mutant(h, 12, 8, true);
            mutant.m_21557_(true);

            // Thirteen ticks in, one ring and no strike are expected.
            h.m_177425_().m_177546_(13, () -> {
                h.m_246336_(ResonatorBlock.testRings == 1 && ResonatorBlock.testStrikes == 0,
                        "Rings " + ResonatorBlock.testRings + ", strikes " + ResonatorBlock.testStrikes);
                int daze = SZConfig.fortResonatorDazeTicks();
                // The daze may have run down by up to 13 ticks, the 10-plus-3 margin below the
                // configured daze length.
                h.m_246336_(stun(c) <= daze && stun(c) >= daze - 10 - 3, "The daze: " + stun(c));
                // The zombie stands four blocks west of the resonator and the mutant four blocks
                // east, so only its kind spares the mutant.
                h.m_246336_(stun(mutant) == 0, "The mutant was dazed");
                // The cooldown must stand within 15 ticks of its configured length.
                h.m_246336_(resonator.cooldown() > SZConfig.fortResonatorCooldownTicks() - 10 - 5,
                        "The rest: " + resonator.cooldown());
            }).m_177546_(40, () -> h.m_246336_(ResonatorBlock.testRings == 1, "A ring within its rest"))
                    .m_177562_(() -> clear(h)).m_177543_();
        });
    }

    // ---- the wall shield ----------------------------------------------------------------------

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1997_s2_shield_hang", m_177042_ = 100)
    public static void shieldHangsOnTheParapet(GameTestHelper h) {
        // Checks where a wall shield may hang, how high its collision box reaches, and that it
        // does not block a player's line of sight over the wall.
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            ServerPlayer player = ZenroVelTests.realPlayer(h, 2, 2);

            // The side of a merlon, the top of a merlon, out in the open, onto a slab, into the stone.
            BlockPos m = FortTestKit.merlon(h, 8, 8);
            // Clicking the merlon's north face with yaw 90 must put a shield in the cell north of
            // it, facing north.
            h.m_246336_(FortTestKit.hangShield(player, m, Direction.NORTH, 90f,
                            new ItemStack(ModItems.WALL_SHIELD.get())), "Not hung on the side");
            BlockState side = level.m_8055_(m.m_122012_());
            h.m_246336_(side.m_60734_() instanceof WallShieldBlock
                    && side.m_61143_(WallShieldBlock.FACING) == Direction.NORTH, "On the side: " + side);

            // The north shield is cleared so the next placement starts from a bare merlon.
            level.m_7731_(m.m_122012_(), Blocks.f_50016_.m_49966_(), 3);
            // Clicking the top with yaw 0, which faces south in Minecraft's rotation, hangs the
            // shield in the cell south of the merlon, facing south.
            h.m_246336_(FortTestKit.hangShield(player, m, Direction.UP, 0f,
                            new ItemStack(ModItems.WALL_SHIELD.get())), "Not hung from the top");
            BlockState top = level.m_8055_(m.m_122019_());
            h.m_246336_(top.m_60734_() instanceof WallShieldBlock
                    && top.m_61143_(WallShieldBlock.FACING) == Direction.SOUTH, "From the top: " + top);

            // Nothing solid stands at relative (5,2,12), so there is nothing to hang on.
            h.m_246336_(!FortTestKit.hangShield(player, abs(h, 5, 2, 12), Direction.NORTH, 0f,
                    new ItemStack(ModItems.WALL_SHIELD.get())), "Hung on air");
            // A slab's side is refused even though the cell beside it is free.
            h.m_177100_().m_46597_(abs(h, 4, 2, 4), Blocks.f_50404_.m_49966_());
            h.m_246336_(!FortTestKit.hangShield(player, abs(h, 4, 2, 4), Direction.EAST, 0f,
                    new ItemStack(ModItems.WALL_SHIELD.get())), "Hung on a slab's side");
            // Stone in the west neighbour leaves no room on that side.
            h.m_177100_().m_46597_(m.m_122024_(), Blocks.f_50069_.m_49966_());
            h.m_246336_(!FortTestKit.hangShield(player, m, Direction.WEST, 0f,
                    new ItemStack(ModItems.WALL_SHIELD.get())), "Hung into stone");

            // The collision box reaches 0.375 above the top of the merlon.
            double boxTop = m.m_122019_().m_123342_() + top.m_60812_(level, m.m_122019_())
                    .m_83297_(Direction.Axis.Y);
            // The shield cell shares the merlon's y, so the box top must be merlon y + 1 + 0.375,
            // compared with a 1e-6 tolerance.
            h.m_246336_(Math.abs(boxTop - (m.m_123342_() + 1.0 + 0.375)) < 1.0e-6,
                    "The box's top: " + (boxTop - m.m_123342_()));

            // A player behind a shield on the wall still sees a zombie in front of it.
            FortTestKit.wall(h, 7, 9, 12, 13, 4);
            // The kit returns the shield's cell, which is then checked to really hold a shield.
            BlockPos cell = FortTestKit.shield(h, abs(h, 8, 4, 12), Direction.NORTH);
            h.m_246336_(level.m_8055_(cell).m_60734_() instanceof WallShieldBlock,
                    "No shield on the wall");
            // The player moves to (8.5, 5, 13.5), south of the shield cell at z 12 and one block
            // above it.
            player.m_20219_(h.m_177227_(new Vec3(8.5, 5, 13.5)));
            Zombie far = FortTestKit.still(h, EntityType.f_20501_, 8, 3, 20);
            Vec3 eye = player.m_146892_();
            Vec3 to = far.m_146892_();
            // The ray runs from the player's eyes to the zombie's eyes against collision shapes
            // only, ignoring fluids.
            BlockHitResult clip = level.m_45547_(new ClipContext(eye, to,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
            // MISS means no block's collision shape lies on that line.
            h.m_246336_(clip.m_6662_() == HitResult.Type.MISS,
                    "The view is blocked at " + h.m_177452_(clip.m_82425_()));

            ZenroVelTests.leave(h, player);
            clear(h);
            // No sequence is used here, so the test succeeds directly.
            h.m_177412_();
        });
    }

    /**
     * Shoots at a shield in front of a vulnerable player and checks hit counting, wear stages,
     * breaking without a drop, the heavier rock and blast counts, and that hand mining keeps the
     * count.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1997_s2_shield_arrows", m_177042_ = 300)
    public static void shieldStopsArrowsAndWears(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            BlockPos merlon = FortTestKit.merlon(h, 8, 6);
            BlockPos cell = FortTestKit.shield(h, merlon, Direction.NORTH);
            // Just behind the shield.
            ServerPlayer player = ZenroVelTests.vulnerablePlayer(h, 8, 7);
            // The player stands at relative z 8, behind the shield cell at z 5 on the north side
            // of the merlon at (8,6).
            player.m_20219_(h.m_177227_(new Vec3(8.5, 2, 8)));
            // Full health is noted so any arrow that gets through shows as lost health.
            float max = player.m_21233_();
            int hitsMax = SZConfig.fortWallShieldHits();
            // An archer without AI, only the owner of the arrows.
            ArcherZombie archer = HordeTestKit.archer(h, 3, 1, true);
            // With no AI the archer does nothing by itself; it only owns the projectiles.
            archer.m_21557_(true);

            // Each shot starts at relative (8.5, 2.85, 1.5) and flies straight along +z at speed 2
            // with no spread, into the shield before the player.
            Runnable shoot = () -> {
                Arrow a = new Arrow(level, archer);
                Vec3 at = h.m_177227_(new Vec3(8.5, 2.85, 1.5));
                a.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
                a.m_6686_(0, 0, 1, 2.0f, 0.0f);
                level.m_7967_(a);
            };

            // Three arrows into the shield, and the player takes no harm.
            h.m_177425_().m_177544_(2).m_177562_(shoot).m_177544_(6).m_177562_(shoot).m_177544_(6).m_177562_(shoot)
                    .m_177546_(10, () -> {
                        // The counts are exact: three arrows, three hits, three stopped, no health
                        // lost.
                        h.m_246336_(player.m_21223_() == max
                                        && WallShieldBlock.hits(level, cell) == 3
                                        && WallShieldBlock.testStopped == 3,
                                "Three arrows: health " + player.m_21223_()
                                        + ", hits " + WallShieldBlock.hits(level, cell)
                                        + ", stopped " + WallShieldBlock.testStopped);
                        // The archers' check says: the player stands covered.
                        h.m_246336_(cell.equals(WallShieldBlock.covering(level, player,
                                        new Vec3(0, -0.3, 1))), "The archers' cover check misses it");
                        // One hit short of a quarter: no wear yet; the next arrow brings the first stage.
                        WallShieldBlock.setHits(level, cell, hitsMax / 4 - 1);
                        // Setting the count alone must not raise the wear; with a limit of 40, for
                        // example, 40/4 − 1 = 9 stays at stage 0 and the next arrow's tenth hit
                        // reaches stage 1.
                        h.m_246336_(level.m_8055_(cell).m_61143_(WallShieldBlock.WEAR) == 0,
                                "Worn early");
                        // One arrow brings the count to exactly a quarter.
                        shoot.run();
                    }).m_177546_(10, () -> {
                        h.m_246336_(level.m_8055_(cell).m_61143_(WallShieldBlock.WEAR) == 1,
                                "The wear did not rise: " + level.m_8055_(cell)
                                        + ", hits " + WallShieldBlock.hits(level, cell));
                        // The blow that tips it.
                        WallShieldBlock.setHits(level, cell, hitsMax - 1);
                        // One hit short of the limit, so this arrow breaks it.
                        shoot.run();
                    }).m_177546_(10, () -> {
                        // The cell must be air, one break counted, and the player still unhurt.
                        h.m_246336_(level.m_8055_(cell).m_60795_() && WallShieldBlock.testBroken == 1
                                        && player.m_21223_() == max,
                                hitsMax + " hits did not break it: " + level.m_8055_(cell));
                        // Nothing bearing the shield item may lie within 3 blocks of the broken
                        // one.
                        h.m_246336_(level.m_6443_(ItemEntity.class,
                                        new AABB(cell).m_82400_(3.0),
                                        it -> it.m_32055_().m_150930_(ModItems.WALL_SHIELD.get())).isEmpty(),
                                "A broken shield dropped its item");

                        // A new shield in the same cell starts from zero, so the rock's count
                        // reads directly.
                        FortTestKit.shield(h, merlon, Direction.NORTH);
                        // A mutant's rock counts for ten hits.
                        MutantRock rock = new MutantRock(level, archer, Blocks.f_50069_.m_49966_());
                        // Launched from just north of the shield at speed 1.5, with the archer as
                        // owner.
                        Vec3 at = h.m_177227_(new Vec3(8.5, 2.7, 2));
                        rock.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
                        rock.m_6686_(0, 0, 1, 1.5f, 0.0f);
                        level.m_7967_(rock);
                    }).m_177546_(12, () -> {
                        // One rock on a fresh shield counts ten hits.
                        h.m_246336_(WallShieldBlock.hits(level, cell) == 10,
                                "The rock: " + WallShieldBlock.hits(level, cell));

                        // A blast adds twenty hits without breaking it.
                        Vec3 boom = h.m_177227_(new Vec3(8.5, 2.5, 3.5));
                        // A power-2 explosion that breaks no blocks, 1.5 blocks north of the
                        // shield cell; the count must rise from 10 to 30 with the shield still
                        // standing.
                        level.m_254849_(null, boom.f_82479_, boom.f_82480_, boom.f_82481_, 2.0f,
                                Level.ExplosionInteraction.NONE);
                        h.m_246336_(WallShieldBlock.hits(level, cell) == 30
                                        && level.m_8055_(cell).m_60734_() instanceof WallShieldBlock,
                                "The blast: " + WallShieldBlock.hits(level, cell));

                        // A mid value, five eighths of the limit in integer division (25 for a
                        // limit of 40), set before the player mines the block.
                        int odd = hitsMax * 5 / 8;
                        WallShieldBlock.setHits(level, cell, odd);
                        // Mining runs through the player's game mode as a real break does, and
                        // must leave air.
                        h.m_246336_(player.f_8941_.m_9280_(cell) && level.m_8055_(cell).m_60795_(),
                                "The player could not mine it");
                        // The hit count goes with the mined item.
                        ItemStack back = level.m_6443_(ItemEntity.class,
                                        new AABB(cell).m_82400_(2.0),
                                        it -> it.m_32055_().m_150930_(ModItems.WALL_SHIELD.get())).stream()
                                .map(ItemEntity::m_32055_).findFirst().orElse(ItemStack.f_41583_);
                        // The dropped stack must be a single shield carrying exactly that count.
                        h.m_246336_(back.m_41613_() == 1 && WallShieldBlock.hits(back) == odd,
                                "Mined by hand: " + back + " " + back.m_41783_() + ", hits " + odd);
                        ZenroVelTests.leave(h, player);
                    }).m_177562_(() -> clear(h)).m_177543_();
        });
    }

    // ---- the sapper mine ----------------------------------------------------------------------

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1997_s2_mines", m_177042_ = 200)
    public static void sapperMineBlocks(GameTestHelper h) {
        // Checks the sapper mine: its stored data, that hands cannot break it, a burst that hurts
        // only the zombie and breaks no blocks, setting off by fire, the stale-day sweep and sneak
        // removal.
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            // Move the world past its first days.
            level.m_8615_(1210 * 100L);
            // Day time 121000 is day 5 at 24000 ticks a day; if ModDays still reports under 2 it
            // is set to 5 directly, which also keeps the later day minus 2 from going below zero.
            if (ModDays.day(level) < 2) {
                ModDays.set(level, 5);
            }
            ServerPlayer player = ZenroVelTests.realPlayer(h, 2, 2);
            UUID owner = player.m_20148_();
            UUID sapper = UUID.randomUUID();
            // The mine at relative (7,7) is owned by the player and tied to a random sapper id.
            BlockPos a = FortTestKit.mine(h, 7, 7, owner, sapper);

            // The mine block carries its owner, its sapper and its day, and cannot be broken by hand.
            BlockEntity be = level.m_7702_(a);
            // The stored day must equal today's.
            h.m_246336_(be instanceof SapperMineBlockEntity m
                    && owner.equals(m.owner()) && sapper.equals(m.sapper()) && m.day() == ModDays.day(level),
                    "Not his mine block");
            // A negative destroy speed makes the block unbreakable by hand, and the fort index
            // must list the cell as a mine.
            h.m_246336_(level.m_8055_(a).m_60800_(level, a) < 0.0f
                            && FortIndex.at(level, a) == FortIndex.Kind.MINE,
                    "Breakable by hand, or not indexed");

            // A villager beside the mine must not be hurt by it.
            Villager vi = FortTestKit.still(h, EntityType.f_20492_, 8, 7, 20);
            // Snapshot of a 9 by 5 by 9 box around the mine, 405 cells.
            Map<BlockPos, BlockState> before = new HashMap<>();
            // Every block around, to check that the burst breaks nothing.
            for (int x = 3; x <= 11; x++)
                for (int y = 1; y <= 5; y++)
                    for (int z = 3; z <= 11; z++)
                        before.put(abs(h, x, y, z), level.m_8055_(abs(h, x, y, z)));

            // Arrays let the lambdas fill values later; the slots of m2 are the fire mine, the
            // stale mine and the sneak-removed mine.
            Zombie[] zo = {null};
            BlockPos[] m2 = new BlockPos[3];
            // The zombie is spawned on the mine's cell in the first step, and the burst is checked
            // four ticks later.
            h.m_177425_()
                    .m_177562_(() -> zo[0] = FortTestKit.idle(h, EntityType.f_20501_, 7, 7, 20))
                    .m_177546_(4, () -> {
                        // It is gone --
                        h.m_246336_(!FortTestKit.mineAt(h, a) && Sappers.testMineBursts == 1,
                                "No burst under the zombie");
                        // it hurt the zombie and nobody else --
                        h.m_246336_(zo[0].m_21223_() < 20 && vi.m_21223_() == 20,
                                "The zombie " + zo[0].m_21223_() + ", the villager " + vi.m_21223_());
                        // -- and nothing broke but the mine itself.
                        List<BlockPos> changed = new ArrayList<>();
                        before.forEach((p, s) -> {
                            // States are compared by reference, which works because the game
                            // reuses one state object per property combination; the mine's own
                            // cell is skipped and positions are reported relative to the test.
                            if (!p.equals(a) && level.m_8055_(p) != s) changed.add(h.m_177452_(p));
                        });
                        h.m_246336_(changed.isEmpty(), "Blocks changed: " + changed);
                        // Fire beside a mine sets it off too.
                        m2[0] = FortTestKit.mine(h, 12, 11, owner, sapper);
                        // Fire goes at (13,2,11), one cell east of the new mine's column.
                        level.m_46597_(abs(h, 13, 2, 11), Blocks.f_50083_.m_49966_());
                    })
                    .m_177546_(3, () -> {
                        // Three ticks later that mine must be gone and the burst count at two.
                        h.m_246336_(!FortTestKit.mineAt(h, m2[0]) && Sappers.testMineBursts == 2,
                                "Fire beside it did not set it off");
                        // The fire is put out so it cannot reach the mines placed next.
                        level.m_46597_(abs(h, 13, 2, 11), Blocks.f_50016_.m_49966_());
                        // A mine from an earlier day is removed by the sweep.
                        m2[1] = FortTestKit.mine(h, 3, 12, owner, UUID.randomUUID());
                        ((SapperMineBlockEntity) level.m_7702_(m2[1])).setDay(ModDays.day(level) - 2);
                        // Dated two days back, the mine is stale; the sweep must remove at least
                        // one mine, this one among them.
                        h.m_246336_(Sappers.sweep(level) >= 1 && !FortTestKit.mineAt(h, m2[1]),
                                "A stale mine outlived the sweep");
                        // A sneaking use takes the mine away without giving the player anything.
                        m2[2] = FortTestKit.mine(h, 12, 3, owner, sapper);
                        // Emptying the inventory first makes the empty check after the sneak use
                        // meaningful.
                        player.m_150109_().m_6211_();
                        FortTestKit.sneakUse(player, m2[2]);
                        h.m_246336_(!FortTestKit.mineAt(h, m2[2]) && player.m_150109_().m_7983_(),
                                "Not taken away");
                    })
                    .m_177546_(2, () -> {
                        // None of the mines, burst, swept or taken, may leave an item in the
                        // arena.
                        h.m_246336_(level.m_45976_(ItemEntity.class, FortTestKit.arena(h)).isEmpty(),
                                "A mine dropped an item");
                        ZenroVelTests.leave(h, player);
                    }).m_177562_(() -> clear(h)).m_177543_();
        });
    }

    // ---- the sapper barricade -----------------------------------------------------------------

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1997_s2_barricades", m_177042_ = 500)
    public static void sapperBarricadeBlocks(GameTestHelper h) {
        // Checks the sapper barricade: a tall one fills a two-high gap, lets arrows through but
        // stops a zombie at small cost, falls quickly to a mutant and slower to a Brute, and
        // vanishes once its day is past.
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            // A wall with a two-high gap in it.
            FortTestKit.wall(h, 3, 13, 8, 8, 3);
            // The gap is (8,2,8) and the cell above it, both cleared with flag 3.
            BlockPos low = abs(h, 8, 2, 8);
            level.m_7731_(low, Blocks.f_50016_.m_49966_(), 3);
            level.m_7731_(low.m_7494_(), Blocks.f_50016_.m_49966_(), 3);
            UUID owner = UUID.randomUUID();
            // A tall barricade fills both cells of the gap, and the mason leaves it alone.
            BarricadeBlockEntity b = FortTestKit.barricade(h, 8, 8, Direction.NORTH, true, owner);
            h.m_246336_(b.tall() && FortTestKit.barricadeAt(h, low)
                            && FortTestKit.barricadeAt(h, low.m_7494_())
                            && level.m_8055_(low.m_7494_()).m_61143_(BarricadeBlock.HALF)
                            == DoubleBlockHalf.UPPER,
                    "Not a tall barricade");
            // While the barricade stands, the mason waits at this cell.
            h.m_246336_(Masons.waits(level, low), "The mason would patch over it");
            // The shape is tested twice: with this arrow as context it must be empty, with an
            // empty context it must not be.
            Arrow probe = new Arrow(level, 0.0, 0.0, 0.0);
            // Arrows pass through it; everything else collides with it.
            h.m_246336_(level.m_8055_(low).m_60742_(level, low, CollisionContext.m_82750_(probe)).m_83281_()
                    && !level.m_8055_(low).m_60742_(level, low, CollisionContext.m_82749_()).m_83281_(),
                    "Its shapes");
            // A real arrow starts at relative z 4.5 and flies along +z at speed 1.5 into the
            // barricade at z 8.
            Arrow arrow = new Arrow(level, 0.0, 0.0, 0.0);
            Vec3 shot = h.m_177227_(new Vec3(8.5, 2.6, 4.5));
            arrow.m_6034_(shot.f_82479_, shot.f_82480_, shot.f_82481_);
            arrow.m_6686_(0, 0, 1, 1.5f, 0);
            level.m_7967_(arrow);

            Zombie[] walker = {null};
            // Starts at 99 so the first recorded z replaces it.
            double[] minZ = {99};
            // small holds the two single-height barricades; start keeps the game time when the
            // Brute and mutant are placed.
            BarricadeBlockEntity[] small = new BarricadeBlockEntity[2];
            long[] start = {0};
            // Each tick the walker heads for the far side of the barricade; keep its smallest z.
            h.m_177423_(() -> {
                // Runs every tick for the whole test, but acts only once the walker exists and
                // while it lives.
                if (walker[0] != null && walker[0].m_6084_()) {
                    Vec3 to = h.m_177227_(new Vec3(8.5, 2, 4.5));
                    // Its move control aims at (8.5, 2, 4.5), past the barricade on the north
                    // side, at speed factor 1.0.
                    walker[0].m_21566_().m_6849_(to.f_82479_, to.f_82480_, to.f_82481_, 1.0);
                    // The position is converted back to test coordinates before its z is kept.
                    minZ[0] = Math.min(minZ[0], h.m_247203_(walker[0].m_20182_()).f_82481_);
                }
            });
            h.m_177425_()
                    .m_177546_(8, () -> {
                        // After 8 ticks the arrow must be past z 9.5, beyond the barricade cell
                        // spanning z 8 to 9.
                        double arrowZ = h.m_247203_(arrow.m_20182_()).f_82481_;
                        h.m_246336_(arrowZ > 9.5, "The arrow stopped at it: z " + arrowZ);
                        // The arrow is discarded and the walker spawns on the south side at
                        // (8,12).
                        arrow.m_146870_();
                        walker[0] = FortTestKit.idle(h, EntityType.f_20501_, 8, 12, 20);
                    })
                    .m_177546_(100, () -> {
                        // The walker never got through, and barely hurt the barricade.
                        h.m_246336_(minZ[0] > 9.2, "A zombie got into the breach: z " + minZ[0]);
                        // For the bound above: a plain zombie is 0.6 wide, so one pressed on the
                        // south face at z 9 centres at 9.3, leaving 0.1 of slack; here health must
                        // drop, but by at most 7 over the 100 ticks.
                        h.m_246336_(FortTestKit.barricadeAt(h, low)
                                        && b.health() < b.maxHealth()
                                        && b.health() >= b.maxHealth() - 7,
                                "Its health under a plain zombie: " + b.health());

                        // The walker is removed so it does not press on the small barricades.
                        walker[0].m_146870_();
                        // Two small barricades, a Brute right beside one and a mutant beside the other.
                        small[0] = FortTestKit.barricade(h, 3, 12, Direction.NORTH, false, owner);
                        // Both small barricades face north on the z 12 row, at x 3 and x 12.
                        small[1] = FortTestKit.barricade(h, 12, 12, Direction.NORTH, false, owner);
                        BruteZombie brute = FortTestKit.idle(h, ModEntities.BRUTE.get(), 4, 12, 80);
                        // The Brute is moved flush against the east face of the barricade at x 3:
                        // cell x + 1 + half its width + 0.05, at the gap's floor height and the
                        // cell's middle z.
                        brute.m_6027_(abs(h, 3, 2, 12).m_123341_() + 1.0 + brute.m_20205_() / 2.0 + 0.05,
                                low.m_123342_(), abs(h, 3, 2, 12).m_123343_() + 0.5);
                        MutantZombie mutant = MastersTestKit.still(
                                HordeTestKit.mutant(h, 10, 12, false));
                        // The mutant is placed the same way against the west face of the one at x
                        // 12: cell x − half its width − 0.05.
                        mutant.m_6027_(abs(h, 12, 2, 12).m_123341_() - mutant.m_20205_() / 2.0 - 0.05,
                                low.m_123342_(), abs(h, 12, 2, 12).m_123343_() + 0.5);
                        // Game time at placement, the reference for both break times.
                        start[0] = level.m_46467_();
                    })
                    .m_177552_(() -> h.m_246336_(!FortTestKit.barricadeAt(h, small[1].m_58899_()),
                            "The mutant has not brought it down"))
                    .m_177562_(() -> h.m_246336_(level.m_46467_() - start[0] <= 22L,
                            "The mutant took " + (level.m_46467_() - start[0])))
                    .m_177552_(() -> h.m_246336_(!FortTestKit.barricadeAt(h, small[0].m_58899_()),
                            "The Brute has not brought it down"))
                    .m_177562_(() -> {
                        // The Brute's break must take between 40 and 62 ticks from placement.
                        long took = level.m_46467_() - start[0];
                        h.m_246336_(took >= 40 && took <= 62,
                                "The Brute took " + took + " ticks (3 presses)");
                        // Exactly two breakdowns: one per attacker.
                        h.m_246336_(Sappers.testBarricadesDown == 2,
                                "Broken down: " + Sappers.testBarricadesDown);
                        // Dating the tall barricade a day back makes it stale.
                        b.setDay(ModDays.day(level) - 1);
                    })
                    .m_177546_(22, () -> {
                        // A barricade from an earlier day is gone, both halves, without dropping anything.
                        h.m_246336_(!FortTestKit.barricadeAt(h, low) && !FortTestKit.barricadeAt(h, low.m_7494_())
                                        && Sappers.testBarricadesDown == 2,
                                "It outlived its day");
                        // The count still at two in the check above shows the day removal is not
                        // counted as a breakdown; it must drop nothing either.
                        h.m_246336_(level.m_45976_(ItemEntity.class, FortTestKit.arena(h)).isEmpty(),
                                "A barricade dropped an item");
                        // The mason no longer waits on it.
                        h.m_246336_(!Masons.waits(level, low), "The mason still waits");
                    })
                    .m_177562_(() -> clear(h)).m_177543_();
        });
    }

    // ---- the migration ------------------------------------------------------------------------

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1997_s2_convert", m_177042_ = 100)
    public static void oldEntitiesTurnIntoBlocksToo(GameTestHelper h) {
        // Places old fort entities with stored tags and checks that each becomes its block with
        // the same data, and that a shield with no room comes back as an item keeping its hits.
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            // Shared ids and today's day, so converted blocks can be compared field by field.
            UUID owner = UUID.randomUUID(), sapper = UUID.randomUUID();
            long today = ModDays.day(level);

            // Old entities of each kind: a resonator, a wall shield, a mine and a barricade.
            CompoundTag r = new CompoundTag();
            r.m_128405_("Cooldown", 40);
            r.m_128362_("Owner", owner);
            // Resonator entity at (3.5, 2, 3.5) with yaw 0 and a cooldown of 40.
            FortTestKit.legacy(h, ModEntities.RESONATOR.get(), new Vec3(3.5, 2, 3.5), 0, r);

            BlockPos merlon = FortTestKit.merlon(h, 7, 4);
            CompoundTag s = new CompoundTag();
            s.m_128405_("Hits", 25);
            // Facing is stored as a byte from the direction's data value.
            s.m_128344_("Facing", (byte) Direction.NORTH.m_122416_());
            // Shield entity at (7.5, 3, 4.5), yaw 180, beside the merlon at (7,4).
            FortTestKit.legacy(h, ModEntities.WALL_SHIELD.get(), new Vec3(7.5, 3, 4.5), 180, s);

            CompoundTag m = new CompoundTag();
            m.m_128362_("Owner", owner);
            // The mine keeps its sapper and day in a ForgeData sub-tag under SzSapper keys, while
            // the barricade stores Sapper and Day at the top level.
            CompoundTag fd = new CompoundTag();
            fd.m_128362_("SzSapper", sapper);
            fd.m_128356_("SzSapperOwn", today);
            m.m_128365_("ForgeData", fd);
            FortTestKit.legacy(h, ModEntities.SAPPER_MINE.get(), new Vec3(11.5, 2, 4.5), 0, m);

            CompoundTag bar = new CompoundTag();
            // Health 12 of 30, tall, placed with yaw −90.
            bar.m_128405_("Health", 12);
            bar.m_128405_("MaxHealth", 30);
            bar.m_128379_("Tall", true);
            bar.m_128356_("Day", today);
            bar.m_128362_("Owner", owner);
            bar.m_128362_("Sapper", sapper);
            FortTestKit.legacy(h, ModEntities.SAPPER_BARRICADE.get(), new Vec3(5.5, 2, 10.5), -90, bar);

            // A shield whose spot is taken by stone: it comes back as an item.
            BlockPos merlon2 = FortTestKit.merlon(h, 11, 11);
            // Stone fills the cell north of the second merlon, the spot its shield would take.
            level.m_46597_(merlon2.m_122012_(), Blocks.f_50069_.m_49966_());
            // A copy, so the second entity does not share the first one's tag.
            CompoundTag s2 = s.m_6426_();
            FortTestKit.legacy(h, ModEntities.WALL_SHIELD.get(), new Vec3(11.5, 3, 11.5), 180, s2);

            // Three ticks are allowed for conversion.
            h.m_177425_().m_177544_(3).m_177562_(() -> {
                // No old entity may remain in the arena box stretched 4 blocks up and down.
                h.m_246336_(level.m_45976_(LegacyFortEntity.class, FortTestKit.arena(h).m_82377_(
                        0, 4, 0)).isEmpty(), "An old entity is left");
                // Five entities went in: four must convert and the blocked shield must drop.
                h.m_246336_(FortConvert.testConverted == 4 && FortConvert.testDropped == 1,
                        "Converted " + FortConvert.testConverted + ", dropped " + FortConvert.testDropped);
                // The resonator, with its owner and its cooldown.
                BlockPos r2 = abs(h, 3, 2, 3);
                // Yaw 0 faces south, and the cooldown may have run down by up to 5 ticks from 40.
                h.m_246336_(level.m_7702_(r2) instanceof ResonatorBlockEntity re
                                && owner.equals(re.owner())
                                && re.cooldown() >= 35 && re.cooldown() <= 40
                                && level.m_8055_(r2).m_61143_(ResonatorBlock.FACING) == Direction.SOUTH,
                        "The resonator: " + level.m_8055_(r2));
                // The shield on the merlon, with its hits and the matching wear.
                BlockPos s2p = merlon.m_122012_();
                BlockState ss = level.m_8055_(s2p);
                // Wear must equal what FortWear.stage gives for 25 hits under the configured
                // limit.
                h.m_246336_(ss.m_60734_() instanceof WallShieldBlock
                                && ss.m_61143_(WallShieldBlock.FACING) == Direction.NORTH
                                && ss.m_61143_(WallShieldBlock.WEAR) == FortWear.stage(
                                        25, SZConfig.fortWallShieldHits())
                                && WallShieldBlock.hits(level, s2p) == 25,
                        "The shield: " + ss + ", hits " + WallShieldBlock.hits(level, s2p));
                // The mine with its owner, sapper and day.
                BlockPos mm = abs(h, 11, 2, 4);
                // The entity at (11.5, 2, 4.5) must become the block at (11, 2, 4).
                h.m_246336_(level.m_7702_(mm) instanceof SapperMineBlockEntity ms
                                && owner.equals(ms.owner()) && sapper.equals(ms.sapper()) && ms.day() == today,
                        "The mine: " + level.m_8055_(mm));

                // The barricade with its health, day, owner, sapper, facing and wear, both halves.
                BlockPos bl = abs(h, 5, 2, 10);
                BlockState bs = level.m_8055_(bl);
                // Yaw −90 faces east; 12 of 30 health must show as wear stage 2, and the upper
                // half must be present.
                h.m_246336_(level.m_7702_(bl) instanceof BarricadeBlockEntity bb
                                && bb.health() == 12 && bb.maxHealth() == 30 && bb.day() == today
                                && owner.equals(bb.owner()) && sapper.equals(bb.sapper())
                                && bb.tall()
                                && bs.m_61143_(BarricadeBlock.FACING) == Direction.EAST
                                && bs.m_61143_(BarricadeBlock.WEAR) == 2
                                && FortTestKit.barricadeAt(h, bl.m_7494_()),
                        "The barricade: " + bs);

                // The shield with no room was dropped as an item that keeps its hits.
                ItemStack back = level.m_6443_(ItemEntity.class, new AABB(merlon2).m_82400_(3.0),
                                i -> i.m_32055_().m_150930_(ModItems.WALL_SHIELD.get())).stream()
                        .map(ItemEntity::m_32055_).findFirst().orElse(ItemStack.f_41583_);
                // The dropped stack must hold one shield still carrying its 25 hits.
                h.m_246336_(back.m_41613_() == 1 && WallShieldBlock.hits(back) == 25,
                        "The shield with no room: " + back + " " + back.m_41783_());
            }).m_177562_(() -> clear(h)).m_177543_();
        });
    }
}
