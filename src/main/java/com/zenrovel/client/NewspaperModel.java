/*
 * Builds and animates a humanoid mesh with a cap peak, flat glasses and two hinged newspaper
 * pages, plus a separate mesh of two torn pages. createBodyLayer and createTornLayer define the
 * geometry on a 128x64 texture, and every extra part takes its texture from column 64 onward. The
 * constructor fetches the two pages from the baked root so they can be moved each frame. Each
 * render, m_6839_ copies reading and ragedFor from the entity, and m_6973_ runs the humanoid
 * animation before pose() overwrites arms, head, pages and body pitch for one of three states:
 * reading, freshly enraged or chasing.
 */
package com.zenrovel.client;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.zenrovel.entity.NewspaperZombie;

import net.minecraft.client.model.AnimationUtils;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * The Newspaper zombie's humanoid model with a cap peak, glasses and an open two-page newspaper.
 */
public class NewspaperModel extends HumanoidModel<NewspaperZombie> {

    /**
     * Both layers share one model id and differ only in layer name, so the body and the torn pages
     * are registered as separate definitions.
     */
    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(new ResourceLocation("zenrovel", "newspaper"), "main");
    public static final ModelLayerLocation TORN_LAYER =
            new ModelLayerLocation(new ResourceLocation("zenrovel", "newspaper"), "torn");

    /**
     * The standard humanoid skin fills the left 64x64, and the peak, glasses and pages use columns
     * 64 to 127; the torn right page at u 112 with a 16-wide strip ends exactly at 128.
     */
    public static final int TEX_W = 128;
    public static final int TEX_H = 64;

    /** Near-zero inflation for the flat quads. */
    private static final CubeDeformation THIN = new CubeDeformation(0.005F);

    /**
     * A page box of 8 by 10 by 0 takes a texture block 2*(depth+width) = 16 wide and depth+height
     * = 10 tall, which is why the page offsets below step by 16 in u.
     */
    public static final int PAGE_W = 8;
    public static final int PAGE_H = 10;

    /** Texture offsets {u, v} of the extra parts. */
    static final int[] T_PEAK = {64, 0};
    /**
     * The 9x1x4 peak at u 64 covers u 64 to 89 and v 0 to 4, so the glasses' 16 by 3 block
     * starting at u 92 does not overlap it.
     */
    static final int[] T_GLASSES = {92, 0};
    static final int[] T_PAGE_L = {64, 10};
    static final int[] T_PAGE_R = {80, 10};
    static final int[] T_TORN_L = {96, 10};
    static final int[] T_TORN_R = {112, 10};

    /** Arm pitch and outward yaw while reading. */
    private static final float READ_ARM = -1.2F;
    private static final float READ_ARM_OUT = 0.1F;
    /**
     * PAPER_Y and PAPER_Z are the rest pivot of both pages, 10.6 units in front of the origin;
     * pose() adds an arm-sway offset to the Y value every reading frame.
     */
    private static final float PAPER_Y = -1.5F;
    private static final float PAPER_Z = -10.6F;

    /**
     * FOLD is the yaw that turns each page away from the shared centre pivot, giving the sheet a
     * shallow V; READ_HEAD is the base head pitch while reading.
     */
    private static final float FOLD = 0.25F;
    private static final float READ_HEAD = 0.12F;

    /** Head yaw amplitude while scanning the page. */
    private static final float SCAN = 0.17F;
    /** The forward lean while chasing. */
    private static final float RUN_LEAN = 0.28F;

    /**
     * HumanoidModel holds no reference to these extra children, so they are kept here for pose()
     * to toggle their visibility and move them each frame.
     */
    private final ModelPart paperLeft;
    private final ModelPart paperRight;

    /** Copied from the entity in {@link #m_6839_} before {@link #m_6973_}. */
    public boolean reading = true;
    /**
     * With these defaults pose() takes the reading branch; once reading is false, 1000 is far
     * above the threshold of 12, so the chasing branch applies rather than the enraged one.
     */
    public int ragedFor = 1000;

    /**
     * The page parts are looked up by the same names createBodyLayer registers, so the root must
     * be baked from LAYER.
     */
    public NewspaperModel(ModelPart root) {
        super(root);
        this.paperLeft = root.m_171324_("paper_left");
        this.paperRight = root.m_171324_("paper_right");
    }

    /**
     * Starts a cube list at the texture offset {u, v}; only the first two entries of the array are
     * read.
     */
    private static CubeListBuilder at(int[] t) {
        return CubeListBuilder.m_171558_().m_171514_(t[0], t[1]);
    }

