/*
 * Runs the fletching container: three input slots feed the recipe lookup, a result slot shows the
 * output, and the player's 36 inventory slots follow. Every change to the input container calls
 * m_6199_. On the server, that finds the matching FletchingRecipe, stores it as current and fills
 * the result slot. Taking the result consumes inputs according to current and plays a craft sound
 * at most once per game tick. Shift-clicks route items by slot range and by the recipe role an
 * item fits, and closing the menu hands the inputs back to the player.
 */
package com.zenrovel.hunter;

import com.zenrovel.registry.ModMenus;
import com.zenrovel.registry.ModRecipes;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.ResultContainer;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

/**
 * The fletching menu: three input slots -- tip, shaft, fletching -- and a result slot.
 */
public class FletchingMenu extends AbstractContainerMenu {
    /** The result slot's index. */
    public static final int RESULT = 3;
    /** First player-inventory slot index (27 storage + 9 hotbar). */
    public static final int INV_START = 4;
    /**
     * Exclusive end: the inventory occupies menu indices 4 to 39.
     */
    public static final int INV_END = 40;
    /** The hotbar's first index in the shared slot list. */
    public static final int HOTBAR_START = 31;
    /** Screen and menu slot positions. */
    public static final int INPUT_X = 48;
    public static final int INPUT_Y = 17;
    public static final int RESULT_X = 120;
    public static final int RESULT_Y = 35;

    private final ContainerLevelAccess access;
    private final Level level;
    private final Player player;

    public final Container input = new SimpleContainer(3) {
        @Override
        public void m_6596_() {
            super.m_6596_();
            // Notifying the menu from the container's change hook keeps the result in step with
            // every input edit, including the ones made by consume.
            FletchingMenu.this.m_6199_(this);
        }
    };
    private final ResultContainer result = new ResultContainer();

    @Nullable
    private FletchingRecipe current;
    /** Game time of the last craft sound, so it plays at most once per tick. */
    private long lastSound = -1;

    /** Client-side constructor: no level access. */
    public FletchingMenu(int id, Inventory inventory) {
        this(id, inventory, ContainerLevelAccess.f_39287_);
    }

