// Stand-in for Forge's RenderHandEvent: fired before the first-person hand is drawn; cancelling hides it.
package net.minecraftforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

@Cancelable
public class RenderHandEvent extends Event {
    private final InteractionHand hand;
    private final PoseStack poseStack;
    private final MultiBufferSource buffers;
    private final int light;
    private final float partialTick;
    private final ItemStack stack;
    /**
     * The pitch, swing and equip progress arguments are dropped here, while Forge's event keeps
     * them and offers getters for them.
     */
    public RenderHandEvent(InteractionHand hand, PoseStack pose, MultiBufferSource buffers, int light, float partialTick, float pitch, float swing, float equip, ItemStack stack) {
        this.hand = hand; poseStack = pose; this.buffers = buffers; this.light = light; this.partialTick = partialTick; this.stack = stack;
    }
    public InteractionHand getHand() { return hand; }
    public PoseStack getPoseStack() { return poseStack; }
    public MultiBufferSource getMultiBufferSource() { return buffers; }
    public int getPackedLight() { return light; }
    public float getPartialTick() { return partialTick; }
    public ItemStack getItemStack() { return stack; }
}
