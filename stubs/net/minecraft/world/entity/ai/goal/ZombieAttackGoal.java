// Stand-in for Minecraft's ZombieAttackGoal: melee attack that raises the zombie's arms while closing in.
package net.minecraft.world.entity.ai.goal;
import net.minecraft.world.entity.monster.Zombie;
public class ZombieAttackGoal extends MeleeAttackGoal {
    private final Zombie f_26016_;
    private int f_26017_;
    public ZombieAttackGoal(Zombie zombie, double speed, boolean followUnseen) { super(zombie, speed, followUnseen); f_26016_ = zombie; }
    @Override public void m_8056_() { super.m_8056_(); f_26017_ = 0; }
    @Override public void m_8041_() { super.m_8041_(); f_26016_.m_21561_(false); }
    @Override public void m_8037_() { super.m_8037_(); ++f_26017_; f_26016_.m_21561_(f_26017_ >= 5 && m_25565_() < m_25566_() / 2); }
}
