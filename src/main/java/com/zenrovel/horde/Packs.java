package com.zenrovel.horde;

import com.zenrovel.SZConfig;
import com.zenrovel.ai.DeathPile;
import com.zenrovel.ai.Keepsakes;
import com.zenrovel.ai.ZombieMind;
import com.zenrovel.event.ModDays;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingConversionEvent;
import net.minecraftforge.event.entity.living.LivingEquipmentChangeEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 *   Hunting packs: tagging, the live roster, leader tracking, and the sweep that
 *   drops members which left the pack or wandered out of range.
 */
@Mod.EventBusSubscriber(modid = "zenrovel")
public final class Packs {

    private Packs() {
    }

    // ---- knobs ---------------------------------------------------------------

    //   The NBT marker: members share ONE id, the night they formed (for expiry),
    //   and the leader flag.
    public static final String ID = "SzPack";
    public static final String NIGHT = "SzPackNight";
    public static final String LEADER = "SzPackLead";

    //   Sweep: every SWEEP_EVERY ticks, at most SWEEP_MAX of the live list, round-robin.
    public static final int SWEEP_EVERY = 200;
    public static final int SWEEP_MAX = 64;
    //   A member farther than this from the nearest player is removed.
    public static final double FAR = 128.0;
    //   During the day the limit is this distance.
    public static final double DAY_FAR = 32.0;
    //   A member without a target may be removed beyond this distance.
    public static final double IDLE_FAR = 48.0;

    //   Equipment changes before this many ticks of life do not end membership.
    public static final int OWN_GEAR_TICKS = 20;

    //   Roster of loaded pack members.
    private static final List<Mob> LIVE = new ArrayList<>();
    private static int cursor = 0;                     //   the sweep walks LIVE round-robin
    private static final Map<Integer, Integer> LEAD = new HashMap<>();  //   pack id → leader entity id

    //   Mobs that could not be removed during a join event: discarded on the next server tick.
    private static final List<Mob> DOOMED = new ArrayList<>();

    //   Run counters.
    public static int spawned, passes, swept, expired, left;

    //   Test hooks. testNight overrides the day/night check; testTick lets the server
    //   tick run while SZConfig.testPacks is set.
    @Nullable public static BoundingBox testSpotBox;
    @Nullable public static Boolean testNight;
    public static boolean testTick;

    // ---- the spawner's own vocabulary ----------------------------------------

    /** Extra mobs above the natural count for the given multiplier, rounded and
     *  clamped to [0, cap]. */
    public static int extraTarget(int natural, double multiplier, int cap) {
        // Example: natural 10, multiplier 1.5, cap 8 gives round(5.0) = 5. A multiplier below 1
        // goes negative and clamps to 0; a cap below 0 also yields 0.
        return Math.max(0, Math.min(cap, (int) Math.round(natural * (multiplier - 1.0))));
    }

    /** Pack size between min and max, limited to what is left of the target.
     *  0 = no pack of at least min fits. */
    public static int size(RandomSource r, int target, int packed, int min, int max) {
        // A min below 1 or a min that would overshoot the target means no pack; span is floored at
        // 1 so max below min still draws a valid bound.
        if (min < 1 || packed + min > target) return 0;
        int span = Math.max(1, max - min + 1);
        // Example: min 3, max 5, target 10, packed 8 rolls 3..5 but is cut to 2, so a pack can
        // come out smaller than min.
        return Math.min(min + r.m_188503_(span), target - packed);
    }

    /** Per-member archer rolls using the configured share and days. */
    public static boolean[] compose(RandomSource r, int size, long day) {
        return compose(r, size, day, SZConfig.archerPackShare(), SZConfig.archerFirstDay(), SZConfig.archerPackDay());
    }

    /** Same rolls with explicit values and no guaranteed archer. */
    public static boolean[] compose(RandomSource r, int size, long day, double share, int min) {
        return compose(r, size, day, share, min, -1);
    }

