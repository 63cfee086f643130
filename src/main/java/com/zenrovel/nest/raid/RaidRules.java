package com.zenrovel.nest.raid;

import com.zenrovel.SZConfig;
import com.zenrovel.ai.SiegeRules;
import com.zenrovel.ai.ZombieMind;
import com.zenrovel.entity.MarauderZombie;
import com.zenrovel.hunter.KeptBarrels;
import com.zenrovel.nest.HomeRegistry;
import com.zenrovel.nest.NestAccess;
import com.zenrovel.nest.NestLink;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestMemory;
import com.zenrovel.nest.village.VillageRaids;
import com.zenrovel.registry.ModTags;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.entity.EntityMobGriefingEvent;
import net.minecraftforge.event.entity.living.LivingDestroyBlockEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Server-side enforcement of the raid rules. Breaking, placing, looting, collecting, mounding
 * and mob griefing by raiders are gated on their raid's stage and zone; breaks during an
 * assault are reported to the {@link RaidDirector}.
 *
 * <p>Everything is keyed by the entity's {@link NestLink}: a zombie with no raiding link is wild
 * and untouched by raid rules.
 */
@Mod.EventBusSubscriber(modid = "zenrovel")
public final class RaidRules {
    /** Radius of the circle around the zone centre where raiders may not grief. */
    public static final double REACH = 2.0;

    private RaidRules() {}

    /** Where an owner is right now: a live, non-creative player near the target in the overworld
     *  is home, a dead one near it is dead, one elsewhere on the server is away. {@code leaving}
     *  is a disconnecting owner, who reads as offline. */
    public static RaidPlanner.OwnerState ownerState(ServerLevel level, UUID owner, BlockPos target,
                                                    double range, @Nullable UUID leaving) {
        // The disconnecting player still has a session, but no longer counts.
        if (owner.equals(leaving)) return RaidPlanner.OwnerState.OFFLINE;
        // Test override.
        if (SZConfig.testRaidOwnersHome != null) {
            return SZConfig.testRaidOwnersHome ? RaidPlanner.OwnerState.HOME : RaidPlanner.OwnerState.OFFLINE;
        }
        // Home presence is always judged in the overworld, whichever level the caller passes in.
        ServerLevel overworld = level.m_7654_().m_129783_();
        // Home: the player is in the overworld near the target.
        Player p = overworld.m_46003_(owner);
        // A player that is removed, a spectator or an uncounted fake player falls through to the
        // other-dimension and connection checks, so it can still read as AWAY rather than HOME.
        if (p instanceof ServerPlayer player && !player.m_213877_() && counted(player)) {
            // Only horizontal distance counts, compared squared to avoid a square root; with range
            // 48 a player 40 blocks east and 20 north gives 1600 + 400 = 2000, within 2304, so
            // near.
            boolean near = HomeRegistry.horizontalSq(player.m_20185_(), player.m_20189_(), target)
                <= range * range;
            // A living player in creative mode is AWAY even when standing at the target.
            if (player.m_6084_()) return near && !player.m_7500_() ? RaidPlanner.OwnerState.HOME : RaidPlanner.OwnerState.AWAY;
            // Dead: at the scene counts as dead, anywhere else away.
            return near ? RaidPlanner.OwnerState.DEAD : RaidPlanner.OwnerState.AWAY;
        }
        // In another dimension: away.
        for (ServerLevel other : level.m_7654_().m_129785_()) {
            // A player found in a non-overworld level means the owner is online but elsewhere.
            if (other != overworld && other.m_46003_(owner) != null) {
                return RaidPlanner.OwnerState.AWAY;
            }
        }
        // The connection list catches an online player not found in any level's player list.
        return level.m_7654_().m_6846_().m_11259_(owner) != null
            ? RaidPlanner.OwnerState.AWAY    // connected, position untracked
            : RaidPlanner.OwnerState.OFFLINE; // not connected
    }

    /** Does this player count as an owner for home logic? Spectators don't; fake players count
     *  only with the {@link SZConfig#testNestFakePlayers} test gate. */
    private static boolean counted(ServerPlayer player) {
        return !player.m_5833_()
            && (!(player instanceof FakePlayer) || SZConfig.testNestFakePlayers);
    }

