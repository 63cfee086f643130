/*
 * Registers four status effects under "zenrovel", each created through its class's no-argument
 * constructor when the effect registry fires. Other code reads them through these RegistryObject
 * fields once they are registered.
 */
package com.zenrovel.registry;

import com.zenrovel.effect.StunnedEffect;
import com.zenrovel.effect.TrippedEffect;
import com.zenrovel.hunter.FrightenedEffect;
import com.zenrovel.hunter.HolyEffect;

import net.minecraft.world.effect.MobEffect;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** Status effects this mod adds. */
public final class ModEffects {
    public static final DeferredRegister<MobEffect> EFFECTS =
            DeferredRegister.create(ForgeRegistries.MOB_EFFECTS, "zenrovel");

    public static final RegistryObject<MobEffect> STUNNED = EFFECTS.register(
            "stunned", StunnedEffect::new);

    public static final RegistryObject<MobEffect> TRIPPED = EFFECTS.register(
            "tripped", TrippedEffect::new);

    /**
     * HOLY and FRIGHTENED come from the hunter package, the other two from the effect package; the
     * ids, not the field names, are the saved keys.
     */
    public static final RegistryObject<MobEffect> HOLY = EFFECTS.register(
            "holy", HolyEffect::new);

    public static final RegistryObject<MobEffect> FRIGHTENED = EFFECTS.register(
            "frightened", FrightenedEffect::new);

    private ModEffects() {}
}
