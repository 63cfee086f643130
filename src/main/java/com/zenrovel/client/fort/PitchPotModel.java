/*
 * Builds and poses the pitch pot's model. createBodyLayer lays out a fixed frame, a pot hung at
 * pivot height with the pitch layer as its child, and a crank at the frame's side; the constructor
 * fetches those parts back by the same names. The parts keep their last tilt and fill, so pose is
 * called before each draw: it tips the pot, turns the crank twice as far the other way, and sets
 * the pitch layer's height and visibility. Drawing the pot also draws the pitch inside it.
 */
package com.zenrovel.client.fort;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/**
 * The pitch pot: a frame on two runners, a pot that tips on its pins, a crank beside it and a layer of pitch inside
 * that rises with the load.
 */
public class PitchPotModel extends Model {

  public static final ModelLayerLocation LAYER = new ModelLayerLocation(new ResourceLocation("zenrovel", "pitch_pot"), "main");

  /**
   * Texture sheet size in pixels, passed to the layer definition so the [u, v] origins below map
   * onto it.
   */
  public static final int TEXTURE_WIDTH = 64;
  public static final int TEXTURE_HEIGHT = 64;

  /** Height of the pot's and the crank's pivot, in model pixels. */
  public static final float PIVOT_Y = 13f;
  /** Tilt of the pot at full tip, in degrees. */
  public static final float TIP_DEG = 105f;

  // Texture origins

  private static final int[] T_RUNNER = {0, 0};
  /**
   * Each origin is a [u, v] pixel pair; both runners and both posts share one origin, so each pair
   * draws the same texels.
   */
  private static final int[] T_POST = {28, 0};
  private static final int[] T_PIN = {36, 0};
  private static final int[] T_SPOUT = {40, 0};
  private static final int[] T_AXLE = {50, 0};
  private static final int[] T_ARM = {40, 3};
  private static final int[] T_GRIP = {50, 3};
  private static final int[] T_BOTTOM = {0, 14};
  private static final int[] T_WALL = {0, 25};
  private static final int[] T_SIDE = {22, 25};
  private static final int[] T_PITCH = {0, 41};

  /**
   * pose changes the pot's tilt, the crank's turn and the pitch layer's height and visibility; the
   * frame never moves.
   */
  private final ModelPart frame;
  private final ModelPart pot;
  private final ModelPart pitch;
  private final ModelPart crank;

  /**
   * The part names must match those given in createBodyLayer, and pitch is looked up under pot
   * because it was added as the pot's child.
   */
  public PitchPotModel(ModelPart root) {
    super(RenderType::m_110458_);
    this.frame = root.m_171324_("frame");
    this.pot = root.m_171324_("pot");
    this.pitch = this.pot.m_171324_("pitch");
    this.crank = root.m_171324_("crank");
  }

