// Stand-in for Minecraft's Structure: a generated structure type (the flat world generates none).
package net.minecraft.world.level.levelgen.structure;
public abstract class Structure {}
