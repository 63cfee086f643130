package com.zenrovel.test;
import com.zenrovel.SZConfig;
import com.zenrovel.entity.Loot;
import com.zenrovel.nest.HomeRegistry;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.raid.RaidPlanner;
import com.zenrovel.nest.raid.RaidScouting;
import com.zenrovel.nest.raid.RaidSettings;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.items.ItemStackHandler;

@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class RaidTests {

	/**
	 * The chest-protection rules between houses: an owner who is not home
	 * keeps his house protected by a circle that ends at the midline to his
	 * neighbour's house.
	 */
	@GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_protect_geom", m_177042_ = 100)
	public static void protectionSplitsAtTheMidline(GameTestHelper h) {
		setup(h);
		var s = RaidSettings.DEFAULTS;
		var a = UUID.randomUUID();
		var b = UUID.randomUUID();
		var c = UUID.randomUUID();
		var t = new BlockPos(0, 64, 0);
		var bHouse = new BlockPos(40, 64, 0);
		//C's house, away from both A's and B's
		var cHouse = new BlockPos(0, 64, 70);
		var houses = List.of(new RaidPlanner.House(a, t, 16), new RaidPlanner.House(b, bHouse, 16));
		// The centre of a block is its corner plus 0.5, so every distance below is measured from
		// B's house at x 40.
		double bx = 40.5, bz = 0.5; //the centre of B's house

		//If B is offline or away, his house gets a circle of 16 + 8 = 24, cut at the midline
		for(var away : new RaidPlanner.OwnerState[]{RaidPlanner.OwnerState.OFFLINE, RaidPlanner.OwnerState.AWAY}) {
			var zone = RaidPlanner.zone(t, houses, Map.of(a, RaidPlanner.OwnerState.HOME, b, away), s);
			var circle = zone.circles().get(0);
			// A circle's radius is the house extent plus 8, held at most 64. With an extent of 16
			// that gives 24, and since the houses are 40 apart, the midline at 20 from each cuts
			// it.
			h.m_246336_(zone.circles().size() == 1 && circle.player().equals(b) && Math.abs(circle.radius() - 24.0) < 1E-9,
					"B " + away + ": the circle should be min(64, 16 + 8) = 24, cut at the midline: " + zone.circles());
			//19 from B's house lies inside his circle
			h.m_246336_(!zone.breakable(bx - 19, bz) && !zone.collectable(bx - 19, bz), "B " + away + ": 19 from B's house is not protected");
			//21 from B's house is past the midline, on A's side
			h.m_246336_(zone.breakable(bx - 21, bz) && zone.breakable(5.5, 0.5) && zone.raidable(), "B " + away + ": A's own side of the midline is not breakable");
			//Off the line between the houses the circle still ends at the midline
			h.m_246336_(zone.inCircle(bx - 10, bz + 19.5) && !zone.inCircle(bx - 22, bz + 10), "B " + away + ": the circle does not end at the midline off the line between the houses");
			//60 from both houses: inside the zone, but outside A's disc
			double far = Math.sqrt(3200);
			h.m_246336_(!zone.breakable(20.5, 0.5 + far) && zone.inZone(20.5, 0.5 + far), "B " + away + ": 60 from both is outside A's disc, and refused");
		}

		//B's chest beside the line between the houses stays protected
		var beside = RaidPlanner.zone(t, List.of(new RaidPlanner.House(a, t, 14), new RaidPlanner.House(b, t.m_122030_(20), 16)),
				Map.of(a, RaidPlanner.OwnerState.HOME, b, RaidPlanner.OwnerState.OFFLINE), s);
		h.m_246336_(!beside.breakable(18.5, 10.5) && !beside.collectable(18.5, 10.5) && beside.breakable(6.5, 6.5),
				"B's chest off the line between the houses may be robbed: " + beside);

		//With B home too, his house is a disc of its own, not a circle
		var bothHome = RaidPlanner.zone(t, houses, Map.of(a, RaidPlanner.OwnerState.HOME, b, RaidPlanner.OwnerState.HOME), s);
		h.m_246336_(bothHome.circles().isEmpty() && bothHome.discs().size() == 2
				&& bothHome.breakable(bx - 19, bz) && bothHome.breakable(bx + 5, bz),
				"B home too: B's house should be a disc of its own: " + bothHome);

		//C, who is not among the owners, gets a circle of his own
		var withC = List.of(houses.get(0), houses.get(1), new RaidPlanner.House(c, cHouse, 16));
		var notOwner = RaidPlanner.zone(t, withC, Map.of(a, RaidPlanner.OwnerState.HOME, b, RaidPlanner.OwnerState.HOME), s);
		h.m_246336_(notOwner.circles().size() == 1 && notOwner.circles().get(0).player().equals(c)
				&& Math.abs(notOwner.circles().get(0).radius() - 24.0) < 1E-9,
				"C, not an owner, at home: a circle of min(64, 16 + 8) = 24: " + notOwner.circles());

		//Two houses 2 apart are one shared base: not raided while one who lives there is away
		var shared = List.of(new RaidPlanner.House(a, t, 16), new RaidPlanner.House(b, t.m_122030_(2), 16));
		var strict = RaidPlanner.zone(t, shared, Map.of(a, RaidPlanner.OwnerState.HOME, b, RaidPlanner.OwnerState.OFFLINE), s);
		h.m_246336_(!strict.raidable() && !strict.breakable(5.5, 5.5), "A shared house was raided while one who lives there is away");
		//Unless sharedBaseOneOwner is set
		var relaxed = RaidPlanner.zone(t, shared, Map.of(a, RaidPlanner.OwnerState.HOME, b, RaidPlanner.OwnerState.OFFLINE),
				s.with(x -> x.sharedBaseOneOwner = true));
		// Houses 2 apart meet at a midline 1 from each, so B's circle is cut to a radius of 1, and
		// A's side of it can be broken.
		h.m_246336_(relaxed.raidable() && Math.abs(relaxed.circles().get(0).radius() - 1.0) < 1E-9 && relaxed.breakable(0.5, 8.5),
				"sharedBaseOneOwner: the house should be enabled with B's circle 1: " + relaxed);

		//A village of three with B offline: A's house is raidable, B's and C's stay protected
		var row = List.of(new RaidPlanner.House(a, t, 17), new RaidPlanner.House(b, t.m_122030_(15), 17), new RaidPlanner.House(c, t.m_122030_(30), 17));
		var village = RaidPlanner.zone(t, row, Map.of(a, RaidPlanner.OwnerState.HOME, b, RaidPlanner.OwnerState.OFFLINE), s);
		h.m_246336_(village.raidable() && village.breakable(2.5, 0.5) && !village.breakable(15.5, 0.5) && !village.breakable(30.5, 0.5),
				"A village's neighbour offline made A's own house a shared one, or opened his: " + village);

		//A dead owner's house may be collected from, but not broken
		var dead = RaidPlanner.zone(t, List.of(houses.get(0)), Map.of(a, RaidPlanner.OwnerState.DEAD), s);
		// The zone reaches 80 from the target, so x 90.5 is outside it even for collecting.
		h.m_246336_(!dead.raidable() && !dead.breakable(5.5, 0.5) && dead.collectable(5.5, 0.5) && !dead.collectable(90.5, 0.5),
				"A dead owner's house should be for collecting only (inside the zone of 80)");

		//Nobody home: every house is protected
		var nobody = RaidPlanner.zone(t, houses, Map.of(a, RaidPlanner.OwnerState.AWAY, b, RaidPlanner.OwnerState.OFFLINE), s);
		h.m_246336_(!nobody.raidable() && !nobody.collectable(5.5, 0.5) && nobody.circles().size() == 2 && Math.abs(nobody.circles().get(0).radius() - 24.0) < 1E-9,
				"Nobody home: every house is protected (extent + 8)");

		// takeJunk's arguments are shown here only by the results they must give: true for (false,
		// 9, 31), false for the other three combinations.
		h.m_246336_(RaidPlanner.takeJunk(false, 9, 31) && !RaidPlanner.takeJunk(true, 9, 0)
				&& !RaidPlanner.takeJunk(false, 8, 0) && !RaidPlanner.takeJunk(false, 20, 32),
				"The collectors' junk rule is wrong");
		h.m_177412_();
	}


	//A base without a bed: three filled chests and three blocks beside them;
	//returns the chests
	private static List<BlockPos> bedlessBase(GameTestHelper h) {
		var chests = new ArrayList<BlockPos>();
		for(int z : new int[]{3, 6, 9})
			chests.add(RaidTestKit.chest(h, 3, z, new ItemStack(Items.f_42416_, 16)));
		// A workstation and two lights beside the chests give the census its work and lights
		// counts, with no bed among them.
		h.m_177100_().m_7731_(h.m_177449_(new BlockPos(11, 2, 3)), Blocks.f_50094_.m_49966_(), 2);
		h.m_177100_().m_7731_(h.m_177449_(new BlockPos(11, 2, 6)), Blocks.f_50081_.m_49966_(), 2);
		h.m_177100_().m_7731_(h.m_177449_(new BlockPos(11, 2, 9)), Blocks.f_50081_.m_49966_(), 2);
		return chests;
	}

	/**
	 * A base without a bed becomes a home once the census has scored it.
	 */
	@GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_census_bedless", m_177042_ = 100)
	public static void censusFindsABedlessBase(GameTestHelper h) {
		setup(h);
		var level = h.m_177100_();
		// 0 lets the census count the place as lived in; Long.MAX_VALUE, used further down, makes
		// it never count as lived in.
		SZConfig.testCensusInhabited = 0;
		bedlessBase(h);
		var player = NestTestKit.player(h, 7, 7);
		RaidTestKit.dwell(h, player.m_20148_(), 7, 7, 10);
		var homes = NestManager.data(level).homes;
		var place = homes.get(player.m_20148_()).clusters.get(0);
		//Ten minutes at a place make no home before the census
		h.m_246336_(!place.isHome() && homes.basesOf(player.m_20148_()).isEmpty(), "Ten minutes at a place made a home before the census");
		var survey = RaidScouting.survey(level, player, false);
		var c = survey.census();
		h.m_246336_(c.score() >= 8 && c.containers() >= 3 && c.work() >= 1 && c.lights() >= 1 && c.wealth() > 0 && c.livedIn(),
				"The census of a bed-less base: " + c);
		//The place keeps the census's score, day and height
		h.m_246336_(place.score == c.score() && place.scoreDay == level.m_46468_() / 24000L && place.y == player.m_146904_()
				&& place.extent >= 8 && place.isHome() && survey.placeHome(), "The place did not take the census: score " + place.score + ", y " + place.y + ", home " + place.isHome());
		var bases = homes.basesOf(player.m_20148_());
		//The base stands at the player's height
		h.m_246336_(bases.size() == 1 && bases.get(0).m_123342_() == player.m_146904_() && homes.isHome(level, player.m_20148_()),
				"The base does not stand at its real height: " + bases);

		//The player is the base's only owner
		h.m_246336_(homes.ownersOf(bases.get(0)).equals(List.of(player.m_20148_())), "The owner of the base: " + homes.ownersOf(bases.get(0)));
		h.m_177412_();
	}

	/**
	 * A village walked through is surveyed, its beds counted, and yet it
	 * becomes neither a home nor a raid target; a visitor at someone else's
	 * home does not become its owner.
	 */
	@GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_census_village", m_177042_ = 100)
	public static void censusIgnoresAVisitedVillage(GameTestHelper h) {
		setup(h);
		var level = h.m_177100_();
		var n = RaidTestKit.dataNest(h, 150);
		SZConfig.testCensusWitness = true;
		RaidTestKit.bed(h, 3, 4);
		RaidTestKit.bed(h, 5, 4);
		h.m_177100_().m_7731_(h.m_177449_(new BlockPos(11, 2, 3)), Blocks.f_50094_.m_49966_(), 2);
		h.m_177100_().m_7731_(h.m_177449_(new BlockPos(11, 2, 5)), Blocks.f_50619_.m_49966_(), 2);
		h.m_177100_().m_7731_(h.m_177449_(new BlockPos(11, 2, 7)), Blocks.f_50624_.m_49966_(), 2);
		var loot = h.m_177449_(new BlockPos(7, 2, 12));
		level.m_7731_(loot, Blocks.f_50087_.m_49966_(), 2);
		((ChestBlockEntity) level.m_7702_(loot)).m_59626_(BuiltInLootTables.f_78755_, 42);
		var player = NestTestKit.player(h, 7, 7);
		var homes = NestManager.data(level).homes;

		//A place nobody lives in: its beds are counted, but it is no home
		SZConfig.testCensusInhabited = Long.MAX_VALUE;
		RaidTestKit.dwell(h, player.m_20148_(), 7, 7, 10);
		var passing = RaidScouting.survey(level, player, false);
		var place = homes.get(player.m_20148_()).clusters.get(0);
		h.m_246336_(!passing.census().livedIn() && place.score == 0 && !place.isHome() && homes.basesOf(player.m_20148_()).isEmpty() && !passing.home(),
				"A village walked through became a home: " + passing.census());
		h.m_246336_(passing.census().beds() >= 2, "The beds were not counted: " + passing.census());
		// Dropping the player's record starts the next step from a fresh cluster, so the earlier
		// survey leaves no weight behind.
		homes.players().remove(player.m_20148_());

		//A lived-in place after nine minutes: scored, but not yet a home
		SZConfig.testCensusInhabited = 0;
		// Nine minutes of dwelling falls one minute short of the ten needed before a scored place
		// becomes a home.
		RaidTestKit.dwell(h, player.m_20148_(), 7, 7, 9);
		var nine = RaidScouting.survey(level, player, false);
		var nineMinutes = homes.get(player.m_20148_()).clusters.get(0);
		h.m_246336_(nine.census().livedIn() && nineMinutes.score == nine.census().score() && !nineMinutes.isHome() && !nine.home(),
				"Nine minutes at a scored place made a home: weight " + nineMinutes.weight + ", score " + nineMinutes.score);
		h.m_246336_(n.memory.targets.isEmpty(), "A village nobody lives in was reported: " + n.memory.targets.size());
		//The census leaves the chest's loot unrolled
		h.m_246336_(level.m_7702_(loot).m_187482_().m_128441_("LootTable"), "The census rolled the structure chest's loot");
		homes.players().remove(player.m_20148_());

		//A visitor at an owner's home: the census scores the place, but the visitor's place keeps no score
		var owner = RaidTestKit.owner(h, 5, 7);
		var home = owner.m_20183_();
		RaidTestKit.dwell(h, player.m_20148_(), 7, 7, 10);
		var visit = RaidScouting.survey(level, player, false);
		var visitor = homes.get(player.m_20148_()).clusters.get(0);
		h.m_246336_(visit.census().livedIn() && visit.census().score() > 0 && visitor.score == 0 && !visitor.isHome() && !visit.home() && homes.ownersOf(home).equals(List.of(owner.m_20148_())) && n.memory.targets.isEmpty(),
				"A visitor at a bed became an owner: his place's score " + visitor.score + " (the census's " + visit.census().score() + "), owners " + homes.ownersOf(home));

		//The owner's home without a bed, after half an hour: the visitor is still no owner
		long day = level.m_46468_() / 24000;
		// Clearing the respawn point leaves the owner's home without a bed, so only the time spent
		// there keeps the owner.
		homes.get(owner.m_20148_()).respawn = null;
		RaidTestKit.dwell(h, owner.m_20148_(), 5, 7, 35);
		// The score is set in advance so the census below must actively reset it to 0 while the
		// owner is still present.
		visitor.score = 12;
		homes.census(player.m_20148_(), player.m_20185_(), player.m_20189_(), player.m_146904_(), true, 12, 16, day);
		h.m_246336_(visitor.score == 0 && !visitor.isHome() && homes.ownersOf(home).equals(List.of(owner.m_20148_())),
				"A visitor at a bed-less home of half an hour became an owner: score " + visitor.score + ", owners " + homes.ownersOf(home));
		//With the owner gone, the scored place becomes the visitor's home
		homes.players().remove(owner.m_20148_());
		homes.census(player.m_20148_(), player.m_20185_(), player.m_20189_(), player.m_146904_(), true, 12, 16, day);
		h.m_246336_(visitor.score == 12 && visitor.isHome() && homes.ownersOf(home).equals(List.of(player.m_20148_())),
				"Ten minutes alone at a scored place: score " + visitor.score + ", home " + visitor.isHome());
		h.m_177412_();
	}

	/**
	 * The census never loads a chunk: it reads the loaded chunks, counts the
	 * skipped ones, and where nothing is loaded it reads nothing.
	 */
	@GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_census_chunks", m_177042_ = 100)
	public static void censusNeverLoadsAChunk(GameTestHelper h) {
		setup(h);
		var level = h.m_177100_();
		bedlessBase(h);
		//A double chest, checked for loot to roll further down
		var left = RaidTestKit.doubleChest(h, 5, 12);
		int chunks = RaidTestKit.loadedChunks(level);
		var centre = h.m_177449_(new BlockPos(7, 2, 7));
		//Count the unloaded chunks in the 5x5 around the centre
		int unloaded = 0;
		for(int dx = -2; dx <= 2; dx++) for(int dz = -2; dz <= 2; dz++)
			unloaded += level.m_7726_().m_7131_((centre.m_123341_() >> 4) + dx, (centre.m_123343_() >> 4) + dz) == null ? 1 : 0;
		var here = RaidScouting.census(level, centre);
		h.m_246336_(here.skipped() == unloaded && here.containers() >= 3, "The census at the arena: " + here + ", unloaded " + unloaded);
		//Far away nothing is loaded: every chunk is skipped and the loot is unknown
		var far = centre.m_7918_(100000, 0, 0);
		var away = RaidScouting.census(level, far);
		// 25 is the whole 5x5 square of chunks around the centre, so at this distance every chunk
		// must be skipped.
		h.m_246336_(away.skipped() == 25 && away.score() == 0 && !away.livedIn(), "A census where nothing is loaded: " + away);
		// null means unknown: the chest's chunk is not loaded, so its loot table cannot be read
		// without loading it.
		h.m_246336_(Loot.hasUnrolledLootLoaded(level, far) == null, "An unloaded chest's loot is not unknown");
		//No census loaded a chunk
		h.m_246336_(RaidTestKit.loadedChunks(level) == chunks, "A census loaded a chunk: " + chunks + " -> " + RaidTestKit.loadedChunks(level));

		//Loot to roll in one half of a double chest is seen from either half
		var right = left.m_122029_();
		h.m_246336_(Boolean.FALSE.equals(Loot.hasUnrolledLootLoaded(level, right)) && !Loot.hasUnrolledLoot(level, right), "An opened double chest has loot to roll");
		((ChestBlockEntity) level.m_7702_(left)).m_59626_(BuiltInLootTables.f_78742_, 42);
		h.m_246336_(Boolean.TRUE.equals(Loot.hasUnrolledLootLoaded(level, right)) && Loot.hasUnrolledLoot(level, right) && Boolean.TRUE.equals(Loot.hasUnrolledLootLoaded(level, left)),
				"A double chest with loot to roll in its other half was not seen");

		//Reading one huge container stops at 432 stacks
		var huge = new ItemStackHandler(1000);
		for(int i = 0; i < huge.getSlots(); i++) huge.setStackInSlot(i, new ItemStack(Items.f_42594_, 64));
		var stacks = new int[]{0};
		// Every slot holds the same cheap item, so the worth stays 0 and only the stack budget can
		// end the read; the array is an in-out counter that the call advances.
		long junk = RaidScouting.worth(huge, 0, stacks);
		//With the budget already spent, nothing more is read
		var spent = new int[]{432};
		// Starting the counter at the budget checks that the limit covers all containers of one
		// census, not each container on its own.
		long none = RaidScouting.worth(huge, 0, spent);
		h.m_246336_(junk == 0 && stacks[0] == 432 && none == 0 && spent[0] == 432, "The census read " + stacks[0] + " stacks of one container (then " + spent[0] + " with its budget spent)");

		//Reading stops once the wealth reaches 5000
		var gems = new ItemStack(Items.f_42415_, 64);
		var rich = new ItemStackHandler(432);
		for(int i = 0; i < rich.getSlots(); i++) rich.setStackInSlot(i, gems.m_41777_());
		int each = Loot.value(gems);
		// A ceiling division: the number of whole stacks whose summed value first reaches 5000. If
		// one stack were worth 1200, needed would be (5000 + 1199) / 1200 = 5 stacks.
		int needed = (5000 + each - 1) / each;
		var richRead = new int[]{0};
		long wealth = RaidScouting.worth(rich, 0, richRead);
		h.m_246336_(each > 0 && needed < 432 && richRead[0] == needed && wealth >= 5000, "Stacks of " + each + " each: read " + richRead[0] + " (" + wealth + "), not " + needed + " to reach 5000");

		//An item whose rarity is changed, for a while, to one of another mod
		var modded = moddedRarity();
		h.m_246336_(Loot.rarityValue(Rarity.COMMON) == 0 && Loot.rarityValue(Rarity.UNCOMMON) == 25 && Loot.rarityValue(Rarity.RARE) == 50 && Loot.rarityValue(Rarity.EPIC) == 80, "The rarities' prices changed");
		RaidTestKit.chest(h, 9, 12, new ItemStack(Items.f_42398_)); //a chest whose only contents is a stick
		var plain = RaidScouting.census(level, centre);
		// The stick's rarity is a private field of Item, reached by its mapped name so the lookup
		// works outside a development environment; the field is written in place, so every
		// ItemStack of sticks sees the change until it is put back.
		Field rarity = ObfuscationReflectionHelper.findField(Item.class, "f_41369_");
		Object was = null;
		int price = -1, odd = -1;
		RaidScouting.Census withOdd = null;
		Throwable thrown = null;
		try {
			was = rarity.get(Items.f_42398_);
			rarity.set(Items.f_42398_, modded);
			odd = Loot.rarityValue(modded);
			price = Loot.value(new ItemStack(Items.f_42398_));
			withOdd = RaidScouting.census(level, centre);
		} catch(Throwable e) {
			thrown = e;
		} finally {
			// The rarity is restored in finally even when the census throws, since Items.f_42398_
			// is a shared singleton and a leaked rarity would reach every later test in the same
			// server; was stays null if the read itself failed, and then nothing is written back.
			try { if(was != null) rarity.set(Items.f_42398_, was); } catch(IllegalAccessException e) { thrown = e; }
		}
		//Another mod's rarity is priced 50, and the census adds it once
		h.m_246336_(thrown == null && odd == 50 && price == 50 && withOdd != null && withOdd.wealth() == plain.wealth() + 50,
				"An item of another mod's rarity: " + thrown + ", priced " + odd + " / " + price + ", the census's wealth " + (withOdd != null ? withOdd.wealth() : -1) + " (" + plain.wealth() + " without)");
		h.m_246336_(new ItemStack(Items.f_42398_).m_41791_() == Rarity.COMMON, "The stick's rarity was not put back");
		h.m_177412_();
	}

	private static Rarity moddedRarity;
	/** A rarity none of the known ones, as another mod would add it. */
	private static Rarity moddedRarity() {
		// Rarity.create extends the enum at runtime, and a second call with the same name would
		// add another constant, so the value is made once and kept for the whole run.
		if(moddedRarity == null) moddedRarity = Rarity.create("ZENROVEL_TEST", ChatFormatting.DARK_RED);
		return moddedRarity;
	}
}
