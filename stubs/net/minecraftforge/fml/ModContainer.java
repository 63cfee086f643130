// Stand-in for Forge's ModContainer (with FMLModContainer's mod bus): one loaded mod, its bus, configs and instance.
package net.minecraftforge.fml;
import java.util.*;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.forgespi.language.IModInfo;
public class ModContainer {
    private final IModInfo info;
    private final IEventBus eventBus = new EventBus();
    protected final EnumMap<ModConfig.Type, ModConfig> configs = new EnumMap<>(ModConfig.Type.class);
    Object mod;
    public ModContainer(IModInfo info) { this.info = info; }
    public String getModId() { return info.getModId(); }
    public String getNamespace() { return getModId(); }
    public IModInfo getModInfo() { return info; }
    public IEventBus getEventBus() { return eventBus; }
    public Object getMod() { return mod; }
    public void addConfig(ModConfig modConfig) { configs.put(modConfig.getType(), modConfig); }
}
