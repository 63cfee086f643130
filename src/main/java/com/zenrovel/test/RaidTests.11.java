package com.zenrovel.test;

import com.mojang.authlib.GameProfile;
import com.zenrovel.SZConfig;
import com.zenrovel.ai.Scaffolding;
import com.zenrovel.ai.SiegeRules;
import com.zenrovel.ai.ZombieMind;
import com.zenrovel.entity.FireBottle;
import com.zenrovel.entity.GrieferZombie;
import com.zenrovel.entity.SapperZombie;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestMemory;
import com.zenrovel.nest.raid.Raid;
import com.zenrovel.nest.raid.RaidBodies;
import com.zenrovel.nest.raid.RaidDirector;
import com.zenrovel.nest.raid.RaidPlanner;
import com.zenrovel.nest.raid.RaidRole;
import com.zenrovel.nest.raid.RaidRules;
import com.zenrovel.nest.raid.RaidStage;
import com.zenrovel.registry.ModEntities;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for nest raids.
 */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class RaidTests {

	/** Asserts that the neighbour's chest, walls and the sword on his floor are all still intact. */
	private static void untouched(GameTestHelper h, List<BlockPos> blocks, ItemEntity sword,
			String what) {
		ServerLevel level = h.m_177100_();
		// The chest must still hold five of the item in slot 0; the first block in the list is the
		// chest, the rest are walls.
		h.m_246336_(level.m_8055_(blocks.get(0)).m_60713_(Blocks.f_50087_)
				&& level.m_7702_(blocks.get(0)) instanceof ChestBlockEntity c
				&& c.m_8020_(0).m_150930_(Items.f_42416_) && c.m_8020_(0).m_41613_() == 5,
				what + ": the neighbour's chest was opened or broken");
		for (BlockPos pos : blocks.subList(1, blocks.size())) {
			h.m_246336_(level.m_8055_(pos).m_60713_(Blocks.f_50705_),
					what + ": the neighbour's wall was broken at " + RaidTestKit.rel(h, pos));
		}
		// The failure message lists every mob within two blocks of the sword with its raider state
		// and whether it stands in the circle.
		h.m_246336_(sword.m_6084_() && sword.m_32055_().m_150930_(Items.f_42383_),
				what + ": the sword on the neighbour's floor was picked up (" + sword.m_146911_()
				+ " at " + RaidTestKit.rel(h, sword.m_20183_()) + ", " + sword.m_32055_() + "; near it "
				+ h.m_177100_().m_45976_(Mob.class, sword.m_20191_().m_82400_(2.0))
				.stream().map(m -> m.m_6095_().m_147048_() + " " + m.m_21205_()
						+ " raider " + RaidRules.raider(m) + " in circle "
						+ (RaidRules.viewOf(m) != null && RaidRules.viewOf(m).zone != null
						&& RaidRules.viewOf(m).zone.inCircle(m.m_20185_(), m.m_20189_()))).toList() + ")");
	}

	/**
	 * A neighbour who is logged out keeps his house, his chest and the sword on his floor out of
	 * the raid, while the owner's own house is broken into.
	 */
	@GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_neighbour_off", m_177042_ = 800)
	public static void raidSparesAnOfflineNeighbour(GameTestHelper h) {
		setup(h);
		RaidTestKit.arenaScale();
		// Zero live and alive caps keep the nest from spawning its own bodies, so only the zombies
		// placed below act in the arena.
		SZConfig.testNestMaxLive = 0;
		SZConfig.testRaidMaxAlive = 0;
		ZenroVelTests.whenLoaded(h, () -> {
			ServerLevel level = h.m_177100_();
			Nest n = bodiesNest(h);
			ServerPlayer owner = RaidTestKit.owner(h, 2, 7);
			ServerPlayer neighbour = RaidTestKit.owner(h, 12, 7);
			List<BlockPos> planks = RaidTestKit.hut(h, 2, 7);
			List<BlockPos> house = neighbourHouse(h);
			// A sword on the floor of the neighbour's house.
			ItemEntity sword = new ItemEntity(level,
					h.m_177449_(new BlockPos(11, 2, 11)).m_123341_() + 0.5,
					h.m_177449_(BlockPos.f_121853_).m_123342_() + 2,
					h.m_177449_(new BlockPos(11, 2, 11)).m_123343_() + 0.5,
					new ItemStack(Items.f_42383_));
			// The sword is spawned after being set to never despawn, so its loss can only come
			// from a pickup.
			sword.m_32061_();
			level.m_7967_(sword);
			RaidTestKit.logout(h, neighbour);
			// Only the owner is named as target; the neighbour was logged out first, so his house
			// must be spared as an offline player's.
			Raid r = RaidTestKit.inCamp(h, n, RaidTestKit.target(h, n, 2, 7, new UUID[]{owner.m_20148_()}));
			RaidTestKit.campAt(h, n, r, 9, 13);
			RaidTestKit.assault(h, n, r);
			RaidPlanner.Zone zone = RaidDirector.view(n.id, r.id).zone;
			// The circle must contain the neighbour's side (x 9) and stop short of the owner's
			// side (x 6), so the midline falls between them.
			h.m_246336_(zone != null && zone.inCircle(h.m_177449_(new BlockPos(9, 2, 7)).m_123341_() + 0.5,
					h.m_177449_(new BlockPos(9, 2, 7)).m_123343_() + 0.5)
					&& !zone.inCircle(h.m_177449_(new BlockPos(6, 2, 7)).m_123341_() + 0.5,
					h.m_177449_(new BlockPos(6, 2, 7)).m_123343_() + 0.5),
					"The circle does not end at the midline: " + zone);
			RaidTestKit.member(h, n, r,
					(Zombie) h.m_177168_(EntityType.f_20501_, 6, 2, 3), RaidRole.FIGHTER);
			RaidTestKit.member(h, n, r,
					(Zombie) h.m_177168_(EntityType.f_20501_, 6, 2, 11), RaidRole.FIGHTER);
			RaidTestKit.member(h, n, r,
					(GrieferZombie) h.m_177168_(ModEntities.GRIEFER.get(), 12, 2, 10),
					RaidRole.THIEF);
			// A fighter standing next to the sword, able to pick up loot.
			Zombie picker = RaidTestKit.member(h, n, r,
					(Zombie) h.m_177168_(EntityType.f_20501_, 11, 2, 11), RaidRole.FIGHTER);
			// Only this fighter can pick up loot, so a missing sword points at a raider ignoring
			// the circle rather than the other bodies.
			picker.m_21553_(true);
			// For 600 ticks every tick checks that nothing of the neighbour's was touched and the
			// raid stayed in assault; the director is stepped every 100 ticks.
			h.m_177425_().m_177559_(600, () -> {
				untouched(h, house, sword, "The assault");
				h.m_246336_(r.stage == RaidStage.ASSAULT, "The assault ended: " + r.end);
				// Stepping on a tick multiple of 100 keeps the director moving without re-planning
				// every tick.
				if (level.m_46467_() % 100L == 0L) RaidTestKit.step(h, n, level.m_46467_());
			}).m_177562_(() -> h.m_246336_(
					planks.stream().anyMatch(p -> !level.m_8055_(p).m_60713_(Blocks.f_50705_))
							|| r.broke > 0,
					"The owner's own house was not broken into: " + NestTestKit.describe(h, n)
					+ " zone " + RaidDirector.view(n.id, r.id).zone + " broke " + r.broke
					+ ", homeNow " + RaidDirector.view(n.id, r.id).homeNow + siegeState(h, r))).m_177543_();
		});
	}

	/** Describes every live raider of the raid and its mind, for failure messages. */
	private static String siegeState(GameTestHelper h, Raid r) {
		StringBuilder sb = new StringBuilder();
		long now = h.m_177100_().m_46467_();
		// Only live raiders are listed; a mob without a mind shows only type and position.
		for (Mob mob : RaidBodies.live(h.m_177100_(), r)) {
			ZombieMind mind = ZombieMind.get(mob);
			sb.append(" {").append(mob.m_6095_().m_147048_())
					.append(' ').append(RaidTestKit.rel(h, mob.m_20183_()));
			if (mind != null) {
				sb.append(" interest ").append(mind.interest())
						.append(mind.interestPos() != null ? " at "
								+ RaidTestKit.rel(h, BlockPos.m_274446_(mind.interestPos())) : "")
						.append(" age ").append(now - mind.interestTime())
						.append(" player ").append(mind.interestFromPlayer())
						.append(" siege ").append(mind.siegeActivity)
						.append(" task ").append(mind.task)
						.append(" grief ").append(SiegeRules.griefAllowed(mob, mind))
						.append(" ground ").append(mob.m_20096_());
			}
			sb.append('}');
		}
		return sb.toString();
	}

	/**
	 * A neighbour in the Nether keeps his house out of the raid; once he is back home the verdict
	 * changes, and changes back when he walks 110 blocks off.
	 */
	@GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_neighbour_away", m_177042_ = 400)
	public static void raidSparesANeighbourInTheNether(GameTestHelper h) {
		setup(h);
		RaidTestKit.arenaScale();
		SZConfig.testNestMaxLive = 0;
		SZConfig.testRaidMaxAlive = 0;
		ZenroVelTests.whenLoaded(h, () -> {
			ServerLevel level = h.m_177100_();
			Nest n = bodiesNest(h);
			ServerPlayer owner = RaidTestKit.owner(h, 2, 7);
			ServerPlayer neighbour = RaidTestKit.owner(h, 12, 7);
			GameProfile profile = neighbour.m_36316_();
			List<BlockPos> house = neighbourHouse(h);
			// A sword on the floor of the neighbour's house.
			ItemEntity sword = new ItemEntity(level,
					h.m_177449_(new BlockPos(11, 2, 11)).m_123341_() + 0.5,
					h.m_177449_(BlockPos.f_121853_).m_123342_() + 2,
					h.m_177449_(new BlockPos(11, 2, 11)).m_123343_() + 0.5,
					new ItemStack(Items.f_42383_));
			sword.m_32061_();
			level.m_7967_(sword);
			NestMemory.TargetMemory t = RaidTestKit.target(h, n, 2, 7,
					new UUID[]{owner.m_20148_(), neighbour.m_20148_()});
			// The neighbour is moved to the Nether after being targeted, so the raid starts with
			// him away but listed as an owner.
			ServerPlayer away = RaidTestKit.toNether(h, neighbour);
			Raid r = RaidTestKit.paperRaid(h, n, t);
			// Stepping to the departure tick moves the paper raid out of camp before it is placed
			// and set to assault.
			RaidTestKit.step(h, n, r.depart);
			RaidTestKit.campAt(h, n, r, 9, 13);
			RaidTestKit.assault(h, n, r);
			Zombie raider = RaidTestKit.member(h, n, r,
					(Zombie) h.m_177168_(EntityType.f_20501_, 6, 2, 3), RaidRole.FIGHTER);
			Zombie picker = RaidTestKit.member(h, n, r,
					(Zombie) h.m_177168_(EntityType.f_20501_, 11, 2, 11), RaidRole.FIGHTER);
			picker.m_21553_(true);
			RaidTestKit.member(h, n, r,
					(GrieferZombie) h.m_177168_(ModEntities.GRIEFER.get(), 12, 2, 10),
					RaidRole.THIEF);
			BlockPos plank = house.get(1);
			// While he is in the Nether the plank of his house must not be breakable.
			h.m_277053_(RaidRules.mayBreak(raider, plank),
					"The house of a neighbour in the Nether may be broken");
			// The neighbour comes back home, then walks 110 blocks off.
			ServerPlayer[] back = new ServerPlayer[1];
			h.m_177425_().m_177559_(200, () -> {
				untouched(h, house, sword, "With him in the Nether");
				if (level.m_46467_() % 20L == 0L) RaidTestKit.step(h, n, level.m_46467_());
			}).m_177562_(() -> {
				ZenroVelTests.leave(h, away);
				// He rejoins under the same profile at his house, and onLogin tells the director
				// he is back before the step.
				back[0] = RaidTestKit.rejoin(h, profile, 12, 7);
				RaidDirector.onLogin(back[0]);
				RaidTestKit.step(h, n, level.m_46467_());
				h.m_246336_(RaidRules.mayBreak(raider, plank),
						"His own house, with him home, may not be broken into");
				BlockPos at = back[0].m_20183_();
				// Moving him 110 blocks along z takes him away from home; the next check runs 20
				// ticks later to let that position count.
				back[0].m_6027_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 110.5);
			}).m_177544_(20).m_177562_(() -> {
				RaidTestKit.step(h, n, level.m_46467_());
				h.m_277053_(RaidRules.mayBreak(raider, plank),
						"His house is not protected again with him 110 blocks off");
			}).m_177543_();
		});
	}

	/**
	 * A house shared by two players: no muster while one of them is away, and its breakability
	 * follows who of them is home, also with sharedBaseOneOwner set.
	 */
	@GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_shared", m_177042_ = 100)
	public static void raidLeavesASharedHouseAlone(GameTestHelper h) {
		setup(h);
		RaidTestKit.arenaScale();
		SZConfig.testNestMaxLive = 0;
		SZConfig.testRaidMaxAlive = 0;
		ZenroVelTests.whenLoaded(h, () -> {
			ServerLevel level = h.m_177100_();
			Nest n = bodiesNest(h);
			NestBank bank = NestManager.bank(level, n);
			ServerPlayer a = RaidTestKit.owner(h, 3, 7);
			UUID b = RaidTestKit.absent(h, 3, 9);
			RaidTestKit.target(h, n, 3, 8, new UUID[]{a.m_20148_(), b});
			// With one owner absent, check returns no raid and records "shared" as its reason.
			h.m_246336_(RaidDirector.check(level, n, level.m_46467_()) == null
					&& "shared".equals(n.raidWhy), "A house shared with somebody who is not home: " + n.raidWhy);

			// The second owner comes online.
			GameProfile profileB = new GameProfile(b, "sz-test-b");
			ServerPlayer playerB = RaidTestKit.rejoin(h, profileB, 3, 9);
			// Clearing the decision time lets check decide again at the same tick; without it the
			// earlier "shared" verdict would stand and no raid would muster.
			n.memory.decided = -1L;
			Raid r = RaidDirector.check(level, n, level.m_46467_());
			h.m_246336_(r != null, "Both home: no muster (" + n.raidWhy + ")");
			RaidTestKit.step(h, n, r.depart);
			RaidTestKit.campAt(h, n, r, 12, 12);
			RaidTestKit.assault(h, n, r);
			Zombie raider = RaidTestKit.member(h, n, r,
					(Zombie) h.m_177168_(EntityType.f_20501_, 6, 2, 9), RaidRole.FIGHTER);
			BlockPos in = h.m_177449_(new BlockPos(4, 2, 8));
			// The raider was spawned at an in-box position but `in` is an absolute position, so
			// mayBreak is asked about the world block the house stands on.
			h.m_246336_(RaidRules.mayBreak(raider, in), "Both home: the house may not be broken into");

			RaidTestKit.logout(h, playerB);
			h.m_277053_(RaidRules.mayBreak(raider, in),
					"One of them gone: the house may be broken into");

			// A second raid with sharedBaseOneOwner set.
			RaidDirector.home(level, n);
			SZConfig.testRaidSharedBaseOneOwner = true;
			n.memory.decided = -1L;
			// Both the decision time and the next raid day are cleared, since the first raid was
			// just sent home and would otherwise hold off a second muster.
			n.memory.nextRaidDay = -1L;
			Raid second = RaidDirector.check(level, n, level.m_46467_());
			h.m_246336_(second != null && bank.raid == second, "sharedBaseOneOwner: no muster (" + n.raidWhy + ")");
			RaidTestKit.step(h, n, second.depart);
			RaidTestKit.campAt(h, n, second, 12, 12);
			RaidTestKit.assault(h, n, second);
			Zombie raider2 = RaidTestKit.member(h, n, second,
					(Zombie) h.m_177168_(EntityType.f_20501_, 6, 2, 10), RaidRole.FIGHTER);
			h.m_246336_(RaidRules.mayBreak(raider2, in),
					"sharedBaseOneOwner: the house may not be broken into with one of them home");
			h.m_177412_();
		});
	}

	/**
	 * Scaffolds, digging in, blasts and fire bottles of raiders keep out of the circle.
	 */
	@GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_fire_blast", m_177042_ = 400)
	public static void raidFireAndBlastsKeepOutOfCircles(GameTestHelper h) {
		setup(h);
		RaidTestKit.arenaScale();
		SZConfig.testNestMaxLive = 0;
		SZConfig.testRaidMaxAlive = 0;
		SZConfig.testDropBlocks = true;
		ZenroVelTests.whenLoaded(h, () -> {
			ServerLevel level = h.m_177100_();
			Nest n = bodiesNest(h);
			ServerPlayer owner = RaidTestKit.owner(h, 2, 7);
			RaidTestKit.absent(h, 12, 7);
			Raid r = RaidTestKit.inCamp(h, n, RaidTestKit.target(h, n, 2, 7, new UUID[]{owner.m_20148_()}));
			RaidTestKit.campAt(h, n, r, 9, 13);
			RaidTestKit.assault(h, n, r);
			RaidPlanner.Zone zone = RaidDirector.view(n.id, r.id).zone;

			// Scaffolds and digging in: refused inside the circle, allowed outside it.
			Zombie builder = RaidTestKit.member(h, n, r,
					(Zombie) h.m_177168_(EntityType.f_20501_, 9, 2, 7), RaidRole.BREAKER);
			// Scaffolding.place must refuse inside the circle and leave the block as air; outside,
			// in the owner's disc, it must succeed.
			h.m_277053_(Scaffolding.place(level,
							h.m_177449_(new BlockPos(10, 2, 7)), builder),
					"A raider's scaffold went up inside the circle");
			h.m_246336_(level.m_8055_(h.m_177449_(new BlockPos(10, 2, 7))).m_60795_(),
					"The refused scaffold is still there");
			h.m_246336_(Scaffolding.place(level,
							h.m_177449_(new BlockPos(5, 2, 4)), builder),
					"A raider's scaffold was refused in the owner's disc");
			// mayMound is the opposite of what its message reads: inside the circle it must be
			// false and outside true.
			h.m_277053_(RaidRules.mayMound(builder, h.m_177449_(new BlockPos(11, 2, 7))),
					"A raider may dig in inside the circle");
			h.m_246336_(RaidRules.mayMound(builder, h.m_177449_(new BlockPos(4, 2, 7))),
					"A raider may not dig in outside the circle");

			// A layer of blocks across the midline, split into those inside the circle and the rest.
			List<BlockPos> theirs = new ArrayList<>();
			List<BlockPos> ours = new ArrayList<>();
			// A 5 by 5 plank layer one block up, spanning x 5 to 9, is split by whether each block
			// centre lies inside the circle.
			for (int z = 5; z <= 9; z++) {
				for (int x = 5; x <= 9; x++) {
					BlockPos pos = h.m_177449_(new BlockPos(x, 3, z));
					level.m_7731_(pos, Blocks.f_50705_.m_49966_(), 2);
					(zone.inCircle(pos.m_123341_() + 0.5, pos.m_123343_() + 0.5) ? theirs : ours).add(pos);
				}
			}
			// Without blocks on both sides the blast checks below would pass trivially.
			h.m_246336_(!theirs.isEmpty() && !ours.isEmpty(),
					"The blast's planks are not on both sides of the midline");
			SapperZombie sapper = RaidTestKit.member(h, n, r,
					(SapperZombie) h.m_177168_(ModEntities.SAPPER.get(), 4, 2, 7), RaidRole.BREAKER);
			// The explosion, power 4, is caused by the sapper standing on the owner's side so the
			// blast reaches both groups.
			level.m_254849_(sapper, sapper.m_20185_(), sapper.m_20186_() + 1.0, sapper.m_20189_(), 4.0F,
					Level.ExplosionInteraction.MOB);
			h.m_246336_(theirs.stream().allMatch(p -> level.m_8055_(p).m_60713_(Blocks.f_50705_)),
					"The blast broke a plank inside the circle");
			h.m_246336_(ours.stream().anyMatch(p -> !level.m_8055_(p).m_60713_(Blocks.f_50705_)),
					"The blast broke nothing in the owner's disc");
			// The blocks the blast broke count as the raid's progress.
			long blown = ours.stream().filter(p -> !level.m_8055_(p).m_60713_(Blocks.f_50705_)).count();
			// Every blown block counts toward broke, sets breach and stamps lastProgress with this
			// tick.
			h.m_246336_(r.broke >= blown && r.breach && r.lastProgress == level.m_46467_(),
					"The blast's breaks did not count: broke " + r.broke + " (" + blown
							+ " planks blown), breach " + r.breach);

			// Griefer fire bottles: the wild one throws, the raider only smokes.
			GrieferZombie raiderGriefer = RaidTestKit.member(h, n, r,
					(GrieferZombie) h.m_177168_(ModEntities.GRIEFER.get(), 4, 2, 3), RaidRole.THIEF);
			GrieferZombie wild = (GrieferZombie) h.m_177168_(ModEntities.GRIEFER.get(), 6, 2, 12);
			// The raider Griefer is given an item in its main hand before the bottle listener is
			// added.
			raiderGriefer.m_8061_(EquipmentSlot.MAINHAND,
					new ItemStack(Items.f_42415_));
			List<String> thrown = new ArrayList<>();
			// Bottles are tagged by owner; bottles without an owner are ignored.
			Consumer<EntityJoinLevelEvent> bottles = e -> {
				Entity entity = e.getEntity();
				if (entity instanceof FireBottle bottle && bottle.m_19749_() != null) {
					thrown.add(bottle.m_19749_() == wild ? "wild"
							: bottle.m_19749_() == raiderGriefer ? "raider" : "other");
				}
			};
			// The listener runs at highest priority and skips cancelled events so no bottle join
			// is missed.
			MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGHEST, false,
					EntityJoinLevelEvent.class, bottles);
			long smoke = raiderGriefer.nextSmoke;
			// The test waits until the wild Griefer threw a bottle and the raider's next smoke
			// time moved forward, meaning it used a smoke bomb instead.
			h.m_177425_().m_177552_(() -> h.m_246336_(thrown.contains("wild") && raiderGriefer.nextSmoke > smoke,
					"(waiting for a bottle from the wild Griefer and a smoke bomb from the raider: "
							+ thrown + ")")).m_177562_(() -> {
				// The listener is removed before the final check so it does not outlive this test.
				MinecraftForge.EVENT_BUS.unregister(bottles);
				h.m_277053_(thrown.contains("raider"), "A raider Griefer threw a fire bottle");
			}).m_177543_();
		});
	}

}
