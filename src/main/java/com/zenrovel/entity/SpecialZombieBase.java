/*
 * Serves as the base class for special zombies: it sets a path cost for breach nodes, builds
 * ClimbingNavigation, and wraps the existing move control in ClimbingMoveControl when that
 * navigation is in place. Its spawn setup always hands super a fresh ZombieGroupData and strips a
 * head item that super added to a bare head. It also gives subclasses melee-reach and sun-exposure
 * checks, and turns every baby-related override into a fixed false or an empty body.
 */
package com.zenrovel.entity;

import com.zenrovel.ai.ClimbingMoveControl;
import com.zenrovel.ai.ClimbingNavigation;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.pathfinder.BlockPathTypes;

public abstract class SpecialZombieBase extends Zombie implements SpecialZombie {

    /**
     * Applied as the path cost of breach nodes for each instance.
     */
    public static final float BREAK_THROUGH_COST = 8;

    protected SpecialZombieBase(EntityType<? extends Zombie> type, Level level) {
        super(type, level);
        m_21441_(BlockPathTypes.BREACH, BREAK_THROUGH_COST);
        // A subclass whose m_6037_ returns some other navigation keeps its original move control.
        if (this.f_21344_ instanceof ClimbingNavigation) {
            this.f_21342_ = new ClimbingMoveControl(this, this.f_21342_);
        }
    }

    /** Spawns as an adult, not left holding items, and drops a pumpkin head it did not already wear. */
    @Nullable
    @Override
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason,
                                  @Nullable SpawnGroupData data, @Nullable CompoundTag tag) {
        boolean bareHead = m_6844_(EquipmentSlot.HEAD).m_41619_();
        // The caller's data is replaced with a new ZombieGroupData(false, false) before reaching
        // super.
        SpawnGroupData result = super.m_6518_(level, difficulty, reason, new ZombieGroupData(false, false), tag);
        ItemStack head = m_6844_(EquipmentSlot.HEAD);
        // Either of the two head items is removed only if the slot was empty before super ran; a
        // head item worn beforehand stays.
        if (bareHead && (head.m_150930_(Items.f_42047_) || head.m_150930_(Items.f_42055_))) {
            m_8061_(EquipmentSlot.HEAD, ItemStack.f_41583_);
        }
        // Set after super's setup so it overrides whatever super chose.
        m_21553_(false);
        return result;
    }

    protected PathNavigation m_6037_(Level level) {
        return new ClimbingNavigation(this, level);
    }

    /** Whether the target is within melee reach and in line of sight. */
    public boolean canHit(LivingEntity target) {
        // Doubles its own width, squares the result and adds the target's width; for example,
        // width 0.6 against a 0.6-wide target gives 1.2 * 1.2 + 0.6 = 2.04, compared with the
        // squared distance.
        double reach = this.m_20205_() * 2.0 * this.m_20205_() * 2.0 + target.m_20205_();
        return this.m_20280_(target) <= reach && m_21574_().m_148306_(target);
    }

    /** Whether the sun would burn it right now. */
    public boolean exposedToSun() {
        // Every listed condition must hold, including an empty head slot and a sky check at eye
        // height.
        return this.m_5884_() && this.m_9236_().m_46461_()
                && this.m_6844_(EquipmentSlot.HEAD).m_41619_() && !this.m_5825_() && !this.m_20071_()
                && !this.f_146808_ && !this.f_146809_
                && this.m_9236_().m_45527_(BlockPos.m_274561_(this.m_20185_(), this.m_20188_(), this.m_20189_()));
    }

    // Never a baby

    @Override
    public boolean m_6162_() {
        return false;
    }

    @Override
    public void m_6863_(boolean baby) {
    }

    /**
     * Both overrides return false instead of super's result.
     */
    protected boolean m_7593_() {
        return false;
    }

    protected boolean m_7586_() {
        return false;
    }

    /**
     * Both hooks are empty, so calls through them do nothing here.
     */
    protected void m_213945_(RandomSource random, DifficultyInstance difficulty) {
    }

    protected void m_34339_(float difficulty) {
    }
}
