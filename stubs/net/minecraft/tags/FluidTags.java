// Stand-in for Minecraft's FluidTags: water and lava.
package net.minecraft.tags;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.material.Fluid;
public final class FluidTags {
  public static final TagKey<Fluid> f_13131_ = TagLoader.define(Registries.f_256808_, "water", "water", "flowing_water"),
    f_13132_ = TagLoader.define(Registries.f_256808_, "lava", "lava", "flowing_lava");
}
