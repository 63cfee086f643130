// Stand-in for Minecraft's ScheduledTick: a block or fluid tick due at a game time.
package net.minecraft.world.ticks;
import net.minecraft.core.BlockPos;
public record ScheduledTick<T>(T f_193376_,BlockPos f_193377_,long f_193378_,long f_193380_){
}
