// Stand-in for Forge's ModList: the mods the stand-in loader found.
package net.minecraftforge.fml;
import java.util.*;
import net.minecraftforge.forgespi.language.IModFileInfo;
public class ModList {
    private static ModList instance;
    private final Map<String, ModContainer> mods = new LinkedHashMap<>();
    public static ModList get() { return instance; }
    static ModList of(List<ModContainer> containers) {
        ModList l = new ModList();
        containers.forEach(c -> l.mods.put(c.getModId(), c));
        return instance = l;
    }
    public Optional<? extends ModContainer> getModContainerById(String modId) { return Optional.ofNullable(mods.get(modId)); }
    public boolean isLoaded(String modId) { return mods.containsKey(modId); }
    public IModFileInfo getModFileById(String modId) {
        ModContainer c = mods.get(modId);
        return c == null ? null : (IModFileInfo) c.getModInfo();
    }
}
