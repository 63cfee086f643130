package com.zenrovel.fort;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

/**
 * Block item for fort blocks: placement only on top faces (or replaceable spots) into
 * fluid-free cells, with a hint message when placement is refused.
 */
public class FortBlockItem extends BlockItem {

    /**
     * Suffix shared by the refusal hint key "zenrovel.<id>.place" and the tooltip key
     * "item.zenrovel.<id>.desc".
     */
    private final String id;

    public FortBlockItem(Block block, String id, Item.Properties props) {
        super(block, props);
        this.id = id;
    }

    @Override
    public String m_5524_() { return m_41467_(); }

    /** Extra placement check for subclasses; allows everything by default. */
    protected boolean allowed(UseOnContext ctx, BlockPlaceContext place) {
        return true;
    }

    @Override
    public InteractionResult m_6225_(UseOnContext ctx) {
        Level level = ctx.m_43725_();
        BlockPlaceContext place = new BlockPlaceContext(ctx);
        BlockPos at = place.m_8083_();
        Player player = ctx.m_43723_();
        // A click on a side or bottom face still counts when the clicked block itself can be
        // replaced.
        boolean floor = ctx.m_43719_() == Direction.UP || place.m_7058_();
        // Checks run before placement, so a refused cell never reaches the vanilla placement path;
        // a cell holding any fluid is refused even if replaceable.
        if (!floor || !level.m_46749_(at) || !level.m_6425_(at).m_76178_() || !allowed(ctx, place)) {
            hint(level, player);
            return InteractionResult.FAIL;
        }
        InteractionResult r = super.m_6225_(ctx);
        // Vanilla placement can still fail, for instance on an obstructed cell, so the hint is
        // shown then too.
        if (!r.m_19077_()) hint(level, player);
        return r;
    }

    private void hint(Level level, @Nullable Player player) {
        // The hint is shown on the action bar and only from the server side, so it appears once
        // rather than once per side.
        if (player != null && !level.f_46443_)
            player.m_5661_(Component.m_237115_("zenrovel." + id + ".place"), true);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tip, TooltipFlag flag) {
        tip.add(Component.m_237115_("item.zenrovel." + id + ".desc").m_130940_(ChatFormatting.GRAY));
    }
}
