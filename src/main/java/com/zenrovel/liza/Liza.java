package com.zenrovel.liza;

import com.zenrovel.ai.DeathPile;
import com.zenrovel.ai.Keepsakes;
import com.zenrovel.horde.Packs;
import com.zenrovel.liza.goal.LizaBridgeGoal;
import com.zenrovel.liza.goal.LizaFollowGoal;
import com.zenrovel.liza.goal.LizaGiftGoal;
import com.zenrovel.liza.goal.LizaSadGoal;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestLink;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestPopulation;
import com.zenrovel.registry.ModEntities;
import com.zenrovel.reward.ModAdvancements;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MoveTowardsRestrictionGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.Vec3;

/**
 * Liza, a friendly companion that cannot be hurt by players — hitting her makes her sad instead.
 *
 * <p>She starts out wandering. A player can befriend her with a flower (or she is converted from a
 * zombie via {@link #fromZombie}), after which she follows that player and can be switched between
 * modes by them. She plants flowers and builds bridges on her own.
 *
 * <p>Mode and flags live in synced entity data ({@link #DATA_MODE}, {@link #DATA_FLAGS}); her owner
 * is a {@link UUID} persisted in the save tag and resolved to a player on demand. The sad timer and
 * the hit bookkeeping are not saved.
 */
public class Liza extends PathfinderMob {

