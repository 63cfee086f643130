/*
 * Runs the nest's "pit" and "gravel" trap extras as a small state machine kept on each Extra's
 * Trap: "armed" moves to "warned" and then "sprung", goes back to "armed" on reset, and goes to
 * "broken" while a foreign block fills a removed cover cell. tick chooses which nests step and
 * step dispatches on the state: armed watches the slot's top area, spring removes cover blocks
 * through the nest's phantom mob so protection events can veto each one, and reset puts back the
 * recorded states and refills gravel under a daily cap. Gravel traps also keep a marked bait chest
 * stocked with forge iron, and opening that chest alarms the nest and springs the trap. Each state
 * change goes through changed, which marks the nest's extras and the saved nest data dirty. The
 * static counters are shared by all nests and are cleared only by clearCounters.
 */
package com.zenrovel.nest.secret;

import com.zenrovel.SZConfig;
import com.zenrovel.entity.ScreamerZombie;
import com.zenrovel.nest.Job;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestAccess;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestLink;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestMaterializer;
import com.zenrovel.nest.NestPopulation;
import com.zenrovel.nest.NestTemp;
import com.zenrovel.nest.OpSafety;
import com.zenrovel.nest.OreStore;
import com.zenrovel.nest.build.NestLayout;
import com.zenrovel.nest.build.kits.ExtraKit;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.ForgeEventFactory;

/**
 * The two traps (pit + gravel).
 */
public final class TrapControl {
    private TrapControl() {}

    public static final int STEP = 10;
    /**
     * Nests that are not hot step once per 100 ticks, offset by nest id so they do not all step
     * together; with id 7, (t + 7) % 100 is 0 at t = 93, 193 and so on.
     */
    public static final int WARM_STEP = 100;
    /**
     * Ticks from the first warning to the spring: 10 for pits and 20 for gravel (GRAVEL_WARN); a
     * warned trap in a nest that is not hot is only checked on its stripe, so it may spring later.
     */
    public static final int PIT_WARN = 10;
    public static final int GRAVEL_WARN = 20;
    /**
     * Daily cap on gravel fill blocks placed by unforced resets; with 8 already used today and 5
     * empty fill cells, 8 + 5 = 13 > 12, so the reset is refused.
     */
    public static final int MAX_GRAVEL_A_DAY = 12;
    /**
     * How many ticks a broken trap waits between rechecks of its cover cells for foreign blocks.
     */
    public static final long BROKEN_EVERY = 600L;
    /**
     * Most iron placed into the bait chest per restock, further limited by the iron held in the
     * forge.
     */
    public static final int BAIT_IRON = 3;
    /**
     * Persistent-data key on the bait chest's block entity; its value is the owning nest's id.
     */
    public static final String BAIT_MARK = "zenrovel_bait";
    /**
     * onLogout considers only nests whose claim is within this range; the comparison uses squared
     * distance (4096).
     */
    public static final double HOLD_RANGE = 64.0;

    public static int warnings;
    public static int alarms;
    public static int lookoutSprang;
    @Nullable
    public static Vec3 lastAlarm;

    public static void clearCounters() {
        warnings = alarms = lookoutSprang = 0;
        lastAlarm = null;
    }

    /**
     * Only players that pass NestManager.isRealPlayer and are ServerPlayer instances can trip
     * traps or trigger the bait, subject to a further check on the server player's state.
     */
    public static boolean springsFor(Player player) {
        return NestManager.isRealPlayer(player) && player instanceof net.minecraft.server.level.ServerPlayer sp
                && sp.f_8941_.m_9290_().m_46409_();
    }

