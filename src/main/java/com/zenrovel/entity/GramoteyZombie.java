package com.zenrovel.entity;

import com.zenrovel.SZConfig;
import com.zenrovel.entity.goal.GramoteyGoal;
import com.zenrovel.registry.ModSounds;

import javax.annotation.Nullable;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySelector;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

/**
 * A harmless special zombie: she never fights, picks nothing up, neither calls nor
 * answers a horde, and giggles now and then when a player is near.
 */
public class GramoteyZombie extends SpecialZombieBase {
    /// Giggles if a player is within this range
    public static final double GIGGLE_RANGE = 24.0;
    /**
     * The next delay is drawn from 60 to 120 ticks inclusive, 3 to 6 seconds, hence the +1 on the
     * random bound.
     */
    private static final int GIGGLE_MIN = 60, GIGGLE_MAX = 120; // interval, in ticks
    /**
     * Starts at the minimum, so the first giggle check comes 60 ticks after spawn.
     */
    private int giggleIn = GIGGLE_MIN; // ticks until she giggles again
    public static final byte ACT_NONE = 0, ACT_WRITE = 1, ACT_FLEE = 2;
    private static final EntityDataAccessor<Byte> DATA_ACT =
            SynchedEntityData.m_135353_(GramoteyZombie.class, EntityDataSerializers.f_135027_);

    /**
     * Client-side tick of the last giggle; the large negative start keeps a fresh entity from
     * looking as if it just giggled.
     */
    public int giggleTick = -1000;
    /**
     * Entity event id; it must not clash with ids the parent classes handle, which pass on to
     * super.
     */
    private static final byte GIGGLE_EVENT = 72;

    public GramoteyZombie(EntityType<? extends GramoteyZombie> type, Level level) {
        super(type, level);
        // Experience dropped on death.
        this.f_21364_ = 3;
        m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42614_));
        m_8061_(EquipmentSlot.OFFHAND, new ItemStack(Items.f_42402_));
        // A drop chance of zero keeps the held items from ever dropping.
        m_21409_(EquipmentSlot.MAINHAND, 0.0f);
        m_21409_(EquipmentSlot.OFFHAND, 0.0f);
        m_21553_(false);
        // Recomputes the hitbox, since this zombie always reports itself as a baby.
        m_6210_();
    }

    public static AttributeSupplier.Builder m_34328_() {
        return Zombie.m_34328_()
                .m_22268_(Attributes.f_22276_, 12.0)
                .m_22268_(Attributes.f_22279_, 0.32)
                .m_22268_(Attributes.f_22284_, 0.0)
                .m_22268_(Attributes.f_22281_, 0.0)
                .m_22268_(Attributes.f_22277_, 32.0)
                .m_22268_(Attributes.f_22287_, 0.0);
    }

    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(0, new GramoteyGoal(this));
        this.f_21345_.m_25352_(7, new WaterAvoidingRandomStrollGoal(this, 0.8));
        this.f_21345_.m_25352_(8, new LookAtPlayerGoal(this, Player.class, 8.0f));
        this.f_21345_.m_25352_(8, new RandomLookAroundGoal(this));
    }

    // ---- the giggle ------------------------------------------------------
    /** Server tick: every 3-6 seconds, giggle if a player is within range. */
    @Override
    public void m_8107_() {
        super.m_8107_();
        // Runs on the server only; the countdown pauses while she is dead.
        if (m_9236_().f_46443_ || !m_6084_()) return;
        if (--giggleIn <= 0) {
            // The timer resets even when nobody is near, so a player arriving waits up to one full
            // interval.
            giggleIn = GIGGLE_MIN + m_217043_().m_188503_(GIGGLE_MAX - GIGGLE_MIN + 1);
            // only when a player is close enough to hear it
            Player heard = m_9236_().m_5788_(m_20185_(), m_20186_(), m_20189_(),
                    GIGGLE_RANGE, EntitySelector.f_20408_);
            if (heard != null) giggle();
        }
    }

    /** Plays the giggle and tells clients about it through an entity event. */
    public void giggle() {
        m_9236_().m_6263_(null, m_20185_(), m_20186_(), m_20189_(), ModSounds.GRAMOTEY_GIGGLE.get(),
                SoundSource.HOSTILE, 0.8f, 1.7f + m_217043_().m_188501_() * 0.2f);
        m_9236_().m_7605_(this, GIGGLE_EVENT);
        // Counts every giggle, whichever path calls this method.
        SZConfig.testGiggles++;
    }

    @Override
    public void m_7822_(byte id) {
        if (id == GIGGLE_EVENT) {
            // Records the client tick so the model can time its giggle animation.
            giggleTick = f_19797_;
        } else {
            super.m_7822_(id);
        }
    }

    // ---- act state, synced for the model ---------------------------------
    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(DATA_ACT, ACT_NONE);
    }

    /** The active scene (ACT_*). */
    public byte act() {
        return this.f_19804_.m_135370_(DATA_ACT);
    }

    public void setAct(byte act) {
        // Writes only on change so that synced data isn't marked dirty every tick.
        if (act() != act) this.f_19804_.m_135381_(DATA_ACT, act);
    }

    // ---- won't actually fight --------------------------------
    /** Always counts as a baby. */
    @Override
    public boolean m_6162_() { return true; }

    @Override
    protected boolean m_5884_() { return false; }

    @Override
    public void m_6710_(@Nullable LivingEntity target) {
        // never takes a target
        super.m_6710_(null);
    }

    @Override
    public boolean m_7327_(Entity target) {
        return false; // her attacks never land
    }

    @Override
    public boolean canHit(LivingEntity target) {
        return false;
    }

    // never wants to pick anything up
    @Override
    public boolean m_7243_(ItemStack stack) { return false; }

    @Override
    public boolean callsHorde() {
        return false;
    }

    @Override
    public boolean answersCalls() {
        return false;
    }
}
