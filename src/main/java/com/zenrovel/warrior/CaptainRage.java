package com.zenrovel.warrior;

import com.zenrovel.SZConfig;
import com.zenrovel.ZenroVel;
import com.zenrovel.ai.DeathPile;
import com.zenrovel.ai.Keepsakes;
import com.zenrovel.ai.ZombieMind;
import com.zenrovel.entity.SpecialZombie;
import com.zenrovel.event.BloodMoon;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestLink;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestPopulation;
import com.zenrovel.nest.build.NestLayout;
import com.zenrovel.nest.raid.RaidDirector;
import com.zenrovel.network.ModNetwork;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.monster.ZombieVillager;
import net.minecraft.world.entity.monster.ZombifiedPiglin;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

/**
 * The rage of a badly hurt captain: once his health drops below the configured
 * share he gets faster and steadier, hunts the player who hurt him most, may
 * execute a nearby plain zombie, and calms again when healed or back inside
 * his nest with nothing left to hunt.
 */
@Mod.EventBusSubscriber(modid = "zenrovel")
public final class CaptainRage {

    public static final String FLAG = "zenrovel_captain_rage";
    public static final String SEIZED = "zenrovel_seized";
    public static final String EXECUTED = "zenrovel_executed";

    // Stable ids: this exact modifier is removed by uuid, never stacked on.
    public static final UUID SPEED_ID = UUID.fromString("5b0d8a39-2f0b-4c8e-9a41-7f3c1d2e8821");
    public static final UUID FOOTING_ID = UUID.fromString("5b0d8a39-2f0b-4c8e-9a41-7f3c1d2e8822");
    public static final UUID STRIKE_ID = UUID.fromString("5b0d8a39-2f0b-4c8e-9a41-7f3c1d2e8823");

    /** Blood on the road, for when there is blood. */
    public static final DustParticleOptions RED =
            new DustParticleOptions(new Vector3f(0.75F, 0.05F, 0.05F), 1.2F);

    /** Extra movement speed while raging, multiplied on the base value. */
    public static final double SPEED = 0.2;
    /** Flat extra knockback resistance a raging captain shrugs off. */
    public static final double FOOTING = 0.8;
    /** How far away a player may be and still count as prey. */
    public static final double PREY_RANGE = 48;
    /** Search radius for a zombie to execute. */
    public static final double EXECUTE_RANGE = 8;

    public static final String HEALED = "healed";
    public static final String HOME = "home";
    public static final String ASLEEP = "asleep";

    public static final int HOME_EVERY = 20;

    // ---- animation poses, broadcast to watchers ----
    public static final byte POSE_NONE = 0;      // back to plain locomotion
    public static final byte POSE_RAISE = 1;     // heavy blow windup: the sword arm raised
    public static final byte POSE_GRAB = 2;      // grab closing
    public static final byte POSE_HOLD = 3;      // holding the victim up: execution, or carrying the player
    public static final byte POSE_SLAM = 4;      // slam / heavy blow
    public static final byte POSE_CROUCH = 5;    // crouching before a move
    public static final byte POSE_STAGGER = 6;   // staggered
    public static final byte POSE_ARC = 7;       // mid-leap flight
    public static final byte POSE_LAND = 8;      // leap touchdown
    public static final byte POSE_SHOULDER = 9;  // shoulder charge
    public static final byte POSE_DASH = 10;     // dash
    public static final byte POSE_DODGE = 11;    // dodge

    /** Counters for the tracker, cleared by {@link #resetCounts()}. */
    public static int rages;
    public static int executions;
    public static int heavyBlows;
    public static int grabs;
    public static int slams;
    public static int throwsDone;
    public static int staggers;
    public static int combos;
    public static int comboHits;
    public static int leaps;
    public static int landings;
    public static int calms;

    public static void resetCounts() {
        calms = 0;
        landings = 0;
        leaps = 0;
        comboHits = 0;
        combos = 0;
        staggers = 0;
        throwsDone = 0;
        slams = 0;
        grabs = 0;
        heavyBlows = 0;
        executions = 0;
        rages = 0;
        lastLandingHurt.clear();
        HELD.clear();
    }

    /** The move a raging captain is performing. */
    public enum Move {EXECUTE, ROAR, HEAVY, GRAB, COMBO, LEAP}

