package com.zenrovel.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.LivingUseTotemEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Event hooks for {@link GrieferZombie}, kept out of the entity itself:
 * <ul>
 *   <li>a griefer striking from behind deals more damage,</li>
 *   <li>a griefer is never saved by a totem.</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "zenrovel")
public final class GrieferEvents {
    private GrieferEvents() {}

    @SubscribeEvent
    public static void onHurt(LivingHurtEvent event) {
        // a griefer's own hit from behind the victim deals 50% more damage
        if (event.getSource().m_7640_() instanceof GrieferZombie griefer
                && event.getSource().m_7639_() == griefer
                && isBehind(griefer, event.getEntity())) {
            // A 1.5x multiplier, turning 4 damage into 6, applies only when the griefer is both
            // the direct and the causing entity, so its projectiles or others' hits don't count.
            event.setAmount(event.getAmount() * 1.5F);
        }
    }

    /** Is the attacker roughly behind the victim's back? */
    public static boolean isBehind(Entity attacker, LivingEntity victim) {
        // Only the horizontal parts are compared, so looking up or down does not change the
        // result.
        Vec3 look = victim.m_20252_(1.0F);
        Vec3 facing = new Vec3(look.f_82479_, 0.0D, look.f_82481_);
        Vec3 toAttacker = new Vec3(attacker.m_20185_() - victim.m_20185_(), 0.0D, attacker.m_20189_() - victim.m_20189_());
        // A victim looking straight up or down, or an attacker in the same column, gives a
        // near-zero vector that can't be normalised, so it counts as not behind.
        if (facing.m_82556_() < 0.0001D || toAttacker.m_82556_() < 0.0001D) return false;
        // A dot product below -0.3 means the attacker lies more than about 107 degrees from where
        // the victim faces.
        return facing.m_82541_().m_82526_(toAttacker.m_82541_()) < -0.3D;
    }

    /** Griefers never get a second life from a totem. */
    @SubscribeEvent
    public static void onTotem(LivingUseTotemEvent event) {
        if (event.getEntity() instanceof GrieferZombie) {
            // Cancelling stops the totem from working, so the griefer dies as normal.
            event.setCanceled(true);
        }
    }
}
