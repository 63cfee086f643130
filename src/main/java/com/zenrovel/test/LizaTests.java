/*
 * Game tests for the Liza companion, each following the same pattern: call setup, wait for
 * whenLoaded, reset shared switches through on, then spawn players and mobs in the arena template
 * and assert on Liza's state. Static switches on SZConfig and Liza (flower interval, gift,
 * meeting, river box) are set inside the bodies before the checks that depend on them, so on must
 * run first in every body. The helpers tag, use, lizas and flat build named stacks, fire an
 * interaction with a main-hand stack, gather live Lizas around the arena, and measure horizontal
 * distance. The timed tests chain steps on the helper's sequence, each waiting, repeating or
 * succeeding in turn. The last test reads textures, language maps, the advancement tree and
 * registries rather than running mobs.
 */
package com.zenrovel.test;

import com.zenrovel.SZConfig;
import com.zenrovel.ai.DeathPile;
import com.zenrovel.event.ModDays;
import com.zenrovel.horde.HordeRules;
import com.zenrovel.hunter.HunterRules;
import com.zenrovel.liza.Liza;
import com.zenrovel.liza.LizaData;
import com.zenrovel.liza.LizaFlowers;
import com.zenrovel.liza.LizaMeet;
import com.zenrovel.liza.LizaMode;
import com.zenrovel.merc.MercKind;
import com.zenrovel.merc.MercMode;
import com.zenrovel.merc.MercRules;
import com.zenrovel.merc.Mercenary;
import com.zenrovel.registry.ModEntities;
import com.zenrovel.registry.ModItems;
import com.zenrovel.reward.ModAdvancements;
import com.zenrovel.warrior.WarriorKind;

