package com.zenrovel.nest.ai;

import com.zenrovel.ai.ZombieMind;
import com.zenrovel.entity.ButcherZombie;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestLink;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestPopulation;
import com.zenrovel.nest.build.Anchors;
import com.zenrovel.nest.build.NestLayout;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * Walks a returning or joining nest member to the gate and admits joiners
 * once inside; a member stuck near the gate slips in. At bedtime it walks the
 * member to a burrow instead and queues it for the bank. The goal steps aside
 * while a live target is within {@link #FIGHT} blocks.
 */
public class ReturnHomeGoal extends Goal {
    /**
     * Also bounds the target distance: a live target within 8 blocks stops this goal so the mob
     * can fight.
     */
    public static final double FIGHT = 8.0;
    private static final double AT_GATE = 3.0;
    /** Close enough to count as standing on the mouth of the hole, not walking toward it. */
    private static final double AT_BURROW = 1.3;
    /**
     * Joiners are admitted within 2.5 blocks of the inner gate.
     */
    private static final double ADMIT = 2.5;
    /**
     * near() uses the literal 12 rather than this constant; the two must agree.
     */
    private static final double SLIP_IN = 12.0;

    private final PathfinderMob mob;
    private final ZombieMind mind;
    private final Trek trek;

    public ReturnHomeGoal(PathfinderMob mob, ZombieMind mind) {
        this.mob = mob;
        this.mind = mind;
        this.trek = new Trek(mob);
        // Claims LOOK as well, so no other goal turns the head while walking home.
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        NestLink link = this.mind.home;
        if (link == null || this.mob.m_20159_()) return false;
        NestLink.Phase p = link.phase;
        boolean going = p == NestLink.Phase.RETURNING || p == NestLink.Phase.JOINING
                // Bedtime yields to the mind's own interest, a butcher's
                // larder stocking and a patient's treatment.
                || p == NestLink.Phase.BEDTIME && !this.mind.hasInterest(this.mob.m_9236_().m_46467_())
                        && !(this.mob instanceof ButcherZombie b && StockLarderGoal.wants(b))
                        && this.mind.task != ZombieMind.Activity.PATIENT;
        LivingEntity target = this.mob.m_5448_();
        // A dead or distant target does not stop the walk home.
        return going && (target == null || !target.m_6084_() || this.mob.m_20280_(target) > FIGHT * FIGHT);
    }

    @Override
    public boolean m_8045_() { return this.m_8036_(); }

    @Override
    public boolean m_183429_() { return true; }

    @Override
    public void m_8041_() {
        this.mob.m_21573_().m_26573_();
        this.trek.reset();
        // The burrow is picked afresh next time.
        if (this.mind.home != null) this.mind.home.burrow = -1;
    }

    @Override
    public void m_8037_() {
        NestLink link = this.mind.home;
        if (link == null || !(this.mob.m_9236_() instanceof ServerLevel level)) return;
        Nest n = NestManager.byId(level, link.nestId);
        NestLayout layout = n != null ? NestManager.layoutIfReady(n) : null;
        if (layout == null) return;
        long now = level.m_46467_();
        Anchors a = layout.anchors();
        if (link.phase == NestLink.Phase.BEDTIME) {
            this.bedtime(level, n, layout, link, now);
            return;
        }
        // Head for the outside of the gate until within three blocks of it,
        // then for the inside.
        BlockPos to = !link.inside && this.mob.m_20275_(a.gateOutside.m_123341_() + 0.5,
                        a.gateOutside.m_123342_(), a.gateOutside.m_123343_() + 0.5) > AT_GATE * AT_GATE
                ? a.gateOutside : a.gateInside;
        this.trek.to(to);
        this.trek.tick(1.0, 1.2);
        // Admission needs all three: inside, aiming at the inner gate, and within ADMIT of it.
        if (link.phase == NestLink.Phase.JOINING && link.inside
                && a.gateInside.equals(this.trek.target()) && this.trek.arrived(ADMIT)) {
            NestPopulation.admit(level, n, this.mob, link);
        } else if (this.trek.stuck() && (this.near(a.gateOutside) || this.near(a.gateInside))) {
            // Stuck near the gate: let it in directly.
            NestPopulation.slipIn(level, n, this.mob);
        }
    }

    /** Within {@link #SLIP_IN} blocks of the gate horizontally and 26 vertically. */
    private boolean near(BlockPos gate) {
        double dx = this.mob.m_20185_() - (gate.m_123341_() + 0.5);
        double dz = this.mob.m_20189_() - (gate.m_123343_() + 0.5);
        // The vertical allowance of 26 lets a member far above or below the gate still count as
        // near.
        return dx * dx + dz * dz <= 12.0 * 12.0
                && Math.abs(this.mob.m_20186_() - gate.m_123342_()) <= 26.0;
    }

    /**
     * Walks to the front of the chosen burrow and queues the member for the
     * bank on arrival or when stuck. A missing, out-of-range or no longer
     * standing burrow is picked again; with none available the member is
     * queued without one.
     */
    private void bedtime(ServerLevel level, Nest n, NestLayout layout, NestLink link, long now) {
        // An index beyond the list can remain after the layout changes, so it is checked before
        // get().
        if (link.burrow < 0
                || link.burrow >= layout.anchors().burrows.size()
                || !NestPopulation.burrowStands(level, n, layout, link.burrow)) {
            link.burrow = NestPopulation.pickBurrow(level, n, layout, this.mob.m_20182_(), link.job);
            this.trek.reset(); // a new burrow needs a new route
        }
        if (link.burrow < 0) {
            // With no burrow the member is queued with index -1.
            NestPopulation.queueBank(this.mob, n, -1, now);
            return;
        }
        this.trek.to(layout.anchors().burrows.get(link.burrow).front());
        // Walks slower than the homeward trek, at 0.9.
        boolean arrived = this.trek.tick(0.9, ReturnHomeGoal.AT_BURROW);
        // A stuck member is queued too, so the goal does not hang on forever.
        if (arrived || this.trek.stuck()) NestPopulation.queueBank(this.mob, n, link.burrow, now);
    }
}
