// Stand-in for Minecraft's OpenDoorGoal: open a wooden door on the way, and close it after if asked.
package net.minecraft.world.entity.ai.goal;
import net.minecraft.world.entity.Mob;
public class OpenDoorGoal extends DoorInteractGoal {
    private final boolean close;
    private int forget;
    public OpenDoorGoal(Mob mob, boolean close) { super(mob); this.close = close; }
    @Override public boolean m_8045_() { return close && forget > 0 && super.m_8045_(); }
    @Override public void m_8056_() { forget = 20; m_25195_(true); }
    @Override public void m_8041_() { m_25195_(false); }
    @Override public void m_8037_() { --forget; super.m_8037_(); }
}
