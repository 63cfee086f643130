package com.zenrovel.fort;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * Copper plates for iron golems. The item has no armour value of its own; its behaviour lives in
 * {@code CopperPlates}, which recognises the worn item.
 *
 * <h3>State, all in the item's NBT</h3>
 * <ul>
 *   <li>{@link #STAGE} — oxidation {@code 0..MAX_STAGE}.</li>
 *   <li>{@link #WAXED} — waxed plates no longer oxidise.</li>
 *   <li>{@link #DAY} — the game-day the oxidation clock counts from.</li>
 *   <li>{@link #CHARGED} — a game-tick: while {@code > now} the plates are charged.</li>
 * </ul>
 *
 * <p>Use the item on a living iron golem to fit the plates; whatever the golem wore before is
 * returned to the player.</p>
 *
 * @see com.zenrovel.fort.CopperPlates
 */
public class CopperPlatesItem extends Item {

    // ---- data keys (also used by CopperPlates) ---------------------------------------------

    /** Oxidation stage, {@code int} {@code 0..}{@link #MAX_STAGE}. */
    public static final String STAGE = "Stage";
    /** Wax: {@code boolean}, seal against oxidising. */
    public static final String WAXED = "Waxed";
    /** Game-day the oxidation clock counts from. */
    public static final String DAY = "Day";
    /** Game-tick until which the plates are charged. */
    public static final String CHARGED = "ChargedUntil";

    /** The highest oxidation stage. */
    public static final int MAX_STAGE = 3;

    public CopperPlatesItem(Item.Properties properties) {
        // The stack size is always forced to 1, so each set of plates keeps its own oxidation, wax
        // and charge tags.
        super(properties.m_41487_(1)); // one pair at a time
    }

    // ---- reading the NBT state (null-safe) -------------------------------------------------

    /** The oxidation stage on {@code stack}, clamped to {@code 0..}{@link #MAX_STAGE}. */
    public static int stage(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        // The stage is clamped so a bad tag value can neither index past STAGE_SHARE nor name a
        // tooltip key that does not exist.
        return tag == null ? 0 : Math.max(0, Math.min(MAX_STAGE, tag.m_128451_(STAGE)));
    }

    /** Is {@code stack} waxed against oxidising? */
    public static boolean waxed(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128471_(WAXED);
    }

    /** The game-tick the plates stay charged until ({@code 0} if never charged). */
    public static long chargedUntil(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag == null ? 0L : tag.m_128454_(CHARGED);
    }

    /** Is {@code stack} currently charged at game-tick {@code now}? */
    public static boolean charged(ItemStack stack, long now) {
        // The comparison is strict: at the exact tick stored, the plates are no longer charged.
        return chargedUntil(stack) > now;
    }

    // ---- fitting the plates on a golem -----------------------------------------------------

    /**
     * Used on a living iron golem: fit one plate set from the stack (server-side) and give back
     * whatever the golem wore before. Returns a sided success; any other target passes.
     */
    @Override
    public InteractionResult m_6880_(ItemStack stack, Player player, LivingEntity target,
                                     InteractionHand hand) {
        if (!(target instanceof IronGolem golem) || !golem.m_6084_()) {
            return InteractionResult.PASS;
        }
        // The client only reports success. All fitting and item movement happens on the server to
        // avoid duplicates.
        if (player.m_9236_().f_46443_) {
            return InteractionResult.m_19078_(true);
        }
        // One plate is split off the held stack. Below, the held stack shrinks only in survival,
        // so a creative player keeps the full stack.
        ItemStack give = stack.m_255036_(1);
        ItemStack old = com.zenrovel.fort.CopperPlates.fit(golem, give);
        boolean creative = player.m_150110_().f_35937_;
        // The last plate in a survival hand is swapped for the old item; otherwise the stack
        // shrinks and the old item goes to the inventory, or is dropped if it is full.
        if (!old.m_41619_() && !creative && stack.m_41613_() == 1) {
            player.m_21008_(hand, old);
        } else {
            if (!creative) stack.m_41774_(1);
            if (!old.m_41619_() && !player.m_150109_().m_36054_(old)) {
                player.m_36176_(old, false);
            }
        }
        return InteractionResult.m_19078_(false);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        // The key suffix is the clamped stage, so only the keys for stages 0 to 3 are ever looked
        // up.
        tooltip.add(Component.m_237115_("item.zenrovel.copper_golem_armor.stage." + stage(stack))
                .m_130940_(ChatFormatting.GOLD));
        if (waxed(stack)) {
            tooltip.add(Component.m_237115_("item.zenrovel.copper_golem_armor.waxed")
                    .m_130940_(ChatFormatting.YELLOW));
        }
        // A null level, such as during tooltip caching, omits the charged line.
        if (level != null && charged(stack, level.m_46467_())) {
            tooltip.add(Component.m_237115_("item.zenrovel.copper_golem_armor.charged")
                    .m_130940_(ChatFormatting.AQUA));
        }
        tooltip.add(Component.m_237115_("item.zenrovel.copper_golem_armor.desc")
                .m_130940_(ChatFormatting.GRAY));
    }
}