    /** The owner set's home presence: the state with the lowest ordinal across all owners. */
    public static RaidPlanner.OwnerState ownersHome(ServerLevel level, List<UUID> owners, BlockPos target,
                                                    double range, @Nullable UUID leaving) {
        // Starting at OFFLINE, the highest state an owner can reach here, means an empty owner
        // list yields OFFLINE and any owner's better state replaces it; the result depends on the
        // enum's declaration order, so reordering OwnerState changes which owner wins.
        RaidPlanner.OwnerState best = RaidPlanner.OwnerState.OFFLINE;
        for (UUID owner : owners) {
            RaidPlanner.OwnerState state = ownerState(level, owner, target, range, leaving);
            // Strict less-than keeps the first owner seen on ties, which does not matter because
            // tied states are equal values.
            if (state.ordinal() < best.ordinal()) best = state;
        }
        return best;
    }

    /** Does the live world allow raiding this remembered target right now? */
    public static boolean raidable(ServerLevel level, NestMemory.TargetMemory t, double range) {
        // A remembered target with no recorded extent (zero or negative) falls back to 16 blocks.
        return raidable(level, t.pos, t.extent > 0 ? t.extent : 16, t.owners, range);
    }

    /** The position-keyed form. */
    public static boolean raidable(ServerLevel level, BlockPos target, int extent,
                                   List<UUID> owners, double range) {
        if (owners.isEmpty()) return false; // ownerless
        // The test override bypasses both the owner states and the zone check, so a non-null
        // setting decides raidability alone once the owner list is non-empty.
        if (SZConfig.testRaidOwnersHome != null) return SZConfig.testRaidOwnersHome; // test override
        Map<UUID, RaidPlanner.OwnerState> states = states(level, target, owners, range, null);
        // Only HOME opens a raid; owners who are DEAD or AWAY never make a target raidable by
        // themselves.
        if (!states.containsValue(RaidPlanner.OwnerState.HOME)) return false; // nobody home
        // The zone is built from the same state map that passed the HOME check, so its home discs
        // match the owners just counted.
        return raidable(zone(level, target, extent, states, RaidSettings.current()));
    }

    /** {@code true} iff some enabled home disc lies inside the zone. */
    static boolean raidable(RaidPlanner.Zone zone) {
        for (RaidPlanner.Disc d : zone.discs()) {
            if (d.home() && d.enabled() && zone.inZone(d.x(), d.z())) return true;
        }
        return false;
    }

    /** Per-owner states. */
    public static Map<UUID, RaidPlanner.OwnerState> states(ServerLevel level, BlockPos target,
                                                           List<UUID> owners, double range,
                                                           @Nullable UUID leaving) {
        Map<UUID, RaidPlanner.OwnerState> states = new HashMap<>();
        for (UUID owner : owners) states.put(owner, ownerState(level, owner, target, range, leaving));
        return states;
    }

    public static RaidPlanner.Zone zone(ServerLevel level, BlockPos target, int extent,
                                        Map<UUID, RaidPlanner.OwnerState> states, RaidSettings s) {
        List<RaidPlanner.House> houses = new ArrayList<>();
        // The 160-block search radius bounds which registered houses can shape the zone.
        NestManager.data(level).homes.housesNear(target, RaidPlanner.HOUSES_RADIUS, houses);
        // A home owner with no registered house nearby still gets a house at the target.
        for (Map.Entry<UUID, RaidPlanner.OwnerState> e : states.entrySet()) {
            // Only owners at HOME get a fallback house; absent owners add nothing.
            if (e.getValue() == RaidPlanner.OwnerState.HOME
                && houses.stream().noneMatch(h -> h.owner().equals(e.getKey()))) {
                // A non-negative test extent overrides the caller's extent, so zero is a valid
                // test size.
                houses.add(new RaidPlanner.House(e.getKey(), target,
                    SZConfig.testRaidHouseExtent >= 0 ? SZConfig.testRaidHouseExtent : extent));
            }
        }
        return RaidPlanner.zone(target, houses, states, s);
    }

    // -------------------------------------------------------------- entity gates

    /** The raiding link of a zombie's mind, or {@code null} for a wild zombie or an entity
     *  without a mind. */
    @Nullable
    public static NestLink raiderLink(@Nullable Entity entity) {
        ZombieMind mind = ZombieMind.get(entity);
        // A raid value of zero means a nest link that is not raiding, so such a zombie is treated
        // as wild.
        return mind != null && mind.home != null && mind.home.raid != 0 ? mind.home : null;
    }

    /** Is this a raider zombie right now? */
    public static boolean raider(@Nullable Entity entity) {
        return raiderLink(entity) != null;
    }

    /** The raid a zombie is fighting for, looked up live from {@link RaidDirector}. */
    @Nullable
    public static RaidView viewOf(@Nullable Entity entity) {
        NestLink link = raiderLink(entity);
        return link != null ? RaidDirector.view(link.nestId, link.raid) : null;
    }

    // ------------------------------------------------------------------ commitments

