package com.zenrovel.nest;

import com.zenrovel.SZConfig;
import com.zenrovel.ai.ZombieMind;
import com.zenrovel.entity.ArcherZombie;
import com.zenrovel.entity.MutantZombie;
import com.zenrovel.entity.NewspaperZombie;
import com.zenrovel.entity.SpecialZombie;
import com.zenrovel.event.BloodMoonData;
import com.zenrovel.event.ModDays;
import com.zenrovel.nest.build.Anchors;
import com.zenrovel.nest.build.NestLayout;
import com.zenrovel.nest.raid.RaidScouting;
import com.zenrovel.nest.village.Captives;
import com.zenrovel.warrior.WarriorKind;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.monster.Drowned;
import net.minecraft.world.entity.monster.ZombieVillager;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingConversionEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * <p>How zombies come to live in a nest: natural night spawns near a gate, blood moon survivors
 * at dawn, villagers infected by a nest's zombies, graves and the heart raising new residents at
 * night, and adoption by command. Rate-limited per nest per night and capped per nest.
 */
@Mod.EventBusSubscriber(modid = "zenrovel")
public final class NestRecruiting {
    /**
     * Static-only holder; never instantiated.
     */
    private NestRecruiting() {}

    /** Survivors enlisted per tick. */
    public static final int SURVIVORS_PER_TICK = 20;

    /** How a zombie came to join a nest. */
    public enum Source { NATURAL, SURVIVOR, INFECTION, THIEF, COMMAND, CONVERTED }

    /** Natural spawns awaiting {@link #considerNatural} — the join event feeds, the loop drains. */
    private static final List<UUID> SPAWNED = new ArrayList<>();
    /** Dawn survivors awaiting enlistment, FIFO. */
    private static final ArrayDeque<UUID> SURVIVORS = new ArrayDeque<>();
    /**
     * The moon day of the last queued survivors, or -1 when none; all queued survivors share this
     * one value.
     */
    private static long survivorsMoon = -1;
    /** Past this many queued spawns, further natural spawns are not queued. */
    private static final int MAX_PENDING = 256;

    // ------------------------------------------------------------------
    // The one adoption chokepoint.
    // ------------------------------------------------------------------

    /**
     * Links a mob to the nest with a job matching its source, counts it as a recruit and, for
     * natural and infection recruits, against tonight's quota.
     */
    public static NestLink adopt(ServerLevel level, Nest n, Mob mob, Source source) {
        boolean thief = source == Source.THIEF;
        boolean forager = source == Source.CONVERTED;
        NestLink nest = NestPopulation.link(level, n, mob,
                thief ? Job.THIEF : forager ? Job.FORAGER : Job.RECRUIT, thief || forager);
        n.stats.recruits++;
        // Survivor, command, thief and converted adoptions do not use up tonight's quota.
        if (source == Source.NATURAL || source == Source.INFECTION) {
            tonight(level, n).recruits++;
        }
        NestManager.data(level).m_77762_();
        return nest;
    }

    /** Whether the nest's population is still below its cap. */
    public static boolean room(ServerLevel level, Nest n) {
        return NestManager.population(level, n) < cap(n);
    }

    /** The population cap: {@link Nest#basePopulationCap} scaled by config, limited by the configured maximum. */
    public static int cap(Nest n) {
        // The configured maximum wins over the scaled value; the product is truncated, so a base
        // of 10 at 1.25 gives 12.
        return Math.min(SZConfig.NEST_MAX_RESIDENTS.get(),
                (int) (Nest.basePopulationCap(n.stage)
                        * SZConfig.NEST_POPULATION_MULTIPLIER.get()));
    }

    /** This night's counters: zeroed when the day changes. */
    public static Nest.Tonight tonight(ServerLevel level, Nest n) {
        long day = ModDays.day(level);
        Nest.Tonight t = n.tonight;
        // Counters reset lazily on first use of a new day rather than at a set time.
        if (t.day != day) {
            t.day = day; t.recruits = 0; t.graves = 0; t.heartCall = 0;
        }
        return t;
    }

    // ------------------------------------------------------------------
    // Natural recruits.
    // ------------------------------------------------------------------

