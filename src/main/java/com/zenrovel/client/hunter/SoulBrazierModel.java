/*
 * Builds and draws a three-part soul brazier: a fixed base, a turret that yaws as a whole, and an
 * aim body inside the turret that pitches both barrels and shields together. createBodyLayer
 * defines the mesh under named parts, and the constructor reads those same names back, so the two
 * must change together. The renderer calls pose first to set the aim pitch and lantern swing, then
 * draws the base and the turret under separate transforms. A final glow pass over the turret
 * toggles the glass, stove and barrel glow parts, then restores them.
 */
package com.zenrovel.client.hunter;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.zenrovel.hunter.SoulBrazier;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;

/**
 * Model of the soul brazier: a fixed base, a yawing turret with a stove,
 * chimney and two hanging lanterns, and a pitching aim body carrying two
 * barrels and two shields. Textured from soul_brazier.png (128x128).
 */
public class SoulBrazierModel extends EntityModel<SoulBrazier> {
    /**
     * The layer key under which createBodyLayer's definition is registered and later fetched by
     * the renderer.
     */
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            new ResourceLocation("zenrovel", "soul_brazier"), "main");

    /**
     * Each T_ origin below is a pixel offset into a sheet of this size, so changing it shifts
     * every box's UVs.
     */
    public static final int TEXTURE_WIDTH = 128;
    public static final int TEXTURE_HEIGHT = 128;

    /** The aim body's pivot height within the turret. */
    public static final float AIM_Y = 12.0F;
    /** The aim body's pivot offset along Z within the turret. */
    public static final float AIM_Z = -4.0F;
    /** Each barrel's offset from the centreline, along X. */
    public static final float BARREL_X = 9.0F;
    /** The front face of each muzzle, along Z, relative to the aim pivot. */
    public static final float MUZZLE_Z = -29.0F;

    /** The shield plates' resting pose on the aim body. */
    private static final float SHIELD_Y = 3.0F;
    /**
     * SHIELD_Y and SHIELD_Z are offsets from the aim pivot, so the shields follow the pitch.
     */
    private static final float SHIELD_Z = -7.0F;
    /**
     * About 12 degrees in radians; the shield pose negates it as an X rotation so the plates tilt
     * back.
     */
    private static final float SHIELD_LEAN = 0.20943952F;

    /** The lanterns' offsets from the turret centreline. */
    private static final float LANTERN_X = 15.0F;
    private static final float LANTERN_Y = 1.0F;
    /**
     * The lanterns sit at X +15 and -15, one pixel down from the turret origin, and at Z 15 near
     * the back wall.
     */
    private static final float LANTERN_Z = 15.0F;

    // Texture origins.
    private static final int[] T_BARREL = {0, 0};   // 6x6x22 barrel
    /**
     * Each pair is a U,V origin on the sheet, applied by at(...) to the boxes that follow it.
     */
    private static final int[] T_FLOOR = {56, 0};   // 18x2x17 floor
    private static final int[] T_PLINTH = {0, 28};  // 14x3x14 plinth
    private static final int[] T_SIDE = {56, 43};   // side panel
    private static final int[] T_SIDE_HI = {102, 57};
    private static final int[] T_SIDE_TOP = {64, 117};
    private static final int[] T_BACK = {56, 19};
    private static final int[] T_HOOD = {48, 67};
    private static final int[] T_POST = {64, 76};   // 2x26x2 corner post
    private static final int[] T_PLINTH_TOP = {0, 45};
    private static final int[] T_TABLE = {0, 58};   // 12x1x12 turntable
    private static final int[] T_RING = {0, 85};    // 10x1x10 ring
    private static final int[] T_STOVE = {88, 43};
    private static final int[] T_STOVE_GLOW = {0, 71};
    private static final int[] T_PIPE = {102, 72};
    private static final int[] T_PIPE_X = {100, 39};
    private static final int[] T_SEAT = {28, 96};   // seat
    private static final int[] T_BACKREST = {32, 71};
    private static final int[] T_SHIELD = {52, 106};
    private static final int[] T_SKIRT_IN = {82, 98};
    private static final int[] T_SKIRT_OUT = {72, 76};
    private static final int[] T_RIDGE = {76, 117};
    private static final int[] T_GRIP = {48, 45};
    private static final int[] T_HINGE = {78, 106};
    private static final int[] T_BREECH = {0, 96};
    private static final int[] T_BREECH_GLOW = {0, 110};
    private static final int[] T_MUZZLE = {40, 84};
    private static final int[] T_MUZZLE_GLOW = {28, 106};
    private static final int[] T_BAND = {28, 118};
    private static final int[] T_HUB = {72, 98};
    private static final int[] T_CHEEK = {100, 19};
    private static final int[] T_BOW = {72, 84};
    private static final int[] T_LANTERN = {86, 76};
    private static final int[] T_LANTERN_GLOW = {48, 118};
    private static final int[] T_BRACKET = {48, 76};
    private static final int[] T_CHIMNEY = {120, 39};
    private static final int[] T_CAP = {20, 124};
    private static final int[] T_HOOK = {32, 81};
    private static final int[] T_CHAIN = {44, 81};
    private static final int[] T_LIP = {102, 84};

    /**
     * base and turret are the two root parts; aim, stoveGlow and the lanterns are children of
     * turret.
     */
    private final ModelPart base;
    private final ModelPart turret;
    private final ModelPart aim;
    private final ModelPart stoveGlow;
    /**
     * Index 0 is the left lantern at +X and index 1 the right at -X; pose relies on this order for
     * its signs.
     */
    private final ModelPart[] lanterns = new ModelPart[2];
    /** Parts drawn in the glow pass whether or not the brazier burns. */
    private final List<ModelPart> alwaysGlow = new ArrayList<>();
    /** Parts drawn in the glow pass only while the brazier burns. */
    private final List<ModelPart> fireGlow = new ArrayList<>();
    /**
     * Every part of both trees, base and turret roots included. The constructor fills it once, and
     * renderGlow uses it to skip the non-glow parts.
     */
    private final List<ModelPart> allParts = new ArrayList<>();

    /**
     * Reads each part by the names createBodyLayer gives them, so a part renamed there fails here
     * when the model is built.
     */
    public SoulBrazierModel(ModelPart root) {
        this.base = root.m_171324_("base");
        this.turret = root.m_171324_("turret");
        this.aim = this.turret.m_171324_("aim");
        this.stoveGlow = this.turret.m_171324_("stove_glow");
        this.fireGlow.add(this.stoveGlow);
        // Each pass adds one lantern glass to alwaysGlow and one barrel's breech and muzzle glow
        // to fireGlow. alwaysGlow ends with 2 parts and fireGlow with 5: the stove plus 2 per
        // barrel.
        for (int side = 0; side < 2; side++) {
            String name = side == 0 ? "left" : "right";
            this.lanterns[side] = this.turret.m_171324_("lantern_" + name);
            this.alwaysGlow.add(this.lanterns[side].m_171324_("glass"));
            ModelPart barrel = this.aim.m_171324_("barrel_" + name);
            this.fireGlow.add(barrel.m_171324_("breech_glow"));
            this.fireGlow.add(barrel.m_171324_("muzzle_glow"));
        }
        // Runs after every child above has been fetched; parts from both trees go into one list.
        this.base.m_171331_().forEach(this.allParts::add);
        this.turret.m_171331_().forEach(this.allParts::add);
    }

    /**
     * Starts a fresh cube list at texture origin t; the two-argument form only moves the origin,
     * so several boxes can share one part.
     */
    private static CubeListBuilder at(int[] t) {
        return CubeListBuilder.m_171558_().m_171514_(t[0], t[1]);
    }

    private static CubeListBuilder at(CubeListBuilder b, int[] t) {
        return b.m_171514_(t[0], t[1]);
    }

    /** A box's X origin, mirrored across the centreline for the right-hand twin. */
    private static float x(boolean mirror, float authored, float size) {
        // Example: x(true, 8, 2) gives -10, so a box authored over X 8..10 lands over -10..-8, its
        // mirror image; with mirror false the origin comes back unchanged.
        return mirror ? -authored - size : authored;
    }

    /**
     * Every part name given here is looked up by the constructor, so the two must stay in step.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();

        // --- Fixed base: plinth, corner brackets, ring ---------------------------
        CubeListBuilder baseCubes = at(T_PLINTH)
                .m_171481_(-7.0F, 21.0F, -7.0F, 14.0F, 3.0F, 14.0F);
        // Each at(...) call mutates baseCubes, so every box below belongs to the single "base"
        // part.
        at(baseCubes, T_PLINTH_TOP)
                .m_171481_(-6.0F, 20.0F, -6.0F, 12.0F, 1.0F, 12.0F);
        // These are the four corner brackets. sx and sz each pick origin 5 or -8, so a 3-wide box
        // spans 5..8 or -8..-5 on each axis; the flag is set only on the two corners where sx
        // differs from sz and is reset before the next box.
        for (int sx = 0; sx < 2; sx++) {
            for (int sz = 0; sz < 2; sz++) {
                at(baseCubes, T_BRACKET)
                        .m_171555_(sx != sz)
                        .m_171481_(sx == 0 ? 5.0F : -8.0F, 20.0F,
                                sz == 0 ? 5.0F : -8.0F, 3.0F, 4.0F, 3.0F)
                        .m_171555_(false);
            }
        }
        at(baseCubes, T_RING)
                .m_171481_(-5.0F, 19.0F, -5.0F, 10.0F, 1.0F, 10.0F);
        // Posed at zero, so the base coordinates are used as authored.
        root.m_171599_("base", baseCubes, PartPose.f_171404_);

        // --- The yaw body: turntable, floor, sides, stove, lanterns -------------
        CubeListBuilder turretCubes = at(T_TABLE)
                .m_171481_(-6.0F, 18.0F, -6.0F, 12.0F, 1.0F, 12.0F);
        at(turretCubes, T_FLOOR)
                .m_171481_(-9.0F, 16.0F, -2.0F, 18.0F, 2.0F, 17.0F);
        at(turretCubes, T_LIP)
                .m_171481_(-5.0F, 13.0F, -3.0F, 10.0F, 3.0F, 2.0F);
        // The back wall fills Z 14..16 from Y -6 to 16; the stove and chimney sit behind it from Z
        // 16.
        at(turretCubes, T_BACK)
                .m_171481_(-10.0F, -6.0F, 14.0F, 20.0F, 22.0F, 2.0F);
        at(turretCubes, T_HOOD)
                .m_171481_(-10.0F, -8.0F, 9.0F, 20.0F, 2.0F, 7.0F);
        at(turretCubes, T_SEAT)
                .m_171481_(-5.0F, 14.0F, 5.0F, 10.0F, 2.0F, 8.0F);
        at(turretCubes, T_BACKREST)
                .m_171481_(-3.0F, 5.0F, 12.0F, 6.0F, 8.0F, 2.0F);
        // The same box is repeated as stove_glow below, slightly larger, so the glow draws over
        // it.
        at(turretCubes, T_STOVE)
                .m_171481_(-6.0F, 4.0F, 16.0F, 12.0F, 10.0F, 4.0F);
        at(turretCubes, T_CHIMNEY)
                .m_171481_(-1.0F, -10.0F, 17.0F, 2.0F, 14.0F, 2.0F);
        for (int side = 0; side < 2; side++) {
            boolean r = side == 1;
            turretCubes.m_171555_(r);
            at(turretCubes, T_SIDE)
                    .m_171481_(x(r, 8.0F, 2.0F), 6.0F, 0.0F, 2.0F, 10.0F, 14.0F);
            at(turretCubes, T_SIDE_HI)
                    .m_171481_(x(r, 8.0F, 2.0F), 1.0F, 4.0F, 2.0F, 5.0F, 10.0F);
            at(turretCubes, T_SIDE_TOP)
                    .m_171481_(x(r, 8.0F, 2.0F), -6.0F, 10.0F, 2.0F, 7.0F, 4.0F);
            at(turretCubes, T_POST)
                    .m_171481_(x(r, 10.0F, 2.0F), -8.0F, 14.0F, 2.0F, 26.0F, 2.0F);
            at(turretCubes, T_BOW)
                    .m_171481_(x(r, 10.0F, 3.0F), 8.0F, 0.0F, 3.0F, 10.0F, 4.0F);
            at(turretCubes, T_CHEEK)
                    .m_171481_(x(r, 13.0F, 3.0F), 8.0F, -8.0F, 3.0F, 10.0F, 10.0F);
            at(turretCubes, T_PIPE)
                    .m_171481_(x(r, 10.0F, 2.0F), 11.0F, 4.0F, 2.0F, 2.0F, 10.0F);
            // x(r, 6, 6) gives 6 or -12, so the crosspipe runs over 6..12 on the left and -12..-6
            // on the right.
            at(turretCubes, T_PIPE_X)
                    .m_171481_(x(r, 6.0F, 6.0F), 11.0F, 16.0F, 6.0F, 2.0F, 2.0F);
            // The hook each lantern hangs from.
            at(turretCubes, T_HOOK)
                    .m_171481_(x(r, 12.0F, 4.0F), 0.0F, 14.0F, 4.0F, 1.0F, 2.0F);
        }
        // Cleared so the flag does not carry into any box added to this builder later.
        turretCubes.m_171555_(false);
        PartDefinition turret = root.m_171599_("turret", turretCubes, PartPose.f_171404_);
        // Matches the stove box exactly, grown by 0.02 so it sits just outside the stove faces
        // instead of fighting with them.
        turret.m_171599_("stove_glow", at(T_STOVE_GLOW)
                .m_171488_(-6.0F, 4.0F, 16.0F, 12.0F, 10.0F, 4.0F,
                        new CubeDeformation(0.02F)),
                PartPose.f_171404_);

        // The lanterns on each side, as separate parts so pose() can swing them.
        for (int side = 0; side < 2; side++) {
            // The left lantern (side 0) goes to +15 and the right to -15.
            float s = side == 0 ? 1.0F : -1.0F;
            // The chain, cap and body hang from Y 0 to 8 below the pivot, so the rotations set in
            // pose swing the body about its top.
            PartDefinition lantern = turret.m_171599_(
                    side == 0 ? "lantern_left" : "lantern_right",
                    at(T_CHAIN).m_171481_(-0.5F, 0.0F, -0.5F, 1.0F, 2.0F, 1.0F)
                                    .m_171514_(T_CAP[0], T_CAP[1])
                                    .m_171481_(-1.0F, 2.0F, -1.0F, 2.0F, 1.0F, 2.0F)
                                    .m_171514_(T_LANTERN[0], T_LANTERN[1])
                                    .m_171481_(-2.0F, 3.0F, -2.0F, 4.0F, 5.0F, 4.0F),
                    PartPose.m_171419_(s * LANTERN_X, LANTERN_Y, LANTERN_Z));
            // The glass copies the lantern body box, inflated by 0.02; as a child it swings with
            // its lantern.
            lantern.m_171599_("glass", at(T_LANTERN_GLOW)
                            .m_171488_(-2.0F, 3.0F, -2.0F, 4.0F, 5.0F, 4.0F,
                                    new CubeDeformation(0.02F)),
                    PartPose.f_171404_);
        }

        // --- The pitching aim body: hubs, hinges, two barrels, shields ----------
        CubeListBuilder aimCubes = CubeListBuilder.m_171558_();
        // Hubs sit at X 16..17 and hinges at 14..16 on each side, mirrored for the right, and stay
        // in the aim part itself.
        for (int side = 0; side < 2; side++) {
            boolean r = side == 1;
            aimCubes.m_171555_(r);
            at(aimCubes, T_HUB)
                    .m_171481_(x(r, 16.0F, 1.0F), -2.0F, -2.0F, 1.0F, 4.0F, 4.0F);
            at(aimCubes, T_HINGE)
                    .m_171481_(x(r, 14.0F, 2.0F), -1.0F, -7.0F, 2.0F, 3.0F, 3.0F);
        }
        aimCubes.m_171555_(false);
        // The aim pivot is at (0, 12, -4) in turret space. Every barrel and shield coordinate
        // below is relative to it, so pitching rotates them all about that point.
        PartDefinition aim = turret.m_171599_("aim", aimCubes,
                PartPose.m_171419_(0.0F, AIM_Y, AIM_Z));

        // Each barrel is its own child at X +9 or -9, with two glow children, read back as
        // "barrel_left" and "barrel_right".
        for (int side = 0; side < 2; side++) {
            float s = side == 0 ? 1.0F : -1.0F;
            boolean r = side == 1;
            String name = side == 0 ? "left" : "right";

            // The barrel points at -Z; pitching the aim body raises and lowers
            // both barrels together.
            CubeListBuilder barrelCubes = at(T_BARREL)
                    .m_171555_(r)
                    .m_171481_(-3.0F, -3.0F, -26.0F, 6.0F, 6.0F, 22.0F);
            at(barrelCubes, T_BREECH)
                    .m_171481_(-4.0F, -4.0F, -5.0F, 8.0F, 8.0F, 6.0F);
            at(barrelCubes, T_BAND)
                    .m_171481_(-4.0F, -4.0F, -11.0F, 8.0F, 8.0F, 2.0F);
            at(barrelCubes, T_BAND)
                    .m_171481_(-4.0F, -4.0F, -19.0F, 8.0F, 8.0F, 2.0F);
            // The front face is at Z -29, equal to MUZZLE_Z; the barrel is posed at Z 0, so the
            // same value holds relative to the aim pivot.
            at(barrelCubes, T_MUZZLE)
                    .m_171481_(-4.0F, -4.0F, -29.0F, 8.0F, 8.0F, 4.0F);
            barrelCubes.m_171555_(false);
            PartDefinition barrel = aim.m_171599_("barrel_" + name, barrelCubes,
                    PartPose.m_171419_(s * BARREL_X, 0.0F, 0.0F));
            // The breech and muzzle glow copy their boxes grown by 0.02; these are the parts
            // fireGlow toggles.
            barrel.m_171599_("breech_glow", at(T_BREECH_GLOW)
                            .m_171488_(-4.0F, -4.0F, -5.0F, 8.0F, 8.0F, 6.0F,
                                    new CubeDeformation(0.02F)),
                    PartPose.f_171404_);
            barrel.m_171599_("muzzle_glow", at(T_MUZZLE_GLOW)
                            .m_171488_(-4.0F, -4.0F, -29.0F, 8.0F, 8.0F, 4.0F,
                                    new CubeDeformation(0.02F)),
                    PartPose.f_171404_);

            // Shield plate with skirts, ridge and grip, leaning back on the aim body.
            aim.m_171599_("shield_" + name,
                    at(T_SHIELD).m_171555_(r)
                            .m_171481_(x(r, 5.0F, 11.0F), -14.0F, -2.0F, 11.0F, 9.0F, 2.0F)
                            .m_171514_(T_SKIRT_IN[0], T_SKIRT_IN[1])
                            .m_171481_(x(r, 5.0F, 1.0F), -5.0F, -2.0F, 1.0F, 5.0F, 2.0F)
                            .m_171514_(T_SKIRT_OUT[0], T_SKIRT_OUT[1])
                            .m_171481_(x(r, 12.0F, 4.0F), -5.0F, -2.0F, 4.0F, 5.0F, 2.0F)
                            .m_171514_(T_RIDGE[0], T_RIDGE[1])
                            .m_171481_(x(r, 10.0F, 2.0F), -14.0F, -3.0F, 2.0F, 9.0F, 1.0F)
                            .m_171514_(T_GRIP[0], T_GRIP[1])
                            .m_171481_(x(r, 10.0F, 2.0F), -12.0F, 0.0F, 2.0F, 4.0F, 1.0F)
                            .m_171555_(false),
                    PartPose.m_171423_(0.0F, SHIELD_Y, SHIELD_Z,
                            -SHIELD_LEAN, 0.0F, 0.0F));
        }

        return LayerDefinition.m_171565_(mesh, TEXTURE_WIDTH, TEXTURE_HEIGHT);
    }

    /**
     * Left empty; the renderer supplies interpolated values through pose, which must run before
     * any draw.
     */
    @Override
    public void m_6973_(SoulBrazier brazier, float limbSwing, float limbSwingAmount,
            float ageInTicks, float netHeadYaw, float headPitch) {
        // pose(float, float) does the work.
    }

    /**
     * Pitches the aim body by the given angle in degrees and swings the two
     * lanterns in opposite directions.
     */
    public void pose(float pitch, float swing) {
        // Converts degrees to radians: a pitch of 30 gives about 0.5236.
        this.aim.f_104203_ = pitch * 0.017453292F;
        for (int side = 0; side < 2; side++) {
            float s = side == 0 ? 1.0F : -1.0F;
            // The lanterns swing in opposite directions. With swing 0.5 the left gets X 0.5 and Z
            // 0.1, the right -0.5 and -0.1; because the Z tilt uses the absolute swing, its sign
            // depends only on the side.
            this.lanterns[side].f_104203_ = s * swing;
            this.lanterns[side].f_104205_ = s * Math.abs(swing)
                    * 0.2F;
        }
    }

    /** Draws only the fixed base. */
    public void renderBase(PoseStack pose, VertexConsumer buffer, int light,
            int overlay) {
        // Drawn in white at full opacity.
        this.base.m_104306_(pose, buffer, light, overlay, 1.0F, 1.0F, 1.0F, 1.0F);
    }

    /** Draws only the yaw body, with the glowing parts hidden. */
    public void renderTurret(PoseStack pose, VertexConsumer buffer, int light,
            int overlay) {
        // The glow parts are hidden for the solid pass and shown again afterwards, so the next
        // caller finds them visible.
        setGlow(false, false);
        this.turret.m_104306_(pose, buffer, light, overlay, 1.0F, 1.0F, 1.0F, 1.0F);
        setGlow(true, true);
    }

    /**
     * Glow pass: the lantern glass always draws, the fire parts only while the
     * brazier burns, and every other part is skipped.
     */
    public void renderGlow(PoseStack pose, VertexConsumer buffer, int light,
            int overlay, boolean burning) {
        // Every part is marked skipped, then the glow parts are unmarked, so drawing the turret
        // tree emits only glow geometry while still descending into children.
        for (ModelPart part : this.allParts) part.f_233556_ = true;
        for (ModelPart part : this.alwaysGlow) part.f_233556_ = false;
        for (ModelPart part : this.fireGlow) part.f_233556_ = false;
        // The glass is always visible; the fire parts show only when burning is true.
        setGlow(true, burning);
        this.turret.m_104306_(pose, buffer, light, overlay, 1.0F, 1.0F, 1.0F, 1.0F);
        // Restores visibility and clears every skip mark, so later solid passes draw the whole
        // model again.
        setGlow(true, true);
        for (ModelPart part : this.allParts) part.f_233556_ = false;
    }

    /**
     * renderTurret and renderGlow each call this again with (true, true) after drawing.
     */
    private void setGlow(boolean always, boolean fire) {
        for (ModelPart part : this.alwaysGlow) part.f_104207_ = always;
        for (ModelPart part : this.fireGlow) part.f_104207_ = fire;
    }

    /**
     * The base takes the given colour, but renderTurret has no colour argument, so the turret
     * draws in white.
     */
    public void m_7695_(PoseStack pose, VertexConsumer buffer, int light, int overlay,
            float red, float green, float blue, float alpha) {
        this.base.m_104306_(pose, buffer, light, overlay, red, green, blue, alpha);
        renderTurret(pose, buffer, light, overlay);
    }
}
