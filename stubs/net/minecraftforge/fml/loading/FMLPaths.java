// Stand-in for Forge's FMLPaths: game and config directories under the launcher's game directory.
package net.minecraftforge.fml.loading;
import java.nio.file.*;
public enum FMLPaths {
    GAMEDIR(""), CONFIGDIR("config");
    private static Path root = Paths.get("").toAbsolutePath().normalize();
    private final String rel;
    FMLPaths(String rel) { this.rel = rel; }
    public static void loadAbsolutePaths(Path rootPath) { root = rootPath.toAbsolutePath().normalize(); }
    public Path get() { return rel.isEmpty() ? root : root.resolve(rel); }
}
