// Stand-in for Minecraft's BuiltInRegistries: the game's registries, plus the world ones (biomes, structures, damage types) that data packs would fill; a damage type with no data is made from its id.
package net.minecraft.core.registries;
import com.mojang.serialization.Lifecycle;
import net.minecraft.core.*;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.*;
import net.minecraft.sounds.SoundEvent;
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
import java.util.Optional;
/**
 * Holds only the registries listed here; the game's class also declares others, such as stat
 * types, that have no entry in this stub.
 */
public final class BuiltInRegistries {
  public static final MappedRegistry<Registry<?>> f_257047_ = new MappedRegistry<>(ResourceKey.m_135788_(new ResourceLocation("root")), Lifecycle.stable());
  @SuppressWarnings({"unchecked", "rawtypes"})
  static <T, R extends WritableRegistry<T>> R reg(ResourceKey<? extends Registry<T>> k, R r) { Registry.m_194579_((Registry)f_257047_, (ResourceKey)ResourceKey.m_135785_((ResourceKey)f_257047_.m_123023_(), k.m_135782_()), r); return r; }
  static <T> MappedRegistry<T> simple(ResourceKey<? extends Registry<T>> k) { return reg(k, new MappedRegistry<>(k, Lifecycle.stable())); }
  static <T> DefaultedMappedRegistry<T> defaulted(ResourceKey<? extends Registry<T>> k, String def) { return reg(k, new DefaultedMappedRegistry<>(def, k, Lifecycle.stable(), false)); }
  public static final DefaultedRegistry<Block> f_256975_ = defaulted(Registries.f_256747_, "air");
  public static final DefaultedRegistry<Item> f_257033_ = defaulted(Registries.f_256913_, "air");
  public static final DefaultedRegistry<EntityType<?>> f_256780_ = defaulted(Registries.f_256939_, "pig");
  public static final DefaultedRegistry<Fluid> f_257020_ = defaulted(Registries.f_256808_, "empty");
  public static final Registry<SoundEvent> f_256894_ = simple(Registries.f_256840_);
  public static final Registry<MobEffect> f_256974_ = simple(Registries.f_256929_);
  public static final Registry<Enchantment> f_256876_ = simple(Registries.f_256762_);
  public static final DefaultedRegistry<Potion> f_256980_ = defaulted(Registries.f_256973_, "empty");
  public static final Registry<ParticleType<?>> f_257034_ = simple(Registries.f_256890_);
  public static final Registry<BlockEntityType<?>> f_257049_ = simple(Registries.f_256922_);
  public static final Registry<MenuType<?>> f_256818_ = simple(Registries.f_256798_);
  public static final Registry<RecipeType<?>> f_256990_ = simple(Registries.f_256954_);
  public static final Registry<RecipeSerializer<?>> f_256769_ = simple(Registries.f_256764_);
  public static final Registry<Attribute> f_256951_ = simple(Registries.f_256728_);
  public static final Registry<GameEvent> f_256827_ = simple(Registries.f_256827_);
  public static final DefaultedRegistry<VillagerProfession> f_256735_ = defaulted(Registries.f_256749_, "none");
  public static final Registry<CreativeModeTab> f_279662_ = simple(Registries.f_279569_);
  static { simple(Registries.f_256952_); simple(Registries.f_256944_); simple(Registries.f_256787_); simple(Registries.f_256858_);
    reg(Registries.f_268580_, new MappedRegistry<DamageType>(Registries.f_268580_, Lifecycle.stable()) {
      // In the game, a lookup for a damage type key with no entry gives an empty Optional. This
      // override instead registers a new damage type under the missing key and returns it.
      public Optional<Holder.Reference<DamageType>> m_203636_(ResourceKey<DamageType> k) {
        Optional<Holder.Reference<DamageType>> h = super.m_203636_(k);
        if (h.isPresent()) return h;
        ResourceLocation l = k.m_135782_();
        // The key minecraft:in_fire gets the message id inFire, and the key example:acid_burn gets
        // example.acid_burn. Each type made this way has an exhaustion of 0.1.
        return Optional.of(m_255290_(k, new DamageType(l.m_135827_().equals("minecraft") ? vanillaMsgId(l.m_135815_()) : l.m_135827_() + "." + l.m_135815_(), 0.1f), Lifecycle.stable()));
      }
    });
  }
  /** The message id vanilla's damage type data gives a key: the path in camelCase, a few named otherwise. */
  private static String vanillaMsgId(String path) {
    String named = java.util.Map.of("mob_attack", "mob", "mob_projectile", "mob", "player_attack", "player",
        "player_explosion", "explosion.player", "falling_anvil", "anvil", "unattributed_fireball", "onFire").get(path);
    if (named != null) return named;
    StringBuilder b = new StringBuilder();
    for (String w : path.split("_")) b.append(b.length() == 0 ? w : Character.toUpperCase(w.charAt(0)) + w.substring(1));
    return b.toString();
  }
}
