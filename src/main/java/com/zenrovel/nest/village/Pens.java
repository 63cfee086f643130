/*
 * Models a nest's pens, which are two or three cells side by side whose world positions all come
 * from one local frame, and it keeps them running on each server step. of() decides whether a nest
 * has pens at all, using either a planned room or a known add-on room. tick() runs locking, gate
 * and bar upkeep, handovers, conversions and captive showing in a fixed order. Gate and bar repair
 * keep shared per-village state: the cellsOpen bits with openDay, the gatesHeld bits and the
 * gateLost day. Two event handlers refuse gate use while the wardens are home and raise an alarm
 * when a player breaks into the front wall.
 */
package com.zenrovel.nest.village;

import com.zenrovel.SZConfig;
import com.zenrovel.ZenroVel;
import com.zenrovel.event.ModDays;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestAccess;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestPopulation;
import com.zenrovel.nest.NestTemp;
import com.zenrovel.nest.OpSafety;
import com.zenrovel.nest.build.LocalFrame;
import com.zenrovel.nest.build.NestLayout;
import com.zenrovel.nest.build.Palette;
import com.zenrovel.nest.plan.PlannedRoom;
import com.zenrovel.nest.plan.RoomType;
import com.zenrovel.nest.secret.Extra;

import java.util.ArrayList;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** The pens — two or three cells side by side along X, each closed at the front by bars and a gate. */
@Mod.EventBusSubscriber(modid = "zenrovel")
public final class Pens {
    public static final int PLACES = 3;
    /**
     * Local Z of the front wall that holds the bars and gates; cell centres sit two blocks deeper
     * at CELL_Z, and gateFront uses Z 4, one block outside the wall.
     */
    public static final int BARS_Z = 5;
    public static final int CELL_Z = 7;
    /**
     * Radii in blocks: captives are only shown when no player is within SHOW_WATCH, and out
     * captives are banked when no player is within SHOW_WATCH while warm, or within HIDE_WATCH
     * while cold.
     */
    public static final double SHOW_WATCH = 24;
    public static final double HIDE_WATCH = 32;
    /**
     * Players within SAD_NEAR see the sad effects and the locked message; outside a captive's last
     * night the effect fires with a chance of one in SAD_ODDS per step.
     */
    public static final double SAD_NEAR = 16;
    public static final int SAD_ODDS = 7;
    /**
     * At most SHOW_PER_STEP banked captives are spawned per captives() call; gate upkeep runs once
     * every GATE_EVERY ticks, offset by nest id.
     */
    public static final int SHOW_PER_STEP = 2;
    public static final int GATE_EVERY = 100;
    /**
     * Counts the break-ins that onBreak has reported.
     */
    public static int testAlarms;

    private final LocalFrame frame;
    /**
     * Local X of each cell's centre; cells are three blocks wide, one column either side of the
     * centre.
     */
    private final int[] xs;
    /**
     * Index into nest.unitState; a negative value makes done() true without any check.
     */
    private final int unit;
    /**
     * When set, done() follows this room's state instead of the unit.
     */
    @Nullable
    private final Extra addOn;

    /** Planned pens, without an add-on room. */
    public Pens(LocalFrame frame, boolean aisle, int unit) {
        this(frame, aisle, unit, null);
    }

    public Pens(LocalFrame frame, boolean aisle, int unit, @Nullable Extra addOn) {
        this.frame = frame;
        // With an aisle there are two cells at -3 and 3, leaving the middle column free; without
        // one, there are three cells at -3, 0 and 3.
        this.xs = aisle ? new int[]{-3, 3} : new int[]{-3, 0, 3};
        this.unit = unit;
        this.addOn = addOn;
    }

