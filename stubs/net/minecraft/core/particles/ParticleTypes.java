// Stand-in for Minecraft's ParticleTypes: the vanilla particle kinds the mod spawns, registered under their ids.
package net.minecraft.core.particles;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
public class ParticleTypes {
  static <T extends ParticleType<?>> T r(String id, T t) { return Registry.m_122961_(BuiltInRegistries.f_257034_, id, t); }
  static SimpleParticleType s(String id) { return r(id, new SimpleParticleType(false)); }
  static <T extends ParticleOptions> ParticleType<T> p(String id) { return r(id, new ParticleType<T>(false)); }
  /**
   * Every kind here is registered with the limiter override off, unlike Minecraft, where some,
   * such as explosion_emitter, have it on.
   */
  public static final SimpleParticleType f_123744_ = s("flame"), f_123745_ = s("soul_fire_flame"), f_123746_ = s("soul"), f_123748_ = s("happy_villager"), f_123750_ = s("heart"), f_123753_ = s("item_slime"), f_123755_ = s("large_smoke"), f_123756_ = s("lava"), f_123758_ = s("note"), f_123759_ = s("poof"), f_123762_ = s("smoke"), f_123763_ = s("sneeze"), f_123766_ = s("sweep_attack"), f_123767_ = s("totem_of_undying"), f_123769_ = s("splash"), f_123771_ = s("witch"), f_123772_ = s("bubble_pop"), f_123777_ = s("campfire_cosy_smoke"), f_123780_ = s("falling_honey"), f_123781_ = s("landing_honey"), f_123792_ = s("angry_villager"), f_123796_ = s("cloud"), f_123797_ = s("crit"), f_123803_ = s("dripping_water"), f_123804_ = s("falling_water"), f_123809_ = s("enchant"), f_123810_ = s("end_rod"), f_123811_ = s("entity_effect"), f_123812_ = s("explosion_emitter"), f_123813_ = s("explosion"), f_175821_ = s("snowflake"), f_175828_ = s("wax_on"), f_175829_ = s("wax_off"), f_175830_ = s("electric_spark"), f_175831_ = s("scrape"), f_175834_ = s("small_flame"), f_235902_ = s("sonic_boom");
  public static final ParticleType<BlockParticleOption> f_123794_ = p("block"), f_123814_ = p("falling_dust");
  public static final ParticleType<ItemParticleOption> f_123752_ = p("item");
  public static final ParticleType<DustParticleOptions> f_123790_ = p("dust");
  public static final ParticleType<VibrationParticleOption> f_175820_ = p("vibration");
}
