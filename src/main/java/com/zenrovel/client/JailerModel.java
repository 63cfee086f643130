package com.zenrovel.client;

import com.zenrovel.entity.JailerZombie;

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
import net.minecraft.world.InteractionHand;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The Jailer's model: the vanilla humanoid plus its furniture — coat
 * flaps, a key ring and lantern on the belt, a studded cudgel in the
 * right hand, a chain and a second key ring on the left arm.
 *
 * The cudgel strike is rigged in code: the arm is aimed at eased
 * target directions and the cudgel is held in the hand facing an eased
 * target direction. The state poses (patrol, key check, lock turn)
 * set the arm angles directly.
 *
 * Texture is 128x64; the T_* constants give the u/v origin of each
 * extra piece.
 */
public class JailerModel extends HumanoidModel<JailerZombie> {

	public static final ModelLayerLocation LAYER = new ModelLayerLocation(
			new ResourceLocation("zenrovel", "jailer"), "main");

	public static final int TEX_W = 128;
	public static final int TEX_H = 64;

	// texture regions
	private static final int[] T_BAND = { 64, 0 };
	private static final int[] T_JERKIN = { 104, 0 };
	private static final int[] T_CAP = { 64, 11 };
	private static final int[] T_KEY = { 124, 16 };
	private static final int[] T_DRAPE = { 96, 16 };
	private static final int[] T_NASAL = { 124, 21 };
	private static final int[] T_SLEEVE = { 64, 22 };
	private static final int[] T_BOOT = { 80, 22 };
	private static final int[] T_TABARD_F = { 96, 24 };
	private static final int[] T_TABARD_B = { 110, 24 };
	private static final int[] T_SIDE = { 124, 25 };
	private static final int[] T_HOOK = { 124, 28 };
	private static final int[] T_LINK = { 124, 31 };
	private static final int[] T_BELT = { 64, 32 };
	private static final int[] T_BIT = { 124, 34 };
	private static final int[] T_CREST = { 88, 35 };
	private static final int[] T_FLAP = { 104, 35 };
	private static final int[] T_STUD = { 124, 36 };
	private static final int[] T_BRACER = { 64, 38 };
	private static final int[] T_CUFF = { 80, 43 };
	private static final int[] T_LOOP = { 108, 44 };
	private static final int[] T_CLUB = { 96, 44 };
	private static final int[] T_SHAFT = { 64, 45 };
	private static final int[] T_LANTERN = { 72, 49 };
	private static final int[] T_CBAND = { 84, 49 };
	private static final int[] T_BELT_F = { 108, 49 };
	private static final int[] T_LCAP = { 96, 52 };
	private static final int[] T_BAR = { 104, 52 };

	// cudgel pose: hanging rest x, the aggressive carry x, the outward z tilt
	private static final float CUDGEL_HANG = 2.36F;
	private static final float CUDGEL_READY = 1.9F;
	private static final float CUDGEL_OUT = 0.22F;

	// strike targets, in model space (-z = forward, -y = up)
	private static final Vector3f ARM_SIDE = new Vector3f(-1.0F, 0.05F, -0.15F).normalize();
	private static final Vector3f ARM_RAISED = new Vector3f(-0.65F, -0.72F, -0.2F).normalize();
	private static final Vector3f ARM_SMASH = new Vector3f(-0.1F, 0.55F, -0.83F).normalize();
	private static final Vector3f CLUB_SIDE = new Vector3f(-0.6F, -0.5F, -0.6F).normalize();
	private static final Vector3f CLUB_RAISED = new Vector3f(-0.3F, -0.75F, 0.6F).normalize();
	private static final Vector3f CLUB_SMASH = new Vector3f(0.0F, 0.85F, -0.5F).normalize();

	// attack progress windows: out to the side 0–0.2, raised 0.2–0.4,
	// smash 0.4–0.75, held after that
	private static final float STRIKE_SIDE = 0.2F;
	private static final float STRIKE_UP = 0.4F;
	private static final float STRIKE_DOWN = 0.75F;

	// head limits while striking
	private static final float STRIKE_YAW = 0.3F;
	private static final float STRIKE_PITCH_UP = -0.3F;
	private static final float STRIKE_PITCH_DOWN = 0.3F;

