package com.zenrovel.nest;

import com.zenrovel.SZConfig;
import com.zenrovel.ZenroVel;
import com.zenrovel.ai.DeathPile;
import com.zenrovel.ai.Role;
import com.zenrovel.ai.ZombieMind;
import com.zenrovel.block.NestBurrowBlock;
import com.zenrovel.entity.ButcherZombie;
import com.zenrovel.entity.CollectorZombie;
import com.zenrovel.entity.CowboyZombie;
import com.zenrovel.entity.GramoteyZombie;
import com.zenrovel.entity.JailerZombie;
import com.zenrovel.entity.SpecialZombie;
import com.zenrovel.event.ModDays;
import com.zenrovel.horde.Packs;
import com.zenrovel.nest.ai.CarryOreGoal;
import com.zenrovel.nest.ai.KeeperSleepGoal;
import com.zenrovel.nest.build.Anchors;
import com.zenrovel.nest.build.NestLayout;
import com.zenrovel.nest.build.kits.ExtraKit;
import com.zenrovel.nest.farm.Infirmary;
import com.zenrovel.nest.farm.Slaughterhouse;
import com.zenrovel.nest.forge.NestForge;
import com.zenrovel.nest.forge.NestLarder;
import com.zenrovel.nest.hq.Hq;
import com.zenrovel.nest.hq.HqDuty;
import com.zenrovel.nest.raid.Raid;
import com.zenrovel.nest.raid.RaidBodies;
import com.zenrovel.nest.raid.RaidDirector;
import com.zenrovel.nest.raid.RaidEnd;
import com.zenrovel.nest.secret.Chronicle;
import com.zenrovel.nest.secret.Extra;
import com.zenrovel.nest.secret.NestExtras;
import com.zenrovel.nest.secret.NestScribe;
import com.zenrovel.nest.village.Captives;
import com.zenrovel.nest.village.Cowboys;
import com.zenrovel.nest.village.HandWork;
import com.zenrovel.nest.village.Hands;
import com.zenrovel.nest.village.Trade;
import com.zenrovel.nest.village.VillageBodies;
import com.zenrovel.nest.village.VillageRaids;
import com.zenrovel.nest.village.Wardens;
import com.zenrovel.warrior.CaptainRage;

import it.unimi.dsi.fastutil.objects.Object2IntLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.Drowned;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.DifficultyChangeEvent;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingConversionEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.event.entity.player.SleepingLocationCheckEvent;
import net.minecraftforge.event.level.SleepFinishedTimeEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Moves nest residents between live bodies and the nest's bank: binding,
 * banking into burrows, hatching back out, waking on alarms and letting them
 * go when the nest dies.
 */
@Mod.EventBusSubscriber(modid = "zenrovel")
public final class NestPopulation {

    /** Sleepers one burrow holds. */
    public static final int SLEEPERS_PER_BURROW = 2;

    /** Ticks between ordinary hatches of one nest. */
    public static final int HATCH_EVERY = 10;

    /** Ticks between hatches of stirred residents. */
    public static final int WAKE_EVERY = 5;

    /** Bodies all nests together may bring out per server tick. */
    public static final int HATCHES_PER_TICK = 2;

    /** Bank requests handled per server tick. */
    public static final int BANKS_PER_TICK = 4;

    /** How long an alarm keeps residents alert (2 min). */
    public static final int ALERT_TICKS = 2_400;

    /** Walk time per block charged to a resident banked outside the nest. */
    public static final double TREK_TICKS_PER_BLOCK = 16.0;

    /** A live resident unseen for this many days is dropped from the ledger. */
    public static final int SEEN_DAYS = 5;

    /** Ticks a hatched resident stays groggy. */
    public static final int GROGGY_TICKS = 30;

    /** How long the slowness sits on a waking resident. */
    public static final int SLOW_TICKS = 40;

    /** How long a resident given the slip keeps walking away. */
    public static final int SCATTER_TICKS = 200;

    /** Residents this close to a broken heart wail. */
    public static final double WAIL_RANGE = 48.0;

    /** Players this close are told the heart broke. */
    public static final double MESSAGE_RANGE = 64.0;

    /** Players this close are told the nest woke. */
    public static final double AWAKE_MESSAGE_RANGE = 32.0;

    /** Residents this close answer a heart alarm. */
    public static final double HEART_CALL_RANGE = 64.0;

    /** Sleepers this close to a call wake. */
    public static final double CALL_WAKE = 24.0;

    /** The treasury alarm wakes everyone bedded closer than this. */
    public static final double TREASURY_WAKE = 16.0;

    /** Minimum ticks between two heart alarms. */
    public static final int HEART_ALARM_EVERY = 100;

    /** Residents one noise may wake. */
    public static final int NOISE_WAKES = 4;

    /** Ticks a sleeper whose body failed to join the level waits before another try. */
    public static final int REFUSED_RETRY = 600;

    /** How far outside the claim a resident still counts as at his post. */
    public static final int POST_MARGIN = 8;

    /** How far up {@link #entrySpot} looks for dry ground above the gate. */
    public static final int ENTRY_CLIMB = 24;

    /** Burrow index asking {@link #bank} to pick one itself. */
    public static final int ANY_BURROW = -2;

    /**
     * GATE wakes the gate hall and lookouts; CALL wakes those near; HEART wakes everyone; TREASURY
     * wakes the keeper and those near.
     */
    public enum Alarm {
        GATE,
        CALL,
        HEART,
        TREASURY
    }

    private NestPopulation() {}

    /* ================================== binding ================================== */

    /** Bind a live mob to the nest, mark its body, and record it in the ledger. */
    public static NestLink link(ServerLevel level, Nest n, Mob mob, Job job, boolean admitted) {
        // The link records the game time at binding.
        NestLink lk = new NestLink(n.id, job, admitted, level.m_46467_());
        lk.write(mob);

        // A follower who joins has left their pack.
        Packs.leave(mob);
        // Keep the roster row's job in step.
        Nest.LiveEntry row = liveEntry(n, mob.m_20148_());

        if (row != null) row.job = job;

        // attach fails only for a new row when the ledger is full; the mob is then banked rather
        // than left unrecorded.
        if (!attach(level, n, mob, lk)) {
            queueBank(mob, n, ANY_BURROW, level.m_46467_()); // ledger full: banks
        }

        return lk;
    }

    /**
     * Install the runtime link for a binding the body already carries and
     * record it in the ledger. False when the ledger is full.
     */
    static boolean attach(ServerLevel level, Nest n, Mob mob, NestLink lk) {
        // Without a mind the link still goes on the body and the ledger.
        ZombieMind mind = ZombieMind.get(mob);

        if (mind != null) mind.home = lk;
        lk.trade      = Hands.marked(mob.getPersistentData());
        long day      = ModDays.day(level);
        Nest.LiveEntry row = liveEntry(n, mob.m_20148_());

        // The ledger's job wins, and is written back so the body's mark agrees.
        if (row != null && row.job != lk.job) {
            lk.job = row.job; // the ledger outranks a stale body
            lk.write(mob);
        }

        // Without a ready layout, post, position, inside and phase keep their old values.
        NestLayout lay = NestManager.layoutIfReady(n);

        if (lay != null) {
            refresh(lk, n, lay);
            lk.at      = mob.m_20182_();
            lk.inside  = inside(n, lay, mob.m_20183_());
            lk.carrying = mob instanceof SpecialZombie sz && sz.carriesLoot();

            // A raid phase is kept as it is.
            if (lk.phase != NestLink.Phase.RAID) {
                lk.phase = phaseOf(level, n, lay, lk, level.m_46467_());
            }
        }

        if (row == null) {
            // The ledger limit applies only to new rows; existing rows always have their day
            // refreshed.
            if (n.live.size() >= Nest.MAX_LIVE) return false;
            n.live.add(new Nest.LiveEntry(mob.m_20148_(), ResidentKind.of(mob, lk.job), lk.job, day));
        } else {
            row.seen = day;
        }
        n.jobsDirty = true;
        NestManager.data(level).m_77762_();

        return true;
    }

    /** Pull the anchor-derived truth into a link. Cheap; call freely. */
    public static void refresh(NestLink lk, Nest n, NestLayout lay) {
        Anchors a = lay.anchors();
        lk.gateOutside = a.gateOutside;
        lk.gateInside  = a.gateInside;
        lk.claim       = n.claim();

        // A job whose room is not built yet has no post.
        if (lk.job == Job.KEEPER) {
            // A post in an unbuilt room is null, so the resident has nowhere to go.
            lk.post = a.hoard != null && built(n, a, a.hoard) ? a.hoard : null;
        } else if (lk.job == Job.LOOKOUT) {
            lk.post = a.lookout;
        } else if (lk.job == Job.SMITH) {
            lk.post = a.smithSpot != null && built(n, a, a.smithSpot) ? a.smithSpot : null;
        } else if (lk.job == Job.SCRIBE) {
            lk.post = NestScribe.desk(n, lay);
        } else if (lk.job == Job.BUTCHER) {
            Extra larder = Slaughterhouse.larderRoom(n);
            lk.post = larder != null ? larder.spot(ExtraKit.SPOT_BLOCK) : null;
        } else if (lk.job == Job.WARDEN) {
            lk.post = Wardens.post(n, lay);
        } else if (lk.job == Job.TRADE) {
            lk.post = lk.trade != null ? HandWork.post(n, lay, lk.trade, true) : null;
        }

        // The captain's spot overrides the post of any job he carries, when it exists.
        if (lk.hq) {
            // The captain's spot replaces the job's post only when it exists.
            BlockPos cap = Hq.captainSpot(n);
            if (cap != null) lk.post = cap;
        }
    }

    /** Is this position indoors — or on the nest's own ground? */
    public static boolean inside(Nest n, NestLayout lay, BlockPos pos) {
        return lay.anchors().inRoom(pos)
            || NestMaterializer.inMine(n, lay, pos)
            || NestExtras.owns(n, pos.m_121878_());
    }

    /**
     * Has the unit holding this anchor been built? An anchor outside every
     * unit counts as built.
     */
    public static boolean built(Nest n, Anchors a, BlockPos anchor) {
        int u = a.unitOf(anchor);
        // && binds tighter than ||: no unit means built; otherwise the unit must exist in
        // unitState and be in state 2. For example, with unitState of length 3, u = 5 gives false.
        return u < 0 || u < n.unitState.length && n.unitState[u] == 2;
    }

    /* ===================================== phases ===================================== */

    /** What a linked resident should be doing right now. */
    public static NestLink.Phase phaseOf(ServerLevel level, Nest n, NestLayout lay, NestLink lk, long now) {
        // The order matters: unadmitted, keeper and smith phases come before returning; returning
        // comes before every later phase.
        if (!lk.admitted) return NestLink.Phase.JOINING;
        if (lk.job == Job.KEEPER) return NestLink.Phase.KEEP;
        if (lk.job == Job.SMITH)  return NestLink.Phase.FORGE;
        // A resident walking home keeps walking until it is actually inside.
        if (lk.returning && !lk.inside) return NestLink.Phase.RETURNING;

        if (lk.job == Job.SCRIBE) return NestLink.Phase.SCRIBE;
        if (lk.job == Job.WARDEN) return NestLink.Phase.PENS;

        if (lk.job == Job.TRADE && HandWork.placed(level, n, lay, lk)) return NestLink.Phase.TRADE;

        // An alarm pulls the butcher off the larder until it runs out.
        if (lk.job == Job.BUTCHER && now >= lk.alertUntil && butcherAtWork(level, n, now))
            return lk.inside ? NestLink.Phase.BUTCHERY : NestLink.Phase.RETURNING;

        if (lk.hq && HqDuty.captainAtWork(level, n)) {
            return lk.inside ? NestLink.Phase.HQ : NestLink.Phase.RETURNING;
        }

        NestClock.Phase clk = NestClock.phase(level);

        // Daytime, with no wake order in force.
        if (clk != NestClock.Phase.NIGHT && now >= n.wakeUntil) {
            // By day a thief keeps thieving only while carrying during RECALL.
            if (lk.job == Job.THIEF && lk.carrying && clk == NestClock.Phase.RECALL) {
                return NestLink.Phase.THIEVING;
            }

            if (lk.job == Job.GUARD && (clk == NestClock.Phase.RECALL
                    || GateControl.needsSealing(level, n, lay))) {
                return NestLink.Phase.GUARD_POST;
            }

            if (lk.job == Job.LOOKOUT && clk == NestClock.Phase.RECALL) {
                return NestLink.Phase.LOOKOUT_POST;
            }

            // The day crew works through the day while there is building to do.
            if (lk.job == Job.WORKER
                    && lk.dayCrew && NestConstruction.hasWork(n, true)) {
                return lk.inside ? NestLink.Phase.WORK : NestLink.Phase.RETURNING;
            }

            // An alert by day keeps residents up instead of sending them to bed.
            if (now < lk.alertUntil) return lk.inside ? NestLink.Phase.ALERT : NestLink.Phase.RETURNING;

            return lk.inside ? NestLink.Phase.BEDTIME : NestLink.Phase.RETURNING;
        }

        return switch (lk.job) {
            case GUARD   -> NestLink.Phase.GUARD_POST;
            case LOOKOUT -> NestLink.Phase.LOOKOUT_POST;
            // The worker's hasWork flag is true during a daytime wake order.
            case WORKER  -> NestConstruction.hasWork(n, clk != NestClock.Phase.NIGHT)
                                ? NestLink.Phase.WORK : NestLink.Phase.ROAM;
            case THIEF   -> NestLink.Phase.THIEVING;
            case RECRUIT -> NestLink.Phase.JOINING;
            default      -> NestLink.Phase.ROAM;
        };
    }

    /** Is there slaughtering for the butcher to do this hour? */
    public static boolean butcherAtWork(ServerLevel level, Nest n, long now) {
        return SZConfig.butcherDayWork() && n.temp == NestTemp.HOT && now >= n.wakeUntil
            && NestClock.phase(level) != NestClock.Phase.NIGHT
            && Slaughterhouse.larderRoom(n) != null;
    }

