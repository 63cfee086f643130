// Stand-in for Minecraft's MultiPlayerGameMode: in-process, a menu button click goes straight to the server player's open menu.
package net.minecraft.client.multiplayer;

import net.minecraft.world.entity.player.Player;

public class MultiPlayerGameMode {
    private final Player server;
    public MultiPlayerGameMode(Player server) { this.server = server; }
    public void m_105208_(int containerId, int buttonId) {
        if (server.f_36096_.f_38840_ == containerId && server.f_36096_.m_6366_(server, buttonId)) server.f_36096_.m_38946_();
    }
}