	// aggressive: right arm forward with the cudgel up, left arm reaching
	private static final float READY_X = -1.9F;
	private static final float REACH_X = -1.25F;
	// patrol: arm swing scale and the cudgel's outward tilt
	private static final float PATROL_OUT = 0.3F;
	private static final float PATROL_CUDGEL = 0.5F;
	// patrol: extra cudgel tilt on each knock
	private static final float KNOCK = 0.35F;
	// key check: left arm target
	private static final float KEYS_X = -1.35F;
	private static final float KEYS_IN = 0.35F;
	// lock turn: left arm target
	private static final float LOCK_X = -1.5F;
	private static final float LOCK_IN = 0.25F;
	// lock turn: key ring rotation and the ticks it takes
	private static final float TURN = 1.4F;
	private static final float TURN_TICKS = 14.0F;
	// flap pivots on the hip line
	private static final float FLAP_Y = 10.5F;
	private static final float FLAP_Z = -3.0F;
	// fan angle between the keys on a ring
	private static final float KEY_FAN = 0.3F;

	private final ModelPart flapFront;
	private final ModelPart flapBack;
	private final ModelPart beltKeys;
	private final ModelPart lantern;
	private final ModelPart lamp;
	private final ModelPart cudgel;
	private final ModelPart handKeys;
	private final ModelPart[] beltKey = new ModelPart[3];
	private final ModelPart[] handKey = new ModelPart[3];
	private final ModelPart[] chain = new ModelPart[3];

	// scratch objects reused on every pose
	private final Quaternionf q = new Quaternionf();
	private final Quaternionf r = new Quaternionf();
	private final Quaternionf face = new Quaternionf();
	private final Vector3f v = new Vector3f();
	private final Vector3f ex = new Vector3f();
	private final Vector3f ey = new Vector3f();
	private final Vector3f ez = new Vector3f();
	private final Vector3f at = new Vector3f();
	private final Vector3f dir = new Vector3f();
	private final Vector3f clubWay = new Vector3f();

	public JailerModel(ModelPart root) {
		super(root);
		this.flapFront = this.f_102810_.m_171324_("flap_front");
		this.flapBack = this.f_102810_.m_171324_("flap_back");
		this.beltKeys = this.f_102810_.m_171324_("keys");
		this.lantern = this.f_102810_.m_171324_("lantern");
		this.lamp = this.lantern.m_171324_("lamp");
		this.cudgel = this.f_102811_.m_171324_("cudgel");
		this.handKeys = this.f_102812_.m_171324_("hand_keys");
		// Child names must match those given in createBodyLayer and ring, or lookup of the part
		// fails.
		for (int i = 0; i < 3; i++) {
			this.beltKey[i] = this.beltKeys.m_171324_("key" + i);
			this.handKey[i] = this.handKeys.m_171324_("key" + i);
		}
		ModelPart p = this.f_102812_.m_171324_("chain");
		this.chain[0] = p;
		// Each link is a child of the one before, so the chain's rotations compound down its
		// length.
		for (int i = 1; i < this.chain.length; i++) {
			p = p.m_171324_("link" + i);
			this.chain[i] = p;
		}
	}

	private static CubeListBuilder at(CubeListBuilder b, int[] t) {
		return b.m_171514_(t[0], t[1]);
	}

	private static CubeListBuilder at(int[] t) {
		return CubeListBuilder.m_171558_().m_171514_(t[0], t[1]);
	}

