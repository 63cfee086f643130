/*
 * GameTests that send a nest's scout out to a base in the sky arena and check what he brings back,
 * how he behaves, and what the nest keeps afterwards. Each test first calls setup to reset the
 * shared static test knobs. Most then call on for short timings, wait for the arena columns, build
 * a base and its owner, and teach the nest that base with knows. A visit is then started through
 * Scouts.start or the command, and the test waits on a chain of conditions. The static fields
 * sounds, heard and listening feed the sound counter that listen hangs on the Forge event bus, and
 * about adds the scout's state to failure messages.
 */
package com.zenrovel.test;

import com.zenrovel.SZConfig;
import com.zenrovel.entity.ScoutZombie;
import com.zenrovel.entity.goal.ScoutGoal;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestMemory;
import com.zenrovel.nest.crow.CrowRules;
import com.zenrovel.nest.hq.BaseMap;
import com.zenrovel.nest.hq.Dossiers;
import com.zenrovel.nest.hq.MapSketch;
import com.zenrovel.nest.raid.RaidBodies;
import com.zenrovel.nest.raid.RaidScouting;
import com.zenrovel.nest.raid.RaidSettings;
import com.zenrovel.nest.raid.RaidSpots;
import com.zenrovel.nest.scout.ScoutNotes;
import com.zenrovel.nest.scout.Scouts;
import com.zenrovel.nest.secret.Chronicle;
import com.zenrovel.registry.ModEntities;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.MapItem;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.PlayLevelSoundEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * The scout: a zombie walks out to a base his nest knows, draws the tiles he
 * sees into a map and walks home.
 *
 * {@code Scouts.spotWhy} says why a scout never came out.
 */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class ScoutTests {
	/**
	 * Structure template name used by every test's annotation.
	 */
	private static final String ARENA = "arena";

	/**
	 * Sounds attributed to heard since the last listen call; the bus listeners raise it and only
	 * the silence test reads it.
	 */
	private static int sounds;
	/**
	 * Body whose sounds are counted; while null, both listeners count nothing, which is how setup
	 * and the silence test switch counting off.
	 */
	@Nullable
	private static ScoutZombie heard;
	/**
	 * Set the first time listen runs and never cleared, so the two listeners stay on the bus for
	 * the rest of the run and are gated only by heard.
	 */
	private static boolean listening;

	/**
	 * Run first by every test, since all knobs here and in MapSketch are static and would
	 * otherwise carry over from the previous test.
	 */
	static void setup(GameTestHelper h) {
		ZenroVelTests.setup(h);
		HqTestKit.untick(h.m_177100_());
		MapSketch.testWatch = false;
		// Zeroed here so the whole-base test can assert that scouting loaded no chunks from this
		// point on.
		MapSketch.testLoadedDelta = 0;
		heard = null;
		sounds = 0;
	}

	/** Maps on, the scout on, with short test timings. */
	static void on() {
		// These are the test overrides the scout reads; tests that want something else, such as
		// testSee at 0.01 or scouting switched off, overwrite them after calling on.
		HqTestKit.onMaps();
		SZConfig.testScout = true;
		Scouts.testTravel = 0;
		Scouts.testLeave = 40;
		Scouts.testComeBack = 0;
		ScoutGoal.testSee = 100.0;
	}

	/** The sky arena once its columns are loaded. */
	private static void whenSky(GameTestHelper h, Runnable body) {
		// The body runs through ZenroVelTests.whenLoaded with the sky columns, so block, heightmap
		// and entity work inside it happens after those columns are loaded.
		ZenroVelTests.whenLoaded(h, CrowTestKit.SKY_COLUMNS, body);
	}

	/** A cold nest at least at the raid stage. */
	static Nest nest(GameTestHelper h) {
		// The stage is only ever raised to the raid minimum, never lowered: stage 1 against a
		// minimum of 3 becomes 3, while stage 5 stays 5.
		Nest n = CrowTestKit.coldNest(h, 250);
		n.stage = Math.max(n.stage, RaidSettings.current().minStage());
		return n;
	}

	/**
	 * Returns the nest's memory of the base at `at` for owner; a null from RaidScouting.note fails
	 * the test at once instead of later as a null dereference.
	 */
	static NestMemory.TargetMemory knows(GameTestHelper h, Nest n, BlockPos at, UUID owner) {
		ServerLevel level = h.m_177100_();
		// The owner list is built as an ArrayList from List.of, so the list handed over is
		// mutable; the numeric and "census" arguments are passed through as they stand.
		NestMemory.TargetMemory t = RaidScouting.note(level, n, at, new ArrayList<>(List.of(owner)), 50, 40, 10,
				"census", Chronicle.day(level));
		if (t == null) throw new GameTestAssertException("The nest did not learn the base");
		return t;
	}

	/** Where the scout stands, for the error line of a failing test. */
	static String about(Nest n) {
		// Two shapes: with no visit, the done and lost counters; with a visit, its stage, drawn
		// tile count, leaveAt, fled and the body's block position and act, or "none" when
		// Scouts.body finds no body. Both end with Scouts.testOut.
		Scouts.Visit v = n.scout.visit;
		ScoutZombie body = Scouts.body(n);
		return v == null ? " (no visit; done " + n.scout.done + ", lost " + n.scout.lost
				+ ", bodies out " + Scouts.testOut + ")"
				: " (stage " + v.stage + ", tiles " + v.sketch.tileIds.size() + ", leaving "
				+ v.leaveAt + ", fled " + v.fled + ", body " + (body == null ? "none"
				: body.m_20183_().m_123344_() + " act " + body.act())
				+ ", out " + Scouts.testOut + ")";
	}

	/**
	 * Distance on the x-z plane only, so height differences do not count; for example (3, 64, 4)
	 * to (0, 70, 0) gives 5.0.
	 */
	private static double flat(Vec3 a, Vec3 b) {
		double dx = a.f_82479_ - b.f_82479_, dz = a.f_82481_ - b.f_82481_;
		return Math.sqrt(dx * dx + dz * dz);
	}

	/** Count the sounds of a body from now on; the listeners are registered once. */
	private static void listen(ScoutZombie scout) {
		// Retargets the counter to scout and zeroes it; a later call simply moves counting to
		// another body without adding listeners.
		heard = scout;
		sounds = 0;
		if (!listening) {
			listening = true;
			// Entity-bound sounds count only when the entity is the very same object as heard.
			MinecraftForge.EVENT_BUS.addListener((PlayLevelSoundEvent.AtEntity e) -> {
				if (heard != null && e.getEntity() == heard) sounds++;
			});
			// Positional sounds carry no entity, so any played within 3.0 blocks of heard's
			// current position is counted as his.
			MinecraftForge.EVENT_BUS.addListener((PlayLevelSoundEvent.AtPosition e) -> {
				if (heard != null && e.getPosition().m_82554_(heard.m_20182_()) < 3.0) sounds++;
			});
		}
	}

	// ---------------------------------------------------------------------

	/** A scout records the whole base before he leaves, then comes home. */
	@GameTest(m_177046_ = ARENA, m_177043_ = "sz_s1901_scout_whole", m_177042_ = 2400)
	public static void scoutRecordsTheWholeBaseBeforeHeLeaves(GameTestHelper h) {
		setup(h);
		on();
		// Every test that waits on a live scout calls this before the arena loads; the silence and
		// command tests, which do not, check only a wild body or state set in the same tick.
		HqTestKit.tickAround(h, 34);
		whenSky(h, () -> { ServerLevel level = h.m_177100_();
			NestTestKit.time(h, 6000);
			CrowTestKit.Sky sky = CrowTestKit.sky(h);
			HqTestKit.testBase(sky);
			ServerPlayer owner = CrowTestKit.owner(h, sky, 8, 8);
			Nest n = nest(h);
			NestMemory.TargetMemory t = knows(h, n, owner.m_20183_(), owner.m_20148_());
			// Pins where the body appears, so the test knows his starting point in arena
			// coordinates.
			Scouts.testAppear = sky.stand(20.5, 1, 20.5);
			MapSketch.testWatch = true;
			long day = Chronicle.day(level);
			// Short-circuit order matters: start is tried only if has reports a scout for today,
			// and visit is read only after start returned true.
			h.m_246336_(Scouts.has(n, day) && Scouts.start(level, n, level.m_46467_(), day)
					&& n.scout.visit != null, "No visit for a home base" + about(n));
			// Kept across the sequence because n.scout.visit is set to null when the visit ends,
			// yet the final checks still read this visit's sketch.
			Scouts.Visit v = n.scout.visit;
			// His body comes out: a small silent scout of the nest.
			h.m_177425_().m_177552_(() -> h.m_246336_(Scouts.testOut >= 1,
					"The scout never came out" + about(n)))
					.m_177562_(() -> { ScoutZombie body = Scouts.body(n);
						h.m_246336_(body != null && body.m_20206_() == 1.5F
								&& body.m_20067_() && body.nestId() == n.id,
								"Not a 1.5 high silent scout of the nest: "
								+ (body == null ? "none" : body.m_20206_()));
					})
					// Home with everything: the map whole, the dossier noted,
					// the body gone.
					.m_177552_(() -> h.m_246336_(n.scout.visit == null && n.scout.done == 1,
							"The visit is not over" + about(n)))
					.m_177562_(() -> { BaseMap m = t.map;
						// Sixteen drawn tiles count as the whole test base; both the visit's
						// sketch and the nest's map must be complete.
						h.m_246336_(v.complete() && m != null && m.drawnCount() == 16,
								"He left before the base was recorded: " + v.sketch.tileIds.size()
								+ " tiles, the map " + (m == null ? "none" : m.drawnCount()));
						// Built only for the failure text, which names the five expected cells in
						// the order the following assertion checks them.
						String kinds = HqTestKit.drawnAt(m, sky, 0, 10) + " "
								+ HqTestKit.drawnAt(m, sky, 4, 4) + " "
								+ HqTestKit.drawnAt(m, sky, 11, 11) + " "
								+ HqTestKit.drawnAt(m, sky, 11, 3) + " "
								+ HqTestKit.drawnAt(m, sky, 3, 12);
						// Each sampled cell must hold its own kind code, 2 through 6, at the arena
						// positions given.
						h.m_246336_(HqTestKit.drawnAt(m, sky, 0, 10) == 2
										&& HqTestKit.drawnAt(m, sky, 4, 4) == 3
										&& HqTestKit.drawnAt(m, sky, 11, 11) == 4
										&& HqTestKit.drawnAt(m, sky, 11, 3) == 5
										&& HqTestKit.drawnAt(m, sky, 3, 12) == 6,
								"The cells (wall, hut, pool, field, path): " + kinds);
						h.m_246336_(HqTestKit.kinds(m).contains(BaseMap.Kind.BED),
								"No bed mark: " + m.marks);
						// The owner's dossier entry must record the visit under today's day
						// number.
						Dossiers.Entry e = n.dossiers.find(owner.m_20148_());
						h.m_246336_(e != null && e.mapped == day,
								"The dossier does not note the visit");
						// With the visit over, no scout body of this nest and none at all may
						// remain alive.
						h.m_246336_(Scouts.body(n) == null && Scouts.liveTotal() == 0,
								"His body is still out");
						// He loaded no chunks.
						h.m_246336_(MapSketch.testLoadedDelta == 0,
								"The scout loaded chunks: " + MapSketch.testLoadedDelta);
						// No command, no second visit before scout.everyDays.
						h.m_246336_(n.scout.lastVisit(t.pos) == day
										&& !Scouts.start(level, n, level.m_46467_(), day),
								"He would come again before scout.everyDays");
						// Arena blocks are cleared only on the success path; a failed assertion
						// above stops before it.
						sky.clear();
					}).m_177543_();
		});
	}

	/** He comes out on his own where nobody can see him, from base range. */
	@GameTest(m_177046_ = ARENA, m_177043_ = "sz_s1901_scout_unseen", m_177042_ = 600)
	public static void scoutComesOutOfSightAtTheBaseEdge(GameTestHelper h) {
		setup(h);
		on();
		HqTestKit.tickAround(h, 34);
		whenSky(h, () -> { ServerLevel level = h.m_177100_();
			NestTestKit.time(h, 6000);
			CrowTestKit.Sky sky = CrowTestKit.sky(h);
			HqTestKit.testBase(sky);
			// The owner in a corner of the base.
			ServerPlayer owner = CrowTestKit.owner(h, sky, 4, 4);
			Nest n = nest(h);
			knows(h, n, owner.m_20183_(), owner.m_20148_());
			long day = Chronicle.day(level);
			h.m_246336_(Scouts.start(level, n, level.m_46467_(), day), "No visit" + about(n));
			// Safe to dereference because the assertion above has already thrown if start returned
			// false.
			BlockPos base = n.scout.visit.base;
			// A stone pad 40 blocks off the base, restored afterwards.
			List<BlockPos> pad = new ArrayList<>();
			List<BlockState> was = new ArrayList<>();
			// A 3 by 3 pad centred 40 blocks toward +x from the base, at the same z; each block is
			// the top block under the motion-blocking-without-leaves heightmap, and its old state
			// is stored at the same index for restoring.
			for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
				int x = base.m_123341_() + 40 + dx, z = base.m_123343_() + dz;
				BlockPos top = new BlockPos(x, level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1, z);
				pad.add(top);
				was.add(level.m_8055_(top));
				// Flag 2 sends the change to clients without neighbour block updates.
				level.m_7731_(top, Blocks.f_50069_.m_49966_(), 2);
			}
			// A one-element array lets the lambda record a result: null means not yet judged, an
			// empty string means he came out correctly, anything else is the reason.
			String[] out = { null };
			h.m_177425_().m_177552_(() -> { ScoutZombie body = Scouts.body(n);
						// Judged only on the first tick a body exists, since the point is where he
						// appears: 30 to 50 flat blocks from the base centre, no player within 32,
						// and not a spot RaidSpots.seen reports; a body 41 blocks out with nobody
						// near gives "".
						if (body != null && out[0] == null) {
							double d = flat(body.m_20182_(), Vec3.m_82539_(base));
							out[0] = d >= 30.0 && d <= 50.0
									&& !NestManager.playerWithin(level, body.m_20182_(), 32.0, true)
									&& !RaidSpots.seen(level, body.m_20183_()) ? ""
									: "at " + d + " off the base, near "
									+ NestManager.playerWithin(level, body.m_20182_(), 32.0, true)
									+ ", seen " + RaidSpots.seen(level, body.m_20183_());
						}
						// The wait retries every tick until out[0] is set; meanwhile spotWhy
						// explains in the failure text why no scout has come out.
						h.m_246336_(out[0] != null, "He never came out" + about(n) + " "
								+ (n.scout.visit != null ? Scouts.spotWhy(level, n, n.scout.visit, owner) : ""));
					})
					.m_177562_(() -> {
						// Cleanup runs before the assertion, so the pad is restored and the scout
						// stopped even when the check fails.
						n.scout.visit = null;
						Scouts.testReset();
						for (int i = 0; i < pad.size(); i++) level.m_7731_(pad.get(i), was.get(i), 2);
						sky.clear();
						// out[0] cannot be null here because the preceding wait only passes once
						// it is set.
						h.m_246336_(out[0].isEmpty(),
								"He came out in sight or off the base's edge: " + out[0]);
					}).m_177543_();
		});
	}

	/** An owner who is away: no scout comes for him, by any road. */
	@GameTest(m_177046_ = ARENA, m_177043_ = "sz_s1901_scout_absent", m_177042_ = 800)
	public static void scoutNeverComesForAnAbsentOwner(GameTestHelper h) {
		setup(h);
		on();
		HqTestKit.tickAround(h, 34);
		whenSky(h, () -> { ServerLevel level = h.m_177100_();
			NestTestKit.time(h, 6000);
			CrowTestKit.Sky sky = CrowTestKit.sky(h);
			HqTestKit.testBase(sky);
			// A random UUID stands for an owner who is not online, while another player stands on
			// the base spot, so the base is occupied but not by its owner.
			UUID away = UUID.randomUUID();
			ServerPlayer stranger = CrowTestKit.player(h, sky.stand(8.5, 1, 8.5), false);
			Nest n = nest(h);
			BlockPos base = sky.at(8, 1, 8);
			knows(h, n, base, away);
			Scouts.testAppear = sky.stand(20.5, 1, 20.5);
			long day = Chronicle.day(level);
			h.m_246336_(!Scouts.start(level, n, level.m_46467_(), day) && n.scout.visit == null,
					"A visit for an absent owner" + about(n));
			// After 420 idle ticks, no visit, no body and nothing saved for the scout may exist,
			// whichever path the nest's own ticking took.
			h.m_177425_().m_177544_(420)
					.m_177562_(() -> h.m_246336_(n.scout.visit == null
								&& Scouts.testOut == 0 && !n.scout.saved(),
							"The scout came for an absent owner" + about(n)))
					// The owner home again: a visit starts.
					.m_177562_(() -> { ZenroVelTests.leave(h, stranger);
						CrowTestKit.playerAs(h, away, sky.stand(8.5, 1, 8.5));
						h.m_246336_(Scouts.start(level, n, level.m_46467_(), Chronicle.day(level))
								&& n.scout.visit != null, "No visit once the owner is home" + about(n));
						sky.clear();
					}).m_177543_();
		});
	}

	/** A player at his heels ends the drawing, not the work: he comes back. */
	@GameTest(m_177046_ = ARENA, m_177043_ = "sz_s1901_scout_flee", m_177042_ = 2400)
	public static void scoutFleesAClosePlayerAndComesBackToFinish(GameTestHelper h) {
		setup(h);
		on();
		ScoutGoal.testHide = 40;
		HqTestKit.tickAround(h, 34);
		whenSky(h, () -> { ServerLevel level = h.m_177100_();
			NestTestKit.time(h, 6000);
			CrowTestKit.Sky sky = CrowTestKit.sky(h);
			HqTestKit.testBase(sky);
			ServerPlayer owner = CrowTestKit.owner(h, sky, 8, 8);
			Nest n = nest(h);
			NestMemory.TargetMemory t = knows(h, n, owner.m_20183_(), owner.m_20148_());
			Scouts.testAppear = sky.stand(20.5, 1, 20.5);
			long day = Chronicle.day(level);
			h.m_246336_(Scouts.start(level, n, level.m_46467_(), day), "No visit" + about(n));
			ServerPlayer[] stranger = { null };
			// Captured before the visit can end, as the final checks read fled and the sketch
			// after n.scout.visit is cleared.
			Scouts.Visit v = n.scout.visit;
			// A player steps up close once he has drawn two tiles.
			h.m_177425_().m_177552_(() -> h.m_246336_(Scouts.body(n) != null
								&& v.sketch.tileIds.size() >= 2, "He has not drawn two tiles yet" + about(n)))
					.m_177562_(() -> { ScoutZombie body = Scouts.body(n);
						// The stranger is put 3 blocks beyond the body on the flat line from the
						// base middle, e.g. a body offset (4, 0, 3) from mid gives direction (0.8,
						// 0, 0.6) and a stranger at body plus (2.4, 0, 1.8).
						Vec3 mid = sky.stand(8.5, 1, 8.5);
						Vec3 out = body.m_20182_().m_82546_(mid).m_82542_(1, 0, 1);
						// A body standing on mid would give a zero vector, so +x is used instead
						// of normalising it.
						out = out.m_82556_() < 1e-4 ? new Vec3(1, 0, 0) : out.m_82541_();
						Vec3 at = body.m_20182_().m_82549_(out.m_82490_(3.0));
						stranger[0] = CrowTestKit.player(h, at, false);
					})
					.m_177552_(() -> { ScoutZombie body = Scouts.body(n);
						// Running away means fled has counted at least once and he now stands at
						// least 8 flat blocks from the stranger.
						h.m_246336_(body != null && v.fled >= 1
										&& flat(body.m_20182_(), stranger[0].m_20182_())
										>= 8.0,
								"He did not run from the close player" + about(n)
								+ (body != null ? ", " + flat(body.m_20182_(),
										stranger[0].m_20182_()) + " off" : ""));
					})
					.m_177562_(() -> ZenroVelTests.leave(h, stranger[0]))
					// He hides out, then finishes the work and comes home.
					.m_177552_(() -> h.m_246336_(n.scout.visit == null && n.scout.done == 1,
							"The visit is not over" + about(n)))
					.m_177562_(() -> {
						// Having fled and then finished all 16 tiles shows the scare interrupted
						// the drawing without ending the visit.
						h.m_246336_(v.fled >= 1 && v.complete() && t.map != null
						&& t.map.drawnCount() == 16, "He did not come back to finish: fled "
								+ v.fled + ", " + v.sketch.tileIds.size() + " tiles");
						sky.clear();
					}).m_177543_();
		});
	}

	/** A hit frightens him and makes him run. */
	@GameTest(m_177046_ = ARENA, m_177043_ = "sz_s1901_scout_hit", m_177042_ = 600)
	public static void scoutRunsWhenHit(GameTestHelper h) {
		setup(h);
		on();
		HqTestKit.tickAround(h, 34);
		whenSky(h, () -> { ServerLevel level = h.m_177100_();
			NestTestKit.time(h, 6000);
			CrowTestKit.Sky sky = CrowTestKit.sky(h);
			// He cannot see the player, but the blow lands.
			ServerPlayer owner = CrowTestKit.owner(h, sky, 2, 2);
			Nest n = nest(h);
			knows(h, n, owner.m_20183_(), owner.m_20148_());
			Scouts.testAppear = sky.stand(14.5, 1, 14.5);
			// Set after on, so this body cannot see the owner, yet he must still react to being
			// hit.
			ScoutGoal.testSee = 0.01;
			h.m_246336_(Scouts.start(level, n, level.m_46467_(), Chronicle.day(level)),
					"No visit" + about(n));
			// Where the blow landed; the later check needs him more than 2 blocks farther from the
			// owner than this point.
			Vec3[] hitAt = { null };
			h.m_177425_().m_177552_(() -> h.m_246336_(Scouts.body(n) != null,
								"He never came out" + about(n)))
					.m_177562_(() -> { ScoutZombie body = Scouts.body(n);
						hitAt[0] = body.m_20182_();
						// One point of player-attack damage from the owner, only enough to start
						// the reaction.
						body.m_6469_(level.m_269111_().m_269075_(owner), 1f);
						// Frightened at the current game time and without an attack target means
						// he turned to flee, not to fight back.
						h.m_246336_(body.frightened(level.m_46467_()) && body.m_5448_() == null,
								"Hit, he is not frightened (or he fights)");
					})
					.m_177552_(() -> { ScoutZombie body = Scouts.body(n);
						// He has run: fled, in his frightened act, farther from
						// the owner than where the blow landed.
						h.m_246336_(body != null && n.scout.visit.fled >= 1
										&& body.act() == 2
										&& flat(body.m_20182_(), owner.m_20182_())
										> flat(hitAt[0], owner.m_20182_()) + 2,
								"He does not run from the hit" + about(n));
					})
					.m_177562_(() -> sky.clear())
					.m_177543_();
		});
	}

	/** His body is silent, no matter what he does. */
	@GameTest(m_177046_ = ARENA, m_177043_ = "sz_s1901_scout_silent", m_177042_ = 400)
	public static void scoutMakesNoSound(GameTestHelper h) {
		setup(h);
		whenSky(h, () -> { ServerLevel level = h.m_177100_();
			CrowTestKit.Sky sky = CrowTestKit.sky(h);
			ServerPlayer player = CrowTestKit.player(h, sky.stand(4.5, 1, 4.5), false);
			// A wild one from the egg: no nest, still silent.
			ScoutZombie scout = ModEntities.SCOUT.get()
					.m_262496_(level, sky.at(12, 1, 12), MobSpawnType.SPAWN_EGG);
			// A nest id of 0 marks a body spawned from the egg without a nest; height 1.5 and the
			// silent flag must hold even so.
			h.m_246336_(scout != null && scout.nestId() == 0 && scout.m_20206_() == 1.5F
							&& scout.m_20067_(), "The egg's scout is not a small silent wild scout");
			// Counting starts before he moves, so walking, the hit, running and dying are all
			// covered.
			listen(scout);
			// Sends him toward the centre of the block at (18, 1, 18) at speed 1.2, so he has
			// walked before the first hit lands after 60 ticks.
			scout.m_21573_().m_26519_(sky.at(18, 1, 18).m_123341_() + 0.5, sky.at(18, 1, 18).m_123342_(),
					sky.at(18, 1, 18).m_123343_() + 0.5, 1.2);
			// Walk, get hit, run, die: not one recorded sound the whole time.
			h.m_177425_().m_177544_(60).m_177562_(() -> scout.m_6469_(level.m_269111_().m_269075_(player), 2f))
					.m_177544_(40)
					.m_177562_(() -> { h.m_246336_(scout.m_6084_() && scout.m_20182_()
									.m_82554_(Vec3.m_82539_(sky.at(12, 1, 12))) > 1.0,
									"He never moved");
						// Invulnerability is switched off first so the 100-damage blow kills him.
						scout.m_20225_(false);
						scout.m_6469_(level.m_269111_().m_269075_(player), 100f);
					}).m_177544_(5).m_177562_(() -> { h.m_246336_(!scout.m_6084_(), "He did not die");
						// Zero means no sound was played by him or within 3 blocks of him since
						// listen.
						h.m_246336_(sounds == 0, "The scout made " + sounds + " sounds");
						// Clearing heard switches counting off, since the listeners live on for
						// later tests.
						heard = null;
						sky.clear();
					}).m_177543_();
		});
	}

	/** Killed on his walk, his notes lie in the grass and nobody gets a copy. */
	@GameTest(m_177046_ = ARENA, m_177043_ = "sz_s1901_scout_killed", m_177042_ = 1200)
	public static void killedScoutDropsHisNotesAndTheNestGetsNothing(GameTestHelper h) {
		setup(h);
		on();
		HqTestKit.tickAround(h, 34);
		whenSky(h, () -> { ServerLevel level = h.m_177100_();
			NestTestKit.time(h, 6000);
			CrowTestKit.Sky sky = CrowTestKit.sky(h);
			HqTestKit.testBase(sky);
			ServerPlayer owner = CrowTestKit.owner(h, sky, 8, 8);
			Nest n = nest(h);
			NestMemory.TargetMemory t = knows(h, n, owner.m_20183_(), owner.m_20148_());
			Scouts.testAppear = sky.stand(20.5, 1, 20.5);
			long day = Chronicle.day(level);
			h.m_246336_(Scouts.start(level, n, level.m_46467_(), day), "No visit" + about(n));
			Scouts.Visit v = n.scout.visit;
			Vec3[] at = { null };
			// Tile count at the moment of death, the yardstick for how much the dropped notes must
			// show.
			int[] drawn = { 0 };
			h.m_177425_().m_177552_(() -> h.m_246336_(Scouts.body(n) != null
								&& v.sketch.tileIds.size() >= 2, "He has not drawn two tiles yet" + about(n)))
					.m_177562_(() -> { ScoutZombie body = Scouts.body(n);
						at[0] = body.m_20182_();
						drawn[0] = v.sketch.tileIds.size();
						// A 100-damage hit from the owner kills him at once.
						body.m_6469_(level.m_269111_().m_269075_(owner), 100f);
					})
					.m_177544_(40).m_177562_(() -> {
						// Forty ticks later the visit must be over as a loss: died today, lost
						// once, done never.
						h.m_246336_(n.scout.visit == null && n.scout.died == day
										&& n.scout.lost == 1 && n.scout.done == 0,
								"The killed scout's visit goes on" + about(n));
						// No map of the base, no visit noted in the dossier.
						h.m_246336_(t.map == null && n.mapSeq == 0,
								"The nest got a map from a dead scout");
						Dossiers.Entry e = n.dossiers.find(owner.m_20148_());
						// A missing entry, or one whose mapped is below zero, both mean no visit
						// was recorded.
						h.m_246336_(e == null || e.mapped < 0,
								"The dossier notes a visit that brought nothing");
						// His notes lie where he fell: a drawing of the cells
						// he made, for anyone who finds it.
						List<ItemEntity> notes = level.m_6443_(ItemEntity.class,
								new AABB(at[0], at[0]).m_82400_(4),
								x -> ScoutNotes.is(x.m_32055_()));
						// Exactly one notes item within 4 blocks of where he was hit.
						h.m_246336_(notes.size() == 1, "No notes dropped: " + notes.size());
						ItemStack stack = notes.get(0).m_32055_();
						// Counts non-zero bytes of the notes' saved map colours; the data must be
						// locked and hold at least 100 inked pixels per drawn tile, e.g. 3 tiles
						// need 300.
						MapItemSavedData data = MapItem.m_42853_(stack, level);
						int inked = 0;
						if (data != null) for (byte b : data.f_77891_) if (b != 0) inked++;
						h.m_246336_(data != null && data.f_77892_ && inked >= drawn[0] * 100,
								"His notes do not show what he drew: " + inked + " pixels");
						// The nest has lost him: no scout again before three
						// days pass.
						h.m_246336_(!Scouts.has(n, day) && !Scouts.start(level, n, level.m_46467_(), day)
										&& !Scouts.dead(n, day + 3L),
								"The nest has a scout again before 3 days, or never");
						// Removes the notes so they do not linger in the arena for later tests.
						notes.forEach(Entity::m_146870_);
						sky.clear();
					}).m_177543_();
		});
	}

	/** A scarecrow does not keep the scout off; it goes on the map. */
	@GameTest(m_177046_ = ARENA, m_177043_ = "sz_s1901_scout_scarecrow", m_177042_ = 2400)
	public static void scarecrowDoesNotStopTheScout(GameTestHelper h) {
		setup(h);
		on();
		HqTestKit.tickAround(h, 34);
		whenSky(h, () -> { ServerLevel level = h.m_177100_();
			NestTestKit.time(h, 6000);
			CrowTestKit.Sky sky = CrowTestKit.sky(h);
			HqTestKit.testBase(sky);
			ServerPlayer owner = CrowTestKit.owner(h, sky, 8, 8);
			// The armor stand is created, placed at (15.5, 1, 15.5) with an item in its head slot,
			// then added to the level.
			ArmorStand stand = EntityType.f_20529_.m_20615_(level);
			Vec3 by = sky.stand(15.5, 1, 15.5);
			stand.m_7678_(by.f_82479_, by.f_82480_, by.f_82481_, 0F, 0F);
			stand.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42047_));
			level.m_7967_(stand);
			Nest n = nest(h);
			NestMemory.TargetMemory t = knows(h, n, owner.m_20183_(), owner.m_20148_());
			// He appears right by the scarecrow.
			Scouts.testAppear = sky.stand(18.5, 1, 18.5);
			// Confirms first that the stand counts as a scarecrow near the spawn spot, so a
			// successful start really proves it did not stop him.
			h.m_246336_(CrowRules.scarecrowNear(level, sky.at(18, 1, 18)),
					"No scarecrow near the scout's spot");
			h.m_246336_(Scouts.start(level, n, level.m_46467_(), Chronicle.day(level)),
					"The scarecrow kept the scout off" + about(n));
			h.m_177425_().m_177552_(() -> h.m_246336_(n.scout.visit == null && n.scout.done == 1,
							"The visit is not over" + about(n)))
					.m_177562_(() -> {
						// A SCARECROW mark on the map, not a lost base.
						h.m_246336_(t.map != null && t.map.drawnCount() == 16
										&& HqTestKit.kinds(t.map).contains(BaseMap.Kind.SCARECROW),
								"The scarecrow stopped the scout: " + (t.map == null ? "no map"
								: t.map.drawnCount() + " tiles, " + t.map.marks));
						stand.m_146870_();
						sky.clear();
					}).m_177543_();
		});
	}

	/** The time cap ends a visit and sends him home. */
	@GameTest(m_177046_ = ARENA, m_177043_ = "sz_s1901_scout_cap", m_177042_ = 1200)
	public static void scoutCapSendsHimHome(GameTestHelper h) {
		setup(h);
		on();
		// A 200-tick cap on the visit; with testSee also at 0.01 he draws nothing, so only the cap
		// can end the visit.
		SZConfig.testScoutMaxTicks = 200;
		ScoutGoal.testSee = 0.01;
		HqTestKit.tickAround(h, 34);
		whenSky(h, () -> { ServerLevel level = h.m_177100_();
			NestTestKit.time(h, 6000);
			CrowTestKit.Sky sky = CrowTestKit.sky(h);
			ServerPlayer owner = CrowTestKit.owner(h, sky, 8, 8);
			Nest n = nest(h);
			NestMemory.TargetMemory t = knows(h, n, owner.m_20183_(), owner.m_20148_());
			Scouts.testAppear = sky.stand(20.5, 1, 20.5);
			h.m_246336_(Scouts.start(level, n, level.m_46467_(), Chronicle.day(level)),
					"No visit" + about(n));
			// Game time at start; ending the visit less than 200 ticks after this fails the test.
			long from = level.m_46467_();
			h.m_177425_().m_177552_(() -> h.m_246336_(Scouts.testOut >= 1,
								"He never came out" + about(n)))
					.m_177552_(() -> h.m_246336_(n.scout.visit == null,
							"The cap did not end the visit" + about(n)))
					.m_177562_(() -> {
						// Not before the cap; what he did not see is not drawn.
						h.m_246336_(level.m_46467_() - from >= 200L
								&& Scouts.liveTotal() == 0
								&& (t.map == null || t.map.drawnCount() == 0),
								"Ended too soon, a body left, or a map from nothing");
						// An empty return does not count as a visit.
						h.m_246336_(n.scout.done == 0 && n.scout.lastVisit(t.pos) < 0,
								"A visit that brought nothing counts as one");
						sky.clear();
					}).m_177543_();
		});
	}

	/** The command sends him and the nest info shows him. */
	@GameTest(m_177046_ = ARENA, m_177043_ = "sz_s1901_scout_command", m_177042_ = 200)
	public static void scoutCommandSendsHimAndInfoShowsHim(GameTestHelper h) {
		setup(h);
		on();
		whenSky(h, () -> { ServerLevel level = h.m_177100_();
			CrowTestKit.Sky sky = CrowTestKit.sky(h);
			ServerPlayer player = CrowTestKit.owner(h, sky, 8, 8);
			Nest n = nest(h);
			// Stage 0, below the raid minimum nest set, to show the command sends him regardless
			// of stage.
			n.stage = 0;
			NestTestKit.CommandRun sent = NestTestKit.command(h,
					"zenrovel nest scout " + n.id + " @s", player);
			h.m_246336_(sent.result() == 1 && sent.has("zenrovel.command.scout.sent"),
					"The command did not send him: " + sent.said());
			Scouts.Visit v = n.scout.visit;
			// A sent visit still at stage 0, due 100 ticks on, that is 5 s at 20 ticks a second,
			// and the nest's memory now holds a target it learned from the command.
			h.m_246336_(v != null && v.sent && v.stage == 0
							&& v.due == level.m_46467_() + 100L
							&& !n.memory.targets.isEmpty(),
					"Not a visit due in 5 s to a base the nest now knows" + about(n));
			// The hq view must show the scout's going, next and record lines.
			NestTestKit.CommandRun info = NestTestKit.command(h,
					"zenrovel nest info " + n.id + " hq");
			h.m_246336_(info.has("zenrovel.ui.scout.going")
							&& info.has("zenrovel.ui.scout.next")
							&& info.has("zenrovel.ui.scout.record"),
					"nest info hq does not show the scout: " + info.said());
			// Without a player, `nest scout` shows the nest's scout.
			NestTestKit.CommandRun own = NestTestKit.command(h, "zenrovel nest scout " + n.id);
			h.m_246336_(own.result() == 1 && own.has("zenrovel.ui.scout.head")
							&& own.has("zenrovel.ui.scout.going"), "nest scout: " + own.said());
			// An unknown nest says so.
			h.m_246336_(NestTestKit.command(h, "zenrovel nest scout 99999 @s", player)
					.has("zenrovel.command.nest.unknown"), "A scout of no nest");
			n.scout.visit = null;
			sky.clear();
			// Everything is checked in the same tick, so the test succeeds at once instead of
			// waiting in a sequence.
			h.m_177412_();
		});
	}

	/** Switched off, a nest that knows a base never scouts. */
	@GameTest(m_177046_ = ARENA, m_177043_ = "sz_s1901_scout_off", m_177042_ = 600)
	public static void scoutOffIsTheOldGame(GameTestHelper h) {
		setup(h);
		on();
		// Switched off after on, which had switched it on.
		SZConfig.testScout = false;
		HqTestKit.tickAround(h, 34);
		whenSky(h, () -> { ServerLevel level = h.m_177100_();
			NestTestKit.time(h, 6000);
			CrowTestKit.Sky sky = CrowTestKit.sky(h);
			ServerPlayer owner = CrowTestKit.owner(h, sky, 8, 8);
			Nest n = nest(h);
			knows(h, n, owner.m_20183_(), owner.m_20148_());
			Scouts.testAppear = sky.stand(20.5, 1, 20.5);
			long day = Chronicle.day(level);
			// Neither the day check nor start may produce a scout.
			h.m_246336_(!Scouts.has(n, day) && !Scouts.start(level, n, level.m_46467_(), day),
					"A scout with scout.enabled off");
			// The command is refused too, and nothing of the scout is saved.
			NestTestKit.CommandRun sent = NestTestKit.command(h,
					"zenrovel nest scout " + n.id + " @s", owner);
			h.m_246336_(sent.result() == 0 && sent.has("zenrovel.command.scout.off"),
					"The command sent him anyway: " + sent.said());
			h.m_177425_().m_177544_(420)
					.m_177562_(() -> {
						// The nest's save must also lack a Scout tag, so a disabled scout writes
						// nothing.
						h.m_246336_(n.scout.visit == null && Scouts.testOut == 0 && !n.scout.saved()
										&& !n.save().m_128441_("Scout"),
								"Something of the scout with the key off" + about(n));
						sky.clear();
					}).m_177543_();
		});
	}

	/** Out of everybody's sight he still comes out and finishes the base. */
	@GameTest(m_177046_ = ARENA, m_177043_ = "sz_s1901_scout_unwatched", m_177042_ = 2400)
	public static void scoutWorksOnWhereNobodyWatches(GameTestHelper h) {
		setup(h);
		on();
		// Out-of-sight value 8 for this test only; on does not touch it, and the test depends on
		// how the scout code reads it.
		SZConfig.testOutOfSight = 8;
		HqTestKit.tickAround(h, 34);
		whenSky(h, () -> { ServerLevel level = h.m_177100_();
			NestTestKit.time(h, 6000);
			CrowTestKit.Sky sky = CrowTestKit.sky(h);
			HqTestKit.testBase(sky);
			ServerPlayer owner = CrowTestKit.owner(h, sky, 8, 8);
			Nest n = nest(h);
			NestMemory.TargetMemory t = knows(h, n, owner.m_20183_(), owner.m_20148_());
			Scouts.testAppear = sky.stand(20.5, 1, 20.5);
			h.m_246336_(Scouts.start(level, n, level.m_46467_(), Chronicle.day(level)),
					"No visit" + about(n));
			Scouts.Visit v = n.scout.visit;
			// He must appear where RaidBodies.watched is false, then finish the base with testOut
			// at exactly 1, that is, having come out only once.
			h.m_177425_().m_177552_(() -> h.m_246336_(Scouts.testOut >= 1,
					"He never came out" + about(n)))
					// He came out where nobody watches.
					.m_177562_(() -> { ScoutZombie body = Scouts.body(n);
						h.m_246336_(body != null && !RaidBodies.watched(level, body.m_20182_()),
								"He came out where somebody watches" + about(n));
					})
					.m_177552_(() -> h.m_246336_(n.scout.visit == null && n.scout.done == 1,
							"The visit is not over" + about(n)))
					.m_177562_(() -> {
						// He came out once and finished the whole base.
						h.m_246336_(v.complete() && t.map != null && t.map.drawnCount() == 16
										&& Scouts.testOut == 1,
								"Out of everybody's sight he did not keep working: out "
								+ Scouts.testOut + " times, " + v.sketch.tileIds.size() + " tiles");
						sky.clear();
					}).m_177543_();
		});
	}

	/** A tile drawn marks the nests' data for the save; his notes survive it. */
	@GameTest(m_177046_ = ARENA, m_177043_ = "sz_s1901_scout_saved", m_177042_ = 1200)
	public static void scoutNotesGoIntoTheSave(GameTestHelper h) {
		setup(h);
		on();
		HqTestKit.tickAround(h, 34);
		whenSky(h, () -> { ServerLevel level = h.m_177100_();
			NestTestKit.time(h, 6000);
			CrowTestKit.Sky sky = CrowTestKit.sky(h);
			HqTestKit.testBase(sky);
			ServerPlayer owner = CrowTestKit.owner(h, sky, 8, 8);
			Nest n = nest(h);
			knows(h, n, owner.m_20183_(), owner.m_20148_());
			Scouts.testAppear = sky.stand(20.5, 1, 20.5);
			h.m_246336_(Scouts.start(level, n, level.m_46467_(), Chronicle.day(level)),
					"No visit" + about(n));
			Scouts.Visit v = n.scout.visit;
			int[] before = { 0 };
			h.m_177425_().m_177552_(() -> h.m_246336_(Scouts.body(n) != null
								&& v.sketch.tileIds.size() >= 1, "He has drawn nothing yet" + about(n)))
					.m_177562_(() -> { before[0] = v.sketch.tileIds.size();
						// Clears the dirty flag so a later dirty state can only come from drawing
						// the next tile.
						NestManager.data(level).m_77760_(false);
					})
					.m_177552_(() -> h.m_246336_(v.sketch.tileIds.size() > before[0],
							"He drew nothing more" + about(n)))
					.m_177562_(() -> {
						// A tile drawn dirties the nests' data immediately.
						h.m_246336_(NestManager.data(level).m_77764_(),
								"A tile drawn: the nests' data is not marked for the save");
						// Stopping the server takes his body away and keeps the
						// visit; the nest read back from its save has his notes.
						int tiles = v.sketch.tileIds.size();
						// Cleared again so the stop handler must be the one to mark the data
						// dirty.
						NestManager.data(level).m_77760_(false);
						// The stop handler is called directly with a stopping event built from
						// this level's server, so it runs without shutting the server down.
						Scouts.onServerStopping(new ServerStoppingEvent(level.m_7654_()));
						// After stopping, the data must be dirty, no body may remain, and the nest
						// must still hold this same visit object.
						h.m_246336_(NestManager.data(level).m_77764_() && Scouts.body(n) == null
										&& Scouts.liveTotal() == 0 && n.scout.visit == v,
								"Stopping: not marked for the save, or a body left" + about(n));
						// A round trip through save and load, showing the drawn tiles go into the
						// saved form of the visit.
						Nest back = Nest.load(n.save());
						h.m_246336_(back.scout.visit != null
										&& back.scout.visit.sketch.tileIds.size() == tiles,
								"The saved visit lost his notes: " + (back.scout.visit == null
								? "no visit" : back.scout.visit.sketch.tileIds.size() + " of " + tiles));
						n.scout.visit = null;
						sky.clear();
					}).m_177543_();
		});
	}

	/** Another `nest scout` brings the old visit's notes home. */
	@GameTest(m_177046_ = ARENA, m_177043_ = "sz_s1901_scout_resend", m_177042_ = 200)
	public static void scoutCommandBringsTheOldNotesHome(GameTestHelper h) {
		setup(h);
		on();
		HqTestKit.tickAround(h, 34);
		whenSky(h, () -> { ServerLevel level = h.m_177100_();
			NestTestKit.time(h, 6000);
			CrowTestKit.Sky sky = CrowTestKit.sky(h);
			HqTestKit.testBase(sky);
			ServerPlayer owner = CrowTestKit.owner(h, sky, 8, 8);
			Nest n = nest(h);
			NestMemory.TargetMemory t = knows(h, n, owner.m_20183_(), owner.m_20148_());
			long day = Chronicle.day(level);
			h.m_246336_(Scouts.start(level, n, level.m_46467_(), day), "No visit" + about(n));
			Scouts.Visit v = n.scout.visit;
			// Tiles drawn by hand, as if he had been at work on the base.
			v.stage = 1;
			// Stage 1 and an arrival time are set by hand, as if he had reached the base.
			v.arrived = level.m_46467_();
			int drawn = 0;
			// Tries tiles in order and stops after 3 that drawTile reports as drawn, or after all
			// 16.
			for (int tile = 0; tile < 16 && drawn < 3; tile++)
				if (MapSketch.drawTile(level, v.sketch, v.base, tile, day)) drawn++;
			// Tiles drawn into the sketch must not yet have reached the nest's map.
			h.m_246336_(drawn >= 1 && t.map == null, "Nothing to draw, or a map already: " + drawn);
			// Called off: a new one comes, the old notes come home with it.
			NestTestKit.CommandRun sent = NestTestKit.command(h,
					"zenrovel nest scout " + n.id + " @s", owner);
			Scouts.Visit now = n.scout.visit;
			// The command must replace the visit with a new one that has an empty sketch.
			h.m_246336_(sent.result() == 1 && now != null && now != v
							&& now.sketch.tileIds.isEmpty(),
					"No new visit: " + sent.said() + about(n));
			// The old visit's tiles reach the nest's map in the same count, and the visit is
			// recorded as done and dated today.
			h.m_246336_(t.map != null && t.map.drawnCount() == drawn
							&& n.scout.done == 1 && n.scout.lastVisit(t.pos) == day,
					"The called-off visit's notes did not come home: "
					+ (t.map == null ? "no map" : t.map.drawnCount() + " of " + drawn) + about(n));
			n.scout.visit = null;
			sky.clear();
			// Succeeds at once, as all checks ran in the same tick.
			h.m_177412_();
		});
	}
}
