package com.zenrovel.entity;

import com.zenrovel.SZConfig;
import com.zenrovel.ai.ZombieMind;
import com.zenrovel.entity.goal.BreakInGoal;
import com.zenrovel.entity.goal.GrieferTricksGoal;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySelector;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.ZombieAttackGoal;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * The griefer: a hit-and-run thief. It raids chests for loot, runs when hurt (stabbing back if
 * close enough), and throws smoke bombs to cover its escape.
 */
public class GrieferZombie extends SpecialZombieBase {

    /** Ticks a throw animation plays. */
    public static final int OVERHAND_TICKS = 10;
    /** The swing/release beat: ticks from the start of the swing to the hit or release. */
    public static final int STRIKE_DELAY = 5;
    /**
     * The same byte is sent by startOverhand and matched in the event handler. Both must agree,
     * and it must not clash with an id the base class handles.
     */
    private static final byte OVERHAND_EVENT = 70;
    /** Tick an overhand swing began (client). */
    public int overhandTick = -1000;
    @Nullable private LivingEntity bottleTarget;
    /**
     * Ticks until the pending bottle launches; 0 means none pending.
     */
    private int bottleIn;
    /** A swipe in progress: timed like a throw so it reads as a broad swing, not an instant hit. */
    @Nullable private LivingEntity stabTarget;
    /**
     * Ticks until the pending counter-stab lands; 0 means none pending.
     */
    private int stabIn;

    // ---- Escape state ----
    /** The entity the griefer is running from. */
    @Nullable private LivingEntity escapeFrom;
    /** The only entity it accepts as a target. */
    @Nullable private LivingEntity grudge;
    /** Game time (server) the current retreat ends. */
    private long escapeUntil;
    /** Earliest game time another smoke bomb may be thrown. */
    public long nextSmoke;

    /** How long a hurt griefer keeps retreating before calming down. */
    public static final int ESCAPE_TICKS = 100;
    /** Cooldown between smoke bombs, so it never spams. */
    public static final int SMOKE_COOLDOWN = 400;

    /** Set while it hides out of sight; no break-in destination while lurking. */
    public boolean lurking;
    /** The chest it is raiding. */
    @Nullable public BlockPos raidChest;
    /** The chest its carried loot came from. */
    @Nullable public BlockPos lootFrom;

    public GrieferZombie(EntityType<? extends GrieferZombie> type, Level level) {
        super(type, level);
        f_21364_ = 8;
    }

    public static AttributeSupplier.Builder m_34328_() {
        return Zombie.m_34328_()
                .m_22268_(Attributes.f_22276_, 24.0)
                .m_22268_(Attributes.f_22279_, 0.27)
                .m_22268_(Attributes.f_22281_, 4.0)
                .m_22268_(Attributes.f_22277_, 32.0)
                .m_22268_(Attributes.f_22287_, 0.0);
    }

    public static boolean checkGrieferSpawnRules(EntityType<GrieferZombie> type, ServerLevelAccessor level,
                                                 MobSpawnType reason, BlockPos pos, RandomSource random) {
        return SpecialZombie.checkSpawnRules(type, level, reason, pos, random, SZConfig.GRIEFER_MIN_DAY.get());
    }

