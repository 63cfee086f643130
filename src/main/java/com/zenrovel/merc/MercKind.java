package com.zenrovel.merc;

import com.zenrovel.SZConfig;

import net.minecraft.world.entity.EquipmentSlot;

/**
 * MercKind — what a mercenary is: his class's natural armor and knockback resistance, his
 * starting kit, and whether melee is his job.
 */
public enum MercKind {
    CROSSBOWMAN(2, 0.2),
    MAN_AT_ARMS(6, 0.5),
    MEDIC(2, 0.1),
    ENGINEER(4, 0.3),
    STANDARD_BEARER(6, 0.6),
    SAPPER(4, 0.3),
    NBHEV(4, 0.6),
    BLIMEY(2, 0.3);

    /** Armor and knockback resistance of a Man-at-Arms when his skills are enabled. */
    public static final double ARMS_ARMOR = 10.0;
    public static final double ARMS_KNOCKBACK = 0.9;

    public final double armor;
    public final double knockbackResistance;

    MercKind(double armor, double knockbackResistance) {
        this.armor = armor;
        this.knockbackResistance = knockbackResistance;
    }

    /** Base armor; the Man-at-Arms gets {@link #ARMS_ARMOR} when his skills are enabled. */
    public double naturalArmor() {
        // The config is read on every call, so toggling the skills changes armour without
        // recreating the entity.
        return this == MAN_AT_ARMS && SZConfig.mercsManAtArmsSkills() ? ARMS_ARMOR : armor;
    }

    /** Knockback resistance; the Man-at-Arms gets {@link #ARMS_KNOCKBACK} when his skills are enabled. */
    public double knockback() {
        return this == MAN_AT_ARMS && SZConfig.mercsManAtArmsSkills() ? ARMS_KNOCKBACK : knockbackResistance;
    }

    /** Lower-case name of the kind. */
    public String id() {
        return name().toLowerCase(java.util.Locale.ROOT);
    }

    /** Whether this man closes with steel as his normal job. */
    public boolean melee() {
        return this != CROSSBOWMAN && this != MEDIC;
    }

    /** Whether this kind is one of ENGINEER, STANDARD_BEARER or SAPPER. */
    public boolean added() {
        // Depends on declaration order: ENGINEER, STANDARD_BEARER and SAPPER must stay side by
        // side; reordering the constants changes this and any stored ordinals.
        return ordinal() >= ENGINEER.ordinal() && ordinal() <= SAPPER.ordinal();
    }

    /** The secret kinds, NBHEV and BLIMEY. */
    public boolean secret() {
        return this == NBHEV || this == BLIMEY;
    }

    /** The nickname of a secret kind; null for the others. */
    @javax.annotation.Nullable
    public String nick() {
        return this == NBHEV ? "NBHEV" : this == BLIMEY ? "blimey" : null;
    }

    /** Every word this man answers to, first one canonical; empty for the non-secret kinds. */
    public java.util.List<String> words() {
        return this == NBHEV ? java.util.List.of("NBHEV", "Ролан")
             : this == BLIMEY ? java.util.List.of("blimey") : java.util.List.of();
    }

    /** Safe reverse lookup for entity data — an unknown ordinal reads as CROSSBOWMAN. */
    public static MercKind of(int ordinal) {
        // Stored as an ordinal, so adding or reordering constants changes what saved data reads
        // as; out-of-range values fall back to CROSSBOWMAN.
        return ordinal < 0 || ordinal >= values().length ? CROSSBOWMAN : values()[ordinal];
    }

    /** The class kit for this man in {@code slot}; empty where the kind has none. */
    public net.minecraft.world.item.ItemStack kit(EquipmentSlot slot) {
        return switch (this) {
            // Each call makes a new stack, so callers can change it freely.
            case CROSSBOWMAN -> slot == EquipmentSlot.MAINHAND ? new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.f_42717_)
                    : net.minecraft.world.item.ItemStack.f_41583_;
            case MAN_AT_ARMS -> slot == EquipmentSlot.MAINHAND ? new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.f_42383_)
                    : slot == EquipmentSlot.OFFHAND ? new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.f_42740_)
                    : net.minecraft.world.item.ItemStack.f_41583_;
            case MEDIC -> net.minecraft.world.item.ItemStack.f_41583_;
            case ENGINEER -> slot == EquipmentSlot.MAINHAND ? new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.f_42386_)
                    : net.minecraft.world.item.ItemStack.f_41583_;
            case STANDARD_BEARER -> slot == EquipmentSlot.MAINHAND ? new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.f_42383_)
                    : slot == EquipmentSlot.OFFHAND ? new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.f_42660_)
                    : net.minecraft.world.item.ItemStack.f_41583_;
            case SAPPER -> slot == EquipmentSlot.MAINHAND ? new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.f_42384_)
                    : net.minecraft.world.item.ItemStack.f_41583_;
            case NBHEV, BLIMEY -> net.minecraft.world.item.ItemStack.f_41583_;
        };
    }
}
