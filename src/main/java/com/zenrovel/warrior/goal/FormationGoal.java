package com.zenrovel.warrior.goal;

import com.zenrovel.ai.ZombieMind;
import com.zenrovel.nest.NestLink;
import com.zenrovel.warrior.CaptainOrders;
import com.zenrovel.warrior.WarriorKind;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

/**
 * Walks the mob to its assigned formation slot ({@link ZombieMind#followSpot}) and turns it to
 * face {@link ZombieMind#wallFace}. Shieldbearers and captains never take a slot, and a target
 * within six blocks takes precedence over the formation.
 */
public class FormationGoal extends Goal {

    /**
     * Ticks between path requests while walking to the slot, so the navigation is not recomputed
     * every tick.
     */
    public static final int REPATH = 10;
    /**
     * Horizontal distance in blocks at which the mob counts as in its slot; compared squared, 0.8
     * * 0.8 = 0.64.
     */
    public static final double THERE = 0.8;

    private final PathfinderMob mob;
    private final ZombieMind mind;

    private long nextPath;

    public FormationGoal(PathfinderMob mob, ZombieMind mind) {
        this.mob = mob;
        this.mind = mind;
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    /**
     * Runs every tick, so the slot check and the repath timer count real ticks.
     */
    @Override
    public boolean m_183429_() {
        return true;
    }

    @Override
    public boolean m_8036_() {
        long now = mob.m_9236_().m_46467_();
        // A slot counts only until followUntil; once that game time is reached the goal stops.
        if (mind.followSpot == null || now >= mind.followUntil) return false;
        if (mob.m_20159_()) return false;
        if (mind.siegeActivity != null) return false;
        // An active scatter overrides the formation slot.
        if (mind.scatterFrom != null && now < mind.scatterUntil) return false;
        // Shieldbearers and captains don't take formation slots.
        WarriorKind kind = WarriorKind.of(mob);
        if (kind == WarriorKind.SHIELDBEARER || kind == WarriorKind.CAPTAIN) return false;
        // Mobs heading back to or settling into their nest don't form up.
        NestLink link = mind.home;
        if (link != null && (link.phase == NestLink.Phase.RETURNING || link.phase == NestLink.Phase.JOINING
                || link.phase == NestLink.Phase.BEDTIME)) {
            return false;
        }
        // Within six blocks of the target the fight takes over.
        LivingEntity target = mob.m_5448_();
        // CHARGE is squared, matching the squared distance.
        return target == null || mob.m_20280_(target) > CaptainOrders.CHARGE * CaptainOrders.CHARGE;
    }

    @Override
    public boolean m_8045_() {
        // Keeps going under the same rules it starts with, so any change in scatter, nest phase or
        // target ends it at once.
        return m_8036_();
    }

    @Override
    public void m_8041_() {
        mob.m_21573_().m_26573_();
        // Clears the task only if this goal set it, leaving another goal's task in place.
        if (mind.task == ZombieMind.Activity.FORMATION) mind.task = null;
    }

    @Override
    public void m_8037_() {
        Vec3 slot = mind.followSpot;
        if (slot == null) return;
        mind.task = ZombieMind.Activity.FORMATION;
        mob.m_21561_(false);

        long now = mob.m_9236_().m_46467_();
        // Horizontal distance only.
        double dx = slot.f_82479_ - mob.m_20185_();
        double dz = slot.f_82481_ - mob.m_20189_();
        if (dx * dx + dz * dz > THERE * THERE) {
            // Repaths at most once every REPATH ticks; nextPath is not reset on stop, so a restart
            // may wait out the old delay.
            if (now >= nextPath) {
                nextPath = now + REPATH;
                mob.m_21573_().m_26519_(slot.f_82479_, slot.f_82480_, slot.f_82481_, 1.0);
            }
        } else {
            // In position - hold it.
            mob.m_21573_().m_26573_();
        }

        Vec3 look = mind.wallFace;
        if (look != null) {
            // Turns to wallFace even while still walking, 30 degrees per tick at most on each
            // axis.
            mob.m_21563_().m_24950_(look.f_82479_, look.f_82480_, look.f_82481_, 30F, 30F);
        }
    }

    @Override
    public String toString() {
        return "FormationGoal[" + (mind.followSpot != null ? "to " + mind.followSpot : "idle") + "]";
    }
}
