// Stand-in for Minecraft's Abilities: a player's game-mode powers (invulnerable, flying, creative building).
package net.minecraft.world.entity.player;
import net.minecraft.nbt.CompoundTag;
public class Abilities {
  public boolean f_35934_, f_35935_, f_35936_, f_35937_, f_35938_ = true; private float flyingSpeed = 0.05F, walkingSpeed = 0.1F;
  public void m_35945_(CompoundTag t) {
    CompoundTag a = new CompoundTag(); a.m_128379_("invulnerable", f_35934_); a.m_128379_("flying", f_35935_); a.m_128379_("mayfly", f_35936_); a.m_128379_("instabuild", f_35937_);
    a.m_128379_("mayBuild", f_35938_); a.m_128350_("flySpeed", flyingSpeed); a.m_128350_("walkSpeed", walkingSpeed); t.m_128365_("abilities", a);
  }
  public void m_35950_(CompoundTag t) {
    if (!t.m_128425_("abilities", 10)) return; CompoundTag a = t.m_128469_("abilities");
    f_35934_ = a.m_128471_("invulnerable"); f_35935_ = a.m_128471_("flying"); f_35936_ = a.m_128471_("mayfly"); f_35937_ = a.m_128471_("instabuild");
    if (a.m_128425_("flySpeed", 99)) { flyingSpeed = a.m_128457_("flySpeed"); walkingSpeed = a.m_128457_("walkSpeed"); } if (a.m_128425_("mayBuild", 1)) f_35938_ = a.m_128471_("mayBuild");
  }
  public float m_35947_() { return walkingSpeed; }
}
