// Stand-in for Minecraft's TagKey: a named tag of one registry.
package net.minecraft.tags;
import net.minecraft.core.Registry;
import net.minecraft.resources.*;
public record TagKey<T>(ResourceKey<? extends Registry<T>> f_203867_, ResourceLocation f_203868_) {
  public static <T> TagKey<T> m_203882_(ResourceKey<? extends Registry<T>> reg, ResourceLocation loc) { return new TagKey<>(reg, loc); }
  public boolean m_207645_(ResourceKey<? extends Registry<?>> reg) { return f_203867_.equals(reg); }
  public String toString() { return "TagKey[" + f_203867_.m_135782_() + " / " + f_203868_ + "]"; }
}
