// Stand-in for Minecraft's WritableRegistry: a registry that accepts new entries.
package net.minecraft.core;
import com.mojang.serialization.Lifecycle;
import net.minecraft.resources.ResourceKey;
public interface WritableRegistry<T> extends Registry<T> {
  Holder.Reference<T> m_255290_(ResourceKey<T> k, T v, Lifecycle l);
}