    /** Humanoid body with cap peak, glasses and the two newspaper pages. */
    public static LayerDefinition createBodyLayer() {
        // The base humanoid mesh has no inflation; head, hat, body, arms and legs are then defined
        // again below under the humanoid names, with the head extended, and the two pages are
        // added as new parts.
        MeshDefinition mesh = HumanoidModel.m_170681_(CubeDeformation.f_171458_, 0.0F);
        PartDefinition root = mesh.m_171576_();

        // The head is an 8-unit cube whose front face is at z -4; the peak runs from z -7.6 to
        // -3.6, jutting 3.6 units past the face, and the glasses are a zero-depth quad at z -4.3
        // just in front of it.
        CubeListBuilder head = CubeListBuilder.m_171558_()
                .m_171514_(0, 0).m_171481_(-4, -8, -4, 8, 8, 8)
                .m_171514_(T_PEAK[0], T_PEAK[1]).m_171481_(-4.5F, -6.9F, -7.6F, 9, 1, 4)
                .m_171514_(T_GLASSES[0], T_GLASSES[1]).m_171488_(-4, -6, -4.3F,
                        8, 3, 0, THIN);
        root.m_171599_("head", head, PartPose.f_171404_);
        root.m_171599_("hat", CubeListBuilder.m_171558_().m_171514_(32, 0).m_171488_(-4, -8, -4, 8, 8, 8,
                new CubeDeformation(0.5F)), PartPose.f_171404_);
        root.m_171599_("body", CubeListBuilder.m_171558_().m_171514_(16, 16).m_171481_(-4, 0, -2, 8, 12, 4),
                PartPose.f_171404_);
        root.m_171599_("right_arm",
                CubeListBuilder.m_171558_().m_171514_(40, 16).m_171481_(-3, -2, -2, 4, 12, 4),
                PartPose.m_171419_(-5, 2, 0));
        root.m_171599_("left_arm",
                CubeListBuilder.m_171558_().m_171514_(40, 16).m_171480_().m_171481_(-1, -2, -2, 4, 12, 4),
                PartPose.m_171419_(5, 2, 0));
        root.m_171599_("right_leg",
                CubeListBuilder.m_171558_().m_171514_(0, 16).m_171481_(-2, 0, -2, 4, 12, 4),
                PartPose.m_171419_(-1.9F, 12, 0));
        root.m_171599_("left_leg",
                CubeListBuilder.m_171558_().m_171514_(0, 16).m_171480_().m_171481_(-2, 0, -2, 4, 12, 4),
                PartPose.m_171419_(1.9F, 12, 0));

        // The left page spans x 0 to 8 and the right page x -8 to 0, so both hinge on the shared
        // pivot at x 0 and opposite yaws in pose() fold them outward like an open sheet.
        root.m_171599_("paper_left",
                at(T_PAGE_L).m_171488_(0, 0, 0, PAGE_W, PAGE_H, 0, THIN), PartPose.m_171419_(0, PAPER_Y, PAPER_Z));
        root.m_171599_("paper_right",
                at(T_PAGE_R).m_171488_(-PAGE_W, 0, 0, PAGE_W, PAGE_H, 0, THIN), PartPose.m_171419_(0, PAPER_Y, PAPER_Z));
        return LayerDefinition.m_171565_(mesh, TEX_W, TEX_H);
    }

    /** Two loose torn pages. */
    public static LayerDefinition createTornLayer() {
        // A fresh mesh with no humanoid parts, so this layer holds only the two torn pages.
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        // Each torn page is centred on its pivot (x -4 to 4, y -5 to 5), unlike the body pages,
        // which hang from one edge, so any rotation turns it about its middle.
        root.m_171599_("left", at(T_TORN_L).m_171488_(-4, -5, 0, 8, PAGE_H, 0, THIN), PartPose.f_171404_);
        root.m_171599_("right", at(T_TORN_R).m_171488_(-4, -5, 0, 8, PAGE_H, 0, THIN), PartPose.f_171404_);
        return LayerDefinition.m_171565_(mesh, TEX_W, TEX_H);
    }

    @Override
    protected Iterable<ModelPart> m_5608_() {
        // Appending the pages to the superclass part list is what makes them draw with the body;
        // without it they would be posed but never rendered.
        return Iterables.concat(super.m_5608_(), ImmutableList.of(paperLeft, paperRight));
    }

    @Override
    public void m_6839_(NewspaperZombie entity, float limbSwing, float limbSwingAmount, float partialTick) {
        this.reading = entity.reading();
        this.ragedFor = entity.ragedFor;
        // Arms are posed by pose(), not by held items.
        this.f_102816_ = HumanoidModel.ArmPose.EMPTY;
        this.f_102815_ = HumanoidModel.ArmPose.EMPTY;
        super.m_6839_(entity, limbSwing, limbSwingAmount, partialTick);
    }

