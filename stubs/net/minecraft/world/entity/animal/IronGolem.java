// Stand-in for Minecraft's IronGolem: guards villagers, hits monsters hard and throws them up; player-built golems spare players.
package net.minecraft.world.entity.animal;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.*;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
public class IronGolem extends AbstractGolem {
    private int f_28831_;
    private boolean playerCreated;
    public IronGolem(EntityType<? extends IronGolem> type, Level level) { super(type, level); }
    /**
     * Minecraft's golem also strolls in and defends its village, offers flowers and angers at
     * players who hit it; none of those goals are added here.
     */
    @Override protected void m_8099_() {
        f_21345_.m_25352_(1, new MeleeAttackGoal(this, 1.0, true));
        f_21345_.m_25352_(2, new MoveTowardsRestrictionGoal(this, 0.9));
        f_21345_.m_25352_(6, new WaterAvoidingRandomStrollGoal(this, 0.6));
        f_21345_.m_25352_(7, new LookAtPlayerGoal(this, Player.class, 6.0F));
        f_21345_.m_25352_(8, new RandomLookAroundGoal(this));
        f_21346_.m_25352_(2, new HurtByTargetGoal(this));
        f_21346_.m_25352_(3, new NearestAttackableTargetGoal<>(this, Mob.class, 5, false, false, e -> e instanceof Enemy && !(e instanceof Creeper)));
    }
    public static AttributeSupplier.Builder m_28883_() {
        return Mob.m_21552_().m_22268_(Attributes.f_22276_, 100.0).m_22268_(Attributes.f_22279_, 0.25).m_22268_(Attributes.f_22278_, 1.0).m_22268_(Attributes.f_22281_, 15.0);
    }
    @Override public void m_8107_() { super.m_8107_(); if (f_28831_ > 0) --f_28831_; }
    @Override public boolean m_6779_(LivingEntity t) { return !(playerCreated && t instanceof Player) && !(t instanceof Creeper) && super.m_6779_(t); }
    /**
     * Unlike Minecraft, this attack plays no sound and applies no enchantment effects on a hit.
     */
    @Override public boolean m_7327_(Entity e) {
        f_28831_ = 10;
        m_9236_().m_7605_(this, (byte) 4);
        float dmg = (float) m_21133_(Attributes.f_22281_);
        float f = (int) dmg > 0 ? dmg / 2.0F + f_19796_.m_188503_((int) dmg) : dmg;
        boolean hit = e.m_6469_(m_269291_().m_269333_(this), f);
        if (hit) e.m_20256_(e.m_20184_().m_82520_(0.0, 0.4, 0.0));
        return hit;
    }
    @Override public void m_7380_(CompoundTag t) { super.m_7380_(t); t.m_128379_("PlayerCreated", playerCreated); }
    @Override public void m_7378_(CompoundTag t) { super.m_7378_(t); playerCreated = t.m_128471_("PlayerCreated"); }
}