    /** The nest's pens: the planned ones, or else a known add-on room. */
    @Nullable
    public static Pens of(Nest nest, @Nullable NestLayout layout) {
        // A configured test instance overrides any lookup.
        if (SZConfig.testPens != null) return SZConfig.testPens;
        if (layout == null) return null;
        Pens plan = null;
        // Only the first PENS room is used; the layout gets two cells when its anchors list
        // exactly two pen cells.
        for (PlannedRoom room : layout.plan.rooms())
            if (RoomType.byName(room.type()) == RoomType.PENS) {
                LocalFrame f = layout.frame.child(NestLayout.roomFrame(room, RoomType.PENS));
                plan = new Pens(f, layout.anchors().penCells.size() == 2, layout.roomUnit(RoomType.PENS));
                break;
            }
        // The planned pens win only when PensRoom.planPens agrees. Otherwise a known add-on room
        // with cells and a state other than 3 stands in, always with three cells and unit -1.
        // Failing both, the plan, which may be null, is returned anyway.
        if (plan != null && PensRoom.planPens(nest, layout)) return plan;
        Extra extra = PensRoom.of(nest);
        if (extra != null && extra.known() && extra.cells.length > 0 && extra.state != 3)
            return new Pens(PensRoom.frame(extra), false, -1, extra);
        return plan;
    }

    /**
     * With an add-on, done means state 2. Otherwise a negative unit counts as done, a unit past
     * the end of unitState counts as not done, and any other unit needs unitState 2.
     */
    public boolean done(Nest nest) {
        if (addOn != null) return addOn.state == 2;
        return unit < 0 || (unit < nest.unitState.length && nest.unitState[unit] == 2);
    }

    public boolean addOn() {
        return addOn != null;
    }

    public LocalFrame frame() {
        return frame;
    }

    public int cells() {
        return xs.length;
    }

    public int x(int i) {
        return xs[i];
    }

    public BlockPos cell(int i) {
        return frame.toWorld(xs[i], 0, CELL_Z);
    }

    public BlockPos gate(int i) {
        return frame.toWorld(xs[i], 0, BARS_Z);
    }

    /**
     * The block one above the gate, at local Y 1.
     */
    public BlockPos above(int i) {
        return frame.toWorld(xs[i], 1, BARS_Z);
    }

    /** The block just outside a cell's gate. */
    public BlockPos gateFront(int i) {
        return frame.toWorld(xs[i], 0, 4);
    }

    /** The centre of the space in front of the cells. */
    public BlockPos front() {
        return frame.toWorld(0, 0, 2);
    }

    /** A spot on a cell's floor, spread over its three columns by k. */
    public BlockPos spot(int i, int k) {
        // k % 3 - 1 cycles the offset through -1, 0 and 1: k = 4 gives 4 % 3 - 1 = 0, the centre
        // column. captives() only passes place counts of 0 or more.
        return frame.toWorld(xs[i] + k % 3 - 1, 0, CELL_Z);
    }

    /**
     * Covers the cell's 3 by 3 floor and three blocks of height. Min and max are taken because the
     * frame can turn the corners around, and 1 is added to each max so that the whole end blocks
     * are inside. The cell at local X 3 spans X 2 to 4 and Z 6 to 8.
     */
    public AABB cellBox(int i) {
        BlockPos lo = frame.toWorld(xs[i] - 1, 0, CELL_Z - 1);
        BlockPos hi = frame.toWorld(xs[i] + 1, 2, CELL_Z + 1);
        return new AABB(Math.min(lo.m_123341_(), hi.m_123341_()), Math.min(lo.m_123342_(), hi.m_123342_()),
                Math.min(lo.m_123343_(), hi.m_123343_()), Math.max(lo.m_123341_(), hi.m_123341_()) + 1,
                Math.max(lo.m_123342_(), hi.m_123342_()) + 1, Math.max(lo.m_123343_(), hi.m_123343_()) + 1);
    }

    /**
     * Returns the first cell whose box holds the point, or -1 when the point is in none of them.
     */
    public int cellAt(Vec3 pos) {
        for (int i = 0; i < xs.length; i++)
            if (cellBox(i).m_82390_(pos)) return i;
        return -1;
    }

    /**
     * Only an exact gate position matches; a bar beside the gate gives -1.
     */
    public int gateAt(BlockPos pos) {
        for (int i = 0; i < xs.length; i++)
            if (gate(i).equals(pos)) return i;
        return -1;
    }

    /** True for any block of the pens' front wall. */
    public boolean isFront(BlockPos pos) {
        // The wall is BARS_Z deep, spans local X -4 to 4 (the cells at -3 and 3 reach X 2 to 4)
        // and runs from Y 0 to 3, so the columns between cells count as front too.
        BlockPos local = frame.toLocal(pos);
        return local.m_123343_() == BARS_Z && Math.abs(local.m_123341_()) <= 4 && local.m_123342_() >= 0
                && local.m_123342_() <= 3;
    }