    /** Hot nests step on every call; other nests only on their WARM_STEP stripe. */
    public static void tick(ServerLevel level, Nest n, NestLayout layout, long t) {
        // Nests without extras return before any config lookup.
        if (n.extras.isEmpty()) return;
        boolean hot = n.temp == NestTemp.HOT;
        if (!hot && ((t + n.id) % WARM_STEP) != 0) return;
        // Without griefing permission no trap moves at all, so an open trap cannot close either.
        if (!NestManager.griefing(level, n)) return;
        boolean on = SZConfig.secretsTraps();
        for (Extra e : n.extras) {
            // live needs the global trap switch, a trap extra and that kind's own switch.
            boolean live = on && e.isTrap() && kindOn(e);
            // A trap that is switched off still steps while it is open, so it can close again
            if (!e.isTrap() || !e.known() || e.state != 2) continue;
            // A switched-off trap that has no Trap record yet, or is closed, is left alone.
            if (!live && (e.trap == null || !e.trap.open())) continue;
            step(level, n, layout, e, t, hot, live);
        }
    }

    private static boolean kindOn(Extra e) {
        return "pit".equals(e.kind) ? SZConfig.secretsPits() : SZConfig.secretsGravel();
    }

    private static void step(ServerLevel level, Nest n, NestLayout layout, Extra e, long t, boolean hot, boolean live) {
        Extra.Trap tr = e.trap;
        // The Trap record is created on the first step; gravel starts with baitDue set so its
        // first armed step places the bait chest, while pits start without bait.
        if (tr == null) {
            tr = e.trap = new Extra.Trap();
            tr.baitDue = "gravel".equals(e.kind);
            changed(level, n);
        }
        // Dispatch on the state string; any other value does nothing.
        switch (tr.state) {
            case "armed" -> {
                if (!live) break; // the kind is switched off
                // Player detection runs only on hot steps. The state is re-checked afterwards
                // because armed may already have moved the trap to warned or sprung, and bait is
                // only restocked while armed.
                if (hot) armed(level, n, layout, e, t);
                if (tr.is("armed") && tr.baitDue) bait(level, n, layout, e);
            }
            case "warned" -> {
                if (!live) { tr.state = "armed"; changed(level, n); break; } // disarmed mid-warning: stand down
                // tr.at is the spring time set by armed. The recorded player is looked up by UUID
                // and becomes null if not found, and the spring still happens with the alarm.
                if (t >= tr.at) {
                    Player by = tr.by != null ? level.m_46003_(tr.by) : null;
                    spring(level, n, layout, e, by, t, true);
                } else warn(level, e, false);
            }
            case "sprung" -> {
                if (held(level, e)) break;
                // A held trap waits. Otherwise a pit rearms secretsTrapResetTicks after it sprang,
                // and gravel rearms secretsGravelRearmDays × 24000 ticks after it; 2 days gives
                // 48000. A failed reset is simply tried again on the next step.
                if ("pit".equals(e.kind)
                        ? t - tr.at >= SZConfig.secretsTrapResetTicks()
                        : t - tr.at >= (long) SZConfig.secretsGravelRearmDays() * 24000L) {
                    reset(level, n, layout, e, t, false);
                }
            }
            case "broken" -> {
                // The result is ignored, but the call still releases a holder who has come back
                // out of the trap. Once no foreign cover blocks remain, the state returns to
                // sprung with tr.at still holding the original spring time, so the reset wait has
                // usually already passed.
                held(level, e);
                if (t - tr.lookedAt >= BROKEN_EVERY) {
                    tr.lookedAt = t;
                    if (foreign(level, e) == 0) { tr.state = "sprung"; changed(level, n); }
                }
            }
            default -> {}
        }
    }

