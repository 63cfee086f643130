// Stand-in for Forge's SimpleChannel: each message is really encoded into a FriendlyByteBuf, decoded and handled on the receiving side in the same process.
package net.minecraftforge.network.simple;
import io.netty.buffer.Unpooled;
import java.util.*;
import java.util.function.*;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.*;
import net.minecraftforge.server.ServerLifecycleHooks;
public class SimpleChannel {
    /**
     * Not in Forge: sendToServer takes its sender from this, by default the first player on the
     * running server, or null when there is none. Forge takes the sender from the connection the
     * packet arrived on.
     */
    public static Supplier<ServerPlayer> localPlayer = () -> {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        List<ServerPlayer> players = server == null ? List.of() : server.m_6846_().m_11314_();
        return players.isEmpty() ? null : players.get(0);
    };
    private record Message<M>(int id, Class<M> type, NetworkDirection direction, BiConsumer<M, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> consumer) {}
    private final ResourceLocation name;
    private final Map<Integer, Message<?>> byId = new HashMap<>();
    private final Map<Class<?>, Message<?>> byType = new HashMap<>();
    public SimpleChannel(ResourceLocation name) { this.name = name; }
    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int id) { return messageBuilder(type, id, null); }
    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int id, NetworkDirection direction) { return new MessageBuilder<>(this, type, id, direction); }
    private void add(Message<?> m) {
        if (byId.putIfAbsent(m.id(), m) != null) throw new IllegalArgumentException("Duplicate message id " + m.id() + " on channel " + name);
        byType.put(m.type(), m);
    }
    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        // Nothing leaves the process. Each target player only triggers one local decode and
        // handling, with a null sender as on a client, and no target means no handling at all.
        // Forge encodes once and sends a real packet to each player's connection.
        for (ServerPlayer ignored : target.players()) deliver(message, NetworkDirection.PLAY_TO_CLIENT, null);
    }
    public <M> void sendToServer(M message) { deliver(message, NetworkDirection.PLAY_TO_SERVER, localPlayer.get()); }
    @SuppressWarnings("unchecked")
    private <M> void deliver(M message, NetworkDirection direction, ServerPlayer sender) {
        Message<M> m = (Message<M>) byType.get(message.getClass());
        if (m == null) throw new IllegalArgumentException("Invalid message " + message.getClass().getName() + " on channel " + name);
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        try {
            buf.writeByte(m.id());
            m.encoder().accept(message, buf);
            receive(byId.get((int) buf.readUnsignedByte()), buf, direction, sender);
        } finally { buf.release(); }
    }
    private <M> void receive(Message<M> m, FriendlyByteBuf buf, NetworkDirection direction, ServerPlayer sender) {
        if (m.direction() != null && m.direction() != direction) throw new IllegalStateException("Message " + m.type().getName() + " received going " + direction);
        M decoded = m.decoder().apply(buf);
        NetworkEvent.Context context = new NetworkEvent.Context(direction, sender);
        m.consumer().accept(decoded, () -> context);
    }
    public static class MessageBuilder<M> {
        private final SimpleChannel channel;
        private final Class<M> type;
        private final int id;
        private final NetworkDirection direction;
        private BiConsumer<M, FriendlyByteBuf> encoder;
        private Function<FriendlyByteBuf, M> decoder;
        private BiConsumer<M, Supplier<NetworkEvent.Context>> consumer;
        MessageBuilder(SimpleChannel channel, Class<M> type, int id, NetworkDirection direction) { this.channel = channel; this.type = type; this.id = id; this.direction = direction; }
        public MessageBuilder<M> encoder(BiConsumer<M, FriendlyByteBuf> encoder) { this.encoder = encoder; return this; }
        public MessageBuilder<M> decoder(Function<FriendlyByteBuf, M> decoder) { this.decoder = decoder; return this; }
        public MessageBuilder<M> consumerNetworkThread(BiConsumer<M, Supplier<NetworkEvent.Context>> handler) { consumer = handler; return this; }
        public MessageBuilder<M> consumerMainThread(BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
            consumer = (msg, ctx) -> { ctx.get().enqueueWork(() -> handler.accept(msg, ctx)); ctx.get().setPacketHandled(true); };
            return this;
        }
        public void add() {
            if (encoder == null || decoder == null || consumer == null) throw new IllegalStateException("Message " + type.getName() + " needs an encoder, a decoder and a consumer");
            channel.add(new Message<>(id, type, direction, encoder, decoder, consumer));
        }
    }
}
