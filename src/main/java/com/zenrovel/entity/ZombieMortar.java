package com.zenrovel.entity;

import com.zenrovel.SZConfig;
import com.zenrovel.horde.WarnRing;
import com.zenrovel.hunter.BallistaBolt;
import com.zenrovel.hunter.MortarBlast;
import com.zenrovel.hunter.MortarShell;
import com.zenrovel.hunter.SoulBurn;
import com.zenrovel.merc.Mercenary;
import com.zenrovel.nest.HomeRegistry;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestAccess;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.raid.Raid;
import com.zenrovel.nest.raid.RaidDirector;
import com.zenrovel.nest.raid.RaidMortar;
import com.zenrovel.nest.raid.RaidStage;
import com.zenrovel.nest.raid.RaidView;
import com.zenrovel.nest.village.Captives;
import com.zenrovel.registry.ModSounds;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.animal.SnowGolem;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The zombie mortar: a wheeled gun that two haulers tow by ropes while an aimer and a loader serve
 * it. During a raid assault it lobs {@link MortarShell}s at targets around the raided base and marks
 * each impact with a warning ring. Only ballista bolts, mortar blasts and soul burn hurt it fully;
 * players and mercenaries chip it one point per hit.
 */
public class ZombieMortar extends LivingEntity implements Enemy {