    @Override
    protected void m_8099_() {
        // An active fight beats hauling loot; carrying loot beats raiding.
        this.f_21345_.m_25352_(1, new EscapeGoal(this));
        this.f_21345_.m_25352_(1, new FleeWithLootGoal(this));
        this.f_21345_.m_25352_(2, new BreakInGoal(this));
        this.f_21345_.m_25352_(0, new GrieferTricksGoal(this));
        this.f_21345_.m_25352_(4, new StabGoal(this));
        // The raid goal is kept in a field so death can close the chest lid.
        this.f_21345_.m_25352_(4, this.raidGoal = new com.zenrovel.entity.goal.GrieferRaidGoal(this));
        this.f_21345_.m_25352_(5, new com.zenrovel.nest.ai.DeliverLootGoal(this));
        this.f_21345_.m_25352_(2, new com.zenrovel.nest.ai.ToCartGoal(this));
        this.f_21345_.m_25352_(7, new WaterAvoidingRandomStrollGoal(this, 1.0));
        this.f_21345_.m_25352_(8, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.f_21345_.m_25352_(8, new RandomLookAroundGoal(this));
    }

    // ---- Loot: the stolen item it carries (see Loot) ----

    /** Loot is held in the main hand. */
    public boolean hasLoot() {
        return !m_21205_().m_41619_();
    }

    @Override
    public boolean carriesLoot() {
        return hasLoot();
    }

    @Override
    public void dropLoot() {
        ItemStack loot = m_21205_();
        if (!loot.m_41619_()) {
            // The slot is emptied before the stack is dropped, so the item is never both held and
            // on the ground.
            m_8061_(net.minecraft.world.entity.EquipmentSlot.MAINHAND, net.minecraft.world.item.ItemStack.f_41583_);
            m_19983_(loot);
        }
        // The origin is cleared even when nothing was held.
        this.lootFrom = null;
    }

    private static final String TAG_LOOT_FROM = "LootFrom";

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // Written only while loot is held, so an empty-handed griefer saves no origin.
        if (this.lootFrom != null && hasLoot()) tag.m_128356_(TAG_LOOT_FROM, this.lootFrom.m_121878_());
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // Type 4 is a long tag. A missing or mistyped entry leaves lootFrom null instead of
        // keeping a stale value.
        this.lootFrom = tag.m_128425_(TAG_LOOT_FROM, 4) ? BlockPos.m_122022_(tag.m_128454_(TAG_LOOT_FROM)) : null;
    }

    /**
     * Take a candidate item only if it's worth more than what's held, as rated by
     * {@link Loot#value}. On a swap the displaced item comes back for the caller to stash;
     * when the candidate loses, it is returned unchanged.
     */
    public net.minecraft.world.item.ItemStack keepBest(net.minecraft.world.item.ItemStack candidate) {
        net.minecraft.world.item.ItemStack held = m_21205_();
        // Ties keep what is held, so equal-value items never swap back and forth.
        if (!held.m_41619_()
                && Loot.value(held) >= Loot.value(candidate)) {
            return candidate;
        }
        m_8061_(net.minecraft.world.entity.EquipmentSlot.MAINHAND, candidate);
        m_21508_(net.minecraft.world.entity.EquipmentSlot.MAINHAND);
        m_21530_(); // never despawn while carrying loot
        // On first grab the held stack was empty, so an empty stack comes back.
        return held; // empty on first grab, else the displaced holding
    }

    /** The raid chest's centre while a raid is on, or null when there is nothing to break in for. */
    @Nullable
    @Override
    public Vec3 breakInDestination() {
        // No destination is given while there is no raid, while lurking, or while escaping.
        if (this.raidChest == null || this.lurking || isEscaping()) return null;

        // The raid is off in sunlight, when the chest is unloaded or no longer loot, or when it is guarded.
        boolean raidOff =
                exposedToSun()
                        || !m_9236_().m_46749_(this.raidChest)
                        || !m_9236_().m_8055_(this.raidChest).m_204336_(com.zenrovel.registry.ModTags.GRIEFER_LOOT)
                        || com.zenrovel.entity.goal.GrieferRaidGoal.guardOf(m_9236_(), this.raidChest) != null;

        // Any of the checks above cancels the destination while the raid target itself is kept.
        return raidOff ? null : Vec3.m_82512_(this.raidChest);
    }

    @Override
    public boolean atDestination() {
        if (this.raidChest != null) return canReachInto(this.raidChest);
        LivingEntity target = m_5448_();
        return target != null && canHit(target);
    }