    public FletchingMenu(int id, Inventory inventory, ContainerLevelAccess access) {
        super(ModMenus.FLETCHING.get(), id);
        this.access = access;
        this.player = inventory.f_35978_;
        this.level = inventory.f_35978_.m_9236_();

        // Slots 0-2: tip, shaft, fletching, stacked in a column; the result sits to the right.
        for (int i = 0; i < 3; i++) {
            // Inputs sit at y = 17, 35 and 53 (INPUT_Y + i * 18), so the middle shaft slot lines
            // up with the result slot's RESULT_Y of 35.
            this.m_38897_(new Slot(this.input, i, INPUT_X, INPUT_Y + i * 18));
        }
        // Added fourth, so it gets index 3 = RESULT. The inventory slots must be added after it,
        // in this order, for INV_START and HOTBAR_START to hold.
        this.m_38897_(new Slot(this.result, 0, RESULT_X, RESULT_Y) {
            @Override
            public boolean m_5857_(ItemStack stack) {
                return false;
            }

            @Override
            public void m_142406_(Player taker, ItemStack stack) {
                stack.m_41678_(taker.m_9236_(), taker, stack.m_41613_());
                // Consumption uses current, the recipe matched before the take. Removing items
                // then changes the input container, which triggers a fresh lookup.
                FletchingMenu.this.consume();
                FletchingMenu.this.access.m_39292_((lvl, pos) -> {
                    // Play at most once per game tick.
                    long now = lvl.m_46467_();
                    // lastSound starts at -1, so the first take plays the sound. Further takes
                    // within the same game tick compare equal and stay silent.
                    if (now != lastSound) {
                        lastSound = now;
                        lvl.m_5594_(null, pos, SoundEvents.f_12569_, SoundSource.BLOCKS, 0.8F, 1.0F);
                    }
                });
                super.m_142406_(taker, stack);
            }
        });

        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Storage rows use inventory indices 9 to 35 (col + row * 9 + 9; for example, row
                // 2, col 8 gives 35) and become menu indices 4 to 30.
                this.m_38897_(new Slot(inventory, col + row * 9 + 9, 8 + col * 18, 84 + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            // Hotbar inventory indices 0 to 8 become menu indices 31 to 39, matching HOTBAR_START.
            this.m_38897_(new Slot(inventory, col, 8 + col * 18, 142));
        }
    }

    @Nullable
    public FletchingRecipe current() {
        return this.current;
    }

    public ItemStack resultStack() {
        return this.result.m_8020_(0);
    }

    @Override
    public void m_6199_(Container container) {
        super.m_6199_(container);
        // The client never looks up recipes, so current stays null there and its result slot shows
        // what the server sends.
        if (this.level.f_46443_) return;
        this.current = this.level.m_7465_()
                .m_44015_(ModRecipes.FLETCHING.get(), this.input, this.level)
                .orElse(null);
        // With no match the result slot is cleared, so a stale output never remains after the
        // inputs change.
        this.result.m_6836_(0, this.current != null ? this.current.m_5874_(this.input, this.level.m_9598_()) : ItemStack.f_41583_);
    }

    private void consume() {
        FletchingRecipe r = this.current;
        if (r == null) return;
        // The tip slot loses tipCount items, for example 2 for a recipe needing two tips, while
        // the shaft and fletching slots each lose one.
        this.input.m_7407_(FletchingRecipe.TIP, r.tipCount);
        this.input.m_7407_(FletchingRecipe.SHAFT, 1);
        this.input.m_7407_(FletchingRecipe.FLETCHING, 1);
    }

    @Override
    public boolean m_6875_(Player who) {
        return m_38889_(this.access, who, Blocks.f_50622_);
    }

    /** The result slot never takes part in double-click collecting. */
    @Override
    public boolean m_5882_(ItemStack stack, Slot slot) {
        return slot.f_40218_ != this.result && super.m_5882_(stack, slot);
    }

    @Override
    public void m_6877_(Player who) {
        super.m_6877_(who);
        // Returns the input items to the player. This runs only when the access has a level, so
        // the client-side constructor's access skips it.
        this.access.m_39292_((lvl, pos) -> this.m_150411_(who, this.input));
    }

    @Override
    public ItemStack m_7648_(Player who, int index) {
        Slot slot = this.f_38839_.get(index);
        if (slot == null || !slot.m_6657_()) return ItemStack.f_41583_;
        ItemStack stack = slot.m_7993_();
        ItemStack copy = stack.m_41777_();
        // The source decides the route. The result goes to the inventory, filling from the hotbar
        // end. Inputs go back to the inventory. Inventory items go to their recipe role's input
        // slot, or else across between storage and hotbar.
        if (index == RESULT) {
            // Move the result only if all of it fits, so the inputs aren't consumed for nothing.
            if (this.room(stack) < stack.m_41613_() || !this.m_38903_(stack, INV_START, INV_END, true)) {
                return ItemStack.f_41583_;
            }
            slot.m_40234_(stack, copy);
        } else if (index < RESULT) {
            if (!this.m_38903_(stack, INV_START, INV_END, false)) return ItemStack.f_41583_;
        } else {
            // For example, a stack some recipe accepts as a tip moves to slot 0. If no recipe
            // takes it, or that slot refuses it, it jumps between storage (4-30) and the hotbar
            // (31-39).
            int role = this.role(stack);
            if (role < 0 || !this.m_38903_(stack, role, role + 1, false)) {
                if (index < HOTBAR_START) {
                    if (!this.m_38903_(stack, HOTBAR_START, INV_END, false)) return ItemStack.f_41583_;
                } else if (!this.m_38903_(stack, INV_START, HOTBAR_START, false)) {
                    return ItemStack.f_41583_;
                }
            }
        }
        if (stack.m_41619_()) {
            slot.m_269060_(ItemStack.f_41583_);
        } else {
            slot.m_6654_();
        }
        if (stack.m_41613_() == copy.m_41613_()) return ItemStack.f_41583_;
        // For the result slot, this take is what consumes the inputs and plays the sound.
        slot.m_142406_(who, stack);
        return copy;
    }

    /**
     * Counts how many of stack the player inventory could absorb. An empty slot adds the lesser of
     * the slot limit and the item's stack limit, and a slot with the same item and tags adds its
     * remaining space. For example, 8 arrows against one slot of 60 arrows plus one empty slot
     * gives 4 + 64 = 68.
     */
    private int room(ItemStack stack) {
        int room = 0;
        for (int i = INV_START; i < INV_END; i++) {
            Slot s = this.f_38839_.get(i);
            ItemStack there = s.m_7993_();
            if (there.m_41619_()) {
                room += Math.min(s.m_5866_(stack), stack.m_41741_());
            } else if (ItemStack.m_150942_(there, stack)) {
                room += Math.max(0, Math.min(s.m_5866_(there), there.m_41741_()) - there.m_41613_());
            }
        }
        return room;
    }

    /** Which input slot an item belongs in, by scanning the fletching recipes; -1 if none. */
    private int role(ItemStack stack) {
        List<FletchingRecipe> all = this.level.m_7465_().m_44013_(ModRecipes.FLETCHING.get());
        // Roles are tried in the order tip, shaft, fletching across all recipes. An item that is a
        // tip in one recipe and a shaft in another therefore always goes to the tip slot.
        for (int role = 0; role < 3; role++) {
            for (FletchingRecipe r : all) {
                Ingredient slotIngredient =
                        role == FletchingRecipe.TIP ? r.tip : role == FletchingRecipe.SHAFT ? r.shaft : r.fletching;
                if (slotIngredient.test(stack)) return role;
            }
        }
        return -1;
    }
}
