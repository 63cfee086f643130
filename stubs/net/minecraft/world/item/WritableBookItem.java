// Stand-in for Minecraft's WritableBookItem: a book and quill.
package net.minecraft.world.item;
/**
 * Opens no editor and skips lecterns, unlike Minecraft.
 */
public class WritableBookItem extends Item { public WritableBookItem(Properties p) { super(p); } }
