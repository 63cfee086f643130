package com.zenrovel.warrior;

import com.zenrovel.SZConfig;
import com.zenrovel.ai.ZombieMind;
import com.zenrovel.registry.ModSounds;

import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3f;

/**
 * A warrior's last stand: when a hit leaves it alive at or below the configured share of its max health it
 * surges — faster, harder-hitting, harder to knock back — until it heals to {@link #HEAL_TO} of its max
 * health or warriors are switched off. The flag lives in the persistent data, so a surge survives a save.
 */
public final class Berserk {

    private Berserk() {}

    // --- the surge -------------------------------------------------------------------------------------

    /** Persistent-data key; holds {@link #LOOTER} if the mob could pick up loot before the surge, else 1. */
    public static final String FLAG = "zenrovel_berserk";

    public static final byte LOOTER = 2;

    /** Share of max health at which the surge ends. */
    public static final double HEAL_TO = 0.6;

    /** Stable UUIDs, so a reload of the world does not stack a second surge on one still remembered. */
    public static final UUID SPEED_ID = UUID.fromString("5b0d8a39-2f0b-4c8e-9a41-7f3c1d2e8801");
    public static final UUID DAMAGE_ID = UUID.fromString("5b0d8a39-2f0b-4c8e-9a41-7f3c1d2e8802");
    public static final UUID KNOCKBACK_ID = UUID.fromString("5b0d8a39-2f0b-4c8e-9a41-7f3c1d2e8803");

    /**
     * The surge flag is read as a boolean, so both stored values, 1 and LOOTER, count as surging.
     */
    public static boolean is(Mob mob) {
        return mob.getPersistentData().m_128471_(FLAG);
    }

    /**
     * Reads the flag straight from saved entity data, where persistent data sits under the
     * "ForgeData" compound, so no live mob is needed.
     */
    public static boolean saved(CompoundTag entityNbt) {
        return entityNbt.m_128469_("ForgeData").m_128471_(FLAG);
    }

    /** Starts the surge when this hit leaves the mob alive at or below the configured share of its max health. */
    public static void onDamage(Mob mob, float amount) {
        // The share is a percentage; zero or less switches the surge off entirely.
        int share = SZConfig.warriorBerserkHealth();
        if (share <= 0
                || !(mob.m_9236_() instanceof ServerLevel level)
                || WarriorKind.of(mob) == null
                || is(mob)) return;                      // already surging — do not stack it
        // Health after this hit, computed before the damage lands. With 20 max health and a share
        // of 25, a hit leaving 5 or less (but above 0) starts the surge.
        float after = mob.m_21223_() - amount;
        if (after <= 0 || after > mob.m_21233_() * share / 100f) return;
        start(level, mob);
    }

    public static void start(ServerLevel level, Mob mob) {
        // Read before anything changes, so the shield throw is decided by the warrior kind alone.
        boolean shield = WarriorKind.of(mob) == WarriorKind.SHIELDBEARER;
        // The modifier helper skips any modifier already present by UUID, so a repeated start
        // never stacks a bonus.
        add(mob, Attributes.f_22279_, SPEED_ID, "Berserk speed", 0.3, AttributeModifier.Operation.MULTIPLY_BASE);
        add(mob, Attributes.f_22281_, DAMAGE_ID, "Berserk damage", 3, AttributeModifier.Operation.ADDITION);
        add(mob, Attributes.f_22278_, KNOCKBACK_ID, "Berserk footing", 0.5, AttributeModifier.Operation.ADDITION);
        // Remember whether the mob could pick up loot, so stop() can hand it back.
        mob.getPersistentData().m_128344_(FLAG, mob.m_21531_() ? LOOTER : (byte) 1);
        mob.m_21553_(false);                     // it is not stopping to pick up
        if (shield) throwShield(level, mob);
        if (!mob.m_20067_()) level.m_6263_(null, mob.m_20185_(), mob.m_20186_(), mob.m_20189_(),
                ModSounds.CAPTAIN_RAGE.get(), SoundSource.HOSTILE, 0.5f, 1.6f);
        level.m_8767_(ParticleTypes.f_123792_, mob.m_20185_(), mob.m_20186_() + mob.m_20206_() * 0.8, mob.m_20189_(),
                6, 0.4, 0.3, 0.4, 0.0);
        ZombieMind mind = ZombieMind.get(mob);
        if (mind != null) {
            WarriorState st = WarriorState.of(mind);
            st.berserk = true;
            // The first red puff comes a second after the start.
            st.nextPuff = level.m_46467_() + 20;
        }
    }

