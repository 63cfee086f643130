// Stand-in for Minecraft's LootContextParamSets: the vanilla parameter sets.
package net.minecraft.world.level.storage.loot.parameters;
import java.util.function.Consumer;
import static net.minecraft.world.level.storage.loot.parameters.LootContextParams.*;
public class LootContextParamSets {
  public static final LootContextParamSet f_81410_ = reg(b -> {});
  public static final LootContextParamSet f_81411_ = reg(b -> b.m_81406_(f_81460_).m_81408_(f_81455_));
  public static final LootContextParamSet f_81414_ = reg(b -> b.m_81406_(f_81460_).m_81406_(f_81463_).m_81408_(f_81455_));
  public static final LootContextParamSet f_81415_ = reg(b -> b.m_81406_(f_81455_).m_81406_(f_81460_).m_81406_(f_81457_).m_81408_(f_81458_).m_81408_(f_81459_).m_81408_(f_81456_));
  public static final LootContextParamSet f_81416_ = reg(b -> b.m_81406_(f_81460_).m_81406_(f_81455_));
  public static final LootContextParamSet f_81421_ = reg(b -> b.m_81406_(f_81461_).m_81406_(f_81460_).m_81406_(f_81463_).m_81408_(f_81455_).m_81408_(f_81462_).m_81408_(f_81464_));
  public static final LootContextParamSet f_81420_ = reg(b -> b.m_81408_(f_81455_).m_81408_(f_81456_).m_81408_(f_81457_).m_81408_(f_81458_).m_81408_(f_81459_).m_81408_(f_81460_).m_81408_(f_81461_).m_81408_(f_81462_).m_81408_(f_81463_).m_81408_(f_81464_));
  /**
   * Sets are built but not registered; Minecraft's register also stores each set under an id in a
   * lookup map.
   */
  private static LootContextParamSet reg(Consumer<LootContextParamSet.Builder> c) { LootContextParamSet.Builder b = new LootContextParamSet.Builder(); c.accept(b); return b.m_81405_(); }
}