	private static void ring(PartDefinition parent, String name, PartPose pose) {
		PartDefinition ring = parent.m_171599_(name, at(T_BAR)
				.m_171481_(-2.0F, 0.0F, -0.5F, 4, 1, 1)
				.m_171514_(T_BAR[0], T_BAR[1])
				.m_171481_(-2.0F, 3.0F, -0.5F, 4, 1, 1)
				.m_171514_(T_SIDE[0], T_SIDE[1])
				.m_171481_(-2.0F, 1.0F, -0.5F, 1, 2, 1)
				.m_171514_(T_SIDE[0], T_SIDE[1]).m_171480_().m_171481_(1.0F, 1.0F, -0.5F, 1, 2, 1), pose);
		for (int i = 0; i < 3; i++) {
			// side runs -1, 0, 1, spreading the three keys 1.2 apart and fanning them by ±KEY_FAN.
			float side = i - 1;
			CubeListBuilder key = at(T_KEY)
					.m_171488_(-0.5F, 0.0F, -0.5F, 1, 4, 1, new CubeDeformation(-0.1F));
			// The first two keys carry their bit on the right, the last one mirrored on the left.
			if (i < 2) {
				at(key, T_BIT).m_171488_(0.4F, 2.5F, -0.5F, 1, 1, 1, new CubeDeformation(-0.1F));
			} else {
				at(key, T_BIT).m_171480_()
						.m_171488_(-1.4F, 2.5F, -0.5F, 1, 1, 1, new CubeDeformation(-0.1F));
			}
			ring.m_171599_("key" + i, key, PartPose.m_171423_(1.2F * side, 3.6F, 0.0F, 0.0F, 0.0F, -KEY_FAN * side));
		}
	}

