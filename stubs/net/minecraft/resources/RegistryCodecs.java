// Stand-in for Minecraft's RegistryCodecs: codec for a list of registry entries written as "#tag", one id, or a list of ids.
package net.minecraft.resources;
import com.mojang.serialization.*;
import net.minecraft.core.*;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import java.util.*;
public class RegistryCodecs {
  public static <E> Codec<HolderSet<E>> m_206277_(ResourceKey<? extends Registry<E>> key) {
    return new Codec<>() {
      // Minecraft's codec finds the registry through RegistryOps, while this stub always reads the
      // built-in registries, whatever ops it is given.
      @SuppressWarnings("unchecked") private Registry<E> reg() { return (Registry<E>)BuiltInRegistries.f_257047_.m_7745_(key.m_135782_()); }
      public <T> DataResult<HolderSet<E>> parse(DynamicOps<T> ops, T in) {
        DataResult<String> one = ops.getStringValue(in);
        if (one.result().isPresent()) {
          String s = one.result().get();
          if (s.startsWith("#")) return reg().m_203431_(TagKey.m_203882_(key, new ResourceLocation(s.substring(1)))).<DataResult<HolderSet<E>>>map(DataResult::success).orElseGet(() -> DataResult.error(() -> "Unknown tag " + s));
          return ref(s).map(h -> (HolderSet<E>)HolderSet.m_205809_(h));
        }
        return ops.getStream(in).flatMap(st -> { List<Holder<E>> l = new ArrayList<>(); for (T t : st.toList()) { DataResult<Holder<E>> h = ops.getStringValue(t).flatMap(this::ref); if (h.error().isPresent()) return DataResult.error(() -> h.error().get()); l.add(h.result().get()); } return DataResult.success(HolderSet.m_205800_(l)); });
      }
      private DataResult<Holder<E>> ref(String s) { return reg().m_203636_(ResourceKey.m_135785_(key, new ResourceLocation(s))).<DataResult<Holder<E>>>map(DataResult::success).orElseGet(() -> DataResult.error(() -> "Unknown registry element " + s)); }
      public <T> DataResult<T> encodeStart(DynamicOps<T> ops, HolderSet<E> v) {
        if (v instanceof HolderSet.Named<E> n) return DataResult.success(ops.createString("#" + n.m_203655_().f_203868_()));
        return DataResult.success(ops.createList(v.m_203614_().map(h -> ops.createString(h.m_203543_().map(k -> k.m_135782_().toString()).orElse("")))));
      }
    };
  }
}
