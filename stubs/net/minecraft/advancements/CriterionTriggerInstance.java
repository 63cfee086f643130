// Stand-in for Minecraft's CriterionTriggerInstance: a trigger's conditions for one criterion.
package net.minecraft.advancements;
import net.minecraft.resources.ResourceLocation;
public interface CriterionTriggerInstance { ResourceLocation m_7294_(); }
