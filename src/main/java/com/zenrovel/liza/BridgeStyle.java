package com.zenrovel.liza;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The materials a bridge is built from. The shape of the span is the same for every style; only the blocks differ.
 */
public enum BridgeStyle {
    WOOD(Blocks.f_50705_, Blocks.f_50132_, Blocks.f_49999_, Blocks.f_50398_),
    STONE(Blocks.f_50222_, Blocks.f_50609_, Blocks.f_50222_, Blocks.f_50411_);

    private final Block deck;
    private final Block railing;
    private final Block post;
    private final Block step;

    BridgeStyle(Block deck, Block railing, Block post, Block step) {
        this.deck = deck;
        this.railing = railing;
        this.post = post;
        this.step = step;
    }

    public static BridgeStyle of(int ordinal) {
        // Out-of-range ordinals, as from a damaged saved tag, fall back to WOOD and do not throw.
        return ordinal >= 0 && ordinal < BridgeStyle.values().length ? BridgeStyle.values()[ordinal] : WOOD;
    }

    public BlockState state(BridgePlan.Kind kind) {
        return switch (kind) {
            // Side cells use the deck block, so the three-wide deck is one material.
            case DECK, SIDE -> deck.m_49966_();
            case RAIL -> railing.m_49966_();
            case POST -> post.m_49966_();
            case STEP -> step.m_49966_();
            // A standing lantern, not a hanging one.
            case LANTERN -> Blocks.f_50681_.m_49966_().m_61124_(LanternBlock.f_153459_, false);
        };
    }
}
