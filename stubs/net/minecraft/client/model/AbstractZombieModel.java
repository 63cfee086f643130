// Stand-in for Minecraft's AbstractZombieModel: a humanoid that holds its arms out, raised higher when aggressive.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.monster.Monster;

public abstract class AbstractZombieModel<T extends Monster> extends HumanoidModel<T> {
    protected AbstractZombieModel(ModelPart root) { super(root); }
    public void m_6973_(T e, float swing, float amount, float age, float yaw, float pitch) {
        super.m_6973_(e, swing, amount, age, yaw, pitch);
        AnimationUtils.m_102102_(f_102812_, f_102811_, m_7134_(e), f_102608_, age);
    }
    public abstract boolean m_7134_(T entity);
}
