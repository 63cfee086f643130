package com.zenrovel.nest.crow;

import com.zenrovel.registry.ModTags;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

/**
 * Finds crops worth calling a flock for. Tag-gated, so modpack
 * crops count. Reads LevelChunkSection directly, only in chunks
 * already loaded, nearest section first.
 */
public final class CropScan {
	private CropScan() {
	}

	/** Horizontal scan radius around the spot. */
	public static final int BOX = 16;
	/** Vertical scan radius around the spot. */
	public static final int UP = 6;
	/** Cap on sections read per scan. */
	public static final int SECTIONS = 8;

	/** Sections actually read by the last find() call. */
	public static int lastSections;

	/** Up to {@code max} crops, nearest first. */
	public static List<BlockPos> find(ServerLevel level, BlockPos center, int max) {
		int minX = center.m_123341_() - BOX;
		int maxX = center.m_123341_() + BOX;
		int minZ = center.m_123343_() - BOX;
		int maxZ = center.m_123343_() + BOX;
		int minY = Math.max(level.m_141937_(), center.m_123342_() - UP);
		int maxY = Math.min(level.m_151558_() - 1, center.m_123342_() + UP);
		// Candidate sections, nearest first.
		List<long[]> candidates = new ArrayList<>(18);
		// Chunk coordinates come from an arithmetic shift, so negative block coordinates floor
		// correctly: block -1 lands in chunk -1, not chunk 0.
		for (int cx = minX >> 4; cx <= maxX >> 4; cx++) {
			for (int cz = minZ >> 4; cz <= maxZ >> 4; cz++) {
				for (int sy = SectionPos.m_123171_(minY); sy <= SectionPos.m_123171_(maxY); sy++) {
					// Distance is measured to the section's centre block (+8), squared, in long so
					// the sum cannot overflow int.
					long dx = (cx << 4) + 8 - center.m_123341_();
					long dz = (cz << 4) + 8 - center.m_123343_();
					long dy = (sy << 4) + 8 - center.m_123342_();
					candidates.add(new long[] {cx, sy, cz, dx * dx + dz * dz + dy * dy});
				}
			}
		}
		// Sorting by that squared distance makes the SECTIONS cap drop the farthest sections
		// first.
		candidates.sort(Comparator.comparingLong(a -> a[3]));
		List<BlockPos> found = new ArrayList<>();
		int read = 0;
		BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
		for (long[] c : candidates) {
			// Only sections that pass both gates count toward the cap; unloaded, out-of-range,
			// empty or crop-free sections are skipped for free.
			if (read >= SECTIONS) {
				break;
			}
			int cx = (int) c[0];
			int sy = (int) c[1];
			int cz = (int) c[2];
			// This lookup returns null for a chunk that is not loaded, so the scan never loads or
			// generates one.
			LevelChunk chunk = level.m_7726_().m_7131_(cx, cz);
			if (chunk == null) {
				continue;
			}
			int index = chunk.m_151566_(sy);
			// A section index outside the chunk's range falls above or below the level's build
			// height; it is skipped rather than read.
			if (index < 0 || index >= chunk.m_151559_()) {
				continue;
			}
			LevelChunkSection section = chunk.m_183278_(index);
			// Skip empty sections: most of a surface box is air.
			if (section.m_188008_()) {
				continue;
			}
			// Cheap gate: the palette says whether any crop tag is present.
			if (!section.m_63019_().m_63109_(s -> s.m_204336_(ModTags.CROW_CROPS))) {
				continue;
			}
			// Counted only after the palette gate, so lastSections reports sections actually
			// walked block by block.
			read++;
			int bx = cx << 4;
			int by = sy << 4;
			int bz = cz << 4;
			// Clamp the walk to the overlap of this section and the scan box; a section at the
			// edge may contribute only a few columns.
			int y0 = Math.max(minY, by);
			int y1 = Math.min(maxY, by + 15);
			int x0 = Math.max(minX, bx);
			int x1 = Math.min(maxX, bx + 15);
			int z0 = Math.max(minZ, bz);
			int z1 = Math.min(maxZ, bz + 15);
			for (int y = y0; y <= y1; y++) {
				for (int x = x0; x <= x1; x++) {
					for (int z = z0; z <= z1; z++) {
						// The & 15 turns a world coordinate into a section-local one, including
						// for negatives: x = -3 gives 13.
						BlockState state = section.m_62982_(x & 15, y & 15, z & 15);
						if (state.m_204336_(ModTags.CROW_CROPS)) {
							// The cursor is reused across the loop, so each hit is copied to an
							// immutable position before it is stored.
							found.add(cursor.m_122178_(x, y, z).m_7949_());
						}
					}
				}
			}
		}
		lastSections = read;
		// The final order is horizontal distance only, while section order also weighed height; a
		// crop a few blocks higher can still come first.
		found.sort(Comparator.comparingDouble(p -> {
			double dx = p.m_123341_() - center.m_123341_();
			double dz = p.m_123343_() - center.m_123343_();
			return dx * dx + dz * dz;
		}));
		// The list is truncated only when it holds more than max; the sublist is copied so the
		// caller does not hold a view onto the full list.
		return found.size() > max ? new ArrayList<>(found.subList(0, max)) : found;
	}
}
