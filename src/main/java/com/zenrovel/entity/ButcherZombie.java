package com.zenrovel.entity;

import com.zenrovel.SZConfig;
import com.zenrovel.effect.StunnedEffect;
import com.zenrovel.nest.Job;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestLink;
import com.zenrovel.nest.ai.StockLarderGoal;
import com.zenrovel.nest.forge.NestLarder;
import com.zenrovel.registry.ModTags;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.ZombieAttackGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

/**
 * A zombie that hunts livestock, carries meat in its offhand and throws a meat hook.
 */
public class ButcherZombie extends SpecialZombieBase {
    /** How long a livestock target may go without any progress before the Butcher gives up on it. */
    private static final int GIVE_UP_TICKS = 200;
    /** How long an animal the Butcher could not reach stays off his list. */
    private static final long IGNORE_TICKS = 1_200L;
    /** How long the hook windup pose builds up, in ticks. */
    public static final int WINDUP_TICKS = 14;
    /** Pause before the next throw after a windup was lowered. */
    private static final int LOWERED_PAUSE = 40;
    /** Lead factor applied to the target's velocity times the hook's flight time. */
    private static final double LEAD = 0.6;
    /** Never lead by more than this. */
    private static final double MAX_LEAD = 2.0;
    /** Reach for the chop on a pulled victim. */
    private static final double CHOP_REACH = 2.6;
    /** Fraction by which the hook cooldown is randomly varied. */
    private static final double COOLDOWN_JITTER = 0.2;
    /** Ticks a hook may go without ticking before it is removed. */
    private static final int HOOK_STALL_TICKS = 10;
    /** Hard cap on how long one hook may stay out. */
    private static final int HOOK_MAX_TICKS = 300;
    /** Item tag marking a held cut. */
    public static final String CUT = "zenrovel_cut";
    /** Where the hook is — NONE if hooks are disabled, READY/WINDUP in his hand, THROWN/PULLING out in the world. */
    public enum HookState { NONE, READY, WINDUP, THROWN, PULLING }

    private static final EntityDataAccessor<Byte> DATA_HOOK =
            SynchedEntityData.m_135353_(ButcherZombie.class, EntityDataSerializers.f_135027_);
    /** Entity id + 1 of the thrown hook, 0 for none — the client resolves the hook from it. */
    private static final EntityDataAccessor<Integer> DATA_HOOK_ID =
            SynchedEntityData.m_135353_(ButcherZombie.class, EntityDataSerializers.f_135028_);

    /** Animal uuid → game-time the Butcher is allowed to want it again. */
    private final Map<UUID, Long> outOfReach = new HashMap<>();
    public long stockPause;
    public long feedUntil;

    // Stuck detection for the current livestock target.
    @Nullable private UUID hunting;
    private double bestDist;
    private long progressTime;
    // The thrown meat hook and its bookkeeping.
    @Nullable private MeatHook hook;
    private long hookOutSince;
    private long hookTickedAt;
    private int hookTickCount;
    private long nextHook;
    @Nullable private LivingEntity chopping;
    private long chopUntil;
    private int windup;
    private int oldWindup;

    public ButcherZombie(EntityType<? extends ButcherZombie> type, Level level) {
        super(type, level);
        this.f_21364_ = 8;
    }

    public static AttributeSupplier.Builder m_34328_() {
        return Zombie.m_34328_()
                .m_22268_(Attributes.f_22276_, 30.0)
                .m_22268_(Attributes.f_22284_, 2.0)
                .m_22268_(Attributes.f_22281_, 6.0)
                .m_22268_(Attributes.f_22279_, 0.25)
                .m_22268_(Attributes.f_22278_, 0.3)
                .m_22268_(Attributes.f_22277_, 32.0)
                .m_22268_(Attributes.f_22287_, 0.0);
    }

