/*
 * Sets up the mod's single Forge SimpleChannel and defines most of its message records, each with
 * a matching encode/decode pair and a handler. register() binds each record type to a fixed
 * discriminator and direction, and the send helpers rely on those bindings being in place on
 * CHANNEL. All but BallistaPacket go from server to client, where handlers either write the three
 * volatile client fields or pass the record on to a client class through DistExecutor.
 * BallistaPacket is the one client-to-server message, and its act method checks the sender and
 * their vehicle before doing anything.
 */
package com.zenrovel.network;

import com.zenrovel.SZConfig;
import com.zenrovel.client.CommandClient;
import com.zenrovel.client.CowboyCloth;
import com.zenrovel.client.RageClient;
import com.zenrovel.client.WarMapClient;
import com.zenrovel.client.merc.VillagerSigns;
import com.zenrovel.event.BloodMoonData;
import com.zenrovel.hunter.Ballista;
import com.zenrovel.hunter.HeadshotPacket;
import com.zenrovel.hunter.Lawnmower;
import com.zenrovel.hunter.NetheriteBallista;
import com.zenrovel.hunter.SoulBrazier;

import java.util.Arrays;
import java.util.Objects;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/** Packet wiring. */
public final class ModNetwork {
    /** Protocol version: the mod's own version, or "dev" when it has none.
     * Client and server must report the same one. */
    public static final String VERSION = modVersion();

    /**
     * The version supplier and both acceptance predicates compare against VERSION, so a dev build
     * and a versioned build reject each other's channel, as do two different versions.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("zenrovel", "main"),
            () -> VERSION, VERSION::equals, VERSION::equals);

    /** Client-side state, synced from the server. Drives the client's Blood Moon
     * visuals only. */
    public static volatile boolean clientBloodMoon = false;
    /** Whether the server wants the Blood Moon atmosphere shown; the client
     * follows the server's config. */
    public static volatile boolean clientAtmosphere = true;
    /** The moon tune the server computed for the current Blood Moon; 0 when
     * none is active. */
    public static volatile int clientMoonTune = 0;

    private ModNetwork() {
    }

    /** The installed mod's version, or "dev" when it is unknown or blank. */
    private static String modVersion() {
        // ModList.get() can yield null here, in which case the version falls back to "dev" rather
        // than failing class initialisation.
        ModList mods = ModList.get();
        String version = mods == null ? null
                : mods.getModContainerById("zenrovel")
                        .map(mod -> mod.getModInfo().getVersion().toString())
                        .orElse(null);
        // A blank version string is treated the same as a missing one, so the channel never
        // negotiates on an empty string.
        return version != null && !version.isBlank() ? version : "dev";
    }

