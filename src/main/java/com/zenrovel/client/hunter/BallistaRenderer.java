/*
 * Renders a two-part siege engine: the base is turned to the entity's base yaw and the turret to
 * its interpolated aim yaw, both drawn by one shared BallistaModel. Each frame, pitch, reload
 * progress, hurt time, side tilts and rack contents are read from the entity and pushed into the
 * model before the base and turret are drawn under separate transforms built by transform.
 * Subclasses change the model, texture, shadow, rider hiding, shown bolt counts, turret extras and
 * cull margin through the protected constructor and the hooks.
 */
package com.zenrovel.client.hunter;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.zenrovel.hunter.Ballista;
import com.zenrovel.hunter.BoltKind;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

/** Draws the engine's base at its base yaw and its turret at the aim yaw, with the loaded bolts taken from the rack. */
public class BallistaRenderer extends EntityRenderer<Ballista>
{
    public static final ResourceLocation TEXTURE = new ResourceLocation("zenrovel", "textures/entity/ballista.png");

    private final BallistaModel model;
    private final ResourceLocation texture;
    /**
     * Kept so the shadow can be put back after a frame in which hiding from the rider set it to
     * zero.
     */
    private final float shadow;

    public BallistaRenderer(EntityRendererProvider.Context ctx)
    {
        this(ctx, new BallistaModel(ctx.m_174023_(BallistaModel.LAYER)), TEXTURE, 0.6F);
    }

    protected BallistaRenderer(EntityRendererProvider.Context ctx, BallistaModel model, ResourceLocation texture, float shadow)
    {
        super(ctx);
        this.model = model;
        this.texture = texture;
        this.shadow = shadow;
        this.f_114477_ = shadow;
    }

    /** The local camera entity when it rides this engine in first person, otherwise null. */
    @Nullable
    public static Entity seatedEyes(Ballista engine)
    {
        Minecraft mc = Minecraft.m_91087_();
        Entity eyes = mc.m_91288_();
        return eyes != null && eyes.m_20202_() == engine && mc.f_91066_.m_92176_().m_90612_() ? eyes : null;
    }

    /**
     * The base version returns false, so the engine stays visible to its own seated rider unless a
     * subclass overrides this; it is only asked when seatedEyes found a rider.
     */
    protected boolean hiddenFromRider(Ballista ballista, Entity eyes)
    {
        return false;
    }

    /** Per-side shown arrow count, overridable by subclasses. */
    protected int shownCount(Ballista ballista, int slot)
    {
        return slot;
    }

    protected void renderTurretExtra(Ballista ballista, PoseStack pose, MultiBufferSource bufferSource, int light)
    {
    }

    @Override
    public void m_7392_(Ballista ballista, float yaw, float partialTick, PoseStack pose, MultiBufferSource bufferSource, int light)
    {
        Entity eyes = seatedEyes(ballista);
        boolean hidden = eyes != null && this.hiddenFromRider(ballista, eyes);

        // Written every frame because hiding depends on the current camera, so a visible frame
        // must restore the stored shadow.
        this.f_114477_ = hidden ? 0 : this.shadow;
        if(hidden)
        {
            return; // Shadow radius is updated before bailing out
        }

        float yawAim = Mth.m_14189_(partialTick, ballista.f_19859_, ballista.m_146908_());
        float pitch = Mth.m_14179_(partialTick, ballista.f_19860_, ballista.m_146909_());
        // Goes negative once the hurt time has run out; for example hurtTime 0 at partialTick 0.3
        // gives -0.3, and transform then skips the wobble.
        float hurt = ballista.hurtTime() - partialTick;

        int[] slots = new int[2];
        // kinds also writes a per-side count into slots, and the two entries are then passed
        // through shownCount before posing.
        BoltKind[] kinds = BallistaModel.kinds(ballista, slots);
        slots[0] = this.shownCount(ballista, slots[0]);
        slots[1] = this.shownCount(ballista, slots[1]);
        // With reload 10, reloadOf 20 and partialTick 0.5 the inner value is 1 - 9.5/20 = 0.525,
        // then bounded by 0 and 1; with no reload running the value is 1.
        float reload = ballista.reload() <= 0 ? 1f : Mth.m_14036_(1f - (ballista.reload() - partialTick) / ballista.reloadOf(), 0f, 1f);
        this.model.pose(pitch, reload, kinds, slots, ballista.side(), Mth.m_14179_(partialTick, ballista.tiltLeftO, ballista.tiltLeft), Mth.m_14179_(partialTick, ballista.tiltRightO, ballista.tiltRight));
        // The model is shared by every entity this renderer draws, so its pose and rider view must
        // be set before the draw calls, and the rider view is cleared again afterwards.
        this.model.riderView(eyes != null, eyes == null ? 0 : eyes.m_5686_(partialTick));

        VertexConsumer buffer = bufferSource.m_6299_(this.model.m_103119_(this.texture));

        pose.m_85836_();
        // The base and the turret each get their own pushed transform, so the turret yaw is not
        // stacked on top of the base yaw.
        transform(pose, ballista.baseYaw(), hurt);
        this.model.renderBase(pose, buffer, light, OverlayTexture.f_118083_);
        pose.m_85849_();

        pose.m_85836_();
        transform(pose, yawAim, hurt);
        this.model.renderTurret(pose, buffer, light, OverlayTexture.f_118083_);
        this.renderTurretExtra(ballista, pose, bufferSource, light);
        pose.m_85849_();

        this.model.riderView(false, 0);

        super.m_7392_(ballista, yaw, partialTick, pose, bufferSource, light);
    }

    /** Rotates to the given yaw, applies the hurt wobble and flips into model space. */
    public static void transform(PoseStack pose, float yaw, float hurt)
    {
        // The yaw turn and the wobble come before the flip, so the -1.501 offset is applied in the
        // flipped model space.
        pose.m_252781_(Axis.f_252436_.m_252977_(180F - yaw));
        if(hurt > 0)
        {
            pose.m_252781_(Axis.f_252403_.m_252977_(Mth.m_14031_(hurt) * hurt * 0.4F));
        }
        pose.m_85841_(-1F, -1F, 1F);
        pose.m_252880_(0, -1.501F, 0);
    }

    @Override
    public boolean m_5523_(Ballista ballista, Frustum frustum, double camX, double camY, double camZ)
    {
        // The hitbox is grown by 1.2 on each horizontal side and by cullUp vertically, so parts
        // outside the hitbox are not culled early; the camera distance check and the frustum test
        // must both pass.
        AABB box = ballista.m_20191_().m_82377_(1.2D, this.cullUp(), 1.2D);
        return ballista.m_6000_(camX, camY, camZ) && frustum.m_113029_(box);
    }

    /** Vertical margin added to the hitbox for frustum culling. */
    protected double cullUp()
    {
        return 0.3D;
    }

    @Override
    public ResourceLocation m_5478_(Ballista ballista)
    {
        return this.texture;
    }
}
