/*
 * Arrow item for one ArrowKind: when it is used as ammo it yields a HunterArrow of that kind
 * instead of a plain arrow, its tooltip line is looked up from the kind's name, and a static pass
 * gives every kind's item a dispenser behaviour that fires the same kind with no shooter.
 */
package com.zenrovel.hunter;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Position;
import net.minecraft.core.dispenser.AbstractProjectileDispenseBehavior;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ArrowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DispenserBlock;

/** A hunter's arrow: a regular vanilla arrow in every way but the {@link HunterArrow} it becomes. */
public class HunterArrowItem extends ArrowItem {

    public final ArrowKind kind;

    public HunterArrowItem(ArrowKind kind, Item.Properties properties) {
        super(properties);
        this.kind = kind;
    }

    @Override
    public AbstractArrow m_6394_(Level level, ItemStack ammo, LivingEntity shooter) {
        // The ammo stack is not read, so the new arrow keeps only the kind; HunterArrow.shot also
        // applies the kind's own setup, such as extra damage or starting on fire.
        return HunterArrow.shot(level, shooter, kind);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_("item.zenrovel." + kind.name + ".desc").m_130940_(ChatFormatting.GRAY));
    }

    /** One dispenser behaviour per arrow kind. */
    public static void registerDispensers() {
        // Each anonymous behaviour captures its own loop kind and is keyed on kind.item(), so an
        // item fires exactly the kind that returns it; launch power and spread stay the base
        // behaviour's defaults.
        for (ArrowKind kind : ArrowKind.values()) {
            DispenserBlock.m_52672_(kind.item(), new AbstractProjectileDispenseBehavior() {
                @Override
                protected Projectile m_6895_(Level level, Position at, ItemStack stack) {
                    // No owner is set here.
                    HunterArrow arrow = HunterArrow.at(level, at.m_7096_(), at.m_7098_(), at.m_7094_(), kind);
                    // Dispensed arrows can be picked back up.
                    arrow.f_36705_ = AbstractArrow.Pickup.ALLOWED;
                    return arrow;
                }
            });
        }
    }
}
