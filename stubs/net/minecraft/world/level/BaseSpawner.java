// Stand-in for Minecraft's BaseSpawner: a monster spawner's logic (no spawner runs in the flat world).
package net.minecraft.world.level;
/**
 * Empty here; Minecraft's class runs the spawner's timing and spawning.
 */
public abstract class BaseSpawner {
}
