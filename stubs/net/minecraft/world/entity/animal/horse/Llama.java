// Stand-in for Minecraft's Llama (no spitting in the stand-in).
package net.minecraft.world.entity.animal.horse;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
/**
 * No strength, carpet or spit here, unlike Minecraft's llama.
 */
public class Llama extends AbstractChestedHorse {
    public Llama(EntityType<? extends Llama> type, Level level) { super(type, level); }
    public static AttributeSupplier.Builder m_31167_() { return m_30501_().m_22268_(Attributes.f_22277_, 40.0); }
}
