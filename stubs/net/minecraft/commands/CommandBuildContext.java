// Stand-in for Minecraft's CommandBuildContext: registry look-ups for argument types (items, blocks).
package net.minecraft.commands;
import net.minecraft.core.*;
import net.minecraft.resources.ResourceKey;
public interface CommandBuildContext {
  <T> HolderLookup<T> m_227133_(ResourceKey<? extends Registry<T>> registry);
  /**
   * The flags are ignored here; Minecraft's filters each registry lookup down to the enabled
   * features.
   */
  static CommandBuildContext m_255182_(HolderLookup.Provider p, net.minecraft.world.flag.FeatureFlagSet flags) { return m_255408_(p); }
  static CommandBuildContext m_255408_(HolderLookup.Provider p) { return new CommandBuildContext() { public <T> HolderLookup<T> m_227133_(ResourceKey<? extends Registry<T>> r) { return p.m_255025_(r); } }; }
}
