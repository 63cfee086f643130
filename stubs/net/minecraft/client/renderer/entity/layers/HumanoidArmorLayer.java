// Stand-in for Minecraft's HumanoidArmorLayer: worn armour drawn on inner/outer humanoid models; texture named after the item.
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;

public class HumanoidArmorLayer<T extends LivingEntity, M extends HumanoidModel<T>, A extends HumanoidModel<T>> extends RenderLayer<T, M> {
    private final A inner, outer;
    public HumanoidArmorLayer(RenderLayerParent<T, M> parent, A inner, A outer, ModelManager models) { super(parent); this.inner = inner; this.outer = outer; }
    public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, T e, float a, float b, float c, float d, float f, float g) {
        piece(pose, buffers, e, EquipmentSlot.CHEST, light, outer);
        piece(pose, buffers, e, EquipmentSlot.LEGS, light, inner);
        piece(pose, buffers, e, EquipmentSlot.FEET, light, outer);
        piece(pose, buffers, e, EquipmentSlot.HEAD, light, outer);
    }
    private void piece(PoseStack pose, MultiBufferSource buffers, T e, EquipmentSlot slot, int light, A model) {
        ItemStack stack = e.m_6844_(slot);
        if (!(stack.m_41720_() instanceof ArmorItem armor) || armor.m_40402_() != slot) return;
        m_117386_().m_102872_(model);
        model.m_8009_(false);
        switch (slot) {
            case HEAD -> { model.f_102808_.f_104207_ = true; model.f_102809_.f_104207_ = true; }
            case CHEST -> { model.f_102810_.f_104207_ = true; model.f_102811_.f_104207_ = true; model.f_102812_.f_104207_ = true; }
            case LEGS -> { model.f_102810_.f_104207_ = true; model.f_102813_.f_104207_ = true; model.f_102814_.f_104207_ = true; }
            default -> { model.f_102813_.f_104207_ = true; model.f_102814_.f_104207_ = true; }
        }
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(armor);
        // The material name is cut from the item's registry path, so iron_chestplate gives iron,
        // whereas Minecraft uses the armour material's name. Dye tints, trims and glint are not
        // drawn here.
        String material = id.m_135815_().replaceAll("_(helmet|chestplate|leggings|boots)$", "");
        ResourceLocation tex = new ResourceLocation(id.m_135827_(), "textures/models/armor/" + material + "_layer_" + (slot == EquipmentSlot.LEGS ? 2 : 1) + ".png");
        model.m_7695_(pose, buffers.m_6299_(RenderType.m_110431_(tex)), light, OverlayTexture.f_118083_, 1F, 1F, 1F, 1F);
    }
}