    /**
     * Cut a mob loose from its nest. Scatters it away from {@code from} when
     * one is given.
     */
    public static void unlink(Mob mob, @Nullable BlockPos from, long now) {
        NestLink.remove(mob);
        ZombieMind mind = ZombieMind.get(mob);

        if (mind != null) {
            // A nest task is cleared only while a home was set; other tasks stay.
            if (mind.home != null && mind.task != null && isNestActivity(mind.task)) {
                mind.task = null;
            }
            mind.home = null;
        }
        mob.f_21346_.m_25374_(Goal.Flag.TARGET);

        if (mob.m_5803_()) mob.m_5796_(); // a sleeping resident gets up

        if (from != null) scatter(mob, from, now);
    }

    /** Promote a recruit: it is a resident now, and wears it. */
    public static void admit(ServerLevel level, Nest n, Mob mob, NestLink lk) {
        lk.admitted = true;
        // Recruits become foragers; any other job is kept.
        if (lk.job == Job.RECRUIT) lk.job = Job.FORAGER;
        lk.write(mob);
        Nest.LiveEntry row = liveEntry(n, mob.m_20148_());
        if (row != null) row.job = lk.job;
        n.jobsDirty = true;
        NestManager.data(level).m_77762_();
    }

    /** Drop a resident from the nest without scattering it. */
    public static void release(ServerLevel level, Nest n, Mob mob) {
        NestConstruction.release(n, mob.m_20148_());
        unlink(mob, null, level.m_46467_());
        removeLive(n, mob.m_20148_());
        n.jobsDirty = true;
        NestManager.data(level).m_77762_();
    }

    /** Send a mob walking away from {@code from} for a while. */
    public static void scatter(Mob mob, BlockPos from, long now) {
        ZombieMind mind = ZombieMind.get(mob);
        // Without a mind there is nothing to scatter.
        if (mind == null) return;
        mob.m_6710_(null);
        mind.clearInterest();

        mind.forgetTarget();
        mind.scatterFrom  = Vec3.m_82512_(from);
        // For example, at tick 1000 the mob scatters until 1200.
        mind.scatterUntil = now + SCATTER_TICKS;
        mind.task         = ZombieMind.Activity.SCATTER;
    }

    /** Activities that belong to nest life (left alone: combat, etc.). */
    public static boolean isNestActivity(ZombieMind.Activity a) {
        return switch (a) {
            case HOME, BED, GROGGY, KEEP, GUARD, LOOKOUT, UNSEAL, SEAL, DIG_NEST, BUILD_NEST,
                 JOIN, ROAM, SMITH_WORK, STOCK_LARDER, HUNT_LARDER,
                 SCRIBE_WRITE, BUTCHER_CHOP, PATIENT, GARDENER, FELLER, HAND_WORK -> true;
            default -> false;
        };
    }

    /* ==================================== ledger ==================================== */

    @Nullable
    public static Nest.LiveEntry liveEntry(Nest n, UUID uuid) {
        for (Nest.LiveEntry e : n.live) {
            // A linear scan; the ledger is capped at Nest.MAX_LIVE.
            if (e.uuid.equals(uuid)) return e;
        }

        return null;
    }

    private static void removeLive(Nest n, UUID uuid) {
        n.live.removeIf(e -> e.uuid.equals(uuid));
    }

    /** The link if it names this nest. */
    @Nullable
    public static NestLink linkOf(@Nullable Entity entity, int nestId) {
        ZombieMind mind = ZombieMind.get(entity);
        // A link to another nest yields null.
        return mind != null && mind.home != null && mind.home.nestId == nestId
            ? mind.home : null;
    }

    /* ====================================== events ====================================== */

    /**
     * Join-level hook for marked mobs: re-binds a resident to its nest, or
     * drops the mark when the nest is gone or the mob cannot belong to one.
     */
    public static void onJoin(ServerLevel level, Mob mob, ZombieMind mind, boolean postLoad) {
        // Mobs without the mark are not ours.
        if (NestLink.tag(mob) == null) return; // not ours

        // Nests live in the overworld, and drowned never belong to one.
        if (level.m_46472_() != Level.f_46428_ || mob instanceof Drowned) {
            NestLink.remove(mob);
            mind.home = null;
            return;
        }

        // With nests disabled only the runtime link is dropped. The mark stays on the body, so
        // turning nests back on rebinds it on the next join.
        if (!SZConfig.NEST_ENABLED.get()) {
            mind.home = null;

            return;
        }

        NestLink link = NestLink.read(NestLink.tag(mob));
        Nest n = NestManager.byId(level, link.nestId);

        if (n == null || !n.isAlive() || n.dissolved) {
            NestLink.remove(mob);
            mind.home = null; // the nest is gone
            return;
        }

        // Already banked: the sleeper record wins and this body is removed next tick.
        for (NestBank.Sleeper s : NestManager.bank(level, n).sleepers) {
            if (s.uuid.equals(mob.m_20148_())) {
                DISCARDS.add(mob.m_20148_());
                return;
            }
        }

        // Loaded from disk with no ledger row: the nest no longer counts it.
        if (postLoad && liveEntry(n, mob.m_20148_()) == null) {
            NestLink.remove(mob); mind.home = null; return;
        }

        // Only raiders adopted by the raid director count as kept.
        boolean keep = link.raid != 0 && RaidDirector.adopt(level, n, mob, link, postLoad);

        // attach runs first, so a row exists even for a body that is then queued. The body is
        // banked when the ledger is full, or after a load when the nest is not hot and it is not a
        // raider the director adopted. A body outside is held back for its walk to the gate.
        if (!attach(level, n, mob, link) || postLoad && n.temp != NestTemp.HOT && !keep) {
            queueBank(mob, n, ANY_BURROW, level.m_46467_() + trekTicks(mob, n, link.inside));
        }
    }

    /** Ticks a resident outside would need to walk to the gate, capped at one day. */
    private static long trekTicks(Mob mob, Nest n, boolean inside) {
        if (inside) return 0;

        // A resident outside is charged TREK_TICKS_PER_BLOCK per block. For example, 50 blocks
        // gives 800 ticks; the 24000 cap is reached at 1500 blocks.
        double blocks = Math.sqrt(mob.m_20238_(Vec3.m_82539_(n.gate())));

        return Math.min(24_000L, (long) (blocks * TREK_TICKS_PER_BLOCK));
    }

    /**
     * availableAt is the tick from which the sleeper may hatch.
     */
    private record BankRequest(int nestId, int burrow, long availableAt) {}

    private record Later(long at, Runnable action) {}

    /** Pending bank requests, one per mob. */
    private static final Map<UUID, BankRequest> BANKS = new LinkedHashMap<>();

    /** Bodies whose sleeper record is already in the bank; removed on the next tick. */
    private static final List<UUID> DISCARDS = new ArrayList<>();

    /** Delayed actions, run once their tick comes. */
    private static final List<Later> LATER = new ArrayList<>();

    /** Bodies brought out in the most recent server tick. */
    public static int lastTickHatches;

    /** A rung alarm bell wakes sleepers within BELL_WAKE and calls residents within BELL_CALL. */
    private static final double BELL_WAKE = 48;
    private static final double BELL_CALL = 64;
    /**
     * The bell wakes at most this many sleepers.
     */
    private static final int BELL_WAKE_MAX = 8;

    /* ============================ banking ============================ */

    /** Ask for a mob to be banked on a later tick. */
    public static void queueBank(Mob mob, Nest n, int burrow, long availableAt) {
        // The first request wins; a later one for the same mob is ignored until the first is
        // handled.
        BANKS.putIfAbsent(mob.m_20148_(), new BankRequest(n.id, burrow, availableAt));
    }

