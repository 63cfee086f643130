// Stand-in for Forge's FMLCommonSetupEvent: common setup after registries and configs.
package net.minecraftforge.fml.event.lifecycle;
import net.minecraftforge.fml.ModContainer;
public class FMLCommonSetupEvent extends ParallelDispatchEvent { public FMLCommonSetupEvent(ModContainer container) { super(container); } }
