// Stand-in for Minecraft's DefaultedRegistry: a registry with a fallback entry.
package net.minecraft.core;
public interface DefaultedRegistry<T> extends Registry<T> { net.minecraft.resources.ResourceLocation m_122315_(); }
