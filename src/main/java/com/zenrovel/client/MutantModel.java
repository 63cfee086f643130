package com.zenrovel.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.zenrovel.entity.MutantGrip;
import com.zenrovel.entity.MutantZombie;

import net.minecraft.client.model.HierarchicalModel;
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

import org.joml.Vector3f;

/**
 * Model for the mutant zombie. Each frame pose() rebuilds the whole stance from the act, the
 * phase, the ticks into the act, walking, head look and the attack swing.
 */
public class MutantModel extends HierarchicalModel<MutantZombie> {
	public static final ModelLayerLocation LAYER = new ModelLayerLocation(
			new ResourceLocation("zenrovel", "mutant"), "main");

	public static final int TEX_W = 256;
	public static final int TEX_H = 128;

	public static final float SCALE = 1.22F;

	// UV origins on the texture.
	static final int[] T_CHEST = { 0, 0 };
	static final int[] T_FORE = { 72, 0 };
	static final int[] T_UPPER = { 116, 0 };
	static final int[] T_BELLY = { 152, 0 };
	static final int[] T_FIST = { 206, 0 };
	static final int[] T_HEAD = { 0, 26 };
	static final int[] T_THIGH = { 36, 26 };
	static final int[] T_HIPS = { 72, 26 };
	static final int[] T_SHIN = { 128, 26 };
	static final int[] T_BELT = { 160, 26 };
	static final int[] T_SHACKLE = { 0, 44 };
	static final int[] T_TRAP = { 48, 44 };
	static final int[] T_FOOT = { 84, 44 };
	static final int[] T_JAW = { 122, 44 };
	static final int[] T_PEC = { 152, 44 };
	static final int[] T_RIB = { 174, 44 };
	static final int[] T_BROW = { 190, 44 };
	static final int[] T_KNUCKLE = { 216, 44 };
	static final int[] T_SPUR = { 242, 44 };
	static final int[] T_LINK = { 250, 44 };
	static final int[] T_TUSK = { 0, 59 };
	static final int[] T_CLUB = { 0, 64 };
	static final int[] T_CLUB_HEAD = { 54, 64 };
	static final int[] T_CLUB_BUTT = { 84, 64 };
	static final int[] T_CLUB_SPIKE = { 106, 64 };
	static final int[] T_CLUB_WRAP = { 112, 64 };

	// The open hand: palm, three fingers, a thumb.
	static final int[] T_PALM = { 0, 96 };
	static final int[] T_FINGER = { 56, 96 };
	static final int[] T_FINGER_TIP = { 70, 96 };
	static final int[] T_THUMB = { 84, 96 };

	// Club pitch at rest on the forearm.
	static final float CLUB_REST = 0.35F;

	// Club pitch while carried in the idle clubbed pose.
	static final float CLUB_CARRY = 0.15F;
	// Body pitch of the rest pose.
	static final float HUNCH = 0.5F;

	// Finger splay of the open hand, in radians; fingers and tips blend
	// toward the shut values as the grip curls.
	static final float[] SPREAD = { 0.70F, 0.55F, 0.42F };
	static final float TIP_OPEN = -0.25F;
	static final float TIP_SHUT = -1.55F;
	// Finger angle when fully curled.
	static final float FINGER_SHUT = -0.10F;

	private final ModelPart root;
	private final ModelPart body, head, jaw;
	private final ModelPart rightArm, leftArm, rightFore, leftFore;
	private final ModelPart rightLeg, leftLeg, rightShin, leftShin;
	private final ModelPart club;
	// Hidden once the club is out.
	private final ModelPart rib;

	// The fist shows except during a grab, when the open hand replaces it.
	private final ModelPart rightFist, hand, thumb, thumbTip;
	private final ModelPart[] fingers = new ModelPart[3];
	private final ModelPart[] tips = new ModelPart[3];

	// Grab state handed to MutantGrip when posing a grab.
	private float gripLift = 1.0F;
	/**
	 * These defaults stay in use until grip() is first called. setupAnim calls it before every
	 * pose.
	 */
	private int gripFling = 1000;

	public MutantModel(ModelPart root) {
		this.root = root;
		this.body = root.m_171324_("body");
		this.head = body.m_171324_("head");
		this.jaw = head.m_171324_("jaw");
		this.rightArm = body.m_171324_("right_arm");
		this.leftArm = body.m_171324_("left_arm");
		this.rightFore = rightArm.m_171324_("right_fore");
		this.leftFore = leftArm.m_171324_("left_fore");
		this.rightLeg = root.m_171324_("right_leg");
		this.leftLeg = root.m_171324_("left_leg");
		this.rightShin = rightLeg.m_171324_("right_shin");
		this.leftShin = leftLeg.m_171324_("left_shin");
		this.club = rightFore.m_171324_("club");
		// Only the middle rib of the three built in createBodyLayer is held, so only that one
		// hides once the club is out.
		this.rib = body.m_171324_("rib1");
		this.rightFist = rightFore.m_171324_("right_fist");
		this.hand = rightFore.m_171324_("right_hand");
		// The child names must match the ones openHand() builds ("finger0".."finger2", each with a
		// "tip"). Looking up a name that was never built fails here, at construction time.
		for (int i = 0; i < 3; i++) {
			fingers[i] = hand.m_171324_("finger" + i);
			tips[i] = fingers[i].m_171324_("tip");
		}
		this.thumb = hand.m_171324_("thumb");
		this.thumbTip = thumb.m_171324_("tip");
	}

	/**
	 * Starts a cube list at the given UV origin; t must hold at least two entries, u then v.
	 */
	private static CubeListBuilder at(int[] t) {
		return CubeListBuilder.m_171558_().m_171514_(t[0], t[1]);
	}

