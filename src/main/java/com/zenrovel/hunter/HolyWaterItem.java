package com.zenrovel.hunter;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.core.Position;
import net.minecraft.core.dispenser.AbstractProjectileDispenseBehavior;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DispenserBlock;

/**
 * Holy water in its three forms. Using the base bottle does nothing; the splash and lingering
 * bottles are thrown like their vanilla potion counterparts.
 */
public class HolyWaterItem extends Item {

    /** The bottle's tint; layer 0 of the model takes this colour. */
    public static final int TINT = 0x8FB6E8;

    /** Which of the three holy-water items this is. */
    public enum Form {
        BASE, SPLASH, LINGERING
    }

    public final Form form;

    public HolyWaterItem(Form form, Properties properties) {
        super(properties);
        this.form = form;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack held = player.m_21120_(hand);
        if (form == Form.BASE) {
            // Inert: there is nothing to drink it from and nothing to throw.
            return InteractionResultHolder.m_19098_(held);
        }

        // Same throw sound as a vanilla splash / lingering potion.
        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                form == Form.LINGERING ? SoundEvents.f_12091_ : SoundEvents.f_12437_,
                SoundSource.PLAYERS, 0.5F, 0.4F / (level.m_213780_().m_188501_() * 0.4F + 0.8F));
        // Only the server spawns the bottle; the client still plays the sound and counts the use,
        // so the throw is heard without waiting on the server.
        if (!level.f_46443_) {
            ThrownHolyWater bottle = new ThrownHolyWater(level, player);
            bottle.m_37446_(held);
            // Pitch offset -20 tilts the throw upward, as vanilla does for thrown potions;
            // velocity 0.5 and inaccuracy 1.0 match a vanilla potion throw.
            bottle.m_37251_(player, player.m_146909_(), player.m_146908_(), -20.0F, 0.5F, 1.0F);
            level.m_7967_(bottle);
        }

        player.m_36246_(Stats.f_12982_.m_12902_(this));
        // Creative players keep the bottle; everyone else spends one from the stack.
        if (!player.m_150110_().f_35937_) {
            held.m_41774_(1);
        }
        // Success on the client side swings the arm; the held stack is returned even when it has
        // just been emptied.
        return InteractionResultHolder.m_19092_(held, level.m_5776_());
    }

    @Override
    public boolean m_5812_(ItemStack stack) {
        // Every form carries the potion glint.
        return true;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_(m_5524_() + ".desc").m_130940_(ChatFormatting.GRAY));
    }

    /** Only layer 0 takes the water tint; other layers stay untinted. */
    public static int color(int layer) {
        // 0xFFFFFFFF is opaque white, which leaves a layer's texture colours unchanged.
        return layer == 0 ? TINT : 0xFFFFFFFF;
    }

    /** Holy water hurled from a dispenser — the throw logic, with no player behind it. */
    public static void registerDispensers(Item... throwables) {
        for (Item item : throwables) {
            // Each listed item gets its own behaviour; an item passed twice is registered twice
            // and keeps the later one.
            DispenserBlock.m_52672_(item, new AbstractProjectileDispenseBehavior() {
                @Override
                protected Projectile m_6895_(Level level, Position at, ItemStack stack) {
                    // The stack is copied onto the bottle so its form and contents travel with it.
                    return Util.m_137469_(new ThrownHolyWater(level, at.m_7096_(), at.m_7098_(), at.m_7094_()), bottle -> bottle.m_37446_(stack));
                }

                @Override
                protected float m_7101_() {
                    // Half the normal dispenser uncertainty, so dispensed bottles land closer to
                    // where they are aimed.
                    return super.m_7101_() * 0.5f;
                }

                @Override
                protected float m_7104_() {
                    // A quarter more launch power than a plain dispensed projectile, e.g. 1.1
                    // becomes 1.375.
                    return super.m_7104_() * 1.25f;
                }
            });
        }
    }
}
