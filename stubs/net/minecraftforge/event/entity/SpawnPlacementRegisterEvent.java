// Stand-in for Forge's SpawnPlacementRegisterEvent: mods give their entity types spawn placement rules.
package net.minecraftforge.event.entity;
import java.util.*;
import net.minecraft.world.entity.*;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.event.IModBusEvent;
public class SpawnPlacementRegisterEvent extends Event implements IModBusEvent {
    public enum Operation { AND, OR, REPLACE }
    public record Placement<T extends Entity>(EntityType<T> type, SpawnPlacements.Type placementType, Heightmap.Types heightmap, SpawnPlacements.SpawnPredicate<T> predicate, Operation operation) {}
    private final List<Placement<?>> placements;
    public SpawnPlacementRegisterEvent(List<Placement<?>> placements) { this.placements = placements; }
    public <T extends Entity> void register(EntityType<T> entityType, SpawnPlacements.Type placementType, Heightmap.Types heightmap, SpawnPlacements.SpawnPredicate<T> predicate, Operation operation) {
        // This stub only appends each call to the list in call order, unlike Forge, which merges
        // calls for the same entity type by their operation.
        placements.add(new Placement<>(entityType, placementType, heightmap, predicate, operation));
    }
}
