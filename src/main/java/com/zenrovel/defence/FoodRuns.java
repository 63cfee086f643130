/*
 * Sends at most one food trip per sweep: a fisher or butcher villager who has not yet delivered
 * today carries that day's fish or meat to a chest picked by FarmerRun. Nothing is sent outside
 * 2000..11000 time of day, with both daily amounts at zero, or when no mercenary is registered
 * within 64 blocks of the base. When no chest is found or it has no room, the villager rests for
 * WAIT_TICKS before being tried again. Once the trip starts, the villager's persistent data holds
 * the day under DAY_TAG, so each villager delivers at most once per day.
 */
package com.zenrovel.defence;

import com.zenrovel.SZConfig;
import com.zenrovel.event.ModDays;
import com.zenrovel.merc.MercRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.HopperBlockEntity;

/** Daily food deliveries by the base's fisherman and butcher.
 *  Each delivers into the chest chosen for them by {@link FarmerRun#chestFor}. */
public final class FoodRuns {

    public static final String DAY_TAG = "SzFoodDay";
    static final Item[] MEATS = { Items.f_42486_, Items.f_42580_, Items.f_42659_, Items.f_42582_ };
    public static final long WAIT_TICKS = 600;
    /**
     * Villager id to the tick of its last failed attempt; cleared in full once it holds more than
     * 256 entries.
     */
    private static final Map<UUID, Long> WAIT = new HashMap<>();

    /**
     * Running totals of started trips and of fish and meat actually moved into chests; clear()
     * resets them.
     */
    public static int trips;
    public static int fish;
    public static int meat;

    private FoodRuns() {}

    static void sweep(ServerLevel level, ServerPlayer player, BlockPos base,
                      List<Villager> villagers, long now) {
        // A switched-off feed makes that amount 0, which also keeps the matching profession from
        // being picked below.
        int fishN = SZConfig.defenceFishermanFeeds() ? SZConfig.defenceFishPerDay() : 0;
        int meatN = SZConfig.defenceButcherFeeds() ? SZConfig.defenceMeatPerDay() : 0;
        long tod = Math.floorMod(level.m_46468_(), 24_000L);
        if (fishN <= 0 && meatN <= 0 || tod < 2_000 || tod > 11_000
            || MercRegistry.of(level).countNear(base, 64.0) == 0) return;
        long day = ModDays.day(level);
        // Villagers are tried in list order, and the return after a started trip ends the sweep.
        for (Villager v : villagers) {
            VillagerProfession trade = v.m_7141_().m_35571_();
            boolean fisher = trade == VillagerProfession.f_35591_ && fishN > 0;
            boolean butcher = trade == VillagerProfession.f_35587_ && meatN > 0;
            if (!fisher && !butcher || Defence.busy(v)
                || v.getPersistentData().m_128441_(DAY_TAG)
                    && v.getPersistentData().m_128454_(DAY_TAG) == day) continue;
            Long waited = WAIT.get(v.m_20148_());
            // A villager that failed less than WAIT_TICKS ago is skipped; a stamp from the future
            // is ignored.
            if (waited != null && now - waited < WAIT_TICKS && now >= waited) continue;
            // The meat kind is drawn at random each time a butcher is considered.
            List<ItemStack> food = fisher ? fish(fishN)
                : meat(meatN, MEATS[v.m_217043_().m_188503_(MEATS.length)]);
            BlockPos chest = FarmerRun.chestFor(level, v, base);
            Container c = chest != null ? FarmerRun.container(level, chest) : null;
            if (c == null || !fits(c, food)) {
                if (WAIT.size() > 256) WAIT.clear();
                WAIT.put(v.m_20148_(), now);
                continue;
            }
            // The trip must finish by now + WAIT_TICKS; on arrival its callback moves the food
            // built here into the chest.
            if (!Defence.start(new FarmerRun.Trip(v, chest, now + WAIT_TICKS, (who, into) -> {
                return put(into, food, fisher);
            }))) continue;
            // The day is stamped when the trip starts, so the villager is not sent again that day
            // even if nothing is moved on arrival.
            v.getPersistentData().m_128356_(DAY_TAG, day);
            trips++;
            return;
        }
    }

    static List<ItemStack> fish(int n) {
        List<ItemStack> out = new ArrayList<>(2);
        // The first fish type gets the larger half: n = 5 gives 3 and 2, n = 1 gives a single
        // stack of 1, and n = 0 gives an empty list.
        int cod = (n + 1) / 2;
        if (cod > 0) out.add(new ItemStack(Items.f_42530_, cod));
        if (n - cod > 0) out.add(new ItemStack(Items.f_42531_, n - cod));
        return out;
    }

    static List<ItemStack> meat(int n, Item kind) {
        return List.of(new ItemStack(kind, n));
    }

    /**
     * Proves room for at least one item only: the first empty slot, or a same-item, same-tag stack
     * below its max size, answers true.
     */
    static boolean fits(Container c, List<ItemStack> food) {
        for (int i = 0; i < c.m_6643_(); i++) {
            ItemStack in = c.m_8020_(i);
            if (in.m_41619_()) return true;
            for (ItemStack f : food)
                if (ItemStack.m_150942_(in, f) && in.m_41613_() < in.m_41741_()) return true;
        }
        return false;
    }

    static boolean put(Container c, List<ItemStack> food, boolean fisher) {
        int went = 0;
        for (ItemStack f : food) {
            // Inserts a copy, so the food list stays whole; the count left over tells how many
            // items went in.
            ItemStack rest = HopperBlockEntity.m_59326_(null, c, f.m_41777_(), null);
            went += f.m_41613_() - rest.m_41613_();
        }
        // Returns false and leaves the totals alone when nothing moved; otherwise it flags the
        // container changed and adds the moved count to fish or meat.
        if (went <= 0) return false;
        c.m_6596_();
        if (fisher) fish += went; else meat += went;
        return true;
    }

    static void clear() {
        WAIT.clear();
        trips = 0;
        fish = 0;
        meat = 0;
    }
}
