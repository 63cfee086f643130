// Stand-in for Minecraft's RenderType: a named draw state with its texture, cached per texture; nothing reaches a GPU.
package net.minecraft.client.renderer;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public class RenderType {
    private static final Map<String, RenderType> CACHE = new HashMap<>();
    private final String name;
    private final ResourceLocation texture;
    /**
     * In this stub a type holds only a name and a texture, with no vertex format, draw mode or
     * buffer size, all of which Minecraft's RenderType carries.
     */
    private RenderType(String name, ResourceLocation texture) { this.name = name; this.texture = texture; }
    private static RenderType of(String name, ResourceLocation texture) {
        return CACHE.computeIfAbsent(name + "|" + texture, k -> new RenderType(name, texture));
    }
    public ResourceLocation texture() { return texture; }
    public String toString() { return texture == null ? name : name + "(" + texture + ")"; }
    public static RenderType m_110431_(ResourceLocation t) { return of("armor_cutout_no_cull", t); }
    public static RenderType m_110446_(ResourceLocation t) { return of("entity_solid", t); }
    public static RenderType m_110452_(ResourceLocation t) { return of("entity_cutout", t); }
    public static RenderType m_110458_(ResourceLocation t) { return of("entity_cutout_no_cull", t); }
    public static RenderType m_110473_(ResourceLocation t) { return of("entity_translucent", t); }
    public static RenderType m_110467_(ResourceLocation t) { return of("item_entity_translucent_cull", t); }
    public static RenderType m_110488_(ResourceLocation t) { return of("eyes", t); }
    public static RenderType m_110491_(ResourceLocation t) { return of("outline", t); }
    public static RenderType m_110475_() { return of("leash", null); }
    public static RenderType m_269166_() { return of("debug_quads", null); }
    public static RenderType m_286086_() { return of("gui_overlay", null); }
    public static RenderType m_181444_(ResourceLocation t) { return of("text", t); }

}
