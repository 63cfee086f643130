// Stand-in for Minecraft's BakedModel: what an item's model says about how it is drawn.
package net.minecraft.client.resources.model;

public interface BakedModel {
    boolean m_7539_();
    boolean m_7521_();
}
