// Stand-in for Minecraft's Minecart: the rideable cart.
package net.minecraft.world.entity.vehicle;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
public class Minecart extends AbstractMinecart {
    public Minecart(EntityType<?> type, Level level) { super(type, level); }
    public Minecart(Level level, double x, double y, double z) { super(EntityType.f_20469_, level, x, y, z); }
    @Override protected Item m_213728_() { return Items.f_42449_; }
}
