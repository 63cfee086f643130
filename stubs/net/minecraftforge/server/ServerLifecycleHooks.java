// Stand-in for Forge's ServerLifecycleHooks: the running server; before it starts, biome modifiers (data/<ns>/forge/biome_modifier/*.json) are applied to the biomes' spawns and the trade tables rebuilt.
package net.minecraftforge.server;
import com.google.gson.*;
import com.mojang.serialization.*;
import java.util.*;
import net.minecraft.advancements.DataFiles;
import net.minecraft.core.*;
import net.minecraft.core.registries.*;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.biome.*;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.world.*;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.registries.*;
public class ServerLifecycleHooks {
    private static volatile MinecraftServer currentServer;
    private static final Map<Biome, MobSpawnSettings> originalSpawns = new IdentityHashMap<>();
    public static MinecraftServer getCurrentServer() { return currentServer; }
    public static void setCurrentServer(MinecraftServer server) { currentServer = server; }
    public static boolean handleServerAboutToStart(MinecraftServer server) {
        currentServer = server;
        runModifiers();
        net.minecraftforge.common.VillagerTradingManager.loadTrades();
        return !MinecraftForge.EVENT_BUS.post(new ServerAboutToStartEvent(server));
    }
    @SuppressWarnings("unchecked")
    private static void runModifiers() {
        IForgeRegistry<Codec<? extends BiomeModifier>> codecs = ForgeRegistry.of(ForgeRegistries.Keys.BIOME_MODIFIER_SERIALIZERS);
        List<BiomeModifier> modifiers = new ArrayList<>();
        for (Map.Entry<ResourceLocation, JsonElement> e : DataFiles.scan("forge/biome_modifier").entrySet()) {
            JsonObject json = e.getValue().getAsJsonObject();
            ResourceLocation type = new ResourceLocation(json.get("type").getAsString());
            if (type.equals(new ResourceLocation("forge", "none"))) continue;
            Codec<? extends BiomeModifier> codec = codecs.getValue(type);
            if (codec == null) throw new IllegalStateException("Unknown biome modifier type " + type + " in " + e.getKey());
            modifiers.add(codec.parse(JsonOps.INSTANCE, json).getOrThrow(false, err -> System.err.println("Biome modifier " + e.getKey() + ": " + err)));
        }
        // Modifiers change the biomes in the built-in registries here; Forge applies them to the
        // server's own registry access.
        Registry<Biome> biomes = (Registry<Biome>) BuiltInRegistries.f_257047_.m_7745_(Registries.f_256952_.m_135782_());
        if (biomes == null || modifiers.isEmpty()) return;
        biomes.m_203611_().forEach(holder -> {
            Biome biome = holder.m_203334_();
            ModifiableBiomeInfo info = new ModifiableBiomeInfo(new ModifiableBiomeInfo.BiomeInfo(originalSpawns.computeIfAbsent(biome, Biome::m_47518_)));
            info.applyBiomeModifiers(holder, modifiers);
            biome.setMobSettings(info.get().mobSpawnSettings());
        });
    }
}