    @Override
    public void m_6973_(NewspaperZombie entity, float limbSwing, float limbSwingAmount,
                          float ageInTicks, float netHeadYaw, float headPitch) {
        // The superclass animation runs first, so each rotation pose() sets overrides it for this
        // frame, while parts pose() leaves alone, such as the leg swing, keep the humanoid values.
        super.m_6973_(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        pose(reading, ragedFor, entity.m_5912_(), limbSwing, limbSwingAmount, ageInTicks);
    }

    /** Poses the model for reading, freshly enraged or chasing. */
    public void pose(boolean reading, int ragedFor, boolean aggressive,
                     float limbSwing, float limbSwingAmount, float ageInTicks) {
        // The pages show only while reading and are hidden in the enraged and chasing states.
        this.paperRight.f_104207_ = reading;
        this.paperLeft.f_104207_ = reading;

        float lean = 0.0F;
        if (reading) {
            // The walk term vanishes when limbSwingAmount is 0, leaving only the idle term of at
            // most 0.02 rad, so a standing reader's paper moves at most 0.2 units through the
            // times-10 offset below.
            float sway = Mth.m_14089_(limbSwing * 0.6662F * 2) * 0.04F * limbSwingAmount
                    + Mth.m_14031_(ageInTicks * 0.07F) * 0.02F;
            // Both arms hold the paper up in front of the face.
            this.f_102811_.f_104203_ = READ_ARM + sway;
            this.f_102812_.f_104203_ = READ_ARM + sway;
            this.f_102811_.f_104204_ = READ_ARM_OUT;
            this.f_102812_.f_104204_ = -READ_ARM_OUT;
            this.f_102811_.f_104205_ = this.f_102812_.f_104205_ = 0.0F;
            // The head sweeps across the page once every 46 ticks, snapping back at the end of a line.
            float scan = (ageInTicks % 46.0F) / 46.0F;
            this.f_102808_.f_104203_ = READ_HEAD + 0.03F * Mth.m_14031_(ageInTicks * 0.05F);
            // Yaw runs linearly from -SCAN to +SCAN, and the min factor pulls it to 0 over the
            // last twelfth of the cycle: at tick 0 it is -0.17, at 23 it is 0, and at 44 it is
            // about 0.17*0.913*0.522, roughly 0.081.
            this.f_102808_.f_104204_ = SCAN * (scan * 2 - 1) * Math.min(1.0F, (1.0F - scan) * 12.0F);
            this.f_102808_.f_104205_ = 0.0F;
            // The sheet bobs with the arms, and the pages rustle.
            float rustle = 0.03F * Mth.m_14031_(ageInTicks * 0.31F) + 0.05F * limbSwingAmount * Mth.m_14031_(limbSwing * 0.6662F);
            this.paperLeft.m_104227_(0.0F, PAPER_Y + sway * 10.0F, PAPER_Z);
            this.paperRight.m_104227_(0.0F, PAPER_Y + sway * 10.0F, PAPER_Z);
            // Opposite signs with the rustle added to both magnitudes make the pages flap
            // together, widening and narrowing the V symmetrically.
            this.paperLeft.f_104204_ = -FOLD - rustle;
            this.paperRight.f_104204_ = FOLD + rustle;
            this.paperLeft.f_104203_ = this.paperRight.f_104203_ = -0.05F;
        } else if (ragedFor < 12) {
            // Just enraged: arms thrown up and shaking, head back.
            float shake = 0.3F * Mth.m_14031_(ageInTicks * 2.4F);
            // Opposite shake offsets raise one arm while the other drops, each within 0.3 rad of
            // -2.75.
            this.f_102811_.f_104203_ = -2.75F + shake;
            this.f_102812_.f_104203_ = -2.75F - shake;
            this.f_102811_.f_104204_ = 0.0F;
            this.f_102812_.f_104204_ = 0.0F;
            this.f_102811_.f_104205_ = 0.25F;
            this.f_102812_.f_104205_ = -0.25F;
            this.f_102808_.f_104203_ = -0.4F;
            this.f_102808_.f_104204_ = 0.12F * Mth.m_14031_(ageInTicks * 1.7F);
            lean = -0.06F;
        } else {
            // Chasing: zombie arms and a forward lean that grows with speed.
            AnimationUtils.m_102102_(this.f_102812_, this.f_102811_, true, this.f_102608_, ageInTicks);
            // At limbSwingAmount 0 the lean is 0.4*0.28 = 0.112, and any amount of 0.6 or more
            // caps it at 0.28.
            lean = Math.min(1.0F, 0.4F + limbSwingAmount) * RUN_LEAN;
        }

        // Pitch the body and keep the legs attached under it.
        if (!this.f_102817_) {
            this.f_102810_.f_104203_ = lean;
            float s = Mth.m_14031_(lean);
            float c = Mth.m_14089_(lean);
            this.f_102813_.f_104202_ = this.f_102814_.f_104202_ = 12.0F * s;
            this.f_102813_.f_104201_ = this.f_102814_.f_104201_ = 12.0F * c;
        }

        // The hat copies the head's final rotation, so this line must stay after every head change
        // above.
        this.f_102809_.m_104315_(this.f_102808_);
    }
}
