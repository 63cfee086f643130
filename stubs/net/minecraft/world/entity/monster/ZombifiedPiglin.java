// Stand-in for Minecraft's ZombifiedPiglin: a zombie of the nether (no anger sharing in the stand-in).
package net.minecraft.world.entity.monster;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
public class ZombifiedPiglin extends Zombie {
    public ZombifiedPiglin(EntityType<? extends ZombifiedPiglin> type, Level level) { super(type, level); }
    @Override protected boolean m_7586_() { return false; }
    public static AttributeSupplier.Builder m_34526_() { return Zombie.m_34328_().m_22268_(Attributes.f_22287_, 0.0).m_22268_(Attributes.f_22279_, 0.23).m_22268_(Attributes.f_22281_, 5.0); }
}
