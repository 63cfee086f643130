// Stand-in for Forge's BabyEntitySpawnEvent: two mobs are about to breed a child.
package net.minecraftforge.event.entity.living;
import net.minecraft.world.entity.*;
import net.minecraftforge.eventbus.api.*;
@Cancelable
public class BabyEntitySpawnEvent extends Event {
    private final Mob parentA, parentB;
    private AgeableMob child;
    /**
     * Forge also records the player who caused the breeding; this stub doesn't.
     */
    public BabyEntitySpawnEvent(Mob parentA, Mob parentB, AgeableMob proposedChild) {
        this.parentA = parentA; this.parentB = parentB; this.child = proposedChild;
    }
    public Mob getParentA() { return parentA; }
    public Mob getParentB() { return parentB; }
    public AgeableMob getChild() { return child; }
    public void setChild(AgeableMob proposedChild) { child = proposedChild; }
}
