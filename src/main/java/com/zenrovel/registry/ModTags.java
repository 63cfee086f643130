package com.zenrovel.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;

/**
 * Tag keys used by the mod. All except the common ore tags live in the
 * zenrovel namespace.
 */
public final class ModTags {
    /**
     * This is a holder of static constants and is never instantiated.
     */
    private ModTags() {}

    /**
     * Creating a TagKey only names a tag; it does not create one. If no data pack defines
     * zenrovel:<path> for blocks, the tag is simply empty and matches nothing.
     */
    private static TagKey<Block> block(String path) {
        return TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("zenrovel", path));
    }

    /**
     * Same rule as the block tags, applied to the item registry. For example, item("meat") names
     * zenrovel:meat.
     */
    private static TagKey<Item> item(String path) {
        return TagKey.m_203882_(Registries.f_256913_, new ResourceLocation("zenrovel", path));
    }

    /**
     * A biome tag key in the zenrovel namespace. If no data defines it, the tag is empty and
     * matches nothing.
     */
    private static TagKey<Biome> biome(String path) {
        return TagKey.m_203882_(Registries.f_256952_, new ResourceLocation("zenrovel", path));
    }

    /**
     * An entity type tag key in the zenrovel namespace. If no data defines it, the tag is
     * empty and matches nothing.
     */
    private static TagKey<EntityType<?>> entity(String path) {
        return TagKey.m_203882_(Registries.f_256939_, new ResourceLocation("zenrovel", path));
    }

    // ---- Blocks ----

    public static final TagKey<Block> ZOMBIE_PROOF = block("zombie_proof");
    /**
     * The same path string can be used in different registries without clashing, because each
     * TagKey is bound to one registry. Only a repeated path within the same registry would refer
     * to the same tag.
     */
    public static final TagKey<Block> FRAGILE = block("fragile");
    public static final TagKey<Block> WEAK = block("weak");
    public static final TagKey<Block> GRIEFER_LOOT = block("griefer_loot");
    public static final TagKey<Block> MARAUDER_LOOT = block("marauder_loot");
    public static final TagKey<Block> LIGHTS_OUT = block("lights_out");
    public static final TagKey<Block> BURROW_SOIL = block("burrow_soil");
    public static final TagKey<Block> EMERGE_GROUND = block("emerge_ground");
    public static final TagKey<Block> MASON_BLOCKS = block("mason_blocks");
    /**
     * Both MASON_NEVER and MASON_SKIP are separate tags. A block can appear in more than one of
     * the mason tags, because the key definitions here impose no exclusivity.
     */
    public static final TagKey<Block> MASON_NEVER = block("mason_never");
    public static final TagKey<Block> MASON_SKIP = block("mason_skip");
    public static final TagKey<Block> NEST_CARVABLE = block("nest_carvable");
    public static final TagKey<Block> NEST_NOT_NATURAL = block("nest_not_natural");
    /** Common ore tags from the shared "c" namespace. */
    public static final TagKey<Block> COMMON_ORES = TagKey.m_203882_(Registries.f_256747_,
            new ResourceLocation("c", "ores"));
    /**
     * This lives in the shared c namespace rather than zenrovel. Its contents therefore come
     * from whatever data packs fill the common tag, and it is empty if none do.
     */
    public static final TagKey<Block> COMMON_DIAMOND_ORES = TagKey.m_203882_(Registries.f_256747_,
            new ResourceLocation("c", "diamond_ores"));

    // ---- Biomes ----

    public static final TagKey<Biome> NEST_FORBIDDEN = biome("nest_forbidden");

    // ---- Entities ----

    public static final TagKey<EntityType<?>> LIVESTOCK = entity("livestock");

    // ---- Items ----

    public static final TagKey<Item> MEAT = item("meat");
    /**
     * Item tags are resolved from data at runtime, so adding entries needs a data pack file, not a
     * code change here.
     */
    public static final TagKey<Item> LARDER_FOOD = item("larder_food");
    public static final TagKey<Item> MERCENARY_FOOD = item("mercenary_food");
    public static final TagKey<Item> TREASURE = item("treasure");
    public static final TagKey<Item> COLLECTOR_IGNORES = item("collector_ignores");
    public static final TagKey<Item> SHINIES = item("shinies");
    /**
     * SHINIES and NOT_SHINIES are independent keys. Nothing in this class stops the same item from
     * appearing in both.
     */
    public static final TagKey<Item> NOT_SHINIES = item("not_shinies");

    // ---- More blocks ----

    public static final TagKey<Block> CROW_CROPS = block("crow_crops");
    /**
     * This is declared separately from the other block tags, but placement in the file does not
     * affect behaviour; each key is built on its own.
     */
    public static final TagKey<Block> WILD_LOGS = block("wild_logs");

    // ---- Entities ----

    public static final TagKey<EntityType<?>> ZOMBIE_KIND = entity("zombie_kind");

    // ---- Blocks (mower) ----

    public static final TagKey<Block> MOWER_CUTS = block("mower_cuts");
}
