// Stand-in for Forge's RegisterEvent: posted on the mod bus once per registry; entries registered here go into that registry.
package net.minecraftforge.registries;
import java.util.function.*;
import net.minecraft.core.Registry;
import net.minecraft.resources.*;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.event.IModBusEvent;
public class RegisterEvent extends Event implements IModBusEvent {
    private final ResourceKey<? extends Registry<?>> registryKey;
    private final ForgeRegistry<?> forgeRegistry;
    public RegisterEvent(ResourceKey<? extends Registry<?>> registryKey, ForgeRegistry<?> forgeRegistry) { this.registryKey = registryKey; this.forgeRegistry = forgeRegistry; }
    public ResourceKey<? extends Registry<?>> getRegistryKey() { return registryKey; }
    /**
     * Forge returns null here for registries it does not manage, but this stub always returns a
     * wrapper, so vanilla-only registries also work through it.
     */
    @SuppressWarnings("unchecked") public <T> IForgeRegistry<T> getForgeRegistry() { return (IForgeRegistry<T>) forgeRegistry; }
    @SuppressWarnings("unchecked") public <T> Registry<T> getVanillaRegistry() { return (Registry<T>) forgeRegistry.vanilla(); }
    @SuppressWarnings("unchecked")
    public <T> void register(ResourceKey<? extends Registry<T>> key, ResourceLocation name, Supplier<T> valueSupplier) {
        if (registryKey.equals(key)) ((ForgeRegistry<T>) forgeRegistry).register(name, valueSupplier.get());
    }
    public <T> void register(ResourceKey<? extends Registry<T>> key, Consumer<RegisterHelper<T>> consumer) {
        if (registryKey.equals(key)) consumer.accept((name, value) -> register(key, name, () -> value));
    }
    @FunctionalInterface public interface RegisterHelper<T> { void register(ResourceLocation name, T value); }
}
