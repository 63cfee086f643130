package com.zenrovel.defence;

import com.zenrovel.SZConfig;
import com.zenrovel.defence.dog.DogFetchGoal;
import com.zenrovel.defence.dog.DogPatrolGoal;
import com.zenrovel.defence.dog.DogWakeGoal;
import com.zenrovel.entity.ScoutZombie;
import com.zenrovel.event.ModDays;
import com.zenrovel.merc.MercKind;
import com.zenrovel.nest.HomeRegistry;
import com.zenrovel.nest.NestAccess;
import com.zenrovel.nest.NestManager;
import com.zenrovel.registry.ModEntities;
import com.zenrovel.registry.ModSounds;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.Container;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Shepherd dogs: each owned base gets one dog, brought home by a helper shepherd villager.
 * A dog that stays missing while its base is loaded is counted lost, and the base waits
 * {@code defenceDogReturnDays} days before a new one comes. Dogs sniff out scout zombies,
 * mark them glowing and tell the base's owners once per scout.
 */
@Mod.EventBusSubscriber(modid = "zenrovel")
public final class Shepherds {

    /**
     * Radius in blocks for a spot search or arrival test. Its use is not shown in this file, so
     * keep it in step with callers.
     */
    public static final double SPOT = 2.0;
    /** Ticks a dog may stay missing before it counts as lost. */
    public static final long LOST_TICKS = 6_000L;
    /** A sweep this long after the last one is a fresh absence, not a continuation. */
    public static final long LOOK_GAP = 1_200L;
    /** How long a sniff mark lasts, in ticks. */
    public static final long SNIFFED_FOR = 600L;
    /** How long a sniffed scout glows. */
    public static final int GLOW = 200;

    /**
     * Persistent-data key on a scout holding the game tick of its last sniff. Zero or absent reads
     * as never sniffed.
     */
    public static final String SNIFFED = "SzSniffed";
    /**
     * Persistent-data flag on a scout. Once set, no further word about that scout goes home, even
     * after the sniff mark expires.
     */
    public static final String TOLD = "SzSniffTold";

    /** Whether shepherd dogs are enabled. */
    public static boolean on() {
        return SZConfig.defenceOn() && SZConfig.defenceShepherdDog();
    }

    /** First-seen and last-seen tick of each base whose dog is missing (not saved). */
    private static final Map<Long, long[]> MISSING = new HashMap<>();

    /**
     * Run counters, reset only by clear().
     */
    public static int dogs;
    public static int lost;
    public static int sniffs;
    public static int told;

    private Shepherds() {}

    // -- the ambient beat ------------------------------------------------------------

    /**
     * A dogless base with a helper shepherd brings one home; a recorded dog that has been
     * missing for {@link #LOST_TICKS} while the base was loaded is counted lost.
     */
    static void sweep(ServerLevel level, ServerPlayer player, BlockPos base,
                      List<Villager> villagers, long now) {
        // Only the overworld keeps dogs, so bases in other dimensions neither get nor lose one.
        if (level.m_46472_() != Level.f_46428_) return;
        long day = ModDays.day(level);
        DefenceData data = DefenceData.of(level);
        DefenceData.Base entry = data.base(base, day, false);
        if (entry != null && entry.dog != null) {
            Entity e = level.m_8791_(entry.dog);
            if (e instanceof ShepherdDog d && d.m_6084_()) {
                // The dog was found alive, so any running absence for this base starts over.
                MISSING.remove(entry.pos.m_121878_());
                // re-home a dog without a base, or one bound elsewhere that is near this base
                if (d.base() == null || (!d.base().equals(base)
                        && d.nearBase(base.m_123341_() + 0.5, base.m_123343_() + 0.5, 16.0))) {
                    // Only ties a dog that has no base, or one within 16 blocks of this base, so a
                    // dog that wandered from another base is not stolen from afar.
                    d.setBase(base);
                }
            } else if (missing(level, entry, base, now)) {
                // Lost: the record is cleared and a new dog may come only after the return days,
                // the same as after a death.
                entry.dog = null;
                entry.dogDay = day + SZConfig.defenceDogReturnDays();
                data.m_77762_();
                lost++;
            }
            // A recorded dog, present or merely missing, blocks bringing another one.
            return;
        }
        // An entry with no dog still waits out dogDay. A base with no entry may get a dog at once.
        if (entry != null && day < entry.dogDay) return;
        // The first helper shepherd in list order brings the dog, and at most one dog arrives per
        // sweep.
        for (Villager v : villagers) {
            if (v.m_7141_().m_35571_() != VillagerProfession.f_35597_
                    || !Defence.helper(v)) continue;
            bring(level, player, base, v);
            return;
        }
    }