    /** Per-captain rage state. */
    public static final class State {
        @Nullable public UUID prey;
        /** Earliest time for the next special move. */
        public long nextSpecial;
        /** When the heavy blow may be used again. */
        public long heavyReady;
        /** When the grab may be used again. */
        public long grabReady;
        /** When the combo may be used again. */
        public long comboReady;
        /** When the leap may be used again. */
        public long leapReady;
        /** When the ground is next checked for a leap. */
        public long nextLeapCheck;
        public long nextSpark;
        /** Throttle for re-picking the prey. */
        public long nextPick;
        /** Throttle for checking whether he is back home. */
        public long nextHome;
        /** The move in progress and how far in it is. */
        @Nullable public Move move;
        public int t;
        /** The zombie seized for the execution. */
        @Nullable public Mob victim;
        /** The player he is holding, while he holds them. */
        @Nullable public ServerPlayer held;
        /** The pose watchers currently see. */
        public byte pose = POSE_NONE;
        public int mark = -1;
        public double dirX, dirZ;
        public double ground;
        public double holdX, holdZ;
        public double lift;
        /** The planned leap, null when not leaping. */
        @Nullable public LungeArc.Plan leap;
        public boolean blocked;

    }

    public static final List<UUID> lastLandingHurt = new ArrayList<>();

    /** Held player ids, mapped to the entity id of the captain holding them. */
    static final Map<UUID, Integer> HELD = new HashMap<>();

    private CaptainRage() {
    }

    public static boolean held(Player player) {
        return HELD.containsKey(player.m_20148_());
    }

    public static boolean holds(Mob captain, Player player) {
        Integer by = HELD.get(player.m_20148_());
        return by != null && by == captain.m_19879_();
    }


    // ------------------------------------------------------------------ state

    @Nullable
    public static State state(Mob captain) {
        ZombieMind mind = ZombieMind.get(captain);
        return mind != null && mind.warrior != null ? mind.warrior.rage : null;
    }

    public static boolean is(Mob captain) {
        return state(captain) != null;
    }



    // ------------------------------------------------------------------ hook

    /** Damage hook for captains: records who hurt him and may start the rage. */
    public static boolean onDamage(Mob mob, DamageSource source, float amount) {
        if (WarriorKind.of(mob) != WarriorKind.CAPTAIN) return false;
        if (!(mob.m_9236_() instanceof ServerLevel)) return false;
        ZombieMind mind = ZombieMind.get(mob);
        if (mind == null) return false;
        WarriorState ws = WarriorState.of(mind);

        // Damage is recorded even when the rage is switched off.
        if (source.m_7639_() instanceof ServerPlayer player && amount > 0) {
            if (ws.hurtBy == null) {
                ws.hurtBy = new HashMap<>();
            }
            // Only damage up to his remaining health counts, so an overkill blow does not inflate
            // one player's share of the hurt total.
            ws.hurtBy.merge(player.m_20148_(), Math.min(amount, mob.m_21223_()), Float::sum);
        }

        if (!SZConfig.warriorCaptainRage()) return false;

        // The rage starts only from a hit that leaves him alive and below the threshold; with a
        // threshold of 50 and 40 max health, a hit taking him from 24 to 18 starts it, one taking
        // him to 0 does not.
        float after = mob.m_21223_() - amount;
        if (ws.rage == null && after > 0
                && after < mob.m_21233_() * SZConfig.warriorCaptainRageHealth() / 100f) {
            start((ServerLevel) mob.m_9236_(), mob, ws);
        }
        // True means the captain was handled here, even when no rage started; false is returned
        // for every mob that is not a captain, and when the rage is switched off.
        return true;
    }

