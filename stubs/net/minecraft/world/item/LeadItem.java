// Stand-in for Minecraft's LeadItem: mobs take it through their own interaction; fence knots are not stood in.
package net.minecraft.world.item;
public class LeadItem extends Item { public LeadItem(Properties p) { super(p); } }
