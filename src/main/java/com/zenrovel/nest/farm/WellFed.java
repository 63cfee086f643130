package com.zenrovel.nest.farm;

import com.zenrovel.SZConfig;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.forge.LarderStock;
import com.zenrovel.registry.ModTags;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * A well-fed nest: while the paper larder holds food for two nights, the nest eats a meal each
 * night, its sleepers heal twice as much, and every second fed night brings a recruit.
 */
public final class WellFed {
    /** Food eaten per fed night. */
    public static final int MEAL = 6;
    /** The larder counts as full with food for two nights. */
    public static final int FULL = 2 * MEAL;

    private WellFed() {
    }

    public static boolean on() {
        return SZConfig.wellFed();
    }

    /** Healing doubled for a well-fed nest; a missing nest heals as usual. */
    public static float heal(@Nullable Nest n, float amount) {
        // Doubled only while the switch is on and the nest's last night left it fed; a null nest
        // heals the given amount.
        return n != null && on() && n.fed ? amount * 2.0F : amount;
    }

    /**
     * The night's meal: mushrooms first, then other food, meat last. A larder short of
     * {@link #FULL} leaves the nest hungry and resets its fed nights. True when a recruit is due,
     * which is every second fed night in a row.
     */
    public static boolean nightly(Nest n, NestBank bank, boolean larderReady) {
        if (!on()) {
            return false;
        }
        LarderStock stock = bank.larder;
        // The bar is FULL (12), though a meal eats MEAL (6): a larder of 11 leaves the nest
        // hungry, and the streak of fed nights starts over.
        if (!larderReady || stock.count() < FULL) {
            n.fed = false;
            n.fedNights = 0;
            return false;
        }
        int left = MEAL;
        // One pass per order value, so all mushrooms go before other food and meat goes last; the
        // passes stop as soon as the meal is complete.
        for (int pass = 0; pass < 3 && left > 0; pass++) {
            // Copies, so removing from the stock does not disturb the walk.
            for (ItemStack s : stock.asStacks()) {
                if (left <= 0) {
                    break;
                }
                if (order(s) != pass) {
                    continue;
                }
                // A stack smaller than what is still owed is eaten whole, and the rest comes from
                // the next stacks.
                int take = Math.min(left, s.m_41613_());
                stock.remove(s, take);
                left -= take;
            }
        }
        n.fed = true;
        n.fedNights++;
        bank.m_77762_();
        // The streak counts 1, 2, 3, 4 and gives a recruit on 2 and 4; a hungry night sets it back
        // to 0.
        return n.fedNights % 2 == 0;
    }

    /** 0 mushrooms, 1 other food, 2 meat. */
    private static int order(ItemStack s) {
        if (s.m_150930_(Items.f_41952_) || s.m_150930_(Items.f_41953_)) {
            return 0;
        }
        return s.m_204117_(ModTags.MEAT) ? 2 : 1;
    }

    /** Whether the nest would eat tonight, or null while the switch is off. */
    @Nullable
    public static Component infoLine(Nest n, NestBank bank) {
        if (!on()) {
            return null;
        }
        int food = bank.larder.count();
        // This uses n.forge.ready where nightly takes larderReady from its caller.
        return food >= FULL && n.forge.ready
                ? Component.m_237110_("zenrovel.ui.fed.yes", food, n.fedNights)
                : Component.m_237110_("zenrovel.ui.fed.no", food, FULL);
    }
}
