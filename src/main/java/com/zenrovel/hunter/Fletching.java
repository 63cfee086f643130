/*
 * Opens the fletching menu when a player right-clicks a Fletching Table, in place of the block's
 * normal use. The event handler first checks opens. On the server it then builds the menu through
 * provider, whose level access ties the menu to the clicked block's level and position. On both
 * sides it cancels the event.
 */
package com.zenrovel.hunter;

import com.zenrovel.SZConfig;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkHooks;

/**
 * Fletching Table: right-clicking it opens the fletching menu when enabled in the config.
 */
@Mod.EventBusSubscriber(modid = "zenrovel")
public final class Fletching {
    public static final Component TITLE = Component.m_237115_("container.zenrovel.fletching");

    private Fletching() {}

    /** A Fletching Table, clicked by a player who is neither sneaking nor spectating, with the feature enabled. */
    public static boolean opens(Player player, BlockState state) {
        return state.m_60713_(Blocks.f_50622_) && !player.m_36341_() && !player.m_5833_() && SZConfig.huntersFletching();
    }

    public static MenuProvider provider(Level level, BlockPos pos) {
        // A new FletchingMenu is built each time the screen opens, from the container id, the
        // player's inventory and an access bound to this level and position.
        return new SimpleMenuProvider(
                (id, inventory, who) -> new FletchingMenu(id, inventory,
                        ContainerLevelAccess.m_39289_(level, pos)),
                TITLE);
    }

    @SubscribeEvent
    public static void onRightClick(PlayerInteractEvent.RightClickBlock event) {
        Player player = event.getEntity();
        Level level = event.getLevel();
        BlockPos pos = event.getPos();
        if (!opens(player, level.m_8055_(pos))) return;
        // Only the server opens the screen. The client passes the same checks but only cancels.
        if (player instanceof ServerPlayer server) {
            NetworkHooks.openScreen(server, provider(level, pos), pos);
        }
        // Cancelling on both sides stops the table's default interaction. The interaction result
        // is chosen from the level's client-side flag.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.m_19078_(level.f_46443_));
    }
}
