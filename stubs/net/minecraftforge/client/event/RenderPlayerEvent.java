// Stand-in for Forge's RenderPlayerEvent: fired around drawing a player; Pre can cancel the draw.
package net.minecraftforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.Cancelable;

public abstract class RenderPlayerEvent extends PlayerEvent {
    private final PlayerRenderer renderer;
    private final float partialTick;
    private final PoseStack poseStack;
    private final MultiBufferSource buffers;
    private final int light;
    protected RenderPlayerEvent(Player player, PlayerRenderer renderer, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        super(player); this.renderer = renderer; this.partialTick = partialTick; poseStack = pose; this.buffers = buffers; this.light = light;
    }
    public PlayerRenderer getRenderer() { return renderer; }
    public float getPartialTick() { return partialTick; }
    public PoseStack getPoseStack() { return poseStack; }
    public MultiBufferSource getMultiBufferSource() { return buffers; }
    public int getPackedLight() { return light; }
    @Cancelable
    public static class Pre extends RenderPlayerEvent {
        public Pre(Player p, PlayerRenderer r, float pt, PoseStack pose, MultiBufferSource buffers, int light) { super(p, r, pt, pose, buffers, light); }
    }
    public static class Post extends RenderPlayerEvent {
        public Post(Player p, PlayerRenderer r, float pt, PoseStack pose, MultiBufferSource buffers, int light) { super(p, r, pt, pose, buffers, light); }
    }
}
