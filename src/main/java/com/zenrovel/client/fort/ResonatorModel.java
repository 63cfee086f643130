/*
 * Builds and animates the resonator's model from two inputs, the time since the last ring and the
 * charge level. createBodyLayer lays out a fixed stand, a coil, a hinged striker and a crown
 * carrying five crystals, and the constructor fetches them back by name. pose resets the parts,
 * then picks one of three phases: before the ring the striker climbs with the charge in ratchet
 * steps; for T_HIT ticks it falls to IMPACT; after that a decaying bounce, coil squeeze, crown
 * jolt and hum, and crystal shiver play out while the arm re-cocks.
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
import net.minecraft.util.Mth;

/**
 * The resonator: a stand, a coil, a striker on a hinge and a crown of five crystals. A ring swings the striker down,
 * bounces it back, squeezes the coil and sets the crown humming and the crystals shivering.
 */
public class ResonatorModel extends Model {

  public static final ModelLayerLocation LAYER = new ModelLayerLocation(new ResourceLocation("zenrovel", "resonator"), "main");

  public static final int TEXTURE_WIDTH = 64;
  public static final int TEXTURE_HEIGHT = 64;

  // Texture origins

  private static final int[] T_SLAB = {0, 0};
  /**
   * T_TIP is the first of five point columns 4 pixels apart, one per crystal.
   */
  private static final int[] T_POST = {56, 0};
  private static final int[] T_CHEEK = {0, 14};
  private static final int[] T_WIRE = {40, 15};
  private static final int[] T_HANDLE = {0, 26};
  private static final int[] T_HEAD = {8, 26};
  private static final int[] T_CUP = {22, 26};
  private static final int[] T_CAP = {38, 27};
  private static final int[] T_FOOT = {48, 32};
  private static final int[] T_TALL = {0, 40};
  private static final int[] T_NW = {8, 40};
  private static final int[] T_NE = {16, 40};
  private static final int[] T_SW = {24, 40};
  private static final int[] T_SE = {32, 40};
  private static final int[] T_TIP = {40, 40};
  private static final int[] T_TOP_CHEEK = {0, 50};

  /** Striker angle, in radians, when fully cocked. */
  public static final float COCKED = 0.45f;

  /** Striker angle at the moment of the hit. */
  public static final float IMPACT = -0.17f;
  /**
   * Ticks the striker takes to fall from COCKED to IMPACT; sinceRing counts from the start of that
   * fall, and the bounce and decays start at T_HIT.
   */
  public static final float T_HIT = 2.5f;
  public static final float BOUNCE = 0.4f;
  /**
   * BOUNCE_SPEED is a quarter turn in radians per tick, so the bounce repeats every 8 ticks;
   * BOUNCE_FALL is its decay time in ticks.
   */
  public static final float BOUNCE_SPEED = 0.7853982f;
  public static final float BOUNCE_FALL = 3f;
  /**
   * The crystal shiver lasts SHAKE_TICKS ticks and decays with time constant SHAKE_FALL.
   */
  public static final float SHAKE_TICKS = 26f;
  public static final float SHAKE_FALL = 7f;

  /**
   * Coil and crown share the x of -3 so the crown sits over the coil; pose sways the crown's x
   * about this value.
   */
  private static final float COIL_X = -3f;
  private static final float CROWN_Y = 12f;

  private final ModelPart stand;
  private final ModelPart coil;
  private final ModelPart striker;
  private final ModelPart crown;
  private final ModelPart[] crystals;

  /**
   * Per-crystal shiver amplitude in radians and phase offset, indexed in the crystals array's
   * order (tall, nw, ne, sw, se): the tall crystal shivers least, and the spread phases keep the
   * five from moving together.
   */
  private static final float[] AMP = {0.06f, 0.12f, 0.12f, 0.13f, 0.14f};
  private static final float[] PHASE = {0f, 1.7f, 3.1f, 4.6f, 5.9f};
  private static final float SHIVER_Z = 4.6f;
  private static final float SHIVER_X = 4.1f;

  /** The hum: amplitude, rad/tick, falls. */
  private static final float HUM = 0.3f;

  /**
   * HUM_SPEED is in radians per tick and HUM_FALL is the hum's decay time in ticks.
   */
  private static final float HUM_SPEED = 5.5f;
  private static final float HUM_FALL = 3f;

  public ResonatorModel(ModelPart root) {
    super(RenderType::m_110458_);
    this.stand = root.m_171324_("stand");
    this.coil = root.m_171324_("coil");
    this.striker = root.m_171324_("striker");
    this.crown = root.m_171324_("crown");
    // These names must match those passed to crystal in createBodyLayer, and they are looked up
    // under the crown because they are its children.
    this.crystals = new ModelPart[]{
        this.crown.m_171324_("tall"), this.crown.m_171324_("nw"), this.crown.m_171324_("ne"),
        this.crown.m_171324_("sw"), this.crown.m_171324_("se")
    };
  }

