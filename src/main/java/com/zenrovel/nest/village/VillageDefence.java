package com.zenrovel.nest.village;

import com.zenrovel.SZConfig;
import com.zenrovel.ai.ZombieMind;
import com.zenrovel.defence.BaseAlarm;
import com.zenrovel.nest.HomeRegistry;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestAccess;
import com.zenrovel.nest.NestLink;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.secret.Diary;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.block.BellBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingConversionEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The village's side of a raid: the bell rings when raiders come near it, nearby players are
 * warned and told the outcome, and iron golems are pointed at raiders, cowboys first.
 */
@Mod.EventBusSubscriber(modid = "zenrovel")
public final class VillageDefence {
    /** Raiders within this of the bell ring it (blocks). */
    public static final double RING_RANGE = 32.0;
    /** Players within this of the bell are warned (blocks). */
    public static final double WARN_RANGE = 160.0;
    /** A golem takes a raider within this of it (blocks). */
    public static final double GOLEM_TAKE = 32.0;
    /** One ring per so often, or a straggler loafing inside it rings the bell forever. */
    public static final long RING_EVERY = 600;
    /** Most golems directed per pass. */
    public static final int MAX_GOLEMS = 8;

    /** Bells rung so far. */
    public static int rings;

    private VillageDefence() {}

    /** A raider is near the bell: ring. Point the golems at the raiders. */
    static void step(ServerLevel level, Nest n, VillageRaid r, VillageRegistry.Village v,
            List<Mob> live, long now) {
        // An empty roster neither rings the bell nor directs golems.
        if (live.isEmpty()) return;
        BlockPos bell = r.bellPos();
        boolean near = false;
        for (Mob mob : live)
            near |= mob.m_20275_(bell.m_123341_() + 0.5, bell.m_123342_(), bell.m_123343_() + 0.5) <= RING_RANGE * RING_RANGE;
        // Rings when never rung or at least RING_EVERY ticks after the last ring; a ring that
        // fails leaves rang unchanged.
        if (near && (r.rang < 0 || now - r.rang >= RING_EVERY) && ring(level, bell)) {
            // Players are warned only on the first ring of a raid.
            boolean first = r.rang < 0;
            r.rang = now;
            if (first) warn(level, r);
        }
        // Golems are directed only in even seconds: ticks 0-19 yes, 20-39 no.
        if (now / 20 % 2 == 0) golems(level, r, v, live);
    }

    /** Rings a bell block; counts it and raises the base alarm. */
    public static boolean ring(ServerLevel level, BlockPos bell) {
        BlockState st = NestAccess.state(level, bell);
        // A bell broken or replaced since the raid started simply does not ring.
        if (st == null || !(st.m_60734_() instanceof BellBlock b)) return false;
        boolean rang = b.m_152188_(null, level, bell, null);
        rings += rang ? 1 : 0;
        if (rang) BaseAlarm.rang(level, bell);
        return rang;
    }

    /** Warns each nearby real player once, with distance and direction to the bell. */
    private static void warn(ServerLevel level, VillageRaid r) {
        if (!SZConfig.villagesWarn()) return;
        BlockPos bell = r.bellPos();
        for (ServerPlayer pl : level.m_6907_()) {
            // At most 16 players are ever warned per raid, and each only once.
            if (!NestManager.isRealPlayer(pl) || r.told.contains(pl.m_20148_()) || r.told.size() >= VillageRaid.MAX_TOLD) continue;
            if (HomeRegistry.horizontalSq(pl.m_20185_(), pl.m_20189_(), bell) > WARN_RANGE * WARN_RANGE) continue;
            double dx = bell.m_123341_() + 0.5 - pl.m_20185_();
            double dz = bell.m_123343_() + 0.5 - pl.m_20189_();
            r.told.add(pl.m_20148_());
            pl.m_5661_(Component.m_237110_("zenrovel.village.danger",
                    Diary.distance(Math.sqrt(dx * dx + dz * dz)),
                    Component.m_237115_("zenrovel.diary.dir." + Diary.direction(dx, dz))), false);
        }
    }

    /** Tells the warned players how the raid ended. */
    static void ended(ServerLevel level, VillageRaid r) {
        // A raid that never rang warned nobody, so there is no one to tell.
        if (r.rang < 0 || !SZConfig.villagesWarn()) return;
        Component said = r.taken > 0
                ? Component.m_237110_("zenrovel.village.taken", r.taken)
                : Component.m_237115_("zenrovel.village.repelled");
        for (ServerPlayer pl : level.m_6907_())
            if (NestManager.isRealPlayer(pl) && r.told.contains(pl.m_20148_())) pl.m_5661_(said, false);
    }

