// Stand-in for Minecraft's Wolf: a tamable neutral animal that bites whoever angers it; collar colour kept; no owner following.
package net.minecraft.world.entity.animal;
import net.minecraft.world.item.ItemStack;
import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.*;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.*;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.Level;
public class Wolf extends TamableAnimal implements NeutralMob {
    private static final EntityDataAccessor<Integer> f_30367_ = SynchedEntityData.m_135353_(Wolf.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> f_30368_ = SynchedEntityData.m_135353_(Wolf.class, EntityDataSerializers.f_135028_);
    @Nullable private UUID f_30366_;
    public Wolf(EntityType<? extends Wolf> type, Level level) { super(type, level); }
    /**
     * Minecraft's wolf also follows and defends its owner, begs, breeds, avoids llamas and hunts
     * sheep, rabbits, foxes and skeletons; none of those goals are set here.
     */
    @Override protected void m_8099_() {
        f_21345_.m_25352_(1, new FloatGoal(this));
        f_21345_.m_25352_(2, new SitWhenOrderedToGoal(this));
        f_21345_.m_25352_(4, new LeapAtTargetGoal(this, 0.4F));
        f_21345_.m_25352_(5, new MeleeAttackGoal(this, 1.0, true));
        f_21345_.m_25352_(8, new WaterAvoidingRandomStrollGoal(this, 1.0));
        f_21345_.m_25352_(10, new LookAtPlayerGoal(this, Player.class, 8.0F));
        f_21345_.m_25352_(10, new RandomLookAroundGoal(this));
        f_21346_.m_25352_(3, new HurtByTargetGoal(this).m_26044_());
    }
    public static AttributeSupplier.Builder m_30425_() { return Mob.m_21552_().m_22268_(Attributes.f_22279_, 0.3F).m_22268_(Attributes.f_22276_, 8.0).m_22268_(Attributes.f_22281_, 2.0); }
    @Override protected void m_8097_() { super.m_8097_(); f_19804_.m_135372_(f_30367_, DyeColor.RED.m_41060_()); f_19804_.m_135372_(f_30368_, 0); }
    public float m_30427_() { return m_21660_() ? 1.5393804F : m_21824_() ? (0.55F - (m_21233_() - m_21223_()) * 0.02F) * (float) Math.PI : (float) Math.PI / 5.0F; }
    public boolean m_30426_() { return false; }
    public float m_30446_(float partial) { return 1.0F; }
    public DyeColor m_30428_() { return DyeColor.m_41053_(f_19804_.m_135370_(f_30367_)); }
    public void m_30397_(DyeColor c) { f_19804_.m_135381_(f_30367_, c.m_41060_()); }
    @Override public int m_6784_() { return f_19804_.m_135370_(f_30368_); }
    @Override public void m_7870_(int t) { f_19804_.m_135381_(f_30368_, t); }
    /**
     * Anger lasts 400 to 799 ticks here, since nextInt(400) gives 0 to 399; Minecraft draws it
     * from 20 to 39 seconds, which is 400 to 780 ticks.
     */
    @Override public void m_6825_() { m_7870_(400 + f_19796_.m_188503_(400)); }
    @Nullable @Override public UUID m_6120_() { return f_30366_; }
    @Override public void m_6925_(@Nullable UUID u) { f_30366_ = u; }
    @Override public void m_8107_() { super.m_8107_(); if (!m_9236_().f_46443_ && m_6784_() > 0) { m_7870_(m_6784_() - 1); if (m_6784_() == 0 && m_5448_() != null && !m_21824_()) m_6710_(null); } }
    /**
     * Unlike Minecraft, a successful bite applies no enchantment effects.
     */
    @Override public boolean m_7327_(Entity e) { return e.m_6469_(m_269291_().m_269333_(this), (float) (int) m_21133_(Attributes.f_22281_)); }
    @Override public Wolf m_142606_(ServerLevel level, AgeableMob other) { Wolf w = (Wolf) m_6095_().m_20615_(level); if (w != null && m_21824_()) { w.m_21816_(m_21805_()); w.m_7105_(true); } return w; }
    @Override public void m_7380_(CompoundTag t) { super.m_7380_(t); t.m_128344_("CollarColor", (byte) m_30428_().m_41060_()); m_21678_(t); }
    @Override public void m_7378_(CompoundTag t) { super.m_7378_(t); if (t.m_128425_("CollarColor", 99)) m_30397_(DyeColor.m_41053_(t.m_128451_("CollarColor"))); m_147285_(m_9236_(), t); }
    @Override public boolean m_6898_(ItemStack s) { net.minecraft.world.food.FoodProperties f = s.getFoodProperties(this); return f != null && f.m_38746_(); }
}
