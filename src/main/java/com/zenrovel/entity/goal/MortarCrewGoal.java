package com.zenrovel.entity.goal;

import com.zenrovel.ai.ZombieMind;
import com.zenrovel.entity.ZombieMortar;
import com.zenrovel.nest.raid.RaidMortar;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

/**
 * The crew's side of the mortar: the aimer walks to the spot behind the barrel and looks along the muzzle,
 * the loader walks to the box, picks up a shell and carries it to the muzzle to load it.
 */
public class MortarCrewGoal extends Goal {
    /** How close is standing at the post. */
    public static final double AT = 0.5;
    /** From this close the walk gives way to a nudge. */
    public static final double NEAR = 1.5;
    /** Ticks of standing at the box before the shell is picked up. */
    public static final int TAKE = 20;
    /**
     * Ticks between path requests while walking far from the post.
     */
    public static final int REPATH = 10;
    public static final double SPEED = 1.0;

    private final PathfinderMob mob;
    @Nullable
    private ZombieMortar cart;
    /**
     * Role is read again by every find() call, so a crew member may switch between aimer and
     * loader.
     */
    private boolean aimer;
    private boolean carrying;
    private int taking;
    private int repath;

    public MortarCrewGoal(PathfinderMob mob, ZombieMind mind) {
        this.mob = mob;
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
        // Only tagged mortar crew that are not riding anything take part.
        if (!(mob.m_9236_() instanceof ServerLevel level)
                || !(mob.getPersistentData().m_128441_("SzMortar") && !mob.m_20159_())) {
            return false;
        }
        String role = RaidMortar.roleOf(level, mob);
        if (!"aimer".equals(role) && !"loader".equals(role)) {
            return false;
        }
        aimer = "aimer".equals(role);
        cart = RaidMortar.cartOf(level, mob);
        // Running both checks in canContinueToUse means the goal stops as soon as the role or the
        // cart is gone.
        return cart != null;
    }

    @Override
    public void m_8041_() {
        mob.m_21573_().m_26573_();
        cart = null;
        carrying = false;
        taking = 0;
    }

    @Override
    public void m_8037_() {
        ZombieMortar cart = this.cart;
        if (cart == null) {
            return;
        }
        Vec3 post;
        if (aimer) {
            post = cart.backSpot();
        } else if (!cart.wantsShell()) {
            // nothing to load: drop any shell in hand and wait at the box
            carrying = false;
            taking = 0;
            post = cart.boxSpot();
        } else {
            // The loader shuttles between box and muzzle depending on whether a shell is in hand.
            post = carrying ? cart.muzzleSpot() : cart.boxSpot();
        }
        double d = flat(mob.m_20182_(), post);
        if (d > AT) {
            walk(mob, post, d);
            // Walking resets the pick-up count, so the TAKE ticks must be spent standing at the
            // box.
            taking = 0;
            return;
        }
        mob.m_21573_().m_26573_();
        repath = 0;
        if (aimer) {
            // the aimer looks along the muzzle
            Vec3 muzzle = cart.muzzle();
            mob.m_21563_().m_24946_(muzzle.f_82479_, muzzle.f_82480_, muzzle.f_82481_);
            return;
        }
        // Looks just above the cart's base while working at it.
        mob.m_21563_().m_24946_(cart.m_20185_(), cart.m_20186_() + 0.8, cart.m_20189_());
        if (!cart.wantsShell()) {
            return;
        }
        if (!carrying) {
            // With TAKE at 20, the shell is picked up after one second standing at the box.
            if (++taking >= TAKE) {
                // the shell is picked up
                carrying = true;
                taking = 0;
                mob.m_6674_(InteractionHand.MAIN_HAND);
            }
        } else {
            // Loading happens on the first tick at the muzzle while carrying.
            cart.load();
            carrying = false;
            mob.m_6674_(InteractionHand.MAIN_HAND);
        }
    }

    private void walk(PathfinderMob mob, Vec3 post, double d) {
        // Far away, pathfinding is used but only every REPATH ticks; near the post, the move
        // control steers straight there, which is finer than paths.
        if (d > NEAR) {
            if (--repath <= 0) {
                repath = REPATH;
                mob.m_21573_().m_26519_(post.f_82479_, post.f_82480_, post.f_82481_, SPEED);
            }
        } else {
            mob.m_21573_().m_26573_();
            // Pre-decrement in the far branch then fires on the very next tick.
            repath = 0; // the next long walk paths at once
            mob.m_21566_().m_6849_(post.f_82479_, post.f_82480_, post.f_82481_, SPEED);
        }
    }

    /**
     * Horizontal distance only, so height differences between mob and post do not keep it walking.
     */
    private static double flat(Vec3 a, Vec3 b) {
        double dx = a.f_82479_ - b.f_82479_;
        double dz = a.f_82481_ - b.f_82481_;
        return Math.sqrt(dx * dx + dz * dz);
    }
}