    public static void start(ServerLevel level, Mob captain, WarriorState ws) {
        // Berserk is ended first so the two states never run on one captain at once.
        if (Berserk.is(captain)) {
            Berserk.stop(captain);
        }
        State s = new State();
        ws.rage = s;
        // The persistent flag is what survives a save; onBrains rebuilds the in-memory state from
        // it on load.
        captain.getPersistentData().m_128379_(FLAG, true);
        modifiers(captain);
        rages++;

        long now = level.m_46467_();
        // All cooldowns start at the current time so every special move is available at once.
        s.nextSpecial = now;
        s.leapReady = now;
        s.comboReady = now;
        s.grabReady = now;
        s.heavyReady = now;
        s.nextSpark = now + 40;

        ServerPlayer prey = pickPrey(level, captain, ws);
        s.prey = prey != null ? prey.m_20148_() : null;
        s.nextPick = now + 20;

        if (prey != null) {
            captain.m_6710_(prey);
        }

        // His squad is dismissed.
        for (Mob m : CaptainOrders.squad(captain)) {
            ZombieMind other = ZombieMind.get(m);
            if (other != null) CaptainOrders.dismiss(other);
        }
        RaidDirector.captainRaging(captain);

        Mob victim = SZConfig.warriorCaptainExecutes() ? victim(level, captain) : null;
        // Without a victim to execute, the opening move is a roar.
        s.move = victim != null ? Move.EXECUTE : Move.ROAR;
        s.victim = victim;
        if (victim != null) {
            seize(victim);
        }

        level.m_8767_(ParticleTypes.f_123792_, captain.m_20185_(),
                captain.m_20186_() + captain.m_20206_() * 0.8, captain.m_20189_(),
                6, 0.4, 0.3, 0.4, 0);
        ModNetwork.sendRage(captain, true, POSE_NONE);
        ZenroVel.LOGGER.debug("A captain at {} flies into his rage (prey {}, victim {})",
                captain.m_20183_(), prey != null ? prey.m_36316_().getName() : "none",
                victim != null ? victim.m_20183_() : "none");
    }

    static void modifiers(Mob captain) {
        add(captain, Attributes.f_22279_, SPEED_ID, "Captain's rage speed", SPEED, AttributeModifier.Operation.MULTIPLY_BASE);
        add(captain, Attributes.f_22278_, FOOTING_ID, "Captain's rage footing", FOOTING, AttributeModifier.Operation.ADDITION);
    }

    /**
     * Release comes before the state is dropped so a seized victim or held player is never left
     * frozen or pinned.
     */
    public static void stop(Mob captain) {
        State s = state(captain);
        if (s != null) {
            release(captain, s);
        }
        clear(captain);
        ZombieMind mind = ZombieMind.get(captain);
        if (mind != null && mind.warrior != null) {
            mind.warrior.rage = null;
        }
        ModNetwork.sendRage(captain, false, POSE_NONE);
    }

    static void clear(Mob captain) {
        remove(captain, Attributes.f_22279_, SPEED_ID);
        remove(captain, Attributes.f_22278_, FOOTING_ID);
        captain.getPersistentData().m_128473_(FLAG);
    }

    // ------------------------------------------------------------------ calming

    /**
     * Whether the rage ends right now, and why, or null. Healed ends it
     * anywhere; being back at home is only checked when {@code look} is set.
     */
    @Nullable
    public static String ends(ServerLevel level, Mob captain, boolean look) {
        if (healed(captain)) return HEALED;
        return look && overAtHome(level, captain) ? HOME : null;
    }

    public static boolean healed(Mob captain) {
        // This is the same threshold that starts the rage, so health right on the line counts as
        // healed.
        return captain.m_21223_() >= captain.m_21233_() * SZConfig.warriorCaptainRageHealth() / 100f;
    }

    public static boolean overAtHome(ServerLevel level, Mob captain) {
        ZombieMind mind = ZombieMind.get(captain);
        NestLink link = mind != null ? mind.home : null;
        // Not during a raid or a blood moon, and not while there is still prey about.
        if (link == null || link.raid != 0 || moonUp(level)
                || pickPrey(level, captain, WarriorState.of(mind)) != null) {
            return false;
        }
        Nest n = NestManager.byId(level, link.nestId);
        // A dead, dissolved or not yet laid out nest does not count as home.
        NestLayout layout = n == null || !n.isAlive() || n.dissolved
                ? null : NestManager.layoutIfReady(n);
        return layout != null && NestPopulation.inside(n, layout, captain.m_20183_());
    }

    /** Whether a blood moon is up in the overworld. */
    static boolean moonUp(ServerLevel level) {
        // The blood moon is read from the overworld, so it holds off calming in every dimension.
        ServerLevel overworld = level.m_7654_().m_129783_();
        return overworld != null && BloodMoon.isActive(overworld);
    }

    public static void calm(Mob captain, String why) {
        stop(captain);
        calms++;
        RaidDirector.captainCalm(captain);
        ZenroVel.LOGGER.debug("A captain at {} is calm again ({})", captain.m_20183_(), why);
    }

    // ------------------------------------------------------------------ sleep

    /** A raging captain that is not raiding calms when he goes to sleep, unless a blood moon is up. */
    public static void sleeps(ServerLevel level, Mob captain, boolean raider) {
        // Raiders and captains under a blood moon keep raging through sleep; a captain without the
        // flag is left alone.
        if (raider || !captain.getPersistentData().m_128471_(FLAG) || moonUp(level)) return;
        calm(captain, "asleep");
    }

