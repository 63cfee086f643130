/*
 * Handles two Forge events. When a ButcherZombie kills an entity whose type is tagged LIVESTOCK,
 * the drop handler records the kill on the butcher's larder nest. It sends leather and one further
 * item to that nest's bank and meat-tagged stacks to the butcher's stash, then removes or shrinks
 * each drop by what was taken. The jump handler cancels the upward part of a jump for any entity
 * that StunnedEffect reports as stunned.
 */
package com.zenrovel.entity;

import com.zenrovel.effect.StunnedEffect;
import com.zenrovel.event.ModDays;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.forge.NestLarder;
import com.zenrovel.registry.ModTags;

import java.util.Iterator;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.common.Tags;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Butcher drop handling: livestock killed by a butcher feeds its nest's larder,
 * and stunned entities cannot jump.
 */
@Mod.EventBusSubscriber(modid = "zenrovel")
public final class ButcherEvents {

    private ButcherEvents() {
    }

    /// Livestock killed by a butcher: hides go to the larder's bank, meat into the butcher's stash.
    @SubscribeEvent
    public static void onDrops(LivingDropsEvent event) {
        // Only drops from kills where the damage source's m_7639_ is a butcher and the victim's
        // type carries the LIVESTOCK tag are handled.
        if (!(event.getSource().m_7639_() instanceof ButcherZombie butcher)
                || !event.getEntity().m_6095_().m_204039_(ModTags.LIVESTOCK)) {
            return;
        }
        Nest larder = NestLarder.larderOf(butcher);
        if (larder != null && butcher.m_9236_() instanceof ServerLevel lev) {
            NestLarder.killed(larder, ModDays.day(lev));
            NestManager.data(lev).m_77762_();
        }
        boolean took = false;
        // Without a larder, hides stay as normal drops, but meat still goes to the butcher's
        // stash.
        NestBank bank = (larder != null && butcher.m_9236_() instanceof ServerLevel lvl)
                ? NestManager.bank(lvl, larder) : null;
        for (Iterator<ItemEntity> it = event.getDrops().iterator(); it.hasNext();) {
            ItemEntity e = it.next();
            ItemStack st = e.m_32055_();
            ItemStack rest;
            // Passes a copy to the larder, so the drop's own stack changes only through the
            // remainder applied below.
            if (bank != null && (st.m_204117_(Tags.Items.LEATHER) || st.m_150930_(Items.f_42649_))) {
                rest = NestLarder.hide(larder, bank, st.m_41777_());
            } else if (st.m_204117_(ModTags.MEAT)) {
                int n = st.m_41613_();
                rest = butcher.stashMeat(st);
                // Marks took when the stash accepted any part: a stack of 3 with 2 stashed leaves
                // a remainder of 1.
                took |= rest.m_41613_() != n;
            } else {
                continue;
            }
            // An empty remainder removes the drop entirely; otherwise the drop keeps only what was
            // not taken.
            if (rest.m_41619_()) {
                it.remove();
            } else {
                e.m_32045_(rest);
            }
        }
        if (took) {
            butcher.m_5496_(SoundEvents.f_12019_, 0.8F, 0.7F);
        }
    }

    /// A stunned entity cannot jump (see {@link StunnedEffect}).
    @SubscribeEvent
    public static void onJump(LivingEvent.LivingJumpEvent event) {
        LivingEntity l = event.getEntity();
        if (StunnedEffect.isStunned(l)) {
            // Zeroes the first and third motion components and caps the second at 0, so a downward
            // speed is kept while the jump impulse is lost.
            l.m_20334_(0.0, Math.min(0.0, l.m_20184_().f_82480_), 0.0);
        }
    }
}
