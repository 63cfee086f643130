package com.zenrovel.fort;

import com.zenrovel.fort.block.WallShieldBlock;
import com.zenrovel.hunter.BallistaBolt;
import com.zenrovel.merc.Mercenary;
import com.zenrovel.nest.learn.DefenceKind;
import com.zenrovel.nest.learn.Lessons;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * A wall shield stops an arrow, though never a ballista bolt, about to hit a player or mercenary
 * it covers. Riding {@link ProjectileImpactEvent}, the arrow skips its target, is set at the
 * shield's face and bounces back, and the shield wears.
 */
@Mod.EventBusSubscriber(modid = "zenrovel")
public final class ShieldCover {

    private ShieldCover() {}

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onImpact(ProjectileImpactEvent event) {
        Projectile p = event.getProjectile();
        if (!(p.m_9236_() instanceof ServerLevel level)) return;
        if (!(event.getRayTraceResult() instanceof EntityHitResult hit)) return;
        // Leaves alone any impact another listener has already changed; the low priority lets
        // those listeners run first.
        if (event.getImpactResult() != ProjectileImpactEvent.ImpactResult.DEFAULT) return;

        Entity target = hit.m_82443_();
        // Only arrows other than ballista bolts, aimed at a player or a mercenary.
        if (!(p instanceof AbstractArrow arrow) || arrow instanceof BallistaBolt) return;
        if (!(target instanceof Player || target instanceof Mercenary)) return;

        // No shield covering the target along the arrow's direction of flight means the arrow hits
        // as usual.
        BlockPos cover = WallShieldBlock.covering(level, target, p.m_20184_());
        if (cover != null) stop(event, level, arrow, cover);
    }

    private static void stop(ProjectileImpactEvent event, ServerLevel level, AbstractArrow arrow, BlockPos shield) {
        BlockState state = level.m_8055_(shield);
        // Skip the target and set the arrow at the shield's face.
        event.setImpactResult(ProjectileImpactEvent.ImpactResult.SKIP_ENTITY);
        Vec3 at = WallShieldBlock.front(shield, state, arrow.m_20186_());
        arrow.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
        // The velocity is reversed at a tenth of its strength, so the arrow drops off close to the
        // shield.
        arrow.m_20256_(arrow.m_20184_().m_82490_(-0.1)); // a weak bounce back
        arrow.m_146922_(arrow.m_146908_() + 180);
        // The previous yaw is turned as well, so the turn does not show as a sweep between frames.
        arrow.f_19859_ += 180;

        level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_50705_.m_49966_()),
                at.f_82479_, at.f_82480_, at.f_82481_, 6, 0.1, 0.1, 0.1, 0.05);
        WallShieldBlock.testStopped++;
        // The lesson goes to whoever shot the arrow, not to the shield's owner.
        Lessons.met(arrow.m_19749_(), DefenceKind.WALL_SHIELD);
        // Each stopped arrow wears the shield.
        WallShieldBlock.wear(level, shield, 1, arrow);
    }
}
