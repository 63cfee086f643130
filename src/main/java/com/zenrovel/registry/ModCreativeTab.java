/*
 * Builds the mod's single creative tab. It lists every item from ModItems except three hidden ones
 * and expands the handbook page into one stack per chapter.
 */
package com.zenrovel.registry;

import com.zenrovel.book.HandbookPages;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

/** One creative tab for the mod's items. */
public final class ModCreativeTab {
    public static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.f_279569_, "zenrovel");

    /** Whether an item goes into the generated tab; the acid glob, meat hook and ice core are kept out. */
    public static boolean shown(Item item) {
        // Compares by identity against the registered instances, so this can only be called once
        // ModItems has been registered.
        return item != ModItems.ACID_GLOB.get()
                && item != ModItems.MEAT_HOOK.get()
                && item != ModItems.ICE_CORE.get();
    }

    /**
     * The icon and the contents are both given as suppliers, so they are read later by the tab
     * rather than when this class loads.
     */
    public static final RegistryObject<CreativeModeTab> SMART_ZOMBIES =
            TABS.register("zenrovel", () -> CreativeModeTab.builder()
                    .m_257941_(Component.m_237115_("itemGroup.zenrovel"))
                    .m_257737_(() -> new ItemStack(ModItems.NEST_HEART.get()))
                    .m_257501_((params, out) -> ModItems.ITEMS.getEntries().forEach(reg -> {
                        // This check runs before shown(), so the handbook page never goes in as a
                        // plain item. It is replaced by one stack per entry of
                        // HandbookPages.CHAPTERS, and an empty chapter list leaves it out
                        // entirely.
                        if (reg.get() == ModItems.HANDBOOK_PAGE.get()) {
                            HandbookPages.CHAPTERS.forEach(c -> out.m_246342_(HandbookPages.page(c)));
                        } else if (shown(reg.get())) {
                            out.m_246326_(reg.get());
                        }
                    }))
                    .m_257652_());

    private ModCreativeTab() {}
}
