// Stand-in for Forge's VillagerTradingManager: rebuilds the villager and wandering trader trade tables from their first (vanilla) contents plus what VillagerTradesEvent and WandererTradesEvent listeners add.
package net.minecraftforge.common;
import it.unimi.dsi.fastutil.ints.*;
import java.util.*;
import net.minecraft.world.entity.npc.*;
import net.minecraftforge.event.village.*;
import net.minecraftforge.registries.ForgeRegistries;
public class VillagerTradingManager {
    private static Map<VillagerProfession, Int2ObjectMap<VillagerTrades.ItemListing[]>> vanillaTrades;
    private static Int2ObjectMap<VillagerTrades.ItemListing[]> vanillaWanderer;
    public static synchronized void loadTrades() {
        if (vanillaTrades == null) {
            vanillaTrades = new HashMap<>();
            VillagerTrades.f_35627_.forEach((p, m) -> vanillaTrades.put(p, new Int2ObjectOpenHashMap<>(m)));
            vanillaWanderer = new Int2ObjectOpenHashMap<>(VillagerTrades.f_35628_);
        }
        for (VillagerProfession prof : ForgeRegistries.VILLAGER_PROFESSIONS) {
            Int2ObjectMap<List<VillagerTrades.ItemListing>> trades = new Int2ObjectOpenHashMap<>();
            Int2ObjectMap<VillagerTrades.ItemListing[]> vanilla = vanillaTrades.getOrDefault(prof, new Int2ObjectOpenHashMap<>());
            for (int level = 1; level <= 5; level++) trades.put(level, new ArrayList<>(Arrays.asList(vanilla.getOrDefault(level, new VillagerTrades.ItemListing[0]))));
            MinecraftForge.EVENT_BUS.post(new VillagerTradesEvent(trades, prof));
            Int2ObjectMap<VillagerTrades.ItemListing[]> result = new Int2ObjectOpenHashMap<>();
            trades.int2ObjectEntrySet().forEach(e -> result.put(e.getIntKey(), e.getValue().toArray(new VillagerTrades.ItemListing[0])));
            VillagerTrades.f_35627_.put(prof, result);
        }
        List<VillagerTrades.ItemListing> generic = new ArrayList<>(Arrays.asList(vanillaWanderer.getOrDefault(1, new VillagerTrades.ItemListing[0])));
        List<VillagerTrades.ItemListing> rare = new ArrayList<>(Arrays.asList(vanillaWanderer.getOrDefault(2, new VillagerTrades.ItemListing[0])));
        MinecraftForge.EVENT_BUS.post(new WandererTradesEvent(generic, rare));
        VillagerTrades.f_35628_.put(1, generic.toArray(new VillagerTrades.ItemListing[0]));
        VillagerTrades.f_35628_.put(2, rare.toArray(new VillagerTrades.ItemListing[0]));
    }
}