    /**
     * Scans every player in the level. The first one over the trap who is seen by a lookout
     * springs it at once, and otherwise the first player found over the trap becomes the one the
     * warning is recorded for.
     */
    private static void armed(ServerLevel level, Nest n, NestLayout layout, Extra e, long t) {
        AABB top = top(layout, e);
        if (top == null) return;
        ServerPlayer victim = null;
        for (ServerPlayer p : level.m_6907_()) {
            if (!springsFor(p) || !p.m_20191_().m_82381_(top)) continue;
            ScreamerZombie lookout = lookout(level, n, layout, p);
            if (lookout != null) {
                lookout.scream(p); // a lookout that sees the player springs the trap at once
                lookoutSprang++;
                spring(level, n, layout, e, p, t, true);
                return;
            }
            // Later players are still checked, because any of them may be seen by a lookout.
            if (victim == null) victim = p;
        }
        // When lookouts are required, an unseen player starts no warning.
        if (victim == null || SZConfig.secretsTrapsNeedLookout()) return;
        Extra.Trap tr = e.trap;
        tr.state = "warned";
        tr.at = t + ("pit".equals(e.kind) ? PIT_WARN : GRAVEL_WARN);
        tr.by = victim.m_20148_();
        changed(level, n);
        warn(level, e, true);
    }

    /**
     * The area over the trap's slot (with a one-block flank on each side) where a
     * player counts as standing on the trap.
     */
    @Nullable
    public static AABB top(NestLayout layout, Extra e) {
        // With no slot for this kind the result is null, and armed does nothing.
        TrapSurveyor.Slot s = TrapSurveyor.slot(layout, e.kind);
        if (s == null) return null;
        // The corners are slot-relative offsets spanning -1..1, 0..2 and 0..1, and the BoundingBox
        // includes both corner blocks.
        BlockPos a = s.at(-1, 0, 0);
        BlockPos b = s.at(1, 2, 1);
        return AABB.m_82321_(BoundingBox.m_162375_(a, b));
    }

    /** Cavity ∪ caps: the cells every sweep, census and restore cares about. */
    public static AABB box(Extra e) {
        // Builds the smallest block-aligned box around every packed position in cells and cover;
        // the maxima get +1 so the last blocks are included, and cells at x 3 and 5 give x 3..6.
        int x0 = Integer.MAX_VALUE, y0 = Integer.MAX_VALUE, z0 = Integer.MAX_VALUE;
        int x1 = Integer.MIN_VALUE, y1 = Integer.MIN_VALUE, z1 = Integer.MIN_VALUE;
        for (long[] list : new long[][]{e.cells, e.cover}) for (long c : list) {
            x0 = Math.min(x0, BlockPos.m_121983_(c)); y0 = Math.min(y0, BlockPos.m_122008_(c)); z0 = Math.min(z0, BlockPos.m_122015_(c));
            x1 = Math.max(x1, BlockPos.m_121983_(c)); y1 = Math.max(y1, BlockPos.m_122008_(c)); z1 = Math.max(z1, BlockPos.m_122015_(c));
        }
        // When both arrays are empty the minima stay above the maxima, giving a zero-size box at
        // the origin.
        return x0 > x1 ? new AABB(0, 0, 0, 0, 0, 0) : new AABB(x0, y0, z0, x1 + 1, y1 + 1, z1 + 1);
    }

    /** A living LOOKOUT at its post of this nest, with the player in sight. */
    @Nullable
    public static ScreamerZombie lookout(ServerLevel level, Nest n, NestLayout layout, Player player) {
        // A layout without a lookout anchor has no lookout.
        BlockPos post = layout.anchors().lookout;
        if (post == null) return null;
        Vec3 at = Vec3.m_82539_(post);
        for (Nest.LiveEntry entry : n.live) {
            Entity en = level.m_8791_(entry.uuid);
            // Entries whose entity is not loaded, is not a ScreamerZombie, is not alive or is past
            // the 4.5 threshold from the post position are skipped.
            if (!(en instanceof ScreamerZombie s) || !s.m_6084_() || s.m_20182_().m_82557_(at) > 4.5) continue;
            NestLink link = NestPopulation.linkOf(s, n.id);
            // The zombie must be linked to this nest as LOOKOUT, be in the LOOKOUT_POST phase and
            // pass the sight check on the player; the first such zombie wins.
            if (link != null && link.job == Job.LOOKOUT && link.phase == NestLink.Phase.LOOKOUT_POST
                    && s.m_142582_(player)) {
                return s;
            }
        }
        return null;
    }