    /** A fence gate in the front wall's orientation, shut or open. */
    public BlockState gateState(boolean open) {
        // The gate is built facing north in frame terms and then turned into the world; the open
        // flag is set after the turn.
        return frame.toWorld(Blocks.f_50192_.m_49966_().m_61124_(FenceGateBlock.f_54117_, Direction.NORTH))
                .m_61124_(FenceGateBlock.f_53341_, open);
    }

    /** Bars running along the frame's X axis, turned into world orientation. */
    static BlockState bars(LocalFrame frame) {
        return frame.toWorld(Palette.barsAlongX());
    }

    /**
     * The room's upkeep: locking while the wardens are home, gate repair, handovers, conversions and
     * captives. Returns true if the bank changed.
     */
    public static boolean tick(ServerLevel level, Nest nest, long t, boolean peaceful) {
        // Returns whether the bank changed; the village state changed by lock() and gates() is
        // marked dirty separately, in NestManager's data.
        NestBank bank = NestManager.bank(level, nest);
        NestLayout layout = NestManager.layoutCached(nest);
        Pens pens = Pens.of(nest, layout);
        // Any temperature other than COLD counts as warm.
        boolean warm = nest.temp != NestTemp.COLD;
        boolean dirty = false;
        // Gates stay locked while the wardens are home.
        if (pens != null && pens.done(nest) && VillageRaids.enabled() && Wardens.home(level, nest, bank))
            dirty |= Pens.lock(level, nest, pens);
        // Gate upkeep runs on ticks where t plus the nest id is a multiple of GATE_EVERY: nest 7
        // runs at t = 93, 193 and so on, which spreads nests over different ticks.
        if (pens != null && warm && !peaceful && (t + nest.id) % Pens.GATE_EVERY == 0 && pens.done(nest)
                && VillageRaids.enabled())
            dirty |= gates(level, nest, pens);
        // Handovers need finished pens, while Conversion ticks even when pens is null.
        if (pens != null && pens.done(nest)) dirty |= Handover.step(level, nest, bank, pens, t);
        dirty |= Conversion.tick(level, nest, bank, pens, t, peaceful);
        if ((t + nest.id) % Freed.CHECK_EVERY == 0 && !bank.captives.isEmpty()) dirty |= Freed.check(level, nest, bank, pens);
        if (!bank.captives.isEmpty()) dirty |= captives(level, nest, bank, pens, warm, t);
        // The bank is marked dirty once, after all the steps.
        if (dirty) bank.m_77762_();
        return dirty;
    }

