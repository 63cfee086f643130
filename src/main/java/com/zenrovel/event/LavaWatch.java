package com.zenrovel.event;

import com.zenrovel.SZConfig;
import com.zenrovel.ai.ZombieMind;
import com.zenrovel.entity.WaterCarrierZombie;
import com.zenrovel.entity.WaterRules;
import com.zenrovel.nest.HomeRegistry;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.raid.RaidPlanner;
import com.zenrovel.world.DifficultyLevel;
import com.zenrovel.world.LavaScan;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Finds player homes defended with lava and remembers them for water carrier zombies. */
@Mod.EventBusSubscriber(modid = "zenrovel")
public final class LavaWatch {

    /**
     * Ticks after the last lava touch during which a fire death still counts as a lava death.
     */
    public static final String TOUCH_TAG = "zenrovel_lava_touch";
    public static final int TOUCH_WINDOW = 200;
    /**
     * Ticks before a player whose home showed too little lava is probed again. Players with a
     * positive result are not re-probed until the next start.
     */
    public static final int REPROBE = 2_400;
    public static final int MAX_SECTIONS = 8;
    /** Vertical band scanned below and above the home's centre. */
    public static final int BAND_BELOW = 6;
    public static final int BAND_ABOVE = 4;
    /** A remembered lava spot counts only within this horizontal range. */
    public static final double SPOT_RANGE = 64.0;

    /**
     * In-memory only and never saved. Cleared by start, by server stop and by testReset, so every
     * player is probed afresh each moon.
     */
    private static final Map<UUID, Long> PROBED_AT = new HashMap<>();
    private static final Map<UUID, Boolean> FOUND = new HashMap<>();
    private static int cursor;

    private LavaWatch() {}

    /** How well this player's lava defence is known: 2 after enough lava deaths this moon,
     *  1 for a remembered lava spot near the player, otherwise 0. */
    public static int levelFor(ServerLevel overworld, BloodMoonData data, UUID player) {
        // Without a registered home the answer is 0, even if lava deaths were recorded for the
        // player.
        if (!NestManager.data(overworld).homes.isHome(overworld, player)) return 0;
        // Learning from deaths counts only while a moon is active, because start clears lavaDeaths
        // at each new moon.
        if (data.active && SZConfig.waterLearnFromDeaths()
                && data.lavaDeaths.getOrDefault(player, 0) >= SZConfig.waterDeathsToLearn()) return 2;
        Player onlinePlayer = overworld.m_46003_(player);
        // An offline player has no position to measure against, so remembered spots cannot apply.
        if (onlinePlayer == null) return 0;
        // The cutoff is inclusive. For example, on day 10 with a memory of 3 days, spots stamped
        // day 7 or later still count.
        long oldest = day(overworld) - SZConfig.waterRememberDays();
        for (BloodMoonData.LavaSpot spot : data.lavaSpots) {
            if (spot.player.equals(player) && spot.day >= oldest
                    && spot.distanceSq(onlinePlayer.m_20185_(), onlinePlayer.m_20189_()) <= LavaWatch.SPOT_RANGE * LavaWatch.SPOT_RANGE) return 1;
        }
        return 0;
    }

    /** Carrier spawns owed to this player's wave, limited by the carriers already alive for them. */
    public static int carriersFor(ServerLevel overworld, BloodMoonData data, UUID player, int moon, int wave) {
        if (!SZConfig.waterCarrierEnabled() || !SZConfig.waterOnBloodMoon()
                || wave < SZConfig.waterFirstWave()) return 0;
        if (levelFor(overworld, data, player) < 1) return 0;
        DifficultyLevel difficulty = DifficultyLevel.now();
        // Takes the per-wave size, capped by what is left of the per-player cap, and never goes
        // below zero. For example, a cap of 6 with 4 alive and 3 per wave gives 2.
        return Math.min(difficulty.size(SZConfig.waterPerWave(), 16),
                Math.max(0, difficulty.cap(SZConfig.waterMaxPerPlayer(), 16) - data.carriersFor(player)));
    }

