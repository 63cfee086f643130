// Stand-in for Minecraft's MultiPlayerGameMode: the client half of using an item runs on the client level; in-process, a menu button click goes straight to the server player's open menu.
package net.minecraft.client.multiplayer;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;

public class MultiPlayerGameMode {
    private final Player server;
    public MultiPlayerGameMode(Player server) { this.server = server; }
    public InteractionResult m_233721_(Player player, InteractionHand hand) {
        return player.m_21120_(hand).m_41682_(player.m_9236_(), player, hand).m_19089_();
    }
    public void m_105208_(int containerId, int buttonId) {
        if (server.f_36096_.f_38840_ == containerId && server.f_36096_.m_6366_(server, buttonId)) server.f_36096_.m_38946_();
    }
}
