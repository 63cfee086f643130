package com.zenrovel.nest.crow;

import com.zenrovel.SZConfig;
import com.zenrovel.ZenroVel;
import com.zenrovel.entity.WaterRules;
import com.zenrovel.hunter.KeptBarrels;
import com.zenrovel.nest.NestAccess;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.farm.Garden;
import com.zenrovel.nest.raid.RaidPlanner;
import com.zenrovel.registry.ModTags;

import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.StructureTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Cat;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

/**
 * What crows may take: shiny or meaty items on the ground and ripe crops, kept off by scarecrows, cats and
 * the zone rules. Pure checks plus a short-lived scarecrow cache.
 */
public final class CrowRules {
	/** Vertical reach of a scarecrow, in blocks. */
	public static final int SCARECROW_UP = 16;

	private record Found(long at, int radius, List<Vec3> stands) {}

	private static final int CACHE_TICKS = 100;
	private static final int CACHE_MAX = 256;
	/** Scarecrow scans per section, the oldest dropped past {@link #CACHE_MAX}. */
	private static final Map<Long, Found> SCARECROWS = new LinkedHashMap<Long, Found>(64, 0.75f, false) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<Long, Found> eldest) {
			return size() > CACHE_MAX;
		}
	};

	/** Farthest a thrower may be from their item for it to be snatched. */
	public static final double THROWER_RANGE = 64.0;

	private CrowRules() {
	}

	/** Forget every cached scarecrow scan. */
	public static void clear() {
		SCARECROWS.clear();
	}

	/** In the shinies tag and not in the not-shinies tag. */
	public static boolean shiny(ItemStack stack) {
		return !stack.m_41619_() && stack.m_204117_(ModTags.SHINIES) && !stack.m_204117_(ModTags.NOT_SHINIES);
	}

	/** In the meat tag. */
	public static boolean meat(ItemStack stack) {
		return !stack.m_41619_() && stack.m_204117_(ModTags.MEAT);
	}

	/** The crops crows peck. */
	public static boolean crop(BlockState state) {
		return state.m_204336_(ModTags.CROW_CROPS);
	}

	/** A living armour stand wearing one of two head items makes a scarecrow. */
	public static boolean scarecrow(Entity entity) {
		if (entity instanceof ArmorStand stand && stand.m_6084_()) {
			ItemStack head = stand.m_6844_(EquipmentSlot.HEAD);
			return head.m_150930_(Items.f_42047_) || head.m_150930_(Items.f_42055_);
		}
		return false;
	}

	/** Is a scarecrow within the configured radius of {@code pos}? Stand scans are cached per section. */
	public static boolean scarecrowNear(ServerLevel level, BlockPos pos) {
		int r = SZConfig.crowsScarecrowRadius();
		if (r <= 0) return false;
		long key = SectionPos.m_175568_(pos);
		long now = level.m_46467_();
		Found found = SCARECROWS.get(key);
		// rescan when stale, when the clock went backwards, or when the radius changed
		if (found == null || now - found.at() >= CACHE_TICKS || now < found.at() || found.radius() != r) {
			SectionPos section = SectionPos.m_123199_(pos);
			Vec3 centre = section.m_123250_().m_252807_();
			// The scan box is padded by 12 blocks sideways past the radius and 24 vertically
			// because it is centred on the section, not on pos; a position near a section edge is
			// up to about 8 blocks off centre, and the stand may be 16 blocks above or below.
			AABB box = new AABB(centre, centre).m_82377_(r + 12.0, 24.0, r + 12.0);
			List<Vec3> stands = new ArrayList<>(1);
			for (ArmorStand stand : level.m_6443_(ArmorStand.class, box, CrowRules::scarecrow)) stands.add(stand.m_20182_());
			found = new Found(now, r, stands);
			SCARECROWS.put(key, found);
		}
		for (Vec3 stand : found.stands()) {
			double dx = stand.f_82479_ - (pos.m_123341_() + 0.5);
			double dz = stand.f_82481_ - (pos.m_123343_() + 0.5);
			// The test is a horizontal circle of radius r plus a vertical band of SCARECROW_UP;
			// with r = 8, a stand 6 across and 6 along (distance squared 72) counts, and one 6
			// across and 7 along (85) does not.
			if (dx * dx + dz * dz <= (double) r * r && Math.abs(stand.f_82480_ - pos.m_123342_()) <= SCARECROW_UP) return true;
		}
		return false;
	}

	/** The nearest living cat within the configured radius of the crow, or null. */
	@Nullable
	public static Cat catNear(ServerLevel level, Entity crow) {
		int r = SZConfig.crowsCatRadius();
		if (r <= 0) return null;
		Cat best = null;
		// Starting at r squared, a cat exactly at the radius still counts; the box from inflating
		// the bounds is wider than the circle, so corner cats are filtered here.
		double bestD = (double) r * r;
		for (Cat cat : level.m_6443_(Cat.class, crow.m_20191_().m_82400_(r), LivingEntity::m_6084_)) {
			double d = cat.m_20280_(crow);
			if (d <= bestD) {
				bestD = d;
				best = cat;
			}
		}
		return best;
	}

	/** A present, real player who is not in Creative. */
	public static boolean counted(@Nullable Player player) {
		return player != null && !player.m_213877_() && NestManager.isRealPlayer(player) && !player.m_7500_();
	}

	/** The water zone rule, counting only {@link #counted} players. */
	public static WaterRules.Branch zone(ServerLevel level, BlockPos pos, List<RaidPlanner.House> houses) {
		return WaterRules.zoneBranch(level, pos, houses, CrowRules::counted);
	}

	/** mobGriefing at the spot, using a phantom entity placed there when no actor is given. */
	public static boolean griefing(ServerLevel level, @Nullable Entity actor, BlockPos at) {
		if (actor == null) {
			// The phantom is moved to the block centre so a position-based mobGriefing handler
			// judges the spot itself.
			actor = NestManager.phantom(level);
			actor.m_6027_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5);
		}
		return ForgeEventFactory.getMobGriefingEvent(level, actor);
	}

	/** Nothing motion-blocking above {@code pos}; false when the chunk isn't loaded. */
	public static boolean openAbove(ServerLevel level, BlockPos pos) {
		LevelChunk chunk = level.m_7726_().m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
		// Motion-blocking height is the first free y above the top blocking block, so a value of
		// pos.y + 1 or less means nothing blocks above pos.
		return chunk != null && chunk.m_5885_(Heightmap.Types.MOTION_BLOCKING, pos.m_123341_() & 15, pos.m_123343_() & 15) < pos.m_123342_() + 1;
	}

	// ─── item snatching ───

	@Nullable
	private static final Field THROWER = throwerField();

	@Nullable
	private static Field throwerField() {
		try {
			return ObfuscationReflectionHelper.findField(ItemEntity.class, "f_31988_");
		} catch (RuntimeException e) {
			// Failing to find the field is logged once at class load; thrower then always returns
			// null and thrown items fall to the zone rule alone.
			ZenroVel.LOGGER.warn("Smart Zombies: can't read who threw an item; crows go by the zone rule only", e);
			return null;
		}
	}

	/** Who threw this item -- null when nobody did or the field can't be read. */
	@Nullable
	public static UUID thrower(ItemEntity item) {
		if (THROWER == null) return null;
		try {
			return (UUID) THROWER.get(item);
		} catch (IllegalAccessException | ClassCastException e) {
			return null;
		}
	}

	/** Whether crows want this stack at all; {@link #maySnatch} decides whether they may take it. */
	public static boolean wanted(ItemStack stack) {
		return (SZConfig.crowsShinies() && shiny(stack)) || (SZConfig.crowsFood() && meat(stack));
	}

	/**
	 * May a crow take this item? Never a kept barrel's item, only where griefing is allowed and no scarecrow
	 * stands; a thrown item only while its thrower is a counted player within {@link #THROWER_RANGE}.
	 */
	public static boolean maySnatch(ServerLevel level, ItemEntity item, @Nullable Entity actor) {
		if (KeptBarrels.keptItem(item)) return false;
		BlockPos pos = item.m_20183_();
		if (!griefing(level, actor, pos) || scarecrowNear(level, pos)) return false;
		UUID thrower = thrower(item);
		if (thrower != null) {
			Player p = level.m_46003_(thrower);
			// An item whose thrower is offline, in Creative, or farther than 64 blocks away is
			// never snatched, whatever the zone says.
			if (!counted(p) || p.m_20280_(item) > THROWER_RANGE * THROWER_RANGE) return false;
		}
		// Any branch but NO allows snatching, unlike crops, where WILD needs a village.
		return zone(level, pos, WaterRules.housesNear(level, pos)) != WaterRules.Branch.NO;
	}

	// ─── crop pecking ───

	/** One landing's shared inputs, gathered once so each crop check doesn't redo them. */
	public static final class Visit {
		public final long key;
		public final BlockPos spot;
		public final List<RaidPlanner.House> houses;
		public final List<BlockPos> crops;
		public final Set<Long> claimed = new HashSet<>();
		public int pecked;
		/** Per chunk: -1 unknown, 0 no village, 1 village. */
		private final Long2ByteOpenHashMap village = new Long2ByteOpenHashMap(4);

		public Visit(long key, BlockPos spot, List<RaidPlanner.House> houses, List<BlockPos> crops) {
			this.key = key;
			this.spot = spot;
			this.houses = houses;
			this.crops = crops;
			// -1 is the default so an unseen chunk is told apart from a cached 0 (no village).
			this.village.defaultReturnValue((byte) -1);
		}

		boolean village(ServerLevel level, BlockPos pos) {
			long chunk = ChunkPos.m_45589_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
			byte known = village.get(chunk);
			if (known < 0) {
				known = (byte) (villageKey(level, pos) != null ? 1 : 0);
				village.put(chunk, known);
			}
			return known == 1;
		}
	}

	/**
	 * May a crow peck this crop? Not a garden plot, griefing allowed, no scarecrow; in a PRESENT zone always,
	 * in a WILD zone only inside a village and when villages are enabled.
	 */
	public static boolean mayPeck(ServerLevel level, BlockPos pos, Visit visit, @Nullable Entity actor) {
		BlockState state = NestAccess.state(level, pos);
		if (!SZConfig.crowsCrops() || state == null || !crop(state) || Garden.isPlot(level, pos) || !griefing(level, actor, pos) || scarecrowNear(level, pos)) return false;
		WaterRules.Branch branch = zone(level, pos, visit.houses);
		return branch == WaterRules.Branch.PRESENT || (branch == WaterRules.Branch.WILD && SZConfig.crowsVillages() && visit.village(level, pos));
	}

	/** Ripe crop, or any block that isn't a crop block. */
	public static boolean ripe(BlockState state) {
		return !(state.m_60734_() instanceof CropBlock crop) || crop.m_52307_(state);
	}

	/**
	 * The position of the lowest-keyed village start touching this chunk, or null when there is none or the
	 * chunk isn't loaded.
	 */
	@Nullable
	public static Long villageKey(ServerLevel level, BlockPos pos) {
		int cx = pos.m_123341_() >> 4;
		int cz = pos.m_123343_() >> 4;
		Set<Long> forced = SZConfig.testCrowVillageChunks;
		// The test chunk set replaces the structure lookup entirely when set, returning the
		// chunk's own corner.
		if (forced != null) return forced.contains(ChunkPos.m_45589_(cx, cz)) ? BlockPos.m_121882_(cx << 4, 0, cz << 4) : null;
		LevelChunk chunk = level.m_7726_().m_7131_(cx, cz);
		if (chunk == null) return null;
		Registry<Structure> structures = level.m_9598_().m_175515_(Registries.f_256944_);
		long start = Long.MAX_VALUE;
		for (Structure structure : chunk.m_6633_().keySet()) {
			// A start in this chunk is keyed by this chunk's position; references store their
			// start chunks, so the smallest key across both picks one start even when several
			// villages touch.
			if (structures.m_263177_(structure).m_203656_(StructureTags.f_215889_)) start = Math.min(start, ChunkPos.m_45589_(cx, cz));
		}
		for (Map.Entry<Structure, LongSet> e : chunk.m_62769_().entrySet()) {
			if (structures.m_263177_(e.getKey()).m_203656_(StructureTags.f_215889_)) {
				for (long ref : e.getValue()) start = Math.min(start, ref);
			}
		}
		// The result is the north-west corner of the chosen start chunk at y 0, so every chunk of
		// one village gets the same key.
		return start == Long.MAX_VALUE ? null : BlockPos.m_121882_(ChunkPos.m_45592_(start) << 4, 0, ChunkPos.m_45602_(start) << 4);
	}
}