	/**
	 * Same as at(), but the texture is mirrored so the left-side parts can share the right-side
	 * UVs.
	 */
	private static CubeListBuilder mirrored(int[] t) {
		return CubeListBuilder.m_171558_().m_171514_(t[0], t[1]).m_171480_();
	}

	public static LayerDefinition createBodyLayer() {
		MeshDefinition mesh = new MeshDefinition();
		PartDefinition root = mesh.m_171576_();

		// --- Legs and hips ----------------------------------------------------
		root.m_171599_("hips", at(T_HIPS).m_171481_(-8.5F, 0.0F, -5.5F, 17.0F, 6.0F, 11.0F),
				PartPose.m_171419_(0.0F, 3.0F, 0.5F));

		// side is -1 for the right leg and +1 for the left. So the hip offset 5 * side puts the
		// right leg at x = -5 and the left at x = 5.
		for (int side = -1; side <= 1; side += 2) {
			String name = side < 0 ? "right" : "left";
			CubeListBuilder thigh = side < 0 ? at(T_THIGH) : mirrored(T_THIGH);
			PartDefinition leg = root.m_171599_(name + "_leg",
					thigh.m_171481_(-4.5F, 0.0F, -4.5F, 9.0F, 9.0F, 9.0F),
					PartPose.m_171419_(5.0F * side, 7.0F, 0.5F));
			CubeListBuilder shin = (side < 0 ? at(T_SHIN) : mirrored(T_SHIN))
					.m_171481_(-4.0F, 0.0F, -4.0F, 8.0F, 8.0F, 8.0F);
			// The foot sticks forward off the bottom of the shin.
			shin.m_171514_(T_FOOT[0], T_FOOT[1]).m_171481_(-4.5F, 5.0F, -6.0F, 9.0F, 3.0F, 10.0F);
			leg.m_171599_(name + "_shin", shin, PartPose.m_171419_(0.0F, 9.0F, 0.0F));
		}

		// --- Body -------------------------------------------------------------
		// Belly, belt and chest, pitched forward by 0.5 rad.
		PartDefinition body = root.m_171599_("body",
				at(T_BELLY).m_171481_(-8.0F, -11.0F, -5.5F, 16.0F, 11.0F, 11.0F)
						// The belt, slightly inflated over the belly.
						.m_171514_(T_BELT[0], T_BELT[1])
						.m_171488_(-8.5F, -2.5F, -6.0F, 17.0F, 3.0F, 12.0F,
								new CubeDeformation(0.2F))
						.m_171514_(T_CHEST[0], T_CHEST[1])
						.m_171481_(-11.0F, -23.0F, -7.0F, 22.0F, 12.0F, 14.0F),
				PartPose.m_171423_(0.0F, 5.5F, 1.5F, HUNCH, 0.0F, 0.0F));
		// Pecs on the chest front.
		body.m_171599_("pec_r", at(T_PEC).m_171481_(-10.0F, -21.5F, -8.6F, 9.0F, 6.0F, 2.0F),
				PartPose.f_171404_);
		body.m_171599_("pec_l", mirrored(T_PEC).m_171481_(1.0F, -21.5F, -8.6F, 9.0F, 6.0F, 2.0F),
				PartPose.f_171404_);

		// Shoulder traps, tilted outward.
		PartDefinition trapR = body.m_171599_("trap_r", at(T_TRAP).m_171481_(-4.0F, -4.0F, -5.0F, 8.0F, 5.0F, 10.0F),
				PartPose.m_171423_(-5.5F, -23.0F, 0.5F, 0.0F, 0.0F, -0.3F));
		PartDefinition trapL = body.m_171599_("trap_l", mirrored(T_TRAP).m_171481_(-4.0F, -4.0F, -5.0F, 8.0F, 5.0F, 10.0F),
				PartPose.m_171423_(5.5F, -23.0F, 0.5F, 0.0F, 0.0F, 0.3F));
		// A spur on each trap.
		trapR.m_171599_("spur", at(T_SPUR).m_171481_(-1.0F, -4.0F, -1.0F, 2.0F, 4.0F, 2.0F),
				PartPose.m_171423_(-1.5F, -3.5F, 1.5F, -0.5F, 0.0F, -0.45F));
		trapL.m_171599_("spur", at(T_SPUR).m_171481_(-1.0F, -4.0F, -1.0F, 2.0F, 4.0F, 2.0F),
				PartPose.m_171423_(1.5F, -3.5F, 1.5F, -0.5F, 0.0F, 0.45F));
		// Four spines down the back, every other one set slightly lower.
		float[] spine = { -21.5F, -17.0F, -12.5F, -8.0F };
		for (int i = 0; i < spine.length; i++) {
			// Spines 1 and 3 start 0.5 lower than spines 0 and 2. The offsets run 0, 0.5, 0, 0.5.
			body.m_171599_("spine" + i, at(T_SPUR).m_171481_(-1.0F, -4.0F + (i == 0 ? 0.0F : 0.5F * (i % 2)), -1.0F, 2.0F, 4.0F, 2.0F),
					PartPose.m_171423_(0.0F, spine[i], 6.4F, -0.95F, 0.0F, 0.0F));
		}
		// Three exposed ribs along one side.
		for (int i = 0; i < 3; i++) {
			// The ribs sit at y -19, -16.4 and -13.8 and step back 0.4 each. Their roll runs
			// -0.12, 0 and 0.12, so the middle rib is level.
			body.m_171599_("rib" + i, at(T_RIB).m_171481_(0.0F, -0.5F, -3.5F, 1.0F, 1.0F, 7.0F),
					PartPose.m_171423_(10.6F, -19.0F + 2.6F * i, 0.5F - 0.4F * i, 0.0F, 0.0F, 0.12F * (i - 1)));
		}

		// --- Head -------------------------------------------------------------
		PartDefinition head = body.m_171599_("head",
				at(T_HEAD).m_171481_(-4.5F, -8.0F, -8.0F, 9.0F, 8.0F, 9.0F)
						// The brow ridge over the eyes.
						.m_171514_(T_BROW[0], T_BROW[1]).m_171481_(-5.0F, -7.0F, -9.0F, 10.0F, 3.0F, 3.0F),
				PartPose.m_171423_(0.0F, -23.0F, -4.0F, -0.425F, 0.0F, 0.0F));
		PartDefinition jaw = head.m_171599_("jaw", at(T_JAW).m_171481_(-4.0F, 0.0F, -7.5F, 8.0F, 3.0F, 7.0F),
				PartPose.m_171419_(0.0F, -0.5F, -0.5F));
		// Two tusks at the front corners of the jaw.
		jaw.m_171599_("tusk_r", at(T_TUSK).m_171481_(-0.5F, -2.0F, -0.5F, 1.0F, 2.0F, 1.0F),
				PartPose.m_171423_(-3.0F, 0.2F, -6.8F, 0.0F, 0.0F, 0.2F));
		jaw.m_171599_("tusk_l", at(T_TUSK).m_171481_(-0.5F, -1.5F, -0.5F, 1.0F, 2.0F, 1.0F),
				PartPose.m_171423_(3.0F, 0.2F, -6.8F, 0.0F, 0.0F, -0.25F));

		// --- Arms -------------------------------------------------------------
		for (int side = -1; side <= 1; side += 2) {
			boolean right = side < 0;
			String name = right ? "right" : "left";
			// Upper arm, pitched forward and tilted slightly out.
			CubeListBuilder upper = right ? at(T_UPPER) : mirrored(T_UPPER);
			PartDefinition arm = body.m_171599_(name + "_arm",
					upper.m_171481_(right ? -8.0F : -1F, -2.5F, -4.5F, 9.0F, 15.0F, 9.0F),
					PartPose.m_171423_(12.0F * side, -20.5F, -0.5F, -0.5F, 0.0F, -0.12F * side));
			// Forearm; the right one gets a separate fist part, the left has
			// its fist built into the forearm.
			CubeListBuilder fore = (right ? at(T_FORE) : mirrored(T_FORE))
					.m_171481_(-5.5F, 0.0F, -5.5F, 11.0F, 14.0F, 11.0F);
			// The left fist reuses the forearm builder. Its cubes must be appended before the
			// forearm part is created below, or they would not be part of it. The right fist gets
			// a builder of its own so pose() can hide it.
			CubeListBuilder fist = right ? at(T_FIST) : fore;
			fist.m_171514_(T_FIST[0], T_FIST[1]).m_171481_(-6.0F, 13.5F, -6.0F, 12.0F, 7.0F, 12.0F);
			// Knuckle pad across the front of the fist.
			fist.m_171514_(T_KNUCKLE[0], T_KNUCKLE[1]).m_171481_(-5.5F, 15.0F, -7.4F, 11.0F, 4.0F, 2.0F);
			// A shackle cuff around the right forearm.
			if (right) {
				// The right forearm builder is separate from its fist, so the cuff lands on the
				// forearm and stays visible when the fist is hidden.
				fore.m_171514_(T_SHACKLE[0], T_SHACKLE[1])
						.m_171488_(-6.0F, 9.5F, -6.0F, 12.0F, 3.0F, 12.0F, new CubeDeformation(0.3F));
			}
			PartDefinition forearm = arm.m_171599_(name + "_fore", fore,
					PartPose.m_171423_(3.5F * side, 12.0F, 0.0F, -0.15F, 0.0F, 0.0F));
			// Only the right forearm gets a fist part and an open hand, so the constructor's
			// lookups of "right_fist" and "right_hand" depend on this branch.
			if (right) {
				// The fist and the open hand share the forearm; pose() shows
				// one of them.
				forearm.m_171599_("right_fist", fist, PartPose.f_171404_);
				openHand(forearm);
			}
			if (right) {
				// The bone club held in the right hand.
				PartDefinition bone = forearm.m_171599_("club",
						at(T_CLUB).m_171481_(-2.0F, -2.0F, -19.0F, 4.0F, 4.0F, 22.0F)
								// The club head.
								.m_171514_(T_CLUB_HEAD[0], T_CLUB_HEAD[1])
								.m_171481_(-3.5F, -3.0F, -25.0F, 7.0F, 6.0F, 7.0F)
								// The butt end.
								.m_171514_(T_CLUB_BUTT[0], T_CLUB_BUTT[1])
								.m_171481_(-2.5F, -2.5F, 2.0F, 5.0F, 5.0F, 5.0F)
								// The grip wrap.
								.m_171514_(T_CLUB_WRAP[0], T_CLUB_WRAP[1])
								.m_171488_(-2.0F, -2.0F, -3.0F, 4.0F, 4.0F, 5.0F,
										new CubeDeformation(0.45F)),
						PartPose.m_171423_(0.0F, 17.0F, -1.0F, CLUB_REST, 0.0F, 0.0F));
				// Three spikes near the club head.
				bone.m_171599_("spike_a", at(T_CLUB_SPIKE).m_171481_(-0.5F, -3.0F, -0.5F, 1.0F, 3.0F, 1.0F),
						PartPose.m_171423_(-1.9F, -2.8F, -22.0F, -0.35F, 0.0F, -0.4F));
				bone.m_171599_("spike_b", at(T_CLUB_SPIKE).m_171481_(-0.5F, -3.0F, -0.5F, 1.0F, 3.0F, 1.0F),
						PartPose.m_171423_(2.1F, -2.8F, -20.5F, 0.25F, 0.0F, 0.45F));
				bone.m_171599_("spike_c", at(T_CLUB_SPIKE).m_171481_(-0.5F, -3.0F, -0.5F, 1.0F, 3.0F, 1.0F),
						PartPose.m_171423_(0.4F, 2.7F, -23.0F, 3.0F, 0.0F, 0.3F));
			}
			// Three chain links hanging down the right forearm, every other
			// one turned a quarter.
			if (right) {
				for (int i = 0; i < 3; i++) {
					// The links hang at y 11.8, 14.2 and 16.6. The middle link is yawed a quarter
					// turn (1.5708 rad).
					forearm.m_171599_("link" + i, at(T_LINK).m_171481_(-0.5F, 0.0F, -1.0F, 1.0F, 3.0F, 2.0F),
							PartPose.m_171423_(-6.6F, 11.8F + 2.4F * i, -1.5F + 0.3F * i, 0.0F,
									i % 2 == 0 ? 0.0F : 1.5708F, 0.08F * i));
				}
			}
		}
		// Every UV origin above must fit inside this 256 by 128 texture, and the texture file must
		// have the same size.
		return LayerDefinition.m_171565_(mesh, TEX_W, TEX_H);
	}

