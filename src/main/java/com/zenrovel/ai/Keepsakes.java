package com.zenrovel.ai;

import com.zenrovel.ZenroVel;

import java.lang.reflect.Field;

import javax.annotation.Nullable;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

/**
 * Equipment whose drop chance is set above 1 counts as a keepsake, and dropAll drops every keepsake
 * a mob carries. The drop chances are read by reflection; if the fields can't be found, there are
 * no keepsakes.
 */
public final class Keepsakes {
    @Nullable
    private static final Field HAND_DROP_CHANCES = find("f_21347_");
    @Nullable
    private static final Field ARMOR_DROP_CHANCES = find("f_21348_");

    private Keepsakes() {
    }

    @Nullable
    private static Field find(String name) {
        try {
            return ObfuscationReflectionHelper.findField(Mob.class, name);
        } catch (RuntimeException e) {
            // A missing field leaves a null Field, and isKeepsake then returns false for every
            // slot.
            ZenroVel.LOGGER.warn("Smart Zombies: can't read drop chances ({}), keepsakes are handled the vanilla way", name, e);
            return null;
        }
    }

    public static boolean isKeepsake(Mob zombie, EquipmentSlot slot) {
        Field field = slot.m_20743_() == EquipmentSlot.Type.HAND ? HAND_DROP_CHANCES : ARMOR_DROP_CHANCES;
        // An empty slot is never a keepsake, whatever its drop chance.
        if (field == null || zombie.m_6844_(slot).m_41619_()) {
            return false;
        }
        try {
            // The index into the array comes from the slot, and the array is picked by slot type,
            // so hand and armour slots never share an index space.
            float chance = ((float[]) field.get(zombie))[slot.m_20749_()];
            // Only a chance strictly above 1 counts, so an ordinary guaranteed drop of exactly 1.0
            // is not a keepsake.
            return chance > 1.0F;
        } catch (IllegalAccessException e) {
            return false;
        }
    }

    public static void dropAll(Mob zombie) {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (isKeepsake(zombie, slot)) {
                ItemStack stack = zombie.m_6844_(slot);
                // The slot is emptied before the stack is spawned, so the same stack is never both
                // worn and dropped.
                zombie.m_8061_(slot, ItemStack.f_41583_);
                zombie.m_19983_(stack);
            }
        }
    }
}