    /** Per-member archer rolls: slot 0 (the leader) never rolls, every other member is an
     *  archer with chance share. Nothing before day min. From day packDay on (if packDay >= 0),
     *  a pack of two or more gets at least one archer. */
    public static boolean[] compose(RandomSource r, int size, long day, double share, int min, int packDay) {
        // A negative size gives an empty array rather than throwing.
        boolean[] a = new boolean[Math.max(0, size)];
        if (day < min) return a;
        boolean any = false;
        // Slot 0 is skipped, so the leader is never an archer; with share 0 no random numbers are
        // drawn.
        if (share > 0) for (int i = 1; i < a.length; i++) { a[i] = r.m_188500_() < share; any |= a[i]; }
        // The guarantee puts the archer in slot 1, the first non-leader member, and only when no
        // roll already produced one.
        if (!any && packDay >= 0 && day >= packDay && a.length >= 2) a[1] = true;
        return a;
    }

    // ---- predicates ----------------------------------------------------------

    /** Whether it is night, unless a test overrides it. */
    public static boolean night(ServerLevel level) {
        return testNight != null ? testNight : !level.m_46461_();
    }

    public static boolean member(@Nullable Entity e) {
        // An ID of 0 means untagged, so a mob with no tag reads as a non-member.
        return e instanceof Mob && e.getPersistentData().m_128451_(ID) != 0;
    }

    public static int id(Mob mob) {
        return mob.getPersistentData().m_128451_(ID);
    }

    public static boolean isLeader(Mob mob) {
        return mob.getPersistentData().m_128471_(LEADER);
    }

    public static void tag(Mob mob, int packId, long night, boolean leader) {
        CompoundTag t = mob.getPersistentData();
        t.m_128405_(ID, packId);
        t.m_128356_(NIGHT, night);
        if (leader) t.m_128379_(LEADER, true);
    }

    public static int newId(RandomSource r) {
        int id;
        // Redrawn until non-zero because 0 is the untagged value and would make the pack invisible
        // to member().
        do id = r.m_188502_(); while (id == 0);   //   0 = untagged
        return id;
    }

    public static int live() {
        return LIVE.size();
    }

    public static Mob leaderOf(ServerLevel level, Mob mob) {
        int id = id(mob);
        Integer uid = LEAD.get(id);
        Entity e = uid == null ? null : level.m_6815_(uid);
        // The stored leader counts only while it is loaded, alive, not removed, a different mob
        // and still in the same pack; otherwise the caller takes over.
        if (e instanceof Mob m && m != mob && m.m_6084_() && !m.m_213877_() && id(m) == id) return m;
        // Both the map and the NBT flag are set so the lead survives a save and reload through
        // onJoin.
        LEAD.put(id, mob.m_19879_());   //   no loaded leader: this mob takes the lead
        mob.getPersistentData().m_128379_(LEADER, true);
        return mob;
    }

    // ---- the door out ----------------------------------------------------

    /** Ends membership: strips the pack tags and drops the mob from the roster. */
    public static void leave(Mob mob) {
        CompoundTag t = mob.getPersistentData();
        int id = t.m_128451_(ID);
        // Non-members are a no-op, so the left counter counts only real departures.
        if (id == 0) return;
        t.m_128473_(ID); t.m_128473_(NIGHT); t.m_128473_(LEADER);
        // The two-argument remove drops the leader entry only if this mob is the mapped leader,
        // leaving another member's lead intact.
        LIVE.remove(mob); LEAD.remove(id, mob.m_19879_());
        left++;
    }

    //   Why a member should stop counting as a pack member: "name" (custom name),
    //   "nest" (has a home), "wave" (blood moon mob), "things" (keepsake or carried
    //   items). Null = still a plain pack member.
    @Nullable
    public static String leaveReason(Mob mob) {
        if (mob.m_8077_()) return "name";
        ZombieMind mind = ZombieMind.get(mob);
        if (mind != null && mind.home != null) return "nest";
        if (mob.getPersistentData().m_128471_("zenrovel_bloodmoon")) return "wave";
        for (EquipmentSlot s : EquipmentSlot.values())
            if (Keepsakes.isKeepsake(mob, s)) return "things";
        if (DeathPile.carries(mob)) return "things";
        return null;
    }