	// The open right hand: a palm with three two-segment fingers along one
	// edge and a two-segment thumb on the other.
	private static void openHand(PartDefinition forearm) {
		PartDefinition hand = forearm.m_171599_("right_hand",
				at(T_PALM).m_171481_(-8.0F, 13.5F, -5.0F, 16.0F, 5.0F, 10.0F), PartPose.f_171404_);
		for (int i = 0; i < 3; i++) {
			PartDefinition finger = hand.m_171599_("finger" + i, at(T_FINGER).m_171481_(-1.5F, 0.0F, -1.5F, 3.0F, 6.0F, 3.0F),
					PartPose.m_171419_(-7.5F, 18.5F, -3.0F + 3.0F * i));
			finger.m_171599_("tip", at(T_FINGER_TIP).m_171481_(-1.5F, 0.0F, -1.5F, 3.0F, 7.0F, 3.0F),
					PartPose.m_171419_(0.0F, 6.0F, 0.0F));
		}
		PartDefinition thumb = hand.m_171599_("thumb", at(T_THUMB).m_171481_(-1.5F, 0.0F, -1.5F, 3.0F, 5.0F, 3.0F),
				PartPose.m_171419_(7.5F, 18.5F, 0.0F));
		thumb.m_171599_("tip", at(T_THUMB).m_171481_(-1.5F, 0.0F, -1.5F, 3.0F, 5.0F, 3.0F),
				PartPose.m_171419_(0.0F, 5.0F, 0.0F));
	}