	public static LayerDefinition createBodyLayer() {
		// Starts from the vanilla humanoid mesh; the parts added below replace those of the same
		// name.
		MeshDefinition mesh = HumanoidModel.m_170681_(CubeDeformation.f_171458_, 0.0F);
		PartDefinition root = mesh.m_171576_();

		// HEAD: skull, cap, band, crest, nasal guard
		CubeListBuilder h = CubeListBuilder.m_171558_().m_171514_(0, 0)
				.m_171481_(-4, -8, -4, 8, 8, 8);
		at(h, T_CAP).m_171488_(-4, -9, -4, 8, 3, 8, new CubeDeformation(0.85F));
		at(h, T_BAND).m_171481_(-5, -6.3F, -5, 10, 1, 10);
		at(h, T_CREST).m_171481_(-0.5F, -10.85F, -3.5F, 1, 1, 7);
		at(h, T_NASAL).m_171481_(-0.5F, -5.6F, -5.45F, 1, 3, 1);
		root.m_171599_("head", h, PartPose.f_171404_);
		root.m_171599_("hat", CubeListBuilder.m_171558_().m_171514_(32, 0)
				.m_171488_(-4.0F, -8.0F, -4.0F, 8.0F, 8.0F, 8.0F, new CubeDeformation(0.5F)), PartPose.f_171404_);

		// BODY: jerkin, shoulder drape, tabard front and back, belt
		CubeListBuilder b = CubeListBuilder.m_171558_().m_171514_(16, 16)
				.m_171481_(-4, 0, -2, 8, 12, 4);
		at(b, T_JERKIN).m_171488_(-4, 0, -2, 8, 12, 4, new CubeDeformation(.3F));
		at(b, T_DRAPE).m_171488_(-4.5F, -0.5F, -2.5F, 9, 3, 5, new CubeDeformation(.35F));
		at(b, T_TABARD_F).m_171481_(-3, 0, -3.5F, 6, 10, 1);
		at(b, T_TABARD_B).m_171481_(-3, 0, 2.5F, 6, 10, 1);
		at(b, T_BELT).m_171488_(-4, 9, -2, 8, 2, 4, new CubeDeformation(.5F));
		at(b, T_BELT_F).m_171481_(-3.5F, 9, -3.75F, 7, 2, 1);
		at(b, T_BELT_F).m_171480_().m_171481_(-3.5F, 9, 2.75F, 7, 2, 1);
		PartDefinition body = root.m_171599_("body", b, PartPose.f_171404_);

		// flaps hang from the hip line, front and back
		body.m_171599_("flap_front", at(T_FLAP)
				.m_171481_(-3, 0, -0.5F, 6, 8, 1),
				PartPose.m_171419_(0, FLAP_Y, FLAP_Z));
		body.m_171599_("flap_back", at(T_FLAP).m_171480_()
				.m_171481_(-3, 0, -0.5F, 6, 8, 1),
				PartPose.m_171419_(0, FLAP_Y, -FLAP_Z));

		// furniture in front of the belt: key ring on one side, lantern on the other
		ring(body, "keys", PartPose.m_171419_(1.8F, FLAP_Y + .1F, FLAP_Z - 1.3F));

		PartDefinition lantern = body.m_171599_("lantern", at(T_HOOK)
				.m_171481_(-0.5F, 0, -0.5F, 1, 2, 1),
				PartPose.m_171419_(-2.2F, FLAP_Y + .1F, FLAP_Z - 1.25F));
		lantern.m_171599_("lamp", at(T_LCAP).m_171481_(-1, 0, -1, 2, 1, 2)
				.m_171514_(T_LANTERN[0], T_LANTERN[1])
				.m_171481_(-1.5F, 1, -1.5F, 3, 3, 3)
				.m_171514_(T_LCAP[0], T_LCAP[1])
				.m_171481_(-1, 4, -1, 2, 1, 2),
				PartPose.m_171419_(0, 2, -0.85F));

		// RIGHT ARM: sleeve and bracer, carrying the cudgel
		PartDefinition rightArm = root.m_171599_("right_arm",
				at(CubeListBuilder.m_171558_().m_171514_(40, 16)
						.m_171481_(-3, -2, -2, 4, 12, 4), T_SLEEVE)
						.m_171488_(-3, -2, -2, 4, 6, 4, new CubeDeformation(.3F))
						.m_171514_(T_BRACER[0], T_BRACER[1])
						.m_171488_(-3, 5, -2, 4, 3, 4, new CubeDeformation(.35F)),
				PartPose.m_171419_(-5, 2, 0));
		// cudgel: shaft, band, head and studs, pointing along local -y
		// from the pivot in the hand
		CubeListBuilder club = at(T_SHAFT).m_171481_(-1, -7, -1, 2, 8, 2)
				.m_171514_(T_CBAND[0], T_CBAND[1])
				.m_171488_(-1.5F, -7.5F, -1.5F, 3, 1, 3, new CubeDeformation(.3F))
				.m_171514_(T_CLUB[0], T_CLUB[1])
				.m_171481_(-1.5F, -11.5F, -1.5F, 3, 5, 3);
		for (float[] s : new float[][] {
				{ -2.3F, -10, -.5F }, { 1.3F, -10, -.5F }, { -.5F, -10, -2.3F }, { -.5F, -10, 1.3F },
				{ -2.3F, -8, -.5F }, { 1.3F, -8, -.5F }, { -.5F, -8, -2.3F }, { -.5F, -8, 1.3F },
				{ -.5F, -12.3F, -.5F } }) {
			at(club, T_STUD).m_171481_(s[0], s[1], s[2], 1, 1, 1);
		}
		// The pivot (-1.3, 9.5) is the hand point that hand uses during the strike; both must
		// change together.
		rightArm.m_171599_("cudgel", club, PartPose.m_171423_(-1.3F, 9.5F, 0, CUDGEL_HANG, 0, CUDGEL_OUT));

		// LEFT ARM: sleeve with two loops, a hanging chain and a hand-held key ring
		PartDefinition leftArm = root.m_171599_("left_arm",
				at(CubeListBuilder.m_171558_().m_171514_(40, 16).m_171480_()
						.m_171481_(-1, -2, -2, 4, 12, 4), T_SLEEVE).m_171488_(-1, -2, -2, 4, 6, 4, new CubeDeformation(.3F))
						.m_171514_(T_LOOP[0], T_LOOP[1])
						.m_171488_(-1, 5.5F, -2, 4, 1, 4, new CubeDeformation(.45F))
						.m_171514_(T_LOOP[0], T_LOOP[1])
						.m_171488_(-1, 7.3F, -2, 4, 1, 4, new CubeDeformation(.45F)).m_171555_(false),
				PartPose.m_171419_(5, 2, 0));
		PartDefinition link = leftArm.m_171599_("chain", at(T_LINK).m_171481_(-0.5F, 0, -0.5F, 1, 2, 1),
				PartPose.m_171419_(3.4F, 8, 0));
		for (int i = 1; i <= 2; i++) {
			link = link.m_171599_("link" + i, at(T_LINK).m_171488_(-0.5F, 0, -0.5F, 1, 2, 1, new CubeDeformation(-0.05F)),
					PartPose.m_171423_(0, 1.7F, 0, 0, Mth.PI / 2.0F, 0));
		}
		ring(leftArm, "hand_keys", PartPose.m_171419_(1, 10, 0));

		// LEGS: boots with cuffs
		float legX = 1.9F;
		float legY = 12.0F;
		root.m_171599_("right_leg", CubeListBuilder.m_171558_().m_171514_(0, 16)
				.m_171481_(-2, 0, -2, 4, 12, 4).m_171514_(T_BOOT[0], T_BOOT[1])
				.m_171488_(-2, 6, -2, 4, 6, 4, new CubeDeformation(.35F)).m_171514_(T_CUFF[0], T_CUFF[1])
				.m_171488_(-2, 5.5F, -2, 4, 2, 4, new CubeDeformation(.6F)), PartPose.m_171419_(-legX, legY, 0));
		root.m_171599_("left_leg", CubeListBuilder.m_171558_().m_171514_(0, 16)
				.m_171480_().m_171481_(-2, 0, -2, 4, 12, 4).m_171514_(T_BOOT[0], T_BOOT[1])
				.m_171488_(-2, 6, -2, 4, 6, 4, new CubeDeformation(.35F)).m_171514_(T_CUFF[0], T_CUFF[1])
				.m_171488_(-2, 5.5F, -2, 4, 2, 4, new CubeDeformation(.6F)), PartPose.m_171419_(legX, legY, 0));
		return LayerDefinition.m_171565_(mesh, TEX_W, TEX_H);
	}

