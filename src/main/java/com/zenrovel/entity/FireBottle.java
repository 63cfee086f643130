/*
 * Thrown projectile that damages and ignites what it strikes, sets nearby living things alight and
 * may start ground fires. The base tick runs first, then client levels add a trail particle while
 * the bottle is alive. On impact, the entity hook hurts the victim on the server. The general hit
 * hook then plays sounds and particles, ignites living entities near the impact point and lights
 * fires only when the thrower is a Mob cleared by SiegeRules and the game rule allows it. Finally
 * it discards the bottle.
 */
package com.zenrovel.entity;

import com.zenrovel.ai.SiegeRules;
import com.zenrovel.ai.ZombieMind;
import com.zenrovel.registry.ModEntities;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A thrown fire bottle: it hurts and ignites whatever it hits, sets living things
 * near the landing spot alight and, where the rules allow, lights fires on the ground.
 */
public class FireBottle extends ThrowableItemProjectile {

    public FireBottle(EntityType<? extends FireBottle> type, Level level) {
        super(type, level);
    }

    /**
     * Uses the registered fire bottle type with the given thrower as owner, which later decides
     * who is spared and whether ground fires may be lit.
     */
    public FireBottle(Level level, LivingEntity owner) {
        super(ModEntities.FIRE_BOTTLE.get(), owner, level);
    }

    @Override
    protected Item m_7881_() {
        return Items.f_42787_;
    }

    @Override
    protected float m_7139_() {
        return 0.05f;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_9236_().f_46443_ && m_6084_()) {
            // a little particle trail behind the bottle
            m_9236_().m_7106_(ParticleTypes.f_123744_,
                    m_20185_(), m_20186_() + 0.15, m_20189_(), 0, 0.01, 0);
        }
    }

    @Override
    protected boolean m_5603_(Entity target) {
        // never hits monsters or zombies with a mind of their own
        if (target instanceof Enemy || ZombieMind.get(target) != null) return false;
        return super.m_5603_(target);
    }

    @Override
    protected void m_5790_(EntityHitResult hit) {
        super.m_5790_(hit);
        if (!m_9236_().f_46443_) {
            Entity victim = hit.m_82443_();
            // Deals 2 damage from a thrown source built from this bottle and its owner, then sets
            // the victim burning for 4 seconds.
            victim.m_6469_(m_269291_().m_269390_(this, m_19749_()), 2);
            victim.m_20254_(4);
        }
    }

    @Override
    protected void m_6532_(HitResult result) {
        super.m_6532_(result);
        // Client levels stop here, so sounds, area fire and discarding run only on the server.
        if (!(m_9236_() instanceof ServerLevel serverLevel)) return;

        Vec3 at = result.m_82450_();
        // Pitch ranges from 0.9 to just under 1.1, because the random float lies in [0, 1).
        serverLevel.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_11983_,
                SoundSource.HOSTILE, 1f, 0.9f + f_19796_.m_188501_() * 0.2f);
        serverLevel.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_11874_,
                SoundSource.HOSTILE, 1f, 1f);
        serverLevel.m_8767_(ParticleTypes.f_123744_,
                at.f_82479_, at.f_82480_ + 0.2, at.f_82481_, 30, 0.6, 0.3, 0.6, 0.03);
        serverLevel.m_8767_(ParticleTypes.f_123756_,
                at.f_82479_, at.f_82480_ + 0.2, at.f_82481_, 4, 0.3, 0.1, 0.3, 0);

        // anyone close enough catches fire, except the thrower
        Entity thrower = m_19749_();
        // A point box at the impact grown by 1.5 each way gives a 3x3x3 block cube. The owner is
        // left out, and with no owner nobody is.
        for (LivingEntity near : serverLevel.m_6443_(LivingEntity.class,
                new AABB(at, at).m_82400_(1.5), e -> e != thrower && e.m_6084_())) {
            near.m_20254_(4);
        }

        // and light the ground, if the siege rules and mobGriefing allow it
        if (thrower instanceof Mob mob
                && SiegeRules.griefAllowed(mob, ZombieMind.get(mob))
                && serverLevel.m_46469_().m_46207_(GameRules.f_46131_)) {
            lightFires(serverLevel, BlockPos.m_274446_(at));
        }

        // Discarding here means each bottle resolves a single impact.
        m_146870_();
    }

    private void lightFires(ServerLevel level, BlockPos center) {
        List<BlockPos> spots = new ArrayList<>();
        // Scans the 27 positions of the cube around the impact block.
        for (BlockPos pos : BlockPos.m_121940_(
                center.m_7918_(-1, -1, -1), center.m_7918_(1, 1, 1))) {
            // Keeps air positions where fire can be placed, stored as immutable copies because the
            // iterator reuses one mutable position.
            if (level.m_46859_(pos) && BaseFireBlock.m_49255_(level, pos, Direction.NORTH)) {
                spots.add(pos.m_7949_());
            }
        }
        // Gives 2 to 4 fires, since nextInt(3) returns 0 to 2.
        int fires = 2 + f_19796_.m_188503_(3);
        for (int i = 0; i < fires && !spots.isEmpty(); i++) {
            // Removing the picked spot stops it being chosen twice. With fewer spots than fires,
            // the loop ends once the list is empty.
            BlockPos pos = spots.remove(f_19796_.m_188503_(spots.size()));
            level.m_46597_(pos, BaseFireBlock.m_49245_(level, pos));
        }
    }
}
