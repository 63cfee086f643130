package com.zenrovel.ai;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.control.MoveControl;

/**
 * Move control for {@link ClimbingNavigation}: lets the navigation steer the mob, telling it
 * whether a move was requested this tick, and falls back to the inner control when the mob
 * rides or the navigation does not steer.
 */
public class ClimbingMoveControl extends MoveControl {
    private final MoveControl inner;
    private long wishedAt = Long.MIN_VALUE;

    public ClimbingMoveControl(Mob mob, MoveControl inner) {
        super(mob);
        this.inner = inner;
    }

    @Override
    public void m_8126_() {
        // The inner control's wish is visible only on the game tick when setWantedPosition was
        // called.
        boolean wishedNow = this.wishedAt == this.f_24974_.m_9236_().m_46467_();
        // Riding mobs and navigations that decline to steer fall back to the inner control, so
        // ordinary movement still runs.
        if (this.f_24974_.m_20159_()
                || !(this.f_24974_.m_21573_() instanceof ClimbingNavigation nav)
                || !nav.steer(wishedNow)) {
            this.inner.m_8126_();
        }
    }

    @Override
    public void m_6849_(double x, double y, double z, double speed) {
        // The wished tick is recorded before forwarding, so tick() can tell the navigation a fresh
        // move was asked for.
        this.wishedAt = this.f_24974_.m_9236_().m_46467_();
        this.inner.m_6849_(x, y, z, speed);
    }

    // the rest forwards to the inner control
    @Override
    public void m_24988_(float f, float s) { this.inner.m_24988_(f, s); }

    @Override
    public boolean m_24995_() { return this.inner.m_24995_(); }

    @Override
    public double m_24999_() { return this.inner.m_24999_(); }

    @Override
    public double m_25000_() { return this.inner.m_25000_(); }

    @Override
    public double m_25001_() { return this.inner.m_25001_(); }

    @Override
    public double m_25002_() { return this.inner.m_25002_(); }
}
