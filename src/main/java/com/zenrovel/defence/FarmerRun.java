package com.zenrovel.defence;

import com.zenrovel.merc.MercFood;
import com.zenrovel.merc.MercKind;
import com.zenrovel.merc.MercRegistry;
import com.zenrovel.nest.HomeRegistry;
import com.zenrovel.nest.NestAccess;

import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.phys.Vec3;

/** Farmers carry their spare crops to a merc's food chest near the base during the day.
 *  Runs only happen while mercs live near the base; a farmer keeps enough food points for
 *  himself and hands in the rest, wheat as bread. */
public final class FarmerRun {
    /** Ticks between one farmer's runs. The cooldown is set only when a run starts, so a
     *  farmer without a chest just keeps asking. */
    public static final long EVERY = 2400;
    /** How long a run may take before it's called off. */
    public static final long WALK = 600;
    /** Ticks one chest stays open once they get there. */
    public static final long LID = 20;
    /** Time-of-day window in which runs happen. */
    public static final int DAY_FROM = 2000, DAY_TO = 11000;
    /** Food points a farmer keeps for himself before handing the rest in. */
    public static final int KEEP_POINTS = 12;
    /** Wheat handed in per loaf of bread. */
    public static final int WHEAT_PER_BREAD = 3;
    /** How close he has to be before the chest opens. */
    public static final double REACH = 2.5;
    /** How close a merc's bed has to be to the base to count. */
    public static final double MERCS_NEAR = 64;
    /** How close a chest has to be to that bed. */
    public static final double BED_CHEST = 12;
    /** Walking speed on a run. */
    public static final float SPEED = 0.6F;
    /** Foods a farmer keeps points of, in the order they're kept. */
    static final List<Item> KEEP_ORDER = List.of(
            Items.f_42620_, Items.f_42619_, Items.f_42732_, Items.f_42406_);
    /** Tick each farmer's last run started. */
    static final Map<UUID, Long> LAST = new HashMap<>();

    public static int trips, deliveries;

    private FarmerRun() {}

    static void sweep(ServerLevel level, ServerPlayer anchor, BlockPos base,
                      List<Villager> villagers, long now) {
        // floorMod keeps the time of day in 0..23999 even for large or negative clocks; for
        // example 26000 becomes 2000.
        long tod = Math.floorMod(level.m_46468_(), 24_000L);
        if (tod < DAY_FROM || tod > DAY_TO) return;
        // Without mercs near the base there's no chest to fill.
        if (MercRegistry.of(level).countNear(base, MERCS_NEAR) == 0) return;
        for (Villager v : villagers) {
            if (v.m_7141_().m_35571_() != VillagerProfession.f_35590_ || Defence.busy(v)) continue;
            Long done = LAST.get(v.m_20148_());
            // A stored tick later than now is ignored, so a clock that went backwards can't block
            // a farmer indefinitely.
            if (done != null && now - done < EVERY && now >= done) continue;
            // A farmer with nothing beyond his kept food points isn't sent.
            if (spare(v.m_35311_()).isEmpty()) continue;
            BlockPos chest = chestFor(level, v, base);
            if (chest == null) continue;
            // The cooldown is set only once the run has actually started.
            if (Defence.start(new Trip(v, chest, now + WALK, FARMER))) {
                // Clearing drops every cooldown at once, so farmers may start runs early after
                // this.
                if (LAST.size() > 256) LAST.clear(); // keeps the map from growing without bound
                LAST.put(v.m_20148_(), now);
                trips++;
                return;
            }
        }
    }

    /** What this farmer carries beyond the food points he keeps, in {@link #KEEP_ORDER}, plus
     *  his wheat as whole loaves. */
    static Map<Item, Integer> spare(SimpleContainer inv) {
        Map<Item, Integer> out = new LinkedHashMap<>();
        int keep = KEEP_POINTS;
        for (Item item : KEEP_ORDER) {
            int have = inv.m_18947_(item);
            if (have <= 0) continue;
            // Food points per item from the villager food table; 1 when missing.
            int points = Villager.f_35369_.getOrDefault(item, 1);
            // Keeps enough whole items to cover the remaining points; with 12 points left and 5
            // points per item, 3 are kept, which uses up the rest of the allowance.
            int kept = Math.min(have, (keep + points - 1) / points); // ceil
            keep = Math.max(0, keep - kept * points);
            if (have > kept) out.put(item, have - kept);
        }
        // Wheat counts in whole loaves' worth.
        int loaves = inv.m_18947_(Items.f_42405_) / WHEAT_PER_BREAD;
        if (loaves > 0) out.put(Items.f_42405_, loaves);
        return out;
    }

    /** The merc chest this farmer heads for, nearest bed first. */
    @Nullable
    static BlockPos chestFor(ServerLevel level, Villager v, BlockPos base) {
        return chestFor(level, v.m_20182_(), base, null, Double.MAX_VALUE);
    }

    /** The chest of the merc whose bed is nearest {@code from}, among mercs near the base and
     *  of {@code wanted} kind if given: its food chest, else a container near its bed, within
     *  {@code within} of the base horizontally. */
    @Nullable
    static BlockPos chestFor(ServerLevel level, Vec3 from,
                             BlockPos base, @Nullable MercKind wanted, double within) {
        List<MercRegistry.Record> near = MercRegistry.of(level).near(base, MERCS_NEAR);
        // The list from near() is filtered and sorted in place below.
        if (wanted != null) near.removeIf(r -> r.kind != wanted);
        // Nearest beds first.
        near.sort(Comparator.comparingDouble(r -> r.bed.m_203193_(from)));
        double withinSq = within * within;
        for (MercRegistry.Record r : near) {
            // The registered food chest wins; other containers near the bed are tried only when
            // it's gone or too far from the base.
            if (r.food != null && container(level, r.food) != null
                    && HomeRegistry.horizontalSq(r.food.m_123341_() + 0.5, r.food.m_123343_() + 0.5, base) <= withinSq) return r.food;
            for (BlockPos chest : MercFood.containers(level, r.bed, null, BED_CHEST, 8))
                if (container(level, chest) != null
                        && HomeRegistry.horizontalSq(chest.m_123341_() + 0.5, chest.m_123343_() + 0.5, base) <= withinSq) return chest;
        }
        return null;
    }

