// Stand-in for Minecraft's BlockTags: the vanilla block tags the mod reads, with plain vanilla contents.
package net.minecraft.tags;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;
import static net.minecraft.tags.TagLoader.*;
public final class BlockTags {
  static TagKey<Block> t(String id, String... e) { return TagLoader.define(Registries.f_256747_, id, e); }
  /**
   * Stairs, slabs and walls are built from these stone family names by pattern. Other members of
   * the vanilla tags, such as quartz, purpur and prismarine stairs and slabs, are absent here.
   */
  static final String[] STONES = {"stone", "cobblestone", "mossy_cobblestone", "stone_brick", "mossy_stone_brick", "brick", "sandstone", "red_sandstone", "andesite", "diorite", "granite", "nether_brick", "blackstone", "cobbled_deepslate", "deepslate_brick"};
  /**
   * Several tags below hold fewer blocks than their vanilla versions. The four mineable tags list
   * only common blocks, and needs_stone_tool leaves out the weathered, oxidized and cut copper
   * blocks that the game's tag includes.
   */
  public static final TagKey<Block> f_144274_ = t("dirt", "dirt", "grass_block", "podzol", "coarse_dirt", "mycelium", "rooted_dirt", "moss_block", "mud", "muddy_mangrove_roots"),
    f_13029_ = t("sand", "sand", "red_sand", "suspicious_sand"),
    f_13061_ = t("base_stone_overworld", "stone", "granite", "diorite", "andesite", "tuff", "deepslate"),
    f_13090_ = t("planks", join(each("*_planks", WOODS), new String[]{"bamboo_planks"})),
    f_13106_ = t("logs", join(each("*_log", TREES), each("*_wood", TREES), each("stripped_*_log", TREES), each("stripped_*_wood", TREES), new String[]{"crimson_stem", "warped_stem", "crimson_hyphae", "warped_hyphae", "stripped_crimson_stem", "stripped_warped_stem"})),
    f_13035_ = t("leaves", join(each("*_leaves", TREES), new String[]{"azalea_leaves", "flowering_azalea_leaves"})),
    f_13104_ = t("saplings", join(each("*_sapling", "oak", "spruce", "birch", "jungle", "acacia", "dark_oak", "cherry"), new String[]{"azalea", "flowering_azalea", "mangrove_propagule"})),
    f_13095_ = t("wooden_doors", join(each("*_door", WOODS), new String[]{"bamboo_door"})),
    f_13103_ = t("doors", "#wooden_doors", "iron_door"),
    f_13096_ = t("wooden_stairs", join(each("*_stairs", WOODS), new String[]{"bamboo_stairs"})),
    f_13097_ = t("wooden_slabs", join(each("*_slab", WOODS), new String[]{"bamboo_slab"})),
    f_13030_ = t("stairs", join(new String[]{"#wooden_stairs"}, each("*_stairs", STONES))),
    f_13031_ = t("slabs", join(new String[]{"#wooden_slabs"}, each("*_slab", STONES))),
    f_13032_ = t("walls", each("*_wall", STONES)),
    f_13039_ = t("fences", join(each("*_fence", WOODS), new String[]{"bamboo_fence", "nether_brick_fence"})),
    f_13055_ = t("fence_gates", join(each("*_fence_gate", WOODS), new String[]{"bamboo_fence_gate"})),
    f_13034_ = t("rails", "rail", "powered_rail", "detector_rail", "activator_rail"),
    f_13033_ = t("anvil", "anvil", "chipped_anvil", "damaged_anvil"),
    f_13038_ = t("beds", each("*_bed", COLORS)),
    f_13041_ = t("flowers", "dandelion", "poppy", "blue_orchid", "allium", "azure_bluet", "red_tulip", "orange_tulip", "white_tulip", "pink_tulip", "oxeye_daisy", "cornflower", "lily_of_the_valley", "wither_rose", "torchflower", "sunflower", "lilac", "peony", "rose_bush", "pitcher_plant", "flowering_azalea", "flowering_azalea_leaves", "mangrove_propagule", "cherry_leaves", "pink_petals"),
    f_13047_ = t("ice", "ice", "packed_ice", "blue_ice", "frosted_ice"),
    f_13075_ = t("portals", "nether_portal", "end_portal", "end_gateway"),
    f_13076_ = t("fire", "fire", "soul_fire"),
    f_13082_ = t("climbable", "ladder", "vine", "scaffolding", "weeping_vines", "weeping_vines_plant", "twisting_vines", "twisting_vines_plant", "cave_vines", "cave_vines_plant"),
    f_13087_ = t("campfires", "campfire", "soul_campfire"),
    f_144279_ = t("snow", "snow", "snow_block", "powder_snow"),
    f_144259_ = t("diamond_ores", "diamond_ore", "deepslate_diamond_ore"),
    f_144284_ = t("needs_diamond_tool", "obsidian", "crying_obsidian", "netherite_block", "respawn_anchor", "ancient_debris"),
    f_144285_ = t("needs_iron_tool", "diamond_block", "diamond_ore", "deepslate_diamond_ore", "emerald_ore", "deepslate_emerald_ore", "emerald_block", "gold_block", "raw_gold_block", "gold_ore", "deepslate_gold_ore", "redstone_ore", "deepslate_redstone_ore"),
    f_144286_ = t("needs_stone_tool", "iron_block", "raw_iron_block", "iron_ore", "deepslate_iron_ore", "lapis_block", "lapis_ore", "deepslate_lapis_ore", "copper_block", "raw_copper_block", "copper_ore", "deepslate_copper_ore", "lightning_rod"),
    f_144265_ = t("candles", join(new String[]{"candle"}, each("*_candle", COLORS))),
    f_198156_ = t("terracotta", join(new String[]{"terracotta"}, each("*_terracotta", COLORS))),
    f_215836_ = t("dampens_vibrations", join(each("*_wool", COLORS), each("*_carpet", COLORS))),
    f_144280_ = t("mineable/axe", "#planks", "#logs", "#wooden_doors", "#wooden_stairs", "#wooden_slabs", "#fences", "#fence_gates", "#campfires", "chest", "trapped_chest", "barrel", "crafting_table", "bookshelf", "lectern", "composter", "jukebox", "note_block", "ladder", "beehive", "bee_nest", "cartography_table", "fletching_table", "loom", "smithing_table", "carved_pumpkin", "pumpkin", "melon"),
    f_144281_ = t("mineable/hoe", "#leaves", "hay_block", "sponge", "wet_sponge", "target", "nether_wart_block", "warped_wart_block", "shroomlight", "moss_block", "moss_carpet", "sculk", "sculk_catalyst", "sculk_vein", "sculk_sensor", "sculk_shrieker", "dried_kelp_block"),
    f_144282_ = t("mineable/pickaxe", join(new String[]{"#base_stone_overworld", "#stairs", "#slabs", "#walls", "#anvil", "#diamond_ores", "cobblestone", "mossy_cobblestone", "stone_bricks", "bricks", "sandstone", "obsidian", "furnace", "blast_furnace", "smoker", "iron_block", "gold_block", "diamond_block", "iron_bars", "iron_door", "cauldron", "bell", "lantern", "coal_ore", "iron_ore", "gold_ore", "copper_ore", "deepslate_iron_ore", "deepslate_coal_ore", "netherrack", "end_stone", "terracotta", "blackstone", "basalt", "stonecutter", "grindstone", "hopper", "dispenser", "dropper", "spawner", "lodestone", "respawn_anchor", "netherite_block", "ancient_debris", "crying_obsidian", "copper_block"}, each("*_terracotta", COLORS), each("*_concrete", COLORS))),
    f_144283_ = t("mineable/shovel", join(new String[]{"dirt", "grass_block", "sand", "red_sand", "gravel", "clay", "snow", "snow_block", "powder_snow", "soul_sand", "soul_soil", "podzol", "mycelium", "coarse_dirt", "rooted_dirt", "farmland", "dirt_path", "mud", "muddy_mangrove_roots", "suspicious_sand", "suspicious_gravel"}, each("*_concrete_powder", COLORS)));
}
