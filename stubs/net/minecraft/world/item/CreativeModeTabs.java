// Stand-in for Minecraft's CreativeModeTabs: the vanilla spawn-egg tab, listing every registered spawn egg.
package net.minecraft.world.item;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
public class CreativeModeTabs {
  public static final ResourceKey<CreativeModeTab> f_256731_ = ResourceKey.m_135785_(Registries.f_279569_, new ResourceLocation("spawn_eggs"));
  static {
    // The tab gets no icon here, while Minecraft's shows a pig spawn egg.
    Registry.m_194579_(BuiltInRegistries.f_279662_, f_256731_, CreativeModeTab.builder().m_257941_(Component.m_237115_("itemGroup.spawnEggs"))
      .m_257501_((p, out) -> { for (Item i : BuiltInRegistries.f_257033_) if (i instanceof SpawnEggItem) out.m_246326_(i); }).m_257652_());
  }
}
