// Stand-in for Minecraft's BookViewScreen: only the book texture location is used.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.resources.ResourceLocation;

public class BookViewScreen {
    public static final ResourceLocation f_98252_ = new ResourceLocation("textures/gui/book.png");
}
