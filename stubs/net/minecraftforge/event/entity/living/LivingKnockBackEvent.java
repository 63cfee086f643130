// Stand-in for Forge's LivingKnockBackEvent: a knock-back about to be applied; strength and direction may be changed.
package net.minecraftforge.event.entity.living;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Cancelable;
@Cancelable
public class LivingKnockBackEvent extends LivingEvent {
    protected float strength;
    protected double ratioX, ratioZ;
    protected final float originalStrength;
    protected final double originalRatioX, originalRatioZ;
    public LivingKnockBackEvent(LivingEntity target, float strength, double ratioX, double ratioZ) {
        super(target); this.strength = originalStrength = strength; this.ratioX = originalRatioX = ratioX; this.ratioZ = originalRatioZ = ratioZ;
    }
    public float getStrength() { return strength; }
    public double getRatioX() { return ratioX; }
    public double getRatioZ() { return ratioZ; }
    public void setStrength(float strength) { this.strength = strength; }
    public void setRatioX(double ratioX) { this.ratioX = ratioX; }
    public void setRatioZ(double ratioZ) { this.ratioZ = ratioZ; }
    public float getOriginalStrength() { return originalStrength; }
    public double getOriginalRatioX() { return originalRatioX; }
    public double getOriginalRatioZ() { return originalRatioZ; }
}
