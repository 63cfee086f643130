package com.zenrovel.merc;

import com.zenrovel.registry.ModTags;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * MercFood — where a mercenary's meals are found, and in what order he chooses them.
 *
 * <p>Kept out of the {@link Mercenary} body as static helpers over any
 * {@link net.minecraft.world.Container} — a chest's or a barrel's inventory. A barrel is as
 * good a larder as a chest.</p>
 */
public final class MercFood {

    /**
     * Most containers a search around the bed looks at.
     */
    public static final int LOOK_AT = 8;

    private MercFood() { }

    /** Food a mercenary eats: tagged as mercenary food and edible. */
    public static boolean food(ItemStack stack) {
        // Needs all three checks: the tag alone would let in an item that cannot be eaten.
        return !stack.m_41619_() && stack.m_204117_(ModTags.MERCENARY_FOOD) && stack.m_41720_().m_41472_();
    }

    public static int nutrition(ItemStack stack, @Nullable LivingEntity eater) {
        FoodProperties food = stack.getFoodProperties(eater);
        // An item with no food properties yields 0 nutrition.
        return food != null ? food.m_38744_() : 0;
    }

    /**
     * The chests and barrels within {@code range} of {@code bed} in loaded chunks — {@code own}
     * first, then the nearest — capped at {@code max}.
     */
    public static List<BlockPos> containers(ServerLevel level, BlockPos bed,
                                             @Nullable BlockPos own, double range, int max) {
        List<BlockPos> found = new ArrayList<>();
        // Rounded up so the chunk scan covers the full radius; e.g. range 12 from x=100 scans
        // chunks (88>>4)=5 to (112>>4)=7.
        int reach = (int) Math.ceil(range);
        for (int cx = (bed.m_123341_() - reach) >> 4; cx <= (bed.m_123341_() + reach) >> 4; cx++) {
            for (int cz = (bed.m_123343_() - reach) >> 4; cz <= (bed.m_123343_() + reach) >> 4; cz++) {
                // getChunkNow never loads a chunk; unloaded chunks are skipped, so containers in
                // them are not found.
                LevelChunk chunk = level.m_7726_().m_7131_(cx, cz);
                if (chunk == null) continue;
                for (BlockEntity be : chunk.m_62954_().values()) {
                    if (!(be instanceof ChestBlockEntity) && !(be instanceof BarrelBlockEntity)) continue;
                    // The square reach box is trimmed to a sphere of the given range; removed
                    // block entities are dropped.
                    if (be.m_58901_() || be.m_58899_().m_123331_(bed) > range * range) continue;
                    found.add(be.m_58899_().m_7949_());
                }
            }
        }
        // His own container sorts first whatever its distance, then the rest nearest first; a null
        // own matches nothing.
        found.sort(Comparator.<BlockPos>comparingInt(p -> p.equals(own) ? 0 : 1)
                .thenComparingDouble(p -> p.m_123331_(bed)));
        // Copied so the caller gets an independent list rather than a view of the longer one.
        return found.size() > max ? new ArrayList<>(found.subList(0, max)) : found;
    }

    /**
     * The inventory at {@code pos}: a barrel, or a chest — the whole double chest when its other
     * half is loaded, only this half when it is not.
     */
    @Nullable
    public static Container container(ServerLevel level, BlockPos pos) {
        BlockState state = com.zenrovel.nest.NestAccess.state(level, pos);
        // An unreadable state means no container.
        if (state == null) return null;
        BlockEntity be = com.zenrovel.nest.NestAccess.blockEntity(level, pos);
        if (be instanceof BarrelBlockEntity barrel) return barrel;
        if (!(be instanceof ChestBlockEntity chest)) return null;
        if (state.m_60734_() instanceof ChestBlock && state.m_61138_(ChestBlock.f_51479_)
                && state.m_61143_(ChestBlock.f_51479_) != ChestType.SINGLE) {
            BlockPos neighbour = pos.m_121945_(ChestBlock.m_51584_(state));
            // When the other half is in an unloaded chunk, only this half is returned so reading
            // it does not load a chunk.
            if (!com.zenrovel.nest.NestAccess.loaded(level, neighbour)) return chest;
        }
        // Returns the combined double-chest inventory where there is one; falls back to this half
        // alone.
        Container whole = HopperBlockEntity.m_59390_(level, pos);
        return whole != null ? whole : chest;
    }

    /** The first larder near his bed, his own food chest first, that has food in it. */
    @Nullable
    public static BlockPos findFood(ServerLevel level, Mercenary merc) {
        BlockPos bed = merc.bed();
        if (bed == null) return null;
        // Searches 12 blocks around the bed, at most LOOK_AT containers.
        for (BlockPos pos : containers(level, bed, merc.foodChest(), 12, LOOK_AT)) {
            Container c = container(level, pos);
            if (c != null && hasFood(c)) return pos;
        }
        return null;
    }

    public static boolean hasFood(Container c) {
        for (int i = 0; i < c.m_6643_(); i++) {
            if (food(c.m_8020_(i))) return true;
        }
        return false;
    }

    /**
     * Takes food from {@code c} one item at a time until {@code want} nutrition is reached; the
     * taken items go to {@code eaten}. Returns the nutrition taken.
     */
    public static int take(Container c, int want, LivingEntity eater, List<ItemStack> eaten) {
        int got = 0;
        for (int i = 0; i < c.m_6643_() && got < want; i++) {
            ItemStack stack = c.m_8020_(i);
            while (food(stack) && got < want) {
                // Each item counts at least 1, so food with zero nutrition still ends the loop;
                // the last item can overshoot, e.g. want 5 and two items of 4 gives 8.
                got += Math.max(1, nutrition(stack, eater));
                // split(1) removes the item from the stack held in the container.
                eaten.add(stack.m_41620_(1));
            }
            // An emptied slot is set to EMPTY explicitly.
            if (stack.m_41619_()) c.m_6836_(i, ItemStack.f_41583_);
        }
        if (!eaten.isEmpty()) c.m_6596_();
        return got;
    }

}