    /** Carriers for a group: the receiver is the first member with lava knowledge, and the cap
     *  is shared by all members. Returns {receiver index or -1, count}. */
    public static int[] carriersForGroup(ServerLevel overworld, BloodMoonData data, List<? extends Player> group, int wave) {
        if (!SZConfig.waterCarrierEnabled() || !SZConfig.waterOnBloodMoon()
                || wave < SZConfig.waterFirstWave()) return new int[]{-1, 0};
        int receiver = -1; // Carriers alive count from every member, even those without lava knowledge.
        int alive = 0;
        for (int i = 0; i < group.size(); i++) {
            UUID id = group.get(i).m_20148_();
            alive += data.carriersFor(id);
            if (receiver < 0 && levelFor(overworld, data, id) >= 1) receiver = i;
        }
        DifficultyLevel difficulty = DifficultyLevel.now();
        // Checked after the loop so that alive already sums every member's carriers. The shared
        // cap is therefore spent by the whole group.
        if (receiver < 0) return new int[]{-1, 0};
        return new int[]{receiver, Math.min(difficulty.size(SZConfig.waterPerWave(), 16),
                Math.max(0, difficulty.cap(SZConfig.waterMaxPerPlayer(), 16) - alive))};
    }

    /** Whether any of the given players (or anyone, if empty) has a remembered lava spot near this column. */
    public static boolean lavaBaseNear(ServerLevel overworld, BlockPos pos, Collection<UUID> owners) {
        if (!SZConfig.waterCarrierEnabled()) return false;
        BloodMoonData data = BloodMoonData.get(overworld);
        long oldest = day(overworld) - SZConfig.waterRememberDays();
        for (BloodMoonData.LavaSpot spot : data.lavaSpots) {
            // An empty owners collection matches spots of any player.
            if (spot.day >= oldest && (owners.isEmpty() || owners.contains(spot.player))
                    && spot.distanceSq(pos.m_123341_() + 0.5, pos.m_123343_() + 0.5) <= LavaWatch.SPOT_RANGE * LavaWatch.SPOT_RANGE) return true;
        }
        return false;
    }

    /* ---------------- Scheduler — called while tonight's moon runs ---------------- */

    static void start(ServerLevel overworld, BloodMoonData data, long day) {
        // Pruning happens before any probe of this moon, so stale spots never satisfy levelFor
        // tonight.
        data.lavaDeaths.clear();
        data.pruneLava(day, SZConfig.waterRememberDays());
        PROBED_AT.clear();
        FOUND.clear();
        cursor = 0;
    }

    static void tick(ServerLevel overworld, BloodMoonData data, List<ServerPlayer> players, long now) {
        if (!SZConfig.waterCarrierEnabled() || !SZConfig.waterOnBloodMoon() || players.isEmpty()) return;
        int n = players.size();
        for (int k = 0; k < n; k++) {
            // The cursor may be left over from a longer list. floorMod keeps the index within the
            // current size.
            int i = Math.floorMod(cursor + k, n);
            ServerPlayer player = players.get(i);
            if (!due(overworld, player, now)) continue;
            // The cursor is set to just past the probed player, so the next tick resumes the round
            // from there and every player gets a turn.
            cursor = (i + 1) % n;
            probe(overworld, data, player);
            return; // One probe per tick.
        }
    }

    private static boolean due(ServerLevel overworld, ServerPlayer player, long now) {
        if (!NestManager.isRealPlayer(player) || player.m_7500_() || player.m_9236_() != overworld) return false;
        Long at = PROBED_AT.get(player.m_20148_());
        // Never probed means due now. Otherwise the player is due only when the last probe found
        // nothing and REPROBE ticks have passed.
        return at == null || (!FOUND.getOrDefault(player.m_20148_(), false) && now - at >= REPROBE);
    }