    // ------------------------------------------------------------------ wake

    /** A raging captain that is not raiding wakes calm, unless a blood moon is up. */
    public static void wakes(ServerLevel level, Mob captain, boolean raider) {
        // Only the attributes and flag are cleared here, because a waking captain may have no
        // in-memory rage state, and the raid director is not told.
        if (raider || !captain.getPersistentData().m_128471_(FLAG) || moonUp(level)) return;
        clear(captain);
        calms++;
        ZenroVel.LOGGER.debug("A captain wakes calm again at {}", captain.m_20183_());
    }

    /** Restores a fresh rage state for a captain loaded with the rage flag set. */
    public static void onBrains(Mob captain, ZombieMind mind) {
        // The fresh state has zero cooldowns and no prey, victim or move; nextPick at 0 makes the
        // prey get picked on the first check.
        if (!captain.getPersistentData().m_128471_(FLAG)) return;
        State s = new State();
        s.nextPick = 0;
        WarriorState.of(mind).rage = s;
    }

    // ------------------------------------------------------------------ prey

    /**
     * The valid prey that dealt him the most recorded damage, or else the
     * nearest valid prey in range.
     */
    @Nullable
    public static ServerPlayer pickPrey(ServerLevel level, Mob captain, WarriorState ws) {
        // The top damage dealer wins only if he is still valid prey; strict greater-than keeps the
        // first of equal totals in map order.
        ServerPlayer best = null;
        float most = 0;
        if (ws.hurtBy != null) {
            for (Map.Entry<UUID, Float> e : ws.hurtBy.entrySet()) {
                if (e.getValue() > most && level.m_46003_(e.getKey()) instanceof ServerPlayer p
                        && prey(captain, p)) {
                    best = p;
                    most = e.getValue();
                }
            }
        }
        if (best != null) return best;

        // Distances are compared squared: a range of 48 gives a bound of 2304.
        double nearest = PREY_RANGE * PREY_RANGE;
        for (ServerPlayer p : level.m_6907_()) {
            double d = p.m_20280_(captain);
            // Less-or-equal lets a player exactly at the range edge still be picked.
            if (d <= nearest && prey(captain, p)) {
                best = p;
                nearest = d;
            }
        }
        return best;
    }

    public static boolean prey(Mob captain, @Nullable Player p) {
        // Prey must be alive, in his level and within PREY_RANGE, and must pass
        // ShieldBash.counted.
        return p != null && ShieldBash.counted(p) && p.m_6084_()
                && p.m_9236_() == captain.m_9236_()
                && p.m_20280_(captain) <= PREY_RANGE * PREY_RANGE;
    }

    @Nullable
    public static ServerPlayer prey(ServerLevel level, Mob captain, State s) {
        // Returns null once the stored prey is offline, dead, elsewhere or too far, so callers
        // re-pick.
        return s.prey != null && level.m_46003_(s.prey) instanceof ServerPlayer p
                && prey(captain, p) ? p : null;
    }

    /** The nearest plain zombie the captain can execute. */
    @Nullable
    public static Mob victim(ServerLevel level, Mob captain) {
        // The box grows EXECUTE_RANGE on each side, and plain further limits the squared distance
        // to 64, so the corners of the box never qualify.
        return level.m_6443_(Zombie.class, captain.m_20191_().m_82400_(EXECUTE_RANGE),
                z -> plain(captain, z)).stream()
                .min(Comparator.comparingDouble(captain::m_20280_)).orElse(null);
    }

    public static boolean plain(Mob captain, Zombie z) {
        // Victims must be free of riders, mounts, leashes, names and persistence, and not already
        // seized or in a death pile, so an execution takes only an ordinary zombie.
        return z != captain && z.m_6084_()
                && !(z instanceof SpecialZombie)
                && !(z instanceof ZombifiedPiglin)
                && WarriorKind.of(z) == null
                && !z.m_20159_() && !z.m_20160_() && !z.m_21525_()
                && !z.getPersistentData().m_128441_("zenrovel_pile")
                && !z.getPersistentData().m_128471_(SEIZED) && !z.m_21523_() && !z.m_8077_()
                // Zombie villagers being cured are left alone.
                && !(z instanceof ZombieVillager v && v.m_34408_())
                && captain.m_20280_(z) <= 64 && captain.m_142582_(z);
    }

    // ------------------------------------------------------------------ execution