  public static LayerDefinition createBodyLayer() {
    MeshDefinition mesh = new MeshDefinition();
    PartDefinition root = mesh.m_171576_();

    // The runners lie along z at the base (y 22 to 24), and the posts at x ±5.5 to ±7.5 span y 10
    // to 22, so the pivot at y 13 falls within them.
    root.m_171599_("frame", CubeListBuilder.m_171558_()
        .m_171514_(T_RUNNER[0], T_RUNNER[1]).m_171481_(-7.5f, 22f, -6f, 2f, 2f, 12f)
        .m_171514_(T_RUNNER[0], T_RUNNER[1]).m_171481_(5.5f, 22f, -6f, 2f, 2f, 12f)
        .m_171514_(T_POST[0], T_POST[1]).m_171481_(-7.5f, 10f, -1f, 2f, 12f, 2f)
        .m_171514_(T_POST[0], T_POST[1]).m_171481_(5.5f, 10f, -1f, 2f, 12f, 2f),
        PartPose.f_171404_);

    // The pot's cubes are placed around its own origin, which the pose sets at PIVOT_Y; the pins
    // at x -6 to -5 and 5 to 6 sit on that origin and reach into the posts, so tipping turns the
    // pot about them.
    PartDefinition pot = root.m_171599_("pot", CubeListBuilder.m_171558_()
        .m_171514_(T_BOTTOM[0], T_BOTTOM[1]).m_171481_(-5f, 5f, -5f, 10f, 1f, 10f)
        .m_171514_(T_WALL[0], T_WALL[1]).m_171481_(-5f, -3f, -5f, 10f, 8f, 1f)
        .m_171514_(T_WALL[0], T_WALL[1]).m_171481_(-5f, -3f, 4f, 10f, 8f, 1f)
        .m_171514_(T_SIDE[0], T_SIDE[1]).m_171481_(-5f, -3f, -4f, 1f, 8f, 8f)
        .m_171514_(T_SIDE[0], T_SIDE[1]).m_171481_(4f, -3f, -4f, 1f, 8f, 8f)
        .m_171514_(T_SPOUT[0], T_SPOUT[1]).m_171481_(-1.5f, -3.5f, -6.5f, 3f, 1f, 2f)
        .m_171514_(T_PIN[0], T_PIN[1]).m_171481_(-6f, -0.5f, -0.5f, 1f, 1f, 1f)
        .m_171514_(T_PIN[0], T_PIN[1]).m_171481_(5f, -0.5f, -0.5f, 1f, 1f, 1f),
        PartPose.m_171419_(0f, PIVOT_Y, 0f));
    // The starting y of 2 is replaced by pose, which sets it between 4 (resting on the pot's
    // floor, whose cube spans y 5 to 6) and -1 when full.
    pot.m_171599_("pitch", CubeListBuilder.m_171558_()
        .m_171514_(T_PITCH[0], T_PITCH[1]).m_171481_(-4f, 0f, -4f, 8f, 1f, 8f),
        PartPose.m_171419_(0f, 2f, 0f));

    // The crank sits at the outer face of the right post, at the same height as the pins, so it
    // turns about the pot's axis line.
    root.m_171599_("crank", CubeListBuilder.m_171558_()
        .m_171514_(T_AXLE[0], T_AXLE[1]).m_171481_(0f, -0.5f, -0.5f, 3f, 1f, 1f)
        .m_171514_(T_ARM[0], T_ARM[1]).m_171481_(2f, -0.5f, -4f, 1f, 1f, 4f)
        .m_171514_(T_GRIP[0], T_GRIP[1]).m_171481_(3f, -0.5f, -4f, 2f, 1f, 1f),
        PartPose.m_171419_(7.5f, PIVOT_Y, 0f));
    return LayerDefinition.m_171565_(mesh, TEXTURE_WIDTH, TEXTURE_HEIGHT);
  }

  /**
   * @param tip   1 at full tip, 0 at rest
   * @param loads loads of pitch in the pot
   * @param limit loads that fill the pot
   */
  public void pose(float tip, int loads, int limit) {
    // Degrees to radians: a tip of 0.5 gives 52.5 degrees, about 0.916 radians, and the crank
    // turns to about -1.833.
    float theta = tip * TIP_DEG * 0.017453292f;
    this.pot.f_104203_ = theta;
    this.crank.f_104203_ = -2f * theta;
    // Zero or negative loads hide the pitch layer; its height is still set below.
    this.pitch.f_104207_ = loads > 0;
    // A limit of zero or less counts as empty, and loads above the limit stay full: 3 loads of 6
    // give fill 0.5, so the layer sits at y 1.5.
    float fill = limit <= 0 ? 0f : Math.min(1f, loads / (float) limit);
    this.pitch.f_104201_ = 4f - 5f * fill;
  }

  @Override
  public void m_7695_(PoseStack pose, VertexConsumer buffer, int light, int overlay, float r, float g, float b, float a) {
    // Only the three top-level parts are rendered; the pitch is drawn as part of the pot, so it
    // follows the pot's tilt.
    this.frame.m_104306_(pose, buffer, light, overlay, r, g, b, a);
    this.pot.m_104306_(pose, buffer, light, overlay, r, g, b, a);
    this.crank.m_104306_(pose, buffer, light, overlay, r, g, b, a);
  }
}
