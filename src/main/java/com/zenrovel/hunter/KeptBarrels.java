/*
 * Turns the contents of kept barrels into tagged item entities and keeps those items unpickable
 * while no player is near. spill empties one barrel, and spillBlast runs it over every block an
 * explosion affects when the blast passes its m_254884_ check. Each spawned item gets the KEPT
 * flag, and its id is recorded per dimension in WATCHED. Every level tick drops ids whose entity
 * is gone or not alive and refreshes the hold on the rest. Tagged items loaded from disk are
 * re-registered on join, and the whole map is emptied when the server stops.
 */
package com.zenrovel.hunter;

import com.zenrovel.SZConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "zenrovel")
public final class KeptBarrels {

    /**
     * Persistent-data key for the boolean flag on spilled items; onJoin reads it again on entities
     * loaded from disk to pick them back up.
     */
    public static final String KEPT = "zenrovel_kept";
    /**
     * Per-dimension cap on tracked ids; once a set passes it, watch evicts from the oldest end, so
     * the 271st spilled item pushes out the first.
     */
    public static final int MAX_WATCHED = 270;
    /**
     * Radius in blocks handed to the nearest-player search in onLevelTick.
     */
    public static final double PLAYER_NEAR = 2.0;
    /**
     * Pickup delay set each tick on items with no player in range; once a player comes close it is
     * no longer refreshed and simply runs down.
     */
    private static final int HOLD = 2;

    /**
     * Insertion-ordered id sets, so the first element is always the oldest; re-adding an existing
     * id leaves its position unchanged.
     */
    private static final Map<ResourceKey<Level>, LinkedHashSet<Integer>> WATCHED = new HashMap<>();

    private KeptBarrels() {}

    /**
     * True only for a barrel block entity that passes m_8077_ while the huntersNamedBarrels config
     * is on; null or any other block entity gives false.
     */
    public static boolean kept(@Nullable BlockEntity be) {
        return be instanceof BarrelBlockEntity barrel
                && barrel.m_8077_()
                && SZConfig.huntersNamedBarrels();
    }

    /**
     * m_46749_ is checked first, so a position that fails it yields false without any block-entity
     * lookup.
     */
    public static boolean keptAt(Level level, BlockPos pos) {
        return level.m_46749_(pos) && kept(level.m_7702_(pos));
    }

    /**
     * Null-safe; an item without the KEPT flag reads as false.
     */
    public static boolean keptItem(@Nullable ItemEntity item) {
        return item != null && item.getPersistentData().m_128471_(KEPT);
    }

    /**
     * Drops each non-empty slot of a kept barrel as its own item entity and returns only those the
     * level accepted through m_7967_; anything else at pos returns an empty list. Rejected items
     * are neither returned nor watched, and m_6596_ runs once after the loop even when every slot
     * was empty.
     */
    public static List<ItemEntity> spill(ServerLevel level, BlockPos pos) {
        List<ItemEntity> out = new ArrayList<>();
        if (!level.m_46749_(pos) || !(level.m_7702_(pos) instanceof BarrelBlockEntity barrel) || !kept(barrel)) {
            return out;
        }
        for (int slot = 0; slot < barrel.m_6643_(); slot++) {
            ItemStack stack = barrel.m_8016_(slot);
            if (stack.m_41619_()) {
                continue;
            }
            // Block-centre spawn point: a barrel at (10, 64, -3) drops at (10.5, 64.5, -2.5).
            ItemEntity item = new ItemEntity(level, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, stack);
            item.m_32060_();
            item.getPersistentData().m_128379_(KEPT, true);
            if (level.m_7967_(item)) {
                watch(level, item);
                out.add(item);
            }
        }
        barrel.m_6596_();
        return out;
    }

    /**
     * Lowest priority, so the affected-block list has already been adjusted by higher-priority
     * handlers before barrels spill.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDetonate(ExplosionEvent.Detonate event) {
        if (event.getLevel() instanceof ServerLevel level) {
            spillBlast(level, event.getExplosion(), event.getAffectedBlocks());
        }
    }

    public static void spillBlast(ServerLevel level, Explosion blast, List<BlockPos> blocks) {
        // Returns before any per-block work when the blast fails m_254884_, nothing was hit, or
        // the config is off.
        if (!blast.m_254884_() || blocks.isEmpty() || !SZConfig.huntersNamedBarrels()) {
            return;
        }
        for (BlockPos pos : blocks) {
            spill(level, pos);
        }
    }

    /**
     * Adds the id, then trims from the front while over MAX_WATCHED, so after a call a dimension
     * never holds more than 270 ids.
     */
    private static void watch(ServerLevel level, ItemEntity item) {
        LinkedHashSet<Integer> ids = WATCHED.computeIfAbsent(level.m_46472_(), k -> new LinkedHashSet<>());
        ids.add(item.m_19879_());
        while (ids.size() > MAX_WATCHED) {
            ids.remove(ids.iterator().next());
        }
    }

    /**
     * Count of watched ids in the level's dimension, or 0 if none were ever recorded there.
     */
    public static int watched(ServerLevel level) {
        LinkedHashSet<Integer> ids = WATCHED.get(level.m_46472_());
        return ids == null ? 0 : ids.size();
    }

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // Only entities loaded from disk are handled here; newly spawned spills are already
        // watched by spill, and WATCHED exists only in memory.
        if (!event.loadedFromDisk()) {
            return;
        }
        if (event.getEntity() instanceof ItemEntity item && event.getLevel() instanceof ServerLevel level && keptItem(item)) {
            watch(level, item);
        }
    }

    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        // Runs once per server level tick, in the END phase.
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)) {
            return;
        }
        LinkedHashSet<Integer> ids = WATCHED.get(level.m_46472_());
        if (ids == null || ids.isEmpty()) {
            return;
        }
        Iterator<Integer> it = ids.iterator();
        while (it.hasNext()) {
            // An id with no entity, a non-item entity or one failing m_6084_ is dropped through
            // the iterator, which permits removal mid-loop.
            Entity e = level.m_6815_(it.next());
            if (!(e instanceof ItemEntity item) || !item.m_6084_()) {
                it.remove();
                continue;
            }
            // Keep the item unpickable while no player is close by.
            if (level.m_45924_(item.m_20185_(), item.m_20186_(), item.m_20189_(), PLAYER_NEAR, false) == null) {
                item.m_32010_(HOLD);
            }
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Empties every dimension so ids from a stopped server do not carry over into the next
        // one.
        WATCHED.clear();
    }
}
