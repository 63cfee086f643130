package com.zenrovel.fort;

import com.zenrovel.ZenroVel;
import com.zenrovel.fort.block.BarricadeBlock;
import com.zenrovel.fort.block.PowderKegBlock;
import com.zenrovel.fort.block.SapperMineBlock;
import com.zenrovel.fort.block.WallShieldBlock;

import java.lang.reflect.Field;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

/**
 * <b>Blast radius:</b> fort blocks within an explosion's radius react to it: kegs are lit, mines
 * burst, wall shields wear and barricades go down.
 *
 * <p>The radius is read by reflection from {@code f_46017_}; if that fails, {@link #FALLBACK_RADIUS}
 * is used.
 */
@Mod.EventBusSubscriber(modid = "zenrovel")
public final class FortBlasts {

    /** The radius used when the explosion's radius cannot be read. */
    public static final float FALLBACK_RADIUS = 4;

    private static Field radiusField;
    /**
     * After one failure the field is never looked up again, and the warning is logged only once.
     */
    private static boolean radiusMissing;

    /** Test counter: fort blocks reached by a blast. */
    public static int testReached;
    private FortBlasts() {}

    /** The explosion's radius, or {@link #FALLBACK_RADIUS} if it cannot be read. */
    public static float radius(Explosion blast) {
        if (radiusMissing) return FALLBACK_RADIUS;
        try {
            if (radiusField == null)
                radiusField = ObfuscationReflectionHelper
                        .findField(Explosion.class, "f_46017_");
            return radiusField.getFloat(blast);
        } catch (RuntimeException | IllegalAccessException e) {
            radiusMissing = true;
            ZenroVel.LOGGER.warn("Hordy Zombies: the explosion's radius cannot be read ({}); fort blocks take {} for it",
                    e.toString(), FALLBACK_RADIUS);
            return FALLBACK_RADIUS;
        }
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onDetonate(ExplosionEvent.Detonate event) {
        if (event.getLevel() instanceof ServerLevel level) reach(level, event.getExplosion());
    }

    /** Every indexed fort block within the blast's radius reacts to it. */
    public static void reach(ServerLevel level, Explosion blast) {
        Vec3 c = blast.getPosition();
        double r = radius(blast);
        // the fort index narrows the search to the box around the blast
        List<BlockPos> cells = FortIndex.inBox(level, null,
                new AABB(c, c).m_82400_(r + 1));
        if (cells.isEmpty()) return;
        // The blast's owner is preferred over the direct exploder, so whoever lit a projectile or
        // TNT is credited.
        Entity by = blast.m_252906_() != null ? blast.m_252906_() : blast.getExploder();
        for (BlockPos pos : cells) {
            // Distance is measured to the block centre, with half a block of slack. For a radius
            // of 4, a centre 4.4 blocks away is reached and one 4.6 away is not.
            if (Vec3.m_82512_(pos).m_82554_(c) > r + 0.5) continue;
            var kind = FortIndex.at(level, pos);
            if (kind == FortIndex.Kind.KEG) {
                testReached++;
                PowderKegBlock.light(level, pos, by);
            } else if (kind == FortIndex.Kind.MINE) {
                testReached++;
                SapperMineBlock.burst(level, pos, by);
            } else if (kind == FortIndex.Kind.SHIELD) {
                testReached++;
                WallShieldBlock.wear(level, pos, 20, by);
            } else if (kind == FortIndex.Kind.BARRICADE
                    && level.m_8055_(pos).m_60734_() instanceof BarricadeBlock) {
                testReached++;
                BarricadeBlock.down(level, pos, true);
            }
        }
    }
}
