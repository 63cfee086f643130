// Stand-in for Forge's ForgeCapabilities: the built-in capabilities the mod asks for.
package net.minecraftforge.common.capabilities;
import net.minecraftforge.items.IItemHandler;
public class ForgeCapabilities {
    public static final Capability<IItemHandler> ITEM_HANDLER = new Capability<>("net.minecraftforge.items.IItemHandler");
}
