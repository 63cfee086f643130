package com.zenrovel.test;

import com.zenrovel.SZConfig;
import com.zenrovel.ai.Scaffolding;
import com.zenrovel.entity.CrowEntity;
import com.zenrovel.event.TowerWatch;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.crow.CrowBodies;
import com.zenrovel.nest.crow.CrowJob;
import com.zenrovel.nest.crow.CrowOuting;
import com.zenrovel.registry.ModEntities;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Cat;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Crow tests: the outing's chunks, its snatch carry, its bookkeeping, and the tower watch. */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class CrowTests {

	// ---- The crow's body ------------------------------------------------------------------

	/**
	 * A nest's crows are never saved: the wild egg crow is saved, a moon crow is not. The moon crow still
	 * writes its job into the "Crow" tag and reads it back in place, and a copy of it cannot join the level.
	 * A snatch body whose chunk goes away is banked with its carry, and when the chunk comes back it is
	 * discarded.
	 */
	@GameTest(m_177046_ = "arena", m_177043_ = "sz_crow_c1_saved", m_177042_ = 300)
	public static void crowsAreNeverSaved(GameTestHelper h) {
		setup(h);
		CrowTestKit.on();
		whenLoaded(h, () -> {
			ServerLevel level = h.m_177100_();
			NestTestKit.player(h, 8, 40);
			Nest n = CrowTestKit.coldNest(h, 300);
			NestBank b = NestManager.bank(level, n);
			Vec3 at = CrowTestKit.at(h, 8.5, 3, 8.5);

			CrowEntity egg = CrowTestKit.wild(h, CrowTestKit.at(h, 4.5, 3, 4.5));
			CrowEntity moon = CrowBodies.spawn(level, CrowTestKit.at(h, 12.5, 3, 4.5), CrowJob.MOON, 0, 0, null);
			h.m_246336_(moon != null && egg.m_142391_() && !moon.m_142391_(),
					"Saved: the egg crow's " + egg.m_142391_() + ", the moon crow's " + (moon != null && moon.m_142391_()));
			CompoundTag tag = moon.m_20240_(new CompoundTag());
			h.m_246336_(CrowJob.MOON.key().equals(tag.m_128469_("Crow").m_128461_("Job")),
					"The moon crow's job is not written: " + tag.m_128469_("Crow"));

			// Loading the tag in place keeps the job
			moon.m_20258_(tag);
			h.m_246336_(moon.job() == CrowJob.MOON && CrowBodies.isLive(moon),
					"Loaded in place, the moon crow is " + moon.job());
			CrowEntity copy = ModEntities.CROW.get().m_20615_(level);
			h.m_246336_(copy != null, "No crow was made");
			copy.m_20361_(moon);
			// A fresh id keeps the copy from clashing with the moon crow's own, so refusing the
			// copy must come from its job alone.
			copy.m_20084_(UUID.randomUUID());
			h.m_246336_(copy.job() != CrowJob.WILD && !level.m_7967_(copy) && level.m_8791_(copy.m_20148_()) == null,
					"A copy of the moon crow joined the level as " + copy.job());

			egg.m_146870_();
			// The moon crow is banked rather than killed so the level's live count is cleared
			// before the snatch part.
			CrowBodies.bank(level, moon, false);

			// A nest's body is never saved
			CrowEntity carrier = CrowTestKit.body(h, n, CrowJob.SNATCH, at, null);
			// AI is off so the carrier stays in the chunk that is about to be hidden.
			carrier.m_21557_(true);
			CrowOuting o = CrowTestKit.outingOf(n, carrier);
			// N is raised by hand before the chunk goes, so the checks after hiding can expect N
			// to end at 2 with Live back at 0.
			o.n++;
			CrowBodies.give(level, carrier, new ItemStack(Items.f_42415_, 5));
			h.m_246336_(!carrier.m_142391_(), "A nest's crow would be saved");

			// Hide the chunk: the body is banked and its carry goes to the inbox
			ChunkPos chunk = new ChunkPos(carrier.m_20183_());
			RaidTestKit.hideChunk(level, chunk);
			// Banking on chunk hide must empty the carry into the inbox (all 5 items), zero Live,
			// count the crow back into N and strip its held item.
			h.m_246336_(o.live == 0 && o.n == 2 && o.carry.isEmpty() && inbox(b, Items.f_42415_) == 5
					&& !CrowBodies.isLive(carrier) && carrier.m_21205_().m_41619_(),
					"Hidden: Live " + o.live + ", N " + o.n + ", inbox " + inbox(b, Items.f_42415_));
			RaidTestKit.showChunk(level, chunk);
			// The banked body comes back with its chunk as a ghost; the next step expects it to be
			// discarded rather than kept.
			h.m_246336_(level.m_8791_(carrier.m_20148_()) == carrier, "The ghost is not back in the level");
			// Once the chunk is back, the ghost is discarded
			Object[] second = new Object[1];
			h.m_177425_().m_177552_(() -> h.m_246336_(carrier.m_213877_(), "The ghost was not discarded"))
					// A second body is banked when its chunk goes as well
					.m_177562_(() -> {
						// Discarding the ghost must neither drop its old carry on the ground nor
						// credit the inbox a second time.
						h.m_246336_(CrowTestKit.lying(h, Items.f_42415_, at, 8) == 0 && inbox(b, Items.f_42415_) == 5
								&& o.n == 2 && o.live == 0,
								"After the ghost: lying " + CrowTestKit.lying(h, Items.f_42415_, at, 8)
										+ ", inbox " + inbox(b, Items.f_42415_) + ", N " + o.n);
						CrowEntity again = CrowBodies.spawn(level, at, CrowJob.SNATCH, n.id, o.id, null);
						// Spawning a body for the outing takes one from N and adds one to Live.
						h.m_246336_(again != null && o.n == 1 && o.live == 1, "The second body did not appear");
						again.m_21557_(true);
						second[0] = again;
						RaidTestKit.hideChunk(level, chunk);
						h.m_246336_(o.n == 2 && o.live == 0, "The second body was not banked when its chunk went");
					})
					.m_177544_(5).m_177562_(() -> RaidTestKit.showChunk(level, chunk))
					// After the chunk is back, no crow came back with it and N is kept
					.m_177544_(10).m_177562_(() -> {
						CrowEntity again = (CrowEntity) second[0];
						// Nothing may come back with the chunk, either under the banked body's id
						// or as any crow within 16 blocks.
						h.m_246336_(level.m_8791_(again.m_20148_()) == null
								&& level.m_45976_(CrowEntity.class, new AABB(at, at).m_82400_(16)).isEmpty(),
								"A crow came back with its chunk");
						h.m_246336_(o.n == 2 && o.live == 0 && CrowBodies.liveTotal() == 0,
								"Afterwards: N " + o.n + ", Live " + o.live);
					})
					.m_177543_();
		});
	}

	/**
	 * Sums stack sizes of every inbox entry holding the item; two entries of 3 and 2 give 5.
	 */
	private static int inbox(NestBank bank, Item item) {
		int c = 0;
		for (NestBank.InboxEntry e : bank.inbox) if (e.item().m_150930_(item)) c += e.item().m_41613_();
		return c;
	}

	/**
	 * A crow flees a cat. With the cat radius forced to 0 the crow keeps within 5 blocks of its centre;
	 * with the radius back at -1 it ends more than 16 blocks from the cat.
	 */
	@GameTest(m_177046_ = "arena", m_177043_ = "sz_crow_c1_cat", m_177042_ = 500)
	public static void crowFleesACat(GameTestHelper h) {
		setup(h);
		CrowTestKit.on();
		// Radius 0 turns cat fear off for the first part; -1 later hands the radius back to the
		// normal setting.
		SZConfig.testCrowCatRadius = 0;
		whenLoaded(h, () -> {
			ServerLevel level = h.m_177100_();
			int top = NestTestKit.surface(h, -2, 0, 22, 16);
			// The crow starts 8 blocks above the surface found around the arena centre.
			Vec3 centre = new Vec3(CrowTestKit.at(h, 8.5, 0, 8.5).f_82479_, top + 8, CrowTestKit.at(h, 8.5, 0, 8.5).f_82481_);
			CrowEntity crow = CrowTestKit.wild(h, centre);
			// A cat on a block 10 blocks out
			BlockPos perch = BlockPos.m_274561_(centre.f_82479_ + 10, top + 7, centre.f_82481_);
			level.m_7731_(perch, Blocks.f_50069_.m_49966_(), 2);
			Cat cat = EntityType.f_20553_.m_20615_(level);
			h.m_246336_(cat != null, "No cat");
			cat.m_7678_(perch.m_123341_() + 0.5, perch.m_123342_() + 1, perch.m_123343_() + 0.5, 0f, 0f);
			cat.m_21557_(true);
			level.m_7967_(cat);
			double[] far = {0};
			// Records the farthest the crow has been from its start, checked every tick, so a
			// single trip out fails the check.
			h.m_177423_(() -> far[0] = Math.max(far[0], crow.m_20182_().m_82554_(centre)));
			h.m_177425_().m_177544_(100)
					.m_177562_(() -> {
						h.m_246336_(far[0] <= 5, "With catRadius 0 the crow left its circle: " + far[0] + " from it");
						SZConfig.testCrowCatRadius = -1; // now it must flee
					})
					.m_177552_(() -> h.m_246336_(crow.m_20270_(cat) > 16,
							"The crow is " + crow.m_20270_(cat) + " from the cat"))
					.m_177562_(() -> {
						crow.m_146870_();
						cat.m_146870_();
						level.m_7731_(perch, Blocks.f_50016_.m_49966_(), 2);
					})
					.m_177543_();
		});
	}

	/**
	 * Nested crows never exceed crows.maxPerPlayer bodies per player or maxLive overall.
	 * Over-nesting never loses a crow.
	 */
	@GameTest(m_177046_ = "arena", m_177043_ = "sz_crow_c1_caps", m_177042_ = 200)
	public static void crowCapsHold(GameTestHelper h) {
		setup(h);
		CrowTestKit.on();
		whenLoaded(h, () -> {
			ServerLevel level = h.m_177100_();
			ServerPlayer player = NestTestKit.player(h, 8, 8);
			Nest n = CrowTestKit.coldNest(h, 300);
			CrowOuting o = CrowTestKit.outing(n, CrowJob.SORTIE, 14, level.m_46467_());
			// Per-player cap of 10: request 14 bodies, get 10
			int s = spawnAll(h, n, o, player.m_20148_(), 14);
			h.m_246336_(s == 10 && o.live == 10 && o.n == 4 && CrowBodies.liveTotal() == 10,
					"crows.maxPerPlayer 10: " + s + " bodies, Live " + o.live + ", N " + o.n);
			// Banking frees the slots
			CrowBodies.bankAll(level);
			h.m_246336_(o.live == 0 && o.n == 14 && CrowBodies.liveTotal() == 0,
					"bankAll left Live " + o.live + ", N " + o.n);
			// Overall cap: maxLive 6
			SZConfig.testCrowMaxLive = 6;
			s = spawnAll(h, n, o, player.m_20148_(), 14);
			// After bankAll N is 14 again, so with maxLive 6 the split is 6 live and 8 waiting,
			// still 14 in total.
			h.m_246336_(s == 6 && o.live == 6 && o.n == 8 && CrowBodies.liveTotal() == 6,
					"crows.maxLive 6: " + s + " bodies, Live " + o.live + ", N " + o.n);
			CrowBodies.bankAll(level);
			// Banking twice over a capped outing must hand every crow back to the nest: 14 in, 14
			// out.
			h.m_246336_(CrowTestKit.total(n) == 14, "A crow was lost: " + CrowTestKit.total(n));
			h.m_177412_();
		});
	}

	private static int spawnAll(GameTestHelper h, Nest n, CrowOuting o, UUID player, int requests) {
		int s = 0;
		for (int i = 0; i < requests; i++) {
			// Spawn spots run along x from 2.5 to 13.5, 12 to a row, and each next row is 2
			// higher; request 13 lands at x 3.5, y 5.
			Vec3 at = CrowTestKit.at(h, 2.5 + (i % 12), 3 + 2 * (i / 12), 4.5);
			if (CrowBodies.spawn(h.m_177100_(), at, CrowJob.SORTIE, n.id, o.id, player) != null) s++;
		}
		return s;
	}

	// ---- The tower watch ------------------------------------------------------------------

	// Waits for the sky columns the tower tests build in
	private static void whenSky(GameTestHelper h, Runnable body) {
		ZenroVelTests.whenLoaded(h, CrowTestKit.SKY_COLUMNS, body);
	}

	/**
	 * The watch clock: on a 7-high pillar the player is out of reach 60 to 120 ticks after the start
	 * (towerSeconds 3). On a 5-high pillar and on the ground the player is never out of reach, and with a
	 * single zombie left the 7-high tower is still looked at.
	 */
	@GameTest(m_177046_ = "arena", m_177043_ = "sz_crow_c2_watch", m_177042_ = 1200)
	public static void towerWatchSeesOutOfReach(GameTestHelper h) {
		setup(h);
		CrowTestKit.on();
		SZConfig.testTowerSeconds = 3;
		whenSky(h, () -> {
			ServerLevel level = h.m_177100_();
			NestTestKit.time(h, 6000);
			CrowTestKit.Sky sky = CrowTestKit.sky(h);
			sky.pillar(7, 3);
			ServerPlayer p = CrowTestKit.player(h, sky.top(7), false);
			List<Zombie> horde = CrowTestKit.horde(h, sky, p, 3);
			long start = level.m_46467_();
			// -1 means the player has not yet been seen out of reach.
			long[] outAt = {-1};
			ServerPlayer[] watched = {p};
			String[] wrong = {null};
			h.m_177423_(() -> {
				// The first player only has his first out-of-reach tick recorded; for each later
				// player any out-of-reach tick is a fault, and only the first is kept.
				if (watched[0] == p) {
					if (outAt[0] < 0 && TowerWatch.outOfReach(p)) outAt[0] = level.m_46467_();
				} else if (TowerWatch.outOfReach(watched[0]) && wrong[0] == null)
					wrong[0] = "out of reach: " + TowerWatch.verdict(level, watched[0]);
			});
			h.m_177425_()
					// Wait until the player on the 7-high pillar is out of reach
					.m_177552_(() -> h.m_246336_(outAt[0] >= 0,
							"Not out of reach on a 7-high pillar: " + TowerWatch.verdict(level, p)))
					.m_177562_(() -> {
						long took = outAt[0] - start;
						// towerSeconds 3 is 60 ticks at 20 ticks a second; up to 60 more are
						// allowed for the watch to notice.
						h.m_246336_(took >= 60 && took <= 120,
								"Out of reach after " + took + " ticks (towerSeconds 3)");
						// Then a 5-high pillar
						ZenroVelTests.leave(h, p);
						sky.pillar(5, 3);
						ServerPlayer low = CrowTestKit.player(h, sky.top(5), false);
						// The horde is pointed at each new player so the watch has hunters to
						// weigh.
						horde.forEach(z -> z.m_6710_(low));
						watched[0] = low;
					})
					.m_177544_(140)
					.m_177562_(() -> {
						h.m_246336_(wrong[0] == null, "On a 5-high pillar: " + wrong[0]);
						TowerWatch.Verdict v = TowerWatch.verdict(level, watched[0]);
						h.m_246336_(Math.abs(v.height() - 5) < 0.01, "The 5-high pillar was not looked at: " + v);
						ZenroVelTests.leave(h, watched[0]);
						ServerPlayer ground = CrowTestKit.player(h, sky.stand(16.5, 1, 16.5), false);
						horde.forEach(z -> z.m_6710_(ground));
						watched[0] = ground;
					})
					.m_177544_(140)
					.m_177562_(() -> {
						h.m_246336_(wrong[0] == null, "On the ground: " + wrong[0]);
						TowerWatch.Verdict v = TowerWatch.verdict(level, watched[0]);
						h.m_246336_(Math.abs(v.height()) < 0.01, "The player on the ground was not looked at: " + v);
						ZenroVelTests.leave(h, watched[0]);
						sky.pillar(7, 3);
						ServerPlayer lone = CrowTestKit.player(h, sky.top(7), false);
						// Two zombies are removed so the verdict must still look at a tower with a
						// single hunter.
						horde.get(1).m_146870_();
						horde.get(2).m_146870_();
						horde.get(0).m_6710_(lone);
						watched[0] = lone;
					})
					.m_177544_(140)
					.m_177562_(() -> {
						h.m_246336_(wrong[0] == null, "With one zombie: " + wrong[0]);
						TowerWatch.Verdict v = TowerWatch.verdict(level, watched[0]);
						h.m_246336_(Math.abs(v.height() - 7) < 0.01 && v.sky() && v.hunters() == 1,
								"The lone zombie's tower was not looked at: " + v);
						sky.clear();
					})
					.m_177543_();
		});
	}

	/**
	 * A zombie's blow restarts the tower clock: the player goes out of reach no sooner than 60 ticks after
	 * it. Under a slab over the pillar the player has no sky and is never out of reach.
	 */
	@GameTest(m_177046_ = "arena", m_177043_ = "sz_crow_c2_reach", m_177042_ = 1000)
	public static void reachResetsTheClock(GameTestHelper h) {
		setup(h);
		CrowTestKit.on();
		SZConfig.testTowerSeconds = 3;
		whenSky(h, () -> {
			ServerLevel level = h.m_177100_();
			NestTestKit.time(h, 6000);
			CrowTestKit.Sky sky = CrowTestKit.sky(h);
			sky.pillar(7, 3);
			ServerPlayer p = CrowTestKit.player(h, sky.top(7), true);
			List<Zombie> horde = CrowTestKit.horde(h, sky, p, 3);
			long[] outAt = {-1};
			long[] hurtAt = {-1};
			ServerPlayer[] roofed = {null};
			boolean[] roofedOut = {false};
			h.m_177423_(() -> {
				// Only the first out-of-reach tick is kept, so after the blow it must come at
				// least 60 ticks later.
				if (outAt[0] < 0 && TowerWatch.outOfReach(p)) outAt[0] = level.m_46467_();
				// Any tick out of reach under the roof counts
				roofedOut[0] |= roofed[0] != null && TowerWatch.outOfReach(roofed[0]);
			});
			h.m_177425_()
					.m_177544_(40)
					.m_177562_(() -> {
						// At 40 ticks the 60-tick clock must not have run out yet.
						h.m_246336_(outAt[0] < 0,
								"Out of reach before the clock ran out");
						hurtAt[0] = level.m_46467_();
						// A zombie's blow lands on the player
						h.m_246336_(p.m_6469_(level.m_269111_().m_269333_(horde.get(0)), 1f),
								"The zombie's blow did not land");
					})
					// Wait until the player is out of reach again
					.m_177552_(() -> h.m_246336_(outAt[0] >= 0,
							"Never out of reach after the blow: " + TowerWatch.verdict(level, p)))
					.m_177562_(() -> {
						// If the blow restarts the clock, going out of reach takes at least 60
						// ticks from the blow.
						h.m_246336_(outAt[0] - hurtAt[0] >= 60,
								"Out of reach " + (outAt[0] - hurtAt[0]) + " ticks after the blow: the clock did not restart");
						ZenroVelTests.leave(h, p);
						// A slab over the same spot: no sky there
						sky.set(8, 10, 8, Blocks.f_50404_.m_49966_());
						// Same pillar top as before, so only the slab differs; the verdict must
						// show height 7 with no sky.
						roofed[0] = CrowTestKit.player(h, sky.top(7), false);
						horde.forEach(z -> z.m_6710_(roofed[0]));
					})
					// Well past the 60-tick clock
					.m_177544_(160)
					.m_177562_(() -> {
						TowerWatch.Verdict v = TowerWatch.verdict(level, roofed[0]);
						h.m_277053_(roofedOut[0], "Out of reach under a slab: " + v);
						h.m_246336_(!v.sky() && Math.abs(v.height() - 7) < 0.01, "The slab is not a roof: " + v);
						sky.clear();
					})
					.m_177543_();
		});
	}

	/**
	 * The tower clock waits while zombies build or climb: a builder placing blocks near the tower and a
	 * climber half way up keep the player from going out of reach. Once they stop, the player is out of
	 * reach within 200 ticks.
	 */
	@GameTest(m_177046_ = "arena", m_177043_ = "sz_crow_c2_build", m_177042_ = 1200)
	public static void towerClockWaitsForBuilders(GameTestHelper h) {
		setup(h);
		CrowTestKit.on();
		SZConfig.testTowerSeconds = 3;
		whenSky(h, () -> {
			ServerLevel level = h.m_177100_();
			NestTestKit.time(h, 6000);
			CrowTestKit.Sky sky = CrowTestKit.sky(h);
			sky.pillar(7, 3);
			ServerPlayer p = CrowTestKit.player(h, sky.top(7), false);
			List<Zombie> horde = CrowTestKit.horde(h, sky, p, 3);
			boolean[] wasOut = {false};
			// Long.MAX_VALUE lets every tick count as "still working" until the climber comes
			// down.
			long[] stop = {Long.MAX_VALUE};
			// Only ticks before the stop count; going out of reach after it is what the test waits
			// for.
			h.m_177423_(() -> wasOut[0] |= TowerWatch.outOfReach(p) && level.m_46467_() < stop[0]);
			// The builder places a row of blocks at (13, 1, 7 + i)
			int[] placed = {0};
			Runnable place = () -> {
				// placed goes up after use, so the four blocks land at z 7, 8, 9 and 10.
				BlockPos at = sky.at(13, 1, 7 + placed[0]++);
				h.m_246336_(Scaffolding.place(level, at, horde.get(1)),
						"The builder's block was not placed at " + at);
			};
			h.m_177425_()
					.m_177562_(place).m_177544_(60)
					.m_177562_(place).m_177544_(60)
					.m_177562_(place).m_177544_(60)
					.m_177562_(place).m_177544_(20)
					.m_177562_(() -> {
						// The builder has worked through 200 ticks, over three times the 60-tick
						// clock, and the player must never have gone out of reach.
						h.m_277053_(wasOut[0], "Out of reach while a builder worked 4 blocks from his tower");
						// A climber half way up the tower
						Vec3 half = sky.stand(11.5, 5, 8.5);
						horde.get(2).m_6021_(half.f_82479_, half.f_82480_, half.f_82481_);
					})
					.m_177544_(160)
					.m_177562_(() -> {
						h.m_277053_(wasOut[0], "Out of reach while a climber was half way up");
						// The climber comes down: from here the clock may run
						Vec3 down = sky.stand(12.5, 1, 12.5);
						horde.get(2).m_6021_(down.f_82479_, down.f_82480_, down.f_82481_);
						// The clock may run from here; the time taken is measured from this tick.
						stop[0] = level.m_46467_();
					}).m_177552_(() -> h.m_246336_(TowerWatch.outOfReach(p),
							"Not out of reach once the builder and the climber stopped: "
									+ TowerWatch.verdict(level, p)))
					.m_177562_(() -> {
						long took = level.m_46467_() - stop[0];
						// 200 ticks leaves the 60-tick clock plus room for the watch to see that
						// the builder and climber have stopped.
						h.m_246336_(took <= 200, "Out of reach only " + took + " ticks after they stopped");
						sky.clear();
					})
					.m_177543_();
		});
	}

}
