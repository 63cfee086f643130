// Stand-in for Minecraft's FoodProperties: nutrition, saturation and effects of a food.
package net.minecraft.world.food;
import com.google.common.collect.ImmutableList; import com.mojang.datafixers.util.Pair; import java.util.*; import java.util.function.Supplier; import net.minecraft.world.effect.MobEffectInstance;
public class FoodProperties {
  private final int nutrition; private final float saturation; private final boolean meat, alwaysEat, fast; private final List<Pair<Supplier<MobEffectInstance>, Float>> effects;
  private FoodProperties(Builder b) { nutrition = b.nutrition; saturation = b.saturation; meat = b.meat; alwaysEat = b.alwaysEat; fast = b.fast; effects = List.copyOf(b.effects); }
  public int m_38744_() { return nutrition; }
  public float m_38745_() { return saturation; }
  public boolean m_38746_() { return meat; }
  public boolean m_38747_() { return alwaysEat; }
  public boolean m_38748_() { return fast; }
  public List<Pair<MobEffectInstance, Float>> m_38749_() { List<Pair<MobEffectInstance, Float>> l = new ArrayList<>(); for (Pair<Supplier<MobEffectInstance>, Float> p : effects) l.add(Pair.of(p.getFirst() == null ? null : p.getFirst().get(), p.getSecond())); return ImmutableList.copyOf(l); }
  public static class Builder {
    /**
     * This builder has no setter for fast, so m_38748_ always gives false; Minecraft's builder can
     * set it.
     */
    private int nutrition; private float saturation; private boolean meat, alwaysEat, fast; private final List<Pair<Supplier<MobEffectInstance>, Float>> effects = new ArrayList<>();
    public Builder m_38760_(int n) { nutrition = n; return this; }
    public Builder m_38758_(float s) { saturation = s; return this; }
    public Builder m_38757_() { meat = true; return this; }
    public Builder m_38765_() { alwaysEat = true; return this; }
    public Builder effect(Supplier<MobEffectInstance> e, float p) { effects.add(Pair.of(e, p)); return this; }
    public FoodProperties m_38767_() { return new FoodProperties(this); }
  }
}
