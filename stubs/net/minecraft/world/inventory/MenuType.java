// Stand-in for Minecraft's MenuType: a registered factory of menus (Forge's extra-data factories included).
package net.minecraft.world.inventory;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.network.IContainerFactory;
public class MenuType<T extends AbstractContainerMenu> implements IForgeMenuType<T> {
  public static final MenuType<ChestMenu> f_39959_ = reg("generic_9x3", ChestMenu::m_39237_);
  public static final MenuType<ChestMenu> f_39962_ = reg("generic_9x6", ChestMenu::m_39246_);
  public static final MenuType<AnvilMenu> f_39964_ = reg("anvil", AnvilMenu::new);
  public static final MenuType<CraftingMenu> f_39968_ = reg("crafting", CraftingMenu::new);
  public static final MenuType<SmithingMenu> f_39977_ = reg("smithing", SmithingMenu::new);
  private final MenuSupplier<T> constructor;
  /**
   * Ignores the feature flags, unlike Minecraft, which keeps them as the type's required features.
   */
  public MenuType(MenuSupplier<T> c, FeatureFlagSet flags) { constructor = c; }
  private static <T extends AbstractContainerMenu> MenuType<T> reg(String id, MenuSupplier<T> c) { return Registry.m_122965_(BuiltInRegistries.f_256818_, new ResourceLocation(id), new MenuType<>(c, FeatureFlags.f_244332_)); }
  public T m_39985_(int id, Inventory inv) { return constructor.m_39994_(id, inv); }
  public T create(int id, Inventory inv, FriendlyByteBuf extra) { return constructor instanceof IContainerFactory<T> f ? f.create(id, inv, extra) : m_39985_(id, inv); }
  public interface MenuSupplier<T extends AbstractContainerMenu> { T m_39994_(int id, Inventory inv); }
}
