// Stand-in for Minecraft's ChunkGenerator: the flat generator has no data-fixer type name.
package net.minecraft.world.level.chunk;
import com.mojang.serialization.Codec;
import java.util.Optional;
import net.minecraft.resources.ResourceKey;
public class ChunkGenerator {
 public Optional<ResourceKey<Codec<? extends ChunkGenerator>>> m_187743_(){return Optional.empty();}
}