	public ModelPart m_142109_() {
		return root;
	}

	/**
	 * Hands the grab state and the mutant's current act to {@link #pose}.
	 */
	@Override
	public void m_6973_(MutantZombie mutant, float limbSwing, float limbSwingAmount, float ageInTicks,
			float netHeadYaw, float headPitch) {
		// The fractional tick keeps the act timer moving smoothly between ticks.
		float fine = ageInTicks - (int) ageInTicks;
		// The grip has to be stored before pose(), because the grab branch reads gripLift and
		// gripFling.
		grip(mutant.gripLift(), mutant.gripFling());
		pose(mutant.act(), mutant.phase(), mutant.actTicks + fine, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw,
				headPitch, f_102608_);
	}

	// --- Held grip -----------------------------------------------------------
	// Stores the lift and fling values used by the grab pose.
	public void grip(float lift, int fling) {
		this.gripLift = lift;
		this.gripFling = fling;
	}

	/** Poses at phase 1, without the club. */
	public void pose(MutantZombie.Act act, float t, float limbSwing, float limbSwingAmount, float ageInTicks,
			float netHeadYaw, float headPitch, float attackTime) {
		// Phase 1 is below 2, so this overload never shows the club.
		pose(act, 1, t, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch, attackTime);
	}

	public void pose(MutantZombie.Act act, int phase, float t, float limbSwing, float limbSwingAmount,
			float ageInTicks, float netHeadYaw, float headPitch, float attackTime) {
		// Reset to the rest pose so the gestures below are absolute.
		this.root.m_171331_().forEach(ModelPart::m_233569_);
		// From phase 2 on he carries the club.
		boolean clubbed = phase >= 2;
		// Grabs use the open hand.
		boolean open = act == MutantZombie.Act.GRAB || act == MutantZombie.Act.GRAB_THROW;
		// The club hides while the hand is open; the rib goes once the club is out.
		club.f_104207_ = clubbed && !open;
		rib.f_104207_ = !clubbed;
		// The fist and the open hand swap.
		rightFist.f_104207_ = !open;
		hand.f_104207_ = open;

		// --- Idle: head look and breathing ------------------------------------
		float yaw = Mth.m_14036_(netHeadYaw, -60F, 60F) * Mth.f_14361_;
		head.f_104204_ = yaw * 0.6F;
		head.f_104203_ += Mth.m_14036_(headPitch, -40F, 40F) * Mth.f_14361_ * 0.5F;
		float breathe = Mth.m_14031_(ageInTicks * 0.07F);
		body.f_104203_ += breathe * 0.02F;
		// The jaw hangs a little open and drops further on the exhale.
		jaw.f_104203_ = 0.10F + 0.06F * Math.max(0.0F, breathe);
		rightArm.f_104205_ += breathe * 0.02F;
		leftArm.f_104205_ -= breathe * 0.02F;

		// --- Locomotion: legs swing; shins flex on the backswing; arms counter --
		float swingScale = Math.min(limbSwingAmount, 1.0F);
		float step = Mth.m_14089_(limbSwing * 0.5F) * swingScale;
		rightLeg.f_104203_ = step * 0.8F;
		leftLeg.f_104203_ = -step * 0.8F;
		rightShin.f_104203_ = Math.max(0.0F, -step) * 0.7F;
		leftShin.f_104203_ = Math.max(0.0F, step) * 0.7F;
		rightArm.f_104203_ -= step * 0.45F;
		leftArm.f_104203_ += step * 0.45F;
		body.f_104205_ = step * 0.06F;
		// The body dips with each step.
		body.f_104201_ += Math.abs(step) * 0.8F;

		// --- Act poses: t is ticks into the current act ------------------------
		switch (act) {
		case SLAM_UP -> {
			// Arms raised overhead, leaning back with the jaw open.
			float u = Mth.m_14036_(t / 16F, 0F, 1F);
			armsTo(-3.15F, 0.38F, u);
			body.f_104203_ -= 0.3F * u;
			head.f_104203_ -= 0.25F * u;
			jaw.f_104203_ += 0.45F * u;
			crouch(0.25F * u);
		}
		case SLAM -> {
			// The arms come down over three ticks while the body pitches forward.
			float u = Mth.m_14036_(t / 3F, 0F, 1F);
			// The arms start at -3.15 and 0.38, where SLAM_UP ends, so there is no jump between
			// the two acts. They land at -0.55 by tick 3.
			armsTo(Mth.m_14179_(u, -3.15F, -0.55F), Mth.m_14179_(u, 0.38F, 0.18F), 1.0F);
			body.f_104203_ += Mth.m_14179_(u, -0.3F, 0.38F);
			head.f_104203_ -= 0.25F;
			jaw.f_104203_ += 0.40F;
			crouch(0.45F * u);
		}
		case CHARGE_UP -> {
			// Leaning in with the arms hanging back.
			body.f_104203_ += 0.35F;
			head.f_104203_ -= 0.40F;
			jaw.f_104203_ += 0.20F;
			rightArm.f_104203_ += 0.55F;
			leftArm.f_104203_ += 0.55F;
			rightArm.f_104205_ -= 0.25F;
			leftArm.f_104205_ += 0.25F;
			// The right leg paws at the ground.
			rightLeg.f_104203_ = -0.15F + 0.45F * Mth.m_14031_(t * 0.9F);
			rightShin.f_104203_ = 0.35F;
			leftLeg.f_104203_ = -0.20F;
			leftShin.f_104203_ = 0.30F;
		}
		case CHARGE -> {
			// Running hunched forward, legs and arms pumping.
			body.f_104203_ += 0.50F;
			head.f_104203_ -= 0.45F;
			jaw.f_104203_ += 0.30F;
			// The run uses ageInTicks, not t, so the stride keeps going for as long as the act
			// lasts.
			float run = Mth.m_14089_(ageInTicks * 0.9F);
			rightLeg.f_104203_ = run * 0.95F;
			leftLeg.f_104203_ = -run * 0.95F;
			rightShin.f_104203_ = Math.max(0.0F, -run) * 0.9F;
			leftShin.f_104203_ = Math.max(0.0F, run) * 0.9F;
			rightArm.f_104203_ = -1.25F + run * 0.4F;
			leftArm.f_104203_ = -1.25F - run * 0.4F;
			body.f_104205_ = run * 0.05F;
		}
		case STUNNED -> {
			// Head lolling, body swaying, arms limp, jaw slack.
			head.f_104205_ = Mth.m_14031_(ageInTicks * 0.30F) * 0.35F;
			head.f_104203_ += 0.15F;
			body.f_104205_ += Mth.m_14031_(ageInTicks * 0.15F) * 0.09F;
			body.f_104203_ += 0.12F;
			rightArm.f_104203_ += 0.12F;
			leftArm.f_104203_ += 0.12F;
			rightArm.f_104205_ += Mth.m_14031_(ageInTicks * 0.15F) * 0.08F;
			leftArm.f_104205_ += Mth.m_14031_(ageInTicks * 0.15F) * 0.08F;
			jaw.f_104203_ += 0.35F;
		}
		case ROCK_PICK -> {
			// Bends down and digs, then from tick 15 straightens and lifts the
			// rock overhead.
			float crouch = Mth.m_14036_(t / 8F, 0F, 1F);
			// lift stays 0 until tick 15 and reaches 1 at tick 25.
			float lift = Mth.m_14036_((t - 15F) / 10F, 0F, 1F);
			body.f_104203_ += 0.55F * crouch - 0.35F * lift;
			// At full crouch with no lift the bend is 0.60. Once fully lifted it drops to 0.24.
			crouch(0.60F * crouch * (1F - 0.6F * lift));
			// The arms dig while he is down.
			float grip = t < 15F ? Mth.m_14031_(t * 0.8F) * 0.18F : 0F;
			armsTo(Mth.m_14179_(lift, -0.35F + grip, -1.55F), 0.30F, 1.0F);
			head.f_104203_ -= 0.20F * crouch;
		}
		case ROCK_THROW -> {
			// Winds the arms back overhead, then throws from tick 6 as the body
			// leans in.
			float cw = Mth.m_14036_(t / 6F, 0F, 1F);
			float fwd = Mth.m_14036_((t - 6F) / 3F, 0F, 1F);
			// The arms wind from -1.55 to -3.05 over ticks 0–6, then swing to -0.9 over ticks 6–9.
			armsTo(Mth.m_14179_(fwd, Mth.m_14179_(cw, -1.55F, -3.05F), -0.9F), 0.32F, 1.0F);
			body.f_104203_ += Mth.m_14179_(fwd, -0.25F * cw, 0.35F);
			head.f_104203_ -= 0.20F;
			jaw.f_104203_ += 0.35F * cw;
		}
		case ROAR -> {
			// Builds over 8 ticks and fades out after tick 24.
			float climb = Mth.m_14036_(t / 8F, 0F, 1F);
			// quake is 1 from tick 8 to tick 24 and falls to 0 by tick 30.
			float quake = climb * (1F - Mth.m_14036_((t - 24F) / 6F, 0F, 1F));
			// Body and head shake while he roars.
			float quiver = Mth.m_14031_(ageInTicks * 2.6F) * 0.03F * quake;
			// He rears back, head up, jaw wide, arms spread.
			body.f_104203_ -= 0.42F * quake;
			body.f_104205_ += quiver;
			head.f_104203_ -= 0.75F * quake;
			head.f_104205_ += quiver * 2.0F; // The head shakes hardest.
			jaw.f_104203_ += 1.0F * quake;
			rightArm.f_104203_ += 0.45F * quake;
			leftArm.f_104203_ += 0.45F * quake;
			rightArm.f_104205_ += 0.85F * quake;
			leftArm.f_104205_ -= 0.85F * quake;
			rightFore.f_104203_ -= 0.70F * quake;
			leftFore.f_104203_ -= 0.70F * quake;
			crouch(0.2F * quake);
		}
		case DEVOUR -> {
			float dip = Mth.m_14036_(t / 12F, 0F, 1F);
			float gape = Mth.m_14036_((t - 14F) / 10F, 0F, 1F);
			// Both hands come up to the mouth.
			armsTo(-0.6F, 0.55F, dip);
			rightFore.f_104203_ -= 1.75F * dip;
			leftFore.f_104203_ -= 1.75F * dip;
			head.f_104203_ += 0.20F * dip;
			body.f_104203_ += 0.08F * dip;
			// The jaw opens wide, then chews from tick 30.
			float chew = t >= 30F ? 0.25F + 0.20F * Mth.m_14031_((t - 30F) * 1.6F) : 0F;
			jaw.f_104203_ += t < 30F ? 1.05F * gape : chew;
		}
		case LIFT_ZOMBIE -> {
			// Rises out of a crouch, lifting the arms overhead.
			float lift = Mth.m_14036_(t / 12F, 0F, 1F);
			armsTo(Mth.m_14179_(lift, -0.7F, -3.0F), Mth.m_14179_(lift, 0.42F, 0.30F), 1.0F);
			body.f_104203_ += 0.45F * (1F - lift) - 0.15F * lift;
			crouch(0.55F * (1F - lift));
			head.f_104203_ -= 0.25F * lift;
			jaw.f_104203_ += 0.20F * lift;
		}
		case ZOMBIE_THROW -> {
			// Winds back further overhead, then hurls from tick 8.
			float cw = Mth.m_14036_(t / 8F, 0F, 1F);
			float fwd = Mth.m_14036_((t - 8F) / 3F, 0F, 1F);
			armsTo(Mth.m_14179_(fwd, Mth.m_14179_(cw, -3.0F, -3.35F), -1.0F), 0.30F, 1.0F);
			body.f_104203_ += Mth.m_14179_(fwd, -0.30F * cw, 0.40F);
			head.f_104203_ -= 0.20F;
			jaw.f_104203_ += 0.30F * cw + 0.30F * fwd;
			crouch(0.15F * fwd);
		}
		case GRAB, GRAB_THROW -> {
			// The left arm reaches in over 6 ticks during a grab and returns
			// over 8 during the throw; the hold sets in from tick 10.
			float reach = act == MutantZombie.Act.GRAB ? Mth.m_14036_(t / 6F, 0F, 1F)
					: 1.0F - Mth.m_14036_(t / 8F, 0F, 1F);
			float seize = act == MutantZombie.Act.GRAB ? Mth.m_14036_((t - 10F) / 6F, 0F, 1F) : 1.0F;
			// Body, right arm and hand follow MutantGrip.
			gripPose(MutantGrip.pose(act, t, gripLift, gripFling));
			leftArm.f_104203_ -= 0.50F * reach;
			leftArm.f_104205_ -= 0.25F * reach;
			head.f_104203_ -= 0.15F * reach;
			// The jaw opens on the hold and works while he grabs.
			jaw.f_104203_ += 0.30F * seize + (act == MutantZombie.Act.GRAB && seize > 0F ? Mth.m_14031_(ageInTicks * 1.4F) * 0.08F : 0.05F);
		}
		case BONE_RIP -> {
			// Reaches across with the right arm, tugs from tick 10 to 19, then
			// rips the bone out and up.
			float reach = Mth.m_14036_(t / 8F, 0F, 1F);
			// tug adds a small shake only during ticks 10 to 18.
			float tug = t >= 10F && t < 19F ? Mth.m_14031_(t * 2.2F) * 0.06F : 0F;
			float rip = Mth.m_14036_((t - 19F) / 4F, 0F, 1F);
			// The arm first blends from its current pitch to -0.95 over 8 ticks. From tick 19 to
			// 23 it then rips up to -2.65.
			rightArm.f_104203_ = Mth.m_14179_(rip, Mth.m_14179_(reach, rightArm.f_104203_, -0.95F), -2.65F);
			rightArm.f_104204_ = Mth.m_14179_(rip, -0.95F * reach + tug, 0.45F);
			rightArm.f_104205_ = Mth.m_14179_(rip, Mth.m_14179_(reach, rightArm.f_104205_, -0.35F), 0.55F);
			rightFore.f_104203_ = Mth.m_14179_(rip, -0.55F * reach, -0.20F);
			leftArm.f_104203_ = Mth.m_14179_(reach, leftArm.f_104203_, -0.75F);
			leftArm.f_104205_ -= 0.55F * reach;
			// The body turns into the reach and back out with the rip.
			body.f_104204_ = Mth.m_14179_(rip, 0.32F * reach, -0.12F) + tug;
			body.f_104205_ += tug;
			head.f_104204_ = Mth.m_14179_(rip, 0.5F * reach, 0.0F);
			head.f_104203_ += Mth.m_14179_(rip, 0.35F * reach, -0.55F);
			jaw.f_104203_ += Mth.m_14179_(rip, 0.15F, 0.95F);
			// The club pitch is set here even when the club is hidden.
			club.f_104203_ = Mth.m_14179_(rip, 1.4F, 0.6F);
		}
		case LEAP_CROUCH -> {
			// Coils into a deep crouch over 8 ticks, trembling.
			float coil = Mth.m_14036_(t / 8F, 0F, 1F);
			float trembleCrouch = Mth.m_14031_(ageInTicks * 2.4F) * 0.025F * coil;
			crouch(0.70F * coil);
			body.f_104203_ += 0.42F * coil + trembleCrouch;
			armsTo(-0.12F, 0.42F, coil);
			rightFore.f_104203_ -= 0.25F * coil;
			leftFore.f_104203_ -= 0.25F * coil;
			head.f_104203_ -= 0.75F * coil;
			jaw.f_104203_ += 0.70F * coil;
			body.f_104205_ += trembleCrouch;
			rightLeg.f_104205_ = 0.12F * coil;
			leftLeg.f_104205_ = -0.12F * coil;
		}
		case LEAP -> {
			// In the air: arms up, legs tucked.
			float up = Mth.m_14036_(t / 4F, 0F, 1F);
			armsTo(-3.0F, 0.32F, up);
			body.f_104203_ -= 0.20F * up;
			head.f_104203_ -= 0.30F * up;
			jaw.f_104203_ += 0.55F * up;
			rightLeg.f_104203_ = -0.75F * up;
			leftLeg.f_104203_ = -0.45F * up;
			rightShin.f_104203_ = 1.10F * up;
			leftShin.f_104203_ = 0.90F * up;
			body.f_104205_ = 0F;
		}
		case EMERGE -> {
			// Punches up through the ground, hauls out from tick 20, heaves
			// free at 45 and roars from 48.
			float breach = Mth.m_14036_(t / 20F, 0F, 1F);
			float haul = Mth.m_14036_((t - 20F) / 25F, 0F, 1F);
			float heave = Mth.m_14036_((t - 45F) / 8F, 0F, 1F);
			// The roar builds over ticks 48–52 and is gone by tick 60.
			float roar = Mth.m_14036_((t - 48F) / 4F, 0F, 1F) * (1F - Mth.m_14036_((t - 57F) / 3F, 0F, 1F));
			// The fists jab back and forth for the first 20 ticks.
			float work = t < 20F ? Mth.m_14031_(t * 1.3F) * 0.20F : 0F;
			armsTo(Mth.m_14179_(haul, -3.05F, -0.95F), Mth.m_14179_(haul, 0.22F, 0.38F),
					1.0F - heave);
			rightArm.f_104203_ += work * (1F - heave);
			leftArm.f_104203_ -= work * (1F - heave);
			rightFore.f_104203_ -= 0.60F * haul * (1F - heave);
			leftFore.f_104203_ -= 0.60F * haul * (1F - heave);
			// Once free, the arms spread wide as in the roar.
			rightArm.f_104203_ += 0.45F * heave;
			leftArm.f_104203_ += 0.45F * heave;
			rightArm.f_104205_ += 0.85F * heave;
			leftArm.f_104205_ -= 0.85F * heave;
			rightFore.f_104203_ -= 0.70F * heave;
			leftFore.f_104203_ -= 0.70F * heave;
			body.f_104203_ += Mth.m_14179_(heave, Mth.m_14179_(haul, 0.30F, 0.55F), -0.40F);
			head.f_104203_ += Mth.m_14179_(heave, Mth.m_14179_(haul, 0.35F, -0.25F), -0.70F);
			// Body and head shake during the roar.
			float quiver = Mth.m_14031_(ageInTicks * 2.6F) * 0.03F * roar;
			jaw.f_104203_ += 0.15F * breach + 0.90F * roar;
			body.f_104205_ += quiver;
			head.f_104205_ += quiver * 2.0F;
			crouch(Mth.m_14179_(heave, Mth.m_14179_(haul, 0.55F, 0.30F), 0.0F));
		}
		default -> {
		}
		}

		// Outside an act, the clubbed right arm carries the club in front.
		if (clubbed && !act.busy()) {
			rightArm.f_104203_ = -0.85F - step * 0.08F;
			rightArm.f_104205_ = 0.2F;
			rightFore.f_104203_ = -2.15F;
			club.f_104203_ = CLUB_CARRY + step * 0.05F;
		}

		// Attacks: the club swing when armed, a two-armed swing otherwise.
		if (clubbed && attackTime > 0F && !act.busy()) {
			// Wind up, strike, then return to the carry.
			float coil = Mth.m_14036_(attackTime / 0.35F, 0F, 1F);
			float chop = Mth.m_14036_((attackTime - 0.35F) / 0.45F, 0F, 1F);
			// follow is 1 until 0.85 and drops to 0 at 1, when the arm is back at its carry
			// angles.
			float follow = 1.0F - Mth.m_14036_((attackTime - 0.85F) / 0.15F, 0F, 1F);
			float coiled = Mth.m_14179_(coil, rightArm.f_104203_, -2.25F);
			float struck = Mth.m_14179_(chop, coiled, -1.45F);
			rightArm.f_104203_ = Mth.m_14179_(follow, rightArm.f_104203_, struck);
			// The arm turns out on the wind-up and across the body on the strike.
			rightArm.f_104204_ = Mth.m_14179_(follow, 0.0F,
					Mth.m_14179_(chop, 1.10F * coil, -0.95F));
			rightArm.f_104205_ = Mth.m_14179_(follow, rightArm.f_104205_, Mth.m_14179_(chop, 0.30F, 0.10F));
			rightFore.f_104203_ = Mth.m_14179_(follow, rightFore.f_104203_, -0.10F);
			club.f_104203_ = Mth.m_14179_(follow, CLUB_REST, Mth.m_14179_(chop, 0.7F, 1.3F));
			body.f_104204_ += Mth.m_14179_(follow, 0.0F, Mth.m_14179_(chop, 0.32F * coil, -0.38F));
			leftArm.f_104203_ -= 0.45F * follow;
			jaw.f_104203_ += 0.30F * follow;
		} else if (attackTime > 0F && !act.busy()) {
			// Both arms rise over the first 40% of the swing, then come down.
			float q = attackTime < 0.4F ? attackTime / 0.4F : 1.0F - (attackTime - 0.4F) / 0.6F;
			float gesture = Mth.m_14179_(q, -0.8F, -2.9F);
			// The blend reaches full strength at attackTime 0.25.
			armsTo(gesture, 0.30F, Math.min(1.0F, attackTime * 4.0F));
			// Leans back on the rise and forward on the way down.
			body.f_104203_ += (attackTime < 0.4F ? -0.15F : 0.30F) * q;
			jaw.f_104203_ += 0.30F * q;
		}

	}

