package com.zenrovel.fort;

import com.zenrovel.registry.ModEnchantments;

import java.util.Collection;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentCategory;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.entries.EmptyLootItem;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.functions.SetEnchantmentsFunction;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;

/**
 * Hallowing, I to III: the blessing of a brazier, carried on its item. It goes on braziers at
 * the anvil only; the enchanting table never offers it and librarians never sell it (the cleric
 * does, see HunterTrades). Books of it turn up in dungeon chests ({@link #pool}).
 */
public class Hallowing extends Enchantment {

    /** The chest loot tables the Hallowing pool is added to: the dungeons, where the undead spawn. */
    public static final Collection<ResourceLocation> CHESTS = List.of(BuiltInLootTables.f_78742_);

    /** Weight of a chest roll that gives no book. */
    public static final int NO_BOOK = 85;
    /** Weights of a level I, II and III book; with NO_BOOK, 15 rolls in 100 give a book. */
    public static final int[] BOOK = {8, 5, 2};

    public Hallowing() {
        // No equipment slot: the blessing works from the placed brazier, not from a worn item.
        super(Rarity.VERY_RARE, EnchantmentCategory.BREAKABLE, new EquipmentSlot[0]);
    }

    @Override
    public int m_6586_() {
        // Must match BOOK's length, since pool() makes one book per entry of BOOK.
        return 3;
    }

    @Override
    public boolean m_6591_() {
        // Treasure only, so the enchanting table never offers it.
        return true;
    }

    @Override
    public boolean m_6592_() {
        // Not tradeable, so villagers do not roll it as a random book offer.
        return false;
    }

    @Override
    public boolean m_6594_() {
        // Not discoverable, so random enchanting of loot does not pick it.
        return false;
    }

    /** Only a brazier takes it, so the anvil refuses it on anything else. */
    @Override
    public boolean m_6081_(ItemStack stack) {
        return stack.m_41720_() instanceof BrazierItem;
    }

    /** One roll: mostly nothing, else a Hallowing book, level I most often. */
    public static LootPool pool() {
        Enchantment hallowing = ModEnchantments.HALLOWING.get();
        // Exactly one roll per chest, so a chest gets at most one Hallowing book.
        LootPool.Builder pool = LootPool.m_79043_().name("zenrovel:hallowing")
                .m_165133_(ConstantValue.m_165692_(1.0F))
                .m_79076_(EmptyLootItem.m_79533_().m_79707_(NO_BOOK));
        for (int level = 1; level <= BOOK.length; level++) {
            // The weight of each level's entry comes from BOOK; level n reads BOOK[n - 1].
            pool.m_79076_(LootItem.m_79579_(Items.f_42517_).m_79707_(BOOK[level - 1])
                    .m_79078_(new SetEnchantmentsFunction.Builder()
                            .m_165374_(hallowing, ConstantValue.m_165692_(level))));
        }
        return pool.m_79082_();
    }
}
