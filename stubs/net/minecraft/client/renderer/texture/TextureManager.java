// Stand-in for Minecraft's TextureManager: registers textures under locations (dynamic ones get a numbered id).
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> byPath = new HashMap<>();
    private final Map<String, Integer> prefixes = new HashMap<>();
    /**
     * Unlike Minecraft's, which loads the texture from resources before storing it, this stub
     * loads nothing.
     */
    public void m_118495_(ResourceLocation id, AbstractTexture texture) { AbstractTexture old = byPath.put(id, texture); if (old != null && old != texture) old.close(); }
    public ResourceLocation m_118490_(String name, DynamicTexture texture) {
        int n = prefixes.merge(name, 1, Integer::sum);
        ResourceLocation id = new ResourceLocation(String.format("dynamic/%s_%d", name, n));
        m_118495_(id, texture);
        return id;
    }
    public void m_118513_(ResourceLocation id) { AbstractTexture t = byPath.remove(id); if (t != null) t.close(); }
}