    /** Freezes the victim in place for the execution. */
    public static void seize(Mob victim) {
        victim.getPersistentData().m_128379_(SEIZED, true);
        // Stopping navigation, clearing the target, switching off the AI and zeroing velocity
        // together keep the victim still until it is let go or ripped.
        victim.m_21573_().m_26573_();
        victim.m_6710_(null);
        victim.m_21557_(true);
        victim.m_20256_(Vec3.f_82478_);
    }

    public static void letGo(Mob victim) {
        // Only a mob still marked as seized gets its AI back, so an unrelated mob with AI switched
        // off is not woken.
        if (victim.getPersistentData().m_128471_(SEIZED)) {
            victim.getPersistentData().m_128473_(SEIZED);
            victim.m_21557_(false);
        }
    }

    /** Kills the seized victim, leaving a head as a trophy and no regular drops. */
    public static void rip(ServerLevel level, Mob captain, Mob victim) {
        // Keepsakes and carried items are dropped by hand first, because onDrops cancels the
        // regular drops of an executed zombie.
        Keepsakes.dropAll(victim);
        DeathPile.dropCarried(victim);
        Vec3 head = victim.m_146892_();
        ItemEntity trophy = new ItemEntity(level, head.f_82479_, head.f_82480_, head.f_82481_,
                new ItemStack(Items.f_42681_));
        // A small random sideways kick of at most 0.1 either way, with an upward toss of 0.3.
        trophy.m_20334_((level.f_46441_.m_188500_() - 0.5) * 0.2, 0.3, (level.f_46441_.m_188500_() - 0.5) * 0.2);
        trophy.m_32060_();
        level.m_7967_(trophy);
        level.m_8767_(new ItemParticleOption(ParticleTypes.f_123752_, new ItemStack(Items.f_42499_)),
                head.f_82479_, head.f_82480_, head.f_82481_, 16, 0.2, 0.2, 0.2, 0.08);
        level.m_8767_(RED, head.f_82479_, head.f_82480_, head.f_82481_, 14, 0.25, 0.25, 0.25, 0);
        sound(level, captain, SoundEvents.f_12601_, 0.8F, 1.5F);
        sound(level, captain, SoundEvents.f_11708_, 1.0F, 0.6F);
        // EXECUTED is set before the kill so onDrops sees it when the death drops fire.
        victim.getPersistentData().m_128473_(SEIZED);
        victim.getPersistentData().m_128379_(EXECUTED, true);
        victim.m_21557_(false);
        victim.m_217045_();
        victim.m_6074_();
        executions++;
    }

    /** An executed zombie drops nothing. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onDrops(LivingDropsEvent event) {
        // Highest priority cancels the drops before other listeners act on them.
        if (event.getEntity().getPersistentData().m_128471_(EXECUTED)) {
            event.setCanceled(true);
        }
    }

    // ------------------------------------------------------------------ hold

    /** Pins a held player at the given spot, keeping their view rotation. */
    public static void holdAt(ServerPlayer p, double x, double y, double z) {
        // Yaw and pitch are sent as relative zero, so the player's view stays where it was while
        // their position is forced.
        p.f_8906_.m_9780_(x, y, z, 0.0F, 0.0F, EnumSet.of(RelativeMovement.X_ROT, RelativeMovement.Y_ROT));
        p.m_6034_(x, y, z);
        p.m_20256_(Vec3.f_82478_);
        p.f_19864_ = true;
        // Fall distance is reset every tick while held so a long carry does not end in fall
        // damage.
        p.m_183634_();
    }

    public static void heldBy(ServerPlayer p, Mob captain) {
        HELD.put(p.m_20148_(), captain.m_19879_());
    }

    public static void heldEnds(Mob captain, Player p) {
        // The two-argument remove clears the entry only if this captain is the holder, so another
        // captain's hold is left alone.
        HELD.remove(p.m_20148_(), Integer.valueOf(captain.m_19879_()));
        p.m_183634_();
    }

    public static void letGoOf(Mob captain, ServerPlayer p, State s) {
        HELD.remove(p.m_20148_(), Integer.valueOf(captain.m_19879_()));
        p.m_183634_();
        if (s.held == p) {
            s.held = null;
        }
    }

    // ------------------------------------------------------------------ states

    /** Lets go of any victim or held player and drops the current move. */
    public static void release(Mob captain, State s) {
        if (s.victim != null) {
            letGo(s.victim);
            s.victim = null;
        }
        if (s.held != null) {
            letGoOf(captain, s.held, s);
        }
        s.move = null;
        s.mark = -1;
        s.leap = null;
        pose(captain, s, POSE_NONE);
    }

