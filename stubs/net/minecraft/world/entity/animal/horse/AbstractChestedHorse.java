// Stand-in for Minecraft's AbstractChestedHorse: a horse that can carry a chest.
package net.minecraft.world.entity.animal.horse;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
/**
 * No chest flag or chest slots here, unlike Minecraft's chested horse.
 */
public abstract class AbstractChestedHorse extends AbstractHorse {
    protected AbstractChestedHorse(EntityType<? extends AbstractChestedHorse> type, Level level) { super(type, level); }
    public static AttributeSupplier.Builder m_30501_() { return m_30627_().m_22268_(Attributes.f_22279_, 0.175F).m_22268_(Attributes.f_22288_, 0.5); }
}
