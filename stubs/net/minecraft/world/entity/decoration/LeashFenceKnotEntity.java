// Stand-in for Minecraft's LeashFenceKnotEntity: the knot a lead ties to a fence.
package net.minecraft.world.entity.decoration;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
public class LeashFenceKnotEntity extends HangingEntity {
    public LeashFenceKnotEntity(EntityType<? extends LeashFenceKnotEntity> type, Level level) { super(type, level); }
}