  public static LayerDefinition createBodyLayer() {
    MeshDefinition mesh = new MeshDefinition();
    PartDefinition root = mesh.m_171576_();

    // The coil's cube (y 14 to 20, x -6 to 0) fits between the lower cheek at y 20 to 22 and the
    // upper cheek at y 12 to 14; the post at x 3 to 5 carries the striker's hinge.
    root.m_171599_("stand", CubeListBuilder.m_171558_()
        .m_171514_(T_SLAB[0], T_SLAB[1]).m_171481_(-8f, 22f, -6f, 16f, 2f, 12f)
        .m_171514_(T_CHEEK[0], T_CHEEK[1]).m_171481_(-8f, 20f, -5f, 10f, 2f, 10f)
        .m_171514_(T_TOP_CHEEK[0], T_TOP_CHEEK[1]).m_171481_(-8f, 12f, -5f, 10f, 2f, 10f)
        .m_171514_(T_POST[0], T_POST[1]).m_171481_(3f, 10f, 1f, 2f, 12f, 2f)
        .m_171514_(T_CAP[0], T_CAP[1]).m_171481_(2f, 9f, 0f, 4f, 1f, 4f)
        .m_171514_(T_FOOT[0], T_FOOT[1]).m_171481_(2f, 21f, 0f, 4f, 1f, 4f),
        PartPose.f_171404_);

    root.m_171599_("coil", CubeListBuilder.m_171558_()
        .m_171514_(T_WIRE[0], T_WIRE[1]).m_171481_(-3f, -3f, -3f, 6f, 6f, 6f),
        PartPose.m_171419_(COIL_X, 17f, 0f));

    // The layer's roll of -COCKED is the one pose gives at full charge before the ring, so the
    // unposed striker looks cocked.
    root.m_171599_("striker", CubeListBuilder.m_171558_()
        .m_171514_(T_HANDLE[0], T_HANDLE[1]).m_171481_(-1f, -1f, -1f, 2f, 4f, 2f)
        .m_171514_(T_HEAD[0], T_HEAD[1]).m_171481_(-3f, 3f, -1f, 4f, 3f, 2f),
        PartPose.m_171423_(4f, 12f, 0f, 0f, 0f, -COCKED));

    // The cup spans y -1 to 0 around the crown's origin at y 12, so it rests on the upper cheek.
    PartDefinition crown = root.m_171599_("crown", CubeListBuilder.m_171558_()
        .m_171514_(T_CUP[0], T_CUP[1]).m_171481_(-2f, -1f, -2f, 4f, 1f, 4f),
        PartPose.m_171419_(COIL_X, CROWN_Y, 0f));
    crystal(crown, "tall", T_TALL, 0, 8, 2, 0f, 0f, 0.05f, 0.04f);
    crystal(crown, "nw", T_NW, 1, 6, 1, -1f, -1f, 0.30f, 0.45f);
    crystal(crown, "ne", T_NE, 2, 5, 1, 1f, -1f, 0.35f, -0.50f);
    crystal(crown, "sw", T_SW, 3, 5, 1, -1f, 1f, -0.40f, 0.40f);
    crystal(crown, "se", T_SE, 4, 4, 1, 1f, 1f, -0.45f, -0.45f);

    return LayerDefinition.m_171565_(mesh, TEXTURE_WIDTH, TEXTURE_HEIGHT);
  }

  /**
   * Builds a crystal of the given height from a body and a point: the body spans y point - height
   * to 0 and the point sits above it from -height, so tall (height 8, point 2) has a 6-pixel body
   * and a 2-pixel point. The point's texture column is T_TIP shifted 4 pixels per tip index, and
   * the lean comes from xRot and zRot about the crystal's base at y -0.5 in the crown.
   */
  private static void crystal(PartDefinition crown, String name, int[] tex, int tip, int height, int point, float x, float z, float xRot, float zRot) {
    crown.m_171599_(name, CubeListBuilder.m_171558_()
        .m_171514_(tex[0], tex[1]).m_171481_(-1f, point - height, -1f, 2f, height - point, 2f)
        .m_171514_(T_TIP[0] + 4 * tip, T_TIP[1]).m_171481_(-1f, -height, -1f, 1f, point, 1f),
        PartPose.m_171423_(x, -0.5f, z, xRot, 0f, zRot));
  }