    /**
     * Gate upkeep: tracks each cell's open front, shuts gates when unwatched, and with griefing on
     * turns bars or an empty gap into a shut gate — a missing gate only a day after it went missing.
     */
    public static boolean gates(ServerLevel level, Nest nest, Pens pens) {
        boolean griefing = NestManager.griefing(level, nest);
        long day = ModDays.day(level);
        Cowboys.State village = nest.village;
        boolean changed = false;
        boolean missing = false;
        // This one mob serves as the placer for every gate and bar placed in this pass.
        Mob phantom = NestManager.phantom(level);
        BlockState shutState = pens.gateState(false);
        for (int i = 0; i < pens.cells(); i++) {
            BlockPos gatePos = pens.gate(i);
            BlockPos abovePos = pens.above(i);
            // Cells whose surroundings aren't loaded are skipped entirely, so nothing about them
            // is counted as missing.
            if (!NestAccess.loadedAround(level, gatePos)) continue;
            BlockState gateBlock = NestAccess.state(level, gatePos);
            BlockState aboveState = NestAccess.state(level, abovePos);
            if (gateBlock == null || aboveState == null) continue;
            boolean watched = NestManager.playerWithin(level, Vec3.m_82512_(gatePos), NestManager.watchRadius(), true);
            // Without griefing, front() is told the cell is watched, so its bars are never put
            // back; it still tracks the open bits.
            changed |= front(level, nest, pens, i, day, watched || !griefing, phantom);
            if (gateBlock.m_60734_() instanceof FenceGateBlock) {
                // An existing gate is shut only when no player is near and no handover is using
                // that cell.
                if (!watched && !Handover.working(nest.id, i)) changed |= shut(level, nest, pens, i);
                // With griefing and no watcher, bars standing on top of a gate are replaced.
                if (aboveState.m_60713_(Blocks.f_50183_) && !watched && griefing)
                    changed |= NestAccess.setBlock(level, abovePos, Blocks.f_50016_.m_49966_(), 3);
                continue;
            }
            boolean bars = gateBlock.m_60713_(Blocks.f_50183_);
            // Only with griefing: bars, or an empty gap without a block entity, become a shut gate.
            if (!griefing || (!bars && (!OpSafety.airLike(gateBlock) || NestAccess.blockEntity(level, gatePos) != null)))
                continue;
            if (!bars) {
                missing = true;
                // A missing gate is put back only a day after it went missing.
                if (village.gateLost == -1) {
                    village.gateLost = day;
                    changed = true;
                }
                // Same day means a wait: with gateLost 10, day 10 skips the spot and day 11
                // restores it.
                if (day - village.gateLost < 1) continue;
            }
            // The gate goes in only when nobody is watching, the block above is bars or air-like,
            // and the shut gate's shape passes the level's obstruction check at the spot.
            if (watched || !(aboveState.m_60713_(Blocks.f_50183_) || OpSafety.airLike(aboveState))
                    || !level.m_45752_(shutState, gatePos, CollisionContext.m_82749_())) continue;
            // The phantom stands in as the placer for the place event.
            phantom.m_6027_(gatePos.m_123341_() + 0.5, gatePos.m_123342_(), gatePos.m_123343_() + 0.5);
            if (OpSafety.placeWithEvent(level, gatePos, shutState, phantom)) {
                // Bars above are replaced only once the gate is placed, which leaves a one-block
                // gate opening.
                if (aboveState.m_60713_(Blocks.f_50183_))
                    NestAccess.setBlock(level, abovePos, Blocks.f_50016_.m_49966_(), 3);
                changed = true;
            }
        }
        // With griefing on, a full pass that found no gap clears the lost-gate day again.
        if (griefing && !missing && village.gateLost != -1) {
            village.gateLost = -1;
            changed = true;
        }
        if (changed) NestManager.data(level).m_77762_();
        return changed;
    }