    /**
     * Each discriminator (0 to 8) is the packet's id on the wire and must match on client and
     * server. Renumbering or reordering entries breaks compatibility even when VERSION is
     * unchanged.
     */
    public static void register() {
        CHANNEL.messageBuilder(BloodMoonPacket.class, 0, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(BloodMoonPacket::encode)
                .decoder(BloodMoonPacket::decode)
                .consumerMainThread(BloodMoonPacket::handle)
                .add();
        CHANNEL.messageBuilder(WarMapPacket.class, 1, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(WarMapPacket::encode)
                .decoder(WarMapPacket::decode)
                .consumerMainThread(WarMapPacket::handle)
                .add();
        CHANNEL.messageBuilder(CommandPacket.class, 2, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(CommandPacket::encode)
                .decoder(CommandPacket::decode)
                .consumerMainThread(CommandPacket::handle)
                .add();
        CHANNEL.messageBuilder(RagePacket.class, 3, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(RagePacket::encode)
                .decoder(RagePacket::decode)
                .consumerMainThread(RagePacket::handle)
                .add();
        // This is the only PLAY_TO_SERVER entry, so it is the only handler that receives a sender
        // in its context.
        CHANNEL.messageBuilder(BallistaPacket.class, 4, NetworkDirection.PLAY_TO_SERVER)
                .encoder(BallistaPacket::encode)
                .decoder(BallistaPacket::decode)
                .consumerMainThread(BallistaPacket::handle)
                .add();
        CHANNEL.messageBuilder(VillagerSignPacket.class, 5, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(VillagerSignPacket::encode)
                .decoder(VillagerSignPacket::decode)
                .consumerMainThread(VillagerSignPacket::handle)
                .add();
        CHANNEL.messageBuilder(MountClothPacket.class, 6, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(MountClothPacket::encode)
                .decoder(MountClothPacket::decode)
                .consumerMainThread(MountClothPacket::handle)
                .add();
        CHANNEL.messageBuilder(HeadshotPacket.class, 7, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(HeadshotPacket::encode)
                .decoder(HeadshotPacket::decode)
                .consumerMainThread(HeadshotPacket::handle)
                .add();
        // ShakePacket is the one registered type whose record lives outside this class; it still
        // takes the last id, 8.
        CHANNEL.messageBuilder(ShakePacket.class, 8, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ShakePacket::encode)
                .decoder(ShakePacket::decode)
                .consumerMainThread(ShakePacket::handle)
                .add();
    }

    /**
     * Anchor coordinates are narrowed from double to float for the packet, and any takers past
     * MAX_TAKERS are dropped later in encode.
     */
    public static void sendCommand(net.minecraft.world.entity.Entity captain, net.minecraft.world.phys.Vec3 anchor, int[] takers) {
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY.with(() -> captain),
                new CommandPacket(captain.m_19879_(), (float) anchor.f_82479_, (float) anchor.f_82480_, (float) anchor.f_82481_, takers));
    }

    /** Broadcast a rage flip, with its pose, to everyone tracking the zombie. */
    public static void sendRage(net.minecraft.world.entity.Entity zombie, boolean on, byte pose) {
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY.with(() -> zombie),
                new RagePacket(zombie.m_19879_(), on, pose));
    }

    /** Tell one player that the zombie is raging, with its pose. */
    public static void sendRage(net.minecraft.server.level.ServerPlayer to, net.minecraft.world.entity.Entity zombie, byte pose) {
        // This overload always sends rage as true, so it can only announce an active rage to one
        // player, never end one.
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> to),
                new RagePacket(zombie.m_19879_(), true, pose));
    }

    public static void sendBloodMoon(ServerPlayer player, boolean active) {
        // A fresh packet is built for every call, using the player's own server to look up the
        // tune.
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                packet(player.m_20194_(), active));
    }

    /** The Blood Moon state packet. The tune is only computed while the moon is
     * active and a server exists; otherwise it is 0. */
    public static BloodMoonPacket packet(@Nullable MinecraftServer server, boolean active) {
        // The tune lookup is skipped when the moon is inactive or there is no server, which also
        // keeps moonTune from being called with null.
        boolean work = active && server != null;
        // The byte cast keeps only the low eight bits, so the tune travels as one signed byte.
        int tune = work ? moonTune(server) : 0;
        // The atmosphere flag is read from the server's config at send time, which is how the
        // client ends up following the server's setting.
        return new BloodMoonPacket(active, SZConfig.BLOOD_MOON_ATMOSPHERE.get(), (byte) tune);
    }

    /** The current moon tune, read from the overworld's Blood Moon data. */
    public static int moonTune(MinecraftServer server) {
        // The tune depends on the configured first Blood Moon day and interval as well as the
        // stored Blood Moon data.
        return BloodMoonData.get(server.m_129783_()).tune(
                SZConfig.BLOOD_MOON_FIRST_DAY.get(), SZConfig.BLOOD_MOON_INTERVAL.get());
    }

    public record BloodMoonPacket(boolean active, boolean atmosphere, byte tune) {
        /**
         * Write order (active, atmosphere, tune) must match the read order in decode exactly,
         * since the buffer carries no field tags.
         */
        public void encode(FriendlyByteBuf buf) {
            buf.writeBoolean(active);
            buf.writeBoolean(atmosphere);
            buf.writeByte(tune);
        }

        public static BloodMoonPacket decode(FriendlyByteBuf buf) {
            return new BloodMoonPacket(buf.readBoolean(), buf.readBoolean(), buf.readByte());
        }

        /**
         * Registered with consumerMainThread, so this runs on the main thread. The fields are
         * volatile so other client threads see the new values.
         */
        void handle(Supplier<NetworkEvent.Context> ctx) {
            clientBloodMoon = this.active;
            clientAtmosphere = this.atmosphere;
            clientMoonTune = this.tune;
        }
    }

    /** A captain's command: where to go and which entities take it. */
    public record CommandPacket(int captain, float x, float y, float z, int[] takers) {
        /**
         * Caps the number of taker ids on both encode and decode. For example, 11 takers are sent
         * as a count of 8 followed by the first 8 ids.
         */
        public static final int MAX_TAKERS = 8;

        public void encode(FriendlyByteBuf buf) {
            buf.m_130130_(captain);
            buf.writeFloat(x);
            buf.writeFloat(y);
            buf.writeFloat(z);
            int n = Math.min(MAX_TAKERS, takers.length);
            buf.writeByte(n);
            for (int i = 0; i < n; i++) {
                buf.m_130130_(takers[i]);
            }
        }

        public static CommandPacket decode(FriendlyByteBuf buf) {
            int captain = buf.m_130242_();
            float x = buf.readFloat();
            float y = buf.readFloat();
            float z = buf.readFloat();
            // The count is read as an unsigned byte (0 to 255) and then capped at MAX_TAKERS.
            int[] takers = new int[Math.min(MAX_TAKERS, buf.readUnsignedByte())];
            for (int i = 0; i < takers.length; i++) {
                takers[i] = buf.m_130242_();
            }
            return new CommandPacket(captain, x, y, z, takers);
        }

        void handle(Supplier<NetworkEvent.Context> ctx) {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> CommandClient.accept(this));
        }

        /**
         * A record's default equals compares array fields by reference, so takers is compared by
         * content here and hashCode uses Arrays.hashCode to stay consistent with it.
         */
        @Override
        public boolean equals(Object o) {
            return o instanceof CommandPacket p
                    && p.captain == captain && p.x == x && p.y == y && p.z == z
                    && Arrays.equals(p.takers, takers);
        }

        @Override
        public int hashCode() {
            return Objects.hash(captain, x, y, z, Arrays.hashCode(takers));
        }
    }

    /** A nest's war map: a fixed grid of cells plus up to {@link #MAX_MARKS}
     * three-byte marks. */
    public record WarMapPacket(int nest, int map, int ver, byte[] cells, short tiles, byte[] marks, String owner) {
        /**
         * encode always writes exactly CELLS bytes, so cells must hold at least 800 bytes; any
         * extra bytes are not sent. decode always allocates exactly 800.
         */
        public static final int CELLS = 800;
        public static final int MAX_MARKS = 12;

        public void encode(FriendlyByteBuf buf) {
            buf.m_130130_(nest);
            buf.m_130130_(map);
            buf.m_130130_(ver);
            buf.writeBytes(cells, 0, CELLS);
            buf.writeShort(tiles);
            // Only whole three-byte marks are sent, capped at MAX_MARKS. For example, 40 mark
            // bytes give 13 whole marks, capped to 12, so 36 bytes are written.
            int count = Math.min(MAX_MARKS, marks.length / 3);
            buf.writeByte(count);
            buf.writeBytes(marks, 0, count * 3);
            // The same length limit of 32 is passed here and to the read in decode, so both sides
            // agree on the owner string's bound.
            buf.m_130072_(owner, 32);
        }

        public static WarMapPacket decode(FriendlyByteBuf buf) {
            int nest = buf.m_130242_();
            int map = buf.m_130242_();
            int ver = buf.m_130242_();
            byte[] cells = new byte[CELLS];
            buf.readBytes(cells);
            short tiles = buf.readShort();
            // The mark count is capped again on read, and the array is sized at three bytes per
            // mark, matching the encoder.
            int count = Math.min(MAX_MARKS, buf.readUnsignedByte());
            byte[] marks = new byte[count * 3];
            buf.readBytes(marks);
            // The owner is read last because it is written last, after the variable-length marks.
            return new WarMapPacket(nest, map, ver, cells, tiles, marks, buf.m_130136_(32));
        }

        void handle(Supplier<NetworkEvent.Context> ctx) {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> WarMapClient.accept(this));
        }

        @Override
        public boolean equals(Object o) {
            // Both arrays are compared by content. owner.equals assumes the owner string is
            // non-null.
            return o instanceof WarMapPacket p
                    && p.nest == nest && p.map == map && p.ver == ver
                    && Arrays.equals(p.cells, cells) && p.tiles == tiles
                    && Arrays.equals(p.marks, marks) && p.owner.equals(owner);
        }

        @Override
        public int hashCode() {
            return Objects.hash(nest, map, ver, Arrays.hashCode(cells), tiles, Arrays.hashCode(marks), owner);
        }
    }

