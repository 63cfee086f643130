// Stand-in for Minecraft's LightLayer.
package net.minecraft.world.level;
public enum LightLayer { SKY(15), BLOCK(0); public final int f_45695_; LightLayer(int s){f_45695_=s;} }
