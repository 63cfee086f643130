package com.zenrovel.test;

import com.zenrovel.SZConfig;
import com.zenrovel.effect.StunnedEffect;
import com.zenrovel.entity.ButcherZombie;
import com.zenrovel.entity.GrieferZombie;
import com.zenrovel.entity.MeatHook;
import com.zenrovel.registry.ModEntities;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@PrefixGameTestTemplate(false)
@GameTestHolder("zenrovel")
public class ZenroVelTests {

	// ===== Aisle loot stealing =====

	/**
	 * A stack of two chests at the end of a one-block-wide aisle: the Griefer must still reach
	 * the bottom chest's loot.
	 */
	@GameTest(m_177046_ = "arena", m_177043_ = "sz_griefer_aisle", m_177042_ = 900)
	public static void grieferReachesTheBottomChestOfAStackFromAnAisle(GameTestHelper h) {
		setup(h);

		for (int x = 3; x <= 12; x++)
			for (int y = 2; y <= 3; y++) {
				h.m_177107_(x, y, 7, Blocks.f_50222_);
				// Leaving x 8 out of the z 9 wall opens a gap where the chest stack sits at the
				// aisle's end.
				if (x != 8)
					h.m_177107_(x, y, 9, Blocks.f_50222_);
			}

		// Bottom of the stack – the chest with the loot – with a second chest on top.
		lootChest(h, 8, 9, new ItemStack(Items.f_42415_, 1));
		// Placed after the loot chest so it lands on top and the Griefer has to get to the bottom
		// chest beneath it.
		h.m_177245_(new BlockPos(8, 3, 9), Blocks.f_50087_);

		GrieferZombie griefer = (GrieferZombie) h.m_177168_(ModEntities.GRIEFER.get(), 3, 2, 8);

		h.m_177361_(() -> h.m_246336_(
			griefer.m_21205_().m_150930_(Items.f_42415_),
			"The Griefer could not reach the bottom chest of the stack" + describe(h, griefer)));
	}

	// ===== Butcher and sheep =====

	/**
	 * A sheep in a closed pen: the Butcher, set on it, gets in while the sheep runs around.
	 */
	@GameTest(m_177046_ = "arena", m_177043_ = "sz_butcher_sheep_pen", m_177042_ = 1800)
	public static void butcherBreaksIntoAPenWhileTheSheepRunsAround(GameTestHelper h) {
		setup(h);

		// A closed 6x6 pen on top of the floor.
		for (int x = 8; x <= 13; x++)
			for (int z = 5; z <= 10; z++)
				if (x == 8 || x == 13 || z == 5 || z == 10)
					h.m_177107_(x, 2, z, Blocks.f_50132_);

		Sheep sheep = (Sheep) h.m_177168_(EntityType.f_20520_, 10, 2, 7);
		ButcherZombie butcher = (ButcherZombie) h.m_177168_(ModEntities.BUTCHER.get(), 2, 2, 13);
		butcher.m_6710_(sheep);

		h.m_177361_(() -> h.m_246336_(!sheep.m_6084_(),
			"The Butcher did not get into the pen" + describe(h, butcher)));
	}


	// ===== Back doors =====

	/**
	 * A house whose only door is on the far side: the Griefer walks around to it and goes in.
	 */
	@GameTest(m_177046_ = "arena", m_177043_ = "sz_griefer_back_door", m_177042_ = 3000)
	public static void grieferFindsTheDoorAroundTheBack(GameTestHelper h) {
		setup(h);
		woodenHouse(h);
		lootChest(h, 12, 10, new ItemStack(Items.f_42388_), new ItemStack(Items.f_42579_, 5));

		GrieferZombie griefer = (GrieferZombie) h.m_177168_(ModEntities.GRIEFER.get(), 3, 2, 13);

		h.m_177361_(() -> h.m_246336_(
			griefer.m_21205_().m_150930_(Items.f_42388_),
			"The Griefer did not find its way in" + describe(h, griefer)
				+ " door=" + h.m_177232_(new BlockPos(10, 2, 5)).m_60734_()));
	}