    private static final EntityDataAccessor<Byte> DATA_MODE =
            SynchedEntityData.m_135353_(Liza.class, EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<Byte> DATA_FLAGS =
            SynchedEntityData.m_135353_(Liza.class, EntityDataSerializers.f_135027_);

    public static final int FLAG_SAD = 1;
    public static final int FLAG_OWNED = 1 << 1;

    public static final float EYE_HEIGHT = 1.15f;

    public static final int WANDER_RADIUS = 12;
    /** Restriction radius around where she stands while waiting for an absent owner. */
    public static final int WAIT_RADIUS = 6;
    public static final int SAD_TICKS = 60;
    public static final int SAY_EVERY = 200;
    /** Heavy bookkeeping (ownership check, waiting for the owner, leaving) runs on a low cadence. */
    public static final int TICK_EVERY = 20;
    /**
     * Three days of 24000 ticks each, that is 72000 ticks.
     */
    public static final long WILD_TICKS = 24000L * 3;
    /** An unowned Liza does not leave while a player is within this range. */
    public static final double LEAVE_RANGE = 24.0;

    /* Test overrides. */
    @Nullable public static Boolean testMeet;
    public static boolean testDawn;
    @Nullable public static BoundingBox testRiver;
    public static double testMeetNear = -1, testMeetFar = -1;
    public static int testFlowerEvery = -1;
    @Nullable public static Block testFlower;
    @Nullable public static RandomSource testRandom;
    public static boolean testGiftNow;
    /** When set, everything Liza says is recorded here so tests can inspect it. */
    @Nullable public static List<Heard> heard;

    /** One remembered utterance: who heard it, its translation key, and the server time. */
    public record Heard(UUID player, String key, long at) {}

    /** Drop every test override so one test's settings never leak into the next. */
    public static void reset() {
        // Set to FALSE, not null, so after reset an explicit value is in force rather than no
        // override.
        testMeet = Boolean.FALSE;
        testDawn = false;
        testRiver = null;
        testMeetNear = -1;
        testMeetFar = -1;
        testFlowerEvery = -1;
        testFlower = null;
        testRandom = null;
        testGiftNow = false;
        heard = null;
        // Bridge test state is cleared together with Liza's own.
        LizaBridges.reset();
    }

    /** Her owner, null until befriended (persisted; resolved to a player on demand). */
    @Nullable private UUID owner;
    /** The owner's name when she was befriended — shown to other players who try to command her. */
    @Nullable private String ownerName;
    /** Where to wander around (set when she switches to wandering). */
    @Nullable private BlockPos spot;
    /** Game time after which an unowned Liza may leave. */
    private long until;

    /** Day she last gave her daily gift, or -1. */
    private long giftDay = -1;
    /** Day her flower output last counted, and how many she has planted that day. */
    private long flowerDay = -1;
    private int flowers;
    /** Game time she last spoke a throttled line. */
    private long saidAt = Long.MIN_VALUE / 2;

    /** While sad: the game time at which she recovers, where the hit came from, and the last
     * direct strike recorded by {@link #struck}. */
    private long sadUntil;
    @Nullable private Vec3 sadFrom;
    /**
     * Long.MIN_VALUE never equals a real game time, so no direct hit counts as recorded until
     * struck() has run.
     */
    private long struckAt = Long.MIN_VALUE;
    @Nullable private UUID struckBy;
    /** Whether she is holding position because her following owner is absent, so the restriction
     * is only changed when that state flips. */
    private boolean waiting;
    /** Flower-planting state kept for {@link LizaFlowers}. */
    @Nullable Vec3 flowerCheck;
    /** The active bridge job, or null. */
    @Nullable private BridgePlan plan;
    /** True while a plan is open but parked because she left wander mode. */
    private boolean paused;
    /** Middles of the bridges she completed. */
    private long[] built = new long[0];
    /** Day her bridge count last counted, and how many she has built that day. */
    private long bridgeDay = -1;
    private int bridges;

    /** Scan state for bridge sites, held on the entity rather than allocated per call. It is not saved. */
    final LizaBridges.Scan scan = new LizaBridges.Scan();

    public Liza(EntityType<? extends Liza> type, Level level) {
        // The raw cast lets the narrower Liza type pass to the parent constructor.
        super((EntityType) type, level);
        // Never despawns on her own.
        m_21530_();
        m_21553_(false); // she does not pick up items
        if (m_21573_() instanceof GroundPathNavigation nav) {
            nav.m_7008_(true); // open doors
        }
        // No equipment drops.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            // A zero drop chance in every slot means nothing she wears or holds drops.
            m_21409_(slot, 0.0f);
        }
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 20.0)
                .m_22268_(Attributes.f_22279_, 0.3)
                .m_22268_(Attributes.f_22277_, 16.0);
    }

    public static boolean isLiza(@Nullable Entity e) {
        return e instanceof Liza;
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        f_19804_.m_135372_(DATA_MODE, (byte) LizaMode.WANDER.ordinal());
        f_19804_.m_135372_(DATA_FLAGS, (byte) 0);
    }

    @Override
    protected void m_8099_() {
        f_21345_.m_25352_(0, new FloatGoal(this));
        // Being sad outranks gifting and following.
        f_21345_.m_25352_(1, new LizaSadGoal(this));
        f_21345_.m_25352_(2, new LizaGiftGoal(this));
        f_21345_.m_25352_(3, new LizaFollowGoal(this));
        // Shares priority 3 with following, so neither goal interrupts the other once it is
        // running.
        f_21345_.m_25352_(3, new LizaBridgeGoal(this));
        f_21345_.m_25352_(5, new MoveTowardsRestrictionGoal(this, 1.0));
        f_21345_.m_25352_(6, new WaterAvoidingRandomStrollGoal(this, 0.7));
        f_21345_.m_25352_(7, new LookAtPlayerGoal(this, Player.class, 8.0f));
        f_21345_.m_25352_(8, new RandomLookAroundGoal(this));
    }

    @Override
    protected float m_6431_(Pose pose, EntityDimensions size) {
        return EYE_HEIGHT;
    }

    // ---------- synced state ----------

    public LizaMode mode() {
        return LizaMode.of(f_19804_.m_135370_(DATA_MODE));
    }

    public boolean flag(int flag) {
        return (f_19804_.m_135370_(DATA_FLAGS) & flag) != 0;
    }

    private void setFlag(int flag, boolean on) {
        // Masking with 0xff widens the stored byte without sign extension, so setting or clearing
        // one bit never disturbs the others.
        int flags = f_19804_.m_135370_(DATA_FLAGS) & 0xff;
        f_19804_.m_135381_(DATA_FLAGS, (byte) (on ? flags | flag : flags & ~flag));
    }

    public boolean owned() { return flag(FLAG_OWNED); }
    public boolean sad() { return flag(FLAG_SAD); }

    /** The recorded owner's UUID if she is befriended, else null. */
    @Nullable
    public UUID ownerId() { return owner; }

    @Nullable
    public String ownerName() { return ownerName; }

    /** The owner as an online server player, or null if she hasn't one or they are offline. */
    @Nullable
    public ServerPlayer owner() {
        if (owner == null || !(m_9236_() instanceof ServerLevel server)) {
            return null;
        }
        ServerPlayer player = server.m_7654_().m_6846_().m_11259_(owner);
        // Falls back to a lookup on her own level when the server's player list has no match, and
        // accepts only a ServerPlayer.
        return player != null ? player : server.m_46003_(owner) instanceof ServerPlayer here ? here : null;
    }

    /** The owner if they are on this level, alive, and not spectating; else null. */
    @Nullable
    public ServerPlayer ownerHere() {
        ServerPlayer o = owner();
        return o != null && o.m_9236_() == m_9236_() && o.m_6084_() && !o.m_5833_() ? o : null;
    }

    @Nullable public BlockPos spot() { return spot; }
    public long until() { return until; }

    /** The day she last gave her daily gift, or -1. */
    public long giftDay() { return giftDay; }
    /** Record that her daily gift for {@code day} has been given. */
    public void gave(long day) { giftDay = day; }
    /** Flowers she has planted on {@code day} — 0 on any other day. */
    public int flowersToday(long day) { return flowerDay == day ? flowers : 0; }
    /**
     * Setting the day and the count together means a count is never read against the wrong day.
     */
    public void setFlowersToday(long day, int count) { flowerDay = day; flowers = count; }
    /** Record one more flower planted on {@code day}. */
    void plantedOne(long day) { setFlowersToday(day, flowersToday(day) + 1); }

    /** True while the sadness window set by {@link #hitBy} is still running. */
    public boolean sadNow() { return m_9236_().m_46467_() < sadUntil; }
    /** Where the player who last hit her was standing. */
    @Nullable public Vec3 sadFrom() { return sadFrom; }

    /** Set the mode; wandering anchors the wander spot at her current position. */
    public void setMode(LizaMode mode) {
        f_19804_.m_135381_(DATA_MODE, (byte) mode.ordinal());
        // Cleared so the next slow tick re-checks the owner and sets the wait restriction again if
        // needed. Otherwise a stale true would leave the restriction unchanged.
        waiting = false; // the new mode re-derives whether she should be holding position
        if (mode == LizaMode.WANDER) {
            spot = m_20183_();
            this.m_21446_(spot, WANDER_RADIUS);
            // A parked plan resumes if it starts within 16 blocks of the new spot.
            if (plan != null && paused) {
                // 256.0 is 16 squared, so this compares squared distance: a plan whose first
                // position is 16 blocks or less from the new spot resumes.
                if (plan.first().m_123331_(spot) <= LizaBridges.RESUME * LizaBridges.RESUME) {
                    paused = false;
                } else {
                    // Too far away: drop it, remembering a partly built bridge.
                    if (plan.next() > 0) {
                        addBuilt(plan.mid().m_121878_());
                    }
                    setPlan(null);
                }
            }
        } else {
            // Leaving wander mode clears the restriction, so a follower is not pulled back to an
            // old spot.
            this.m_147271_(); // no wander restriction outside wander mode
            // An open plan is parked until she wanders again.
            if (plan != null) {
                // The plan stays stored but inactive. setMode(WANDER) later resumes it or drops it
                // by distance.
                paused = true;
            }
        }
    }

    /** The job she is on, or null. */
    @Nullable
    public BridgePlan plan() { return plan; }

    /** Install a job (null to end it). Either way the pause is cleared. */
    public void setPlan(@Nullable BridgePlan plan) {
        this.plan = plan;
        paused = false;
    }

    /** True while a plan is parked rather than active. */
    public boolean paused() { return paused; }

    /** True while she has an open plan that is not parked. */
    public boolean building() { return plan != null && !paused; }

    /** Middles of her completed bridges. */
    public long[] builtMiddles() { return built; }

    /** Remember a finished middle. */
    void addBuilt(long mid) { built = LizaBridges.keep(built, mid); }

    /** Bridges she has built on {@code day} — 0 on any other day. */
    public int bridgesToday(long day) { return bridgeDay == day ? bridges : 0; }
    /**
     * Same pairing as the flower counter: the count is valid only for bridgeDay.
     */
    public void setBridgesToday(long day, int count) { bridgeDay = day; bridges = count; }

    // ---------- recruitment ----------

    /** Recruit: she follows this player, only for them. */
    public void befriend(ServerPlayer player, @Nullable Component name) {
        this.owner = player.m_20148_();
        this.ownerName = player.m_36316_().getName();
        // Zero makes until already past, though an owned Liza never reaches the leave check while
        // an owner is set.
        this.until = 0;
        setFlag(FLAG_OWNED, true);
        if (name != null) {
            this.m_6593_(name);
        } else if (!this.m_8077_()) {
            this.m_6593_(Component.m_237115_("entity.zenrovel.liza"));
        }
        setMode(LizaMode.FOLLOW);
        this.m_21573_().m_26573_();
        // The owner-to-Liza binding and the wild record live in per-level data, so this runs only
        // on the server.
        if (m_9236_() instanceof ServerLevel server) {
            LizaData data = LizaData.get(server);
            data.bind(owner, this.m_20148_());
            // She is no longer the wild Liza once befriended.
            if (this.m_20148_().equals(data.wild())) {
                data.clearWild();
            }
            server.m_8767_(ParticleTypes.f_123750_, m_20185_(), m_20186_() + 1.3, m_20189_(), 5, 0.3, 0.2, 0.3, 0.0);
        }
        say(player, "zenrovel.liza.hello", true);
        ModAdvancements.grant(player, "sister");
    }

    /** Drop her owner and go back to wandering from {@code now}. */
    private void lose(long now) {
        this.owner = null;
        this.ownerName = null;
        setFlag(FLAG_OWNED, false);
        this.until = now;
        setMode(LizaMode.WANDER);
    }

    /** Make her an unowned wanderer that may leave once {@code until} has passed. */
    public void wild(long until) {
        this.owner = null;
        this.ownerName = null;
        setFlag(FLAG_OWNED, false);
        this.until = until;
        setMode(LizaMode.WANDER);
    }

    /**
     * Turn a befriended zombie into a Liza for this player. The zombie's keepsakes and carried items
     * drop first, it is released from its nest and pack, and the new Liza takes its place and follows.
     */
    @Nullable
    public static Liza fromZombie(ServerLevel level, Mob zombie, ServerPlayer player, @Nullable Component name) {
        // Creation can return null, and then nothing has been done to the zombie yet.
        Liza liza = ModEntities.LIZA.get().m_20615_(level);
        if (liza == null) {
            return null;
        }
        Keepsakes.dropAll(zombie);
        DeathPile.dropCarried(zombie);
        // Release the zombie from its nest's population.
        CompoundTag link = NestLink.tag(zombie);
        if (link != null) {
            Nest n = NestManager.byId(level, NestLink.read(link).nestId);
            if (n != null && n.isAlive() && !n.dissolved) {
                NestPopulation.release(level, n, zombie);
            }
        }
        Packs.leave(zombie);
        liza.m_7678_(zombie.m_20185_(), zombie.m_20186_(), zombie.m_20189_(), zombie.m_146908_(), 0.0f);
        liza.m_5616_(zombie.m_6080_());
        liza.m_5618_(zombie.f_20883_);
        // The zombie is removed and the Liza added before befriend(). This way the binding and the
        // hello message refer to an entity already in the level.
        zombie.m_146870_();
        level.m_7967_(liza);
        liza.befriend(player, name);
        level.m_8767_(new ItemParticleOption(ParticleTypes.f_123752_,
                new ItemStack(Items.f_41949_)), liza.m_20185_(), liza.m_20186_() + 0.8, liza.m_20189_(), 20, 0.3, 0.4, 0.3, 0.06);
        level.m_8767_(ParticleTypes.f_123748_, liza.m_20185_(), liza.m_20186_() + 0.8, liza.m_20189_(), 10, 0.4, 0.5, 0.4, 0.0);
        liza.m_5496_(SoundEvents.f_12644_, 0.6f, 1.2f);
        return liza;
    }

    // ---------- talking ----------

    /** Say something to a player in chat. Unless {@code always}, at most once per {@link #SAY_EVERY}
     * ticks. Returns whether she spoke. */
    public boolean say(ServerPlayer player, String key, boolean always, Object... args) {
        long now = m_9236_().m_46467_();
        if (!always) {
            if (now - saidAt < SAY_EVERY) {
                return false;
            }
            saidAt = now;
        }
        MutableComponent nick = m_7755_().m_6881_().m_130940_(ChatFormatting.BLUE);
        player.m_213846_(Component.m_237110_("zenrovel.merc.say", nick, Component.m_237110_(key, args)));
        note(player, key);
        return true;
    }

    /** A message on the player's action bar. */
    private void bar(Player player, Component text, String key) {
        player.m_5661_(text, true);
        note(player, key);
    }

    /** Remember what she said, for the tests — only while a test is listening. */
    private void note(Player player, String key) {
        if (heard != null) {
            heard.add(new Heard(player.m_20148_(), key, m_9236_().m_46467_()));
        }
    }

    // ---------- interaction ----------

    @Override
    protected InteractionResult m_6071_(Player player, InteractionHand hand) {
        ItemStack held = player.m_21120_(hand);
        // These items are left to their own handling.
        if (held.m_150930_(Items.f_42656_) || held.m_150930_(Items.f_42655_)) {
            return InteractionResult.PASS;
        }
        if (m_9236_().f_46443_) {
            // On the client this only predicts the outcome: main-hand use or a held flower
            // succeeds, and the server decides the rest.
            return hand == InteractionHand.MAIN_HAND || held.m_150930_(Items.f_41949_)
                    ? InteractionResult.SUCCESS : InteractionResult.PASS;
        }
        if (!(player instanceof ServerPlayer server) || player.m_5833_()) {
            return InteractionResult.PASS;
        }

        if (owner == null) {
            // Unowned: a flower befriends her.
            if (held.m_150930_(Items.f_41949_)) {
                // Only real players can befriend her.
                if (!NestManager.isRealPlayer(server)) {
                    return InteractionResult.PASS;
                }
                // One Liza per player.
                if (LizaEvents.hasLiza(server.m_284548_(), server.m_20148_())) {
                    say(server, "zenrovel.liza.has_friend", false);
                    return InteractionResult.CONSUME;
                }
                // The flower is used up only when this ability flag is off; otherwise she is
                // befriended without consuming it.
                if (!server.m_150110_().f_35937_) {
                    held.m_41774_(1);
                }
                befriend(server, null);
                return InteractionResult.CONSUME;
            }
            // No flower hint is shown when a flower is in the off hand, because the off-hand call
            // will befriend her instead.
            if (hand == InteractionHand.MAIN_HAND && !player.m_21206_().m_150930_(Items.f_41949_)) {
                say(server, "zenrovel.liza.flowers", false);
                return InteractionResult.CONSUME;
            }
            return InteractionResult.PASS;
        }

        // The off-hand call is ignored for an owned Liza, so one click changes the mode only once.
        if (hand != InteractionHand.MAIN_HAND) {
            return InteractionResult.PASS;
        }
        // Only the recorded owner may switch modes. Others see the owner's saved name, or "?" when
        // none was stored.
        if (!owner.equals(player.m_20148_())) {
            bar(player, Component.m_237110_("zenrovel.liza.not_yours", ownerName != null ? ownerName : "?"),
                    "zenrovel.liza.not_yours");
            return InteractionResult.CONSUME;
        }
        // Each owner click advances to the next mode and stops any current path.
        LizaMode next = mode().next();
        setMode(next);
        this.m_21573_().m_26573_();
        bar(player, Component.m_237110_("zenrovel.merc.mode_now", this.m_7755_(),
                        Component.m_237115_("zenrovel.liza.mode." + next.id()).m_130940_(ChatFormatting.GOLD)),
                "zenrovel.liza.mode." + next.id());
        this.m_5496_(SoundEvents.f_12490_.m_203334_(), 0.6f, 1.0f);
        return InteractionResult.CONSUME;
    }

    // ---------- being hit ----------

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Only damage that bypasses invulnerability can hurt her.
        if (source.m_269533_(DamageTypeTags.f_268738_)) {
            return super.m_6469_(source, amount);
        }
        // A player's hit makes her sad: indirect hits always, direct hits only when recorded by
        // struck() in this same tick.
        if (!m_9236_().f_46443_ && source.m_7639_() instanceof ServerPlayer player && !player.m_5833_()
                && (source.m_7640_() != player
                || struckAt == m_9236_().m_46467_() && player.m_20148_().equals(struckBy))) {
            hitBy(player);
        }
        // Every path that is not the invulnerability-bypassing one reports no damage taken,
        // whether or not she became sad.
        return false;
    }

    /** Record that this player struck her directly in the current tick. */
    public void struck(Player player) {
        struckAt = m_9236_().m_46467_();
        struckBy = player.m_20148_();
    }

    /** She takes no knockback. */
    @Override
    public void m_147240_(double strength, double x, double z) {}

    /** Make her sad for {@link #SAD_TICKS}, remembering where the hit came from. */
    public void hitBy(ServerPlayer player) {
        boolean already = sadNow();
        // Each hit restarts the full 60-tick window from now rather than adding to what is left.
        sadUntil = m_9236_().m_46467_() + SAD_TICKS;
        sadFrom = player.m_20182_();
        setFlag(FLAG_SAD, true);
        // The sound plays only when a hit starts a new sad spell, not on repeated hits during one.
        if (!already) {
            this.m_5496_(SoundEvents.f_215675_, 1.0f, 0.8f);
        }
        // Throttled, so a rapid flurry reads as a reaction rather than a spam of lines.
        say(player, "zenrovel.liza.sad", false);
    }

    // ---------- immunities ----------

    @Override public boolean m_142066_() { return false; }
    @Override public boolean m_6128_() { return true; }

    @Override
    public boolean m_7301_(MobEffectInstance effect) {
        // Rejects every harmful effect; other effects still go through the inherited check.
        return effect.m_19544_().m_19483_() != MobEffectCategory.HARMFUL && super.m_7301_(effect);
    }

    @Override public boolean m_142079_() { return false; }
    @Override public boolean m_6040_() { return true; }
    @Override public boolean m_6072_() { return false; }
    @Override public boolean m_6785_(double distance) { return false; }
    @Override public boolean m_8023_() { return true; }

    @Override
    public int m_213860_() {
        return 0;
    }

    // ---------- tick ----------

    @Override
    public void m_6667_(DamageSource source) {
        super.m_6667_(source);
        // She is dropped from the per-level records only when this check passes after the
        // inherited handling.
        if (m_9236_() instanceof ServerLevel server && this.m_21224_()) {
            LizaData.get(server).forget(m_20148_());
        }
    }

    @Nullable
    protected SoundEvent m_7515_() {
        return SoundEvents.f_215671_;
    }

    @Override
    public int m_8100_() { return 400; }

    /** Her ambient sound falls silent while she is sad. */
    @Override
    public void m_8032_() {
        SoundEvent sound = m_7515_();
        if (sound != null && !sadNow()) {
            this.m_5496_(sound, 0.5f, this.m_6100_());
        }
    }

    @Nullable
    protected SoundEvent m_7975_(DamageSource source) {
        return null;
    }

    @Override
    protected SoundEvent m_5592_() {
        return SoundEvents.f_215672_;
    }

    @Override
    protected void m_8024_() {
        super.m_8024_();
        if (!(m_9236_() instanceof ServerLevel level)) {
            return;
        }
        long now = level.m_46467_();

        // The sad window is finite; drop the flag once she recovers so her AI stops keying off it.
        boolean sad = now < sadUntil;
        // The flag is written only when it differs, so synced data is not marked dirty every tick.
        if (sad != flag(FLAG_SAD)) {
            setFlag(FLAG_SAD, sad);
        }
        // A small steady tear while she is sad.
        if (sad && now % 5 == 0) {
            level.m_8767_(ParticleTypes.f_123804_, m_20185_(), m_20188_() - 0.05, m_20189_(), 2, 0.15, 0.02, 0.15, 0.0);
        }

        // Offsetting by the entity id spreads different Lizas across ticks. Each still runs the
        // slow tick once every TICK_EVERY (20) ticks.
        if ((now + this.m_19879_()) % TICK_EVERY == 0) {
            slowTick(level, now);
        }
        // Skipped once she has been removed (e.g. by slowTick leaving).
        if (!m_213877_()) {
            LizaFlowers.tick(level, this, now);
            LizaBridges.tick(level, this, now);
        }
    }

    /** Heavier bookkeeping on a lower cadence: owner check, waiting for the owner, and leaving. */
    private void slowTick(ServerLevel level, long now) {
        if (owner != null) {
            // If her owner is now bound to another Liza, she lets go of them.
            LizaData data = LizaData.get(level);
            // The per-level record maps owner to one Liza. If the record is empty she claims it.
            // If it names another Liza she loses her owner and stops this tick's work.
            UUID rec = data.of(owner);
            if (rec == null) {
                data.bind(owner, this.m_20148_());
            } else if (!rec.equals(this.m_20148_())) {
                lose(now);
                return;
            }

            if (mode() == LizaMode.FOLLOW) {
                // Hold where she stands until her owner is here, then follow again — only changed
                // when the state flips.
                boolean here = ownerHere() != null;
                // The restriction is set or cleared only on a change between present and absent,
                // so her hold point stays where she was when the owner first went missing.
                if (!here && !waiting) {
                    waiting = true;
                    this.m_21446_(this.m_20183_(), WAIT_RADIUS);
                } else if (here && waiting) {
                    waiting = false;
                    this.m_147271_();
                }
            }
        } else if (now >= until && !NestManager.playerWithin(level, m_20182_(), LEAVE_RANGE, false)) {
            leave(level);
        }
    }

    /** An unowned Liza whose wait has expired and with no player nearby vanishes in a puff. */
    private void leave(ServerLevel level) {
        level.m_8767_(new ItemParticleOption(ParticleTypes.f_123752_,
                new ItemStack(Items.f_41949_)), m_20185_(), m_20186_() + 0.7, m_20189_(), 16, 0.3, 0.4, 0.3, 0.05);
        level.m_8767_(ParticleTypes.f_123759_, m_20185_(), m_20186_() + 0.6, m_20189_(), 6, 0.2, 0.3, 0.2, 0.01);
        // Her record is forgotten before removal so the owner binding does not point at an entity
        // that is gone.
        LizaData.get(level).forget(m_20148_());
        m_146870_();
    }

    // ---------- persistence ----------

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        if (owner != null) {
            // OwnerName is written as an empty string when unknown. On load it then comes back as
            // "" rather than null, so the "?" fallback is not shown.
            tag.m_128362_("Owner", owner);
            tag.m_128359_("OwnerName", ownerName != null ? ownerName : "");
        }
        tag.m_128344_("Mode", (byte) mode().ordinal());
        if (spot != null) {
            tag.m_128356_("Spot", spot.m_121878_());
        }
        tag.m_128356_("Until", until);
        tag.m_128356_("GiftDay", giftDay);
        tag.m_128356_("FlowerDay", flowerDay);
        tag.m_128405_("Flowers", flowers);
        tag.m_128356_("SaidAt", saidAt);
        if (plan != null) {
            tag.m_128365_("Plan", plan.save());
            tag.m_128379_("Paused", paused);
        }
        tag.m_128388_("Built", built);
        tag.m_128356_("BridgeDay", bridgeDay);
        tag.m_128405_("Bridges", bridges);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // Ownership is derived from the presence of the Owner key alone, and the owned flag is
        // synced from it.
        this.owner = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
        this.ownerName = owner != null ? tag.m_128461_("OwnerName") : null;
        setFlag(FLAG_OWNED, owner != null);
        // An un-owned Liza is always a wanderer, whatever the saved mode.
        LizaMode mode = owner == null ? LizaMode.WANDER : LizaMode.of(tag.m_128445_("Mode"));
        f_19804_.m_135381_(DATA_MODE, (byte) mode.ordinal());
        this.spot = tag.m_128441_("Spot") ? BlockPos.m_122022_(tag.m_128454_("Spot")) : null;
        if (mode == LizaMode.WANDER) {
            // Older saves without Spot anchor wandering at her load position.
            if (spot == null) {
                spot = m_20183_();
            }
            this.m_21446_(spot, WANDER_RADIUS);
        } else {
            this.m_147271_(); // no wander restriction outside wander mode
        }
        this.until = tag.m_128454_("Until");
        // Missing day keys default to -1, which matches no real day, so the daily counters read as
        // 0.
        this.giftDay = tag.m_128441_("GiftDay") ? tag.m_128454_("GiftDay") : -1;
        this.flowerDay = tag.m_128441_("FlowerDay") ? tag.m_128454_("FlowerDay") : -1;
        this.flowers = tag.m_128451_("Flowers");
        // Uses the same default as the field, keeping the first throttled line allowed after
        // loading a save that lacks the key.
        this.saidAt = tag.m_128441_("SaidAt") ? tag.m_128454_("SaidAt") : Long.MIN_VALUE / 2;
        this.plan = tag.m_128441_("Plan") ? BridgePlan.load(tag.m_128469_("Plan")) : null;
        // Paused is restored only together with a plan, so paused is never true without a plan.
        this.paused = plan != null && tag.m_128471_("Paused");
        this.built = tag.m_128467_("Built");
        this.bridgeDay = tag.m_128441_("BridgeDay") ? tag.m_128454_("BridgeDay") : -1;
        this.bridges = tag.m_128451_("Bridges");
        // Re-applied after loading, matching the constructor, so loaded data cannot undo it.
        m_21530_();
    }
}
