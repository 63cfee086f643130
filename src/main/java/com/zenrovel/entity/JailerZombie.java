/*
 * A zombie variant whose goals change with whether its home nest, read through ZombieMind on every
 * check, is in the pens phase. During that phase the stroll goal stays idle, and players are
 * picked as targets only near the nest's post. Otherwise any player may be targeted. A synced byte
 * act value lets server and client agree on a visible activity, and actTick records the tick at
 * which that value last arrived or changed.
 */
package com.zenrovel.entity;

import com.zenrovel.ai.ZombieMind;
import com.zenrovel.nest.NestLink;
import com.zenrovel.nest.ai.WardenGoal;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.ZombieAttackGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class JailerZombie extends SpecialZombieBase {
    /**
     * Compared with a straight-line distance in mayHunt using "<=", so a target exactly 6.0 away
     * still qualifies.
     */
    public static final double GUARD = 6.0;
	public static final double SPEED = 0.22D;

	/**
	 * These are the values stored under DATA_ACT, and ACT_NONE is the default it is registered
	 * with.
	 */
	public static final byte ACT_NONE = 0;
	public static final byte ACT_PATROL = 1;
	public static final byte ACT_KEYS = 2;
    public static final byte ACT_UNLOCK = 3;

	private static final EntityDataAccessor<Byte> DATA_ACT = SynchedEntityData.m_135353_(JailerZombie.class, EntityDataSerializers.f_135027_);
	
	/** The tick count at which {@link #act()} last changed. */
	public int actTick;

    public JailerZombie(EntityType<? extends JailerZombie> pType, Level pLevel) {
        super(pType, pLevel);
        f_21364_ = 12;
        m_21553_(false);
    }

    public static AttributeSupplier.Builder m_34328_() {
        return Zombie.m_34328_()
				.m_22268_(Attributes.f_22276_, 30.0D).m_22268_(Attributes.f_22284_, 3.0D)
				.m_22268_(Attributes.f_22281_, 5.0D)
				.m_22268_(Attributes.f_22279_, SPEED)
				.m_22268_(Attributes.f_22277_, 24.0D)
				.m_22268_(Attributes.f_22287_, 0.0D);
    }

    @Override
    protected void m_8099_() {
        f_21345_.m_25352_(0, new FloatGoal(this));
        f_21345_.m_25352_(2, new ZombieAttackGoal(this, 1.0D, false));
        f_21345_.m_25352_(4, new WardenGoal(this));
        // The duty check runs before the base start check, so pens duty blocks wandering even when
        // the base goal would start.
        f_21345_.m_25352_(7, new WaterAvoidingRandomStrollGoal(this, 1.0D) {
				@Override
				public boolean m_8036_() {
					// no wandering off while guarding the pens
					return !onDuty() && super.m_8036_();
				}
			});
        f_21345_.m_25352_(8, new LookAtPlayerGoal(this, Player.class, 8.0F));
        f_21345_.m_25352_(8, new RandomLookAroundGoal(this));
        f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        // mayHunt filters the candidate players, which restricts targeting while on duty.
        f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, 10, true, false, this::mayHunt));
    }
    
    @Override
	protected void m_8097_() {
		super.m_8097_();
		// The act entry is defined after the parent's entries, so act() has a value before any
		// read.
		f_19804_.m_135372_(DATA_ACT, ACT_NONE);
	}
    
    @Override
	public void m_7350_(EntityDataAccessor<?> k) {
		super.m_7350_(k);
		
		if (DATA_ACT.equals(k)) {
			// f_19797_ is copied whenever the act entry is updated, giving the tick at which the
			// current act began.
			actTick = f_19797_;
		}
	}
	
	/**
	 * Whatever the jailer is presently doing, visibly. Shared between
	 * the server and the client.
	 */
	public byte act() {
		return f_19804_.m_135370_(DATA_ACT);
	}
	
	public void setAct(byte act) {
		// Writing only on a real change leaves the stored value alone when the same act is set
		// repeatedly.
		if (act() != act) {
			f_19804_.m_135381_(DATA_ACT, act);
		}
	}
    
    /** Is it a working day? */
	public boolean onDuty() {
	    // A missing mind or a missing home both count as off duty.
	    ZombieMind mind = ZombieMind.get(this);
		NestLink home = mind != null? mind.home : null;
		return home != null && home.phase == NestLink.Phase.PENS;
	}

	private boolean mayHunt(LivingEntity target) {
		ZombieMind mind = ZombieMind.get(this);
		NestLink home = mind != null? mind.home : null;
		// In the pens phase a null post rejects every target. For example, a post at (10,64,10) is
		// centred at (10.5,64.5,10.5), so a player at (15.5,64.5,10.5) is 5 away and may be
		// hunted.
		if (home != null && home.phase == NestLink.Phase.PENS) {
			return home.post != null
				&& target.m_20182_().m_82554_(Vec3.m_82539_(home.post)) <= GUARD;
		} else {
			return true;
		}
	}
    
    @Override
	protected boolean m_5884_() {
		return false;
	}
	
	@Override
	public boolean m_7243_(ItemStack stack) {
		return false;
	}
}
