// Stand-in for Minecraft's Registries: the registry keys.
package net.minecraft.core.registries;
import net.minecraft.core.Registry;
import net.minecraft.resources.*;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.item.*;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.crafting.*;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.sounds.SoundEvent;
/**
 * Declares only the registry keys listed here, while the game's class declares many more.
 */
public final class Registries {
  static <T> ResourceKey<Registry<T>> k(String n) { return ResourceKey.m_135788_(new ResourceLocation(n)); }
  public static final ResourceKey<Registry<Block>> f_256747_ = k("block");
  public static final ResourceKey<Registry<Item>> f_256913_ = k("item");
  public static final ResourceKey<Registry<EntityType<?>>> f_256939_ = k("entity_type");
  public static final ResourceKey<Registry<Fluid>> f_256808_ = k("fluid");
  public static final ResourceKey<Registry<SoundEvent>> f_256840_ = k("sound_event");
  public static final ResourceKey<Registry<MobEffect>> f_256929_ = k("mob_effect");
  public static final ResourceKey<Registry<Enchantment>> f_256762_ = k("enchantment");
  public static final ResourceKey<Registry<Potion>> f_256973_ = k("potion");
  public static final ResourceKey<Registry<ParticleType<?>>> f_256890_ = k("particle_type");
  public static final ResourceKey<Registry<BlockEntityType<?>>> f_256922_ = k("block_entity_type");
  public static final ResourceKey<Registry<MenuType<?>>> f_256798_ = k("menu");
  public static final ResourceKey<Registry<RecipeType<?>>> f_256954_ = k("recipe_type");
  public static final ResourceKey<Registry<RecipeSerializer<?>>> f_256764_ = k("recipe_serializer");
  public static final ResourceKey<Registry<Attribute>> f_256728_ = k("attribute");
  public static final ResourceKey<Registry<GameEvent>> f_256827_ = k("game_event");
  public static final ResourceKey<Registry<VillagerProfession>> f_256749_ = k("villager_profession");
  public static final ResourceKey<Registry<CreativeModeTab>> f_279569_ = k("creative_mode_tab");
  public static final ResourceKey<Registry<Biome>> f_256952_ = k("worldgen/biome");
  public static final ResourceKey<Registry<Structure>> f_256944_ = k("worldgen/structure");
  public static final ResourceKey<Registry<DamageType>> f_268580_ = k("damage_type");
  public static final ResourceKey<Registry<DimensionType>> f_256787_ = k("dimension_type");
  public static final ResourceKey<Registry<Level>> f_256858_ = k("dimension");
  public static String m_257453_(ResourceKey<? extends Registry<?>> k) { return k.m_135782_().m_135815_(); }
}
