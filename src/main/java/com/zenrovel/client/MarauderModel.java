package com.zenrovel.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.zenrovel.entity.MarauderZombie;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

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
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;

/**
 * Marauder zombie with a back frame for a carried block. Empty, the shelf
 * folds up against the frame and a coil hangs on it; loaded, the shelf swings
 * out to hold the block; a dragged block is drawn behind as a sled that both
 * arms reach for.
 */
public class MarauderModel extends HumanoidModel<MarauderZombie> {

    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            new ResourceLocation("zenrovel", "marauder"), "main");

    /** Scale of the carried block, for the renderer. */
    public static final float LOAD_SCALE = 0.625F;
    /** Scale of the dragged block, for the renderer. */
    public static final float BED_SCALE = 0.95F;

    // --- Pivots (pixels) --------------------------------------------------------
    private static final float HIP_Y = 12F;
    private static final float HIP_Z = 0F;
    private static final float LEG_X = 1.9F;
    private static final float TORSO = 12F;
    private static final float SHOULDER_X = 5F;
    private static final float SHOULDER_Y = 2F;

    // --- Body lean and sway -------------------------------------------------------
    private static final float LEAN_EMPTY = 0.2F;
    private static final float LEAN_LOADED = 0.42F;
    // Extra lean with each stride while carrying.
    private static final float LEAN_STEP = 0.05F;
    private static final float BREATH = 0.015F;
    // Roll with each stride (rad), scaled by the load.
    private static final float ROLL = 0.07F;
    // Body drop with each stride under load (px).
    private static final float DROP = 0.8F;

    // The back frame, mounted on the body (pixels, radians).
    private static final float FRAME_Y = 10.5F;
    private static final float FRAME_Z = 2F;
    private static final float FRAME_TILT = 0.45F;
    private static final float RAIL_LEN = 18F;
    private static final float SHELF_H = 10F;
    private static final float SHELF_TILT = -0.05F;
    // Shelf angle holding a carried block (rad).
    private static final float SHELF_DOWN = -0.02000001F;
    // Shelf angle folded up while empty (rad).
    private static final float SHELF_FOLDED = -1.22F;

    // Brace under the loaded shelf.
    private static final float BRACE_Y = 1F;
    private static final float BRACE_Z = 10.5F;
    private static final float BRACE_ANGLE = -0.965F;
    private static final float BRACE_LEN = 12F;

    private static final float LOAD_Y = 0F;
    private static final float LOAD_Z = 6F;
    // Lashing test: sample height and inset within the block.
    private static final float ROPE_AT = 0.3F;
    private static final float ROPE_IN = 0.1F;

    private static final float ARM_BACK_X = 0.7F;
    private static final float ARM_BACK_Z = 0.05F;
    private static final float ARM_SWING = 0.15F;
    // Forward reach of the arm during an attack swing.
    private static final float ARM_REACH = 1.4F;
    private static final float ARM_SPREAD = 0.15F;
    // Head pitch and yaw limits (rad).
    private static final float LOOK_UP = -0.2F;
    private static final float LOOK_UP_LOADED = 0.0F;
    private static final float LOOK_UP_DRAG = 0.15F;
    private static final float LOOK_DOWN = 0.5F;
    private static final float LOOK_DOWN_RAISED = 0.1F;
    private static final float LOOK_SIDE = 1.3F;
    private static final float LOOK_SIDE_LOADED = 0.3F;

    // Ticks to ease between empty and loaded, and the extra lean and stride
    // while dragging.
    private static final float LOAD_EASE = 6F;
    private static final float LEAN_DRAG = 0.54F;
    private static final float LEAN_DRAG_STEP = 0.1F;
    private static final float STRIDE_DRAG = 0.7F;
    // Dragging tilts the legs forward and moves the shoulders back (px).
    private static final float LEG_PUSH = 0.27F;
    private static final float SHOULDER_BACK = 1.8F;

    // --- Sled ---------------------------------------------------------------------
    // Shelf angle while dragging (rad).
    private static final float SHELF_FLAT = -1.57F;

    private static final float BED_Y = 9.3F;
    private static final float BED_Z = 5.2F;
    // Extra distance behind the body (px) until the drag has eased in.
    private static final float BED_SLIDE = 4F;
    // Sled yaw sway with each stride (rad).
    private static final float BED_SWAY = 0.02F;
    // Ground level in model pixels.
    private static final float GROUND = 24F;

    // Hand target on the sled and the arm swing while gripping.
    private static final float GRIP_OUT = 2.1F;
    private static final float GRIP_UP = 0.7F;
    private static final float GRIP_IN = 0F;
    private static final float SWIPE_OUT = 0.3F;
    private static final float ARM_FLING = 1.6F;
    private static final float ARM_REACH_DRAG = 2.1F;
    private static final float REACH_TURN = 0.15F;

    // --- Parts ------------------------------------------------------------------
    private final ModelPart frame;
    private final ModelPart coil;
    private final ModelPart shelf;
    private final ModelPart brace;
    private final ModelPart lashing;

    /**
     * A single model instance poses every marauder, so easing state is kept per entity here. Weak
     * keys let an entry go once its entity is no longer referenced elsewhere.
     */
    private final Map<MarauderZombie, Load> loads = new WeakHashMap<>();

    // Sled pose, set while posing and read by translateToBed.
    private float bedX, bedY, bedZ, bedYaw, bedPitch, bedRoll;
    // Last point computed by bodyPoint or bedPoint.
    private float px, py, pz;

    public MarauderModel(ModelPart root) {
        super(root);
        this.frame = this.f_102810_.m_171324_("frame");
        this.coil = this.frame.m_171324_("coil");
        this.shelf = this.frame.m_171324_("shelf");
        this.brace = this.shelf.m_171324_("brace");
        this.lashing = this.shelf.m_171324_("lashing");
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();

        // --- Humanoid parts ----------------------------------------------------------
        PartDefinition head = root.m_171599_("head", CubeListBuilder.m_171558_()
                .m_171514_(0, 0)
                .m_171481_(-4.0F, -8.0F, -4.0F, 8.0F, 8.0F, 8.0F),
                PartPose.f_171404_);
        // Hat brim sticking out over the face.
        head.m_171599_("brim", CubeListBuilder.m_171558_()
                .m_171514_(32, 11)
                .m_171481_(-4.0F, -5.0F, -7.0F, 8.0F, 1.0F, 3.0F),
                PartPose.f_171404_);

        // Hat crown, inflated over the head.
        root.m_171599_("hat", CubeListBuilder.m_171558_()
                .m_171514_(32, 0)
                .m_171488_(-4.0F, -8.0F, -4.0F, 8.0F, 3.0F, 8.0F, new CubeDeformation(0.5F)),
                PartPose.f_171404_);

        PartDefinition body = root.m_171599_("body", CubeListBuilder.m_171558_()
                .m_171514_(16, 16)
                .m_171481_(-4.0F, 0.0F, -2.0F, 8.0F, TORSO, 4.0F),
                PartPose.f_171404_);

        // The back frame is a child of the body, so it follows the body's lean:
        // two rails joined by two cross bars.
        PartDefinition frame = body.m_171599_("frame", CubeListBuilder.m_171558_()
                .m_171514_(56, 16).m_171481_(-4.0F, -RAIL_LEN, 0.0F, 2.0F, RAIL_LEN, 2.0F)
                .m_171480_().m_171514_(56, 16).m_171481_(2.0F, -RAIL_LEN, 0.0F, 2.0F, RAIL_LEN, 2.0F)
                // Lower cross bar.
                .m_171555_(false).m_171514_(0, 50).m_171481_(-4.0F, -3.0F, 2.0F, 8.0F, 1.0F, 1.0F)
                // Upper cross bar.
                .m_171514_(0, 50).m_171481_(-4.0F, -11.0F, 2.0F, 8.0F, 1.0F, 1.0F),
                PartPose.m_171423_(0.0F, FRAME_Y, FRAME_Z, -FRAME_TILT, 0.0F, 0.0F));
        // Rope coil hanging on the frame, shown while empty.
        frame.m_171599_("coil", CubeListBuilder.m_171558_()
                .m_171514_(20, 52)
                .m_171481_(-2.0F, 0.0F, 0.0F, 4.0F, 4.0F, 2.0F),
                PartPose.m_171419_(0.0F, -RAIL_LEN + 8F, 3F));

        // Shelf hinged on the frame: folded up while empty, swung out under a load.
        PartDefinition shelf = frame.m_171599_("shelf", CubeListBuilder.m_171558_()
                // Side rails.
                .m_171514_(0, 32).m_171481_(-6.0F, 0.0F, 0.0F, 2.0F, 2.0F, 11.0F)
                .m_171480_().m_171514_(0, 32).m_171481_(4.0F, 0.0F, 0.0F, 2.0F, 2.0F, 11.0F)
                // Front bar.
                .m_171555_(false).m_171514_(0, 50).m_171481_(-4.0F, 0.0F, 10.0F, 8.0F, 1.0F, 1.0F),
                PartPose.m_171423_(0.0F, -SHELF_H, FRAME_Z, SHELF_FOLDED, 0.0F, 0.0F));

        // Brace struts under the shelf, shown while carrying.
        shelf.m_171599_("brace", CubeListBuilder.m_171558_()
                .m_171514_(56, 36).m_171481_(-3.5F, 0.0F, -1.0F, 1.0F, BRACE_LEN, 2.0F)
                .m_171480_().m_171514_(56, 36).m_171481_(2.5F, 0.0F, -1.0F, 1.0F, BRACE_LEN, 2.0F),
                PartPose.m_171423_(0.0F, BRACE_Y, BRACE_Z, BRACE_ANGLE, 0.0F, 0.0F));

        // Ropes over the load, shown when the block can be lashed.
        shelf.m_171599_("lashing", CubeListBuilder.m_171558_()
                // Side ropes.
                .m_171514_(34, 32).m_171481_(-6.0F, -3.5F, 1.0F, 1.0F, 1.0F, 10.0F)
                .m_171480_().m_171514_(34, 32).m_171481_(5.0F, -3.5F, 1.0F, 1.0F, 1.0F, 10.0F)
                // Front rope.
                .m_171555_(false).m_171514_(0, 48).m_171481_(-6.0F, -3.5F, 11.0F, 12.0F, 1.0F, 1.0F),
                PartPose.f_171404_);

        root.m_171599_("right_arm", CubeListBuilder.m_171558_()
                .m_171514_(40, 16).m_171481_(-3.0F, -2.0F, -2.0F, 4.0F, 12.0F, 4.0F),
                PartPose.m_171419_(-SHOULDER_X, SHOULDER_Y, 0.0F));
        root.m_171599_("left_arm", CubeListBuilder.m_171558_()
                .m_171514_(40, 16).m_171480_().m_171481_(-1.0F, -2.0F, -2.0F, 4.0F, 12.0F, 4.0F),
                PartPose.m_171419_(SHOULDER_X, SHOULDER_Y, 0.0F));

        root.m_171599_("right_leg", CubeListBuilder.m_171558_()
                .m_171514_(0, 16).m_171481_(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F),
                PartPose.m_171419_(-LEG_X, HIP_Y, HIP_Z));
        root.m_171599_("left_leg", CubeListBuilder.m_171558_()
                .m_171514_(0, 16).m_171480_().m_171481_(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F),
                PartPose.m_171419_(LEG_X, HIP_Y, HIP_Z));

        return LayerDefinition.m_171565_(mesh, 64, 64);
    }

    @Override
    public void m_6973_(MarauderZombie marauder, float limbSwing, float limbSwingAmount,
            float ageInTicks, float netHeadYaw, float headPitch) {
        super.m_6973_(marauder, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);

        BlockState carried = marauder.getCarriedBlock();
        boolean loaded = carried != null;
        Load load = memory(marauder, carried, ageInTicks);

        // laden is the eased load amount in 0..1. drag and push split it so that drag + push == laden,
        // and one of the two is always zero.
        float laden = smooth(load.k); // eased load amount
        float drag = load.drag ? laden : 0.0F; // share dragged behind
        float push = laden - drag; // share carried on the back

        // effort is |cos(phase)| scaled by limbSwingAmount. It peaks twice per stride cycle, once
        // for each foot.
        float phase = limbSwing * 0.6662F;
        float effort = Mth.m_14154_(Mth.m_14089_(phase)) * limbSwingAmount;

        // --- Arms: zombie pose, pulled back while carrying ---------------------------
        AnimationUtils.m_102102_(this.f_102812_, this.f_102811_,
                marauder.m_5912_(), this.f_102608_, ageInTicks);
        // The arms are spread apart after the zombie pose is applied, so the spread stays in place
        // whether or not the arms are raised.
        this.f_102811_.f_104204_ += ARM_SPREAD;
        this.f_102812_.f_104204_ -= ARM_SPREAD;
        float thrust = Mth.m_14031_(this.f_102608_ * (float) Math.PI);
        float shove = ARM_REACH * thrust;
        if (push > 0.0F) {
            float tuck = ARM_SWING * Mth.m_14089_(phase) * limbSwingAmount;
            // The right arm also takes the attack shove, pitching forward by up to ARM_REACH at
            // mid-swing.
            this.f_102811_.f_104203_ = Mth.m_14179_(push, this.f_102811_.f_104203_, ARM_BACK_X - tuck - shove);
            this.f_102812_.f_104203_ = Mth.m_14179_(push, this.f_102812_.f_104203_, ARM_BACK_X + tuck);
            this.f_102811_.f_104204_ = Mth.m_14179_(push, this.f_102811_.f_104204_, 0.0F);
            this.f_102812_.f_104204_ = Mth.m_14179_(push, this.f_102812_.f_104204_, 0.0F);
            this.f_102811_.f_104205_ = Mth.m_14179_(push, this.f_102811_.f_104205_, ARM_BACK_Z);
            this.f_102812_.f_104205_ = Mth.m_14179_(push, this.f_102812_.f_104205_, -ARM_BACK_Z);
        }

        // --- Legs: damped and tilted forward while dragging ---------------------------
        float legDrag = 1.0F - drag * 0.3F;
        this.f_102813_.f_104203_ = this.f_102813_.f_104203_ * legDrag + drag * LEG_PUSH;
        this.f_102814_.f_104203_ = this.f_102814_.f_104203_ * legDrag + drag * LEG_PUSH;

        // --- Body: lean into the load + breathing + stride ----------------------------
        float carry = LEAN_EMPTY + push * (LEAN_LOADED - LEAN_EMPTY)
                + drag * (LEAN_DRAG - LEAN_EMPTY);
        float pitch = carry
                + (push * LEAN_STEP + drag * LEAN_DRAG_STEP) * effort
                + BREATH * Mth.m_14031_(ageInTicks * 0.1F);
        float roll = laden * ROLL * Mth.m_14031_(phase) * limbSwingAmount;
        float dip = laden * DROP * effort;

        this.f_102810_.f_104203_ = pitch;
        this.f_102810_.f_104205_ = roll;
        // The body position must be zeroed before bodyPoint. bodyPoint adds the current position,
        // and the offset is solved against a body at the origin.
        this.f_102810_.f_104200_ = 0.0F;
        this.f_102810_.f_104201_ = 0.0F;
        this.f_102810_.f_104202_ = 0.0F;

        // --- Keep the hips in place while the body leans about them -------------------
        bodyPoint(0.0F, TORSO, 0.0F);
        this.f_102810_.f_104200_ = -px;
        this.f_102810_.f_104201_ = TORSO + dip - py;
        this.f_102810_.f_104202_ = 0.0F - pz;

        // The head takes the body offset so it stays on the neck. The hat copies the head
        // afterwards, so it must come after the head is final.
        this.f_102808_.f_104200_ = this.f_102810_.f_104200_;
        this.f_102808_.f_104201_ = this.f_102810_.f_104201_;
        this.f_102808_.f_104202_ = this.f_102810_.f_104202_;
        // While the arms are raised and under load, the downward pitch limit shrinks toward
        // LOOK_DOWN_RAISED.
        float down = marauder.m_5912_() ? Mth.m_14179_(laden, LOOK_DOWN_RAISED, LOOK_DOWN) : LOOK_DOWN;
        this.f_102808_.f_104203_ = Mth.m_14036_(this.f_102808_.f_104203_,
                Mth.m_14179_(laden, LOOK_UP, load.drag ? LOOK_UP_DRAG : LOOK_UP_LOADED), down);
        // Head turn narrows under load.
        float glance = Mth.m_14179_(laden, LOOK_SIDE, LOOK_SIDE_LOADED);
        this.f_102808_.f_104204_ = Mth.m_14036_(this.f_102808_.f_104204_, -glance, glance);
        this.f_102808_.f_104205_ = -0.5F * roll;
        this.f_102809_.m_104315_(this.f_102808_);

        // --- Shoulders follow the leaning body ---------------------------------------
        bodyPoint(-SHOULDER_X, SHOULDER_Y, drag * SHOULDER_BACK);
        this.f_102811_.f_104200_ = px;
        this.f_102811_.f_104201_ = py;
        this.f_102811_.f_104202_ = pz;
        bodyPoint(SHOULDER_X, SHOULDER_Y, drag * SHOULDER_BACK);
        this.f_102812_.f_104200_ = px;
        this.f_102812_.f_104201_ = py;
        this.f_102812_.f_104202_ = pz;

        // --- Legs stay at the hips -----------------------------------------------------
        this.f_102813_.f_104200_ = -LEG_X;
        this.f_102813_.f_104201_ = HIP_Y + dip;
        this.f_102813_.f_104202_ = 0.0F;
        this.f_102814_.f_104200_ = LEG_X;
        this.f_102814_.f_104201_ = HIP_Y + dip;
        this.f_102814_.f_104202_ = 0.0F;

        // --- Sled: hang it behind the body and pitch it down to the ground ------------
        bodyPoint(0.0F, BED_Y, BED_Z + (1.0F - drag) * BED_SLIDE);
        bedX = px;
        bedY = py;
        bedZ = pz;
        bedYaw = this.f_102810_.f_104204_ + BED_SWAY * Mth.m_14031_(phase) * limbSwingAmount;
        bedRoll = roll;
        // GROUND is ground level in pixels, and each unit returned by bedGround raises the floor by 16
        // px. The argument ageInTicks minus the tick count is the fraction of the current tick.
        float floor = GROUND - 16.0F * marauder.bedGround(ageInTicks - marauder.f_19797_);
        // half is how far a corner 7.6 px off the centre line rises when the sled is rolled. It is
        // zero with no roll.
        float half = 7.6F * Mth.m_14154_(Mth.m_14031_(bedRoll));
        // Pitch so the sled's far end rests on the ground.
        float span = 30.4F;
        // This takes the angle whose sine is the floor's drop over the distance to the far corner.
        // The clamp keeps asin defined when the floor is farther away than that distance.
        float keep = (float) Math.asin(Mth.m_14036_(
                (floor - bedY) / Mth.m_14116_(half * half + span * span), -1.0F, 1.0F));
        // With no roll, floor 24 and bedY 9.3: keep = asin(14.7 / 30.4) ≈ 0.505, so bedPitch ≈
        // -0.505 rad.
        bedPitch = (float) Mth.m_14136_(half, span) - keep;

        // --- Grip: both hands reach for the sled while dragging -----------------------
        if (drag > 0.0F) {
            // Only the right arm takes the attack thrust, so one hand lets go to swing while the
            // other keeps hold.
            grip(this.f_102811_, -1.0F, drag, thrust);
            grip(this.f_102812_, 1.0F, drag, 0.0F);
        }

        // Shelf: out under a carried block, folded while empty, swung down for a drag.
        this.shelf.f_104203_ = loaded && !load.drag
                ? SHELF_DOWN : Mth.m_14179_(laden, SHELF_FOLDED, load.drag ? SHELF_FLAT : SHELF_DOWN);
        // The brace shows only under a carried block, and the coil only while nothing is carried.
        this.brace.f_104207_ = loaded && !load.drag;
        this.lashing.f_104207_ = loaded && load.lashed;
        this.coil.f_104207_ = !loaded;
    }

    // --- Pose transforms for rendering the carried block -------------------------

    /** Moves the pose onto the shelf, where the carried block sits. */
    public void translateToLoad(PoseStack pose) {
        this.f_102810_.m_104299_(pose);
        this.frame.m_104299_(pose);
        this.shelf.m_104299_(pose);
        // The block sits 6 px out along the shelf. It is then flipped 180° about X, because model
        // space has y pointing down, and shifted by half its scaled size so it is centred on the
        // shelf.
        pose.m_252880_(0.0F, LOAD_Y / 16.0F, LOAD_Z / 16.0F);
        pose.m_252781_(Axis.f_252529_.m_252961_((float) Math.PI));
        pose.m_252880_(-0.5F * LOAD_SCALE, 0.0F, -0.5F * LOAD_SCALE);
    }

    /** Moves the pose onto the dragged sled. */
    public void translateToBed(PoseStack pose) {
        // Pixels are converted to blocks. The rotation order yaw, pitch, roll matches the order
        // bedPoint undoes, so the grip targets land on the rendered sled.
        pose.m_252880_(this.bedX / 16.0F, this.bedY / 16.0F, this.bedZ / 16.0F);
        pose.m_252781_(Axis.f_252436_.m_252961_(this.bedYaw));
        pose.m_252781_(Axis.f_252529_.m_252961_(this.bedPitch));
        pose.m_252781_(Axis.f_252403_.m_252961_(this.bedRoll));
        pose.m_252781_(Axis.f_252529_.m_252961_((float) Math.PI));
        // The block is centred across the sled, with its full scaled length extending from the
        // anchor.
        pose.m_252880_(-0.5F * BED_SCALE, 0.0F, -BED_SCALE);
    }

    /** Moves the pose to the anvil spot behind the body at ground level, upside down. */
    public void translateToAnvil(PoseStack pose, MarauderZombie marauder, float partialTick) {
        // The anvil spot is 1.1 blocks behind, at the same floor height as the sled.
        pose.m_252880_(0.0F, (GROUND - 16.0F * marauder.bedGround(partialTick)) / 16.0F, 8.8F / 8.0F);
        pose.m_252781_(Axis.f_252529_.m_252961_((float) Math.PI));
        pose.m_252880_(-0.5F, 0.0F, -0.5F);
    }

    /**
     * Turns facing blocks north and attached blocks to the floor, so a carried
     * block always displays the same way.
     */
    public static BlockState displayState(BlockState state) {
        // Only states that have these properties are changed; anything else is returned as given.
        if (state.m_61138_(BlockStateProperties.f_61374_)) {
            state = state.m_61124_(BlockStateProperties.f_61374_, Direction.NORTH);
        }
        if (state.m_61138_(BlockStateProperties.f_61376_)) {
            state = state.m_61124_(BlockStateProperties.f_61376_, AttachFace.FLOOR);
        }
        return state;
    }

    // --- Internals ---------------------------------------------------------------

    /** Per-entity load state, eased on the entity's age. */
    private Load memory(MarauderZombie marauder, @Nullable BlockState carried, float ageInTicks) {
        boolean loaded = carried != null;
        Load load = this.loads.get(marauder);
        if (load == null) {
            load = new Load();
            // A newly seen entity starts at its settled value, so one first rendered mid-carry
            // does not animate the pickup.
            load.k = loaded ? 1.0F : 0.0F;
            load.age = ageInTicks;
            this.loads.put(marauder, load);
        }
        // Elapsed time comes from the entity's own age. If it is zero or negative (the same frame
        // posed twice, or age going backwards), k is left as it was rather than pushed past its
        // range.
        float elapsed = ageInTicks - load.age;
        load.age = ageInTicks;
        if (elapsed > 0.0F) {
            load.k = loaded
                    ? Math.min(1.0F, load.k + elapsed / LOAD_EASE)
                    : Math.max(0.0F, load.k - elapsed / LOAD_EASE);
        }
        // This is a reference comparison, so the flags are recomputed only when a different state
        // instance is carried.
        if (carried != load.state) {
            load.state = carried;
            // drag is left as it was when the block is dropped. The unload then eases out of the
            // same mode (sled or shelf) it was in.
            if (carried != null) {
                load.drag = MarauderZombie.dragged(carried);
            }
            // Lashing applies only to a block carried on the back, never to a dragged one.
            load.lashed = carried != null && !load.drag && lashable(carried);
        }
        return load;
    }

    /** True if the block's collision covers all four corners at rope height. */
    private static boolean lashable(BlockState state) {
        // The shape is taken at the origin in an empty world, so shapes that depend on their
        // neighbours come out in their standalone form.
        List<AABB> boxes = state.m_60812_(EmptyBlockGetter.INSTANCE, BlockPos.f_121853_).m_83299_();
        // Corners are sampled 0.1 in from each edge at height 0.3. A block with an empty collision
        // shape is never lashable.
        return solidAt(boxes, ROPE_IN, ROPE_IN) && solidAt(boxes, 1.0F - ROPE_IN, ROPE_IN)
                && solidAt(boxes, ROPE_IN, 1.0F - ROPE_IN) && solidAt(boxes, 1.0F - ROPE_IN, 1.0F - ROPE_IN);
    }

    private static boolean solidAt(List<AABB> boxes, float x, float z) {
        for (AABB box : boxes) {
            // This is a containment test on the boxes of a unit block, with coordinates in 0..1.
            if (box.m_82393_(x, ROPE_AT, z)) {
                return true;
            }
        }
        return false;
    }

    /** Transforms a point by the body's rotation and position into px/py/pz. */
    private void bodyPoint(float x, float y, float z) {
        // The rotation is applied as pitch, then yaw, then roll, matching how the body part is
        // posed, so the points returned follow the rendered body.
        float cx = Mth.m_14089_(this.f_102810_.f_104203_), sx = Mth.m_14031_(this.f_102810_.f_104203_);
        float cy = Mth.m_14089_(this.f_102810_.f_104204_), sy = Mth.m_14031_(this.f_102810_.f_104204_);
        float cz = Mth.m_14089_(this.f_102810_.f_104205_), sz = Mth.m_14031_(this.f_102810_.f_104205_);
        // Pitch, then yaw, then roll.
        float y1 = y * cx - z * sx;
        float z1 = y * sx + z * cx;
        float x2 = x * cy + z1 * sy;
        float z2 = z1 * cy - x * sy;
        px = this.f_102810_.f_104200_ + (x2 * cz - y1 * sz);
        py = this.f_102810_.f_104201_ + (x2 * sz + y1 * cz);
        pz = this.f_102810_.f_104202_ + z2;
    }

    /** Transforms a point by the sled's roll, pitch and yaw and its position into px/py/pz. */
    private void bedPoint(float x, float y, float z) {
        // Rotations are applied as roll, then pitch, then yaw, the reverse of the order in
        // translateToBed.
        float cr = Mth.m_14089_(this.bedRoll), sr = Mth.m_14031_(this.bedRoll);
        float cp = Mth.m_14089_(this.bedPitch), sp = Mth.m_14031_(this.bedPitch);
        float cy = Mth.m_14089_(this.bedYaw), sy = Mth.m_14031_(this.bedYaw);
        float x1 = x * cr - y * sr;
        float y1 = x * sr + y * cr;
        float y2 = y1 * cp - z * sp;
        float z2 = y1 * sp + z * cp;
        px = this.bedX + (x1 * cy + z2 * sy);
        py = this.bedY + y2;
        pz = this.bedZ + (z2 * cy - x1 * sy);
    }

    /** Turns an arm toward its side of the sled, blended in by k. */
    private void grip(ModelPart arm, float side, float k, float thrust) {
        bedPoint(side * 9.7F, -GRIP_UP, GRIP_IN);
        // The target is shifted by one pixel toward the body before aiming. Its offset from the
        // arm's pivot then gives the aim.
        float dx = px - side - arm.f_104200_;
        float dy = py - arm.f_104201_;
        float dz = pz - arm.f_104202_;
        // reach is the horizontal distance only. Combined with dy in atan2, it gives the downward
        // pitch that points an arm, which hangs along +y, at the target.
        float reach = Mth.m_14116_(dx * dx + dz * dz);
        // k(1 - k) is zero at both ends and peaks at 0.25 when k is 0.5. The arm therefore flings
        // out by up to 0.4 rad mid-transition and settles on the grip.
        float fling = -side * ARM_FLING * k * (1.0F - k);
        arm.f_104203_ = Mth.m_14179_(k, arm.f_104203_, (float) Mth.m_14136_(reach, dy) - thrust * ARM_REACH_DRAG);
        arm.f_104204_ = Mth.m_14179_(k, arm.f_104204_, (float) Mth.m_14136_(dx, dz) * (1.0F - thrust * REACH_TURN));
        // fling is added outside the blend, so it applies even while k is small.
        arm.f_104205_ = Mth.m_14179_(k, arm.f_104205_, -side * SWIPE_OUT * thrust) + fling;
    }

    /** Smoothstep of k clamped to 0..1. */
    private static float smooth(float k) {
        k = Mth.m_14036_(k, 0.0F, 1.0F);
        // Examples: k = 0.5 gives 0.5, and k = 0.25 gives 0.15625. The slope is zero at both ends,
        // so easing starts and stops without a jolt.
        return k * k * (3.0F - 2.0F * k);
    }

    private static final class Load {
        float k, age;
        @Nullable BlockState state;
        boolean drag, lashed;
    }
}
