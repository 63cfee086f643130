package com.zenrovel.fort;

import com.zenrovel.SZConfig;
import com.zenrovel.entity.BruteZombie;
import com.zenrovel.entity.MutantZombie;
import com.zenrovel.entity.SpecialZombie;
import com.zenrovel.event.ModDays;
import com.zenrovel.hunter.Fright;
import com.zenrovel.hunter.HolyWaterItem;
import com.zenrovel.hunter.HunterRules;
import com.zenrovel.nest.learn.DefenceKind;
import com.zenrovel.nest.learn.Lessons;
import com.zenrovel.registry.ModEnchantments;
import com.zenrovel.registry.ModItems;
import com.zenrovel.registry.ModSounds;
import com.zenrovel.registry.ModTags;
import com.zenrovel.warrior.WarriorKind;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ToolActions;

/**
 * A placeable Brazier entity. While lit and not tipped it burns foes touching it, and with a
 * <em>Hallowing blessing</em> it also <em>guards</em>: plain zombies within its radius are
 * pushed outward, away from it. Light it with flint &amp; steel, put it out with a shovel, and
 * hallow it by clicking with Holy Water or a Hallowing-enchanted book.
 */
public class Brazier extends Entity {

    private static final EntityDataAccessor<Boolean> LIT =
            SynchedEntityData.m_135353_(Brazier.class, EntityDataSerializers.f_135035_);

    /** Hallowing level: 0 none, 1..3 → I..III. */
    private static final EntityDataAccessor<Integer> BLESSING =
            SynchedEntityData.m_135353_(Brazier.class, EntityDataSerializers.f_135028_);

    /** Knocked over: stays unlit until a player relights it. */
    private static final EntityDataAccessor<Boolean> TIPPED =
            SynchedEntityData.m_135353_(Brazier.class, EntityDataSerializers.f_135035_);

    /** Ward range in blocks, synced so the client can draw the warding ring. */
    private static final EntityDataAccessor<Integer> RING =
            SynchedEntityData.m_135353_(Brazier.class, EntityDataSerializers.f_135028_);

    /** Mirrors {@link SZConfig#fortHallowByClick} to the client, so client-side checks agree
     *  with the server. */
    private static final EntityDataAccessor<Boolean> BY_CLICK =
            SynchedEntityData.m_135353_(Brazier.class, EntityDataSerializers.f_135035_);

    /** Flame points in a shown ward ring. */
    public static final int RING_POINTS = 32;

    /** How long (ticks) the ward ring stays shown after a showing (~3 s). */
    public static final int SHOW_TICKS = 60;

    /** Most Braziers one splash can hallow. */
    public static final int SPLASH_MAX = 4;

    public static final double SPLASH_REACH = 2.0;

    /** Test counter: hallows performed. */
    public static int testHallowed;

    /** NBT tag for the in-game day a Brazier was (or was last) hallowed. */
    public static final String BLESSED_DAY = "BlessedDay";

    /** How often (ticks) a lit Brazier burns foes touching it. */
    public static final int FIRE_EVERY = 20;

    /** How often (ticks) a Brazier renews its hidden light source while placed. */
    public static final int LIGHT_EVERY = 20;

    /** How often (ticks) a lit Brazier re-checks the nearby plain zombies to push away. */
    public static final int RING_EVERY = 10;

    /** How long (ticks) a shoved zombie is frightened away from the Brazier via {@link Fright}. */
    public static final int FRIGHT_TICKS = 20;

    /** Cap on plain zombies shoved per refresh (performance guard on a crowded ring). */
    public static final int NEAR_MAX = 24;

    /** Extra reach (blocks) beyond the guard radius within which plain zombies are cached. */
    public static final int NEAR_MARGIN = 4;

    /** Least outward speed (blocks/tick) a shoved zombie is given while inside the guard radius. */
    public static final double PUSH = 0.4;

    /** How long (ticks) a shoved zombie stays remembered as pushed. */
    public static final int HOLD_MEMORY = 100;

    /** Remembered pushed zombies needed for the tipping countdown to rise. */
    public static final int TIP_COUNT = 3;

    /** Countdown ticks at which a guarding Brazier becomes tippable. */
    public static final int TIP_HELD = 100;

    /** Test counter: pushes applied. */
    public static int testPushes;

    /** Test counter: burns dealt to foes touching a lit Brazier. */
    public static int testBurns;

    /** Test counter: times any Brazier has been tipped over. */
    public static int testTipped;