    /** Spawns a shepherd's dog at her side and records it for the base. */
    @Nullable
    public static ShepherdDog bring(ServerLevel level, ServerPlayer owner, BlockPos base,
                                    Villager shepherd) {
        long day = ModDays.day(level);
        DefenceData data = DefenceData.of(level);
        DefenceData.Base entry = data.base(base, day, true);
        ShepherdDog dog = ModEntities.SHEPHERD_DOG.get().m_20615_(level);
        // Both checks come after creation, so a missing entry also drops the dog, which was never
        // added to the level.
        if (entry == null || dog == null) return null;
        BlockPos at = spotNear(level, shepherd.m_20183_());
        if (at == null) return null;
        // Centred on the block with a random yaw, from 0 to 360 degrees.
        dog.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5,
                level.m_213780_().m_188501_() * 360F, 0F);
        dog.m_7105_(true);
        dog.m_21816_(owner.m_20148_());
        dog.setBase(base);
        dog.setShepherd(shepherd.m_20148_());
        // Made persistent so the dog is not despawned like an ordinary mob.
        dog.m_21530_();
        // The record and messages follow only a successful add, so a refused spawn leaves the base
        // dogless and it tries again on a later sweep.
        if (!level.m_7967_(dog)) return null;
        entry.dog = dog.m_20148_();
        data.m_77762_();
        MISSING.remove(entry.pos.m_121878_());
        level.m_8767_(ParticleTypes.f_123759_, dog.m_20185_(), dog.m_20186_() + 0.4, dog.m_20189_(),
                8, 0.3, 0.2, 0.3, 0.02);
        dog.m_5496_(SoundEvents.f_12617_, 1F, 1F);
        owner.m_213846_(Component.m_237115_("zenrovel.defence.dog.came")
                .m_130940_(ChatFormatting.GREEN));
        dogs++;
        return dog;
    }

    /** Nearest clear spot within two blocks of {@code at}, at most a block up or down. */
    @Nullable
    static BlockPos spotNear(ServerLevel level, BlockPos at) {
        BlockPos best = null;
        double bestD = Double.MAX_VALUE;
        final int r = 2;
        for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++)
            for (int dy = -1; dy <= 1; dy++) if (dx != 0 || dz != 0) {
                BlockPos p = at.m_7918_(dx, dy, dz);
                // Vertical offset costs half, so one block up at the same spot scores 0.5 against
                // 1 for one block sideways. The first of equal scores wins.
                double d = dx * dx + dz * dz + dy * dy * 0.5;
                if (d < bestD && DogPatrolGoal.standable(level, p)
                        && level.m_45772_(ModEntities.SHEPHERD_DOG.get()
                        .m_20585_(p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5))) {
                    bestD = d;
                    best = p.m_7949_();
                }
            }
        return best;
    }

    /**
     * The gone-test: the base and its surroundings must be loaded with entities ticking, and
     * the dog absent for a full {@link #LOST_TICKS}, with sweeps no more than
     * {@link #LOOK_GAP} apart.
     */
    private static boolean missing(ServerLevel level, DefenceData.Base entry, BlockPos base,
                                   long now) {
        long key = entry.pos.m_121878_();
        // Checks a 3×3 grid 40 blocks apart around the base (nine points). Every one must be
        // loaded and entity-ticking, or the absence is not counted.
        for (int dx = -40; dx <= 40; dx += 40) for (int dz = -40; dz <= 40; dz += 40) {
            BlockPos p = base.m_7918_(dx, 0, dz);
            if (!NestAccess.loaded(level, p) || !level.m_143319_(ChunkPos.m_151388_(p))) {
                MISSING.remove(key);
                return false;   // area not loaded: an absence can't be judged
            }
        }
        long[] seen = MISSING.get(key);
        // Continues the absence only if the last sweep was at most LOOK_GAP ago and time has not
        // run backwards. Otherwise a new absence starts at now.
        if (seen != null && now - seen[1] <= LOOK_GAP && now >= seen[0]) {
            seen[1] = now;
            // Each qualifying sweep extends the window, so loss needs 6000 ticks of steady sweeps.
            // For example, first seen at 1000 with sweeps every 1000 ticks, the dog is lost at
            // tick 7000.
            return now - seen[0] >= LOST_TICKS;
        }
        // The map is not saved and is kept small, so wiping it only delays loss and never causes
        // one.
        if (MISSING.size() >= 64) MISSING.clear();   // bounded: absences re-earn from scratch
        MISSING.put(key, new long[] {now, now});
        return false;
    }

    /**
     * Reconciles a dog with its base's record: a dog that isn't the recorded one is removed;
     * with no dog recorded, this dog claims the base.
     */
    static void checkStray(ShepherdDog dog) {
        BlockPos base = dog.base();
        if (!(dog.m_9236_() instanceof ServerLevel level) || base == null) return;
        long day = ModDays.day(level);
        DefenceData data = DefenceData.of(level);
        DefenceData.Base entry = data.base(base, day, false);
        if (entry != null && entry.dog != null) {
            // Any dog other than the recorded one is discarded, which keeps it to one dog per
            // base.
            if (!entry.dog.equals(dog.m_20148_())) dog.m_146870_();
            return;
        }
        // Removing a duplicate still works while disabled, but claiming a base does not.
        if (!on()) return;   // claims only while shepherd dogs are enabled
        entry = entry != null ? entry : data.base(base, day, true);
        if (entry != null) {
            entry.dog = dog.m_20148_();
            data.m_77762_();
        }
    }

    /** A recorded dog's death frees its base until the return days have passed. */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ShepherdDog dog)
                || !(dog.m_9236_() instanceof ServerLevel level) || dog.base() == null) return;
        long day = ModDays.day(level);
        DefenceData data = DefenceData.of(level);
        DefenceData.Base entry = data.base(dog.base(), day, false);
        // A dog that is no longer the recorded one dies without resetting the base's wait.
        if (entry == null || !dog.m_20148_().equals(entry.dog)) return;
        entry.dog = null;
        entry.dogDay = day + SZConfig.defenceDogReturnDays();
        data.m_77762_();
        MISSING.remove(entry.pos.m_121878_());
    }

    // -- the sniffing ----------------------------------------------------------------

    /** A dog nosing out a scout: mark it sniffed and carry word home, once. */
    public static void sniff(ShepherdDog dog, ScoutZombie scout, long now) {
        if (!(scout.m_9236_() instanceof ServerLevel level)) return;
        // Read before the mark is rewritten below, otherwise every sniff would look stale.
        boolean fresh = !sniffed(scout);
        // Glow is refreshed on every sniff, while the counter and sound go only to a fresh one.
        scout.m_7292_(new MobEffectInstance(MobEffects.f_19619_, GLOW, 0, false, false));
        scout.getPersistentData().m_128356_(SNIFFED, now);
        if (fresh) {
            sniffs++;
            dog.m_5496_(ModSounds.DOG_SNIFF.get(), 1F, 1F);
        }
        // recorded on the scout itself, so word goes home only once per scout
        if (!scout.getPersistentData().m_128471_(TOLD) && dog.base() != null) {
            scout.getPersistentData().m_128379_(TOLD, true);
            tell(level, dog.base(), "zenrovel.defence.dog.scout");
        }
    }

    /** Whether the entity was sniffed within the last {@link #SNIFFED_FOR} ticks. */
    public static boolean sniffed(@Nullable Entity e) {
        if (e == null) return false;
        long at = e.getPersistentData().m_128454_(SNIFFED);
        long now = e.m_9236_().m_46467_();
        // A tick ahead of the level clock, or zero, counts as not sniffed, so a clock reset clears
        // marks.
        return at > 0L && now >= at && now - at < SNIFFED_FOR;
    }

    /** One line to nearby players at home who own a base within earshot of this one. */
    static void tell(ServerLevel level, BlockPos base, String key) {
        // Squared radius of 64 blocks, compared with squared horizontal distances.
        double r2 = 64.0 * 64.0;
        for (ServerPlayer p : level.m_6907_()) {
            // A player must be within 64 blocks, be at home, and own a base within 64 blocks of
            // this one. Each player gets at most one line.
            if (HomeRegistry.horizontalSq(p.m_20185_(), p.m_20189_(), base) > r2) continue;
            if (!Defence.atHome(level, p)) continue;
            for (BlockPos own : NestManager.data(level).homes.basesOf(p.m_20148_()))
                if (HomeRegistry.horizontalSq(own.m_123341_() + 0.5, own.m_123343_() + 0.5, base) <= r2) {
                    p.m_213846_(Component.m_237115_(key)
                            .m_130940_(ChatFormatting.GOLD));
                    told++;
                    break;
                }
        }
    }

    /** The base's last fight time, if the dog has a base. */
    @Nullable
    public static Long lastFight(ServerLevel level, ShepherdDog dog) {
        if (dog.base() == null) return null;
        return Defence.dogFight(dog.base());
    }

    /** A crossbowman's chest near the dog's base, if the dog has one. */
    @Nullable
    public static BlockPos crossbowChest(ServerLevel level, ShepherdDog dog) {
        if (dog.base() == null) return null;
        return FarmerRun.chestFor(level, dog.m_20182_(), dog.base(),
                MercKind.CROSSBOWMAN, 38.0);
    }

    @Nullable
    public static Container container(ServerLevel level, BlockPos pos) {
        return FarmerRun.container(level, pos);
    }

    /** A foe within {@code r} of the base's centre. */
    public static boolean foeNear(ServerLevel level, BlockPos base, double r) {
        return Defence.foeNear(level, Vec3.m_82539_(base), r);
    }

    /**
     * Resets state for this run, including the counters held by the dog goals.
     */
    public static void clear() {
        MISSING.clear();
        dogs = lost = sniffs = told = 0;
        DogPatrolGoal.testPatrol = -1;
        DogPatrolGoal.walks = 0;
        DogFetchGoal.trips = 0;
        DogFetchGoal.arrows = 0;
        DogWakeGoal.woken = 0;
    }
}