	// --- Helpers -------------------------------------------------------------------------------

	// Applies the grab pose from MutantGrip; the body keeps its rest height and
	// the hand curls from open to shut with the grip.
	private void gripPose(MutantGrip.Pose g) {
		// HUNCH and 5.5 are the body's built pitch and height. The grip offsets are measured from
		// the rest pose, and any crouch or walking dip is discarded.
		body.f_104203_ = HUNCH + g.bodyX();
		body.f_104204_ = g.bodyY();
		body.f_104205_ = 0.0F;
		body.f_104201_ = 5.5F;
		rightArm.f_104203_ = g.armX();
		rightArm.f_104204_ = g.armY();
		rightArm.f_104205_ = g.armZ();
		rightFore.f_104203_ = g.foreX();
		float c = g.curl();
		for (int i = 0; i < 3; i++) {
			// c = 0 gives the open SPREAD angles and c = 1 the shut ones. Values in between blend
			// linearly.
			fingers[i].f_104205_ = Mth.m_14179_(c, SPREAD[i], FINGER_SHUT);
			tips[i].f_104205_ = Mth.m_14179_(c, TIP_OPEN, TIP_SHUT);
		}
		thumb.f_104205_ = Mth.m_14179_(c, -0.6F, 0.05F);
		thumbTip.f_104205_ = Mth.m_14179_(c, 0.25F, 1.5F);
	}

