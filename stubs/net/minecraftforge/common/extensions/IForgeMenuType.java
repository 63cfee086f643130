// Stand-in for Forge's IForgeMenuType: menu types whose client side is built from extra data.
package net.minecraftforge.common.extensions;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.*;
import net.minecraftforge.network.IContainerFactory;
public interface IForgeMenuType<T> {
    static <T extends AbstractContainerMenu> MenuType<T> create(IContainerFactory<T> factory) { return new MenuType<>(factory, FeatureFlags.f_244332_); }
    T create(int windowId, Inventory playerInv, FriendlyByteBuf extraData);
}