    /**
     * Whether it can reach into the chest: within 2.5 blocks horizontally of the block centre,
     * and with line of sight within 3 blocks to the centre, the side facing it, or the top.
     */
    public boolean canReachInto(BlockPos chest) {
        Vec3 c = Vec3.m_82512_(chest);
        // Squared horizontal distance against 6.25, which is 2.5 squared, so no square root is
        // needed. For example, offsets of 2 and 1.5 give 4 + 2.25 = 6.25, which still passes.
        if (Mth.m_144952_(m_20185_() - c.f_82479_) + Mth.m_144952_(m_20189_() - c.f_82481_) > 6.25) return false;

        Vec3 eyes = m_146892_();
        double dx = eyes.f_82479_ - c.f_82479_;
        double dz = eyes.f_82481_ - c.f_82481_;
        // The side point sits 0.4 from the centre toward whichever horizontal axis the eyes are
        // further out on, just below mid-height. With dx = 2 and dz = -1 it is c + (0.4, -0.05,
        // 0).
        Vec3 door = Math.abs(dx) > Math.abs(dz)
                ? c.m_82520_(Math.signum(dx) * 0.4, -0.05, 0.0)
                : c.m_82520_(0.0, -0.05, Math.signum(dz) * 0.4);

        // Three aim points are tried in order: the centre, the facing side, and the top at +0.35.
        // Any one that is both close and visible is enough.
        for (Vec3 aim : new Vec3[]{c, door, c.m_82520_(0.0, 0.35, 0.0)}) {
            // 9.0 is 3 blocks squared. Each aim point must be within 3 blocks of the eyes, as well
            // as visible.
            if (eyes.m_82557_(aim) <= 9.0 && seesInto(chest, eyes, aim)) return true;
        }
        return false;
    }

    /** Whether the ray from the eyes to the aim point is unblocked, hits the chest itself, or is
     *  stopped only by the other half of the same double chest. */
    private boolean seesInto(BlockPos chest, Vec3 eyes, Vec3 aim) {
        net.minecraft.world.phys.BlockHitResult sighted = m_9236_().m_45547_(
                new net.minecraft.world.level.ClipContext(eyes, aim,
                        net.minecraft.world.level.ClipContext.Block.COLLIDER,
                        net.minecraft.world.level.ClipContext.Fluid.NONE, this));
        if (sighted.m_6662_() == net.minecraft.world.phys.HitResult.Type.MISS) return true;
        if (sighted.m_82425_().equals(chest)) return true;

        BlockState st = m_9236_().m_8055_(chest);
        // A double chest's two halves are separate blocks, so a ray stopped by the partner half
        // still counts as seeing into this chest. Single chests skip this test.
        if (st.m_60734_() instanceof net.minecraft.world.level.block.ChestBlock
                && st.m_61143_(net.minecraft.world.level.block.ChestBlock.f_51479_)
                        != net.minecraft.world.level.block.state.properties.ChestType.SINGLE
                && sighted.m_82425_().equals(chest.m_121945_(
                        net.minecraft.world.level.block.ChestBlock.m_51584_(st)))) {
            return true;
        }
        return false;
    }

    // ---- Tricks ----

    @Override
    public boolean m_7327_(Entity target) {
        boolean hit = super.m_7327_(target);
        if (hit && target instanceof LivingEntity living) {
            living.m_147207_(new MobEffectInstance(MobEffects.f_19614_, 60, 0), this); // 3s
        }
        return hit;
    }

    /** Broadcast the overhand swing to clients as an entity event. */
    public void startOverhand() {
        m_9236_().m_7605_(this, OVERHAND_EVENT);
    }

    @Override
    public void m_7822_(byte id) {
        if (id == OVERHAND_EVENT) {
            this.overhandTick = f_19797_;
        } else {
            super.m_7822_(id);
        }
    }

    @Override
    public boolean m_21526_() {
        return false;
    }

    /** Start the throw; the bottle is launched a few ticks later at the target. */
    public void throwFireBottle(LivingEntity target) {
        startOverhand();
        this.bottleTarget = target;
        this.bottleIn = 4; // the bottle leaves the hand just before the arm comes down
    }

