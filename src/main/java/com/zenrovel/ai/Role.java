package com.zenrovel.ai;

import com.zenrovel.registry.ModItems;

import java.util.Locale;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.ToolActions;

/** A mob's job, decided by what it holds in its main hand. */
public enum Role {
    NORMAL,
    DIGGER,
    MINER,
    BREAKER,
    BUILDER, // holds rotten scaffolding
    WARRIOR;

    /** The role for the item in the mob's main hand. */
    public static Role of(LivingEntity zombie) {
        return ofItem(zombie.m_21205_());
    }

    public static Role ofItem(ItemStack hand) {
        if (hand.m_41619_()) {
            return NORMAL;
        }
        // checked in order: scaffolding, then digging tools, then swords
        if (hand.m_150930_(ModItems.ROTTEN_SCAFFOLD.get())) {
            return BUILDER;
        }
        // Roles follow the tool's declared actions rather than its item class, so modded tools fit
        // by what they can do.
        if (hand.canPerformAction(ToolActions.PICKAXE_DIG)) {
            return MINER;
        }
        if (hand.canPerformAction(ToolActions.SHOVEL_DIG)) {
            return DIGGER;
        }
        if (hand.canPerformAction(ToolActions.AXE_DIG)) {
            return BREAKER;
        }
        if (hand.canPerformAction(ToolActions.SWORD_DIG)) {
            return WARRIOR;
        }
        return NORMAL;
    }

    /**
     * BUILDER is a specialist but does not dig, so code that breaks blocks must ask digs() rather
     * than isSpecialist().
     */
    public boolean digs() {
        return this == DIGGER || this == MINER || this == BREAKER;
    }

    /** Diggers and builders. */
    public boolean isSpecialist() {
        return digs() || this == BUILDER;
    }

    /**
     * Locale.ROOT keeps keys like "miner" the same on every system locale.
     */
    public String key() {
        return name().toLowerCase(Locale.ROOT);
    }
}
