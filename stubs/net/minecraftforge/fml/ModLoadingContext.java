// Stand-in for Forge's ModLoadingContext: the mod being constructed, and its config registration.
package net.minecraftforge.fml;
import net.minecraftforge.fml.config.*;
public class ModLoadingContext {
    /**
     * One context is shared by all threads here, whereas Forge keeps a separate context for each
     * thread.
     */
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();
    private ModContainer active;
    public static ModLoadingContext get() { return INSTANCE; }
    public ModContainer getActiveContainer() { return active; }
    public void setActiveContainer(ModContainer container) { active = container; }
    public String getActiveNamespace() { return active == null ? "minecraft" : active.getNamespace(); }
    public void registerConfig(ModConfig.Type type, IConfigSpec<?> spec) { active.addConfig(new ModConfig(type, spec, active)); }
    public void registerConfig(ModConfig.Type type, IConfigSpec<?> spec, String fileName) { active.addConfig(new ModConfig(type, spec, active, fileName)); }
}