    /** Why a member should be removed from the world (null = staying): "far" beyond FAR,
     *  "day" beyond DAY_FAR in daytime, or "idle" beyond IDLE_FAR without a target
     *  (one chance in four per check). */
    @Nullable
    static String goneReason(Mob mob) {
        if (!(mob.m_9236_() instanceof ServerLevel level)) return null;
        Player p = level.m_45930_(mob, -1);
        // With no player at all the distance is treated as infinite, so the mob is always "far".
        double d = p == null ? Double.MAX_VALUE : p.m_20270_(mob);
        if (d > FAR) return "far";
        if (!night(level) && d >= DAY_FAR) return "day";
        // The idle roll uses the mob's own random source; a mob with a target is never
        // idle-removed.
        if (mob.m_5448_() == null && d >= IDLE_FAR && mob.m_217043_().m_188503_(4) == 0) return "idle";
        return null;
    }

    public static boolean expired(Mob mob) {
        CompoundTag t = mob.getPersistentData();
        if (t.m_128451_(ID) == 0 || mob.m_9236_() == null) return false;
        // A member is expired once the current day is past the night it was tagged on, so it lasts
        // through its own night only.
        return ModDays.day(mob.m_9236_()) > t.m_128454_(NIGHT);
    }

    /** One sweep pass: up to maxScan live members, round-robin. Members with a leave
     *  reason leave the pack; members with a gone reason are discarded. Returns discards. */
    public static int sweep(int maxScan) {
        int scan = Math.min(maxScan, LIVE.size());
        if (scan <= 0) return 0;
        //   Snapshot first: the walk below removes entries from LIVE.
        List<Mob> batch = new ArrayList<>(scan);
        // The modulo wraps the window, so a scan equal to the list size visits every member once.
        for (int i = 0; i < scan; i++) batch.add(LIVE.get((cursor + i) % LIVE.size()));
        // The cursor is advanced before removals, so it indexes the pre-sweep list; after removals
        // it may skip or repeat a few members, which round-robin tolerates. Max(1, ...) guards the
        // modulo against an empty list.
        cursor = (cursor + scan) % Math.max(1, LIVE.size());
        int done = 0;
        for (Mob m : batch) {
            if (m.m_213877_() || !m.m_6084_()) {
                LIVE.remove(m);   //   removed or dead
                continue;
            }
            String verdict = leaveReason(m);
            // Leave is checked first, so named, nested, wave or item-carrying mobs are untagged
            // and kept, never discarded.
            if (verdict != null) { leave(m); continue; }
            verdict = goneReason(m);
            if (verdict != null) {
                m.m_146870_();
                LIVE.remove(m);
                done++;
                swept++;
            }
        }
        return done;
    }

