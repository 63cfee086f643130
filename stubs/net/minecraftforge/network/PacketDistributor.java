// Stand-in for Forge's PacketDistributor: picks the players a server packet goes to (one player, or the players tracking an entity: same level, within its type's tracking range).
package net.minecraftforge.network;
import java.util.*;
import java.util.function.*;
import net.minecraft.server.level.*;
import net.minecraft.world.entity.Entity;
public class PacketDistributor<T> {
    /**
     * Only two of Forge's targets; Forge's TRACKING_ENTITY asks the chunk map which players track
     * the entity instead of measuring distance.
     */
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>(List::of);
    public static final PacketDistributor<Entity> TRACKING_ENTITY = new PacketDistributor<>(e -> tracking(e));
    private final Function<T, List<ServerPlayer>> players;
    private PacketDistributor(Function<T, List<ServerPlayer>> players) { this.players = players; }
    private static List<ServerPlayer> tracking(Entity entity) {
        List<ServerPlayer> out = new ArrayList<>();
        if (!(entity.m_9236_() instanceof ServerLevel level)) return out;
        double range = entity.m_6095_().m_20681_() * 16;
        for (ServerPlayer p : level.m_6907_()) {
            double dx = p.m_20185_() - entity.m_20185_(), dz = p.m_20189_() - entity.m_20189_();
            if (p != entity && dx * dx + dz * dz <= range * range) out.add(p);
        }
        return out;
    }
    public PacketTarget with(Supplier<T> input) { return new PacketTarget(() -> players.apply(input.get())); }
    public PacketTarget noArg() { return new PacketTarget(() -> players.apply(null)); }
    public static class PacketTarget {
        private final Supplier<List<ServerPlayer>> players;
        PacketTarget(Supplier<List<ServerPlayer>> players) { this.players = players; }
        public List<ServerPlayer> players() { return players.get(); }
    }
}