    private static void warn(ServerLevel level, Extra e, boolean first) {
        AABB box = box(e);
        // Without cover cells there is nothing to show, and the warning is not counted.
        if (e.cover.length == 0) return;
        BlockPos any = BlockPos.m_122022_(e.cover[0]);
        BlockState cover = NestAccess.state(level, any);
        // The effects are centred on the box horizontally; the height comes from the first cover
        // cell, above it for pits and just under it for gravel.
        double x = (box.f_82288_ + box.f_82291_) / 2.0, z = (box.f_82290_ + box.f_82293_) / 2.0;
        warnings++;
        if ("pit".equals(e.kind)) {
            double y = BlockPos.m_122008_(e.cover[0]) + 1.0;
            // Sounds play only on the first warning, called from armed, while particles repeat on
            // every warned step.
            if (first) {
                level.m_6263_(null, x, y, z, net.minecraft.sounds.SoundEvents.f_12446_, SoundSource.BLOCKS, 1.0f, 0.6f);
                level.m_6263_(null, x, y, z, net.minecraft.sounds.SoundEvents.f_12446_, SoundSource.BLOCKS, 1.0f, 0.5f);
            }
            // Pit particles use the cover block's own state and are skipped if it is air.
            if (cover != null && !cover.m_60795_()) {
                level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, cover), x, y + 0.05, z, 16, 0.9, 0.05, 0.6, 0.05);
            }
        } else {
            double y = BlockPos.m_122008_(e.cover[0]) - 0.05;
            level.m_8767_(new BlockParticleOption(ParticleTypes.f_123814_, Blocks.f_49994_.m_49966_()), x, y, z, 14, 0.9, 0.0, 0.6, 0.0);
            if (first) level.m_6263_(null, x, y, z, net.minecraft.sounds.SoundEvents.f_11995_, SoundSource.BLOCKS, 1.0f, 0.7f);
        }
    }

    /** Drop the cover, remembering each removed block so the trap can be rearmed. */
    public static int spring(ServerLevel level, Nest n, NestLayout layout, Extra e, @Nullable Player by, long t, boolean alarm) {
        // The caller must ensure e.trap exists: step creates it and baitOpened checks it. Cover
        // index i maps to bit i of mask.
        Extra.Trap tr = e.trap;
        Mob phantom = NestManager.phantom(level);
        int mask = 0;
        int taken = 0;
        for (int i = 0; i < e.cover.length; i++) {
            BlockPos p = BlockPos.m_122022_(e.cover[i]);
            BlockState cur = NestAccess.state(level, p);
            if (cur == null || OpSafety.airLike(cur)) continue;
            if (!own(level, n, layout, e, i, p, cur)) continue;        // a foreign block stays where it is
            if (restsOn(level, e, p)) continue;            // nothing precariously perched is swept away
            if (OpSafety.popsSomebodys(level, n, layout, p, Blocks.f_50016_.m_49966_())) continue;

            // The phantom is moved to the cell centre so protection handlers judge the removal at
            // that spot.
            phantom.m_6027_(p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5);
            if (!ForgeEventFactory.onEntityDestroyBlock(phantom, p, cur)) continue; // claims can deny the removal
            if (!NestAccess.setBlock(level, p, Blocks.f_50016_.m_49966_(), 3)) continue;
            level.m_46796_(2001, p, Block.m_49956_(cur));
            // Example: with four cover cells, removing cells 0 and 2 gives mask 0b0101 = 5 and
            // taken 2.
            tr.was[i] = cur;
            mask |= (1 << i);
            taken++;
        }
        // The trap counts as sprung even if no block was removed.
        tr.state = "sprung";
        tr.at = t;
        tr.mask = mask;
        tr.by = by != null ? by.m_20148_() : null;
        changed(level, n);
        Vec3 at = box(e).m_82399_();
        // baitOpened passes alarm false because it has already raised the nest itself.
        if (alarm) raise(level, n, at, by);
        Chronicle.note(level, n, "trap", e.slot, 0, by != null ? by.m_6302_() : "");
        // Returns the number of cover blocks actually removed.
        return taken;
    }

    /** Counts the alarm and raises the nest's population at the given spot. */
    private static void raise(ServerLevel level, Nest n, Vec3 at, @Nullable Player by) {
        alarms++;
        lastAlarm = at;
        NestPopulation.alarm(level, n, NestPopulation.Alarm.GATE, at, by);
    }

    /** Whether a placed, non-falling block sits against the cover cell (above it for pits, below for gravel). */
    private static boolean restsOn(ServerLevel level, Extra e, BlockPos p) {
        // Pits check the block above the cover cell and gravel the one below; only placed, solid,
        // non-falling blocks count.
        BlockPos q = "pit".equals(e.kind) ? p.m_7494_() : p.m_7495_();
        BlockState s = NestAccess.state(level, q);
        return s != null && !OpSafety.airLike(s) && !OpSafety.natural(level, q, s) && !(s.m_60734_() instanceof FallingBlock);
    }

    /** The recorded cover block, a natural block, or a nest seal/line block; never block entities or fluids. */
    static boolean own(ServerLevel level, Nest n, NestLayout layout, Extra e, int i, BlockPos p, BlockState cur) {
        // Block entities and any cell holding fluid are refused.
        if (cur.m_155947_() || !cur.m_60819_().m_76178_()) return false;
        BlockState was = e.trap != null ? e.trap.was[i] : null;
        // Block states are compared by identity, so a recorded state that has changed in any
        // property no longer matches.
        if (was != null && cur == was) return true;    // our own cover still over its pit
        return OpSafety.natural(level, p, cur) || nestBlock(n, layout, p.m_121878_(), cur);
    }

    static boolean nestBlock(Nest n, NestLayout layout, long pos, BlockState s) {
        BlockState seal = NestMaterializer.sealAt(n, layout, pos);
        // Seal and line matches compare the block only, not the exact state.
        if (seal != null && s.m_60713_(seal.m_60734_())) return true;
        BlockState line = layout.touches(pos) ? layout.lineAt(pos) : null;
        return line != null && s.m_60713_(line.m_60734_());
    }

    /**
     * Rebuild the recorded cover and, for gravel, the fill. Fails while a player is
     * inside the trap, or nearby unless forced.
     */
    public static boolean reset(ServerLevel level, Nest n, NestLayout layout, Extra e, long t, boolean forced) {
        Extra.Trap tr = e.trap;
        AABB box = box(e);
        // A living player inside the box blocks even a forced reset.
        if (!level.m_6443_(Player.class, box, Entity::m_6084_).isEmpty()) return false;
        if (!forced && NestManager.playerWithin(level, box.m_82399_(), NestManager.watchRadius(), true)) {
            return false; // unwatched only
        }
        // Every cover and cavity cell must have its surroundings loaded before anything is
        // changed.
        for (long[] list : new long[][]{e.cover, e.cells}) for (long c : list) {
            if (!NestAccess.loadedAround(level, BlockPos.m_122022_(c))) return false;
        }
        boolean pit = "pit".equals(e.kind);
        if (pit) {
            // Nest mobs inside the pit are banked; any other living thing still inside blocks the reset
            for (Mob mob : level.m_6443_(Mob.class, box, LivingEntity::m_6084_)) {
                // The -2 argument is passed on to bank unchanged.
                if (NestPopulation.linkOf(mob, n.id) != null) NestPopulation.bank(level, n, mob, -2, t);
            }
            if (!level.m_6443_(net.minecraft.world.entity.LivingEntity.class, box, net.minecraft.world.entity.LivingEntity::m_6084_).isEmpty()) {
                return false;
            }
        }
        // foreign looks only at cells whose mask bit is still set.
        if (foreign(level, e) > 0) { // a player’s block claims that cell now
            tr.state = "broken";
            tr.lookedAt = t;
            changed(level, n);
            return false;
        }
        int gravel = 0;
        if (!pit) {
            long today = Chronicle.day(level);
            // The gravel budget starts again at zero on a new Chronicle day.
            if (tr.day != today) { tr.day = today; tr.used = 0; }
            for (Extra.Fill f : e.fill) {
                BlockState cur = NestAccess.state(level, BlockPos.m_122022_(f.pos()));
                if (cur != null && OpSafety.airLike(cur)) gravel++;
            }
            // A forced reset ignores the cap, so used can go past 12.
            if (!forced && tr.used + gravel > MAX_GRAVEL_A_DAY) return false; // paces across the days
        }
        Mob phantom = NestManager.phantom(level);
        for (int i = 0; i < e.cover.length; i++) {
            // Only cells removed by spring and with a recorded state are restored, and cells that
            // are no longer air are left as they are.
            if ((tr.mask & (1 << i)) == 0 || tr.was[i] == null) continue;
            BlockPos p = BlockPos.m_122022_(e.cover[i]);
            BlockState cur = NestAccess.state(level, p);
            if (cur == null || !OpSafety.airLike(cur)) continue;
            // Something stands in the cell: try again later
            if (!level.m_45752_(tr.was[i], p, net.minecraft.world.phys.shapes.CollisionContext.m_82749_())) return false;
            phantom.m_6027_(p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5);
            // An early return leaves the trap sprung; cells already restored have their bits
            // cleared, so the next attempt carries on from there.
            if (!OpSafety.placeWithEvent(level, p, tr.was[i], phantom)) return false; // claims deny the cover too
            tr.mask &= ~(1 << i);
        }
        if (!pit) {
            // Gravel: refill every emptied fill cell, counting against the daily budget
            for (Extra.Fill f : e.fill) {
                BlockPos p = BlockPos.m_122022_(f.pos());
                BlockState cur = NestAccess.state(level, p);
                if (cur != null && OpSafety.airLike(cur)
                        && level.m_45752_(f.state(), p, net.minecraft.world.phys.shapes.CollisionContext.m_82749_())) {
                    phantom.m_6027_(p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5);
                    // Unlike cover, a refused fill placement is skipped rather than failing the
                    // reset, and only successful placements count against the budget.
                    if (OpSafety.placeWithEvent(level, p, f.state(), phantom)) tr.used++;
                }
            }
            tr.baitDue = true; // restock the bait on the next armed step
        }
        tr.state = "armed";
        // The mask is cleared even for cover cells that were skipped because they were no longer
        // air.
        tr.mask = 0;
        tr.hold = null;
        tr.by = null;
        changed(level, n);
        return true;
    }

    /** Cover blocks that are neither what we laid nor air — a player owns those cells now. */
    static int foreign(ServerLevel level, Extra e) {
        // Needs e.trap to exist. Counts removed cover cells (mask bit set) that now hold something
        // other than air or the exact recorded state.
        Extra.Trap tr = e.trap;
        int count = 0;
        for (int i = 0; i < e.cover.length; i++) {
            if ((tr.mask & (1 << i)) == 0) continue;
            BlockState cur = NestAccess.state(level, BlockPos.m_122022_(e.cover[i]));
            if (cur != null && !OpSafety.airLike(cur) && cur != tr.was[i]) count++;
        }
        return count;
    }

    private static boolean held(ServerLevel level, Extra e) {
        Extra.Trap tr = e.trap;
        // Returns true while a holder is recorded and is either not found, not alive or still
        // inside the trap box.
        if (tr.hold == null) return false;
        Player p = level.m_46003_(tr.hold);
        if (p != null && p.m_6084_() && !p.m_20191_().m_82381_(box(e))) {
            tr.hold = null; // the holder is back and out of the trap; release and dirty the save
            NestManager.data(level).m_77762_();
            return false;
        }
        return true;
    }

    /**
     * A player logging out inside a sprung or broken trap holds it; it does not
     * rearm until they are back and out of it.
     */
    public static void onLogout(ServerPlayer player) {
        // Only server levels with nests enabled are checked.
        if (!(player.m_9236_() instanceof ServerLevel level) || !SZConfig.NEST_ENABLED.get()) return;
        for (Nest n : NestManager.nests(level)) {
            if (n.extras.isEmpty() || NestMaterializer.distanceSq(player.m_20182_(), n.claim()) > HOLD_RANGE * HOLD_RANGE) continue;
            for (Extra e : n.extras) {
                // Every sprung or broken trap the player's box touches is held, which can be more
                // than one.
                if (e.trap != null && (e.trap.is("sprung") || e.trap.is("broken")) && player.m_20191_().m_82381_(box(e))) {
                    e.trap.hold = player.m_20148_();
                    NestManager.data(level).m_77762_();
                }
            }
        }
    }

    /** Place the bait chest where needed and stock it with iron from the nest's forge, unwatched only. */
    private static void bait(ServerLevel level, Nest n, NestLayout layout, Extra e) {
        Extra.Trap tr = e.trap;
        TrapSurveyor.Slot s = TrapSurveyor.slot(layout, e.kind);
        // With bait chests off or no slot, the pending bait is dropped without marking data dirty.
        if (!SZConfig.secretsBaitChest() || s == null) { tr.baitDue = false; return; }
        BlockPos cell = s.at(ExtraKit.BAIT);
        // Unloaded, watched or forge-shown cases return with baitDue still set, so the next armed
        // step tries again.
        if (!NestAccess.loadedAround(level, cell)) return;
        if (NestMaterializer.watched(NestManager.watchers(level, n), new BoundingBox(cell))) return;

        NestBank bank = NestManager.bank(level, n);
        if (bank.forge.shown()) return; // not while the forge is shown
        BlockEntity be = NestAccess.blockEntity(level, cell);
        // A chest already marked for this nest is reused, and otherwise a new one is placed.
        if (!isBait(be, n.id)) {
            BlockState at = NestAccess.state(level, cell);
            BlockState below = NestAccess.state(level, cell.m_7495_());
            if (at == null || below == null) return;
            // The cell must be empty with no block entity and have a non-air block below it.
            if (!OpSafety.airLike(at) || be != null || OpSafety.airLike(below)) {
                // Occupied cell or nothing to stand on: forfeit this visit
                tr.baitDue = false;
                changed(level, n);
                return;
            }
            // The chest faces the slot frame's EAST direction converted to world space.
            BlockState chest = OreStore.chestState(s.frame().toWorld(Direction.EAST));
            if (!level.m_45752_(chest, cell, net.minecraft.world.phys.shapes.CollisionContext.m_82749_())) return;
            Mob phantom = NestManager.phantom(level);
            phantom.m_6027_(cell.m_123341_() + 0.5, cell.m_123342_(), cell.m_123343_() + 0.5);
            if (!OpSafety.placeWithEvent(level, cell, chest, phantom)) { tr.baitDue = false; changed(level, n); return; } // claimed cell: forfeit this visit
            be = NestAccess.blockEntity(level, cell);
            mark(be, n.id);
            // e.bait is recorded only when a new chest is placed; isBaitCell reads it.
            e.bait = cell.m_121878_();
            level.m_142346_(phantom, GameEvent.f_157797_, cell);
        }
        // Restocking happens only when the chest holds no iron at all; with 2 iron in the forge,
        // give is 2.
        if (be instanceof Container c && iron(c) == 0) {
            int give = Math.min(BAIT_IRON, bank.forge.iron);
            if (give > 0) {
                ItemStack left = insert(c, new ItemStack(Items.f_42416_, give));
                int put = give - left.m_41613_();
                // Only the iron that was actually inserted is taken from the forge.
                if (put > 0) { bank.forge.iron -= put; bank.forge.setDirty(); }
            }
        }
        tr.baitDue = false;
        changed(level, n);
    }

    private static int iron(Container c) {
        int count = 0;
        for (int i = 0; i < c.m_6643_(); i++) {
            ItemStack st = c.m_8020_(i);
            if (st.m_150930_(Items.f_42416_)) count += st.m_41613_();
        }
        return count;
    }

    /**
     * Puts the whole stack into the first empty slot without merging into partial stacks, and
     * returns the empty stack, or the input unchanged when there is no empty slot.
     */
    private static ItemStack insert(Container c, ItemStack stack) {
        for (int i = 0; i < c.m_6643_() && !stack.m_41619_(); i++) {
            if (c.m_8020_(i).m_41619_()) {
                c.m_6836_(i, stack.m_41777_());
                stack = ItemStack.f_41583_;
            }
        }
        c.m_6596_();
        return stack;
    }

    public static void mark(@Nullable BlockEntity chest, int nestId) {
        if (chest == null) return;
        chest.getPersistentData().m_128405_(BAIT_MARK, nestId);
        chest.m_6596_();
    }

    public static boolean isBait(@Nullable BlockEntity chest, int nestId) {
        // The key check keeps a chest without the mark from matching nest id 0, since a missing
        // int reads as 0.
        return chest != null && chest.getPersistentData().m_128441_(BAIT_MARK)
                && chest.getPersistentData().m_128451_(BAIT_MARK) == nestId;
    }

    /** The live nest that marked the bait chest at pos, or null. */
    @Nullable
    public static Nest baitOwner(ServerLevel level, BlockPos pos) {
        // Only loaded positions are checked, and the nest must be alive and not dissolved.
        BlockEntity be = NestAccess.loaded(level, pos) ? NestAccess.blockEntity(level, pos) : null;
        if (be == null || !be.getPersistentData().m_128441_(BAIT_MARK)) return null;
        Nest n = NestManager.byId(level, be.getPersistentData().m_128451_(BAIT_MARK));
        return n != null && n.isAlive() && !n.dissolved ? n : null;
    }

    /**
     * Only the gravel extra's recorded bait position counts.
     */
    public static boolean isBaitCell(Nest n, long pos) {
        if (n.extras.isEmpty()) return false;
        Extra g = NestExtras.of(n, "gravel");
        return g != null && g.bait == pos;
    }

    public static void baitOpened(ServerLevel level, Nest n, BlockPos pos, Player player) {
        if (!springsFor(player) || !SZConfig.secretsTraps() || !SZConfig.secretsBaitChest()
                || level.m_46791_() == Difficulty.PEACEFUL) return;
        // The alarm goes up whenever the gates pass, even if the gravel trap is not armed.
        raise(level, n, Vec3.m_82512_(pos), player);
        Extra g = NestExtras.of(n, "gravel");
        NestLayout layout = NestManager.layoutIfReady(n);
        if (g != null && g.trap != null && g.trap.is("armed") && g.state == 2
                && layout != null && SZConfig.secretsGravel() && NestManager.griefing(level, n)) {
            // Springs with the current game time and alarm false, so the nest is not raised twice.
            spring(level, n, layout, g, player, level.m_46467_(), false);
        }
    }

    private static void changed(ServerLevel level, Nest n) {
        // Marks both the nest's extras and the saved nest data as changed.
        NestExtras.changed(n);
        NestManager.data(level).m_77762_();
    }

    @Nullable
    public static Extra trap(Nest n, String kind) {
        Extra e = NestExtras.of(n, kind);
        // Null when the nest has no extra of that kind or the extra is not a trap.
        return e != null && e.isTrap() ? e : null;
    }

    @Nullable
    public static UUID hold(Extra e) {
        return e.trap != null ? e.trap.hold : null;
    }
}
