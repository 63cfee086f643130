// Stand-in for Forge's ConfigTracker: loads each tracked config of a type from its TOML file (written with defaults when missing or wrong; an unreadable file is kept as .bak) and posts ModConfigEvent.Loading; no file watching.
package net.minecraftforge.fml.config;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;
import java.nio.file.*;
import java.util.*;
import net.minecraftforge.fml.event.config.ModConfigEvent;
public class ConfigTracker {
    public static final ConfigTracker INSTANCE = new ConfigTracker();
    private final List<ModConfig> configs = new ArrayList<>();
    /**
     * Configs are added without checking file names, whereas Forge's tracker rejects a second
     * config with the same file name.
     */
    void trackConfig(ModConfig config) { configs.add(config); }
    public void loadConfigs(ModConfig.Type type, Path configBasePath) {
        for (ModConfig c : configs) {
            if (c.getType() != type) continue;
            Path file = configBasePath.resolve(c.getFileName());
            try { Files.createDirectories(file.getParent()); } catch (java.io.IOException e) { throw new java.io.UncheckedIOException(e); }
            CommentedFileConfig data = CommentedFileConfig.builder(file, TomlFormat.instance()).sync().preserveInsertionOrder().build();
            try { data.load(); }
            catch (com.electronwill.nightconfig.core.io.ParsingException e) {
                try { Files.move(file, file.resolveSibling(c.getFileName() + ".bak"), StandardCopyOption.REPLACE_EXISTING); } catch (java.io.IOException x) { throw new java.io.UncheckedIOException(x); }
                data = CommentedFileConfig.builder(file, TomlFormat.instance()).sync().preserveInsertionOrder().build();
                data.load();
            }
            c.setConfigData(data);
            c.getContainer().getEventBus().post(new ModConfigEvent.Loading(c));
        }
    }
    public void unloadConfigs(ModConfig.Type type) {
        for (ModConfig c : configs)
            if (c.getType() == type && c.getConfigData() instanceof CommentedFileConfig f) {
                c.getContainer().getEventBus().post(new ModConfigEvent.Unloading(c));
                f.close();
            }
    }
}
