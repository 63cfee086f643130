package com.zenrovel.nest;

import com.zenrovel.ai.ZombieMind;
import com.zenrovel.nest.build.Anchors;
import com.zenrovel.nest.build.NestLayout;
import com.zenrovel.nest.crow.CrowHollow;
import com.zenrovel.nest.crow.CrowTree;
import com.zenrovel.nest.farm.Slaughterhouse;
import com.zenrovel.nest.farm.TimberProps;
import com.zenrovel.nest.farm.TrophyRoom;
import com.zenrovel.nest.forge.NestForge;
import com.zenrovel.nest.hq.Hq;
import com.zenrovel.nest.secret.TrapControl;
import com.zenrovel.warrior.Warband;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingDestroyBlockEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * <p>What defends the nest: zombies may not break or blast protected nest blocks
 * ({@link #isProtected}), and real players breaking or touching key nest blocks raise a
 * population alarm ({@link #onBreak}, {@link #onLeftClick}, {@link #onRightClick}). Everything
 * keys off the shared vocabulary in {@link NestLayout}.
 */
@Mod.EventBusSubscriber(modid = "zenrovel")
public final class NestProtection {

    /** Above zero while the mod itself is breaking blocks; zombie destroy checks are skipped then. */
    public static int ownWork;

    private NestProtection() {}

    /**
     * Whether a block belongs to a nest (or a crow tree) and must not be broken by zombies. A nest
     * whose layout is not ready yet is protected everywhere.
     */
    public static boolean isProtected(ServerLevel level, BlockPos pos) {
        // A position outside every nest zone is still protected when it is part of a crow tree.
        Nest n = NestManager.nestAt(level, pos);
        if (n == null) return CrowTree.treeAt(level, pos);
        if (CrowTree.isTree(n, pos.m_121878_())) return true;
        NestLayout layout = NestManager.layoutIfReady(n);
        // Until the layout is ready the whole nest zone counts as protected, so zombies cannot dig
        // into a nest that is still being built.
        if (layout == null) return true;                   // not yet materialized → unbreakable
        // Cells are compared by the packed long form of the position, the same key the layout sets
        // use.
        long key = pos.m_121878_();
        if (layout.protectedCells().contains(key)) return true;
        if (layout.treasuryCells().contains(key) || layout.isSealCell(key)) return true;
        if (NestMaterializer.dressAt(n, layout, key) != null) return true;
        // A trophy slot can span two blocks, and either of them protects the slot.
        for (Anchors.TrophySlot slot : layout.anchors().trophySlots) {
            if (slot.pos().m_121878_() == key
                    || (slot.second() != null && slot.second().m_121878_() == key)) return true;
        }
        // The remaining checks ask each feature whether it claims this cell; any one of them is
        // enough.
        return NestForge.isFurniture(n, layout, key)
                || OreStore.isStoreCell(n, layout, key)
                || TrapControl.isBaitCell(n, key)
                || Slaughterhouse.isNiche(n, key)
                || TrophyRoom.isDisplayCell(n, key)
                || Hq.isDisplayCell(n, key)
                || Warband.isGateBannerCell(layout, key);
    }

    /**
     * Whether {@code be} is a container marked in its persistent data as belonging to a nest that
     * is still alive and not dissolved.
     */
    public static boolean isNestContainer(ServerLevel level, @Nullable BlockEntity be) {
        if (be == null) return false;
        CompoundTag tag = be.getPersistentData();
        // The first tag found, in this order, decides which id to read; a stock tag counts only
        // together with a nest tag, and then the nest id is read.
        String key = tag.m_128441_("zenrovel_ore") ? "zenrovel_ore"
                : tag.m_128441_("zenrovel_bait") ? "zenrovel_bait"
                : tag.m_128441_("zenrovel_hollow") ? "zenrovel_hollow"
                : tag.m_128441_("zenrovel_stock") && tag.m_128441_("zenrovel_nest")
                        ? "zenrovel_nest" : null;
        if (key == null) return false;
        Nest n = NestManager.byId(level, tag.m_128451_(key));
        // A container whose nest is gone or dissolved is no longer treated as a nest container.
        return n != null && n.isAlive() && !n.dissolved;    // owner gone (or dissolved) → it breaks open
    }

    /** A zombie-lineage mob, by type OR by having a zombie mind. */
    public static boolean isZombie(@Nullable Entity entity) {
        // Mobs that are not Zombie subclasses still count when they carry a zombie mind.
        return entity instanceof Zombie || ZombieMind.get(entity) != null;
    }

    @SubscribeEvent
    public static void onDestroy(LivingDestroyBlockEvent evt) {
        Entity ent = evt.getEntity();
        // While ownWork is above zero the mod is breaking blocks itself, so its own work must not
        // be cancelled here.
        if (ownWork > 0) return;       // the mod's own block work is not guarded
        if (!(ent.m_9236_() instanceof ServerLevel level)) return;
        // Phantom entities and non-zombies are left alone.
        if (NestManager.isPhantom(ent) || !isZombie(ent)) return;
        // Once the block is found protected, the event is cancelled and the trophy and prop checks
        // are skipped.
        if (isProtected(level, evt.getPos())) { evt.setCanceled(true); return; }
        // Placed trophies and timber props are protected as well.
        if (TrophyRoom.markedDisplay(level, evt.getPos())
                || TimberProps.isProp(level, evt.getPos(), evt.getState())) {
            evt.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onDetonate(ExplosionEvent.Detonate evt) {
        if (!(evt.getLevel() instanceof ServerLevel level)) return;
        // Only overworld explosions are filtered.
        if (level.m_46472_() != Level.f_46428_) return;
        // With no nests indexed, nothing can be protected, so the per-block check is skipped.
        if (NestManager.data(level).index().isEmpty()) return; // no-op with no nests
        // Only blasts caused by zombies get checked.
        Entity by = evt.getExplosion().getExploder();
        // The blast is clipped when either the exploder or the other entity the explosion reports
        // is a zombie; any other blast keeps all its blocks.
        if (!isZombie(by) && !isZombie(evt.getExplosion().m_252906_())) return;
        // Clip protected blocks out of the blast before the destruction pass.
        evt.getAffectedBlocks().removeIf(pos -> isProtected(level, pos));
    }

    /**
     * Real-player breaks: a broken crow-tree block notifies the tree; breaking a seal cell raises
     * the gate alarm, breaking a treasury cell the treasury alarm. The break is never cancelled.
     */
    @SubscribeEvent
    public static void onBreak(BlockEvent.BreakEvent evt) {
        Player player = evt.getPlayer();
        // Fake players and null players are ignored, so automated breaking raises no alarm.
        if (!(evt.getLevel() instanceof ServerLevel level) || player == null
                || !NestManager.isRealPlayer(player)) return;
        Nest n = NestManager.nestAt(level, evt.getPos());
        long key = evt.getPos().m_121878_();
        // The tree counts whether or not the block lies inside a nest zone.
        Nest tree = n != null ? n : NestManager.data(level).index().nestAtColumn(evt.getPos());
        if (tree != null && CrowTree.isTree(tree, key)) CrowTree.broken(level, tree);
        NestLayout layout = n != null ? NestManager.layoutIfReady(n) : null;
        // Alarms need a ready layout; a nest still being built raises none.
        if (layout == null) return;
        // A cell that is both a seal and a treasury cell raises only the gate alarm.
        if (layout.isSealCell(key)) {
            NestPopulation.alarm(level, n, NestPopulation.Alarm.GATE,
                    Vec3.m_82512_(evt.getPos()), player);
        } else if (layout.treasuryCells().contains(key)) {
            NestPopulation.alarm(level, n, NestPopulation.Alarm.TREASURY,
                    Vec3.m_82512_(evt.getPos()), player);
        }
    }

    /**
     * A real player starting to hit a live nest's heart raises the heart alarm.
     */
    @SubscribeEvent
    public static void onLeftClick(PlayerInteractEvent.LeftClickBlock evt) {
        // Only the start of a swing counts, so holding the button raises the alarm once rather
        // than every tick.
        if (evt.getAction() != PlayerInteractEvent.LeftClickBlock.Action.START) return;
        if (!(evt.getLevel() instanceof ServerLevel level)
                || !NestManager.isRealPlayer(evt.getEntity())) return;
        BlockPos pos = evt.getPos();
        Nest n = NestManager.nestAt(level, pos);
        if (n == null || !n.isAlive()) return;
        // The heart can be reached at either of its two recorded positions.
        if (!pos.equals(n.heart) && !pos.equals(n.heartFrom)) return;
        // The block must also check out as this nest's heart, so a stray block left at an old
        // heart position raises nothing.
        if (!OpSafety.isHeartOf(level, pos, NestAccess.state(level, pos), n.id)) return;
        NestPopulation.alarm(level, n, NestPopulation.Alarm.HEART,
                Vec3.m_82512_(pos), evt.getEntity());
    }

    /**
     * Real-player right-clicks on nest blocks: forge stock, trap bait, ore stores and crow hollows
     * each get their own handling; opening the treasury raises the treasury alarm.
     */
    @SubscribeEvent
    public static void onRightClick(PlayerInteractEvent.RightClickBlock evt) {
        if (!(evt.getLevel() instanceof ServerLevel level)
                || !NestManager.isRealPlayer(evt.getEntity())) return;
        // The checks run in a fixed order and the first owner found handles the click alone; later
        // handlers never see it.
        Nest owner = NestForge.stockOwner(level, evt.getPos());
        if (owner != null) {
            // When the stale check fails, the open is cancelled and no alarm is raised; when it
            // passes, the click raises the call alarm.
            if (!NestForge.checkStaleAt(level, owner, evt.getPos())) {
                evt.setCanceled(true);
            } else {
                NestPopulation.alarm(level, owner, NestPopulation.Alarm.CALL,
                        Vec3.m_82512_(evt.getPos()), evt.getEntity());
            }
            return;
        }
        Nest baitOwner = TrapControl.baitOwner(level, evt.getPos());
        if (baitOwner != null) {
            TrapControl.baitOpened(level, baitOwner, evt.getPos(), evt.getEntity());
            return;
        }
        Nest cellOwner = OreStore.ownerOf(level, evt.getPos());
        if (cellOwner != null) {
            OreStore.opened(level, cellOwner, evt.getPos(), evt.getEntity());
            return;
        }
        Nest collar = CrowHollow.ownerOf(level, evt.getPos());
        if (collar != null) {
            CrowHollow.opened(level, collar, evt.getEntity());
            return;
        }
        Nest n = NestManager.nestAt(level, evt.getPos());
        NestLayout layout = n != null ? NestManager.layoutIfReady(n) : null;
        // The treasury alarm is reached only when no earlier handler claimed the block.
        if (layout != null && layout.treasuryCells().contains(evt.getPos().m_121878_())) {
            NestPopulation.alarm(level, n, NestPopulation.Alarm.TREASURY,
                    Vec3.m_82512_(evt.getPos()), evt.getEntity());
        }
    }
}
