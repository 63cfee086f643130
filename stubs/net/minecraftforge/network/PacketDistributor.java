// Stand-in for Forge's PacketDistributor: picks the players a server packet goes to (tracking = same level, within the entity type's tracking range).
package net.minecraftforge.network;
import java.util.*;
import java.util.function.*;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.*;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraftforge.server.ServerLifecycleHooks;
public class PacketDistributor<T> {
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>(List::of);
    public static final PacketDistributor<Void> ALL = new PacketDistributor<>(v -> all());
    public static final PacketDistributor<ResourceKey<Level>> DIMENSION = new PacketDistributor<ResourceKey<Level>>(d -> all().stream().filter(p -> p.m_9236_().m_46472_() == d).toList());
    public static final PacketDistributor<Entity> TRACKING_ENTITY = new PacketDistributor<>(e -> tracking(e, false));
    public static final PacketDistributor<Entity> TRACKING_ENTITY_AND_SELF = new PacketDistributor<>(e -> tracking(e, true));
    private final Function<T, List<ServerPlayer>> players;
    private PacketDistributor(Function<T, List<ServerPlayer>> players) { this.players = players; }
    private static List<ServerPlayer> all() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return server == null ? List.of() : new ArrayList<>(server.m_6846_().m_11314_());
    }
    private static List<ServerPlayer> tracking(Entity entity, boolean self) {
        List<ServerPlayer> out = new ArrayList<>();
        if (!(entity.m_9236_() instanceof ServerLevel level)) return out;
        double range = entity.m_6095_().m_20681_() * 16;
        for (ServerPlayer p : level.m_6907_()) {
            double dx = p.m_20185_() - entity.m_20185_(), dz = p.m_20189_() - entity.m_20189_();
            if (p == entity ? self : dx * dx + dz * dz <= range * range) out.add(p);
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
