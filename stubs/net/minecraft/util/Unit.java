// Stand-in for Minecraft's Unit: the single-value type.
package net.minecraft.util;
public enum Unit { INSTANCE }
