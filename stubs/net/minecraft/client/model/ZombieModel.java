// Stand-in for Minecraft's ZombieModel: a zombie is aggressive while its mob says so.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.monster.Zombie;

public class ZombieModel<T extends Zombie> extends AbstractZombieModel<T> {
    public ZombieModel(ModelPart root) { super(root); }
    public boolean m_7134_(T zombie) { return zombie.m_5912_(); }
}