	// A point in the right hand as currently posed, in model space.
	public Vector3f handMiddle() {
		PoseStack pose = new PoseStack();
		body.m_104299_(pose);
		rightArm.m_104299_(pose);
		rightFore.m_104299_(pose);
		// Only the body, arm and forearm transforms are applied. The sample sits 1.34375 blocks
		// (21.5 pixels) down the forearm, past the palm into the fingers.
		return pose.m_85850_().m_252922_().transformPosition(new Vector3f(0.0F, 1.34375F, 0.0F));
	}

	// Blends both arms toward a pitch and a mirrored inward roll, and
	// straightens the forearms, by the given progress.
	private void armsTo(float target, float inward, float progress) {
		// With progress 0 the arms are left untouched. With progress 1 they take the target
		// exactly.
		rightArm.f_104203_ = Mth.m_14179_(progress, rightArm.f_104203_, target);
		leftArm.f_104203_ = Mth.m_14179_(progress, leftArm.f_104203_, target);
		rightArm.f_104205_ = Mth.m_14179_(progress, rightArm.f_104205_, inward);
		leftArm.f_104205_ = Mth.m_14179_(progress, leftArm.f_104205_, -inward);
		rightFore.f_104203_ = Mth.m_14179_(progress, rightFore.f_104203_, 0F);
		leftFore.f_104203_ = Mth.m_14179_(progress, leftFore.f_104203_, 0F);
	}

