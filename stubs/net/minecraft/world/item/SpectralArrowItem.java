// Stand-in for Minecraft's SpectralArrowItem: makes a spectral arrow.
package net.minecraft.world.item;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.SpectralArrow;
import net.minecraft.world.level.Level;
public class SpectralArrowItem extends ArrowItem {
  public SpectralArrowItem(Properties p) { super(p); }
  public AbstractArrow m_6394_(Level level, ItemStack s, LivingEntity shooter) { return new SpectralArrow(level, shooter); }
}