	@Override
	public void m_6973_(JailerZombie jailer, float limbSwing, float walkAmount,
			float age, float headYaw, float headPitch) {
		super.m_6973_(jailer, limbSwing, walkAmount, age, headYaw, headPitch);
		// only a main-hand swing drives the cudgel strike
		float strike = jailer.f_20912_ == InteractionHand.MAIN_HAND ? this.f_102608_ : 0.0F;
		// age - actTick gives the ticks since the current act began, used for the lock turn.
		pose(jailer.act(), age - jailer.actTick, walkAmount, age, jailer.m_5912_(), strike,
				jailer.m_21205_().m_41619_());
	}

	/** `since` is the ticks since the current act started; the lock turn eases against it. */
	public void pose(byte act, float since, float walkAmount, float age, boolean aggressive,
			float strike, boolean club) {
		// The head roll is cleared each frame, since it is not set in every state.
		this.f_102808_.f_104205_ = 0;

		// the modelled cudgel shows only with an empty main hand
		this.cudgel.f_104207_ = club;
		// Restores the cudgel's layer pose each frame so that values written by hold or the patrol
		// pose do not carry into other states.
		this.cudgel.m_233569_();
		this.handKeys.f_104207_ = false;
		// right arm's walk swing, scaled down for the patrol carry
		float swingR = -this.f_102813_.f_104203_ / 1.4F;
		if (strike > 0.0F) {
			// start from the current arm and cudgel directions and ease
			// them through the strike targets
			hand(this.f_102811_, -1.3F, 9.5F, at);
			// The arm's current direction is the eased start point, so a swing that begins
			// mid-pose blends in rather than snapping to ARM_SIDE.
			dir.set(at).sub(this.f_102811_.f_104200_, this.f_102811_.f_104201_,
					this.f_102811_.f_104202_).normalize();
			// The cudgel's resting direction is built from its layer pose and then carried through
			// the arm's rotation, matching the hang set in createBodyLayer.
			r.rotationZYX(CUDGEL_OUT, 0.0F, CUDGEL_HANG)
					.transform(this.clubWay.set(0.0F, -1.0F, 0.0F));
			q.rotationZYX(this.f_102811_.f_104205_, this.f_102811_.f_104204_,
					this.f_102811_.f_104203_).transform(this.clubWay);
			// The first window eases from the current pose toward the side targets; later windows
			// ease between fixed targets, so the strike always ends on ARM_SMASH and CLUB_SMASH.
			// Past STRIKE_DOWN, smooth clamps k to 1 and the smash pose is held.
			if (strike < STRIKE_SIDE) {
				float k = smooth(strike / STRIKE_SIDE);
				dir.lerp(ARM_SIDE, k);
				this.clubWay.lerp(CLUB_SIDE, k);
			} else if (strike < STRIKE_UP) {
				float k = smooth((strike - STRIKE_SIDE) / (STRIKE_UP - STRIKE_SIDE));
				dir.set(ARM_SIDE).lerp(ARM_RAISED, k);
				this.clubWay.set(CLUB_SIDE).lerp(CLUB_RAISED, k);
			} else {
				float k = smooth((strike - STRIKE_UP) / (STRIKE_DOWN - STRIKE_UP));
				dir.set(ARM_RAISED).lerp(ARM_SMASH, k);
				this.clubWay.set(CLUB_RAISED).lerp(CLUB_SMASH, k);
			}
			// The aim point sits 10 units out along dir from the shoulder, matching the arm length
			// aim assumes for the hand point.
			float len = 10.0F;
			aim(this.f_102811_, -1.0F, this.at.set(dir).normalize(len)
					.add(this.f_102811_.f_104200_, this.f_102811_.f_104201_,
							this.f_102811_.f_104202_));
			// the hand moved with the aim, so find it again
			hand(this.f_102811_, -1.3F, 9.5F, at);
			// Lerping between unit vectors shortens them, so clubWay is renormalized before
			// rotationTo.
			this.clubWay.normalize();
			face.rotationTo(0.0F, -1.0F, 0.0F, this.clubWay.x, this.clubWay.y,
					this.clubWay.z);
			// hold must run after aim and the second hand call, since it undoes the arm's final
			// rotation.
			hold(this.f_102811_, this.cudgel, at, face);
			this.f_102808_.f_104204_ = Mth.m_14036_(this.f_102808_.f_104204_,
					-STRIKE_YAW, STRIKE_YAW);
			this.f_102808_.f_104203_ = Mth.m_14036_(this.f_102808_.f_104203_,
					STRIKE_PITCH_UP, STRIKE_PITCH_DOWN);
		} else if (aggressive) {
			// right arm forward with the cudgel raised, left arm reaching
			this.f_102811_.f_104203_ = READY_X + 0.05F * Mth.m_14031_(age * 0.1F);
			this.f_102811_.f_104204_ = 0.1F;
			this.f_102811_.f_104205_ = 0.0F;
			this.cudgel.f_104203_ = CUDGEL_READY;
			this.f_102812_.f_104203_ = REACH_X + 0.05F * Mth.m_14031_(age * 0.09F);
			this.f_102812_.f_104204_ = 0.15F;
			this.f_102812_.f_104205_ = 0.0F;
		} else if (act == 1) {
			// patrol: arm swung out, cudgel tipped and knocking on
			// the positive peaks of a sine
			float knock = Mth.m_14031_(age * 0.55F);
			// Negative halves are cut to 0 and the rest raised to the fourth power, so each knock
			// is a short, sharp tip near the sine's peak.
			knock = knock > 0.0F ? knock * knock * knock * knock : 0.0F;
			this.f_102811_.f_104203_ = PATROL_OUT * swingR;
			this.f_102811_.f_104204_ = 0.0F;
			this.f_102811_.f_104205_ = 0.3F;
			// About 0.65 rad past CUDGEL_HANG, tipping the cudgel further while on patrol.
			this.cudgel.f_104203_ = 2.7915928F;
			this.cudgel.f_104205_ = PATROL_CUDGEL + KNOCK * knock;
		}

		// act poses for the left arm only when not striking or aggressive
		if (strike <= 0.0F && !aggressive) {
			if (act == 2) {
				// key check: the left arm eases up now and then, and the
				// keys show in the hand near the top of the raise
				float k = smooth((Mth.m_14031_(age * 0.07F) - 0.1F) / 0.3F);
				this.f_102812_.f_104203_ = Mth.m_14179_(k, this.f_102812_.f_104203_, KEYS_X);
				this.f_102812_.f_104204_ = Mth.m_14179_(k, this.f_102812_.f_104204_, KEYS_IN);
				this.f_102812_.f_104205_ = Mth.m_14179_(k, this.f_102812_.f_104205_, 0.0F);
				if (k > 0.85F) {
					this.handKeys.f_104207_ = true;
					hand(this.f_102812_, 1.0F, 10.0F, at);
					face.rotationZ(0.35F * Mth.m_14031_(age * 2.1F))
							.rotateX(0.25F * Mth.m_14031_(age * 1.7F));
					hold(this.f_102812_, this.handKeys, at, face);
				}
				this.f_102808_.f_104203_ = Mth.m_14179_(k, this.f_102808_.f_104203_, 0.3F);
			} else if (act == 3) {
				// lock turn: left arm held forward, the ring turned over
				// TURN_TICKS ticks since the act began
				this.f_102812_.f_104203_ = LOCK_X + 0.03F * Mth.m_14031_(age * 0.4F);
				this.f_102812_.f_104204_ = LOCK_IN;
				this.f_102812_.f_104205_ = 0.0F;
				this.handKeys.f_104207_ = true;
				hand(this.f_102812_, 1.0F, 10.0F, at);
				// since is clamped by smooth, so the ring stops at TURN after TURN_TICKS ticks and
				// stays there; a negative since leaves it unturned.
				face.rotationZ(TURN * smooth(since / TURN_TICKS))
						.rotateX(-Mth.PI / 2.0F);
				hold(this.f_102812_, this.handKeys, at, face);
				this.f_102808_.f_104203_ = Mth.m_14179_(0.8F, this.f_102808_.f_104203_, 0.35F);
				this.f_102808_.f_104204_ = Mth.m_14036_(this.f_102808_.f_104204_,
						-STRIKE_YAW, STRIKE_YAW) * 0.5F;
			}
		}

		// one key ring shows at a time: in the hand or on the belt
		this.beltKeys.f_104207_ = !this.handKeys.f_104207_;
		float jingle = walkAmount * Math.abs(Mth.m_14031_(age * 0.6F));
		for (int i = 0; i < 3; i++) {
			float fan = -KEY_FAN * (i - 1);
			// hand keys shake only during the key check
			float shake = this.handKeys.f_104207_ && act == 2
					? 0.4F * Mth.m_14031_(age * 2.6F + i * 2.0F) : 0.0F;
			this.beltKey[i].f_104205_ = fan + 0.2F * walkAmount * Mth.m_14031_(age * 0.6F + i * 1.7F);
			this.handKey[i].f_104205_ = fan + shake;
		}
		// the chain hangs down against the arm's rotation
		this.chain[0].f_104203_ = -this.f_102812_.f_104203_ + 0.1F * Mth.m_14031_(age * 0.2F);
		this.chain[0].f_104205_ = -this.f_102812_.f_104205_;

		// flaps follow the legs: the front one the leg swung forward,
		// the back one the leg swung back, both kept hanging straight down
		float hang = -this.f_102810_.f_104203_;
		// Only the forward-swung leg (negative x rotation) pushes the front flap, and only the
		// back-swung leg the back flap; hang cancels the body's tilt so both hang vertically.
		float push = Math.min(0.0F, Math.min(this.f_102813_.f_104203_, this.f_102814_.f_104203_)) + hang;
		this.flapFront.f_104203_ = push;
		this.flapBack.f_104203_ = Math.max(0.0F, Math.max(this.f_102813_.f_104203_, this.f_102814_.f_104203_)) + hang;

		// belt furniture rides with the front flap and swings with the walk
		follow(this.beltKeys, push, -0.18F * jingle);
		this.beltKeys.f_104205_ = 0.1F * walkAmount * Mth.m_14031_(age * 0.6F);
		follow(this.lantern, push, -0.08F * Math.abs(Mth.m_14031_(age * 0.13F)) - 0.12F * jingle);
		this.lamp.f_104205_ = 0.12F * Mth.m_14031_(age * 0.17F);
		// The hat layer copies the head after every head change above.
		this.f_102809_.m_104315_(this.f_102808_);
	}

