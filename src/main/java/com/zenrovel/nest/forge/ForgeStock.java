/*
 * Keeps a nest smith's materials as capped counters plus a rack of forged item stacks, and exposes
 * them through the Stock interface. absorb takes whatever fits from an incoming stack and returns
 * the remainder. remove takes items out by matching a counter, the planks or a rack entry.
 * asStacks rebuilds the whole store as item stacks. Changes made through these methods call the
 * dirty callback given at construction, and load and save round-trip the store through a
 * CompoundTag while keeping keys they do not know.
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
 * The smith's store: capped counters for iron ingots, raw iron, coal, diamonds,
 * leather and planks, a fuel counter, and a rack of forged pieces.
 */
public final class ForgeStock implements Stock {

    /**
     * These are the keys that load and save handle themselves; any other key in the tag is kept in
     * unknown and written back.
     */
    private static final Set<String> KEYS = Set.of("Iron", "Raw", "Coal", "Fuel",
            "Diamond", "Leather", "Rack", "Shown", "Gen", "Planks");

    public static final int IRON_CAP = 64;
    public static final int RAW_CAP = 64;
    public static final int COAL_CAP = 64;
    public static final int DIAMOND_CAP = 8;
    public static final int LEATHER_CAP = 32;
    public static final int PLANKS_CAP = 32;
    /** Planks counted for one log. */
    public static final int PLANKS_PER_LOG = 4;
    public static final int FUEL_CAP = 7;
    public static final int RACK_MAX = 27;

    public int iron;
    public int raw;
    public int coal;
    /**
     * fuel is capped, loaded and saved, but absorb, remove and asStacks never touch it, and it
     * counts toward neither isEmpty nor items.
     */
    public int fuel;
    public int diamond;
    public int leather;
    public int planks;
    /** Forged pieces held, one item per entry when absorbed. */
    public final List<ItemStack> rack = new ArrayList<>();

    private boolean shown;
    private int gen;
    private CompoundTag unknown = new CompoundTag();

    /**
     * setDirty runs this callback. clear and load do not call it, and neither do direct writes to
     * the public fields, so code that changes state that way must call setDirty itself.
     */
    private final Runnable dirty;

    public ForgeStock(Runnable dirty) {
        this.dirty = dirty;
    }

    /** Planks worth of an unforged plank or log stack while warriors are enabled; 0 otherwise. */
    public static int planksOf(ItemStack stack) {
        // A stack with the first tag counts 1 per item and a stack with the second counts
        // PLANKS_PER_LOG per item; for example, 3 items with the second tag are worth 12. The
        // forged check runs only when the stack has a tag.
        if (stack.m_41619_() || !com.zenrovel.SZConfig.warriors()
                || (stack.m_41782_() && com.zenrovel.nest.forge.Forged.isForged(stack))) return 0;
        return stack.m_204117_(net.minecraft.tags.ItemTags.f_13168_)
                ? 1
                : stack.m_204117_(net.minecraft.tags.ItemTags.f_13182_) ? PLANKS_PER_LOG : 0;
    }

    /**
     * Maps a stack to a counter index from 0 to 4 used by get, set and cap, or to -1 when no
     * counter takes it. Two different items both map to counter 2.
     */
    private static int counterOf(ItemStack stack) {
        net.minecraft.world.item.Item item = stack.m_41720_();
        // Forged items never go into the counters.
        if (stack.m_41782_() && com.zenrovel.nest.forge.Forged.isForged(stack)) return -1;
        if (item == net.minecraft.world.item.Items.f_42416_) return 0;
        if (item == net.minecraft.world.item.Items.f_151050_) return 1;
        if (item == net.minecraft.world.item.Items.f_42413_
                || item == net.minecraft.world.item.Items.f_42414_) return 2;
        if (item == net.minecraft.world.item.Items.f_42415_) return 3;
        if (item == net.minecraft.world.item.Items.f_42454_) return 4;
        return -1;
    }

    /**
     * Any index other than 0 to 3 falls through to leather, so only non-negative results of
     * counterOf should be passed here or to set and cap.
     */
    private int get(int counter) {
        return switch (counter) {
            case 0 -> iron;
            case 1 -> raw;
            case 2 -> coal;
            case 3 -> diamond;
            default -> leather;
        };
    }