    /**
     * The captain field carries the id of whatever entity sendRage was given.
     */
    public record RagePacket(int captain, boolean rage, byte pose) {
        public void encode(FriendlyByteBuf buf) {
            buf.m_130130_(captain);
            buf.writeBoolean(rage);
            buf.writeByte(pose);
        }

        public static RagePacket decode(FriendlyByteBuf buf) {
            return new RagePacket(buf.m_130242_(), buf.readBoolean(), buf.readByte());
        }

        void handle(Supplier<NetworkEvent.Context> ctx) {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> RageClient.accept(this));
        }
    }

    /** A key press from a player riding a ballista or lawnmower. */
    public record BallistaPacket(byte action) {
        /**
         * These values are the bytes sent on the wire, so client and server must agree on them.
         * Any byte outside this set falls through act and does nothing.
         */
        public static final byte FIRE = 0;
        public static final byte SWITCH = 1;
        public static final byte SCOPE_ON = 2;
        public static final byte SCOPE_OFF = 3;
        public static final byte DISMOUNT = 4;
        public static final byte BURN = 5;
        public static final byte SIGNAL = 6;
        public static final byte HOP = 7;

        public void encode(FriendlyByteBuf buf) {
            buf.writeByte(action);
        }

        public static BallistaPacket decode(FriendlyByteBuf buf) {
            return new BallistaPacket(buf.readByte());
        }

        void handle(Supplier<NetworkEvent.Context> ctx) {
            // getSender may be null; act accepts null and then ignores the action.
            act(ctx.get().getSender(), action);
        }

        /** Applies the action to the sender's vehicle; ignored unless the sender
         * is alive, not spectating and riding the right kind of vehicle. */
        public static void act(@Nullable ServerPlayer sender, byte action) {
            // HOP is checked first because it targets a Lawnmower rather than a Ballista, and it
            // returns early so the ballista checks below never see it.
            if (action == HOP) {
                if (sender != null && sender.m_6084_() && !sender.m_5833_()
                        && sender.m_20202_() instanceof Lawnmower mower) {
                    mower.hopKey(sender);
                }
                return;
            }
            // Every other action needs a living, non-spectating sender riding a Ballista that is
            // itself alive.
            if (sender == null || !sender.m_6084_() || sender.m_5833_()
                    || !(sender.m_20202_() instanceof Ballista ballista) || !ballista.m_6084_()) {
                return;
            }
            if (action == FIRE) {
                ballista.fireKey(sender);
            } else if (action == BURN) {
                // BURN does nothing unless the ballista is a SoulBrazier.
                if (ballista instanceof SoulBrazier brazier) {
                    brazier.burnKey(sender);
                }
            } else if (action == SWITCH) {
                ballista.switchSide();
            } else if (ballista instanceof NetheriteBallista netherite) {
                if (action == SCOPE_ON || action == SCOPE_OFF) {
                    netherite.scope(sender, action == SCOPE_ON);
                } else if (action == DISMOUNT) {
                    // The dismount is called on the player, not on the vehicle.
                    sender.m_8127_();
                } else if (action == SIGNAL) {
                    netherite.signal(sender);
                }
            }
        }
    }

    /**
     * Runs on the client: the action byte goes to the server, where act re-checks the sender and
     * their vehicle.
     */
    public static void sendBallista(byte action) {
        CHANNEL.sendToServer(new BallistaPacket(action));
    }

    public record VillagerSignPacket(int villager, byte kind, int ticks) {
        /**
         * These kind codes travel as one byte and are interpreted by VillagerSigns on the client.
         */
        public static final byte WARN = 0;
        public static final byte TROWEL = 1;
        public static final byte HOLD = 2;

        public void encode(FriendlyByteBuf buf) {
            buf.m_130130_(villager);
            buf.writeByte(kind);
            buf.m_130130_(ticks);
        }

        public static VillagerSignPacket decode(FriendlyByteBuf buf) {
            return new VillagerSignPacket(buf.m_130242_(), buf.readByte(), buf.m_130242_());
        }

        void handle(Supplier<NetworkEvent.Context> ctx) {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> VillagerSigns.accept(this));
        }
    }

    /**
     * Sends to every player tracking the villager, whereas the overload below targets a single
     * player.
     */
    public static void sendVillagerSign(Entity villager, byte kind, int ticks) {
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY.with(() -> villager),
                new VillagerSignPacket(villager.m_19879_(), kind, ticks));
    }

    public static void sendVillagerSign(ServerPlayer player, Entity villager, byte kind, int ticks) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new VillagerSignPacket(villager.m_19879_(), kind, ticks));
    }

    public record MountClothPacket(int horse, byte dye) {
        public void encode(FriendlyByteBuf buf) {
            buf.m_130130_(horse);
            buf.writeByte(dye);
        }

        public static MountClothPacket decode(FriendlyByteBuf buf) {
            return new MountClothPacket(buf.m_130242_(), buf.readByte());
        }

        void handle(Supplier<NetworkEvent.Context> ctx) {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> CowboyCloth.accept(this));
        }
    }

    /**
     * The int dye is cast to a byte, so only its low eight bits reach the client.
     */
    public static void sendMountCloth(Entity horse, int dye) {
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY.with(() -> horse),
                new MountClothPacket(horse.m_19879_(), (byte) dye));
    }

    /**
     * Same packet as the tracking version, but delivered to just one player.
     */
    public static void sendMountCloth(ServerPlayer player, Entity horse, int dye) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new MountClothPacket(horse.m_19879_(), (byte) dye));
    }
}
