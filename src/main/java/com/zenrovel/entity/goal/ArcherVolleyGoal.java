package com.zenrovel.entity.goal;

import com.zenrovel.entity.ArcherZombie;
import com.zenrovel.horde.Volley;

import java.util.EnumSet;

import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

/**
 * The volley: while the archer has an assigned area, he stands still in volley aim and faces it.
 */
public class ArcherVolleyGoal extends Goal {

    private final ArcherZombie archer;

    public ArcherVolleyGoal(ArcherZombie archer) {
        this.archer = archer;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        // Active only while Volley has an area for this archer.
        return Volley.areaOf(archer) != null;
    }

    @Override
    public boolean m_8045_() {
        return m_8036_(); // the assignment is checked live, every tick
    }

    @Override
    public boolean m_183429_() {
        return true;
    }

    @Override
    public void m_8056_() {
        archer.m_21573_().m_26573_();
        // Aim value 2 is the volley stance; stopping the goal returns it to 0.
        archer.setAim((byte) 2);
    }

    @Override
    public void m_8041_() {
        archer.setAim((byte) 0);
    }

    @Override
    public void m_8037_() {
        Vec3 area = Volley.areaOf(archer);
        if (area == null) {
            return; // emptied mid-tick; stop goal next pass
        }
        archer.m_21573_().m_26573_(); // he draws; he does not walk
        archer.setAim((byte) 2);
        // He looks at the area's x and z at his own eye height, turning only sideways.
        archer.m_21563_().m_24950_(area.f_82479_, archer.m_20188_(), area.f_82481_, 30.0F, 30.0F);
    }
}