    /**
     * Tracks whether one cell's front is broken open. Once a cell has been open for a day and is
     * unwatched, its missing bars are put back, leaving the gate and the block above it alone.
     */
    static boolean front(ServerLevel level, Nest nest, Pens pens, int i, long day, boolean watched, Mob phantom) {
        Cowboys.State village = nest.village;
        // Whether the cell counts as broken open is left to Freed.broken.
        boolean open = Freed.broken(level, nest, pens, i);
        if (!open) {
            // A cell found closed clears its bit, and openDay resets only once no cell is open any
            // more.
            if (!village.cellOpen(i)) return false;
            village.cellsOpen &= ~(1 << i);
            if (village.cellsOpen == 0) village.openDay = -1;
            return true;
        }
        // The pass that first finds a cell open only stamps the bit and the day; no repair happens
        // then.
        if (markOpen(nest, i, day)) return true;
        // Repairs wait until a full day has passed since openDay and nobody is watching; openDay
        // is shared, so it is the day of the latest opening.
        if (watched || village.openDay == -1 || day - village.openDay < 1) return false;
        boolean changed = false;
        for (int dx = -1; dx <= 1; dx++)
            for (int y = 0; y <= 3; y++) {
                // Skips the gate spot and the block above it in the centre column; the side
                // columns are filled from Y 0 to 3.
                if (dx == 0 && y <= 1) continue;
                BlockPos pos = pens.frame().toWorld(pens.x(i) + dx, y, BARS_Z);
                BlockState cur = NestAccess.state(level, pos);
                // Only air-like spots without a block entity are filled; spots already holding
                // bars are left as they are.
                if (cur == null || cur.m_60713_(Blocks.f_50183_) || !OpSafety.airLike(cur)
                        || NestAccess.blockEntity(level, pos) != null) continue;
                BlockState bar = Block.m_49931_(Blocks.f_50183_.m_49966_(), level, pos);
                if (!level.m_45752_(bar, pos, CollisionContext.m_82749_())) continue;
                phantom.m_6027_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5);
                changed |= OpSafety.placeWithEvent(level, pos, bar, phantom);
            }
        return changed;
    }

    static boolean markOpen(Nest nest, int i, long day) {
        Cowboys.State village = nest.village;
        // Cells from 31 up can't be marked, so the shift stays within the int's low bits; a cell
        // already marked keeps its first openDay.
        if (village.cellOpen(i) || i >= 31) return false;
        village.cellsOpen |= 1 << i;
        village.openDay = day;
        return true;
    }

    /** Shuts one cell's gate. Returns true if that released the cell's held flag. */
    static boolean shut(ServerLevel level, Nest nest, Pens pens, int i) {
        // The held bit is cleared only after the block reads back as a shut fence gate, so a
        // failed close leaves the cell held.
        Handover.setGate(level, pens, i, false);
        BlockState gateBlock = NestAccess.state(level, pens.gate(i));
        boolean shut = gateBlock != null && Pens.isGate(gateBlock) && !gateBlock.m_61143_(FenceGateBlock.f_53341_);
        if (shut && (nest.village.gatesHeld & (1 << i)) != 0) {
            nest.village.gatesHeld &= ~(1 << i);
            return true;
        }
        return false;
    }

    /**
     * Shuts every open gate a handover isn't working, and tells players nearby that the pens are
     * locked.
     */
    static boolean lock(ServerLevel level, Nest nest, Pens pens) {
        boolean changed = false;
        for (int i = 0; i < pens.cells(); i++) {
            BlockState gateBlock = NestAccess.state(level, pens.gate(i));
            // Only open gates are touched, and none that a handover is working.
            if (gateBlock == null || !Pens.isGate(gateBlock) || !gateBlock.m_61143_(FenceGateBlock.f_53341_)
                    || Handover.working(nest.id, i))
                continue;
            Handover.setGate(level, pens, i, false);
            // Here the held bit is cleared without reading the gate back.
            nest.village.gatesHeld &= ~(1 << i);
            changed = true;
            // Each closed gate sends its own message, so a player near two gates sees it twice.
            for (Player player : level.m_6907_())
                if (NestManager.isRealPlayer(player)
                        && player.m_20182_().m_82554_(Vec3.m_82512_(pens.gate(i))) <= SAD_NEAR)
                    player.m_5661_(Component.m_237115_("zenrovel.pens.locked"), true);
        }
        if (changed) NestManager.data(level).m_77762_();
        return changed;
    }

    /** True for any fence gate. */
    public static boolean isGate(@Nullable BlockState state) {
        return state != null && state.m_60734_() instanceof FenceGateBlock;
    }

    /**
     * Captive upkeep: assigns pen captives to cells, keeps the ones out quiet and sad, banks the ones
     * out of place when no player is near, and shows a few banked ones while it is warm.
     */
    static boolean captives(ServerLevel level, Nest nest, NestBank bank, @Nullable Pens pens, boolean warm,
                            long t) {
        Extra zoo = Zoo.room(nest);
        boolean penShows = pens != null && pens.done(nest);
        boolean changed = false;
        int shown = 0;
        // Counts per cell how many pen captives have been placed this pass, which gives each one
        // its own spot.
        int[] inCell = new int[pens != null ? pens.cells() : 0];
        int yard = 0;
        long dayTime = ModDays.time(level);
        long day = dayTime / 24000;
        long tod = dayTime % 24000;
        for (Captive captive : new ArrayList<>(bank.captives)) {
            int place = -1;
            // Zoo captives are numbered in yard order. Pen captives with an out-of-range cell are
            // moved to the roomiest closed cell, and this pass counts that as a change.
            if (captive.where == Captive.Where.ZOO) place = yard++;
            else if (penShows) {
                int cell = captive.cell >= 0 && captive.cell < pens.cells() ? captive.cell
                        : roomiest(nest, bank, pens);
                if (captive.cell != cell) {
                    captive.cell = cell;
                    changed = true;
                }
                // place stays -1 when no closed cell exists; the captive's cell is then -1 too, so
                // no spot is computed for it.
                place = cell >= 0 ? inCell[cell]++ : -1;
            }
            if (captive.out) {
                // An out captive is only handled when its mob is loaded, alive and not busy in a
                // handover.
                if (level.m_8791_(captive.uuid) instanceof Mob mob && mob.m_6084_() && !Handover.busy(captive.uuid)) {
                    quiet(mob);
                    if (captive.where == Captive.Where.PEN) Conversion.noLove(mob);
                    boolean last = !mob.m_8077_() && Conversion.lastNight(captive, day, tod);
                    // The last night always triggers the effect when a player is near; otherwise
                    // it fires one time in SAD_ODDS.
                    if (NestManager.playerWithin(level, mob.m_20182_(), SAD_NEAR, true)
                            && (last || level.f_46441_.m_188503_(SAD_ODDS) == 0)) {
                        sad(level, mob);
                        if (last)
                            level.m_8767_(ParticleTypes.f_123792_, mob.m_20185_(), mob.m_20188_() + 0.4,
                                    mob.m_20189_(), 2, 0.25, 0.15, 0.25, 0.0);
                    }
                    // Zoo captives count as misplaced when there is no zoo or they are outside its
                    // yard; pen captives when there are no pens or they stand in no cell.
                    boolean misplaced = captive.where == Captive.Where.ZOO
                            ? zoo == null || !Zoo.inYard(zoo, mob.m_20182_())
                            : pens == null || pens.cellAt(mob.m_20182_()) < 0;
                    double watch = warm ? SHOW_WATCH : HIDE_WATCH;
                    // A captive that is in place while it is warm stays out. Any other is banked
                    // once no player is within the radius: while cold, a player at 28 blocks keeps
                    // it out (radius 32); while warm, a misplaced one is banked (radius 24).
                    if (!(warm && !misplaced) && !NestManager.playerWithin(level, mob.m_20182_(), watch, true))
                        changed |= bank(captive, mob);
                }
                // Out captives are never counted toward the shown limit.
                continue;
            }
            // Banked captives are only shown while warm, at most SHOW_PER_STEP of them, at
            // entity-ticking spots with no player within SHOW_WATCH.
            if (warm && shown < SHOW_PER_STEP) {
                BlockPos spot = null;
                if (captive.where == Captive.Where.ZOO) spot = zoo != null ? Zoo.spot(zoo, place) : null;
                else if (penShows && captive.cell >= 0 && captive.cell < pens.cells())
                    spot = pens.spot(captive.cell, place);
                if (spot != null && NestAccess.entityTicking(level, spot)
                        && !NestManager.playerWithin(level, Vec3.m_82512_(spot), SHOW_WATCH, true)
                        && show(level, captive, spot)) {
                    shown++;
                    changed = true;
                }
            }
        }
        return changed;
    }

    /** The closed cell holding the fewest pen captives, or -1 if every cell is open. */
    public static int roomiest(Nest nest, NestBank bank, Pens pens) {
        // Only pen captives with a valid cell are counted.
        int[] count = new int[pens.cells()];
        for (Captive captive : bank.captives)
            if (captive.where == Captive.Where.PEN && captive.cell >= 0 && captive.cell < count.length)
                count[captive.cell]++;
        int best = -1;
        for (int i = 0; i < count.length; i++)
            if (!nest.village.cellOpen(i) && (best < 0 || count[i] < count[best])) best = i;
        return best;
    }

    /** Spawns a banked captive at a spot; an already loaded one only counts as out. */
    static boolean show(ServerLevel level, Captive captive, BlockPos spot) {
        // A captive whose mob is already loaded is only marked out; no second copy is spawned.
        if (level.m_8791_(captive.uuid) != null) {
            captive.out = true;
            return true;
        }
        // Works on a copy of the stored tag, removes the Leash entry and marks the copy as held
        // before building the entity.
        CompoundTag nbt = captive.nbt.m_6426_();
        nbt.m_128473_("Leash");
        Captives.markHeld(nbt);
        Entity entity = EntityType.m_20642_(nbt, level).orElse(null);
        if (!(entity instanceof Mob mob)) return false;
        // Centres the mob on the spot's block with a random yaw.
        mob.m_7678_(spot.m_123341_() + 0.5, spot.m_123342_(), spot.m_123343_() + 0.5,
                level.f_46441_.m_188501_() * 360.0F, 0.0F);
        mob.m_21530_();
        // out is set before the mob is added and reset when adding fails, so a failure leaves the
        // captive banked.
        captive.out = true;
        if (!level.m_7967_(mob)) {
            captive.out = false;
            return false;
        }
        quiet(mob);
        return true;
    }

    /** Saves a captive's mob back into the bank and removes it from the world. */
    static boolean bank(Captive captive, Mob mob) {
        if (mob.m_20159_()) mob.m_8127_();
        if (mob.m_21523_()) mob.m_21455_(true, false);
        CompoundTag nbt = new CompoundTag();
        // When saving fails the captive and the mob stay as they were; the earlier detaching steps
        // are not undone.
        if (!mob.m_20086_(nbt)) return false;
        captive.nbt = nbt;
        captive.out = false;
        // The mob is untracked before it is removed from the world.
        Captives.untrack(mob.m_20148_());
        mob.m_146870_();
        return true;
    }

    static void quiet(Mob mob) {
        // Sets this memory to true for 600 ticks, and only on villagers.
        if (mob instanceof Villager villager)
            villager.m_6274_().m_21882_(MemoryModuleType.f_26327_, true, 600L);
    }

    static void sad(ServerLevel level, Mob mob) {
        // Villagers and other mobs get different sounds, with the pitch spread between 0.9 and
        // 1.1.
        level.m_6263_(null, mob.m_20185_(), mob.m_20188_(), mob.m_20189_(),
                mob instanceof Villager ? SoundEvents.f_12507_ : SoundEvents.f_12588_, SoundSource.NEUTRAL, 1.0F,
                0.9F + level.f_46441_.m_188501_() * 0.2F);
        level.m_8767_(ParticleTypes.f_123769_, mob.m_20185_(), mob.m_20188_() + 0.2, mob.m_20189_(), 6, 0.2, 0.1,
                0.2, 0.0);
    }

    /** The living nest and its finished pens whose front wall holds the position, or null. */
    @Nullable
    static Object[] at(ServerLevel level, BlockPos pos) {
        // Returns the pair {Nest, Pens} for the first live, undissolved nest whose finished pens
        // have the position in their front wall.
        for (Nest nest : NestManager.nests(level)) {
            if (!nest.isAlive() || nest.dissolved) continue;
            Pens pens = of(nest, NestManager.layoutCached(nest));
            if (pens != null && pens.done(nest) && pens.isFront(pos)) return new Object[]{nest, pens};
        }
        return null;
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onUse(PlayerInteractEvent.RightClickBlock event) {
        // Reacts only on the server, in a single dimension, when the clicked block is a fence gate
        // and village raids are enabled.
        if (!(event.getLevel() instanceof ServerLevel level) || level.m_46472_() != Level.f_46428_
                || !isGate(level.m_8055_(event.getPos())) || !VillageRaids.enabled()) return;
        Object[] found = at(level, event.getPos());
        // The click must hit one of the cell gates exactly, not just any gate in the front wall.
        if (found == null || ((Pens) found[1]).gateAt(event.getPos()) < 0) return;
        Nest nest = (Nest) found[0];
        // While the wardens are home the use is cancelled with FAIL and the player is told that
        // the pens are locked.
        if (Wardens.home(level, nest, NestManager.bank(level, nest))) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
            event.getEntity().m_5661_(Component.m_237115_("zenrovel.pens.locked"), true);
        }
    }

    /**
     * Runs at the lowest priority and ignores breaks that other handlers already cancelled, so it
     * only reacts to breaks that go through.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onBreak(BlockEvent.BreakEvent event) {
        Player player = event.getPlayer();
        if (event.isCanceled() || !(event.getLevel() instanceof ServerLevel level)
                || level.m_46472_() != Level.f_46428_ || player == null || !NestManager.isRealPlayer(player)
                || !VillageRaids.enabled()) return;
        BlockState state = event.getState();
        // Only gates and bars count as breaking in.
        if (!isGate(state) && !state.m_60713_(Blocks.f_50183_)) return;
        Object[] found = at(level, event.getPos());
        if (found == null) return;
        Nest nest = (Nest) found[0];
        // Breaking a gate stamps today as gateLost, so gates() waits a day before it puts a gate
        // back.
        if (isGate(state)) {
            nest.village.gateLost = ModDays.day(level);
            NestManager.data(level).m_77762_();
        }
        testAlarms++;
        // The alarm is raised at the centre of the broken block, with the breaking player passed
        // along.
        NestPopulation.alarm(level, nest, NestPopulation.Alarm.CALL, Vec3.m_82512_(event.getPos()), player);
        ZenroVel.LOGGER.info("Nest {}: a player broke into its pens at {}", nest.id,
                VillageRaids.pos(event.getPos()));
    }
}
