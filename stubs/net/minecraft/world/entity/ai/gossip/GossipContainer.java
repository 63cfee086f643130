// Stand-in for Minecraft's GossipContainer: villagers' gossip about players; the stand-in keeps none, so it stores as an empty list.
package net.minecraft.world.entity.ai.gossip;
import com.mojang.serialization.DynamicOps;
import java.util.stream.Stream;
public class GossipContainer {
    /**
     * Always an empty list here, whereas the game writes out each stored gossip entry.
     */
    public <T> T m_262795_(DynamicOps<T> ops) { return ops.createList(Stream.empty()); }
}
