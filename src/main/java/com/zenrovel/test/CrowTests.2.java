package com.zenrovel.test;

import com.zenrovel.SZConfig;
import com.zenrovel.entity.CrowEntity;
import com.zenrovel.entity.CrowMoveControl;
import com.zenrovel.nest.FoundReason;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestState;
import com.zenrovel.nest.NestTemp;
import com.zenrovel.nest.Treasury;
import com.zenrovel.nest.crow.CrowBodies;
import com.zenrovel.nest.crow.CrowJob;
import com.zenrovel.nest.crow.CrowOuting;
import com.zenrovel.nest.crow.CrowSettings;
import com.zenrovel.nest.crow.DiveTurns;
import com.zenrovel.nest.raid.Wagon;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class CrowTests {

	/**
	 * A crow flying home to a nest beyond the loaded area is banked inside a loaded
	 * chunk and loads no chunk on the way; a ray cast into an unloaded chunk reports a
	 * hit and loads nothing.
	 */
	@GameTest(m_177046_ = "arena", m_177043_ = "sz_crow_c1_chunks", m_177042_ = 3000)
	public static void crowNeverLoadsAChunk(GameTestHelper h) {
		setup(h);
		CrowTestKit.on();
		SZConfig.testCrowViewRange = 1000;
		whenLoaded(h, () -> {
			ServerLevel level = h.m_177100_();
			NestTestKit.player(h, 7, 7);

			// The edge of the loaded area is looked for once the chunks around the
			// player have had time to load.
			final Object[] state = new Object[6];
			h.m_177425_().m_177544_(100).m_177562_(() -> {
				ChunkPos home = new ChunkPos(h.m_177449_(new BlockPos(8, 0, 8)));

				Direction best = null;
				int bestNull = Integer.MAX_VALUE;
				// Each horizontal direction is walked out chunk by chunk; the first unloaded chunk
				// ends that walk, and the direction with the nearest one wins, so the edge is the
				// closest unloaded chunk along an axis.
				for (Direction dir : Direction.Plane.HORIZONTAL) {
					for (int k = 1; k <= 48; k++) {
						if (level.m_7726_()
								.m_7131_(home.f_45578_ + dir.m_122429_() * k, home.f_45579_ + dir.m_122431_() * k) == null) {
							if (k < bestNull) {
								bestNull = k;
								best = dir;
							}
							break;
						}
					}
				}
				// Fails the test when all four walks stay loaded for 48 chunks; best is only
				// dereferenced after this check.
				h.m_246336_(best != null, "No edge of the loaded area within 48 chunks");
				ChunkPos edge = new ChunkPos(home.f_45578_ + best.m_122429_() * bestNull, home.f_45579_ + best.m_122431_() * bestNull);

				int top = NestTestKit.surface(h, 0, 0, 15, 15);
				// The nest lies 400 blocks past the edge, in unloaded land.
				BlockPos gate = h.m_177449_(new BlockPos(8, 1, 8)).m_5484_(best, bestNull * 16 + 400);
				Nest n = NestManager.found(level, NestTestKit.dataPlan(gate, Direction.EAST, 8), FoundReason.TEST);
				n.state = NestState.ACTIVE;
				NestTestKit.forceTemp(n, NestTemp.COLD);
				// The loaded chunk count is taken before the crow exists, so any chunk its flight
				// loads shows up as a higher count in the last step.
				int loaded = level.m_7726_().m_8482_();
				Vec3 centre = CrowTestKit.at(h, 8.5, 0, 8.5);
				CrowEntity crow = CrowTestKit.body(h, n, CrowJob.HOME, new Vec3(centre.f_82479_, top + 12.0, centre.f_82481_), null);
				CrowOuting o = CrowTestKit.outingOf(n, crow);
				// Spawning a body moves it from N to Live, so the outing must read N 0 and Live 1
				// before the flight starts.
				h.m_246336_(o.n == 0 && o.live == 1, "The body was not taken off paper: N " + o.n + ", Live " + o.live);
				state[0] = n;
				state[1] = o;
				state[2] = crow;
				state[3] = loaded;
				state[4] = edge;
				state[5] = best;
			}).m_177552_(() -> {
				CrowOuting o = (CrowOuting) state[1];
				CrowEntity crow = (CrowEntity) state[2];
				h.m_246336_(o.live == 0, "The crow is still flying at " + crow.m_20182_());
			}).m_177562_(() -> {
				CrowOuting o = (CrowOuting) state[1];
				CrowEntity crow = (CrowEntity) state[2];
				ChunkPos edge = (ChunkPos) state[4];
				Direction dir = (Direction) state[5];
				// The chunk the crow was banked in.
				ChunkPos last = new ChunkPos(crow.m_20183_());
				h.m_246336_(o.n == 1 && o.live == 0 && crow.m_213877_(),
						"Banked wrong: N " + o.n + ", Live " + o.live + ", removed " + crow.m_213877_());
				h.m_246336_(level.m_7726_().m_7131_(last.f_45578_, last.f_45579_) != null,
						"The crow was banked in a chunk that is not loaded: " + last);
				// The count may drop as chunks unload but must never rise, and the edge chunk must
				// still be unloaded.
				h.m_246336_(level.m_7726_().m_8482_() <= (int) state[3] && level.m_7726_().m_7131_(edge.f_45578_, edge.f_45579_) == null,
						"A chunk was loaded: " + state[3] + " -> " + level.m_7726_().m_8482_() + ", the edge " + edge);

				// A ray leaving a loaded chunk for the unloaded one beyond it reports a
				// hit and loads nothing.
				int bx = edge.m_45604_() + 8 - dir.m_122429_() * 9;
				int bz = edge.m_45605_() + 8 - dir.m_122431_() * 9;
				Vec3 from = new Vec3(bx + 0.5, NestTestKit.surface(h, 0, 0, 15, 15) + 20.0, bz + 0.5);
				// SectionPos.blockToSectionCoord turns block coordinates into chunk coordinates,
				// so this checks that the start's chunk is loaded.
				h.m_246336_(level.m_7726_().m_7131_(SectionPos.m_123171_(bx), SectionPos.m_123171_(bz)) != null,
						"The ray's start is not in a loaded chunk");
				h.m_246336_(CrowMoveControl.ahead(level, null, from, Vec3.m_82528_(dir.m_122436_())),
						"The ray into an unloaded chunk reports no hit");
				h.m_246336_(level.m_7726_().m_7131_(edge.f_45578_, edge.f_45579_) == null, "The ray loaded the chunk " + edge);
			}).m_177543_();
		});
	}

	/**
	 * A crow has 4 max health and a mob type that Smite counts against: one arrow or
	 * one sword hit kills it, and the configured health reaches wild crows and a
	 * nest's crows alike.
	 */
	@GameTest(m_177046_ = "arena", m_177043_ = "sz_crow_c1_fragile", m_177042_ = 300)
	public static void crowIsFragile(GameTestHelper h) {
		setup(h);
		CrowTestKit.on();
		whenLoaded(h, () -> {
			ServerLevel level = h.m_177100_();
			ServerPlayer player = NestTestKit.player(h, 2, 2);

			// An arrow shot level at the crow.
			CrowEntity shot = CrowTestKit.wild(h, CrowTestKit.at(h, 8.5, 3, 8.5));
			// No AI, so the crow stays where it was put.
			shot.m_21557_(true);
			// Health is compared with a tolerance because it is a float.
			h.m_246336_(Math.abs(shot.m_21233_() - 4.0F) < 1e-4 && shot.m_6336_() == MobType.f_21641_,
					"A crow has " + shot.m_21233_() + " max health, type " + shot.m_6336_());
			Arrow arrow = new Arrow(level, player);
			// The arrow starts 4 blocks west of the crow, a quarter block above its feet, and is
			// shot due east at speed 3 with no spread.
			arrow.m_6034_(shot.m_20185_() - 4.0, shot.m_20186_() + 0.25, shot.m_20189_());
			arrow.m_6686_(1.0, 0.0, 0.0, 3.0F, 0.0F);
			level.m_7967_(arrow);
			h.m_177425_().m_177552_(() -> h.m_246336_(!shot.m_6084_(), "The arrow did not kill the crow (health " + shot.m_21223_() + ")"))

					// One sword hit kills a crow.
					.m_177562_(() -> {
						CrowEntity cut = CrowTestKit.wild(h, CrowTestKit.at(h, 10.5, 3, 10.5));
						cut.m_21557_(true);
						// 6 damage is more than a crow's 4 health, so a single hit must kill it.
						cut.m_6469_(level.m_269111_().m_269075_(player), 6.0F);
						h.m_246336_(!cut.m_6084_(), "One sword hit did not kill the crow");

						ItemStack smite = new ItemStack(Items.f_42383_);
						smite.m_41663_(Enchantments.f_44978_, 1);
						h.m_246336_(EnchantmentHelper.m_44833_(smite, cut.m_6336_()) > 0.0F, "Smite does nothing to a crow");

						// The configured health applies to a newly spawned wild crow and to
						// a nest's crow.
						SZConfig.testCrowHealth = 10.0;
						CrowEntity tough = CrowTestKit.wild(h, CrowTestKit.at(h, 5.5, 3, 10.5));
						Nest n = CrowTestKit.coldNest(h, 300);
						CrowEntity body = CrowTestKit.body(h, n, CrowJob.SORTIE, CrowTestKit.at(h, 5.5, 3, 5.5), null);
						// Current health is checked too, so a spawned crow starts at the
						// configured maximum and not just with a raised cap.
						h.m_246336_(Math.abs(tough.m_21233_() - 10.0F) < 1e-4
								&& Math.abs(tough.m_21223_() - 10.0F) < 1e-4
								&& Math.abs(body.m_21233_() - 10.0F) < 1e-4,
								"crows.health 10: an egg crow has " + tough.m_21233_() + ", a nest's " + body.m_21233_());
						// The wild crow is discarded and the nest's crows banked, so no body
						// outlives the test.
						tough.m_146870_();
						CrowBodies.bankAll(level);
					}).m_177543_();
		});
	}

	/**
	 * A killed crow drops exactly what it carries, enchanted items included, also with
	 * doMobLoot off, and its outing counts it as lost.
	 */
	@GameTest(m_177046_ = "arena", m_177043_ = "sz_crow_c1_drop", m_177042_ = 300)
	public static void crowDropsWhatItCarries(GameTestHelper h) {
		setup(h);
		CrowTestKit.on();
		whenLoaded(h, () -> {
			ServerLevel level = h.m_177100_();
			ServerPlayer player = NestTestKit.player(h, 2, 2);
			Nest n = CrowTestKit.coldNest(h, 300);

			ItemStack cursed = new ItemStack(Items.f_42417_, 3);
			cursed.m_41663_(Enchantments.f_44963_, 1);
			GameRules.BooleanValue mobLoot = level.m_46469_().m_46170_(GameRules.f_46135_);
			ItemStack[] stacks = { new ItemStack(Items.f_42415_, 5), new ItemStack(Items.f_42415_, 5), cursed };
			// One crow per stack, three blocks apart.
			for (int i = 0; i < stacks.length; i++) {
				// Only the second crow, index 1, dies with doMobLoot off; it carries the same five
				// diamonds as the first, so the carry must drop regardless of the rule.
				boolean loot = i != 1;
				ItemStack stack = stacks[i];
				Vec3 at = CrowTestKit.at(h, 4.5 + 3 * i, 3, 8.5);
				CrowEntity crow = CrowTestKit.body(h, n, CrowJob.SNATCH, at, player.m_20148_());
				CrowOuting o = CrowTestKit.outingOf(n, crow);
				CrowBodies.give(level, crow, stack);
				// Giving a stack must mirror it in three places: one carry entry, the outing's
				// count and the crow's main hand.
				h.m_246336_(o.carry.size() == 1 && o.carrying() == stack.m_41613_() && crow.m_21205_().m_41613_() == stack.m_41613_(),
						"The carry is not mirrored: " + o.save());

				int lost = n.crows.stats.lost;
				// The second crow dies with doMobLoot off; the rule is turned back on afterwards.
				mobLoot.m_46246_(loot, level.m_7654_());
				// The finally block turns doMobLoot back on even if the kill throws, so a failure
				// here does not leave the rule off for later tests.
				try {
					crow.m_6469_(level.m_269111_().m_269075_(player), 100.0F);
				} finally {
					mobLoot.m_46246_(true, level.m_7654_());
				}
				// Items are counted within 3 blocks of where the crow stood; the crows are 3
				// blocks apart and the ground is cleared after each, so no count picks up another
				// crow's drop.
				int lying = CrowTestKit.lying(h, stack.m_41720_(), at, 3.0);
				h.m_246336_(!crow.m_6084_() && lying == stack.m_41613_(),
						"Killed (doMobLoot " + loot + ") carrying " + stack + ": " + lying + " lie on the ground");
				h.m_246336_(o.carry.isEmpty() && o.live == 0 && o.n == 0 && n.crows.stats.lost == lost + 1,
						"After the death: carry " + o.carry.size() + ", Live " + o.live + ", N " + o.n + ", Lost " + n.crows.stats.lost);
				NestTestKit.clearItems(h);
			}
			h.m_177412_();
		});
	}

	/**
	 * A killed crow gives up its dive turn, counts as lost and stays dead: once out of
	 * view, only the living crow is banked back into N.
	 */
	@GameTest(m_177046_ = "arena", m_177043_ = "sz_crow_c1_dead", m_177042_ = 300)
	public static void deadCrowStaysDead(GameTestHelper h) {
		setup(h);
		CrowTestKit.on();
		whenLoaded(h, () -> {
			ServerLevel level = h.m_177100_();
			NestTestKit.time(h, 6000L);
			ServerPlayer player = NestTestKit.player(h, 2, 2);
			Nest n = CrowTestKit.coldNest(h, 300);
			CrowEntity dead = CrowTestKit.body(h, n, CrowJob.SORTIE, CrowTestKit.at(h, 8.5, 3, 8.5), player.m_20148_());
			CrowEntity alive = CrowTestKit.body(h, n, CrowJob.SORTIE, CrowTestKit.at(h, 12.5, 3, 12.5), player.m_20148_());
			// No AI, so both crows stay where they were put.
			dead.m_21557_(true);
			alive.m_21557_(true);
			CrowOuting od = CrowTestKit.outingOf(n, dead);
			CrowOuting oa = CrowTestKit.outingOf(n, alive);

			// The claim and both holder checks use the same tick, so nothing can expire the dive
			// turn between them.
			long now = level.m_46467_();
			// The crow that is about to die takes the player's dive turn.
			h.m_246336_(DiveTurns.claim(player.m_20148_(), dead.m_20148_(), now)
					&& dead.m_20148_().equals(DiveTurns.holder(player.m_20148_(), now)), "The crow did not get the dive turn");
			// 100 damage kills outright, whatever crow health is configured.
			dead.m_6469_(level.m_269111_().m_269075_(player), 100.0F);
			h.m_246336_(!dead.m_6084_() && DiveTurns.holder(player.m_20148_(), now) == null,
					"The dead crow still holds the dive turn");

			// Live total 1 means only the living crow remains in the air.
			h.m_246336_(od.live == 0 && od.n == 0 && n.crows.stats.lost == 1 && CrowBodies.liveTotal() == 1,
					"At the death: Live " + od.live + ", N " + od.n + ", Lost " + n.crows.stats.lost);

			// A small view range puts both crows out of view.
			SZConfig.testCrowViewRange = 4;
			h.m_177425_().m_177552_(() ->
					h.m_246336_(oa.live == 0 && dead.m_213877_(),
							"Waiting: the live crow banked " + (oa.live == 0) + ", the dead one removed " + dead.m_213877_()))
			// Later on, only the living crow is back in N.
					.m_177544_(25).m_177562_(() ->
					h.m_246336_(oa.n == 1 && od.n == 0 && od.live == 0 && n.crows.stats.lost == 1 && CrowBodies.liveTotal() == 0,
							"After the sweep: the live crow's N " + oa.n + "; the dead one's N " + od.n
									+ ", Live " + od.live + ", Lost " + n.crows.stats.lost))
					.m_177543_();
		});
	}

	/**
	 * A carrier stays in the air while in view; out of view it is banked, and its
	 * carry goes to the nest's inbox, due when the crow would have arrived.
	 */
	@GameTest(m_177046_ = "arena", m_177043_ = "sz_crow_c1_bank", m_177042_ = 300)
	public static void bankedCarrierDeliversOnPaper(GameTestHelper h) {
		setup(h);
		CrowTestKit.on();
		whenLoaded(h, () -> {
			ServerLevel level = h.m_177100_();
			ServerPlayer player = NestTestKit.player(h, 2, 2);
			Nest n = CrowTestKit.coldNest(h, 300);
			NestBank bank = NestManager.bank(level, n);

			Vec3 at = CrowTestKit.at(h, 12.5, 3, 12.5);
			CrowEntity crow = CrowTestKit.body(h, n, CrowJob.SNATCH, at, player.m_20148_());
			crow.m_21557_(true);
			CrowOuting o = CrowTestKit.outingOf(n, crow);
			CrowBodies.give(level, crow, new ItemStack(Items.f_42415_, 5));
			// The arrival time from the crow's spot to the nest; over 100 ticks makes the inbox
			// due time clearly later than the banking tick.
			long eta = CrowBodies.eta(n, crow.m_20182_(), CrowSettings.get());
			h.m_246336_(bank.inbox.isEmpty() && eta > 100,
					"The inbox is not empty or the nest is too near: eta " + eta);

			h.m_177425_()
					// While in view, the crow is not banked.
					.m_177544_(30).m_177562_(() -> h.m_246336_(o.live == 1, "The crow was banked in view"))

					// A view range of 8 leaves the crow out of view.
					.m_177562_(() -> SZConfig.testCrowViewRange = 8)
					.m_177552_(() -> h.m_246336_(o.live == 0, "The carrier out of view was not banked"))
					.m_177562_(() -> {
						long t = level.m_46467_();
						int diamonds = 0;
						long due = -1;
						for (NestBank.InboxEntry e : bank.inbox) {
							if (e.item().m_150930_(Items.f_42415_)) {
								diamonds += e.item().m_41613_();
								due = e.availableAt();
							}
						}
						// The due time must be the banking tick plus eta; the window of 2 ticks
						// allows for banking a tick or two before this check runs.
						h.m_246336_(diamonds == 5 && due >= t - 2 + eta && due <= t + eta,
								"The inbox holds " + diamonds + " diamonds due at " + due + " (now " + t + ", eta " + eta + ")");
						// Nothing may lie on the ground, so the carry went only to the inbox and
						// did not also drop.
						h.m_246336_(o.n == 1 && o.carry.isEmpty() && crow.m_213877_() && CrowTestKit.lying(h, Items.f_42415_, at, 8.0) == 0,
								"After banking: N " + o.n + ", carry " + o.carry.size() + ", removed " + crow.m_213877_());
					}).m_177543_();
		});
	}

	/**
	 * A full inbox does not fit a full snatch, and a carrier banked while the inbox is
	 * full leaves its carry in the wagon instead of the inbox.
	 */
	@GameTest(m_177046_ = "arena", m_177043_ = "sz_crow_c1_full", m_177042_ = 200)
	public static void fullInboxKeepsTheLoot(GameTestHelper h) {
		setup(h);
		CrowTestKit.on();
		whenLoaded(h, () -> {
			ServerLevel level = h.m_177100_();
			NestTestKit.player(h, 2, 2);
			Nest n = CrowTestKit.coldNest(h, 300);
			NestBank bank = NestManager.bank(level, n);

			// Fill the inbox with entries that fall due long after the test.
			long later = level.m_46467_() + 100000;
			// The inbox is filled up to 64 entries of 64 items each, all due far beyond the 200
			// tick limit, so none can empty out during the test.
			while (bank.inbox.size() < 64)
				bank.inbox.add(new NestBank.InboxEntry(new ItemStack(Items.f_42594_, 64), later));
			// A snatch of the configured maximum must not fit, so no full snatch is started
			// against a full inbox.
			h.m_246336_(!Treasury.inboxFits(bank, new ItemStack(Items.f_42415_, CrowSettings.get().snatchMax())),
					"A full inbox fits a full snatch (C4's snatchScan asks this before it starts one)");

			// Banking a carrier while the inbox is full puts its carry in the wagon.
			CrowEntity crow = CrowTestKit.body(h, n, CrowJob.SNATCH, CrowTestKit.at(h, 8.5, 3, 8.5), null);
			CrowOuting o = CrowTestKit.outingOf(n, crow);
			CrowBodies.give(level, crow, new ItemStack(Items.f_42415_, 16));
			// Banking is called straight away, without waiting for the crow to leave view.
			CrowBodies.bank(level, crow, false);
			int inStable = 0;
			// The wagon may be null until something is put in it, so an absent wagon counts as
			// zero diamonds.
			if (bank.wagon != null)
				for (Wagon.Entry e : bank.wagon.load)
					if (e.stack.m_150930_(Items.f_42415_))
						inStable += e.stack.m_41613_();
			boolean inInbox = bank.inbox.stream().anyMatch(e -> e.item().m_150930_(Items.f_42415_));
			// The inbox must stay at exactly 64 entries, so the carry was not squeezed in beside
			// the full entries.
			h.m_246336_(inStable == 16 && !inInbox && bank.inbox.size() == 64,
					"The stable holds " + inStable + " diamonds, the inbox " + inInbox);
			h.m_246336_(o.n == 1 && o.live == 0 && o.carry.isEmpty() && crow.m_213877_()
							&& CrowTestKit.lying(h, Items.f_42415_, crow.m_20182_(), 8.0) == 0,
					"After banking: N " + o.n + ", Live " + o.live);
			h.m_177412_();
		});
	}

}
