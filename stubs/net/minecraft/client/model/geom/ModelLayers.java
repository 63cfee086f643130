// Stand-in for Minecraft's ModelLayers: the vanilla layer names the mod bakes.
package net.minecraft.client.model.geom;

import net.minecraft.resources.ResourceLocation;

public class ModelLayers {
    public static final ModelLayerLocation f_171164_ = make("player", "inner_armor");
    public static final ModelLayerLocation f_171165_ = make("player", "outer_armor");
    public static final ModelLayerLocation f_171221_ = make("wolf", "main");
    public static final ModelLayerLocation f_171223_ = make("zombie", "main");
    public static final ModelLayerLocation f_171225_ = make("zombie_horse", "main");
    public static final ModelLayerLocation f_171226_ = make("zombie", "inner_armor");
    public static final ModelLayerLocation f_171227_ = make("zombie", "outer_armor");
    public static final ModelLayerLocation f_171264_ = make("banner", "main");
    /**
     * Unlike the game's ModelLayers, nothing here records the made locations or rejects a
     * duplicate.
     */
    public static ModelLayerLocation make(String model, String layer) { return new ModelLayerLocation(new ResourceLocation("minecraft", model), layer); }
}
