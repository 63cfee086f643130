/*
 * Maps each hunter arrow to a texture picked by its kind, building the whole table once when the
 * class loads so that each render does only an array lookup.
 */
package com.zenrovel.client.hunter;

import com.zenrovel.hunter.ArrowKind;
import com.zenrovel.hunter.HunterArrow;

import net.minecraft.client.renderer.entity.ArrowRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

/** Client-side renderer for the hunter arrows. Each kind renders its own texture under
 * {@code textures/entity/arrows/<kind>.png}. */
public class HunterArrowRenderer extends ArrowRenderer<HunterArrow> {

    private static final ResourceLocation[] TEXTURES = new ResourceLocation[ArrowKind.values().length];

    static {
        for (ArrowKind kind : ArrowKind.values()) {
            TEXTURES[kind.ordinal()] = new ResourceLocation("zenrovel",
                    "textures/entity/arrows/" + kind.name + ".png");
        }
    }

    public HunterArrowRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public ResourceLocation m_5478_(HunterArrow arrow) {
        // The table is indexed by ordinal and sized from values(), so every kind, including one
        // added to the enum later, has a slot, filled from the kind's name field.
        return TEXTURES[arrow.kind().ordinal()];
    }
}
