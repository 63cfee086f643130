// Stand-in for Forge's EntityMobGriefingEvent: asks whether an entity may grief; DEFAULT follows the mobGriefing rule.
package net.minecraftforge.event.entity;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.eventbus.api.HasResult;
@HasResult
public class EntityMobGriefingEvent extends EntityEvent {
    public EntityMobGriefingEvent(Entity entity) { super(entity); }
}
