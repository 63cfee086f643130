// Stand-in for Forge's NetworkHooks: opens a menu for a server player; its extra data is written to a buffer and handed to the client side when one listens.
package net.minecraftforge.network;
import io.netty.buffer.Unpooled;
import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.inventory.AbstractContainerMenu;
public class NetworkHooks {
    @FunctionalInterface public interface ScreenOpener { void open(AbstractContainerMenu serverMenu, Component title, FriendlyByteBuf extraData); }
    public static ScreenOpener clientOpener;
    public static void openScreen(ServerPlayer player, MenuProvider containerSupplier) { openScreen(player, containerSupplier, buf -> {}); }
    public static void openScreen(ServerPlayer player, MenuProvider containerSupplier, BlockPos pos) { openScreen(player, containerSupplier, buf -> buf.m_130064_(pos)); }
    /**
     * Uses vanilla openMenu and drops the extra data without a clientOpener; Forge builds the menu
     * itself and sends the data in its own packet.
     */
    public static void openScreen(ServerPlayer player, MenuProvider containerSupplier, Consumer<FriendlyByteBuf> extraDataWriter) {
        if (player.m_9236_().f_46443_) return;
        player.m_5893_(containerSupplier);
        AbstractContainerMenu menu = player.f_36096_;
        if (menu == player.f_36095_ || clientOpener == null) return;
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        extraDataWriter.accept(buf);
        clientOpener.open(menu, containerSupplier.m_5446_(), buf);
    }
}