    /** Sets the pose and broadcasts it when it changes. */
    public static void pose(Mob captain, State s, byte pose) {
        if (s.pose != pose) {
            s.pose = pose;
            // Broadcasting only on change saves packets; late watchers get the pose from
            // onStartTracking.
            ModNetwork.sendRage(captain, true, pose);
        }
    }

    /** A captain leaving the level lets go of whatever he holds. */
    public static void gone(Mob captain) {
        State s = state(captain);
        // Release runs only when something is held, so a move in progress without a victim or
        // player goes on.
        if (s != null && (s.victim != null || s.held != null)) {
            release(captain, s);
        }
    }

    // ------------------------------------------------------------------ events

    @SubscribeEvent
    public static void onLeave(EntityLeaveLevelEvent event) {
        // Client-side levels are skipped; rage state lives only on the server.
        if (!event.getLevel().m_5776_() && event.getEntity() instanceof Mob mob) {
            gone(mob);
        }
    }

    /** A mob loaded back in while still marked as seized is released. */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // A saved victim would otherwise reload with its AI switched off and no captain to free
        // it.
        if (!event.getLevel().m_5776_() && event.getEntity() instanceof Mob mob
                && mob.getPersistentData().m_128471_(SEIZED)) {
            letGo(mob);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Holds are dropped on logout and dimension change so a player does not stay marked as
        // held.
        HELD.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        HELD.remove(event.getEntity().m_20148_());
    }

    /**
     * Sends the current pose to a player who starts tracking a raging
     * captain. Fake players are skipped.
     */
    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if (event.getTarget() instanceof Mob captain
                && event.getEntity() instanceof ServerPlayer player && !(player instanceof FakePlayer)) {
            State s = state(captain);
            if (s != null) {
                ModNetwork.sendRage(player, captain, s.pose);
            }
        }
    }

    // ------------------------------------------------------------------ helpers

    /**
     * One swing at the target with attack damage scaled by {@code times} for
     * this hit only, pushing the target back if it was hurt. Returns whether
     * the target was hurt.
     */
    public static boolean strike(Mob captain, LivingEntity target, double times, double push) {
        AttributeInstance damage = captain.m_21051_(Attributes.f_22281_);
        // A multiplier of 1 needs no modifier; MULTIPLY_TOTAL with times - 1 scales damage, so
        // times 2.5 adds 1.5 and deals 2.5 times.
        if (damage != null && times != 1) {
            // Any leftover modifier is removed first, since adding one with an id already present
            // would fail.
            damage.m_22120_(STRIKE_ID);
            damage.m_22118_(new AttributeModifier(STRIKE_ID, "Captain's rage blow",
                    times - 1, AttributeModifier.Operation.MULTIPLY_TOTAL));
        }
        boolean hurt;
        captain.m_6674_(InteractionHand.MAIN_HAND);
        try {
            hurt = captain.m_7327_(target);
        } finally {
            // The blow modifier is always removed, even if the attack throws, so the bonus never
            // outlasts this hit.
            if (damage != null) {
                damage.m_22120_(STRIKE_ID);
            }
        }
        if (hurt && push > 0) {
            // Knockback points from the captain toward the target, pushing it away from him.
            target.m_147240_(push, captain.m_20185_() - target.m_20185_(), captain.m_20189_() - target.m_20189_());
        }
        // Marking the target moved makes its new velocity go to clients.
        target.f_19864_ = true;
        return hurt;
    }

    /** Plays a sound at the captain unless he is silent. */
    public static void sound(ServerLevel level, Mob captain, SoundEvent sound, float volume, float pitch) {
        if (!captain.m_20067_()) {
            level.m_6263_(null, captain.m_20185_(), captain.m_20186_(), captain.m_20189_(),
                    sound, SoundSource.HOSTILE, volume, pitch);
        }
    }

    private static void add(Mob mob, Attribute attribute, UUID id, String name, double amount,
                            AttributeModifier.Operation op) {
        AttributeInstance instance = mob.m_21051_(attribute);
        // A modifier already there is kept, so starting the rage again never stacks it.
        if (instance != null && instance.m_22111_(id) == null) {
            instance.m_22125_(new AttributeModifier(id, name, amount, op));
        }
    }

    private static void remove(Mob mob, Attribute attribute, UUID id) {
        AttributeInstance instance = mob.m_21051_(attribute);
        if (instance != null) {
            instance.m_22120_(id);
        }
    }
}