    /** The container at {@code pos}; null when there's none. */
    @Nullable
    static Container container(ServerLevel level, BlockPos pos) {
        return MercFood.container(level, pos);
    }

    @FunctionalInterface
    interface Load { boolean put(Villager v, Container target); }
    /** A farmer hands in what {@link #spare} leaves over. */
    static final Load FARMER = (v, chest) -> put(v.m_35311_(), chest);

    /** One run: walk up, lid up, hand in the spare items, lid down. */
    static final class Trip extends Defence.Errand {
        final BlockPos chest;
        final Load load;
        long closeAt = -1; // >= 0 once the lid is up

        Trip(Villager villager, BlockPos chest, long until, Load load) {
            // The errand lasts 40 ticks past the walking deadline so the lid can still close after
            // a late arrival.
            super(villager, until + 40); // extra ticks for the lid to close
            this.chest = chest;
            this.load = load;
        }

        @Override
        boolean step(ServerLevel level, Villager v, long now) {
            // Once the items are in, the trip only waits for the lid and cannot deliver a second
            // time.
            if (closeAt >= 0) { // lid's up, items are in — wait out the animation
                if (now >= closeAt) { lid(level, false); return true; }
                return false;
            }
            Container target = container(level, chest);
            if (target == null) return true; // broke while walking
            // until - 40 is the original walking deadline; past it the trip ends without opening
            // the lid.
            if (now > until - 40) return true; // ran out of time
            double dx = chest.m_123341_() + 0.5 - v.m_20185_();
            double dz = chest.m_123343_() + 0.5 - v.m_20189_();
            // A chest more than 2 blocks above or below still needs walking, even when it's within
            // reach horizontally.
            if (dx * dx + dz * dz > REACH * REACH || Math.abs(chest.m_123342_() - v.m_20186_()) > 2) {
                Defence.walk(v, chest, SPEED, 1);
                return false;
            }
            v.m_6274_().m_21936_(MemoryModuleType.f_26370_); // stop walking
            v.m_21563_().m_24946_(chest.m_123341_() + 0.5, chest.m_123342_() + 0.5,
                    chest.m_123343_() + 0.5);
            lid(level, true);
            // The lid opens whether or not anything fits; only a delivery that moved items is
            // counted.
            if (load.put(v, target)) deliveries++;
            // The lid closes LID ticks after the items go in.
            closeAt = now + LID;
            return false;
        }

        /** Chest lid up/down (block event type 1) plus the matching sound; barrels only sound.
         *  Skipped when the chest isn't loaded. */
        private void lid(ServerLevel level, boolean open) {
            if (!NestAccess.loaded(level, chest)) return;
            var state = level.m_8055_(chest);
            var be = level.m_7702_(chest);
            if (be instanceof ChestBlockEntity) {
                // Closing sends the number of players still looking in, so the lid stays up if
                // someone has it open.
                level.m_7696_(chest, state.m_60734_(), 1, open ? 1 : ChestBlockEntity.m_59086_(level, chest));
                level.m_5594_(null, chest, open ? SoundEvents.f_11749_ : SoundEvents.f_11747_,
                        SoundSource.BLOCKS, 0.5F, level.f_46441_.m_188501_() * 0.1F + 0.9F);
            } else if (be instanceof BarrelBlockEntity) {
                level.m_5594_(null, chest, open ? SoundEvents.f_11725_ : SoundEvents.f_11724_,
                        SoundSource.BLOCKS, 0.5F, level.f_46441_.m_188501_() * 0.1F + 0.9F);
            }
        }
    }

    /** Pour one farmer's spare items into the chest, what the chest can't hold staying with
     *  him; wheat goes in as bread. Returns whether anything moved. */
    static boolean put(SimpleContainer inv, Container target) {
        boolean any = false;
        for (var e : spare(inv).entrySet()) {
            boolean bread = e.getKey() == Items.f_42405_;
            Item toss = bread ? Items.f_42406_ : e.getKey();
            for (int left = e.getValue(); left > 0; ) {
                // Items are offered a stack at a time; for example 70 bread with a stack size of
                // 64 goes as 64 and then 6.
                int n = Math.min(left, toss.m_41459_());
                ItemStack rest = HopperBlockEntity
                        .m_59326_(null, target, new ItemStack(toss, n), null);
                int went = n - rest.m_41613_();
                if (went > 0) {
                    // Only what actually went in leaves the farmer; each loaf of bread takes
                    // WHEAT_PER_BREAD wheat from him.
                    inv.m_19170_(bread ? Items.f_42405_ : toss, bread ? went * WHEAT_PER_BREAD : went);
                    any = true;
                }
                // A leftover means the chest took no more of this item, so the rest stays with the
                // farmer and the next item is tried.
                if (!rest.m_41619_()) break; // chest's full for this item
                left -= n;
            }
        }
        // The chest is marked changed only when something actually moved.
        if (any) target.m_6596_();
        return any;
    }

    /**
     * Resets the cooldowns and both counters.
     */
    static void clear() { LAST.clear(); trips = deliveries = 0; }
}
