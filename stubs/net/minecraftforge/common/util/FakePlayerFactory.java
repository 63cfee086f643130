// Stand-in for Forge's FakePlayerFactory: one fake player per level and profile.
package net.minecraftforge.common.util;
import com.mojang.authlib.GameProfile;
import java.util.*;
import net.minecraft.server.level.ServerLevel;
public class FakePlayerFactory {
    private record Key(ServerLevel level, GameProfile profile) {}
    private static final GameProfile MINECRAFT = new GameProfile(UUID.fromString("41C82C87-7AfB-4024-BA57-13D2C99CAE77"), "[Minecraft]");
    private static final Map<Key, FakePlayer> fakePlayers = new HashMap<>();
    public static FakePlayer getMinecraft(ServerLevel level) { return get(level, MINECRAFT); }
    public static FakePlayer get(ServerLevel level, GameProfile username) { return fakePlayers.computeIfAbsent(new Key(level, username), k -> new FakePlayer(k.level(), k.profile())); }
    public static void unloadLevel(ServerLevel level) { fakePlayers.keySet().removeIf(k -> k.level() == level); }
}
