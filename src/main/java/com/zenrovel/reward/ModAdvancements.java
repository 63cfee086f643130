package com.zenrovel.reward;

import com.zenrovel.SZConfig;
import com.zenrovel.entity.CowboyZombie;
import com.zenrovel.entity.JailerZombie;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.secret.Diary;
import com.zenrovel.nest.secret.Extra;
import com.zenrovel.warrior.CaptainRage;
import com.zenrovel.warrior.WarriorKind;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The mod's own advancements, granted from the events the player causes.
 *
 * <p>Advancements are granted by awarding every remaining criterion
 * directly. Grants go to real players only; everything is gated by
 * {@link SZConfig#rewardsAdvancements()}.
 */
@Mod.EventBusSubscriber(modid = "zenrovel")
public final class ModAdvancements {
    /** The tab root and every leaf, by the name of their JSON file. */
    public static final String ROOT = "root";
    public static final String BLOOD_MOON = "blood_moon";
    public static final String BLOOD_MOON_7 = "blood_moon_7";
    public static final String CAPTAIN = "captain";
    public static final String RAGING_CAPTAIN = "raging_captain";
    public static final String RAID_REPELLED = "raid_repelled";
    public static final String CART_STOPPED = "cart_stopped";
    public static final String CAPTIVES_FREED = "captives_freed";
    public static final String COWBOY = "cowboy";
    public static final String WARDEN = "warden";
    public static final String DIARY = "diary";
    public static final String HQ = "hq";
    public static final String NEST_DESTROYED = "nest_destroyed";
    public static final String NEST_DESTROYED_4 = "nest_destroyed_4";
    public static final String MERCENARY_HIRED = "mercenary_hired";
    public static final String MERCENARY_HERO = "mercenary_hero";
    public static final String MUTANT_SLAIN = "mutant_slain";
    public static final String MOON_BEATEN = "moon_beaten";
    public static final String YANG_ZI = "yang_zi";
    public static final String SISTER = "sister";

    /** Every advancement name. */
    public static final List<String> ALL = List.of(ROOT, BLOOD_MOON, BLOOD_MOON_7, CAPTAIN,
            RAGING_CAPTAIN, RAID_REPELLED, CART_STOPPED, CAPTIVES_FREED, COWBOY, WARDEN,
            DIARY, HQ, NEST_DESTROYED, NEST_DESTROYED_4, MERCENARY_HIRED, MERCENARY_HERO,
            MUTANT_SLAIN, MOON_BEATEN, YANG_ZI, SISTER);

    /** The blood moon number that earns the second advancement. */
    public static final int SEVENTH_MOON = 7;

    /** How far the nearest player may be to get credit for a stopped cart. */
    public static final double CART_NEAR = 16.0;
    /** How far from the HQ door players are checked at all. */
    private static final double HQ_NEAR = 48.0;

    private ModAdvancements() {
    }

    public static ResourceLocation id(String id) {
        return new ResourceLocation("zenrovel", id);
    }


    /**
     * Grants to fake players, which have no advancement file of their
     * own; {@link #done} reads them from here. Transient on purpose.
     */
    public static final Map<UUID, Set<String>> testGrants = new HashMap<>();


    /**
     * Grant an advancement by name. Idempotent, and a no-op when the
     * advancement is unknown, the player is null or not a real player.
     * Fake players that pass are recorded in {@link #testGrants}.
     */
    public static void grant(@Nullable ServerPlayer player, String id) {
        // Each check runs before any lookup, so a null player, disabled setting or filtered player
        // costs nothing.
        if (player == null || !SZConfig.rewardsAdvancements() || !NestManager.isRealPlayer(player)) {
            return;
        }
        // Names without a matching loaded advancement are silently ignored, so a name in ALL with
        // no JSON file never grants.
        Advancement advancement = player.f_8924_.m_129889_().m_136041_(id(id));
        if (advancement == null) {
            return;
        }
        // Fake players pass the real-player check only under the test setting; they are recorded
        // here instead of touching advancement files.
        if (player instanceof FakePlayer) {
            testGrants.computeIfAbsent(player.m_20148_(), k -> new HashSet<>()).add(id);
            return;
        }
        PlayerAdvancements mine = player.m_8960_();
        AdvancementProgress progress = mine.m_135996_(advancement);
        // Already done: awarding again would be a no-op, so it is skipped.
        if (progress.m_8193_()) {
            return;
        }
        // Awards only the criteria still remaining, which completes the advancement regardless of
        // what its triggers are.
        for (String criterion : progress.m_8219_()) {
            mine.m_135988_(advancement, criterion);
        }
    }

    /** Has the player earned it; fake players are answered from testGrants. */
    public static boolean done(ServerPlayer player, String id) {
        if (player instanceof FakePlayer) {
            return testGrants.getOrDefault(player.m_20148_(), Set.of()).contains(id);
        }
        Advancement advancement = player.f_8924_.m_129889_().m_136041_(id(id));
        return advancement != null && player.m_8960_().m_135996_(advancement).m_8193_();
    }


    /** A blood moon survived: every player in the level gets it. */
    public static void moonSurvived(ServerLevel level, int number) {
        if (!SZConfig.rewardsAdvancements()) {
            return;
        }
        for (ServerPlayer player : level.m_6907_()) {
            grant(player, BLOOD_MOON);
            // A moon numbered 7 or above also grants the first advancement in the same pass, so
            // the earlier one is never missing.
            if (number >= SEVENTH_MOON) {
                grant(player, BLOOD_MOON_7);
            }
        }
    }

    /** The moon is beaten: the given players still alive get it. */
    public static void moonBeaten(ServerLevel level, Collection<UUID> players) {
        if (!SZConfig.rewardsAdvancements()) {
            return;
        }
        for (UUID id : players) {
            // Players who logged out, died or were removed before the moon ended are skipped.
            if (level.m_46003_(id) instanceof ServerPlayer player
                    && player.m_6084_() && !player.m_213877_()) {
                grant(player, MOON_BEATEN);
            }
        }
    }

    /** A cart was stopped: the player who did it, or else the nearest one. */
    public static void cartStopped(ServerLevel level, Vec3 at, @Nullable Entity by) {
        if (!SZConfig.rewardsAdvancements()) {
            return;
        }
        // The actual stopper counts only if real; otherwise credit falls to the nearest real
        // player within CART_NEAR, and to no one if none is near.
        ServerPlayer player = by instanceof ServerPlayer p && NestManager.isRealPlayer(p) ? p : nearest(level, at, CART_NEAR);
        grant(player, CART_STOPPED);
    }

    /** A nest heart broken: the breaker of any stage gets the first,
     *  the breaker of stage 4 or more the second. */
    public static void heartBroken(@Nullable ServerPlayer breaker, int stage) {
        grant(breaker, NEST_DESTROYED);
        // Stage 4 and above grants both advancements, since the first is granted unconditionally
        // above it.
        if (stage >= 4) {
            grant(breaker, NEST_DESTROYED_4);
        }
    }

    /** Every real player inside the bounding box of the HQ cells gets it. */
    public static void hq(ServerLevel level, Extra extra) {
        // The first cell is taken as the door; an empty cell set grants nothing.
        if (!SZConfig.rewardsAdvancements() || extra.cells.length == 0) {
            return;
        }
        BlockPos door = BlockPos.m_122022_(extra.cells[0]);
        int[] box = null;
        for (ServerPlayer player : level.m_6907_()) {
            // Players more than HQ_NEAR (48, compared squared) from the door are skipped before
            // the box is built.
            if (!NestManager.isRealPlayer(player) || player.m_20183_().m_123331_(door) > HQ_NEAR * HQ_NEAR) {
                continue;
            }
            // The box is built lazily, once, only when some player is near enough, so levels with
            // no one nearby never scan the cells.
            box = box != null ? box : box(extra.cells);
            BlockPos p = player.m_20183_();
            // Both bounds are inclusive, so standing on a corner cell counts.
            if (p.m_123341_() >= box[0] && p.m_123342_() >= box[1] && p.m_123343_() >= box[2]
                    && p.m_123341_() <= box[3] && p.m_123342_() <= box[4] && p.m_123343_() <= box[5]) {
                grant(player, HQ);
            }
        }
    }


    /** The bounding box of a cell set: min x, y, z, max x, y, z. */
    private static int[] box(long[] cells) {
        // Starts inverted so the first cell sets every bound; with no cells the box stays inverted
        // and contains nothing.
        int[] box = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE,
                Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
        for (long cell : cells) {
            int x = BlockPos.m_121983_(cell);
            int y = BlockPos.m_122008_(cell);
            int z = BlockPos.m_122015_(cell);
            box[0] = Math.min(box[0], x);
            box[1] = Math.min(box[1], y);
            box[2] = Math.min(box[2], z);
            box[3] = Math.max(box[3], x);
            box[4] = Math.max(box[4], y);
            box[5] = Math.max(box[5], z);
        }
        return box;
    }

    @Nullable
    private static ServerPlayer nearest(ServerLevel level, Vec3 at, double range) {
        ServerPlayer best = null;
        // The bound starts at the range squared and shrinks to the best distance, so ties keep the
        // later player in iteration order.
        double bestSq = range * range;
        for (ServerPlayer player : level.m_6907_()) {
            double d = player.m_20182_().m_82557_(at);
            // Filtered players are still measured but never win.
            if (NestManager.isRealPlayer(player) && d <= bestSq) {
                best = player;
                bestSq = d;
            }
        }
        return best;
    }


    /**
     * Special mobs killed by a player, either directly or through the
     * kill credit the mob carries.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof Mob mob) || mob.m_9236_().f_46443_
                || !SZConfig.rewardsAdvancements()) {
            return;
        }
        ServerPlayer killer = killer(event, mob);
        if (killer == null) {
            return;
        }
        if (mob instanceof CowboyZombie) {
            grant(killer, COWBOY);
        } else if (mob instanceof JailerZombie) {
            grant(killer, WARDEN);
        } else if (WarriorKind.of(mob) == WarriorKind.CAPTAIN) {
            grant(killer, CAPTAIN);
            // a captain killed while in his rage
            if (CaptainRage.is(mob)) {
                grant(killer, RAGING_CAPTAIN);
            }
        }
    }

    /** The killer that counts: the damage source's player, or the
     *  player the kill is credited to. */
    @Nullable
    private static ServerPlayer killer(LivingDeathEvent event, Mob mob) {
        // A direct player source wins over the stored kill credit, which covers kills by indirect
        // means.
        if (event.getSource().m_7639_() instanceof ServerPlayer player) {
            return player;
        }
        LivingEntity credit = mob.m_21232_();
        return credit instanceof ServerPlayer creditPlayer ? creditPlayer : null;
    }

    /**
     * Using a diary item grants the diary advancement.
     */
    @SubscribeEvent
    public static void onRightClick(PlayerInteractEvent.RightClickItem event) {
        // Only the server side grants, so the client's copy of the event does nothing.
        if (!event.getLevel().f_46443_ && event.getEntity() instanceof ServerPlayer player
                && Diary.isDiary(event.getItemStack())) {
            grant(player, DIARY);
        }
    }
}
