// Stand-in for Minecraft's ProjectileUtil: hit tests along a movement (blocks by clip, entities by box) and making a mob's arrow.
package net.minecraft.world.entity.projectile;
import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArrowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.*;
public final class ProjectileUtil {
    public static HitResult m_278158_(Entity e, Predicate<Entity> canHit) {
        Vec3 v = e.m_20184_(), from = e.m_20182_(), to = from.m_82549_(v);
        HitResult r = e.m_9236_().m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, e));
        if (r.m_6662_() != HitResult.Type.MISS) to = r.m_82450_();
        HitResult er = m_37304_(e.m_9236_(), e, from, to, e.m_20191_().m_82369_(v).m_82400_(1.0), canHit);
        return er != null ? er : r;
    }
    @Nullable public static EntityHitResult m_37304_(Level level, Entity self, Vec3 from, Vec3 to, AABB box, Predicate<Entity> canHit) { return m_150175_(level, self, from, to, box, canHit, 0.3F); }
    @Nullable public static EntityHitResult m_150175_(Level level, Entity self, Vec3 from, Vec3 to, AABB box, Predicate<Entity> canHit, float grow) {
        double best = Double.MAX_VALUE; Entity hit = null; Vec3 point = null;
        for (Entity e : level.m_6249_(self, box, canHit)) {
            AABB b = e.m_20191_().m_82400_(grow);
            var at = b.m_82371_(from, to);
            if (at.isPresent()) { double d = from.m_82557_(at.get()); if (d < best) { best = d; hit = e; point = at.get(); } }
        }
        return hit == null ? null : new EntityHitResult(hit, point);
    }
    public static AbstractArrow m_37300_(LivingEntity shooter, ItemStack stack, float power) {
        ArrowItem item = (ArrowItem) (stack.m_41720_() instanceof ArrowItem ? stack.m_41720_() : Items.f_42412_);
        AbstractArrow a = item.m_6394_(shooter.m_9236_(), stack, shooter);
        // Adds only power × 2 here; Minecraft also adds a difficulty-based random bonus, applies
        // the shooter's bow enchantments and copies tipped-arrow effects.
        a.m_36781_(a.m_36789_() + power * 2.0F);
        return a;
    }
    public static void m_37284_(Entity e, float f) {
        Vec3 d = e.m_20184_();
        if (d.m_82556_() == 0.0) return;
        double h = Math.sqrt(d.f_82479_ * d.f_82479_ + d.f_82481_ * d.f_82481_);
        // The factor f is ignored and the rotation jumps at once, while Minecraft blends it from
        // the previous rotation.
        e.m_146922_((float) (Math.atan2(d.f_82481_, d.f_82479_) * 180.0 / Math.PI) + 90.0F);
        e.m_146926_((float) (Math.atan2(h, d.f_82480_) * 180.0 / Math.PI) - 90.0F);
    }
}
