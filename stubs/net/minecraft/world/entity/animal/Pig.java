// Stand-in for Minecraft's Pig: a farm animal that wanders and looks at players, breeds when fed; produce is not simulated.
package net.minecraft.world.entity.animal;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.*;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
public class Pig extends Animal {
    public Pig(EntityType<? extends Pig> type, Level level) { super(type, level); }
    /**
     * Minecraft's pig also panics when hurt, follows players holding its food and follows its
     * parent; none of these goals are set here.
     */
    @Override protected void m_8099_() {
        f_21345_.m_25352_(0, new FloatGoal(this));
        f_21345_.m_25352_(2, new BreedGoal(this, 1.0));
        f_21345_.m_25352_(5, new WaterAvoidingRandomStrollGoal(this, 1.0));
        f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 6.0F));
        f_21345_.m_25352_(7, new RandomLookAroundGoal(this));
    }
    /**
     * Minecraft gives pigs a movement speed of 0.25, not 0.2.
     */
    public static AttributeSupplier.Builder m_29503_() { return Mob.m_21552_().m_22268_(Attributes.f_22276_, 10.0).m_22268_(Attributes.f_22279_, 0.2); }
    @Override public Pig m_142606_(ServerLevel level, AgeableMob other) { return (Pig) m_6095_().m_20615_(level); }
    @Override public boolean m_6898_(ItemStack s) { return s.m_150930_(Items.f_42619_) || s.m_150930_(Items.f_42620_) || s.m_150930_(Items.f_42732_); }
}
