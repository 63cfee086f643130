// Stand-in for Forge's ICondition: a test that gates a recipe or other data entry.
package net.minecraftforge.common.crafting.conditions;
import java.util.*;
import net.minecraft.core.*;
import net.minecraft.resources.*;
public interface ICondition {
    ResourceLocation getID();
    boolean test(IContext context);
    interface IContext {
        IContext EMPTY = new IContext() {
            @Override public <T> Map<ResourceLocation, Collection<Holder<T>>> getAllTags(ResourceKey<? extends Registry<T>> registry) { return Collections.emptyMap(); }
        };
        <T> Map<ResourceLocation, Collection<Holder<T>>> getAllTags(ResourceKey<? extends Registry<T>> registry);
    }
}
