// Stand-in for Minecraft's HolderGetter: look up holders and tags by key.
package net.minecraft.core;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import java.util.Optional;
public interface HolderGetter<T> {
  Optional<Holder.Reference<T>> m_254902_(ResourceKey<T> k);
  Optional<HolderSet.Named<T>> m_254901_(TagKey<T> t);
  default Holder.Reference<T> m_255043_(ResourceKey<T> k) { return m_254902_(k).orElseThrow(() -> new IllegalStateException("Missing element " + k)); }
  default HolderSet.Named<T> m_254956_(TagKey<T> t) { return m_254901_(t).orElseThrow(() -> new IllegalStateException("Missing tag " + t)); }
}
