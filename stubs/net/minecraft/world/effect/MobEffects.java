// Stand-in for Minecraft's MobEffects: the vanilla effects, registered under their vanilla ids.
package net.minecraft.world.effect;
import net.minecraft.core.Registry; import net.minecraft.core.registries.*; import net.minecraft.resources.*; import net.minecraft.world.entity.ai.attributes.Attributes;
import static net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.*; import static net.minecraft.world.effect.MobEffectCategory.*;
/**
 * Builds and registers the effects shown, each with a category, a colour and, for a few, one
 * attribute modifier.
 */
public class MobEffects {
  public static final MobEffect f_19596_ = reg(1, "speed", new MobEffect(BENEFICIAL, 3402751).m_19472_(Attributes.f_22279_, "91AEAA56-376B-4498-935B-2F7F68070635", 0.2, MULTIPLY_TOTAL));
  public static final MobEffect f_19597_ = reg(2, "slowness", new MobEffect(HARMFUL, 9154528).m_19472_(Attributes.f_22279_, "7107DE5E-7CE8-4030-940E-514C1F160890", -0.15, MULTIPLY_TOTAL));
  public static final MobEffect f_19598_ = reg(3, "haste", new MobEffect(BENEFICIAL, 14270531).m_19472_(Attributes.f_22283_, "AF8B6E3F-3328-4C0A-AA36-5BA2BB9DBEF3", 0.1, MULTIPLY_TOTAL));
  public static final MobEffect f_19599_ = reg(4, "mining_fatigue", new MobEffect(HARMFUL, 4866583).m_19472_(Attributes.f_22283_, "55FCED67-E92A-486E-9800-B47F202C4386", -0.1, MULTIPLY_TOTAL));
  /**
   * Strength and weakness are plain MobEffect here with a 0 amount, whereas Minecraft builds both
   * as AttackDamageMobEffect with multipliers 3 and -4 that scale the damage change by amplifier.
   */
  public static final MobEffect f_19600_ = reg(5, "strength", new MobEffect(BENEFICIAL, 16762624).m_19472_(Attributes.f_22281_, "648D7064-6A60-4F59-8ABE-C2C23A6DD7A9", 0, ADDITION));
  public static final MobEffect f_19601_ = reg(6, "instant_health", new InstantenousMobEffect(BENEFICIAL, 16262179));
  public static final MobEffect f_19602_ = reg(7, "instant_damage", new InstantenousMobEffect(HARMFUL, 11101546));
  public static final MobEffect f_19603_ = reg(8, "jump_boost", new MobEffect(BENEFICIAL, 16646020));
  public static final MobEffect f_19604_ = reg(9, "nausea", new MobEffect(HARMFUL, 5578058));
  public static final MobEffect f_19605_ = reg(10, "regeneration", new MobEffect(BENEFICIAL, 13458603));
  public static final MobEffect f_19606_ = reg(11, "resistance", new MobEffect(BENEFICIAL, 9520880));
  public static final MobEffect f_19607_ = reg(12, "fire_resistance", new MobEffect(BENEFICIAL, 16750848));
  public static final MobEffect f_19608_ = reg(13, "water_breathing", new MobEffect(BENEFICIAL, 10017472));
  public static final MobEffect f_19609_ = reg(14, "invisibility", new MobEffect(BENEFICIAL, 16185078));
  public static final MobEffect f_19610_ = reg(15, "blindness", new MobEffect(HARMFUL, 2039587));
  public static final MobEffect f_19611_ = reg(16, "night_vision", new MobEffect(BENEFICIAL, 12779366));
  public static final MobEffect f_19612_ = reg(17, "hunger", new MobEffect(HARMFUL, 5797459));
  public static final MobEffect f_19613_ = reg(18, "weakness", new MobEffect(HARMFUL, 4738376).m_19472_(Attributes.f_22281_, "22653B89-116E-49DC-9B6B-9971489B5BE5", 0, ADDITION));
  public static final MobEffect f_19614_ = reg(19, "poison", new MobEffect(HARMFUL, 5149489));
  public static final MobEffect f_19615_ = reg(20, "wither", new MobEffect(HARMFUL, 7561558));
  public static final MobEffect f_19616_ = reg(21, "health_boost", new MobEffect(BENEFICIAL, 16284963).m_19472_(Attributes.f_22276_, "5D6F0BA2-1186-46AC-B896-C61C5CEE99CC", 4.0, ADDITION));
  public static final MobEffect f_19617_ = reg(22, "absorption", new MobEffect(BENEFICIAL, 2445989));
  public static final MobEffect f_19618_ = reg(23, "saturation", new InstantenousMobEffect(BENEFICIAL, 16262179));
  public static final MobEffect f_19619_ = reg(24, "glowing", new MobEffect(NEUTRAL, 9740385));
  public static final MobEffect f_19620_ = reg(25, "levitation", new MobEffect(HARMFUL, 13565951));
  public static final MobEffect f_19621_ = reg(26, "luck", new MobEffect(BENEFICIAL, 3381504).m_19472_(Attributes.f_22286_, "03C3C89D-7037-4B42-869F-B146BCB64D2E", 1.0, ADDITION));
  public static final MobEffect f_19591_ = reg(28, "slow_falling", new MobEffect(BENEFICIAL, 15978425));
  public static final MobEffect f_19595_ = reg(32, "hero_of_the_village", new MobEffect(BENEFICIAL, 4521796));
  /**
   * The id argument is ignored here, whereas Minecraft registers each effect under that raw
   * numeric id.
   */
  private static MobEffect reg(int id, String name, MobEffect e) { Registry.m_263174_(BuiltInRegistries.f_256974_, ResourceKey.m_135785_(Registries.f_256929_, new ResourceLocation(name)), e); return e; }
}
