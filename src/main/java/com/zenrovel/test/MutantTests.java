package com.zenrovel.test;

import com.zenrovel.SZConfig;
import com.zenrovel.entity.MutantRock;
import com.zenrovel.entity.MutantZombie;
import com.zenrovel.entity.goal.MutantChargeGoal;
import com.zenrovel.entity.goal.MutantSlamGoal;
import com.zenrovel.event.BloodMoon;
import com.zenrovel.event.BloodMoonData;
import com.zenrovel.horde.MutantArrival;
import com.zenrovel.horde.MutantRam;
import com.zenrovel.hunter.BallistaBolt;
import com.zenrovel.hunter.BoltKind;
import com.zenrovel.registry.ModEntities;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests of the mutant: his arrival with the last wave of the third moon,
 * his stats and boss bar, his target, the ground slam, the charge, the rock
 * throw and his leaving at dawn.
 */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class MutantTests {

	private static final String ARENA = "arena";

	/**
	 * Turns the mutant on and sets the specials he may use.
	 */
	private static void setup(GameTestHelper h) {
		ZenroVelTests.setup(h);
		SZConfig.testMutant = true;
		MutantZombie.testSpecials = EnumSet.of(MutantZombie.Act.SLAM_UP, MutantZombie.Act.CHARGE_UP,
				MutantZombie.Act.ROCK_PICK);
	}

	/** Everything a fail condition has to say. */
	private static String state(GameTestHelper h, MutantZombie m) {
		return "act " + m.act() + " (" + m.actTicks + "), at " + HordeTestKit.at(h, m) + ", target " + m.m_5448_()
				+ ", charges " + MutantChargeGoal.charges + " (" + MutantChargeGoal.lastOutcome + ")"
				+ ", slams " + MutantSlamGoal.slams + ", rocks " + MutantRock.thrown;
	}

	private static boolean air(GameTestHelper h, int x, int y, int z) {
		return h.m_177100_().m_8055_(h.m_177449_(new BlockPos(x, y, z))).m_60795_();
	}

	/** On the third moon the third wave is the last, and brings one mutant for each player. */
	@GameTest(m_177046_ = ARENA, m_177043_ = "sz_195_mutant_lastwave", m_177042_ = 400)
	public static void mutantComesWithTheLastWaveOfTheThirdMoon(GameTestHelper h) {
		setup(h);
		// The arrival time is set to 19000, which makes the third wave of the third moon the last
		// one.
		SZConfig.testMutantArrival = 19000;
		ZenroVelTests.whenLoaded(h, () -> {
			ServerLevel level = h.m_177100_();
			ServerPlayer playerA = HordeTestKit.player(h, new Vec3(4.5, 2, 7.5), false);
			ServerPlayer playerB = HordeTestKit.player(h, new Vec3(11.5, 2, 7.5), false);
			BloodMoon.testSpawnMin = 3;
			BloodMoon.testSpawnMax = 7;
			BloodMoon.testSpawnBox = BoundingBox.m_162375_(h.m_177449_(new BlockPos(6, 2, 11)),
					h.m_177449_(new BlockPos(9, 2, 13)));

			BloodMoonData data = HordeTestKit.moon(h, 3);
			long now = level.m_46467_();
			data.wave = 2;
			data.waveSize = 20;
			data.waveStart = now - 10000;
			data.nextWaveAt = now;
			BloodMoon.tick(level);
			// A wave start 10000 ticks back and nextWaveAt at now make this single tick open the
			// next wave, which is the third.
			h.m_246336_(data.lastWave == 3 && data.wave == 3,
					"The 3rd wave at 19000 of the 3rd moon is not the last: wave " + data.wave
							+ ", last " + data.lastWave);

			h.m_177425_().m_177552_(() -> {
				List<MutantZombie> came = MutantArrival.came(level, data);
				h.m_246336_(came.size() == 2, "Mutants about: " + came.size()
						+ ", still due " + data.mutantsDue.size() + " (why: " + BloodMoon.lastSpawnFailure + ")");
			}).m_177562_(() -> {
				List<MutantZombie> came = MutantArrival.came(level, data);
				Set<UUID> fors = came.stream().map(MutantZombie::forPlayer).collect(Collectors.toSet());
				h.m_246336_(fors.equals(Set.of(playerA.m_20148_(), playerB.m_20148_())),
						"Not one mutant for each player: " + fors);
				for (MutantZombie m : came) {
					// Each mutant must carry the blood-moon tags of wave 3 and the same moon day,
					// and must not be wild.
					h.m_246336_(m.getPersistentData().m_128471_("zenrovel_bloodmoon")
									&& m.getPersistentData().m_128451_("zenrovel_bloodmoon_wave") == 3
									&& !m.isWild() && m.moonDay() == data.moonDay,
							"A mutant not of the last wave: " + m.getPersistentData());
				}
				// Every mutant that was due has now spawned.
				h.m_246336_(data.mutantsDue.isEmpty(), "Mutants still due: " + data.mutantsDue);
				// And no fourth wave, whatever the clock says.
				data.waveMobs.clear();
				// The wave mobs are cleared and the wave start is pushed back, so only the
				// last-wave rule can hold the fourth wave off. The two ticks give it two chances
				// to come.
				data.waveStart = level.m_46467_() - 10000;
				BloodMoon.tick(level);
				BloodMoon.tick(level);
				h.m_246336_(data.wave == 3, "A wave came after the last: " + data.wave);
				HordeTestKit.clearMoon(h);
				ZenroVelTests.leave(h, playerA);
				ZenroVelTests.leave(h, playerB);
			}).m_177543_();
		});
	}

	/** Not before the third moon, and not before 19000. */
	@GameTest(m_177046_ = ARENA, m_177043_ = "sz_195_mutant_notyet", m_177042_ = 200)
	public static void noMutantBeforeTheThirdMoonOrBeforeHisTime(GameTestHelper h) {
		setup(h);
		ZenroVelTests.whenLoaded(h, () -> {
			ServerLevel level = h.m_177100_();
			ServerPlayer player = HordeTestKit.player(h, new Vec3(7.5, 2, 7.5), false);
			BloodMoon.testSpawnMin = 3;
			BloodMoon.testSpawnMax = 7;

			// The second moon.
			BloodMoonData data = HordeTestKit.moon(h, 2);
			SZConfig.testMutantArrival = 19000;
			// On the second moon there is no last wave, even at the mutant's arrival time.
			h.m_246336_(!MutantArrival.lastWaveDue(level, data), "Moon 2 at 19000 has a last wave");

			// The third moon, before the mutant's time.
			HordeTestKit.moon(h, 3);
			SZConfig.testMutantArrival = 17000;
			// On the third moon there is no last wave while the arrival time is still 17000.
			h.m_246336_(!MutantArrival.lastWaveDue(level, data), "Moon 3 at 17000 has a last wave");

			// And the switch itself.
			SZConfig.testMutantArrival = 19000;
			h.m_246336_(MutantArrival.lastWaveDue(level, data), "Moon 3 at 19000 has no last wave");
			SZConfig.testMutant = false;
			// With the mutant switched off there is no last wave at all. The switch is turned back
			// on straight after.
			h.m_246336_(!MutantArrival.lastWaveDue(level, data), "mutant.enabled false, still a last wave");
			SZConfig.testMutant = true;

			// Back to the second moon: its third wave is not the last and brings no mutant.
			data.moons = 2 - (data.moonNumber() - data.moons);
			long now = level.m_46467_();
			data.wave = 2;
			data.waveSize = 20;
			data.waveStart = now - 10000;
			data.nextWaveAt = now;
			BloodMoon.tick(level);
			AABB around = new AABB(h.m_177449_(BlockPos.f_121853_)).m_82400_(64);
			// This counts every mutant within 64 blocks of the structure origin.
			int mutants = level.m_6443_(MutantZombie.class, around, m -> true).size();
			int wave = data.wave;
			int last = data.lastWave;

			HordeTestKit.clearMoon(h);
			ZenroVelTests.leave(h, player);

			// These values are read into locals before clearMoon, so clearing the moon cannot
			// change what is asserted.
			h.m_246336_(wave == 3 && last == 0 && mutants == 0,
					"Moon 2's 3rd wave: wave " + wave + ", last " + last + ", mutants " + mutants);
			h.m_177412_();
		});
	}

	/** 200 health, 10 armour, 12 attack, bigger than the Brute, and his boss bar. */
	@GameTest(m_177046_ = ARENA, m_177043_ = "sz_195_mutant_stats", m_177042_ = 200)
	public static void mutantStatsAndBossBar(GameTestHelper h) {
		setup(h);
		ZenroVelTests.whenLoaded(h, () -> {
			MutantZombie m = HordeTestKit.mutant(h, 7, 4, true);
			m.m_21557_(true);
			EntityType<?> brute = ModEntities.BRUTE.get();
			h.m_246336_(m.m_21233_() == 200 && m.m_21133_(Attributes.f_22284_) == 10
							&& m.m_21133_(Attributes.f_22281_) == 12,
					"Stats: " + m.m_21233_() + " health, armour " + m.m_21133_(Attributes.f_22284_)
							+ ", attack " + m.m_21133_(Attributes.f_22281_));
			h.m_246336_(m.m_20205_() > brute.m_20678_() && m.m_20206_() > brute.m_20679_(),
					"Not bigger than the Brute: " + m.m_20205_() + " x " + m.m_20206_());

			// One player close, one far above: only the near one gets the bar.
			ServerPlayer near = HordeTestKit.player(h, new Vec3(7.5, 2, 14.5), false);
			// This player stands 70 blocks above, far outside the range of the boss bar.
			ServerPlayer far = HordeTestKit.player(h, new Vec3(7.5, 72, 4.5), false);
			h.m_177425_().m_177544_(25).m_177562_(() -> {
				h.m_246336_(m.bar().m_8324_().contains(near), "The player 10 off has no bar");
				h.m_246336_(!m.bar().m_8324_().contains(far), "The player 70 off has the bar");
				m.m_6469_(h.m_177100_().m_269111_().m_269425_(), 50);
			}).m_177544_(2).m_177562_(() -> {
				// The expected bar is 150 of 200 health, that is 0.75, with 0.01 allowed for
				// rounding.
				h.m_246336_(Math.abs(m.bar().m_142717_() - 0.75F) < 0.01F,
						"Hurt by 50: the bar at " + m.bar().m_142717_());
				m.m_146870_();
				// Discarding him must empty the boss bar of players.
				h.m_246336_(m.bar().m_8324_().isEmpty(), "The bar outlived him");
				ZenroVelTests.leave(h, near);
				ZenroVelTests.leave(h, far);
			}).m_177543_();
		});
	}

	/**
	 * A mutant sent for a player goes for him over another player, and has no
	 * right to charge at a golem.
	 */
	@GameTest(m_177046_ = ARENA, m_177043_ = "sz_195_mutant_own", m_177042_ = 200)
	public static void mutantGoesForHisOwnPlayerFirst(GameTestHelper h) {
		setup(h);
		MutantZombie.testSpecials = EnumSet.noneOf(MutantZombie.Act.class);
		ZenroVelTests.whenLoaded(h, () -> {
			ServerPlayer he = HordeTestKit.player(h, new Vec3(7.5, 2, 14.5), false);
			ServerPlayer other = HordeTestKit.player(h, new Vec3(7.5, 2, 6.5), false);
			MutantZombie a = HordeTestKit.mutant(h, 4, 3, true);
			MutantZombie b = HordeTestKit.mutant(h, 11, 3, true);
			// Both mutants are sent for "he" but are given the other player as their target, so
			// the test shows them turning back to their own player.
			for (MutantZombie m : java.util.List.of(a, b)) {
				m.makeWild(he.m_20148_());
				m.m_6710_(other);
			}

			h.m_177425_().m_177552_(() -> {
				h.m_246336_(a.m_5448_() == he && b.m_5448_() == he,
						"Not after his own player: " + a.m_5448_() + " / " + b.m_5448_()
						+ " (ids " + a.m_19879_() + ", " + b.m_19879_() + ")");
			}).m_177562_(() -> {
				// A golem as his target, with the siege not open to any target.
				SZConfig.testSiegeAnyTarget = false;
				IronGolem golem = h.m_177168_(EntityType.f_20460_, 7, 2, 10);
				golem.m_21557_(true);
				a.m_6710_(golem);
				BlockPos cell = h.m_177449_(new BlockPos(4, 2, 5));
				h.m_177100_().m_46597_(cell, Blocks.f_50705_.m_49966_());
				MutantRam.Outcome outcome = MutantRam.hit(h.m_177100_(),
						a, java.util.List.of(cell), 0);
				// The plank block must still be standing, which shows that a ram with no right
				// breaks nothing.
				h.m_246336_(outcome == MutantRam.Outcome.NO_RIGHT && !air(h, 4, 2, 5),
						"Charging a golem: " + outcome);
				ZenroVelTests.leave(h, he);
				ZenroVelTests.leave(h, other);
			}).m_177543_();
		});
	}

	/** The slam hurts and throws the grounded player, not the one in the air, nor a zombie. */
	@GameTest(m_177046_ = ARENA, m_177043_ = "sz_195_mutant_slam", m_177042_ = 200)
	public static void groundSlamHurtsOnlyThoseStanding(GameTestHelper h) {
		setup(h);
		ZenroVelTests.whenLoaded(h, () -> {
			MutantZombie m = HordeTestKit.mutant(h, 7, 7, true);
			ServerPlayer grounded = HordeTestKit.player(h, new Vec3(7.5, 2, 10), true);
			// He is set on the ground so the slam counts him as standing.
			grounded.m_6853_(true);
			// In the air.
			ServerPlayer jumping = HordeTestKit.player(h, new Vec3(7.5, 3.5, 3.5), true);
			// He is set off the ground so the slam counts him as in the air.
			jumping.m_6853_(false);
			// And a zombie beside him.
			Zombie zombie = h.m_177168_(EntityType.f_20501_, 11, 2, 7);
			zombie.m_21557_(true);
			// The zombie wears the helmet, apparently to keep the sun from burning it. That way
			// any health it loses can only come from the slam.
			zombie.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42407_));
			float jumpHp = jumping.m_21223_();
			float zombieHp = zombie.m_21223_();

			HordeTestKit.hunt(h, m, grounded);
			h.m_177361_(() -> {
				MutantSlamGoal.Hit hit = MutantSlamGoal.testHits.stream()
						.filter(x -> x.victim().equals(grounded.m_20148_()))
						.findFirst().orElse(null);
				h.m_246336_(hit != null, "No slam on the grounded player yet: " + state(h, m));
				// A hard blow that throws him up and away.
				h.m_246336_(hit.damage() >= 4 && hit.thrown().f_82481_ > 0.5 && hit.thrown().f_82480_ > 0.2,
						"The slam: " + hit);
				h.m_246336_(MutantSlamGoal.testHits.stream().noneMatch(x -> x.victim().equals(jumping.m_20148_()))
								&& jumping.m_21223_() == jumpHp,
						"The player in the air was hurt: " + jumping.m_21223_());
				h.m_246336_(zombie.m_21223_() == zombieHp, "The zombie was hurt: " + zombie.m_21223_());
				ZenroVelTests.leave(h, grounded);
				ZenroVelTests.leave(h, jumping);
			});
		});
	}

	/** Counts the ticks in a row he is stunned, and the longest such run. */
	private static int[] watchStun(GameTestHelper h, MutantZombie m) {
		// An array, so the tick lambda can update it and the caller can read it. Index 0 is the
		// run so far, index 1 the longest run.
		int[] run = {0, 0}; // current, longest
		h.m_177423_(() -> {
			// A tick without the stun resets the current run, but the longest run is kept.
			if (m.isStunned()) {
				run[0]++;
				run[1] = Math.max(run[1], run[0]);
			} else {
				run[0] = 0;
			}
		});
		return run;
	}

	/**
	 * The charge breaks through a wall of planks and the stone behind it across
	 * his width, and the stone dazes him.
	 */
	@GameTest(m_177046_ = ARENA, m_177043_ = "sz_195_mutant_wood", m_177042_ = 400)
	public static void chargePloughsThroughWoodAndIsDazedByStone(GameTestHelper h) {
		setup(h);
		ZenroVelTests.whenLoaded(h, () -> {
			// Planks at z 7 with stone behind them at z 8, both from y 2 to y 6 across x 1 to 14.
			HordeTestKit.wall(h, 1, 14, 2, 6, 7, Blocks.f_50705_);   // planks
			HordeTestKit.wall(h, 1, 14, 2, 6, 8, Blocks.f_50069_);   // stone

			MutantZombie m = HordeTestKit.mutant(h, 7, 2, false);
			ServerPlayer player = HordeTestKit.player(h, new Vec3(7.5, 2, 13.5), false);

			HordeTestKit.hunt(h, m, player);
			int[] stun = watchStun(h, m);

			h.m_177361_(() -> {
				// He rammed the stone, and nothing is left standing in front of his body.
				h.m_246336_(MutantChargeGoal.lastOutcome == MutantRam.Outcome.STONE,
						"No charge into the stone yet: " + state(h, m));
				List<String> standing = new ArrayList<>();
				double ox = h.m_177227_(Vec3.f_82478_).f_82479_;
				// His body's width in local coordinates.
				int x0 = (int) Math.floor(m.m_20185_() - m.m_20205_() / 2.0 + 0.001 - ox);
				int x1 = (int) Math.floor(m.m_20185_() + m.m_20205_() / 2.0 - 0.001 - ox);
				// Only the columns of his own width are checked. Blocks beside his path may stay
				// standing.
				for (int z = 7; z <= 8; z++) {
					for (int x = x0; x <= x1; x++) {
						for (int y = 2; y <= 5; y++) {
							if (!air(h, x, y, z)) {
								standing.add(x + " " + y + " " + z);
							}
						}
					}
				}
				h.m_246336_(standing.isEmpty(), "Still standing across his front: " + standing);
				// Stone dazes him for a shorter time than obsidian stuns him, so this needs at
				// least 25 ticks and the obsidian test 55.
				h.m_246336_(stun[1] >= 25, "Dazed only " + stun[1] + " ticks so far");
				ZenroVelTests.leave(h, player);
			});
		});
	}

	/** Obsidian stops the charge unbroken and stuns him. */
	@GameTest(m_177046_ = ARENA, m_177043_ = "sz_195_mutant_obsidian", m_177042_ = 400)
	public static void obsidianStopsTheCharge(GameTestHelper h) {
		setup(h);
		ZenroVelTests.whenLoaded(h, () -> {
			HordeTestKit.wall(h, 1, 14, 2, 6, 7, Blocks.f_50080_); // obsidian

			MutantZombie m = HordeTestKit.mutant(h, 7, 2, false);
			ServerPlayer player = HordeTestKit.player(h, new Vec3(7.5, 2, 13.5), false);

			HordeTestKit.hunt(h, m, player);
			int[] stun = watchStun(h, m);

			h.m_177361_(() -> {
				h.m_246336_(MutantChargeGoal.lastOutcome == MutantRam.Outcome.HARD,
						"No charge into the obsidian yet: " + state(h, m));
				// The wall still stands.
				for (int x = 1; x <= 14; x++) {
					for (int y = 2; y <= 6; y++) {
						h.m_246336_(h.m_177100_().m_8055_(h.m_177449_(new BlockPos(x, y, 7)))
										.m_60713_(Blocks.f_50080_),
								"The obsidian wall broke at " + x + " " + y);
					}
				}
				// The obsidian stun must last at least 55 ticks in a row.
				h.m_246336_(stun[1] >= 55, "Stunned only " + stun[1] + " ticks so far");
				ZenroVelTests.leave(h, player);
			});
		});
	}

	/**
	 * The charge keeps the siege rules: with breaking off it breaks nothing.
	 * And he does not charge over a 5-block drop.
	 */
	@GameTest(m_177046_ = ARENA, m_177043_ = "sz_195_mutant_rules", m_177042_ = 500)
	public static void chargeKeepsTheSiegeRulesAndTheEdge(GameTestHelper h) {
		setup(h);
		SZConfig.testBreaking = false;
		ZenroVelTests.whenLoaded(h, () -> {
			ServerLevel level = h.m_177100_();

			// A wall of planks, with breaking off.
			HordeTestKit.wall(h, 1, 14, 2, 6, 7, Blocks.f_50705_);
			MutantZombie m = HordeTestKit.mutant(h, 7, 2, false);
			ServerPlayer player = HordeTestKit.player(h, new Vec3(7.5, 2, 13.5), false);
			HordeTestKit.hunt(h, m, player);
			int[] charges = {0};

			// The first charge outcome, whatever it is, shows that he has charged.
			h.m_177425_().m_177552_(() -> h.m_246336_(MutantChargeGoal.lastOutcome != null,
					"No charge yet: " + state(h, m)))
					.m_177562_(() -> {
				h.m_246336_(MutantChargeGoal.lastOutcome == MutantRam.Outcome.NO_RIGHT,
						"Breaking off: " + MutantChargeGoal.lastOutcome);
				for (int x = 1; x <= 14; x++) {
					for (int y = 2; y <= 6; y++) {
						h.m_246336_(level.m_8055_(h.m_177449_(new BlockPos(x, y, 7))).m_60713_(Blocks.f_50705_),
								"Breaking off, a plank broke at " + x + " " + y);
					}
				}
				// Breaking back on, the wall gone.
				SZConfig.testBreaking = true;
				// The old wall is replaced with air before the raised floor is laid.
				HordeTestKit.wall(h, 1, 14, 2, 6, 7, Blocks.f_50016_); // air
				// A stone floor at y 6, with a gap at z 7 and 8 between him and the player.
				for (int z = 1; z <= 14; z++) {
					// z 7 and 8 are left open, which makes a drop from the floor at y 6 down to y
					// 2 below.
					if (z != 7 && z != 8) {
						HordeTestKit.wall(h, 1, 14, 6, 6, z, Blocks.f_50069_);
					}
				}
				// With no movement speed he cannot walk across the gap, so only a charge could
				// carry him over it.
				m.m_21051_(net.minecraft.world.entity.ai.attributes.Attributes.f_22279_).m_22100_(0);
				// Him on the floor on one side, the player on the other, facing each other.
				Vec3 at = h.m_177227_(new Vec3(7.5, 7, 3.5));
				Vec3 to = h.m_177227_(new Vec3(7.5, 7, 12.5));
				m.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, 0, 0);
				m.m_20256_(Vec3.f_82478_);
				// Yaw 180 turns the player towards -z, to face him.
				player.m_7678_(to.f_82479_, to.f_82480_, to.f_82481_, 180, 0f);
				charges[0] = MutantChargeGoal.charges;
			}).m_177544_(20).m_177562_(() -> {
				Vec3 dir = new Vec3(0, 0, 1);
				// Standing on ground higher than local y 6.5 means he is on the floor at y 6 and
				// not down in the arena below.
				h.m_246336_(m.m_20096_() && m.m_20186_() > h.m_177227_(new Vec3(0, 6.5, 0)).f_82480_,
						"He is not up on the floor: " + state(h, m));
				// The safe-line check looks ahead along +z from him, covering the gap and the drop
				// below it.
				h.m_246336_(!MutantRam.safeLine(level, m, dir, 1, 9),
						"A 5-block drop is safe ground");
			}).m_177544_(100).m_177562_(() -> {
				// Not one charge more across the gap.
				h.m_246336_(MutantChargeGoal.charges == charges[0],
						"He charged over the edge: " + state(h, m));
				ZenroVelTests.leave(h, player);
			}).m_177543_();
		});
	}

	/**
	 * The rock hits a player standing on a wall, and changes no block.
	 */
	@GameTest(m_177046_ = ARENA, m_177043_ = "sz_195_mutant_rock", m_177042_ = 400)
	public static void rockThrowHitsAPlayerOnAWall(GameTestHelper h) {
		setup(h);
		ZenroVelTests.whenLoaded(h, () -> {
			ServerLevel level = h.m_177100_();
			// A wall three by three and five high.
			for (int x = 6; x <= 8; x++) {
				for (int z = 12; z <= 14; z++) {
					HordeTestKit.wall(h, x, x, 2, 6, z, Blocks.f_50222_);
				}
			}
			// The blocks all around, to see that none of them changes.
			List<BlockState> before = new ArrayList<>();
			// The box goes one block beyond the arena on each side and up to y 12, so any block
			// the rock might change is captured.
			for (BlockPos p : BlockPos.m_121940_(h.m_177449_(new BlockPos(-1, 1, -1)),
					h.m_177449_(new BlockPos(16, 12, 16)))) {
				before.add(level.m_8055_(p));
			}

			MutantZombie m = HordeTestKit.mutant(h, 7, 2, true);
			// He stands on top of the wall, at z 12.4 and y 7, one above the wall's highest blocks
			// at y 6.
			ServerPlayer player = HordeTestKit.player(h, new Vec3(7.5, 7, 12.4), true);
			player.m_6853_(true);
			HordeTestKit.hunt(h, m, player);

			h.m_177361_(() -> {
				MutantRock.Hit hit = MutantRock.testHits.stream()
						.filter(candidate -> candidate.victim().equals(player.m_20148_()))
						.findFirst().orElse(null);
				h.m_246336_(hit != null, "No rock hit the player on the wall yet: " + state(h, m));
				// The rock must do at least 8 damage and leave the player below full health.
				h.m_246336_(hit.damage() >= 8 && player.m_21223_() < player.m_21233_(),
						"The rock: " + hit + ", health " + player.m_21223_());
				int i = 0;
				for (BlockPos p : BlockPos.m_121940_(h.m_177449_(new BlockPos(-1, 1, -1)),
						h.m_177449_(new BlockPos(16, 12, 16)))) {
					// The states are compared by identity and matched by index. This relies on
					// both loops walking the same box in the same order.
					h.m_246336_(level.m_8055_(p) == before.get(i++), "A block changed at " + p.m_121996_(h.m_177449_(BlockPos.f_121853_)));
				}
				ZenroVelTests.leave(h, player);
			});
		});
	}

	/**
	 * The heavy bolt hits the mutant harder than with the multiplier at 1.0,
	 * and at dawn the mutant leaves and the moon forgets him.
	 */
	@GameTest(m_177046_ = ARENA, m_177043_ = "sz_195_mutant_dawn", m_177042_ = 300)
	public static void mutantLeavesAtDawnAndTheBallistaHitsHimHarder(GameTestHelper h) {
		setup(h);
		ZenroVelTests.whenLoaded(h, () -> {
			ServerLevel level = h.m_177100_();
			ServerPlayer shooter = HordeTestKit.player(h, new Vec3(7.5, 2, 1.5), false);
			// Two mutants, one bolt each.
			MutantZombie one = HordeTestKit.mutant(h, 3, 8, true);
			MutantZombie two = HordeTestKit.mutant(h, 11, 8, true);
			one.m_21557_(true);
			two.m_21557_(true);
			// Arrays, so the lambdas can write what each mutant lost and keep the mutant of the
			// dawn test.
			float[] lost = {0, 0};
			MutantZombie[] tonight = {null};

			h.m_177425_().m_177562_(() -> level.m_7967_(BallistaBolt.shot(level, shooter, BoltKind.HEAVY,
					h.m_177227_(new Vec3(3.5, 3.5, 4.5)), new Vec3(0, 0, 1))))
					.m_177552_(() -> h.m_246336_(one.m_21223_() < one.m_21233_(),
							"The first bolt has not hit"))
					.m_177562_(() -> {
				lost[0] = one.m_21233_() - one.m_21223_();
				// From here on the multiplier is 1, so the second bolt shows the plain damage of
				// the same kind of shot.
				SZConfig.testMutantBallista = 1;
				level.m_7967_(BallistaBolt.shot(level, shooter, BoltKind.HEAVY,
						h.m_177227_(new Vec3(11.5, 3.5, 4.5)), new Vec3(0, 0, 1)));
			}).m_177552_(() -> h.m_246336_(two.m_21223_() < two.m_21233_(),
					"The second bolt has not hit"))
					.m_177562_(() -> {
				lost[1] = two.m_21233_() - two.m_21223_();
				// The heavy bolt must take at least 1.4 times what the same bolt takes with the
				// multiplier set to 1.
				h.m_246336_(lost[0] >= lost[1] * 1.4f, "The bolt took " + lost[0] + " from him, "
						+ lost[1] + " with the multiplier 1.0");
				one.m_146870_();
				two.m_146870_();
				BloodMoonData data = HordeTestKit.moon(h, 3);
				MutantZombie m = HordeTestKit.mutant(h, 7, 10, false);
				tonight[0] = m;
				m.sentFor(shooter.m_20148_(), data.moonDay);
				// He is registered with the moon, so that its end has a mutant to forget.
				data.mutantsCame.add(m.m_20148_());
				// A short leave, so the test ends quickly.
				SZConfig.testMutantLeaveTicks = 40;
				BloodMoon.testEnd(level, true);
				// At the end of the moon he must be leaving and not wild.
				h.m_246336_(m.isLeaving() && !m.isWild(), "Not leaving at dawn");
				h.m_246336_(data.mutantsCame.isEmpty(), "The moon still knows its mutants");
			}).m_177552_(() -> {
				// After the leaving time he must be removed from the world.
				h.m_246336_(tonight[0].m_213877_(), "Still here after dawn: " + state(h, tonight[0]));
			}).m_177562_(() -> {
				ZenroVelTests.leave(h, shooter);
			}).m_177543_();
		});
	}
}
