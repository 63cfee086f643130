/*
 * Sword-type item on the iron tier that poisons whatever it hits and adds a dark green description
 * line to its tooltip. The poison is applied before the usual sword hit handling runs, and the
 * attacker is passed on as the source of the effect.
 */
package com.zenrovel.item;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * The griefer's dagger: an iron blade whose every hit gives the target
 * three seconds of Poison.
 */
public class DaggerItem extends SwordItem {

    public DaggerItem(Properties props) {
        // 1 is the damage modifier added on top of the iron tier's bonus, and -2.0F is the
        // attack-speed modifier.
        super(Tiers.IRON, 1, -2.0F, props);
    }

    @Override
    public boolean m_7579_(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        // 60 ticks at 20 per second gives three seconds of Poison at amplifier 0, the lowest
        // level.
        target.m_147207_(new MobEffectInstance(MobEffects.f_19614_, 60, 0), attacker);
        return super.m_7579_(stack, target, attacker);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level,
                                List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_("item.zenrovel.griefer_dagger.desc")
                .m_130940_(ChatFormatting.DARK_GREEN));
    }
}
