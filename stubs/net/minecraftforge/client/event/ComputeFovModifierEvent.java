// Stand-in for Forge's ComputeFovModifierEvent: lets mods change the player's field-of-view multiplier.
package net.minecraftforge.client.event;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.Event;

public class ComputeFovModifierEvent extends Event {
    private final Player player;
    private float newFovModifier;
    /**
     * The starting value is not kept apart, unlike Forge's getFovModifier.
     */
    public ComputeFovModifierEvent(Player player, float fovModifier) { this.player = player; newFovModifier = fovModifier; }
    public Player getPlayer() { return player; }
    public float getNewFovModifier() { return newFovModifier; }
    public void setNewFovModifier(float value) { newFovModifier = value; }
}