	/** Rotates a belt part about the flap pivot by `push`, then tilts it by `push + swing`. */
	private void follow(ModelPart part, float push, float swing) {
		PartPose rest = part.m_233566_();
		// The offset from the flap pivot is taken from the rest pose each call, so repeated calls
		// do not accumulate rotation.
		float dy = rest.f_171406_ - FLAP_Y;
		float dz = rest.f_171407_ - FLAP_Z;
		float c = Mth.m_14089_(push);
		float s = Mth.m_14031_(push);
		// Rotates the rest offset (dy, dz) about the x axis through the flap pivot by push, so
		// belt parts move with the front flap.
		part.m_104227_(rest.f_171405_, FLAP_Y + dy * c - dz * s, FLAP_Z + dy * s + dz * c);
		part.f_104203_ = push + swing;
	}

	/** smoothstep on [0, 1] */
	private static float smooth(float x) {
		x = Mth.m_14036_(x, 0.0F, 1.0F);
		return x * x * (3.0F - 2.0F * x);
	}

	/** Model-space position of the point (lx, ly) in the arm's own space. */
	private void hand(ModelPart arm, float lx, float ly, Vector3f out) {
		q.rotationZYX(arm.f_104205_, arm.f_104204_, arm.f_104203_)
				.transform(out.set(lx, ly, 0.0F))
				.add(arm.f_104200_, arm.f_104201_, arm.f_104202_);
	}

