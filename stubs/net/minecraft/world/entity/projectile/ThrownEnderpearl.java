// Stand-in for Minecraft's ThrownEnderpearl: an ender pearl (the stand-in does not teleport its thrower) that breaks on impact.
package net.minecraft.world.entity.projectile;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
public class ThrownEnderpearl extends ThrowableItemProjectile {
    public ThrownEnderpearl(EntityType<? extends ThrownEnderpearl> type, Level level) { super(type, level); }
    public ThrownEnderpearl(Level level, LivingEntity shooter) { super(EntityType.f_20484_, shooter, level); }
    @Override protected Item m_7881_() { return Items.f_42584_; }
    /**
     * No zero-damage hit on the entity struck, unlike the real pearl.
     */
    @Override protected void m_6532_(HitResult r) { super.m_6532_(r); if (!m_9236_().f_46443_) m_146870_(); }
}