    /** Queue a mob to be banked right away, with a dig-in effect. */
    public static void slipIn(ServerLevel level, Nest n, Mob mob) {
        // The dig-in effect plays only when this call added the request, so repeated calls show it
        // once.
        if (BANKS.putIfAbsent(mob.m_20148_(), new BankRequest(n.id, ANY_BURROW, level.m_46467_())) == null) {
            level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_152549_.m_49966_()),
                mob.m_20185_(), mob.m_20186_() + 0.3, mob.m_20189_(), 20, 0.3, 0.2, 0.3, 0.1);
            level.m_5594_(null, mob.m_20183_(), SoundEvents.f_144206_, SoundSource.BLOCKS, 1.0F, 0.7F);
        }
    }

    /**
     * Save a resident into the nest's bank and remove its body. False when the
     * mob cannot be banked (dead, riding, carrying a player or an unsaveable
     * rider, unlinked, or unsaveable).
     */
    public static boolean bank(ServerLevel level, Nest n, Mob mob, int burrow, long availableAt) {
        // The cowboy is stowed before the checks, and only while alive and present.
        if (mob instanceof CowboyZombie cowboy && mob.m_6084_() && !mob.m_213877_()) Cowboys.stow(cowboy);

        if (!mob.m_6084_() || mob.m_213877_() || mob.m_20159_()) return false;

        // A player rider or a rider that cannot be saved blocks banking, since riders are removed
        // with the body below.
        for (Entity rider : mob.m_146897_()) {
            if (rider instanceof Player || !rider.m_6095_().m_20584_()) return false;
        }

        ZombieMind mind = ZombieMind.get(mob);
        // The runtime link is preferred when it names this nest; otherwise the link is read back
        // from the body's mark.
        NestLink lk = mind != null && mind.home != null && mind.home.nestId == n.id ? mind.home
            : NestLink.tag(mob) != null ? NestLink.read(NestLink.tag(mob)) : null;

        if (lk == null) return false;

        NestLayout lay = NestManager.layoutIfReady(n);

        if (burrow == ANY_BURROW) {
            // Distance is measured from the mob when it is inside, else from the inner gate it
            // would walk through. Keepers get no burrow because they come out at the hoard.
            Vec3 from = lay == null ? null
                : inside(n, lay, mob.m_20183_()) ? mob.m_20182_()
                : Vec3.m_82512_(lay.anchors().gateInside);
            burrow = from != null && lk.job != Job.KEEPER ? pickBurrow(level, n, lay, from, lk.job) : -1;
        } else if (lay != null && burrow >= 0
            && (burrow >= lay.anchors().burrows.size() || sleepersIn(level, n, burrow) >= SLEEPERS_PER_BURROW)) {
            // A named burrow that no longer exists or is already full is replaced by the nearest
            // free one.
            burrow = pickBurrow(level, n, lay, mob.m_20182_(), lk.job);
        }

        // Any other negative index, such as a keeper's -1 or an unplaced ANY_BURROW, becomes -1,
        // the bank's "no burrow". ANY_BURROW itself is never stored.
        burrow = Math.max(-1, burrow);

        if (mob.m_5803_()) mob.m_5796_();
        lk.returning = false;

        // A raider whose raid is still on waits in the bank for it, not in a burrow.
        int raid = 0;

        // A raider whose raid is still out waits in the bank until the raid's hold ends. It takes
        // no burrow, so it never shows in a burrow block and settle skips it. For example,
        // availableAt 1000 with hold 3000 gives 3000.
        if (lk.raid != 0) {
            Raid out = NestManager.bank(level, n).raid;
            long villageHold = VillageRaids.holdOf(level, n, lk.raid);

            if (out != null && out.id == lk.raid) {
                raid = lk.raid;
                // The later of the two times wins, so a raider is never available before its raid
                // lets it go.
                availableAt = Math.max(availableAt, out.hold);
                burrow = -1;
            } else if (villageHold >= 0) {
                raid = lk.raid;
                availableAt = Math.max(availableAt, villageHold);
                burrow = -1;
            } else {
                // The raid is over. The raider goes back to its kind's home job so it hatches like
                // any resident.
                lk.raid = 0;
                if (lk.job == Job.RAIDER) lk.job = RaidDirector.homeJob(ResidentKind.of(mob, lk.job));
            }
        }

        // A recruit banked before admission is admitted now, so it hatches as a full resident.
        if (!lk.admitted) {
            lk.admitted = true;
            if (lk.job == Job.RECRUIT) lk.job = Job.FORAGER;
            n.jobsDirty = true;
        }

        // Loot goes to the raid's load while the raid is out, otherwise into the treasury, due
        // when the sleeper is.
        if (mob instanceof CollectorZombie collector && collector.carriesLoot()) {
            Raid out = raid != 0 ? NestManager.bank(level, n).raid : null;

            if (out != null) {
                out.taken += collector.emptyInto(out::addLoad);
            } else {
                long due = availableAt;
                collector.emptyInto(stack -> Treasury.deposit(level, n, stack, due));
            }
        }

        DeathPile.takeOnPaper(level, mob);

        if (SZConfig.lootCarryHome() && DeathPile.carries(mob)) {
            Raid out = raid != 0 ? NestManager.bank(level, n).raid : null;
            long due = availableAt;
            DeathPile.handOver(mob, out != null ? out::addLoad : stack -> Treasury.deposit(level, n, stack, due));
        }

        if (mob instanceof ButcherZombie butcher) butcher.clearCut();

        // The butcher's meat goes into the larder, and his offhand is left holding whatever the
        // intake returns.
        if (lk.job == Job.BUTCHER && mob instanceof ButcherZombie carrier && carrier.hasMeat()) {
            carrier.m_8061_(EquipmentSlot.OFFHAND,
                NestLarder.intake(n, NestManager.bank(level, n), carrier.m_21206_().m_41777_()));
        }

        CarryOreGoal.unload(level, n, mob, availableAt);
        CaptainRage.sleeps(level, mob, raid != 0);
        // The link is written before saving so the banked record carries the updated job, raid and
        // flags.
        lk.write(mob);

        CompoundTag nbt = new CompoundTag();
        if (!mob.m_20086_(nbt)) return false;

        NestBank bank = NestManager.bank(level, n);
        NestBank.Sleeper s = new NestBank.Sleeper(mob.m_20148_(), nbt, ResidentKind.of(mob, lk.job),
            lk.job, burrow, availableAt);
        s.raid = raid;
        bank.sleepers.add(s);
        Cowboys.stable(bank, s);
        bank.m_77762_();

        // The riders were checked as saveable above and are removed together with the body.
        for (Entity rider : mob.m_146897_()) rider.m_146870_();
        mob.m_146870_();
        removeLive(n, mob.m_20148_());
        // The pending request is dropped so the same mob is not banked twice.
        BANKS.remove(mob.m_20148_());
        NestConstruction.release(n, mob.m_20148_());

        if (lay != null) syncBurrows(level, n, lay);
        NestManager.data(level).m_77762_();
        return true;
    }

    /** Bank a resident as a raider held for raid {@code raid}. */
    public static boolean bankRaider(ServerLevel level, Nest n, Mob mob, int raid, long availableAt) {
        if (mob instanceof CowboyZombie cowboy && mob.m_6084_() && !mob.m_213877_()) Cowboys.stow(cowboy);

        if (!mob.m_6084_() || mob.m_213877_() || mob.m_20159_()) return false;

        for (Entity rider : mob.m_146897_()) {
            if (rider instanceof Player || !rider.m_6095_().m_20584_()) return false;
        }

        ZombieMind mind = ZombieMind.get(mob);
        NestLink lk = mind != null && mind.home != null && mind.home.nestId == n.id ? mind.home
            : NestLink.tag(mob) != null ? NestLink.read(NestLink.tag(mob)) : null;

        if (lk == null) return false;

        if (mob.m_5803_()) mob.m_5796_();
        lk.returning = false;
        // Raiders always bank with job RAIDER and no burrow. Loot, larder and cowboy handling are
        // skipped, unlike bank.
        lk.job = Job.RAIDER;
        lk.raid = raid;
        lk.write(mob);

        CompoundTag nbt = new CompoundTag();
        if (!mob.m_20086_(nbt)) return false;

        NestBank bank = NestManager.bank(level, n);
        NestBank.Sleeper s = new NestBank.Sleeper(mob.m_20148_(), nbt, ResidentKind.of(mob, Job.RAIDER),
            Job.RAIDER, -1, availableAt);
        s.raid = raid;
        bank.sleepers.add(s);
        bank.m_77762_();

        for (Entity rider : mob.m_146897_()) rider.m_146870_();
        mob.m_146870_();
        removeLive(n, mob.m_20148_());
        BANKS.remove(mob.m_20148_());
        NestConstruction.release(n, mob.m_20148_());
        NestManager.data(level).m_77762_();
        return true;
    }

    /**
     * The nearest usable burrow with room: gate-hall burrows first for guards,
     * the others first for everyone else. -1 when none has room.
     */
    public static int pickBurrow(ServerLevel level, Nest n, NestLayout lay, Vec3 from, Job job) {
        List<Anchors.Burrow> burrows = lay.anchors().burrows;
        // Pending requests count as taken, so two requests queued in one tick cannot both claim a
        // burrow's last place.
        int[] taken = taken(level, n, burrows.size());
        boolean preferGate = job == Job.GUARD;

        for (int pass = 0; pass < 2; pass++) {
            // Guards search the gate hall on the first pass and everyone else searches it second.
            // For example, a guard tries gate-hall burrows, then inner ones.
            boolean wantGate = (pass == 0) == preferGate;
            int best = -1;
            double bestD = Double.MAX_VALUE;

            for (int b = 0; b < burrows.size(); b++) {
                Anchors.Burrow bu = burrows.get(b);

                if (bu.gateHall() != wantGate || taken[b] >= SLEEPERS_PER_BURROW || !burrowUsable(level, n, lay, b)) {
                    continue;
                }

                // Squared distances are compared; the order is the same as for true distances.
                double d = from.m_82557_(Vec3.m_82512_(bu.pos()));

                if (d < bestD) {
                    bestD = d;
                    best  = b;
                }
            }

            if (best >= 0) return best;
        }

        return -1;
    }

    /** Sleepers per burrow, counting pending bank requests. */
    private static int[] taken(ServerLevel level, Nest n, int burrows) {
        int[] taken = new int[burrows];
        for (NestBank.Sleeper s : NestManager.bank(level, n).sleepers) {
            if (s.burrow >= 0 && s.burrow < taken.length) taken[s.burrow]++;
        }

        // Requests for ANY_BURROW have a negative index and count toward no burrow.
        for (BankRequest request : BANKS.values()) {
            if (request.nestId() == n.id && request.burrow() >= 0 && request.burrow() < taken.length) {
                taken[request.burrow()]++;
            }
        }

        return taken;
    }

    /**
     * A burrow a resident can occupy: built, and the burrow block still stands
     * there (or its chunk is not loaded).
     */
    static boolean burrowUsable(ServerLevel level, Nest n, NestLayout lay, int b) {
        Anchors.Burrow bu = lay.anchors().burrows.get(b);

        if (!built(n, lay.anchors(), bu.pos())) return false;
        BlockState st = NestAccess.state(level, bu.pos());
        // An unloaded burrow counts as usable here, unlike in burrowStands, so a resident can be
        // banked into it while nobody is near.
        return st == null || st.m_60734_() instanceof NestBurrowBlock;
    }

    /** Is any burrow built? */
    public static boolean anyBurrowBuilt(Nest n, NestLayout lay) {
        Anchors a = lay.anchors();
        for (Anchors.Burrow b : a.burrows) {
            if (built(n, a, b.pos())) return true;
        }

        return false;
    }

    /** Is any worker of this nest loaded? */
    public static boolean workersOut(ServerLevel level, Nest n) {
        for (Nest.LiveEntry e : n.live) {
            if (e.job == Job.WORKER && level.m_8791_(e.uuid) != null) return true;
        }

        return false;
    }

    /** Stored virtual residents, keepers excluded. */
    static int virtualSleepers(Nest n) {
        int v = 0;

        for (Object2IntMap.Entry<String> e : n.virtual.object2IntEntrySet()) {
            // Only positive counts are summed, and keepers are left out because they sleep at the
            // hoard.
            if (e.getIntValue() > 0 && !ResidentKind.parse(e.getKey()).isKeeper()) v += e.getIntValue();
        }

        return v;
    }

    /** Spread the stored virtual residents over the free room of usable burrows. */
    static int[] virtualIn(ServerLevel level, Nest n, NestLayout lay) {
        int burrows = lay.anchors().burrows.size();
        int[] virt  = new int[burrows];
        int left    = virtualSleepers(n);

        if (left <= 0) return virt;

        int[] taken = taken(level, n, burrows);

        // Burrows are filled in index order, not by distance. For example, 3 stored against taken
        // [1, 0, 2] gives [1, 2, 0].
        for (int b = 0; b < burrows && left > 0; b++) {
            if (taken[b] >= SLEEPERS_PER_BURROW || !burrowUsable(level, n, lay, b)) continue;
            virt[b] = Math.min(left, SLEEPERS_PER_BURROW - taken[b]);
            left   -= virt[b];
        }

        return virt;
    }

    /** Give burrows to sleepers banked without one, then sync the burrow blocks. */
    static void settle(ServerLevel level, Nest n, NestLayout lay) {
        NestBank bank = NestManager.bank(level, n);
        boolean booked = false;

        for (NestBank.Sleeper s : bank.sleepers) {
            if (s.burrow >= 0 || s.job == Job.KEEPER || s.raid != 0) continue;
            int b = pickBurrow(level, n, lay, Vec3.m_82512_(lay.anchors().gateInside), s.job);
            // If one sleeper finds no burrow, none will, because both passes searched every
            // burrow. The loop stops there.
            if (b < 0) break;
            s.burrow = b;
            booked   = true;
        }

        if (booked) bank.m_77762_();
        syncBurrows(level, n, lay);
    }

    private static int sleepersIn(ServerLevel level, Nest n, int burrow) {
        int k = 0;
        // Unlike taken, this counts only banked sleepers, not pending requests.
        for (NestBank.Sleeper s : NestManager.bank(level, n).sleepers) {
            k += s.burrow == burrow ? 1 : 0;
        }

        return k;
    }

    /* ==================================== burrows ==================================== */

    /** Is this burrow really a burrow — built, and still standing there? */
    public static boolean burrowStands(ServerLevel level, Nest n, NestLayout lay, int b) {
        Anchors.Burrow bu = lay.anchors().burrows.get(b);
        BlockState st = NestAccess.state(level, bu.pos());
        return st != null && st.m_60734_() instanceof NestBurrowBlock
            && built(n, lay.anchors(), bu.pos());
    }

    /**
     * Set each standing burrow block's OCCUPIED state to whether a due sleeper
     * or a virtual one is in it.
     */
    public static void syncBurrows(ServerLevel level, Nest n, NestLayout lay) {
        int burrows = lay.anchors().burrows.size();

        // A nest with no burrows has nothing to sync.
        if (burrows == 0) return;

        boolean[] truth = occupancy(level, n, lay);

        for (int b = 0; b < burrows; b++) {
            BlockPos pos  = lay.anchors().burrows.get(b).pos();
            BlockState st = NestAccess.state(level, pos);

            // Burrows in unloaded chunks or with their block gone are skipped; they are fixed on a
            // later sync.
            if (st == null || !(st.m_60734_() instanceof NestBurrowBlock)) continue;

            // Only blocks whose state differs are written.
            if (st.m_61143_(NestBurrowBlock.OCCUPIED) != truth[b]) {
                NestAccess.setBlock(level, pos, st.m_61124_(NestBurrowBlock.OCCUPIED, truth[b]), 3);
            }
        }
    }

    /** Is this burrow occupied by a due or virtual sleeper? */
    public static boolean occupied(ServerLevel level, Nest n, NestLayout lay, int b) {
        boolean[] truth = occupancy(level, n, lay);
        return b >= 0 && b < truth.length && truth[b];
    }

    private static boolean[] occupancy(ServerLevel level, Nest n, NestLayout lay) {
        int burrows = lay.anchors().burrows.size();
        boolean[] truth = new boolean[burrows];
        long now = level.m_46467_();

        for (NestBank.Sleeper s : NestManager.bank(level, n).sleepers) {
            // A sleeper still walking home is not due yet, so its burrow shows empty until it
            // arrives.
            if (s.burrow >= 0 && s.burrow < burrows && s.availableAt <= now) {
                truth[s.burrow] = true;
            }
        }

        int[] virt = virtualIn(level, n, lay);
        for (int b = 0; b < burrows; b++) truth[b] |= virt[b] > 0;

        return truth;
    }

    /** Where a resident of this job comes out: the hoard for keepers, else in front of a burrow. */
    @Nullable
    static Vec3 hatchSpot(ServerLevel level, Nest n, NestLayout lay, Job job, int preferred) {
        Anchors a = lay.anchors();

        // A keeper comes out only at the hoard; with no built hoard there is no spot.
        if (job == Job.KEEPER) return hoardSpot(level, n, lay);

        if (preferred >= 0 && preferred < a.burrows.size()) {
            Vec3 spot = frontSpot(level, n, a, preferred);
            if (spot != null) return spot;
        }

        boolean preferGate = job == Job.GUARD;
        for (int pass = 0; pass < 2; pass++) {
            for (int b = 0; b < a.burrows.size(); b++) {
                // This selects gate-hall burrows on the guard's first pass and inner ones on
                // everyone else's. Occupancy is not checked.
                boolean wantGate = a.burrows.get(b).gateHall() == ((pass == 0) == preferGate);
                Vec3 spot = wantGate ? frontSpot(level, n, a, b) : null;
                if (spot != null) return spot;
            }
        }

        return null;
    }

    /**
     * A dry spot at the gate for a nest with no burrow to come out of: the
     * gate's inside, its outside, or the ground above the outside within
     * {@link #ENTRY_CLIMB} blocks.
     */
    @Nullable
    static Vec3 entrySpot(ServerLevel level, NestLayout lay) {
        // A layout with no units has no gate to come out of.
        if (lay.units().isEmpty()) return null;

        Anchors an = lay.anchors();

        Vec3 dry = drySpot(level, an.gateInside);

        if (dry == null) dry = drySpot(level, an.gateOutside);
        if (dry != null) return dry;

        LevelChunk lc = NestAccess.chunk(level, an.gateOutside);
        if (lc == null) return null;

        int lx = an.gateOutside.m_123341_(), lz = an.gateOutside.m_123343_();
        int top = lc.m_5885_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, lx, lz) + 1;
        int climb = top - an.gateOutside.m_123342_();

        // The ground above the gate is tried only when it lies 1 to ENTRY_CLIMB blocks up. For
        // example, a gate at y 60 with ground surface 70 tries y 70.
        return climb > 0 && climb <= ENTRY_CLIMB ? drySpot(level, new BlockPos(lx, top, lz)) : null;
    }

    /** A stand spot whose feet block holds no fluid. */
    @Nullable
    private static Vec3 drySpot(ServerLevel level, BlockPos feet) {
        Vec3 spot = standSpot(level, feet);
        BlockState st = spot != null ? NestAccess.state(level, feet) : null;
        // The feet block is checked for fluid, so a flooded gate is refused.
        return st != null && st.m_60819_().m_76178_() ? spot : null;
    }

    @Nullable
    static Vec3 hoardSpot(ServerLevel level, Nest n, NestLayout lay) {
        Anchors a = lay.anchors();
        // A keeper comes out onto the hoard, so it must be built
        return a.hoard != null && built(n, a, a.hoard) ? standSpot(level, a.hoard) : null;
    }

    @Nullable
    private static Vec3 frontSpot(ServerLevel level, Nest n, Anchors a, int b) {
        Anchors.Burrow bu = a.burrows.get(b);

        return built(n, a, bu.pos()) ? standSpot(level, bu.front()) : null;
    }

    /**
     * Where a body can stand at {@code feet}: free head room, an entity-ticking
     * chunk, and no more than half a block of collision underfoot.
     */
    @Nullable
    public static Vec3 standSpot(ServerLevel level, BlockPos feet) {
        BlockState feetSt = NestAccess.state(level, feet);
        BlockState headSt = NestAccess.state(level, feet.m_7494_());
        if (feetSt == null || headSt == null || !OpSafety.airLike(headSt)) return null;
        if (!NestAccess.entityTicking(level, feet)) return null;

        // An empty collision shape stands at the block's floor. For example, a shape topping at
        // 0.5 stands half a block up; a full block is refused.
        double elev = feetSt.m_60812_(level, feet).m_83281_()
            ? 0 : feetSt.m_60812_(level, feet).m_83297_(Direction.Axis.Y);

        if (elev > 0.5) return null;

        return Vec3.m_82539_(feet).m_82520_(0, elev, 0);
    }

    /* ===================================== hatching ===================================== */

    /**
     * Bring a banked resident out at {@code where}, dressed and groggy.
     * Null when its body could not be brought out.
     */
    @Nullable
    static Mob hatch(ServerLevel level, Nest n, NestLayout lay, NestBank.Sleeper s, Vec3 where, boolean alarm) {
        Mob mob = bringOut(level, n, s, where);

        if (mob == null) {
            // A record that could not be loaded left the bank, so the burrow blocks are re-synced.
            // A refused one is back in the bank and changed nothing.
            if (!NestManager.bank(level, n).sleepers.contains(s)) syncBurrows(level, n, lay);
            return null;
        }

        syncBurrows(level, n, lay);
        long now = level.m_46467_();
        // The emerge effect comes first, then NestForge.dress; dressing follows the kind and job
        // stored with the sleeper.
        emerge(level, mob);
        NestForge.dress(level, n, mob, s.kind, s.job);

        NestLink lk = linkOf(mob, n.id);

        if (lk != null) {
            lk.job          = s.job;
            lk.returning    = false;
            // Grogginess and the optional alarm are set on the link, then written back to the
            // body.
            lk.groggyUntil  = now + GROGGY_TICKS;

            if (alarm) lk.alertUntil = now + ALERT_TICKS;

            lk.write(mob);
            Nest.LiveEntry row = liveEntry(n, mob.m_20148_());
            if (row != null) row.job = s.job;
            lk.phase = phaseOf(level, n, lay, lk, now);
        }

        return mob;
    }

    /**
     * Take a sleeper out of the bank and add its body to the level. When the
     * level refuses the body or it fails to join, the sleeper goes back into
     * the bank and null comes back; a record that cannot be loaded is dropped.
     */
    @Nullable
    public static Mob bringOut(ServerLevel level, Nest n, NestBank.Sleeper s, Vec3 where) {
        NestBank bank = NestManager.bank(level, n);
        // The sleeper leaves the bank and the wake queue before loading, so a failure below must
        // put it back itself.
        bank.sleepers.remove(s);
        bank.m_77762_();
        n.wakeQueue.remove(s.uuid);

        // A record that cannot load at all is not put back. It was removed from the bank above, so
        // it is dropped.
        Entity ent = load(level, n, s.nbt, s.kind, where);

        if (ent == null) return null;

        // CaptainRage.wakes runs before the level gets the body.
        if (ent instanceof Mob hatched) CaptainRage.wakes(level, hatched, s.raid != 0);

        // If the saved UUID is already taken in the level, a fresh one gets the body in. The
        // sleeper record keeps its own UUID.
        if (!level.m_8860_(ent)) {
            // Retry once under a fresh UUID.
            ent.m_20084_(UUID.randomUUID());
            if (!level.m_8860_(ent)) {
                bank.sleepers.add(s); // back into the bank
                return null;
            }
        }

        // The level accepted the body but it is not the entity found under its UUID. The sleeper
        // returns with a REFUSED_RETRY delay. For example, availableAt 500 at tick 1000 becomes
        // 1600.
        if (!joined(level, n, ent)) {
            bank.sleepers.add(s);
            s.availableAt = Math.max(s.availableAt, level.m_46467_() + REFUSED_RETRY);
            return null;
        }

        return ent instanceof Mob mob ? mob : null;
    }

    @Nullable
    private static Entity load(ServerLevel level, Nest n, CompoundTag saved, String kind, Vec3 where) {
        Function<Entity, Entity> place = e -> {
            e.m_7678_(where.f_82479_, where.f_82480_, where.f_82481_, e.m_146908_(), 0);
            return e;
        };

        // Each load call fixes the entity's position through this function, keeping its yaw with
        // pitch 0.
        Entity ent = EntityType.m_20645_(saved.m_6426_(), level, place);

        if (ent == null) {
            // An unknown entity id: the sleeper wakes as a plain zombie instead.
            ZenroVel.LOGGER.warn("Nest {}: a sleeper of a kind that is gone ({}, {}) wakes as a plain zombie",
                n.id, kind, saved.m_128461_("id"));
            CompoundTag plain = saved.m_6426_();

            // Only the id changes; the rest of the saved data loads onto the plain zombie.
            plain.m_128359_("id", "minecraft:zombie");
            ent = EntityType.m_20645_(plain, level, place);

            if (ent == null) {
                ZenroVel.LOGGER.warn("Nest {}: a sleeper's record ({}) could not be loaded at all; it is dropped",
                    n.id, kind);
            }
        }

        return ent;
    }

    /** Did the body really join the level? If not, its riders are removed and its ledger row dropped. */
    private static boolean joined(ServerLevel level, Nest n, Entity ent) {
        // Identity is compared, so another entity under the same UUID does not count as this one
        // joining.
        if (level.m_8791_(ent.m_20148_()) == ent) return true;

        // Riders that did join are removed so they do not stay in the level without their mount.
        for (Entity rider : ent.m_146897_()) {
            if (level.m_8791_(rider.m_20148_()) == rider) rider.m_146870_();
        }

        removeLive(n, ent.m_20148_());
        return false;
    }

    /** The dig-out effect, and the grogginess that comes with it. */
    private static void emerge(ServerLevel level, Mob mob) {
        BlockPos pos = mob.m_20183_();

        level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_152549_.m_49966_()),
            mob.m_20185_(), mob.m_20186_() + 0.3, mob.m_20189_(), 20, 0.3, 0.2, 0.3, 0.1);

        level.m_5594_(null, pos, SoundEvents.f_144206_, SoundSource.BLOCKS, 1.0F, 0.7F);
        level.m_5594_(null, pos, SoundEvents.f_12598_, SoundSource.HOSTILE, 0.8F, 0.6F);
        mob.m_7292_(new MobEffectInstance(MobEffects.f_19597_, SLOW_TICKS, 1));

        ZombieMind mind = ZombieMind.get(mob);

        // Only nest tasks or no task are replaced by GROGGY; combat and other tasks keep running.
        if (mind != null && (mind.task == null || isNestActivity(mind.task))) {
            mind.task = ZombieMind.Activity.GROGGY;
        }
    }

    /* ===================================== spawning ===================================== */

    /** Spawn a living resident of stored {@code kind} at {@code where}. */
    @Nullable
    static Mob spawn(ServerLevel level, Nest n, NestLayout lay, String kind, Vec3 where) {
        return spawn(level, n, lay, kind, where, false);
    }

    /**
     * Spawn a living resident of stored {@code kind} at {@code where}.
     * Consumes one stored virtual unit for the kind.
     */
    @Nullable
    static Mob spawn(ServerLevel level, Nest n, NestLayout lay, String kind, Vec3 where, boolean alarm) {
        ResidentKind rk = ResidentKind.parse(kind);

        // The unit leaves the store now; a refused spawn puts it back
        n.virtual.addTo(kind, -1);

        // Kinds are removed at zero so key loops never offer an empty kind.
        if (n.virtual.getInt(kind) <= 0) n.virtual.removeInt(kind);

        boolean[] refused = new boolean[1];
        Mob mob = spawnOut(level, n, rk, where, rk.isKeeper() ? Job.KEEPER : Job.FORAGER, 0, refused);
        long now = level.m_46467_();

        if (mob == null) {
            // Only a refusal by the level puts the unit back and holds hatching for 100 ticks. A
            // kind that cannot be created loses its unit.
            if (refused[0]) {
                n.virtual.addTo(kind, 1);
                n.nextHatch = Math.max(n.nextHatch, now + 100);
            }

            return null;
        }

        emerge(level, mob);
        NestForge.dress(level, n, mob, kind, rk.isKeeper() ? Job.KEEPER : Job.FORAGER);

        NestLink lk = linkOf(mob, n.id);

        if (lk != null) {
            lk.groggyUntil = now + GROGGY_TICKS;
            if (alarm) lk.alertUntil = now + ALERT_TICKS;
            lk.phase = phaseOf(level, n, lay, lk, now);
        }

        n.jobsDirty = true;
        syncBurrows(level, n, lay);
        return mob;
    }

    /** Create a fresh resident of {@code kind} at {@code where}, bound to the nest with {@code job}. */
    @Nullable
    public static Mob spawnOut(ServerLevel level, Nest n, String kind, Vec3 where, Job job, int raid) {
        return spawnOut(level, n, ResidentKind.parse(kind), where, job, raid, null);
    }

    /**
     * Create, equip, bind and add a fresh resident. When the level refuses it
     * or it fails to join, {@code refused[0]} is set and null comes back.
     */
    @Nullable
    public static Mob spawnOut(
        ServerLevel level, Nest n, ResidentKind rk, Vec3 where, Job job, int raid, @Nullable boolean[] refused
    ) {
        Mob mob = rk.create(level);

        if (mob == null) return null;

        long now = level.m_46467_();
        long day = ModDays.day(level);
        // Fresh bodies face a random way, 0 to 360 degrees.
        mob.m_7678_(where.f_82479_, where.f_82480_, where.f_82481_, level.f_46441_.m_188501_() * 360, 0);

        // Plain zombies get group data ruling out a baby or a jockey; special zombies get none.
        BlockPos pos = BlockPos.m_274446_(where);
        // Run the Forge finalize-spawn hook so other mods see the spawn.
        ForgeEventFactory.onFinalizeSpawn(mob, level, level.m_6436_(pos),
            MobSpawnType.EVENT,
            mob instanceof Zombie && !(mob instanceof SpecialZombie)
                ? new Zombie.ZombieGroupData(false, false) : null, null);
        // Gear depends on the day, difficulty and nest, and goes on after the spawn is finalized.
        rk.equip(mob, mob.m_217043_(), day, level.m_46791_(), n);

        // The mark is on the body before it joins, so the join hook finds it and binds it as an
        // admitted resident.
        NestLink lk = new NestLink(n.id, job, true, now);
        lk.raid = raid;
        lk.write(mob);

        if (level.m_8860_(mob) && joined(level, n, mob)) return mob;

        if (refused != null) refused[0] = true;
        return null;
    }

    /** Why {@link #addResidents} held back part of a batch. */
    public enum Held { NONE, AWAY, CAPPED, LATER }

    /** What {@link #addResidents} did: how many were added, how many came out now, and why not more. */
    public record Added(int added, int out, Held held) {}

    /**
     * Add residents to the nest's store and bring as many out now as the
     * nest's caps and free spots allow; the rest hatch later.
     */
    public static Added addResidents(ServerLevel level, Nest n, List<String> kinds) {
        NestLayout lay = NestManager.layout(n);

        // Every kind enters the store first. spawn takes one unit back out for each body it brings
        // out.
        for (String kind : kinds) n.virtual.addTo(kind, 1);

        n.jobsDirty = true;

        int out = 0;
        Held held = Held.NONE;

        // Only a hot nest outside peaceful brings them out at once.
        if (n.temp == NestTemp.HOT && level.m_46791_() != Difficulty.PEACEFUL) {
            int totalLive = 0;

            for (Nest other : NestManager.nests(level)) {
                totalLive += other.isAlive() && !other.dissolved ? other.liveLoaded : 0;
            }

            List<Vec3> spots = outSpots(level, n, lay);

            for (int i = 0; i < kinds.size(); i++) {
                // Counts kept here grow with each body, so the caps hold within one batch.
                if (homeLive(n) >= maxLive() || totalLive >= maxLiveTotal() || liveFull(n)) { held = Held.CAPPED; break; }
                // Each spot takes up to SLEEPERS_PER_BURROW bodies, cycling through the spots. For
                // example, 3 spots take at most 6 bodies, with the 4th at spot 0. The rest stay
                // stored and hatch later.
                if (i >= spots.size() * SLEEPERS_PER_BURROW) { held = Held.LATER; break; }

                if (spawn(level, n, lay, kinds.get(i), spots.get(i % spots.size()), true) != null) {
                    out++;
                    n.liveLoaded++;
                    totalLive++;
                }
            }
        } else {
            held = Held.AWAY; // asleep/peaceful: they hatch later
        }

        syncBurrows(level, n, lay);
        NestManager.data(level).m_77762_();
        // Residents that stopped for no cap or spot reason, such as refused spawns, are still
        // reported as LATER.
        return new Added(kinds.size(), out, out < kinds.size() && held == Held.NONE ? Held.LATER : held);

    }

    /**
     * Spots for residents to come out at once: in front of each built burrow,
     * inner burrows first, then the gate hall; the entry spot when no burrow
     * is built.
     */
    private static List<Vec3> outSpots(ServerLevel level, Nest n, NestLayout lay) {
        Anchors a = lay.anchors();
        List<Vec3> spots = new ArrayList<>();

        for (int pass = 0; pass < 2; pass++) {
            for (int b = 0; b < a.burrows.size(); b++) {
                // Inner burrows are taken on pass 0 and the gate hall on pass 1.
                if (a.burrows.get(b).gateHall() != (pass == 1)) continue;
                Vec3 spot = frontSpot(level, n, a, b);

                if (spot != null && !spots.contains(spot)) spots.add(spot);
            }
        }

        // The gate is used only when no burrow is built at all; built but blocked burrows give no
        // spot.
        if (spots.isEmpty() && !anyBurrowBuilt(n, lay)) {
            Vec3 entry = entrySpot(level, lay);
            if (entry != null) spots.add(entry);
        }

        return spots;
    }

    ////////////////////////////// the clock ///////////////////////////////

    /** The first stored kind satisfying {@code fits}, keepers excluded. */
    @Nullable
    private static String virtualKey(Nest n, Predicate<ResidentKind> fits) {
        // Kinds are tried in the map's iteration order.
        for (Object2IntMap.Entry<String> e : n.virtual.object2IntEntrySet()) {
            ResidentKind rk = ResidentKind.parse(e.getKey());
            if (e.getIntValue() > 0 && !rk.isKeeper() && fits.test(rk)) return e.getKey();
        }

        return null;
    }

    /**
     * Per-tick population work: delayed actions, discarded bodies, bank
     * requests, captives, then raid, village and nest hatching within one
     * shared budget.
     */
    public static void tick(ServerLevel level, long gameTime) {
        // Due actions are gathered first and run afterwards, so an action may add more LATER
        // entries without disturbing the removal.
        if (!LATER.isEmpty()) {
            List<Later> ready = new ArrayList<>();
            LATER.removeIf(later -> {
                if (later.at() <= gameTime) { ready.add(later); return true; }
                return false;
            });

            ready.forEach(later -> later.action().run());
        }

        if (!DISCARDS.isEmpty()) {
            // Riders go with the body so none is left behind in the level.
            for (UUID id : DISCARDS) {
                Entity r = level.m_8791_(id);
                if (r != null) { r.m_146897_().forEach(Entity::m_146870_); r.m_146870_(); }
            }
            DISCARDS.clear();
        }

        processBanks(level);
        Captives.tick(level, gameTime);

        // Banks and captives still run in peaceful; only hatching stops.
        if (level.m_46791_() != Difficulty.PEACEFUL) {
            // One budget of HATCHES_PER_TICK is shared, with raids served first. For example,
            // raids using 1 leave 1 for villages. If villages also use 1, hatchStep starts at 2
            // and no nest hatches this tick.
            int raidSlots = RaidBodies.tick(level, gameTime, HATCHES_PER_TICK);
            hatchStep(level, gameTime, raidSlots + VillageBodies.tick(level, gameTime, HATCHES_PER_TICK - raidSlots));
        }
    }

    private static void processBanks(ServerLevel level) {
        int processed = 0;

        while (!BANKS.isEmpty() && processed < BANKS_PER_TICK) {
            UUID id = BANKS.keySet().iterator().next();
            // The request leaves the queue before it is tried, so a failed bank is dropped, not
            // retried. Only successes count toward BANKS_PER_TICK, so dead or unloaded entries
            // never use up the budget.
            BankRequest request = BANKS.remove(id);
            Nest n = NestManager.byId(level, request.nestId());
            Entity ent = level.m_8791_(id);

            // The request is skipped when the nest is gone, the body is unloaded, the link
            // changed, or bank refused it.
            if (n == null || !n.isAlive() || n.dissolved || !(ent instanceof Mob mob)
                || linkOf(mob, n.id) == null || !bank(level, n, mob, request.burrow(), request.availableAt())) continue;

            processed++;
        }
    }

    /** The per-nest live cap in force — config, or the test override. */
    public static int maxLive() {
        return SZConfig.testNestMaxLive >= 0
            ? SZConfig.testNestMaxLive : SZConfig.NEST_MAX_LIVE_RESIDENTS.get();
    }

    /** Loaded residents of the nest, not counting those out raiding. */
    public static int homeLive(Nest n) {
        // Clamped at zero so raidLive exceeding liveLoaded cannot give a negative count.
        return Math.max(0, n.liveLoaded - n.raidLive);
    }

    /** The live ledger is full. */
    public static boolean liveFull(Nest n) {
        return n.live.size() >= Nest.MAX_LIVE;
    }

    /** The global live cap in force — config, or the test override. */
    public static int maxLiveTotal() {
        return SZConfig.testNestMaxLiveTotal >= 0
            ? SZConfig.testNestMaxLiveTotal : SZConfig.NEST_MAX_LIVE_TOTAL.get();
    }

    private static void hatchStep(ServerLevel level, long gameTime, int budgetUsed) {
        lastTickHatches = budgetUsed;
        List<Nest> hot = new ArrayList<>();
        int totalLive = 0;

        for (Nest n : NestManager.nests(level)) {
            if (!n.isAlive() || n.dissolved) continue;
            // Every live nest counts toward the global cap, hot or not.
            totalLive += n.liveLoaded;

            if (n.temp == NestTemp.HOT) hot.add(n);
        }

        if (hot.isEmpty()) return;
        // Nests whose nearestSq is smallest hatch first, so the budget goes to nests nearest a
        // player.
        hot.sort(Comparator.comparingDouble(n -> n.nearestSq));

        long now = level.m_46467_();

        for (Nest n : hot) {
            // lastTickHatches already includes the raid and village bodies brought out this tick.
            if (lastTickHatches >= HATCHES_PER_TICK) break;
            // A nest waits both for its hatch time and for any fault pause to end.
            if (gameTime < n.nextHatch || gameTime < n.faultUntil) continue;

            // At its own or the global population cap, or the ledger is full.
            if (homeLive(n) >= maxLive() || totalLive >= maxLiveTotal() || liveFull(n)) continue;

            NestLayout lay = NestManager.layoutIfReady(n);
            if (lay == null) continue;

            int hatched;
            try {
                // A fault is recorded against this nest, which pauses it until faultUntil. The
                // loop goes on to the next nest.
                hatched = hatchOne(level, n, lay, now);
            } catch (RuntimeException ex) {
                // One nest's fault must not stop the others.
                NestManager.fault(n, gameTime, ex); continue;
            }

            // Zero means nothing came out, so neither the budget nor the nest's timer is touched.
            if (hatched == 0) continue;

            // Wake hatches come twice as often: 5 ticks apart against 10 for ordinary ones.
            n.nextHatch = gameTime + (hatched < 0 ? WAKE_EVERY : HATCH_EVERY);
            lastTickHatches++;
            totalLive++;
            n.liveLoaded++;
            NestManager.data(level).m_77762_();
        }
    }

    /**
     * Bring out this nest's next due resident. Positive = an ordinary hatch;
     * negative = a stirred resident; zero = nothing came out.
     */
    private static int hatchOne(ServerLevel level, Nest n, NestLayout lay, long now) {
        // Order: stirred sleepers, woken virtual burrows, the keeper, reserved posts, day crew,
        // then the rest. The first that brings out a body ends the call.
        NestBank bank = NestManager.bank(level, n);

        Iterator<UUID> stirred = n.wakeQueue.iterator();

        while (stirred.hasNext()) {
            UUID id = stirred.next();
            NestBank.Sleeper s = sleeper(bank, id);

            if (s == null || s.raid != 0) { stirred.remove(); continue; } // gone, or banked as a raider

            Vec3 spot = hatchSpot(level, n, lay, s.job, s.burrow);
            // The sleeper stays queued and the next stirred one gets a try.
            if (spot == null) continue; // this one waits its turn

            // bringOut takes the sleeper off the wake queue even when the body is refused, so a
            // refused wake does not repeat. A failed wake still ends this nest's turn.
            return hatch(level, n, lay, s, spot, true) != null ? -1 : 0;
        }

        while (!n.wakeBurrows.isEmpty()) {
            String kind = virtualKey(n, rk -> true);
            if (kind == null) { n.wakeBurrows.clear(); break; } // nothing stored to wake

            // The burrow leaves the wake list before its spot is checked, so a burrow with no free
            // front loses this wake entry. Index -1, queued by the heart alarm, means any burrow.
            int burrow = n.wakeBurrows.removeInt(0);
            Vec3 spot = hatchSpot(level, n, lay, Job.FORAGER, burrow);
            if (spot == null) continue;

            return spawn(level, n, lay, kind, spot, true) != null ? -1 : 0;
        }

        // The keeper before everyone else
        if (SZConfig.NEST_KEEPER.get()) {
            // Only the first due banked keeper is tried; with no hoard spot, stored keepers are
            // not tried either.
            for (NestBank.Sleeper s : bank.sleepers) {
                if (s.job == Job.KEEPER && s.availableAt <= now) {
                    Vec3 place = hoardSpot(level, n, lay);

                    if (place == null) break;

                    return hatch(level, n, lay, s, place, false) != null ? 1 : 0;
                }
            }

            for (String kind : n.virtual.keySet()) {
                if (!ResidentKind.parse(kind).isKeeper() || n.virtual.getInt(kind) <= 0) continue;
                Vec3 place = hoardSpot(level, n, lay);

                if (place == null) break;

                return spawn(level, n, lay, kind, place) != null ? 1 : 0;
            }
        }

        // Reserved residents with their own posts.
        boolean forge = NestForge.ready(n, lay);

        // A reserved resident found but not yet placeable returns 0 from its helper, and the
        // search goes on.
        if (forge) {
            int made = hatchSmith(level, n, lay, bank, now);
            if (made != 0) return made;
        }

        boolean scribe = SZConfig.gramoteyEnabled();

        if (scribe) {
            int made = hatchScribe(level, n, lay, bank, now);
            if (made != 0) return made;
        }

        boolean warden = Wardens.on();

        if (warden) {
            int made = hatchWarden(level, n, lay, bank, now);
            if (made != 0) return made;
        }

        // hatchNight set, or night, keeps the butcher and captain in.
        if (!n.hatchNight && butcherAtWork(level, n, now)) {
            int made = hatchButcher(level, n, lay, bank, now);
            if (made != 0) return made;
        }

        if (!n.hatchNight && HqDuty.captainAtWork(level, n)) {
            int made = hatchCaptain(level, n, lay, bank, now);
            if (made != 0) return made;
        }

        if (Hands.on()) {
            int made = hatchHand(level, n, lay, bank, now);
            if (made != 0) return made;
        }

        // By day, with no wake order, only the day crew comes out.
        if (!n.hatchNight && now >= n.wakeUntil) {
            // This return ends the call even when no day crew comes out, so ordinary sleepers wait
            // for night or a wake order.
            return dayCrew(level, n, lay, bank, now);
        }

        // The due banked resident with the best hatch rank.
        NestBank.Sleeper nextSleeper = null;

        // Lower hatchRank hatches first; on a tie the earlier sleeper in the bank wins.
        for (NestBank.Sleeper s : bank.sleepers) {
            if (s.availableAt <= now && s.job != Job.KEEPER && s.job != Job.SMITH && s.raid == 0
                && (!scribe || !NestScribe.isScribe(s.kind))
                && (!warden || !Wardens.isWarden(s.kind))
                && (nextSleeper == null || NestJobs.hatchRank(s.job) < NestJobs.hatchRank(nextSleeper.job))) {
                nextSleeper = s;
            }
        }

        if (nextSleeper != null) {
            Vec3 spot = hatchSpot(level, n, lay, nextSleeper.job, nextSleeper.burrow);
            // The gate entry is used only when no burrow has been built.
            spot = spot != null || anyBurrowBuilt(n, lay) ? spot : entrySpot(level, lay);

            return spot != null && hatch(level, n, lay, nextSleeper, spot, false) != null ? 1 : 0;
        }

        // Then stored stock; keepers and reserved kinds were handled above
        for (String kind : n.virtual.keySet()) {
            // Only the first eligible stored kind is tried this call, whatever the outcome.
            if (n.virtual.getInt(kind) <= 0 || ResidentKind.parse(kind).isKeeper()) continue;
            if (forge && NestForge.isSmith(kind)) continue;
            if (scribe && NestScribe.isScribe(kind)) continue;
            if (warden && Wardens.isWarden(kind)) continue;

            Vec3 spot = hatchSpot(level, n, lay, Job.FORAGER, -1);
            spot = spot != null || anyBurrowBuilt(n, lay) ? spot : entrySpot(level, lay);

            return spot != null && spawn(level, n, lay, kind, spot) != null ? 1 : 0;
        }

        return 0;
    }

    /** Bring the smith out at the forge: a banked one first, else a stored smith kind. */
    private static int hatchSmith(ServerLevel level, Nest n, NestLayout lay, NestBank bank, long now) {
        NestBank.Sleeper sleeper = null;

        for (NestBank.Sleeper s : bank.sleepers) {
            if (s.job == Job.SMITH && s.raid == 0) { sleeper = s; break; }
        }

        String kind = null;
        if (sleeper == null) {
            for (String k : n.virtual.keySet()) {
                if (NestForge.isSmith(k) && n.virtual.getInt(k) > 0) { kind = k; break; }
            }
        }

        // A banked smith not yet due blocks stored smiths, so two smiths never come out.
        if ((sleeper != null && sleeper.availableAt > now) || (sleeper == null && kind == null)) return 0;

        Vec3 post = NestForge.smithSpot(level, n, lay);
        if (post == null) return 0;

        Mob mob = sleeper != null
            ? hatch(level, n, lay, sleeper, post, false)
            : spawn(level, n, lay, kind, post);
        // linkOf is given whatever came out, which may be null, and then yields no link.
        NestLink lk = linkOf(mob, n.id);

        if (lk == null) return 0;

        if (lk.job != Job.SMITH) {
            lk.job = Job.SMITH;
            lk.write(mob);
            Nest.LiveEntry row = liveEntry(n, mob.m_20148_());

            if (row != null) row.job = Job.SMITH;
        }

        lk.groggyUntil = now; // he takes straight to the forge
        refresh(lk, n, lay);
        lk.phase = phaseOf(level, n, lay, lk, now);
        return 1;
    }

    /** Bring the scribe out when a desk exists: a banked one first, else a stored scribe kind. */
    private static int hatchScribe(ServerLevel level, Nest n, NestLayout lay, NestBank bank, long now) {
        // With no desk the scribe stays in.
        if (NestScribe.desk(n, lay) == null) return 0;

        NestBank.Sleeper sleeper = null;

        for (NestBank.Sleeper s : bank.sleepers) {
            if (s.raid == 0 && NestScribe.isScribe(s.kind)) { sleeper = s; break; }
        }

        String kind = null;
        if (sleeper == null) {
            for (String k : n.virtual.keySet()) {
                if (NestScribe.isScribe(k) && n.virtual.getInt(k) > 0) { kind = k; break; }
            }
        }

        if ((sleeper != null && sleeper.availableAt > now) || (sleeper == null && kind == null)) return 0;

        Vec3 spot = hatchSpot(level, n, lay, Job.FORAGER, sleeper != null ? sleeper.burrow : -1);
        spot = spot != null || anyBurrowBuilt(n, lay) ? spot : entrySpot(level, lay);
        if (spot == null) return 0;

        Mob mob = sleeper != null
            ? hatch(level, n, lay, sleeper, spot, false)
            : spawn(level, n, lay, kind, spot);
        NestLink lk = linkOf(mob, n.id);

        if (lk == null) return 0;

        if (lk.job != Job.SCRIBE) {
            lk.job = Job.SCRIBE;
            lk.write(mob);
            Nest.LiveEntry row = liveEntry(n, mob.m_20148_());

            if (row != null) row.job = Job.SCRIBE;
        }

        lk.groggyUntil = now;
        refresh(lk, n, lay);
        lk.phase = phaseOf(level, n, lay, lk, now);
        return 1;
    }

    /** Bring the warden out when he has a post: a banked one first, else a stored warden kind. */
    private static int hatchWarden(ServerLevel level, Nest n, NestLayout lay, NestBank bank, long now) {
        BlockPos post = Wardens.post(n, lay);

        if (post == null) return 0;

        NestBank.Sleeper sleeper = null;

        for (NestBank.Sleeper s : bank.sleepers) {
            if (s.raid == 0 && Wardens.isWarden(s.kind)) { sleeper = s; break; }
        }

        String kind = null;
        if (sleeper == null) {
            for (String k : n.virtual.keySet()) {
                if (Wardens.isWarden(k) && n.virtual.getInt(k) > 0) { kind = k; break; }
            }
        }

        if ((sleeper != null && sleeper.availableAt > now) || (sleeper == null && kind == null)) return 0;

        Vec3 spot = hatchSpot(level, n, lay, Job.FORAGER, sleeper != null ? sleeper.burrow : -1);

        // With no free burrow front the warden may come out standing on his post, if its chunk
        // ticks.
        if (spot == null && NestAccess.entityTicking(level, post)) spot = standSpot(level, post);

        if (spot == null) return 0;

        Mob mob = sleeper != null
            ? hatch(level, n, lay, sleeper, spot, false)
            : spawn(level, n, lay, kind, spot);
        NestLink lk = linkOf(mob, n.id);

        if (lk == null) return 0;

        if (lk.job != Job.WARDEN) {
            lk.job = Job.WARDEN;
            lk.write(mob);
            Nest.LiveEntry row = liveEntry(n, mob.m_20148_());

            if (row != null) row.job = Job.WARDEN;
        }

        lk.groggyUntil = now;
        refresh(lk, n, lay);
        lk.phase = phaseOf(level, n, lay, lk, now);
        return 1;
    }

    /** Bring out the first due banked hand whose trade has a post right now. */
    private static int hatchHand(ServerLevel level, Nest n, NestLayout lay, NestBank bank, long now) {
        boolean night = NestClock.phase(level) == NestClock.Phase.NIGHT;

        for (NestBank.Sleeper s : bank.sleepers) {
            // Only due, non-raiding hands with a known trade are considered.
            Trade trade = s.job != Job.TRADE || s.raid != 0 || s.availableAt > now
                ? null : Hands.of(n, s.uuid);

            if (trade == null) continue;
            if (HandWork.post(n, lay, trade, night) == null) continue;

            Vec3 spot = hatchSpot(level, n, lay, Job.FORAGER, s.burrow);
            spot = spot != null || anyBurrowBuilt(n, lay) ? spot : entrySpot(level, lay);
            // With no spot the call ends without trying other hands.
            if (spot == null) return 0;

            Mob mob = hatch(level, n, lay, s, spot, false);
            NestLink lk = linkOf(mob, n.id);

            if (lk == null) return 0;

            lk.groggyUntil = now;
            refresh(lk, n, lay); // repin onto the hand's own post
            lk.phase = phaseOf(level, n, lay, lk, now);
            return 1;
        }

        return 0;
    }

    /**
     * Bring the butcher out at the larder: at most one live, a banked one
     * first, else a stored butcher kind when the larder holds none.
     */
    private static int hatchButcher(ServerLevel level, Nest n, NestLayout lay, NestBank bank, long now) {
        // One live butcher at most.
        for (Nest.LiveEntry e : n.live) {
            if (e.job == Job.BUTCHER) return 0;
        }

        NestBank.Sleeper s = null;

        for (NestBank.Sleeper b : bank.sleepers) {
            if (b.job == Job.BUTCHER && b.raid == 0) { s = b; break; }
        }

        String kind = null;

        // A stored butcher comes out only while the larder holds none.
        if (s == null && !NestLarder.held(n, bank)) {
            for (String k : n.virtual.keySet()) {
                if (NestLarder.isButcher(k) && n.virtual.getInt(k) > 0) { kind = k; break; }
            }
        }

        if ((s != null && s.availableAt > now) || (s == null && kind == null)) return 0;

        Vec3 spot = butcherSpot(level, n);
        if (spot == null) return 0;

        Mob mob = s != null ? hatch(level, n, lay, s, spot, false) : spawn(level, n, lay, kind, spot);
        NestLink lk = linkOf(mob, n.id);

        if (lk == null) return 0;

        if (lk.job != Job.BUTCHER) {
            lk.job = Job.BUTCHER;
            lk.write(mob);
            Nest.LiveEntry row = liveEntry(n, mob.m_20148_());

            if (row != null) row.job = Job.BUTCHER;

            n.jobsDirty = true;
        }

        lk.groggyUntil = now;
        refresh(lk, n, lay); // repin onto the larder
        lk.inside = true;
        lk.phase = phaseOf(level, n, lay, lk, now);
        return 1;
    }

    /**
     * Bring the captain out at his stand: at most one live, a banked one
     * first, else a stored captain kind.
     */
    private static int hatchCaptain(ServerLevel level, Nest n, NestLayout lay, NestBank bank, long now) {
        // One live captain at most.
        for (Nest.LiveEntry e : n.live) if (HqDuty.isCaptain(e.kind)) return 0;

        NestBank.Sleeper s = null;

        for (NestBank.Sleeper b : bank.sleepers) {
            if (b.raid == 0 && HqDuty.isCaptain(b.kind)) { s = b; break; }
        }

        String kind = null;
        if (s == null) {
            for (String k : n.virtual.keySet()) {
                if (HqDuty.isCaptain(k) && n.virtual.getInt(k) > 0) { kind = k; break; }
            }
        }

        if ((s != null && s.availableAt > now) || (s == null && kind == null)) return 0;

        Vec3 spot = Hq.captainStand(level, n);
        if (spot == null) return 0;

        Mob mob = s != null ? hatch(level, n, lay, s, spot, false) : spawn(level, n, lay, kind, spot);
        NestLink lk = linkOf(mob, n.id);

        if (lk == null) return 0;

        lk.hq = true;
        lk.write(mob);
        lk.groggyUntil = now;
        refresh(lk, n, lay);  // repin onto his spot
        lk.inside = true;
        lk.phase = phaseOf(level, n, lay, lk, now);
        return 1;
    }

    /** The free stand spot in front of the larder's work block, or null. */
    @Nullable
    private static Vec3 butcherSpot(ServerLevel level, Nest n) {
        Extra larder = Slaughterhouse.larderRoom(n);

        BlockPos obs = larder != null && larder.face != null ? larder.spot(ExtraKit.SPOT_BLOCK) : null;
        if (obs == null) return null;

        BlockPos behind = obs.m_121945_(larder.face.m_122424_());
        Vec3 stand = standSpot(level, behind);

        // The spot is given only when no living, non-spectator entity is already in the box around
        // it.
        return stand != null && level.m_6443_(LivingEntity.class,
            new AABB(behind).m_82363_(0, 1, 0),
            m -> m.m_6084_() && !m.m_5833_()).isEmpty() ? stand : null;
    }

    /** Bring out one day-crew worker: banked miners, then diggers, else a stored miner or digger. */
    private static int dayCrew(ServerLevel level, Nest n, NestLayout lay, NestBank bank, long now) {
        // dayCrewWanted counts down by one per worker brought out; at zero no more come.
        if (n.dayCrewWanted <= 0) return 0;

        NestBank.Sleeper banked = null;
        for (NestBank.Sleeper s : bank.sleepers) {
            if (s.job != Job.WORKER || s.availableAt > now) continue;
            // Miners rank before diggers, and diggers before other workers.
            if (banked == null || trade(s) < trade(banked)) banked = s;
        }

        Mob mob;

        if (banked != null) {
            Vec3 spot = hatchSpot(level, n, lay, banked.job, banked.burrow);
            mob = spot != null ? hatch(level, n, lay, banked, spot, false) : null;
        } else {
            // Stored miners are tried before stored diggers.
            String kind = virtualKey(n, rk -> rk.roleOrNull() == Role.MINER);
            kind = kind != null ? kind : virtualKey(n, rk -> rk.roleOrNull() == Role.DIGGER);

            Vec3 spot = kind != null ? hatchSpot(level, n, lay, Job.WORKER, -1) : null;
            mob = spot != null ? spawn(level, n, lay, kind, spot) : null;

            NestLink lk = linkOf(mob, n.id);

            if (lk != null) {
                lk.job = Job.WORKER;
                lk.write(mob);
                Nest.LiveEntry row = liveEntry(n, mob.m_20148_());

                if (row != null) row.job = Job.WORKER;
            }
        }

        NestLink lk = linkOf(mob, n.id);

        if (lk == null) return 0;

        lk.dayCrew  = true;
        lk.phase    = phaseOf(level, n, lay, lk, now);
        n.dayCrewWanted--;
        return 1;
    }

    private static int trade(NestBank.Sleeper s) {
        Role r = ResidentKind.parse(s.kind).roleOrNull();
        // Rank: miner 0, digger 1, anything else 2.
        return r == Role.MINER ? 0 : r == Role.DIGGER ? 1 : 2;
    }

    @Nullable
    private static NestBank.Sleeper sleeper(NestBank bank, UUID id) {
        for (NestBank.Sleeper s : bank.sleepers) {
            if (s.uuid.equals(id)) return s;
        }

        return null;
    }

    //////////////////////////// LIVE <-> BANKED reconciliation ///////////////////////////

    /**
     * Rule U for one nest: drop ledger rows unseen for {@link #SEEN_DAYS},
     * recount loaded residents, and queue for banking those out of every
     * player's sight. A hot nest keeps residents on duty at their posts and
     * those settled inside.
     */
    public static void ruleU(ServerLevel level, Nest n, long now) {
        // An empty ledger means nothing loaded.
        if (n.live.isEmpty()) { n.liveLoaded = 0; return; }

        long day = ModDays.day(level);
        boolean hot     = n.temp == NestTemp.HOT;
        NestLayout lay  = NestManager.layoutIfReady(n);
        int envelope    = SZConfig.nestOutOfSight();
        boolean dirty   = false;
        int loaded      = 0;
        BoundingBox around = null;

        // The loop works on a copy because rows are removed mid-loop.
        for (Nest.LiveEntry e : new ArrayList<>(n.live)) {
            Entity res = level.m_8791_(e.uuid);

            if (res == null) {
                // An unloaded row survives while at most SEEN_DAYS days have passed. For example,
                // a row seen on day 10 is kept on day 15 and dropped on day 16.
                if (day - e.seen > SEEN_DAYS) { n.live.remove(e); dirty = true; }
                continue;
            }

            loaded++;

            if (e.seen != day) { e.seen = day; dirty = true; }

            NestLink lk = linkOf(res, n.id);

            // A resident is left alone when it is not a linked living mob, when a player within
            // the out-of-sight range could see it, when its raid is still out, or when the layout
            // is not ready.
            if (!(res instanceof Mob mob) || lk == null || !mob.m_6084_()
                || NestManager.playerWithin(level, mob.m_20182_(), envelope, true)
                || lk.raid != 0 && (RaidDirector.view(n.id, lk.raid) != null || VillageRaids.isOut(level, n, lk.raid))
                || lay == null) continue;

            boolean inside = inside(n, lay, mob.m_20183_());
            // These jobs keep a resident out while at their post in a hot nest.
            boolean onDuty = lk.job == Job.GUARD || lk.job == Job.LOOKOUT || lk.job == Job.WORKER
                || lk.job == Job.KEEPER || lk.job == Job.SMITH || lk.job == Job.SCRIBE
                || lk.job == Job.WARDEN || lk.job == Job.TRADE;
            NestLink.Phase p = lk.phase;
            boolean atPost = p == NestLink.Phase.GUARD_POST || p == NestLink.Phase.LOOKOUT_POST
                || p == NestLink.Phase.WORK;

            if (atPost && !inside) {
                // The claim grown by POST_MARGIN is built once per call and reused for every
                // resident at a post.
                around = around != null ? around : n.claim().m_191961_(POST_MARGIN);
                atPost = around.m_71051_(mob.m_20183_());
            }

            // In a hot nest, residents with a post stay while inside or at it, and anyone inside
            // stays unless returning, joining or heading to bed. In any other nest, every unseen
            // resident is banked.
            if (hot && onDuty && (inside || atPost)
                || hot && inside && p != NestLink.Phase.RETURNING
                    && p != NestLink.Phase.JOINING && p != NestLink.Phase.BEDTIME) continue;

            queueBank(mob, n, ANY_BURROW, now + trekTicks(mob, n, inside));
        }

        // This count includes residents kept live above, not only those banked.
        n.liveLoaded = loaded;
        if (dirty) NestManager.data(level).m_77762_();
    }

    /* ============================ waking ============================ */

    /**
     * Queue up to {@code max} sleepers bedded within {@code radius} of
     * {@code pos} to wake, banked ones first, then virtual ones. Returns how
     * many were queued.
     */
    public static int wakeNear(ServerLevel level, Nest n, Vec3 pos, double radius, int max) {
        NestLayout lay = NestManager.layoutIfReady(n);

        // Only a hot nest with a ready layout wakes anyone.
        if (n.temp != NestTemp.HOT || lay == null) return 0;

        long now = level.m_46467_();
        List<Anchors.Burrow> burrows = lay.anchors().burrows;
        int woken = 0;

        for (NestBank.Sleeper s : NestManager.bank(level, n).sleepers) {
            if (woken >= max) break;

            // A resident queued before is not counted again, so max counts only newly queued ones.
            if (s.burrow >= 0 && s.burrow < burrows.size() && s.job != Job.KEEPER && s.availableAt <= now
                && Vec3.m_82512_(burrows.get(s.burrow).pos()).m_82557_(pos) <= radius * radius
                && n.wakeQueue.add(s.uuid)) woken++;
        }

        // Virtual sleepers are woken only after banked ones, in burrow order.
        if (woken < max && virtualSleepers(n) > 0) {
            int[] virt = virtualIn(level, n, lay);

            for (int b = 0; b < virt.length && woken < max; b++) {
                if (virt[b] > 0 && Vec3.m_82512_(burrows.get(b).pos()).m_82557_(pos) <= radius * radius) {
                    woken += wakeVirtual(n, b, virt[b], max - woken);
                }
            }
        }

        return woken;
    }

    /** Queue up to {@code max} of the {@code in} virtual sleepers of burrow {@code b} not already queued. */
    private static int wakeVirtual(Nest n, int b, int in, int max) {
        int queued = 0;
        // A burrow's virtual sleepers that are already queued count against it. For example, 2 in
        // the burrow with 1 queued and max 5 adds 1.
        for (int i = 0; i < n.wakeBurrows.size(); i++) queued += n.wakeBurrows.getInt(i) == b ? 1 : 0;

        int add = Math.max(0, Math.min(in - queued, max));
        for (int i = 0; i < add; i++) n.wakeBurrows.add(b);

        return add;
    }

    /** Raise an alarm at {@code at}, waking and calling residents as the kind of alarm demands. */
    public static void alarm(ServerLevel level, Nest n, Alarm alarm, Vec3 at, @Nullable Player by) {
        NestLayout lay = NestManager.layoutIfReady(n);

        // A nest still being built, dead or dissolved raises no alarm.
        if (lay == null || !n.isAlive() || n.dissolved) return;

        long now = level.m_46467_();
        NestBank bank = NestManager.bank(level, n);
        List<Anchors.Burrow> burrows = lay.anchors().burrows;

        switch (alarm) {
            case GATE -> {
                // The gate hall and the lookouts wake; everyone loaded is called.
                for (NestBank.Sleeper s : bank.sleepers) {
                    // The burrow index is checked against the layout because it may come from an
                    // older one.
                    boolean gateHall = s.burrow >= 0 && s.burrow < burrows.size()
                        && burrows.get(s.burrow).gateHall();

                    // Only a hot nest wakes gate-hall sleepers and lookouts, and only due ones.
                    if ((gateHall || s.job == Job.LOOKOUT) && n.temp == NestTemp.HOT && s.availableAt <= now) {
                        n.wakeQueue.add(s.uuid);
                    }
                }

                if (n.temp == NestTemp.HOT && virtualSleepers(n) > 0) {
                    int[] virt = virtualIn(level, n, lay);

                    for (int b = 0; b < virt.length; b++) {
                        if (virt[b] > 0 && burrows.get(b).gateHall()) wakeVirtual(n, b, virt[b], virt[b]);
                    }
                }

                // Every loaded resident is called; the bell then adds its own waking and calling.
                callResidents(level, n, at, Double.MAX_VALUE, now);
                alarmBell(level, n, lay, at, now);
            }
            // CALL only wakes; it alerts nobody.
            case CALL -> wakeNear(level, n, at, CALL_WAKE, Integer.MAX_VALUE);
            case HEART -> {
                // There is at most one heart alarm per HEART_ALARM_EVERY. For example, an alarm at
                // 1000 ignores one at 1050 and accepts one at 1100.
                if (now - n.heartAlarmAt < HEART_ALARM_EVERY) return;
                n.heartAlarmAt = now;

                // The whole nest wakes, keepers first.
                if (n.temp == NestTemp.HOT) {
                    // Keepers are queued before the rest.
                    for (NestBank.Sleeper s : bank.sleepers) {
                        if (s.job == Job.KEEPER && s.availableAt <= now) n.wakeQueue.add(s.uuid);
                    }

                    for (NestBank.Sleeper s : bank.sleepers) {
                        if (s.availableAt <= now) n.wakeQueue.add(s.uuid);
                    }

                    int[] virt = virtualIn(level, n, lay);
                    int placed = 0;

                    for (int b = 0; b < virt.length; b++) {
                        placed += virt[b];
                        wakeVirtual(n, b, virt[b], virt[b]);
                    }

                    // Virtual residents that fit no burrow are queued with index -1, so they come
                    // out at any free burrow. For example, 7 stored with room for 4 queues 3 at
                    // -1.
                    wakeVirtual(n, -1, virtualSleepers(n) - placed, Integer.MAX_VALUE);
                }

                // The keeper and loaded residents are woken and called even in a nest that is not
                // hot; only banked sleepers need a hot nest.
                wakeKeeper(level, n, by);
                callResidents(level, n, at, HEART_CALL_RANGE, now);

                if (SZConfig.NEST_MESSAGES.get()) {
                    for (ServerPlayer player : level.m_6907_()) {
                        if (player.m_20182_().m_82557_(at) <= AWAKE_MESSAGE_RANGE * AWAKE_MESSAGE_RANGE) {
                            player.m_5661_(Component.m_237115_("message.zenrovel.nest.awake"), true);
                        }
                    }
                }
            }
            case TREASURY -> {
                wakeKeeper(level, n, by);

                for (NestBank.Sleeper s : bank.sleepers) {
                    if (s.job == Job.KEEPER && n.temp == NestTemp.HOT && s.availableAt <= now) {
                        n.wakeQueue.add(s.uuid);
                    }
                }

                wakeNear(level, n, at, TREASURY_WAKE, Integer.MAX_VALUE);
                alarmBell(level, n, lay, at, now);
            }
            default -> { }
        }
    }

    /** Ring the nest's bell, if it has one; it wakes sleepers near it and calls residents. */
    private static void alarmBell(ServerLevel level, Nest n, NestLayout lay, Vec3 at, long now) {
        // ringBell returns null when there is no bell, and then nothing more happens.
        BlockPos bell = NestForge.ringBell(level, n, lay, now);

        if (bell != null) {
            wakeNear(level, n, Vec3.m_82512_(bell), BELL_WAKE, BELL_WAKE_MAX);
            callResidents(level, n, at, BELL_CALL, now);
        }
    }

    /** Alert loaded residents within {@code range} and draw the idle ones to {@code at}. */
    private static void callResidents(ServerLevel level, Nest n, Vec3 at, double range, long now) {
        for (Nest.LiveEntry e : n.live) {
            Entity res = level.m_8791_(e.uuid);
            NestLink lk = linkOf(res, n.id);
            ZombieMind mind = ZombieMind.get(res);

            // Written as "not farther than" on purpose: with range Double.MAX_VALUE the square
            // overflows to infinity, so every loaded resident passes. The GATE alarm relies on
            // this to call the whole nest.
            if (res instanceof Mob mob && lk != null && mind != null && !(mob.m_20238_(at) > range * range)) {
                lk.alertUntil = Math.max(lk.alertUntil, now + ALERT_TICKS);

                // Only residents without a target are drawn to the alarm; fighters keep fighting.
                if (mob.m_5448_() == null) {
                    mind.offerInterest(ZombieMind.Interest.HORDE_CALL, at, 100.0F, true, now);
                }
            }
        }
    }

    /** Wake any sleeping loaded keeper. */
    public static void wakeKeeper(ServerLevel level, Nest n, @Nullable Player by) {
        // Only loaded keepers that are asleep are woken.
        for (Nest.LiveEntry e : n.live) {
            if (e.job == Job.KEEPER && level.m_8791_(e.uuid) instanceof Mob keeper) {
                NestLink lk = linkOf(keeper, n.id);
                if (lk != null && lk.keeperAsleep) KeeperSleepGoal.wake(keeper, lk, by);
            }
        }
    }

    /** A burrow block was removed: its due sleepers wake, the rest lose their burrow. */
    public static void onBurrowRemoved(ServerLevel level, Nest n, BlockPos pos) {
        NestLayout lay = NestManager.layoutIfReady(n);
        if (lay == null) return;

        // A position that is not one of this layout's burrows is ignored.
        int b = lay.burrowIndex(pos);
        if (b < 0) return;

        long now = level.m_46467_();

        for (NestBank.Sleeper s : NestManager.bank(level, n).sleepers) {
            if (s.burrow != b) continue;

            // In a hot nest, due sleepers are queued to wake and keep the burrow index.
            if (n.temp == NestTemp.HOT && s.availableAt <= now) {
                n.wakeQueue.add(s.uuid);
                continue;
            }

            // The rest lose the burrow; settle gives them another later.
            s.burrow = -1;
        }

        NestManager.bank(level, n).m_77762_();
    }

    /** Players in the claim who stand right at a burrow wake its sleepers. */
    static void bumps(ServerLevel level, Nest n, NestLayout lay) {
        List<Anchors.Burrow> burrows = lay.anchors().burrows;
        long now = level.m_46467_();
        int[] virt = null;

        for (ServerPlayer player : level.m_6907_()) {
            // Only real players standing in the claim bump burrows.
            if (!NestManager.isRealPlayer(player) || player.m_7500_() || !n.claim().m_71051_(player.m_20183_())) continue;

            for (NestBank.Sleeper s : NestManager.bank(level, n).sleepers) {
                // A bump needs a player within 1.5 blocks (2.25 squared) of the burrow block.
                if (s.burrow >= 0 && s.burrow < burrows.size() && s.job != Job.KEEPER && s.availableAt <= now
                    && player.m_20182_().m_82557_(Vec3.m_82539_(burrows.get(s.burrow).pos())) <= 2.25) {
                    n.wakeQueue.add(s.uuid);
                }
            }

            // The virtual spread is worked out once per call and shared by all players.
            if (virtualSleepers(n) > 0) {
                virt = virt != null ? virt : virtualIn(level, n, lay);

                for (int b = 0; b < virt.length; b++) {
                    if (virt[b] > 0 && player.m_20182_().m_82557_(Vec3.m_82539_(burrows.get(b).pos())) <= 2.25) {
                        wakeVirtual(n, b, virt[b], virt[b]);
                    }
                }
            }
        }
    }

    /* ============================ letting go ============================ */

    /**
     * The nest lets its residents go: loaded ones are unlinked (and scattered
     * from the heart with effects), and the bank is marked to release its
     * sleepers over time.
     */
    public static void letGo(ServerLevel level, Nest n, boolean effects) {
        // The flag makes letting go happen once.
        if (n.letGo) return;

        n.letGo = true;
        long now = level.m_46467_();
        // With no heart the gate stands in as the centre.
        BlockPos heart = n.heart != null ? n.heart : n.gate();

        if (effects) {
            Vec3 c = Vec3.m_82512_(heart);
            level.m_5594_(null, heart, SoundEvents.f_12377_.m_203334_(), SoundSource.BLOCKS, 2.0F, 1.0F);
            level.m_5594_(null, heart, SoundEvents.f_12404_, SoundSource.BLOCKS, 2.0F, 0.8F);

            // 60 particles, each with its own random spread.
            for (int i = 0; i < 60; i++) {
                double dx = level.f_46441_.m_188583_();
                double dy = level.f_46441_.m_188583_() * 0.5 + 0.3;
                double dz = level.f_46441_.m_188583_();
                level.m_8767_(ParticleTypes.f_123746_, c.f_82479_, c.f_82480_, c.f_82481_, 0, dx, dy, dz, 0.25);
            }

            if (SZConfig.NEST_MESSAGES.get()) {
                for (ServerPlayer player : level.m_6907_()) {
                    if (player.m_20182_().m_82557_(c) <= MESSAGE_RANGE * MESSAGE_RANGE) {
                        player.m_5661_(Component.m_237115_("message.zenrovel.nest.heart_broken"), true);
                    }
                }
            }
        }

        for (Nest.LiveEntry e : new ArrayList<>(n.live)) {
            // Only living loaded residents are unlinked and scattered; their rows are cleared
            // below regardless.
            if (level.m_8791_(e.uuid) instanceof Mob mob && mob.m_6084_()) {
                unlink(mob, effects ? heart : null, now);

                // Those near the heart wail, each a moment apart.
                if (effects && mob.m_20238_(Vec3.m_82512_(heart)) <= WAIL_RANGE * WAIL_RANGE) {
                    // Each wail waits 0 to 19 ticks and plays only if the mob is still alive.
                    LATER.add(new Later(now + level.f_46441_.m_188503_(20), () -> {
                        if (mob.m_6084_()) {
                            level.m_6263_(null, mob.m_20185_(), mob.m_20186_(), mob.m_20189_(), SoundEvents.f_12608_,
                                SoundSource.HOSTILE, 1.0F, 0.6F);
                        }
                    }));
                }
            }
        }

        // Wakes and pending banks for this nest are dropped, so nothing re-banks into a dead nest.
        n.live.clear();
        n.liveLoaded = 0;
        n.wakeQueue.clear();
        n.wakeBurrows.clear();
        BANKS.values().removeIf(request -> request.nestId() == n.id);

        // Only virtual residents that fit in burrows are kept for release.
        NestLayout lay = effects ? NestManager.layoutIfReady(n) : null;
        // Only with effects and a ready layout are any virtual residents kept; otherwise all are
        // dropped.
        int keep = 0;

        if (lay != null) {
            for (int v : virtualIn(level, n, lay)) keep += v;
        }

        // For example, 10 stored with burrow room for 6 keeps 6.
        keepVirtual(n, keep);
        NestBank bank = NestManager.bank(level, n);

        // The bank keeps releasing over later steps while anything is left.
        if (!bank.sleepers.isEmpty() || !n.virtual.isEmpty()) {
            bank.orphans = true;
            bank.m_77762_();
        }

        NestManager.data(level).m_77762_();
    }

    /** Keep at most {@code count} non-keeper virtual residents, dropping the rest. */
    private static void keepVirtual(Nest n, int count) {
        Object2IntLinkedOpenHashMap<String> kept = new Object2IntLinkedOpenHashMap<>();

        for (Object2IntMap.Entry<String> e : n.virtual.object2IntEntrySet()) {
            // Kinds fill the count in map order and keepers are dropped. For example, count 5 over
            // {a:3, b:4} keeps {a:3, b:2}.
            int take = Math.min(count, e.getIntValue());

            if (take > 0 && !ResidentKind.parse(e.getKey()).isKeeper()) {
                kept.put(e.getKey(), take);
                count -= take;
            }
        }

        n.virtual.clear();
        n.virtual.putAll(kept);
    }

    /** Release one orphaned sleeper (or virtual resident) of a let-go nest into the wild. */
    public static void releaseStep(ServerLevel level, Nest n) {
        NestBank bank = NestManager.bank(level, n);

        // Nothing is released in peaceful; release resumes when the difficulty changes.
        if (!bank.orphans || level.m_46791_() == Difficulty.PEACEFUL) return;

        if (bank.sleepers.isEmpty() && n.virtual.isEmpty()) {
            bank.orphans = false;
            bank.m_77762_();
            return;
        }

        NestLayout lay = NestManager.layoutIfReady(n);
        if (lay == null) return;

        // Banked sleepers go before stored ones.
        if (bank.sleepers.isEmpty()) {
            releaseVirtual(level, n, lay, bank);
            return;
        }

        List<NestBank.Sleeper> order = new ArrayList<>(bank.sleepers);
        // Keepers are released first.
        order.sort(Comparator.comparingInt(s -> s.job == Job.KEEPER ? 0 : 1));
        // Released residents scatter from the heart, or from the inner gate without one.
        BlockPos heart = n.heart != null ? n.heart : lay.anchors().gateInside;

        for (NestBank.Sleeper s : order) {
            Vec3 at = releaseSpot(level, n, lay, s);
            // A sleeper with no open spot is passed over for the next.
            if (at == null) continue;

            bank.sleepers.remove(s);
            bank.m_77762_();
            CompoundTag nbt = s.nbt.m_6426_();
            // The mark is stripped from the saved data, so the body joins unbound and the join
            // hook ignores it.
            NestLink.removeFromSaved(nbt);
            Entity ent = load(level, n, nbt, s.kind, at);

            // On refusal the sleeper goes back and this step ends; it is tried again on a later
            // step.
            if (ent != null && !level.m_8860_(ent)) {
                ent.m_20084_(UUID.randomUUID());

                if (!level.m_8860_(ent)) {
                    bank.sleepers.add(s);
                    return;
                }
            }

            if (ent != null && !joined(level, n, ent)) {
                bank.sleepers.add(s);
                return;
            }

            // A record that loaded as nothing is dropped, and the step still counts as done.
            syncBurrows(level, n, lay);

            if (ent instanceof Mob mob) {
                emerge(level, mob);
                scatter(mob, heart, level.m_46467_());
            }

            // Only one sleeper is released per call.
            if (bank.sleepers.isEmpty() && n.virtual.isEmpty()) bank.orphans = false;
            return;
        }
    }

    /** Release one stored virtual resident in front of a free burrow. */
    private static void releaseVirtual(ServerLevel level, Nest n, NestLayout lay, NestBank bank) {
        String key = virtualKey(n, rk -> true);

        // No non-keeper kind is left, so the stored keepers are dropped and releasing ends.
        if (key == null) {
            n.virtual.clear();
            bank.orphans = false;
            bank.m_77762_();
            return;
        }

        Vec3 at = null;

        for (Anchors.Burrow bu : lay.anchors().burrows) {
            BlockPos spot = bu.front();
            BlockState feet = NestAccess.state(level, spot);
            BlockState head = NestAccess.state(level, spot.m_7494_());

            // The feet block must have no collision at all, which is stricter than standSpot.
            if (feet != null && head != null && OpSafety.airLike(head) && feet.m_60812_(level, spot).m_83281_()
                && NestAccess.entityTicking(level, spot)) {
                at = Vec3.m_82539_(spot);
                break;
            }
        }

        // With no open burrow front this step waits.
        if (at == null) return;

        ResidentKind kind = ResidentKind.parse(key);
        n.virtual.addTo(key, -1);

        if (n.virtual.getInt(key) <= 0) n.virtual.removeInt(key);

        NestManager.data(level).m_77762_();
        // The unit is taken before creating; a kind that cannot be created loses it.
        Mob mob = kind.create(level);

        if (mob != null) {
            long day = ModDays.day(level);
            mob.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, level.f_46441_.m_188501_() * 360, 0);
            ForgeEventFactory.onFinalizeSpawn(mob, level, level.m_6436_(BlockPos.m_274446_(at)),
                MobSpawnType.EVENT,
                mob instanceof Zombie && !(mob instanceof SpecialZombie)
                    ? new Zombie.ZombieGroupData(false, false) : null, null);
            kind.equip(mob, mob.m_217043_(), day, level.m_46791_(), n);

            // A refused body returns its unit to the store.
            if (!level.m_8860_(mob) || !joined(level, n, mob)) {
                n.virtual.addTo(key, 1);
                return;
            }

            emerge(level, mob);
            scatter(mob, n.heart != null ? n.heart : lay.anchors().gateInside, level.m_46467_());
        }

        syncBurrows(level, n, lay);

        if (bank.sleepers.isEmpty() && n.virtual.isEmpty()) {
            bank.orphans = false;
            bank.m_77762_();
        }
    }

    /** The first open spot for a released sleeper: its burrow, the hoard for keepers, any burrow, the gate. */
    @Nullable
    private static Vec3 releaseSpot(ServerLevel level, Nest n, NestLayout lay, NestBank.Sleeper s) {
        Anchors a = lay.anchors();
        List<BlockPos> spots = new ArrayList<>();

        // Order: own burrow, then the hoard for keepers, every burrow front, then the inner gate.
        // Duplicates only cost an extra check.
        if (s.burrow >= 0 && s.burrow < a.burrows.size()) spots.add(a.burrows.get(s.burrow).front());
        if (s.job == Job.KEEPER && a.hoard != null) spots.add(a.hoard);

        a.burrows.forEach(b -> spots.add(b.front()));
        spots.add(a.gateInside);

        for (BlockPos spot : spots) {
            BlockState feet = NestAccess.state(level, spot);
            BlockState head = NestAccess.state(level, spot.m_7494_());

            if (feet != null && head != null && OpSafety.airLike(head) && feet.m_60812_(level, spot).m_83281_()
                && NestAccess.entityTicking(level, spot)) {
                return Vec3.m_82539_(spot);
            }
        }

        return null;
    }

    /* ============================ Forge events ============================ */

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // Only mobs in a server level with a runtime link to a known nest are handled.
        if (!(event.getEntity() instanceof Mob mob) || !(mob.m_9236_() instanceof ServerLevel level)) return;

        ZombieMind mind = ZombieMind.get(mob);
        NestLink lk = mind != null ? mind.home : null;
        Nest n = lk != null ? NestManager.byId(level, lk.nestId) : null;

        if (n == null) return;

        // The row and any building claim are dropped first, before the death is recorded.
        removeLive(n, mob.m_20148_());
        NestConstruction.release(n, mob.m_20148_());
        n.stats.deaths++;
        Entity killer = event.getSource().m_7639_();

        if (killer instanceof Player player) n.stats.lastKiller = player.m_20148_();

        // The day of death is stamped for keeper, smith and butcher.
        if (lk.job == Job.KEEPER) {
            n.keeperDied = ModDays.day(level);
        } else if (lk.job == Job.SMITH) {
            n.forge.smithDied = ModDays.day(level);
            Chronicle.died(level, n, true, killer instanceof Player p ? p.m_20148_() : null);
        } else if (lk.job == Job.BUTCHER) {
            n.larder.butcherDied = ModDays.day(level);
            Chronicle.died(level, n, false, killer instanceof Player p ? p.m_20148_() : null);
        }

        if (mob instanceof GramoteyZombie) NestScribe.died(level, n, killer instanceof Player p ? p : null);
        if (mob instanceof CowboyZombie) Cowboys.died(level, n, killer instanceof Player p ? p : null);
        if (mob instanceof JailerZombie) Wardens.died(level, n, killer instanceof Player p ? p : null);

        n.jobsDirty = true;

        // Raid members also report to the raid director.
        if (lk.raid != 0) RaidDirector.onMemberDeath(level, n, mob, event.getSource());

        NestEvents.onResidentLost(n, mob.m_20148_(), mob.m_20183_(), killer);
        NestManager.data(level).m_77762_();

        // The logged day and time come from total time. For example, 50000 gives day 2 at time
        // 2000.
        long dayTime = ModDays.time(level);
        ZenroVel.LOGGER.info("Nest {} lost a resident ({}, {}) at {} {} {} on day {} at {}: {}{}",
            n.id, ResidentKind.of(mob, lk.job), lk.job.key(),
            mob.m_146903_(), mob.m_146904_(), mob.m_146907_(), dayTime / 24000L, dayTime % 24000L,
            event.getSource().m_19385_(),
            killer != null ? " by " + ForgeRegistries.ENTITY_TYPES.getKey(killer.m_6095_()) : "");
    }

    @SubscribeEvent
    public static void onLeave(EntityLeaveLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !(event.getEntity() instanceof Mob mob)) return;

        // Unloading leaves the ledger row in place; ruleU later drops rows unseen for SEEN_DAYS
        // days.
        Entity.RemovalReason reason = mob.m_146911_();

        // Only removals for good, or a change of dimension, take a resident off the ledger.
        if (reason == null || !reason.m_146965_() && reason != Entity.RemovalReason.CHANGED_DIMENSION) return;

        ZombieMind mind = ZombieMind.get(mob);
        NestLink lk = mind != null ? mind.home : null;
        // Buried links are left on the ledger.
        Nest n = lk != null && !lk.buried ? NestManager.byId(level, lk.nestId) : null;

        if (n == null) return;

        removeLive(n, mob.m_20148_());
        NestConstruction.release(n, mob.m_20148_());

        if (reason == Entity.RemovalReason.CHANGED_DIMENSION && lk.raid != 0) {
            RaidDirector.onMemberGone(level, n, mob);
        }

        NestManager.data(level).m_77762_();
    }

    @SubscribeEvent
    public static void onAllowDespawn(MobSpawnEvent.AllowDespawn event) {
        ZombieMind mind = ZombieMind.get(event.getEntity());

        // Linked residents are never despawned naturally.
        if (mind != null && mind.home != null) event.setResult(Event.Result.DENY);
    }

    @SubscribeEvent
    public static void onConvert(LivingConversionEvent.Post event) {
        CompoundTag tag = NestLink.tag(event.getEntity());

        if (tag != null && event.getEntity() instanceof Mob from && from.m_9236_() instanceof ServerLevel here
            && SZConfig.NEST_ENABLED.get()) {
            NestLink old = NestLink.read(tag);
            // Only raiders report the conversion to the raid director.
            Nest n = old.raid != 0 ? NestManager.byId(here, old.nestId) : null;

            if (n != null && n.isAlive() && !n.dissolved) {
                RaidDirector.onMemberConverted(here, n, from, event.getOutcome(),
                    event.getOutcome() instanceof Zombie z && !(z instanceof Drowned));
            }
        }

        // The mark carries over to a converted zombie, which joins as a resident.
        if (tag != null && event.getOutcome() instanceof Zombie zombie && !(zombie instanceof Drowned)
            && zombie.m_9236_() instanceof ServerLevel level) {
            // The mark is copied onto the new zombie and bound as on an ordinary join, not as a
            // load.
            zombie.getPersistentData().m_128365_("zenrovel_nest", tag.m_6426_());
            ZombieMind mind = ZombieMind.get(zombie);

            if (mind != null) onJoin(level, zombie, mind, false);
        }
    }

    @SubscribeEvent
    public static void onSleepingCheck(SleepingLocationCheckEvent event) {
        ZombieMind mind = ZombieMind.get(event.getEntity());

        // A keeper may sleep on his post; any linked resident may sleep where the infirmary
        // allows.
        if (mind != null && mind.home != null && mind.home.job == Job.KEEPER
            && event.getSleepingLocation().equals(mind.home.post)) {
            event.setResult(Event.Result.ALLOW);
        } else if (mind != null && mind.home != null
            && Infirmary.allowsSleep(event.getEntity(), event.getSleepingLocation())) {
            event.setResult(Event.Result.ALLOW);
        }
    }

    @SubscribeEvent
    public static void onSleepFinished(SleepFinishedTimeEvent event) {
        // Only the overworld's sleep ends raids and sends residents home.
        if (event.getLevel() instanceof ServerLevel level
            && level.m_46472_() == Level.f_46428_ && SZConfig.NEST_ENABLED.get()) {
            RaidDirector.flushAll(level, RaidEnd.SLEEP);
            sendHome(level, SZConfig.nestOutOfSight(), level.m_46791_() != Difficulty.PEACEFUL);
        }
    }

    @SubscribeEvent
    public static void onDifficultyChange(DifficultyChangeEvent event) {
        if (event.getDifficulty() != Difficulty.PEACEFUL) return;

        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();

        // Nothing is done when there is no server or overworld, or nests are off.
        if (server == null || !server.m_18695_() || server.m_129783_() == null || !SZConfig.NEST_ENABLED.get()) return;

        RaidDirector.flushAll(server.m_129783_(), RaidEnd.PEACEFUL);
        // In peaceful every resident is banked whether seen or not, and no gate is sealed.
        sendHome(server.m_129783_(), -1, false);
    }

    /**
     * Bank every resident of every nest that no player within
     * {@code outOfSight} sees (all of them when negative), optionally sealing
     * unwatched gates. Returns how many were banked.
     */
    public static int sendHome(ServerLevel level, int outOfSight, boolean seal) {
        int banked = 0;
        long now = level.m_46467_();

        // A copy of the list is looped over, so nests may change while banking.
        for (Nest n : new ArrayList<>(NestManager.nests(level))) {
            if (!n.isAlive() || n.dissolved) continue;

            NestLayout lay = NestManager.layoutIfReady(n);
            if (lay == null) continue;

            banked += sendHome(level, n, lay, outOfSight, now);

            // A gate is sealed only when no player is within 24 blocks of its inside and griefing
            // is allowed.
            if (seal && !NestManager.playerWithin(level, Vec3.m_82512_(lay.anchors().gateInside), 24.0, true)
                && NestManager.griefing(level, n)) {
                GateControl.forceSeal(level, n, lay, NestManager.phantom(level));
            }
        }

        return banked;
    }

    /** Bank this nest's loaded residents that are out of sight and not out raiding. */
    public static int sendHome(ServerLevel level, Nest n, NestLayout lay, int outOfSight, long now) {
        int banked = 0;

        for (Nest.LiveEntry e : new ArrayList<>(n.live)) {
            Entity res = level.m_8791_(e.uuid);
            NestLink lk = linkOf(res, n.id);

            // Raiders are banked only once their raid is neither out nor tracked by a village
            // raid.
            if (res instanceof Mob mob && lk != null
                && (outOfSight < 0 || !NestManager.playerWithin(level, mob.m_20182_(), outOfSight, true))
                && (lk.raid == 0
                    || RaidDirector.view(n.id, lk.raid) == null && !VillageRaids.isOut(level, n, lk.raid))) {
                boolean inside = inside(n, lay, mob.m_20183_());

                if (bank(level, n, mob, ANY_BURROW, now + trekTicks(mob, n, inside))) banked++;
            }
        }

        return banked;
    }

    /** Keep the nest awake for {@link #ALERT_TICKS} and let it hatch at once. */
    public static void wakeAll(ServerLevel level, Nest n) {
        n.wakeUntil = level.m_46467_() + ALERT_TICKS;
        // Zero lets the nest hatch on the very next tick.
        n.nextHatch = 0L;
    }

    /** Forget all pending requests, discards and delayed actions. */
    public static void clear() {
        // This state is static and spans all levels, so it must be cleared whenever the nests it
        // refers to are gone.
        BANKS.clear();
        DISCARDS.clear();
        LATER.clear();
    }

    public static int queuedBanks() {
        return BANKS.size();
    }
}