    /** Test counter: burns dealt to zombies that have learned the Brazier. */
    public static int testLearnedBurns;

    public static final float LEARNED_BURN = 1.0F;

    /** Who placed it. */
    @Nullable
    private UUID owner;

    /** Server: in-game day the blessing was laid. The blessing's expiry counts from here. */
    private long blessedDay;

    /** Server: tipping countdown; rises while {@link #TIP_COUNT}+ zombies are remembered as
     *  pushed, decays otherwise. */
    private int heldTicks;

    /** Server: the cell holding this Brazier's hidden light source, or null. */
    @Nullable
    private BlockPos lightAt;

    /** Server-only cache of nearby plain zombies to shove (refreshed every {@link #RING_EVERY});
     *  transient, never saved. */
    private final List<Mob> near = new ArrayList<>();

    /** Server: the game-time tick until which the ward ring stays shown (set by {@link #showRing}). */
    private long showRingUntil = Long.MIN_VALUE;

    /** Server-only: game time each zombie was last pushed. Keyed weakly so a zombie that is
     *  gone is forgotten automatically. */
    private final Map<Mob, Long> pushed = new WeakHashMap<>();

    public Brazier(EntityType<? extends Brazier> type, Level level) {
        super(type, level);
    }

    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(LIT, true);
        this.f_19804_.m_135372_(BLESSING, 0);
        this.f_19804_.m_135372_(TIPPED, false);
        this.f_19804_.m_135372_(RING, 4);
        this.f_19804_.m_135372_(BY_CLICK, true);
    }

    /** Whether clicking with Holy Water or a Hallowing book hallows Braziers. Client reads its
     *  synced mirror; the server reads the live config. */
    public boolean hallowByClick() {
        // The client has no server config, so it reads the synced flag. Both sides must agree, or
        // the client's predicted result would differ from what the server does.
        return m_9236_().f_46443_
                ? f_19804_.m_135370_(BY_CLICK)
                : com.zenrovel.SZConfig.fortHallowByClick();
    }

    /** Set where it stands, who placed it and its blessing. */
    public void place(double x, double y, double z, float facing,
                      @Nullable UUID owner, int blessing, long blessedDay) {
        this.owner = owner;
        this.m_7678_(x, y, z, facing, 0.0F);
        // The blessing is clamped to 0..3. Out-of-range input becomes 0 or III.
        this.f_19804_.m_135381_(BLESSING, Math.max(0, Math.min(3, blessing)));
        this.blessedDay = blessedDay;
    }

    @Nullable
    public UUID owner() {
        return owner;
    }

    public boolean lit() {
        return this.f_19804_.m_135370_(LIT);
    }

    /** Knocked over: unlit and inert until relit. Clears on relight. */
    public boolean tipped() {
        return this.f_19804_.m_135370_(TIPPED);
    }

    public int blessing() {
        return this.f_19804_.m_135370_(BLESSING);
    }

    /** In-game day the blessing was laid (0 if none) — drives the expiry count. */
    public long blessedDay() {
        return blessedDay;
    }

    /** Set the blessing level and the day it was laid (the expiry clock counts from here). */
    public void bless(int level, long day) {
        this.f_19804_.m_135381_(BLESSING, Math.max(0, Math.min(3, level)));
        this.blessedDay = day;
    }

    public void setLit(boolean lit) {
        this.f_19804_.m_135381_(LIT, lit);
        if (lit) {
            // Relighting is the only path that clears TIPPED.
            this.f_19804_.m_135381_(TIPPED, false); // lighting a brazier repairs it
        }
        // Light blocks are world changes, so only the server places or removes them.
        if (!this.m_9236_().f_46443_) {
            updateLight();
        }
    }

    /** This brazier's guard radius: base plus one block per hallowing level. */
    public int radius() {
        // For example, a base of 3 with blessing II gives radius 5.
        return com.zenrovel.SZConfig.fortBlessingRadiusBase() + blessing();
    }

    /**
     * Whether this Brazier <em>guards</em>: lit, not tipped, and blessed.
     */
    public boolean guarding() {
        return lit() && !tipped() && blessing() > 0;
    }

    /** The tipping countdown: ticks accrued while {@link #TIP_COUNT}+ zombies were held. */
    public int heldTicks() {
        return heldTicks;
    }

    /** Whether a plain-zombie siege has held this guard long enough to <em>tip</em> it: alive,
     *  guarding, and the countdown at {@link #TIP_HELD} or more. The caller then knocks it down
     *  with {@link #tip}. Mutates nothing. */
    public boolean tippable() {
        return m_6084_() && guarding() && heldTicks >= TIP_HELD;
    }

    /**
     * Nights of blessing left for a Brazier hallowed on {@code blessedDay}, judged at day
     * {@code day} — 0 once spent. Mutates nothing.
     */
    public static long nightsLeft(long blessedDay, long day) {
        // The result never goes below 0. For example, blessed on day 10 with 3 nights, judged on
        // day 12, this gives 1.
        return Math.max(0L, blessedDay + SZConfig.fortBlessingNights() - day);
    }

    /** Plain zombies: zombie-kind foes that are not special, brute, mutant or warrior zombies. */
    public static boolean plain(@Nullable Entity e) {
        // All conditions must hold. Warrior kinds are excluded by a null check, not a type check.
        return e instanceof Mob mob
                && e.m_6095_().m_204039_(ModTags.ZOMBIE_KIND)
                && HunterRules.foe(e)
                && !(e instanceof SpecialZombie)
                && !(e instanceof BruteZombie)
                && !(e instanceof MutantZombie)
                && WarriorKind.of(mob) == null;
    }

    /**
     * Nearest {@link #tippable()} Brazier within {@code range} of {@code mob}, or null.
     * Nothing changed in the world.
     */
    @Nullable
    public static Brazier tippable(Mob mob, double range) {
        Brazier best = null;
        for (Brazier b : mob.m_9236_().m_6443_(Brazier.class,
                mob.m_20191_().m_82400_(range), Brazier::tippable)) {
            // Squared distances are compared. Any Brazier at equal distance keeps the first one
            // found.
            if (best == null || mob.m_20280_(b) < mob.m_20280_(best)) {
                best = b;
            }
        }
        return best;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (this.m_9236_().f_46443_) {
            clientTick();
            return;
        }
        // A Brazier whose support is gone drops as an item.
        if (this.f_19797_ % 10 == 0 && !supported()) {
            drop();
            return;
        }
        if (this.f_19797_ % LIGHT_EVERY == 0) {
            // Expiry: clear a stale blessing by day math.
            if (blessing() > 0
                    && ModDays.day(m_9236_()) >= blessedDay + SZConfig.fortBlessingNights()) {
                this.f_19804_.m_135381_(BLESSING, 0);
            }
            updateLight(); // restore the hidden light source if it went missing
        }
        // The radius depends on config and blessing, which can both change, so it is re-synced
        // whenever it differs.
        if (this.f_19804_.m_135370_(RING) != radius()) {
            this.f_19804_.m_135381_(RING, radius()); // sync the radius to clients
        }
        if (this.f_19804_.m_135370_(BY_CLICK) != com.zenrovel.SZConfig.fortHallowByClick()) {
            this.f_19804_.m_135381_(BY_CLICK, com.zenrovel.SZConfig.fortHallowByClick()); // mirror config
        }
        // While the ring is shown, flames are re-emitted every 10 ticks, about six times over
        // SHOW_TICKS.
        if (this.m_9236_().m_46467_() <= this.showRingUntil && this.f_19797_ % 10 == 0
                && this.m_9236_() instanceof ServerLevel server) {
            ringFlames(server);
        }
        if (lit() && !tipped()) {
            // The entity id offsets the burn tick so many Braziers placed together do not all fire
            // on the same tick.
            if ((this.f_19797_ + this.m_19879_()) % FIRE_EVERY == 0) {
                for (LivingEntity foe : this.m_9236_().m_6443_(LivingEntity.class,
                        this.m_20191_(), HunterRules::foe)) {
                    // The bounding box covers only foes touching the Brazier, not the guard
                    // radius.
                    if (foe.m_6469_(this.m_9236_().m_269111_().m_269387_(), 1.0F)) {
                        testBurns++;
                    }
                }
            }
            if (this.f_19796_.m_188503_(80) == 0) {
                this.m_5496_(ModSounds.BRAZIER_CRACKLE.get(),
                        0.6F + this.f_19796_.m_188501_() * 0.3F,
                        0.9F + this.f_19796_.m_188501_() * 0.2F);
            }
            // Only a blessed brazier guards.
            if (blessing() > 0) {
                ring();
            } else {
                // Resetting here means a siege cannot carry countdown progress over an unblessed
                // stretch.
                heldTicks = 0; // an unblessed brazier guards nobody
            }
        } else {
            heldTicks = 0; // an unlit or tipped brazier guards nobody
        }
    }

    /** The warding proper (server): push cached nearby plain zombies outward from the Brazier,
     *  frighten them via {@link Fright}, and run the tipping countdown — {@link #TIP_COUNT}+
     *  remembered pushed zombies raise it until the Brazier is <em>tippable</em>
     *  ({@link #tippable()}). */
    private void ring() {
        long now = m_9236_().m_46467_();
        int radius = radius();
        if (this.f_19797_ % RING_EVERY == 0) {
            near.clear();
            var box = this.m_20191_().m_82377_(radius + NEAR_MARGIN, 3.0, radius + NEAR_MARGIN);
            for (Mob m : this.m_9236_().m_6443_(Mob.class, box, Brazier::plain)) {
                // Zombies beyond NEAR_MAX in one refresh are ignored until a later refresh happens
                // to list them among the first 24.
                if (near.size() >= NEAR_MAX) {
                    break;
                }
                near.add(m);
            }
            // Forget zombies not pushed within HOLD_MEMORY ticks, and dead ones.
            pushed.entrySet().removeIf(it -> now - it.getValue() > HOLD_MEMORY || !it.getKey().m_6084_());
            // The countdown rises while TIP_COUNT+ are remembered, and decays (never below 0) otherwise.
            heldTicks = pushed.size() >= TIP_COUNT ? heldTicks + RING_EVERY
                    : Math.max(0, heldTicks - RING_EVERY);
        }
        // Distances are compared squared so no square root is taken per zombie. For example,
        // radius 5 gives r2 25, so a zombie at dx 3, dz 4 (d2 25) is already outside.
        double r2 = (double) radius * radius;
        for (Mob m : near) {
            double dx = m.m_20185_() - this.m_20185_();
            double dz = m.m_20189_() - this.m_20189_();
            double d2 = dx * dx + dz * dz;
            // The cache box reaches radius + NEAR_MARGIN, but only zombies strictly inside the XZ
            // circle and within 3 blocks vertically are acted on. The cache therefore holds
            // zombies that may walk in before the next refresh.
            if (!m.m_6084_() || d2 >= r2 || Math.abs(m.m_20186_() - this.m_20186_()) > 3.0) {
                // dead, outside the ring, or too far above or below: left alone
                continue;
            }

            // A zombie that has learned the Brazier gets burned, and is only pushed inside a
            // smaller inner ring.
            int lesson = Lessons.level(m, DefenceKind.BRAZIER);
            if (lesson > 0) {
                // Adding the zombie's id spreads burns across ticks, so each learned zombie is
                // burned at most once per FIRE_EVERY ticks, not all on the same tick.
                if ((this.f_19797_ + m.m_19879_()) % FIRE_EVERY == 0
                        && m.m_6469_(this.m_269291_().m_269387_(), LEARNED_BURN)) {
                    testLearnedBurns++;
                }
                // A learned zombie is pushed only inside radius × factor. For example, radius 6
                // with a factor of 0.5 means pushing starts within 3 blocks, while burning applies
                // across the whole ring.
                double inner = radius * Lessons.factor(DefenceKind.BRAZIER, lesson);
                if (d2 >= inner * inner) {
                    continue;
                }
            }

            // Raise the zombie's outward XZ speed to at least PUSH; a zombie at the very centre
            // gets a random direction.
            double d = Math.sqrt(d2);
            // Below 0.001 blocks the direction would divide by nearly zero, so a random horizontal
            // angle is used instead.
            Vec3 out = d > 0.001
                    ? new Vec3(dx / d, 0.0, dz / d)
                    : Vec3.m_82498_(0.0F, this.f_19796_.m_188501_() * 360.0F);
            Vec3 v = m.m_20184_();
            // This is the zombie's current speed along the outward direction. Only the shortfall
            // up to PUSH is added, so a zombie already fleeing fast keeps its speed. For example,
            // along 0.1 adds 0.3 outward.
            double along = v.f_82479_ * out.f_82479_ + v.f_82481_ * out.f_82481_;
            if (along < PUSH) {
                m.m_20334_(v.f_82479_ + out.f_82479_ * (PUSH - along), v.f_82480_,
                        v.f_82481_ + out.f_82481_ * (PUSH - along));
                // This marks the motion change so it is sent to clients. Without it the push would
                // show only on the server.
                m.f_19864_ = true;
            }
            // An active fright is not restarted, so repeated pushes do not keep extending it.
            if (!Fright.is(m)) {
                Fright.scare(m, this.m_20182_(), FRIGHT_TICKS);
            }
            // The first push of a zombie records the Brazier as a lesson.
            if (pushed.put(m, now) == null) {
                Lessons.met(m, DefenceKind.BRAZIER);
            }
            testPushes++;
        }
    }

    /** Client: flame and smoke particles; a blessed Brazier also shows its ward ring. */
    private void clientTick() {
        if (!lit() || tipped()) {
            return;
        }
        boolean blue = blessing() > 0;
        if (blue && this.f_19796_.m_188503_(5) == 0) {
            // The blessed warding ring.
            double angle = this.f_19796_.m_188500_() * Math.PI * 2.0;
            double ringRadius = this.f_19804_.m_135370_(RING);
            this.m_9236_().m_7106_(ParticleTypes.f_123745_,
                    this.m_20185_() + Math.cos(angle) * ringRadius, this.m_20186_() + 0.2,
                    this.m_20189_() + Math.sin(angle) * ringRadius, 0.0, 0.02, 0.0);
        }
        if (this.f_19796_.m_188503_(3) == 0) {
            this.m_9236_().m_7106_(blue ? ParticleTypes.f_123745_ : ParticleTypes.f_123744_,
                    this.m_20185_() + (this.f_19796_.m_188500_() - 0.5) * 0.45, this.m_20186_() + 0.7,
                    this.m_20189_() + (this.f_19796_.m_188500_() - 0.5) * 0.45, 0.0, 0.02, 0.0);
        }
        if (this.f_19796_.m_188503_(12) == 0) {
            this.m_9236_().m_7106_(ParticleTypes.f_123762_,
                    this.m_20185_() + (this.f_19796_.m_188500_() - 0.5) * 0.3, this.m_20186_() + 0.9,
                    this.m_20189_() + (this.f_19796_.m_188500_() - 0.5) * 0.3, 0.0, 0.04, 0.0);
        }
    }

    /** True if the block under the brazier can hold it (sturdy top face). */
    public boolean supported() {
        // Sampling 0.01 below the feet finds the block it stands on, even when the Brazier sits
        // exactly on a block boundary.
        BlockPos below = BlockPos.m_274561_(this.m_20185_(), this.m_20186_() - 0.01, this.m_20189_());
        return this.m_9236_().m_8055_(below).m_60783_(this.m_9236_(), below, Direction.UP);
    }

    /** Place (or clear) this Brazier's hidden light block. */
    public void updateLight() {
        // Any non-guarding state, the config being off, or removal clears the light.
        if (!(lit() && !tipped() && SZConfig.fortBrazierLight()) || this.m_213877_()) {
            unlight();
            return;
        }
        BlockPos cell = this.m_20183_();
        // If the entity moved, the old light is cleared first, so at most one light block exists
        // per Brazier.
        if (lightAt != null && !lightAt.equals(cell)) {
            unlight(); // the entity moved since the light was placed
        }
        // A light is placed only into air, so no other block is ever overwritten. In a non-air
        // cell lightAt stays null and placement is retried every 20 ticks.
        if (lightAt == null && this.m_9236_().m_8055_(cell).m_60795_()) {
            this.m_9236_().m_7731_(cell, Blocks.f_152480_.m_49966_()
                    .m_61124_(LightBlock.f_153657_, 15), 3);
            lightAt = cell;
        }
    }

    /** Remove the hidden light source should one exist (only if it still is one). */
    public void unlight() {
        if (lightAt == null || this.m_9236_().f_46443_) {
            return;
        }
        // The chunk must be loaded. Otherwise the block is left, but lightAt is still forgotten.
        if (this.m_9236_().m_46749_(lightAt)) {
            BlockState state = this.m_9236_().m_8055_(lightAt);
            // A cell that no longer holds a light block is left untouched.
            if (state.m_60713_(Blocks.f_152480_)) {
                // A waterlogged light becomes water rather than air, so it does not empty a water
                // cell.
                this.m_9236_().m_7731_(lightAt, state.m_61143_(BlockStateProperties.f_61362_)
                        ? Blocks.f_49990_.m_49966_()
                        : Blocks.f_50016_.m_49966_(), 3);
            }
        }
        lightAt = null;
    }

    /** Where this Brazier's hidden light block lies, or null. Mutates nothing. */
    @Nullable
    public BlockPos lightAt() {
        return lightAt;
    }

    @Override
    public void m_142687_(Entity.RemovalReason reason) {
        // Only removals that destroy the entity clear the light. Unloading keeps lightAt saved for
        // when it loads again.
        if (!this.m_9236_().f_46443_ && reason.m_146965_()) {
            unlight(); // destroyed entities leave no hidden light behind
        }
        super.m_142687_(reason);
    }

    /** Knock the Brazier over: it goes out, loses its light and its siege memory, and stays
     *  tipped until relit by hand. No-op if removed, already tipped or unlit. Returns whether
     *  it tipped. */
    public boolean tip(@Nullable Entity by) {
        if (this.m_213877_() || tipped() || !lit()) {
            return false;
        }
        this.f_19804_.m_135381_(TIPPED, true);
        this.f_19804_.m_135381_(LIT, false);
        // All siege state is cleared so a relit Brazier starts fresh.
        this.heldTicks = 0;   // a fallen guard starts its tipping clock over
        this.near.clear();    // …and its nearby cache
        this.pushed.clear();  // …and its pushed memory
        unlight();            // the hidden light goes out
        testTipped++;
        this.m_5496_(ModSounds.BRAZIER_TIP.get(), 1.0F, 1.0F);
        this.m_5496_(SoundEvents.f_11937_, 0.6F, 1.2F);
        if (this.m_9236_() instanceof ServerLevel server) {
            server.m_8767_(ParticleTypes.f_123756_, this.m_20185_(), this.m_20186_() + 0.4, this.m_20189_(),
                    6, 0.4, 0.1, 0.4, 0.0);
            server.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_,
                    Blocks.f_50353_.m_49966_()), this.m_20185_(), this.m_20186_() + 0.3, this.m_20189_(),
                    16, 0.5, 0.1, 0.5, 0.1);
            server.m_8767_(ParticleTypes.f_123755_, this.m_20185_(), this.m_20186_() + 0.5, this.m_20189_(),
                    6, 0.3, 0.2, 0.3, 0.02);
        }
        this.m_146852_(GameEvent.f_157792_, by);
        return true;
    }

    @Override
    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        boolean client = this.m_9236_().f_46443_;
        // Sneak-click picks it back up, main hand only.
        if (player.m_36341_()) {
            if (hand != InteractionHand.MAIN_HAND) {
                return InteractionResult.PASS;
            }
            if (!client) {
                takeBack(player);
            }
            // This returns SUCCESS on the client and CONSUME on the server. The same pattern is
            // used for each click below.
            return InteractionResult.m_19078_(client);
        }
        // FLINT & STEEL lights an unlit or tipped Brazier (lighting also stands it back up).
        if (stack.m_150930_(Items.f_42409_)) {
            // An already burning upright Brazier passes, so flint and steel is not worn.
            if (lit() && !tipped()) {
                return InteractionResult.PASS;
            }
            if (!client) {
                setLit(true);
                this.m_5496_(SoundEvents.f_11942_, 1.0F,
                        0.9F + this.f_19796_.m_188501_() * 0.2F);
                stack.m_41622_(1, player, user -> user.m_21190_(hand));
                this.m_146852_(GameEvent.f_157792_, player);
            }
            return InteractionResult.m_19078_(client);
        }
        // A SHOVEL puts it out.
        if (stack.canPerformAction(ToolActions.SHOVEL_FLATTEN)) {
            if (!lit()) {
                return InteractionResult.PASS;
            }
            if (!client) {
                setLit(false);
                this.m_5496_(SoundEvents.f_11914_, 1.0F, 1.0F);
                stack.m_41622_(1, player, user -> user.m_21190_(hand));
                this.m_146852_(GameEvent.f_157792_, player);
            }
            return InteractionResult.m_19078_(client);
        }
        // HALLOW — click-to-hallow can be switched off in the server config.
        boolean byClick = hallowByClick();
        // CLICK-TO-HALLOW: a Holy Water raises the blessing by one and is used up.
        if (byClick && stack.m_41720_() instanceof HolyWaterItem) {
            if (!client) {
                hallow(Math.min(3, blessing() + 1), player);
                if (!player.m_150110_().f_35937_) {
                    // The check must run before shrinking, since the stack may become empty
                    // afterwards.
                    boolean drink = stack.m_150930_(ModItems.HOLY_WATER.get());
                    stack.m_41774_(1); // exactly one out of the stack
                    if (drink) { // plain Holy Water leaves its glass bottle behind
                        ItemStack glass = new ItemStack(Items.f_42590_);
                        // When the last bottle was used, the glass takes its hand slot. Otherwise
                        // it goes to the inventory, or is dropped if that is full.
                        if (stack.m_41619_()) {
                            player.m_21008_(hand, glass);
                        } else if (!player.m_150109_().m_36054_(glass)) {
                            player.m_36176_(glass, false);
                        }
                    }
                }
            }
            return InteractionResult.m_19078_(client);
        }
        // CLICK-TO-HALLOW: a Hallowing book sets the blessing to its level (never lower) and is
        // used up.
        int book = byClick && stack.m_150930_(Items.f_42690_)
                ? EnchantmentHelper.m_44831_(stack).getOrDefault(ModEnchantments.HALLOWING.get(), 0)
                : 0;
        if (book > 0) {
            if (!client) {
                hallow(Math.max(blessing(), Math.min(3, book)), player); // never downgrades
                if (!player.m_150110_().f_35937_) {
                    stack.m_41774_(1); // the reading spends the book
                }
                player.m_5661_(Component.m_237110_(
                        "zenrovel.brazier.book_used",
                        new Object[]{level(blessing()),
                                nightsLeft(blessedDay, ModDays.day(m_9236_()))}), true);
            }
            return InteractionResult.m_19078_(client);
        }
        // The earlier item clicks work from either hand. From here on the off hand passes.
        if (hand != InteractionHand.MAIN_HAND) {
            return InteractionResult.PASS; // the remaining clicks answer the main hand only
        }
        // An UNBLESSED Brazier only answers an empty hand, with a hint on how to hallow it.
        if (blessing() == 0) {
            if (byClick && stack.m_41619_()) {
                if (!client) {
                    player.m_5661_(
                            Component.m_237115_("zenrovel.brazier.hallow.hint"), true);
                }
                return InteractionResult.m_19078_(client);
            }
            return InteractionResult.PASS;
        }
        // A blessed Brazier reports its nights left; an empty hand also shows the ward ring.
        if (!client) {
            player.m_5661_(Component.m_237110_(
                    "zenrovel.brazier.blessed",
                    new Object[]{nightsLeft(blessedDay, ModDays.day(m_9236_()))}), true);
            if (stack.m_41619_()) {
                showRing();
            }
        }
        return InteractionResult.m_19078_(client);
    }

    /** The roman numeral of a hallowing level (I..III). */
    private static Component level(int level) {
        return Component.m_237115_("enchantment.level." + level);
    }

    /**
     * Set the blessing now (server side): the expiry clock (re)starts from today, the ward ring
     * shows, and the rite sounds play. {@code by} is who hallowed it, or null (a splash); only a
     * player gets the message.
     */
    public void hallow(int level, @Nullable Player by) {
        // The expiry always restarts from today, even when the level does not change.
        bless(level, ModDays.day(m_9236_()));
        testHallowed++;
        showRing();
        this.m_5496_(SoundEvents.f_144243_, 1.0F, 1.2F);
        this.m_5496_(SoundEvents.f_12404_, 0.8F, 1.0F);
        this.m_146852_(GameEvent.f_157792_, by);
        if (by != null) {
            by.m_5661_(Component.m_237110_(
                    "zenrovel.brazier.hallowed",
                    new Object[]{level(blessing()),
                            nightsLeft(blessedDay, ModDays.day(m_9236_()))}), true);
        }
    }

    /** Show (or re-show) the ward ring for {@link #SHOW_TICKS}: the current radius into
     *  {@link #RING}, then the flames. Server only. */
    public void showRing() {
        if (this.m_9236_().f_46443_) {
            return;
        }
        this.f_19804_.m_135381_(RING, radius());
        this.showRingUntil = this.m_9236_().m_46467_() + SHOW_TICKS;
        if (this.m_9236_() instanceof ServerLevel server) {
            ringFlames(server);
        }
    }

    /** Flame points drifting upward around the ward ring ({@link #radius()}); server only. */
    private void ringFlames(ServerLevel server) {
        int r = radius();
        for (int i = 0; i < RING_POINTS; i++) {
            double angle = Math.PI * 2.0 * i / RING_POINTS;
            server.m_8767_(ParticleTypes.f_123745_,
                    this.m_20185_() + Math.cos(angle) * r, this.m_20186_() + 0.2, this.m_20189_() + Math.sin(angle) * r,
                    1, 0.0, 0.05, 0.0, 0.0);
        }
    }

    /**
     * A Holy Water splash at {@code at} raises the blessing of nearby live Braziers by one
     * (at most {@link #SPLASH_MAX} of them).
     */
    public static void splashed(ServerLevel level, Vec3 at) {
        // Splashes follow the same switch as clicks.
        if (!SZConfig.fortHallowByClick()) {
            return; // click-to-hallow is off: splashes don't hallow either
        }
        int n = 0;
        // The box is a quick filter, and the exact test uses a point 0.4 above the Brazier's feet,
        // within 2.5 blocks.
        for (Brazier b : level.m_6443_(Brazier.class,
                new AABB(at, at).m_82400_(2.5),
                candidate -> candidate.m_6084_()
                        && candidate.m_20182_().m_82520_(0.0, 0.4, 0.0).m_82554_(at) <= 2.5)) {
            // The counter is post-incremented, so exactly SPLASH_MAX Braziers are hallowed and
            // later candidates are skipped. SPLASH_REACH is not used here.
            if (n++ >= SPLASH_MAX) {
                break;
            }
            b.hallow(Math.min(3, b.blessing() + 1), null);
        }
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (this.m_6673_(source) || this.m_213877_()) {
            return false;
        }
        // Only a creative player's own direct hit removes it.
        if (source.m_7640_() instanceof Player player && source.m_7639_() == player
                && player.m_150110_().f_35937_) {
            if (!this.m_9236_().f_46443_) {
                this.m_146852_(GameEvent.f_223707_, player);
                this.m_146870_();
            }
            return true;
        }
        return false; // nothing else damages the brazier
    }

    /** The item form: a plain Brazier, or one carrying its Hallowing level and blessing day. */
    public ItemStack item() {
        ItemStack stack = new ItemStack(ModItems.BRAZIER.get());
        if (blessing() > 0) {
            EnchantmentHelper.m_44865_(
                    Map.of(ModEnchantments.HALLOWING.get(), blessing()), stack);
            // The blessing day travels with the item so the expiry survives picking it up.
            stack.m_41784_().m_128356_(BLESSED_DAY, blessedDay);
        }
        return stack;
    }

    /** Give its item to the player (or drop it at their feet) and remove the entity. */
    public void takeBack(Player player) {
        if (this.m_213877_()) {
            return;
        }
        ItemStack item = item();
        if (!player.m_150109_().m_36054_(item)) {
            player.m_36176_(item, false);
        }
        this.m_5496_(SoundEvents.f_11677_, 0.8F, 0.9F);
        this.m_146852_(GameEvent.f_223707_, player);
        this.m_146870_();
    }

    /** Support lost: the Brazier (and its blessing) lands as an item if block drops are on, then
     *  the entity is removed. */
    private void drop() {
        // A Brazier that lost its support drops its item only under the block-drops game rule. The
        // entity is removed either way.
        if (this.m_9236_().m_46469_().m_46207_(GameRules.f_46137_)) {
            this.m_19983_(item());
        }
        this.m_146870_();
    }

    @Override
    public boolean m_6087_() {
        return !this.m_213877_(); // reachable by click and raycast
    }

    @Override
    public boolean m_271807_() {
        return false;
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    public void m_7334_(Entity other) {
    }

    @Override
    public boolean m_6063_() {
        return false;
    }

    @Override
    public boolean m_6128_() {
        return true;
    }

    @Override
    public boolean m_5825_() {
        return true;
    }

    @Override
    public ItemStack m_142340_() {
        return new ItemStack(ModItems.BRAZIER.get());
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128379_("Lit", lit());
        tag.m_128379_("Tipped", tipped());
        tag.m_128405_("Blessing", blessing());
        tag.m_128356_(BLESSED_DAY, blessedDay);
        if (lightAt != null) {
            tag.m_128356_("LightAt", lightAt.m_121878_());
        }
        if (owner != null) {
            tag.m_128362_("Owner", owner);
        }
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        // A missing "Lit" key reads as lit.
        this.f_19804_.m_135381_(LIT, !tag.m_128441_("Lit") || tag.m_128471_("Lit"));
        this.f_19804_.m_135381_(TIPPED, tag.m_128471_("Tipped"));
        this.f_19804_.m_135381_(BLESSING, Math.max(0, Math.min(3, tag.m_128451_("Blessing"))));
        this.blessedDay = tag.m_128454_(BLESSED_DAY);
        // lightAt is restored so a light placed before saving can still be removed later.
        this.lightAt = tag.m_128441_("LightAt") ? BlockPos.m_122022_(tag.m_128454_("LightAt")) : null;
        this.owner = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
    }
}
