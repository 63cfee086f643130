/*
 * A short-lived sheet entity that runs its own simple motion each m_8119_ call. Gravity applies
 * only while airborne; after moving, the speed is either halved on the ground or damped by drag
 * with a capped fall in the air. A synced boolean fixed at construction tells which sheet it is,
 * and the server removes it once its age passes `LIFE`. Nothing is written to or read from its
 * saved tag.
 */
package com.zenrovel.entity;

import com.zenrovel.registry.ModEntities;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * A torn newspaper sheet. It drifts down, slides to a stop on the ground and disappears after
 * {@link #LIFE} ticks.
 */
public class TornNewspaper extends Entity {

    /**
     * Age limit checked against `f_19797_`; removal happens once the age exceeds 60.
     */
    public static final int LIFE = 60;
    private static final double GRAVITY = 0.025;
    private static final double DRAG = 0.86;
    /** Fastest it falls per tick. */
    private static final double MAX_FALL = 0.09;

    /**
     * Registered false in m_8097_ and set once by the positional constructor; `right()` reads it.
     */
    private static final EntityDataAccessor<Boolean> DATA_RIGHT =
            SynchedEntityData.m_135353_(TornNewspaper.class, EntityDataSerializers.f_135035_);

    public TornNewspaper(EntityType<? extends TornNewspaper> type, Level level) {
        super(type, level);
    }

    public TornNewspaper(Level level, Vec3 at, float yaw, boolean right, Vec3 push) {
        this(ModEntities.TORN_NEWSPAPER.get(), level);
        this.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, yaw, 0);
        this.f_19804_.m_135381_(DATA_RIGHT, right);
        this.m_20256_(push);
    }

    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(DATA_RIGHT, false);
    }

    /** Synced flag for which sheet this is. */
    public boolean right() {
        return this.f_19804_.m_135370_(DATA_RIGHT);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        Vec3 v = this.m_20184_();
        // Gravity is added only while airborne and before moving, so a grounded sheet does not
        // press into the floor.
        if (!this.m_20096_()) v = v.m_82520_(0, -GRAVITY, 0);
        this.m_6478_(MoverType.SELF, v);

        // Halves its speed on the ground; in the air, drag and a capped fall.
        v = this.m_20184_();
        // Example: airborne with v.y = -0.2, drag gives -0.172, which the cap raises to -0.09. On
        // the ground, a horizontal speed of 0.4 drops to 0.2 and vertical speed is zeroed.
        v = this.m_20096_()
                ? new Vec3(v.f_82479_ * 0.5, 0, v.f_82481_ * 0.5)
                : new Vec3(v.f_82479_ * DRAG, Math.max(v.f_82480_ * DRAG, -MAX_FALL), v.f_82481_ * DRAG);
        this.m_20256_(v);

        // Removal runs only on the server side.
        if (!this.m_9236_().f_46443_ && this.f_19797_ > LIFE) this.m_146870_();
    }

    @Override
    public boolean m_6087_() {
        return false;
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
    }
}
