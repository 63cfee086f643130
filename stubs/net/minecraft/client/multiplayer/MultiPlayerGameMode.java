// Stand-in for Minecraft's MultiPlayerGameMode: the client half of using an item runs on the client level with the client's own copies of the stacks (the inventory is shared in process, so the server's stacks are put back after), leaving the server's stacks to the server's use; in-process, a menu button click goes straight to the server player's open menu.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class MultiPlayerGameMode {
    private final Player server;
    public MultiPlayerGameMode(Player server) { this.server = server; }
    /**
     * No spectator check here; the game returns PASS for spectators.
     */
    public InteractionResult m_233721_(Player player, InteractionHand hand) {
        Inventory inv = player.m_150109_();
        List<ItemStack> served = new ArrayList<>();
        for (int i = 0; i < inv.m_6643_(); i++) { served.add(inv.m_8020_(i)); inv.m_6836_(i, inv.m_8020_(i).m_41777_()); }
        try { return player.m_21120_(hand).m_41682_(player.m_9236_(), player, hand).m_19089_(); }
        finally { for (int i = 0; i < served.size(); i++) inv.m_6836_(i, served.get(i)); }
    }
    public void m_105208_(int containerId, int buttonId) {
        if (server.f_36096_.f_38840_ == containerId && server.f_36096_.m_6366_(server, buttonId)) server.f_36096_.m_38946_();
    }
}
