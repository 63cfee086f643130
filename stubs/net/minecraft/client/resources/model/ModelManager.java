// Stand-in for Minecraft's ModelManager: the holder of baked models; this stand-in bakes none ahead of time.
package net.minecraft.client.resources.model;

public class ModelManager {
}
