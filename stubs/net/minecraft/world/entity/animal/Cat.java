// Stand-in for Minecraft's Cat: a tamable animal that wanders and sits when told.
package net.minecraft.world.entity.animal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.*;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.*;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
public class Cat extends TamableAnimal {
    public Cat(EntityType<? extends Cat> type, Level level) { super(type, level); }
    /**
     * Minecraft's cat also has tempt, follow-owner, bed, block-sitting, attack and breed goals and
     * rabbit and turtle targets; four are kept here.
     */
    @Override protected void m_8099_() {
        f_21345_.m_25352_(1, new FloatGoal(this));
        f_21345_.m_25352_(2, new SitWhenOrderedToGoal(this));
        f_21345_.m_25352_(11, new WaterAvoidingRandomStrollGoal(this, 0.8, 1.0E-5F));
        f_21345_.m_25352_(12, new LookAtPlayerGoal(this, Player.class, 10.0F));
    }
    public static AttributeSupplier.Builder m_28168_() { return Mob.m_21552_().m_22268_(Attributes.f_22276_, 10.0).m_22268_(Attributes.f_22279_, 0.3).m_22268_(Attributes.f_22281_, 3.0); }
    public void m_28167_() {}
    @Override public Cat m_142606_(ServerLevel level, AgeableMob other) { return (Cat) m_6095_().m_20615_(level); }
    @Override public boolean m_6898_(ItemStack s) { return false; }
}
