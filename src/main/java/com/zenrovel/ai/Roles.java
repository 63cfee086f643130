package com.zenrovel.ai;

import com.zenrovel.SZConfig;
import com.zenrovel.ZenroVel;
import com.zenrovel.entity.SpecialZombie;
import com.zenrovel.event.ModDays;
import com.zenrovel.registry.ModItems;
import com.zenrovel.registry.ModTags;
import com.zenrovel.warrior.Warriors;

import java.lang.reflect.Field;
import java.util.EnumSet;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.monster.Drowned;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TieredItem;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

public final class Roles {
	public static final String ROLLED_KEY = "zenrovel_role_rolled";

	/** Spawn types that may be given a loadout; spawner zombies are not among them. */
	private static final Set<MobSpawnType> ROLLED_SPAWNS = EnumSet.of(MobSpawnType.NATURAL, MobSpawnType.CHUNK_GENERATION,
			MobSpawnType.STRUCTURE, MobSpawnType.JOCKEY, MobSpawnType.EVENT, MobSpawnType.REINFORCEMENT,
			MobSpawnType.PATROL, MobSpawnType.MOB_SUMMONED, MobSpawnType.SPAWN_EGG);

	public enum Tier {
		WOOD, STONE, IRON, DIAMOND
	}

	/** What an equipped zombie looks like: its role and (for tool roles) the tier of the tool. */
	public record Loadout(Role role, @Nullable Tier tier) {
	}

	private Roles() {
	}

	public static boolean enabled() {
		return SZConfig.roles();
	}

	/* ---- shared digging facts ----------------------------------------------------------------- */

	/** Will this zombie bring this block down — barehanded or with whatever it carries? */
	public static boolean canBreak(Mob mob, BlockState state) {
		return state.m_204336_(ModTags.WEAK) || toolWorks(mob, state);
	}

	/** Does this block respond to the tool in the zombie's hand? Only digging roles count,
	 *  and a miner also works soil. */
	public static boolean toolWorks(Mob mob, BlockState state) {
		ItemStack hand = mob.m_21205_();
		Role role = Role.of(mob);
		if (!role.digs())
			return false;
		// A miner works soil even when its tool does not answer to that block.
		return hand.m_41735_(state) || role == Role.MINER && isSoil(state);
	}

	private static boolean isSoil(BlockState state) {
		return state.m_204336_(BlockTags.f_144283_);
	}

	/** Ticks a swing at this block costs, by role, tool and hand. */
	public static float ticksPerHardness(Mob mob, BlockState state) {
		ItemStack hand = mob.m_21205_();
		Role role = Role.of(mob);
		if (role.digs() && hand.m_41735_(state))
			return TOOL_TICKS / Math.max(1.0f, hand.m_41691_(state));
		if (role == Role.MINER && isSoil(state)) {
			// Soil without a usable tool is treated as tier 2, which gives no speedup over plain
			// tool ticks.
			float tier = hand.m_41720_() instanceof TieredItem tiered ? tiered.m_43314_().m_6624_() : 2.0f;
			return TOOL_TICKS / Math.max(1.0f, tier / 2.0f);
		}
		return HAND_TICKS;
	}

	/** Base ticks per hardness: bare hands, and a tool before its speed divides it. */
	public static final float HAND_TICKS = 60, TOOL_TICKS = 90;

	/** A block broken with a tool that answers to it wears the tool down by one, unless the
	 *  tool is a keepsake. */
	public static void wearTool(Mob mob, BlockState broken) {
		ItemStack hand = mob.m_21205_();
		// Nothing wears while roles are off, matching the hand stack that useBuildBlock only
		// drains with roles on.
		if (enabled() && toolWorks(mob, broken) && !Keepsakes.isKeepsake(mob, EquipmentSlot.MAINHAND))
			hand.m_41622_(1, mob, m -> m.m_21166_(EquipmentSlot.MAINHAND));
	}

	/* ---- builder gates ----------------------------------------------------------------------- */

	/** Pillaring is on in the config, never for special zombies, and with roles on only for builders. */
	public static boolean canPillar(Mob mob) {
		// With roles off, every ordinary zombie may pillar; with roles on, only builders.
		return SZConfig.PILLARS.get() && !(mob instanceof SpecialZombie)
				&& (!enabled() || Role.of(mob) == Role.BUILDER);
	}

