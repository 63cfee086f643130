/*
 * A Forge data condition that passes while the config enables the feature named by its string. The
 * condition and its serializer report the same id, which ties a JSON entry with that type to this
 * class. The serializer keeps the feature name in a "feature" property on write and read.
 */
package com.zenrovel.hunter;

import com.google.gson.JsonObject;
import com.zenrovel.SZConfig;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.GsonHelper;
import net.minecraftforge.common.crafting.conditions.ICondition;
import net.minecraftforge.common.crafting.conditions.IConditionSerializer;

/**
 * A data condition that holds while the named hunters feature is enabled in the config.
 */
public final class HuntersCondition implements ICondition {

    private static final ResourceLocation NAME = new ResourceLocation("zenrovel", "hunters");

    private final String feature;

    public HuntersCondition(String feature) {
        this.feature = feature;
    }

    @Override
    public ResourceLocation getID() {
        return NAME;
    }

    @Override
    public boolean test(IContext context) {
        // Calls the config each time the condition is tested, so it reflects the current setting.
        return SZConfig.huntersFeature(feature);
    }

    @Override
    public String toString() {
        // For feature "x" this gives hunters("x").
        return "hunters(\"" + feature + "\")";
    }

    public static final class Serializer implements IConditionSerializer<HuntersCondition> {
        public static final Serializer INSTANCE = new Serializer();

        @Override
        public void write(JsonObject json, HuntersCondition value) {
            json.addProperty("feature", value.feature);
        }

        @Override
        public HuntersCondition read(JsonObject json) {
            return new HuntersCondition(GsonHelper.m_13906_(json, "feature"));
        }

        @Override
        public ResourceLocation getID() {
            return NAME;
        }
    }
}