    @Override
    protected void m_8024_() {
        super.m_8024_();
        if (com.zenrovel.ai.Burrowing.tryBury(this)) return;
        // Zero means idle. The bottle fires on the tick the count reaches zero, 4 ticks after the
        // throw starts. It never fires again until throwFireBottle sets a new count.
        if (this.bottleIn > 0 && --this.bottleIn == 0) {
            LivingEntity target = this.bottleTarget;
            this.bottleTarget = null;
            // The target may have died or changed dimension during the delay, so it is checked
            // again before launch.
            if (target != null && target.m_6084_() && target.m_9236_() == m_9236_()) {
                launchFireBottle(target);
            }
        }
        if (this.stabIn > 0 && --this.stabIn == 0) {
            LivingEntity target = this.stabTarget;
            this.stabTarget = null;
            // Reach is rechecked at the moment of release, so stepping out during the windup
            // dodges the stab.
            if (target != null && target.m_6084_() && target.m_9236_() == m_9236_() && canHit(target)) {
                m_7327_(target);
            }
        }
        // Retreat expired: if the grudge was the one it fled from, drop the grudge and the target.
        if (this.escapeFrom != null && m_9236_().m_46467_() >= this.escapeUntil) {
            if (this.grudge == this.escapeFrom) {
                this.grudge = null;
                // Clearing passes the target gate because null is always allowed.
                m_6710_(null);
                ZombieMind mind = ZombieMind.get(this);
                if (mind != null) { mind.forgetTarget(); mind.clearInterest(); }
            }
            this.escapeFrom = null;
        }
    }

    /** Only the grudge may become the target; clearing the target is always allowed. */
    @Override
    public void m_6710_(@Nullable LivingEntity target) {
        // Every target change passes through here, including ones from other goals. Setting grudge
        // first is the only way a new target is accepted, while null always gets through.
        if (target != null && target != this.grudge) return;
        super.m_6710_(target);
    }

    /** Take a grudge against the target and go after it. */
    public void pickFight(LivingEntity target) {
        this.grudge = target;
        m_6710_(target);
    }

    /** Its fights never call in the horde. */
    @Override
    public boolean callsHorde() {
        return false;
    }

    // ---- Getting hurt: escape and counter-stab ----

