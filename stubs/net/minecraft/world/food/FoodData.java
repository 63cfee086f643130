// Stand-in for Minecraft's FoodData: a player's food level, saturation and exhaustion; hunger heals or starves.
package net.minecraft.world.food;
import net.minecraft.nbt.CompoundTag; import net.minecraft.world.Difficulty; import net.minecraft.world.entity.player.Player; import net.minecraft.world.item.Item; import net.minecraft.world.item.ItemStack; import net.minecraft.world.level.GameRules;
public class FoodData {
  private int foodLevel = 20, tickTimer, lastFoodLevel = 20; private float saturationLevel = 5.0F, exhaustionLevel;
  public void m_38707_(int food, float sat) { foodLevel = Math.min(food + foodLevel, 20); saturationLevel = Math.min(saturationLevel + food * sat * 2.0F, foodLevel); }
  public void eat(Item item, ItemStack stack, net.minecraft.world.entity.LivingEntity e) { FoodProperties f = stack.getFoodProperties(e); if (f != null) m_38707_(f.m_38744_(), f.m_38745_()); }
  public void m_38710_(Player p) {
    Difficulty d = p.m_9236_().m_46791_(); lastFoodLevel = foodLevel;
    if (exhaustionLevel > 4.0F) { exhaustionLevel -= 4.0F; if (saturationLevel > 0) saturationLevel = Math.max(saturationLevel - 1.0F, 0); else if (d != Difficulty.PEACEFUL) foodLevel = Math.max(foodLevel - 1, 0); }
    boolean regen = p.m_9236_().m_46469_().m_46207_(GameRules.f_46139_);
    if (regen && saturationLevel > 0 && p.m_36325_() && foodLevel >= 20) { if (++tickTimer >= 10) { float f = Math.min(saturationLevel, 6.0F); p.m_5634_(f / 6.0F); m_38703_(f); tickTimer = 0; } }
    else if (regen && foodLevel >= 18 && p.m_36325_()) { if (++tickTimer >= 80) { p.m_5634_(1.0F); m_38703_(6.0F); tickTimer = 0; } }
    else if (foodLevel <= 0) { if (++tickTimer >= 80) { if (p.m_21223_() > 10.0F || d == Difficulty.HARD || p.m_21223_() > 1.0F && d == Difficulty.NORMAL) p.m_6469_(p.m_269291_().m_269064_(), 1.0F); tickTimer = 0; } }
    else tickTimer = 0;
  }
  public void m_38715_(CompoundTag t) { if (t.m_128425_("foodLevel", 99)) { foodLevel = t.m_128451_("foodLevel"); tickTimer = t.m_128451_("foodTickTimer"); saturationLevel = t.m_128457_("foodSaturationLevel"); exhaustionLevel = t.m_128457_("foodExhaustionLevel"); } }
  public void m_38719_(CompoundTag t) { t.m_128405_("foodLevel", foodLevel); t.m_128405_("foodTickTimer", tickTimer); t.m_128350_("foodSaturationLevel", saturationLevel); t.m_128350_("foodExhaustionLevel", exhaustionLevel); }
  public int m_38702_() { return foodLevel; }
  public boolean m_38721_() { return foodLevel < 20; }
  public void m_38703_(float e) { exhaustionLevel = Math.min(exhaustionLevel + e, 40.0F); }
  public void m_38705_(int f) { foodLevel = f; }
}
