// Stand-in for Minecraft's ZombieVillagerModel: a humanoid with a villager head and nose, arms held out like a zombie.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.world.entity.monster.Zombie;

public class ZombieVillagerModel<T extends Zombie> extends HumanoidModel<T> {
    public ZombieVillagerModel(ModelPart root) { super(root); }
    public static LayerDefinition m_170815_() {
        MeshDefinition mesh = HumanoidModel.m_170681_(CubeDeformation.f_171458_, 0F);
        PartDefinition root = mesh.m_171576_();
        // The game's ZombieVillagerModel also gives the head hat and hat_rim children and the body
        // a jacket; this stub has none of them.
        root.m_171599_("head", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-4F, -10F, -4F, 8F, 10F, 8F)
                .m_171514_(24, 0).m_171481_(-1F, -3F, -6F, 2F, 4F, 2F), PartPose.f_171404_);
        return LayerDefinition.m_171565_(mesh, 64, 64);
    }
    public void m_6973_(T e, float swing, float amount, float age, float yaw, float pitch) {
        super.m_6973_(e, swing, amount, age, yaw, pitch);
        AnimationUtils.m_102102_(f_102812_, f_102811_, e.m_5912_(), f_102608_, age);
    }
}