    /** Special zombie spawn rules with the Butcher's minimum day. */
    public static boolean checkButcherSpawnRules(EntityType<ButcherZombie> type, ServerLevelAccessor level, MobSpawnType reason, BlockPos pos, RandomSource random) {
        return SpecialZombie.checkSpawnRules(type, level, reason, pos, random, SZConfig.BUTCHER_MIN_DAY.get());
    }

    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(1, new com.zenrovel.entity.goal.ButcherHookGoal(this));
        this.f_21345_.m_25352_(2, new com.zenrovel.entity.goal.BreakInGoal(this));
        this.f_21345_.m_25352_(3, new ZombieAttackGoal(this, 1.1D, false));
        this.f_21345_.m_25352_(4, new com.zenrovel.entity.goal.ButcherFeedGoal(this));
        this.f_21345_.m_25352_(5, new StockLarderGoal(this));
        this.f_21345_.m_25352_(5, new com.zenrovel.nest.ai.ButcherChopGoal(this));
        this.f_21345_.m_25352_(7, new WaterAvoidingRandomStrollGoal(this, 1.0D));
        this.f_21345_.m_25352_(8, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.f_21345_.m_25352_(8, new RandomLookAroundGoal(this));
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        // Players are noticed only within a short range.
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true) {
            @Override
            protected double m_7623_() {
                return 12.0D;
            }
        });
        // Animal targets are rescanned every 10 ticks and filtered through isPrey.
        this.f_21346_.m_25352_(3, new NearestAttackableTargetGoal<>(this, Animal.class, 10, false, false, this::isPrey) {
            { this.f_26051_.m_148355_(); } // prey is found without line of sight

            @Override
            protected double m_7623_() {
                return SZConfig.BUTCHER_RADIUS.get();
            }
        });
        this.f_21346_.m_25352_(4, new NearestAttackableTargetGoal<>(this, AbstractVillager.class, false));
    }

    /** Target predicate for livestock hunting. */
    public boolean isPrey(LivingEntity animal) {
        return SZConfig.BUTCHER_HUNTS.get()
                && isLivestock(animal)
                && !this.outOfReach.containsKey(animal.m_20148_())
                && !this.exposedToSun()
                && this.nestAllows((Animal) animal);
    }

    /** Without a Nest he hunts freely; a Nest's butcher outside a raid hunts by the larder's rules, anyone else spares the Nest's safe animals. */
    public boolean nestAllows(Animal animal) {
        Nest n = guardingNest();
        if (n == null) return true;
        // guardingNest only returns a Nest on a ServerLevel, so this cast cannot fail when n is
        // non-null.
        net.minecraft.server.level.ServerLevel srv = (net.minecraft.server.level.ServerLevel) this.m_9236_();
        com.zenrovel.ai.ZombieMind mind = com.zenrovel.ai.ZombieMind.get(this);
        NestLink home = mind.home;
        // Only a Nest's own butcher who is not raiding hunts by the larder's rules; every other
        // zombie with a Nest merely has to avoid the animals the Nest keeps safe.
        return home.job == Job.BUTCHER && home.raid == 0
                ? NestLarder.mayHunt(srv, n, animal)
                : NestLarder.safe(srv, n, animal);
    }

    /** The Nest this Butcher answers to, if any. */
    @Nullable
    private Nest guardingNest() {
        if (!SZConfig.larderEnabled() || !(this.m_9236_() instanceof net.minecraft.server.level.ServerLevel srv)) return null;
        com.zenrovel.ai.ZombieMind mind = com.zenrovel.ai.ZombieMind.get(this);
        NestLink home = mind != null ? mind.home : null;
        // With no mind or no home link there is no Nest, and the Butcher hunts freely.
        return home != null ? com.zenrovel.nest.NestManager.byId(srv, home.nestId) : null;
    }

    @Override
    public boolean m_6779_(LivingEntity target) {
        // Livestock-tagged animals that are not fair livestock are off limits.
        if (target instanceof Animal && target.m_6095_().m_204039_(ModTags.LIVESTOCK) && !isLivestock(target)) return false;
        return super.m_6779_(target);
    }

    /** Reached when the target can be hit. */
    @Override
    public boolean atDestination() {
        LivingEntity target = m_5448_();
        return target != null && canHit(target);
    }

    /** An animal worth hunting: tagged livestock, alive, grown, unnamed and untamed. */
    public static boolean isLivestock(LivingEntity entity) {
        return entity.m_6095_().m_204039_(ModTags.LIVESTOCK)
                && entity instanceof Animal animal && animal.m_6084_()
                && !animal.m_6162_() && !animal.m_8077_()
                && !(animal instanceof TamableAnimal tame && tame.m_21824_())
                && !(animal instanceof net.minecraft.world.entity.animal.horse.AbstractHorse horse && horse.m_30614_());
    }

    @Override
    protected void m_8024_() {
        super.m_8024_();
        tickHook();
        tickChop();

        LivingEntity target = this.m_5448_();
        // This check runs every tick, before the once-a-second gate, so an animal that stops being
        // fair livestock (named, tamed or dead) is dropped at once.
        if (target instanceof Animal && target.m_6095_().m_204039_(ModTags.LIVESTOCK) && !isLivestock(target)) {
            this.m_6710_(null); this.hunting = null; // no longer fair livestock
            return;
        }
        long now = m_9236_().m_46467_();
        // The bookkeeping below runs once a second.
        if (now % 20L != 0L) return;

        // Forget expired out-of-reach entries.
        this.outOfReach.values().removeIf(until -> until <= now);

        if (!(target instanceof Animal) || !isLivestock(target)) {
            this.hunting = null;
            return;
        }
        if (!this.nestAllows((Animal) target)) {
            // The Nest forbids this animal.
            this.m_6710_(null);
            this.hunting = null;
            return;
        }
        if (this.exposedToSun()) {
            // No hunting in sunlight.
            this.m_6710_(null);
            this.hunting = null;
            return;
        }
        // A new target resets the best distance and the timer, so progress on one animal never
        // carries over to another.
        if (!target.m_20148_().equals(this.hunting)) {
            this.hunting = target.m_20148_();
            this.bestDist = Double.MAX_VALUE;
            this.progressTime = now;
        }
        // Progress is straight-line distance; a recent break-in also counts as progress.
        double dist = this.m_20270_(target);
        com.zenrovel.ai.ZombieMind mind = com.zenrovel.ai.ZombieMind.get(this);
        // A break-in within the last 40 ticks (GIVE_UP_TICKS / 5) counts as progress, so bashing
        // through a wall does not mark the animal unreachable.
        boolean bashing = mind != null && now - mind.lastBreakIn < GIVE_UP_TICKS / 5L;
        // Only an approach of more than half a block beyond the best distance so far resets the
        // timer, so circling at the same range still times out.
        if (dist < this.bestDist - 0.5 || bashing) {
            this.bestDist = Math.min(this.bestDist, dist);
            this.progressTime = now;
        } else if (now - this.progressTime > GIVE_UP_TICKS) {
            // Unreachable: ignore it for a while.
            this.outOfReach.put(target.m_20148_(), now + IGNORE_TICKS);
            this.m_6710_(null);
            this.hunting = null;
        }
    }

    // --- The carcass ---------------------------------------------------------
    //
    // The haul is the meat stack in his offhand.

    /** Whether he carries meat (not a cut) in his offhand. */
    public boolean hasMeat() {
        ItemStack haul = this.m_21206_();
        return !haul.m_41619_() && haul.m_204117_(ModTags.MEAT) && !isCut(haul);
    }

    public static boolean isCut(ItemStack stack) {
        return stack.m_41782_() && stack.m_41783_().m_128471_(CUT);
    }

    /** Shows a marked cut in the empty offhand; it is never dropped. */
    public void holdCut(net.minecraft.world.item.Item meat) {
        // A cut is shown only in an empty offhand, so it never replaces carried meat.
        if (!this.m_21206_().m_41619_()) return;
        ItemStack cut = new ItemStack(meat);
        cut.m_41784_().m_128379_(CUT, true);
        this.m_8061_(EquipmentSlot.OFFHAND, cut);
        // A drop chance of 0 means the marked cut never drops on death.
        this.m_21409_(EquipmentSlot.OFFHAND, 0f);
    }

    /** Removes a held cut, if any. */
    public boolean clearCut() {
        if (!isCut(this.m_21206_())) return false;
        this.m_8061_(EquipmentSlot.OFFHAND, ItemStack.f_41583_);
        return true;
    }

    @Override
    public void m_7378_(net.minecraft.nbt.CompoundTag tag) {
        super.m_7378_(tag);
        // Held cuts are cleared after loading, so a saved cut never survives a reload.
        this.clearCut();
    }

    public boolean meatFull() {
        ItemStack haul = this.m_21206_();
        // The cap is the smaller of the configured maximum and the item's own stack size.
        return hasMeat() && haul.m_41613_() >= Math.min(com.zenrovel.SZConfig.BUTCHER_MAX_MEAT.get(), haul.m_41741_());
    }

    /**
     * Put a picked-up piece into the haul (stacking WITH what he already carries) and
     * return the remainder.
     */
    public ItemStack stashMeat(ItemStack pickup) {
        if (!pickup.m_204117_(ModTags.MEAT)) return pickup;
        int cap = Math.min(com.zenrovel.SZConfig.BUTCHER_MAX_MEAT.get(), pickup.m_41741_());
        ItemStack haul = this.m_21206_();
        if (haul.m_41619_()) {
            // An empty offhand takes up to cap items split off the pickup; the pickup itself
            // shrinks by that amount and is returned as the remainder.
            this.m_8061_(EquipmentSlot.OFFHAND, pickup.m_41620_(Math.min(cap, pickup.m_41613_())));
            this.m_21508_(EquipmentSlot.OFFHAND);
            return pickup;
        }
        // Only matching items merge, so a different meat leaves the pickup untouched.
        if (!ItemStack.m_150942_(haul, pickup)) return pickup;
        // Room is never negative, even if the haul already holds more than the cap.
        int room = Math.max(0, cap - haul.m_41613_());
        int take = Math.min(room, pickup.m_41613_());
        if (take > 0) {
            // The haul is copied and set back into the slot, never grown in place, so the slot
            // sees a new stack.
            ItemStack merged = haul.m_41777_();
            merged.m_41769_(take);
            this.m_8061_(EquipmentSlot.OFFHAND, merged);
            this.m_21508_(EquipmentSlot.OFFHAND);
            pickup.m_41774_(take);
        }
        return pickup;
    }

    /** Takes one piece of meat from the haul. */
    public ItemStack takeMeat() {
        ItemStack haul = this.m_21206_();
        if (!hasMeat()) return ItemStack.f_41583_;

        // The piece is split off a copy; an emptied copy turns the offhand into the empty stack.
        ItemStack rest = haul.m_41777_();
        ItemStack one = rest.m_41620_(1);
        this.m_8061_(EquipmentSlot.OFFHAND, rest.m_41619_() ? ItemStack.f_41583_ : rest);
        return one;
    }

    // --- Breaking in ----------------------------------------------------------

    /** Where to break in towards: the target's position, or null when no break-in is wanted. */
    @Override
    @Nullable
    public net.minecraft.world.phys.Vec3 breakInDestination() {
        LivingEntity target = this.m_5448_();
        if (target == null || !target.m_6084_()) return null;
        if (target instanceof Player player) {
            // Creative and spectator players are not worth a break-in.
            return (player.m_7500_() || player.m_5833_()) ? null : target.m_20182_();
        }
        // A Butcher with a Nest does not break in for livestock.
        if (isLivestock(target)) return this.guardingNest() != null ? null : target.m_20182_();
        return com.zenrovel.SZConfig.siegeOnlyPlayers() ? null : target.m_20182_();
    }

    @Override
    public boolean breaksByHand() {
        return true;
    }

    // --- The chop -------------------------------------------------------------

    /** A deeper voice than a normal zombie. */
    @Override
    public float m_6100_() {
        return super.m_6100_() - 0.15f;
    }

    @Override
    public boolean m_21526_() {
        return false; // never left-handed
    }

    /**
     * The chop: a normal melee hit with its own sound and a chance to stun the victim.
     */
    @Override
    public boolean m_7327_(Entity target) {
        boolean landed = super.m_7327_(target);
        if (landed) {
            this.m_5496_(SoundEvents.f_12316_, 1.0F, 0.6F + this.f_19796_.m_188501_() * 0.15F);
            // The stun roll happens only on a hit that landed, and only on living targets.
            if (target instanceof LivingEntity living && this.f_19796_.m_188500_() < SZConfig.butcherStunChance()) {
                StunnedEffect.stun(living, stunTicks());
            }
        }
        return landed;
    }

    public static int stunTicks() {
        // Configured seconds become ticks; 1.5 seconds gives 30 ticks.
        return (int) Math.round(SZConfig.BUTCHER_STUN_SECONDS.get() * 20.0);
    }

    /** Spectators and creative players are exempt. */
    public static boolean fairGame(Player player) {
        return !player.m_5833_() && !player.m_150110_().f_35934_;
    }

    /** Chop a pulled-in victim as soon as it is in reach and sight, for at most the given ticks. */
    public void chopPulled(LivingEntity target, int ticks) {
        chopping = target;
        chopUntil = m_9236_().m_46467_() + ticks;
        m_21563_().m_24960_(target, 30, 30);
        tickChop();
    }

    private void tickChop() {
        LivingEntity target = chopping;
        if (target == null) return;
        long now = m_9236_().m_46467_();
        // Chopping ends when the victim dies, changes level, is spared by the hook, or the window
        // given to chopPulled runs out.
        if (!target.m_6084_() || target.m_9236_() != m_9236_() || now > chopUntil || MeatHook.spared(this, target)) {
            chopping = null; return;
        }
        m_21563_().m_24960_(target, 30, 30);
        // The chop fires once, only when the target is within CHOP_REACH (2.6 blocks, compared
        // squared) and in sight; then chopping ends.
        if (m_20280_(target) <= CHOP_REACH * CHOP_REACH && m_21574_().m_148306_(target)) {
            chopping = null;
            m_6674_(net.minecraft.world.InteractionHand.MAIN_HAND);
            m_7327_(target);
        }
    }

    // --- The hook -------------------------------------------------------------

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(DATA_HOOK, (byte) HookState.READY.ordinal());
        this.f_19804_.m_135372_(DATA_HOOK_ID, 0);
    }

    public HookState getHookState() {
        // The synced byte is clamped into the enum range so a bad value never indexes past the
        // array.
        return HookState.values()[Mth.m_14045_(this.f_19804_.m_135370_(DATA_HOOK), 0, HookState.values().length - 1)];
    }

    private void setHookState(HookState state) {
        this.f_19804_.m_135381_(DATA_HOOK, (byte) state.ordinal());
    }

    /** The thrown hook, if any — server side. */
    @Nullable
    public MeatHook hook() {
        return hook;
    }

    /** The thrown hook, resolved from the synced entity id. */
    @Nullable
    public MeatHook clientHook() {
        int id = this.f_19804_.m_135370_(DATA_HOOK_ID);
        // The id is shifted back by one; anything that does not resolve to a MeatHook on the
        // client reads as no hook.
        return id > 0 && m_9236_().m_6815_(id - 1) instanceof MeatHook h ? h : null;
    }

    public double hookRange() {
        return SZConfig.BUTCHER_HOOK_RANGE.get();
    }

    /** The chain always reaches past the hook range. */
    public double chainLength() {
        return hookRange() + 4.0;
    }

    public boolean canThrowHook() {
        return SZConfig.butcherHook()
                && this.hook == null
                && this.getHookState() == HookState.READY
                && this.m_9236_().m_46467_() >= this.nextHook
                && this.m_6084_()
                && !m_20159_();
    }

    /** Windup ticks so far. */
    public int hookWindup() {
        return this.windup;
    }

    /** Windup progress 0..1, interpolated for rendering. */
    public float getWindup(float partial) {
        return Mth.m_14179_(partial, this.oldWindup, this.windup) / (float) WINDUP_TICKS;
    }

    public void startHookWindup() {
        setHookState(HookState.WINDUP);
        this.m_5496_(SoundEvents.f_11745_, 1.2F, 0.6F);
    }

    /** Cancels a windup and delays the next throw. */
    public void lowerHook() {
        if (getHookState() == HookState.WINDUP) {
            setHookState(HookState.READY);
            // Max keeps any longer cooldown already pending; the pause itself is LOWERED_PAUSE, 40
            // ticks.
            nextHook = Math.max(nextHook, m_9236_().m_46467_() + LOWERED_PAUSE);
        }
    }

    /**
     * Let it fly: aim LEAD*t ahead along the target's horizontal velocity, where
     * {@code t = distance/speed}, compensating for the hook's drop.
     */
    public boolean throwHook(LivingEntity target) {
        MeatHook hook = new MeatHook(this.m_9236_(), this);
        net.minecraft.world.phys.Vec3 eye = hook.m_20182_();
        net.minecraft.world.phys.Vec3 tgt = new net.minecraft.world.phys.Vec3(
                target.m_20185_(), target.m_20227_(0.6), target.m_20189_());
        // Flight time in ticks is distance over the launch speed of 1.5 used below; a target 9
        // blocks away gives t = 6.
        double t = eye.m_82554_(tgt) / MeatHook.SPEED;
        // Lead is LEAD * t ticks of horizontal target velocity; with t = 6 a target moving 0.2 per
        // tick is led by 0.6 * 6 * 0.2 = 0.72 blocks.
        net.minecraft.world.phys.Vec3 vel = targetVelocity(target).m_82490_(LEAD * t);
        // Fast or far targets would otherwise be led by several blocks, so the lead vector is
        // clamped to MAX_LEAD in length while keeping its direction.
        if (vel.m_82553_() > MAX_LEAD) vel = vel.m_82541_().m_82490_(MAX_LEAD);
        net.minecraft.world.phys.Vec3 aim = tgt.m_82549_(vel).m_82546_(eye);
        // Drop compensation: y(t) = g*t*(t+1)/2.
        aim = aim.m_82520_(0, 0.02F * t * (t + 1) / 2.0, 0);
        // Accuracy depends on difficulty.
        float inaccuracy = switch (this.m_9236_().m_46791_()) {
            case HARD -> 0.5F;
            case NORMAL -> 1.5F;
            default -> 3.0F;
        };
        hook.m_6686_(aim.f_82479_, aim.f_82480_, aim.f_82481_, MeatHook.SPEED, inaccuracy);

        // The cooldown is set before spawning, so a hook that fails to spawn still waits out a
        // full cooldown.
        long game = this.m_9236_().m_46467_();
        // Cooldown is the configured seconds times 20, varied by up to ±COOLDOWN_JITTER; 5 seconds
        // gives 100 ticks, anywhere from 80 to 120.
        this.nextHook = game + Math.round(SZConfig.BUTCHER_HOOK_COOLDOWN.get() * 20.0
                * (1.0 + (this.f_19796_.m_188500_() * 2.0 - 1.0) * COOLDOWN_JITTER));
        // If the level refuses the hook, nothing of it is kept and the state goes back to READY so
        // the goal can retry after the cooldown.
        if (!this.m_9236_().m_7967_(hook)) {
            setHookState(HookState.READY);
            return false;
        }
        this.hook = hook;
        this.hookOutSince = game;
        this.hookTickedAt = game;
        // The hook's own tick count is the baseline for stall detection in tickHook.
        this.hookTickCount = hook.f_19797_;
        // The id is stored plus one so that 0 can mean no hook, since 0 is itself a valid entity
        // id.
        this.f_19804_.m_135381_(DATA_HOOK_ID, hook.m_19879_() + 1);
        setHookState(HookState.THROWN);
        this.m_5496_(SoundEvents.f_12520_, 1.0F, 0.6F);
        this.m_5496_(SoundEvents.f_11743_, 1.0F, 0.7F);
        return true;
    }

    public void onHooked() {
        setHookState(HookState.PULLING);
    }

    /** Back to THROWN when the hook lets go while pulling. */
    public void onHookLetGo() {
        if (getHookState() == HookState.PULLING) setHookState(HookState.THROWN);
    }

    /** World position of the hand the hook is thrown from. */
    public net.minecraft.world.phys.Vec3 hookHandPos() {
        // The body yaw in degrees is turned into radians for the hand's offset from the body
        // centre.
        float body = this.f_20883_ * (float) (Math.PI / 180.0);
        double cx = net.minecraft.util.Mth.m_14089_(body), cz = net.minecraft.util.Mth.m_14031_(body);
        double lx = -net.minecraft.util.Mth.m_14031_(body), lz = net.minecraft.util.Mth.m_14089_(body);
        return new net.minecraft.world.phys.Vec3(
                this.m_20185_() + cx * 0.35 + lx * 0.3,
                this.m_20186_() + 1.35,
                this.m_20189_() + cz * 0.35 + lz * 0.3);
    }

    private void tickHook() {
        HookState state = this.getHookState();
        if (state == HookState.WINDUP && this.windup % 5 == 2) {
            // Windup sound every few ticks.
            this.m_5496_(SoundEvents.f_11746_, 1.0F, 0.6F + this.f_19796_.m_188501_() * 0.3F);
        }
        // Retrieval: remove a hook that stopped ticking or has been out too long.
        if (this.hook != null) {
            long game = this.m_9236_().m_46467_();
            // A hook whose tick counter has not advanced for more than HOOK_STALL_TICKS is taken
            // as no longer being ticked, for example after its chunk stops updating.
            if (this.hook.f_19797_ != this.hookTickCount) {
                this.hookTickCount = this.hook.f_19797_;
                this.hookTickedAt = game;
            }
            // HOOK_MAX_TICKS caps a hook's life at 300 ticks even if it keeps ticking.
            if (!this.hook.m_213877_() && (game - this.hookTickedAt > HOOK_STALL_TICKS
                    || game - this.hookOutSince > HOOK_MAX_TICKS)) {
                this.hook.m_146870_();
            }
            // Once removed, whether here or by the hook itself, the reference and the synced id
            // are cleared and the hand is ready again.
            if (this.hook.m_213877_()) {
                this.hook = null;
                this.f_19804_.m_135381_(DATA_HOOK_ID, 0);
                setHookState(HookState.READY);
            }
        }
        // No hook out and no windup: ready if hooks are enabled, otherwise none.
        if ((this.hook == null && this.getHookState() != HookState.WINDUP))
            setHookState(SZConfig.butcherHook() ? HookState.READY : HookState.NONE);
    }

    /** Last seen and previous hook state, and the tick it changed, for animation. */
    private HookState seenState = HookState.READY, previousState = HookState.READY;
    public int hookStateTick = -1000;

    @Override
    public void m_8119_() {
        HookState state = this.getHookState();
        // oldWindup keeps last tick's value so getWindup can interpolate between the two with the
        // partial tick.
        this.oldWindup = this.windup;
        // Windup counts up one per tick while in WINDUP and stops at WINDUP_TICKS (14); any other
        // state resets it to 0, so a lowered or thrown hook always starts its next windup from
        // nothing.
        this.windup = state == HookState.WINDUP ? Math.min(this.windup + 1, WINDUP_TICKS) : 0;
        // hookStateTick records the entity tick of each state change, and previousState keeps the
        // state before it, so the animation can blend from the old pose.
        if (state != this.seenState) { this.previousState = this.seenState; this.seenState = state; this.hookStateTick = this.f_19797_; }
        super.m_8119_();
    }

    public HookState previousHookState() { return this.previousState; }

    /** The hook must never outlive the hand that threw it. */
    @Override
    public void onRemovedFromWorld() {
        super.onRemovedFromWorld();
        // Only the server owns the hook; on the client the field is never set by throwHook.
        if (this.hook != null && !this.m_9236_().f_46443_) {
            this.hook.m_146870_();
            this.hook = null;
        }
    }

    // --- The lead -------------------------------------------------------------

    private net.minecraft.world.phys.Vec3 targetVelocity(LivingEntity target) {
        com.zenrovel.ai.ZombieMind mind = com.zenrovel.ai.ZombieMind.get(this);
        net.minecraft.world.phys.Vec3 v = (mind != null && mind.lastSeenPos != null
                && this.m_9236_().m_46467_() - mind.lastSeenTime <= 10L)
                ? mind.lastSeenVelocity : target.m_20184_();
        // The vertical part is dropped, so the lead follows only horizontal movement.
        return new net.minecraft.world.phys.Vec3(v.f_82479_, 0, v.f_82481_);
    }
}
