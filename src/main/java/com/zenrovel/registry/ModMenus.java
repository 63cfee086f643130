/*
 * Registers the mod's three menu types in a deferred menu register under "zenrovel". Each uses
 * IForgeMenuType.create, so the client builds its menu from the window id, the player's inventory
 * and a byte buffer sent by the server.
 */
package com.zenrovel.registry;

import com.zenrovel.hunter.BallistaMenu;
import com.zenrovel.hunter.FletchingMenu;
import com.zenrovel.merc.MercMenu;

import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModMenus {
    private ModMenus() {}

    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(ForgeRegistries.MENU_TYPES, "zenrovel");

    /**
     * The fletching factory drops the buffer and builds FletchingMenu from the id and inventory
     * alone; BALLISTA and MERCENARY instead pass all three arguments to their constructors.
     */
    public static final RegistryObject<MenuType<FletchingMenu>> FLETCHING =
            MENUS.register("fletching", () -> IForgeMenuType.create(
                    (id, inv, buf) -> new FletchingMenu(id, inv)));

    public static final RegistryObject<MenuType<BallistaMenu>> BALLISTA =
            MENUS.register("ballista", () -> IForgeMenuType.create(BallistaMenu::new));

    public static final RegistryObject<MenuType<MercMenu>> MERCENARY =
            MENUS.register("mercenary", () -> IForgeMenuType.create(MercMenu::new));
}
