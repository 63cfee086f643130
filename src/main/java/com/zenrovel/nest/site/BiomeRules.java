/*
 * Decides whether a biome is off limits for nests. It checks a tag first, then matches the biome
 * id against configured patterns. It also turns a forbidden quart cell into a widened block-space
 * box and masks that box out of a rock grid through a local frame.
 */
package com.zenrovel.nest.site;

import com.zenrovel.SZConfig;
import com.zenrovel.nest.build.LocalFrame;
import com.zenrovel.nest.plan.RockGrid;
import com.zenrovel.registry.ModTags;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * Biome gating: a biome is forbidden by tag or by a configured id pattern ("ns:*" matches a
 * whole namespace). Also builds the keep-out box around a forbidden quart cell.
 */
public final class BiomeRules {
    private BiomeRules() {}

    public static final int MARGIN = 8;

    public static boolean matches(String id, List<? extends String> patterns) {
        for (String pattern : patterns) {
            // A pattern ending in ":*" keeps its colon as a prefix, so "ns:*" matches "ns:plains"
            // but not "nsx:plains". Any other pattern must equal the id exactly.
            if (pattern.endsWith(":*") ? id.startsWith(pattern.substring(0, pattern.length() - 1))
                : pattern.equals(id)) {
                return true;
            }
        }
        return false;
    }

    public static boolean forbidden(Holder<Biome> biome) {
        if (biome.m_203656_(ModTags.NEST_FORBIDDEN)) return true;
        String id = biome.m_203543_().map(ResourceKey::m_135782_).map(Object::toString).orElse("");
        return matches(id, SZConfig.NEST_FORBIDDEN_BIOMES.get());
    }

    public static BoundingBox keepOut(int qx, int qy, int qz) {
        // Each quart coordinate covers 4 blocks, so qx = 2 gives x 8..11, and MARGIN widens that
        // to 0..19; y and z work the same way.
        return new BoundingBox(qx * 4, qy * 4, qz * 4, qx * 4 + 3, qy * 4 + 3, qz * 4 + 3).m_191961_(MARGIN);
    }

    public static void mask(RockGrid grid, LocalFrame frame, int qx, int qy, int qz) {
        // The box is converted to the grid's local coordinates before masking.
        grid.mask(frame.toLocal(keepOut(qx, qy, qz)));
    }
}