    /** Probe one player's home for defensive lava and remember or forget the spot. */
    public static Probe probe(ServerLevel overworld, BloodMoonData data, ServerPlayer player) {
        UUID id = player.m_20148_();
        RaidPlanner.House home = player.m_9236_() == overworld
                ? NestManager.data(overworld).homes.probeHome(id, player.m_20185_(), player.m_20189_(), player.m_146904_())
                : null;
        // Stamped before the early return, so a player without a home also waits REPROBE ticks
        // before the next try.
        PROBED_AT.put(id, overworld.m_46467_());
        FOUND.put(id, false);
        if (home == null) return new Probe(null, 0, 0, false);
        int need = SZConfig.waterLavaCells();
        BlockPos centre = home.pos();
        // The radius extent + 8 matches the disc used by houseOf.
        int n = LavaScan.defensiveLava(overworld, centre, home.extent() + 8.0, centre.m_123342_() - BAND_BELOW,
                centre.m_123342_() + BAND_ABOVE, MAX_SECTIONS, need);
        // These are static results of the scan just made, so they must be read directly after
        // defensiveLava.
        int sections = LavaScan.lastSections;
        boolean complete = LavaScan.lastComplete;
        if (n >= need) {
            FOUND.put(id, true);
            data.rememberLava(id, centre.m_123341_(), centre.m_123343_(), day(overworld), 0);
            data.m_77762_();
        } else if (complete && data.forgetProbed(id, centre.m_123341_() + 0.5, centre.m_123343_() + 0.5)) {
            data.m_77762_();
        }
        return new Probe(home, n, sections, complete);
    }

    /* ---------------- Death memory ---------------- */

    /** Stamps the time a smart zombie last took lava damage; the stamp is refreshed at most every 10 ticks. */
    @SubscribeEvent
    public static void onHurt(LivingHurtEvent event) {
        LivingEntity mob = event.getEntity();
        // Runs on the server side only. Other damage types never stamp the tag.
        if (!event.getSource().m_276093_(DamageTypes.f_268546_) || mob.m_9236_().m_5776_()) return;
        if (ZombieMind.get(mob) != null) {
            long now = mob.m_9236_().m_46467_();
            CompoundTag tag = mob.getPersistentData();
            // Rewrites the stamp only once 10 or more ticks have passed since the last one.
            if (!tag.m_128441_(TOUCH_TAG) || now - tag.m_128454_(TOUCH_TAG) >= 10L) tag.m_128356_(TOUCH_TAG, now);
        }
    }

    /** A death counts as a lava death if lava dealt it, or fire did shortly after touching lava. */
    public static boolean isLavaDeath(LivingEntity mob, DamageSource source) {
        if (source.m_276093_(DamageTypes.f_268546_)) return true;
        CompoundTag tag = mob.getPersistentData();
        // Fire damage counts only if lava touched the mob no more than TOUCH_WINDOW ticks ago,
        // inclusive.
        return source.m_269533_(DamageTypeTags.f_268745_) && tag.m_128441_(TOUCH_TAG)
                && mob.m_9236_().m_46467_() - tag.m_128454_(TOUCH_TAG) <= TOUCH_WINDOW;
    }

