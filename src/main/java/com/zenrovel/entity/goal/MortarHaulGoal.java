package com.zenrovel.entity.goal;

import com.zenrovel.ai.ZombieMind;
import com.zenrovel.entity.ZombieMortar;
import com.zenrovel.nest.ai.Trek;
import com.zenrovel.nest.raid.RaidMortar;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

/**
 * The hauler's side of the mortar: walks to the tip of its shaft, then pulls the cart toward its destination,
 * and stands facing ahead once the cart has arrived.
 */
public class MortarHaulGoal extends Goal {
    /** How far from the shaft tip the hauler may be while hauling. */
    public static final double LET_GO = 1.6;
    /** How close the cart must be to its destination to count as there. */
    public static final double THERE = 1.5;
    /** Walking speed while hauling. */
    public static final double HAUL_SPEED = 0.75;
    /** Walking speed to the shaft tip. */
    public static final double TO_SHAFT_SPEED = 1.0;
    /**
     * Ticks between path requests while walking to the shaft tip.
     */
    private static final int REPATH = 10;

    private final PathfinderMob mob;
    private final Trek trek;
    @Nullable
    private ZombieMortar cart;
    /**
     * Index of the shaft this hauler holds; -1 while none is known.
     */
    private int shaft = -1;
    private int repath;

    public MortarHaulGoal(PathfinderMob mob, ZombieMind mind) {
        this.mob = mob;
        this.trek = Trek.noLoad(mob).repathEvery(5);
        m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_183429_() {
        return true;
    }

    @Override
    public boolean m_8036_() {
        return find();
    }

    @Override
    public boolean m_8045_() {
        return find();
    }

    private boolean find() {
        if (!(mob.m_9236_() instanceof ServerLevel level)
                || !(mob.getPersistentData().m_128441_("SzMortar") && !mob.m_20159_())) {
            return false;
        }
        cart = RaidMortar.cartOf(level, mob);
        // The shaft is only looked up once a cart exists; a negative shaft fails the goal.
        shaft = cart == null ? -1 : RaidMortar.shaftOf(level, mob);
        return cart != null && shaft >= 0;
    }

    @Override
    public void m_8041_() {
        mob.m_21573_().m_26573_();
        trek.reset();
        cart = null;
    }

    @Override
    public void m_8037_() {
        ZombieMortar cart = this.cart;
        if (cart == null || !(mob.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        Vec3 tip = cart.tip(shaft);
        double toTip = flat(mob.m_20182_(), tip);
        Vec3 to = RaidMortar.haulTo(level, cart);
        // no destination, or the cart has arrived
        boolean there = to == null || flat(cart.m_20182_(), to) <= THERE;
        // Once arrived, the hauler must stand within 0.6 of the tip rather than the looser LET_GO,
        // so it settles neatly.
        if (toTip > (there ? 0.6 : LET_GO)) {
            if (toTip > MortarCrewGoal.NEAR) {
                if (--repath <= 0) {
                    repath = REPATH;
                    mob.m_21573_().m_26519_(tip.f_82479_, tip.f_82480_, tip.f_82481_, TO_SHAFT_SPEED);
                }
            } else {
                mob.m_21573_().m_26573_();
                // Clearing the counter makes the next far walk request a path at once.
                repath = 0;
                mob.m_21566_().m_6849_(tip.f_82479_, tip.f_82480_, tip.f_82481_, TO_SHAFT_SPEED);
            }
            return;
        }
        if (there) {
            mob.m_21573_().m_26573_();
            trek.reset();
            Vec3 ahead = tip.m_82549_(cart.forward());
            // Looks at its own eye height so it faces level ahead rather than up or down.
            mob.m_21563_().m_24946_(ahead.f_82479_, mob.m_20188_(), ahead.f_82481_);
            return;
        }
        // head past the destination, offset to this shaft's side
        Vec3 side = cart.left().m_82490_(shaft == 0 ? 0.45 : -0.45);
        // Aiming 1.6 blocks past the destination keeps the haulers walking until the cart itself
        // is within THERE.
        Vec3 goal = to.m_82549_(side).m_82549_(cart.forward().m_82490_(1.6));
        trek.to(BlockPos.m_274446_(goal));
        trek.tick(HAUL_SPEED, 0.6);
        // Keeps the repath counter clear so walking back to the tip paths at once.
        repath = 0;
    }

    private static double flat(Vec3 a, Vec3 b) {
        double dx = a.f_82479_ - b.f_82479_;
        double dz = a.f_82481_ - b.f_82481_;
        return Math.sqrt(dx * dx + dz * dz);
    }
}
