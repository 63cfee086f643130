// Stand-in for Forge's ModConfig: one registered config of a mod, kept as a TOML file under config/.
package net.minecraftforge.fml.config;
import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import java.nio.file.Path;
import java.util.Locale;
import net.minecraftforge.fml.ModContainer;
public class ModConfig {
    public enum Type {
        COMMON, CLIENT, SERVER;
        public String extension() { return name().toLowerCase(Locale.ROOT); }
    }
    private final Type type;
    private final IConfigSpec<?> spec;
    private final String fileName;
    private final ModContainer container;
    private CommentedConfig configData;
    public ModConfig(Type type, IConfigSpec<?> spec, ModContainer container, String fileName) {
        this.type = type; this.spec = spec; this.container = container; this.fileName = fileName;
        ConfigTracker.INSTANCE.trackConfig(this);
    }
    public ModConfig(Type type, IConfigSpec<?> spec, ModContainer container) {
        this(type, spec, container, String.format(Locale.ROOT, "%s-%s.toml", container.getModId(), type.extension()));
    }
    public Type getType() { return type; }
    public String getFileName() { return fileName; }
    @SuppressWarnings("unchecked") public <T extends IConfigSpec<T>> IConfigSpec<T> getSpec() { return (IConfigSpec<T>) spec; }
    public String getModId() { return container.getModId(); }
    public ModContainer getContainer() { return container; }
    public CommentedConfig getConfigData() { return configData; }
    /**
     * Gives null, and save below does nothing, when the data is not a CommentedFileConfig; Forge
     * casts the data there, so it throws instead.
     */
    public Path getFullPath() { return configData instanceof CommentedFileConfig f ? f.getNioPath() : null; }
    public void save() { if (configData instanceof CommentedFileConfig f) f.save(); }
    void setConfigData(CommentedConfig data) { configData = data; spec.acceptConfig(data); }
}
