package com.zenrovel.client.hunter;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.zenrovel.hunter.TsarMortar;
import com.zenrovel.merc.Mercenary;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Renders the tsar mortar as a base/top split: the base turned by the entity's
 * base yaw, the top by its own smoothed yaw, both via
 * {@link LawnmowerRenderer#transform}. While loading, a shell is drawn on its
 * way from the crate to the muzzle.
 */
public class TsarMortarRenderer extends EntityRenderer<TsarMortar> {
    public static final ResourceLocation TEXTURE = new ResourceLocation(
        "zenrovel", "textures/entity/tsar_mortar.png");

    /** Crate offset to the right and rearward, and the shell's start and lift heights above it. */
    public static final double CRATE_OUT = 0.75;
    public static final double CRATE_TOP = 0.85;
    public static final double LIFT = 1.55;

    private final TsarMortarModel model;

    public TsarMortarRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.model = new TsarMortarModel(context.m_174023_(TsarMortarModel.LAYER));
        this.f_114477_ = 1.3f;  // shadow radius
        this.f_114478_ = 0.9f;  // shadow strength
    }

    /**
     * The outer push wraps the hurt shake, so it moves the base, the top and the carried shell
     * together.
     */
    @Override
    public void m_7392_(TsarMortar tsar, float yaw, float partialTick, PoseStack pose,
                        MultiBufferSource buffers, int light) {
        // Values are interpolated between the previous and current tick so motion stays smooth
        // between ticks.
        float barrel = Mth.m_14179_(partialTick, tsar.f_19860_, tsar.m_146909_());
        float recoil = Mth.m_14179_(partialTick, tsar.recoilO, tsar.recoil);
        float wheel = Mth.m_14179_(partialTick, tsar.wheelO, tsar.wheel);
        // The crate shell shows while either rack slot holds an item.
        boolean loaded = !tsar.rack(0).m_41619_() || !tsar.rack(1).m_41619_();
        // 0.017453292 is pi/180 and converts degrees to radians. For example, 45 degrees becomes
        // about 0.785.
        model.pose(-barrel * 0.017453292f, recoil, wheel, loaded);

        VertexConsumer buffer = buffers.m_6299_(model.m_103119_(TEXTURE));
        // The overlay's hurt flag is set while hurtTime is above zero.
        int overlay = OverlayTexture.m_118090_(0f, tsar.hurtTime() > 0);

        pose.m_85836_();
        if (tsar.hurtTime() > 0) {
            // sideways shake fading out with the hurt time
            float stagger = (tsar.hurtTime() - partialTick) / 10f;
            // The sway is at most 0.02 blocks at full stagger.
            pose.m_252880_(Mth.m_14031_((tsar.f_19797_ + partialTick) * 2.1f) * 0.02f * stagger, 0, 0);
        }
        pose.m_85836_();
        LawnmowerRenderer.transform(pose, tsar.baseYaw());
        model.renderBase(pose, buffer, light, overlay);
        pose.m_85849_();

        pose.m_85836_();
        // The top turns by its own interpolated yaw, independent of the base yaw.
        LawnmowerRenderer.transform(pose, Mth.m_14189_(partialTick, tsar.f_19859_, tsar.m_146908_()));
        model.renderTop(pose, buffer, light, overlay);
        pose.m_85849_();

        Vec3 carried = carried(tsar, partialTick);
        if (carried != null) {
            pose.m_85836_();
            pose.m_85837_(carried.f_82479_, carried.f_82480_, carried.f_82481_);
            // The carried shell always uses the plain overlay, so it never shows the hurt flag.
            model.renderShell(pose, buffer, light, OverlayTexture.f_118083_);
            pose.m_85849_();
        }

        pose.m_85849_();

        super.m_7392_(tsar, yaw, partialTick, pose, buffers, light);
    }

    /**
     * Position of the shell being loaded, relative to the entity, or null.
     * The first third of the load lifts it above the crate, the rest carries
     * it in a small arc to the muzzle.
     */
    private static Vec3 carried(TsarMortar tsar, float pt) {
        float level = Mth.m_14179_(pt, tsar.loadO, tsar.loadNow);
        // The load level runs from 0 to 100, and the shell is shown only strictly between those
        // values.
        if (level <= 0 || level >= 100f || tsar.reload() > 0
                || tsar.m_9236_().m_6815_(tsar.carrierId()) instanceof Mercenary) {
            return null; // not loading, or the carrier is a Mercenary
        }
        // The crate sits CRATE_OUT to the right and CRATE_OUT to the rear, matching the crate's
        // place on the base.
        Vec3 crate = tsar.right().m_82490_(CRATE_OUT).m_82549_(tsar.forward().m_82490_(-CRATE_OUT));
        Vec3 start = crate.m_82520_(0, CRATE_TOP, 0);
        Vec3 held = crate.m_82520_(0, LIFT, 0);
        float t = level / 100f;
        if (t < 1f / 3f) {
            return start.m_165921_(held, t * 3f);
        }
        Vec3 mouth = tsar.pivot().m_82546_(tsar.m_20182_())
            .m_82549_(tsar.aim().m_82490_(tsar.arc().barrel()));
        // s maps t from 1/3..1 onto 0..1. For example, t = 2/3 gives s = 0.5, where sin puts the
        // arc at its 0.40 peak.
        float s = (t - 1f / 3f) * 1.5f;
        return held.m_165921_(mouth, s).m_82520_(0, Math.sin(s * Math.PI) * 0.40, 0);
    }

    @Override
    public boolean m_5523_(TsarMortar tsar, Frustum frustum, double x, double y,
                           double z) {
        // The bounds are widened (0.3, 0.8, 0.3) so the barrel and the carried shell stay drawn
        // when the entity box itself is just outside the view.
        return tsar.m_6000_(x, y, z)
            && frustum.m_113029_(tsar.m_20191_().m_82377_(0.3, 0.8, 0.3));
    }

    @Override
    public ResourceLocation m_5478_(TsarMortar tsar) {
        return TEXTURE;
    }
}
