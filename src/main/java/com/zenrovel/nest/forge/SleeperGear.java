package com.zenrovel.nest.forge;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Reads and writes the equipment, drop chances and health stored in a
 * mob's saved NBT.
 */
public final class SleeperGear {

    private static final String MAX_HEALTH = "minecraft:generic.max_health";

    private SleeperGear() {
    }

    /** The per-slot NBT list pair: hands keep two entries, armor four. */
    private static String items(EquipmentSlot slot) {
        // Both lists are indexed by the slot's index within its type.
        return slot.m_20743_() == EquipmentSlot.Type.HAND ? "HandItems" : "ArmorItems";
    }

    private static String chances(EquipmentSlot slot) {
        return slot.m_20743_() == EquipmentSlot.Type.HAND ? "HandDropChances" : "ArmorDropChances";
    }

    private static int size(EquipmentSlot slot) {
        return slot.m_20743_() == EquipmentSlot.Type.HAND ? 2 : 4;
    }

    /**
     * What the mob holds or wears in {@code slot}, or an empty stack.
     */
    public static ItemStack get(CompoundTag nbt, EquipmentSlot slot) {
        CompoundTag t = slotTag(nbt, slot);
        // A missing list entry and an empty tag read the same as an empty slot.
        return t == null || emptyTag(t) ? ItemStack.f_41583_ : ItemStack.m_41712_(t);
    }

    public static boolean isEmpty(CompoundTag nbt, EquipmentSlot slot) {
        CompoundTag t = slotTag(nbt, slot);
        return t == null || emptyTag(t);
    }

    public static ItemStack[] get(CompoundTag nbt, EquipmentSlot[] slots) {
        ItemStack[] out = new ItemStack[slots.length];
        for (int i = 0; i < slots.length; i++) {
            out[i] = get(nbt, slots[i]);
        }
        return out;
    }

    private static CompoundTag slotTag(CompoundTag nbt, EquipmentSlot slot) {
        ListTag list = nbt.m_128437_(items(slot), 10);
        int i = slot.m_20749_();
        // A short or missing list reads as an empty slot rather than failing on the index.
        return i < list.size() ? list.m_128728_(i) : null;
    }

    private static boolean emptyTag(CompoundTag t) {
        // A count of 0 or less, an unparsable id, or an id that resolves to air all mean empty.
        if (t.m_128445_("Count") <= 0) {
            return true;
        }
        ResourceLocation id = ResourceLocation.m_135820_(t.m_128461_("id"));
        return id == null || BuiltInRegistries.f_257033_.m_7745_(id) == Items.f_41852_;
    }

    public static float dropChance(CompoundTag nbt, EquipmentSlot slot) {
        ListTag list = nbt.m_128437_(chances(slot), 5);
        int i = slot.m_20749_();
        // 0.085 is the default drop chance for a slot the list does not cover; set() pads with the
        // same value.
        return i < list.size() ? list.m_128775_(i) : 0.085F;
    }

    /**
     * Put {@code stack} in {@code slot}. An air stack is an empty slot.
     */
    public static void set(CompoundTag nbt, EquipmentSlot slot, ItemStack stack, float dropChance) {
        int size = size(slot);
        int i = slot.m_20749_();
        ListTag list = nbt.m_128437_(items(slot), 10);
        // The list is padded to full length so the slot's index exists, and empty entries stand
        // for unused slots.
        while (list.size() < size) {
            list.add(new CompoundTag());
        }
        list.set(i, stack.m_41619_() ? new CompoundTag() : stack.m_41739_(new CompoundTag()));
        nbt.m_128365_(items(slot), list);

        ListTag drops = nbt.m_128437_(chances(slot), 5);
        while (drops.size() < size) {
            drops.add(FloatTag.m_128566_(0.085F));
        }
        drops.set(i, FloatTag.m_128566_(dropChance));
        nbt.m_128365_(chances(slot), drops);
    }

    /** The saved health when there is one, else the maximum. */
    public static float health(CompoundTag nbt) {
        // 99 matches any numeric tag type, so a Health stored as an int or a double is still read.
        return nbt.m_128425_("Health", 99)
                ? nbt.m_128457_("Health")
                : maxHealth(nbt);
    }

    /** The mob's maximum health: recomputed from the saved max-health
     *  attribute and its modifiers (operation 0 adds, 1 multiplies the base,
     *  any other multiplies the total), else the type's default, else 20. */
    public static float maxHealth(CompoundTag nbt) {
        for (Tag t : nbt.m_128437_("Attributes", 10)) {
            CompoundTag a = (CompoundTag) t;
            if (!MAX_HEALTH.equals(a.m_128461_("Name"))) {
                continue;
            }
            double base = a.m_128459_("Base");
            double add = 0;
            double multiplyBase = 0;
            double multiplyTotal = 1;
            for (Tag m : a.m_128437_("Modifiers", 10)) {
                CompoundTag mod = (CompoundTag) m;
                double amount = mod.m_128459_("Amount");
                switch (mod.m_128451_("Operation")) {
                    case 0 -> add += amount;
                    case 1 -> multiplyBase += amount;
                    default -> multiplyTotal *= 1 + amount;
                }
            }
            // Floored at 1, so modifiers that sum negative never produce zero or negative max
            // health. For example, base 20, +4 added and +0.5 on the base gives 36.
            return (float) Math.max(1, (base + add) * (1 + multiplyBase) * multiplyTotal);
        }
        // An unknown or missing type id falls back to 20.
        EntityType<?> type = EntityType.m_20632_(nbt.m_128461_("id")).orElse(null);
        return type != null && DefaultAttributes.m_22301_(type)
                ? (float) DefaultAttributes.m_22297_(type).m_22253_(Attributes.f_22276_)
                : 20.0F;
    }

    /** Stores {@code hp}, clamped between 0 and the maximum health. */
    public static void setHealth(CompoundTag nbt, float hp) {
        // Reads maxHealth from this NBT, so the clamp follows its saved attributes.
        nbt.m_128350_("Health", Math.max(0, Math.min(maxHealth(nbt), hp)));
    }

    /** Whether this mob burns in daylight. */
    public static boolean burnsInDaylight(CompoundTag nbt) {
        // Any id other than these two, even a mob that does not burn, is treated as burning.
        String id = nbt.m_128461_("id");
        // husks and zombified piglins don't burn
        return !"minecraft:husk".equals(id) && !"minecraft:zombified_piglin".equals(id);
    }
}
