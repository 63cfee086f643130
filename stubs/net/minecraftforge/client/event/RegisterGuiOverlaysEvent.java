// Stand-in for Forge's RegisterGuiOverlaysEvent: inserts the mod's HUD overlays among the vanilla ones.
package net.minecraftforge.client.event;

import java.util.List;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.event.IModBusEvent;

public class RegisterGuiOverlaysEvent extends Event implements IModBusEvent {
    private final Map<ResourceLocation, IGuiOverlay> overlays;
    private final List<ResourceLocation> order;
    public RegisterGuiOverlaysEvent(Map<ResourceLocation, IGuiOverlay> overlays, List<ResourceLocation> order) { this.overlays = overlays; this.order = order; }
    /**
     * An overlay id missing from the order list puts the new overlay first here, for above or
     * below; Forge throws instead.
     */
    public void registerBelow(ResourceLocation other, String id, IGuiOverlay overlay) { register(order.indexOf(other), id, overlay); }
    public void registerAbove(ResourceLocation other, String id, IGuiOverlay overlay) { register(order.indexOf(other) + 1, id, overlay); }
    private void register(int at, String id, IGuiOverlay overlay) {
        ResourceLocation key = new ResourceLocation(ModLoadingContext.get().getActiveNamespace(), id);
        if (overlays.putIfAbsent(key, overlay) != null) throw new IllegalStateException("Overlay already registered: " + key);
        order.add(Math.max(0, at), key);
    }
}