    // ---- lifecycle edges -----------------------------------------------------

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent e) {
        // Work runs once per tick, at the END phase.
        if (e.phase != TickEvent.Phase.END) return;
        if (!DOOMED.isEmpty()) {                       //   removals deferred from join events
            // Mobs already removed by other means are skipped.
            for (Mob m : DOOMED) if (!m.m_213877_()) m.m_146870_();
            DOOMED.clear();
        }
        //   With testPacks set, the cadence only runs when a test asks for it.
        if (SZConfig.testPacks == null || testTick) {
            ServerLevel level = e.getServer().m_129783_();
            long t = level.m_46467_();
            // Spawner every second; the sweep is offset to tick 7 of its period so the two never
            // share a tick.
            if (t % PackSpawner.EVERY == 0) PackSpawner.tick(level);
            if (t % SWEEP_EVERY == 7) {
                sweep(SWEEP_MAX);
            }
        }
    }

    /**
     * HIGHEST priority lets this cancel an expired mob before onJoin at LOWEST could roster it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onJoinExpired(EntityJoinLevelEvent e) {
        //   A member saved on an earlier night is removed as it loads back in.
        if (e.loadedFromDisk() && !e.getLevel().m_5776_() && e.getEntity() instanceof Mob m && expired(m)) {
            // Expired mobs with a leave reason are only untagged and allowed to load.
            if (leaveReason(m) != null) { leave(m); return; }   //   kept mobs stay, untagged
            if (m.m_20159_() || m.m_20160_()) {
                // Dismount both ways first, since a cancelled join while riding or ridden could
                // leave the partner attached.
                m.m_8127_();
                m.m_20153_();
                //   still mounted: discard on the next server tick instead of cancelling the join
                if (m.m_20159_() || m.m_20160_()) { DOOMED.add(m); expired++; return; }
            }
            // Cancelling the join keeps the expired mob out of the world, so it is never rostered.
            e.setCanceled(true);
            expired++;
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onJoin(EntityJoinLevelEvent e) {
        if (e.getLevel().m_5776_() || !(e.getEntity() instanceof Mob m) || !member(m)) return;
        // Contains guards against double entries when the same mob joins again, as after a
        // dimension change.
        if (!LIVE.contains(m)) LIVE.add(m);
        if (isLeader(m)) {                             //   a loaded leader wins over a later-joining one
            int id = id(m);
            Integer uid = LEAD.get(id);
            Entity other = uid == null ? null : e.getLevel().m_6815_(uid);
            // The existing leader must be alive and in the same pack; otherwise this mob claims
            // the lead.
            if (other != null && other != m && other.m_6084_() && id((Mob) other) == id) {
                m.getPersistentData().m_128473_(LEADER);
            } else {
                LEAD.put(id, m.m_19879_());
            }
        }
    }

    @SubscribeEvent
    public static void onLeave(EntityLeaveLevelEvent e) {
        if (e.getLevel().m_5776_() || !(e.getEntity() instanceof Mob m) || !member(m)) return;
        LIVE.remove(m);
        // Only removes the lead entry if it points at this mob.
        LEAD.remove(id(m), m.m_19879_());
    }

    // ---- the world-side doors ----------------------------------------------

    @SubscribeEvent
    public static void onEquipment(LivingEquipmentChangeEvent e) {
        //   A member that receives a non-empty item after its first ticks leaves the pack.
        if (!(e.getEntity() instanceof Mob m) || m.m_9236_().m_5776_()) return;
        // Items equipped in the first ticks, such as spawn gear, are ignored so a fresh member is
        // not untagged at once.
        if (m.f_19797_ > OWN_GEAR_TICKS && !e.getTo().m_41619_() && member(m)) leave(m);
    }

    @SubscribeEvent
    public static void onNameTag(PlayerInteractEvent.EntityInteract e) {
        //   A named name tag used on a member ends its membership.
        if (e.getLevel().m_5776_() || !(e.getTarget() instanceof Mob m)) return;
        // Only a renamed name tag counts, matching the custom-name leave reason.
        if (member(m) && e.getItemStack().m_150930_(Items.f_42656_) && e.getItemStack().m_41788_())
            leave(m);
    }

    @SubscribeEvent
    public static void onConvert(LivingConversionEvent.Post e) {
        //   A converted member passes its pack tags to the new zombie and rosters it here.
        if (e.getEntity() instanceof Mob from && member(from) && e.getOutcome() instanceof Zombie to
                && !to.m_9236_().m_5776_()) {
            // The converted mob keeps pack id and night so it expires with its pack, but never
            // inherits the leader flag.
            tag(to, id(from), from.getPersistentData().m_128454_(NIGHT), false);
            if (!to.m_213877_() && !LIVE.contains(to)) LIVE.add(to);
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent e) {
        clear();
    }

    public static void clear() {
        // Static state would otherwise carry stale entities into the next server in the same
        // process.
        LIVE.clear(); LEAD.clear(); DOOMED.clear(); cursor = 0;
    }

    public static void resetCounts() {
        spawned = passes = swept = expired = left = 0;
    }
}