    private void set(int counter, int value) {
        switch (counter) {
            case 0 -> iron = value;
            case 1 -> raw = value;
            case 2 -> coal = value;
            case 3 -> diamond = value;
            default -> leather = value;
        }
    }

    private static int cap(int counter) {
        return switch (counter) {
            case 0 -> IRON_CAP;
            case 1 -> RAW_CAP;
            case 2 -> COAL_CAP;
            case 3 -> DIAMOND_CAP;
            default -> LEATHER_CAP;
        };
    }

    /**
     * Indexed in step with counterOf, so ITEMS[c] is the item that asStacks emits for counter c.
     * Counter 2 accepts two items but is always emitted as the one listed here.
     */
    private static final net.minecraft.world.item.Item[] ITEMS = {
            net.minecraft.world.item.Items.f_42416_,
            net.minecraft.world.item.Items.f_151050_,
            net.minecraft.world.item.Items.f_42413_,
            net.minecraft.world.item.Items.f_42415_,
            net.minecraft.world.item.Items.f_42454_};

    @Override
    public String kind() {
        return "forge";
    }

    @Override
    public List<ItemStack> asStacks() {
        List<ItemStack> out = new ArrayList<>();
        // Each counter is split across as many stacks as the per-stack limit that ITEMS[c] reports
        // requires.
        for (int c = 0; c < ITEMS.length; c++) {
            int count = get(c);
            while (count > 0) {
                int give = Math.min(count, ITEMS[c].m_41459_());
                out.add(new ItemStack(ITEMS[c], give));
                count -= give;
            }
        }
        int count = planks;
        while (count > 0) {
            int give = Math.min(count, net.minecraft.world.item.Items.f_42647_.m_41459_());
            out.add(new ItemStack(net.minecraft.world.item.Items.f_42647_, give));
            count -= give;
        }
        for (ItemStack blade : rack) {
            out.add(blade.m_41777_());
        }
        return out;
    }

    @Override
    public void remove(ItemStack stack, int count) {
        // A count of zero or less returns at once without marking the store dirty.
        if (count <= 0) return;
        var c = counterOf(stack);
        // w uses the same tag checks as planksOf but ignores the warriors setting, so planks can
        // still be removed while warriors are off.
        var w = stack.m_204117_(net.minecraft.tags.ItemTags.f_13168_) ? 1
                : stack.m_204117_(net.minecraft.tags.ItemTags.f_13182_) ? PLANKS_PER_LOG : 0;
        // Counter items are checked first, then plank or log stacks, then rack entries. For
        // example, removing 2 items with the second tag lowers planks by 8. Counters and planks
        // stop at 0 and never go negative.
        if (c >= 0) {
            set(c, Math.max(0, get(c) - count));
        } else if (w > 0 && !com.zenrovel.nest.forge.Forged.isForged(stack)) {
            planks = Math.max(0, planks - count * w);
        } else {
            // Takes from each matching rack entry until count is met. The i-- after a removal
            // keeps the loop on the entry that moved into the freed index.
            for (int i = 0; i < rack.size() && count > 0; i++) {
                ItemStack blade = rack.get(i);
                if (ItemStack.m_150942_(blade, stack)) {
                    int take = Math.min(count, blade.m_41613_());
                    blade.m_41774_(take);
                    count -= take;
                    if (blade.m_41619_()) {
                        rack.remove(i--);
                    }
                }
            }
        }
        // The store is marked dirty even when nothing matched.
        setDirty();
    }

