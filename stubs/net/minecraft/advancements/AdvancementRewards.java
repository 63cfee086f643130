// Stand-in for Minecraft's AdvancementRewards: experience given when an advancement is completed.
package net.minecraft.advancements;
import com.google.gson.JsonObject;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.GsonHelper;
public class AdvancementRewards {
  public static final AdvancementRewards f_9978_ = new AdvancementRewards(0);
  private final int experience;
  public AdvancementRewards(int xp) { experience = xp; }
  /**
   * The game's rewards also grant loot, recipes and a function.
   */
  public void m_9989_(ServerPlayer p) { if (experience > 0) p.m_6756_(experience); }
  public static AdvancementRewards m_10005_(JsonObject j) { return new AdvancementRewards(GsonHelper.m_13824_(j, "experience", 0)); }
}