	public static boolean canBridge(Mob mob) {
		return SZConfig.BRIDGES.get() && !(mob instanceof SpecialZombie)
				&& (!enabled() || Role.of(mob) == Role.BUILDER);
	}

	/** A placed block comes out of the stack in the zombie's hand when roles are on. */
	public static void useBuildBlock(Mob mob) {
		if (enabled())
			mob.m_21205_().m_41774_(1);
	}

	/**
	 * Counts only living mobs with a zombie mind within 12 blocks across and 6 up or down,
	 * excluding this mob.
	 */
	public static boolean hordeNearby(Mob mob) {
		return !mob.m_9236_()
				.m_6443_(Mob.class, mob.m_20191_().m_82377_(12, 6, 12),
						m -> m != mob && m.m_6084_() && ZombieMind.get(m) != null)
				.isEmpty();
	}

	/* ---- the roll: assigned once per zombie ------------------------------------------------- */

	/** Rolls and equips a role for this zombie, at most once. */
	public static void maybeAssign(Mob mob, ServerLevel level) {
		CompoundTag data = mob.getPersistentData();
		if (!enabled() || data.m_128471_(ROLLED_KEY))
			return;
		// The flag is set before any early return, so a zombie that was skipped is never rolled
		// again on a later call.
		data.m_128379_(ROLLED_KEY, true); // once only
		MobSpawnType spawn = mob.getSpawnType();
		if (spawn == null || !ROLLED_SPAWNS.contains(spawn) || mob instanceof Drowned
				|| !mob.m_21205_().m_41619_())
			return; // other spawn types, drowned and zombies already holding something keep their hands
		Loadout loadout = roll(mob.m_217043_(), level.m_46791_(), ModDays.day(level),
				SZConfig.DIAMOND_TOOLS.get());
		equip(mob, loadout, level.m_46791_());
		if (loadout.role() == Role.WARRIOR)
			Warriors.dressWild(mob);
	}

	/** The specialist chance is the difficulty's share plus a per-day bonus, capped; a
	 *  specialist then gets a role and, unless a builder, a tool tier. */
	public static Loadout roll(RandomSource random, Difficulty difficulty, long day, boolean diamonds) {
		// The per-day bonus grows linearly and stops at the configured maximum, so late days
		// cannot push the chance without bound.
		double bonus = Math.min(day * SZConfig.SPECIALISTS_PER_DAY.get(), SZConfig.SPECIALISTS_MAX_BONUS.get());
		// Passes when the roll is below difficulty share plus bonus; e.g. a share of 10 with a
		// bonus of 5 gives a 15% chance.
		if (random.m_188500_() * 100 >= specialistChance(difficulty) + bonus)
			return new Loadout(Role.NORMAL, null);
		int r = random.m_188503_(100);
		// One roll out of 100 gives the role shares: digger 30, breaker 25, miner 20, builder 15,
		// warrior 10.
		Role role = r < 30 ? Role.DIGGER : r < 55 ? Role.BREAKER : r < 75 ? Role.MINER : r < 90
				? Role.BUILDER
				: Role.WARRIOR;
		return new Loadout(role, role == Role.BUILDER ? null : rollTier(random, day, diamonds));
	}

	private static Tier rollTier(RandomSource random, long day, boolean diamonds) {
		int r = random.m_188503_(100);
		Tier tier;
		// Tier odds shift with the day: before day 5 no diamond is possible, and from day 15 iron
		// and diamond grow likelier.
		if (day < 5)
			tier = r < 60 ? Tier.WOOD : r < 95 ? Tier.STONE : Tier.IRON;
		else if (day < 15)
			tier = r < 25 ? Tier.WOOD : r < 70 ? Tier.STONE : r < 98 ? Tier.IRON : Tier.DIAMOND;
		else
			tier = r < 10 ? Tier.WOOD : r < 50 ? Tier.STONE : r < 95 ? Tier.IRON : Tier.DIAMOND;
		return tier == Tier.DIAMOND && !diamonds ? Tier.IRON : tier; // diamonds off: iron instead
	}