    /** Points golems around the village at the nearest raider, a cowboy before anyone else. */
    private static void golems(ServerLevel level, VillageRaid r, VillageRegistry.Village v, List<Mob> live) {
        // Golems up to 16 blocks past the village radius are searched.
        double reach = v.radius + 16;
        List<IronGolem> gs = level.m_6443_(IronGolem.class, VillageRaids.around(r.bellPos(), reach),
                LivingEntity::m_6084_);
        int done = 0;
        for (IronGolem g : gs) {
            // Every golem looked at counts toward MAX_GOLEMS, including those left as they were.
            if (done++ >= MAX_GOLEMS) break;
            LivingEntity cur = g.m_5448_();
            // A target outside the roster gets a null role, so the golem is treated as free.
            VillageRaid.Role onIt = cur != null && cur.m_6084_() ? r.roleOf(cur.m_20148_()) : null;
            if (onIt == VillageRaid.Role.COWBOY) continue;                   // already on a cowboy
            Mob near = null, cowboy = null;
            // Raiders beyond RING_RANGE of a golem are never picked.
            double dn = RING_RANGE * RING_RANGE, dc = dn;
            for (Mob m : live) {
                double d = m.m_20280_(g);
                if (d < dn) { dn = d; near = m; }
                if (d < dc && r.roleOf(m.m_20148_()) == VillageRaid.Role.COWBOY) { dc = d; cowboy = m; }
            }
            // A cowboy in range always overrides the nearest raider and the golem's current
            // raider.
            if (cowboy != null) near = cowboy;
            else if (onIt != null) continue;                     // keep a golem already on a raider
            if (near != null) g.m_6710_(near);
        }
    }

    /** The village raid this mob belongs to, if any. */
    @Nullable
    public static VillageRaids.View raidOf(@Nullable Entity e) {
        ZombieMind m = ZombieMind.get(e);
        NestLink nl = m != null ? m.home : null;
        // A raid id of 0 means no raid.
        return nl == null || nl.raid == 0 ? null : VillageRaids.view(nl.nestId, nl.raid);
    }

    /** Zombies leave spared villagers alone, and raiders leave all villagers alone. */
    @SubscribeEvent
    public static void onTarget(LivingChangeTargetEvent e) {
        if (!(e.getNewTarget() instanceof AbstractVillager v)) return;
        // Only runs on the server side.
        if (!(e.getEntity() instanceof Mob m) || m.m_9236_().m_5776_()) return;
        // Zombies spare protected villagers; raiders of any mob type never target villagers.
        if ((m instanceof Zombie && spared(v)) || raidOf(m) != null) e.setCanceled(true);
    }

    @SubscribeEvent
    public static void onAttack(LivingAttackEvent e) {
        if (!(e.getEntity() instanceof AbstractVillager v)) return;
        if (!(e.getSource().m_7639_() instanceof Mob m) || m.m_9236_().m_5776_()) return;
        if ((m instanceof Zombie && spared(v)) || raidOf(m) != null) e.setCanceled(true);
    }

    /** Captives, villagers under grace, and freed villagers still walking inside a nest. */
    public static boolean spared(AbstractVillager v) {
        // A freed villager is spared only while standing inside some nest.
        return Captives.isCaptive(v) || Grace.on(v)
                || Freed.walking(v.m_20148_()) && v.m_9236_() instanceof ServerLevel sl && NestManager.nestAt(sl, v.m_20183_()) != null;
    }

    /** A baby villager killed by a nest zombie does not turn into a zombie villager. */
    @SubscribeEvent
    public static void onConvert(LivingConversionEvent.Pre e) {
        if (!(e.getEntity() instanceof Villager v) || !v.m_6162_()) return;
        // Only babies turning into zombie villagers are stopped, and only when the nest feature is
        // on.
        if (e.getOutcome() != EntityType.f_20530_ || v.m_9236_().m_5776_()) return;
        if (!SZConfig.NEST_ENABLED.get()) return;
        ZombieMind m = ZombieMind.get(v.m_21188_());
        // Only a killer with a nest home prevents the conversion.
        if (m == null || m.home == null) return;
        e.setCanceled(true);
    }
}
