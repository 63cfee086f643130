// Stand-in for Forge's ModInfo: one mod read from META-INF/mods.toml (or only its id when there is none), with its file root.
package net.minecraftforge.fml.loading.moddiscovery;
import com.electronwill.nightconfig.core.*;
import java.nio.file.Path;
import java.util.*;
import net.minecraftforge.forgespi.language.*;
import net.minecraftforge.forgespi.locating.IModFile;
import org.apache.maven.artifact.versioning.*;
public class ModInfo implements IModInfo, IConfigurable, IModFileInfo, IModFile {
    private final String modId;
    private final UnmodifiableConfig config;
    private final Path root;
    public ModInfo(String modId, UnmodifiableConfig config, Path root) { this.modId = modId; this.config = config; this.root = root; }
    @Override public String getModId() { return modId; }
    @Override public String getDisplayName() { return config.getOrElse("displayName", modId); }
    @Override public ArtifactVersion getVersion() {
        String v = config.getOrElse("version", "1");
        // Any version text holding ${file.jarVersion} becomes 0.0NONE here; Forge fills that
        // placeholder from the jar's manifest and uses 0.0NONE only when there is none.
        return new DefaultArtifactVersion(v.contains("${file.jarVersion}") ? "0.0NONE" : v);
    }
    @Override public IConfigurable getConfig() { return this; }
    @Override public <T> Optional<T> getConfigElement(String... key) { return Optional.ofNullable(config.get(Arrays.asList(key))); }
    @Override public IModFile getFile() { return this; }
    @Override public Path findResource(String... pathName) { return root.resolve(String.join("/", pathName)); }
}