	/** A loadout for a given role: tool roles get a rolled tier, normal zombies and builders none. */
	public static Loadout loadoutFor(Role role, RandomSource random, long day) {
		boolean tool = role != Role.NORMAL && role != Role.BUILDER;
		return new Loadout(role,
				tool ? rollTier(random, day, SZConfig.DIAMOND_TOOLS.get()) : null);
	}

	public static void equip(Mob mob, Loadout loadout, Difficulty difficulty) {
		Role role = loadout.role();
		if (role == Role.NORMAL)
			return;
		// A tool role with no tier also gets scaffold blocks, so a loadout never yields a tool
		// without a tier.
		if (role == Role.BUILDER || loadout.tier() == null) {
			mob.m_8061_(EquipmentSlot.MAINHAND,
					new ItemStack(ModItems.ROTTEN_SCAFFOLD.get(), builderBlocks(difficulty)));
			setHandDropChance(mob, 0); // building blocks are never dropped
			return;
		}
		ItemStack tool = new ItemStack(toolItem(role, loadout.tier()));
		// Damage is max minus the kept share, kept at least 1; e.g. max 250 and a roll of 0.5
		// keeps round(106.25) = 106 and sets damage 144.
		int max = tool.m_41776_();
		// leaves 25-60% of the tool's durability
		tool.m_41721_(
				max - Math.max(1, Math.round(max * (0.25f + mob.m_217043_().m_188501_() * 0.35f))));
		mob.m_8061_(EquipmentSlot.MAINHAND, tool);
		setHandDropChance(mob, loadout.tier() == Tier.DIAMOND ? SZConfig.DIAMOND_DROP_CHANCE.get() : SZConfig.TOOL_DROP_CHANCE.get());
	}

	private static int specialistChance(Difficulty difficulty) {
		return switch (difficulty) {
		case EASY, PEACEFUL -> SZConfig.SPECIALISTS_EASY.get();
		case NORMAL -> SZConfig.SPECIALISTS_NORMAL.get();
		case HARD -> SZConfig.SPECIALISTS_HARD.get();
		};
	}

	private static int builderBlocks(Difficulty difficulty) {
		return switch (difficulty) {
		case EASY, PEACEFUL -> SZConfig.BUILDER_BLOCKS_EASY.get();
		case NORMAL -> SZConfig.BUILDER_BLOCKS_NORMAL.get();
		case HARD -> SZConfig.BUILDER_BLOCKS_HARD.get();
		};
	}

	private static Item toolItem(Role role, Tier tier) {
		return switch (role) {
		case DIGGER -> switch (tier) {
			case WOOD -> Items.f_42421_;
			case STONE -> Items.f_42426_;
			case IRON -> Items.f_42384_;
			case DIAMOND -> Items.f_42389_;
		};
		case MINER -> switch (tier) {
			case WOOD -> Items.f_42422_;
			case STONE -> Items.f_42427_;
			case IRON -> Items.f_42385_;
			case DIAMOND -> Items.f_42390_;
		};
		case BREAKER -> switch (tier) {
			case WOOD -> Items.f_42423_;
			case STONE -> Items.f_42428_;
			case IRON -> Items.f_42386_;
			case DIAMOND -> Items.f_42391_;
		};
		default -> switch (tier) {
			case WOOD -> Items.f_42420_;
			case STONE -> Items.f_42425_;
			case IRON -> Items.f_42383_;
			case DIAMOND -> Items.f_42388_;
		};
		};
	}

	@Nullable
	private static final Field HAND_DROP_CHANCES = findHandDropChances();

	@Nullable
	private static Field findHandDropChances() {
		try {
			// The lookup runs once; if it fails, drop chances stay as they are for the whole
			// session.
			return ObfuscationReflectionHelper.findField(Mob.class, "f_21347_");
		} catch (RuntimeException e) {
			ZenroVel.LOGGER.warn("Smart Zombies: can't change tool drop chances, vanilla ones will be used", e);
			return null;
		}
	}

	private static void setHandDropChance(Mob mob, double chance) {
		if (HAND_DROP_CHANCES == null)
			return;
		try {
			((float[]) HAND_DROP_CHANCES.get(mob))[EquipmentSlot.MAINHAND.m_20749_()] = (float) chance;
		} catch (IllegalAccessException e) {
			ZenroVel.LOGGER.warn("Smart Zombies: can't change tool drop chance", e);
		}
	}
}
