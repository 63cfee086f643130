/*
 * Game tests for the mod's namespace cover several features: a whip crack that unseats riders, the
 * whip's reach against a mounted target, the Cowboy's horse cloth, the shipped textures, model,
 * recipe and registrations, the translations of the listed keys and sounds, and the defence
 * command's report. Each test calls setup, then defers its body to ZenroVelTests.whenLoaded, and
 * ends through the helper's success call. The private helpers spawn a seated mount, replay a
 * throw's flight, search nested translatable components, lay and later restore floors, and read
 * JSON and PNG files from the classpath. The tests share static state: the SZConfig test flags and
 * the Cowboys counters (testThrows, testClothSends, testHits). The flags are set before each
 * crack, and later assertions rely on the counters' running totals.
 */
package com.zenrovel.test;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenrovel.SZConfig;
import com.zenrovel.command.DefenceCommands;
import com.zenrovel.command.HelpCommands;
import com.zenrovel.defence.BaseAlarm;
import com.zenrovel.defence.ShepherdDog;
import com.zenrovel.defence.WallBrace;
import com.zenrovel.defence.dog.DogPatrolGoal;
import com.zenrovel.entity.CowboyZombie;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.village.Cowboys;
import com.zenrovel.registry.ModEntities;
import com.zenrovel.registry.ModItems;
import com.zenrovel.warrior.NestBanner;
import com.zenrovel.warrior.Warband;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Game tests for the whip's throw, the Cowboy's horse cloth, the wall brace,
 * the shepherd dog and the defence command.
 */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class MastersTests
{
	/**
	 * Template name passed to every test below.
	 */
	private static final String ARENA = "arena";

	/**
	 * Prefix joined straight onto relative paths in png, so the trailing slash is required:
	 * "entity/x.png" becomes a full resource path.
	 */
	private static final String TEXTURES = "/assets/zenrovel/textures/";

	/** Where the player's horse stands, relative to the test's origin. */
	private static final int HORSE_X = 5;

	/**
	 * The horse sits at x 5 and the Cowboy at x 10 on the same row, z 8. A crack from the Cowboy
	 * therefore comes from the east, which is why the first throw is expected to go west, toward
	 * negative x.
	 */
	private static final int HORSE_Z = 8;

	/** Where the Cowboy stands, relative to the test's origin. */
	private static final int COWBOY_X = 10;

	/** Translation keys that have to exist in both languages. */
	static final List<String> KEYS_197 = List.of(
			"zenrovel.merc.second_wind",
			"subtitles.zenrovel.merc.riposte",
			"subtitles.zenrovel.merc.shield_bash",
			"subtitles.zenrovel.merc.second_wind",
			"zenrovel.help.tip.mercs.more",
			"item.zenrovel.wall_brace",
			"item.zenrovel.wall_brace.tip",
			"item.zenrovel.wall_brace.wear",
			"entity.zenrovel.wall_brace",
			"zenrovel.brace.no_wall",
			"zenrovel.brace.not_yours",
			"zenrovel.defence.mason.hold",
			"zenrovel.defence.mason.braced",
			"zenrovel.defence.mason.patched",
			"subtitles.zenrovel.brace.thud",
			"subtitles.zenrovel.brace.knocked",
			"subtitles.zenrovel.mason.trowel",
			"zenrovel.help.tip.brace",
			"zenrovel.help.tip.brace.text",
			"zenrovel.help.tip.brace.more",
			"zenrovel.defence.bell",
			"zenrovel.help.tip.villagers.more",
			"entity.zenrovel.shepherd_dog",
			"zenrovel.defence.dog.came",
			"zenrovel.defence.dog.scout",
			"subtitles.zenrovel.dog.sniff",
			"zenrovel.whip.thrown",
			"zenrovel.cmd.defence.head",
			"zenrovel.cmd.defence.none",
			"zenrovel.cmd.defence.base",
			"zenrovel.cmd.defence.home",
			"zenrovel.cmd.defence.away",
			"zenrovel.cmd.defence.masons",
			"zenrovel.cmd.defence.seconds",
			"zenrovel.cmd.defence.braces",
			"zenrovel.cmd.defence.days",
			"zenrovel.cmd.defence.bell",
			"zenrovel.cmd.defence.never",
			"zenrovel.cmd.defence.ago",
			"zenrovel.cmd.defence.dog",
			"zenrovel.cmd.defence.dog.here",
			"zenrovel.cmd.defence.dog.away",
			"zenrovel.cmd.defence.dog.due",
			"zenrovel.cmd.defence.dog.none",
			"zenrovel.help.cmd.defence",
			"zenrovel.help.cmd.defence.full",
			"zenrovel.help.cmd.defence.out");

	/** Sound events that need a translated subtitle and a registration. */
	static final List<String> SOUNDS_197 = List.of(
			"merc.riposte", "merc.shield_bash", "merc.second_wind",
			"brace.thud", "brace.knocked", "mason.trowel", "dog.sniff");

	/**
	 * Shared first step for every test, so each one starts from the same state that ZenroVelTests
	 * prepares.
	 */
	static void setup(GameTestHelper h)
	{
		ZenroVelTests.setup(h);
	}

	/** Spawns a mount of the given type at the horse's spot and seats the rider on it. */
	private static AbstractHorse mount(GameTestHelper h, Player rider,
			EntityType<? extends AbstractHorse> type, boolean ai)
	{
		// Spawns the mount in the test's own level. It fails the test, instead of throwing a null
		// pointer, when the entity type yields nothing.
		var level = h.m_177100_();
		AbstractHorse horse = (AbstractHorse) type.m_20615_(level);
		if (horse == null)
		{
			throw new GameTestAssertException("No " + type + " could be made");
		}
		// Relative test coordinates are turned into absolute ones. y 2 stands just above the floor
		// row at y 1 that floor() rewrites.
		BlockPos at = h.m_177449_(new BlockPos(HORSE_X, 2, HORSE_Z));
		// The +0.5 centres the horse on the block, so distances measured from the block centre
		// start near zero.
		horse.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, 0.0F, 0.0F);
		horse.m_5618_(0.0F);
		horse.m_5616_(0.0F);
		horse.m_30651_(true);
		horse.m_5853_(null);
		// The flag is inverted. ai true leaves the horse free to move, which only the first throw
		// test needs because it measures how far the horse bolts. Every other caller passes false
		// so the mount stays put.
		horse.m_21557_(!ai);
		horse.m_21530_();
		// Fixes the mount's movement speed, so the bolt distance checked later does not depend on
		// the breed's own value.
		horse.m_21051_(Attributes.f_22279_).m_22100_(0.25);
		level.m_7967_(horse);

		// Clears the rider's velocity, so a fling left over from an earlier crack does not follow
		// him onto the new mount.
		rider.m_20256_(Vec3.f_82478_);
		rider.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, 0.0F, 0.0F);
		// If the rider cannot be seated, the test fails here instead of later with a misleading
		// "not thrown" message.
		if (!rider.m_7998_(horse, true))
		{
			throw new GameTestAssertException("The player did not get on the " + type);
		}
		horse.m_7332_(rider);
		return horse;
	}

	/**
	 * Lets the throw fly, gravity then drag, until it comes down at
	 * {@code floorY}, and returns where it lands.
	 */
	static Vec3 landing(Vec3 from, Vec3 v, double floorY)
	{
		// Replays the throw tick by tick. Each tick moves first and then updates velocity, so the
		// first step uses the launch velocity unchanged.
		double x = from.f_82479_;
		double y = from.f_82480_;
		double z = from.f_82481_;
		double vx = v.f_82479_;
		double vy = v.f_82480_;
		double vz = v.f_82481_;
		// The loop is capped at 200 ticks. A throw that never comes down returns wherever it
		// stands after the last tick.
		for (int i = 0; i < 200; i++)
		{
			x += vx;
			y += vy;
			z += vz;
			// Stops on the first tick at or below the floor. The returned y is always floorY,
			// whatever depth was reached.
			if (y <= floorY)
			{
				break;
			}
			// Vertical speed takes 0.08 of gravity and then 0.98 drag, while horizontal speed
			// keeps 0.91 each tick. For example, vy 0.4 becomes (0.4 − 0.08) × 0.98 = 0.3136, and
			// vx −0.5 becomes −0.455.
			vy = (vy - 0.08) * 0.98;
			vx *= 0.91;
			vz *= 0.91;
		}
		return new Vec3(x, floorY, z);
	}

	/**
	 * Horizontal distance only, ignoring height. Points differing by 3 in x and 4 in z are 5
	 * apart.
	 */
	private static double flat(Vec3 a, Vec3 b)
	{
		double dx = a.f_82479_ - b.f_82479_;
		double dz = a.f_82481_ - b.f_82481_;
		return Math.sqrt(dx * dx + dz * dz);
	}

	/** How many of the lines the ear heard carry {@code key}. */
	private static int said(RaidTestKit.Ear ear, String key)
	{
		// Counts lines, not occurrences. A line that carries the key twice adds only 1.
		int n = 0;
		for (Component c : ear.said)
		{
			n += find(c, key) != null ? 1 : 0;
		}
		return n;
	}

	/** The translatable produced by {@code key}, at any depth. */
	static TranslatableContents find(Component c, String key)
	{
		// Only translatable contents are searched for a direct match and for arguments. Arguments
		// that are not components, such as numbers and strings, are skipped.
		if (c.m_214077_() instanceof TranslatableContents t)
		{
			if (t.m_237508_().equals(key))
			{
				return t;
			}
			// The search is depth-first: this component's arguments are searched before its
			// siblings.
			for (Object a : t.m_237523_())
			{
				if (a instanceof Component ac)
				{
					TranslatableContents f = find(ac, key);
					if (f != null)
					{
						return f;
					}
				}
			}
		}
		// Siblings are searched even when the contents are not translatable, so a literal line
		// with a translatable sibling still matches.
		for (Component s : c.m_7360_())
		{
			TranslatableContents f = find(s, key);
			if (f != null)
			{
				return f;
			}
		}
		return null;
	}

	/**
	 * Returns the first match in list order. On failure it prints every line's text, so the report
	 * shows what the command did say.
	 */
	private static TranslatableContents line(GameTestHelper h, List<Component> lines, String key)
	{
		for (Component c : lines)
		{
			TranslatableContents t = find(c, key);
			if (t != null)
			{
				return t;
			}
		}
		throw new GameTestAssertException("No " + key + " line in "
				+ lines.stream().map(Component::getString).toList());
	}

	private static String arg(TranslatableContents t, int i)
	{
		// The index is used unchecked. Arguments that are not components go through
		// String.valueOf, so a count of 1 comes back as "1", which is what the tests compare
		// against.
		Object a = t.m_237523_()[i];
		return a instanceof Component c ? c.getString() : String.valueOf(a);
	}

	/** Lays a floor, and hands back what was standing on it. */
	private static List<BlockState> floor(GameTestHelper h, int x0, int x1, int z0, int z1,
			BlockState state)
	{
		// Old states are recorded x-major and then z. restore reads them back in the same order,
		// so it must be given exactly the same bounds.
		List<BlockState> old = new ArrayList<>();
		for (int x = x0; x <= x1; x++)
		{
			for (int z = z0; z <= z1; z++)
			{
				// Only the y 1 row is rewritten, in test-relative coordinates, which is the row
				// under the mount placed at y 2.
				BlockPos at = new BlockPos(x, 1, z);
				old.add(h.m_177232_(at));
				h.m_177252_(at, state);
			}
		}
		return old;
	}

	private static void restore(GameTestHelper h, int x0, int x1, int z0, int z1,
			List<BlockState> old)
	{
		// The list must hold (x1 − x0 + 1) × (z1 − z0 + 1) states, one for each cell, in floor()'s
		// order.
		int i = 0;
		for (int x = x0; x <= x1; x++)
		{
			for (int z = z0; z <= z1; z++)
			{
				h.m_177252_(new BlockPos(x, 1, z), old.get(i++));
			}
		}
	}

	static Map<String, String> lang(String name)
	{
		// Delegates to the shared kit, so these tests read the same language maps as the other
		// test classes.
		return SecretTestKit.lang(name);
	}

	private static JsonObject json(String path)
	{
		// Returns null when the resource is missing or unreadable. A top-level value that is not
		// an object makes Gson's getAsJsonObject throw instead.
		try (InputStream in = MastersTests.class.getResourceAsStream(path))
		{
			return in == null ? null
					: JsonParser.parseReader(new InputStreamReader(in,
							StandardCharsets.UTF_8)).getAsJsonObject();
		}
		catch (IOException e)
		{
			return null;
		}
	}

	private static BufferedImage png(String path)
	{
		// Returns null for a missing file. ImageIO.read also returns null when no reader
		// recognises the bytes.
		try (InputStream in = MastersTests.class.getResourceAsStream(TEXTURES + path))
		{
			return in == null ? null : ImageIO.read(in);
		}
		catch (IOException e)
		{
			return null;
		}
	}

	/** Every placeholder a translation takes: {@code %s} and {@code %n$s}. */
	private static final Pattern ARG = Pattern.compile("%(?:(\\d+)\\$)?s");

	static TreeSet<Integer> args(String format)
	{
		// Collects the argument positions a format uses, so two languages can be compared by which
		// arguments they reference, not by wording.
		TreeSet<Integer> out = new TreeSet<>();
		// Escaped percent signs are removed first, so "%%s" leaves just "s" and adds nothing.
		Matcher m = ARG.matcher(format.replace("%%", ""));
		int next = 0;
		while (m.find())
		{
			// An unnumbered %s takes the next position starting at 1, while a numbered one uses
			// its own number and does not advance the count. "%2$s of %s %s" gives 2, 1, 2, which
			// collapses to {1, 2}. The set ignores order and repeats.
			out.add(m.group(1) != null ? Integer.parseInt(m.group(1)) : ++next);
		}
		return out;
	}

	/**
	 * The whip's crack throws a mounted rider off, away from lava where it
	 * can, and the mount bolts from the Cowboy.
	 */
	@GameTest(m_177046_ = ARENA, m_177043_ = "sz_197_masters_throw", m_177042_ = 500)
	public static void whipThrowsTheRiderOff(GameTestHelper h)
	{
		setup(h);

		ZenroVelTests.whenLoaded(h, () ->
		{
			VillageTestKit.on190();
			// Disarm is switched off so that unseating is the only crack effect observed. A null
			// throw flag leaves the throw on, as the mule check later confirms.
			SZConfig.testWhipDisarms = false;
			SZConfig.testWhipThrow = null;

			CowboyZombie c = VillageTestKit.cowboy(h, COWBOY_X, 2, 8);
			// The Cowboy gets the same flag that mount() sets with !ai, so it stays still and
			// cracks only when Cowboys.crack is called.
			c.m_21557_(true);
			// The player is an Ear at the horse's spot, so every chat line sent to him is
			// collected for the said() counts.
			RaidTestKit.Ear player = RaidTestKit.ear(h, HORSE_X, HORSE_Z, false);
			BlockPos at = h.m_177449_(new BlockPos(HORSE_X, 2, HORSE_Z));
			// Block centre under the mount, used as the reference point for landing and bolting
			// distances.
			Vec3 middle = Vec3.m_82539_(at);

			// A crack that reaches throws him up and west.
			AbstractHorse horse = mount(h, player, EntityType.f_20457_, true);
			h.m_246336_(player.m_20159_(), "The player is not riding");
			Cowboys.crack(c, player, 5.0);

			// Position and velocity are read straight after the crack, before any tick can move
			// him, so landing() starts from the launch.
			Vec3 seat = player.m_20182_();
			Vec3 v = player.m_20184_();
			h.m_246336_(!player.m_20159_(),
					"The crack beside his horse did not throw the rider");
			h.m_246336_(Cowboys.testThrows == 1, "Throws " + Cowboys.testThrows);
			h.m_246336_(said(player, "zenrovel.whip.thrown") == 1,
					"No «The Cowboy whipped you out of the saddle!»");
			// West is negative x, away from the Cowboy at x 10. z must stay near zero because both
			// stand on row z 8.
			h.m_246336_(v.f_82479_ < -0.2 && Math.abs(v.f_82481_) < 0.05
					&& v.f_82480_ > 0.2, "Flung " + v + ", not west and up");
			// The landing is simulated down to the standing level. It must fall 1.5 to 3.5 blocks
			// from the horse: clear of it, but not flung far.
			double land = flat(landing(seat, v, at.m_123342_()), middle);
			h.m_246336_(land >= 1.5 && land <= 3.5,
					"He lands " + land + " from the horse's middle"
					+ " (from " + seat + ", " + v + ")");

			// His horse bolts from the Cowboy.
			h.m_246336_(horse.m_21188_() == c,
					"The horse does not flee the Cowboy: " + horse.m_21188_());
			// A one-element array so the per-tick lambda can update it. It keeps the farthest
			// distance reached while the horse is alive.
			double[] far = { 0.0 };
			h.m_177423_(() ->
			{
				if (horse.m_6084_())
				{
					far[0] = Math.max(far[0], flat(horse.m_20182_(), middle));
				}
			});

			// Lava to the west: he is thrown east instead.
			List<List<BlockState>> floors = new ArrayList<>();
			// Runs 100 ticks later, giving the first horse time to bolt before its distance is
			// checked and it is removed.
			h.m_177425_().m_177546_(Math.toIntExact(100L), () ->
			{
				h.m_246336_(far[0] >= 3.0, "The horse only went " + far[0] + " off");
				horse.m_146870_();

				// Lava under x 2 to 4 covers the west side of the horse at x 5. The old blocks are
				// saved for restoring at the end.
				floors.add(floor(h, 2, 4, 7, 9, Blocks.f_49991_.m_49966_()));
				// Cleared before each crack, so every said() count covers only the latest crack.
				player.said.clear();
				AbstractHorse second = mount(h, player, EntityType.f_20457_, false);
				Cowboys.crack(c, player, 5.0);
				Vec3 v2 = player.m_20184_();
				// testThrows is cumulative across the test, so a second throw makes it 2.
				h.m_246336_(!player.m_20159_() && Cowboys.testThrows == 2,
						"Not thrown with lava west: riding " + player.m_20159_()
						+ ", throws " + Cowboys.testThrows);
				h.m_246336_(v2.f_82479_ > 0.2 && Math.abs(v2.f_82481_) < 0.05,
						"Flung " + v2 + " with lava west, not east");
				Vec3 land2 = landing(player.m_20182_(), v2, at.m_123342_());
				h.m_246336_(land2.f_82479_ > at.m_123341_() + 1.5,
						"He lands at " + land2 + ", not east of the horse");
				second.m_146870_();

				// Lava both ways: he is put down, not flung.
				floors.add(floor(h, 7, 8, 7, 9, Blocks.f_49991_.m_49966_()));
				player.said.clear();
				AbstractHorse third = mount(h, player, EntityType.f_20457_, false);
				Cowboys.crack(c, player, 5.0);
				Vec3 v3 = player.m_20184_();
				h.m_246336_(!player.m_20159_() && Cowboys.testThrows == 2,
						"Lava both ways: riding " + player.m_20159_() + ", throws "
						+ Cowboys.testThrows);
				h.m_246336_(Math.abs(v3.f_82479_) < 0.05 && Math.abs(v3.f_82481_) < 0.05,
						"Flung " + v3 + " with lava both ways");
				h.m_246336_(said(player, "zenrovel.whip.thrown") == 1,
						"Not told with lava both ways");
				third.m_146870_();
				// The east floor, index 1, is restored before the west one, index 0. The areas do
				// not overlap, so each list goes back to its own bounds.
				restore(h, 7, 8, 7, 9, floors.get(1));
				restore(h, 2, 4, 7, 9, floors.get(0));
			}).m_177546_(2, () ->
			{
				// With whipThrowsRider off the rider is only put down.
				SZConfig.testWhipThrow = false;
				player.said.clear();
				AbstractHorse fourth = mount(h, player, EntityType.f_20457_, false);
				Cowboys.crack(c, player, 5.0);
				Vec3 v4 = player.m_20184_();
				h.m_246336_(!player.m_20159_(),
						"whipThrowsRider off: the rider was not put down (1.9.0)");
				h.m_246336_(Cowboys.testThrows == 2 && Math.abs(v4.f_82479_) < 0.05
						&& said(player, "zenrovel.whip.thrown") == 0,
						"whipThrowsRider off: throws " + Cowboys.testThrows
						+ ", flung " + v4 + ", told " + player.said.size());
				h.m_246336_(fourth.m_21188_() == null,
						"whipThrowsRider off: the horse bolts");
				fourth.m_146870_();

				// A mule's rider is thrown too.
				SZConfig.testWhipThrow = null;
				AbstractHorse mule = mount(h, player, EntityType.f_20503_, false);
				Cowboys.crack(c, player, 5.0);
				Vec3 v5 = player.m_20184_();
				h.m_246336_(!player.m_20159_() && Cowboys.testThrows == 3
						&& v5.f_82479_ < -0.2,
						"The mule's rider: riding " + player.m_20159_() + ", throws "
						+ Cowboys.testThrows + ", flung " + v5);
				h.m_246336_(said(player, "zenrovel.whip.thrown") == 1
						&& mule.m_21188_() == c,
						"The mule's rider not told or the mule does not bolt");
				mule.m_146870_();
			}).m_177543_();
		});
	}

	@GameTest(m_177046_ = ARENA, m_177043_ = "sz_197_masters_reach", m_177042_ = 400)
	public static void whipReachesAMountedTarget(GameTestHelper h)
	{
		setup(h);

		ZenroVelTests.whenLoaded(h, () ->
		{
			VillageTestKit.on190();
			SZConfig.testWhipDisarms = false;
			SZConfig.testWhipThrow = null;

			RaidTestKit.Ear player = RaidTestKit.ear(h, HORSE_X, HORSE_Z, false);
			// The horse sits at x 5 and the Cowboy at x 10, so the rider is more than 4.5 away,
			// while the horse's box is within 4.5. The assertion guards that layout before the
			// crack is tested.
			mount(h, player, EntityType.f_20457_, false);
			CowboyZombie c = VillageTestKit.cowboy(h, COWBOY_X, 2, 8);
			// It does not chase, so any distance measured below is from the
			// crack and not a walk before it.
			c.m_21051_(Attributes.f_22279_).m_22100_(0.0);

			double to = c.m_20270_(player);
			double box = Cowboys.reach(c, player);
			h.m_246336_(to > 4.5 && box <= 4.5,
					"The rider is " + to + " off, his horse's box " + box
					+ ": the test needs him out of the old reach and in the new");
			// On foot the reach is the plain distance.
			Zombie foot = MastersTestKit.zombie(h, 6, 12);
			h.m_246336_(Math.abs(Cowboys.reach(c, foot) - c.m_20270_(foot)) < 1.0E-6,
					"On foot the reach changed: " + Cowboys.reach(c, foot)
					+ " vs " + c.m_20270_(foot));
			foot.m_146870_();

			// Start point for checking later that the Cowboy cracked from where it stood.
			Vec3 from = c.m_20182_();
			c.m_6710_(player);

			// Counts each time the Cowboy enters pose 3.
			int[] cracks = { 0 };
			// Holds the previous tick's pose, so only a change into pose 3 counts. Staying in pose
			// 3 for several ticks counts once.
			byte[] last = { 0 };
			h.m_177423_(() ->
			{
				byte pose = c.cowboyPose();
				cracks[0] += pose == 3 && last[0] != pose ? 1 : 0;
				last[0] = pose;
			});
			// Waits until at least one crack has been seen, then checks the hit, the position and
			// the unseating two ticks later, giving the crack time to land.
			h.m_177425_().m_177552_(() -> h.m_246336_(cracks[0] >= 1,
					"(no crack yet)"))
					.m_177546_(2, () ->
					{
						h.m_246336_(Cowboys.testHits >= 1,
								"The crack did not hit the rider (hits " + Cowboys.testHits + ")");
						h.m_246336_(flat(c.m_20182_(), from) < 0.5, "The Cowboy came "
								+ flat(c.m_20182_(), from) + " closer");
						h.m_246336_(!player.m_20159_(), "The rider was not thrown off");
					}).m_177543_();
		});
	}

	/** The Cowboy's horse wears its nest's colour, and players are sent it. */
	@GameTest(m_177046_ = ARENA, m_177043_ = "sz_197_masters_cloth", m_177042_ = 200)
	public static void cowboyHorseWearsTheNestsCloth(GameTestHelper h)
	{
		setup(h);

		ZenroVelTests.whenLoaded(h, () ->
		{
			ServerLevel level = h.m_177100_();
			VillageTestKit.on190();
			Nest n = VillageTestKit.nest(h, -150, 1, 0);
			DyeColor colour = NestBanner.base(Warband.design(n));
			NestBank bank = NestManager.bank(level, n);
			// A stall record with 30 health goes into the nest's bank before Cowboys.mount is
			// called, so the bank holds one horse entry.
			CompoundTag stall = new CompoundTag();
			stall.m_128350_("Health", 30.0F);
			bank.horses.add(stall);

			CowboyZombie c = VillageTestKit.cowboy(h, COWBOY_X - 2, 2, 8);
			c.m_21557_(true);
			// The counter must start at 0, so every later check of testClothSends counts only
			// sends made in this test.
			h.m_246336_(Cowboys.testClothSends == 0, "Cloth sent before: "
					+ Cowboys.testClothSends);
			h.m_246336_(Cowboys.mount(level, n, c), "The Cowboy did not mount");
			AbstractHorse horse = Cowboys.mountOf(c);
			h.m_246336_(horse != null, "No horse under the Cowboy");

			// The cloth is the nest's colour, stored on the horse.
			h.m_246336_(Cowboys.cloth(horse) == colour.m_41060_()
					&& horse.getPersistentData().m_128469_("zenrovel_mount")
							.m_128451_("Cloth") == colour.m_41060_(),
					"The cloth " + Cowboys.cloth(horse) + ", not the nest's " + colour);
			// Sent once when mounted and once to each player that starts
			// tracking the horse; never for a plain horse.
			h.m_246336_(Cowboys.testClothSends == 1, "Sends when mounted: "
					+ Cowboys.testClothSends);
			ServerPlayer p = ZenroVelTests.realPlayer(h, 3, 3);
			int before = Cowboys.testClothSends;
			// Posting the tracking event directly stands in for a player starting to see the
			// horse. Exactly one more send is expected.
			MinecraftForge.EVENT_BUS.post(new PlayerEvent.StartTracking(p, horse));
			h.m_246336_(Cowboys.testClothSends == before + 1, "Sends when a player starts seeing it: "
					+ before + " -> " + Cowboys.testClothSends);
			AbstractHorse plain = (AbstractHorse) h.m_177168_(
					EntityType.f_20457_, 13, 2, 13);
			int plainBefore = Cowboys.testClothSends;
			MinecraftForge.EVENT_BUS.post(new PlayerEvent.StartTracking(p, plain));
			// A horse with no Cowboy reports cloth −1, and tracking it sends nothing.
			h.m_246336_(Cowboys.testClothSends == plainBefore
					&& Cowboys.cloth(plain) == -1, "A plain horse's cloth was sent: "
					+ plainBefore + " -> " + Cowboys.testClothSends);

			// No nest gives the default; a dead Cowboy's horse loses the cloth.
			int dead = Cowboys.testClothSends;
			// A nest argument of 0 must resolve to CLOTH_DEFAULT.
			h.m_246336_(Cowboys.clothOf(level, 0) == Cowboys.CLOTH_DEFAULT,
					"No nest: " + Cowboys.clothOf(level, 0));
			// After the Cowboy dies, its horse reports cloth −1, and exactly one send announces
			// the change.
			c.m_6074_();
			h.m_246336_(Cowboys.cloth(horse) == -1
					&& Cowboys.testClothSends == dead + 1,
					"The dead Cowboy's horse: cloth " + Cowboys.cloth(horse)
					+ ", sends " + dead + " -> " + Cowboys.testClothSends);
			horse.m_146870_();
			plain.m_146870_();
			h.m_177412_();
		});
	}

	/**
	 * The new textures exist at their sizes, the item model and the wall
	 * brace recipe are right, and the brace and the dog are registered.
	 */
	@GameTest(m_177046_ = ARENA, m_177043_ = "sz_197_masters_looks", m_177042_ = 100)
	public static void mastersLooksAreShipped(GameTestHelper h)
	{
		setup(h);

		ZenroVelTests.whenLoaded(h, () ->
		{
			ServerLevel level = h.m_177100_();
			// Expected width and height for each texture, in pixels.
			Map<String, int[]> sizes = new HashMap<>();
			sizes.put("entity/wall_brace.png", new int[] { 64, 64 });
			sizes.put("entity/wall_brace_worn.png", new int[] { 64, 64 });
			sizes.put("entity/mason_trowel.png", new int[] { 32, 16 });
			sizes.put("entity/shepherd_dog.png", new int[] { 64, 32 });
			sizes.put("entity/cowboy_cloth.png", new int[] { 64, 64 });
			sizes.put("entity/cowboy_cloth_trim.png", new int[] { 64, 64 });
			sizes.put("item/wall_brace.png", new int[] { 16, 16 });
			Map<String, BufferedImage> images = new HashMap<>();
			for (Map.Entry<String, int[]> e : sizes.entrySet())
			{
				BufferedImage img = png(e.getKey());
				// The null check comes first, and the failed assertion throws, so getWidth is
				// never called on a missing image.
				h.m_246336_(img != null, "No " + e.getKey() + " in the jar");
				h.m_246336_(img.getWidth() == e.getValue()[0]
						&& img.getHeight() == e.getValue()[1],
						e.getKey() + " is " + img.getWidth() + "x" + img.getHeight());
				images.put(e.getKey(), img);
			}

			// The cloth paints only the lower half of the sheet, and the trim
			// only where the cloth is painted.
			BufferedImage cloth = images.get("entity/cowboy_cloth.png");
			BufferedImage trim = images.get("entity/cowboy_cloth_trim.png");
			int wool = 0;
			for (int x = 0; x < 64; x++)
			{
				for (int y = 0; y < 64; y++)
				{
					// The top byte of the ARGB value is alpha. >>> keeps it unsigned, so any
					// non-zero alpha counts as painted.
					boolean painted = (cloth.getRGB(x, y) >>> 24) != 0;
					wool += painted ? 1 : 0;
					// Painted texels are allowed only from row 32 down, the lower half of the
					// 64-row sheet.
					h.m_246336_(!painted || y >= 32,
							"The cloth paints (" + x + ", " + y + "), off the horse's body");
					// Every trim texel must sit on a painted cloth texel.
					h.m_246336_((trim.getRGB(x, y) >>> 24) == 0 || painted,
							"A stud off the wool at (" + x + ", " + y + ")");
				}
			}
			// At least 100 painted texels, so an almost empty sheet fails too.
			h.m_246336_(wool >= 100, "The cloth has only " + wool + " texels");

			BufferedImage dog = images.get("entity/shepherd_dog.png");
			// The texel at (2, 6) must be opaque.
			h.m_246336_((dog.getRGB(2, 6) >>> 24) != 0, "The dog's head face is clear");

			JsonObject item = json("/assets/zenrovel/models/item/wall_brace.json");
			h.m_246336_(item != null && "zenrovel:item/wall_brace"
					.equals(item.getAsJsonObject("textures").get("layer0").getAsString()),
					"The wall_brace item model: " + item);
			Optional<? extends Recipe<?>> recipe = level.m_7465_().m_44043_(
					new ResourceLocation("zenrovel", "wall_brace"));
			h.m_246336_(recipe.isPresent()
					&& recipe.get().m_6671_() == RecipeType.f_44107_,
					"No wall_brace crafting recipe");
			ItemStack out = recipe.get().m_8043_(level.m_9598_());
			h.m_246336_(out.m_150930_(ModItems.WALL_BRACE.get()) && out.m_41613_() == 2,
					"The recipe makes " + out);
			// The ingredients are read as a 3×3 grid in row order: 0, 4 and 8 are one diagonal, 2
			// and 6 the other corners, and 1, 3, 5 and 7 the edges.
			List<Ingredient> cells = recipe.get().m_7527_();
			h.m_246336_(cells.size() == 9, "The recipe has " + cells.size() + " cells");
			for (int i : new int[] { 0, 4, 8 })
			{
				// Two different items are tried, so a cell that takes only one kind of log fails.
				h.m_246336_(cells.get(i).test(new ItemStack(Items.f_41837_))
						&& cells.get(i).test(new ItemStack(Items.f_41838_)),
						"Cell " + i + " does not take any log");
			}
			for (int i : new int[] { 2, 6 })
			{
				h.m_246336_(cells.get(i).test(new ItemStack(Items.f_42416_)),
						"Cell " + i + " does not take iron");
			}
			for (int i : new int[] { 1, 3, 5, 7 })
			{
				h.m_246336_(cells.get(i).m_43947_(), "Cell " + i + " is not empty");
			}

			// Both entity types must have a registry key.
			h.m_246336_(ForgeRegistries.ENTITY_TYPES.getKey(ModEntities.WALL_BRACE.get()) != null
					&& ForgeRegistries.ENTITY_TYPES.getKey(ModEntities.SHEPHERD_DOG.get()) != null,
					"The brace or the dog is not registered");
			h.m_177412_();
		});
	}

	/**
	 * Every new key is in both languages with the same placeholders, every
	 * new sound has a translated subtitle and is registered, and the help
	 * hovers name the new helpers.
	 */
	@GameTest(m_177046_ = ARENA, m_177043_ = "sz_197_masters_texts", m_177042_ = 100)
	public static void everyNew197TextHasBothLanguages(GameTestHelper h)
	{
		setup(h);

		ZenroVelTests.whenLoaded(h, () ->
		{
			Map<String, String> en = lang("en_us");
			Map<String, String> ru = lang("ru_ru");
			List<String> problems = new ArrayList<>();
			for (String key : KEYS_197)
			{
				String e = en.get(key);
				String r = ru.get(key);
				// A key missing from both languages is reported only as missing from en_us, and
				// placeholders are compared only when both texts exist.
				if (e == null || e.isBlank())
				{
					problems.add("en_us has no " + key);
				}
				else if (r == null || r.isBlank())
				{
					problems.add("ru_ru has no " + key);
				}
				else if (!args(e).equals(args(r)))
				{
					problems.add(key + ": en " + args(e) + ", ru " + args(r));
				}
			}
			JsonObject sounds = json("/assets/zenrovel/sounds.json");
			h.m_246336_(sounds != null, "No sounds.json in the jar");
			for (String name : SOUNDS_197)
			{
				JsonElement s = sounds.get(name);
				// Yields a subtitle only when the entry exists and has a "subtitle" field.
				String subtitle = s != null && s.getAsJsonObject().has("subtitle")
						? s.getAsJsonObject().get("subtitle").getAsString() : null;
				if (subtitle == null)
				{
					problems.add("sounds.json: no " + name + " or its subtitle");
				}
				else if (!en.containsKey(subtitle) || !ru.containsKey(subtitle))
				{
					problems.add("the subtitle " + subtitle + " is not in both languages");
				}
				// Registration is checked whatever the subtitle check found, so one sound can add
				// two problems.
				if (!ForgeRegistries.SOUND_EVENTS.containsKey(
						new ResourceLocation("zenrovel", name)))
				{
					problems.add("the sound event " + name + " is not registered");
				}
			}
			// Every problem is reported together in one failure, not just the first.
			h.m_246336_(problems.isEmpty(), String.join("; ", problems));

			h.m_246336_(HelpCommands.TIPS.contains("brace"), "No brace tip in the help");
			String enMore = en.get("zenrovel.help.tip.villagers.more");
			String ruMore = ru.get("zenrovel.help.tip.villagers.more");
			// The English hover must name the mason, the dog and the braces. The Russian checks
			// below require the same three words in that language.
			h.m_246336_(enMore.contains("mason") && enMore.contains("dog")
					&& enMore.contains("Braces"), "The villagers' hover (en) misses the mason, the dog or the braces");
			h.m_246336_(ruMore.contains("Каменщик") && ruMore.contains("пёс")
					&& ruMore.contains("Подпорки"), "The villagers' hover (ru) misses the mason, the dog or the braces");
			h.m_246336_(en.get("zenrovel.help.tip.brace.more").contains("mason"),
					"The braces' hover does not name the mason");

			// The Russian mercenaries' hover must still reference argument 7.
			h.m_246336_(ru.get("zenrovel.help.tip.mercs.more").contains("%7$s"),
					"The mercenaries' hover lost the man-at-arms' health");
			h.m_177412_();
		});
	}

	@GameTest(m_177046_ = ARENA, m_177043_ = "sz_197_masters_cmd", m_177042_ = 200)
	public static void defenceCommandListsTheHelpers(GameTestHelper h)
	{
		setup(h);

		ZenroVelTests.whenLoaded(h, () ->
		{
			MastersTestKit.on197(h, 2000L);
			// Resets the shared patrol counter before the dog is spawned.
			DogPatrolGoal.testPatrol = 0;
			ServerLevel level = h.m_177100_();

			// A base with its owner in it, a mason and a dog.
			ServerPlayer owner = MercTestKit.owner(h, 13, 13, 8, 8);
			BlockPos base = MastersTestKit.at(h, 8, 8);
			Villager mason = MercTestKit.villager(h, 12, 4, VillagerProfession.f_35595_, 2);
			ShepherdDog dog = MastersTestKit.dog(h, owner, base, 3, 12);
			// A wall for the brace to lean on.
			for (int z = 6; z <= 10; z++)
			{
				for (int y = 2; y <= 3; y++)
				{
					h.m_177245_(new BlockPos(3, y, z), Blocks.f_50652_);
				}
			}
			// A brace two hits from worn.
			WallBrace brace = ModEntities.WALL_BRACE.get().m_20615_(level);
			h.m_246336_(brace != null, "No brace was made");
			// The brace is given two fewer hits than the configured limit and belongs to the
			// player. The report must therefore count it as the players' (1), not the mason's (0),
			// and as worn (1).
			brace.setUp(h.m_177449_(new BlockPos(4, 2, 8)), Direction.WEST, (byte) 0,
					owner.m_20148_(), base, SZConfig.defenceBraceHits() - 2, 0L);
			level.m_7967_(brace);

			// The command tree must contain zenrovel → defence.
			h.m_246336_(level.m_7654_().m_129892_().m_82094_().getRoot()
					.getChild("zenrovel") != null
					&& level.m_7654_().m_129892_().m_82094_().getRoot().getChild("zenrovel")
							.getChild("defence") != null, "No /zenrovel defence");

			List<Component> lines = DefenceCommands.lines(level.m_7654_().m_129893_(), owner);
			TranslatableContents head = line(h, lines, "zenrovel.cmd.defence.head");
			// Argument 1 of the header is the number of bases: one.
			h.m_246336_("1".equals(arg(head, 1)), "Bases: " + arg(head, 1));
			// The second line must mark the base owner as at home.
			h.m_246336_(find(lines.get(1), "zenrovel.cmd.defence.home") != null,
					"The base's owner is not at home: " + lines.get(1).getString());
			// Masons are a count; braces split into the mason's, the players' and worn.
			TranslatableContents masons = line(h, lines, "zenrovel.cmd.defence.masons");
			h.m_246336_("1".equals(arg(masons, 0)), "Masons " + arg(masons, 0));
			TranslatableContents braces = line(h, lines, "zenrovel.cmd.defence.braces");
			h.m_246336_("0".equals(arg(braces, 0)) && "1".equals(arg(braces, 1))
					&& "1".equals(arg(braces, 2)), "Braces: the mason's " + arg(braces, 0)
					+ ", the players' " + arg(braces, 1) + ", worn " + arg(braces, 2));
			// No bell has rung yet, so the "never" line must appear.
			line(h, lines, "zenrovel.cmd.defence.never");
			line(h, lines, "zenrovel.cmd.defence.days");
			// The dog's position, as "x y z".
			TranslatableContents where = line(h, lines, "zenrovel.cmd.defence.dog.here");
			BlockPos at = dog.m_20183_();
			h.m_246336_(arg(where, 0).equals(at.m_123341_() + " " + at.m_123342_() + " "
					+ at.m_123343_()), "The dog is said to be at " + arg(where, 0) + ", not " + at);

			// Once the bell has rung, the command says how long ago.
			BaseAlarm.rang(level, base);
			List<Component> after = DefenceCommands.lines(level.m_7654_().m_129893_(), owner);
			line(h, after, "zenrovel.cmd.defence.ago");
			// Building the report twice must leave the mason and the brace alive.
			h.m_246336_(mason.m_6084_() && brace.m_6084_(),
					"The mason or the brace is gone");
			h.m_177412_();
		});
	}

}
