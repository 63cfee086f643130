/*
 * Game tests that check the measured shapes and looks of several mod pieces: the soul brazier's
 * muzzles and cone, the witch doctor's box, eyes, hand and line of sight, the resonator's striker
 * and rest across a ring, the kennel wolves' spots and facings, and the textures shipped in the
 * jar. Each test runs setup first and then does its work inside ZenroVelTests.whenLoaded. Most
 * tests gather failures in a problems list and end with one assertion and a success call. The
 * resonator tests chain timed steps in a sequence and read the static ring and chime counters on
 * ResonatorBlock. The texture test hashes resource bytes with CRC32 and compares them against
 * three path tables.
 */
package com.zenrovel.test;

import com.zenrovel.SZConfig;
import com.zenrovel.entity.RotWolf;
import com.zenrovel.entity.WitchDoctorZombie;
import com.zenrovel.fort.block.ResonatorBlock;
import com.zenrovel.fort.block.ResonatorBlockEntity;
import com.zenrovel.hunter.SoulBrazier;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.build.LocalFrame;
import com.zenrovel.nest.build.NestLayout;
import com.zenrovel.nest.build.kits.ExtraKit;
import com.zenrovel.nest.farm.FarmSurveyor;
import com.zenrovel.nest.farm.Kennel;
import com.zenrovel.nest.farm.Stable;
import com.zenrovel.nest.secret.Extra;
import com.zenrovel.nest.secret.StudySurveyor;
import com.zenrovel.registry.ModEffects;
import com.zenrovel.registry.ModEntities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.CRC32;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionUtils;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Die Maße und die Looks.
 */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class OblikTests {
    /**
     * Template name that every test in this class uses.
     */
    private static final String ARENA = "arena";
    /**
     * Tolerance for every position check, in blocks, and every facing check, in degrees: a muzzle
     * 0.02 off already counts as a problem.
     */
    private static final double NEAR  = 0.01;

    /**
     * Each test calls this before anything else, so the config flags start from the shared state
     * plus this one override.
     */
    static void setup(GameTestHelper h) {
        ZenroVelTests.setup(h);
        // Tests in this class need the 1.9.9 behaviour turned on; this runs after the shared
        // setup, which turns it off, so it overrides that setup.
        SZConfig.test199Off = false;
    }

    // =======================================================================
    // DAS SEELENFEUERBECKEN — sz:soul_brazier
    // =======================================================================

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1991_brz_muzzle", m_177042_ = 100)
    public static void brazierFlamesLeaveBothMuzzles(GameTestHelper h) {
        // One brazier is tried at nine yaw and pitch pairs. Each mismatch is stored with its pair,
        // so the single assertion at the end reports every failing angle at once.
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            SoulBrazier brazier =
                    SiegeTestKit.ballista(h, ModEntities.SOUL_BRAZIER.get(), 7, 1, 7, 0f);
            List<String> problems = new ArrayList<>();
            for (float yaw : new float[]{0f, 90f, -135f}) {
                for (float pitch : new float[]{0f, -30f, 20f}) {
                    brazier.m_146922_(yaw);
                    brazier.m_146926_(pitch);
                    String at = "yaw " + yaw + ", pitch " + pitch + ": ";
                    // Die Mündungen liegen 1.125 seitlich auseinander, gleich
                    // hoch und gleich weit vorn
                    Vec3 feet  = brazier.m_20182_();
                    // ahead is built from yaw alone with pitch 0, so the sideways and forward
                    // checks below measure along the level facing, whatever the tilt.
                    Vec3 ahead = Vec3.m_82498_(0f, yaw);
                    // left is ahead turned a quarter turn about the vertical: ahead (0, 0, 1)
                    // gives left (1, 0, 0), and its dot product with ahead is zero.
                    Vec3 left  = new Vec3(ahead.f_82481_, 0, -ahead.f_82479_);
                    Vec3 l     = brazier.muzzle(0);
                    Vec3 r     = brazier.muzzle(1);
                    // apart runs from the right muzzle to the left one, so the order matters:
                    // swapping muzzle 0 and muzzle 1 projects to -1.125 on left and fails.
                    Vec3 apart = l.m_82546_(r);
                    if (Math.abs(apart.m_82526_(left) - 1.125) > NEAR
                            || Math.abs(apart.m_82526_(ahead)) > NEAR
                            || Math.abs(apart.f_82480_) > NEAR) {
                        problems.add(at + "the muzzles " + apart + " apart");
                    }
                    // The expected midpoint stacks three offsets: 0.75 up from the feet, 0.25
                    // along the level facing, then 1.8125 along the aim. Only the last offset
                    // follows the pitch.
                    Vec3 middle = feet.m_82520_(0, 0.75, 0).m_82549_(ahead.m_82490_(0.25))
                            .m_82549_(brazier.aim().m_82490_(1.8125));
                    // The actual midpoint is (l + r) * 0.5, compared by distance within NEAR.
                    if (l.m_82549_(r).m_82490_(0.5).m_82554_(middle) > NEAR) {
                        problems.add(at + "their middle " + l.m_82549_(r).m_82490_(0.5)
                                + ", not " + middle);
                    }
                    // Waagrecht gezielt liegen beide mehr als 1.5 Blöcke vor
                    // dem Standpunkt
                    if (pitch == 0f
                            && (l.m_82546_(feet).m_82526_(ahead) <= 1.5
                            || r.m_82546_(feet).m_82526_(ahead) <= 1.5)) {
                        // Both forward distances are printed, so the message shows which muzzle
                        // fell short. This check runs only for the pitch 0 pairs.
                        problems.add(at + "a muzzle is not 1.5 ahead of the feet: "
                                + l.m_82546_(feet).m_82526_(ahead) + ", "
                                + r.m_82546_(feet).m_82526_(ahead));
                    }
                    // Der Kegel beginnt 0.45 entlang der Zielrichtung, 0.75
                    // über dem Fuß
                    Vec3 mouth = feet.m_82520_(0, 0.75, 0).m_82549_(brazier.aim().m_82490_(0.45));
                    // The cone's mouth uses 0.45 along the aim rather than the muzzles' 1.8125,
                    // with no level 0.25 step.
                    if (brazier.mouth().m_82554_(mouth) > NEAR) {
                        problems.add(at + "the cone's mouth " + brazier.mouth()
                                + ", not " + mouth);
                    }
                }
            }
            // Exact float comparison, done once outside the angle loops: any width or height other
            // than 1 fails.
            if (brazier.m_20205_() != 1f || brazier.m_20206_() != 1f) {
                problems.add("the box " + brazier.m_20205_() + " x "
                        + brazier.m_20206_());
            }
            // The one assertion carries every collected problem, including those for the box.
            h.m_246336_(problems.isEmpty(), "The brazier: " + problems);
            h.m_177412_();
        });
    }

    // =======================================================================
    // DER DOKTOR — sz:witch_doctor
    // =======================================================================

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1991_doc_size", m_177042_ = 100)
    public static void doctorIsHunchedAndShort(GameTestHelper h) {
        // Builds a narrow tunnel, spawns a doctor in it and checks his size, eyes, handedness
        // after spawn and after a load, his held item, his potion's start height and whether he
        // fits the tunnel.
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            // Ein Tunnel, einen Block breit und zwei hoch
            for (int z = 6; z <= 8; z++) {
                for (int y = 2; y <= 3; y++) {
                    // Stone at x 6 and x 8 for y 2 and 3, with a roof at y 4 over x 7, leaves an
                    // open lane at x 7 from z 6 to 8.
                    level.m_46597_(h.m_177449_(new BlockPos(6, y, z)),
                            Blocks.f_50069_.m_49966_());
                    level.m_46597_(h.m_177449_(new BlockPos(8, y, z)),
                            Blocks.f_50069_.m_49966_());
                }
                level.m_46597_(h.m_177449_(new BlockPos(7, 4, z)),
                        Blocks.f_50069_.m_49966_());
            }
            // The doctor is created and placed by hand at the lane's middle, 7.5 and 7.5, standing
            // on y 2.
            WitchDoctorZombie doctor = ModEntities.WITCH_DOCTOR.get().m_20615_(level);
            Vec3 at = h.m_177227_(new Vec3(7.5, 2, 7.5));
            doctor.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, 0f, 0f);
            // Left-handedness is forced on before the spawn call, so the assertion below passes
            // only if the doctor ends up right-handed despite it.
            doctor.m_21559_(true);
            doctor.m_6518_(level, level.m_6436_(doctor.m_20183_()),
                    MobSpawnType.MOB_SUMMONED, new Zombie.ZombieGroupData(false, false), null);
            // The box must be 0.6 wide and 1.6 tall within 0.001, which fits the one by two lane
            // built above.
            h.m_246336_(Math.abs(doctor.m_20206_() - 1.6f) < 0.001f
                            && Math.abs(doctor.m_20205_() - 0.6f) < 0.001f,
                    "His box: " + doctor.m_20205_() + " x " + doctor.m_20206_());
            // Sein Auge, so wie MC ihn sieht
            float eye = doctor.m_20192_();
            // Besides the value 1.55, the eye must also sit below the top of the box.
            h.m_246336_(Math.abs(eye - 1.55f) < 0.001f
                            && Math.abs(eye - 1.55f) < 0.001f && eye < doctor.m_20206_(),
                    "His eyes at " + eye);
            h.m_246336_(!doctor.m_21526_(), "He is left-handed: the bottle would be in the staff hand");
            // Auch ein gespeichertes LeftHanded macht ihn nicht zum Linkshänder
            CompoundTag saved = new CompoundTag();
            // The doctor's data is written into saved, LeftHanded is forced true in that tag, and
            // then a fresh doctor loads it.
            doctor.m_20240_(saved);
            saved.m_128379_("LeftHanded", true);
            WitchDoctorZombie loaded = ModEntities.WITCH_DOCTOR.get().m_20615_(level);
            loaded.m_20258_(saved);
            // The first term confirms the tag really carries true, so a pass cannot come from the
            // key being absent.
            h.m_246336_(saved.m_128471_("LeftHanded") && !loaded.m_21526_()
                            && loaded.m_5737_() == HumanoidArm.RIGHT,
                    "A 1.9.9 save made him left-handed again: " + loaded.m_5737_());
            // His main-hand stack must be one particular item carrying one particular potion.
            ItemStack hand = doctor.m_21205_();
            h.m_246336_(hand.m_150930_(Items.f_42736_)
                            && PotionUtils.m_43579_(hand) == Potions.f_43582_,
                    "In his hand: " + hand);
            // Die Flasche startet 1.45 über dem Fuß
            ThrownPotion potion = new ThrownPotion(level, doctor);
            // The potion is built with the doctor as its owner and must start 1.45 above his feet,
            // within NEAR.
            h.m_246336_(Math.abs(potion.m_20186_() - (doctor.m_20186_() + 1.45)) <= NEAR,
                    "His potion leaves at " + (potion.m_20186_() - doctor.m_20186_()));
            // Last check, run with the doctor still standing inside the stone lane.
            h.m_246336_(level.m_45786_(doctor), "He does not fit a tunnel one wide and two high");
            h.m_177412_();
        });
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1991_doc_fence", m_177042_ = 100)
    public static void doctorSeesOverAFence(GameTestHelper h) {
        // The doctor stands at x 2 and the mock player at x 8.5 on the same row z 7.5, so the
        // barrier at x 5 lies between them.
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            WitchDoctorZombie doctor = FortTestKit.still(
                    h, ModEntities.WITCH_DOCTOR.get(), 2, 7, 20f);
            // The player is placed turned to yaw 90.
            Player player = h.m_177368_();
            Vec3 at = h.m_177227_(new Vec3(8.5, 2, 7.5));
            player.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, 90f, 0f);
            // One fence block at x 5, y 2 for each z from 3 to 11, nine blocks across the line
            // between the two.
            for (int z = 3; z <= 11; z++) {
                level.m_46597_(h.m_177449_(new BlockPos(5, 2, z)),
                        Blocks.f_50132_.m_49966_());
            }
            // The doctor must see the player over the fence.
            h.m_246336_(doctor.m_142582_(player),
                    "He does not see over a fence (his eyes at "
                            + doctor.m_20192_() + ")");
            // Eine Mauer zwei hoch, durch die er nicht sehen darf
            for (int z = 3; z <= 11; z++) {
                // The same row becomes stone and gains a second layer at y 3, so the wall is two
                // blocks tall.
                level.m_46597_(h.m_177449_(new BlockPos(5, 2, z)),
                        Blocks.f_50069_.m_49966_());
                level.m_46597_(h.m_177449_(new BlockPos(5, 3, z)),
                        Blocks.f_50069_.m_49966_());
            }
            // With the two-high wall in place the doctor must no longer see the player.
            h.m_246336_(!doctor.m_142582_(player), "He sees through a stone wall two high");
            h.m_177412_();
        });
    }

    // =======================================================================
    // DER RESONATOR — sz:resonator
    // =======================================================================

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1991_res_cock", m_177042_ = 300)
    public static void resonatorStrikerShowsItsRest(GameTestHelper h) {
        // Follows one ring from start to end: cocked before, down right after, partly raised
        // midway through the rest, fully cocked once it ends, with a save and load check on the
        // way.
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            // A config test switch is turned off before the resonator is placed.
            SZConfig.testResonatorSignal = false;
            // Resonator at 3,3 and zombie at 9,3, six blocks apart on one row. The first timed
            // step expects a ring from this placement alone.
            ResonatorBlockEntity resonator = FortTestKit.resonator(h, 3, 3);
            Zombie zombie = FortTestKit.still(h, EntityType.f_20501_, 9, 3, 20f);
            // cocked(0) reads 1 when fully cocked and 0 right after a strike.
            h.m_246336_(resonator.cocked(0) == 1f,
                    "A new resonator is not cocked: " + resonator.cocked(0));
            // The steps run one after another. The whole sequence must finish inside the 300-tick
            // limit.
            h.m_177425_()
                    .m_177546_(12, () -> {
                        // Twelve ticks in, exactly one ring has happened and more than 40 ticks of
                        // rest remain.
                        h.m_246336_(ResonatorBlock.testRings == 1 && resonator.cooldown() > 40,
                                "No ring: rings " + ResonatorBlock.testRings
                                        + ", rest " + resonator.cooldown());
                        h.m_246336_(resonator.cocked(0) == 0f,
                                "Just rung, the striker is at " + resonator.cocked(0));
                        // The zombie is removed so nothing can set off a second ring during the
                        // rest, which lets the last step demand a ring count of still 1.
                        zombie.m_146870_();
                        // Die Ruhezeit übersteht Speichern und Laden
                        CompoundTag tag = resonator.m_187482_();
                        // A copy built from the same position and state loads the saved tag and
                        // gets the level. It must report the same rest and a striker below fully
                        // cocked.
                        ResonatorBlockEntity copy =
                                new ResonatorBlockEntity(resonator.m_58899_(), resonator.m_58900_());
                        copy.m_142466_(tag);
                        copy.m_142339_(h.m_177100_());
                        h.m_246336_(copy.cooldown() == resonator.cooldown()
                                        && copy.cocked(0) < 1f,
                                "Loaded: rest " + copy.cooldown() + " (was " + resonator.cooldown()
                                        + "), striker " + copy.cocked(0));
                    })
                    // Mitten in der Ruhe steht der Schlagbolzen zwischen unten
                    // und gespannt
                    .m_177552_(() -> h.m_246336_(resonator.cooldown() <= 20, "Still resting"))
                    .m_177562_(() -> {
                        // Checked as soon as the rest drops to 20 or less: the striker must lie
                        // strictly between 0 and 1.
                        float cocked = resonator.cocked(0);
                        h.m_246336_(cocked > 0f && cocked < 1f,
                                "Half through the ratchet the striker is at " + cocked);
                    })
                    .m_177552_(() -> h.m_246336_(resonator.cooldown() == 0, "Still resting"))
                    .m_177546_(1, () -> h.m_246336_(
                            resonator.cocked(0) == 1f && ResonatorBlock.testRings == 1,
                            "After the rest: the striker at " + resonator.cocked(0)
                                    + ", rings " + ResonatorBlock.testRings))
                    .m_177543_();
        });
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1991_res_chime", m_177042_ = 200)
    public static void resonatorChimesWithTheBlow(GameTestHelper h) {
        // Calls ring directly and checks that the stun lands at once, while the chime counter only
        // moves a few ticks later and no second ring or chime comes during the rest.
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            SZConfig.testResonatorSignal = false;
            // Resonator at 3,7 and zombie at 7,7, four blocks apart, as the ring message says.
            ResonatorBlockEntity resonator = FortTestKit.resonator(h, 3, 7);
            Zombie zombie = FortTestKit.still(h, EntityType.f_20501_, 7, 7, 20f);
            // ring must return true for this direct call.
            h.m_246336_(resonator.ring(h.m_177100_()), "It did not ring with a zombie 4 off");
            // Der Schlag betäubt sofort, nicht erst mit dem Ton
            h.m_246336_(zombie.m_21023_(ModEffects.STUNNED.get()),
                    "The zombie was not dazed at once");
            // Right after the blow the chime counter must still read 0.
            h.m_246336_(ResonatorBlock.testChimes == 0, "The chime came before the blow");
            // The second step waits cooldown minus 12 more ticks, so it runs cooldown minus 9
            // ticks after the ring. With a cooldown of 100 that is tick 91, still inside the rest.
            h.m_177425_()
                    .m_177546_(3, () -> h.m_246336_(
                            ResonatorBlock.testChimes == 1,
                            "No chime with the blow: " + ResonatorBlock.testChimes))
                    // Während der Ruhe kommt kein weiterer Ton und kein weiterer Schlag
                    .m_177546_(SZConfig.fortResonatorCooldownTicks() - 2 - 10, () -> h.m_246336_(
                            ResonatorBlock.testChimes == 1 && ResonatorBlock.testRings == 1
                                    && resonator.cooldown() > 0,
                            "Within the rest: chimes " + ResonatorBlock.testChimes
                                    + ", rings " + ResonatorBlock.testRings))
                    .m_177543_();
        });
    }

    // =======================================================================
    // DER ZWINGER
    // =======================================================================

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1991_wolf_face", m_177042_ = 200)
    public static void kennelWolvesFaceTheirSpots(GameTestHelper h) {
        // FarmTestKit.on runs before whenLoaded, while the kennel is set up inside the callback.
        setup(h);
        FarmTestKit.on();
        ZenroVelTests.whenLoaded(h, () -> {
            final ServerLevel level = h.m_177100_();
            // A small nest with a kennel room is made, and dug returns that room's record with its
            // facing, spots and cells.
            Nest n = FarmTestKit.miniWithRoom(h, "kennel", 2);
            Extra e = FarmTestKit.dug(h, n, "kennel");
            NestLayout layout = NestManager.layout(n);
            // The room must face south and have six spots; the checks on on[0] to on[5] below
            // depend on this count.
            h.m_246336_(e.face == Direction.SOUTH && e.spots.length == 6,
                    "The kennel faces " + e.face + ", " + e.spots.length + " spots");
            // Four wolves are set, a player is placed, and one kennel tick makes them appear.
            n.kennel.wolves = 4;
            NestTestKit.player(h, 1, 1);
            Kennel.tick(level, n, layout, level.m_46467_());
            // Die lebenden Wölfe im Raum
            AABB room = AABB.m_82321_(Stable.box(e)).m_82400_(0.5);
            List<RotWolf> lying = level.m_6443_(RotWolf.class, room, LivingEntity::m_6084_);
            // Both the wolves found in the world and Kennel.shown must equal 4.
            h.m_246336_(lying.size() == 4 && Kennel.shown(level, n) == 4,
                    "Shown: " + lying.size() + " of 4");
            List<String> problems = new ArrayList<>();
            // Spots 0 to 3 must each hold exactly one wolf, and no wolf may be off a spot or
            // facing wrong.
            int[] on = onSpots(e, lying, problems);
            h.m_246336_(problems.isEmpty()
                            && on[0] == 1 && on[1] == 1 && on[2] == 1 && on[3] == 1,
                    "The wolves: on the spots " + Arrays.toString(on) + " " + problems);
            // Ein Wurf kommt auf den fünften Spot
            n.stage = 4;
            n.kennel.wolves = 5;
            Kennel.tick(level, n, layout, level.m_46467_());
            // The list is queried again, so it holds all five wolves, not only the new one.
            lying = level.m_6443_(RotWolf.class, room, LivingEntity::m_6084_);
            on = onSpots(e, lying, problems);
            h.m_246336_(lying.size() == 5
                            && on[0] == 1 && on[1] == 1 && on[2] == 1 && on[3] == 1 && on[4] == 1 && on[5] == 0
                            && problems.isEmpty(),
                    "After the litter: " + lying.size() + " wolves, on the spots "
                            + Arrays.toString(on) + " " + problems);
            h.m_177412_();
        });
    }

    /** Zählt in {@code on[i]}, wie viele Wölfe auf Spot {@code i} stehen, und
     *  schreibt in {@code problems}, welcher Wolf auf keinem Spot steht oder
     *  nicht in die Richtung seines Spots guckt. */
    private static int[] onSpots(Extra e, List<RotWolf> wolves, List<String> problems) {
        // One counter per spot, all starting at zero.
        int[] on = new int[e.spots.length];
        for (RotWolf w : wolves) {
            // Linear search for the first spot whose block equals the wolf's block; i ends at
            // spots.length when none matches.
            int i = 0;
            while (i < e.spots.length && !w.m_20183_().equals(e.spot(i))) i++;
            // A wolf off every spot is reported and not counted, so it never raises any on[i].
            if (i == e.spots.length) {
                problems.add("a wolf off every spot at " + w.m_20183_().m_123344_());
                continue;
            }
            on[i]++;
            // Blick, Kopf und Körper zeigen in die Richtung des Spots
            float yaw = Kennel.look(e, i).m_122435_();
            // The spot's facing becomes a yaw. The wolf's own yaw, head yaw and body yaw must each
            // be within NEAR of it, each difference taken through Mth first.
            if (Math.abs(Mth.m_14177_(w.m_146908_() - yaw)) > NEAR
                    || Math.abs(Mth.m_14177_(w.m_6080_() - yaw)) > NEAR
                    || Math.abs(Mth.m_14177_(w.f_20883_ - yaw)) > NEAR) {
                problems.add("spot " + i + " looks " + yaw
                        + ": the wolf " + w.m_146908_() + ", its head " + w.m_6080_()
                        + ", its body " + w.f_20883_);
            }
        }
        // A spot holding two wolves shows 2 here, which the caller's equals-1 checks reject.
        return on;
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1991_wolf_look", m_177042_ = 100)
    public static void kennelLookStaysInTheRoom(GameTestHelper h) {
        // For each horizontal face, records a kennel room and checks that every spot faces the
        // expected way and that the block in front is free room.
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            List<String> problems = new ArrayList<>();
            for (Direction face : Direction.Plane.HORIZONTAL) {
                // The room is recorded for a candidate at local 7, -40, 7 with the face under
                // test.
                Extra e = FarmSurveyor.record("kennel",
                        new StudySurveyor.Candidate(h.m_177449_(new BlockPos(7, -40, 7)), face, -1));
                // The frame is anchored on the room's first cell and its face, and maps between
                // local and world positions.
                LocalFrame frame = ExtraKit.frame(BlockPos.m_122022_(e.cells[0]), e.face);
                // Cells are kept in packed long form, so the block ahead is looked up by its own
                // long form.
                Set<Long> room = new HashSet<>();
                for (long c : e.cells) room.add(c);
                // Was im Raum schon eingerichtet ist
                Set<BlockPos> furnished = new HashSet<>();
                // Furnished holds the world cells of both the look pieces and the fill pieces.
                for (ExtraKit.Look l : ExtraKit.kennelLook()) furnished.add(frame.toWorld(l.cell()));
                for (ExtraKit.Piece p : ExtraKit.kennelFill()) furnished.add(frame.toWorld(p.cell()));

                // On a count mismatch this face is skipped, since spot i would no longer match
                // KENNEL_SPOTS entry i.
                if (e.spots.length != ExtraKit.KENNEL_SPOTS.size()) {
                    problems.add(face + ": " + e.spots.length + " spots");
                    continue;
                }
                // Spots an den Seiten gucken zur Mitte, die übrigen nach vorn;
                // der Block davor muss freier Raum sein
                for (int i = 0; i < e.spots.length; i++) {
                    BlockPos local = ExtraKit.KENNEL_SPOTS.get(i);
                    // Local x of -2 or less gives EAST, 2 or more gives WEST, and -1 to 1 gives
                    // NORTH. For example local x 3 gives WEST, which the frame then turns into a
                    // world direction.
                    Direction way = local.m_123341_() <= -2 ? Direction.EAST
                                  : local.m_123341_() >=  2 ? Direction.WEST
                                  : Direction.NORTH;
                    Direction look = Kennel.look(e, i);
                    BlockPos ahead = e.spot(i).m_121945_(look);
                    // Besides the facing, the spot in the record must equal the position
                    // Kennel.spot gives for the same index.
                    if (look != frame.toWorld(way) || !e.spot(i).equals(Kennel.spot(e, i))) {
                        problems.add(face + " spot " + i + " looks " + look
                                + ", not " + frame.toWorld(way));
                    } else if (!room.contains(ahead.m_121878_()) || furnished.contains(ahead)) {
                        // The position is printed in local coordinates, marked as either furnished
                        // or outside the room.
                        problems.add(face + " spot " + i + " looks at " + frame.toLocal(ahead).m_123344_() + (room.contains(ahead.m_121878_()) ? " (furnished)" : " (not the room)"));
                    }
                }
            }
            // Every face's problems share one list and one assertion.
            h.m_246336_(problems.isEmpty(), "The spots' looks: " + problems);
            h.m_177412_();
        });
    }

    // =======================================================================
    // Die Texturen von 1.9.9: neu gezeichnet oder unverändert behalten
    // =======================================================================

    /** Texturen von 1.9.9, die neu gezeichnet sein müssen: Pfad, Breite,
     *  Höhe und die Prüfsumme der alten Zeichnung. */
    static final Object[][] OLD_199 = {
            {"entity/soul_brazier.png", 128, 128, 2142839486L}, {"entity/witch_doctor.png", 128, 64, 1900292156L},
            {"entity/resonator.png", 64, 64, 3693894224L}, {"entity/powder_keg.png", 64, 64, 2554535501L},
            {"entity/stakes.png", 64, 32, 2713671734L},
            {"item/soul_brazier.png", 16, 16, 1285466531L}, {"item/resonator.png", 16, 16, 351726375L},
            {"item/powder_keg.png", 16, 16, 2498624539L}, {"item/stakes.png", 16, 16, 1263437698L}
    };

    /** Texturen von 1.9.9, die unverändert bleiben: Pfad und Prüfsumme. */
    static final Object[][] KEPT_199 = {
            {"entity/brazier.png", 3363570200L}, {"entity/copper_plates_0.png", 2180107375L},
            {"entity/copper_plates_1.png", 2318684666L}, {"entity/copper_plates_2.png", 3053291781L},
            {"entity/copper_plates_3.png", 3586553640L}, {"entity/copper_plates_charged.png", 9629680L},
            {"entity/decoy_dummy.png", 1055648666L}, {"entity/door_bar.png", 1093184817L},
            {"entity/ice_golem.png", 775787850L}, {"entity/lawnmower.png", 1987889878L},
            {"entity/mortar_shell.png", 1834621329L}, {"entity/pitch_pot.png", 3591148759L},
            {"entity/rot_wolf.png", 761905617L}, {"entity/rot_wolf_eyes.png", 2821933440L},
            {"entity/wall_shield.png", 461940713L}, {"entity/wall_shield_cracked.png", 3997010623L},
            {"entity/wall_shield_split.png", 1115369235L}, {"gui/mortar.png", 253288352L},
            {"item/brazier.png", 1416977393L}, {"item/copper_golem_armor.png", 786708586L},
            {"item/decoy_dummy.png", 3566795994L}, {"item/door_bar.png", 206336132L},
            {"item/fire_shell.png", 4292417869L}, {"item/holy_water_cross.png", 3423842578L},
            {"item/lawnmower.png", 4211089166L}, {"item/mortar_shell.png", 1483566606L},
            {"item/pitch_pot.png", 1934218537L}, {"item/wall_shield.png", 2920188884L}
    };

    /** Weitere Texturen, die neu gezeichnet sein müssen: Pfad, Maße und die
     *  Prüfsumme der alten Zeichnung. */
    static final Object[][] REDRAWN_1994 = {
            {"entity/mortar.png", 64, 64, 887582049L}, {"item/mortar.png", 16, 16, 3274407105L},
    };

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1991_looks", m_177042_ = 100)
    public static void oblikLooksAreShipped(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            // Every table path is relative to this texture folder in the jar.
            final String t = "/assets/zenrovel/textures/";
            List<String> problems = new ArrayList<>();
            Set<String> listed = new HashSet<>();
            // Both redrawn tables share one layout: path, width, height and old checksum. The
            // (int) and (long) casts unbox, so widths must be Integer and checksums Long literals;
            // a checksum without the L suffix would throw ClassCastException.
            List<Object[]> redrawn = new ArrayList<>(List.of(OLD_199));
            redrawn.addAll(List.of(REDRAWN_1994));
            for (Object[] f : redrawn) {
                listed.add((String) f[0]);
                // png gives null or the width and height. A null or wrong size is reported and the
                // checksum check is skipped for that file.
                int[] size = RubezhTests.png(t + f[0]);
                if (size == null || size[0] != (int) f[1] || size[1] != (int) f[2]) {
                    problems.add(f[0] + (size == null ? " is not a whole PNG in the jar"
                            : " is " + size[0] + "x" + size[1]));
                    continue;
                }
                // A redrawn texture fails if its bytes still hash to the old value.
                if (crc(t + f[0]) == (long) f[3]) {
                    problems.add(f[0] + " still has its 1.9.9 pixels");
                }
            }
            for (Object[] f : KEPT_199) {
                listed.add((String) f[0]);
                // Kept textures must hash to exactly their listed value. A missing file hashes to
                // -1 here and so shows up as changed.
                if (crc(t + f[0]) != (long) f[1]) {
                    problems.add("the 1.9.9 texture " + f[0] + " changed");
                }
            }
            // Jede Textur von 1.9.9 steht in einer der Tabellen
            for (Object[] f : RubezhTests.TEXTURES_199) {
                // listed now holds the paths of all three tables, and every texture in
                // RubezhTests.TEXTURES_199 must be among them.
                if (!listed.contains(f[0])) problems.add(f[0] + " is in neither table");
            }
            // The stakes' iron texture must not be in the jar at all.
            if (RubezhTests.resource(t + "entity/stakes_iron.png") != null) {
                problems.add("the stakes' iron variant is in the jar");
            }
            h.m_246336_(problems.isEmpty(), "Look problems: " + problems);
            h.m_177412_();
        });
    }

    /**
     * CRC32 of a jar resource's bytes, or -1 when the resource is missing.
     */
    private static long crc(String path) {
        byte[] b = RubezhTests.resource(path);
        // CRC32 values lie from 0 to 4294967295, so -1 can never equal a table entry.
        if (b == null) return -1;
        CRC32 crc = new CRC32();
        crc.update(b);
        return crc.getValue();
    }
}