    /** Is this raider held back by its raid's stage, i.e. its raid is gone or not in assault? */
    public static boolean quiet(Mob mob) {
        NestLink link = raiderLink(mob);
        if (link == null) return false;
        RaidView view = RaidDirector.view(link.nestId, link.raid);
        // A raid missing from the director counts as quiet, so raiders of a finished raid stay
        // held back.
        return view == null || view.stage != RaidStage.ASSAULT;
    }

    /** Gate for the built-in grief actions: only inside the current zone while the owners are
     *  home, during assault, or during camp for marauders. */
    public static boolean griefAllowed(Mob mob, NestLink link) {
        RaidView view = RaidDirector.view(link.nestId, link.raid);
        if (view == null || view.zone == null) return false;
        // Position is tested on X and Z only; height plays no part in the zone.
        if (!view.homeNow || !view.zone.inZone(mob.m_20185_(), mob.m_20189_())) return false;
        return view.stage == RaidStage.ASSAULT
            || (view.stage == RaidStage.CAMP && mob instanceof MarauderZombie);
    }

    // ---------------------------------------------------------------------- breaking

    /** Authorization for a single block action: assault breaks anything breakable in the zone,
     *  camp lets marauders break blocks tagged {@link ModTags#LIGHTS_OUT}. */
    private static boolean breakable(@Nullable RaidView view, Mob mob, BlockPos pos,
                                     @Nullable BlockState state) {
        // Without a state the camp branch never grants a break, so mayBreak allows camp-stage
        // breaking by nobody.
        if (view == null || view.zone == null || !view.homeNow || !view.zone.breakable(pos)) return false;
        if (view.stage == RaidStage.ASSAULT) return true;
        return view.stage == RaidStage.CAMP
            && mob instanceof MarauderZombie
            && state != null && state.m_204336_(ModTags.LIGHTS_OUT);
    }

    /** May this zombie break {@code pos}? A wild zombie is ungated; a raider answers to its raid. */
    public static boolean mayBreak(Mob mob, BlockPos pos) {
        NestLink link = raiderLink(mob);
        // Passing no block state limits this check to assault breaks; camp light-breaking is only
        // granted through the destroy event, which has the state.
        return link == null || breakable(RaidDirector.view(link.nestId, link.raid), mob, pos, null);
    }

    // -------------------------------------------------------------------------- looting

    /** May this zombie loot the inventory at {@code pos}? Kept barrels are never looted; raiders
     *  only during assault where they may break. */
    public static boolean mayLoot(Mob mob, BlockPos pos) {
        // Kept barrels are refused before the raider check, so even wild zombies cannot loot them.
        if (com.zenrovel.hunter.KeptBarrels.keptAt(mob.m_9236_(), pos)) return false;
        NestLink link = raiderLink(mob);
        if (link == null) return true; // wild zombies loot freely
        RaidView view = RaidDirector.view(link.nestId, link.raid);
        // The explicit assault test excludes the camp allowance of breakable, so marauders in camp
        // never loot.
        return view != null && view.stage == RaidStage.ASSAULT && breakable(view, mob, pos, null);
    }

    /** May this zombie pick up {@code item}? Raiders only during assault or retreat, not once the
     *  raid ended for an offline owner, only where the zone allows collecting and base griefing
     *  is allowed. */
    public static boolean mayCollect(net.minecraft.world.entity.Mob mob,
                                     net.minecraft.world.entity.item.ItemEntity item) {
        NestLink link = raiderLink(mob);
        if (link == null) return true;
        RaidView view = RaidDirector.view(link.nestId, link.raid);
        if (view == null || view.zone == null) return false;
        if (view.stage != RaidStage.ASSAULT && view.stage != RaidStage.RETREAT) return false;
        // After a raid ends because its owner went offline, retreating raiders may not carry items
        // off.
        if (view.end == RaidEnd.OWNER_OFFLINE) return false;
        return view.zone.collectable(item.m_20182_())
            && com.zenrovel.ai.SiegeRules.baseGriefAllowed(mob, com.zenrovel.ai.ZombieMind.get(mob));
    }

    // -------------------------------------------------------------------- scout moves

    /** May this zombie raise a mound at {@code feet}? Village raids decide for themselves;
     *  otherwise raiders may not mound inside the zone circle. Wild zombies are ungated. */
    public static boolean mayMound(Mob mob, net.minecraft.core.BlockPos feet) {
        NestLink link = raiderLink(mob);
        if (link == null) return true;
        // A non-null answer from village raids is final; null means the ordinary zone rule
        // applies.
        Boolean village = VillageRaids.mayMound(mob, link, feet);
        if (village != null) return village;
        RaidView view = RaidDirector.view(link.nestId, link.raid);
        // Block centre coordinates are used so the circle test matches the middle of the block the
        // zombie stands on.
        return view != null && view.zone != null
            && !view.zone.inCircle(feet.m_123341_() + 0.5, feet.m_123343_() + 0.5);
    }

