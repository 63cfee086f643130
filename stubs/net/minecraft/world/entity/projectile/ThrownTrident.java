// Stand-in for Minecraft's ThrownTrident: an arrow-like thrown trident (no loyalty or channeling in the stand-in).
package net.minecraft.world.entity.projectile;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
public class ThrownTrident extends AbstractArrow {
    /**
     * This stack is not saved here, unlike Minecraft's Trident tag, so a reloaded trident gives
     * back a plain one.
     */
    private ItemStack f_37555_ = new ItemStack(Items.f_42713_);
    public ThrownTrident(EntityType<? extends ThrownTrident> type, Level level) { super(type, level); m_36781_(8.0); }
    public ThrownTrident(Level level, LivingEntity shooter, ItemStack stack) { super(EntityType.f_20487_, shooter, level); f_37555_ = stack.m_41777_(); m_36781_(8.0); }
    @Override protected ItemStack m_7941_() { return f_37555_.m_41777_(); }
}
