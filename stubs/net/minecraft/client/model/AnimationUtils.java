// Stand-in for Minecraft's AnimationUtils: the shared zombie-arm and idle-bob poses.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;

public class AnimationUtils {
    public static void m_102102_(ModelPart left, ModelPart right, boolean aggressive, float attackTime, float age) {
        float s = Mth.m_14031_(attackTime * (float) Math.PI);
        float s2 = Mth.m_14031_((1F - (1F - attackTime) * (1F - attackTime)) * (float) Math.PI);
        right.f_104205_ = 0F; left.f_104205_ = 0F;
        right.f_104204_ = -(0.1F - s * 0.6F); left.f_104204_ = 0.1F - s * 0.6F;
        float x = -(float) Math.PI / (aggressive ? 1.5F : 2.25F);
        right.f_104203_ = x + s * 1.2F - s2 * 0.4F;
        left.f_104203_ = x + s * 1.2F - s2 * 0.4F;
        m_170341_(right, age, 1F);
        m_170341_(left, age, -1F);
    }
    public static void m_170341_(ModelPart part, float age, float scale) {
        part.f_104205_ += scale * (Mth.m_14089_(age * 0.09F) * 0.05F + 0.05F);
        part.f_104203_ += scale * Mth.m_14031_(age * 0.067F) * 0.05F;
    }
}
