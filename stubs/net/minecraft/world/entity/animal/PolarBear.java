// Stand-in for Minecraft's PolarBear: a plain wandering animal.
package net.minecraft.world.entity.animal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.*;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.*;
import net.minecraft.world.level.Level;
public class PolarBear extends Animal {
    public PolarBear(EntityType<? extends PolarBear> type, Level level) { super(type, level); }
    /**
     * Only a stroll goal here; Minecraft's polar bear also attacks, panics and defends its cubs.
     */
    @Override protected void m_8099_() { f_21345_.m_25352_(5, new WaterAvoidingRandomStrollGoal(this, 1.0)); }
    public static AttributeSupplier.Builder m_29560_() { return Mob.m_21552_().m_22268_(Attributes.f_22276_, 30.0).m_22268_(Attributes.f_22277_, 20.0).m_22268_(Attributes.f_22279_, 0.25).m_22268_(Attributes.f_22281_, 6.0); }
    @Override public PolarBear m_142606_(ServerLevel level, AgeableMob other) { return (PolarBear) m_6095_().m_20615_(level); }
    @Override public boolean m_6898_(ItemStack s) { return false; }
}
