// Stand-in for Minecraft's LevelRenderer: draws the entities and block entities near the camera through their renderers (each into its own counting buffers, noting whom each drawing is of; the local player stands in for its server twin) and fires Forge's stage events; no terrain, sky or particles.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.common.MinecraftForge;
import org.joml.Matrix4f;

public class LevelRenderer {
    public record Drawn(String what, Object renderer, String texture, int vertices, Map<RenderType, Integer> parts, Object who) {}
    public final List<Drawn> drawn = new ArrayList<>();
    private final Minecraft minecraft;
    private final EntityRenderDispatcher dispatcher;
    private ClientLevel level;
    private int ticks;
    public LevelRenderer(Minecraft mc, EntityRenderDispatcher dispatcher) { minecraft = mc; this.dispatcher = dispatcher; }
    public void m_109701_(ClientLevel level) { this.level = level; }
    public void m_109823_() { ticks++; }
    /**
     * Light comes only from stored block and sky light; the game also gives full brightness to
     * emissive blocks and raises block light to the block's own emission.
     */
    public static int m_109541_(Level level, BlockPos pos) {
        return LightTexture.m_109885_(level.m_45517_(LightLayer.BLOCK, pos), level.m_45517_(LightLayer.SKY, pos));
    }
    public void m_109599_(PoseStack pose, float pt, Camera camera, Matrix4f projection) {
        drawn.clear();
        Vec3 cam = camera.m_90583_();
        Frustum frustum = new Frustum(cam.f_82479_, cam.f_82480_, cam.f_82481_, 128D);
        dispatcher.m_114408_(level, camera, minecraft.f_91076_);
        for (RenderLevelStageEvent.Stage s : RenderLevelStageEvent.Stage.values()) {
            if (s == RenderLevelStageEvent.Stage.AFTER_ENTITIES) entities(pose, pt, camera, frustum);
            if (s == RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES) blockEntities(pose, pt, camera);
            MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(s, this, pose, projection, ticks, pt, camera, frustum));
        }
        minecraft.m_91269_().m_110104_().m_109911_();
    }
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void entities(PoseStack pose, float pt, Camera camera, Frustum frustum) {
        Vec3 cam = camera.m_90583_();
        for (Entity e : level.m_104735_()) {
            // The camera entity is skipped in first person even while it sleeps, when the game
            // still draws it.
            if (e == camera.m_90592_() && !camera.m_90594_()) continue;
            EntityRenderer r = dispatcher.m_114382_(e);
            if (r == null || !r.m_5523_(e, frustum, cam.f_82479_, cam.f_82480_, cam.f_82481_)) continue;
            double x = Mth.m_14139_(pt, e.f_19854_, e.m_20185_()) - cam.f_82479_;
            double y = Mth.m_14139_(pt, e.f_19855_, e.m_20186_()) - cam.f_82480_;
            double z = Mth.m_14139_(pt, e.f_19856_, e.m_20189_()) - cam.f_82481_;
            MultiBufferSource.BufferSource buffers = MultiBufferSource.m_109898_(new BufferBuilder(256));
            dispatcher.m_114384_(e, x, y, z, Mth.m_14179_(pt, e.f_19859_, e.m_146908_()), pt, pose, buffers, m_109541_(level, e.m_20183_()));
            buffers.m_109911_();
            drawn.add(new Drawn(EntityType.m_20613_(e.m_6095_()).toString(), r, String.valueOf(r.m_5478_(e)), count(buffers), buffers.drawn, e));
        }
    }
    private void blockEntities(PoseStack pose, float pt, Camera camera) {
        Vec3 cam = camera.m_90583_();
        int cx = Mth.m_14107_(cam.f_82479_) >> 4, cz = Mth.m_14107_(cam.f_82481_) >> 4;
        BlockEntityRenderDispatcher d = minecraft.m_167982_();
        // Only chunks within three of the camera's chunk are searched, a 7 by 7 square whatever
        // the render distance; the game draws the block entities of every visible compiled
        // section.
        for (int x = cx - 3; x <= cx + 3; x++)
            for (int z = cz - 3; z <= cz + 3; z++) {
                if (!level.m_7232_(x, z)) continue;
                for (BlockEntity be : level.m_6325_(x, z).m_62954_().values()) {
                    BlockEntityRenderer<BlockEntity> r = d.m_112265_(be);
                    if (r == null) continue;
                    BlockPos p = be.m_58899_();
                    MultiBufferSource.BufferSource buffers = MultiBufferSource.m_109898_(new BufferBuilder(256));
                    pose.m_85836_();
                    pose.m_85837_(p.m_123341_() - cam.f_82479_, p.m_123342_() - cam.f_82480_, p.m_123343_() - cam.f_82481_);
                    d.render(be, pt, pose, buffers, m_109541_(level, p));
                    pose.m_85849_();
                    buffers.m_109911_();
                    String textures = buffers.drawn.keySet().stream().map(t -> String.valueOf(t.texture())).distinct().reduce((a, b) -> a + ", " + b).orElse("none");
                    drawn.add(new Drawn(BlockEntityType.m_58954_(be.m_58903_()) + " (block entity)", r, textures, count(buffers), buffers.drawn, be));
                }
            }
    }
    private static int count(MultiBufferSource.BufferSource buffers) { return buffers.drawn.values().stream().mapToInt(Integer::intValue).sum(); }
}
