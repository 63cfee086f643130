/*
 * Game tests for captain zombies: each way of making a captain gives him 60 of 60 health, a saved
 * captain keeps his share of health when the maximum changes, his rage starts as he drops below
 * half, and the captain spawn egg joins a captainless nest or else makes a wild captain. Every
 * test calls setup before anything else and then runs its body through whenLoaded, so the shared
 * SZConfig test overrides are reset before the checks read them. Helpers build, place, save,
 * reload and describe zombies; has compares both current and maximum health, so one check covers
 * both.
 */
package com.zenrovel.test;

import com.zenrovel.SZConfig;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestLink;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.forge.SleeperGear;
import com.zenrovel.nest.secret.Chronicle;
import com.zenrovel.registry.ModItems;
import com.zenrovel.warrior.CaptainEgg;
import com.zenrovel.warrior.CaptainRage;
import com.zenrovel.warrior.NestBanner;
import com.zenrovel.warrior.Warband;
import com.zenrovel.warrior.WarriorKind;
import com.zenrovel.warrior.WarriorLook;
import com.zenrovel.warrior.Warriors;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * The captain: every captain, however he is made, comes out with SIXTY health, goes into a
 * RAGE when his health falls below half, can be named by his own warband, and can be made
 * with a captain spawn egg, joining a captainless nest.
 */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class CaptainTests {

	/**
	 * Structure template that every test here runs in.
	 */
	private static final String ARENA = "arena";

	/**
	 * Called first by every test, because the SZConfig test fields are static and shared, so a
	 * value left by an earlier test would otherwise leak into this one.
	 */
	static void setup(GameTestHelper h) {
		ZenroVelTests.setup(h);
		// Set the warriors on.
		WarriorTestKit.on();
		// The share test sets this to 20 and puts -1 back afterwards, so -1 is the value the tests
		// use when they are not overriding captain health.
		SZConfig.testCaptainHealth = -1;
	}

	/** Hold the test until its settings have loaded, then act. */
	private static void whenLoaded(GameTestHelper h, Runnable body) {
		ZenroVelTests.whenLoaded(h, body);
	}

	/**
	 * The zombie is not added to the level here: each caller first dresses or equips it and only
	 * then adds it, so it enters the world already set up as a warrior.
	 */
	private static Zombie made(GameTestHelper h, int x, int z) {
		Zombie zombie = EntityType.f_20501_.m_20615_(h.m_177100_());
		place(h, zombie, x, z);
		zombie.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42383_));
		return zombie;
	}

	/**
	 * Turns a test-relative block at height 2 into level coordinates and places the entity there
	 * with both rotations zero.
	 */
	private static void place(GameTestHelper h, Entity entity, int x, int z) {
		Vec3 at = Vec3.m_82539_(h.m_177449_(new BlockPos(x, 2, z)));
		entity.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, 0, 0);
	}

	/** Bring a zombie back from his saved tags, as world load does. */
	private static Zombie load(GameTestHelper h, CompoundTag nbt, int x, int z) {
		// The share test loads the same saved tag several times. Each load gets a fresh random
		// UUID so that the copies never share an id with each other or with the zombie that was
		// saved.
		Entity entity = EntityType.m_20645_(nbt.m_6426_(), h.m_177100_(), e -> e);
		if (!(entity instanceof Zombie zombie)) {
			throw new GameTestAssertException("(the saved zombie could not be loaded: " + entity + ")");
		}
		zombie.m_20084_(UUID.randomUUID());
		place(h, zombie, x, z);
		h.m_177100_().m_7967_(zombie);
		return zombie;
	}

	/** His tags, as the save writes them. */
	private static CompoundTag saved(Mob mob) {
		CompoundTag nbt = new CompoundTag();
		mob.m_20086_(nbt);
		return nbt;
	}

	/**
	 * The 0.01 tolerance lets float health match whole numbers; for example 30.004 counts as 30,
	 * while 29.98 does not.
	 */
	private static boolean has(Mob mob, float health, float max) {
		return Math.abs(mob.m_21223_() - health) < 0.01F
				&& Math.abs(mob.m_21233_() - max) < 0.01F;
	}

	private static String health(Mob mob) {
		return mob.m_21223_() + "/" + mob.m_21233_();
	}

	/** Use the captain spawn egg on the ground. */
	@Nullable
	private static Zombie useEgg(GameTestHelper h, Player user, int x, int z) {
		// Aims at the top face of the floor block below height 2, just as a player clicking the
		// ground would.
		BlockPos floor = h.m_177449_(new BlockPos(x, 1, z));
		BlockHitResult hit = new BlockHitResult(
				Vec3.m_82512_(floor).m_82520_(0, 0.5D, 0), Direction.UP, floor, false);
		ModItems.CAPTAIN_SPAWN_EGG.get().m_6225_(new UseOnContext(user, InteractionHand.MAIN_HAND, hit));
		// Searches the block above the floor, grown by 0.9 on each side. The result is non-null
		// only if exactly one zombie is there. The egg tests use x 7 and x 9: the box at x 9
		// reaches down to 8.1, so a captain standing near 7.5 is not counted again.
		List<Zombie> there = h.m_177100_().m_45976_(Zombie.class,
				new AABB(floor.m_7494_()).m_82400_(0.9D));
		return there.size() == 1 ? there.get(0) : null;
	}

	/** Read the warrior's tags aloud, for any assertion to quote. */
	private static String captain(Mob mob) {
		// A null link prints as nest "none" rather than failing, so the message can be built for a
		// zombie that has no nest.
		CompoundTag link = NestLink.tag(mob);
		return WarriorKind.of(mob) + ", health " + health(mob)
				+ ", hand " + mob.m_21205_() + ", head " + mob.m_6844_(EquipmentSlot.HEAD)
				+ ", banner of " + NestBanner.nestOf(mob.m_6844_(EquipmentSlot.CHEST))
				+ ", nest " + (link != null ? NestLink.read(link).nestId : "none");
	}

	@GameTest(m_177046_ = ARENA, m_177043_ = "sz_s1901_cap_health", m_177042_ = 100)
	public static void captainsComeOutWithSixtyHealth(GameTestHelper h) {
		setup(h);
		whenLoaded(h, () -> {
			ServerLevel level = h.m_177100_();
			// The configured value is checked first, so a later 60-health failure can be told
			// apart from a changed setting.
			h.m_246336_(SZConfig.warriorCaptainHealth() == 60,
					"warriors.captainHealth is not 60: " + SZConfig.warriorCaptainHealth());

			// Dressed on the Blood Moon.
			Zombie moon = made(h, 3, 3);
			Warriors.dressMoon(moon, WarriorKind.CAPTAIN);
			level.m_7967_(moon);
			h.m_246336_(WarriorKind.of(moon) == WarriorKind.CAPTAIN && has(moon, 60, 60),
					"The Blood Moon captain: " + health(moon));

			// Equipped as a nest's resident.
			long day = level.m_46468_() / 24000L;
			Nest n = WarriorTestKit.forgeNest(9951, level.m_46467_(), day);
			Zombie resident = made(h, 5, 3);
			Warriors.equipResident(resident, WarriorKind.CAPTAIN, n);
			level.m_7967_(resident);
			h.m_246336_(WarriorKind.of(resident) == WarriorKind.CAPTAIN && has(resident, 60, 60),
					"The resident captain: " + health(resident));

			// ONLY the captain changes: the other warriors keep 20.
			Zombie shield = made(h, 7, 3);
			Warriors.equipResident(shield, WarriorKind.SHIELDBEARER, n);
			level.m_7967_(shield);
			Zombie sword = made(h, 9, 3);
			Warriors.dressMoon(sword, WarriorKind.SWORDSMAN);
			level.m_7967_(sword);
			h.m_246336_(has(shield, 20, 20) && has(sword, 20, 20),
					"Not captains, yet: the shieldbearer " + health(shield)
							+ ", the swordsman " + health(sword));

			// Named by the warband itself: the captain among three sleepers, named on paper
			// and healed there.
			NestBank bank = new NestBank();
			// Three swordsman sleepers, each set to 8 health. Naming must promote one of them,
			// found by the captain suffix on his kind, and set his stored health to 20 without his
			// ever being in the world.
			NestBank.Sleeper[] s = new NestBank.Sleeper[3];
			for (int i = 0; i < s.length; i++) {
				s[i] = WarriorTestKit.kindSleeper(h, n, bank, WarriorKind.SWORDSMAN);
				SleeperGear.setHealth(s[i].nbt, 8);
			}
			String named = Warband.nameNow(n, bank, day);
			NestBank.Sleeper veteran = Arrays.stream(s)
					.filter(x -> x.kind.endsWith(WarriorKind.CAPTAIN.suffix())).findFirst().orElse(null);
			h.m_246336_(named != null && veteran != null && SleeperGear.health(veteran.nbt) == 20,
					"Not named and healed on paper: " + named + ", health "
							+ (veteran != null ? SleeperGear.health(veteran.nbt) : "-"));

			// Loaded into the world: a captain, at sixty.
			CompoundTag nbt = veteran.nbt.m_6426_();
			// Drops the zenrovel_nest entry from ForgeData so that the loaded zombie carries no
			// nest link and only his saved captain kind and health are tested.
			nbt.m_128469_("ForgeData").m_128473_("zenrovel_nest");
			Zombie out = load(h, nbt, 11, 3);
			h.m_246336_(WarriorKind.of(out) == WarriorKind.CAPTAIN && has(out, 60, 60),
					"The captain named on paper came out with " + health(out));

			// Discards every zombie this test made before passing, so none is left in the arena.
			for (Mob m : List.of(moon, resident, shield, sword, out)) m.m_146870_();
			h.m_177412_();
		});
	}

	@GameTest(m_177046_ = ARENA, m_177043_ = "sz_s1901_cap_share", m_177042_ = 100)
	public static void anOldCaptainKeepsHisShare(GameTestHelper h) {
		setup(h);
		whenLoaded(h, () -> {
			// A captain saved with 10 of 20 health.
			Zombie old = made(h, 3, 3);
			old.m_8061_(EquipmentSlot.CHEST, NestBanner.banner(NestBanner.BLOOD, -1));
			// 10 of the old maximum of 20 is half. When loaded with a maximum of 60, half is 30,
			// which is what the next check expects.
			old.m_21153_(10);
			CompoundTag before = saved(old);
			Zombie back = load(h, before, 3, 3);
			h.m_246336_(has(back, 30, 60), // the same share of 60
					"A captain from before 1.9.0.1 (10 of 20) came out with " + health(back));

			// Saved and loaded again: the share stays.
			CompoundTag after = saved(back);
			back.m_146870_();
			Zombie again = load(h, after, 5, 3);
			h.m_246336_(has(again, 30, 60), "Saved and loaded again: " + health(again));
			again.m_146870_();

			// With captainHealth = 20, as in 1.8.9.1, he is at half of twenty -- ten.
			SZConfig.testCaptainHealth = 20;
			// Loads the 30-of-60 save while the captain health override is 20. The result must be
			// 10 of 20 with no modifier under Warriors.CAPTAIN_HEALTH_ID on the attribute that is
			// checked.
			Zombie old1891 = load(h, after, 7, 3);
			h.m_246336_(has(old1891, 10, 20)
							&& old1891.m_21051_(Attributes.f_22276_).m_22111_(Warriors.CAPTAIN_HEALTH_ID) == null,
					"captainHealth = 20 is not 1.8.9.1's captain: " + health(old1891));
			old1891.m_146870_();
			// Restored here so that the warriors-off load below is not tested with the override of
			// 20.
			SZConfig.testCaptainHealth = -1;

			// With the warriors off, the captain plays EXACTLY as he played before them.
			SZConfig.testWarriors = false;
			Zombie off = load(h, after, 9, 3);
			h.m_246336_(has(off, 10, 20),
					"With the warriors off he kept the captain's health: " + health(off));
			off.m_146870_();
			h.m_177412_();
		});
	}

	@GameTest(m_177046_ = ARENA, m_177043_ = "sz_s1901_cap_rage", m_177042_ = 100)
	public static void hisRageStillBeginsBelowHalf(GameTestHelper h) {
		setup(h);
		// Clears the rage override before the settings load, so the rage the test measures comes
		// from the loaded settings.
		SZConfig.testCaptainRage = null;
		whenLoaded(h, () -> {
			ServerLevel level = h.m_177100_();
			// The egg spawn is checked for 60 of 60 before any damage, so the drop across 30 is
			// measured from a full captain.
			Zombie captain = CaptainEgg.spawn(level, h.m_177449_(new BlockPos(7, 2, 7)), null, null, false);
			h.m_246336_(captain != null && has(captain, 60, 60),
					"The egg's captain: " + (captain != null ? health(captain) : null));
			// Take off his leggings and boots.
			for (EquipmentSlot slot : List.of(EquipmentSlot.LEGS, EquipmentSlot.FEET)) {
				captain.m_8061_(slot, ItemStack.f_41583_);
			}

			float before = captain.m_21223_();
			// Up to 100 hits of 1.0, stopping as soon as he rages or his health reaches 2 or less.
			// The value before holds his health just before the last hit, so if each hit takes one
			// point, the hit from 30 to 29 starts the rage and before ends at 30.
			for (int hits = 0; hits < 100 && !CaptainRage.is(captain) && captain.m_21223_() > 2.0F; hits++) {
				before = captain.m_21223_();
				captain.f_19802_ = 0; // Let every hit land.
				captain.m_6469_(level.m_269111_().m_269264_(), 1.0F);
			}
			// The RAGE BEGINS as he falls below 30/60.
			h.m_246336_(CaptainRage.is(captain) && before >= 30.0F && captain.m_21223_() < 30.0F,
					"The rage did not begin as he fell below 30: raging " + CaptainRage.is(captain)
							+ ", health " + before + " -> " + health(captain));
			captain.m_146870_();
			h.m_177412_();
		});
	}

	@GameTest(m_177046_ = ARENA, m_177043_ = "sz_s1901_cap_egg", m_177042_ = 100)
	public static void eggCaptainJoinsACaptainlessNest(GameTestHelper h) {
		setup(h);
		whenLoaded(h, () -> {
			ServerLevel level = h.m_177100_();
			// The check below requires this nest to start with no captain; otherwise the egg would
			// have nothing to join.
			Nest n = RaidTestKit.dataNest(h, 40);
			NestBank bank = NestManager.bank(level, n);
			h.m_246336_(Warband.captains(n, bank) == 0, "(the test's nest has a captain already)");

			Player user = h.m_177368_();
			// Two eggs are given, so using one must leave a count of 1, which is checked further
			// on.
			ItemStack eggs = new ItemStack(ModItems.CAPTAIN_SPAWN_EGG.get(), 2);
			user.m_21008_(InteractionHand.MAIN_HAND, eggs);
			// The nest's bank is read again after the egg is used, so the count of captains
			// reflects the new member.
			Zombie captain = useEgg(h, user, 7, 7);
			h.m_246336_(captain != null, "No zombie came out of the egg");
			CompoundTag tag = NestLink.tag(captain);
			ItemStack chest = captain.m_6844_(EquipmentSlot.CHEST);
			h.m_246336_(WarriorKind.of(captain) == WarriorKind.CAPTAIN && has(captain, 60, 60)
							&& captain.m_21205_().m_150930_(Items.f_42383_) && !captain.m_6162_(),
					"Not a grown captain with a sword and 60 health: " + captain(captain));
			h.m_246336_(WarriorLook.of(captain.m_21205_(), captain.m_21206_(),
							captain.m_6844_(EquipmentSlot.HEAD), chest) == 12,
					"No tricorn and banner on his back: " + captain(captain));
			// Into the captainless nest: the nest's banner on his back, the nest's warband named.
			h.m_246336_(tag != null && NestLink.read(tag).nestId == n.id
							&& NestBanner.nestOf(chest) == n.id
							&& Warband.design(n).equals(NestBanner.designOf(chest)),
					"He did not join the nest with its banner: " + captain(captain));
			// Joining must also name the nest's warband on the current chronicle day, not only add
			// one captain.
			h.m_246336_(Warband.captains(n, bank) == 1 && n.warband.named == Chronicle.day(level),
					"The nest's captains " + Warband.captains(n, bank) + ", named on day " + n.warband.named);
			h.m_246336_(eggs.m_41613_() == 1, "The egg was not used up: " + eggs.m_41613_());

			// WITHOUT a nest to join: a wild zombie, with the war banner.
			Zombie wild = useEgg(h, user, 9, 7);
			h.m_246336_(wild != null && WarriorKind.of(wild) == WarriorKind.CAPTAIN && has(wild, 60, 60)
							&& NestLink.tag(wild) == null
							&& NestBanner.nestOf(wild.m_6844_(EquipmentSlot.CHEST)) == -2
							&& wild.m_21532_(),
					"The second egg's captain is not a wild one with the war banner: "
							+ (wild != null ? captain(wild) : null));

			// A second egg makes no second captain in the nest.
			h.m_246336_(Warband.captains(n, bank) == 1, "A second captain joined the nest: " + Warband.captains(n, bank));
			captain.m_146870_();
			wild.m_146870_();
			h.m_177412_();
		});
	}
}
