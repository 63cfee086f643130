package com.zenrovel.entity;

import com.zenrovel.entity.goal.SmithWorkGoal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.ZombieAttackGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * Blacksmith Zombie — a sturdy, armored zombie that works at its {@link SmithWorkGoal} and only
 * notices players close by. It neither calls for a horde nor answers one.
 */
public class BlacksmithZombie extends SpecialZombieBase {

    /** Aggro radius (blocks). */
    public static final double AGGRO = 8.0;

    public BlacksmithZombie(EntityType<? extends BlacksmithZombie> type, Level level) {
        super(type, level);
        // Drops 8 experience, more than the Archer's 6, in line with its higher health and armor.
        this.f_21364_ = 8;
    }

    public static AttributeSupplier.Builder m_34328_() {
        return Zombie.m_34328_()
                .m_22268_(Attributes.f_22276_, 30.0D)     // 15 hearts
                .m_22268_(Attributes.f_22284_, 4.0D)      // 4 armor
                .m_22268_(Attributes.f_22281_, 5.0D)
                .m_22268_(Attributes.f_22279_, 0.22D)
                .m_22268_(Attributes.f_22278_, 0.4D)
                .m_22268_(Attributes.f_22277_, 16.0D)
                .m_22268_(Attributes.f_22287_, 0.0D);     // no reinforcements
    }

    @Override
    protected void m_8099_() {
        // There is no FloatGoal here, so in water the smith depends only on its default movement.
        this.f_21345_.m_25352_(2, new ZombieAttackGoal(this, 1.0D, false));
        // Melee sits at a higher priority than work, so a target takes it away from the work goal
        // whenever their controls overlap.
        this.f_21345_.m_25352_(3, new SmithWorkGoal(this));
        this.f_21345_.m_25352_(7, new WaterAvoidingRandomStrollGoal(this, 0.8D));
        this.f_21345_.m_25352_(8, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.f_21345_.m_25352_(8, new RandomLookAroundGoal(this));

        // Hits back when struck; otherwise only targets players within AGGRO blocks.
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        // Overriding the follow distance limits how far this goal searches for players, even
        // though FOLLOW_RANGE is 16. Targets gained through retaliation are not bound by this
        // 8-block radius.
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true) {
            @Override
            protected double m_7623_() {
                return AGGRO;
            }
        });
    }

    /** The smith never calls a horde. */
    @Override
    public boolean callsHorde() {
        return false;
    }

    /** The smith doesn't answer other zombies' calls. */
    @Override
    public boolean answersCalls() {
        return false;
    }

    /** Lower voice pitch than a regular zombie. */
    @Override
    public float m_6100_() {
        // Lowering the pitch by 0.2 still keeps the base voice pitch's random variation.
        return super.m_6100_() - 0.2F;
    }
}