    /** Counts blood moon zombies dying to lava near their target's home, and remembers the home
     *  once enough of them have. */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity mob = event.getEntity();
        CompoundTag tag = mob.getPersistentData();
        if (!tag.m_128471_("zenrovel_bloodmoon") || !tag.m_128403_("zenrovel_bloodmoon_player")) return;
        // Only the overworld's deaths count, the same level the moon data lives in.
        if (!(mob.m_9236_() instanceof ServerLevel level) || level != level.m_7654_().m_129783_()
                || !SZConfig.waterCarrierEnabled() || !SZConfig.waterOnBloodMoon()) return;
        BloodMoonData data = BloodMoonData.get(level);
        // Zombies tagged on an earlier moon's day are ignored.
        if (!data.active || tag.m_128454_("zenrovel_bloodmoon_day") != data.moonDay
                || !isLavaDeath(mob, event.getSource())) return;
        UUID player = tag.m_128342_("zenrovel_bloodmoon_player");
        if (!NestManager.data(level).homes.isHome(level, player)) return;
        RaidPlanner.House house = houseOf(player, mob.m_20183_(), WaterRules.housesNear(level, mob.m_20183_()));
        if (house == null) return; // A death away from home says nothing about its defences.
        // The count rises even when learning is off. Once the threshold is reached, every further
        // death stamps the spot again.
        int deaths = data.lavaDeaths.merge(player, 1, Integer::sum);
        if (SZConfig.waterLearnFromDeaths() && deaths >= SZConfig.waterDeathsToLearn()) {
            data.rememberLava(player, house.pos().m_123341_(), house.pos().m_123343_(), day(level), 1);
        }
        data.m_77762_();
    }

    /** The nearest of the player's houses whose disc (extent + 8) contains the column, or null. */
    @Nullable static RaidPlanner.House houseOf(UUID player, BlockPos pos, List<RaidPlanner.House> houses) {
        RaidPlanner.House best = null;
        double bestD = Double.MAX_VALUE;
        for (RaidPlanner.House h : houses) {
            double disc = h.extent() + 8.0;
            double d = HomeRegistry.horizontalSq(pos.m_123341_() + 0.5, pos.m_123343_() + 0.5, h.pos());
            // The strict comparison keeps the first house found when two are equally near.
            if (h.owner().equals(player) && d <= disc * disc && d < bestD) { bestD = d; best = h; }
        }
        return best;
    }

    /** A carrier quenched lava at pos: refreshes the nearest remembered spot of its target's house,
     *  at most once per day. */
    public static void onQuench(ServerLevel level, Mob carrier, BlockPos pos) {
        CompoundTag tag = carrier.getPersistentData();
        if (!tag.m_128471_("zenrovel_bloodmoon") || !tag.m_128403_("zenrovel_bloodmoon_player")
                || level != level.m_7654_().m_129783_()) return;
        UUID player = tag.m_128342_("zenrovel_bloodmoon_player");
        BloodMoonData data = BloodMoonData.get(level);
        List<BloodMoonData.LavaSpot> spots = data.spotsOf(player);
        if (spots.isEmpty()) return;
        RaidPlanner.House house = houseOf(player, pos, carrier instanceof WaterCarrierZombie w ? w.housesNear(level, pos)
                : WaterRules.housesNear(level, pos));
        if (house == null) return;
        BloodMoonData.LavaSpot nearest = null;
        // Starting at 64 squared limits matches to SPOT_RANGE. With <=, a later spot at equal
        // distance replaces an earlier one.
        double best = SPOT_RANGE * SPOT_RANGE;
        for (BloodMoonData.LavaSpot spot : spots) {
            double d = spot.distanceSq(house.pos().m_123341_() + 0.5, house.pos().m_123343_() + 0.5);
            if (d <= best) { best = d; nearest = spot; }
        }
        long today = day(level);
        // Each spot is refreshed at most once per day, which also limits saves to one per day.
        if (nearest != null && nearest.day < today) {
            nearest.day = today;
            data.m_77762_();
        }
    }

    private static long day(ServerLevel overworld) {
        return ModDays.day(overworld);
    }

    /* ---------------- Read surface ---------------- */

    public record Probe(@Nullable RaidPlanner.House home, int cells, int sections, boolean complete) {}

    public static boolean probed(UUID player) { return PROBED_AT.containsKey(player); }

    /* ---------------- Test hooks ---------------- */

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        PROBED_AT.clear(); FOUND.clear(); cursor = 0;
    }

    /** Clean-world state. */
    public static void testReset(ServerLevel overworld) {
        PROBED_AT.clear(); FOUND.clear(); cursor = 0;
        BloodMoonData data = BloodMoonData.get(overworld);
        // The data is marked dirty only when something was actually cleared.
        if (!data.lavaDeaths.isEmpty() || !data.lavaSpots.isEmpty() || !data.carriers.isEmpty()) {
            data.lavaDeaths.clear(); data.lavaSpots.clear(); data.carriers.clear();
            data.m_77762_();
        }
    }
}