import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class LizaTests {
	/**
	 * Structure template name used by every test here; with the prefix flag off it is looked up as
	 * written.
	 */
	private static final String ARENA = "arena";

	/**
	 * Every test calls this before whenLoaded, so the shared suite setup runs once per test.
	 */
	static void setup(GameTestHelper h) {
		ZenroVelTests.setup(h);
	}

	/**
	 * Must be the first call in each whenLoaded body: it clears Liza state kept by the test kit
	 * and sets the two config switches the tests rely on.
	 */
	private static void on(GameTestHelper h) {
		LizaTestKit.clear(h);
		SZConfig.testNestFakePlayers = true;
		SZConfig.testAdvancements = null;
	}

	/**
	 * Uses the caller's text exactly, with no trimming or case change; the first test passes "
	 * liza " to show that padded lower-case text still makes a second Liza.
	 */
	private static ItemStack tag(String name) {
		ItemStack stack = new ItemStack(Items.f_42656_);

		stack.m_41714_(net.minecraft.network.chat.Component.m_237113_(name));

		return stack;
	}

	/**
	 * The stack itself is placed in the hand, so when the interaction uses it up the caller's
	 * reference shows it empty; the tests check the tag and cornflower that way.
	 */
	private static InteractionResult use(ServerPlayer player, ItemStack stack, net.minecraft.world.entity.Entity target) {
		player.m_21008_(InteractionHand.MAIN_HAND, stack);

		return player.m_36157_(target, InteractionHand.MAIN_HAND);
	}

	/**
	 * The box runs from the template origin to (16, 8, 16) in absolute coordinates, grown by 4
	 * blocks on each side so a Liza that stepped just past the edge still counts. The filter is
	 * the same liveness check the kill test uses, so a killed Liza drops out of the list.
	 */
	private static List<Liza> lizas(GameTestHelper h) {
		return h.m_177100_().m_6443_(Liza.class,
				new AABB(h.m_177449_(BlockPos.f_121853_), h.m_177449_(new BlockPos(16, 8, 16))).m_82400_(4.0),
				LivingEntity::m_6084_);
	}

	/**
	 * Ignores height: from (0, 5, 0) to (3, 0, 4) the result is 5, so hops and slopes do not count
	 * as distance.
	 */
	private static double flat(Vec3 a, Vec3 b) {
		double dx = a.f_82479_ - b.f_82479_;
		double dz = a.f_82481_ - b.f_82481_;

		return Math.sqrt(dx * dx + dz * dz);
	}

	/** Tag on a nameless zombie: the zombie is gone, the sword drops
	 * beside her, a second tag with a second player — a second Liza. */
	@GameTest(m_177046_ = ARENA, m_177043_ = "sz_1995_tag", m_177042_ = 100)
	public static void nameTagMakesAZombieLiza(GameTestHelper h) {
		setup(h);

		ZenroVelTests.whenLoaded(h, () -> {
			on(h);
			ServerLevel level = h.m_177100_();
			ServerPlayer player = ZenroVelTests.realPlayer(h, 3, 7);
			// The zombie stands 3.5 blocks in x from the player, at full 20 health.
			Zombie zombie = MastersTestKit.idleZombie(h, 6.5, 7.5, 20.0F);

			// The sword and its chance set on the next line are what the later check finds on the
			// ground as the keepsake sword.
			zombie.m_8061_(net.minecraft.world.entity.EquipmentSlot.MAINHAND,
					new ItemStack(Items.f_42383_));
			zombie.m_21409_(net.minecraft.world.entity.EquipmentSlot.MAINHAND, 2.0F);
			// The carried chestplate must drop beside her too, counted separately from the sword.
			DeathPile.carry(zombie, new ItemStack(Items.f_42473_), null);

			// Saved before the tag is used, because the zombie is removed; the new Liza must stand
			// within 0.1 of this point.
			Vec3 was = zombie.m_20182_();
			ItemStack tag = tag("ЛИЗА");
			InteractionResult result = use(player, tag, zombie);

			// The interaction result must report that the tag was taken, and the zombie must be
			// gone in the same call, with no tick in between.
			h.m_246336_(result.m_19077_(), "The tag was not taken: " + result);
			h.m_246336_(zombie.m_213877_(), "The zombie is still there");

			List<Liza> found = lizas(h);

			h.m_246336_(found.size() == 1, "Not one Liza: " + found.size());

			Liza liza = found.get(0);

			h.m_246336_(liza.m_20182_().m_82554_(was) < 0.1, "Not at the zombie's spot: "
					+ liza.m_20182_() + " / " + was);
			h.m_246336_(player.m_20148_().equals(liza.ownerId())
					&& liza.owned()
					&& liza.mode() == LizaMode.FOLLOW,
					"Owner " + liza.ownerId() + ", mode " + liza.mode());
			h.m_246336_(liza.m_8077_()
					&& liza.m_7770_().getString().equals("ЛИЗА"),
					"Her name: " + liza.m_7770_());
			h.m_246336_(tag.m_41619_(), "The tag was not spent: " + tag);

			// Both drop searches use a 3-block box around the old zombie spot and require exactly
			// one item, so a duplicated drop fails as well.
			List<ItemEntity> swords = level.m_6443_(ItemEntity.class,
					new AABB(BlockPos.m_274446_(was)).m_82400_(3.0),
					i -> i.m_32055_().m_150930_(Items.f_42383_));

			h.m_246336_(swords.size() == 1, "The keepsake sword did not drop: " + swords.size());

			List<ItemEntity> carried = level.m_6443_(ItemEntity.class,
					new AABB(BlockPos.m_274446_(was)).m_82400_(3.0),
					i -> i.m_32055_().m_150930_(Items.f_42473_));

			h.m_246336_(carried.size() == 1, "The dead player's chestplate it carried did not drop: "
					+ carried.size());
			// LizaTestKit.heard counts the lines a player received; exactly one hello is required.
			h.m_246336_(LizaTestKit.heard(player, "zenrovel.liza.hello") == 1, "No hello: " + Liza.heard);
			h.m_246336_(ModAdvancements.done(player, "sister"), "No «Сестрёнка»");
			// LizaData keeps one record per owner UUID pointing at the Liza's UUID.
			h.m_246336_(liza.m_20148_().equals(LizaData.get(level).of(player.m_20148_())),
					"Not his record");

			// A second player with no Liza of his own may still convert a zombie; the first
			// player's record does not block him.
			ServerPlayer second = ZenroVelTests.realPlayer(h, 12, 3);
			Zombie other = MastersTestKit.idleZombie(h, 12.5, 6.5, 20.0F);
			use(second, tag("  liza "), other);

			List<Liza> now = lizas(h);

			h.m_246336_(other.m_213877_() && now.size() == 2, "The second zombie: removed "
					+ other.m_213877_() + ", Lizas " + now.size());

			// Picks the new Liza by identity, since the list order is not relied on.
			Liza his = now.stream().filter(l -> l != liza).findFirst().orElseThrow();

			h.m_246336_(second.m_20148_().equals(his.ownerId())
					&& his.m_20148_().equals(LizaData.get(level).of(second.m_20148_())),
					"Not the second player's");
			h.m_177412_();
		});
	}

	/** A brute, a shieldbearer, a converted villager and a zombie
	 * villager just take the name; so does a plain zombie once the
	 * player already has a Liza. */
	@GameTest(m_177046_ = ARENA, m_177043_ = "sz_1995_spare", m_177042_ = 100)
	public static void nameTagSparesOthersAndASecondLiza(GameTestHelper h) {
		setup(h);

		ZenroVelTests.whenLoaded(h, () -> {
			on(h);
			// Turns on warrior kinds so that the armed zombie below is classed as a shieldbearer,
			// which the check after the list confirms.
			SZConfig.testWarriors = true;

			ServerPlayer player = ZenroVelTests.realPlayer(h, 2, 2);
			String name = "Лиза";
			List<Mob> others = new java.util.ArrayList<>();
			Mob brute = (Mob) h.m_177168_(ModEntities.BRUTE.get(), 4, 2, 4);
			Zombie bearer = h.m_177168_(EntityType.f_20501_, 6, 2, 4);

			bearer.m_8061_(net.minecraft.world.entity.EquipmentSlot.MAINHAND, new ItemStack(Items.f_42383_));
			bearer.m_8061_(net.minecraft.world.entity.EquipmentSlot.OFFHAND, new ItemStack(Items.f_42740_));

			Zombie convert = h.m_177168_(EntityType.f_20501_, 8, 2, 4);
			// The persistent-data mark under "zenrovel_converted" with a trade and a nest number
			// is what makes this zombie count as a converted villager.
			CompoundTag mark = new CompoundTag();

			mark.m_128359_("Trade", "cleric");
			mark.m_128405_("Nest", 1);
			convert.getPersistentData().m_128365_("zenrovel_converted", mark);

			Mob zombieVillager = (Mob) h.m_177168_(EntityType.f_20530_, 10, 2, 4);

			others.add(brute);
			others.add(bearer);
			others.add(convert);
			others.add(zombieVillager);
			h.m_246336_(WarriorKind.of(bearer) == WarriorKind.SHIELDBEARER, "(no shieldbearer)");

			// Each of the four must keep its entity, take the name and stay out of the Liza list;
			// one that turned would be removed.
			for (Mob mob : others) {
				mob.m_21557_(true);
				use(player, tag(name), mob);
				h.m_246336_(!mob.m_213877_()
						&& mob.m_8077_()
						&& mob.m_7770_().getString().equals(name),
						mob.m_6095_() + " did not just take the name: removed "
						+ mob.m_213877_() + ", " + mob.m_7770_());
			}

			// None of the four may have produced a Liza, checked once after the whole loop.
			h.m_246336_(lizas(h).isEmpty(), "A Liza came of them: " + lizas(h).size());

			// Giving the player a Liza first means the plain zombie below must only take the name,
			// since one player keeps one Liza.
			Liza liza = LizaTestKit.liza(h, 3.5, 10.5, player);
			Zombie plain = h.m_177168_(EntityType.f_20501_, 8, 2, 10);

			plain.m_21557_(true);
			use(player, tag(name), plain);
			h.m_246336_(!plain.m_213877_()
					&& plain.m_7770_() != null
					&& plain.m_7770_().getString().equals(name),
					"The plain zombie: removed " + plain.m_213877_() + ", " + plain.m_7770_());

			List<Liza> after = lizas(h);

			// The count must stay at one and the first Liza must still be alive.
			h.m_246336_(after.size() == 1 && liza.m_6084_(), "Not still one Liza: " + after.size());
			h.m_177412_();
		});
	}

	/** She takes no harm and no knockback; a player's hit makes her
	 * sad and she runs off. /kill still kills her and clears her record. */
	@GameTest(m_177046_ = ARENA, m_177043_ = "sz_1995_sad", m_177042_ = 160)
	public static void lizaTakesNoHarmAndRunsOffSad(GameTestHelper h) {
		setup(h);

		ZenroVelTests.whenLoaded(h, () -> {
			on(h);
			ServerLevel level = h.m_177100_();

			// The owner stands far off, so the hitting player is not her owner.
			ServerPlayer owner = ZenroVelTests.realPlayer(h, 14, 14);
			ServerPlayer player = ZenroVelTests.realPlayer(h, 4, 7);
			// She is put in WANDER mode at 6.5, 7.5, one block from where the zombie is placed
			// next.
			Liza liza = LizaTestKit.liza(h, 6.5, 7.5, owner, LizaMode.WANDER);
			player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42388_));

			// The zombie sits right beside her so a sweeping swing at it reaches her too, which
			// the next checks confirm.
			Zombie beside = MastersTestKit.idleZombie(h, 6.5, 6.5, 20.0F);
			try {
				// Writes 100 into the field the error message calls the attack strength, so the
				// next swing counts as full (the check below needs more than 0.9).
				ObfuscationReflectionHelper.findField(LivingEntity.class, "f_20922_").setInt(player, 100);
			} catch (IllegalAccessException e) {
				throw new net.minecraft.gametest.framework.GameTestAssertException(
						"(the attack strength) " + e);
			}
			player.m_6853_(true);
			player.m_7618_(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor.EYES,
					beside.m_146892_());
			h.m_246336_(player.m_36403_(0.5F) > 0.9F, "(not a full swing)");
			// Confirms the setup before the swing: the sweep box must overlap her and her squared
			// distance must be under 9, that is within 3 blocks.
			h.m_246336_(player.m_21205_().getSweepHitBox(player, beside).m_82381_(liza.m_20191_())
					&& player.m_20280_(liza) < 9.0,
					"(she is not in the sweep's reach)");
			player.m_5706_(beside);
			h.m_246336_(beside.m_21223_() < 20.0F, "(the zombie was not hit)");
			// Horizontal speed under 0.05 means the sweep moved her no more than standing still.
			h.m_246336_(liza.m_20184_().m_165924_() < 0.05,
					"The sweep knocked her back: " + liza.m_20184_());
			// A hit aimed at the zombie must not count as hitting her: no sad state and no sad
			// line.
			h.m_246336_(!liza.sad() && !liza.sadNow()
					&& LizaTestKit.heard(player, "zenrovel.liza.sad") == 0,
					"The sweep at the zombie made her sad: " + Liza.heard);
			// Removing the zombie lets the next direct swing land on her alone.
			beside.m_146870_();
			// A direct knockback call must also leave her still, not only a knockback from a hit.
			liza.m_147240_(1.0, 1.0, 0.0);
			h.m_246336_(liza.m_20184_().m_165924_() < 0.05,
					"Knocked back by a push: " + liza.m_20184_());
			player.m_7618_(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor.EYES,
					liza.m_146892_());

			// The horizontal gap is saved before she is hit; 50 ticks later it must have grown by
			// at least 4 blocks.
			double before = flat(liza.m_20182_(), player.m_20182_());

			player.m_5706_(liza);
			h.m_246336_(liza.m_21223_() == 20.0F, "The sword hurt her: " + liza.m_21223_());
			h.m_246336_(liza.m_20184_().m_82553_() < 0.1, "Knocked back: " + liza.m_20184_());
			h.m_246336_(liza.sad() && liza.sadNow(), "Not sad");

			Arrow arrow = new Arrow(level, player);

			// Each of the six damage sources at 10 points must be refused and her health must stay
			// at 20.
			for (DamageSource s : List.of(level.m_269111_().m_269418_(arrow, player),
					level.m_269111_().m_268989_(), level.m_269111_().m_269233_(),
					level.m_269111_().m_269425_(), level.m_269111_().m_269036_(null, null),
					level.m_269111_().m_269075_(player))) {
				h.m_246336_(!liza.m_6469_(s, 10.0F) && liza.m_21223_() == 20.0F,
						"Hurt by " + s.m_19385_() + ": " + liza.m_21223_());
			}

			h.m_246336_(liza.m_5825_() && !liza.m_6072_() && !liza.m_142066_(),
					"Fire or portals");

			// At tick 50 this checks that she ran off and heard the sad line once, then kills her;
			// the next step waits until she is removed before the test succeeds.
			h.m_177425_().m_177546_(50, () -> {
				double after = flat(liza.m_20182_(), player.m_20182_());

				h.m_246336_(after >= before + 4.0, "She did not run off: "
						+ before + " -> " + after);
				h.m_246336_(LizaTestKit.heard(player, "zenrovel.liza.sad") == 1,
						"The sad line: " + Liza.heard);

				// The kill must also drop the owner's record in LizaData.
				liza.m_6074_();
				h.m_246336_(!liza.m_6084_(), "/kill did not kill her");
				h.m_246336_(LizaData.get(level).of(owner.m_20148_()) == null,
						"Her record stays: " + LizaData.get(level).of(owner.m_20148_()));
			}).m_177552_(() -> h.m_246336_(liza.m_213877_(), "Still there after /kill")).m_177543_();
		});
	}

	/** No zombie, brute, archer, golem or mercenary targets her, the
	 * villager does not fear her, and she takes no harm. */
	@GameTest(m_177046_ = ARENA, m_177043_ = "sz_1995_alone", m_177042_ = 300)
	public static void nobodyHuntsOrShootsLiza(GameTestHelper h) {
		setup(h);

		ZenroVelTests.whenLoaded(h, () -> {
			on(h);
			// Mercenary switches and night are set before spawning so the night hostility of the
			// mobs is in play.
			MercTestKit.on();
			MercTestKit.night(h);
			h.m_177100_();

			ServerPlayer owner = MercTestKit.owner(h, 1, 14, 2, 13);
			// An unowned Liza: every rule below must hold even with no owner.
			Liza liza = LizaTestKit.liza(h, 7.5, 7.5, null);
			List<Mob> mobs = new java.util.ArrayList<>();

			// Two zombies at relative (5, 5) and (10, 5), both two or three blocks from her, each
			// given a head item.
			for (int[] at : new int[][] {{5, 5}, {10, 5}}) {
				Zombie z = h.m_177168_(EntityType.f_20501_, at[0], 2, at[1]);

				z.m_8061_(net.minecraft.world.entity.EquipmentSlot.HEAD,
						new ItemStack(Items.f_42407_));
				mobs.add(z);
			}

			mobs.add((Mob) h.m_177168_(ModEntities.BRUTE.get(), 5, 2, 10));
			mobs.add((Mob) h.m_177168_(ModEntities.ARCHER.get(), 10, 2, 10));

			IronGolem golem = h.m_177168_(EntityType.f_20460_, 7, 2, 12);

			mobs.add(golem);

			Mercenary merc = MastersTestKit.merc(h, owner, MercKind.CROSSBOWMAN, 12, 12, 12, 9, MercMode.STAND);
			Villager villager = MercTestKit.walker(h, 11, 7, VillagerProfession.f_35585_, 1);

			mobs.add(merc);
			// The rule helpers are checked directly, before any tick, so a broken rule fails here
			// with one message rather than through mob behaviour later.
			h.m_246336_(MercRules.friend(liza) && !MercRules.foe(liza)
					&& !HunterRules.foe(liza) && !HunterRules.ballistaTarget(liza, owner)
					&& !HordeRules.victim(liza) && !(liza instanceof net.minecraft.world.entity.monster.Enemy),
					"The rules take her for a foe");

			// The checks repeat across 200 ticks, so a target picked at any moment in that span
			// fails the test.
			h.m_177425_().m_177559_(200, () -> {
				for (Mob m : mobs) {
					h.m_246336_(m.m_5448_() != liza, m.m_6095_() + " targets her");
				}

				// The villager may die during the night; its memory is only read while it is
				// alive.
				if (villager.m_6084_()) {
					LivingEntity hostile = villager.m_6274_().m_21952_(net.minecraft.world.entity.ai.memory.MemoryModuleType
							.f_26323_).orElse(null);
					h.m_246336_(hostile != liza, "The villager fears her");
				}

				h.m_246336_(liza.m_6084_() && liza.m_21223_() == 20.0F,
						"She was hurt: " + liza.m_21223_());
			}).m_177543_();
		});
	}

	/** Empty-hand clicks by her owner switch her between wandering and
	 * following, a stranger's click changes nothing, and when her owner
	 * is far away she comes to him. */
	@GameTest(m_177046_ = ARENA, m_177043_ = "sz_1995_modes", m_177042_ = 400)
	public static void clickModesFollowAndTeleport(GameTestHelper h) {
		setup(h);

		ZenroVelTests.whenLoaded(h, () -> {
			on(h);
			ServerPlayer owner = ZenroVelTests.realPlayer(h, 2, 7);
			ServerPlayer stranger = ZenroVelTests.realPlayer(h, 2, 12);
			Liza liza = LizaTestKit.liza(h, 4.5, 7.5, owner);

			// The owner's first empty-hand click switches FOLLOW to WANDER: her spot becomes her
			// current block and she is held within 12 blocks of it.
			use(owner, ItemStack.f_41583_, liza);
			h.m_246336_(liza.mode() == LizaMode.WANDER
					&& liza.m_20183_().equals(liza.spot())
					&& liza.m_21536_() && liza.m_21535_() == 12.0F,
					"Not «Гуляй здесь»: " + liza.mode() + " " + liza.spot());
			h.m_246336_(LizaTestKit.heard(owner, "zenrovel.liza.mode.wander") == 1,
					"No mode line: " + Liza.heard);
			// The second click returns her to FOLLOW and lifts the hold.
			use(owner, ItemStack.f_41583_, liza);
			h.m_246336_(liza.mode() == LizaMode.FOLLOW && !liza.m_21536_(),
					"Not «Иди за мной»: " + liza.mode());
			// A stranger's click leaves her in FOLLOW and sends him the not_yours line once.
			use(stranger, ItemStack.f_41583_, liza);
			h.m_246336_(liza.mode() == LizaMode.FOLLOW
					&& LizaTestKit.heard(stranger, "zenrovel.liza.not_yours") == 1,
					"A stranger's click: " + liza.mode() + " " + Liza.heard);

			BlockPos far = h.m_177449_(new BlockPos(12, 2, 7));

			// Placed 10 blocks from the owner in x; the first wait passes once she has walked to
			// within 3 blocks.
			liza.m_6027_(far.m_123341_() + 0.5, far.m_123342_(), far.m_123343_() + 0.5);
			h.m_177425_().m_177552_(() -> h.m_246336_(liza.m_20270_(owner) <= 3.0,
					"Not with him yet: " + liza.m_20270_(owner)))
			.m_177562_(() -> {
				BlockPos corner = h.m_177449_(new BlockPos(1, 2, 1));
				BlockPos other = h.m_177449_(new BlockPos(14, 2, 14));

				// Her path is stopped before each move, so she does not resume walking toward the
				// old target.
				liza.m_21573_().m_26573_();
				liza.m_6027_(corner.m_123341_() + 0.5, corner.m_123342_(), corner.m_123343_() + 0.5);
				// Corners (1, 1) and (14, 14) are about 18.4 blocks apart (13 and 13 blocks in x
				// and z), beyond the 16 checked here, so she must arrive within 40 ticks by
				// jumping to him rather than walking.
				owner.m_6027_(other.m_123341_() + 0.5, other.m_123342_(), other.m_123343_() + 0.5);
				h.m_246336_(liza.m_20270_(owner) > 16.0, "(not far: " + liza.m_20270_(owner) + ")");
			})
			.m_177546_(40, () -> h.m_246336_(liza.m_20270_(owner) <= 4.0,
					"She did not come to him: " + liza.m_20270_(owner)))
			.m_177543_();
		});
	}

	/** Flowers only on grass, never inside another player's home circle,
	 * never crowded, and none once her day's count is full; then the mix
	 * of kinds she picks. */
	@GameTest(m_177046_ = ARENA, m_177043_ = "sz_1995_flowers", m_177042_ = 900)
	public static void flowersOnlyOnGrassWhereSheWalks(GameTestHelper h) {
		setup(h);

		ZenroVelTests.whenLoaded(h, () -> {
			on(h);
			ServerLevel level = h.m_177100_();

			// Rows z 1 to 8 get the block the flower check treats as grass; rows 9 to 10, 11 to 12
			// and 13 to 14 get three other floors where no flower may appear.
			for (int x = 1; x <= 14; x++) {
				for (int z = 1; z <= 14; z++) {
					net.minecraft.world.level.block.Block floor = z <= 8 ? Blocks.f_50440_
							: z <= 10 ? Blocks.f_50093_
							: z <= 12 ? Blocks.f_152481_
							: Blocks.f_50705_;

					h.m_177245_(new BlockPos(x, 1, z), floor);
				}
			}

			ServerPlayer owner = ZenroVelTests.realPlayer(h, 14, 14);
			ServerPlayer other = ZenroVelTests.realPlayer(h, 1, 14);

			SZConfig.testRaidHouseExtent = 0;

			BlockPos otherHome = h.m_177449_(new BlockPos(1, 2, 1));

			// The other player's respawn at relative (1, 2, 1) is the home centre; flowers must
			// keep a squared distance over 49, that is more than 7 blocks from it.
			MercTestKit.respawn(h, other, otherHome);

			Liza liza = LizaTestKit.liza(h, 7.5, 7.5, owner, LizaMode.WANDER);

			// She tries a flower every 3 ticks instead of the normal interval, so a walk of a few
			// hundred ticks yields enough.
			Liza.testFlowerEvery = 3;

			List<BlockPos> route = new java.util.ArrayList<>();

			// Odd rows take x = 1, 3 … 13 and even rows x = 2, 4 … 14, seven stops a row over 14
			// rows, 98 stops in all.
			for (int z = 1; z <= 14; z++) {
				for (int x = (z % 2 == 0) ? 2 : 1; x <= 14; x += 2) {
					route.add(new BlockPos(x, 2, z));
				}
			}

			int[] step = { 0 };
			long day = ModDays.day(level);

			// Runs for 98 × 6 = 588 ticks and moves her to the next stop on every sixth game tick.
			h.m_177425_().m_177559_(route.size() * 6, () -> {
				if (level.m_46467_() % 6L == 0L && step[0] < route.size()) {
					BlockPos at = h.m_177449_(route.get(step[0]++));

					liza.m_21573_().m_26573_();
					liza.m_6027_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5);
				}
			}).m_177562_(() -> {
				// At least 6 flowers must appear, and her own count for the day must equal the
				// number found.
				List<BlockPos> flowers = flowers(h);

				h.m_246336_(flowers.size() >= 6, "Too few flowers: " + flowers.size());
				h.m_246336_(liza.flowersToday(day) == flowers.size(),
						"Her count " + liza.flowersToday(day) + ", flowers " + flowers.size());

				for (BlockPos f : flowers) {
					BlockPos abs = h.m_177449_(f);

					h.m_246336_(f.m_123342_() == 2
							&& h.m_177232_(f.m_7495_()).m_60713_(Blocks.f_50440_),
							"A flower not on grass: " + f);

					double dx = abs.m_123341_() - otherHome.m_123341_();
					double dz = abs.m_123343_() - otherHome.m_123343_();

					h.m_246336_(dx * dx + dz * dz > 49.0, "A flower in another's circle: " + f);
					// The 5×3×5 count includes the flower itself, so at most one neighbour is
					// allowed.
					h.m_246336_(LizaFlowersAccess.round(level, abs) <= 2, "Crowded at " + f);
				}

				// Flowers are removed before the second walk, so any found afterwards came from
				// that walk.
				for (BlockPos f : flowers) {
					h.m_177245_(f, Blocks.f_50016_);
				}

				// Sets her day's count to 32 so no more flowers may be planted. The step index
				// then becomes 42 (six non-grass rows of seven stops), so the reverse walk starts
				// at index 98 − 1 − 42 = 55, the last stop of row 8.
				liza.setFlowersToday(day, 32);
				// The reverse walk starts at the last grass row, past the stops on other blocks.
				step[0] = (int) route.stream().filter(p -> p.m_123343_() > 8).count();
			}).m_177559_(120, () -> {
				// 120 ticks at one stop per 6 ticks covers 20 stops of the reverse walk, all on
				// grass.
				if (level.m_46467_() % 6L == 0L && step[0] < route.size()) {
					BlockPos at = h.m_177449_(route.get(route.size() - 1 - step[0]++));

					liza.m_21573_().m_26573_();
					liza.m_6027_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5);
				}
			}).m_177562_(() -> {
				h.m_246336_(flowers(h).isEmpty(), "A flower past her day's count: " + flowers(h));

				// The fixed seed makes the 1000 picks repeatable: at least 600 must be the first
				// kind and exactly the four listed kinds may appear.
				RandomSource random = RandomSource.m_216335_(1995L);
				int corn = 0;
				Set<net.minecraft.world.level.block.Block> kinds = new java.util.HashSet<>();

				for (int i = 0; i < 1000; i++) {
					net.minecraft.world.level.block.Block b = LizaFlowers.pick(random);

					kinds.add(b);
					corn += b == Blocks.f_50121_ ? 1 : 0;
				}

				h.m_246336_(corn >= 600
						&& kinds.equals(Set.of(Blocks.f_50121_, Blocks.f_50113_, Blocks.f_50115_,
								Blocks.f_50120_)),
						"Her flowers: " + corn + " cornflowers of 1000, " + kinds);
			}).m_177543_();
		});
	}

	/**
	 * Scans relative x and z 1 to 14 and y 1 to 3, returning relative positions that match the
	 * block tag; callers turn them into absolute positions when they need the level.
	 */
	private static List<BlockPos> flowers(GameTestHelper h) {
		List<BlockPos> out = new java.util.ArrayList<>();

		for (int x = 1; x <= 14; x++) {
			for (int z = 1; z <= 14; z++) {
				for (int y = 1; y <= 3; y++) {
					if (h.m_177232_(new BlockPos(x, y, z)).m_204336_(net.minecraft.tags.BlockTags.f_13041_)) {
						out.add(new BlockPos(x, y, z));
					}
				}
			}
		}

		return out;
	}

	/**
	 * Unlike flowers, this works on absolute positions straight from the level.
	 */
	private static final class LizaFlowersAccess {
		/** Counts the flowers in the 5x3x5 box around a spot. */
		static int round(ServerLevel level, BlockPos at) {
			int n = 0;

			// The box spans −2 to 2 in x and z and −1 to 1 in y, 75 positions including the spot
			// itself, so a lone flower gives 1.
			for (BlockPos p : BlockPos.m_121940_(at.m_7918_(-2, -1, -2), at.m_7918_(2, 1, 2))) {
				n += level.m_8055_(p).m_204336_(net.minecraft.tags.BlockTags.f_13041_) ? 1 : 0;
			}

			return n;
		}
	}

	/** She holds a cornflower out and drops it by her owner with the
	 * gift line; the same day yields no second gift. */
	@GameTest(m_177046_ = ARENA, m_177043_ = "sz_1995_gift", m_177042_ = 700)
	public static void sheGivesHerOwnerACornflower(GameTestHelper h) {
		setup(h);

		ZenroVelTests.whenLoaded(h, () -> {
			on(h);
			ServerLevel level = h.m_177100_();

			ServerPlayer owner = ZenroVelTests.realPlayer(h, 3, 7);
			Liza liza = LizaTestKit.liza(h, 9.5, 7.5, owner, LizaMode.WANDER);

			// Lets her offer the gift at once instead of waiting for its normal time.
			Liza.testGiftNow = true;

			// An array lets the lambda update the flag; OR-ing it each tick keeps it true once she
			// has been seen holding the gift.
			boolean[] held = { false };
			long day = ModDays.day(level);
			AABB arena = new AABB(h.m_177449_(BlockPos.f_121853_),
					h.m_177449_(new BlockPos(16, 8, 16)));

			// Waits until exactly one gift item lies on the ground within 1.5 blocks of the owner;
			// then she must have held it, marked today as her gift day, emptied her hand and sent
			// one gift line.
			h.m_177425_().m_177552_(() -> {
				held[0] |= liza.m_21205_().m_150930_(Items.f_41949_);

				List<ItemEntity> gifts = level.m_6443_(ItemEntity.class, arena,
						i -> i.m_32055_().m_150930_(Items.f_41949_));

				h.m_246336_(gifts.size() == 1 && gifts.get(0).m_20096_(),
						"No gift lying yet: " + gifts.size());
				h.m_246336_(flat(gifts.get(0).m_20182_(), owner.m_20182_()) <= 1.5,
						"The gift is " + flat(gifts.get(0).m_20182_(), owner.m_20182_())
						+ " from him");
			}).m_177562_(() -> {
				h.m_246336_(held[0], "She never held it out");
				h.m_246336_(liza.giftDay() == day && liza.m_21205_().m_41619_(),
						"Gift day " + liza.giftDay() + " / " + day);
				h.m_246336_(LizaTestKit.heard(owner, "zenrovel.liza.gift") == 1,
						"No gift line: " + Liza.heard);
			}).m_177544_(300).m_177562_(() -> {
				List<ItemEntity> gifts = level.m_6443_(ItemEntity.class, arena,
						i -> i.m_32055_().m_150930_(Items.f_41949_));

				h.m_246336_(gifts.size() == 1
						&& LizaTestKit.heard(owner, "zenrovel.liza.gift") == 1,
						"A second gift the same day: " + gifts.size());
			}).m_177543_();
		});
	}

	/** A wild Liza appears on a river bank for a limited time, only one
	 * at a time; an empty click asks for flowers, a cornflower makes her
	 * the player's, and a wild one past her time leaves. */
	@GameTest(m_177046_ = ARENA, m_177043_ = "sz_1995_meet", m_177042_ = 200)
	public static void riverMeetingAndACornflower(GameTestHelper h) {
		setup(h);

		ZenroVelTests.whenLoaded(h, () -> {
			on(h);
			ServerLevel level = h.m_177100_();

			// The banks must end up at relative x 5 or 10 with water one block inward at x 6 or 9,
			// as the position check below requires.
			LizaTestKit.river(h, 6, 9, true);

			ServerPlayer player = ZenroVelTests.realPlayer(h, 2, 7);

			// Forces a meeting at dawn, with the river box covering the whole arena and the place
			// sought between 2 and 12 blocks from a player.
			Liza.testMeet = Boolean.TRUE;
			Liza.testDawn = true;

			BlockPos a = h.m_177449_(new BlockPos(1, 0, 1));
			BlockPos b = h.m_177449_(new BlockPos(14, 5, 14));

			Liza.testRiver = net.minecraft.world.level.levelgen.structure.BoundingBox.m_162375_(a, b);
			Liza.testMeetNear = 2.0;
			Liza.testMeetFar = 12.0;

			Liza liza = LizaMeet.meet(level);

			h.m_246336_(liza != null, "Nobody came");

			// Relative position, found by subtracting the template's absolute origin.
			BlockPos at = liza.m_20183_().m_121996_(h.m_177449_(BlockPos.f_121853_));

			h.m_246336_((at.m_123341_() == 5 || at.m_123341_() == 10)
					&& at.m_123342_() == 3
					&& h.m_177232_(at.m_7495_()).m_60713_(Blocks.f_50069_)
					&& h.m_177232_(new BlockPos(at.m_123341_() == 5 ? 6 : 9, 1, at.m_123343_()))
							.m_60713_(Blocks.f_49990_),
					"Not on a bank by the water: " + at);
			h.m_246336_(liza.m_20270_(player) <= 32.0 && !liza.owned()
					&& liza.mode() == LizaMode.WANDER, "Owned " + liza.owned());

			long until = liza.until() - level.m_46467_();

			// Her time must be 72,000 ticks from now (three in-game days), with 5 ticks of slack
			// for ticks that may pass before the check.
			h.m_246336_(until >= 72_000L - 5L && until <= 72_000L, "Her time: " + until);

			LizaData data = LizaData.get(level);

			h.m_246336_(liza.m_20148_().equals(data.wild()), "Not the wild one");
			// While a wild Liza is on record, a second meet call must return null and add no one.
			h.m_246336_(LizaMeet.meet(level) == null && lizas(h).size() == 1,
					"A second one came: " + lizas(h).size());

			// An empty click from a non-owner asks for flowers and leaves her unowned.
			use(player, ItemStack.f_41583_, liza);
			h.m_246336_(LizaTestKit.heard(player, "zenrovel.liza.flowers") == 1
					&& !liza.owned(), "The empty click: " + Liza.heard);

			ItemStack flower = new ItemStack(Items.f_41949_);
			// The cornflower is used up, she becomes his in FOLLOW mode, and the wild record is
			// cleared in favour of his owner record.
			use(player, flower, liza);

			h.m_246336_(liza.owned() && player.m_20148_().equals(liza.ownerId())
					&& liza.mode() == LizaMode.FOLLOW && flower.m_41619_(),
					"The cornflower: owned " + liza.owned() + ", flower " + flower);
			h.m_246336_(ModAdvancements.done(player, "sister") && data.wild() == null
					&& liza.m_20148_().equals(data.of(player.m_20148_())),
					"Not his friend, or still wild");

			// A second wild Liza whose time ended 10 ticks ago, recorded as the wild one both on
			// her and in LizaData.
			Liza late = LizaTestKit.liza(h, 12.5, 12.5, null);

			late.wild(level.m_46467_() - 10L);
			data.setWild(late.m_20148_(), level.m_46467_() - 10L);
			ZenroVelTests.leave(h, player);
			// Waits until she is removed, then requires the wild record to be cleared.
			h.m_177425_().m_177552_(() -> h.m_246336_(late.m_213877_(), "She has not left"))
				.m_177562_(() -> h.m_246336_(data.wild() == null, "Still the wild one"))
				.m_177543_();
		});
	}

	/**
	 * Keys that must exist, non-blank, in both languages with matching placeholders; the name scan
	 * below allows her name only under the key prefixes it lists.
	 */
	private static final List<String> KEYS = List.of(
			"entity.zenrovel.liza",
			"zenrovel.liza.mode.follow",
			"zenrovel.liza.mode.wander",
			"zenrovel.liza.not_yours",
			"zenrovel.liza.hello",
			"zenrovel.liza.flowers",
			"zenrovel.liza.has_friend",
			"zenrovel.liza.gift",
			"zenrovel.liza.sad",
			"zenrovel.liza.bridge",
			"zenrovel.liza.bridge_done",
			"advancements.zenrovel.sister.title",
			"advancements.zenrovel.sister.description");

	/** Her texture, both languages' keys with matching placeholders, her
	 * advancement under root with a single impossible trigger, her entity
	 * type, no items of hers, and her name nowhere else in the lang files. */
	@GameTest(m_177046_ = ARENA, m_177043_ = "sz_1995_looks", m_177042_ = 100)
	public static void lizaLooksAndWordsShip(GameTestHelper h) {
		setup(h);

		ZenroVelTests.whenLoaded(h, () -> {
			List<String> problems = new java.util.ArrayList<>();
			// The texture must exist and be exactly 64 by 64.
			int[] size = RubezhTests.png("/assets/zenrovel/textures/entity/liza.png");

			if (size == null || size[0] != 64 || size[1] != 64) {
				problems.add("liza.png is " + (size == null ? "missing" : size[0] + "x" + size[1]));
			}

			java.util.Map<String, String> en = SecretTestKit.lang("en_us");
			java.util.Map<String, String> ru = SecretTestKit.lang("ru_ru");

			for (String key : KEYS) {
				String e = en.get(key);
				String r = ru.get(key);

				// A key missing or blank in either language is reported, and placeholders are
				// compared only when both texts are present.
				if (e == null || r == null || e.isBlank() || r.isBlank()) {
					problems.add("missing " + key);
				} else if (!placeholders(e).equals(placeholders(r))) {
					problems.add("placeholders of " + key);
				}
			}

			net.minecraft.advancements.Advancement sister = h.m_177100_().m_7654_()
					.m_129889_().m_136041_(ModAdvancements.id("sister"));

			// The advancement must exist with display info, have root as its parent, and have
			// exactly one criterion, whose trigger is minecraft:impossible.
			if (sister == null
					|| sister.m_138320_() == null
					|| !sister.m_138320_().m_14997_()
					|| sister.m_138319_() == null
					|| !sister.m_138319_().m_138327_().equals(ModAdvancements.id("root"))
					|| sister.m_138325_().size() != 1
					|| !sister.m_138325_().values().iterator().next().m_11416_()
							.m_7294_().toString().equals("minecraft:impossible")) {
				problems.add("sister: " + sister);
			}

			EntityType<Liza> type = ModEntities.LIZA.get();

			// Width 0.5 and height 1.3 are compared exactly against float literals, together with
			// a type flag and the MISC category.
			if (type.m_20678_() != 0.5F
					|| type.m_20679_() != 1.3F
					|| !type.m_20672_()
					|| type.m_20674_() != net.minecraft.world.entity.MobCategory.MISC) {
				problems.add("the type: " + type.m_20678_() + " x " + type.m_20679_()
						+ ", " + type.m_20672_() + ", " + type.m_20674_());
			}

			// Any registered item whose id path contains "liza" is reported.
			for (net.minecraftforge.registries.RegistryObject<net.minecraft.world.item.Item> item
					: ModItems.ITEMS.getEntries()) {
				if (item.getId().m_135815_().contains("liza")) {
					problems.add("an item of hers: " + item.getId());
				}
			}

			// Values outside her own keys that mention her name in either script are reported, in
			// both language maps.
			for (java.util.Map<String, String> lang : List.of(en, ru)) {
				for (java.util.Map.Entry<String, String> e : lang.entrySet()) {
					String k = e.getKey();
					boolean hers = k.equals("entity.zenrovel.liza")
							|| k.startsWith("zenrovel.liza.")
							|| k.startsWith("advancements.zenrovel.sister.");

					if (!hers && (e.getValue().contains("Лиз") || e.getValue().contains("Liza"))) {
						problems.add("named in " + k);
					}
				}
			}

			// All problems are gathered first so one failure reports every mismatch together.
			h.m_246336_(problems.isEmpty(), "Looks and words: " + problems);
			h.m_177412_();
		});
	}

	/** The argument indices of a format string's placeholders, sorted. */
	private static List<String> placeholders(String text) {
		// Matches %s, %d and %%, each optionally with an index such as %2$s. Escaped %% is
		// skipped, and an entry without an index takes the next position counter. For example
		// "%d%% of %s" gives ["1", "2"], and "%2$s then %s" gives ["1", "2"].
		List<String> out = new java.util.ArrayList<>();
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("%(?:(\\d+)\\$)?([sd%])").matcher(text);
		int next = 1;

		while (m.find()) {
			if (m.group(2).equals("%")) {
				continue;
			}

			out.add(m.group(1) != null ? m.group(1) : String.valueOf(next++));
		}

		// Sorting makes reordered placeholders compare equal between languages; string order is
		// enough since only equality is tested.
		out.sort(String::compareTo);
		return out;
	}
}
