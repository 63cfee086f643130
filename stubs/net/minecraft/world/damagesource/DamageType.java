// Stand-in for Minecraft's DamageType: message id and food exhaustion of a kind of damage.
package net.minecraft.world.damagesource;
/**
 * Vanilla also holds scaling, effects and death message type.
 */
public record DamageType(String msgId, float exhaustion) {}