	/**
	 * A player shelters in the house: the Griefer does not break the door down to get at them.
	 */
	@GameTest(m_177046_ = "arena", m_177043_ = "sz_griefer_player_house", m_177042_ = 600)
	public static void grieferNeverBreaksInForAPlayer(GameTestHelper h) {
		setup(h);
		woodenHouse(h);
		Player player = bait(h, 11, 8);

		GrieferZombie griefer = (GrieferZombie) h.m_177168_(ModEntities.GRIEFER.get(), 3, 2, 13);
		griefer.pickFight(player);

		h.m_177127_(500L, () -> {
			h.m_246336_(h.m_177232_(new BlockPos(10, 2, 5)).m_60713_(Blocks.f_50154_),
				"The Griefer broke in to get at a player" + describe(h, griefer));
			// Passes once the door is still standing after 500 ticks; the Griefer may give up at
			// any time before.
			h.m_177412_();
		});
	}

	/**
	 * The Butcher comes at the pen from its corner and still gets in to the sheep.
	 */
	@GameTest(m_177046_ = "arena", m_177043_ = "sz_butcher_pen_corner", m_177042_ = 2400)
	public static void butcherComingAtTheCornerOfThePenStillGetsIn(GameTestHelper h) {
		setup(h);

		for (int x = 8; x <= 13; x++)
			for (int z = 5; z <= 10; z++)
				if (x == 8 || x == 13 || z == 5 || z == 10)
					h.m_177107_(x, 2, z, Blocks.f_50132_);

		// The sheep stays put in the corner of the pen.
		Sheep sheep = (Sheep) h.m_177321_(EntityType.f_20520_, 9, 2, 6);
		ButcherZombie butcher = (ButcherZombie) h.m_177168_(ModEntities.BUTCHER.get(), 4, 2, 1);
		butcher.m_6710_(sheep);

		h.m_177361_(() -> h.m_246336_(!sheep.m_6084_(),
			"The Butcher got stuck at the corner of the pen" + describe(h, butcher)));
	}

	// ===== Spotting =====

	/**
	 * No target given: the Butcher spots the sheep in the pen by itself and gets in.
	 */
	@GameTest(m_177046_ = "arena", m_177043_ = "sz_butcher_spots_pen", m_177042_ = 2400)
	public static void butcherSpotsTheSheepInAPenAndGetsIn(GameTestHelper h) {
		setup(h);

		for (int x = 8; x <= 13; x++)
			for (int z = 5; z <= 10; z++)
				if (x == 8 || x == 13 || z == 5 || z == 10)
					h.m_177107_(x, 2, z, Blocks.f_50132_);

		Sheep sheep = (Sheep) h.m_177168_(EntityType.f_20520_, 10, 2, 7);
		ButcherZombie butcher = (ButcherZombie) h.m_177168_(ModEntities.BUTCHER.get(), 2, 2, 13);

		h.m_177361_(() -> h.m_246336_(!sheep.m_6084_(),
			"The Butcher did not get the sheep in the pen" + describe(h, butcher)));
	}

	// ===== Daylight =====

	/**
	 * By day, under a stone roof: the Griefer is in the shade and still raids the chest.
	 */
	@GameTest(m_177046_ = "arena", m_177043_ = "sz_griefer_day_indoors", m_177042_ = 900)
	public static void grieferRaidsInTheShadeByDay(GameTestHelper h) {
		setup(h);

		for (int x = 1; x <= 14; x++)
			for (int z = 1; z <= 14; z++)
				h.m_177107_(x, 6, z, Blocks.f_50069_);

		// Noon.
		h.m_177100_().m_8615_(6000L);
		// Pushes the changed time to clients; the server time has already been set.
		h.m_177100_().m_46465_();

		lootChest(h, 11, 8, new ItemStack(Items.f_42415_, 2));
		GrieferZombie griefer = (GrieferZombie) h.m_177168_(ModEntities.GRIEFER.get(), 3, 2, 8);

		h.m_177361_(() -> {
			h.m_246336_(griefer.m_21205_().m_150930_(Items.f_42415_),
				"The Griefer idled all day in the shade" + describe(h, griefer));
			// Back to midnight.
			h.m_177100_().m_8615_(18000L);
			h.m_177100_().m_46465_();
		});
	}