    /** Only living, unnamed, unlinked smart zombies in the overworld, of ordinary kinds, can be recruited. */
    public static boolean eligible(Mob mob) {
        // Named mobs, drowned, already linked mobs, mobs in other dimensions and the mutant,
        // archer and newspaper kinds are never eligible.
        return mob.m_6084_() && ZombieMind.get(mob) != null && !mob.m_8077_()
                && !(mob instanceof Drowned)
                && NestLink.tag(mob) == null
                && mob.m_9236_().m_46472_() == Level.f_46428_
                && !(mob instanceof MutantZombie)
                && !(mob instanceof ArcherZombie)
                && !(mob instanceof NewspaperZombie);
    }

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent evt) {
        // Chunk reloads are not spawns; only fresh joins in the overworld are queued.
        if (evt.loadedFromDisk() || !(evt.getLevel() instanceof ServerLevel level)) return;
        if (level.m_46472_() != Level.f_46428_) return;
        // Once the queue is full, further joins are dropped until the next tick drains it.
        if (!(evt.getEntity() instanceof Mob mob) || SPAWNED.size() >= MAX_PENDING) return;
        MobSpawnType type = mob.getSpawnType();
        if ((type == MobSpawnType.NATURAL || type == MobSpawnType.CHUNK_GENERATION)
                && SZConfig.NEST_ENABLED.get() && !NestManager.data(level).index().isEmpty()) {
            // Only the UUID is queued; the mob is looked up again on the tick and skipped if it is
            // gone by then.
            SPAWNED.add(mob.m_20148_());
        }
    }

    /**
     * {@link #considerNatural(ServerLevel, Mob, MobSpawnType, BlockPos)} at the mob's own position.
     */
    public static boolean considerNatural(ServerLevel level, Mob mob, @Nullable MobSpawnType type) {
        return considerNatural(level, mob, type, mob.m_20183_());
    }

    /**
     * A natural night spawn near a nest gate may be adopted by the nearest live nest in range,
     * subject to tonight's quota, room and the recruit chance.
     */
    public static boolean considerNatural(ServerLevel level, Mob mob,
                                          @Nullable MobSpawnType type, net.minecraft.core.BlockPos pos) {
        if (type != MobSpawnType.NATURAL && type != MobSpawnType.CHUNK_GENERATION) return false;
        if (!SZConfig.NEST_ENABLED.get() || level.m_46791_() == Difficulty.PEACEFUL) return false;
        // Babies are never recruited naturally.
        if (!eligible(mob) || mob.m_6162_()) return false;
        // Blood moon wave members are left to the survivor path.
        if (mob.getPersistentData().m_128471_("zenrovel_bloodmoon")) return false;
        long tod = NestClock.tod(level);
        // Night here is time of day from 13000 up to, but not including, 23000.
        if (tod < NestClock.DUSK || tod >= NestClock.DAWN) return false;  // night only
        double radius = SZConfig.NEST_RECRUIT_RADIUS.get();
        Nest n = null;
        // Only the horizontal distance to the gate counts; best starts at the radius squared, so a
        // radius of 32 admits up to 1024.
        double best = radius * radius;
        for (Nest candidate : NestManager.nests(level)) {
            double dx = candidate.gate().m_123341_() - pos.m_123341_();
            double dz = candidate.gate().m_123343_() - pos.m_123343_();
            // A candidate that is strictly nearer replaces the current best; on a tie the earlier
            // nest stays.
            if (candidate.isAlive() && !candidate.dissolved && dx * dx + dz * dz <= best) {
                n = candidate; best = dx * dx + dz * dz;
            }
        }
        if (n == null || tonight(level, n).recruits >= SZConfig.NEST_RECRUITS_PER_NIGHT.get()
                || !room(level, n)) return false;
        // The chance roll comes last, so quota and room are checked before any random draw.
        if (mob.m_217043_().m_188500_() >= SZConfig.nestRecruitChance()) return false;
        adopt(level, n, mob, Source.NATURAL);
        return true;
    }

    // ------------------------------------------------------------------
    // Night rises: graves and the heart.
    // ------------------------------------------------------------------

    /**
     * At night, a nest with room raises new residents: from a grave of an established crypt (up to
     * the nightly grave quota), otherwise, for a small active nest, once a night beside its heart.
     */
    static void nightRises(ServerLevel level, Nest n, NestLayout layout, long tod) {
        // This window is narrower than the natural recruit window of 13000 to 23000.
        if (tod < NestClock.GRAVES || tod >= NestClock.RECALL
                || level.m_46791_() == Difficulty.PEACEFUL) return;
        // Only an explicit false blocks rises; a null test flag leaves them on.
        if (Boolean.FALSE.equals(SZConfig.testNestRises)) return;
        if (!room(level, n)) return;
        Nest.Tonight tonight = tonight(level, n);
        long day = ModDays.day(level);
        RandomSource random = level.f_46441_;
        Anchors a = layout.anchors();
        int cryptCell = n.marks.cryptUnit();
        int graveLimit = Math.min(SZConfig.NEST_GRAVEYARD_PER_NIGHT.get(),
                n.stage >= 3 ? 2 : 1);
        List<BlockPos> graves = a.graves;
        if (tonight.graves < graveLimit && cryptCell >= 0
                && cryptCell < n.unitState.length && n.unitState[cryptCell] == 2
                && !graves.isEmpty()) {
            Vec3 at = null;
            // Graves are tried from a random start and wrap round, each at most once, until one
            // has a place to stand.
            for (int i = 0; i < graves.size() && at == null; i++) {
                at = NestPopulation.standSpot(level,
                        graves.get((random.m_188503_(graves.size()) + i) % graves.size()));
            }
            if (at != null) {
                boolean haveScreamer = NestSim.hasScreamer(n, NestManager.bank(level, n));
                // Without a screamer yet, one may rise instead of the usual recruit kind.
                String kind = !haveScreamer && day >= SZConfig.SCREAMER_MIN_DAY.get()
                        && random.m_188503_(3) == 0
                        ? "zenrovel:screamer#-"
                        : NestSim.recruitKind(n, random, day, level.m_46791_(),
                        SZConfig.DIAMOND_TOOLS.get());
                rise(level, n, layout, kind, at);
                tonight.graves++;
                NestManager.data(level).m_77762_();
                // A grave rise uses up this call, so the heart cannot also raise someone the same
                // tick.
                return;
            }
        }
        if (n.state != NestState.ACTIVE || tonight.heartCall >= 1
                || NestManager.population(level, n) >= 4 || n.heart == null) return;
        Vec3 at = besideHeart(level, n.heart);
        if (at != null) {
            rise(level, n, layout, NestSim.recruitKind(n, random, day, level.m_46791_(),
                            SZConfig.DIAMOND_TOOLS.get()), at);
            tonight.heartCall++;
            NestManager.data(level).m_77762_();
        }
    }

    /**
     * Banks one resident of {@code kind} and, if the live limits allow, spawns it at {@code at}.
     */
    private static void rise(ServerLevel level, Nest n, NestLayout layout, String kind, Vec3 at) {
            // The resident is banked before the live limits are checked, so a refused spawn still
            // adds to the nest's count.
            n.virtual.addTo(kind, 1);
            // Live residents loaded across all nests.
            int outdoor = 0;
            for (Nest other : NestManager.nests(level)) {
                // Only live nests that are not dissolved add to the total.
                outdoor += other.isAlive() && !other.dissolved ? other.liveLoaded : 0;
            }
            if (NestPopulation.homeLive(n) >= NestPopulation.maxLive()
                    || outdoor >= NestPopulation.maxLiveTotal()
                    || NestPopulation.liveFull(n)) return;
            level.m_8767_(ParticleTypes.f_123746_,
                    at.f_82479_, at.f_82480_ + 0.4, at.f_82481_, 12, 0.3, 0.3, 0.3, 0.03);
            // The live counter goes up only when the spawn actually succeeded.
            if (NestPopulation.spawn(level, n, layout, kind, at) != null) n.liveLoaded++;
    }

    /**
     * The standing spot around the heart closest to it, or null when there is none.
     */
    @Nullable
    private static Vec3 besideHeart(ServerLevel level, BlockPos heart) {
        Vec3 best = null; double bestDist = Double.MAX_VALUE;
        // Searches from 2 below to level with the heart, 2 blocks out on each side, skipping the
        // heart itself.
        for (BlockPos pos : BlockPos.m_121940_(heart.m_7918_(-2, -2, -2), heart.m_7918_(2, 0, 2))) {
            if (pos.equals(heart)) continue;
            Vec3 spot = NestPopulation.standSpot(level, pos);
            // Distance is squared and measured to the heart block's centre; a spot of equal
            // distance does not replace an earlier one.
            double d = spot != null ? spot.m_82557_(Vec3.m_82512_(heart)) : Double.MAX_VALUE;
            if (d < bestDist) { bestDist = d; best = spot; }
        }
        return best;
    }

    // ------------------------------------------------------------------
    // Blood moon survivors walk themselves home.
    // ------------------------------------------------------------------

    /**
     * Wave-end hook with the surviving wave members. Queued, not enlisted — the loop drains
     * {@link #SURVIVORS_PER_TICK} a tick.
     */
    public static void onBloodMoonDawn(ServerLevel level, List<UUID> survivors) {
        if (!SZConfig.NEST_ENABLED.get() || !SZConfig.NEST_SURVIVORS_GO_HOME.get()) return;
        if (survivors.isEmpty()) return;
        // A later blood moon overwrites this moon day for every survivor still in the queue.
        survivorsMoon = BloodMoonData.get(level.m_7654_().m_129783_()).moonDay;
        SURVIVORS.addAll(survivors);
    }

    /**
     * Returns false and leaves the mob untouched for any failed check; a mob that has since
     * unloaded is skipped.
     */
    static boolean enlist(ServerLevel level, UUID uuid, long moon) {
        Entity ent = level.m_8791_(uuid);
        if (!(ent instanceof Mob mob) || !eligible(mob)) return false;
        // Loot carriers are not adopted.
        if (mob instanceof SpecialZombie sz && sz.carriesLoot()) return false;
        if (!mob.getPersistentData().m_128471_("zenrovel_bloodmoon")) return false;
        // Captains are not adopted.
        if (WarriorKind.of(mob) == WarriorKind.CAPTAIN) return false;
        double range = SZConfig.NEST_SURVIVOR_RANGE.get();
        Nest n = null;
        double best = range * range;
        for (Nest candidate : NestManager.nests(level)) {
            // Distance here is squared and three-dimensional, unlike the horizontal check for
            // natural recruits.
            double d = candidate.gate().m_123331_(mob.m_20183_());
            if (candidate.isAlive() && !candidate.dissolved && d <= best
                    && moon(candidate, moon).survivors
                    < SZConfig.NEST_SURVIVORS_PER_MOON.get()
                    && room(level, candidate)) {
                n = candidate; best = d;
            }
        }
        if (n == null) return false;
        // Read the wave's player BEFORE the tags are stripped.
        UUID player = mob.getPersistentData().m_128403_("zenrovel_bloodmoon_player")
                ? mob.getPersistentData().m_128342_("zenrovel_bloodmoon_player") : null;
        // Wave tags are removed before adoption, so the mob no longer counts as a blood moon
        // member.
        stripWaveTags(mob);
        adopt(level, n, mob, Source.SURVIVOR);
        moon(n, moon).survivors++;
        if (player != null) RaidScouting.reportSurvivor(level, n, mob.m_20183_(), player);
        // Out of every player's sight, the survivor is banked with a return delay based on distance.
        if (!NestManager.playerWithin(level, mob.m_20182_(), SZConfig.nestOutOfSight(), true)) {
            double blocks = Math.sqrt(mob.m_20238_(Vec3.m_82539_(n.gate())));
            // The return delay is 16 ticks per block, capped at 24000; 100 blocks away gives 1600
            // ticks.
            long soon = level.m_46467_() + Math.min(24000L, (long) (blocks * 16.0));
            // The -2 value is passed through as given.
            NestPopulation.bank(level, n, mob, -2, soon);
        }
        return true;
    }

    private static void stripWaveTags(Mob mob) {
        CompoundTag tag = mob.getPersistentData();
        tag.m_128473_("zenrovel_bloodmoon");
        tag.m_128473_("zenrovel_bloodmoon_day");
        tag.m_128473_("zenrovel_bloodmoon_wave");
        tag.m_128473_("zenrovel_bloodmoon_player");
    }

    private static Nest.Moon moon(Nest n, long moonDay) {
        // A different moon day resets the survivor count.
        if (n.moon.day != moonDay) { n.moon.day = moonDay; n.moon.survivors = 0; }
        return n.moon;
    }

    // ------------------------------------------------------------------
    // Infection: villagers turned by a nest's zombies.
    // ------------------------------------------------------------------

    @SubscribeEvent
    public static void onConvert(LivingConversionEvent.Post evt) {
        if (!(evt.getEntity() instanceof Villager villager)) return;
        if (!(evt.getOutcome() instanceof ZombieVillager zombie)
                || !(zombie.m_9236_() instanceof ServerLevel level)) return;
        if (!SZConfig.NEST_ENABLED.get() || !SZConfig.NEST_INFECTION.get()) return;
        // Captive villagers that turn are not taken in.
        if (Captives.isCaptive(villager)) return;
        // The nest of the zombie that last hurt the villager takes the new zombie in.
        ZombieMind killer = ZombieMind.get(villager.m_21188_());
        // No last attacker, or an attacker without a home nest, means no adoption.
        Nest n = killer != null && killer.home != null
                ? NestManager.byId(level, killer.home.nestId) : null;
        if (n == null || !n.isAlive() || n.dissolved
                || !eligible(zombie) || zombie.m_6162_()
                || tonight(level, n).recruits >= SZConfig.NEST_RECRUITS_PER_NIGHT.get()
                || !room(level, n)) return;
        adopt(level, n, zombie, Source.INFECTION);
    }

    /**
     * Why a mob can't join, as a reason token, or null when it's adoptable.
     */
    @Nullable
    public static String refusal(Mob mob, Nest n) {
        ZombieMind mind = ZombieMind.get(mob);
        if (!mob.m_6084_() || mind == null) return "not_smart";
        if (mob instanceof Drowned) return "drowned";
        // A name blocks adoption unless the mind carries the debug-named flag.
        if (mob.m_8077_() && !mind.debugNamed) return "named";
        if (NestLink.tag(mob) != null) {
            // An already linked mob is refused as "here" when it belongs to this nest and
            // "resident" otherwise.
            return NestLink.read(NestLink.tag(mob)).nestId == n.id ? "here" : "resident";
        }
        if (mob.m_9236_().m_46472_() != Level.f_46428_) return "dimension";
        if (mob.m_20159_() || mob.m_20160_()) return "riding";
        return null;
    }

    /**
     * Adopts a mob by command. A blood moon wave member is released from the wave first.
     */
    public static void adoptByCommand(ServerLevel level, Nest n, Mob mob) {
        if (mob.getPersistentData().m_128471_("zenrovel_bloodmoon")) {
            stripWaveTags(mob);
            BloodMoonData moon = BloodMoonData.get(level.m_7654_().m_129783_());
            // The blood moon data is told to forget the mob so it is no longer tracked as a wave
            // member.
            moon.forget(mob.m_20148_());
            moon.m_77762_();
        }
        adopt(level, n, mob, Source.COMMAND);
    }

    // ------------------------------------------------------------------
    // The one tick: natural queue + survivor queue.
    // ------------------------------------------------------------------

    static void tick(ServerLevel level) {
        if (!SPAWNED.isEmpty()) {
            // The queue is copied and cleared first, so handling these mobs starts a fresh queue.
            List<UUID> witnessed = new ArrayList<>(SPAWNED);
            SPAWNED.clear();
            for (UUID uuid : witnessed) {
                Entity ent = level.m_8791_(uuid);
                if (ent instanceof Mob mob) considerNatural(level, mob, mob.getSpawnType());
            }
        }
        // Survivors not reached this tick stay queued for the next one.
        for (int budget = SURVIVORS_PER_TICK; budget > 0 && !SURVIVORS.isEmpty(); budget--) {
            enlist(level, SURVIVORS.poll(), survivorsMoon);
        }
    }

    /** Survivors still waiting to be enlisted. */
    public static int survivorsQueued() {
        return SURVIVORS.size();
    }

    /**
     * Empties both queues and resets the moon day to -1.
     */
    public static void clear() {
        SPAWNED.clear();
        SURVIVORS.clear();
        survivorsMoon = -1;
    }
}
