// Stand-in for Forge's FMLDedicatedServerSetupEvent: setup on a dedicated server only.
package net.minecraftforge.fml.event.lifecycle;
import net.minecraftforge.fml.ModContainer;
public class FMLDedicatedServerSetupEvent extends ParallelDispatchEvent { public FMLDedicatedServerSetupEvent(ModContainer container) { super(container); } }