	/** Bends the legs by {@code k} and lowers the body to match. */
	private void crouch(float k) {
		rightLeg.f_104203_ -= k;
		leftLeg.f_104203_ -= k;
		// The shins bend back further than the thighs so the feet stay flat.
		rightShin.f_104203_ += k * 1.4F;
		leftShin.f_104203_ += k * 1.4F;
		// The body drops 2.5 pixels for each unit of k, so the hips follow the bent legs.
		body.f_104201_ += k * 2.5F;
	}

	/** The midpoint between his two fists, in model space. */
	public Vector3f between() {
		Vector3f a = fist(rightArm, rightFore);
		Vector3f b = fist(leftArm, leftFore);
		// add() changes a in place. That is harmless here because a is a fresh vector from fist().
		return a.add(b).mul(0.5F);
	}

	// A point at the fist end of the given arm, in model space.
	private Vector3f fist(ModelPart arm, ModelPart fore) {
		PoseStack pose = new PoseStack();
		body.m_104299_(pose);
		arm.m_104299_(pose);
		fore.m_104299_(pose);
		// 17/16 is 17 pixels down the forearm, inside the fist cube, which spans 13.5 to 20.5.
		return pose.m_85850_().m_252922_().transformPosition(new Vector3f(0.0F, 17.0F / 16.0F, -0.1F));
	}
}
