// Stand-in for Minecraft's Vanishable marker: items Curse of Vanishing applies to.
package net.minecraft.world.item;
public interface Vanishable {}
