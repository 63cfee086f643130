// Stand-in for Forge's CraftingHelper: the registry of recipe condition types and the check of a JSON "conditions" array.
package net.minecraftforge.common.crafting;
import com.google.gson.*;
import java.util.*;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.crafting.conditions.*;
public class CraftingHelper {
    private static final Map<ResourceLocation, IConditionSerializer<?>> conditions = new HashMap<>();
    public static <T extends ICondition> IConditionSerializer<T> register(IConditionSerializer<T> serializer) {
        ResourceLocation key = serializer.getID();
        if (conditions.containsKey(key)) throw new IllegalStateException("Duplicate recipe condition serializer: " + key);
        conditions.put(key, serializer);
        return serializer;
    }
    public static ICondition getCondition(JsonObject json) {
        // Forge reads the type through GsonHelper, so a missing type throws JsonSyntaxException;
        // in this stub a missing type fails with a NullPointerException.
        ResourceLocation type = new ResourceLocation(json.get("type").getAsString());
        IConditionSerializer<?> serializer = conditions.get(type);
        if (serializer == null) throw new JsonSyntaxException("Unknown condition type: " + type);
        return serializer.read(json);
    }
    public static boolean processConditions(JsonObject json, String memberName, ICondition.IContext context) {
        return !json.has(memberName) || processConditions(json.getAsJsonArray(memberName), context);
    }
    public static boolean processConditions(JsonArray conditions, ICondition.IContext context) {
        for (JsonElement e : conditions) if (!getCondition(e.getAsJsonObject()).test(context)) return false;
        return true;
    }
}
