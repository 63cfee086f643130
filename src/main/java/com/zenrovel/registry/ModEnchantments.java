/*
 * Registers one enchantment, "hallowing" in the "zenrovel" namespace, built by Hallowing's
 * no-argument constructor when the enchantment registry fires.
 */
package com.zenrovel.registry;

import com.zenrovel.fort.Hallowing;

import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** Enchantments this mod adds. */
public final class ModEnchantments {
    public static final DeferredRegister<Enchantment> ENCHANTMENTS =
            DeferredRegister.create(ForgeRegistries.ENCHANTMENTS, "zenrovel");

    /**
     * Callers must wait for registration before calling get() on this handle.
     */
    public static final RegistryObject<Enchantment> HALLOWING = ENCHANTMENTS.register(
            "hallowing", Hallowing::new);

    private ModEnchantments() {}
}
