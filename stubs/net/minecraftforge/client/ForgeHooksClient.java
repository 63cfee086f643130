// Stand-in for Forge's ForgeHooksClient: keeps the layer definitions and item decorators the mod registered.
package net.minecraftforge.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class ForgeHooksClient {
    private static final Map<ModelLayerLocation, Supplier<LayerDefinition>> layerDefinitions = new LinkedHashMap<>();
    public static void registerLayerDefinition(ModelLayerLocation layer, Supplier<LayerDefinition> supplier) { layerDefinitions.put(layer, supplier); }
    public static void loadLayerDefinitions(Map<ModelLayerLocation, LayerDefinition> builder) { layerDefinitions.forEach((k, v) -> builder.put(k, v.get())); }
    private static final Map<Item, List<IItemDecorator>> decorators = new HashMap<>();
    public static void registerItemDecorator(Item item, IItemDecorator decorator) { decorators.computeIfAbsent(item, k -> new ArrayList<>()).add(decorator); }
    public static void renderItemDecorations(GuiGraphics g, Font font, ItemStack stack, int x, int y) {
        for (IItemDecorator d : decorators.getOrDefault(stack.m_41720_(), List.of())) d.render(g, font, stack, x, y);
    }
}
