// Stand-in for Minecraft's VillagerTrades: the per-profession trade tables by level (vanilla trades are not listed, so the tables start empty for Forge's trade events to fill).
package net.minecraft.world.entity.npc;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import java.util.HashMap;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.trading.MerchantOffer;
public class VillagerTrades {
    public static final Map<VillagerProfession, Int2ObjectMap<ItemListing[]>> f_35627_ = new HashMap<>();
    public static final Int2ObjectMap<ItemListing[]> f_35628_ = levels(2);
    static {
        for (VillagerProfession p : new VillagerProfession[]{VillagerProfession.f_35586_, VillagerProfession.f_35587_, VillagerProfession.f_35588_, VillagerProfession.f_35589_, VillagerProfession.f_35590_, VillagerProfession.f_35591_, VillagerProfession.f_35592_, VillagerProfession.f_35593_, VillagerProfession.f_35594_, VillagerProfession.f_35595_, VillagerProfession.f_35597_, VillagerProfession.f_35598_, VillagerProfession.f_35599_})
            f_35627_.put(p, levels(5));
    }
    private static Int2ObjectMap<ItemListing[]> levels(int n) { Int2ObjectMap<ItemListing[]> m = new Int2ObjectOpenHashMap<>(); for (int i = 1; i <= n; i++) m.put(i, new ItemListing[0]); return m; }
    public interface ItemListing { @Nullable MerchantOffer m_213663_(Entity trader, RandomSource random); }
}
