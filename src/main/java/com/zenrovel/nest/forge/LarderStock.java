/*
 * Keeps the larder's meat stacks, capped at MAX_MEAT items across all stacks, together with a
 * shown flag and a generation number, and reads and writes them as NBT. absorb tops up matching
 * stacks and then adds one new stack within the remaining budget, returning what did not fit.
 * remove takes from matching stacks front to back. remove, absorb and the shown and gen setters
 * run the dirty callback; clear and load do not.
 */
package com.zenrovel.nest.forge;

import com.zenrovel.nest.NestNbt;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

/**
 * The Larder's stock: the meat hanging on its hooks, at most
 * {@link #MAX_MEAT} items in total. NBT it does not recognise is carried
 * through untouched.
 */
public final class LarderStock implements Stock {
    /** Keys this stock reads; everything else is carried through untouched. */
    private static final Set<String> KEYS = Set.of("Meat", "Shown", "Gen");

    /**
     * The cap counts items across all stacks together, not per stack; absorb and load enforce it.
     */
    public static final int MAX_MEAT = 64;

    /**
     * Supplied by the owner and run by setDirty after each change.
     */
    private final Runnable dirty;

    /** What the hooks are holding, never more than {@link #MAX_MEAT} in total. */
    public final List<ItemStack> meat = new ArrayList<>();
    /** Whether the stock is currently shown. */
    private boolean shown;
    /** The stocking generation. */
    private int gen;
    /** NBT we don't recognise, round-tripped untouched. */
    private CompoundTag unknown = new CompoundTag();

    public LarderStock(Runnable dirty) {
        this.dirty = dirty;
    }

    /**
     * Sums the stack sizes; absorb subtracts this from MAX_MEAT to get its budget.
     */
    public int count() {
        int n = 0;
        for (ItemStack s : meat) {
            n += s.m_41613_();
        }
        return n;
    }

    @Override
    public String kind() {
        return "larder";
    }

    @Override
    public List<ItemStack> asStacks() {
        List<ItemStack> out = new ArrayList<>();
        for (ItemStack s : meat) {
            out.add(s.m_41777_());
        }
        return out;
    }

    @Override
    public void remove(ItemStack template, int count) {
        for (int i = 0; i < meat.size() && count > 0; i++) {
            ItemStack s = meat.get(i);
            if (ItemStack.m_150942_(s, template)) {
                int take = Math.min(count, s.m_41613_());
                s.m_41774_(take);
                count -= take;
                if (s.m_41619_()) {
                    // Stepping i back keeps the stack that shifts into slot i from being skipped.
                    meat.remove(i--);
                }
            }
        }
        setDirty();
    }

    @Override
    public ItemStack absorb(ItemStack stack) {
        if (!owns(stack)) {
            return stack;
        }
        // The loop works on a copy, so the caller's stack is left as it was and the leftover is
        // returned.
        ItemStack rest = stack.m_41777_();
        int budget = MAX_MEAT - count();
        for (int i = 0; i < meat.size() && budget > 0 && !rest.m_41619_(); i++) {
            ItemStack s = meat.get(i);
            if (ItemStack.m_150942_(s, rest)) {
                // The amount added is limited by the budget, the items left and the room in the
                // stack: with a budget of 10, 16 left and a stack at 60 of 64, it adds 4.
                int add = Math.min(Math.min(budget, rest.m_41613_()), s.m_41741_() - s.m_41613_());
                s.m_41769_(add);
                rest.m_41774_(add);
                budget -= add;
            }
        }
        if (budget > 0 && !rest.m_41619_()) {
            // Splits off at most the budget as a new stack: with a budget of 6 and 12 left, it
            // hangs 6 and returns 6.
            meat.add(rest.m_41620_(Math.min(budget, rest.m_41613_())));
        }
        setDirty();
        return rest.m_41619_() ? ItemStack.f_41583_ : rest;
    }

    @Override
    public boolean owns(ItemStack stack) {
        return NestLarder.food(stack);
    }

    @Override
    public boolean isEmpty() {
        return meat.isEmpty();
    }

    @Override
    public boolean shown() {
        return shown;
    }

    @Override
    public void shown(boolean shown) {
        this.shown = shown;
        setDirty();
    }

    @Override
    public int gen() {
        return gen;
    }

    @Override
    public void gen(int gen) {
        this.gen = gen;
        setDirty();
    }

    @Override
    public void setDirty() {
        dirty.run();
    }

    public void clear() {
        meat.clear();
        shown = false;
        gen = 0;
        unknown = new CompoundTag();
    }

    public void load(CompoundTag tag) {
        meat.clear();
        int total = 0;
        for (Tag t : tag.m_128437_("Meat", 10)) {
            ItemStack s = ItemStack.m_41712_(((CompoundTag) t).m_128469_("Item"));
            // Re-applies the cap when loading: at a total of 60, a saved stack of 10 is cut to 4,
            // and later stacks are dropped.
            if (!s.m_41619_() && total < MAX_MEAT) {
                s.m_41764_(Math.min(s.m_41613_(), MAX_MEAT - total));
                total += s.m_41613_();
                meat.add(s);
            }
        }
        shown = tag.m_128471_("Shown");
        gen = tag.m_128451_("Gen");
        unknown = NestNbt.unknown(tag, KEYS);
    }

    public CompoundTag save() {
        // Unrecognised keys are laid down first, then the known keys are written over them.
        CompoundTag tag = NestNbt.withUnknown(unknown);
        ListTag meatList = new ListTag();
        for (ItemStack s : meat) {
            CompoundTag e = new CompoundTag();
            e.m_128365_("Item", s.m_41739_(new CompoundTag()));
            meatList.add(e);
        }
        tag.m_128365_("Meat", meatList);
        tag.m_128379_("Shown", shown);
        tag.m_128405_("Gen", gen);
        return tag;
    }

}
