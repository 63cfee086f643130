package com.zenrovel.nest.village;

import com.zenrovel.SZConfig;
import com.zenrovel.nest.HomeRegistry;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.raid.RaidPlanner;
import com.zenrovel.nest.raid.RaidRules;
import com.zenrovel.nest.raid.RaidSettings;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/**
 * Village rules: which villagers may be taken, and which village a villager belongs to.
 */
public final class VillageRules {

    private VillageRules() {}

    /** A live, unnamed adult with no trade experience at level 1 or below, not under grace. */
    public static boolean takeablePerson(Villager v) {
        return v.m_6084_() && !v.m_6162_() && !v.m_8077_()
                && v.m_7809_() <= 0
                && v.m_7141_().m_35576_() <= 1
                && !Grace.on(v);
    }

    /** Eligible adults, clamped so at least {@link SZConfig#villagesKeep} adults stay. */
    public static int takeableCount(int adults, int eligible) {
        // Takes away the adults that must stay: with 5 adults, 4 eligible and keep 2, that gives
        // 3. The result is never below 0.
        return Math.max(0, Math.min(eligible, adults - SZConfig.villagesKeep()));
    }

    /** Eligible, and the village keeps at least {@link SZConfig#villagesKeep} adults without it. */
    public static boolean takeable(Villager v, int liveAdults) {
        // Counts as if this villager were gone: with 3 live adults and keep 2, 3 - 1 = 2 passes.
        return takeablePerson(v) && (liveAdults - 1) >= SZConfig.villagesKeep();
    }

    /** True when the villager calls this bell home. */
    public static boolean of(Villager v, long bell) {
        Optional<GlobalPos> meet = v.m_6274_().m_21952_(MemoryModuleType.f_26362_);
        // Only an overworld meeting point at exactly this bell counts.
        return meet.isPresent() && meet.get().m_122640_() == Level.f_46428_
                && meet.get().m_122646_().m_121878_() == bell;
    }

    /** Adults of this village alive near its bell, captives excluded. */
    public static List<Villager> liveAdults(ServerLevel level, VillageRegistry.Village village) {
        BlockPos bell = village.bellPos();
        // The search reaches 16 blocks past the recorded radius, so adults who wandered just
        // outside are still found.
        double reach = village.radius + 16;
        return level.m_6443_(Villager.class,
                new AABB(bell).m_82377_(reach, VillageRegistry.HEIGHT, reach),
                v -> v.m_6084_() && !v.m_6162_() && of(v, village.bell) && !Captives.isCaptive(v));
    }

    /** This village's standing zone under the server's raid settings (the same rule the raids use). */
    @Nullable
    public static RaidPlanner.Zone zone(ServerLevel level, VillageRegistry.Village village) {
        BlockPos bell = village.bellPos();
        List<UUID> owners = NestManager.data(level).homes.ownersOf(bell);
        Map<UUID, RaidPlanner.OwnerState> states = RaidRules.states(level, bell, owners,
                96.0, null);
        return RaidRules.zone(level, bell, village.radius, states, RaidSettings.current());
    }

    /** True when the point lies inside the zone's circle grown by {@code margin}; false without a zone. */
    public static boolean inCircle(@Nullable RaidPlanner.Zone zone, double x, double z, double margin) {
        // Without a zone, no point is inside.
        return zone != null && zone.inCircle(x, z, margin);
    }

    public static boolean inCircle(@Nullable RaidPlanner.Zone zone, BlockPos pos, double margin) {
        return inCircle(zone, pos.m_123341_() + 0.5, pos.m_123343_() + 0.5, margin);
    }

    static double flat(BlockPos a, BlockPos b) {
        // The half-block offsets measure from the centre of a's block.
        return Math.sqrt(HomeRegistry.horizontalSq(a.m_123341_() + 0.5, a.m_123343_() + 0.5, b));
    }
}
