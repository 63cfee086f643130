package com.zenrovel.defence;

import com.zenrovel.SZConfig;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestManager;
import com.zenrovel.reward.Sides;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerData;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.MapItem;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.saveddata.maps.MapDecoration;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

/**
 * Overworld cartographers of sufficient rank offer a map to the nearest live nest, marked at
 * its gate. A stale offer (nest gone or too far) is replaced.
 */
public final class NestMapTrade {

    /** A nest counts as near within this horizontal distance (blocks) of the cartographer. */
    public static final double RANGE = 2000.0;
    /** Minimum cartographer rank (2 = apprentice) to offer the map. */
    public static final int LEVEL = 2;
    /** Uses of the offer. */
    public static final int USES = 3;
    /** Villager experience per trade. */
    public static final int XP = 5;
    /** Map scale. */
    public static final byte SCALE = 2;
    /** Price multiplier of the offer. */
    public static final float MULTIPLIER = 0.05F;
    /** The nest id, written onto the map it sells. */
    public static final String TAG = "SzNest";

    private NestMapTrade() {
    }

    /**
     * Keep a cartographer's nest map offer current: drop stale offers and add one for the
     * nearest live nest. Returns whether the offers changed.
     */
    public static boolean ensure(Villager v) {
        VillagerData data = v.m_7141_();
        // Only apprentice-rank or higher cartographers in the overworld get the map, and only
        // while both defence settings are on.
        if (!(v.m_9236_() instanceof ServerLevel level) || data.m_35571_() != VillagerProfession.f_35588_
                || data.m_35576_() < LEVEL || !SZConfig.defenceOn() || !SZConfig.defenceCartographerMap()
                || level != level.m_7654_().m_129783_()) {
            return false;
        }
        MerchantOffers offers = v.m_6616_();
        boolean changed = false;
        // Walks backwards so that removing an offer does not shift the ones still to be checked.
        for (int i = offers.size() - 1; i >= 0; i--) {
            int id = nestOf(offers.get(i).m_45368_());
            if (id < 0) {
                continue;
            }
            Nest held = NestManager.byId(level, id);
            if (held != null && live(held) && near(v, held)) {
                // Returns as soon as one tagged offer is still good, even if stale offers were
                // already removed, so the caller is told nothing changed.
                return false; // her offer still stands
            }
            offers.remove(i); // stale map: its nest is gone or too far
            changed = true;
        }
        Nest nearest = nearest(level, v);
        if (nearest != null) {
            // Price is set in the config; with no live nest in range no new offer is added, but
            // the removals still count as a change.
            offers.add(new MerchantOffer(new ItemStack(Items.f_42616_, SZConfig.defenceNestMapPrice()),
                    map(level, v, nearest), USES, XP, MULTIPLIER));
            changed = true;
        }
        return changed;
    }

    /** The nest id a map stack traces, or -1 if it is not our map. */
    public static int nestOf(ItemStack stack) {
        // Only a filled map carrying the SzNest tag counts; any other stack gives -1, which is
        // never a valid id here.
        return stack.m_150930_(Items.f_42573_) && stack.m_41783_() != null && stack.m_41783_().m_128441_(TAG)
                ? stack.m_41783_().m_128451_(TAG) : -1;
    }

    private static boolean live(Nest n) {
        return n.isAlive() && !n.dissolved;
    }

    private static boolean near(Villager v, Nest n) {
        BlockPos g = n.gate();
        // Measured from the gate block's centre, horizontally only. RANGE 2000 gives the squared
        // limit 4,000,000.
        double dx = g.m_123341_() + 0.5 - v.m_20185_(), dz = g.m_123343_() + 0.5 - v.m_20189_();
        return dx * dx + dz * dz <= RANGE * RANGE;
    }

    @Nullable
    private static Nest nearest(ServerLevel level, Villager v) {
        Nest best = null;
        // Starting at the squared range means nests beyond 2000 blocks are never picked, so this
        // agrees with near().
        double bestD = RANGE * RANGE;
        for (Nest n : NestManager.nests(level)) {
            if (!live(n)) {
                continue;
            }
            BlockPos g = n.gate();
            double dx = g.m_123341_() + 0.5 - v.m_20185_(), dz = g.m_123343_() + 0.5 - v.m_20189_();
            double d = dx * dx + dz * dz;
            if (d <= bestD) {
                bestD = d;
                best = n;
            }
        }
        return best;
    }

    /** The paper to sell: scaled, marked at the gate, and tagged with the nest's id. */
    static ItemStack map(ServerLevel level, Villager v, Nest n) {
        BlockPos gate = n.gate();
        ItemStack map = MapItem.m_42886_(level, gate.m_123341_(), gate.m_123343_(), SCALE, true, true);
        // Red X on the gate; the "+" is the decoration's key on this map.
        MapItemSavedData.m_77925_(map, gate, "+", MapDecoration.Type.RED_X);
        map.m_41714_(Component.m_237115_("item.zenrovel.nest_map"));
        CompoundTag display = map.m_41698_("display");
        ListTag lore = new ListTag();
        lore.add(StringTag.m_129297_(Component.Serializer.m_130703_(Component.m_237110_(
                "item.zenrovel.nest_map.lore", Sides.of(v.m_20182_(), gate))
                .m_130938_(style -> style.m_131140_(ChatFormatting.GRAY).m_131155_(false)))));
        display.m_128365_("Lore", lore);
        // Links the sold map to its nest so nestOf can find stale offers later.
        map.m_41784_().m_128405_(TAG, n.id);
        return map;
    }
}
