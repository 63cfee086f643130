// Stand-in for Forge's RegistryObject: a named entry, bound once its registry event has registered it.
package net.minecraftforge.registries;
import java.util.*;
import java.util.function.*;
import net.minecraft.core.Registry;
import net.minecraft.resources.*;
public final class RegistryObject<T> implements Supplier<T> {
    private final ResourceLocation name;
    private final ResourceKey<T> key;
    private final ForgeRegistry<? super T> registry;
    private T value;
    @SuppressWarnings("unchecked")
    private RegistryObject(ResourceLocation name, ResourceKey<? extends Registry<?>> registryKey) {
        this.name = name;
        this.registry = (ForgeRegistry<? super T>) ForgeRegistry.of((ResourceKey<Registry<Object>>) registryKey);
        this.key = ResourceKey.m_135785_((ResourceKey<Registry<T>>) registryKey, name);
    }
    public static <T, U extends T> RegistryObject<U> create(ResourceLocation name, IForgeRegistry<T> registry) { return new RegistryObject<>(name, registry.getRegistryKey()); }
    public static <T, U extends T> RegistryObject<U> create(ResourceLocation name, ResourceKey<? extends Registry<T>> registryKey, String modid) { return new RegistryObject<>(name, registryKey); }
    @SuppressWarnings("unchecked")
    void updateReference() { value = registry.containsKey(name) ? (T) registry.getValue(name) : null; }
    @Override public T get() {
        // Forge binds the value when the registry updates its objects after registration, but this
        // stub looks it up on first use and tries again on each call while the entry is absent.
        if (value == null) updateReference();
        return Objects.requireNonNull(value, () -> "Registry Object not present: " + name);
    }
    public ResourceLocation getId() { return name; }
    public ResourceKey<T> getKey() { return key; }
    public boolean isPresent() { if (value == null) updateReference(); return value != null; }
    public void ifPresent(Consumer<? super T> consumer) { if (isPresent()) consumer.accept(get()); }
    public Optional<T> map(UnaryOperator<T> f) { return isPresent() ? Optional.ofNullable(f.apply(get())) : Optional.empty(); }
    public T orElse(T other) { return isPresent() ? get() : other; }
    public Optional<T> filter(Predicate<? super T> p) { return isPresent() && p.test(get()) ? Optional.of(get()) : Optional.empty(); }
    @Override public boolean equals(Object o) { return o instanceof RegistryObject<?> r && r.key == key; }
    @Override public int hashCode() { return key.hashCode(); }
    @Override public String toString() { return name.toString(); }
}
