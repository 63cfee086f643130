// Stand-in for Forge's IModFile: resources inside the mod's classes directory or jar.
package net.minecraftforge.forgespi.locating;
import java.nio.file.Path;
public interface IModFile {
    Path findResource(String... pathName);
}