  /**
   * @param sinceRing tick-and-partial since the ring, negative while charging
   * @param cocked    charge level, 1 when fully cocked
   */
  public void pose(float sinceRing, float cocked) {
    // Restoring the layer poses each frame matters most for the crystals, whose rotations are
    // added to below; without it the shiver would build up frame after frame. The striker is not
    // reset since its roll is assigned outright.
    this.stand.m_233569_();
    this.coil.m_233569_();
    this.crown.m_233569_();
    for (ModelPart crystal : this.crystals) {
      crystal.m_233569_();
    }

    // All four stay zero before the ring, leaving the coil unsqueezed and the crown and crystals
    // at rest.
    float shake = 0f, thump = 0f, hum = 0f, s = 0f;
    float ratchet = ratchet(cocked);
    float swing;
    if (sinceRing < 0f) {
      // The arm climbs in steps as the charge rises
      swing = COCKED * ratchet;
    } else if (sinceRing < T_HIT) {
      // Eases in by k squared, so the fall speeds up: at sinceRing 1.25, k is 0.5 and the angle is
      // 0.45 + 0.25 × (-0.62) = 0.295.
      float k = sinceRing / T_HIT;
      swing = Mth.m_14179_(k * k, COCKED, IMPACT);
    } else {
      // At s = 0 the cosine term gives IMPACT and the re-cock term is 0, so the angle carries on
      // from the end of the fall. The re-cock term only reaches COCKED times the current ratchet,
      // so an empty charge leaves the arm near zero once the bounce fades; at s = 6 the bounce
      // term is 0.4 × -1 × e^-2, about -0.054.
      s = sinceRing - T_HIT;
      float fall = (float) Math.exp(-s / BOUNCE_FALL);
      // The bounce dies away while the arm re-cocks over six ticks
      swing = (IMPACT * Mth.m_14089_(s * BOUNCE_SPEED) + BOUNCE * Mth.m_14031_(s * BOUNCE_SPEED)) * fall
          + COCKED * ratchet * Mth.m_14036_(s / 6f, 0f, 1f);
      if (s < SHAKE_TICKS) {
        // The (1 - s / SHAKE_TICKS) factor brings the shiver to exactly zero at SHAKE_TICKS: at s
        // = 13 it is about 0.156 × 0.5 = 0.078.
        shake = (float) Math.exp(-s / SHAKE_FALL) * (1f - s / SHAKE_TICKS);
      }
      // The thump decays fastest, with a 1.2-tick time constant; the hum decays over HUM_FALL.
      thump = (float) Math.exp(-s / 1.2f);
      hum = (float) Math.exp(-s / HUM_FALL);
    }
    // The roll is the negative of swing, matching the -COCKED roll given in the layer.
    this.striker.f_104205_ = -swing;

    // At the hit the thump is 1, so the coil widens to 1.10 in x and z, shortens to 0.95 in y, and
    // the crown lifts half a pixel to y 11.5 (model y grows downward).
    this.coil.f_233553_ = this.coil.f_233555_ = 1f + 0.10f * thump;
    this.coil.f_233554_ = 1f - 0.05f * thump;
    this.crown.f_104201_ = CROWN_Y - 0.5f * thump;
    // The hum sways the crown sideways by 0.3 × e^(-s/3) × sin(5.5 s), which starts at 0 when s is
    // 0 and carries the crystals with it as the crown's children.
    this.crown.f_104200_ = COIL_X + HUM * hum * Mth.m_14031_(s * HUM_SPEED);

    for (int i = 0; i < this.crystals.length; i++) {
      ModelPart crystal = this.crystals[i];
      // Shiver is added to each crystal's lean from the layer, about z at SHIVER_Z and about x at
      // 0.8 of the amplitude at SHIVER_X, so the two axes drift out of step.
      crystal.f_104205_ += shake * AMP[i] * Mth.m_14031_(s * SHIVER_Z + PHASE[i]);
      crystal.f_104203_ += shake * AMP[i] * 0.8f * Mth.m_14089_(s * SHIVER_X + PHASE[i]);
    }
  }

  /**
   * Striker fraction for a charge level: climbs in four steps, then rests at 1 when full.
   * Each step eases in over the first half of its quarter.
   */
  static float ratchet(float cocked) {
    // Any charge of 1 or more counts as full and skips the steps.
    if (cocked >= 1f) {
      return 1f;
    }
    // Example: cocked 0.3 gives steps 1.2, step 1, pull 0.4 and smoothstep 0.16 × 2.2 = 0.352, so
    // (1 + 0.352) / 4 = 0.338; cocked 0.4 gives pull 1 and holds at 0.5 until the next quarter.
    // Charges below 0 clamp to 0.
    float steps = Mth.m_14036_(cocked, 0f, 1f) * 4f;
    int step = Mth.m_14143_(steps);
    float pull = Mth.m_14036_((steps - step) * 2f, 0f, 1f);
    return (step + pull * pull * (3f - 2f * pull)) / 4f;
  }

  @Override
  public void m_7695_(PoseStack pose, VertexConsumer buffer, int light, int overlay, float r, float g, float b, float a) {
    // The crystals are drawn as the crown's children, so only four top-level parts are rendered
    // here.
    this.stand.m_104306_(pose, buffer, light, overlay, r, g, b, a);
    this.coil.m_104306_(pose, buffer, light, overlay, r, g, b, a);
    this.striker.m_104306_(pose, buffer, light, overlay, r, g, b, a);
    this.crown.m_104306_(pose, buffer, light, overlay, r, g, b, a);
  }
}
