/*
 * Projectile thrown by a sapper mercenary: the shooter constructor gives it a potion item to show,
 * a friend filter keeps it off allies, and on impact the server passes the hit point to
 * CounterSappers.splash and removes the flask.
 */
package com.zenrovel.merc;

import com.zenrovel.registry.ModEntities;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionUtils;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;

/** The flask a sapper mercenary throws; it looks like a splash potion and defuses the
 *  sappers and bloaters it lands among. */
public class CounterFlask extends ThrowableItemProjectile {

    /**
     * CounterSappers.reach and clear simulate flights with this same value, so changing it moves
     * where aimed throws land.
     */
    public static final float GRAVITY = 0.05F;

    public CounterFlask(EntityType<? extends CounterFlask> type, Level level) {
        super(type, level);
    }

    public CounterFlask(Level level, LivingEntity shooter) {
        super(ModEntities.SAPPER_FLASK.get(), shooter, level);
        m_37446_(PotionUtils.m_43549_(new ItemStack(Items.f_42736_), Potions.f_43599_));
    }

    @Override
    protected Item m_7881_() {
        return Items.f_42736_;
    }

    @Override
    protected float m_7139_() {
        return GRAVITY;
    }

    /** Never hits a friend. */
    @Override
    protected boolean m_5603_(Entity entity) {
        // Friends are filtered before the inherited checks, so the flask passes through them
        // instead of splashing on them.
        return !MercRules.friend(entity) && super.m_5603_(entity);
    }

    @Override
    protected void m_6532_(HitResult hit) {
        super.m_6532_(hit);
        // Only the server splashes, and only while the flask is still alive, so each flask defuses
        // once before it is removed.
        if (m_9236_() instanceof ServerLevel server && m_6084_()) {
            CounterSappers.splash(server, hit.m_82450_(), this);
            m_146870_();
        }
    }
}