    /** When hurt by a living attacker, start a retreat from it. */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        boolean hurt = super.m_6469_(source, amount);
        // The retreat starts only on the server, only while still alive, and only when the source
        // is living and not the griefer itself.
        if (hurt && !m_9236_().f_46443_ && m_6084_() && source.m_7639_() instanceof LivingEntity attacker && attacker != this) {
            startEscape(attacker);
        }
        return hurt;
    }

    /** Retreat from the attacker for ~5s; on a fresh retreat, throw a smoke bomb and counter-stab if in reach. */
    public void startEscape(LivingEntity from) {
        long gameTime = m_9236_().m_46467_();
        // This must be read before escapeFrom and escapeUntil are overwritten, or every hit would
        // look like an ongoing retreat. Repeat hits only extend the timer and skip the smoke and
        // the stab.
        boolean fresh = !isEscaping();   // already escaping? don't repeat the burst
        this.escapeFrom = from;
        this.escapeUntil = gameTime + ESCAPE_TICKS;
        // The grudge must be set before the call below, or the override above would reject the
        // attacker as a target.
        this.grudge = from;
        m_6710_(from);
        if (!fresh) return;

        if (SZConfig.GRIEFER_SMOKE_BOMBS.get() && gameTime >= this.nextSmoke) {
            throwSmokeBomb();
            this.nextSmoke = gameTime + SMOKE_COOLDOWN;
        }
        // A pending swing is not restarted, so one stab is queued at a time.
        if (canHit(from) && this.stabIn == 0) {
            startOverhand();
            this.stabTarget = from;
            this.stabIn = STRIKE_DELAY;
        }
    }

    /** True while retreating. */
    public boolean isEscaping() {
        // Both are needed: escapeFrom stays set until the next server tick clears it, even after
        // the time has passed.
        return this.escapeFrom != null && m_9236_().m_46467_() < this.escapeUntil;
    }

    /** Who we're running from, or null once the retreat has cooled off. */
    @Nullable
    public LivingEntity escapingFrom() {
        return isEscaping() ? this.escapeFrom : null;
    }

    private void launchFireBottle(LivingEntity target) {
        FireBottle bottle = new FireBottle(m_9236_(), this);
        // Lead the target by its current motion.
        Vec3 v = target.m_20184_();
        double dx = target.m_20185_() + v.f_82479_ - m_20185_();
        // The aim is 1.1 below the target's eye height.
        double dy = target.m_20188_() - 1.1 - m_20186_(); // just under the eyes
        double dz = target.m_20189_() + v.f_82481_ - m_20189_();
        double horiz = Math.sqrt(dx * dx + dz * dz);
        bottle.m_146926_(bottle.m_146909_() + 20.0F);
        // Extra upward aim grows with distance: at 10 blocks horizontal it adds 2 to dy.
        bottle.m_6686_(dx, dy + horiz * 0.2, dz, 0.75F, 8.0F); // light lob, rough arc — not a sniper shot
        m_5496_(com.zenrovel.registry.ModSounds.GRIEFER_THROW.get(), 1.0F, 0.8F + m_217043_().m_188501_() * 0.4F);
        m_9236_().m_7967_(bottle);
    }

    /** Throw a smoke bomb at its feet: a smoke cloud, blindness for those caught in it, and a speed burst. */
    public void throwSmokeBomb() {
        if (!(m_9236_() instanceof ServerLevel server)) return;

        // The lingering cloud.
        AreaEffectCloud smoke = new AreaEffectCloud(server, m_20185_(), m_20186_(), m_20189_());
        smoke.m_19718_(this);
        smoke.m_19712_(3.0F);           // radius
        smoke.m_19732_(0.0F);           // no shrink on use
        smoke.m_19738_(0.0F);
        smoke.m_19740_(0);              // no wait before it acts
        smoke.m_19734_(80);             // lingers ~4s
        smoke.m_19724_(ParticleTypes.f_123755_);
        server.m_7967_(smoke);

        // Instant blinding for anything caught in the freshly-thrown cloud (~3 blocks).
        for (LivingEntity e : server.m_6443_(LivingEntity.class, m_20191_().m_82377_(3.0, 1.0, 3.0),
                e -> e != this && e.m_5801_() && e.m_20280_(this) <= 9.0)) {
            e.m_147207_(new MobEffectInstance(MobEffects.f_19610_, 60), this);
        }

        server.m_8767_(ParticleTypes.f_123777_, m_20185_(), m_20186_() + 1.0, m_20189_(),
                25, 1.2, 0.6, 1.2, 0.02);
        server.m_6263_(null, m_20185_(), m_20186_(), m_20189_(),
                net.minecraft.sounds.SoundEvents.f_11937_, net.minecraft.sounds.SoundSource.HOSTILE, 1.0F, 0.6F);
        m_7292_(new MobEffectInstance(MobEffects.f_19596_, 60, 1)); // a speed burst for ~3s
        startOverhand(); // the bomb toss
        // Tell players within 16 blocks.
        if (SZConfig.GRIEFER_SMOKE_MESSAGE.get()) {
            net.minecraft.network.chat.Component msg = net.minecraft.network.chat.Component
                    .m_237110_("message.zenrovel.smoke_bomb", m_5446_())
                    .m_130940_(net.minecraft.ChatFormatting.GRAY);
            // 256 is 16 blocks squared.
            for (net.minecraft.server.level.ServerPlayer p : server.m_8795_(p -> p.m_20280_(this) < 256.0)) {
                p.m_5661_(msg, true);
            }
        }
    }

    /** A keepsake held in the main hand is always dropped with the equipment. */
    @Override
    protected void m_5907_() {
        ItemStack loot = m_21205_();
        // The slot is cleared first so the base drop logic does not drop the same stack a second
        // time.
        if (!loot.m_41619_() && com.zenrovel.ai.Keepsakes.isKeepsake(this, EquipmentSlot.MAINHAND)) {
            m_8061_(EquipmentSlot.MAINHAND, net.minecraft.world.item.ItemStack.f_41583_);
            m_19983_(loot);
        }
        super.m_5907_();
    }

    /** Kept so the raided chest's lid can be closed when the griefer dies. */
    @Nullable private com.zenrovel.entity.goal.GrieferRaidGoal raidGoal;

    @Override
    public void m_6667_(DamageSource source) {
        // The lid is closed before the base death handling runs.
        if (this.raidGoal != null) this.raidGoal.closeLid();
        super.m_6667_(source);
    }

    /** Breaks blocks with its fists. */
    @Override
    public boolean breaksByHand() {
        return true;
    }

    @Override
    public float m_6100_() {
        return super.m_6100_() + 0.25F;
    }

    /** Melee with a delayed strike: the hit lands {@link #STRIKE_DELAY} ticks after the swing
     *  starts, so the motion reads as a broad swing, not a stab. */
    private static class StabGoal extends ZombieAttackGoal {
        private static final int STAB_TICKS = 15; // cooldown between swings
        private static final double DODGE_SLACK = 1.1;
        private final GrieferZombie griefer;
        private long nextStab;
        private int strikeIn;

        StabGoal(GrieferZombie griefer) {
            super(griefer, 1.0, false);
            this.griefer = griefer;
        }

        @Override
        protected void m_6739_(LivingEntity target, double distanceSq) {
            // A swing in progress: land the hit at the release moment if the target is still in reach.
            if (this.strikeIn > 0) {
                // DODGE_SLACK lets the squared distance go 10% past reach at release. A target
                // that steps just beyond reach during the swing is still hit.
                if (--this.strikeIn == 0 && distanceSq <= m_6639_(target) * DODGE_SLACK) {
                    this.f_25540_.m_7327_(target);
                }
                // Nothing else happens during a swing, so a new one cannot start until this one
                // lands or misses.
                return;
            }

            long now = this.f_25540_.m_9236_().m_46467_();
            double reach = this.m_6639_(target);
            // distanceSq and reach are both squared distances. nextStab spaces swings at least
            // STAB_TICKS apart.
            if (distanceSq <= reach && now >= this.nextStab) {
                this.nextStab = now + STAB_TICKS;
                m_25563_(); // swing the arm
                this.griefer.startOverhand();
                this.strikeIn = STRIKE_DELAY;
                this.f_25540_.m_21573_().m_26573_(); // plant the feet for the release
            }
        }

        @Override
        public void m_8037_() {
            // Keep facing the target through the swing.
            LivingEntity target = this.f_25540_.m_5448_();
            // While a swing is pending, the parent's tick logic is bypassed so its own attack
            // timing cannot interfere. The delayed hit is still resolved through the same method.
            if (this.strikeIn > 0 && target != null) {
                this.f_25540_.m_21563_().m_24960_(target, 30.0F, 30.0F);
                m_6739_(target, this.f_25540_.m_262793_(target));
                return;
            }
            super.m_8037_();
        }

        // Keep going while a swing is pending or the target is in reach, even when the vanilla check would stop.
        @Override
        public boolean m_8045_() {
            LivingEntity target = this.f_25540_.m_5448_();
            if (target == null || !target.m_6084_() || !EntitySelector.f_20406_.test(target)) return false;
            // A pending swing keeps the goal alive even when the parent check would end it, so the
            // hit is not lost.
            return this.strikeIn > 0 || this.f_25540_.m_262793_(target) <= m_6639_(target) || super.m_8045_();
        }

        @Override
        public void m_8041_() {
            super.m_8041_();
            // A swing cut off by the goal stopping never lands later.
            this.strikeIn = 0; // a swing dies with the chase
        }
    }

    /** Run from the attacker: pick a reachable spot clearly farther from it and dash there.
     *  When none is found, it is cornered and stops trying for a while. */
    private static class EscapeGoal extends Goal {
        /**
         * Each radius is tried twice because the position pick is random. It falls back from far
         * spots to nearer ones before giving up.
         */
        private static final int[] ESCAPE_RADII = {16, 16, 10, 10, 6, 6};
        private final GrieferZombie griefer;
        private long corneredUntil;

        EscapeGoal(GrieferZombie griefer) {
            this.griefer = griefer;
            m_7021_(EnumSet.of(Goal.Flag.MOVE));
        }

        @Override
        public boolean m_8036_() {
            LivingEntity from = this.griefer.escapingFrom();
            long gameTime = this.griefer.m_9236_().m_46467_();
            if (from == null || !from.m_6084_() || from.m_9236_() != this.griefer.m_9236_() || gameTime < this.corneredUntil) {
                return false;
            }
            // No escape is started in midair; it waits until it stands on ground or is in water.
            if (!this.griefer.m_20096_() && !this.griefer.m_20069_()) return false; // wait for feet
            double mine = from.m_20280_(this.griefer);
            for (int radius : ESCAPE_RADII) {
                Vec3 away = DefaultRandomPos.m_148407_(this.griefer, radius, 7, from.m_20182_());
                // Must be farther from the attacker, and the path must actually end well away from it.
                if (away == null || from.m_20238_(away) <= mine) continue;
                net.minecraft.world.level.pathfinder.Path path =
                        this.griefer.m_21573_().m_26524_(away.f_82479_, away.f_82480_, away.f_82481_, 0);
                net.minecraft.world.level.pathfinder.Node dest =
                        path == null ? null : path.m_77395_();
                // Both sides are squared distances, so 9.0 is added to a square. At mine = 16 (4
                // blocks) the path end must be farther than 25 (5 blocks) from the attacker. The
                // extra margin shrinks as mine grows.
                if (dest != null && from.m_20275_(dest.f_77271_ + 0.5, dest.f_77272_, dest.f_77273_ + 0.5) > mine + 9.0) {
                    return this.griefer.m_21573_().m_26536_(path, 1.3);
                }
            }
            // Cornered: stop re-pathing for a while.
            this.corneredUntil = gameTime + 30L;
            return false;
        }

        @Override
        public boolean m_8045_() {
            return this.griefer.isEscaping() && !this.griefer.m_21573_().m_26571_();
        }

        @Override
        public void m_8056_() {
            ZombieMind mind = ZombieMind.get(this.griefer);
            if (mind != null) mind.task = ZombieMind.Activity.FLEE;
        }

        @Override
        public void m_8041_() {
            ZombieMind mind = ZombieMind.get(this.griefer);
            // The task is cleared only if it is still FLEE, so an activity set meanwhile by
            // another goal is left alone.
            if (mind != null && mind.task == ZombieMind.Activity.FLEE) mind.task = null;
        }
    }

    /** While carrying loot, keep away from players within 10 blocks. */
    private static class FleeWithLootGoal extends net.minecraft.world.entity.ai.goal.AvoidEntityGoal<Player> {
        private final GrieferZombie griefer;

        FleeWithLootGoal(GrieferZombie griefer) {
            super(griefer, Player.class, 10.0F, 1.0, 1.3, EntitySelector.f_20406_::test);
            this.griefer = griefer;
        }

        @Override
        public boolean m_8036_() {
            return this.griefer.hasLoot() && super.m_8036_();
        }

        @Override
        public boolean m_8045_() {
            return this.griefer.hasLoot() && super.m_8045_();
        }

        @Override
        public void m_8056_() {
            super.m_8056_();
            ZombieMind mind = ZombieMind.get(this.griefer);
            if (mind != null) mind.task = ZombieMind.Activity.FLEE;
        }

        @Override
        public void m_8041_() {
            super.m_8041_();
            ZombieMind mind = ZombieMind.get(this.griefer);
            // Same rule as EscapeGoal: only its own FLEE is cleared.
            if (mind != null && mind.task == ZombieMind.Activity.FLEE) mind.task = null;
        }
    }
}
