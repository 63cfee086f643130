package com.zenrovel.test;

import com.zenrovel.SZConfig;
import com.zenrovel.entity.MutantZombie;
import com.zenrovel.event.ModDays;
import com.zenrovel.fort.CopperPlates;
import com.zenrovel.fort.CopperPlatesItem;
import com.zenrovel.fort.DecoyDummy;
import com.zenrovel.fort.Dummies;
import com.zenrovel.fort.IceGolems;
import com.zenrovel.fort.block.ResonatorBlock;
import com.zenrovel.fort.block.ResonatorBlockEntity;
import com.zenrovel.hunter.BallistaBolt;
import com.zenrovel.hunter.HunterRules;
import com.zenrovel.merc.MercRules;
import com.zenrovel.merc.Mercenary;
import com.zenrovel.registry.ModEffects;
import com.zenrovel.registry.ModEntities;
import com.zenrovel.registry.ModItems;
import com.zenrovel.warrior.WarriorKind;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.animal.SnowGolem;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.projectile.Snowball;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * The defences of the fort.
 */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class GuardianTests {
	private static final String ARENA = "arena";

	static void setup(GameTestHelper helper) {
		ZenroVelTests.setup(helper);
	}

	/** Hurts an entity past its invulnerability frames and returns the health it lost. */
	private static float loss(LivingEntity victim, DamageSource source, float amount) {
		// Invulnerability frames are cleared first so every call lands in full; without this, a
		// second blow soon after the first would report little or no loss.
		victim.f_19802_ = 0;
		float before = victim.m_21223_();
		victim.m_6469_(source, amount);
		return before - victim.m_21223_();
	}

	/** Iron armour put on a dummy. */
	private static void iron(DecoyDummy dummy) {
		dummy.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42468_));
		dummy.m_8061_(EquipmentSlot.CHEST, new ItemStack(Items.f_42469_));
		dummy.m_8061_(EquipmentSlot.LEGS, new ItemStack(Items.f_42470_));
		dummy.m_8061_(EquipmentSlot.FEET, new ItemStack(Items.f_42471_));
	}

	/**
	 * Copper plates soak blows, oxidise over days unless waxed, are scraped
	 * with an axe, sheared off, and drop when the golem dies.
	 */
	@GameTest(m_177046_ = ARENA, m_177043_ = "sz_199_copper_plates", m_177042_ = 100)
	public static void copperPlatesProtectAndOxidise(GameTestHelper helper) {
		setup(helper);
		ZenroVelTests.whenLoaded(helper, () -> {
			ServerLevel level = helper.m_177100_();
			long today = ModDays.day(level);
			IronGolem golem = FortTestKit.golem(helper, 8, 8);
			Zombie zombie = FortTestKit.still(helper, EntityType.f_20501_, 3, 3, 20f);
			ServerPlayer player = ZenroVelTests.realPlayer(helper, 8, 6);

			// A bare golem takes the blow at full strength.
			DamageSource blow = zombie.m_269291_().m_269333_(zombie);
			float bare = loss(golem, blow, 10f);
			helper.m_246336_(Math.abs(bare - 10f) < 0.01f, "A bare golem lost " + bare);

			// Put the plates on.
			helper.m_246336_(FortTestKit.use(player, golem,
					new ItemStack(ModItems.COPPER_GOLEM_ARMOR.get())).m_19077_()
					&& CopperPlates.plates(golem).m_150930_(ModItems.COPPER_GOLEM_ARMOR.get())
					&& player.m_21205_().m_41619_(),
					"The plates did not go on: " + golem.m_6844_(EquipmentSlot.CHEST));

			// They soak 40%.
			float fresh = loss(golem, blow, 10f);
			// New plates soak 40%, so a blow of 10 should cost 6. The 0.01 margin allows for float
			// rounding.
			helper.m_246336_(Math.abs(fresh - 6f) < 0.01f, "New plates: lost " + fresh + " of 10");
			helper.m_246336_(CopperPlates.plates(golem).m_41783_().m_128454_("Day") == today,
					"Not stamped with today");

			// Old enough, they are oxidised and soak 30%.
			CopperPlates.plates(golem).m_41783_().m_128356_("Day",
					today - SZConfig.fortCopperOxidiseDays());
			// Moving the "Day" stamp back by the configured oxidise days makes the plates old
			// enough to age once, so they should reach stage 1.
			helper.m_246336_(CopperPlates.age(golem)
					&& CopperPlatesItem.stage(CopperPlates.plates(golem)) == 1,
					"Not exposed after two days: " + CopperPlates.plates(golem).m_41783_());
			float exposed = loss(golem, blow, 10f);
			// Exposed plates soak 30%, so a blow of 10 should cost 7.
			helper.m_246336_(Math.abs(exposed - 7f) < 0.01f, "Exposed plates: lost " + exposed + " of 10");

			// Honeycomb waxes them and is used up.
			FortTestKit.use(player, golem, new ItemStack(Items.f_42784_));
			helper.m_246336_(CopperPlatesItem.waxed(CopperPlates.plates(golem))
					&& player.m_21205_().m_41619_(), "Not waxed");

			// Waxed plates do not age, however old.
			CopperPlates.plates(golem).m_41783_().m_128356_("Day", today - 4);
			helper.m_246336_(!CopperPlates.age(golem)
					&& CopperPlatesItem.stage(CopperPlates.plates(golem)) == 1, "Waxed plates aged");

			// Axing strips the wax first; axing again scrapes a stage.
			ItemStack axe = new ItemStack(Items.f_42386_);
			FortTestKit.use(player, golem, axe);
			// The first axe use only strips the wax. The stage stays at 1 and the axe takes one
			// point of wear.
			helper.m_246336_(!CopperPlatesItem.waxed(CopperPlates.plates(golem))
					&& CopperPlatesItem.stage(CopperPlates.plates(golem)) == 1
					&& axe.m_41773_() == 1, "The axe: waxed "
					+ CopperPlatesItem.waxed(CopperPlates.plates(golem)) + ", stage "
					+ CopperPlatesItem.stage(CopperPlates.plates(golem)) + ", axe "
					+ axe.m_41773_());

			// Sneak-shears take the plates off into the inventory.
			player.m_20260_(true);
			FortTestKit.use(player, golem, new ItemStack(Items.f_42574_));
			player.m_20260_(false);
			ItemStack back = ItemStack.f_41583_;
			for (ItemStack stack : player.m_150109_().f_35974_)
				if (stack.m_150930_(ModItems.COPPER_GOLEM_ARMOR.get())) back = stack;
			helper.m_246336_(CopperPlates.plates(golem).m_41619_()
					&& CopperPlatesItem.stage(back) == 1, "The shears: on him "
					+ golem.m_6844_(EquipmentSlot.CHEST) + ", back " + back + " "
					+ back.m_41783_());

			// Put them back on and scrape a stage off with the axe.
			FortTestKit.use(player, golem, back.m_41777_());
			// The copy goes back on the golem and the inventory stack is emptied, so no second set
			// of plates is left to be found or counted later.
			back.m_41764_(0);
			FortTestKit.use(player, golem, axe);
			// The second axe use scrapes stage 1 down to 0, bringing the axe's total wear to 2.
			helper.m_246336_(CopperPlatesItem.stage(CopperPlates.plates(golem)) == 0
					&& axe.m_41773_() == 2, "The axe left stage "
					+ CopperPlatesItem.stage(CopperPlates.plates(golem)));

			// His death drops them.
			Vec3 at = golem.m_20182_();
			golem.m_6074_();
			// Exactly one set of plates must lie within 3 blocks of where he stood.
			helper.m_246336_(FortTestKit.itemsNear(helper, at, 3.0, ModItems.COPPER_GOLEM_ARMOR.get()) == 1,
					"His death dropped " + FortTestKit.itemsNear(helper, at, 3.0, ModItems.COPPER_GOLEM_ARMOR.get())
							+ " plates");
			ZenroVelTests.leave(helper, player);
			helper.m_177412_();
		});
	}

	/**
	 * A plated golem under the open sky is charged in a storm and a roofed one
	 * is not; the charge shocks and stuns once, and a lightning bolt charges a
	 * golem without hurting him.
	 */
	@GameTest(m_177046_ = ARENA, m_177043_ = "sz_199_copper_shock", m_177042_ = 400)
	public static void chargedGolemShocks(GameTestHelper helper) {
		setup(helper);
		ZenroVelTests.whenLoaded(helper, () -> {
			ServerLevel level = helper.m_177100_();
			// The fire-tick rule is saved and switched off so the bolt below cannot start fires.
			// The saved value is put back when the test ends.
			boolean fireTick = level.m_46469_().m_46207_(GameRules.f_46131_);
			level.m_46469_().m_46170_(GameRules.f_46131_).m_46246_(false, level.m_7654_());
			SZConfig.testThunder = true;
			// Two pads under the open sky; a stone roof over the second.
			int sky = VillageTestKit.skyFloor(helper, 1, 1, 5, 5);
			VillageTestKit.skyFloor(helper, 9, 9, 13, 13);
			for (int x = 9; x <= 13; x++)
				for (int z = 9; z <= 13; z++)
					level.m_7731_(helper.m_177449_(new BlockPos(x, sky + 5, z)),
							Blocks.f_50069_.m_49966_(), 2);
			IronGolem open = helper.m_177173_(EntityType.f_20460_, new Vec3(3.5, sky + 1, 3.5));
			IronGolem roofed = helper.m_177173_(EntityType.f_20460_, new Vec3(11.5, sky + 1, 11.5));
			// Both golems are set up the same way, so only the roof can explain a difference in
			// their charge.
			open.m_21557_(true);
			roofed.m_21557_(true);

			// Both wear copper plates.
			for (IronGolem guard : List.of(open, roofed))
				guard.m_8061_(EquipmentSlot.CHEST, new ItemStack(ModItems.COPPER_GOLEM_ARMOR.get()));

			// The open golem's attack attribute is set to zero, so any health the zombie loses
			// when he strikes comes from the shock alone.
			open.m_21051_(Attributes.f_22281_).m_22100_(0.0D);
			Zombie zombie = FortTestKit.still(helper, EntityType.f_20501_, 3, 6, 20f);
			// The storm is given 205 ticks to charge the open golem before anything is checked.
			helper.m_177425_().m_177546_(205, () -> {
				long now = level.m_46467_();
				helper.m_246336_(
						CopperPlatesItem.charged(CopperPlates.plates(open), now),
						"The golem under the open sky is not charged: "
								+ CopperPlates.plates(open).m_41783_() + ", height "
								+ level.m_6924_(Heightmap.Types.MOTION_BLOCKING, open.m_146903_(), open.m_146907_())
								+ ", his top " + open.m_20191_().f_82292_ + ", ticks " + open.f_19797_
								+ ", id " + open.m_19879_() + ", thunder "
								+ CopperPlates.thundering(level) + ", now "
								+ CopperPlates.stormCharge(open));
				helper.m_246336_(!CopperPlatesItem.charged(CopperPlates.plates(roofed), now),
						"The golem under a roof is charged");

				// Once, and only once.
				open.m_7327_(zombie);
				MobEffectInstance stun = zombie.m_21124_(ModEffects.STUNNED.get());
				float lost = 20f - zombie.m_21223_();
				// The shock must fire exactly once and deal the configured shock damage, which is
				// expected to take just under or exactly 4 health.
				helper.m_246336_(CopperPlates.testShocks == 1
						&& CopperPlates.testLastShock == SZConfig.fortGolemShockDamage()
						&& lost > 3.5f && lost <= 4.01f,
						"The shock: " + CopperPlates.testShocks + " blows, lost " + lost);
				// A stun of 18 to 20 ticks is about one second, allowing for the ticks that pass
				// before the check.
				helper.m_246336_(stun != null && stun.m_19557_() >= 18 && stun.m_19557_() <= 20,
						"Not stunned for a second: " + stun);

				// A bolt beside the roofed golem charges him without hurting him.
				LightningBolt bolt = EntityType.f_20465_.m_20615_(level);
				// The bolt strikes 1.5 blocks east of the roofed golem, beside him rather than on
				// him.
				bolt.m_20219_(roofed.m_20182_().m_82520_(1.5, 0.0, 0.0));
				level.m_7967_(bolt);
			}).m_177546_(6, () -> {
				long left = CopperPlatesItem.chargedUntil(CopperPlates.plates(roofed))
						- level.m_46467_();
				// At least 23000 ticks of charge must be left after the strike.
				helper.m_246336_(CopperPlates.testBolts > 0 && left >= 23000L,
						"The bolt: " + CopperPlates.testBolts + " strikes, charged " + left + " more ticks");
				helper.m_246336_(roofed.m_21223_() == roofed.m_21233_() && !roofed.m_6060_(),
						"The struck golem was hurt: " + roofed.m_21223_() + ", fire " + roofed.m_20094_());
				// The level is shared with other tests, so the game rule, both pads and the roof
				// are all put back.
				level.m_46469_().m_46170_(GameRules.f_46131_).m_46246_(fireTick, level.m_7654_());
				VillageTestKit.clearSky(helper, 1, 1, 5, 5, sky);
				VillageTestKit.clearSky(helper, 9, 9, 13, 13, sky);
				for (int x = 9; x <= 13; x++)
					for (int z = 9; z <= 13; z++)
						level.m_7731_(helper.m_177449_(new BlockPos(x, sky + 5, z)), Blocks.f_50016_.m_49966_(), 2);
			}).m_177543_();
		});
	}

	/**
	 * A snow golem given blue ice throws freezing snowballs and no longer
	 * melts; a plain golem's snowballs do not freeze, and a mutant takes the
	 * hit without being frozen.
	 */
	@GameTest(m_177046_ = ARENA, m_177043_ = "sz_199_ice_golem", m_177042_ = 100)
	public static void iceSnowGolemFreezes(GameTestHelper helper) {
		setup(helper);
		ZenroVelTests.whenLoaded(helper, () -> {
			ServerLevel level = helper.m_177100_();
			SnowGolem golem = helper.m_177173_(EntityType.f_20528_, new Vec3(8.5, 2.0, 8.5));
			golem.m_21557_(true);
			SnowGolem plain = helper.m_177173_(EntityType.f_20528_, new Vec3(12.5, 2.0, 12.5));
			plain.m_21557_(true);
			ServerPlayer player = ZenroVelTests.realPlayer(helper, 8, 6);

			// Blue ice, given with the hand; a second one is not used.
			ItemStack ice = new ItemStack(Items.f_42363_, 2);
			helper.m_246336_(FortTestKit.use(player, golem, ice).m_19077_()
					&& IceGolems.ice(golem) && ice.m_41613_() == 1
					&& golem.m_6844_(EquipmentSlot.CHEST).m_150930_(ModItems.ICE_CORE.get()),
					"Blue ice: ice " + IceGolems.ice(golem) + ", left " + ice.m_41613_());
			FortTestKit.use(player, golem, ice);
			helper.m_246336_(ice.m_41613_() == 1, "A second blue ice was used");

			// The snowball freezes.
			Zombie zombie = FortTestKit.still(helper, EntityType.f_20501_, 8, 12, 20f);
			Snowball ball = new Snowball(level, golem);
			// The damage passed in is 0, so the 0.8 to 1 health the zombie loses can only come
			// from the ice golem's snowball.
			zombie.m_6469_(level.m_269111_().m_269390_(ball, golem), 0f);
			float lost = 20f - zombie.m_21223_();
			MobEffectInstance slow = zombie.m_21124_(MobEffects.f_19597_);
			helper.m_246336_(lost >= 0.8f && lost <= 1f, "The ice golem's snowball took " + lost);
			// The slow must have amplifier 4 and last within one tick of the configured freeze
			// ticks, and exactly one freeze must be counted.
			helper.m_246336_(slow != null && slow.m_19564_() == 4
					&& Math.abs(slow.m_19557_() - SZConfig.fortIceFreezeTicks()) <= 1
					&& zombie.m_146890_() && IceGolems.testFrozen == 1,
					"Not frozen: " + slow + ", ticks frozen " + zombie.m_146888_());

			// A plain snow golem's throw does not freeze.
			Zombie other = FortTestKit.still(helper, EntityType.f_20501_, 12, 8, 20f);
			other.m_6469_(level.m_269111_().m_269390_(new Snowball(level, plain), plain), 0f);
			helper.m_246336_(other.m_21223_() == 20f && !other.m_21023_(MobEffects.f_19597_),
					"A plain golem's snowball hurt or froze");

			// The iced golem no longer melts; the plain one still does.
			golem.f_19802_ = 0;
			helper.m_246336_(!golem.m_6469_(golem.m_269291_().m_269549_(), 1f)
					&& !golem.m_6469_(golem.m_269291_().m_269063_(), 1f)
					&& golem.m_21223_() == golem.m_21233_()
					&& IceGolems.testSpared == 2, "The ice golem melted: " + golem.m_21223_());
			// The plain golem is the control: the same source must still hurt him.
			helper.m_246336_(loss(plain, plain.m_269291_().m_269549_(), 1f) > 0f,
					"The plain golem did not melt");

			// A mutant takes the snowball's damage but is neither frozen nor slowed.
			MutantZombie mutant = HordeTestKit.mutant(helper, 3, 3, true);
			mutant.m_21557_(true);
			float before = mutant.m_21223_();
			mutant.m_6469_(level.m_269111_().m_269390_(new Snowball(level, golem), golem), 0f);
			helper.m_246336_(mutant.m_21223_() < before && before - mutant.m_21223_() <= 1f
					&& mutant.m_146888_() == 0 && !mutant.m_21023_(MobEffects.f_19597_),
					"The mutant: lost " + (before - mutant.m_21223_()) + ", frozen " + mutant.m_146888_());
			ZenroVelTests.leave(helper, player);
			helper.m_177412_();
		});
	}

	/**
	 * The resonator rings for zombies but not villagers, dazes a zombie near
	 * it but not one farther off, rests before ringing again, and does not
	 * daze a mutant.
	 */
	@GameTest(m_177046_ = ARENA, m_177043_ = "sz_199_resonator", m_177042_ = 300)
	public static void resonatorRingsAndDazes(GameTestHelper helper) {
		setup(helper);
		ZenroVelTests.whenLoaded(helper, () -> {
			// The resonator's signal is switched off for this test.
			SZConfig.testResonatorSignal = false;
			ResonatorBlockEntity first = FortTestKit.resonator(helper, 3, 3);
			ResonatorBlockEntity second = FortTestKit.resonator(helper, 3, 13);

			// A villager does not set it off.
			Villager villager = FortTestKit.still(helper, EntityType.f_20492_, 5, 3, 20f);
			Zombie[] zombies = new Zombie[2];
			MutantZombie[] mutant = new MutantZombie[1];
			// The villager gets 25 ticks alone near the first resonator, and it must not ring in
			// that time.
			helper.m_177425_().m_177546_(25, () -> {
				helper.m_246336_(ResonatorBlock.testRings == 0 && first.cooldown() == 0,
						"It rang for a villager");
				// Now the ring: a zombie 6 off (dazed), and one 10 off (not).
				zombies[0] = FortTestKit.still(helper, EntityType.f_20501_, 9, 3, 20f);
				zombies[1] = FortTestKit.still(helper, EntityType.f_20501_, 13, 3, 20f);
			}).m_177546_(12, () -> {
				MobEffectInstance near = zombies[0].m_21124_(ModEffects.STUNNED.get());
				helper.m_246336_(ResonatorBlock.testRings == 1 && first.cooldown() > 0,
						"No ring: " + ResonatorBlock.testRings);
				// The ring can come at any point in the 12-tick wait. The daze left must therefore
				// be between the full daze and the full daze minus about 12 ticks.
				helper.m_246336_(near != null && near.m_19557_() <= SZConfig.fortResonatorDazeTicks()
						&& near.m_19557_() >= SZConfig.fortResonatorDazeTicks() - 10 - 2,
						"The zombie 6 off: " + near);
				helper.m_246336_(!zombies[1].m_21023_(ModEffects.STUNNED.get()), "The zombie 10 off was dazed");
			}).m_177546_(SZConfig.fortResonatorCooldownTicks() - 10 - 4, () -> {
				// A second ring while it rests does nothing.
				helper.m_246336_(ResonatorBlock.testRings == 1, "A second ring within the rest: "
						+ ResonatorBlock.testRings);
				// A mutant sets off the second resonator but is not dazed by it.
				mutant[0] = HordeTestKit.mutant(helper, 7, 13, true);
				mutant[0].m_21557_(true);
			}).m_177546_(12, () -> {
				helper.m_246336_(second.cooldown() > 0, "The mutant did not set the second one ringing");
				helper.m_246336_(!mutant[0].m_21023_(ModEffects.STUNNED.get()),
						"The mutant was dazed");
			}).m_177546_(12, () -> helper.m_246336_(ResonatorBlock.testRings == 3 && ResonatorBlock.testDazed == 2,
					"After the rest: rings " + ResonatorBlock.testRings + ", dazed " + ResonatorBlock.testDazed))
					.m_177543_();
		});
	}

	/**
	 * A dummy in the open draws walkers quickly; in armour it soaks blows and
	 * the armour wears, blows from the players' side never hurt it, and broken
	 * it drops its armour and what it is made of.
	 */
	@GameTest(m_177046_ = ARENA, m_177043_ = "sz_199_dummy_lure", m_177042_ = 300)
	public static void dummyDrawsZombies(GameTestHelper helper) {
		setup(helper);
		ZenroVelTests.whenLoaded(helper, () -> {
			ServerLevel level = helper.m_177100_();
			ServerPlayer player = ZenroVelTests.realPlayer(helper, 2, 8);
			DecoyDummy dummy = FortTestKit.dummy(helper, 8, 8);

			// Walkers around it, and one already after the player.
			Zombie walkerA = FortTestKit.walker(helper, 12, 3);
			Zombie walkerB = FortTestKit.walker(helper, 12, 13);
			Zombie close = FortTestKit.walker(helper, 2, 11);
			close.m_6710_(player);
			// Tallies kept each tick.
			boolean[] hit = {false, false};
			int[] hitAt = {-1, -1};
			int[] luredAt = {-1, -1};
			int[] ticks = {0};
			double[] closeOff = {-1};
			StringBuilder trail = new StringBuilder();
			helper.m_177423_(() -> {
				ticks[0]++;
				// Keep it open to blows until both have hit it.
				if (!hit[0] || !hit[1]) dummy.f_19802_ = 0;
				// How far from the player the walker on him was when it turned to the dummy.
				if (closeOff[0] < 0 && close.m_5448_() == dummy) closeOff[0] = close.m_20270_(player);
				for (int i = 0; i < 2; i++) {
					Zombie z = i == 0 ? walkerA : walkerB;
					if (luredAt[i] < 0 && z.m_5448_() == dummy) luredAt[i] = ticks[0];
					if (!hit[i] && z.m_6084_() && z.m_21214_() == dummy) {
						hit[i] = true;
						hitAt[i] = ticks[0];
					}
				}
				// Every 20 ticks walker B's position and target are logged for the failure
				// message. The log is capped near 1500 characters.
				if (ticks[0] % 20 == 0 && trail.length() < 1500) trail.append(" | t").append(ticks[0])
						.append(" b@").append(HordeTestKit.at(helper, walkerB)).append(" ->")
						.append(walkerB.m_5448_() == null ? "none" : walkerB.m_5448_().m_6095_().m_147048_());
			});
			helper.m_177425_()
					.m_177552_(() -> helper.m_246336_(hit[0] && hit[1], "Not both hit it yet: "
							+ hit[0] + "/" + hit[1] + ", targets " + walkerA.m_5448_() + " / " + walkerB.m_5448_()))
					.m_177562_(() -> {
				// The lure: both drawn within about a second, and hitting within five.
				helper.m_246336_(luredAt[0] >= 0 && luredAt[0] <= 22
						&& luredAt[1] >= 0 && luredAt[1] <= 22
						&& hitAt[0] <= 100 && hitAt[1] <= 100,
						"Too slow: lured " + luredAt[0] + ", " + luredAt[1] + ", hit "
								+ hitAt[0] + ", " + hitAt[1] + trail);
				// The walker on the player only turns to the dummy well away from him.
				helper.m_246336_(closeOff[0] < 0 || closeOff[0] > 3.5,
						"The zombie at the player turned " + closeOff[0] + " off him: " + close.m_5448_());
				// Take the hitters away before testing the armour.
				walkerA.m_146870_();
				walkerB.m_146870_();
				close.m_146870_();

				// Now in iron armour.
				iron(dummy);
			}).m_177544_(2).m_177562_(() -> {
				Zombie hitter = FortTestKit.still(helper, EntityType.f_20501_, 14, 14, 20f);
				float lost = loss(dummy, hitter.m_269291_().m_269333_(hitter), 6f);
				// In iron armour, a blow of 6 must cost something but less than 4.
				helper.m_246336_(lost > 0f && lost < 4f, "In iron armour a blow of 6 took " + lost);
				helper.m_246336_(dummy.m_6844_(EquipmentSlot.CHEST).m_41773_() > 0,
						"The chestplate did not wear");
				int worn = dummy.m_6844_(EquipmentSlot.CHEST).m_41773_();

				// Blows from the players' side: a mercenary's attack and a ballista bolt.
				Mercenary merc = ModEntities.MERCENARY.get().m_20615_(level);
				BallistaBolt bolt = ModEntities.BALLISTA_BOLT.get().m_20615_(level);
				// The mercenary's blow and the bolt's are added together, so both must do nothing.
				float own = loss(dummy, hitter.m_269291_().m_269333_(merc), 6f)
						+ loss(dummy, new DamageSource(
								level.m_9598_().m_175515_(Registries.f_268580_)
										.m_246971_(DamageTypes.f_268739_), bolt, null), 6f);
				helper.m_246336_(own == 0f
						&& dummy.m_6844_(EquipmentSlot.CHEST).m_41773_() == worn,
						"The players' side hurt it: " + own + ", wear " + worn + " -> "
								+ dummy.m_6844_(EquipmentSlot.CHEST).m_41773_());
				helper.m_246336_(MercRules.friend(dummy) && !HunterRules.ballistaTarget(dummy, player)
						&& !BallistaBolt.autoTarget(dummy), "The dummy is a target of its own side's fire");

				// Broken, it drops its armour and what it is made of.
				Vec3 at = dummy.m_20182_();
				dummy.f_19802_ = 0;
				// A blow of 60 is far above the dummy's health, so one hit breaks it.
				dummy.m_6469_(hitter.m_269291_().m_269333_(hitter), 60f);
				helper.m_246336_(!dummy.m_6084_(), "Not broken");
				helper.m_246336_(FortTestKit.itemsNear(helper, at, 3.0, Items.f_42469_) == 1
						&& FortTestKit.itemsNear(helper, at, 3.0, Items.f_42468_) == 1
						&& FortTestKit.itemsNear(helper, at, 3.0, Items.f_42471_) == 1
						&& FortTestKit.itemsNear(helper, at, 3.0, Items.f_42405_) == 2
						&& FortTestKit.itemsNear(helper, at, 3.0, Items.f_42398_) == 2,
						"Broken: chestplates "
								+ FortTestKit.itemsNear(helper, at, 3.0, Items.f_42469_) + ", wheat "
								+ FortTestKit.itemsNear(helper, at, 3.0, Items.f_42405_) + ", sticks "
								+ FortTestKit.itemsNear(helper, at, 3.0, Items.f_42398_));
				ZenroVelTests.leave(helper, player);
			}).m_177543_();
		});
	}

	/**
	 * A war captain calls walkers off a dummy and they keep away from dummies
	 * for a while; without him a fresh walker goes for a dummy and stays on
	 * it. A mutant is never drawn.
	 */
	@GameTest(m_177046_ = ARENA, m_177043_ = "sz_199_dummy_captain", m_177042_ = 900)
	public static void captainCallsThemOff(GameTestHelper helper) {
		setup(helper);
		ZenroVelTests.whenLoaded(helper, () -> {
			ServerLevel level = helper.m_177100_();
			WarriorTestKit.on();
			DecoyDummy dummy = FortTestKit.dummy(helper, 4, 8);
			iron(dummy);
			Zombie walkerA = FortTestKit.walker(helper, 11, 4);
			Zombie walkerB = FortTestKit.walker(helper, 11, 12);
			Zombie captain = WarriorTestKit.warrior(helper, WarriorKind.CAPTAIN, 8, 14);
			// The captain stays where he stands.
			captain.m_21557_(true);
			helper.m_246336_(WarriorKind.of(captain) == WarriorKind.CAPTAIN, "No captain");

			// A mutant nearby must never be drawn to the dummy.
			MutantZombie mutant = HordeTestKit.mutant(helper, 1, 1, true);

			long start = level.m_46467_();
			long[] offAt = {-1L};
			// A fresh dummy to witness the second half.
			DecoyDummy[] second = new DecoyDummy[1];
			Zombie[] fresh = new Zombie[1];
			// Watched every tick, not read once at the end.
			boolean[] mutantLured = {false};
			helper.m_177423_(() -> {
				// The flag is ORed every tick, so even a brief lure is caught.
				mutantLured[0] |= mutant.m_5448_() instanceof DecoyDummy
						|| mutant.getPersistentData().m_128403_("SzLured");
				if (offAt[0] < 0 && Dummies.testCallOffs > 0) offAt[0] = level.m_46467_();
			});
			helper.m_177425_()
					.m_177552_(() -> helper.m_246336_(offAt[0] >= 0,
							"Not called off yet: lured " + Dummies.testLured + ", targets "
									+ walkerA.m_5448_() + " / " + walkerB.m_5448_()))
					.m_177562_(() -> {
				// Called off within 125 ticks of the start.
				helper.m_246336_(offAt[0] - start <= 125, "Called off after " + (offAt[0] - start) + " ticks");
				// Each walker dropped the dummy and keeps away from dummies for a while.
				for (Zombie z : List.of(walkerA, walkerB))
					helper.m_246336_(z.m_5448_() != dummy && !z.getPersistentData().m_128403_("SzLured")
							&& z.getPersistentData().m_128454_("SzDummyWise") == offAt[0] + 600L,
							"Not called off: " + z.m_5448_() + " " + z.getPersistentData());

				second[0] = FortTestKit.dummy(helper, 11, 8);
				iron(second[0]);
			}).m_177546_(200, () -> {
				for (Zombie z : List.of(walkerA, walkerB))
					helper.m_246336_(!(z.m_5448_() instanceof DecoyDummy),
							"A zombie called off went for a dummy: " + z.m_5448_());

				// The captain is gone; a fresh walker goes for the second dummy.
				captain.m_146870_();
				walkerA.m_146870_();
				walkerB.m_146870_();
				dummy.m_146870_();
				fresh[0] = FortTestKit.walker(helper, 14, 14);
			}).m_177546_(400, () -> {
				// The call-off count staying at 1 shows nobody called the fresh walker off.
				helper.m_246336_(second[0].m_6084_() && fresh[0].m_5448_() == second[0]
								&& Dummies.testCallOffs == 1,
						"With no captain: target " + fresh[0].m_5448_() + ", dummy alive "
								+ second[0].m_6084_() + ", call-offs " + Dummies.testCallOffs);
				// A dummy at full health has 40. Anything less shows the fresh walker hit it.
				helper.m_246336_(second[0].m_21223_() < 40f, "The fresh zombie never hit it");
				helper.m_246336_(!mutantLured[0], "The mutant was drawn");
			}).m_177543_();
		});
	}

	/**
	 * The recipes of the copper plates, the resonator and the dummy, and the
	 * clicks: setting a dummy down, dressing it, taking gear back with a sneak,
	 * breaking it, and setting a resonator down and taking it back.
	 */
	@GameTest(m_177046_ = ARENA, m_177043_ = "sz_199_guard_items", m_177042_ = 100)
	public static void guardianRecipesAndClicks(GameTestHelper helper) {
		setup(helper);
		ZenroVelTests.whenLoaded(helper, () -> {
			ServerLevel level = helper.m_177100_();
			ServerPlayer player = ZenroVelTests.realPlayer(helper, 4, 4);
			ItemStack empty = ItemStack.f_41583_;

			// Five copper blocks make the plates.
			ItemStack copper = new ItemStack(Items.f_151000_);
			// The nine stacks fill the 3x3 grid row by row, top row first.
			helper.m_246336_(SiegeTestKit.craft(level, player, List.of(copper, empty, copper,
							copper, copper, copper, empty, empty, empty)).m_150930_(ModItems.COPPER_GOLEM_ARMOR.get()),
					"No copper plates from five copper blocks");

			// The resonator's recipe.
			ItemStack shard = new ItemStack(Items.f_151049_);
			helper.m_246336_(SiegeTestKit.craft(level, player, List.of(shard, shard, shard, empty,
							new ItemStack(Items.f_151052_), empty,
							new ItemStack(Items.f_41923_), new ItemStack(Items.f_41923_),
							new ItemStack(Items.f_41923_))).m_150930_(ModItems.RESONATOR.get()),
					"No resonator");

			// The dummy's recipe.
			ItemStack sticks = new ItemStack(Items.f_42398_);
			helper.m_246336_(SiegeTestKit.craft(level, player, List.of(empty, new ItemStack(Items.f_42454_),
							empty, sticks, new ItemStack(Items.f_42129_), sticks, empty, sticks, empty))
					.m_150930_(ModItems.DECOY_DUMMY.get()), "No decoy dummy");

			// Set it down with a right click on the floor.
			BlockPos floor = helper.m_177449_(new BlockPos(8, 1, 8));
			// The player's yaw is set to zero so the placed dummy always faces the same way.
			player.m_146922_(0f);
			ItemStack item = new ItemStack(ModItems.DECOY_DUMMY.get());
			player.m_21008_(InteractionHand.MAIN_HAND, item);
			// The click lands on the centre of the floor block's top face.
			helper.m_246336_(item.m_41661_(new UseOnContext(player, InteractionHand.MAIN_HAND,
							new BlockHitResult(Vec3.m_82512_(floor).m_82520_(0.0, 0.5, 0.0), Direction.UP,
									floor, false))).m_19077_() && item.m_41619_(), "The dummy was not set");
			List<DecoyDummy> dummies = level.m_6443_(DecoyDummy.class, FortTestKit.arena(helper),
					LivingEntity::m_6084_);
			helper.m_246336_(dummies.size() == 1, "Dummies: " + dummies.size());
			DecoyDummy dummy = dummies.get(0);

			// A hand dons it...
			player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42469_));
			dummy.m_6096_(player, InteractionHand.MAIN_HAND);
			helper.m_246336_(dummy.m_6844_(EquipmentSlot.CHEST).m_150930_(Items.f_42469_)
					&& player.m_21205_().m_41619_(), "Not put on");

			// ...swapping with what it wears...
			player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42473_));
			dummy.m_6096_(player, InteractionHand.MAIN_HAND);
			helper.m_246336_(dummy.m_6844_(EquipmentSlot.CHEST).m_150930_(Items.f_42473_)
					&& player.m_21205_().m_150930_(Items.f_42469_), "Not swapped: "
					+ player.m_21205_());

			// ...and a sneak with an empty hand takes back what it wears on its head.
			player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42407_));
			dummy.m_6096_(player, InteractionHand.MAIN_HAND);
			player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
			player.m_20260_(true);
			dummy.m_6096_(player, InteractionHand.MAIN_HAND);
			player.m_20260_(false);
			helper.m_246336_(player.m_21205_().m_150930_(Items.f_42407_)
					&& dummy.m_6844_(EquipmentSlot.HEAD).m_41619_()
					&& dummy.m_6844_(EquipmentSlot.CHEST).m_150930_(Items.f_42473_),
					"Sneak + empty hand took " + player.m_21205_());

			// A player's first blow leaves it standing.
			Vec3 at = dummy.m_20182_();
			// The first player blow must leave the dummy standing at its full 40 health.
			dummy.m_6469_(player.m_269291_().m_269075_(player), 5f);
			helper.m_246336_(dummy.m_6084_() && dummy.m_21223_() == 40f,
					"One blow: " + dummy.m_21223_());
			// The second breaks it: it drops itself and what it wore.
			dummy.m_6469_(player.m_269291_().m_269075_(player), 5f);
			helper.m_246336_(!dummy.m_6084_()
					&& FortTestKit.itemsNear(helper, at, 3.0, ModItems.DECOY_DUMMY.get()) == 1
					&& FortTestKit.itemsNear(helper, at, 3.0, Items.f_42473_) == 1,
					"Two blows: alive " + dummy.m_6084_() + ", items "
							+ FortTestKit.itemsNear(helper, at, 3.0, ModItems.DECOY_DUMMY.get()));

			// Set a resonator down.
			ItemStack bell = new ItemStack(ModItems.RESONATOR.get());
			player.m_21008_(InteractionHand.MAIN_HAND, bell);
			BlockPos floor2 = helper.m_177449_(new BlockPos(12, 1, 12));
			helper.m_246336_(bell.m_41661_(new UseOnContext(player, InteractionHand.MAIN_HAND,
							new BlockHitResult(Vec3.m_82512_(floor2).m_82520_(0.0, 0.5, 0.0), Direction.UP,
									floor2, false))).m_19077_(), "The resonator was not set");
			BlockPos bellAt = floor2.m_7494_();
			helper.m_246336_(level.m_8055_(bellAt).m_60734_() instanceof ResonatorBlock,
					"No resonator block: " + level.m_8055_(bellAt));

			// Sneak-tap takes it back.
			FortTestKit.sneakUse(player, bellAt);
			helper.m_246336_(!(level.m_8055_(bellAt).m_60734_() instanceof ResonatorBlock)
					&& player.m_150109_().m_18947_(ModItems.RESONATOR.get()) == 1, "Not taken back");
			ZenroVelTests.leave(helper, player);
			helper.m_177412_();
		});
	}
}
