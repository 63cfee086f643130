package com.zenrovel.client.defence;

import net.minecraft.client.model.WolfModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.animal.Wolf;

/**
 * The wolf model used for the shepherd dog, exposing the head parts so that
 * {@link DogMouthLayer} can position the held item at the mouth.
 *
 * {@link #head()} is the outer head part and {@link #realHead()} its "real_head" child.
 */
public class ShepherdDogModel extends WolfModel<Wolf> {
    private final ModelPart head;
    private final ModelPart realHead;

    public ShepherdDogModel(ModelPart root) {
        super(root);
        // Part names must match the wolf layer's mesh; a missing name fails here at construction,
        // not at render time.
        this.head = root.m_171324_("head");

        // The inner head part, a child of the outer head.
        this.realHead = this.head.m_171324_("real_head");
    }

    /**
     * Both accessors return the model's live parts, so their current animation pose is what
     * DogMouthLayer follows.
     */
    public ModelPart head()     { return head; }
    public ModelPart realHead() { return realHead; }
}
