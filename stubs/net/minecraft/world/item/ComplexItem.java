// Stand-in for Minecraft's ComplexItem: items with server-synced data (maps).
package net.minecraft.world.item;
/**
 * Adds nothing here; the game's class marks itself complex and has an update-packet hook.
 */
public class ComplexItem extends Item { public ComplexItem(Properties p) { super(p); } }