	/** Turns the arm so that the point (lx, 10) in its space points toward `target`. */
	private void aim(ModelPart arm, float lx, Vector3f target) {
		v.set(target).sub(arm.f_104200_, arm.f_104201_, arm.f_104202_).normalize();
		float reach = Mth.m_14116_(lx * lx + 10.0F * 10.0F);
		// The acos of v.y scaled by reach/10 gives the pitch that brings the offset point (lx, 10)
		// onto the target direction; the clamp keeps acos defined when the target lies nearly
		// straight up or down, e.g. v.y = 1 with lx = -1 would give about 1.005 before clamping.
		float a = -(float) Math.acos(Mth.m_14036_(v.y * reach / 10.0F, -1.0F, 1.0F));
		arm.f_104203_ = a;
		// The yaw is the target's heading minus the heading the offset point already has after
		// pitching, so a nonzero lx does not swing the hand off the target line.
		arm.f_104204_ = (float) (Mth.m_14136_(v.x, v.z)
				- Mth.m_14136_(lx, 10.0F * Mth.m_14031_(a)));
		arm.f_104205_ = 0.0F;
	}

	/** Places a child of the arm at model-space `pos` with model-space
	 *  orientation `turn`, written back as the part's ZYX euler angles. */
	private void hold(ModelPart arm, ModelPart part, Vector3f pos, Quaternionf turn) {
		// The conjugate of the arm's rotation takes model-space vectors into the arm's own space,
		// so the position and orientation below become relative to the arm.
		q.rotationZYX(arm.f_104205_, arm.f_104204_, arm.f_104203_).conjugate();
		q.transform(v.set(pos).sub(arm.f_104200_, arm.f_104201_, arm.f_104202_));
		part.m_104227_(v.x, v.y, v.z);
		r.set(q).mul(turn);
		r.transform(ex.set(1, 0, 0));
		r.transform(ey.set(0, 1, 0));
		r.transform(ez.set(0, 0, 1));
		// Reads the ZYX euler angles back from the rotated basis vectors; the clamp keeps asin
		// defined when rounding pushes -ex.z just past 1.
		float sinY = Mth.m_14036_(-ex.z, -1.0F, 1.0F);
		float yRot = (float) Math.asin(sinY);
		// Near sinY = ±1 the x and z rotations act about the same axis and atan2 of the tiny
		// remaining components is unstable, so the other branch sets z to 0.
		if (Math.abs(sinY) < 0.9999F) {
			part.m_171327_((float) Mth.m_14136_(ey.z, ez.z), yRot, (float) Mth.m_14136_(ex.y, ex.x));
		} else {
			// gimbal lock: fold the z rotation into x
			part.m_171327_((float) Mth.m_14136_(-ez.y, ey.y), yRot, 0.0F);
		}
	}
}
