package com.zenrovel.test;

import com.zenrovel.SZConfig;
import com.zenrovel.ai.BlockBreaker;
import com.zenrovel.entity.BruteZombie;
import com.zenrovel.entity.MutantZombie;
import com.zenrovel.event.ModDays;
import com.zenrovel.fort.FortBlasts;
import com.zenrovel.fort.FortConvert;
import com.zenrovel.fort.FortIndex;
import com.zenrovel.fort.KegBlast;
import com.zenrovel.fort.LegacyFortEntity;
import com.zenrovel.fort.PitchPools;
import com.zenrovel.fort.block.BearTrapBlock;
import com.zenrovel.fort.block.BearTrapBlockEntity;
import com.zenrovel.fort.block.FortBlock;
import com.zenrovel.fort.block.PitchCauldronBlock;
import com.zenrovel.fort.block.PitchCauldronBlockEntity;
import com.zenrovel.fort.block.PowderKegBlock;
import com.zenrovel.fort.block.StakesBlock;
import com.zenrovel.fort.block.WatchFireBlock;
import com.zenrovel.fort.block.WatchFireBlockEntity;
import com.zenrovel.merc.Sappers;
import com.zenrovel.registry.ModBlocks;
import com.zenrovel.registry.ModEnchantments;
import com.zenrovel.registry.ModEntities;
import com.zenrovel.registry.ModItems;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.EnchantedBookItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.EnchantmentInstance;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDestroyBlockEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** <p>Game tests for the fort blocks: stakes, powder kegs, bear traps, watch fires and pitch cauldrons, the conversion
 *   of the old fort entities into blocks, the fort index, and how zombies meet the blocks.</p>
 */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class FortBlocksTests {

	private static final String ARENA = "arena";

	static void setup(GameTestHelper helper) {
		ZenroVelTests.setup(helper);
	}

	private static BlockPos abs(GameTestHelper helper, int x, int y, int z) {
		return helper.m_177449_(new BlockPos(x, y, z));
	}

	/** <p>Every block in a rectangle from y 1 to 5, so a test can tell which blocks changed afterwards.</p> */
	private static Map<BlockPos, BlockState> snapshot(GameTestHelper helper, int x0, int x1, int z0, int z1) {
		Map<BlockPos, BlockState> out = new HashMap<>();
		for (int x = x0; x <= x1; x++) {
			for (int y = 1; y <= 5; y++) {
				for (int z = z0; z <= z1; z++) {
					BlockPos p = abs(helper, x, y, z);
					out.put(p, helper.m_177100_().m_8055_(p));
				}
			}
		}
		return out;
	}

	private static List<BlockPos> changed(GameTestHelper helper, Map<BlockPos, BlockState> before, List<BlockPos> except) {
		List<BlockPos> out = new ArrayList<>();
		before.forEach((p, s) -> {
			if (helper.m_177100_().m_8055_(p) != s && !except.contains(p)) {
				out.add(helper.m_177452_(p));
			}
		});
		return out;
	}

	// ----- stakes -----

	/** <p>Placed stakes with nothing in them have no block entity and no scheduled tick and do nothing, and the index
	 *      holds one entry per block.</p> */
	@GameTest(m_177046_ = ARENA, m_177043_ = "sz_1997_s1_stakes_idle", m_177042_ = 200)
	public static void stakesBlockCostsNothingEmpty(GameTestHelper helper) {
		setup(helper);
		ZenroVelTests.whenLoaded(helper, () -> {
			ServerLevel level = helper.m_177100_();

			List<BlockPos> cells = new ArrayList<>();

			for (int x = 4; x <= 11; x++) {
				for (int z = 4; z <= 11; z++) {
					cells.add(FortTestKit.stakes(helper, x, z, Direction.NORTH));
				}
			}

			for (BlockPos p : cells) {
				// Not a block entity: a stake is a block state.
				helper.m_246336_(level.m_7702_(p) == null && !level.m_183326_().m_183582_(p, ModBlocks.STAKES.get()),
					"Stakes with a block entity or a tick at " + helper.m_177452_(p));
			}

			helper.m_246336_(FortIndex.inBox(level, FortIndex.Kind.STAKES, FortTestKit.arena(helper)).size() == 64,
				"The index holds " + FortIndex.inBox(level, FortIndex.Kind.STAKES, FortTestKit.arena(helper)).size() + " stakes, not 64");

			helper.m_177306_(40, () -> {
				helper.m_246336_(StakesBlock.testHurts == 0 && StakesBlock.testBroken == 0, "Empty stakes did something: hurts " + StakesBlock.testHurts);
				helper.m_177412_();
			});
		});
	}

	/** <p>Stakes slow a walking zombie and hurt a zombie standing in them, wearing down with each hurt. A villager in
	 *      stakes is not hurt, and a zombie walking in the open is neither slowed nor hurt.</p> */
	@GameTest(m_177046_ = ARENA, m_177043_ = "sz_1997_s1_stakes_hold", m_177042_ = 300)
	public static void stakesBlockHoldsAndHurts(GameTestHelper helper) {
		setup(helper);
		ZenroVelTests.whenLoaded(helper, () -> {
			ServerLevel level = helper.m_177100_();

			// A row of stakes for one walker; the other walks in the open beside it.
			for (int x = 5; x <= 10; x++) {
				FortTestKit.stakes(helper, x, 8, Direction.WEST);
			}

			Zombie staked = MastersTestKit.idleZombie(helper, 7.5, 8.5, 100);
			Zombie open = MastersTestKit.idleZombie(helper, 7.5, 4.5, 100);

			BlockPos firstStakes = FortTestKit.stakes(helper, 3, 12, Direction.NORTH);
			BlockPos secondStakes = FortTestKit.stakes(helper, 4, 12, Direction.NORTH);

			// A zombie standing on the border between the two stakes, so both of them hurt it.
			Zombie still = FortTestKit.idle(helper, EntityType.f_20501_, 3, 12, 100);

			// At x 4.0 the zombie stands on the line between the cells at x 3 and x 4, so it
			// overlaps both stakes.
			still.m_20219_(helper.m_177227_(new Vec3(4.0, 2.0, 12.5)));

			// Both stakes start with seven hits, so the hits they add can be counted.
			StakesBlock.setHits(level, firstStakes, 7);
			StakesBlock.setHits(level, secondStakes, 7);

			FortTestKit.stakes(helper, 12, 12, Direction.NORTH);
			Villager villager = FortTestKit.idle(helper, EntityType.f_20492_, 12, 12, 20);

			// Both walkers are pushed east every tick; the still zombie's first hurt is recorded.
			double[] x0 = { staked.m_20185_(), open.m_20185_() };
			long[] first = { -1 };

			helper.m_177423_(() -> {
				for (Zombie z : new Zombie[]{ staked, open }) {
					z.m_20334_(0.1, z.m_20184_().f_82480_, 0.0);
					// Marking the velocity as changed makes the push reach the clients and the
					// movement tick on the same tick.
					z.f_19864_ = true;
				}

				// Only the first tick on which the still zombie appears in the damage record is
				// kept; later ticks leave it alone.
				if (first[0] < 0 && StakesBlock.testDamage.containsKey(still.m_20148_())) {
					first[0] = level.m_46467_();
				}
			});

			helper.m_177425_()
				.m_177544_(12)
				.m_177562_(() -> {
					double inside = staked.m_20185_() - x0[0];
					double outside = open.m_20185_() - x0[1];

					// The walker in stakes may cover at most the configured slow factor plus 0.1
					// of the open walker's distance; the open walker must have moved over 0.3 so a
					// stalled pair cannot pass.
					helper.m_246336_(outside > 0.3 && inside <= (SZConfig.fortStakesSlow() + 0.1) * outside,
						"The pace in the stakes " + inside + ", in the open " + outside);
				})
				.m_177552_(() -> helper.m_246336_(first[0] > 0, "The still zombie was never hurt"))
				.m_177544_(41)
				.m_177562_(() -> {
					float lost = 100 - still.m_21223_();
					// Health lost divided by the per-hurt damage gives the hurt count: 12 lost at
					// 4 a hurt rounds to 3.
					int hurts = Math.round(lost / SZConfig.fortStakesDamage());

					// Over 41 ticks two or three hurts are allowed, which leaves room for the
					// timing of the first hurt against the block's hurt interval.
					helper.m_246336_(hurts >= 2 && hurts <= 3, "In two stakes 41 ticks after the first hurt: " + hurts + " hurts (lost " + lost + ")");

					int wearA = level.m_8055_(firstStakes).m_61143_(StakesBlock.WEAR);
					int wearB = level.m_8055_(secondStakes).m_61143_(StakesBlock.WEAR);

					// Each hurt adds one hit to the fourteen the two stakes started with.
					helper.m_246336_(wearA + wearB >= 1 && StakesBlock.hits(level, firstStakes) + StakesBlock.hits(level, secondStakes) == 14 + hurts,
						"The wear: stages " + wearA + "/" + wearB + ", hits " + StakesBlock.hits(level, firstStakes) + "/" + StakesBlock.hits(level, secondStakes));
					helper.m_246336_(villager.m_21223_() == 20 && !StakesBlock.testDamage.containsKey(villager.m_20148_()),
						"The villager was hurt");
					helper.m_246336_(staked.m_21223_() < 100 && open.m_21223_() == 100,
						"The walkers: staked " + staked.m_21223_() + ", open " + open.m_21223_());
				})
				.m_177543_();
		});
	}

	/** <p>Worn-out stakes break into two sticks. Broken by a player, lightly worn stakes drop the item and badly worn ones
	 *      drop two sticks. Sneak + use picks stakes up, and a mutant smashes them without being hurt.</p> */
	@GameTest(m_177046_ = ARENA, m_177043_ = "sz_1997_s1_stakes_wear", m_177042_ = 200)
	public static void stakesBreakAndReturn(GameTestHelper helper) {
		setup(helper);
		ZenroVelTests.whenLoaded(helper, () -> {
			ServerLevel level = helper.m_177100_();
			int max = SZConfig.fortStakesHits();

			BlockPos worn = FortTestKit.stakes(helper, 3, 3, Direction.NORTH);

			// One hit short of the limit, so the idle zombie's first hurt wears the stakes out.
			StakesBlock.setHits(level, worn, max - 1);
			// A zombie in the worn stakes gives them their last hit.
			FortTestKit.idle(helper, EntityType.f_20501_, 3, 3, 40);

			ServerPlayer player = ZenroVelTests.realPlayer(helper, 12, 12);

			// Just past a quarter and just past half of their life, so one is at wear stage 1 and the other at stage 2.
			int quarter = max / 4;

			BlockPos one = FortTestKit.stakes(helper, 8, 3, Direction.NORTH);
			BlockPos two = FortTestKit.stakes(helper, 12, 3, Direction.NORTH);

			StakesBlock.setHits(level, one, quarter + 1);
			StakesBlock.setHits(level, two, max / 2 + 1);

			helper.m_246336_(level.m_8055_(one).m_61143_(StakesBlock.WEAR) == 1 && level.m_8055_(two).m_61143_(StakesBlock.WEAR) == 2,
				"The stages: " + level.m_8055_(one).m_61143_(StakesBlock.WEAR) + ", " + level.m_8055_(two).m_61143_(StakesBlock.WEAR));

			level.m_46953_(one, true, player);
			level.m_46953_(two, true, player);

			BlockPos taken = FortTestKit.stakes(helper, 8, 8, Direction.NORTH);

			FortTestKit.sneakUse(player, taken);
			helper.m_246336_(!FortTestKit.stakesAt(helper, taken) && player.m_150109_().m_18947_(ModItems.STAKES.get()) == 1,
				"Sneak + use: there " + FortTestKit.stakesAt(helper, taken) + ", items " + player.m_150109_().m_18947_(ModItems.STAKES.get()));

			BlockPos smashed = FortTestKit.stakes(helper, 11, 11, Direction.NORTH);

			MutantZombie mutant = MastersTestKit.still(HordeTestKit.mutant(helper, 11, 11, true));

			float health = mutant.m_21223_();

			helper.m_177425_()
				.m_177552_(() -> helper.m_246336_(!FortTestKit.stakesAt(helper, worn), "The worn stakes stand"))
				.m_177562_(() -> {
					helper.m_246336_(FortTestKit.itemsNear(helper, Vec3.m_82539_(worn), 1.5, Items.f_42398_) == 2,
						"Worn out: sticks " + FortTestKit.itemsNear(helper, Vec3.m_82539_(worn), 1.5, Items.f_42398_));
					helper.m_246336_(FortTestKit.itemsNear(helper, Vec3.m_82539_(one), 1.5, ModItems.STAKES.get()) == 1
							&& FortTestKit.itemsNear(helper, Vec3.m_82539_(one), 1.5, Items.f_42398_) == 0,
						"Worn 1, broken: not the item");
					helper.m_246336_(FortTestKit.itemsNear(helper, Vec3.m_82539_(two), 1.5, Items.f_42398_) == 2
							&& FortTestKit.itemsNear(helper, Vec3.m_82539_(two), 1.5, ModItems.STAKES.get()) == 0,
						"Worn 2, broken: not 2 sticks");

					// The mutant smashed its stakes and took no harm from them.
					helper.m_246336_(!FortTestKit.stakesAt(helper, smashed) && mutant.m_21223_() == health,
						"The mutant: stakes there " + FortTestKit.stakesAt(helper, smashed) + ", his health " + mutant.m_21223_() + " of " + health);

					ZenroVelTests.leave(helper, player);
				})
				.m_177543_();
		});
	}

	// ----- powder keg -----

	/** <p>A keg bursts on any hit: an arrow, a player's blow, fire beside it and an explosion. Broken by a player in
	 *      creative or picked up with sneak + use, it does not burst. No other block in the arena changes.</p> */
	@GameTest(m_177046_ = ARENA, m_177043_ = "sz_1997_s1_keg_burst", m_177042_ = 200)
	public static void kegBlockBurstsOnAnyHit(GameTestHelper helper) {
		setup(helper);
		ZenroVelTests.whenLoaded(helper, () -> {
			ServerLevel level = helper.m_177100_();

			BlockPos shot = FortTestKit.keg(helper, new Vec3(3.5, 2.0, 4.5));
			BlockPos hit = FortTestKit.keg(helper, new Vec3(3.5, 2.0, 12.5));
			BlockPos burnt = FortTestKit.keg(helper, new Vec3(12.5, 2.0, 3.5));
			BlockPos blasted = FortTestKit.keg(helper, new Vec3(12.5, 2.0, 12.5));

			Map<BlockPos, BlockState> before = snapshot(helper, 1, 14, 1, 14);

			ServerPlayer player = ZenroVelTests.realPlayer(helper, 8, 8);

			// An arrow flying south into the shot keg.
			Vec3 from = helper.m_177227_(new Vec3(3.5, 2.45, 1.5));

			Arrow arrow = new Arrow(level, from.f_82479_, from.f_82480_, from.f_82481_);
			arrow.m_20334_(0.0, 0.0, 1.0);
			level.m_7967_(arrow);

			level.m_8055_(hit).m_60686_(level, hit, player);

			helper.m_246336_(!FortTestKit.kegAt(helper, hit) && KegBlast.testBursts == 1,
				"A player's blow: there " + FortTestKit.kegAt(helper, hit));

			// Fire placed beside a keg sets it off at once.
			BlockPos fire = abs(helper, 13, 2, 3);

			level.m_46597_(fire, Blocks.f_50083_.m_49966_());

			helper.m_246336_(!FortTestKit.kegAt(helper, burnt) && KegBlast.testBursts == 2,
				"Fire beside it: there " + FortTestKit.kegAt(helper, burnt));

			// An explosion that breaks no blocks but reaches the blasted keg.
			Vec3 boom = helper.m_177227_(new Vec3(12.5, 2.5, 9.5));

			// Explosion interaction NONE breaks no blocks, so only the keg's own reaction to the
			// blast can remove it.
			level.m_254849_(null, boom.f_82479_, boom.f_82480_, boom.f_82481_, 4.0f, Level.ExplosionInteraction.NONE);

			// Two kegs that must not burst: one broken in creative, one picked up.
			BlockPos creative = FortTestKit.keg(helper, new Vec3(8.5, 2.0, 3.5));
			BlockPos back = FortTestKit.keg(helper, new Vec3(8.5, 2.0, 12.5));

			// Creative mode is on only for this one break and switched off at once, so the later
			// pick-up runs as survival.
			player.m_150110_().f_35937_ = true;
			level.m_46953_(creative, false, player);
			player.m_150110_().f_35937_ = false;

			// The inventory is emptied so the keg count afterwards can only come from the pick-up.
			player.m_150109_().m_6211_();
			FortTestKit.sneakUse(player, back);
			helper.m_246336_(!FortTestKit.kegAt(helper, back) && player.m_150109_().m_18947_(ModItems.POWDER_KEG.get()) == 1,
				"Sneak + use: there " + FortTestKit.kegAt(helper, back) + ", items " + player.m_150109_().m_18947_(ModItems.POWDER_KEG.get()));

			helper.m_177425_()
				.m_177552_(() -> helper.m_246336_(!FortTestKit.kegAt(helper, shot) && !FortTestKit.kegAt(helper, blasted),
					"Not burst yet: the shot one " + FortTestKit.kegAt(helper, shot) + ", the blasted one " + FortTestKit.kegAt(helper, blasted)))
				.m_177562_(() -> {
					// Four bursts: the blow and the fire burst at once, the arrow and the blast a
					// tick or more later; only the blasted keg is counted as reached.
					helper.m_246336_(KegBlast.testBursts == 4 && FortBlasts.testReached == 1,
						"Bursts " + KegBlast.testBursts + ", reached by the blast " + FortBlasts.testReached);

					// The bursts break no blocks.
					List<BlockPos> moved = changed(helper, before, List.of(shot, hit, burnt, blasted, fire, creative, back));

					helper.m_246336_(moved.isEmpty(), "Blocks changed: " + moved);

					ZenroVelTests.leave(helper, player);
				})
				.m_177543_();
		});
	}

	/** <p>A burst lights the kegs within its reach, including a diagonal one, and they burst a few ticks later and light
	 *      the kegs in their own reach in turn. A keg out of every reach stays unlit.</p> */
	@GameTest(m_177046_ = ARENA, m_177043_ = "sz_1997_s1_keg_chain", m_177042_ = 100)
	public static void kegBlockChains(GameTestHelper helper) {
		setup(helper);
		ZenroVelTests.whenLoaded(helper, () -> {
			ServerLevel level = helper.m_177100_();

			BlockPos first = FortTestKit.keg(helper, new Vec3(8.5, 2.0, 8.5));
			BlockPos near = FortTestKit.keg(helper, new Vec3(10.5, 2.0, 8.5));
			BlockPos diagonal = FortTestKit.keg(helper, new Vec3(6.5, 2.0, 10.5));
			BlockPos far = FortTestKit.keg(helper, new Vec3(13.5, 2.0, 8.5));
			BlockPos away = FortTestKit.keg(helper, new Vec3(8.5, 2.0, 2.5));

			// A null cause starts the burst with no entity behind it.
			PowderKegBlock.burst(level, first, null);

			// The burst lights the near and the diagonal keg at once, but not the far one or the one away.
			helper.m_246336_(FortTestKit.kegLit(helper, near) && FortTestKit.kegLit(helper, diagonal) && !FortTestKit.kegLit(helper, far)
					&& !FortTestKit.kegLit(helper, away) && KegBlast.testLit == 2,
				"The first burst lit: near " + FortTestKit.kegLit(helper, near) + ", diagonal " + FortTestKit.kegLit(helper, diagonal)
					+ ", far " + FortTestKit.kegLit(helper, far) + " (lit " + KegBlast.testLit + ")");

			long start = level.m_46467_();

			helper.m_177425_()
				.m_177552_(() -> helper.m_246336_(!FortTestKit.kegAt(helper, near) && !FortTestKit.kegAt(helper, diagonal), "The near two stand"))
				.m_177562_(() -> {
					long after = level.m_46467_() - start;
					// The lit kegs go off four to six ticks after the first burst; outside that
					// window the fuse is wrong.
					helper.m_246336_(after >= 4 && after <= 6, "They burst " + after + " ticks later");
				})
				// The near keg's burst lights the far one.
				.m_177552_(() -> helper.m_246336_(!FortTestKit.kegAt(helper, far), "The far one never went off after the near one"))
				.m_177544_(10)
				.m_177562_(() -> helper.m_246336_(FortTestKit.kegAt(helper, away) && !FortTestKit.kegLit(helper, away) && KegBlast.testBursts == 4,
					"The one away: there " + FortTestKit.kegAt(helper, away) + ", bursts " + KegBlast.testBursts))
				.m_177543_();
		});
	}

	// ----- bear traps -----

	/** <p>A trap catches a zombie, holds it on the plate for its time and lets go. It bites a mutant without holding it,
	 *      and it does not snap on a villager or a player. A released trap stops ticking, and use re-arms it.</p> */
	@GameTest(m_177046_ = ARENA, m_177043_ = "sz_1997_s1_trap_hold", m_177042_ = 400)
	public static void bearTrapBlockCatchesAndHolds(GameTestHelper helper) {
		setup(helper);
		ZenroVelTests.whenLoaded(helper, () -> {
			ServerLevel level = helper.m_177100_();

			BearTrapBlockEntity trap = FortTestKit.trap(helper, 8, 8, Direction.NORTH, null);

			BearTrapBlockEntity big = FortTestKit.trap(helper, 3, 12, Direction.NORTH, null);

			BearTrapBlockEntity spared = FortTestKit.trap(helper, 12, 3, Direction.NORTH, null);

			// A villager and a player on the spared trap.
			Villager villager = FortTestKit.idle(helper, EntityType.f_20492_, 12, 3, 20);

			ServerPlayer player = ZenroVelTests.realPlayer(helper, 12, 3);

			helper.m_246336_(BearTrapBlockEntity.testTicks == 0, "An armed trap ticked");

			Zombie zombie = MastersTestKit.idleZombie(helper, 8.3, 8.6, 100);

			MutantZombie mutant = MastersTestKit.still(HordeTestKit.mutant(helper, 3, 12, true));

			float mutantHealth = mutant.m_21223_();

			// While caught, the zombie is pushed every tick, and its worst distance from the plate is recorded.
			long[] caught = { -1 };
			double[] worst = { 0 };
			int[] ticksAtRelease = { -1 };

			helper.m_177423_(() -> {
				if (caught[0] < 0 && trap.caught() != null) {
					caught[0] = level.m_46467_();
				}

				// The zombie is pushed only while held, so the worst distance measures how well
				// the trap keeps it on the plate against the push.
				if (caught[0] > 0 && trap.caught() != null) {
					worst[0] = Math.max(worst[0], FortTestKit.flat(zombie, trap.m_58899_()));

					zombie.m_20334_(0.2, zombie.m_20184_().f_82480_, 0);
				}
			});

			helper.m_177425_()
				.m_177552_(() -> helper.m_246336_(caught[0] > 0, "The zombie was never caught"))
				.m_177562_(() -> helper.m_246336_(level.m_8055_(trap.m_58899_()).m_61143_(BearTrapBlock.HOLDING)
						&& zombie.m_21223_() < 100
						&& zombie.m_21051_(Attributes.f_22279_).m_22111_(BearTrapBlock.HOLD_ID) != null,
					"Not held after the snap"))
				.m_177552_(() -> helper.m_246336_(trap.caught() == null, "Still held"))
				.m_177562_(() -> {
					long held = level.m_46467_() - caught[0];

					// The hold may differ from the configured time by two ticks at most, and the
					// zombie may never drift more than 0.3 off the plate.
					helper.m_246336_(Math.abs(held - SZConfig.huntersBearTrapTicks()) <= 2 && worst[0] <= 0.3,
						"Held " + held + " ticks, " + String.format("%.2f", worst[0]) + " off the plate at worst");

					// Let go: the speed modifier removed and the trap no longer holding.
					helper.m_246336_(zombie.m_21051_(Attributes.f_22279_).m_22111_(BearTrapBlock.HOLD_ID) == null
							&& !level.m_8055_(trap.m_58899_()).m_61143_(BearTrapBlock.HOLDING),
						"Not let go");

					// The tick count at release is saved so the next step can show the released
					// trap no longer ticks.
					ticksAtRelease[0] = BearTrapBlockEntity.testTicks;

					helper.m_246336_(!big.armed() && big.caught() == null && mutant.m_21223_() < mutantHealth
							&& mutant.m_21051_(Attributes.f_22279_).m_22111_(BearTrapBlock.HOLD_ID) == null,
						"The mutant: bitten " + (mutant.m_21223_() < mutantHealth) + ", held " + big.caught());

					helper.m_246336_(spared.armed() && villager.m_21223_() == 20 && player.m_21223_() == player.m_21233_(),
						"The trap snapped on a villager or a player: armed " + spared.armed()
							+ ", the villager " + villager.m_21223_() + ", the player " + player.m_21223_());

					// The zombie is removed so it cannot step back onto the trap before it is
					// re-armed.
					zombie.m_146870_();
				})
				.m_177544_(10)
				.m_177562_(() -> {
					helper.m_246336_(BearTrapBlockEntity.testTicks == ticksAtRelease[0], "The trap ticked after the release");

					// Use with an empty hand re-arms the sprung trap.
					helper.m_246336_(FortTestKit.useBlock(player, trap.m_58899_(), ItemStack.f_41583_).m_19077_() && trap.armed(),
						"Use did not re-arm it");

					ZenroVelTests.leave(helper, player);
				})
				.m_177543_();
		});
	}

	/** <p>A sapper's marks on his traps: the sweep removes his stale traps and leaves a player's, picking up his trap gives
	 *      the player no item, and broken in the world his trap drops nothing while a player's drops its item.</p> */
	@GameTest(m_177046_ = ARENA, m_177043_ = "sz_1997_s1_trap_own", m_177042_ = 100)
	public static void bearTrapSappersOwn(GameTestHelper helper) {
		setup(helper);
		ZenroVelTests.whenLoaded(helper, () -> {
			ServerLevel level = helper.m_177100_();

			UUID sapper = UUID.randomUUID();

			// The time is set well into the game so the sappers' day has room to go two days back.
			level.m_8615_(121000L);

			// A day under 2 would make the stale day negative, and a day of -1 marks a player's
			// trap.
			if (ModDays.day(level) < 2) {
				ModDays.set(level, 5L);
			}

			long day = ModDays.day(level);

			BearTrapBlockEntity own = FortTestKit.trap(helper, 4, 4, Direction.NORTH, null);

			own.setSapper(sapper, day);

			BearTrapBlockEntity stale = FortTestKit.trap(helper, 8, 8, Direction.NORTH, null);

			stale.setSapper(sapper, day - 2);

			// His id with no day, which makes it a player's trap.
			BearTrapBlockEntity players = FortTestKit.trap(helper, 12, 12, Direction.NORTH, null);

			// With day -1 the trap carries his id but counts as a player's, so the sweep must
			// leave it.
			players.setSapper(sapper, -1L);

			helper.m_246336_(Sappers.own(own) && Sappers.his(own, sapper) && !Sappers.own(players) && Sappers.his(players, sapper)
					&& !Sappers.his(own, UUID.randomUUID()),
				"His marks on the blocks");

			ServerPlayer player = ZenroVelTests.realPlayer(helper, 2, 2);

			// Picking up his trap removes it without giving the player an item.
			player.m_150109_().m_6211_();

			BearTrapBlock.pickUp(level, own.m_58899_(), player);

			// The cell is read after the pick-up; the block entity object still holds its position
			// once removed.
			BlockPos ownCell = own.m_58899_();

			helper.m_246336_(level.m_8055_(ownCell).m_60795_() && player.m_150109_().m_18947_(ModItems.BEAR_TRAP.get()) == 0,
				"His own trap gave the player an item");

			int gone = 0;

			// The sweep is run until the stale trap is gone, at most twenty times.
			for (int i = 0; i < 20 && !level.m_8055_(stale.m_58899_()).m_60795_(); i++) {
				gone += Sappers.sweep(level);
			}

			helper.m_246336_(gone >= 1 && level.m_8055_(stale.m_58899_()).m_60795_()
					&& level.m_8055_(players.m_58899_()).m_60734_() instanceof BearTrapBlock,
				"The sweep took " + gone);

			BlockPos p = players.m_58899_();

			level.m_46953_(p, true, player);

			helper.m_246336_(FortTestKit.itemsNear(helper, Vec3.m_82539_(p), 1.5, ModItems.BEAR_TRAP.get()) == 1,
				"The player's trap dropped no item");

			BearTrapBlockEntity again = FortTestKit.trap(helper, 6, 12, Direction.NORTH, null);

			again.setSapper(sapper, day);

			BlockPos q = again.m_58899_();

			level.m_46953_(q, true, player);

			helper.m_246336_(FortTestKit.itemsNear(helper, Vec3.m_82539_(q), 1.5, ModItems.BEAR_TRAP.get()) == 0,
				"His own trap dropped an item");

			ZenroVelTests.leave(helper, player);

			helper.m_177412_();
		});
	}

	// ----- watch fire -----

	/** <p>A lit watch fire gives light 15 and burns a zombie over it but not a villager, and it does not tick while
	 *      unblessed. Holy water and a Hallowing book bless it, which widens its ring and makes it tick; tipped it goes
	 *      dark and keeps its blessing, flint and steel lights it again, and the blessing wears off after its nights.</p> */
	@GameTest(m_177046_ = ARENA, m_177043_ = "sz_1997_s1_fire_hallow", m_177042_ = 400)
	public static void watchFireBlockBurnsAndHallows(GameTestHelper helper) {
		setup(helper);
		ZenroVelTests.whenLoaded(helper, () -> {
			ServerLevel level = helper.m_177100_();

			WatchFireBlockEntity fire = FortTestKit.brazier(helper, 8, 8, 0);

			WatchFireBlockEntity other = FortTestKit.brazier(helper, 3, 12, 0);

			BlockPos cell = fire.m_58899_();

			helper.m_246336_(WatchFireBlock.lightOf(level.m_8055_(cell)) == 15
					&& level.m_8055_(cell).m_60791_() == 15,
				"A lit fire gives no light 15");

			Zombie zombie = FortTestKit.idle(helper, EntityType.f_20501_, 3, 12, 40);

			// Just above the second fire.
			zombie.m_20219_(Vec3.m_82539_(other.m_58899_()).m_82520_(0, 0.8, 0));

			Villager villager = FortTestKit.idle(helper, EntityType.f_20492_, 8, 8, 20);

			villager.m_20219_(Vec3.m_82539_(cell).m_82520_(0, 0.8, 0));

			ServerPlayer player = ZenroVelTests.realPlayer(helper, 13, 13);

			// A zombie inside the blessed ring, which must be pushed out to its edge.
			Zombie plain = MastersTestKit.idleZombie(helper, 12.5, 8.5, 40);

			helper.m_177425_()
				.m_177544_(45)
				.m_177562_(() -> {
					helper.m_246336_(WatchFireBlockEntity.testBurns >= 2 && zombie.m_21223_() < 40 && villager.m_21223_() == 20,
						"The fire's burns " + WatchFireBlockEntity.testBurns + ", the zombie " + zombie.m_21223_() + ", the villager " + villager.m_21223_());

					helper.m_246336_(WatchFireBlockEntity.testTicks == 0, "An unblessed fire ticked " + WatchFireBlockEntity.testTicks);

					villager.m_146870_();

					// Holy water blesses it once; a Hallowing III book raises the blessing to three.
					helper.m_246336_(FortTestKit.useBlock(player, cell, new ItemStack(ModItems.HOLY_WATER.get())).m_19077_()
							&& fire.blessing() == 1,
						"Holy water: blessing " + fire.blessing());

					ItemStack book = EnchantedBookItem.m_41161_(new EnchantmentInstance(ModEnchantments.HALLOWING.get(), 3));

					FortTestKit.useBlock(player, cell, book);

					// The blessed ring grows by one block per blessing level over the configured
					// base radius.
					helper.m_246336_(fire.blessing() == 3 && fire.radius() == SZConfig.fortBlessingRadiusBase() + 3,
						"The book III: blessing " + fire.blessing());
				})
				.m_177544_(60)
				.m_177562_(() -> {
					double d = FortTestKit.flat(plain, cell);

					// The plain zombie must end within 0.6 of the ring's edge or beyond it, and
					// the blessed fire must have ticked.
					helper.m_246336_(d >= fire.radius() - 0.6 && WatchFireBlockEntity.testTicks > 0,
						"The plain zombie is " + d + " off (ring " + fire.radius() + ", ticks " + WatchFireBlockEntity.testTicks + ")");

					// Tipped: the flame goes out and the light with it, the blessing stays.
					helper.m_246336_(WatchFireBlock.tip(level, cell, null) && fire.tipped() && !fire.lit()
							&& fire.blessing() == 3 && WatchFireBlock.lightOf(level.m_8055_(cell)) == 0,
						"Tipped: lit " + fire.lit() + ", blessing " + fire.blessing());

					helper.m_246336_(FortTestKit.useBlock(player, cell, new ItemStack(Items.f_42409_)).m_19077_()
							&& fire.lit() && !fire.tipped()
							&& fire.guarding(),
						"Flint and steel did not light it again");

					// Backdate the blessing so that it wears off.
					fire.bless(3, ModDays.day(level) - SZConfig.fortBlessingNights());
				})
				.m_177544_(22)
				.m_177562_(() -> {
					helper.m_246336_(fire.blessing() == 0 && fire.lit(),
						"Not worn off: blessing " + fire.blessing());

					int ticks = WatchFireBlockEntity.testTicks;

					helper.m_177306_(10, () -> {
						// Once the blessing is gone the fire must not tick again, so the count
						// stays fixed over ten ticks.
						helper.m_246336_(WatchFireBlockEntity.testTicks == ticks, "It ticked unblessed");

						ZenroVelTests.leave(helper, player);

						helper.m_177412_();
					});
				});
		});
	}

	// ----- pitch cauldron -----

	/** <p>A cauldron on a wall, fed honey and coal, boils without ticking while idle. Use pours it on the zombie below,
	 *      which burns, is slowed and stands in burning pitch, while the villager beside it is untouched. The pitch burns
	 *      out, the refilled cauldron pours again on a lever, and a cauldron beside a chest feeds itself from it.</p> */
	@GameTest(m_177046_ = ARENA, m_177043_ = "sz_1997_s1_pitch_pour", m_177042_ = 500)
	public static void pitchCauldronBlockPours(GameTestHelper helper) {
		setup(helper);
		ZenroVelTests.whenLoaded(helper, () -> {
			ServerLevel level = helper.m_177100_();

			// A short boil for the test.
			SZConfig.testPitchBoil = 10;

			FortTestKit.wall(helper, 2, 14, 8, 9, 5);

			PitchCauldronBlockEntity pot = FortTestKit.pot(helper, 8, 6, 8, Direction.NORTH);

			ServerPlayer player = ZenroVelTests.realPlayer(helper, 13, 13);

			FortTestKit.useBlock(player, pot.m_58899_(), new ItemStack(Items.f_42787_));
			FortTestKit.useBlock(player, pot.m_58899_(), new ItemStack(Items.f_42414_));

			// The zombie below the cauldron, the villager beside it.
			Zombie zombie = FortTestKit.still(helper, EntityType.f_20501_, 8, 6, 40);
			Villager villager = FortTestKit.still(helper, EntityType.f_20492_, 7, 7, 20);

			// This position is relative to the test; it is turned into world coordinates where the
			// lever is placed and pulled.
			BlockPos lever = new BlockPos(7, 6, 8);

			int[] idle = { -1 };

			helper.m_177425_()
				.m_177552_(() -> helper.m_246336_(pot.boiling(), "Not boiling"))
				.m_177544_(3)
				.m_177562_(() -> idle[0] = PitchCauldronBlockEntity.testTicks)
				.m_177544_(20)
				.m_177562_(() -> {
					// A boiling cauldron with nothing to do must not tick, so the count must match
					// the one taken twenty ticks earlier.
					helper.m_246336_(PitchCauldronBlockEntity.testTicks == idle[0], "A boiling, idle cauldron ticked");

					FortTestKit.useBlock(player, pot.m_58899_(), ItemStack.f_41583_);

					helper.m_246336_(PitchCauldronBlockEntity.testPours == 1 && zombie.m_21223_() < 40 && zombie.m_20094_() > 0
							&& zombie.m_21023_(MobEffects.f_19597_) && PitchPools.inBurningPitch(zombie),
						"The pour: pours " + PitchCauldronBlockEntity.testPours + ", the zombie " + zombie.m_21223_());

					helper.m_246336_(villager.m_21223_() == 20 && villager.m_20094_() <= 0, "The villager was touched");

					FortTestKit.useBlock(player, pot.m_58899_(), new ItemStack(Items.f_42787_));
					FortTestKit.useBlock(player, pot.m_58899_(), new ItemStack(Items.f_42413_));

					// A lever beside the cauldron, pulled once the cauldron is ready again.
					level.m_46597_(helper.m_177449_(lever),
						Blocks.f_50164_.m_49966_().m_61124_(LeverBlock.f_53179_, AttachFace.FLOOR));
				})
				.m_177544_(SZConfig.fortPitchPoolTicks() + 2)
				.m_177562_(() -> {
					helper.m_246336_(!PitchPools.inBurningPitch(zombie) && PitchPools.pools(level).isEmpty(),
						"The pitch still burns");
					helper.m_246336_(pot.boiling() && pot.cooldown() == 0, "Not ready again");

					helper.m_177421_(lever);
				})
				.m_177544_(2)
				.m_177562_(() -> {
					helper.m_246336_(PitchCauldronBlockEntity.testPours == 2, "The lever: pours " + PitchCauldronBlockEntity.testPours);

					PitchCauldronBlockEntity fed = FortTestKit.pot(helper, 12, 6, 8, Direction.NORTH);

					BlockPos chestAt = helper.m_177449_(new BlockPos(13, 6, 8));

					level.m_46597_(chestAt, Blocks.f_50087_.m_49966_());

					// A chest block always creates a chest block entity, so the cast holds right
					// after it is placed.
					ChestBlockEntity chest = (ChestBlockEntity) level.m_7702_(chestAt);

					chest.m_6836_(0, new ItemStack(Items.f_42787_, 1));
					chest.m_6836_(1, new ItemStack(Items.f_42413_, 1));

					// The cauldron beside the chest takes its load from it.
					helper.m_177425_()
						.m_177552_(() -> helper.m_246336_(fed.loads() == 1 && PitchCauldronBlockEntity.testFeeds >= 1,
							"Not fed: honey " + fed.honey() + ", coal " + fed.coal()))
						.m_177562_(() -> ZenroVelTests.leave(helper, player))
						.m_177543_();
				});
		});
	}

	// ----- conversion -----

	/** <p>The old fort entities turn into their blocks and keep their data: the stakes' hits and facing, the trap's armed
	 *      state, the fire's blessing and day, and the cauldron's load and facing. No old entity and no old light block is
	 *      left, stakes that cannot be placed drop their item, and a burning old keg bursts.</p> */
	@GameTest(m_177046_ = ARENA, m_177043_ = "sz_1997_s1_convert", m_177042_ = 100)
	public static void oldEntitiesTurnIntoBlocks(GameTestHelper helper) {
		setup(helper);
		ZenroVelTests.whenLoaded(helper, () -> {
			ServerLevel level = helper.m_177100_();
			long day = ModDays.day(level);

			EntityType<LegacyFortEntity> stakesType = ModEntities.STAKES.get();

			// Stakes with twenty hits, which is wear stage 2.
			CompoundTag stakes = new CompoundTag();
			// Twenty hits is past half of the stakes' life, which is wear stage 2 after
			// conversion.
			stakes.m_128405_("Hits", 20);
			stakes.m_128344_("Facing", (byte) Direction.EAST.m_122416_());

			FortTestKit.legacy(helper, stakesType, new Vec3(3.5, 2.0, 3.5), 0, stakes);

			CompoundTag keg = new CompoundTag();
			keg.m_128405_("Fuse", 2);
			FortTestKit.legacy(helper, ModEntities.POWDER_KEG.get(), new Vec3(6.5, 2.0, 12.5), 0, keg);

			CompoundTag trap = new CompoundTag();
			trap.m_128379_("Armed", false);
			FortTestKit.legacy(helper, ModEntities.BEAR_TRAP.get(), new Vec3(9.5, 2.0, 3.5), 0, trap);

			// The old fire kept its light in a light block.
			BlockPos fireCell = abs(helper, 12, 2, 3);
			level.m_46597_(fireCell, Blocks.f_152480_.m_49966_());

			CompoundTag fire = new CompoundTag();
			fire.m_128379_("Lit", true);
			fire.m_128405_("Blessing", 2);
			fire.m_128356_("BlessedDay", day);
			// The light block's position is stored as a packed long, the way the old fire kept it.
			fire.m_128356_("LightAt", fireCell.m_121878_());
			FortTestKit.legacy(helper, ModEntities.BRAZIER.get(), new Vec3(12.5, 2.0, 3.5), 0, fire);

			CompoundTag pot = new CompoundTag();
			pot.m_128405_("Honey", 2);
			pot.m_128405_("Coal", 1);
			pot.m_128344_("Facing", (byte) Direction.WEST.m_122416_());
			FortTestKit.legacy(helper, ModEntities.PITCH_POT.get(), new Vec3(3.5, 2.0, 8.5), 0, pot);

			// Old stakes in a block of stone, where no block can be placed.
			BlockPos stone = abs(helper, 12, 2, 10);
			level.m_46597_(stone, Blocks.f_50069_.m_49966_());

			// The same tag is used again; conversion reads it without changing it, so both stakes
			// start with 20 hits.
			FortTestKit.legacy(helper, stakesType, new Vec3(12.5, 2.0, 10.5), 0, stakes);

			helper.m_177425_()
				.m_177544_(2)
				.m_177562_(() -> {
					BlockPos stakesPos = abs(helper, 3, 2, 3);
					BlockState stakesState = level.m_8055_(stakesPos);

					helper.m_246336_(stakesState.m_60734_() instanceof StakesBlock
							&& stakesState.m_61143_(StakesBlock.FACING) == Direction.EAST
							&& stakesState.m_61143_(StakesBlock.WEAR) == 2
							&& StakesBlock.hits(level, stakesPos) == 20,
						"The stakes: " + stakesState + ", hits " + StakesBlock.hits(level, stakesPos));

					BlockState trapBlock = level.m_8055_(abs(helper, 9, 2, 3));
					helper.m_246336_(trapBlock.m_60734_() instanceof BearTrapBlock && !trapBlock.m_61143_(BearTrapBlock.ARMED),
						"The trap: " + trapBlock);

					BlockState fireBlock = level.m_8055_(fireCell);

					helper.m_246336_(fireBlock.m_60734_() instanceof WatchFireBlock
							&& fireBlock.m_61143_(WatchFireBlock.LIT)
							&& fireBlock.m_61143_(WatchFireBlock.BLESSING) == 2
							&& level.m_7702_(fireCell) instanceof WatchFireBlockEntity w && w.blessedDay() == day,
						"The fire: " + fireBlock);

					BlockEntity cauldronEntity = level.m_7702_(abs(helper, 3, 2, 8));
					helper.m_246336_(cauldronEntity instanceof PitchCauldronBlockEntity cauldron
							&& cauldron.honey() == 2 && cauldron.coal() == 1
							&& level.m_8055_(abs(helper, 3, 2, 8)).m_61143_(PitchCauldronBlock.FACING) == Direction.WEST,
						"The cauldron: " + level.m_8055_(abs(helper, 3, 2, 8)));

					helper.m_246336_(level.m_6443_(LegacyFortEntity.class, FortTestKit.arena(helper), e -> true).isEmpty(),
						"An old entity is left");

					// The stakes in the stone dropped their item instead.
					helper.m_246336_(FortTestKit.itemsNear(helper, Vec3.m_82539_(stone).m_82520_(0, 1, 0), 2, ModItems.STAKES.get()) == 1
							&& FortConvert.testDropped == 1 && FortConvert.testConverted == 5,
						"Converted " + FortConvert.testConverted + ", dropped " + FortConvert.testDropped);

					// Every cell on layer 2 is checked, so a light block left anywhere in the
					// arena fails the test.
					boolean light = false;
					for (int x = 1; x <= 14; x++) {
						for (int z = 1; z <= 14; z++) {
							light |= level.m_8055_(abs(helper, x, 2, z)).m_60713_(Blocks.f_152480_);
						}
					}

					helper.m_246336_(!light, "A light block is left");
				})
				// The old keg was burning and bursts.
				.m_177552_(() -> helper.m_246336_(!FortTestKit.kegAt(helper, abs(helper, 6, 2, 12)) && KegBlast.testBursts == 1,
					"The old burning keg stands"))
				.m_177543_();
		});
	}

	// ----- the fort index -----

	/** <p>Looking in the index near a far, unloaded chunk finds nothing and loads nothing. A burst lights a keg across a
	 *      chunk border within the arena.</p> */
	@GameTest(m_177046_ = ARENA, m_177043_ = "sz_1997_s1_noload", m_177042_ = 100)
	public static void fortIndexNeverLoadsAChunk(GameTestHelper helper) {
		setup(helper);
		ZenroVelTests.whenLoaded(helper, () -> {
			ServerLevel level = helper.m_177100_();

			BlockPos far = helper.m_177449_(new BlockPos(5000, 2, 5000));

			// Chunk coordinates are block coordinates shifted right by 4, which floors negatives
			// too: block -1 is in chunk -1.
			int cx = far.m_123341_() >> 4;

			int cz = far.m_123343_() >> 4;

			// The check only means something if the far chunk starts unloaded; the message marks
			// that case rather than a failure of the index.
			helper.m_246336_(level.m_7726_().m_7131_(cx, cz) == null, "(the far chunk is loaded already)");

			List<BlockPos> found = FortIndex.near(level, FortIndex.Kind.KEG, Vec3.m_82512_(far), 64);
			// A null kind searches every kind; the box is grown by 200 on all sides around the far
			// cell.
			found.addAll(FortIndex.inBox(level, null, new AABB(far).m_82400_(200)));

			// The chunk must still be unloaded after both lookups, so neither the keg search nor
			// the box search may pull it in.
			helper.m_246336_(found.isEmpty() && level.m_7726_().m_7131_(cx, cz) == null,
				"The index loaded a chunk or found " + found);

			// Two kegs two or three blocks apart on either side of a chunk border inside the arena.
			BlockPos origin = helper.m_177449_(BlockPos.f_121853_);
			BlockPos kegA = null;
			BlockPos kegB = null;

			for (int i = 1; i <= 11 && kegA == null; i++) {
				for (int gap = 2; gap <= 3 && kegA == null; gap++) {
					// A shift by 4 gives the chunk coordinate, so two x values differ in chunk
					// exactly when a 16-block border lies between them; the first pair found ends
					// both loops.
					if ((origin.m_123341_() + i) >> 4 != (origin.m_123341_() + i + gap) >> 4) {
						kegA = FortTestKit.keg(helper, new Vec3(i + 0.5, 2.0, 8.5));
						kegB = FortTestKit.keg(helper, new Vec3(i + gap + 0.5, 2.0, 8.5));
					} else if ((origin.m_123343_() + i) >> 4 != (origin.m_123343_() + i + gap) >> 4) {
						kegA = FortTestKit.keg(helper, new Vec3(8.5, 2.0, i + 0.5));
						kegB = FortTestKit.keg(helper, new Vec3(8.5, 2.0, i + gap + 0.5));
					}
				}
			}

			// An arena placed so that no border falls within the tried offsets cannot test the
			// chain, so the test passes without it.
			if (kegA == null) {
				// No chunk border in reach inside the arena.
				helper.m_177412_();
				return;
			}

			BlockPos ka = kegA;
			BlockPos kb = kegB;

			// ChunkPos packs x and z into one long, so differing longs mean different chunks.
			helper.m_246336_(new ChunkPos(ka).m_45588_() != new ChunkPos(kb).m_45588_(), "The kegs are in one chunk");

			PowderKegBlock.burst(level, ka, null);

			helper.m_246336_(FortTestKit.kegLit(helper, kb), "The keg over the border was not lit");

			helper.m_177425_()
				.m_177552_(() -> helper.m_246336_(!FortTestKit.kegAt(helper, kb), "The keg over the border stands"))
				.m_177543_();
		});
	}

	// ----- zombies and fort blocks -----

	/** <p>How zombies meet the fort blocks: a zombie's blow bursts a keg, a Brute's ram breaks stakes without drops unless
	 *      the config or a cancelled event forbids it, and stakes and traps are walkable, so a path runs through them.</p> */
	@GameTest(m_177046_ = ARENA, m_177043_ = "sz_1997_s1_rammed", m_177042_ = 200)
	public static void zombiesAndFortBlocks(GameTestHelper helper) {
		setup(helper);
		ZenroVelTests.whenLoaded(helper, () -> {
			ServerLevel level = helper.m_177100_();

			// The first blow of a block breaker bursts the keg and leaves no crack.
			BlockPos keg = FortTestKit.keg(helper, new Vec3(3.5, 2.0, 3.5));

			Zombie breaker = MastersTestKit.idleZombie(helper, 3.5, 5.5, 40);

			BlockBreaker.SwingTimer timer = new BlockBreaker.SwingTimer();

			// A 0.05 blow would crack a normal block only a little; the keg must burst instead and
			// leave no crack behind.
			BlockBreaker.hammer(breaker, level, keg, level.m_8055_(keg), 0.05f, timer);

			helper.m_246336_(!FortTestKit.kegAt(helper, keg) && KegBlast.testBursts == 1 && BlockBreaker.crack(level, keg) == 0,
				"The first blow: keg there " + FortTestKit.kegAt(helper, keg) + ", bursts " + KegBlast.testBursts);

			BlockPos stakes = FortTestKit.stakes(helper, 12, 3, Direction.NORTH);

			BruteZombie brute = FortTestKit.idle(helper, ModEntities.BRUTE.get(), 12, 6, 80);

			// Rammed directly.
			BlockState st = level.m_8055_(stakes);
			((FortBlock) st.m_60734_()).rammed(level, stakes, st, brute);

			// A charging Brute placed in stakes.
			BlockPos charged = FortTestKit.stakes(helper, 8, 3, Direction.NORTH);

			brute.setState(BruteZombie.State.CHARGING);
			brute.m_20219_(Vec3.m_82539_(charged));

			// A named Brute charging in stakes, which must stay.
			BlockPos kept = FortTestKit.stakes(helper, 2, 12, Direction.NORTH);

			BruteZombie pet = FortTestKit.idle(helper, ModEntities.BRUTE.get(), 2, 14, 80);

			pet.m_6593_(Component.m_237113_("Pet"));

			pet.setState(BruteZombie.State.CHARGING);
			pet.m_20219_(Vec3.m_82539_(kept));

			// A trap has a block entity, stakes have none: the config decides whether blocks with one may be rammed.
			BlockPos trapAt = FortTestKit.trap(helper, 14, 3, Direction.NORTH, null).m_58899_();

			BlockState trapState = level.m_8055_(trapAt);

			BlockState stakesState = level.m_8055_(kept);

			SZConfig.testBreakBlockEntities = true;

			// With the option on, blocks with a block entity may be rammed as well as plain ones.
			helper.m_246336_(FortBlock.mayRam(level, trapAt, trapState, brute) && FortBlock.mayRam(level, kept, stakesState, brute),
				"breakBlockEntities true: no ram");

			SZConfig.testBreakBlockEntities = false;

			// With the option off, the trap with its block entity is spared while the stakes may
			// still be rammed.
			helper.m_246336_(!FortBlock.mayRam(level, trapAt, trapState, brute) && FortBlock.mayRam(level, kept, stakesState, brute),
				"breakBlockEntities false: the trap rammed or the stakes not");

			// The override goes back to null so later tests read the real config value.
			SZConfig.testBreakBlockEntities = null;

			// A claim that cancels the destroy event forbids the ram.
			Consumer<LivingDestroyBlockEvent> claim = e -> e.setCanceled(true);

			MinecraftForge.EVENT_BUS.addListener(claim);

			// The listener is removed in finally so a failed check cannot leave it cancelling
			// every later destroy event.
			try {
				helper.m_246336_(!FortBlock.mayRam(level, kept, stakesState, brute),
					"A claim's cancelled event: the stakes rammed");
			} finally {
				MinecraftForge.EVENT_BUS.unregister(claim);
			}

			// Once unregistered the listener no longer cancels, so the ram is allowed again.
			helper.m_246336_(FortBlock.mayRam(level, kept, stakesState, brute), "The claim's listener stayed");

			BlockPos potAt = FortTestKit.pot(helper, 12, 2, 12, Direction.NORTH).m_58899_();

			// The cauldron must stop a ram, unlike the stakes.
			helper.m_246336_(((FortBlock) level.m_8055_(potAt).m_60734_()).stopsRam(), "The cauldron does not stop a ram");

			// A row of stakes across the arena with a trap in the middle: both are walkable, so the path must run
			// through them.
			for (int x = 1; x <= 14; x++) {
				if (x == 8) {
					FortTestKit.trap(helper, x, 8, Direction.NORTH, null);
				} else {
					FortTestKit.stakes(helper, x, 8, Direction.NORTH);
				}
			}

			// The path type query takes a mutable position.
			BlockPos.MutableBlockPos cell = abs(helper, 8, 2, 8).m_122032_();

			BlockPathTypes trapType = WalkNodeEvaluator.m_77604_(level, cell);
			BlockPathTypes stakesType = WalkNodeEvaluator.m_77604_(level, abs(helper, 5, 2, 8).m_122032_());

			helper.m_246336_(trapType == BlockPathTypes.WALKABLE && stakesType == BlockPathTypes.WALKABLE,
				"The path types: trap " + trapType + ", stakes " + stakesType);

			Zombie walker = MastersTestKit.idleZombie(helper, 5.5, 4.5, 40);

			helper.m_177425_()
				.m_177544_(3)
				.m_177562_(() -> {
					Path path = walker.m_21573_().m_7864_(abs(helper, 5, 2, 12), 0);

					boolean through = false;
					for (int i = 0; path != null && i < path.m_77398_(); i++) {
						Block on = level.m_8055_(path.m_77396_(i)).m_60734_();
						through |= on instanceof StakesBlock || on instanceof BearTrapBlock;
					}

					List<String> nodes = new ArrayList<>();
					for (int i = 0; path != null && i < path.m_77398_(); i++) {
						nodes.add(helper.m_177452_(path.m_77396_(i)).m_123344_() + " " + path.m_77375_(i).f_77282_);
					}

					// The path must reach its target and step on stakes or a trap; the node list
					// is there only for the failure message.
					helper.m_246336_(path != null && path.m_77403_() && through,
						"No path through the stakes: reach " + (path != null && path.m_77403_()) + ", nodes " + nodes);

					// The rammed stakes are gone.
					helper.m_246336_(!FortTestKit.stakesAt(helper, stakes) && !FortTestKit.stakesAt(helper, charged),
						"The rammed stakes stand: " + FortTestKit.stakesAt(helper, stakes) + ", " + FortTestKit.stakesAt(helper, charged));

					// The named Brute's stakes stand and have hurt it.
					helper.m_246336_(FortTestKit.stakesAt(helper, kept) && StakesBlock.hits(level, kept) > 0,
						"A charging Brute with no right to grief: stakes there " + FortTestKit.stakesAt(helper, kept)
							+ ", hits " + StakesBlock.hits(level, kept));

					// The Brutes are set back to idle so they stop charging through the arena
					// after the checks.
					pet.setState(BruteZombie.State.IDLE);

					// A rammed block drops nothing.
					helper.m_246336_(
						FortTestKit.itemsNear(helper, Vec3.m_82539_(stakes), 2, Items.f_42398_) == 0
							&& FortTestKit.itemsNear(helper, Vec3.m_82539_(charged), 2, Items.f_42398_) == 0
							&& FortTestKit.itemsNear(helper, Vec3.m_82539_(stakes), 2, ModItems.STAKES.get()) == 0,
						"The ram left something");

					brute.setState(BruteZombie.State.IDLE);
				})
				.m_177543_();
		});
	}
}
