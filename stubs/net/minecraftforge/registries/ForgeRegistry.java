// Stand-in for Forge's ForgeRegistry: a view over the vanilla registry of the same key (found among BuiltInRegistries' fields), or its own ordered map for Forge-only registries.
package net.minecraftforge.registries;
import com.google.common.collect.*;
import java.lang.reflect.*;
import java.util.*;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.*;
public class ForgeRegistry<V> implements IForgeRegistry<V> {
    private static final Map<ResourceLocation, ForgeRegistry<?>> BY_NAME = new LinkedHashMap<>();
    private final ResourceKey<Registry<V>> key;
    private Registry<V> vanilla;
    private boolean looked;
    private final BiMap<ResourceLocation, V> own = HashBiMap.create();
    private final List<ResourceLocation> order = new ArrayList<>();
    private ForgeRegistry(ResourceKey<Registry<V>> key) { this.key = key; }
    @SuppressWarnings("unchecked")
    public static synchronized <V> ForgeRegistry<V> of(ResourceKey<? extends Registry<V>> key) {
        return (ForgeRegistry<V>) BY_NAME.computeIfAbsent(key.m_135782_(), k -> new ForgeRegistry<>((ResourceKey<Registry<V>>) key));
    }
    static <V> ForgeRegistry<V> of(String name) { return of(ResourceKey.m_135788_(new ResourceLocation(name))); }
    public static List<Registry<?>> vanillaRegistries() {
        List<Registry<?>> out = new ArrayList<>();
        for (Field f : BuiltInRegistries.class.getFields())
            if (Modifier.isStatic(f.getModifiers()) && Registry.class.isAssignableFrom(f.getType()))
                try { Registry<?> r = (Registry<?>) f.get(null); if (r != null && !out.contains(r)) out.add(r); } catch (IllegalAccessException ignored) {}
        return out;
    }
    public static synchronized List<ForgeRegistry<?>> all() {
        for (Registry<?> r : vanillaRegistries()) of(r.m_123023_());
        return new ArrayList<>(BY_NAME.values());
    }
    @SuppressWarnings("unchecked")
    public synchronized Registry<V> vanilla() {
        if (!looked) {
            looked = true;
            for (Registry<?> r : vanillaRegistries()) if (r.m_123023_().m_135782_().equals(key.m_135782_())) vanilla = (Registry<V>) r;
        }
        return vanilla;
    }
    @Override public ResourceKey<Registry<V>> getRegistryKey() { return key; }
    @Override public ResourceLocation getRegistryName() { return key.m_135782_(); }
    @Override public void register(String name, V value) { register(new ResourceLocation(name), value); }
    @Override public void register(ResourceLocation id, V value) {
        // Forge refuses additions once a registry is locked, but this stub accepts them at any
        // time, and for a vanilla-backed registry it writes straight into the vanilla registry.
        if (vanilla() != null) { Registry.m_263174_(vanilla, ResourceKey.m_135785_(key, id), value); return; }
        if (own.containsKey(id)) throw new IllegalStateException("Duplicate registration " + id + " in " + getRegistryName());
        own.put(id, value);
        order.add(id);
    }
    @Override public boolean containsKey(ResourceLocation id) { return vanilla() != null ? vanilla.m_7804_(id) : own.containsKey(id); }
    @Override public boolean containsValue(V value) { return getKey(value) != null && getValue(getKey(value)) == value; }
    @Override public boolean isEmpty() { return getKeys().isEmpty(); }
    @Override public V getValue(ResourceLocation id) { return vanilla() != null ? vanilla.m_7745_(id) : own.get(id); }
    @Override public ResourceLocation getKey(V value) { return vanilla() != null ? vanilla.m_7981_(value) : own.inverse().get(value); }
    @Override public Optional<ResourceKey<V>> getResourceKey(V value) {
        ResourceLocation id = getKey(value);
        return id == null || !containsKey(id) ? Optional.empty() : Optional.of(ResourceKey.m_135785_(key, id));
    }
    @Override public Set<ResourceLocation> getKeys() { return vanilla() != null ? vanilla.m_6566_() : new LinkedHashSet<>(order); }
    @Override public Collection<V> getValues() {
        List<V> l = new ArrayList<>();
        for (ResourceLocation id : getKeys()) l.add(getValue(id));
        return l;
    }
    @Override public Set<Map.Entry<ResourceKey<V>, V>> getEntries() {
        Set<Map.Entry<ResourceKey<V>, V>> s = new LinkedHashSet<>();
        for (ResourceLocation id : getKeys()) s.add(Map.entry(ResourceKey.m_135785_(key, id), getValue(id)));
        return s;
    }
    @Override public Iterator<V> iterator() { return getValues().iterator(); }
}
