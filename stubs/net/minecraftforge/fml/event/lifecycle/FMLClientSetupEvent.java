// Stand-in for Forge's FMLClientSetupEvent: client setup, on the client side only.
package net.minecraftforge.fml.event.lifecycle;
import net.minecraftforge.fml.ModContainer;
public class FMLClientSetupEvent extends ParallelDispatchEvent { public FMLClientSetupEvent(ModContainer container) { super(container); } }
