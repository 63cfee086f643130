package com.zenrovel.test;
import com.zenrovel.SZConfig;
import com.zenrovel.ai.SiegeRules;
import com.zenrovel.ai.ZombieMind;
import com.zenrovel.entity.CollectorZombie;
import com.zenrovel.entity.GrieferZombie;
import com.zenrovel.nest.Job;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestLink;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestMemory;
import com.zenrovel.nest.raid.Raid;
import com.zenrovel.nest.raid.RaidBodies;
import com.zenrovel.nest.raid.RaidDirector;
import com.zenrovel.nest.raid.RaidEnd;
import com.zenrovel.nest.raid.RaidPlanner;
import com.zenrovel.nest.raid.RaidRole;
import com.zenrovel.nest.raid.RaidRules;
import com.zenrovel.nest.raid.RaidStage;
import com.zenrovel.nest.raid.RaidView;
import com.zenrovel.nest.raid.Wagon;
import com.zenrovel.registry.ModEntities;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class RaidTests {

	@GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_leavers", m_177042_ = 300)
	public static void raidLetsGoOfMembersThatLeaveIt(GameTestHelper helper) {
		setup(helper);
		RaidTestKit.arenaScale();
		SZConfig.testNestMaxLive = 0;
		SZConfig.testRaidMaxAlive = 0;
		SZConfig.testOutOfSight = 20;

		ZenroVelTests.whenLoaded(helper, () -> {
			ServerLevel level = helper.m_177100_();
			Nest nest = bodiesNest(helper);
			NestBank bank = NestManager.bank(level, nest);
			ServerPlayer owner = RaidTestKit.owner(helper, 2, 2);
			Raid raid = RaidTestKit.inCamp(helper, nest,
					RaidTestKit.target(helper, nest, 2, 2, new UUID[]{owner.m_20148_()}));
			RaidTestKit.campAt(helper, nest, raid, 13, 13);
			RaidTestKit.assault(helper, nest, raid);

			// A named Griefer carrying a diamond
			GrieferZombie pet = RaidTestKit.member(helper, nest, raid,
					helper.m_177168_(ModEntities.GRIEFER.get(), 14, 2, 14), RaidRole.THIEF);
			pet.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42415_));
			pet.m_6593_(Component.m_237113_("Pet"));
			Zombie portal = RaidTestKit.member(helper, nest, raid, helper.m_177168_(EntityType.f_20501_, 10, 2, 10),
					RaidRole.FIGHTER);
			Zombie drowning = RaidTestKit.member(helper, nest, raid, helper.m_177168_(EntityType.f_20501_, 11, 2, 10),
					RaidRole.BREAKER);
			Zombie husk = RaidTestKit.member(helper, nest, raid, helper.m_177168_(EntityType.f_20458_, 12, 2, 10),
					RaidRole.SCOUT);
			UUID portalId = portal.m_20148_();
			UUID drownedId = drowning.m_20148_();
			UUID huskId = husk.m_20148_();
			int lost = raid.lost;
			int other = raid.deaths.other;
			// Members leave through a portal, by turning Drowned and by turning from Husk to Zombie
			portal.m_142687_(Entity.RemovalReason.CHANGED_DIMENSION);
			ForgeEventFactory.onLivingConvert(drowning,
					drowning.m_21406_(EntityType.f_20562_, true));
			// The Husk is converted by hand and then passed to the convert event, so the raid can
			// move the same role over to the new Zombie.
			Zombie converted = (Zombie) husk.m_21406_(EntityType.f_20501_, true);
			ForgeEventFactory.onLivingConvert(husk, converted);
			// Both the portal leaver and the one turned Drowned count as lost to the raid, in
			// other deaths, and drop out of the members.
			helper.m_246336_(raid.lost == lost + 2 && raid.deaths.other == other + 2
					&& raid.members.stream().noneMatch(m -> m.uuid().equals(portalId) || m.uuid().equals(drownedId)),
					"The members gone through a portal or turned Drowned are not lost to the raid: lost "
					+ raid.lost + " (was " + lost + "), members " + raid.members);
			// The Husk left the raid and the Zombie it turned into entered in its place
			NestLink convertedLink = NestTestKit.link(converted);
			helper.m_246336_(raid.members.stream().anyMatch(m -> m.uuid().equals(converted.m_20148_())
					&& m.role() == RaidRole.SCOUT)
					&& raid.members.stream().noneMatch(m -> m.uuid().equals(huskId))
					&& convertedLink != null && convertedLink.raid == raid.id,
					"The Husk turned Zombie is not in the raid in its place: " + raid.members);

			// Waits until the name tag has released the Griefer's nest link before stepping the
			// raid.
			helper.m_177425_()
					.m_177552_(() -> helper.m_246336_(
					NestTestKit.link(pet) == null, "(the name tag has not let it go yet)"))
					.m_177562_(() -> {
				RaidTestKit.step(helper, nest, level.m_46467_());
				// A named member leaves the raid but keeps its diamond; nothing it held may move
				// into the raid's load.
				helper.m_246336_(raid.members.stream().noneMatch(m -> m.uuid().equals(pet.m_20148_()))
						&& !RaidBodies.live(level, raid).contains(pet) && pet.m_6084_()
						&& pet.m_21205_().m_150930_(Items.f_42415_) && raid.load.stream().noneMatch(s -> s.m_150930_(Items.f_42415_)),
						"The named Griefer is still the raid's: member "
						+ raid.members.stream().anyMatch(m -> m.uuid().equals(pet.m_20148_()))
						+ ", hand " + pet.m_21205_() + ", load " + raid.load);

				// Everyone else gone: the raid waits for its named one
				converted.m_146870_();
				// Stopping the raid must bring it to RETURN, not hold it back on the named
				// Griefer.
				RaidDirector.stop(level, nest);
				RaidTestKit.step(helper, nest, level.m_46467_());
				helper.m_246336_(raid.stage == RaidStage.RETURN,
						"The retreat waits for the named Griefer: " + raid.stage);

				// Going home leaves the named Griefer and its diamond behind
				RaidDirector.home(level, nest);
				helper.m_246336_(pet.m_6084_() && pet.m_21205_().m_150930_(Items.f_42415_)
						&& bank.sleepers.stream().noneMatch(s -> s.uuid.equals(pet.m_20148_())),
						"The raid took the named Griefer home, or its diamond: hand " + pet.m_21205_());
			}).m_177543_();
		});
	}

	// While the nests are off a raid stands still; a pass on the next night ends it as stale.
	@GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_nests_off", m_177042_ = 100)
	public static void raidsStandStillWhileTheNestsAreOff(GameTestHelper helper) {
		setup(helper);
		RaidTestKit.arenaScale();
		SZConfig.testNestMaxLive = 0;
		SZConfig.testRaidMaxAlive = 0;

		ZenroVelTests.whenLoaded(helper, () -> {
			ServerLevel level = helper.m_177100_();
			Nest nest = bodiesNest(helper);
			NestBank bank = NestManager.bank(level, nest);
			ServerPlayer owner = RaidTestKit.owner(helper, 3, 7);
			Raid raid = RaidTestKit.inCamp(helper, nest,
					RaidTestKit.target(helper, nest, 3, 7, new UUID[]{owner.m_20148_()}));
			RaidTestKit.campAt(helper, nest, raid, 12, 12);
			RaidTestKit.assault(helper, nest, raid);
			Zombie raider = RaidTestKit.member(helper, nest, raid, helper.m_177168_(EntityType.f_20501_, 6, 2, 9),
					RaidRole.FIGHTER);
			ZombieMind mind = ZombieMind.get(raider);

			BlockPos plank = helper.m_177449_(new BlockPos(4, 2, 7));
			level.m_7731_(plank, Blocks.f_50705_.m_49966_(), 2);
			helper.m_246336_(SiegeRules.griefAllowed(raider, mind) && RaidRules.mayBreak(raider, plank),
					"The raider may not grief in the assault");

			// Turning the nests off must drop every raid view and forbid griefing, yet leave the
			// raid and its members where they are.
			RaidDirector.nestsOff();
			helper.m_246336_(RaidDirector.views().isEmpty() && !SiegeRules.griefAllowed(raider, mind)
					&& !RaidRules.mayBreak(raider, plank)
					&& !ForgeEventFactory.onEntityDestroyBlock(raider, plank, level.m_8055_(plank)),
					"A raider griefs with the nests off");
			helper.m_246336_(bank.raid == raid && raid.stage == RaidStage.ASSAULT && mind.home != null
					&& mind.home.raid == raid.id,
					"The raid did not stand still: " + raid.stage + ", the raider's raid "
					+ (mind.home != null ? mind.home.raid : -1));

			// Before the nests' first pass a member tick lets go of no one
			RaidDirector.memberTick(level, nest, raider, mind, mind.home, level.m_46467_());
			helper.m_246336_(mind.home != null && mind.home.raid == raid.id && mind.home.phase == NestLink.Phase.RAID
					&& mind.home.job == Job.RAIDER
					&& raid.members.stream().anyMatch(m -> m.uuid().equals(raider.m_20148_()))
					&& RaidDirector.view(nest.id, raid.id) != null,
					"Before the nests' first pass the raider was let go of its raid: its raid "
					+ (mind.home != null ? mind.home.raid : -1) + ", a member "
					+ raid.members.stream().anyMatch(m -> m.uuid().equals(raider.m_20148_())));

			// A pass on the next night ends yesterday's raid as stale
			long day = level.m_46468_() / 24000L;
			try {
				// Jumps to 18000 ticks into the next day, night by the 24000-tick day, so the pass
				// sees a raid started on an earlier day. Example: at day 3 the clock is set to 4 *
				// 24000 + 18000 = 114000.
				level.m_8615_((day + 1L) * 24000L + 18000L);
				RaidDirector.tick(level, nest, level.m_46467_(), false);
				NestMemory.RaidLogEntry last = nest.memory.raidLog.get(nest.memory.raidLog.size() - 1);
				helper.m_246336_(bank.raid == null && last.id() == raid.id && last.end() == RaidEnd.STALE,
						"Yesterday's raid went on when the nests were on again: " + raid.stage + " " + raid.end
						+ ", record " + (bank.raid != null));
			} finally {
				// Puts the clock back to 18000 ticks into the day the test began on, even when an
				// assertion throws, so later tests in the batch do not start on a later day.
				level.m_8615_(day * 24000L + 18000L);
			}
			helper.m_177412_();
		});
	}

	/** A raid in the assault with its breach made. */
	private static Raid collectingRaid(GameTestHelper helper, Nest nest, ServerPlayer owner) {
		// The owner's position, relative to the test structure, is the raid's target.
		BlockPos at = owner.m_20183_().m_121996_(helper.m_177449_(BlockPos.f_121853_));
		Raid raid = RaidTestKit.inCamp(helper, nest,
				RaidTestKit.target(helper, nest, at.m_123341_(), at.m_123343_(), new UUID[]{owner.m_20148_()}));
		RaidTestKit.campAt(helper, nest, raid, 13, 13);
		RaidTestKit.assault(helper, nest, raid);
		// Marks the breach as made and syncs it, so the collectors in these tests work inside the
		// assault.
		raid.breach = true;
		RaidTestKit.sync(nest, raid);
		return raid;
	}

	private static void collectorScale() {
		RaidTestKit.arenaScale();
		SZConfig.testNestMaxLive = 0;
		// No live cap for the nest or the raid, so the spawned members are not culled.
		SZConfig.testRaidMaxAlive = 0;
		SZConfig.testOutOfSight = 20;
	}

	private static CollectorZombie collector(GameTestHelper helper, Nest nest, Raid raid, int x, int z) {
		return RaidTestKit.member(helper, nest, raid,
				helper.m_177168_(ModEntities.COLLECTOR.get(), x, 2, z), RaidRole.COLLECTOR);
	}

	private static ItemEntity lying(GameTestHelper helper, int x, int z, ItemStack stack, int pickupDelay) {
		BlockPos at = helper.m_177449_(new BlockPos(x, 2, z));
		ItemEntity item = new ItemEntity(helper.m_177100_(), at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5,
				stack, 0, 0, 0);
		// The delay is set before the item is added to the level, so it is in place on its first
		// tick.
		item.m_32010_(pickupDelay);
		helper.m_177100_().m_7967_(item);
		return item;
	}

	private static int inSack(CollectorZombie collector, Item item) {
		return collector.m_35311_().m_18947_(item);
	}

	/** Counts the items of a kind still lying in and about the arena. */
	private static int lyingAbout(GameTestHelper helper, Item item) {
		// Reaches a little past the arena on every side so items that are knocked aside are still
		// counted.
		AABB arena = new AABB(
				helper.m_177449_(new BlockPos(-2, -2, -2)), helper.m_177449_(new BlockPos(18, 14, 18)));
		return helper.m_177100_().m_6443_(ItemEntity.class, arena, e -> e.m_6084_() && e.m_32055_().m_150930_(item)).stream()
				.mapToInt(e -> e.m_32055_().m_41613_()).sum();
	}

	/** Describes what the collector is up to, for failure messages. */
	private static String doing(GameTestHelper helper, CollectorZombie collector) {
		ZombieMind mind = ZombieMind.get(collector);
		RaidView view = collector.view();
		return " [collector at " + RaidTestKit.rel(helper, collector.m_20183_())
				+ ", sack " + collector.m_35311_()
				+ ", wanted " + (collector.wanted() != null
						? collector.wanted().m_32055_() + " at " + RaidTestKit.rel(helper, collector.wanted().m_20183_())
						: null)
				+ ", collecting " + collector.collecting()
				+ ", stage " + (view != null ? view.stage + " " + view.end : null)
				+ ", task " + (mind != null ? mind.task : null)
				+ ", goals " + collector.f_21345_.m_25386_()
				.map(g -> g.m_26015_().getClass().getSimpleName()).toList() + "]";
	}

	@GameTest(m_177046_ = "arena", m_177043_ = "sz_col_pickup", m_177042_ = 700)
	public static void collectorPicksUpWhatLiesAround(GameTestHelper helper) {
		setup(helper);
		collectorScale();

		ZenroVelTests.whenLoaded(helper, () -> {
			Nest nest = bodiesNest(helper);
			ServerPlayer owner = RaidTestKit.owner(helper, 2, 7);
			Raid raid = collectingRaid(helper, nest, owner);
			CollectorZombie collector = collector(helper, nest, raid, 10, 8);

			// Items of value; the emerald may not be picked up for 200 ticks
			ItemEntity diamond = lying(helper, 12, 3, new ItemStack(Items.f_42415_), 0);
			ItemEntity iron = lying(helper, 9, 11, new ItemStack(Items.f_42416_, 5), 0);
			ItemEntity emerald = lying(helper, 12, 10, new ItemStack(Items.f_42616_), 200);
			// Junk, to be left lying
			lying(helper, 11, 6, new ItemStack(Items.f_42583_, 3), 0);
			// Gold by the owner, to be left lying
			lying(helper, 3, 9, new ItemStack(Items.f_42417_), 0);

			// Each tick, note the order in which the items first reach the sack
			List<Item> order = new ArrayList<>();
			helper.m_177423_(() -> {
				for (var item : List.of(Items.f_42415_, Items.f_42416_, Items.f_42616_, Items.f_42583_, Items.f_42417_)) {
					// Records only the first tick each kind shows up, so the order reflects which
					// item was picked up first, not how much of it.
					if (inSack(collector, item) > 0 && !order.contains(item)) order.add(item);
				}
				// Checked every tick: while the emerald's pick-up delay is running it must still
				// lie in the world and none may be in the sack.
				helper.m_246336_(!emerald.m_32063_() || (emerald.m_6084_() && inSack(collector, Items.f_42616_) == 0),
						"The emerald was taken while it could not be picked up yet" + doing(helper, collector));
				helper.m_246336_(inSack(collector, Items.f_42583_) == 0 && inSack(collector, Items.f_42417_) == 0,
						"It took the rotten flesh or the gold from under his feet: " + order + doing(helper, collector));
			});

			helper.m_177425_()
					.m_177552_(() -> helper.m_246336_(inSack(collector, Items.f_42415_) == 1
					&& inSack(collector, Items.f_42416_) == 5 && inSack(collector, Items.f_42616_) == 1,
					"(not everything picked up yet: " + order + ")" + doing(helper, collector)))
					// The junk and the gold are still lying there 60 ticks on
					.m_177559_(60, () -> helper.m_246336_(
					lyingAbout(helper, Items.f_42583_) == 3 && lyingAbout(helper, Items.f_42417_) == 1,
					"The rotten flesh or the gold by him went" + doing(helper, collector)))
					.m_177562_(() -> {
				// Diamond before iron follows value; the emerald comes last only because of its
				// 200-tick delay, though it lies nearer than the diamond.
				helper.m_246336_(order.equals(List.of(Items.f_42415_, Items.f_42416_, Items.f_42616_)),
						"Not the most valuable first (the delayed one last): " + order);
				helper.m_246336_(!diamond.m_6084_() && !iron.m_6084_() && !emerald.m_6084_(),
						"An item it took is still lying there");
				helper.m_246336_(collector.getFill() == 3 && collector.getShown().m_150930_(Items.f_42415_),
						"The sack shows " + collector.getFill() + " slots and " + collector.getShown());
				// A valuable pick-up must not count as progress in the raid; the assault must stay
				// on while lastProgress has moved past assaultAt.
				helper.m_246336_(raid.stage == RaidStage.ASSAULT && raid.lastProgress > raid.assaultAt,
						"A pick-up of value is no progress: " + raid.stage);
			}).m_177543_();
		});
	}

	// A collector leaves junk lying while there is no room for it in the raid's load or the nest's wagon.
	@GameTest(m_177046_ = "arena", m_177043_ = "sz_col_junk", m_177042_ = 900)
	public static void collectorLeavesJunkForLater(GameTestHelper helper) {
		setup(helper);
		collectorScale();

		ZenroVelTests.whenLoaded(helper, () -> {
			ServerLevel level = helper.m_177100_();
			Nest nest = bodiesNest(helper);
			ServerPlayer owner = RaidTestKit.owner(helper, 2, 7);
			Raid raid = collectingRaid(helper, nest, owner);
			raid.cart.state = Raid.CartState.PAPER;
			// Nineteen full stacks leave free room in the load; the steps below expect 8 free
			// slots with these and 9 once one is removed, so changing the count shifts which step
			// lets the junk be taken.
			for (int i = 0; i < 19; i++) raid.load.add(new ItemStack(Items.f_42329_, 64));
			CollectorZombie collector = collector(helper, nest, raid, 10, 8);
			// Junk close by, the diamond further off
			ItemEntity cobble = lying(helper, 9, 10, new ItemStack(Items.f_42594_, 32), 0);
			lying(helper, 12, 3, new ItemStack(Items.f_42415_), 0);

			ItemEntity[] planks = new ItemEntity[1];
			helper.m_177425_()
					.m_177552_(() -> helper.m_246336_(inSack(collector, Items.f_42415_) == 1,
					"(the diamond is not taken yet)" + doing(helper, collector)))
					.m_177562_(() -> helper.m_246336_(cobble.m_6084_() && cobble.m_32055_().m_41613_() == 32,
					"The junk went before the diamond"))
					// With 8 free slots in the load the junk stays lying
					.m_177559_(60, () -> helper.m_246336_(cobble.m_6084_() && inSack(collector, Items.f_42594_) == 0,
					"Junk taken with 8 free slots in what it hands to" + doing(helper, collector)))
					.m_177562_(() -> raid.load.remove(0))
					// With 9 free slots it takes the junk
					.m_177552_(() -> helper.m_246336_(inSack(collector, Items.f_42594_) == 32,
					"(the junk is not taken with 9 free slots yet)" + doing(helper, collector)))
					.m_177562_(() -> {
				// A wagon full of junk in the nest's bank, and planks close by
				raid.load.clear();
				Wagon wagon = new Wagon();
				// Thirty-two full junk stacks are what the planks step below treats as a full
				// wagon.
				for (int k = 0; k < 32; k++) wagon.add(new ItemStack(Items.f_42594_, 64), level.m_46467_());
				NestManager.bank(level, nest).wagon = wagon;
				planks[0] = lying(helper, 11, 9, new ItemStack(Items.f_42647_, 16), 0);
			})
					// With the wagon full the planks stay lying
					.m_177559_(60, () -> helper.m_246336_(planks[0].m_6084_() && collector.wanted() == null,
					"Junk taken with 32 junk stacks in the stable" + doing(helper, collector)))
					.m_177562_(() -> {
				// A full load ends the raid only once enough was taken
				NestManager.bank(level, nest).wagon = null;
				while (raid.load.size() < 24) raid.load.add(new ItemStack(Items.f_41832_, 64));
				// Nine taken is one short of what a full load needs to end the raid; the next step
				// raises it to ten and expects the raid to turn back.
				raid.taken = 9;
				RaidTestKit.step(helper, nest, level.m_46467_());
				helper.m_246336_(raid.stage == RaidStage.ASSAULT,
						"A cart full of junk ended the raid: " + raid.stage + " " + raid.end);

				raid.taken = 10;
				RaidTestKit.step(helper, nest, level.m_46467_());
				helper.m_246336_(raid.stage == RaidStage.RETREAT && raid.end == RaidEnd.CART_FULL,
						"A full cart worth stealing: " + raid.stage + " " + raid.end);
			}).m_177543_();
		});
	}

	// A collector picks up a dead owner's drops once their pick-up delay is over.
	@GameTest(m_177046_ = "arena", m_177043_ = "sz_col_player_drops", m_177042_ = 500)
	public static void collectorTakesADeadPlayersDrops(GameTestHelper helper) {
		setup(helper);
		collectorScale();

		ZenroVelTests.whenLoaded(helper, () -> {
			ServerLevel level = helper.m_177100_();
			Nest nest = bodiesNest(helper);
			ServerPlayer owner = RaidTestKit.owner(helper, 4, 7);
			Raid raid = collectingRaid(helper, nest, owner);
			CollectorZombie collector = collector(helper, nest, raid, 12, 9);

			List<ItemEntity> drops = new ArrayList<>();
			long[] died = {0L};
			// The owner drops two stacks and dies
			helper.m_177425_().m_177562_(() -> {
				// Dropped as by a player who dies, so the drops carry his ownership and the
				// default pick-up delay that the checks below rely on.
				drops.add(owner.m_7197_(new ItemStack(Items.f_42383_), true, false));
				drops.add(owner.m_7197_(new ItemStack(Items.f_42417_, 7), true, false));
				// Setting health to zero kills the owner, which RaidRules.ownersHome is then
				// expected to report as DEAD.
				owner.m_21153_(0.0F);
				died[0] = level.m_46467_();
				helper.m_246336_(drops.stream().allMatch(e -> e != null && e.m_32063_()),
						"The drops are not his: " + drops);
			})
					// The drops still lie there 30 ticks on
					.m_177559_(30, () -> helper.m_246336_(drops.stream().allMatch(Entity::m_6084_),
					"A dead player's drop was taken before its delay was up" + doing(helper, collector)))
					.m_177552_(() -> helper.m_246336_(inSack(collector, Items.f_42383_) == 1
					&& inSack(collector, Items.f_42417_) == 7,
					"(his drops are not in the sack yet: owners "
					+ RaidRules.ownersHome(level, raid.owners, raid.target, 96.0, null) + ")" + doing(helper, collector)))
					.m_177562_(() -> {
				// The collector must wait out the drops' delay; at least 40 ticks pass between the
				// death and the pick-up.
				helper.m_246336_(level.m_46467_() - died[0] >= 40L,
						"Taken after " + (level.m_46467_() - died[0]) + " ticks");
				helper.m_246336_(RaidRules.ownersHome(level, raid.owners, raid.target, 96.0, null)
						== RaidPlanner.OwnerState.DEAD && raid.stage == RaidStage.ASSAULT,
						"The owner is not DEAD, or the raid turned back: " + raid.stage + " " + raid.end);
				// With its only owner dead there is no one home, so the raid's view must not
				// report the owner as home.
				helper.m_246336_(!RaidDirector.view(nest.id, raid.id).homeNow,
						"With its only owner dead the raid may still break in");
			}).m_177543_();
		});
	}

}