	// ===== Helpers =====

	/**
	 * A closed plank house with a glass pane window on the west wall and a single oak door in
	 * the north wall at (10, 2, 5).
	 */
	private static void woodenHouse(GameTestHelper h) {
		for (int x = 8; x <= 13; x++)
			for (int z = 5; z <= 11; z++) {
				// Walls go up to y 4 and y 5 is the roof over the whole footprint, so the inside
				// is shut but for the door and window.
				boolean wall = x == 8 || x == 13 || z == 5 || z == 11;
				for (int y = 2; y <= 5; y++)
					if (wall && y <= 4 || y == 5)
						h.m_177107_(x, y, z, Blocks.f_50705_);
			}

		h.m_177107_(8, 3, 8, Blocks.f_50185_);

		// Both halves need the same facing and only differ in half, or the door will not stay as
		// one block.
		BlockState door = Blocks.f_50154_.m_49966_().m_61124_(DoorBlock.f_52726_, Direction.SOUTH);
		h.m_177112_(10, 2, 5, door.m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.LOWER));
		h.m_177112_(10, 3, 5, door.m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.UPPER));
	}

	// ===== Meat hooks =====

	/**
	 * A vulnerable player catches the hook and is dragged in to the Butcher.
	 */
	@GameTest(m_177046_ = "arena", m_177043_ = "sz_butcher_hook_pull", m_177042_ = 240)
	public static void butcherHooksAPlayerAndDragsThemIn(GameTestHelper h) {
		setup(h);
		// A stun chance of zero keeps a cleaver hit from stunning the player and blurring the drag
		// being checked.
		SZConfig.testButcherStunChance = 0D;
		ServerPlayer player = vulnerablePlayer(h, 7, 12);

		ButcherZombie butcher = (ButcherZombie) h.m_177168_(ModEntities.BUTCHER.get(), 7, 2, 3);
		butcher.m_6710_(player);

		HookWatch watch = new HookWatch(butcher, player);

		h.m_177423_(() -> {
			keepUp(player);
			player.m_9240_();
			watch.tick(h);
		});

		h.m_177361_(() -> {
			watch.assertDraggedIn(h);
			leave(h, player);
		});
	}

	/**
	 * <b>A lagging player.</b>
	 * <p>
	 * The player's motion reaches the server a few ticks late, and a tick with no packet keeps
	 * the motion the player had. The hook must still drag them in.
	 */
	@GameTest(m_177046_ = "arena", m_177043_ = "sz_butcher_hook_lag", m_177042_ = 240)
	public static void theHookAllowsForThePlayersPing(GameTestHelper h) {
		setup(h);
		SZConfig.testButcherStunChance = 0D;
		ServerPlayer player = vulnerablePlayer(h, 7, 12);
		// Latency here is in milliseconds; the delay the hook actually sees comes from the queue
		// of motion below.
		player.f_8943_ = 150; // A few ticks behind.

		ButcherZombie butcher = (ButcherZombie) h.m_177168_(ModEntities.BUTCHER.get(), 7, 2, 3);
		butcher.m_6710_(player);

		HookWatch watch = new HookWatch(butcher, player);
		List<Vec3> wire = new ArrayList<>();
		// A one-element array, because the tick lambda can only capture effectively final locals
		// but has to rewrite this value each tick.
		var own = new Vec3[] { Vec3.f_82478_ };

		h.m_177423_(() -> {
			keepUp(player);
			// Each tick pushes the motion the player generated locally, or null when nothing moved
			// them (f_19864_ unset), onto a queue standing for the wire to the server; the flag is
			// cleared straight after so the next tick only records new motion.
			wire.add(player.f_19864_ ? player.m_20184_() : null);
			player.f_19864_ = false;
			// Entries are applied only once more than four are queued, so motion reaches the
			// player about five ticks late; before that every tick falls through to the player's
			// own motion.
			Vec3 arriving = wire.size() > 4 ? wire.remove(0) : null;
			player.m_20256_(arriving != null ? arriving : own[0]); // No packet: the player keeps its own motion.
			player.m_9240_();
			// Remembered after the tick so that a tick with nothing arriving carries the last
			// motion forward instead of zeroing it.
			own[0] = player.m_20184_();

			watch.tick(h);
		});

		h.m_177361_(() -> {
			watch.assertDraggedIn(h);
			leave(h, player);
		});
	}

	/**
	 * <b>The chain catching on a block.</b>
	 * <p>
	 * Once the hook has caught the player, a post goes up between the Butcher and the player:
	 * the chain catches on it and lets go within two ticks, and the player is not dragged on
	 * past the post.
	 */
	@GameTest(m_177046_ = "arena", m_177043_ = "sz_butcher_hook_snag", m_177042_ = 240)
	public static void theChainCatchesOnABlock(GameTestHelper h) {
		setup(h);
		ServerPlayer player = realPlayer(h, 7, 12);

		ButcherZombie butcher = (ButcherZombie) h.m_177168_(ModEntities.BUTCHER.get(), 7, 2, 3);
		butcher.m_6710_(player);

		// Ticks are stored in one-element arrays so the tick lambda can set them; -1 means the
		// event has not happened yet.
		long[] placedAt = { -1 };
		long[] letGoAt = { -1 };
		double[] closestZ = { Double.MAX_VALUE };

		h.m_177423_(() -> {
			player.m_9240_();
			MeatHook hook = butcher.hook();

			// Only the first tick on which the hook holds the player places the post; the early
			// return keeps that tick out of the let-go and distance checks.
			if (placedAt[0] < 0 && hook != null && hook.getHookedIn() == player) {
				// The post goes up between the Butcher and the player once the hook has caught.
				h.m_177107_(7, 2, 7, Blocks.f_50069_);
				h.m_177107_(7, 3, 7, Blocks.f_50069_);
				placedAt[0] = h.m_177436_();
				return;
			}

			if (placedAt[0] >= 0) {
				// A hook that is gone or holds nobody both count as letting go, and only the first
				// such tick is kept.
				if (letGoAt[0] < 0 && (hook == null || hook.getHookedIn() == null))
					letGoAt[0] = h.m_177436_();
				// How far the player gets toward the Butcher.
				closestZ[0] = Math.min(closestZ[0], h.m_247203_(player.m_20182_()).f_82481_);
			}
		});

		h.m_177361_(() -> {
			h.m_246336_(placedAt[0] >= 0, "The Butcher's hook has not caught the player"
				+ describe(h, butcher));
			// Placed at tick T, the chain must let go by tick T + 2 at the latest; a later release
			// counts as not catching on the post.
			h.m_246336_(letGoAt[0] >= 0 && letGoAt[0] - placedAt[0] <= 2,
				"The chain did not catch on the post" + describe(h, butcher));
			// Makes the closest-distance check cover at least 20 ticks after the post went up, so
			// a pull that comes late is still seen.
			h.m_246336_(h.m_177436_() - placedAt[0] >= 20,
				"(watching the player for a second)");
			// The post stands at z 7 and the Butcher at z 3; a player who ever reached z 8 or less
			// was pulled up against or past the post.
			h.m_246336_(closestZ[0] > 8,
				"The player was dragged on past the post: z " + closestZ[0]);

			leave(h, player);
		});
	}

	/**
	 * <b>The chain does not go through walls.</b>
	 * <p>
	 * A wall stands between the Butcher and the player: the hook is never thrown and stays on
	 * its belt.
	 */
	@GameTest(m_177046_ = "arena", m_177043_ = "sz_butcher_hook_wall", m_177042_ = 240)
	public static void butcherThrowsNoHookThroughAWall(GameTestHelper h) {
		setup(h);
		for (int x = 1; x <= 14; x++)
			for (int y = 2; y <= 4; y++)
				h.m_177107_(x, y, 8, Blocks.f_50069_);

		ServerPlayer player = realPlayer(h, 7, 12);
		ButcherZombie butcher = (ButcherZombie) h.m_177168_(ModEntities.BUTCHER.get(), 7, 2, 3);
		butcher.m_6710_(player);

		boolean[] tried = { false };
		h.m_177423_(() -> {
			player.m_9240_();
			// Either the windup or a live hook counts as going for it, so a hook that is refused
			// or comes back at once is still caught.
			tried[0] |= butcher.getHookState() == ButcherZombie.HookState.WINDUP || butcher.hook() != null;
		});

		h.m_177127_(200L, () -> {
			leave(h, player);
			// m_277053_ asserts the condition is false.
			h.m_277053_(tried[0],
				"The Butcher went for its hook with a wall between them" + describe(h, butcher));
			h.m_246336_(butcher.getHookState() == ButcherZombie.HookState.READY,
				"The hook is not on its belt: " + butcher.getHookState());
			h.m_177412_();
		});
	}

	/**
	 * <b>The hook does not latch into a raised shield.</b>
	 * <p>
	 * A player holds a shield up toward the Butcher: the thrown hook is knocked away and comes
	 * back without having caught them.
	 */
	@GameTest(m_177046_ = "arena", m_177043_ = "sz_butcher_hook_shield", m_177042_ = 240)
	public static void aRaisedShieldKnocksTheHookAway(GameTestHelper h) {
		setup(h);
		ServerPlayer player = realPlayer(h, 7, 12);

		// The player faces the Butcher, shield raised.
		face(player, 180);
		player.m_21008_(InteractionHand.OFF_HAND, new ItemStack(Items.f_42740_));
		player.m_6672_(InteractionHand.OFF_HAND);

		ButcherZombie butcher = (ButcherZombie) h.m_177168_(ModEntities.BUTCHER.get(), 7, 2, 3);
		butcher.m_6710_(player);

		Vec3 playerAt = player.m_20182_();
		boolean[] thrown = { false };
		boolean[] hooked = { false };

		h.m_177423_(() -> {
			player.m_9240_();
			// Keep it facing the Butcher, shield up.
			face(player, 180);

			MeatHook hook = butcher.hook();
			thrown[0] |= hook != null;
			hooked[0] |= hook != null && hook.getHookedIn() != null;
		});

		h.m_177361_(() -> {
			h.m_246336_(player.m_21254_(), "The test player is not holding the shield up");
			h.m_277053_(hooked[0],
				"The hook caught the player through the raised shield" + describe(h, butcher));
			h.m_246336_(thrown[0] && butcher.hook() == null,
				"The hook was not thrown, or is not back yet" + describe(h, butcher));
			h.m_246336_(player.m_20182_().m_82554_(playerAt) < 1,
				"The player was dragged anyway: " + player.m_20182_().m_82554_(playerAt));

			leave(h, player);
		});
	}

	/**
	 * With the hook switched off, the Butcher never goes for it and has none on its belt.
	 */
	@GameTest(m_177046_ = "arena", m_177043_ = "sz_butcher_hook_off", m_177042_ = 240)
	public static void noHookWhenItIsSwitchedOff(GameTestHelper h) {
		setup(h);
		SZConfig.testButcherHook = false;

		ServerPlayer player = realPlayer(h, 7, 12);
		ButcherZombie butcher = (ButcherZombie) h.m_177168_(ModEntities.BUTCHER.get(), 7, 2, 3);
		butcher.m_6710_(player);

		boolean[] tried = { false };
		h.m_177423_(() -> {
			player.m_9240_();
			tried[0] |= butcher.getHookState() == ButcherZombie.HookState.WINDUP || butcher.hook() != null;
		});

		h.m_177127_(160L, () -> {
			leave(h, player);
			h.m_277053_(tried[0],
				"The Butcher threw its hook with the hook switched off" + describe(h, butcher));
			h.m_246336_(butcher.getHookState() == ButcherZombie.HookState.NONE,
				"Still a hook on its belt: " + butcher.getHookState());
			h.m_177412_();
		});
	}

	/**
	 * <b>A player who cannot be grabbed is not hunted with a hook.</b>
	 * <p>
	 * The Butcher never goes for its hook at a player in creative mode.
	 */
	@GameTest(m_177046_ = "arena", m_177043_ = "sz_butcher_hook_creative", m_177042_ = 200)
	public static void noHookForACreativePlayer(GameTestHelper h) {
		setup(h);
		ServerPlayer player = realPlayer(h, 7, 12);
		player.m_143403_(GameType.CREATIVE);

		ButcherZombie butcher = (ButcherZombie) h.m_177168_(ModEntities.BUTCHER.get(), 7, 2, 3);
		butcher.m_6710_(player);

		boolean[] tried = { false };
		h.m_177423_(() -> {
			player.m_9240_();
			tried[0] |= butcher.getHookState() == ButcherZombie.HookState.WINDUP || butcher.hook() != null;
		});

		h.m_177127_(100L, () -> {
			leave(h, player);
			h.m_277053_(tried[0],
				"The Butcher went for its hook at a player in creative mode" + describe(h, butcher));
			h.m_177412_();
		});
	}

	/**
	 * <b>A hook that never leaves must not leave the Butcher rooted to the spot.</b>
	 * <p>
	 * Every hook the Butcher throws is refused as it joins the level. The Butcher must still
	 * wind up, end up with its hook back on its belt, and keep closing in on the player.
	 */
	@GameTest(m_177046_ = "arena", m_177043_ = "sz_butcher_hook_refused", m_177042_ = 300)
	public static void aButcherWhoseHookIsTurnedAwayGetsOnWithIt(GameTestHelper h) {
		setup(h);
		ServerPlayer player = realPlayer(h, 7, 12);

		ButcherZombie butcher = (ButcherZombie) h.m_177168_(ModEntities.BUTCHER.get(), 7, 2, 3);
		butcher.m_6710_(player);

		// Every hook of this Butcher is refused as it joins the level.
		Consumer<EntityJoinLevelEvent> refuse = event -> {
			Entity entity = event.getEntity();
			// Only hooks owned by this Butcher are refused, so other entities joining the level
			// during the test are left alone.
			if (entity instanceof MeatHook hook && hook.m_19749_() == butcher)
				event.setCanceled(true);
		};
		// The listener is on the global Forge bus and outlives the test unless unregistered; the
		// delayed check below removes it before its assertions so a failure cannot leave it
		// behind.
		MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, EntityJoinLevelEvent.class, refuse);

		boolean[] wound = { false };
		double[] closest = { Double.MAX_VALUE };
		h.m_177423_(() -> {
			player.m_9240_();
			// Sticky once true: distance is only tracked from the first windup, so the approach
			// counts only after the refused throw.
			wound[0] |= butcher.getHookState() == ButcherZombie.HookState.WINDUP;
			if (wound[0])
				closest[0] = Math.min(closest[0], butcher.m_20270_(player));
		});

		h.m_177127_(200L, () -> {
			MinecraftForge.EVENT_BUS.unregister(refuse);
			leave(h, player);

			h.m_246336_(wound[0], "The Butcher never went for its hook" + describe(h, butcher));
			h.m_246336_(butcher.hook() == null && butcher.getHookState() == ButcherZombie.HookState.READY,
				"The Butcher still waits on a hook that never left: " + butcher.getHookState());
			// Spawned at z 3 and z 12, about nine blocks apart, the Butcher has to get within
			// three blocks of the player after winding up.
			h.m_246336_(closest[0] < 3D,
				"The Butcher stood rooted to the spot after its hook was turned away: "
					+ String.format("%.1f", closest[0]) + describe(h, butcher));
			h.m_177412_();
		});
	}

	/** <b>The hook goes with the Butcher.</b> Killing the Butcher while its hook is out removes the hook. */
	@GameTest(m_177046_ = "arena", m_177043_ = "sz_butcher_hook_death", m_177042_ = 240)
	public static void theHookGoesWithTheButcher(GameTestHelper h) {
		setup(h);
		ServerPlayer player = realPlayer(h, 7, 12);

		ButcherZombie butcher = (ButcherZombie) h.m_177168_(ModEntities.BUTCHER.get(), 7, 2, 3);
		butcher.m_6710_(player);

		MeatHook[] out = { null };
		h.m_177423_(() -> {
			// The Butcher is killed on the first tick its hook is out, while the hook is still in
			// flight or attached.
			if (out[0] == null && butcher.hook() != null) {
				out[0] = butcher.hook();
				butcher.m_6074_();
			}
		});

		h.m_177361_(() -> {
			h.m_246336_(out[0] != null, "No hook was thrown" + describe(h, butcher));
			// If no hook was thrown, the previous assertion has already failed, so out[0] is not
			// null here.
			h.m_246336_(out[0].m_213877_(), "The hook is still out with its Butcher dead");
			// The arena box grown by eight blocks also catches a hook that flew outside the
			// structure.
			h.m_246336_(h.m_177100_().m_45976_(MeatHook.class, arenaBox(h).m_82400_(8)).isEmpty(),
				"A hook is left lying about");
			leave(h, player);
		});
	}

	// ===== Stun =====

	/**
	 * A blow to a vulnerable player stuns them, but a blow into a raised shield does not. The
	 * stun chance is pinned to certainty, so the test does not hang on the roll.
	 */
	@GameTest(m_177046_ = "arena", m_177043_ = "sz_butcher_stun_player", m_177042_ = 100)
	public static void butcherStunsAPlayerButNotThroughAShield(GameTestHelper h) {
		setup(h);
		// Pinned to one so the single landed blow always stuns and the test does not depend on the
		// roll.
		SZConfig.testButcherStunChance = 1D;
		ServerPlayer player = vulnerablePlayer(h, 7, 8);

		// Facing the Butcher, shield raised.
		face(player, 180);
		player.m_21008_(InteractionHand.OFF_HAND, new ItemStack(Items.f_42740_));
		player.m_6672_(InteractionHand.OFF_HAND);

		// A few ticks for the shield to come up before the Butcher arrives.
		for (int i = 0; i < 6; i++)
			player.m_9240_();

		// Spawned one block from the player, who stands at z 8, so the attacks below are in reach
		// without the Butcher walking.
		ButcherZombie butcher = (ButcherZombie) h.m_177321_(ModEntities.BUTCHER.get(), 7, 2, 7);

		h.m_177423_(() -> {
			keepUp(player);
			player.m_9240_();
			face(player, 180);
		});

		// The first blow goes into the raised shield.
		boolean[] intoShield = new boolean[3];
		h.m_177127_(5L, () -> {
			h.m_246336_(player.m_21254_(), "The test player is not holding the shield up");
			// A blow into the shield should not land but should wear the shield, which is checked
			// through its damage value.
			intoShield[0] = butcher.m_7327_(player);
			intoShield[1] = player.m_21206_().m_41773_() > 0;
			intoShield[2] = StunnedEffect.isStunned(player);

			player.m_5810_(); // Lower the shield for the second blow.
			// Without clearing the hurt cooldown, the second blow five ticks later could be
			// ignored by invulnerability.
			player.f_19802_ = 0; // No hurt cooldown: the second blow must land.
		});

		// The blow that lands: no shield this time.
		h.m_177127_(10L, () -> {
			boolean landed = butcher.m_7327_(player);
			boolean stunned = StunnedEffect.isStunned(player);
			double speed = player.m_21133_(Attributes.f_22279_);

			// Try to jump from the ground: a stunned player must not go up.
			player.m_6853_(true);
			player.m_6135_();
			Vec3 jump = player.m_20184_();

			leave(h, player);

			h.m_246336_(!intoShield[0] && intoShield[1], "The blow did not go into the raised shield"
				+ ": landed " + intoShield[0] + ", shield worn " + intoShield[1]);
			h.m_277053_(intoShield[2], "A blow into the raised shield stunned");

			h.m_246336_(landed && stunned, "The cleaver did not stun: landed " + landed
				+ ", stunned " + stunned);

			// A stun has to bring the movement speed attribute down to about zero, not just slow
			// it.
			h.m_246336_(speed < 1e-6D, "Stunned, the player can still walk: speed " + speed);
			h.m_246336_(jump.f_82480_ <= 0D, "Stunned, the player can still jump: " + jump);

			h.m_177412_();
		});
	}

}
