// Stand-in for Minecraft's EntityRenderers: renderer providers per entity type (the vanilla ones the mod decorates or draws over, plus the mod's), built on reload.
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.entity.player.Player;

public class EntityRenderers {
    private static final Map<EntityType<?>, EntityRendererProvider<?>> PROVIDERS = new LinkedHashMap<>();
    public static <T extends Entity> void m_174036_(EntityType<? extends T> type, EntityRendererProvider<T> provider) { PROVIDERS.put(type, provider); }
    public static Map<EntityType<?>, EntityRenderer<?>> m_174049_(EntityRendererProvider.Context ctx) {
        Map<EntityType<?>, EntityRenderer<?>> out = new LinkedHashMap<>();
        PROVIDERS.forEach((type, provider) -> {
            try { out.put(type, provider.m_174009_(ctx)); }
            catch (RuntimeException e) { throw new IllegalStateException("Failed to create model for " + type, e); }
        });
        return out;
    }
    public static Map<String, EntityRenderer<? extends Player>> m_174051_(EntityRendererProvider.Context ctx) {
        Map<String, EntityRenderer<? extends Player>> out = new HashMap<>();
        out.put("default", new PlayerRenderer(ctx, false));
        out.put("slim", new PlayerRenderer(ctx, true));
        return out;
    }
    static {
        // Only these eight types get a renderer in this stub, so the dispatcher returns null for
        // any other entity, while Minecraft registers a provider for each vanilla entity type.
        m_174036_(EntityType.f_20501_, ZombieRenderer::new);
        m_174036_(EntityType.f_20458_, HuskRenderer::new);
        m_174036_(EntityType.f_20530_, ZombieVillagerRenderer::new);
        m_174036_(EntityType.f_20502_, c -> new UndeadHorseRenderer(c, net.minecraft.client.model.geom.ModelLayers.f_171225_));
        m_174036_(EntityType.f_20460_, IronGolemRenderer::new);
        m_174036_(EntityType.f_20528_, SnowGolemRenderer::new);
        m_174036_(EntityType.f_20499_, WolfRenderer::new);
        m_174036_(EntityType.f_20492_, VillagerRenderer::new);
    }
}