    // ----------------------------------------------------------------------------- observation

    /** Cancels raider block breaks the raid doesn't allow and reports allowed assault breaks. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onDestroy(LivingDestroyBlockEvent e) {
        // The server-level pattern also supplies the level the director needs when reporting
        // breaks.
        if (!(e.getEntity() instanceof Mob mob) || !(mob.m_9236_() instanceof ServerLevel level)) return;
        NestLink link = raiderLink(mob);
        if (link == null) return;
        RaidView view = RaidDirector.view(link.nestId, link.raid);
        // When breakable returns true the view is non-null, so the stage read below cannot fail on
        // null.
        if (!breakable(view, mob, e.getPos(), e.getState())) {
            e.setCanceled(true);
        } else if (view.stage == RaidStage.ASSAULT) {
            RaidDirector.onBreak(level, view, e.getPos());
        }
    }

    /**
     * Low priority lets other handlers act first; a placement already cancelled is still cancelled
     * again harmlessly.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onPlace(BlockEvent.EntityPlaceEvent e) {
        if (!(e.getEntity() instanceof Mob mob)) return;
        // Raiders may only place where they may break.
        if (raider(mob) && !mayBreak(mob, e.getPos())) e.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onDetonate(ExplosionEvent.Detonate e) {
        // The raider is the exploder or, failing that, the direct source entity.
        Entity by = e.getExplosion().getExploder();
        NestLink link = raiderLink(by);
        // A raider that is not the exploder may still be the direct source entity, so both are
        // tried in that order.
        if (link == null) { by = e.getExplosion().m_252906_(); link = raiderLink(by); }
        if (link == null || !(by instanceof Mob mob) || !(mob.m_9236_() instanceof ServerLevel level)) return;
        RaidView view = RaidDirector.view(link.nestId, link.raid);
        // Outside assault nothing is destroyed; during assault only breakable blocks.
        boolean open = view != null && view.stage == RaidStage.ASSAULT;
        // Outside assault every affected block is removed, leaving an explosion that destroys
        // nothing.
        e.getAffectedBlocks().removeIf(pos -> !open || !breakable(view, mob, pos, null));
        if (!open) return;
        // Report every non-air block the explosion will destroy.
        for (BlockPos pos : e.getAffectedBlocks()) {
            // Blocks are re-read after filtering so only the surviving, non-air positions are
            // reported as breaks.
            BlockState state = NestAccess.state(level, pos);
            if (state != null && !state.m_60795_()) RaidDirector.onBreak(level, view, pos);
        }
    }

    /** The grief backstop: raiders may grief only during assault, during retreat unless the raid
     *  ended for an offline owner, or during camp for marauders; and only inside the zone with an
     *  owner home or dead, outside the {@link #REACH} circle. */
    @SubscribeEvent
    public static void onMobGriefing(EntityMobGriefingEvent e) {
        // Unlike the other handlers this one takes any entity with a raiding link, not only mobs.
        Entity mob = e.getEntity();
        NestLink link = raiderLink(mob);
        if (link == null) return;
        RaidView view = RaidDirector.view(link.nestId, link.raid);
        boolean running = view != null && (view.stage == RaidStage.ASSAULT
            || (view.stage == RaidStage.RETREAT && view.end != RaidEnd.OWNER_OFFLINE)
            || (view.stage == RaidStage.CAMP && mob instanceof com.zenrovel.entity.MarauderZombie));
        // Griefing is denied rather than cancelled, so vanilla griefing rules are overridden in
        // the deny direction only; allowed cases keep the default result.
        if (!running || view.zone == null || !view.zone.ownerHomeOrDead()
            || !view.zone.inZone(mob.m_20185_(), mob.m_20189_())
            || view.zone.inCircle(mob.m_20185_(), mob.m_20189_(), REACH)) {
            e.setResult(Event.Result.DENY);
        }
    }

    /** A player hurt by one of our raiders is reported to the director. */
    @SubscribeEvent
    public static void onHurt(LivingHurtEvent e) {
        // The attacker is taken from the damage source's causing entity, so damage by a raider's
        // projectile also reports that raider.
        if (!(e.getEntity() instanceof Player) || !(e.getSource().m_7639_() instanceof Mob mob)) return;
        if (!(mob.m_9236_() instanceof ServerLevel level)) return;
        NestLink link = raiderLink(mob);
        if (link != null) RaidDirector.onPlayerHurt(level, link);
    }
}
