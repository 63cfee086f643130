// Stand-in for Minecraft's Warden: a plain hostile mob (no sonic boom or sniffing in the stand-in).
package net.minecraft.world.entity.monster.warden;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
public class Warden extends Monster {
    public Warden(EntityType<? extends Monster> type, Level level) { super(type, level); }
}
