// Stand-in for Forge's Tags: the forge: tag keys the mod reads, with Forge 47's vanilla contents (data/forge/tags on the classpath is merged in by TagLoader).
package net.minecraftforge.common;
import java.util.*;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.*;
import net.minecraft.tags.*;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
public class Tags {
    private static final String[] COLORS = { "white", "orange", "magenta", "light_blue", "yellow", "lime", "pink", "gray", "light_gray", "cyan", "purple", "blue", "brown", "green", "red", "black" };
    private static String[] colored(String suffix, String... plain) {
        List<String> l = new ArrayList<>(List.of(plain));
        for (String c : COLORS) l.add("minecraft:" + c + suffix);
        return l.toArray(new String[0]);
    }
    /**
     * Forge's Tags only creates each key and leaves the contents to data packs; this stub also
     * passes the key to TagLoader.define with fixed entries.
     */
    private static <T> TagKey<T> tag(ResourceKey<? extends Registry<T>> registry, String name, String... entries) {
        return TagLoader.define(TagKey.m_203882_(registry, new ResourceLocation("forge", name)), entries);
    }
    public static class Blocks {
        public static final TagKey<Block> GLASS = tag(Registries.f_256747_, "glass", colored("_stained_glass", "minecraft:glass", "minecraft:tinted_glass"));
        public static final TagKey<Block> GLASS_PANES = tag(Registries.f_256747_, "glass_panes", colored("_stained_glass_pane", "minecraft:glass_pane"));
        public static final TagKey<Block> ORES_DIAMOND = tag(Registries.f_256747_, "ores/diamond", "minecraft:diamond_ore", "minecraft:deepslate_diamond_ore");
        public static final TagKey<Block> ORES = tag(Registries.f_256747_, "ores", "minecraft:coal_ore", "minecraft:deepslate_coal_ore", "minecraft:copper_ore",
                "minecraft:deepslate_copper_ore", "#forge:ores/diamond", "minecraft:emerald_ore", "minecraft:deepslate_emerald_ore", "minecraft:gold_ore",
                "minecraft:deepslate_gold_ore", "minecraft:nether_gold_ore", "minecraft:iron_ore", "minecraft:deepslate_iron_ore", "minecraft:lapis_ore",
                "minecraft:deepslate_lapis_ore", "minecraft:redstone_ore", "minecraft:deepslate_redstone_ore", "minecraft:nether_quartz_ore", "minecraft:ancient_debris");
    }
    public static class Items {
        public static final TagKey<Item> GEMS_DIAMOND = tag(Registries.f_256913_, "gems/diamond", "minecraft:diamond");
        public static final TagKey<Item> GEMS = tag(Registries.f_256913_, "gems", "#forge:gems/diamond", "minecraft:emerald", "minecraft:amethyst_shard",
                "minecraft:lapis_lazuli", "minecraft:prismarine_crystals", "minecraft:quartz");
        public static final TagKey<Item> INGOTS_IRON = tag(Registries.f_256913_, "ingots/iron", "minecraft:iron_ingot");
        public static final TagKey<Item> INGOTS = tag(Registries.f_256913_, "ingots", "#forge:ingots/iron", "minecraft:gold_ingot", "minecraft:copper_ingot",
                "minecraft:netherite_ingot", "minecraft:brick", "minecraft:nether_brick");
        public static final TagKey<Item> LEATHER = tag(Registries.f_256913_, "leather", "minecraft:leather");
        public static final TagKey<Item> RAW_MATERIALS_IRON = tag(Registries.f_256913_, "raw_materials/iron", "minecraft:raw_iron");
        public static final TagKey<Item> SHEARS = tag(Registries.f_256913_, "shears", "minecraft:shears");
        public static final TagKey<Item> STORAGE_BLOCKS_COAL = tag(Registries.f_256913_, "storage_blocks/coal", "minecraft:coal_block");
        public static final TagKey<Item> STORAGE_BLOCKS_IRON = tag(Registries.f_256913_, "storage_blocks/iron", "minecraft:iron_block");
        public static final TagKey<Item> STORAGE_BLOCKS_RAW_IRON = tag(Registries.f_256913_, "storage_blocks/raw_iron", "minecraft:raw_iron_block");
    }
    public static class EntityTypes {
        public static final TagKey<EntityType<?>> BOSSES = tag(Registries.f_256939_, "bosses", "minecraft:ender_dragon", "minecraft:wither");
    }
}
