// Stand-in for Minecraft's BehaviorUtils: throwing an item from a mob toward a point.
package net.minecraft.world.entity.ai.behavior;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
public class BehaviorUtils {
    public static void m_22613_(LivingEntity from, ItemStack stack, Vec3 to) { m_217133_(from, stack, to, new Vec3(0.3F, 0.3F, 0.3F), 0.3F); }
    public static void m_217133_(LivingEntity from, ItemStack stack, Vec3 to, Vec3 scale, float yOff) {
        double y = from.m_20188_() - yOff;
        ItemEntity item = new ItemEntity(from.m_9236_(), from.m_20185_(), y, from.m_20189_(), stack);
        item.m_32052_(from.m_20148_());
        // The direction is aimed from the drop height here, whereas Minecraft aims from the mob's
        // feet position.
        Vec3 d = to.m_82492_(from.m_20185_(), y, from.m_20189_()).m_82541_().m_82559_(scale);
        item.m_20256_(d);
        item.m_32060_();
        from.m_9236_().m_7967_(item);
    }
}