    // SynchedEntityData: rope partners (entity ids, -1 none), shells-left mirror.
    private static final EntityDataAccessor<Integer> HAULER_A = SynchedEntityData.m_135353_(
            ZombieMortar.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> HAULER_B = SynchedEntityData.m_135353_(
            ZombieMortar.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Byte> SHELLS = SynchedEntityData.m_135353_(
            ZombieMortar.class, EntityDataSerializers.f_135027_);

    /** Entity event id that plays the recoil on clients. */
    public static final byte RECOIL = 72;

    // ── Hauler geometry: each hauler pulls from its own rope anchor ahead of the frame ──
    /** Rope anchor distance ahead of the centre. */
    public static final double TIP = 1.6;
    /** Sideways offset of each rope anchor. */
    public static final double TIP_SIDE = 0.45;
    /** Max distance from a mob to ITS tip anchor for it to count as pulling. */
    public static final double HOLD = 2.5;

    // ── Crew posts around the frame ──
    public static final double BACK = 1.35;
    public static final double BOX_SIDE = 1.2;
    public static final double MUZZLE_PLACE = 1.2;
    /** Crew counts as at the gun inside this distance, horizontally and vertically. */
    public static final double CREW_NEAR = 3.0;

    /** Targets must stand within the raid extent plus this margin of the raid target. */
    public static final double BASE_MARGIN = 8.0;

    /** Engagement band (horizontal distance from the gun). */
    public static final double RANGE_MIN = 16.0;
    public static final double RANGE_MAX = 48.0;

    /** Players this close to the gun or the impact get the incoming warning. */
    public static final double TELL_RANGE = 48.0;
    public static final int STILL_TICKS = 20;
    public static final int BRAIN_EVERY = 5;
    public static final int RETRY = 40;

    /** Cart turn limit, deg/tick. */
    public static final float TURN = 5.0F;
    /** Crew slew rate turning the barrel at a target (deg/tick). */
    public static final float AIM_TURN = 8.0F;

    public static final double MAX_PACE = 0.3;
    public static final double MAX_DROP = 3.0;

    // ── Elevation solve ──
    public static final float MIN_ARC = 55.0F;
    public static final float MAX_ARC = 85.0F;
    public static final float ARC_STEP = 5.0F;
    public static final double MIN_SPEED = 0.2;
    public static final double MAX_SPEED = 4.0;

    // ── Validation hooks ──
    public static boolean testMuster = true;
    @Nullable
    public static int[] testStand;
    /** [min, max] engagement range override. */
    @Nullable
    public static double[] testRange;
    /** Fixed fire delay override; -1 uses the config. */
    public static int testPause = -1;
    /** Sim bookkeeping: shells fired, broken, fallen apart, refused steps, shells loaded. */
    public static int testShots;
    public static int testBroken;
    public static int testFellApart;
    public static int testRefused;
    public static int testLoads;
    /** The last aim point the crew shot at. */
    @Nullable
    public static Vec3 testAim;

    /** Server-side state, saved with the entity. */
    private int nestId = -1;
    private int raidId = -1;
    private final List<UUID> haulers = new ArrayList<>(2);
    @Nullable
    private UUID aimer;
    @Nullable
    private UUID loader;
    private boolean loaded;
    private boolean orphan;
    private boolean spotTried;
    private long nextShot;
    /**
     * Starts far in the past, so a fresh cart counts as still at once.
     */
    private int lastMoved = -1000;
    /** The target the crew is laying on (cleared on a shot or a loss). */
    @Nullable
    private UUID aim;
    /** Bearing the barrel must reach before the shot goes. */
    private float aimYaw;

    // ── Client-side visuals ──
    public int recoil;
    public float wheel;
    public float wheelO;

    public ZombieMortar(EntityType<? extends ZombieMortar> type, Level level) {
        super(type, level);
        // Lets the cart roll up one-block steps.
        this.m_274367_(1.0F);
        if (this.m_21051_(Attributes.f_22276_) != null) {
            // The config health replaces the default of 40, and the cart spawns at full health.
            this.m_21051_(Attributes.f_22276_).m_22100_(SZConfig.zombieMortarHealth());
            this.m_21153_(this.m_21233_());
        }
        this.m_146926_(MIN_ARC); // the barrel idles at the lowest elevation
    }

    public static AttributeSupplier.Builder createAttributes() {
        return LivingEntity.m_21183_()
                .m_22268_(Attributes.f_22276_, 40.0)
                .m_22268_(Attributes.f_22278_, 1.0)
                .m_22268_(Attributes.f_22279_, 0.0);
    }

    /**
     * Resets every static test hook and counter; all carts share them.
     */
    public static void clear() {
        testStand = null;
        testRange = null;
        testPause = -1;
        testShots = 0;
        testBroken = 0;
        testFellApart = 0;
        testRefused = 0;
        testLoads = 0;
        testAim = null;
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // -1 marks an empty rope for the renderer.
        this.f_19804_.m_135372_(HAULER_A, -1);
        this.f_19804_.m_135372_(HAULER_B, -1);
        this.f_19804_.m_135372_(SHELLS, (byte) 0);
    }

    public void raid(int nest, int raid) {
        this.nestId = nest;
        this.raidId = raid;
    }

    public int nestId() {
        return nestId;
    }

    public int raidId() {
        return raidId;
    }

    /** The crew as recruited: haulers in rope order plus the two posts (null when unmanned). */
    public void crew(List<UUID> haulers, @Nullable UUID aimer, @Nullable UUID loader) {
        this.haulers.clear();
        // Only the first two haulers are kept. List position picks the anchor: index 0 pulls from
        // the left tip, index 1 from the right.
        this.haulers.addAll(haulers.subList(0, Math.min(2, haulers.size())));
        this.aimer = aimer;
        this.loader = loader;
    }

    public boolean loaded() {
        return loaded;
    }

    /** A loader finished heaving a shell in. */
    public void load() {
        if (!this.loaded) {
            this.loaded = true;
            testLoads++;
        }
    }

    public int shells() {
        return this.f_19804_.m_135370_(SHELLS);
    }

    /** Has the cart sat still ({@link #lastMoved}) long enough to shoot. */
    public boolean still() {
        return this.f_19797_ - this.lastMoved >= STILL_TICKS;
    }

    /** May a shell be heaved in right now: not loaded, shells left, gun still, crewed and alive. */
    public boolean wantsShell() {
        // The same gate a loader must pass: a loaded, empty, moving, orphaned or dead gun takes no
        // shell.
        return !this.loaded && this.shells() > 0 && still() && !this.orphan && this.m_6084_();
    }

    public boolean orphan() {
        return orphan;
    }

    /** Crew lost for good: loading and aiming stop. */
    public void letGo() {
        // letGo does not touch the ropes; orphan() below also clears them and may remove the cart.
        this.orphan = true;
        this.loaded = false;
        this.aim = null;
    }

    @Nullable
    public static ZombieMortar spawnTrain(ServerLevel level, Nest n, Raid r, Vec3 at, float yaw) {
        return RaidMortar.spawnTrain(level, n, r, at, yaw);
    }

    // ── Geometry in the cart's frame: forward follows the body yaw ──

    public Vec3 forward() {
        float yr = this.m_146908_() * 0.017453292F;
        return new Vec3(-Mth.m_14031_(yr), 0.0, Mth.m_14089_(yr));
    }

    /** The axis pointing to the cart's left. */
    public Vec3 left() {
        Vec3 f = forward();
        // Forward turned a quarter to the left. Yaw 0 gives forward (0, 0, 1) and left (1, 0, 0).
        return new Vec3(f.f_82481_, 0.0, -f.f_82479_);
    }

    public Vec3 tip(int which) {
        // Anchor 0 sits TIP_SIDE to the left, and any other index the same distance to the right.
        return this.m_20182_().m_82549_(forward().m_82490_(TIP))
                .m_82549_(left().m_82490_(which == 0 ? TIP_SIDE : -TIP_SIDE));
    }

    public Vec3 backSpot() {
        return this.m_20182_().m_82546_(forward().m_82490_(BACK));
    }

    /** Crew post beside the frame, slightly behind the centre. */
    public Vec3 boxSpot() {
        return this.m_20182_().m_82549_(left().m_82490_(BOX_SIDE)).m_82546_(forward().m_82490_(0.4));
    }

    /** Crew post beside the frame, slightly ahead of the centre. */
    public Vec3 muzzleSpot() {
        return this.m_20182_().m_82549_(forward().m_82490_(0.3)).m_82549_(left().m_82490_(MUZZLE_PLACE));
    }

    /** Height of the barrel pivot above the feet. */
    public static final double PIVOT_Y = 1.06;
    /** Tube length from the pivot to the muzzle. */
    public static final double TUBE = 0.75;

    public Vec3 muzzle() {
        // Muzzle position from the head yaw and the barrel pitch.
        float yr = this.m_6080_() * 0.017453292F;
        float er = this.m_146909_() * 0.017453292F;
        double flat = Math.cos(er) * TUBE;
        return this.m_20182_().m_82520_(
                -Mth.m_14031_(yr) * flat, PIVOT_Y + Math.sin(er) * TUBE, Mth.m_14089_(yr) * flat);
    }

    public int ropeTo(int which) {
        return this.f_19804_.m_135370_(which == 0 ? HAULER_A : HAULER_B);
    }

    // ── The tow ──

    @Override
    public void m_8107_() { // set the tow velocity before the vanilla movement step applies it
        if (this.m_9236_() instanceof ServerLevel level && this.m_6084_()) {
            Vec3 tow = tow(level);
            Vec3 v = this.m_20184_();
            // Only the horizontal motion is replaced; the vertical velocity is kept so the cart
            // still falls and settles.
            this.m_20334_(tow.f_82479_, v.f_82480_, tow.f_82481_);
            // lastMoved advances only on a real tow step, and still() then needs STILL_TICKS of
            // rest before loading or firing.
            if (tow.m_82556_() > 1.0E-6) {
                this.lastMoved = this.f_19797_;
            }
        }
        super.m_8107_();
    }

    /** The haulers currently at the ropes: alive, not riding, and within HOLD of their anchor. */
    public List<Mob> holders(ServerLevel level) {
        List<Mob> out = new ArrayList<>(2);
        for (int which = 0; which < this.haulers.size(); which++) {
            // A hauler counts only while alive, unmounted and within HOLD of its own anchor.
            if (level.m_8791_(this.haulers.get(which)) instanceof Mob m && m.m_6084_() && !m.m_20159_()
                    && flat(m.m_20182_(), tip(which)) <= HOLD) {
                out.add(m);
            }
        }
        return out;
    }

    /**
     * One tow step toward the haulers' average position: the frame turns toward them at TURN
     * deg/tick and follows at their pace, capped at MAX_PACE. A single hauler pulls at half pace.
     */
    private Vec3 tow(ServerLevel level) {
        List<Mob> holding = holders(level);
        if (holding.isEmpty()) {
            return Vec3.f_82478_;
        }
        double mx = 0.0;
        double mz = 0.0;
        double pace = 0.0;
        for (Mob m : holding) {
            mx += m.m_20185_();
            mz += m.m_20189_();
            pace = Math.max(pace, Math.sqrt((m.m_20185_() - m.f_19854_) * (m.m_20185_() - m.f_19854_)
                    + (m.m_20189_() - m.f_19856_) * (m.m_20189_() - m.f_19856_)));
        }
        mx /= holding.size();
        mz /= holding.size();
        double dx = mx - this.m_20185_();
        double dz = mz - this.m_20189_();
        double d = Math.sqrt(dx * dx + dz * dz);
        // The haulers stand on the cart's centre, so there is no direction to pull.
        if (d < 1.0E-3) {
            return Vec3.f_82478_;
        }
        // Converts atan2 to the yaw convention used by forward(). A target due +z gives atan2 =
        // 90°, and 90 − 90 = 0; yaw 0 faces (0, 0, 1).
        float want = (float) (Mth.m_14136_(dz, dx) * 57.2957763671875) - 90.0F;
        float face = Mth.m_14148_(this.m_146908_(), want, TURN);
        this.m_146922_(face);
        this.m_5618_(face);
        // Stop once the cart trails the haulers by the rope length.
        double behind = d - (holding.size() < 2 ? Math.hypot(TIP, TIP_SIDE) : TIP);
        if (behind <= 0.05) {
            return Vec3.f_82478_;
        }
        // The step never overshoots the rope length and never exceeds MAX_PACE. When the cart
        // trails by more than 0.6, +0.03 over the fastest hauler's pace lets it catch up.
        double step = Math.min(behind, Math.min(MAX_PACE, pace + (behind > 0.6 ? 0.03 : 0.0)));
        if (holding.size() < 2) {
            step *= 0.5;
        }
        if (step < 1.0E-3) {
            return Vec3.f_82478_;
        }
        // The terrain test looks at least half a block ahead, so tiny steps do not creep onto a
        // bad footprint one sliver at a time.
        double look = Math.max(step, 0.5);
        if (!mayRoll(level, this.m_20182_().m_82520_(dx / d * look, 0.0, dz / d * look))) {
            testRefused++;
            return Vec3.f_82478_;
        }
        return new Vec3(dx / d * step, 0.0, dz / d * step);
    }

    /** Whether the cart may roll to {@code to}: the footprint must be loaded, free of hot blocks and
     *  of fluid at or below the axle, and solid ground must lie within four blocks below. */
    public static boolean mayRoll(ServerLevel level, Vec3 to) {
        BlockPos feet = BlockPos.m_274446_(to);
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                // A 3×3 grid of sample columns spaced 0.8 apart around the destination stands in
                // for the cart's footprint.
                BlockPos at = BlockPos.m_274561_(to.f_82479_ + dx * 0.8, to.f_82480_, to.f_82481_ + dz * 0.8);
                if (!NestAccess.loaded(level, at)) {
                    return false;
                }
                for (int dy = -1; dy <= 1; dy++) {
                    BlockState state = NestAccess.state(level, at.m_6630_(dy));
                    // An unreadable state blocks the roll. Hot blocks are refused at all three
                    // heights. Fluid is refused only at or below the feet, so liquid one block up
                    // does not stop the cart.
                    if (state == null || hot(state)
                            || (dy <= 0 && !state.m_60819_().m_76178_())) {
                        return false;
                    }
                }
            }
        }
        // Scans the feet block and four below it. The first block with a collision shape allows
        // the roll. Fluid found above it, or five empty blocks, refuses the roll.
        for (int dy = 0; dy <= 4; dy++) {
            BlockState below = NestAccess.state(level, feet.m_6625_(dy));
            if (below == null) {
                return false;
            }
            if (!below.m_60812_(level, feet.m_6625_(dy)).m_83281_()) {
                return true;
            }
            if (!below.m_60819_().m_76178_()) {
                return false;
            }
        }
        return false;
    }

