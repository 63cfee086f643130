package com.zenrovel.ai;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.living.LivingDestroyBlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Keeps mobs with a ZombieMind from travelling through, breaking or blowing up portals, and hands
 * players escaping through a portal over to PortalGuard.
 */
@Mod.EventBusSubscriber(modid = "zenrovel")
public final class Portals {
    /** test trace: how many dimension changes were refused */
    public static int testRefused;
    /** test trace: which mobs were refused (at most 64 kept) */
    public static final Set<UUID> testRefusedBy = new HashSet<>();

    private Portals() {
    }

    public static boolean isPortal(BlockState state) {
        return state.m_204336_(BlockTags.f_13075_);
    }

    /** A portal frame block with a portal block next to it. */
    public static boolean isFrame(BlockGetter level, BlockPos pos, BlockState state) {
        if (!state.isPortalFrame(level, pos)) {
            return false;
        }
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (Direction d : Direction.values()) {
            m.m_122159_(pos, d);
            // Unloaded neighbours are skipped rather than loaded.
            if (level instanceof Level real && !real.m_46749_(m)) {
                continue;
            }
            if (isPortal(level.m_8055_(m))) {
                return true;
            }
        }
        return false;
    }

    /** Mobs with a ZombieMind never change dimension. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onTravel(EntityTravelToDimensionEvent event) {
        Entity e = event.getEntity();
        // Only the server side is refused, and any entity with a ZombieMind is covered, not just
        // zombies.
        if (!e.m_9236_().f_46443_ && ZombieMind.get(e) != null) {
            event.setCanceled(true);
            testRefused++;
            // The set stops growing at 64, but repeat refusals still raise the counter.
            if (testRefusedBy.size() < 64) {
                testRefusedBy.add(e.m_20148_());
            }
        }
    }

    /** When a non-spectator player leaves through a portal, the mobs chasing them are told so. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlayerTravel(EntityTravelToDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p) || p.m_5833_()) {
            return;
        }
        BlockPos portal = portalAt(p);
        if (portal != null) {
            PortalGuard.onEscape(p.m_284548_(), p, portal);
        }
    }

    @Nullable
    public static BlockPos portalAt(Entity e) {
        // The box is grown slightly so a player touching a portal face, not just standing inside
        // it, is still found.
        AABB box = e.m_20191_().m_82400_(0.001);
        Level level = e.m_9236_();
        for (BlockPos pos : BlockPos.m_121976_(Mth.m_14107_(box.f_82288_), Mth.m_14107_(box.f_82289_), Mth.m_14107_(box.f_82290_),
                Mth.m_14107_(box.f_82291_), Mth.m_14107_(box.f_82292_), Mth.m_14107_(box.f_82293_))) {
            if (level.m_46749_(pos) && isPortal(level.m_8055_(pos))) {
                // The position is made immutable because the iterator reuses one mutable position
                // for every step.
                return pos.m_7949_();
            }
        }
        return null;
    }

    /** They never break portal or frame blocks. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onDestroy(LivingDestroyBlockEvent event) {
        if (ZombieMind.get(event.getEntity()) != null
                && (isPortal(event.getState()) || isFrame(event.getEntity().m_9236_(), event.getPos(), event.getState()))) {
            event.setCanceled(true);
        }
    }

    /** Explosions caused by them leave portals and frames intact. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onDetonate(ExplosionEvent.Detonate event) {
        Explosion explosion = event.getExplosion();
        // Either the exploding entity or the one blamed for the explosion having a ZombieMind is
        // enough to protect portals.
        if (ZombieMind.get(explosion.getExploder()) == null && ZombieMind.get(explosion.m_252906_()) == null) {
            return;
        }
        Level level = event.getLevel();
        // Protected blocks are taken out of the affected list, so the blast still damages
        // everything else.
        event.getAffectedBlocks().removeIf(pos -> {
            BlockState state = level.m_8055_(pos);
            return isPortal(state) || isFrame(level, pos, state);
        });
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Guard orders and test counters are static, so they are cleared when the server stops to
        // keep one world's state out of the next.
        PortalGuard.clear();
        testRefused = 0;
        testRefusedBy.clear();
    }
}