    /** Drops the off-hand shield and knocks it out ahead of or behind the mob, at random. */
    private static void throwShield(ServerLevel level, Mob mob) {
        // The off-hand stack is read before the slot is cleared; it is the item that gets knocked
        // out.
        mob.m_5810_();
        ItemStack thrown = mob.m_21206_();
        mob.m_8061_(EquipmentSlot.OFFHAND, ItemStack.f_41583_);
        Parry.knockOut(level, mob.m_20185_(), mob.m_20186_() + mob.m_20206_() * 0.5, mob.m_20189_(),
                Math.toRadians(mob.m_146908_() + (mob.m_217043_().m_188499_() ? 0f : 180f)),
                thrown, level.m_46467_());
    }

    /** Roll the surge back. Safe to call on a mob that does not hold one. */
    public static void stop(Mob mob) {
        remove(mob, Attributes.f_22279_, SPEED_ID);
        remove(mob, Attributes.f_22281_, DAMAGE_ID);
        remove(mob, Attributes.f_22278_, KNOCKBACK_ID);
        // Reading a missing flag gives 0, so only a mob that was a looter before the surge gets
        // loot pickup back.
        if (mob.getPersistentData().m_128445_(FLAG) == LOOTER) mob.m_21553_(true);
        mob.getPersistentData().m_128473_(FLAG);
        ZombieMind mind = ZombieMind.get(mob);
        if (mind != null && mind.warrior != null) {
            mind.warrior.berserk = false;
        }
    }

    /** A mind attached to a mob that is already surging picks the surge up again. */
    public static void onBrains(Mob mob, ZombieMind mind) {
        // Attribute modifiers and the flag persist with the mob, but the state on a new mind does
        // not; this restores it.
        if (is(mob)) WarriorState.of(mind).berserk = true;
    }

    /** Once a second: ends the surge when healed or warriors are off, otherwise keeps the shield off and glows red. */
    public static void tick(Mob mob, WarriorState st, long now) {
        if (!st.berserk) return;
        // Runs at most once every 20 ticks; checking off the level also keeps this on the server
        // side only.
        if (now < st.nextPuff || !(mob.m_9236_() instanceof ServerLevel level))
            return;
        st.nextPuff = now + 20;
        // Ends at 60% of max health, well above the start share, so the surge does not flicker on
        // and off near the threshold.
        if (!SZConfig.warriors() || mob.m_21223_() >= mob.m_21233_() * HEAL_TO) {
            stop(mob);
            return;
        }
        // Throws away any shield picked up again during the surge.
        if (WarriorKind.isShield(mob.m_21206_())) throwShield(level, mob);
        level.m_8767_(RED, mob.m_20185_(), mob.m_20186_() + mob.m_20206_() * 0.6, mob.m_20189_(),
                3, 0.25, 0.3, 0.25, 0.0);
    }

    private static final DustParticleOptions RED = new DustParticleOptions(new Vector3f(0.75f, 0.05f, 0.05f), 1.4f);

    private static void add(Mob mob, Attribute attr, UUID id, String name, double amount, AttributeModifier.Operation op) {
        AttributeInstance inst = mob.m_21051_(attr);
        if (inst != null && inst.m_22111_(id) == null) inst.m_22125_(new AttributeModifier(id, name, amount, op));
    }

    private static void remove(Mob mob, Attribute attr, UUID id) {
        AttributeInstance inst = mob.m_21051_(attr);
        if (inst != null) inst.m_22120_(id);
    }
}