    private static boolean hot(BlockState state) {
        FluidState fluid = state.m_60819_();
        return fluid.m_205070_(FluidTags.f_13132_) || state.m_204336_(BlockTags.f_13076_)
                || state.m_60713_(Blocks.f_50450_) || state.m_204336_(BlockTags.f_13087_);
    }

    private static double flat(Vec3 a, Vec3 b) {
        double dx = a.f_82479_ - b.f_82479_;
        double dz = a.f_82481_ - b.f_82481_;
        return Math.sqrt(dx * dx + dz * dz);
    }

    // ── Brain ──

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (this.m_9236_().f_46443_) {
            if (this.recoil > 0) {
                this.recoil--;
            }
            this.wheelO = this.wheel;
            // Spin the wheels from the real travel, signed by the forward axis.
            double dx = this.m_20185_() - this.f_19854_;
            double dz = this.m_20189_() - this.f_19856_;
            double moved = Math.sqrt(dx * dx + dz * dz);
            if (moved > 1.0E-4) {
                // The projection onto forward signs the travel, so backing up turns the wheels the
                // other way. Dividing by 0.375 turns distance into spin; 0.3 blocks gives 0.8.
                double ahead = dx * forward().f_82479_ + dz * forward().f_82481_;
                this.wheel -= (float) (Math.copySign(moved, ahead) / 0.375);
            }
            return;
        }
        // This runs every tick, outside the brain cadence. With brain every 5 ticks and AIM_TURN
        // 8, the barrel can turn up to 40° between two brain checks.
        if (this.aim != null) { // slew the barrel toward the laid bearing
            this.m_5616_(Mth.m_14148_(this.m_6080_(), this.aimYaw, AIM_TURN));
        } else if (this.f_19797_ % 20 == 0) { // idle: bring the barrel square with the frame
            this.m_5616_(Mth.m_14148_(this.m_6080_(), this.m_146908_(), AIM_TURN));
        }
        if (this.f_19797_ % BRAIN_EVERY == 0 && this.m_9236_() instanceof ServerLevel level
                && this.m_6084_()) {
            brain(level);
        }
    }

    private void brain(ServerLevel level) {
        // Once orphaned, the raid is never looked up again. Each brain pass re-enters orphan(),
        // which can still remove the cart later.
        Raid r = this.orphan ? null : RaidMortar.raidOf(level, this.nestId, this.raidId);
        Raid.Mortar m = r != null ? r.mortar : null;
        // A missing or broken record, or one naming another cart's UUID, means this entity is no
        // longer the raid's gun.
        if (m == null || m.broken || !this.m_20148_().equals(m.cart)) {
            orphan(level);
            return;
        }
        // Mirror the raid record's crew and shells.
        crew(m.haulers, m.aimer, m.loader);
        // The shell count is clamped into byte range for the synced mirror.
        this.f_19804_.m_135381_(SHELLS, (byte) Mth.m_14045_(m.shells, 0, 127));
        // The raid record keeps the gun's health, so it must follow every change here.
        if (Math.abs(m.health - this.m_21223_()) > 1.0E-3) { // write the current health back
            m.health = this.m_21223_();
            RaidMortar.dirty(level, this.nestId);
        }
        ropes(level);
        RaidView view = RaidDirector.view(this.nestId, this.raidId);
        if (view == null) {
            return;
        }
        // spotTried is not saved, so a reloaded cart searches for a spot once more. While loaded
        // it searches at most once.
        if (!this.spotTried && m.spot == null && view.stage != RaidStage.RETREAT) {
            this.spotTried = true;
            m.spot = RaidMortar.findSpot(level, r, view, this.m_20182_());
            RaidMortar.dirty(level, this.nestId);
        }
        long now = level.m_46467_();
        // Every condition must hold on the same brain pass. Failing any of them drops the laid aim
        // below.
        if (view.stage == RaidStage.ASSAULT && m.shells > 0 && this.loaded && now >= this.nextShot
                && still() && crewReady(level) && RaidMortar.ownerHome(level, r, view)) {
            // Stay on the current target while it remains fair, otherwise pick a new one.
            LivingEntity target = this.aim != null && level.m_8791_(this.aim) instanceof LivingEntity t
                    && fair(r, t) ? t : pickTarget(level, r);
            if (target == null) {
                this.aim = null;
                // With no target, the crew waits RETRY ticks before searching again.
                this.nextShot = now + RETRY;
                return;
            }
            // Firing takes two passes. The first pass lays the aim, and a later pass fires once
            // the barrel is within 4° of the bearing. The bearing is recomputed each pass so it
            // follows a moving target.
            if (this.aim != null && this.aim.equals(target.m_20148_())) {
                this.aimYaw = (float) (Mth.m_14136_(target.m_20189_() - this.m_20189_(),
                        target.m_20185_() - this.m_20185_()) * 57.2957763671875) - 90.0F;
                // Wrapping makes 359° versus 1° count as a 2° gap.
                if (Math.abs(Mth.m_14177_(this.m_6080_() - this.aimYaw)) > 4.0F) {
                    return; // the barrel is still turning onto the bearing
                }
                fire(level, r, m, target, now);
                return;
            }
            this.aim = target.m_20148_();
            this.aimYaw = (float) (Mth.m_14136_(target.m_20189_() - this.m_20189_(),
                    target.m_20185_() - this.m_20185_()) * 57.2957763671875) - 90.0F;
            return;
        }
        this.aim = null;
    }

    /** The aimer and the loader both stand at the gun. */
    public boolean crewReady(ServerLevel level) {
        return near(level, this.aimer) && near(level, this.loader);
    }

    /** Alive and within CREW_NEAR of the gun, horizontally and vertically. */
    private boolean near(ServerLevel level, @Nullable UUID id) {
        return id != null && level.m_8791_(id) instanceof Mob m && m.m_6084_()
                && flat(m.m_20182_(), this.m_20182_()) <= CREW_NEAR
                && Math.abs(m.m_20186_() - this.m_20186_()) <= CREW_NEAR;
    }

    /** Rope partners: the haulers at their tip anchors (the renderer draws the lines). */
    private void ropes(ServerLevel level) {
        // -1 means no line is drawn. Unlike holders(), a hauler that is riding still shows its
        // rope here.
        int a = -1;
        int b = -1;
        for (int which = 0; which < this.haulers.size(); which++) {
            if (level.m_8791_(this.haulers.get(which)) instanceof Mob h && h.m_6084_()
                    && flat(h.m_20182_(), tip(which)) <= HOLD) {
                if (which == 0) {
                    a = h.m_19879_();
                } else {
                    b = h.m_19879_();
                }
            }
        }
        this.f_19804_.m_135381_(HAULER_A, a);
        this.f_19804_.m_135381_(HAULER_B, b);
    }

    // ── Targeting ──

    /** May the gun take this entity as a target: living players that are neither creative nor
     *  spectating, villagers that are not captives, mercenaries and golems. */
    public static boolean victim(@Nullable Entity e) {
        if (!(e instanceof LivingEntity living) || !living.m_6084_()) {
            return false;
        }
        if (e instanceof Player p) {
            return !p.m_7500_() && !p.m_5833_();
        }
        if (e instanceof Villager v) {
            return !Captives.isCaptive(v);
        }
        return e instanceof Mercenary || e instanceof IronGolem || e instanceof SnowGolem;
    }

    private boolean fair(Raid r, LivingEntity e) {
        // Only server players that the nest code counts as real players can be shot.
        if (!victim(e) || e instanceof Player p && !(p instanceof ServerPlayer)
                || e instanceof ServerPlayer sp && !NestManager.isRealPlayer(sp)) {
            return false;
        }
        double base = r.extent + BASE_MARGIN;
        double d = flat(e.m_20182_(), this.m_20182_());
        // The target must stand both inside the raid's base circle around r.target and inside the
        // gun's engagement band.
        return HomeRegistry.horizontalSq(e.m_20185_(), e.m_20189_(), r.target) <= base * base
                && d >= rangeMin() && d <= rangeMax();
    }

    @Nullable
    private LivingEntity pickTarget(ServerLevel level, Raid r) {
        double reach = rangeMax();
        // The search box is ±rangeMax horizontally and ±24 vertically; fair() then applies the
        // exact limits.
        List<LivingEntity> found = level.m_6443_(LivingEntity.class,
                new AABB(this.m_20182_(), this.m_20182_()).m_82377_(reach, 24.0, reach),
                e -> fair(r, e));
        // Players come first, and within each group the nearest target comes first.
        found.sort(Comparator.comparingInt((LivingEntity e) -> e instanceof Player ? 0 : 1)
                .thenComparingDouble(this::m_20280_));
        return found.isEmpty() ? null : found.get(0);
    }

    private void fire(ServerLevel level, Raid r, Raid.Mortar m, LivingEntity target, long now) {
        Vec3 feet = target.m_20182_();
        Vec3 from = muzzle();
        // An unsolvable shot drops the aim and waits RETRY ticks. The shell stays loaded.
        Shot shot = solve(from, feet, SZConfig.zombieMortarWarnTicks());
        if (shot == null) {
            this.aim = null;
            this.nextShot = now + RETRY;
            return;
        }
        // The pitch is set before the muzzle is read, because the tube tip moves with the
        // elevation.
        this.m_146926_(shot.elevation());
        from = muzzle(); // the muzzle moves with the new elevation
        Vec3 dir = shot.dir();
        double radius = SZConfig.zombieMortarRadius();
        MortarShell shell = MortarShell.zombieShot(level, from, dir, (float) shot.speed(), feet, radius);
        level.m_7967_(shell);
        WarnRing.dust(level, feet, radius, WarnRing.RED);
        // The shell count never goes below zero.
        m.shells = Math.max(0, m.shells - 1);
        this.f_19804_.m_135381_(SHELLS, (byte) Mth.m_14045_(m.shells, 0, 127));
        this.loaded = false;
        this.aim = null;
        int lo = testPause >= 0 ? testPause : SZConfig.zombieMortarFireMinTicks();
        int hi = testPause >= 0 ? testPause : SZConfig.zombieMortarFireMaxTicks();
        // The next delay is uniform over [lo, hi] inclusive. Example: lo 100 and hi 160 give 100
        // to 160 ticks. When the bounds are equal, the delay is exactly lo.
        this.nextShot = now + lo + (hi > lo ? this.f_19796_.m_188503_(hi - lo + 1) : 0);
        level.m_6263_(null, from.f_82479_, from.f_82480_, from.f_82481_,
                ModSounds.ZOMBIE_MORTAR_FIRE.get(), SoundSource.HOSTILE, 3.0F,
                0.85F + this.f_19796_.m_188501_() * 0.2F);
        level.m_8767_(ParticleTypes.f_123755_, from.f_82479_, from.f_82480_, from.f_82481_,
                10, 0.2, 0.2, 0.2, 0.03);
        level.m_8767_(ParticleTypes.f_123744_, from.f_82479_, from.f_82480_, from.f_82481_,
                4, 0.1, 0.1, 0.1, 0.02);
        level.m_7605_(this, RECOIL);
        testShots++;
        testAim = feet;
        // told lives on the raid record, so the warning survives reloads and is sent once per
        // mortar.
        if (!m.told) {
            // Warn nearby players once per mortar.
            m.told = true;
            for (ServerPlayer p : level.m_6907_()) {
                if (NestManager.isRealPlayer(p) && (p.m_20280_(this) <= TELL_RANGE * TELL_RANGE
                        || p.m_20238_(feet) <= TELL_RANGE * TELL_RANGE)) {
                    p.m_5661_(Component.m_237115_("zenrovel.zombie_mortar.incoming")
                            .m_130940_(ChatFormatting.RED), true);
                }
            }
        }
        RaidMortar.dirty(level, this.nestId);
    }

    // ── Ballistics ──

    /** A solved shot: fire direction, muzzle speed, elevation angle, flight ticks. */
    public record Shot(Vec3 dir, double speed, float elevation, int ticks) {}

    /**
     * Solve a shell from {@code from} onto {@code to}: scan elevations from low to high and, for the
     * first one that can reach, bisect the muzzle speed down to the slowest that still covers the
     * range. The shot must land within half a block and stay in the air at least {@code minTicks}.
     */
    @Nullable
    public static Shot solve(Vec3 from, Vec3 to, int minTicks) {
        double dx = to.f_82479_ - from.f_82479_;
        double dz = to.f_82481_ - from.f_82481_;
        double dist = Math.sqrt(dx * dx + dz * dz);
        double dy = to.f_82480_ - from.f_82480_;
        // Under a block away horizontally there is no usable bearing, and dx/dist would blow up.
        if (dist < 1.0) {
            return null; // right under the gun
        }
        // The epsilon lets float accumulation still include MAX_ARC. That gives seven elevations:
        // 55, 60, …, 85. The lowest one that works wins.
        for (float e = MIN_ARC; e <= MAX_ARC + 1.0E-3F; e += ARC_STEP) {
            // Range grows with speed: fail at the fastest -> next elevation.
            double lo = MIN_SPEED;
            double hi = MAX_SPEED;
            // The bisection below assumes range grows with speed on a fixed elevation. If even
            // MAX_SPEED falls short, this elevation cannot reach and the next one is tried.
            if (reach(hi, e, dy)[0] < dist) {
                continue;
            }
            // Thirty halvings of the 3.8 speed span leave a gap of about 3.5e-9, far finer than
            // the half-block tolerance.
            for (int i = 0; i < 30; i++) { // minimal speed covering the range
                double mid = (lo + hi) * 0.5;
                if (reach(mid, e, dy)[0] < dist) {
                    lo = mid;
                } else {
                    hi = mid;
                }
            }
            // hi is the bound that still covers dist, so the shot errs long rather than short.
            double[] got = reach(hi, e, dy);
            // The shot is rejected if it lands more than half a block off, or if it is airborne
            // for fewer than minTicks. fire passes the warning time as minTicks, so a shot that
            // would land before that time has passed is refused.
            if (Math.abs(got[0] - dist) > 0.5 || got[1] < minTicks) {
                continue;
            }
            double rad = Math.toRadians(e);
            Vec3 dir = new Vec3(dx / dist * Math.cos(rad), Math.sin(rad), dz / dist * Math.cos(rad))
                    .m_82541_();
            // Whole flight ticks, rounded up. For example, 31.2 becomes 32.
            return new Shot(dir, hi, e, (int) Math.ceil(got[1]));
        }
        return null;
    }

    /** {horizontal distance, flight ticks} for a shell at {@code speed} on {@code elev} landing at
     *  height {@code dy} relative to the muzzle, stepped tick by tick with drag and gravity. */
    private static double[] reach(double speed, float elev, double dy) {
        double rad = Math.toRadians(elev);
        double x = 0.0;
        double y = 0.0;
        double vx = Math.cos(rad) * speed;
        double vy = Math.sin(rad) * speed;
        for (int t = 0; t < 200; t++) {
            double nx = x + vx;
            double ny = y + vy;
            if (vy < 0.0 && ny <= dy) { // descending through the target's height
                // Fraction of this tick at which the path crosses the target height, so range and
                // time are interpolated rather than rounded to whole ticks. Example: y = 2, ny =
                // -1, dy = 0 gives share 2/3, so the landing is at x + vx·2/3 and time t + 0.667.
                // The max() keeps a zero vertical step from dividing by zero.
                double share = (y - dy) / Math.max(1.0E-9, y - ny);
                return new double[]{x + vx * share, t + share};
            }
            x = nx;
            y = ny;
            // The solve only trusts these per-tick factors: 0.99 drag on both axes, then 0.05
            // gravity. A shell that moves by other numbers lands away from the predicted point.
            vx *= 0.99;
            vy = vy * 0.99 - 0.05;
        }
        // The shell never comes down to the target height within 200 ticks. A range of 0 makes
        // solve treat this speed as falling short.
        return new double[]{0.0, 200.0};
    }

    // ── Engagement range, overridable by tests ──
    public static double rangeMin() {
        return testRange != null ? testRange[0] : RANGE_MIN;
    }

    public static double rangeMax() {
        return testRange != null ? testRange[1] : RANGE_MAX;
    }

    // ── Breakaway: the crew is gone for good ──

    private void orphan(ServerLevel level) {
        this.orphan = true;
        this.loaded = false;
        this.aim = null;
        ropes(level);
        boolean seen = NestManager.playerWithin(level, this.m_20182_(), SZConfig.nestOutOfSight(),
                true);
        // An unwatched orphan vanishes without effects. A watched one breaks up only once no
        // hauler holds a rope; otherwise it keeps being towed.
        if (!seen) {
            // Unobserved orphan: removed quietly.
            m_146870_();
        } else if (holders(level).isEmpty()) {
            fallApart(level);
        }
    }

    public void fallApart(ServerLevel level) {
        // Guards against double particles and a double count when removal is already under way.
        if (m_213877_()) {
            return;
        }
        splinters(level, false);
        testFellApart++;
        m_146870_();
    }

    private void splinters(ServerLevel level, boolean loud) {
        level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_50705_.m_49966_()),
                m_20185_(), m_20186_() + 0.6, m_20189_(), 30, 0.5, 0.4, 0.5, 0.15);
        level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_50075_.m_49966_()),
                m_20185_(), m_20186_() + 1.0, m_20189_(), 12, 0.3, 0.3, 0.3, 0.1);
        level.m_8767_(ParticleTypes.f_123755_, m_20185_(), m_20186_() + 0.8, m_20189_(),
                12, 0.5, 0.4, 0.5, 0.02);
        level.m_6263_(null, m_20185_(), m_20186_(), m_20189_(), SoundEvents.f_12601_, SoundSource.HOSTILE,
                loud ? 1.6F : 1.0F, 0.8F);
        if (loud) {
            level.m_6263_(null, m_20185_(), m_20186_(), m_20189_(), SoundEvents.f_11668_, SoundSource.HOSTILE,
                    0.8F, 0.6F);
        }
    }

    // ── Damage model ──

    /** The damage a hit actually deals: ballista bolts, mortar blasts and soul burn count in full,
     *  a hit from a non-spectating player or a mercenary counts as one point, anything else none. */
    public static float counted(DamageSource source, float amount) {
        if (source.m_7640_() instanceof BallistaBolt || source.m_276093_(BallistaBolt.DAMAGE)
                || source.m_276093_(MortarBlast.DAMAGE) || source.m_276093_(MortarBlast.BIG)
                || source.m_276093_(SoulBurn.DAMAGE)) {
            return amount;
        }
        Entity by = source.m_7639_();
        // Any player or mercenary hit is worth exactly one point, whatever its real damage.
        return by instanceof Player p && !p.m_5833_() || by instanceof Mercenary ? 1.0F : 0.0F;
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (m_9236_().f_46443_ || m_213877_() || m_21224_()) {
            return false;
        }
        // Damage with this tag skips the hit filter and applies at full amount.
        if (source.m_269533_(DamageTypeTags.f_268738_)) { // tagged damage passes unchanged
            return super.m_6469_(source, amount);
        }
        float counted = counted(source, amount);
        // A hit that counts for nothing is refused outright, so no hurt effects play.
        return counted > 0.0F && super.m_6469_(source, counted);
    }

    @Override
    public void m_6667_(DamageSource source) {
        // Captured before the call, so splinters, messages and the broken report fire once even if
        // death is processed again.
        boolean was = m_213877_() || f_20890_;
        super.m_6667_(source);
        if (!was && m_9236_() instanceof ServerLevel level) {
            splinters(level, true);
            testBroken++;
            for (ServerPlayer p : level.m_6907_()) {
                if (NestManager.isRealPlayer(p) && p.m_20280_(this) <= 48.0 * 48.0) {
                    p.m_5661_(Component.m_237115_("zenrovel.zombie_mortar.broken")
                            .m_130940_(ChatFormatting.GOLD), true);
                }
            }
            RaidMortar.broken(level, this);
        }
    }

    @Override
    protected void m_6668_(DamageSource source) {
        // A game rule gates the drops. Non-positive config amounts drop nothing.
        if (!this.m_9236_().m_46469_().m_46207_(GameRules.f_46137_)) {
            return;
        }
        int iron = SZConfig.zombieMortarDropIron();
        int planks = SZConfig.zombieMortarDropPlanks();
        if (iron > 0) {
            m_19983_(new ItemStack(Items.f_42416_, iron));
        }
        if (planks > 0) {
            m_19983_(new ItemStack(Items.f_42647_, planks));
        }
    }

    @Override
    protected void m_6153_() {
        // Removed at once on death, in place of the usual death ticking.
        if (!m_9236_().f_46443_ && !m_213877_()) {
            m_142687_(Entity.RemovalReason.KILLED);
        }
    }

    // ── Networking + boilerplate ──

    @Override
    public void m_7822_(byte id) {
        if (id == RECOIL) {
            this.recoil = 8;
            return;
        }
        super.m_7822_(id);
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    public void m_5997_(double x, double y, double z) {
    }

    @Override
    protected void m_7324_(Entity entity) {
    }

    @Override
    public boolean m_7301_(MobEffectInstance effect) {
        return false;
    }

    @Override
    public void m_20254_(int seconds) {
    }

    @Override
    public boolean m_6051_() {
        return false;
    }

    @Override
    public void m_20093_() {
    }

    @Override
    protected void m_7840_(double y, boolean onGround, BlockState state, BlockPos pos) {
        this.f_19789_ = 0.0F; // no fall damage
    }

    @Override
    public boolean m_142535_(float distance, float multiplier, DamageSource source) {
        return false;
    }

    @Override
    public boolean m_20161_() {
        return true;
    }

    @Override
    protected boolean m_7310_(Entity passenger) {
        return false;
    }

    @Override
    public boolean m_6072_() {
        return false;
    }

    @Override
    public boolean m_5801_() {
        return false;
    }

    @Override
    protected float m_5632_(float yaw, float amount) {
        // Body yaw is pinned to the frame yaw, so only the tow turns the cart.
        this.f_20883_ = this.m_146908_();
        return amount;
    }

    @Override
    public Iterable<ItemStack> m_6168_() {
        return List.of();
    }

    @Override
    public ItemStack m_6844_(EquipmentSlot slot) {
        return ItemStack.f_41583_;
    }

    @Override
    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
    }

    @Override
    public HumanoidArm m_5737_() {
        return HumanoidArm.RIGHT;
    }

    @Override
    public boolean m_6783_(double distance) {
        return distance < 128.0 * 128.0; // render out to 128 blocks
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("Nest", this.nestId);
        tag.m_128405_("Raid", this.raidId);
        ListTag list = new ListTag();
        for (UUID id : this.haulers) {
            list.add(NbtUtils.m_129226_(id));
        }
        tag.m_128365_("Haulers", list);
        if (this.aimer != null) {
            tag.m_128362_("Aimer", this.aimer);
        }
        if (this.loader != null) {
            tag.m_128362_("Loader", this.loader);
        }
        tag.m_128379_("Loaded", this.loaded);
        tag.m_128379_("Orphan", this.orphan);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // Missing keys fall back to -1, the "no nest" and "no raid" value that brain() fails to
        // match.
        this.nestId = tag.m_128441_("Nest") ? tag.m_128451_("Nest") : -1;
        this.raidId = tag.m_128441_("Raid") ? tag.m_128451_("Raid") : -1;
        this.haulers.clear();
        // Type 11 reads int-array UUIDs, as NbtUtils writes them in save. Extra entries beyond two
        // are ignored.
        for (Tag t : tag.m_128437_("Haulers", 11)) {
            if (this.haulers.size() < 2) {
                this.haulers.add(NbtUtils.m_129233_(t));
            }
        }
        this.aimer = tag.m_128403_("Aimer") ? tag.m_128342_("Aimer") : null;
        this.loader = tag.m_128403_("Loader") ? tag.m_128342_("Loader") : null;
        this.loaded = tag.m_128471_("Loaded");
        this.orphan = tag.m_128471_("Orphan");
    }
}
