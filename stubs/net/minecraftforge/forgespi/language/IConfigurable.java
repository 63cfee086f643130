// Stand-in for Forge's IConfigurable: look-ups into a mods.toml table.
package net.minecraftforge.forgespi.language;
import java.util.Optional;
public interface IConfigurable {
    <T> Optional<T> getConfigElement(String... key);
}