    @Override
    public ItemStack absorb(ItemStack stack) {
        // Works on a copy of the stack and returns what did not fit. A stack that no branch
        // accepts comes back whole and the store is not marked dirty.
        if (stack.m_41619_()) return ItemStack.f_41583_;
        int c = counterOf(stack);
        int w = planksOf(stack);
        ItemStack in = stack.m_41777_();
        if (c >= 0) {
            // For example, with iron at 60 and an incoming stack of 10, 4 are taken and 6 are
            // returned.
            int take = Math.min(in.m_41613_(), Math.max(0, cap(c) - get(c)));
            set(c, get(c) + take);
            in.m_41774_(take);
        } else if (w > 0) {
            // Only whole items are taken. With planks at 30, an item worth 4 fits 2 / 4 = 0 times
            // and is returned, while 2 items worth 1 would be taken.
            int take = Math.min(in.m_41613_(), Math.max(0, PLANKS_CAP - planks) / w);
            planks += take * w;
            in.m_41774_(take);
        } else if (com.zenrovel.nest.forge.Forged.isForged(in)) {
            // Forged pieces go onto the rack one at a time until it is full.
            while (!in.m_41619_() && rack.size() < RACK_MAX) rack.add(in.m_41620_(1));
        } else {
            return in;
        }
        setDirty();
        return in.m_41619_() ? ItemStack.f_41583_ : in;
    }

    @Override
    public boolean owns(ItemStack stack) {
        // Accepts the same kinds of stack that absorb does, so an owned stack can still come back
        // unchanged from absorb when its counter, the planks or the rack is full.
        return !stack.m_41619_() && (counterOf(stack) >= 0 || planksOf(stack) > 0
                || com.zenrovel.nest.forge.Forged.isForged(stack));
    }

    @Override
    public boolean isEmpty() {
        return iron == 0 && raw == 0 && coal == 0 && diamond == 0 && leather == 0 && planks == 0 && rack.isEmpty();
    }

    /**
     * Planks are counted in plank units, so 3 absorbed items with the log tag add 12 here.
     */
    public int items() {
        int n = iron + raw + coal + diamond + leather + planks;
        for (ItemStack blade : rack) {
            n += blade.m_41613_();
        }
        return n;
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

    /**
     * Also drops the kept unknown keys, and does not call setDirty.
     */
    public void clear() {
        iron = raw = coal = fuel = diamond = leather = planks = 0;
        rack.clear();
        shown = false;
        gen = 0;
        unknown = new CompoundTag();
    }

    public void load(CompoundTag tag) {
        // Each counter is clamped into 0..cap, so a stored 70 iron loads as 64 and a negative
        // value loads as 0.
        iron = clamp(tag.m_128451_("Iron"), IRON_CAP);
        raw = clamp(tag.m_128451_("Raw"), RAW_CAP);
        coal = clamp(tag.m_128451_("Coal"), COAL_CAP);
        fuel = clamp(tag.m_128451_("Fuel"), FUEL_CAP);
        diamond = clamp(tag.m_128451_("Diamond"), DIAMOND_CAP);
        leather = clamp(tag.m_128451_("Leather"), LEATHER_CAP);
        planks = clamp(tag.m_128451_("Planks"), PLANKS_CAP);
        rack.clear();
        // 10 is the compound tag type.
        ListTag list = tag.m_128437_("Rack", 10);
        for (Tag t : list) {
            ItemStack blade = ItemStack.m_41712_(((CompoundTag) t).m_128469_("Item"));
            // Rack entries that load empty, and any entries past RACK_MAX, are dropped.
            if (!blade.m_41619_() && rack.size() < RACK_MAX) rack.add(blade);
        }
        shown = tag.m_128471_("Shown");
        gen = tag.m_128451_("Gen");
        unknown = NestNbt.unknown(tag, KEYS);
    }

    public CompoundTag save() {
        CompoundTag tag = NestNbt.withUnknown(unknown);
        tag.m_128405_("Iron", iron);
        tag.m_128405_("Raw", raw);
        tag.m_128405_("Coal", coal);
        tag.m_128405_("Fuel", fuel);
        tag.m_128405_("Diamond", diamond);
        tag.m_128405_("Leather", leather);
        // Unlike the other counters, Planks is written only when it is positive.
        if (planks > 0) tag.m_128405_("Planks", planks);
        ListTag list = new ListTag();
        for (ItemStack blade : rack) {
            CompoundTag entry = new CompoundTag();
            entry.m_128365_("Item", blade.m_41739_(new CompoundTag()));
            list.add(entry);
        }
        tag.m_128365_("Rack", list);
        tag.m_128379_("Shown", shown);
        tag.m_128405_("Gen", gen);
        return tag;
    }

    private static int clamp(int value, int cap) {
        return Math.max(0, Math.min(cap, value));
    }
}
